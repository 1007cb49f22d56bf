/*
 * Lists passes read from the device database in a table so that one can be picked for an exit
 * record. A background task gets the cursor from getPasses, converts each row's visit date and
 * hands the rows to the UI thread through publishProgress. There, code 1 clears the table, code 0
 * adds one row per pass and code 3 reports that nothing was found. Tapping a row opens
 * RecordExitPassDisplay with an offline choice bundle. The bundle is keyed by pass number or, for
 * passes numbered "0", by name, phone and guid.
 */
package com.cymevo.visitor.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.cymevo.visitor.ACVisitorMenuActivity;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordExitPassList extends ACVisitorMenuActivity {

    private static final String TAG = "RecordExitPassList";

    ActionBar actionbar;
    Context context;
    /**
     * Set in onDestroy so that the task does not open the no-records alert on a destroyed
     * activity.
     */
    boolean isCancelled = false;
    /**
     * Dialog holds the no-records alert and dialog the loading progress dialog; the two names
     * differ only in case.
     */
    AlertDialog Dialog;
    ProgressDialog dialog;

    AppResponseBean response;
    Bundle pass_choice;

    TableLayout data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_visitor_passes);

        data = (TableLayout) findViewById(R.id.desc_table);
        context = this;

        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        new LocalRecordExitPassListTask().execute("start");

    }

    /**
     * Called on the UI thread from onProgressUpdate. Each call appends a row and a one-pixel dark
     * grey divider, so the table alternates row and divider in cursor order.
     */
    public void displayPassListRow(String pass_num, String name, String visitdate, String phone, String guid) {

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = vi.inflate(R.layout.pass_list_row, null);

        View passListDivider = new View(context);
        passListDivider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        passListDivider.setBackgroundColor(Color.rgb(51, 51, 51));

        ((TextView) row.findViewById(R.id.pass_no_txt)).setText(pass_num.equals("0") ? "-" : pass_num);
        ((TextView) row.findViewById(R.id.name_txt)).setText(name);
        ((TextView) row.findViewById(R.id.visit_date_txt)).setText(visitdate);
        ((TextView) row.findViewById(R.id.phone_number_txt)).setText(phone);

        // The pass number cell shows "-" for "0", but the listener still receives the raw "0" to
        // decide how to identify the pass.
        row.setOnClickListener(new VisitorDetailsListener(pass_num, name, phone, guid));

        row.setBackgroundResource(android.R.drawable.list_selector_background);
        data.addView(row);
        data.addView(passListDivider);

    }

    /**
     * Holds one row's values, so that a tap sends that row's pass and not the last one drawn.
     */
    private class VisitorDetailsListener implements View.OnClickListener {

        private String vis_pass_num, vis_name, vis_mob_num;
        private String guid;

        public VisitorDetailsListener(String pass_num, String name, String mob_num, String uniq_id) {
            this.vis_pass_num = pass_num;
            this.vis_name = name;
            this.vis_mob_num = mob_num;
            this.guid = uniq_id;
        }

        public void onClick(View v) {

            Bundle data = new Bundle();
            data.putString("target", "offline");
            // Numbered passes are looked up by number alone; passes stored with number "0" are
            // sent with name, mobile number and guid instead.
            if (!vis_pass_num.equals("0")) {
                data.putString("vpassnum", vis_pass_num);
            } else {
                data.putString("vname", vis_name);
                data.putString("vmobnum", vis_mob_num);
                data.putString("guid", guid);
            }

            startActivity(new Intent(RecordExitPassList.this, RecordExitPassDisplay.class).putExtra("choice", data));

        }

    }

    /**
     * The passes listed: every local active pass. VisitorPassListByVehicle lists other ones.
     */
    protected Cursor getPasses(ACVisitorDataSource datasource) {
        return datasource.getLocalActivePasses();
    }

    /**
     * Runs the fetch off the UI thread; every view change happens in onProgressUpdate or
     * onPostExecute on the UI thread.
     */
    protected class LocalRecordExitPassListTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Display a loading dialog message
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setMessage(context.getString(R.string.retrieving_passes_msg));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... argss) {

            Cursor visitorPassesCursor = null;
            try {
                ACVisitorDataSource datasource = ACVisitorDataSource.getInstanceDataSource(context);

                visitorPassesCursor = getPasses(datasource);

                // Code 1 clears the table before any row is published; progress updates run in the
                // order they are published, so the clearing comes before the rows.
                publishProgress("1");

                // Code 3 is sent only for a null or empty cursor; otherwise the loop reads from
                // the cursor's current position until it moves past the last row.
                if (visitorPassesCursor != null && visitorPassesCursor.getCount() > 0) {
                    // Loop through all items within this collection
                    while (!visitorPassesCursor.isAfterLast()) {

                        // For example, hour 14 on the stored 24-hour clock shows as 02 PM, with
                        // the date written as day/month/year.
                        Date visitDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(visitorPassesCursor.getString(visitorPassesCursor.getColumnIndex("visit_date_time")));
                        String convertVisitDate = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(visitDate);

                        // The values after code 0 are pass number, name, formatted date, phone and
                        // guid, in the order displayPassListRow takes them; a null phone is sent
                        // as "-".
                        publishProgress("0", visitorPassesCursor.getString(visitorPassesCursor.getColumnIndex("pass_number")), visitorPassesCursor.getString(visitorPassesCursor.getColumnIndex("visitor_name")), convertVisitDate, visitorPassesCursor.isNull(visitorPassesCursor.getColumnIndex("visitor_phone")) ? "-" : visitorPassesCursor.getString(visitorPassesCursor.getColumnIndex("visitor_phone")), visitorPassesCursor.getString(visitorPassesCursor.getColumnIndex("guid")));

                        // Continue to the next item
                        visitorPassesCursor.moveToNext();

                    }
                    visitorPassesCursor.close();
                } else {
                    publishProgress("3");
                }

            } catch (ParseException parseExptn) {
                // One unparsable date ends the loop; rows already published stay on screen, and
                // the finally block closes the cursor.
                Log.d(TAG, parseExptn.getMessage(), parseExptn);
            } finally {
                if (visitorPassesCursor != null && !visitorPassesCursor.isClosed()) {
                    visitorPassesCursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // progress[0] selects the action: 0 adds a row, 1 clears the table, 2 hides the
            // dialog, and 3 hides it and reports no records.
            super.onProgressUpdate(progress);if (Integer.parseInt(progress[0]) == 0) {

            // Display a single pass row
            displayPassListRow(progress[1], progress[2], progress[3], progress[4], progress[5]);

        } else if (Integer.parseInt(progress[0]) == 1) {

            data.removeAllViewsInLayout();
        } else if (Integer.parseInt(progress[0]) == 2) {


            hidedialog();

        } else if (Integer.parseInt(progress[0]) == 3) {

            hidedialog();

            if (!isCancelled) {
                showAlert();
            }

        }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismisses the loading dialog once the task ends, whether rows were found, none were
            // found or parsing stopped early.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

    private void hidedialog() {
        if (dialog.isShowing()) {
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
                // Closing the alert also finishes this screen, so the user returns to the screen
                // that opened it.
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
        // The loading dialog is dismissed here too, in case the activity is destroyed while the
        // task is still running.
        hidedialog();
        isCancelled = true;
    }

}
