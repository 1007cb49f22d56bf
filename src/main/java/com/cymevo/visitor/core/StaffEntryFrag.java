/*
 * Runs a six-digit keypad that looks up a staff member by unique id, then either marks attendance
 * or opens that person's details. Each time the fragment starts, GetStaffData reads service and
 * maintenance staff from local data sources on a background thread. It then swaps a name-sorted
 * copy into staff_list on the UI thread. The digit and back buttons edit enter_pin_view, and
 * CustomTextWatcher calls entryExit once the text reaches six characters; each such call ends by
 * clearing the field. Online matches go to the hosting StaffList activity, offline matches open
 * StaffDetail, and misses raise an alert.
 */
package com.cymevo.visitor.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACServiceStaffDataSource;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.CheckConnection;
import com.cymevo.visitor.R;
import com.cymevo.visitor.customviews.PinEntryEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

public class StaffEntryFrag extends Fragment {
    TextView one, two, three, four, five,  six, seven, eight, nine, zero, no_records_view;
    ImageButton back_btn;
    PinEntryEditText enter_pin_view;
    Context mContext;
    ProgressDialog dialog;
    String exceptionMessage;
    AlertDialog descDialog;
    /**
     * Combined, name-sorted staff from both data sources. GetStaffData replaces its contents on
     * the UI thread and entryExit scans it, so it stays empty until the first load finishes.
     */
    ArrayList<Staff> staff_list = new ArrayList<>();
    /**
     * Sent unchanged as the is_entry_or_exit extra to StaffDetail; nothing in this class changes
     * it from 0.
     */
    Integer is_entry_or_exit = 0;
    AlertDialog.Builder builder;
    /**
     * Attendance device id from the Login preferences, null when the key is absent, forwarded as
     * is to checkAttendanceMethod.
     */
    String attd_device_id;

