/*
 * Shows a screen for one visitor pass, named by the "guid" extra, with print and cancel buttons.
 * Print looks up the visit record and builds the visited flat from its unit and block rows. It
 * formats the visit date and packs the fields into a "vis_data" bundle for print.Act_Main, which
 * is started for a result with request code 20. A RESULT_OK reply to that code, the back key and
 * the cancel button all lead to HomeScreen with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.cymevo.visitor.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.cymevo.visitor.ACBlocksDataSource;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.ACVisitorMenuActivity;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.print.Act_Main;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PrintPass extends ACVisitorMenuActivity {

    private static final String TAG = "PrintPass";

    ActionBar actionbar;

    ACBlocksDataSource blocksDbHelper;
    ACUnitsDataSource unitsDbHelper;

    /**
     * Filled by the print click handler and read right after it to build the bundle for the print
     * screen.
     */
    String guid, vis_date, vis_name, comm_name, pass_num, num_of_vis, veh_num, to_meet;
    String convert_visit_date, vis_flat;
    Button btn_print_pass, btn_print_cancel;

    /**
     * The activity itself, used from inside the listeners as the context that launches the print
     * and home screens.
     */
    Activity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_print_pass);

        mContext = this;

        blocksDbHelper = ACBlocksDataSource.getInstanceDataSource(getBaseContext());
        unitsDbHelper = ACUnitsDataSource.getInstanceDataSource(getBaseContext());

        // getExtras() is read without a null check, so the screen must be opened with extras.
        // comm_name falls back to the literal "Complex Name" when the Login preferences hold no
        // "cname".
        guid = getIntent().getExtras().getString("guid");
        comm_name = getSharedPreferences("Login", 0).getString("cname", "Complex Name");

        // Build the action bar
        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        btn_print_pass = (Button) findViewById(R.id.btn_print_pass);
        btn_print_cancel = (Button) findViewById(R.id.btn_skip);

        btn_print_pass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ACVisitorDataSource passDataSource = ACVisitorDataSource.getInstanceDataSource(getBaseContext());
                // Each click queries the visit again, so the printed data matches the record at
                // the time of printing.
                Cursor pass = passDataSource.getVisByGuid(guid);

                if (pass != null && pass.getCount() > 0) {
                    String res_unit_id = pass.getString(pass.getColumnIndex("ru_id"));
                    // The flat label is built only when the visit has a unit id, its unit row is
                    // found and that unit's block row is found; otherwise vis_flat is not set
                    // here.
                    if (res_unit_id != null) {
                        Cursor unitInfo = unitsDbHelper.getUnitbyId(pass.getString(pass.getColumnIndex("ru_id")));
                        if (unitInfo != null && unitInfo.getCount() > 0) {
                            // Column 1 of the unit row is used as its name, and column 2 as the
                            // key to look up its block.
                            String unitName = unitInfo.getString(1);
                            Cursor blockInfo = blocksDbHelper.getBlock(unitInfo.getString(2));
                            if (blockInfo != null && blockInfo.getCount() > 0) {
                                String blockName = blockInfo.getString(1);
                                // For a block named A and a unit named 101 this gives A-101.
                                vis_flat = new String(blockName + "-" + unitName);
                            }
                            // The unit and block cursors are closed whether or not they held rows;
                            // the pass cursor stays open because its columns are read below.
                            if (blockInfo != null) {
                                blockInfo.close();
                            }
                        }
                        if (unitInfo != null) {
                            unitInfo.close();
                        }
                    }
                }

                // With no matching visit nothing is printed, and the click ends here after closing
                // an empty cursor.
                if (pass == null || pass.getCount() == 0) {
                    if (pass != null) {
                        pass.close();
                    }
                    return;
                }

                // Read the visitor details needed for the printed pass
                try {
                    vis_name = pass.getString(pass.getColumnIndex("visitor_name"));
                    // The stored value uses a 24-hour clock. The printed one spells out the month
                    // and uses a 12-hour clock with AM/PM, so hour 14 in month 3 becomes 02 PM in
                    // March. Locale.US keeps month names and AM/PM markers in English whatever the
                    // device language.
                    SimpleDateFormat fromDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date visitDate = fromDate.parse(pass.getString(pass.getColumnIndex("visit_date_time")));
                    SimpleDateFormat toDate = new SimpleDateFormat("dd MMMM yyyy hh:mm a", Locale.US);
                    convert_visit_date = toDate.format(visitDate);

                    // A stored pass number of "0" prints as blank, and columns 6, 11 and 8 print
                    // as blank when null.
                    pass_num = pass.getString(1).equals("0") ? "" : pass.getString(1);
                    num_of_vis = pass.isNull(6) ? "" : pass.getString(6);
                    to_meet = pass.isNull(11) ? "" : pass.getString(11);
                    veh_num = pass.isNull(8) ? "" : pass.getString(8);
                } catch (ParseException todate_error) {
                    Log.d(TAG, todate_error.getMessage(), todate_error);
                }

                pass.close();

                Bundle data = new Bundle();
                data.putString("guid", guid);
                data.putString("comm_name", comm_name);
                data.putString("visit_date", convert_visit_date);
                data.putString("vis_name", vis_name);
                // The block-unit label wins over the to_meet value, which is printed only when no
                // label was built.
                data.putString("to_visit", vis_flat != null ? vis_flat : to_meet);
                data.putString("pass_num", pass_num);
                data.putString("num_of_vis", num_of_vis);
                data.putString("veh_num", veh_num);

                Intent intent = new Intent(getBaseContext(), Act_Main.class);
                intent.putExtra("vis_data", data);
                // Request code 20 is matched in onActivityResult.
                mContext.startActivityForResult(intent, 20);

            }
        });

        btn_print_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), HomeScreen.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            }
        });

    }

    // Called when an activity you launched exits, giving you the requestCode you started it with,
    // the resultCode it returned, and any additional data from it.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result from the print screen ends this screen; any other result leaves
        // it open for another attempt.
        if (requestCode == 20 && RESULT_OK == resultCode) {
            start_home_screen();
            finish();
        }
    }

    private void start_home_screen() {
        Intent i = new Intent(mContext, HomeScreen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not simply pop this screen; like the cancel button, it
        // goes to HomeScreen with FLAG_ACTIVITY_CLEAR_TOP.
        start_home_screen();
    }

}
