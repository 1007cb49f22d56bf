/*
 * Records one staff attendance swipe in the local database off the UI thread, then reports the
 * outcome on the calling activity. The caller passes a Bundle to execute. Its six required values
 * are read directly, and the optional image, temperature, mask, gloves and block values are passed
 * as null when their keys are absent. The insert result is mapped to a progress code that closes
 * the loading dialog and shows a toast. A successful insert also starts the staff attendance sync.
 */
package com.cymevo.visitor.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.cymevo.visitor.ACStaffAttendanceDataSource;
import com.cymevo.visitor.R;

public class RecordStaffSwipe extends AsyncTask<Bundle, String, Void> {

    Activity context;
    ProgressDialog dialog;
    Bundle data;
    boolean onException = false;

    /**
     * The activity supplies the context for the dialog, the toasts and the database, and its
     * isFinishing state guards the dialog calls.
     */
    public RecordStaffSwipe(Activity context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(context);
        dialog.setTitle("");
        dialog.setMessage(context.getString(R.string.record_staff_action_msg));
        // Only show the dialog while the activity is not finishing
        if (!context.isFinishing()) {
            dialog.show();
        }
    }

    @Override
    protected Void doInBackground(Bundle... params) {

        data = params[0];

        ACStaffAttendanceDataSource datasource = ACStaffAttendanceDataSource.getInstanceDataSource(context);

        long res = datasource.insertStaffAttendance(data.getString("staff_id"), data.getString("unique_id"), data.getString("device_id"), data.getString("staff_type"), data.getString("swipe_status"), data.getString("swipe_timestamp"), data.containsKey("attend_img") ? data.getString("attend_img") : null, data.containsKey("body_temp") ? data.getString("body_temp") : null, data.containsKey("body_temp_units") ? data.getString("body_temp_units") : null, data.containsKey("has_mask") ? data.getString("has_mask") : null, data.containsKey("has_gloves") ? data.getString("has_gloves") : null, data.containsKey("block_id") ? data.getString("block_id") : null);

        // A result of -1 is treated as a failed insert and reported with code 0; any other value
        // counts as success and is reported with code 3.
        if (res != -1) {
            publishProgress("3");
        } else {
            publishProgress("0");
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // The dialog is closed before any toast, whichever code arrives.
        hidedialog();

        if (Integer.parseInt(values[0]) == 0) {

            Toast.makeText(context, R.string.systemErrorMessage, Toast.LENGTH_LONG).show();
        } else if (Integer.parseInt(values[0]) == 1) {

            Toast.makeText(context, R.string.noNetworkConnection, Toast.LENGTH_SHORT).show();

        } else if (Integer.parseInt(values[0]) == 2) {

            Toast.makeText(context, R.string.notAuthorizedError, Toast.LENGTH_SHORT).show();

        } else if (Integer.parseInt(values[0]) == 3) {

            Toast.makeText(context, context.getString(R.string.action_recorded_msg), Toast.LENGTH_SHORT).show();
            // Syncing starts only after a swipe has been recorded.
            new StaffAttdSyncCheck(context).startSyncService();
        }
    }

    @Override
    protected void onPostExecute(Void result) {

        super.onPostExecute(result);

        // Like hidedialog, this skips dismissal while the activity is finishing.
        if (dialog.isShowing()) {
            if (!context.isFinishing()) {
                dialog.dismiss();
            }
        }

    }

    private void hidedialog() {
        if (dialog.isShowing()) {
            if (!context.isFinishing()) {
                dialog.dismiss();
            }
        }
        onException = true;

    }

}
