/*
 * Shows the outcome of a visitor pass request. onCreate reads the pass details and a map of host
 * names to their decisions from the launching intent, picks the approved or rejected layout, and
 * adds one row per host. The print menu item appears only when the config store reports the print
 * module on for the complex id saved in "Login" preferences; printing reloads the visitor record
 * by guid and hands a formatted bundle to Act_Main. The home button, up arrow and back all return
 * to HomeScreen with "launch_visitors" set, but only the home button marks the pass status as
 * read. onCreate must run first, since every handler relies on the guid, comm_id, comm_name and
 * hosts_list it fills.
 */
package com.cymevo.visitor.entry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.print.Act_Main;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VisitorPassStatus extends AppCompatActivity {
    TextView pass_number_txt, visitor_name_txt, comm_name_txt, hosts_label_txt, visitor_phone_num_txt;
    String pass_status, pass_number, visitor_name, visitor_phone_number, hosts_label, guid, comm_name, comm_id;
    LinearLayout host_list_view;
    /**
     * Host name to decision string; only the exact value "approved" counts as approved, and any
     * other value, null included, is shown as rejected.
     */
    HashMap<String, String> hosts_list;
    Button btn_issue_another_pass, btn_home;
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The bundle is dereferenced directly, so this activity must be started with extras
        // holding every key read below.
        Bundle bundle = intent.getExtras();

        pass_status = bundle.getString("pass_status");
        pass_number = bundle.getString("pass_number");
        visitor_name = bundle.getString("visitor_name");
        visitor_phone_number = bundle.getString("phone_number");
        hosts_label = bundle.getString("host_type");
        guid = bundle.getString("guid");
        // The cast expects a HashMap under "unit_or_staff_list"; both the host rows and the print
        // action iterate it, so it must be present.
        hosts_list = (HashMap<String, String>) bundle.getSerializable("unit_or_staff_list");

        mContext = this;
        // Only the exact string "approved" selects the approved layout; null or any other status
        // falls to the rejected one, so both layouts must contain every view id looked up below.
        if (pass_status != null && pass_status.equals("approved")) {
            setContentView(R.layout.visitor_approved_layout);
        } else {
            setContentView(R.layout.visitor_rejected_layout);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The name falls back to "Complex Name", but comm_id may stay null and is still passed to
        // the print-module check.
        SharedPreferences prefs = getSharedPreferences("Login",
                Context.MODE_PRIVATE);
        comm_name = prefs.getString("cname", "Complex Name");
        comm_id = prefs.getString("comm_id", null);

        getSupportActionBar().setTitle(getResources().getString(R.string.visitor_pass_label));

        pass_number_txt = findViewById(R.id.pass_number_txt);
        visitor_name_txt = findViewById(R.id.visitor_name_txt);
        visitor_phone_num_txt = findViewById(R.id.phone_number_txt);
        comm_name_txt = findViewById(R.id.comm_name_txt);
        host_list_view = findViewById(R.id.hosts_list);
        hosts_label_txt = findViewById(R.id.hosts_label);
        btn_home = findViewById(R.id.btn_home);

        pass_number_txt.setText(pass_number);
        visitor_name_txt.setText(visitor_name);

        // The literal text "null" is treated like a missing number, so both show " - ".
        visitor_phone_num_txt.setText(visitor_phone_number != null && !visitor_phone_number.equals("null") ?
                        visitor_phone_number : " - ");

        comm_name_txt.setText(comm_name);
        hosts_label_txt.setText(hosts_label);

        btn_issue_another_pass = findViewById(R.id.btn_issue_another_pass);
        btn_issue_another_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP makes an existing VisitorEntry in the task the top activity and
                // finishes the ones above it, this screen included.
                startActivity(new Intent(getBaseContext(), VisitorEntry.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });

        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the read flag for this guid to 1 before leaving; the up arrow and back
                // button navigate the same way without touching it.
                ACVisitorDataSource.getInstanceDataSource(mContext).updateIsPassStatusReadFlag(guid, 1);
                Intent intent = new Intent(mContext, HomeScreen.class);
                intent.putExtra("launch_visitors", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }
        });

        // One row per map entry, in HashMap iteration order; rows are inflated with attachToRoot
        // false and attached by addView, and an empty map leaves the list blank.
        for (Map.Entry<String, String> entry : hosts_list.entrySet()) {
            System.out.println(entry.getKey() + "/" + entry.getValue());
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.pass_status_unit_row, host_list_view, false);

            TextView host_name = view.findViewById(R.id.host_name);
            TextView host_status_txt = view.findViewById(R.id.host_status_txt);
            ImageView host_status_img = view.findViewById(R.id.host_status_img);

            host_name.setText(entry.getKey());

            if (entry.getValue() != null && entry.getValue().equals("approved")) {
                host_status_txt.setText(mContext.getString(R.string.approved_label));
                host_status_img.setImageResource(R.drawable.small_checked_ic);
                host_status_txt.setTextColor(ContextCompat.getColor(mContext, R.color.green_variant_2));
            } else {
                host_status_txt.setText(mContext.getString(R.string.rejected_label));
                host_status_img.setImageResource(R.drawable.colored_close_ic);
                host_status_txt.setTextColor(ContextCompat.getColor(mContext, R.color.red_variant_2));
            }
            host_list_view.addView(view);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pass_status_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The print item is visible only when the stored status for comm_id equals 1; the check
        // reruns each time the menu is prepared.
        boolean isPrintModule = ACVisitorConfigDataSource.getInstanceDataSource(this.mContext)
                .getGkPrintModuleStatus(comm_id) == 1;

        MenuItem btn_printVisitorPass = menu.findItem(R.id.btn_print_pass);

        if (isPrintModule) {
            btn_printVisitorPass.setVisible(true);
        } else {
            btn_printVisitorPass.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_print_pass:
                ACVisitorDataSource utilDataSource = ACVisitorDataSource.getInstanceDataSource(mContext);

                // Columns are read by position (1 pass number, 2 visit time, 5 name, 6 visitor
                // count, 8 vehicle number), so the query's column order must stay fixed, and the
                // row for this guid is expected to exist.
                Cursor visitorData = utilDataSource.getVisByGuid(guid);
                visitorData.moveToFirst();

                Bundle bundle = new Bundle();

                bundle.putString("vis_name", visitorData.getString(5));

                String pass_num;

                // A null pass number or "0" prints as "-"; any other value, such as "1042", is
                // printed unchanged.
                if (visitorData.isNull(1) || visitorData.getString(1).equals("0")) {
                    pass_num = "-";
                } else {
                    pass_num = visitorData.getString(1);
                }

                bundle.putString("pass_num", pass_num);
                bundle.putString("comm_name", comm_name);

                Date visit_date = null;

                // The stored 24-hour "yyyy-MM-dd HH:mm:ss" time is reformatted as day, full month
                // name, year and 12-hour time with AM/PM; a ParseException leaves visit_date null,
                // so "-" is printed.
                try {
                    visit_date =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(visitorData.getString(2));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (visit_date == null) {
                    bundle.putString("visit_date", "-");
                } else {
                    bundle.putString("visit_date",
                            new SimpleDateFormat("dd MMMM yyyy hh:mm a", Locale.US).format(visit_date));
                }

                String to_visit = new String();

                // Host names are printed only when ru_id is non-null, otherwise "-". Several keys
                // are joined with ", ", so keys A and B give "A, B"; a single key is used as is.
                if (!visitorData.isNull(visitorData.getColumnIndex("ru_id"))) {
                    ArrayList<String> keys = new ArrayList<>(hosts_list.keySet());

                    if (keys.size() > 1) {
                        for (String key : keys) {
                            if (to_visit.length() != 0)
                                to_visit += ", " + key;
                            else
                                to_visit = key;
                        }
                    } else {
                        to_visit = keys.get(0);
                    }
                } else {
                    to_visit = "-";
                }

                bundle.putString("to_visit", to_visit);
                bundle.putString("guid", guid);

                bundle.putString("num_of_vis", visitorData.getString(6));

                String veh_num;

                // A missing vehicle number prints as an empty string, unlike the "-" used for the
                // other missing fields.
                if (visitorData.isNull(8))
                    veh_num = "";
                else
                    veh_num = visitorData.getString(8);

                bundle.putString("veh_num", veh_num);

                // Closed only after every needed column has been copied into the bundle.
                visitorData.close();

                startActivity(new Intent(getBaseContext(), Act_Main.class)
                        .putExtra("vis_data", bundle));
                return true;

            // Same navigation as the home button, but the pass status is not marked as read.
            case android.R.id.home:
                Intent intent = new Intent(mContext, HomeScreen.class);
                intent.putExtra("launch_visitors", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);

                return true;

            default:
                // Returning false leaves any other item unconsumed.
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not simply finish this screen; CLEAR_TOP removes it only when a HomeScreen is
        // already beneath it in the task.
        Intent intent = new Intent(mContext, HomeScreen.class);
        intent.putExtra("launch_visitors", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }
}
