package com.cymevo.visitor.core;

import android.database.Cursor;

/**
 * Lists the local passes whose vehicle number contains the "veh_num" of the "choice" bundle, with
 * the rows and row taps of RecordExitPassList.
 */
public class VisitorPassListByVehicle extends RecordExitPassList {

    @Override
    protected Cursor getPasses(ACVisitorDataSource datasource) {
        return datasource.getVisPassByVehicle(getIntent().getBundleExtra("choice").getString("veh_num"));
    }
}
