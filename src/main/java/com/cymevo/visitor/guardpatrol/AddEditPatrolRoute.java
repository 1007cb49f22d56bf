/*
 * Activity screen for creating a guard patrol route or editing one passed in the launching intent.
 * onCreate fills the frequency and expected-duration spinners and the start and end time fields,
 * and in edit mode loads the route's checkpoints from the local patrol database. The chosen times
 * live in shared 24-hour hour and minute fields, which the time picker reads and updates.
 * Checkpoints are chosen in a separate activity started for result, and the list it returns
 * replaces sel_checkpoints. Saving runs CreatePatrolRouteTask, which sends the route and its
 * ordered checkpoints to the server and, on success, writes the route and its stop mappings
 * locally before finishing with RESULT_OK.
 */
package com.cymevo.visitor.guardpatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all screen state in package-private fields that its anonymous listeners and inner classes
 * share.
 */
public class AddEditPatrolRoute extends AppCompatActivity{

    /**
     * Log tag the background task uses when it logs caught exceptions.
     */
    private static final String TAG = "AddEditPatrolRoute";
    Spinner route_exp_dur_drop_down, route_freq_drop_down;
    TextView btn_save_route, check_point_count_label, checkpoint_label;
    EditText start_date_txt, end_date_txt;
    EditText route_name_txt;
    /**
     * Map spinner labels to the minute values that are sent to the server and stored locally. The
     * spinners read their items from string-array resources, so these maps are used only for
     * lookup by label.
     */
    TreeMap<String, String> route_exp_dur_values, route_freq_values;
    /**
     * The activity itself, set in onCreate and used as the context for adapters, dialogs, alerts
     * and the data source.
     */
    Activity mContext;
    ProgressDialog dialog;
    /**
     * Last server response, written by the background task.
     */
    AppResponseBean response;
    /**
     * Checkpoints in visiting order; each one's list index plus one becomes its sequence number on
     * save. The whole list is replaced by the checkpoint picker result, and in edit mode by the
     * stored checkpoints.
     */
    ArrayList<PatrolStop> sel_checkpoints;
    RelativeLayout btn_add_edit_checkpoints_layout;
    /**
     * Start and end times in 24-hour form. They are seeded in onCreate and changed only through
     * the time picker, which uses them as its initial values and compares them to reject identical
     * start and end times.
     */
    int start_time_hour, start_time_min, end_time_hour, end_time_min;
    /**
     * Holds the discard dialog so that its button listeners, which are created before the dialog
     * is built, can cancel it.
     */
    AlertDialog confirmDelDialog;
    /**
     * Labels currently selected in the two spinners, looked up in the TreeMaps when saving.
     */
    String selected_exp_dur, selected_freq;
    PatrolRoute routeObj;
    /**
     * True when the intent asks to edit routeObj. It selects the update URL, the screen and
     * progress texts, and whether the local route is updated or inserted.
     */
    boolean is_edit;
    /**
     * Request code for the checkpoint picker, matched again in onActivityResult.
     */
    public final int SELECT_CHECKPOINTS = 450;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_route_main_layout);
        mContext = this;

        // With no extras, is_edit stays false and routeObj stays null, so the screen opens in
        // create mode.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            is_edit = bundle.getBoolean("is_edit", false);
            routeObj = (PatrolRoute)bundle.getSerializable("route_obj");
        }

        // Uses the toolbar as the action bar; its up arrow arrives in onOptionsItemSelected as
        // android.R.id.home.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sel_checkpoints = new ArrayList<>();

        // Keys must match the spinner array strings exactly, because the selected label is the
        // lookup key; for example "2 Hours" maps to "120" minutes.
        route_freq_values = new TreeMap<String, String>();
        route_exp_dur_values = new TreeMap<String, String>();
        route_freq_values.put("20 Mins", "20");
        route_freq_values.put("30 Mins", "30");
        route_freq_values.put("45 Mins", "45");
        route_freq_values.put("1 Hour", "60");
        route_freq_values.put("2 Hours", "120");
        route_freq_values.put("4 Hours", "240");
        route_freq_values.put("8 Hours", "480");
        route_freq_values.put("10 Hours", "600");
        route_freq_values.put("12 Hours", "720");

        route_exp_dur_values.put("10 Mins", "10");
        route_exp_dur_values.put("20 Mins", "20");
        route_exp_dur_values.put("30 Mins", "30");
        route_exp_dur_values.put("45 Mins", "45");
        route_exp_dur_values.put("1 Hour", "60");
        route_exp_dur_values.put("2 Hours", "120");

        route_exp_dur_drop_down = (Spinner)findViewById(R.id.route_exp_dur_drop_down);
        route_freq_drop_down = (Spinner)findViewById(R.id.route_freq_drop_down);
        start_date_txt = (EditText)findViewById(R.id.start_date_txt);
        end_date_txt = (EditText)findViewById(R.id.end_date_txt);
        btn_add_edit_checkpoints_layout = (RelativeLayout) findViewById(R.id.btn_add_edit_checkpoints_layout);
        check_point_count_label = (TextView)findViewById(R.id.check_point_count_label);
        check_point_count_label.setText(getString(R.string.checkpoint_count_label, 0));
        checkpoint_label = (TextView)findViewById(R.id.checkpoint_label);

        route_name_txt = (EditText)findViewById(R.id.route_name_txt);
        // The watcher re-enables and restyles the save button as the name is typed.
        route_name_txt.addTextChangedListener(new GenericTextWatcher(route_name_txt));

        btn_save_route = (TextView)findViewById(R.id.btn_save_route);

        // The listener stores the chosen label rather than its position, so the label can later be
        // mapped to minutes.
        final List<String> route_freq_items = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.route_frequency_array)));
        ArrayAdapter<String> route_freq_adapter = new ArrayAdapter<String>(mContext,R.layout.stop_filter_spinner_layout,route_freq_items);
        route_freq_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        route_freq_drop_down.setAdapter(route_freq_adapter);
        route_freq_drop_down.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected_freq = route_freq_items.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final List<String> route_exp_dur_items = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.route_exp_dur_array)));
        ArrayAdapter<String> route_exp_dur_adapter = new ArrayAdapter<String>(mContext,R.layout.stop_filter_spinner_layout,route_exp_dur_items);
        route_exp_dur_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        route_exp_dur_drop_down.setAdapter(route_exp_dur_adapter);
        route_exp_dur_drop_down.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected_exp_dur = route_exp_dur_items.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Edit mode turns stored minute values back into spinner labels. For example, 120 becomes
        // 120 / 60 = 2 and then "2 Hours", 60 becomes "1 Hour", and 45 stays "45 Mins". The label
        // is then found among the spinner items with indexOf.
        if(is_edit){
            route_name_txt.setText(routeObj.getRoute_name());
            Integer exp_dur_obj = Integer.parseInt(routeObj.getExp_duration());
            String exp_dur = "";
            if(exp_dur_obj >= 60){
                exp_dur_obj = exp_dur_obj / 60;
                exp_dur = exp_dur_obj.toString() + " "+(exp_dur_obj == 1 ? "Hour": "Hours");
            }else{
                exp_dur = exp_dur_obj.toString() + " Mins";
            }

            route_exp_dur_drop_down.setSelection(route_exp_dur_items.indexOf(exp_dur));

            Integer frequency_obj = Integer.parseInt(routeObj.getFrequency());
            String frequency = "";
            if(frequency_obj >= 60){
                frequency_obj = frequency_obj / 60;
                frequency = frequency_obj.toString() + " "+(frequency_obj == 1 ? "Hour": "Hours");
            }else{
                frequency = frequency_obj.toString() + " Mins";
            }

            route_freq_drop_down.setSelection(route_freq_items.indexOf(frequency));

            // Server times use "HH:mm:ss" and the screen shows "hh:mm a" in Locale.US, so
            // "14:30:00" appears as "02:30 PM" while the hour and minute fields get 14 and 30.
            SimpleDateFormat server_time_pattern = new SimpleDateFormat("HH:mm:ss", Locale.US);
            SimpleDateFormat ui_time_pattern = new SimpleDateFormat("hh:mm a", Locale.US);
            Date date = null;
            try {

                date = server_time_pattern.parse(routeObj.getStart_time());

                start_date_txt.setText(ui_time_pattern.format(date));

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                start_time_hour = cal.get(Calendar.HOUR_OF_DAY);
                start_time_min = cal.get(Calendar.MINUTE);

                date = server_time_pattern.parse(routeObj.getEnd_time());

                end_date_txt.setText(ui_time_pattern.format(date));

                cal.setTime(date);
                end_time_hour = cal.get(Calendar.HOUR_OF_DAY);
                end_time_min = cal.get(Calendar.MINUTE);

            } catch (ParseException pe) {
                // A parse failure is only logged; the steps after the failing parse are skipped,
                // and those fields keep their earlier values.
                Log.d(getClass().getSimpleName(), pe.getMessage());
            }

            // Reads each saved checkpoint row's columns by name into a PatrolStop. The list
            // follows cursor row order, which later defines the sequence numbers.
            ArrayList<PatrolStop> stops = new ArrayList<>();
            ACPatrolDataSource acPatrolDataSource = ACPatrolDataSource.getInstanceDataSource(mContext);
            Cursor cursor = acPatrolDataSource.getRouteCheckpointsbyRouteId(routeObj.getRoute_id());
            if(cursor != null && cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    PatrolStop stop = new PatrolStop(cursor.getString(cursor.getColumnIndex("stop_name")), cursor.getString(cursor.getColumnIndex("stop_area")), cursor.getString(cursor.getColumnIndex("patrol_stop_guid")));
                    stop.setLatitude(cursor.getString(cursor.getColumnIndex("stop_latitude")));
                    stop.setLongitude(cursor.getString(cursor.getColumnIndex("stop_longitude")));
                    stop.setStop_id(cursor.getString(cursor.getColumnIndex("stop_id")));
                    stop.setSeq_num(cursor.getInt(cursor.getColumnIndex("stop_seq_num")));
                    stops.add(stop);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            // The loaded list replaces the empty one created earlier, so both the picker and the
            // count label start from the saved checkpoints.
            sel_checkpoints = stops;
            check_point_count_label.setText(getString(R.string.checkpoint_count_label, stops.size()));

            getSupportActionBar().setTitle(R.string.edit_route_label);
            btn_save_route.setText(getString(R.string.update_route_label));
        }else{
            // Create mode defaults to a window that starts now and ends 30 minutes later. Calendar
            // rolls over midnight, so a start of 23:45 gives an end of 00:15, shown as "12:15 AM".
            Calendar cal = Calendar.getInstance();
            start_time_hour = cal.get(Calendar.HOUR_OF_DAY);
            start_time_min = cal.get(Calendar.MINUTE);
            start_date_txt.setText(formatTime(start_time_hour, start_time_min));
            cal.add(Calendar.MINUTE, 30);
            end_time_hour = cal.get(Calendar.HOUR_OF_DAY);
            end_time_min = cal.get(Calendar.MINUTE);
            end_date_txt.setText(formatTime(end_time_hour, end_time_min));

            getSupportActionBar().setTitle(R.string.add_new_route_label);
            btn_save_route.setText(getString(R.string.save_route_label));
        }

        // Each field opens the time picker seeded with its current 24-hour value, so the edit
        // texts act as buttons.
        start_date_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker(start_date_txt, start_time_hour, start_time_min);
            }
        });

        end_date_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker(end_date_txt, end_time_hour, end_time_min);
            }
        });

        btn_add_edit_checkpoints_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current selection along so the picker can show it; the result returns
                // in onActivityResult under SELECT_CHECKPOINTS.
                Intent checkpoints_intent = new Intent(mContext, AddCheckpointsToRoute.class);
                checkpoints_intent.putExtra("prev_checkpoints", sel_checkpoints);
                startActivityForResult(checkpoints_intent, SELECT_CHECKPOINTS);
            }
        });

        btn_save_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name made only of spaces is rejected here, before any network work starts.
                if(route_name_txt.getText().toString().trim().length() > 0) {
                    new CreatePatrolRouteTask().execute();
                }else{
                    new AcNotification().showAlert(false, Html.fromHtml(getString(R.string.route_name_valid_msg)), mContext);
                }
            }
        });

        // The label depends on whether any checkpoints are loaded; in create mode the list is
        // still empty at this point.
        if(sel_checkpoints.size() > 0) {
            checkpoint_label.setText(getString(R.string.edit_checkpoints_label));
        }else{
            checkpoint_label.setText(getString(R.string.add_checkpoints_label));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_menu, menu);

        return true;
    }

    /**
     * Up navigation closes the screen at once, while the cancel action first asks for
     * confirmation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int item_id = item.getItemId();

        switch (item_id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.cancel_action:
                confirmDiscard();
                return true;
        }

        // Returning false leaves unrecognised items to other handlers.
        return false;
    }

    /**
     * Shows a 12-hour TimePickerDialog, since its last argument is false. On confirm, it uses the
     * view id to tell which field it serves and stores the choice in that field's hour and minute.
     */
    private void timePicker(final TextView date_time_txt, int hour, int min){
        TimePickerDialog tpd =
                new TimePickerDialog(mContext,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker,
                                                  int selected_hour, int selected_min) {
                                if(date_time_txt.getId() == R.id.start_date_txt){
                                    // Start and end may not be the same time. The check compares
                                    // formatted strings, so 09:00 against 09:00 shows an alert,
                                    // while any other pair is accepted, including a start later
                                    // than the end.
                                    if(!formatTime(selected_hour,selected_min).equals(formatTime(end_time_hour, end_time_min))){
                                        start_time_hour = selected_hour;
                                        start_time_min = selected_min;
                                        date_time_txt.setText(formatTime(selected_hour,selected_min));
                                    }else{
                                        new AcNotification().showAlert(false, getString(R.string.route_time_valid_msg), mContext);
                                    }
                                }else if(date_time_txt.getId() == R.id.end_date_txt){
                                    if(!formatTime(selected_hour,selected_min).equals(formatTime(start_time_hour, start_time_min))){
                                        end_time_hour = selected_hour;
                                        end_time_min = selected_min;
                                        date_time_txt.setText(formatTime(selected_hour,selected_min));
                                    }else{
                                        new AcNotification().showAlert(false, getString(R.string.route_time_valid_msg), mContext);
                                    }
                                }
                            }
                        }, hour, min, false);

        tpd.show();
    }

    /**
     * Builds the "hh:mm a" text that doInBackground later parses back, so the output must keep
     * that shape. Hours over 12 lose 12 and take PM, 0 becomes 12 AM, 12 stays 12 PM, and 1 to 11
     * take AM. Both parts are zero-padded to two digits: 13 and 5 give "01:05 PM", and 0 and 30
     * give "12:30 AM".
     */
    public String formatTime(int hour, int minutes) {

        String timeSet = "";
        if (hour > 12) {
            hour -= 12;
            timeSet = "PM";
        } else if (hour == 0) {
            hour += 12;
            timeSet = "AM";
        } else if (hour == 12){
            timeSet = "PM";
        }else{
            timeSet = "AM";
        }

        String min = "";
        if (String.valueOf(minutes).length() == 1)
            min = "0" + String.valueOf(minutes);
        else
            min = String.valueOf(minutes);

        String min_hour = "";
        if (String.valueOf(hour).length() == 1)
            min_hour = "0" + String.valueOf(hour);
        else
            min_hour = String.valueOf(hour);

        // Append in a StringBuilder
        String aTime = new StringBuilder().append(min_hour).append(':')
                .append(min).append(" ").append(timeSet).toString();

        return aTime;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed picker result is used; a cancelled picker leaves the current selection
        // as it is.
        if(requestCode == SELECT_CHECKPOINTS && resultCode == Activity.RESULT_OK){
            // The returned list replaces the selection wholesale, and its order becomes the
            // visiting order used when saving.
            sel_checkpoints = (ArrayList<PatrolStop>)data.getSerializableExtra("sel_checkpoints");

            // Both branches set the same count text; only the add or edit action label differs.
            if(sel_checkpoints.size() > 0) {
                check_point_count_label.setText(getString(R.string.checkpoint_count_label, sel_checkpoints.size()));
                checkpoint_label.setText(getString(R.string.edit_checkpoints_label));
            }else{
                check_point_count_label.setText(getString(R.string.checkpoint_count_label, sel_checkpoints.size()));
                checkpoint_label.setText(getString(R.string.add_checkpoints_label));
            }
        }
    }

    /**
     * Asks for confirmation before leaving without saving. It reuses the stop-deletion dialog
     * layout with its title, message and button texts replaced.
     */
    private void confirmDiscard() {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.confirm_stop_delete_dialog,null);
        TextView cancel_dialog = (TextView)customView.findViewById(R.id.cancel_dialog);
        TextView delete_dialog = (TextView)customView.findViewById(R.id.delete_dialog);
        TextView desc_txt = (TextView)customView.findViewById(R.id.desc_txt);

        TextView title_txt = (TextView)customView.findViewById(R.id.title_txt);
        title_txt.setText(R.string.confirm_discard_title);
        desc_txt.setText(R.string.route_discard_msg);

        cancel_dialog.setText(R.string.no_go_back_label);
        delete_dialog.setText(R.string.discard_label);

        cancel_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelDialog.cancel();
            }
        });

        // Discarding only finishes the activity, so nothing is saved and no result is set.
        delete_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelDialog.cancel();
                finish();
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(customView);

        confirmDelDialog = alertDialogBuilder.create();

        // Does not show the dialog while the activity is finishing, so it is never attached to a
        // closing screen.
        if(!mContext.isFinishing()){
            confirmDelDialog.show();
        }
    }
    /**
     * Saves the route on the server in the background and mirrors it locally. Outcomes reach the
     * UI thread through publishProgress codes: "2" is a plain error alert, "3" a not-authorised
     * alert, "4" success carrying the route id and version, and "5" a server error message.
     */
    private class CreatePatrolRouteTask extends AsyncTask<Void, String, Void> {

        /**
         * Local copy of the route being saved. doInBackground fills it, and the server's id and
         * version complete it on success.
         */
        PatrolRoute mRoute;
        String exceptionMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the activity's shared dialog field so closeDialog can reach it. It is not
            // cancellable, so the user waits for the request to end.
            dialog = new ProgressDialog(mContext);
            dialog.setTitle("");

            if(is_edit) {
                dialog.setMessage(mContext.getString(R.string.updating_patrol_route_label));
            }else{
                dialog.setMessage(mContext.getString(R.string.adding_patrol_route_msg));
            }

            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                SimpleDateFormat server_time_pattern = new SimpleDateFormat("HH:mm:ss", Locale.US);
                SimpleDateFormat ui_time_pattern = new SimpleDateFormat("hh:mm a", Locale.US);

                mRoute = new PatrolRoute();

                // Converts the shown times back to server form, so "02:30 PM" becomes "14:30:00".
                // Text that does not match "hh:mm a" raises ParseException, which is reported as a
                // system error.
                String start_time = server_time_pattern.format(ui_time_pattern.parse(start_date_txt.getText().toString()));
                String end_time = server_time_pattern.format(ui_time_pattern.parse(end_date_txt.getText().toString()));
                String route_name = route_name_txt.getText().toString().trim();

                ServerConnection sc = null;
                // Editing targets the update endpoint and adds the route id; creating uses the
                // create endpoint without one.
                if(is_edit) {
                    sc = new ServerConnection("m_update_patrol_route_url");
                    sc.addParams("route_id", routeObj.getRoute_id());
                }else{
                    sc = new ServerConnection("m_create_patrol_route_url");
                }

                sc.setIs_service_call(true);
                sc.addParams("route_name", route_name);
                // Labels are mapped back to minutes, so "30 Mins" sends "30".
                sc.addParams("frequency", route_freq_values.get(selected_freq));
                sc.addParams("exp_duration", route_exp_dur_values.get(selected_exp_dur));
                sc.addParams("start_time", start_time);
                sc.addParams("end_time", end_time);

                mRoute.setRoute_name(route_name);
                mRoute.setStart_time(start_time);
                mRoute.setEnd_time(end_time);
                mRoute.setFrequency(route_freq_values.get(selected_freq));
                mRoute.setExp_duration(route_exp_dur_values.get(selected_exp_dur));
                mRoute.setStatus("Active");

                // Each checkpoint is sent with a 1-based sequence number taken from its list
                // position. The same numbers go into the local RouteStopMapping list, so the
                // server and the device agree on order.
                JSONArray checkpoint_array = new JSONArray();
                PatrolStop stop;
                ArrayList<RouteStopMapping> route_stops = new ArrayList<>();
                for(int i = 0; i < sel_checkpoints.size(); i++){
                    stop = sel_checkpoints.get(i);
                    JSONObject checkpoint = new JSONObject();
                    checkpoint.put("patrol_stop_id",stop.getStop_id());
                    checkpoint.put("patrol_stop_seq_number",(i+1));
                    checkpoint_array.put(checkpoint);

                    RouteStopMapping routeStopMapping = new RouteStopMapping();
                    routeStopMapping.setStop_id(stop.getStop_id());
                    routeStopMapping.setStop_seq_num(i+1);
                    route_stops.add(routeStopMapping);
                }

                sc.addParams("checkpoint_list_details", checkpoint_array);

                mRoute.setPatrol_stops(route_stops);

                response = sc.getResponse(mContext);
                // A 200 reply is read as JSON. Status 1 gives success with the route_id and
                // version fields, and any other status gives a system error. A missing field
                // throws JSONException, which is handled below.
                if(response.getStatusCode() == 200){
                    String appData = response.getAppData();
                    JSONObject jsonObject = new JSONObject(appData);
                    int status = jsonObject.getInt("status");
                    String route_id = jsonObject.getString("route_id");
                    String version_number = jsonObject.getString("version");
                    if(status == 1) {
                        publishProgress("4", route_id, version_number);
                    }else{
                        publishProgress("2", mContext.getString(R.string.systemErrorMessage));
                    }
                }else if(response.getStatusCode() == 401) {
                    // On 401 the same request is sent once more, and a 200 reply is handled as
                    // above; any other status on this second try becomes a system error.
                    response = sc.getResponse(mContext);
                    if (response.getStatusCode() == 200) {
                        String appData = response.getAppData();
                        JSONObject jsonObject = new JSONObject(appData);
                        int status = jsonObject.getInt("status");
                        String route_id = jsonObject.getString("route_id");
                        String version_number = jsonObject.getString("version");
                        if (status == 1) {
                            publishProgress("4", route_id, version_number);
                        }else{
                            publishProgress("2", mContext.getString(R.string.systemErrorMessage));
                        }
                    }else{
                        publishProgress("2", mContext.getString(R.string.systemErrorMessage));
                    }
                }else if(response.getStatusCode() == 500){
                    // A 500 reply passes the server's status message on to the alert, which
                    // renders it as HTML.
                    publishProgress("5",response.getStatusMessage());
                }else{
                    publishProgress("2", mContext.getString(R.string.systemErrorMessage));
                }

            } catch (NoNetworkConnException e) {
                // Each caught exception is logged and turned into a progress code, so these
                // failures reach the user as alerts rather than ending the task.
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2", mContext.getString(R.string.noNetworkConnection));
            } catch (NotAuthorizedException e) {
                Log.i(TAG, e.getMessage(), e);
                publishProgress("3",new ACHelper().getNotAuthorizedMsg(e, mContext));
            } catch (ServerSystemException | JSONException | ParseException e) {
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2", mContext.getString(R.string.systemErrorMessage));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread; the first value selects the outcome, and the remaining values
            // are its payload.
            int progressType = Integer.parseInt(progress[0]);
            switch (progressType) {
                case 2:
                    closeDialog();
                    new AcNotification().showAlert(false, progress[1], mContext);
                    break;
                case 3:
                    closeDialog();
                    new AcNotification().showAlert(true, Html.fromHtml(progress[1]), mContext);
                    break;
                case 4:
                    // Success stamps the server's route id onto every stop mapping, then updates
                    // or inserts the route locally. The route's old mappings are cleared before
                    // the new ones are inserted, so the stored checkpoint list is replaced, not
                    // merged.
                    String route_id = progress[1];
                    mRoute.setRoute_id(progress[1]);
                    mRoute.setVersion_number(progress[2]);
                    for (RouteStopMapping route : mRoute.getPatrol_stops()) {
                        route.setRoute_id(route_id);
                    }
                    ACPatrolDataSource dataSource = ACPatrolDataSource.getInstanceDataSource(mContext);
                    if(is_edit) {
                        dataSource.updatePatrolRoute(mRoute);
                    }else{
                        dataSource.insertPatrolRoute(mRoute);
                    }
                    dataSource.clearRouteStopsMapping(mRoute.getRoute_id());
                    dataSource.insertRouteStopsMappings(mRoute.getPatrol_stops());
                    closeDialog();
                    Intent close_intent = new Intent();
                    // RESULT_OK, sent with an empty intent, tells the caller the route was saved.
                    setResult(RESULT_OK, close_intent);
                    finish();
                    break;
                case 5:
                    closeDialog();
                    new AcNotification().showAlert(false, Html.fromHtml(progress[1]), mContext);
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            closeDialog();
        }

        /**
         * Dismisses the dialog only while it is showing and the activity is not finishing, so it
         * can be called more than once.
         */
        public void closeDialog(){
            if(dialog.isShowing() && !mContext.isFinishing()){
                dialog.dismiss();
            }
        }
    }

    /**
     * Common Class to perform all EditText validations
     *
     */
    public class GenericTextWatcher implements TextWatcher {

        /**
         * The watched view; its id selects the validation rule in afterTextChanged.
         */
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        /**
         * For the route name field, non-blank text enables the save button and gives it the light
         * blue background. Blank text leaves the button as it is, and the save click handler
         * rejects that name instead.
         */
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            boolean is_valid = true;
            // For views other than route_name_txt, is_valid stays true, so the button is enabled.
            switch(view.getId()){
                case R.id.route_name_txt:
                    if(text.trim().length() > 0){
                        is_valid = true;
                    }else{
                        is_valid = false;
                    }
                    break;
            }
            if(is_valid){
                btn_save_route.setEnabled(true);
                btn_save_route.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_light_blue));
            }
        }
    }
}
