/*
 * Callback that delivers fetched visitor data as a Bundle with a success flag.
 */
package com.cymevo.visitor.entry;

import android.os.Bundle;

public interface VisDataFetchCallBackInterface {

    void getVisDataFetchResult(Bundle vis_data, boolean status);
}
