/*
 * Shows the staff attendance screen and drives one staff member's entry or exit swipe through a
 * chain of checks. When opened from a staff detail screen, onCreate reads the staff record from
 * the local store. If the network is up, it starts CheckAttendance to fetch today's swipes;
 * offline, it goes straight to recordSwipe. CheckAttendance turns the server answer into a numeric
 * progress code, and that code picks entry, exit, a block-level screen, a staff detail screen or
 * an error alert. An exit passes through recordSwipe and CheckGatePassTask, which looks for
 * material passes before showConfirmDialog lets the user submit the swipe through
 * RecordStaffSwipe; the three dialog fields are shared by these steps and dismissed together in
 * onDestroy.
 */
package com.cymevo.visitor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.cymevo.visitor.ACServiceStaffDataSource;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.CheckConnection;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.attendance.AttendanceDeviceList;
import com.cymevo.visitor.attendance.StaffBlockEntryExit;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.gatepass.ViewGatePass;
import com.cymevo.visitor.models.StaffAttendance;
import com.cymevo.visitor.staffonboarding.AddServiceStaff;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the tabbed staff lists plus the swipe flow. The inner tasks are non-static, so they read
 * and replace the activity's dialog fields and call its recordSwipe and showConfirmDialog
 * directly.
 */
public class StaffList extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Confirmation dialog from showConfirmDialog. It is replaced on every call, so onDestroy can
     * only dismiss the latest one.
     */
    AlertDialog descDialog;
    /**
     * Progress dialog of CheckAttendance; each task run replaces it with a new instance.
     */
    ProgressDialog progressDialog;
    FloatingActionButton addNewStaff;
    Activity mContext;
    /**
     * Progress dialog of CheckGatePassTask, kept apart from progressDialog so the two tasks do not
     * dismiss each other's dialog.
     */
    ProgressDialog dialog;
    /**
     * attd_device_id comes from the "Login" preferences and is null until an attendance device has
     * been chosen. A null value sends the swipe flow to AttendanceDeviceList instead of recording
     * anything.
     */
    String attd_device_id, sel_staff_user_id = null, sel_staff_type;
    /**
     * Boxed so it stays null when the launching intent carries no "is_entry_or_exit" extra. Here 0
     * asks for an exit, 1 for an entry, and 2 lets today's last swipe decide.
     */
    Integer is_entry_or_exit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.staff_list_layout);
        mContext = this;
        SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
        // Read only here, so the value stays fixed for the life of this activity instance.
        attd_device_id = sharedPreferences.getString("attendance_device_id",null);
        Bundle bundle = getIntent().getExtras();
        // The swipe flow starts only when this extra is present and true. Otherwise only a given
        // "is_entry_or_exit" extra is stored, and the screen just shows the lists.
        if(bundle != null && bundle.containsKey("launched_by_staff_detail") && bundle.getBoolean("launched_by_staff_detail"))
        {
            String staff_id = bundle.getString("staff_user_id");
            String staff_type = bundle.getString("staff_type");
            String block_id = bundle.getString("block_id");
            // Bundle.getInt returns 0 when the key is absent, and this code treats 0 as an exit
            // request.
            is_entry_or_exit = bundle.getInt("is_entry_or_exit");
            Boolean is_block_level = bundle.getBoolean("is_block_level", false);
            // Optional photo passed by the caller; when it is null, the confirm dialog loads
            // profile_img through Picasso instead.
            Bitmap staff_image = bundle.getParcelable("staff_image");
            // staff_type must be non-null because equals is called on it. Any value other than
            // "service_staff" is looked up as regular staff.
            if(staff_type.equals("service_staff"))
            {
                ACServiceStaffDataSource staffDataSource = ACServiceStaffDataSource.getInstanceDataSource(mContext);
                // Columns are read by position, so they must match the service staff table order:
                // 1 name, 5 role, 3 mobile, 9 profile image, 10 ID card number.
                Cursor service_staff_rs = staffDataSource.getStaff(staff_id);
                if (service_staff_rs != null && service_staff_rs.getCount() > 0) {
                    String staff_name = service_staff_rs.getString(1);
                    String staff_role = service_staff_rs.getString(5);
                    // An empty mobile number becomes "-" so the confirm dialog never shows a blank
                    // field.
                    String staff_mob_no = service_staff_rs.getString(3).length() == 0 ? "-" : service_staff_rs.getString(3);
                    String profile_img = service_staff_rs.getString(9);
                    String staff_id_card_num = service_staff_rs.getString(10);
                    // Stored on the activity as well as passed along, so the offline branch below
                    // can reuse them.
                    sel_staff_user_id = staff_id;
                    sel_staff_type = staff_type;
                    CheckConnection checkConnection = new CheckConnection(); // checking network connection
                    if (checkConnection.isConnected(mContext))
                    {
                        // checking for today's attendance
                        checkAttendanceMethod(mContext, staff_name, staff_role, staff_mob_no, staff_image, staff_id_card_num, profile_img, is_entry_or_exit, attd_device_id, staff_id, staff_type, is_block_level, block_id);
                    }
                    else {
                        // The offline path skips the server check. recordSwipe checks the
                        // connection again and, for is_entry_or_exit 0, opens showConfirmDialog
                        // directly; any other value makes recordSwipe do nothing.
                        recordSwipe(sel_staff_user_id, sel_staff_type, attd_device_id, staff_name, staff_role, staff_mob_no, staff_image, staff_id_card_num, profile_img, is_entry_or_exit, is_block_level);
                    }
                    // Closed only after every needed value has been copied into local Strings, so
                    // the started task never reads the cursor.
                    service_staff_rs.close();
                } else if (service_staff_rs != null) {
                    // A result with no rows is still an open cursor, so it is closed here too.
                    service_staff_rs.close();
                }
            }
            else {
                ACStaffDataSource staffDataSource = ACStaffDataSource.getInstanceDataSource(mContext);
                // Regular staff rows use another column layout: 1 name, 2 role, 4 mobile, 6
                // profile image. There is no ID card column, so "-" is passed in its place.
                Cursor staff_rs = staffDataSource.getStaffByID(staff_id);
                if (staff_rs != null && staff_rs.getCount() > 0) {
                    String staff_name = staff_rs.getString(1);
                    String staff_role = staff_rs.getString(2);
                    String staff_mob_no = staff_rs.getString(4).length() == 0 ? "-" : staff_rs.getString(4);
                    String profile_img = staff_rs.getString(6);
                    sel_staff_user_id = staff_id;
                    sel_staff_type = staff_type;
                    CheckConnection checkConnection = new CheckConnection(); // checking network connection
                    if (checkConnection.isConnected(mContext))
                    {
                        // checking for today's attendance
                        checkAttendanceMethod(mContext, staff_name, staff_role, staff_mob_no, staff_image, "-", profile_img, is_entry_or_exit, attd_device_id, staff_id, staff_type, is_block_level, block_id);
                    }
                    else {
                        recordSwipe(sel_staff_user_id, sel_staff_type, attd_device_id, staff_name, staff_role, staff_mob_no, staff_image, "-", profile_img, is_entry_or_exit, is_block_level);
                    }
                    staff_rs.close();
                } else if (staff_rs != null) {
                    staff_rs.close();
                }
            }
        }
        else if(bundle != null && bundle.containsKey("is_entry_or_exit"))
        {
            // Launched without a staff member to swipe, so only the requested direction is kept.
            is_entry_or_exit = bundle.getInt("is_entry_or_exit");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // layout's toolbar.
        getSupportActionBar().setTitle(R.string.staff_screen);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_frame);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.white));
        int light_gray_mill_color = ContextCompat.getColor(this, R.color.light_gray_bg_color);
        int white = ContextCompat.getColor(this, R.color.white);
        // setTabTextColors takes the normal colour first and the selected colour second, so
        // unselected tabs are light gray and the selected tab is white.
        tabLayout.setTabTextColors(light_gray_mill_color, white);
        // The preference is stored as a string and parsed, so it must hold a whole number. "0" or
        // a missing key gives the two-tab layout, and any other number gives the three-tab block
        // layout.
        int is_block_level_staff_enabled = Integer.parseInt(sharedPreferences.getString("block_level_staff_attendence_enabled", "0"));

        if(is_block_level_staff_enabled == 0)
        {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.addTab(tabLayout.newTab().setText(mContext.getString(R.string.entry_tab)));
            tabLayout.addTab(tabLayout.newTab().setText(mContext.getString(R.string.exit_tab)));
            final ViewPager viewPager = (ViewPager)findViewById(R.id.pager);
            // The page count comes from the tab count (2 here), so adapter pages map one to one
            // onto tab positions.
            final StaffPagerAdapter staffPagerAdapter = new StaffPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager.setAdapter(staffPagerAdapter);
            // This gives a two-way sync: swiping the pager moves the tab indicator, and the
            // listener below moves the pager when a tab is tapped.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    View viewFocus = StaffList.this.getCurrentFocus();
                    // Switching to the first tab hides any soft keyboard that a field on another
                    // page opened; other positions leave it as it is.
                    if(tab.getPosition() == 0 && viewFocus != null)
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(StaffList.this.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
                    }
                }
                @Override public void onTabUnselected(TabLayout.Tab tab) {}
                @Override public void onTabReselected(TabLayout.Tab tab) {}
            });
        }
        else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.addTab(tabLayout.newTab().setText(mContext.getString(R.string.staff_society_label)));
            tabLayout.addTab(tabLayout.newTab().setText(mContext.getString(R.string.staff_block_label)));
            tabLayout.addTab(tabLayout.newTab().setText(mContext.getString(R.string.exit_tab)));
            final ViewPager viewPager = (ViewPager)findViewById(R.id.pager);
            // Same wiring as the two-tab branch, with three pages: society, block and exit.
            final StaffBlockAdapter staffBlockAdapter = new StaffBlockAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager.setAdapter(staffBlockAdapter);
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    View viewFocus = StaffList.this.getCurrentFocus();
                    if(tab.getPosition() == 0 && viewFocus != null)
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(StaffList.this.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
                    }
                }
                @Override public void onTabUnselected(TabLayout.Tab tab) {}
                @Override public void onTabReselected(TabLayout.Tab tab) {}
            });
            Bundle bundle1 = getIntent().getExtras();
            if(bundle1 != null)
            {
                // getInt falls back to 0 when "select_tab" is absent, so a launch with extras but
                // no tab choice opens the society tab. setScrollPosition moves the indicator and
                // setCurrentItem moves the page.
                int tabPosition = bundle1.getInt("select_tab");
                tabLayout.setScrollPosition(tabPosition, 0.0f, true);
                viewPager.setCurrentItem(tabPosition);
            }
        }

        addNewStaff = (FloatingActionButton)findViewById(R.id.add_new_staff);

        // The config lookup is keyed by the community id from the same "Login" preferences.
        String comm_id = sharedPreferences.getString("comm_id", null);
        ACVisitorConfigDataSource visitorConfigDataSource = ACVisitorConfigDataSource.getInstanceDataSource(getApplicationContext());
        TreeMap<String, String> configs = visitorConfigDataSource.getVisitorsConfig(comm_id);
        // The add button shows only when the config value is exactly "1". A missing or other value
        // hides it with GONE, so it takes no space.
        if(configs.get("staff_onboarding_enabled") != null && configs.get("staff_onboarding_enabled").equals("1"))
        {
            addNewStaff.setVisibility(View.VISIBLE);
        }else{
            addNewStaff.setVisibility(View.GONE);
        }

        addNewStaff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the tap as a user action before opening the onboarding form.
                SaveFirebaseAnalytics.setUserAction("Add_Service_Staff_btn", "AddServiceStaff", mContext);
                Intent i = new Intent(StaffList.this, AddServiceStaff.class);
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home arrow is handled; other items return false without going to the
        // superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                Intent intent = new Intent(this, HomeScreen.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeScreen forward and finishes the
                // activities above it, including this one, rather than stacking a second home
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;

        }
        return false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed would leak its window, so each of
        // the three is dismissed if present and visible.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (descDialog != null && descDialog.isShowing()) {
            descDialog.dismiss();
        }
    }

    /**
     * Block-level variant where only the ids are known, so role, mobile, images and device id stay
     * null inside the task. block_id is also passed to execute, but doInBackground reads it from
     * the field rather than from params.
     */
    public void checkAttendanceMethod(Context context, String staff_user_id, String staff_name, String staff_type, int is_entry_or_exit, boolean is_block_level, String block_id)
    {
        new CheckAttendance(context, staff_user_id, staff_name, staff_type, is_entry_or_exit, is_block_level, block_id).execute(staff_user_id, staff_type, block_id);
    }

    public void checkAttendanceMethod(Context context, String staff_name, String staff_role, String staff_mob_no, Bitmap staff_image, String staff_id_card_num, String profile_img, int is_entry_or_exit, String attd_device_id, String staff_user_id, String staff_type, boolean is_block_level, String block_id)
    {
        // Full variant used by onCreate; staff id and type become params[0] and params[1] of the
        // request.
        new CheckAttendance(context, staff_name, staff_role, staff_mob_no, staff_image, staff_id_card_num, profile_img, is_entry_or_exit, attd_device_id, staff_user_id, staff_type, is_block_level, block_id).execute(staff_user_id, staff_type);
    }

    /**
     * Runs one attendance lookup for today and reports the outcome as a single progress code. The
     * codes are 0 exit, 1 entry, 2 already in that state, 3 server error, 4 not authorized, 5 no
     * network and 6 open staff detail. onProgressUpdate acts on the code on the UI thread, and
     * onPostExecute only dismisses the progress dialog.
     */
    class CheckAttendance extends AsyncTask<String, String, String>
    {
        ArrayList<StaffAttendance> staff_attend_list;
        Context context;
        String staff_name, staff_type, block_id, staff_user_id, staff_role, staff_mob_no, staff_id_card_num, profile_img, attd_device_id;
        Bitmap staff_image;
        int is_entry_or_exit;
        Boolean is_block_level;
        AppResponseBean response;
        Staff staff_obj;
        SimpleDateFormat ft = new SimpleDateFormat ("dd/MM/yyyy", Locale.US);
        Date enddate = new Date();
        /**
         * Fixed when the task object is built and sent as both start_date and end_date, giving a
         * one-day window in dd/MM/yyyy text.
         */
        String date = ft.format(enddate);

        public CheckAttendance(Context context, String staff_user_id, String staff_name, String staff_type, int is_entry_or_exit, boolean is_block_level, String block_id)
        {
            this.context = context;
            this.staff_user_id = staff_user_id;
            this.staff_name = staff_name;
            this.staff_type = staff_type;
            this.is_entry_or_exit = is_entry_or_exit;
            this.is_block_level = is_block_level;
            this.block_id = block_id;
        }

        public CheckAttendance(Context context, String staff_name, String staff_role, String staff_mob_no, Bitmap staff_image, String staff_id_card_num, String profile_img, int is_entry_or_exit, String attd_device_id, String staff_user_id, String staff_type, boolean is_block_level, String block_id)
        {
            this.context = context;
            this.staff_name = staff_name;
            this.staff_role = staff_role;
            this.staff_mob_no = staff_mob_no;
            this.staff_image = staff_image;
            this.staff_id_card_num = staff_id_card_num;
            this.profile_img = profile_img;
            this.is_entry_or_exit = is_entry_or_exit;
            this.attd_device_id = attd_device_id;
            this.staff_user_id = staff_user_id;
            this.staff_type = staff_type;
            this.is_block_level = is_block_level;
            this.block_id = block_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            staff_attend_list = new ArrayList<>();
            // Replaces the activity's shared field, so onDestroy and dismissDialog act on this
            // task's dialog.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.wait_msg));
            // The cast means context must be an Activity. The isFinishing check avoids showing a
            // window on an activity that is closing.
            if (!progressDialog.isShowing() && !((Activity) context).isFinishing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            ServerConnection serverConnection;
            // Block-level lookups use a different endpoint and add the block id; all other
            // parameters are the same.
            if(!is_block_level)
            {
                serverConnection = new ServerConnection("m_get_attendance_details_url");
            }
            else {
                serverConnection = new ServerConnection("m_get_block_level_attendance_details_url");
                serverConnection.addParams("block_id", block_id);
            }
            serverConnection.addParams("start_date", date);
            serverConnection.addParams("end_date", date);
            serverConnection.addParams("staff_id", params[0]);
            serverConnection.addParams("staff_type", params[1]);
            serverConnection.addParams("device_id", -1);
            try {
                response = serverConnection.getResponse(context);
                if (response.getStatusCode() == 200 && response.getAppData() != null) {
                    JSONObject appDataJson = new JSONObject(response.getAppData());
                    JSONArray stfAttdJson = appDataJson.getJSONArray("attendance_details");
                    // Each element must carry all ten keys. A missing key throws JSONException,
                    // which is caught below and reported as code 3.
                    for (int i = 0; i < stfAttdJson.length(); i++) {
                        JSONObject staffjson = (JSONObject) stfAttdJson.get(i);
                        StaffAttendance staffAttendance = new StaffAttendance();
                        staffAttendance.setStaff_id(staffjson.getString("staff_id"));
                        staffAttendance.setStaff_type(staffjson.getString("staff_type"));
                        staffAttendance.setStaff_full_name(staffjson.getString("full_name"));
                        staffAttendance.setStaff_role_name(staffjson.getString("staff_role_name"));
                        staffAttendance.setDevice_id(staffjson.getString("device_id"));
                        staffAttendance.setDevice_name(staffjson.getString("device_name"));
                        staffAttendance.setDevice_type(staffjson.getString("device_type"));
                        staffAttendance.setSwiped_date_str(staffjson.getString("swiped_date"));
                        staffAttendance.setSwipe_time_str(staffjson.getString("swipe_time"));
                        staffAttendance.setSwipe_status(staffjson.getString("swipe_status"));
                        staff_attend_list.add(staffAttendance);

                        // latest swipe first
                        Collections.sort(staff_attend_list, new Comparator<StaffAttendance>() {
                            @Override
                            public int compare(StaffAttendance o1, StaffAttendance o2) {
                                return o2.getSwipe_time_str().compareTo(o1.getSwipe_time_str());
                            }
                        });
                    }
                    // The choice depends on today's latest swipe and the requested direction. For
                    // example, no swipes with request 1 gives "1" (entry), and latest "IN" with
                    // request 0 gives "0" (exit). Latest "OUT" with request 2 gives "1", while
                    // latest "IN" with request 1 matches no branch and gives "2", the
                    // already-entered alert.
                    if (staff_attend_list.isEmpty()) {
                        // No swipes today, as with status 293.
                        publishProgress(is_entry_or_exit == 0 || is_entry_or_exit == 1 ? String.valueOf(is_entry_or_exit) : "6");
                    } else if (staff_attend_list.get(0).getSwipe_status().equals("IN") && is_entry_or_exit == 0) {
                        publishProgress("0");
                    } else if (staff_attend_list.get(0).getSwipe_status().equals("OUT") && is_entry_or_exit == 1) {
                        publishProgress("1");
                    } else if (staff_attend_list.get(0).getSwipe_status().equals("IN") && is_entry_or_exit == 2) {
                        publishProgress("0");
                    } else if (staff_attend_list.get(0).getSwipe_status().equals("OUT") && is_entry_or_exit == 2) {
                        publishProgress("1");
                    }
                    else {
                        publishProgress("2");
                    }
                }else if(response.getStatusCode() == 293 && is_entry_or_exit == 1){
                    publishProgress("1");
                }else if(response.getStatusCode() == 293 && is_entry_or_exit == 0){
                    publishProgress("0");
                } else if(response.getStatusCode() == 293){
                    publishProgress("6");
                }else if(response.getStatusCode() == 500)
                    publishProgress("3");
            } catch (ServerSystemException | JSONException e) {
                publishProgress("3"); // server error
                e.printStackTrace();
            } catch (NoNetworkConnException e) {
                publishProgress("5"); // no network connection
                e.printStackTrace();
            } catch (NotAuthorizedException e) {
                publishProgress("4"); // not authorized
                e.printStackTrace();
            }
            // Status codes other than 200, 293 and 500 publish nothing, so the user only sees the
            // progress dialog close.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The code travels as a string and is parsed back; every value published above lies
            // between 0 and 6.
            switch(Integer.parseInt(values[0]))
            {
                case 0: {
                    dismissDialog();
                    // Block-level swipes are completed on StaffBlockEntryExit. Society-level exits
                    // go through recordSwipe and the gate pass check.
                    if(is_block_level)
                    {
                        context.startActivity(new Intent(context, StaffBlockEntryExit.class)
                                .putExtra("staff_user_id", staff_user_id)
                                .putExtra("staff_name", staff_name)
                                .putExtra("staff_type", staff_type)
                                .putExtra("is_block_level", is_block_level)
                                .putExtra("block_id", block_id)
                                .putExtra("is_entry_or_exit", 0));
                    }
                    else
                    {
                        // Passes 0 so that recordSwipe treats this as an exit and, when online,
                        // runs the gate pass check.
                        recordSwipe(staff_user_id, staff_type, attd_device_id, staff_name, staff_role, staff_mob_no, staff_image, staff_id_card_num, profile_img, 0, is_block_level);
                    }
                    break;
                }
                case 1: {
                    dismissDialog();
                    if(is_block_level)
                    {
                        context.startActivity(new Intent(context, StaffBlockEntryExit.class)
                                .putExtra("staff_user_id", staff_user_id)
                                .putExtra("staff_name", staff_name)
                                .putExtra("staff_type", staff_type)
                                .putExtra("is_block_level", is_block_level)
                                .putExtra("block_id", block_id)
                                .putExtra("is_entry_or_exit", 1));
                    }
                    else
                    {
                        // StaffEntry takes over a society-level entry; no block id is sent.
                        context.startActivity(new Intent(context, StaffEntry.class)
                                .putExtra("staff_user_id", staff_user_id)
                                .putExtra("staff_name", staff_name)
                                .putExtra("staff_type", staff_type)
                                .putExtra("is_block_level", is_block_level)
                                .putExtra("is_entry_or_exit", 1));
                    }
                    break;
                }
                case 2: {
                    dismissDialog();
                    // Code 2 means the staff member is already in the requested state. A request
                    // for entry (1) shows "already entered", and any other request shows "already
                    // exited".
                    if (is_entry_or_exit == 1) {
                        new AcNotification().alertDialog(context.getString(R.string.alert_header), context.getString(R.string.staff_already_entered), "", (Activity) context);
                    } else {
                        new AcNotification().alertDialog(context.getString(R.string.alert_header), context.getString(R.string.staff_already_exited), "", (Activity) context);
                    }
                    break;
                }
                case 3: {
                    dismissDialog();
                    new AcNotification().alertDialog(context.getString(R.string.alert_header), context.getString(R.string.systemErrorMessage), "", (Activity) context);
                    break;
                }
                case 4: {
                    dismissDialog();
                    new AcNotification().alertDialog(context.getString(R.string.alert_header), context.getString(R.string.notAuthorizedError), "", (Activity) context);
                    break;
                }
                case 5: {
                    dismissDialog();
                    new AcNotification().alertDialog(context.getString(R.string.alert_header), context.getString(R.string.noNetworkConnection), "", (Activity) context);
                    break;
                }
                // Unlike the other cases, this one does not dismiss the progress dialog itself;
                // onPostExecute does that once doInBackground returns.
                case 6: {
                    context.startActivity(new Intent(context, StaffDetail.class)
                            .putExtra("staff_user_id", staff_user_id)
                            .putExtra("staff_name", staff_name)
                            .putExtra("staff_type", staff_type)
                            .putExtra("is_block_level", is_block_level)
                            .putExtra("block_id", block_id)
                            .putExtra("is_entry_or_exit", is_entry_or_exit));
                    break;
                }

            }

        }

        /**
         * Skips the dismiss while the activity is finishing. A second call after a dismiss does
         * nothing because of the isShowing check.
         */
        private void dismissDialog() {
            if (progressDialog != null && progressDialog.isShowing() && !((Activity)context).isFinishing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Closes the dialog on every path, including status codes that publish no progress.
            dismissDialog();
        }
    }

    /**
     * Only exit swipes (cur_swipe 0) do anything here. Online, it packs the swipe and display data
     * into a Bundle and then either asks for a device or checks gate passes; offline, it opens the
     * confirm dialog directly. Any other cur_swipe returns without effect.
     */
    public void recordSwipe(String user_id, String staff_type, String dev_id, String name, String role, String mob, Bitmap img, String id_card_no, String profile_img, int cur_swipe, boolean is_block_level)
    {
        if(cur_swipe == 0 && new CheckConnection().isConnected(mContext))
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date datetime = new Date();
            String swipeTimeStamp = simpleDateFormat.format(datetime);
            // A fresh random UUID per swipe, sent as "unique_id".
            String uuid = UUID.randomUUID().toString();

            Bundle data = new Bundle();
            data.putString("staff_id", user_id);
            data.putString("unique_id", uuid);
            data.putString("device_id", dev_id);
            data.putString("staff_type", staff_type);
            // Inside this branch cur_swipe is 0, so the status written is "OUT".
            if(cur_swipe == 1)
            {
                data.putString("swipe_status", "IN");
            }
            else
            {
                data.putString("swipe_status", "OUT");
            }
            data.putString("swipe_timestamp", swipeTimeStamp);
            // The display fields ride along in the same Bundle, so CheckGatePassTask can rebuild
            // the confirm dialog from it without another lookup.
            data.putString("name", name);
            data.putString("role", role);
            data.putString("mob_num", mob);
            data.putString("id_card_num", id_card_no);
            data.putParcelable("staff_image", img);
            data.putString("staff_profile_img", profile_img);

            // With no attendance device chosen, the user is sent to pick one, and this call
            // records no swipe.
            if(dev_id == null)
            {
                mContext.startActivity(new Intent(mContext, AttendanceDeviceList.class));
            }
            else
            {
                new CheckGatePassTask(dev_id, staff_type, user_id, cur_swipe, data, mContext, is_block_level).execute();
            }
        }
        else if(cur_swipe == 0)
        {
            showConfirmDialog(dev_id, staff_type, user_id, cur_swipe, mContext, name, role, mob, img, id_card_no, profile_img, is_block_level);
        }
    }

    /**
     * Asks the server for the staff member's active material passes before an exit. If any exist,
     * it opens ViewGatePass with the pending exit data; otherwise, or when the request throws, it
     * falls back to showConfirmDialog. A non-200 status without an exception publishes nothing, so
     * only the progress dialog closes.
     */
    class CheckGatePassTask extends AsyncTask<String, String, String> {

        String attd_device_id;
        String sel_staff_type;
        String sel_staff_user_id;
        int is_entry_or_exit;
        Bundle data;
        Context context;
        Boolean is_block_level;
        /**
         * After the loop, this holds the id of the last pass in the server's list.
         */
        String enc_material_pass_id;
        /**
         * Maps each pass id to false. It is created at the start of doInBackground, so it is never
         * null when onProgressUpdate runs.
         */
        HashMap<String, Boolean> material_passes;

        public CheckGatePassTask(String attd_device_id, String sel_staff_type, String sel_staff_user_id, int is_entry_or_exit, Bundle data, Context context, Boolean is_block_level)
        {
            this.attd_device_id = attd_device_id;
            this.sel_staff_type = sel_staff_type;
            this.sel_staff_user_id = sel_staff_user_id;
            this.is_entry_or_exit = is_entry_or_exit;
            this.data = data;
            this.context = context;
            this.is_block_level = is_block_level;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the activity's separate dialog field, so it can exist alongside
            // CheckAttendance's progress dialog.
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setMessage(context.getString(R.string.check_for_active_gate_pass_msg));
            if (!((Activity) context).isFinishing() && !dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            material_passes = new HashMap<>();
            ServerConnection serverConnection = new ServerConnection("m_admin_get_material_passes_list_url");
            serverConnection.setIs_service_call(true);
            // The id parameter name depends on the type: service staff send enc_service_staff_id
            // and maintenance staff send enc_staff_id. Any other type sends no id at all.
            if (data.getString("staff_type").equals("service_staff")) {
                serverConnection.addParams("enc_service_staff_id", data.getString("staff_id"));
            }
            else if (data.get("staff_type").equals("maintenance_staff")) {
                serverConnection.addParams("enc_staff_id", data.getString("staff_id"));
            }
            serverConnection.addParams("include_active", true);
            try {
                AppResponseBean response = serverConnection.getResponse(context);
                String app_data = response.getAppData();
                if (response.getStatusCode() == 200) {
                    JSONObject jsonObject = new JSONObject(app_data);
                    JSONArray passes = jsonObject.getJSONArray("material_passes");
                    // getJSONArray throws rather than returning null when the key is missing, and
                    // that exception lands in the catch below.
                    if (passes != null && passes.length() > 0) {
                        for (int i = 0; i < passes.length(); i++) {
                            JSONObject pass = passes.getJSONObject(i);
                            // Overwritten on each pass: with passes A then B, the intent later
                            // carries B as the selected id and both ids in the map.
                            enc_material_pass_id = pass.getString("enc_material_pass_id");
                            material_passes.put(pass.getString("enc_material_pass_id"), false);
                        }
                    }
                    else {
                        enc_material_pass_id = null;
                    }
                    // Code 0 is published for both outcomes; onProgressUpdate tells them apart by
                    // whether any pass id was found.
                    publishProgress("0");
                }
            }
            catch (Exception e)
            {
                // Any failure, including JSON errors and connection exceptions, is logged and
                // still publishes 0, so the user reaches the confirm dialog instead of being
                // stopped.
                Log.i("GatePassCheck", e.getMessage(), e);
                publishProgress("0");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (Integer.parseInt(values[0]) == 0) {
                if (dialog != null && dialog.isShowing() && !((Activity) context).isFinishing()) {
                    dialog.dismiss();
                }
                // Both conditions must hold. An empty map or a null id means there is no active
                // pass, so the exit goes to confirmation.
                if (enc_material_pass_id != null && material_passes != null && material_passes.size() > 0) {
                    Intent intent = new Intent(context, ViewGatePass.class);
                    intent.putExtra("enc_material_pass_id", enc_material_pass_id);
                    // HashMap is Serializable, so it can travel as an intent extra. The exit
                    // Bundle goes along with it for the gate pass screen.
                    intent.putExtra("material_pass_list", material_passes);
                    intent.putExtra("exit_data", data);
                    intent.putExtra("gate_pass_type", "staff");
                    context.startActivity(intent);
                }
                else {
                    // Rebuilds the dialog from the values that recordSwipe packed into data.
                    showConfirmDialog(attd_device_id, sel_staff_type, sel_staff_user_id, is_entry_or_exit, (Activity) context, data.getString("name"), data.getString("role"), data.getString("mob_num"), data.getParcelable("staff_image"), data.getString("id_card_num"), data.getString("staff_profile_img"), is_block_level);
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Repeats the dismiss from onProgressUpdate to cover runs where no progress was
            // published.
            if (dialog != null && dialog.isShowing() && !((Activity) context).isFinishing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Shows a custom confirmation with the staff member's details and, on submit, sends the swipe
     * through RecordStaffSwipe. is_entry_or_exit 1 labels the dialog for entry; any other value
     * labels it for exit and renames the submit button.
     */
    public void showConfirmDialog(String attd_device_id, String sel_staff_type, String sel_staff_user_id, int is_entry_or_exit, Context context, String name, String role, String mob, Bitmap img, String id_card_no, String profile_img, Boolean is_block_level)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View confirmEntryDialog = inflater.inflate(R.layout.confirm_entry_dialog_layout, null);
        if (is_entry_or_exit == 1)
        ((TextView)confirmEntryDialog.findViewById(R.id.confirm_label)).setText(R.string.confirm_entry_label);
        else {
            ((TextView)confirmEntryDialog.findViewById(R.id.confirm_label)).setText(R.string.confirm_exit_query_label);
            ((TextView)confirmEntryDialog.findViewById(R.id.btn_submit)).setText(R.string.exit_label);
        }
        ((TextView)confirmEntryDialog.findViewById(R.id.staff_id_value)).setText(id_card_no);
        ((TextView)confirmEntryDialog.findViewById(R.id.staff_name_value)).setText(name);
        ((TextView)confirmEntryDialog.findViewById(R.id.staff_role_value)).setText(role);
        ((TextView)confirmEntryDialog.findViewById(R.id.staff_mobile_value)).setText(mob);
        TextView submit = (TextView)confirmEntryDialog.findViewById(R.id.btn_submit);
        TextView cancel = (TextView)confirmEntryDialog.findViewById(R.id.btn_cancel);
        if(img != null)
            ((ImageView)confirmEntryDialog.findViewById(R.id.staff_prof_pic)).setImageBitmap(img);
        else
        {
            Uri.Builder builder = new Uri.Builder();
            // Without a bitmap, the photo is requested as a URI with scheme "staff" and the stored
            // profile_img as its query parameter. Picasso shows default_image until it loads and
            // resizes it to 200 by 200.
            builder.scheme("staff").appendQueryParameter("profile_img", profile_img);
            Uri imgUri = builder.build();
            Picasso.get()
                    .load(imgUri)
                    .placeholder(R.drawable.default_image)
                    .resize(200, 200)
                    .into(((ImageView)confirmEntryDialog.findViewById(R.id.staff_prof_pic)));
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(confirmEntryDialog);
        // Stored in the activity field so the click listeners and onDestroy can dismiss it.
        descDialog = alertDialogBuilder.create();
        // A finishing activity cannot show a new window, so the dialog is skipped then; the
        // listeners below are still attached.
        if(!descDialog.isShowing() && !((Activity)context).isFinishing()) {
            descDialog.show();
        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the parameter captured at call time, not the activity field. With no
                // device id, the dialog stays open and the user is sent to AttendanceDeviceList.
                if(attd_device_id != null)
                {
                    descDialog.dismiss();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date datetime = new Date();
                    String swipeTimeStamp = simpleDateFormat.format(datetime);
                    // A new UUID is made here, separate from any built in recordSwipe, and only
                    // the swipe fields are sent, without the display data.
                    String uuid = UUID.randomUUID().toString();
                    Bundle data = new Bundle();
                    data.putString("staff_id", sel_staff_user_id);
                    data.putString("unique_id", uuid);
                    data.putString("device_id", attd_device_id);
                    data.putString("staff_type", sel_staff_type);
                    // 1 records "IN"; every other value records "OUT".
                    if(is_entry_or_exit == 1)
                    {
                        data.putString("swipe_status", "IN");
                    }
                    else
                    {
                        data.putString("swipe_status", "OUT");
                    }
                    data.putString("swipe_timestamp", swipeTimeStamp);
                    // The cast requires context to be an Activity; the task receives only the
                    // swipe Bundle.
                    new RecordStaffSwipe((Activity) context).execute(data);
                }
                else
                {
                    context.startActivity(new Intent(context, AttendanceDeviceList.class));
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descDialog.dismiss();
            }
        });
    }
}
