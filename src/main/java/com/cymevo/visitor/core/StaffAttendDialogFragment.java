/*
 * Shows one staff member's attendance over a chosen date range in a dialog. Records are loaded
 * from the server on a background thread and listed grouped by day. The arguments supply the staff
 * id, type, name and picture. The view opens on the last seven days counting today and fetches
 * once in onStart, and each valid date picked through showDatePicker starts another
 * GetStaffAttendance. Each task builds its own flat list of date header rows and detail rows (in,
 * out, in-and-out, movement or absent), plus total, present and absent day counts, and hands them
 * to the UI through coded publishProgress calls. A task registers itself in current_task when it
 * starts, and onProgressUpdate ignores every other task, so only the newest range reaches the
 * screen, where StaffAttendanceAdapter picks one of four row layouts per entry.
 */
package com.cymevo.visitor.core;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.models.StaffAttendance;
import com.cymevo.visitor.models.ViewStaffAttendance;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects an arguments bundle holding staff_id, staff_type and staff_name, with either a
 * staff_image bitmap or a staff_profile_img value for the picture.
 */
public class StaffAttendDialogFragment extends DialogFragment {

    private static final String TAG = "StaffAttendDialog";

    Context mContext;
    /**
     * The current range bounds. Each carries the clock time it was created at as well as its day.
     * An accepted pick replaces the object rather than changing it, and doInBackground reads both
     * to list the days in range.
     */
    Calendar start_date;
    Calendar end_date;

    ArrayList<String> dates_list;

    EditText from_date;
    EditText to_date;
    TextView btn_cancel;
    TextView staff_name_txt;
    ListView staff_attend_list_view;
    ImageView staff_img_view;
    ArrayList<StaffAttendance> staff_attend_list;
    ArrayList<ViewStaffAttendance> staff_attend_view_list;
    /**
     * The same bounds as dd/MM/yyyy text, shown in the two fields and sent to the server as
     * start_date and end_date; each is updated together with its matching Calendar.
     */
    String venddate;
    String vstartdate;
    String staff_id;
    String staff_type;
    String staff_name;
    Bitmap staff_image;
    String staff_profile_img;

    TextView total_days_txt;
    TextView present_days_txt;
    TextView absent_days_txt;

    ProgressBar progress_indicator;
    TextView msg_txt_view;

    /**
     * Cleared after the first fetch, so onStart, which runs again whenever the dialog returns to
     * the foreground, does not start another fetch of a range already shown.
     */
    Boolean is_initial_fetch = true;

    AppResponseBean response;

    /**
     * The most recently started fetch, set in its onPreExecute on the UI thread; progress from any
     * other task is ignored.
     */
    GetStaffAttendance current_task;

    public StaffAttendDialogFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // staff_image may be absent, in which case onCreateView loads staff_profile_img through
        // Picasso instead.
        Bundle bundle = this.getArguments();

        staff_id = bundle.getString("staff_id");
        staff_type = bundle.getString("staff_type");
        staff_name = bundle.getString("staff_name");
        staff_image = bundle.getParcelable("staff_image");
        staff_profile_img = bundle.getString("staff_profile_img");

        // This context serves the picker, toasts, string lookups and the row inflater, including
        // the string lookups made from doInBackground.
        mContext = this.getContext();

