/*
 * Staff enter a six-digit pin here through an on-screen keypad to reach block-level attendance.
 * Each time the fragment starts, GetStaffData reads service staff and maintenance staff from the
 * local data sources on a background thread, then sorts them by name into staff_list on the UI
 * thread. Keypad taps append digits to enter_pin_view, and CustomTextWatcher calls entryExit once
 * the text is six characters long. entryExit matches the pin against each staff member's unique
 * id. On a match it opens StaffBlockSelection with that member's details if a block is stored in
 * preferences, or BlockList if not; otherwise it shows an alert explaining why nothing matched.
 */
package com.cymevo.visitor.core;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACServiceStaffDataSource;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.R;
import com.cymevo.visitor.attendance.BlockList;
import com.cymevo.visitor.attendance.StaffBlockSelection;
import com.cymevo.visitor.customviews.PinEntryEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

public class StaffBlockEntryFrag extends Fragment {
    TextView one, two, three, four,
            five, six, seven, eight, nine, zero, no_records_view;
    ImageButton back_btn;
    Context mContext;
    PinEntryEditText enter_pin_view;
    AlertDialog.Builder builder;
    AlertDialog descDialog;
    /**
     * Only GetStaffData.onProgressUpdate writes this list, and it does so on the UI thread;
     * entryExit reads it. Until the first load publishes, the list is empty, so a pin entered that
     * early is handled as unsynchronised data.
     */
    ArrayList<Staff> staff_list = new ArrayList<>();
    Integer is_entry_or_exit = 0;
    String attd_device_id;
    /**
     * Parsed from the "Login" preferences; a value of 1 reveals the block-level notes panel in
     * onCreateView.
     */
    int block_level_staff_attendence_enabled;
    /**
     * Set true only when the community's visitor config has staff_onboarding_enabled equal to "1".
     */
    boolean addEditAcess = false;
    String exceptionMessage;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        // Keeps the system keyboard hidden, because digits come from the keypad TextViews rather
        // than typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    ProgressDialog dialog;

    @Override
    public void onStart() {
        super.onStart();

        // A new task runs on every onStart, so returning to this screen reloads staff from the
        // local database.
        GetStaffData getStaffData = new GetStaffData();
        getStaffData.execute();
    }