    int block_level_staff_attendence_enabled;
    boolean addEditAcess = false;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept for data sources, dialogs and intents. The system keyboard is then
        // kept hidden because digits come only from the on-screen keypad buttons.
        mContext = context;
        (getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads staff every time the fragment becomes visible, so records synced in the meantime
        // appear; until this task publishes, entryExit still sees the previous list.
        new GetStaffData().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_staff_entry, container, false);
        SharedPreferences sharedPreferences = (getActivity()).getSharedPreferences("Login", Context.MODE_PRIVATE);
        attd_device_id = sharedPreferences.getString("attendance_device_id",null);
        // The flag is stored as a string: a missing key counts as "0", and any non-numeric value
        // makes parseInt throw NumberFormatException here.
        block_level_staff_attendence_enabled = Integer.parseInt(sharedPreferences.getString("block_level_staff_attendence_enabled", "0"));
        TreeMap<String, String> visitorsConfig = ACVisitorConfigDataSource.getInstanceDataSource(mContext).getVisitorsConfig(sharedPreferences.getString("comm_id",null));
        // True only when the config value is exactly "1"; a missing key or any other value leaves
        // addEditAcess false.
        if ((visitorsConfig.get("staff_onboarding_enabled")!=null) && visitorsConfig.get("staff_onboarding_enabled").equals("1")) {
            addEditAcess = true;
        } else {
            addEditAcess = false;
        }
        // With block-level attendance on, the community notes panel is shown with the stored
        // notes; otherwise the layout's default visibility is left alone.
        if (block_level_staff_attendence_enabled==1){

            view.findViewById(R.id.desc_txt_layout).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.desc_txt_view)).setText(sharedPreferences.getString("comm_level_notes", ""));
        }

        one = view.findViewById(R.id.one);
        two = view.findViewById(R.id.two);
        three = view.findViewById(R.id.three);
        four= view.findViewById(R.id.four);
        five = view.findViewById(R.id.five);
        six = view.findViewById(R.id.six);
        seven = view.findViewById(R.id.seven);
        eight = view.findViewById(R.id.eight);
        nine = view.findViewById(R.id.nine);
        zero = view.findViewById(R.id.zero);

        back_btn = view.findViewById(R.id.back_btn);
        enter_pin_view = view.findViewById(R.id.enter_pin_view);
        // The watcher, not the buttons, starts the lookup, so text set by any means is checked.
        enter_pin_view.addTextChangedListener(new CustomTextWatcher(enter_pin_view));

        // Each digit key trims the current text and appends its digit. setText fires
        // CustomTextWatcher, so the sixth digit starts the lookup at once.
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim()+"1");
            }
        });
        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim()+"2");
            }
        });
        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim()+"3");
            }
        });
        four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim()+"4");
            }
        });
        five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim()+"5");
            }
        });
        six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim()+"6");
            }
        });
        seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim()+"7");
            }
        });
        eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim()+"8");
            }
        });
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim()+"0");
            }
        });
        nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim()+"9");
            }
        });
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The length guard keeps substring from running on empty text, where an end index
                // of 0 - 1 would throw.
                if(enter_pin_view.getText().toString().length()>0){
                    String current_string = enter_pin_view.getText().toString();
                    enter_pin_view.setText(current_string.substring(0,current_string.length() - 1));
                }
            }
        });
        no_records_view = (TextView) view.findViewById(R.id.no_records_view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Scans staff_list in name order and acts on the first staff whose unique id contains s
     * anywhere, not only as the whole id; for s "123456", the id "A1234567" also matches.
     * Connection state is checked per candidate to choose between marking attendance and opening
     * the detail screen.
     */
    private void entryExit(String s){
        boolean flag = false;
        for (Staff staff :
                staff_list) {
            if(staff.getStaff_unique_id() != null && staff.getStaff_unique_id().contains(s) && new CheckConnection().isConnected(mContext)) {
                // Online: hands the staff's details to the host activity's checkAttendanceMethod.
                // The cast throws ClassCastException if the host is not StaffList.
                flag = true;
                ((StaffList) getActivity()).checkAttendanceMethod(mContext, staff.getStaff_name(), staff.getStaff_role(), staff.getStaff_mob_no(), staff.getStaff_prof_pic_unencoded(), staff.getStaff_id_card_num(), staff.getStaff_prof_pic(), 2, attd_device_id, staff.getStaff_user_id(), staff.getStaff_type(), false, "");
                // Clearing resets the keypad; the change re-enters the watcher with length 0,
                // which does nothing.
                clearText();
                break;
            } else if (staff.getStaff_unique_id() != null && staff.getStaff_unique_id().contains(s)){
                // Offline: open the staff detail screen instead of marking attendance
                flag =true;
                mContext.startActivity(new Intent(mContext, StaffDetail.class).putExtra("staff_user_id", staff.getStaff_user_id()).putExtra("staff_name", staff.getStaff_name()).putExtra("staff_type", staff.getStaff_type()).putExtra("is_block_level", false).putExtra("is_entry_or_exit", is_entry_or_exit));
                clearText();
                break;
            }
        }
        // No staff loaded and no sync running means local data was never filled, so the user is
        // told to synchronize. If sync is running with an empty list, this and the next branch are
        // skipped and the invalid-id alert answers instead.
        if (staff_list.size() == 0 && !new ACHelper().isDataSyncServiceRunning(mContext)) {
            new AcNotification().alertDialog(mContext.getString(R.string.alert_header), getString(R.string.synchronization_msg), "", (Activity) mContext);
            clearText();
        } else if (!flag && staff_list.size() != 0 && "".equals(staff_list.get(0).getStaff_unique_id())) {
            new AcNotification().alertDialog(mContext.getString(R.string.alert_header), getString(R.string.synchronization_msg), "", (Activity) mContext);
            clearText();
        } else if (s.length() == 6 && !flag){
            new AcNotification().alertDialog(mContext.getString(R.string.alert_header), getString(R.string.enter_valid_staff_id), "", (Activity) mContext);
            clearText();
        }
    }
    /**
     * Walks the running services and reports whether one with this class name is present;
     * Integer.MAX_VALUE asks for the full list.
     */
    private boolean isDataSyncServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.cymevo.visitor.DataSyncService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    private void clearText(){
        // Also fires CustomTextWatcher again, which ignores empty text.
        enter_pin_view.setText("");
    }
    /**
     * Builds the list off the UI thread in temp_staff_list. It then signals through
     * publishProgress, so sorting and the swap into staff_list run on the UI thread where
     * entryExit reads it; entryExit therefore never sees a half-built list.
     */
    class GetStaffData extends AsyncTask<Void, String, Void> {
        ArrayList<Staff> temp_staff_list;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            temp_staff_list = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            temp_staff_list.clear();
            ACServiceStaffDataSource acServiceStaffDataSource = ACServiceStaffDataSource.getInstanceDataSource(mContext);
            Cursor service_staff_cursor = acServiceStaffDataSource.getServiceStaffMembers();

            // The loop reads before any move, so the data source must return a cursor already on
            // its first row; at position -1, getString would throw.
            if (service_staff_cursor != null && service_staff_cursor.getCount() > 0) {

                while (!service_staff_cursor.isAfterLast()) {
                    Staff staff = new Staff(service_staff_cursor.getString(1));
                    staff.setStaff_prof_pic(service_staff_cursor.getString(9));
                    staff.setStaff_role(service_staff_cursor.getString(5));
                    // A blank mobile number, or the literal text "null", is shown as "-".
                    staff.setStaff_mob_no(service_staff_cursor.getString(3).length() == 0 || service_staff_cursor.getString(3).equals("null") ? "-" : service_staff_cursor.getString(3));
                    staff.setStaff_user_id(service_staff_cursor.getString(0));
                    // A blank id card number is shown as "-".
                    staff.setStaff_id_card_num(service_staff_cursor.getString(10).length() == 0 ? "-" : service_staff_cursor.getString(10));
                    staff.setStaff_type("service_staff");
                    staff.setStaff_name(service_staff_cursor.getString(1));
                    staff.setStaff_unique_id(service_staff_cursor.getString(11));
                    staff.setStaff_prof_pic_path(service_staff_cursor.getString(8));
                    temp_staff_list.add(staff);
                    service_staff_cursor.moveToNext();
                }
                service_staff_cursor.close();
            } else if (service_staff_cursor != null) {
                service_staff_cursor.close();
            }
            ACStaffDataSource acStaffDataSource = ACStaffDataSource.getInstanceDataSource(mContext);
            Cursor staff_cursor = acStaffDataSource.getMaintStaffMembers();

            if (staff_cursor != null && staff_cursor.getCount() > 0) {

                while (!staff_cursor.isAfterLast()) {
                    Staff staff = new Staff(staff_cursor.getString(1));
                    staff.setStaff_prof_pic(staff_cursor.getString(6));
                    staff.setStaff_role(staff_cursor.getString(2));
                    // Maintenance rows read no id card column, so it is fixed to "-", and only a
                    // blank mobile number is replaced.
                    staff.setStaff_mob_no(staff_cursor.getString(4).length() == 0 ? "-" : staff_cursor.getString(4));
                    staff.setStaff_user_id(staff_cursor.getString(8));
                    staff.setStaff_id_card_num("-");
                    staff.setStaff_type("maintenance_staff");
                    staff.setStaff_name(staff_cursor.getString(1));
                    staff.setStaff_unique_id(staff_cursor.getString(9));
                    staff.setStaff_prof_pic_path(staff_cursor.getString(7));
                    temp_staff_list.add(staff);
                    staff_cursor.moveToNext();
                }
                staff_cursor.close();
            } else if (staff_cursor != null) {
                staff_cursor.close();
            }
            // The value "0" is the only one onProgressUpdate acts on. doInBackground returns
            // nothing, so the hand-over to the UI thread happens here rather than in
            // onPostExecute.
            publishProgress("0");
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (Integer.parseInt(values[0]) == 0) {
                // String.compareTo is case-sensitive, so "Zed" sorts before "amy" because
                // uppercase letters come first. Service and maintenance staff end up interleaved
                // by name.
                Collections.sort(temp_staff_list, new Comparator<Staff>() {
                    @Override
                    public int compare(Staff staff1, Staff staff2) {
                        return staff1.getStaff_name().compareTo(staff2.getStaff_name());
                    }
                });
                // clear and addAll keep the same staff_list object rather than replacing it.
                staff_list.clear();
                staff_list.addAll(temp_staff_list);
            }
        }
    }
    private class CustomTextWatcher implements TextWatcher {
        private View view;
        String id;

        public CustomTextWatcher(EditText view) {
            this.view = view;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
        @Override
        public void afterTextChanged(Editable editable) {
            // Exactly six, not at least six: entryExit always clears the field, so keypad input
            // never grows past six characters.
            if (enter_pin_view.getText().toString().length()==6) {
                entryExit(enter_pin_view.getText().toString());
            }
        }
    }
}
