/*
 * Loads one pass on a background GetPassTask, which queries ACVisitorDataSource by pass number, by
 * guid, or by name and phone, in that priority. It joins the host names and sends display strings
 * to the UI thread through publishProgress codes. onProgressUpdate fills the views and keeps
 * pass_num and guid, which the exit button later passes to LocalRecordExit. That task writes the
 * out time with StoreExitData and finishes the screen on success. Both tasks share the one dialog
 * field, so hidedialog dismisses whichever dialog was created last.
 */
package com.cymevo.visitor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.ACVisitorMenuActivity;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one visitor pass from the local store and records its exit. The pass is given in the
 * "choice" bundle by its pass number ("vpassnum"), or else by "guid", or by visitor name
 * ("vname") and mobile number ("vmobnum"). With "target" "online", a pass number this gate has
 * not stored is looked up on the server and shown without the exit button. A recorded exit
 * returns RESULT_OK and starts the pass sync, which sends it to the server.
 */
public class RecordExitPassDisplay extends ACVisitorMenuActivity {

    private static final String TAG = "RecordExitPassDisplay";

    ActionBar actionbar;
    Context context;
    ProgressDialog dialog;
    /**
     * The not-found alert is kept in a field so that its OK handler can dismiss it before
     * finishing.
     */
    AlertDialog Dialog;
    /**
     * Set in onDestroy, so a GetPassTask that finds nothing after the screen is gone does not open
     * the alert.
     */
    boolean isCancelled = false;