        dates_list = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.staff_attend_dialog_layout, container, false);

        from_date = (EditText) rootView.findViewById(R.id.from_date);
        to_date = (EditText) rootView.findViewById(R.id.to_date);
        btn_cancel = (TextView) rootView.findViewById(R.id.btn_cancel);
        staff_name_txt = (TextView) rootView.findViewById(R.id.staff_name);
        staff_attend_list_view = (ListView) rootView.findViewById(R.id.staff_attend_list_view);
        staff_img_view = (ImageView) rootView.findViewById(R.id.staff_img);

        //Get current date and time
        SimpleDateFormat format_date = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        start_date = Calendar.getInstance();
        end_date = Calendar.getInstance();
        Date current_date = Calendar.getInstance().getTime();

        // Going back six days makes the default range seven days counting today: with today as the
        // 10th, the range runs from the 4th to the 10th.
        start_date.add(Calendar.DATE, -6);
        vstartdate = format_date.format(start_date.getTime());
        venddate = format_date.format(current_date);

        from_date.setText(vstartdate);
        to_date.setText(venddate);

        staff_name_txt.setText(staff_name);

        // The key listener is parked in the view's tag and then removed, so the field cannot be
        // typed into and a date can only come from the picker opened on click.
        from_date.setTag(from_date.getKeyListener());
        from_date.setKeyListener(null);

        from_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // start_date is read from the field at click time, so the picker opens on the
                // latest accepted start rather than the one set up here.
                showDatePicker(from_date, start_date);
            }
        });

        to_date.setTag(to_date.getKeyListener());
        to_date.setKeyListener(null);

        to_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showDatePicker(to_date, end_date);
            }
        });

        // Window features have to be requested before the dialog's content view is installed,
        // which is why the title bar is dropped here and not in onStart.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        total_days_txt = (TextView) rootView.findViewById(R.id.total_days_value);
        present_days_txt = (TextView) rootView.findViewById(R.id.present_days_value);
        absent_days_txt = (TextView) rootView.findViewById(R.id.absent_days_value);
        progress_indicator = (ProgressBar) rootView.findViewById(R.id.progress_indicator);

        msg_txt_view = (TextView) rootView.findViewById(R.id.message_txt_view);

        // A bitmap from the arguments is used directly. Otherwise the picture is loaded from a URI
        // with the staff scheme and a profile_img query value, showing the placeholder until it
        // arrives, resized to 200 by 200 pixels.
        if (staff_image != null) {

            staff_img_view.setImageBitmap(staff_image);
        } else {

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("staff")
                    .appendQueryParameter("profile_img", staff_profile_img);
            Uri uri = builder.build();

            Picasso.get()
                    .load(uri)
                    .placeholder(R.drawable.empty_ic)
                    .resize(200, 200)
                    .into(staff_img_view);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                StaffAttendDialogFragment.this.dismiss();
            }
        });

        // Later fetches are started by date picks, not here.
        if (is_initial_fetch) {

            //Fetch record when fragment is opened for the first time
            new GetStaffAttendance().execute(staff_id, staff_type);

            is_initial_fetch = false;
        }

    }

    /**
     * Opens a picker on the day held by c and validates the pick against the other bound before
     * accepting it. The field's id decides which bound is being edited; c only sets the day the
     * picker opens on.
     */
    private void showDatePicker(final EditText date_field, final Calendar c) {

        // Date shown initially in the picker
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

                // Both parts start as "0" and keep it only when a single digit follows, so day 5
                // becomes "05" and day 12 stays "12".
                String day = "0";
                String month = "0";

                if (selectedDay <= 9) {
                    day = day + String.valueOf(selectedDay);
                } else {
                    day = String.valueOf(selectedDay);
                }

                // DatePicker months are zero-based, so selectedMonth below 9 means a display month
                // from 1 to 9 that needs padding: selectedMonth 8 gives "09", and selectedMonth 9
                // gives "10".
                if (selectedMonth < 9) {
                    month = month + String.valueOf(selectedMonth + 1);
                } else {
                    month = String.valueOf(selectedMonth + 1);
                }

                // getInstance carries the current time of day, so selected_date is the chosen day
                // at the moment of the pick. The before and after checks below therefore compare
                // instants, not just days.
                Calendar selected_date = Calendar.getInstance();
                selected_date.set(Calendar.YEAR, selectedYear);
                selected_date.set(Calendar.MONTH, selectedMonth);
                selected_date.set(Calendar.DAY_OF_MONTH, selectedDay);

                Calendar now_date = Calendar.getInstance();

                SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
                Toast date_error_toast;

                if (date_field.getId() == R.id.from_date) {

                    // A start is accepted if it is before the current end or on the same calendar
                    // day. The yyyyMMdd string compare makes the same-day case independent of the
                    // time each Calendar carries.
                    if (selected_date.before(end_date) ||
                            simpleDateFormatter.format(selected_date.getTime()).equals(simpleDateFormatter.format(end_date.getTime()))) {

                        vstartdate = day + "/" + month + "/" + selectedYear;
                        start_date = selected_date;
                        date_field.setText(day + "/" + month + "/" + selectedYear);
                        // Each accepted pick starts a fresh fetch. An older task still running
                        // goes on to finish, but its results are dropped because the new task
                        // becomes current_task.
                        new GetStaffAttendance().execute(staff_id, staff_type);
                    } else {

                        // A rejected pick leaves the range, fields and list unchanged and only
                        // shows a centred toast.
                        date_error_toast = Toast.makeText(mContext, mContext.getString(R.string.invalid_start_date_msg), Toast.LENGTH_SHORT);

                        date_error_toast.setGravity(Gravity.CENTER, 0, 0);
                        date_error_toast.show();
                    }
                } else {

                    // An end must be after the current start and not after now. now_date is taken
                    // after selected_date, so picking today passes the second check.
                    if ((selected_date.after(start_date)) && (selected_date.before(now_date) || selected_date.equals(now_date))) {

                        venddate = day + "/" + month + "/" + selectedYear;
                        end_date = selected_date;
                        date_field.setText(day + "/" + month + "/" + selectedYear);
                        new GetStaffAttendance().execute(staff_id, staff_type);

                    } else {

                        date_error_toast = Toast.makeText(mContext, mContext.getString(R.string.invalid_end_date_msg), Toast.LENGTH_SHORT);

                        date_error_toast.setGravity(Gravity.CENTER, 0, 0);
                        date_error_toast.show();
                    }
                }
            }
        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, datePickerListener, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /* Find difference between two dates */
    public String getTimeDifference(Date startDate, Date endDate) {

        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        // Splits the gap between two instants into whole days, hours, minutes and seconds,
        // dividing and keeping the remainder at each step. For 09:00:00 to 17:45:30 this gives 0
        // days, 8 hours, 45 minutes and 30 seconds.
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        // Days and hours appear only when above zero, while minutes always appear, and a unit is
        // plural only above 1. The example above gives "8 hrs 45 mins ", and 09:00 to 17:00 gives
        // "8 hrs 0 min ", trailing space included.
        String time = "";

        if (elapsedDays > 0) {
            time = time + elapsedDays + (elapsedDays > 1 ? " days  " : " day ");
        }

        if (elapsedHours > 0) {
            time = time + elapsedHours + (elapsedHours > 1 ? " hrs " : " hr ");
        }

        if (elapsedMinutes >= 0) {
            time = time + elapsedMinutes + (elapsedMinutes > 1 ? " mins " : " min ");
        }

        return time;
    }

    /**
     * Retrieves list of dates between given start and end dates.
     */
    public static ArrayList<String> getDaysBetweenDates(Date startDate, Date endDate) {

        // Returns each calendar day from startDate's day to endDate's day inclusive, as
        // dd-MM-yyyy. That is the format the server uses for swiped_date, so doInBackground can
        // match records to days by string.
        ArrayList<String> dates = new ArrayList<String>();

        Calendar start_cal = Calendar.getInstance();
        start_cal.setTime(startDate);

        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);

        // start_cal keeps startDate's time of day. The before test covers the earlier days, and
        // the day-string test adds the end day even when its time is later than endDate's. For a
        // start at 10:00 on the 4th and an end at 09:00 on the 10th, the 4th to 9th pass by
        // before, the 10th passes by the string match, and the 11th stops the loop, giving 7
        // entries. A start day after the end day yields an empty list.
        while (start_cal.getTime().before(endDate) ||
                simpleDateFormatter.format(start_cal.getTime()).equals(simpleDateFormatter.format(endDate))) {

            Date result = start_cal.getTime();

            dates.add(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(result));
            start_cal.add(Calendar.DATE, 1);
        }

        return dates;
    }

    /* Populate List view with fetched data */
    public class StaffAttendanceAdapter extends BaseAdapter {

        /**
         * The flat list of header and detail rows built by GetStaffAttendance; the adapter only
         * reads it.
         */
        private List<ViewStaffAttendance> mStaffAttendList;
        private LayoutInflater inflater;

        public StaffAttendanceAdapter(List<ViewStaffAttendance> pStaffAttendList) {

            mStaffAttendList = pStaffAttendList;
        }

        @Override
        public int getCount() {
            return mStaffAttendList.size();
        }

        @Override
        public Object getItem(int position) {

            return mStaffAttendList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Maps each row to a layout type: 0 for IN, OUT or IN_OUT detail rows, 1 for date headers,
         * 2 for ABSENT rows and 3 for MOVEMENT rows. The swipe type is tested first. Header rows
         * built by the task have no swipe type, so they fall through to the header test.
         */
        @Override
        public int getItemViewType(int position) {

            if (mStaffAttendList.get(position).getAttend_swipe_type() != null &&
                    (mStaffAttendList.get(position).getAttend_swipe_type().equals("IN") ||
                            mStaffAttendList.get(position).getAttend_swipe_type().equals("OUT") ||
                            mStaffAttendList.get(position).getAttend_swipe_type().equals("IN_OUT"))) {

                return 0;
            } else if (mStaffAttendList.get(position).isIs_section_header()) {

                return 1;
            } else if (mStaffAttendList.get(position).getAttend_swipe_type() != null &&
                    mStaffAttendList.get(position).getAttend_swipe_type().equals("ABSENT")) {

                return 2;
            } else if (mStaffAttendList.get(position).getAttend_swipe_type() != null &&
                    mStaffAttendList.get(position).getAttend_swipe_type().equals("MOVEMENT")) {

                return 3;
            }

            return -1;

        }

        /**
         * Types run from 0 to 3, and ListView keeps a separate pool of recycled rows for each, so
         * a convertView handed to getView already has the layout of the row's type.
         */
        @Override
        public int getViewTypeCount() {

            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The inflater is fetched from the fragment's context on first use and kept for later
            // rows.
            if (inflater == null) {

                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            int viewType = getItemViewType(position);

            // Inflation happens only when ListView has no recycled row of this type to reuse.
            if (convertView == null) {

                if (viewType == 0) {

                    convertView = inflater.inflate(R.layout.attend_swipe_in_out_layout, parent, false);
                } else if (viewType == 1) {

                    convertView = inflater.inflate(R.layout.staff_attend_header_row, parent, false);
                } else if (viewType == 2) {

                    convertView = inflater.inflate(R.layout.staff_absent_layout, parent, false);
                } else if (viewType == 3) {

                    convertView = inflater.inflate(R.layout.attend_swipe_mov_layout, parent, false);
                }
            }

            ViewStaffAttendance view_staff_attendance = mStaffAttendList.get(position);

            // Type 2 (absent) rows bind no data; their layout is shown as inflated.
            try {

                if (viewType == 0) {

                    TextView swipe_in_label = (TextView) convertView.findViewById(R.id.swipe_in_label);
                    TextView swipe_out_label = (TextView) convertView.findViewById(R.id.swipe_out_label);
                    TextView work_time_label = (TextView) convertView.findViewById(R.id.work_time_label);

                    // Times arrive as 24-hour HH:mm:ss strings and are shown as 12-hour text, so
                    // 17:45:00 becomes 05:45 PM.
                    SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
                    SimpleDateFormat simpleDateFormatter2 = new SimpleDateFormat("hh:mm a", Locale.US);
                    Date intime = null;
                    Date outtime = null;

                    if (view_staff_attendance.getSwipe_in_time() != null) {

                        intime = simpleDateFormatter.parse(view_staff_attendance.getSwipe_in_time());
                        swipe_in_label.setText(simpleDateFormatter2.format(intime));
                    }

                    if (view_staff_attendance.getSwipe_out_time() != null) {

                        outtime = simpleDateFormatter.parse(view_staff_attendance.getSwipe_out_time());
                        swipe_out_label.setText(simpleDateFormatter2.format(outtime));
                    }

                    String work_time = null;

                    // Work time needs both ends parsed, which is the case for rows merged into
                    // IN_OUT.
                    if (intime != null && outtime != null) {

                        work_time = getTimeDifference(intime, outtime);
                    }

                    // Each branch sets all three labels, so a recycled row keeps none of the
                    // previous row's visibility. INVISIBLE rather than GONE keeps the hidden
                    // labels' space in the row layout.
                    if (view_staff_attendance.getAttend_swipe_type().equals("IN")) {

                        swipe_in_label.setVisibility(View.VISIBLE);
                        swipe_out_label.setVisibility(View.INVISIBLE);
                        work_time_label.setVisibility(View.INVISIBLE);
                    } else if (view_staff_attendance.getAttend_swipe_type().equals("OUT")) {

                        swipe_in_label.setVisibility(View.INVISIBLE);
                        swipe_out_label.setVisibility(View.VISIBLE);
                        work_time_label.setVisibility(View.INVISIBLE);
                    } else if (view_staff_attendance.getAttend_swipe_type().equals("IN_OUT")) {

                        swipe_in_label.setVisibility(View.VISIBLE);
                        swipe_out_label.setVisibility(View.VISIBLE);
                        work_time_label.setVisibility(View.VISIBLE);
                        work_time_label.setText(work_time);
                    }

                } else if (viewType == 1) {

                    TextView attend_date_label = (TextView) convertView.findViewById(R.id.attend_date_str);
                    View divider_line = (View) convertView.findViewById(R.id.divider_line);

                    // The first header has no divider above it.
                    if (position == 0) {

                        divider_line.setVisibility(View.GONE);
                    }

                    String date_str = view_staff_attendance.getAttend_swipe_date_str();
                    SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

                    // Adding one day and testing isToday detects yesterday: a date that becomes
                    // today when a day is added is yesterday.
                    if (DateUtils.isToday(view_staff_attendance.getAttend_swipe_date().getTime())) {

                        date_str = getString(R.string.today_label);

                    } else if (DateUtils.isToday(view_staff_attendance.getAttend_swipe_date().getTime() + DateUtils.DAY_IN_MILLIS)) {

                        date_str = getString(R.string.yesterday_label);
                    } else {

                        date_str = simpleDateFormatter.format(view_staff_attendance.getAttend_swipe_date());
                    }

                    attend_date_label.setText(date_str);

                } else if (viewType == 3) {

                    SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);

                    SimpleDateFormat simpleDateFormatter2 = new SimpleDateFormat("hh:mm a", Locale.US);
                    // Movement rows show their single time in the same 12-hour form.
                    Date mov_time = simpleDateFormatter.parse(view_staff_attendance.getSwipe_mov_time());
                    String mov_status = simpleDateFormatter2.format(mov_time);
                    TextView mov_time_label = (TextView) convertView.findViewById(R.id.movement_time_label);
                    mov_time_label.setText(mov_status);
                }

            } catch (ParseException e) {

                // A bad time string is logged, and the row is returned with whatever was set
                // before the failure.
                Log.i(TAG, e.getMessage(), e);
            }

            return convertView;
        }
    }

    /**
     * Fetches the range off the UI thread and reports back through publishProgress, whose first
     * value is a code. Code 1 renders the list, 2 shows exceptionMessage, 3 shows the message in
     * the second value, and 4 sets the day counts from the second to fourth values.
     */
    public class GetStaffAttendance extends AsyncTask<String, String, String> {

        /**
         * The number of days in the range. It is set in doInBackground before any progress is
         * published and is shown as the total by codes 2 and 3.
         */
        Integer total_days;

        /**
         * The localized text chosen by the exception handlers for code 2.
         */
        String exceptionMessage;

        // Each fetch fills its own lists, so a newer fetch cannot change them while this one runs.
        ArrayList<StaffAttendance> staff_attend_list;
        ArrayList<ViewStaffAttendance> staff_attend_view_list;
        ArrayList<String> dates_list;
        AppResponseBean response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This runs on the UI thread before doInBackground, so any task started later
            // overwrites it, and this task's updates are ignored from then on.
            current_task = this;

            staff_attend_list = new ArrayList<StaffAttendance>();

            progress_indicator.setVisibility(View.VISIBLE);
            msg_txt_view.setVisibility(View.GONE);

            staff_attend_view_list = new ArrayList<ViewStaffAttendance>();

            // An empty adapter clears the previous range's rows while loading.
            StaffAttendanceAdapter empattendAdapter = new StaffAttendanceAdapter(new ArrayList<ViewStaffAttendance>());

            staff_attend_list_view.setAdapter(empattendAdapter);
            empattendAdapter.notifyDataSetChanged();

            ACHelper ac_helper = new ACHelper();
            ac_helper.setListViewHeight(staff_attend_list_view);
        }

        @Override
        protected String doInBackground(String... params) {

            // The range's days, inclusive, as dd-MM-yyyy. For a 200 response this list is trimmed
            // below until it holds only the days counted as absent.
            dates_list = getDaysBetweenDates(start_date.getTime(), end_date.getTime());
            // Ranges over 367 days skip the request and publish code 3 with the
            // attend_search_criteria_msg string.
            total_days = dates_list.size();

            //Check if days interval is less than equal to 367 days.
            if (total_days <= 367) {

                ServerConnection srv_conn = new ServerConnection("m_get_attendance_details_url");
                srv_conn.addParams("start_date", vstartdate);
                srv_conn.addParams("end_date", venddate);
                srv_conn.addParams("staff_id", params[0]);
                srv_conn.addParams("staff_type", params[1]);
                srv_conn.addParams("device_id", -1);

                try {

                    response = srv_conn.getResponse(mContext);

                    // 200 carries attendance records, and 293 makes every day in the range absent.
                    // 290, 291, 292 and 500 show the server's status message.
                    if (response.getStatusCode() == 200) {

                        JSONObject jsonobj = new JSONObject(response.getAppData());
                        JSONArray attend_data_arr = jsonobj.getJSONArray("attendance_details");
                        JSONObject attend_data;

                        String staff_created_datestr = null;

                        // Each record becomes a StaffAttendance with its swipe time and day
                        // parsed. A value that fails to parse ends the whole fetch through the
                        // ParseException handler.
                        for (int i = 0; i < attend_data_arr.length(); i++) {
                            attend_data = (JSONObject) attend_data_arr.get(i);

                            StaffAttendance staff_attendance = new StaffAttendance();

                            staff_attendance.setStaff_id(attend_data.getString("staff_id"));
                            staff_attendance.setStaff_type(attend_data.getString("staff_type"));
                            staff_attendance.setStaff_full_name(attend_data.getString("full_name"));
                            staff_attendance.setStaff_role_name(attend_data.getString("staff_role_name"));
                            staff_attendance.setDevice_id(attend_data.getString("device_id"));
                            staff_attendance.setDevice_name(attend_data.getString("device_name"));
                            staff_attendance.setDevice_type(attend_data.getString("device_type"));
                            staff_attendance.setSwiped_date_str(attend_data.getString("swiped_date"));
                            staff_attendance.setSwipe_time_str(attend_data.getString("swipe_time"));
                            staff_attendance.setSwipe_status(attend_data.getString("swipe_status"));

                            SimpleDateFormat simpleDateformat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                            Date swipe_time = simpleDateformat.parse(attend_data.getString("swipe_time"));

                            simpleDateformat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                            Date swiped_date = simpleDateformat.parse(attend_data.getString("swiped_date"));

                            staff_attendance.setSwipe_time(swipe_time);
                            staff_attendance.setSwiped_date(swiped_date);

                            staff_attend_list.add(staff_attendance);

                            // Removing the record's day leaves dates_list holding only days
                            // without a record. A second record on the same day finds that day
                            // already gone.
                            if (dates_list.contains(attend_data.getString("swiped_date"))) {
                                dates_list.remove(attend_data.getString("swiped_date"));
                            }

                            // This is overwritten on every record, so the creation date used below
                            // comes from the last record in the array.
                            staff_created_datestr = attend_data.getString("staff_created_on");
                        }

                        Integer remaining_days = dates_list.size();
                        // Present days are the days with at least one record: a 7-day range with
                        // records on 3 days leaves 4 remaining and 3 present.
                        Integer present_days = total_days - remaining_days;

                        ArrayList<String> remove_dates_list = new ArrayList<String>();

                        // A remaining day is listed as absent only if it is on or after the staff
                        // creation date; earlier days go to remove_dates_list and drop out of the
                        // absent count. With no records at all the creation date stays null, so no
                        // day is listed and both present and absent are 0.
                        for (String date_str : dates_list) {

                            StaffAttendance staff_attendance = new StaffAttendance();

                            staff_attendance.setIs_section_header(true);
                            staff_attendance.setSwipe_status("ABSENT");
                            staff_attendance.setSwiped_date_str(date_str);

                            SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                            Date absent_date = simpleDateformat.parse(date_str);
                            staff_attendance.setSwiped_date(absent_date);

                            Date staff_created_date = null;

                            if (staff_created_datestr != null) {

                                staff_created_date = simpleDateformat.parse(staff_created_datestr);
                            }

                            // Only days on or after the staff creation date count as absent
                            if (staff_created_date != null && (date_str.equals(simpleDateformat.format(staff_created_date)) || absent_date.after(staff_created_date))) {

                                staff_attend_list.add(staff_attendance);
                                continue;
                            }

                            remove_dates_list.add(date_str);
                        }

                        // Removal happens after the loop because removing from dates_list while
                        // iterating it would throw ConcurrentModificationException.
                        for (String date_str : remove_dates_list) {

                            dates_list.remove(date_str);
                        }

                        // Collections.sort is stable, so records of the same day keep the server's
                        // order. The grouping loop relies on that order to pair an IN with the OUT
                        // that follows it.
                        Collections.sort(staff_attend_list, new Comparator<StaffAttendance>() {
                            public int compare(StaffAttendance obj1, StaffAttendance obj2) {
                                // Descending order of swiped date
                                return obj2.getSwiped_date().compareTo(obj1.getSwiped_date());
                            }
                        });

                        // Days before creation are left out of the absent count, so present plus
                        // absent can be less than total. In a 7-day range with 3 present days and
                        // 4 without records, one of them before creation, absent is 3.
                        Integer absent_days = dates_list.size();

                        // Counts are published before the rows are built; code 1 follows once
                        // staff_attend_view_list is complete.
                        publishProgress("4", total_days.toString(), present_days.toString(), absent_days.toString());

                        String previous_swipe_date_str = "";
                        String previous_swipe_status = "";
                        ViewStaffAttendance view_staff_attendance;

                        // Turns the sorted records into display rows. The first record of each day
                        // adds a header row and then a detail row, and each later record of that
                        // day either merges into the last row or adds a new one.
                        for (int k = 0; k < staff_attend_list.size(); k++) {

                            if (!previous_swipe_date_str.equals(staff_attend_list.get(k).getSwiped_date_str())) {

                                view_staff_attendance = new ViewStaffAttendance();

                                view_staff_attendance.setIs_section_header(true);
                                view_staff_attendance.setAttend_swipe_date_str(staff_attend_list.get(k).getSwiped_date_str());
                                view_staff_attendance.setAttend_swipe_date(staff_attend_list.get(k).getSwiped_date());

                                staff_attend_view_list.add(view_staff_attendance);

                                previous_swipe_date_str = staff_attend_list.get(k).getSwiped_date_str();

                                view_staff_attendance = new ViewStaffAttendance();

                                view_staff_attendance.setAttend_swipe_date_str(staff_attend_list.get(k).getSwiped_date_str());

                                if (staff_attend_list.get(k).getSwipe_status().equals("IN")) {

                                    view_staff_attendance.setAttend_swipe_type("IN");
                                    view_staff_attendance.setSwipe_in_time(staff_attend_list.get(k).getSwipe_time_str());
                                } else if (staff_attend_list.get(k).getSwipe_status().equals("OUT")) {

                                    view_staff_attendance.setAttend_swipe_type("OUT");
                                    view_staff_attendance.setSwipe_out_time(staff_attend_list.get(k).getSwipe_time_str());
                                } else if (staff_attend_list.get(k).getSwipe_status().equals("MOVEMENT")) {

                                    view_staff_attendance.setAttend_swipe_type("MOVEMENT");
                                    view_staff_attendance.setSwipe_mov_time(staff_attend_list.get(k).getSwipe_time_str());
                                } else if (staff_attend_list.get(k).getSwipe_status().equals("ABSENT")) {

                                    view_staff_attendance.setAttend_swipe_type("ABSENT");
                                }

                                staff_attend_view_list.add(view_staff_attendance);

                                previous_swipe_status = staff_attend_list.get(k).getSwipe_status();

                            } else if (previous_swipe_date_str.equals(staff_attend_list.get(k).getSwiped_date_str())) {


                                // An OUT directly after an IN on the same day completes the last
                                // row as IN_OUT. The status then becomes OUT, so a further OUT
                                // starts its own row. Server order IN 09:00, OUT 17:00, MOVEMENT
                                // 12:00 gives a header, one IN_OUT row and one MOVEMENT row.
                                if (previous_swipe_status.equals("IN") && staff_attend_list.get(k).getSwipe_status().equals("OUT")) {

                                    staff_attend_view_list.get(staff_attend_view_list.size() - 1).setSwipe_out_time(staff_attend_list.get(k).getSwipe_time_str());
                                    staff_attend_view_list.get(staff_attend_view_list.size() - 1).setAttend_swipe_type("IN_OUT");

                                    previous_swipe_status = staff_attend_list.get(k).getSwipe_status();

                                } else {

                                    view_staff_attendance = new ViewStaffAttendance();

                                    view_staff_attendance.setAttend_swipe_date_str(staff_attend_list.get(k).getSwiped_date_str());

                                    if (staff_attend_list.get(k).getSwipe_status().equals("IN")) {

                                        view_staff_attendance.setAttend_swipe_type("IN");
                                        view_staff_attendance.setSwipe_in_time(staff_attend_list.get(k).getSwipe_time_str());
                                    } else if (staff_attend_list.get(k).getSwipe_status().equals("OUT")) {

                                        view_staff_attendance.setAttend_swipe_type("OUT");
                                        view_staff_attendance.setSwipe_out_time(staff_attend_list.get(k).getSwipe_time_str());
                                    } else if (staff_attend_list.get(k).getSwipe_status().equals("MOVEMENT")) {

                                        view_staff_attendance.setAttend_swipe_type("MOVEMENT");
                                        view_staff_attendance.setSwipe_mov_time(staff_attend_list.get(k).getSwipe_time_str());
                                    }

                                    staff_attend_view_list.add(view_staff_attendance);

                                    previous_swipe_status = staff_attend_list.get(k).getSwipe_status();
                                }
                            }
                        }


                        publishProgress("1");

                    } else if (response.getStatusCode() == 290) {

                        publishProgress("3", response.getStatusMessage());
                    } else if (response.getStatusCode() == 291) {

                        publishProgress("3", response.getStatusMessage());
                    } else if (response.getStatusCode() == 292) {

                        publishProgress("3", response.getStatusMessage());
                    } else if (response.getStatusCode() == 293) {

                        // With 293 every day of the range is listed as absent, without the
                        // creation-date check, and present is 0.
                        for (String date_str : dates_list) {

                            StaffAttendance staff_attendance = new StaffAttendance();

                            staff_attendance.setIs_section_header(true);
                            staff_attendance.setSwipe_status("ABSENT");
                            staff_attendance.setSwiped_date_str(date_str);

                            SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                            Date swipe_date = simpleDateformat.parse(date_str);
                            staff_attendance.setSwiped_date(swipe_date);

                            staff_attend_list.add(staff_attendance);
                        }

                        Collections.sort(staff_attend_list, new Comparator<StaffAttendance>() {
                            public int compare(StaffAttendance obj1, StaffAttendance obj2) {
                                // Descending order of swiped date
                                return obj2.getSwiped_date().compareTo(obj1.getSwiped_date());
                            }
                        });

                        String previous_swipe_date_str = "";
                        ViewStaffAttendance view_staff_attendance;

                        // Each day here has exactly one ABSENT entry, so every day gets just a
                        // header row and one absent row.
                        for (int k = 0; k < staff_attend_list.size(); k++) {

                            if (!previous_swipe_date_str.equals(staff_attend_list.get(k).getSwiped_date_str())) {

                                view_staff_attendance = new ViewStaffAttendance();

                                view_staff_attendance.setIs_section_header(true);
                                view_staff_attendance.setAttend_swipe_date_str(staff_attend_list.get(k).getSwiped_date_str());
                                view_staff_attendance.setAttend_swipe_date(staff_attend_list.get(k).getSwiped_date());

                                staff_attend_view_list.add(view_staff_attendance);

                                previous_swipe_date_str = staff_attend_list.get(k).getSwiped_date_str();

                                view_staff_attendance = new ViewStaffAttendance();
                                view_staff_attendance.setAttend_swipe_date_str(staff_attend_list.get(k).getSwiped_date_str());

                                if (staff_attend_list.get(k).getSwipe_status().equals("ABSENT")) {

                                    view_staff_attendance.setAttend_swipe_type("ABSENT");
                                }

                                staff_attend_view_list.add(view_staff_attendance);
                            }
                        }

                        Integer present_days = 0;
                        Integer absent_days = total_days;

                        publishProgress("4", total_days.toString(), present_days.toString(), absent_days.toString());


                        publishProgress("1");
                    } else if (response.getStatusCode() == 500) {

                        publishProgress("3", response.getStatusMessage());
                    }

                } catch (NoNetworkConnException e) {
                    // Each failure is logged and publishes code 2 with a localized message. For
                    // NotAuthorizedException, ACHelper supplies the text.
                    Log.d(TAG, e.getMessage(), e);

                    exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                    publishProgress("2");
                } catch (NotAuthorizedException e) {
                    Log.i(TAG, e.getMessage(), e);

                    ACHelper ac_helper = new ACHelper();
                    exceptionMessage = ac_helper.getNotAuthorizedMsg(e, mContext);

                    publishProgress("2");
                } catch (ServerSystemException e) {
                    Log.d(TAG, e.getMessage(), e);

                    exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                    publishProgress("2");
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage(), e);

                    exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                    publishProgress("2");
                } catch (ParseException e) {

                    Log.d(TAG, e.getMessage(), e);

                    exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                    publishProgress("2");
                }

            } else {

                publishProgress("3", mContext.getString(R.string.attend_search_criteria_msg));
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... proVal) {

            super.onProgressUpdate(proVal);

            // Progress is dropped when the fragment is no longer attached or when a newer task has
            // become current_task. This keeps a slow older fetch from overwriting a newer range's
            // results.
            if (!isAdded() || current_task != this) {       //Fragment could be not attached to activity in case of fast switching of instances preventing application to crash.

                return;
            }

            Integer action_code = Integer.parseInt(proVal[0]);

            switch (action_code) {

                //Render list view with fetched data
                case 1:

                    progress_indicator.setVisibility(View.GONE);
                    msg_txt_view.setVisibility(View.GONE);

                    // The task's own view list goes to a new adapter; the task finished filling it
                    // before publishing code 1.
                    StaffAttendanceAdapter empattendAdapter = new StaffAttendanceAdapter(staff_attend_view_list);

                    staff_attend_list_view.setAdapter(empattendAdapter);
                    empattendAdapter.notifyDataSetChanged();

                    ACHelper ac_helper = new ACHelper();
                    ac_helper.setListViewHeight(staff_attend_list_view);

                    break;

                case 2:

                    progress_indicator.setVisibility(View.GONE);
                    msg_txt_view.setText(exceptionMessage);
                    msg_txt_view.setVisibility(View.VISIBLE);

                    // %02d pads counts to two digits, so 7 shows as 07. The failure codes show the
                    // range's total with zeros for present and absent.
                    total_days_txt.setText(String.format("%02d", total_days));
                    present_days_txt.setText(String.format("%02d", 0));
                    absent_days_txt.setText(String.format("%02d", 0));
                    break;

                case 3:

                    progress_indicator.setVisibility(View.GONE);
                    msg_txt_view.setText(proVal[1]);
                    msg_txt_view.setVisibility(View.VISIBLE);

                    total_days_txt.setText(String.format("%02d", total_days));
                    present_days_txt.setText(String.format("%02d", 0));
                    absent_days_txt.setText(String.format("%02d", 0));

                    break;

                case 4:

                    total_days_txt.setText(String.format("%02d", Integer.parseInt(proVal[1])));
                    present_days_txt.setText(String.format("%02d", Integer.parseInt(proVal[2])));
                    absent_days_txt.setText(String.format("%02d", Integer.parseInt(proVal[3])));

                    break;
            } // switch
        }
    }

}
