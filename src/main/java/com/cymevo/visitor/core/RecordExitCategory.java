/*
 * Offers four ways to find a visitor pass when recording an exit: the list of active passes held
 * on the device, a search by pass number, a search by vehicle number and a code scan. Each way
 * opens the next screen with a "choice" bundle. Its "target" is "online" for the two typed
 * searches and "offline" for the list and the scan. The scan button is made visible only when the
 * print module status for the logged-in complex is 1, and its result comes back through
 * onActivityResult under SCAN_CODE.
 */
package com.cymevo.visitor.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.cymevo.visitor.ACVisitorMenuActivity;
import com.cymevo.visitor.R;
import com.google.zxing.client.android.CaptureActivity;

public class RecordExitCategory extends ACVisitorMenuActivity {

    EditText veh_num_txt, vis_pass_num_txt;
    ActionBar actionbar;
    String comm_id;
    Button btn_veh_num, btn_vis_pass_num, btn_view_active_passes, btn_scan_code;
    Context context;
    /**
     * Request code that ties the scanner launch to its handling in onActivityResult.
     */
    private static final int SCAN_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.record_exit_category);

        // Views
        btn_vis_pass_num = (Button) findViewById(R.id.btn_search_by_pass_num_submit);
        btn_veh_num = (Button) findViewById(R.id.btn_search_by_vehicle_num_submit);
        btn_view_active_passes = (Button) findViewById(R.id.btn_view_active_visitor_passes);
        veh_num_txt = (EditText) findViewById(R.id.veh_number_pattern_txt);
        vis_pass_num_txt = (EditText) findViewById(R.id.vis_pass_num_txt);
        btn_scan_code = (Button) findViewById(R.id.btn_scan_code);

        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        context = this;

        // Null when the Login preferences hold no comm_id; it is then passed as is to the print
        // status lookup below.
        comm_id = getSharedPreferences("Login", 0).getString("comm_id", null);

        btn_view_active_passes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Bundle data = new Bundle();
                data.putString("target", "offline");
                data.putInt("list_target", 0);

                startActivity(new Intent(RecordExitCategory.this, RecordExitPassList.class).putExtra("choice", data));

            }
        });

        btn_vis_pass_num.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The input is trimmed first, so text made only of spaces counts as empty and
                // shows the validation toast instead of searching.
                if (vis_pass_num_txt.getText().toString().trim().length() != 0) {

                    Bundle data = new Bundle();
                    data.putString("target", "online");
                    // The trimmed pass number goes to RecordExitPassDisplay under "vpassnum", the
                    // same key RecordExitPassList uses for numbered passes.
                    data.putString("vpassnum", vis_pass_num_txt.getText().toString().trim());

                    startActivity(new Intent(RecordExitCategory.this, RecordExitPassDisplay.class).putExtra("choice", data));

                } else {
                    Toast.makeText(RecordExitCategory.this, context.getString(R.string.pass_number_validation_msg), Toast.LENGTH_SHORT).show();
                }

            }
        });

        btn_veh_num.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (veh_num_txt.getText().toString().trim().length() != 0) {

                    Bundle data = new Bundle();
                    data.putString("target", "online");
                    data.putString("veh_num", veh_num_txt.getText().toString().trim());
                    data.putInt("list_target", 0);

                    // The trimmed vehicle number goes under "veh_num" to VisitorPassListByVehicle
                    // rather than to the single-pass display, with list_target 0 as for the active
                    // pass list.
                    startActivity(new Intent(RecordExitCategory.this, VisitorPassListByVehicle.class).putExtra("choice", data));

                } else {
                    Toast.makeText(RecordExitCategory.this, context.getString(R.string.vehicle_number_validation_msg), Toast.LENGTH_SHORT).show();
                }

            }
        });

        ACVisitorConfigDataSource dbConfigHelper = ACVisitorConfigDataSource.getInstanceDataSource(context);
        int canPrint = dbConfigHelper.getGkPrintModuleStatus(comm_id);

        // Only a status of exactly 1 makes the scan button visible; for any other value it keeps
        // the visibility set by the layout.
        if (canPrint == 1) {
            btn_scan_code.setVisibility(View.VISIBLE);
        }

        btn_scan_code.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The scanner's result is delivered to onActivityResult with SCAN_CODE as its
                // request code.
                startActivityForResult(new Intent(RecordExitCategory.this, CaptureActivity.class), SCAN_CODE);

            }
        });
    }

    /**
     * The code printed on a pass holds its guid (print.Act_Main), so a scanned pass opens its exit
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, another request code or a missing result intent does nothing;
        // otherwise the scanned text is sent as the guid of an offline lookup.
        if (requestCode == SCAN_CODE && resultCode == RESULT_OK && data != null) {
            Bundle choice = new Bundle();
            choice.putString("target", "offline");
            choice.putString("guid", data.getStringExtra("SCAN_RESULT"));
            startActivity(new Intent(this, RecordExitPassDisplay.class).putExtra("choice", choice));
        }
    }
}