    TextView pass_num_txt, vis_name_txt, vis_phone_txt, vis_to_meet_txt, vis_veh_num_txt, visit_date_txt, exit_date_txt;
    View exit_date_row;
    Button btn_record_exit;
    /**
     * Filled by progress code 0 and read by the exit button. guid stays null for a pass read from
     * the server, and that keeps the button hidden.
     */
    String pass_num, guid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.record_exit_pass_display);
        context = this;

        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        pass_num_txt = (TextView) findViewById(R.id.pass_num_txt);
        vis_name_txt = (TextView) findViewById(R.id.vis_name_txt);
        vis_phone_txt = (TextView) findViewById(R.id.vis_phone_txt);
        vis_to_meet_txt = (TextView) findViewById(R.id.vis_to_meet_txt);
        vis_veh_num_txt = (TextView) findViewById(R.id.vis_veh_num_txt);
        visit_date_txt = (TextView) findViewById(R.id.visit_date_txt);
        exit_date_txt = (TextView) findViewById(R.id.exit_date_txt);
        exit_date_row = findViewById(R.id.exit_date_row);
        btn_record_exit = (Button) findViewById(R.id.btn_record_exit);
        // The button stays hidden until a loaded pass qualifies for an exit, so it cannot be
        // pressed while pass_num and guid are still null.
        btn_record_exit.setVisibility(View.GONE);

        btn_record_exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The logged-in user id from the Login preferences, or empty when none is stored;
                // it is passed to StoreExitData as the user id.
                String user_id = getSharedPreferences("Login", MODE_PRIVATE).getString("uid", "");
                // The out time uses the stored pattern that displayDate parses, taken from the
                // device clock in the default time zone.
                String out_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                // No exit gate is asked here, so "" is stored as the confirm path of the pass queue
                // does.
                new LocalRecordExit().execute(pass_num, guid, "", out_time, user_id);
            }
        });

        // Any key may be absent, and getString then gives null; GetPassTask chooses its lookup
        // from the keys that are set.
        Bundle choice = getIntent().getBundleExtra("choice");
        new GetPassTask().execute(choice.getString("vpassnum"), choice.getString("guid"),
                choice.getString("vname"), choice.getString("vmobnum"), choice.getString("target"));
    }

    /**
     * Whether this screen offers the exit button. VisitorPassDetails only shows the pass.
     */
    protected boolean canRecordExit() {
        return true;
    }

    /**
     * Reads the pass and its hosts. Progress codes: "0" the pass values, "3" no pass found.
     */
    protected class GetPassTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This replaces the shared dialog field, and hidedialog dismisses whatever the field
            // holds.
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setMessage(context.getString(R.string.retrieving_visitor_msg));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            ACVisitorDataSource datasource = ACVisitorDataSource.getInstanceDataSource(context);
            Cursor pass_cursor;
            // Parameters: 0 pass number, 1 guid, 2 visitor name, 3 phone, 4 target. A pass number
            // is used even when it is empty, while an empty guid falls through to the name search.
            if (params[0] != null) {
                pass_cursor = datasource.searchVisitors(params[0], null, null, null, null, 0);
            } else if (params[1] != null && params[1].length() != 0) {
                pass_cursor = datasource.getVisByGuid(params[1]);
            } else {
                // A missing phone is shown as "-" in the lists and is not searched for.
                String phone = (params[3] == null || params[3].equals("-")) ? null : params[3];
                pass_cursor = datasource.searchVisitors(null, params[2], null, null, phone, 0);
            }
            if (pass_cursor == null || pass_cursor.getCount() == 0) {
                // A pass searched online that this gate has not stored yet (entered at another
                // gate, not synced) is read from the server's pass list instead.
                if (!"online".equals(params[4]) || params[0] == null || !publishServerPass(params[0])) {
                    publishProgress("3");
                }
                if (pass_cursor != null) {
                    pass_cursor.close();
                }
                return null;
            }

            // The cursor must already be on its first row, because getString is called without a
            // move; when several passes match, only that row is shown.
            String pass_guid = pass_cursor.getString(pass_cursor.getColumnIndex("guid"));
            Cursor host_cursor = datasource.getVisitorHostDetailsByGuid(pass_guid);
            String to_meet = "";
            // Host columns: 3 unit id, 4 staff id, 5 name of the person to meet.
            while (host_cursor != null && !host_cursor.isAfterLast()) {
                String host;
                // A unit id takes precedence over the free-text name: a row with both shows the
                // unit's name from ACUnitsDataSource.
                if (host_cursor.getString(3) != null && host_cursor.getString(3).length() != 0) {
                    host = ACUnitsDataSource.getInstanceDataSource(getApplicationContext()).getUnitNameById(host_cursor.getString(3), true);
                } else {
                    host = host_cursor.getString(5);
                }
                if (host != null && host.length() != 0) {
                    // Hosts are joined with a comma and a space, and empty ones are skipped: hosts
                    // A, blank and B give "A, B".
                    to_meet = to_meet.length() == 0 ? host : to_meet + ", " + host;
                }
                host_cursor.moveToNext();
            }
            if (host_cursor != null) {
                host_cursor.close();
            }

            // Values in order: 0 code, 1 pass number, 2 guid, 3 name, 4 phone, 5 hosts, 6 vehicle,
            // 7 visit time, 8 exit time, 9 cancelled date. A null phone or vehicle becomes "-",
            // while a null time or cancelled date stays null.
            publishProgress("0",
                    pass_cursor.getString(pass_cursor.getColumnIndex("pass_number")),
                    pass_guid,
                    pass_cursor.getString(pass_cursor.getColumnIndex("visitor_name")),
                    pass_cursor.isNull(pass_cursor.getColumnIndex("visitor_phone")) ? "-" : pass_cursor.getString(pass_cursor.getColumnIndex("visitor_phone")),
                    to_meet,
                    pass_cursor.isNull(pass_cursor.getColumnIndex("vehicle_number")) ? "-" : pass_cursor.getString(pass_cursor.getColumnIndex("vehicle_number")),
                    displayDate(pass_cursor.getString(pass_cursor.getColumnIndex("visit_date_time"))),
                    displayDate(pass_cursor.getString(pass_cursor.getColumnIndex("out_date_time"))),
                    pass_cursor.getString(pass_cursor.getColumnIndex("cancelled_date")));
            pass_cursor.close();
            return null;
        }

        /**
         * Publishes the pass with this number from m_get_active_visitor_passes_url, without a guid.
         * Returns false when the server has no such pass or cannot be asked.
         */
        private boolean publishServerPass(String vpassnum) {
            // The server is asked on the background thread, because this method is called from
            // doInBackground.
            ServerConnection conn = new ServerConnection("m_get_active_visitor_passes_url");
            conn.addParams("vpassnum", vpassnum);
            try {
                AppResponseBean response = conn.getResponse(context);
                if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                // Only the first pass in active_visitor_pass is used.
                JSONArray passes = new JSONObject(response.getAppData()).getJSONArray("active_visitor_pass");
                if (passes.length() == 0) {
                    return false;
                }
                JSONObject pass = passes.getJSONObject(0);
                String to_meet = "";
                JSONArray hosts = pass.optJSONArray("host_details");
                for (int i = 0; hosts != null && i < hosts.length(); i++) {
                    // When ru_id is null, the to_meet text is used, which optString gives as empty
                    // when it is absent. Otherwise the unit name is looked up locally, as it is
                    // for stored hosts.
                    String host = hosts.getJSONObject(i).isNull("ru_id") ? hosts.getJSONObject(i).optString("to_meet")
                            : ACUnitsDataSource.getInstanceDataSource(getApplicationContext()).getUnitNameById(hosts.getJSONObject(i).getString("ru_id"), true);
                    if (host != null && host.length() != 0) {
                        to_meet = to_meet.length() == 0 ? host : to_meet + ", " + host;
                    }
                }
                // The guid is passed as null, which later keeps the exit button hidden, and the
                // timestamps go through displayDate like stored ones.
                publishProgress("0", pass.getString("pass_number"), null, pass.getString("name"),
                        pass.isNull("phone") ? "-" : pass.getString("phone"), to_meet,
                        pass.isNull("veh_num") ? "-" : pass.getString("veh_num"),
                        displayDate(pass.isNull("in_timestamp") ? null : pass.getString("in_timestamp")),
                        displayDate(pass.isNull("out_timestamp") ? null : pass.getString("out_timestamp")),
                        pass.isNull("cancelled_date") ? null : pass.getString("cancelled_date"));
                return true;
            } catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Code 0 does not dismiss the progress dialog; onPostExecute dismisses it once
            // doInBackground returns.
            switch (Integer.parseInt(values[0])) {
                case 0:
                    pass_num = values[1];
                    guid = values[2];
                    // A pass number of "0" is shown as a dash.
                    pass_num_txt.setText(values[1].equals("0") ? "-" : values[1]);
                    vis_name_txt.setText(values[3]);
                    vis_phone_txt.setText(values[4]);
                    vis_to_meet_txt.setText(values[5]);
                    vis_veh_num_txt.setText(values[6]);
                    visit_date_txt.setText(values[7]);
                    // A null exit time leaves the exit row at the visibility the layout gives it.
                    if (values[8] != null) {
                        exit_date_txt.setText(values[8]);
                        exit_date_row.setVisibility(View.VISIBLE);
                    }
                    // Only an active pass, neither exited nor cancelled, and stored here (it has a
                    // guid) can be exited.
                    if (canRecordExit() && values[8] == null && values[9] == null && guid != null) {
                        btn_record_exit.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
                    hidedialog();
                    // The alert opens only while the activity is alive; after onDestroy,
                    // isCancelled suppresses it.
                    if (!isCancelled) {
                        showAlert();
                    }
                    break;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hidedialog();
        }
    }

    /**
     * Stores the exit time locally, like the pass queue's exit, then starts the pass sync.
     */
    protected class LocalRecordExit extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setMessage(context.getString(R.string.recording_pass_exit_msg));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Parameters: pass number, guid, exit gate, out time and user id.
            boolean exit_status = ACVisitorDataSource.getInstanceDataSource(context).StoreExitData(params[0], params[1], params[2], params[3], params[4]);
            // Codes 1 and 2 only carry success or failure to the UI thread.
            publishProgress(exit_status ? "1" : "2");
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            hidedialog();
            // On success, the sync service is started before the screen finishes, so the stored
            // exit is sent on to the server; RESULT_OK tells the calling screen that the exit was
            // recorded.
            if (Integer.parseInt(values[0]) == 1) {
                new PassSyncCheck(context).startPassSyncService();
                Toast.makeText(context, context.getString(R.string.pass_exit_recorded_msg), Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // On failure the screen stays open with the button still shown, so the exit can be
                // tried again.
                Toast.makeText(context, context.getString(R.string.pass_exit_failed_msg), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // This second dismissal does nothing if onProgressUpdate already closed the dialog,
            // because hidedialog checks isShowing first.
            hidedialog();
        }
    }

    /**
     * Stored times are "yyyy-MM-dd HH:mm:ss" and are shown as "dd/MM/yyyy hh:mm a". Null stays
     * null.
     */
    private String displayDate(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            // For example, a stored time of 13:05:00 is shown as 01:05 PM, with the date reordered
            // to day, month, year.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(stored);
            return new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(date);
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage(), e);
            // A value in any other format is shown as stored instead of failing.
            return stored;
        }
    }

    private void hidedialog() {
        // Does nothing when no dialog has been created or it is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void showAlert() {

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.alert_title_label);
        adb.setMessage(getString(R.string.no_records_found_msg));
        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.setPositiveButton(R.string.ok_cap_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK also ends the screen, since there is no pass to show.
                Dialog.dismiss();
                finish();
            }

        });
        Dialog = adb.create();
        Dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed here so it does not outlive the activity's window.
        hidedialog();
        isCancelled = true;
    }
}