    @SuppressLint("SuspiciousIndentation")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_staff_entry, container, false);


        SharedPreferences preferences = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
        attd_device_id = preferences.getString("attendance_device_id", null);
        // The "0" default covers a missing key, but a stored non-numeric string would make
        // parseInt throw.
        block_level_staff_attendence_enabled = Integer.parseInt(preferences.getString("block_level_staff_attendence_enabled", "0"));
        TreeMap<String,String> configs = ACVisitorConfigDataSource.getInstanceDataSource(mContext).getVisitorsConfig(preferences.getString("comm_id",null));
                // The null check comes first so a missing config key falls to the false branch
                // instead of calling equals on null.
                if(configs.get("staff_onboarding_enabled") != null && configs.get("staff_onboarding_enabled").equals("1")){
                 addEditAcess = true;
                }else {
                addEditAcess = false;
                }
            // Only the value 1 shows the notes panel; any other value leaves the layout's default
            // visibility untouched.
            if(block_level_staff_attendence_enabled == 1){
                View layout = view.findViewById(R.id.desc_txt_layout);
                layout.setVisibility(View.VISIBLE);

                TextView desc_txt = view.findViewById(R.id.desc_txt_view);
                String notes = preferences.getString("block_level_notes","");
                desc_txt.setText(notes);
            }


        one = (TextView) view.findViewById(R.id.one);
        two = (TextView) view.findViewById(R.id.two);
        three = (TextView) view.findViewById(R.id.three);
        four = (TextView) view.findViewById(R.id.four);
        five = (TextView) view.findViewById(R.id.five);
        six = (TextView) view.findViewById(R.id.six);
        seven = (TextView) view.findViewById(R.id.seven);
        eight = (TextView) view.findViewById(R.id.eight);
        nine = (TextView) view.findViewById(R.id.nine);
        zero = (TextView) view.findViewById(R.id.zero);
        back_btn =  view.findViewById(R.id.back_btn);
        enter_pin_view = (PinEntryEditText) view.findViewById(R.id.enter_pin_view);

        // Every setText from the keypad or back button passes through this watcher, so the sixth
        // digit triggers the lookup without any separate submit button.
        enter_pin_view.addTextChangedListener(new CustomTextWatcher(enter_pin_view));
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends to the trimmed current text, e.g. "12" becomes "123"; the other digit
                // buttons follow the same pattern.
                enter_pin_view.setText(enter_pin_view.getText().toString().trim() + "1");
            }
        });
        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim() + "2");
            }
        });
        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim() + "3");
            }
        });

        four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim() + "4");
            }
        });
        five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim() + "5");
            }
        });
        six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim() + "6");
            }
        });
        seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim() + "7");
            }
        });
        eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim() + "8");
            }
        });
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim() + "0");
            }
        });
        nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enter_pin_view.setText(enter_pin_view.getText().toString().trim() + "9");
            }
        });
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against an empty field, where substring(0, -1) would throw; with "123"
                // the result is "12".
                if (enter_pin_view.getText().toString().length() > 0) {
                    String check = enter_pin_view.getText().toString();
                    enter_pin_view.setText(check.substring(0, check.length() - 1));
                }

            }
        });

        no_records_view = view.findViewById(R.id.no_records_view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    // Looks up the staff member whose unique id matches the entered pin
    private void entryExit(String id) {
        int is_staff_present = 0;
        SharedPreferences preferences = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // The "" default means "no block selected", which sends a matched staff member to
        // BlockList instead of StaffBlockSelection.
        String block_id = preferences.getString("sel_block_id","");


        for (Staff userObj : staff_list) {
            // Uses exact string equality, so leading zeros count: "012345" does not match a stored
            // "12345".
            if (userObj.getStaff_unique_id() != null && userObj.getStaff_unique_id().equals(id)) {

                is_staff_present = 1;

                // With a block already chosen, the staff details go straight to
                // StaffBlockSelection, and the pin is cleared only in this branch.
                if (block_id != null && block_id.length() > 0) {
                    Intent user_intent = new Intent(mContext, StaffBlockSelection.class);
                    user_intent.putExtra("staff_user_id", userObj.getStaff_user_id());
                    user_intent.putExtra("staff_name", userObj.getStaff_name());
                    user_intent.putExtra("staff_type", userObj.getStaff_type());
                    user_intent.putExtra("staff_role", userObj.getStaff_role());
                    user_intent.putExtra("staff_mob_num", userObj.getStaff_mob_no());
                    user_intent.putExtra("staff_id_card_num", userObj.getStaff_id_card_num());
                    user_intent.putExtra("staff_profile_pic", userObj.getStaff_prof_pic());
                    user_intent.putExtra("staff_type", userObj.getStaff_type());
                    user_intent.putExtra("attd_device_id", attd_device_id);
                    user_intent.putExtra("is_block_level", true);

                    mContext.startActivity(user_intent);

                    clearText();
                }
                else {
                    mContext.startActivity(new Intent(mContext, BlockList.class));
                }
                // Stops at the first match, so if two staff share a unique id, the one earlier in
                // name order wins.
                break;
            }
        }

        // The three alert branches are checked in order. Example: the list is empty and the sync
        // service is running, so the first branch fails, the second needs a non-empty list, and
        // the third shows the invalid-pin alert.
        if (staff_list.size() == 0 && !new ACHelper().isDataSyncServiceRunning(mContext)) {
            String synchronization_msg = getString(R.string.synchronization_msg);
            @SuppressLint("StringFormatInvalid") String msg = mContext.getString(R.string.alert_header);
            new AcNotification().alertDialog(msg, synchronization_msg, "", (Activity) mContext);
            clearText();

        }
        else if (is_staff_present == 0 && staff_list.size() != 0 && "".equals(staff_list.get(0).getStaff_unique_id())) {
            String synchronization_msg = getString(R.string.synchronization_msg);
            @SuppressLint("StringFormatInvalid") String msg = mContext.getString(R.string.alert_header);
            new AcNotification().alertDialog(msg, synchronization_msg, "", (Activity) mContext);
            clearText();

        } else if (id.length() == 6 && is_staff_present == 0) {
            String invalid_pin_value = getString(R.string.enter_valid_staff_id);
            @SuppressLint("StringFormatInvalid") String msg = mContext.getString(R.string.alert_header);
            new AcNotification().alertDialog(msg, invalid_pin_value, "", (Activity) mContext);
            clearText();
        }


    }

    /**
     * Walks the running-service list and returns true as soon as one entry's class name equals the
     * DataSyncService name.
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

    private void clearText() {
        enter_pin_view.setText("");
    }

    /**
     * The load happens in three steps. onPreExecute creates the temporary list on the UI thread,
     * doInBackground fills it from two cursors, and publishProgress hands control back to the UI
     * thread to sort it and swap it into staff_list.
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

            Cursor cursor;

            cursor = ACServiceStaffDataSource.getInstanceDataSource(mContext).getServiceStaffMembers();

            // Reads columns by position and loops on isAfterLast without calling moveToFirst, so
            // the data source must return the cursor already on its first row.
            if (cursor != null && cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    Staff user = new Staff(cursor.getString(1));
                    user.setStaff_prof_pic(cursor.getString(9));
                    user.setStaff_role(cursor.getString(5));
                    // Both an empty mobile number and the literal text "null" are shown as "-".
                    user.setStaff_mob_no(cursor.getString(3).length() == 0 || cursor.getString(3).equals("null") ? "-" : cursor.getString(3));
                    user.setStaff_user_id(cursor.getString(0));
                    user.setStaff_id_card_num(cursor.getString(10).length() == 0 ? "-" : cursor.getString(10));
                    // The staff_type tag records which table the row came from and is passed on to
                    // StaffBlockSelection.
                    user.setStaff_type("service_staff");
                    user.setStaff_name(cursor.getString(1));
                    user.setStaff_unique_id(cursor.getString(11));

                    user.setStaff_prof_pic_path(cursor.getString(8));

                    temp_staff_list.add(user);

                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            // Maintenance staff rows use a different column layout, and they have no id card
            // column, so the id card is always "-".
            cursor = ACStaffDataSource.getInstanceDataSource(mContext).getMaintStaffMembers();

            if (cursor != null && cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    Staff user = new Staff(cursor.getString(1));
                    user.setStaff_prof_pic(cursor.getString(6));
                    user.setStaff_role(cursor.getString(2));
                    user.setStaff_mob_no(cursor.getString(4).length() == 0 ? "-" : cursor.getString(4));
                    user.setStaff_user_id(cursor.getString(8));
                    user.setStaff_id_card_num("-");
                    user.setStaff_type("maintenance_staff");
                    user.setStaff_name(cursor.getString(1));
                    user.setStaff_unique_id(cursor.getString(9));
                    user.setStaff_prof_pic_path(cursor.getString(7));

                    temp_staff_list.add(user);

                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            // "0" is the only progress value sent; onProgressUpdate parses it and acts only when
            // it equals 0.
            publishProgress("0");

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            if (Integer.parseInt(values[0]) == 0) {
                // String.compareTo is case-sensitive, so "Zed" sorts before "adam" because
                // uppercase letters come first in UTF-16.
                Collections.sort(temp_staff_list, new Comparator<Staff>() {
                    public int compare(Staff v1, Staff v2) {
                        return v1.getStaff_name().compareTo(v2.getStaff_name());
                    }
                });

                // Clearing before addAll replaces the list rather than appending to it, so
                // repeated onStart loads do not duplicate staff.
                staff_list.clear();
                staff_list.addAll(temp_staff_list);
            }
        }
    }

    /**
     * Only afterTextChanged acts; the other two callbacks are required by TextWatcher and left
     * empty.
     */
    private class CustomTextWatcher implements TextWatcher {

        private View view;
        String id;

        public CustomTextWatcher(EditText view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads enter_pin_view rather than s. When clearText resets the field to "" after a
            // lookup, this callback fires again with length 0 and does nothing, so there is no
            // loop.
            if (enter_pin_view.getText().toString().length() == 6) {
                entryExit(enter_pin_view.getText().toString());
            }
        }
    }

}
