package com.cymevo.visitor.entry;

import android.os.Bundle;

/**
 * Receives the result of a manual verification of a waiting pass (keys appr_status,
 * manual_appr_by, and on the waiting tab host_id and pass_guid) with the row position.
 */
public interface ManualVerfCallBackInterface {
    void getManualVerfResult(Bundle result, int position);
}
