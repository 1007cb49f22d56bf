/*
 * Shows a school bus's movement events for a chosen date range inside a dialog, grouped by day
 * with the newest day first. The two date fields open pickers that check the range and start a
 * GetStaffAttendance task; onStart runs the first fetch once. The task expands the range into one
 * dd/MM/yyyy string per day and calls the "m_get_school_bus_movement" server action. It then adds
 * an "absent" record for each day without events, sorts the records and folds them into
 * ViewStaffAttendance rows (a header per day plus event rows) for BusAttendanceAdapter. The
 * pickers and the task share start_date, end_date, vstartdate and venddate, and latest_task lets
 * only the most recently started task update the screen.
 */
package com.cymevo.visitor.schoolbus;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.cymevo.visitor.models.ViewStaffAttendance;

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

public class SchoolBusMovementFragment extends DialogFragment
{
    private static final String		TAG						= "BusMovementDialog";
    Context							mContext;
    /**
     * school_bus_id, bus_name and bus_profile_img come from the fragment arguments; vstartdate and
     * venddate are the dd/MM/yyyy strings sent to the server, and each picker updates them
     * together with the matching Calendar.
     */
    String							school_bus_id, bus_name, bus_profile_img, vstartdate, venddate;
    ListView						bus_attend_list_view;
    ImageView						bus_img_view;
    Bitmap							bus_image	= null;
    ProgressBar						progress_indicator;
    TextView						msg_txt_view;
    /**
     * Written by the background task with the last server reply.
     */
    AppResponseBean					response;
    ArrayList<BusAttendance>		bus_attend_list;
    ArrayList<ViewStaffAttendance>	bus_attend_view_list;
    /**
     * Both keep the time of day of the moment they were created or picked, so comparisons between
     * them are between full instants, not just days.
     */
    Calendar						start_date, end_date;
    /**
     * Makes onStart fetch only on its first run for this instance, so the dialog does not fetch
     * again when it is stopped and started.
     */
    Boolean							is_initial_fetch		= true;
    ArrayList<String>				dates_list;
    EditText						from_date, to_date;
    TextView						bus_name_txt, btnCancel;
    String							staff_type;
    /**
     * Set by each task in onPreExecute; onProgressUpdate compares against it so results from an
     * older, slower task are dropped.
     */
    GetStaffAttendance				latest_task;


    /**
     * Creates the fragment without arguments; the caller must attach a bundle before onCreate
     * runs, because onCreate reads values from getArguments() without a null check.
     */
    public static SchoolBusMovementFragment newInstance()
    {
        SchoolBusMovementFragment f = new SchoolBusMovementFragment();
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The bus name is read under the key "school_name" and the image under "profile_image".
        school_bus_id = bundle.getString("school_bus_id");
        bus_name = bundle.getString("school_name");
        bus_profile_img = bundle.getString("profile_image");
        // Kept for later use by the background task for strings and the server call, and by the
        // adapter for its inflater.
        mContext = getContext();
        dates_list = new ArrayList<String>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sch_bus_mov_dialog_layout, container, false);
        btnCancel = (TextView) view.findViewById(R.id.btn_cancel);
        from_date = (EditText) view.findViewById(R.id.from_date);
        to_date = (EditText) view.findViewById(R.id.to_date);
        bus_name_txt = (TextView) view.findViewById(R.id.staff_name);
        bus_attend_list_view = (ListView) view.findViewById(R.id.bus_mov_list_view);
        bus_img_view = (ImageView) view.findViewById(R.id.staff_img);
        // The default range covers the last seven days including today: if today is day 15,
        // start_date moves back six days to day 9, and getDaysBetweenDates then yields the seven
        // days 9 through 15.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        end_date = Calendar.getInstance();
        start_date = Calendar.getInstance();
        Date d = Calendar.getInstance().getTime();
        start_date.add(Calendar.DATE, -6);
        vstartdate = sdf.format(start_date.getTime());
        venddate = sdf.format(d);
        from_date.setText(vstartdate);
        to_date.setText(venddate);
        bus_name_txt.setText(bus_name);
        // The original key listener is kept in the view tag and removed, so the field cannot be
        // typed into; a click opens the date picker instead.
        from_date.setTag(from_date.getKeyListener());
        from_date.setKeyListener(null);
        from_date.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDatePicker(from_date, start_date);
            }
        });
        to_date.setTag(to_date.getKeyListener());
        to_date.setKeyListener(null);
        to_date.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDatePicker(to_date, end_date);
            }
        });
        // Window features must be requested before the dialog's content is set, which is why this
        // runs here in onCreateView, before DialogFragment installs the returned view.
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        progress_indicator = (ProgressBar) view.findViewById(R.id.progress_indicator);
        msg_txt_view = (TextView) view.findViewById(R.id.message_txt_view);
        return view;
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // The cancel listener is set here rather than in onCreateView; dismiss closes the whole
        // dialog.
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });
        if (is_initial_fetch)
        {
            GetStaffAttendance getStaffAttendance = new GetStaffAttendance();
            getStaffAttendance.execute(school_bus_id);
            is_initial_fetch = false;
        }
    }


    /**
     * Opens a date picker preset to current_date's day. When a date is picked, it checks it
     * against the other end of the range and, if valid, stores it and starts a new fetch;
     * otherwise it shows a centered toast. The edit text's id decides which end of the range is
     * being edited.
     */
    private void showDatePicker(final EditText etxt, final Calendar current_date)
    {
        int year = current_date.get(Calendar.YEAR);
        int month = current_date.get(Calendar.MONTH);
        int day = current_date.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener()
        {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
            {
                String tday, tmonth;
                // Zero-pads to two digits: day 5 becomes "05". The picker's month is zero-based,
                // so it is shifted by one: selectedMonth 8 becomes "09", and 9 becomes "10", which
                // is why the month test is "< 9".
                if (selectedDay <= 9)
                    tday = "0" + String.valueOf(selectedDay);
                else
                    tday = String.valueOf(selectedDay);
                if (selectedMonth < 9)
                    tmonth = "0" + String.valueOf(selectedMonth + 1);
                else
                    tmonth = String.valueOf(selectedMonth + 1);
                // Starts from the current moment and replaces only year, month and day, so the
                // picked date carries the time of day at which it was picked.
                Calendar selected_date = Calendar.getInstance();
                selected_date.set(Calendar.YEAR, selectedYear);
                selected_date.set(Calendar.MONTH, selectedMonth);
                selected_date.set(Calendar.DAY_OF_MONTH, selectedDay);
                Calendar today_date = Calendar.getInstance();
                // Formatting both sides as yyyyMMdd compares calendar days and ignores the time of
                // day.
                SimpleDateFormat sdfos = new SimpleDateFormat("yyyyMMdd", Locale.US);
                if (etxt.getId() == R.id.from_date)
                {
                    // A start date is accepted if it is before end_date or falls on the same
                    // calendar day, so a one-day range is allowed.
                    if (selected_date.before(end_date)
                            || (sdfos.format(selected_date.getTime()).equals(sdfos.format(end_date.getTime()))))
                    {
                        vstartdate = tday + "/" + tmonth + "/" + selectedYear;
                        // The Calendar reference itself is replaced, so the next picker and the
                        // next task both see the new start.
                        start_date = selected_date;
                        etxt.setText(tday + "/" + tmonth + "/" + selectedYear);
                        // Every accepted change starts another task even if one is still running;
                        // latest_task ensures only this newest one updates the list.
                        GetStaffAttendance getStaffAttendance = new GetStaffAttendance();
                        getStaffAttendance.execute(school_bus_id);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(mContext, mContext.getString(R.string.invalid_start_date_msg), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                else
                {
                    // An end date is accepted only if it is after start_date and not later than
                    // today_date, both compared as full instants including time of day.
                    if (selected_date.after(start_date)
                            && (selected_date.before(today_date) || selected_date.equals(today_date)))
                    {
                        venddate = tday + "/" + tmonth + "/" + selectedYear;
                        end_date = selected_date;
                        etxt.setText(tday + "/" + tmonth + "/" + selectedYear);
                        GetStaffAttendance getStaffAttendance = new GetStaffAttendance();
                        getStaffAttendance.execute(school_bus_id);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(mContext, mContext.getString(R.string.invalid_end_date_msg), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        }, year, month, day);
        dialog.show();
    }


    /**
     * Splits the millisecond gap into whole days, hours left within the day, and minutes left
     * within the hour. For example, 90,061,000 ms gives 1 day, 1 hr, 1 min and 1 s, returned as "1
     * day 1 hr 1 min ". Days and hours appear only when positive, minutes whenever not negative
     * (so an equal start and stop gives "0 min "), and seconds are computed but never added to the
     * text.
     */
    public String getTimeDifference(Date dateStart, Date dateStop)
    {
        long diff = dateStop.getTime() - dateStart.getTime();
        long diffDays = diff / (24 * 60 * 60 * 1000);
        long diffHours = diff % (24 * 60 * 60 * 1000) / (60 * 60 * 1000);
        long diffMinutes = diff % (60 * 60 * 1000) / (60 * 1000);
        long diffSeconds = diff % (60 * 1000) / 1000;
        String time_diff = "";
        if (diffDays > 0)
            time_diff = time_diff + diffDays + ((diffDays > 1) ? " days  " : " day ");
        if (diffHours > 0)
            time_diff = time_diff + diffHours + ((diffHours > 1) ? " hrs " : " hr ");
        if (diffMinutes >= 0)
            time_diff = time_diff + diffMinutes + ((diffMinutes > 1) ? " mins " : " min ");
        return time_diff;
    }


    /**
     * Returns every calendar day from startdate to enddate inclusive as dd/MM/yyyy strings. The
     * loop steps one day at a time from startdate's time of day and keeps going while it is before
     * enddate or on the same yyyyMMdd day. For example, start on day 9 at 10:00 and end on day 15
     * at 09:00: day 15 at 10:00 is past the end instant but the same day, so it is included,
     * giving seven entries. If startdate falls on a later day than enddate, the list is empty.
     */
    public static ArrayList<String> getDaysBetweenDates(Date startdate, Date enddate)
    {
        ArrayList<String> dates = new ArrayList<String>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startdate);
        SimpleDateFormat sdfos = new SimpleDateFormat("yyyyMMdd", Locale.US);
        while (calendar.getTime().before(enddate) || (sdfos.format(calendar.getTime()).equals(sdfos.format(enddate))))
        {
            Date result = calendar.getTime();
            SimpleDateFormat sdf_date = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            dates.add(sdf_date.format(result));
            calendar.add(Calendar.DATE, 1);
        }
        return dates;
    }


    /**
     * Fetches and builds one range's rows. params[0] is the bus id; doInBackground always returns
     * null and reports through publishProgress: "1" means the row list is ready, "2" means an
     * error whose text is in exceptionMessage, and "3" means a message passed as the second value.
     */
    public class GetStaffAttendance extends AsyncTask<String, String, String>
    {
        /**
         * Set on the background thread just before publishProgress("2") and read on the UI thread
         * in onProgressUpdate.
         */
        String	exceptionMessage;
        Integer	total_days;
        /**
         * These hide the fragment's fields of the same names, so every use inside the task reads
         * and writes the task's own lists.
         */
        ArrayList<BusAttendance>		bus_attend_list;
        ArrayList<ViewStaffAttendance>	bus_attend_view_list;
        ArrayList<String>				dates_list;


        /**
         * Runs on the UI thread before the fetch. It claims latest_task, shows the spinner, hides
         * any old message and shows an empty adapter so that rows from the previous range are not
         * shown while loading.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            latest_task = this;
            bus_attend_list = new ArrayList<BusAttendance>();
            progress_indicator.setVisibility(View.VISIBLE);
            msg_txt_view.setVisibility(View.GONE);
            bus_attend_view_list = new ArrayList<ViewStaffAttendance>();
            BusAttendanceAdapter bus_attend_adapter = new BusAttendanceAdapter(new ArrayList<ViewStaffAttendance>());
            bus_attend_list_view.setAdapter(bus_attend_adapter);
            bus_attend_adapter.notifyDataSetChanged();
            ACHelper.setListViewHeight(bus_attend_list_view);
        }


        protected String doInBackground(String... params1)
        {
            // Reads start_date and end_date at the moment the background work runs. dates_list
            // begins with every day in the range and is later reduced to the days that had no
            // events.
            dates_list = getDaysBetweenDates(start_date.getTime(), end_date.getTime());
            total_days = dates_list.size();
            // Ranges longer than 367 calendar days are refused without a request, and code "3"
            // shows the search-criteria message instead.
            if (total_days <= 367)
            {
                ServerConnection request = new ServerConnection("m_get_school_bus_movement");
                request.addParams("school_bus_id", params1[0]);
                // The server gets the dd/MM/yyyy strings kept alongside the Calendars, not the
                // Calendars themselves.
                request.addParams("from_date", vstartdate);
                request.addParams("to_date", venddate);
                try
                {
                    response = request.getResponse(mContext.getApplicationContext());
                    Log.v("Response", response.getAppData());
                    // Status 200 builds the rows and status 500 shows the server's status message.
                    if (response.getStatusCode() == 200)
                    {
                        JSONObject response_object = new JSONObject(response.getAppData());
                        // A reply without the "school_bus_movement" array raises JSONException,
                        // which ends in the generic system error message.
                        JSONArray bus_mov_array = response_object.getJSONArray("school_bus_movement");
                        if (bus_mov_array.length() > 0)
                        {
                            // Each event copies its string fields, parses event_time as "hh:mm:ss
                            // a" and event_date as dd/MM/yyyy. The parsed date is the sort key. A
                            // missing field or an unparseable date or time aborts the whole fetch
                            // through the catch blocks below.
                            for (int i = 0; i < bus_mov_array.length(); i++)
                            {
                                JSONObject bus_mov_object = (JSONObject) bus_mov_array.get(i);
                                BusAttendance bus_att = new BusAttendance();
                                bus_att.setSchool_bus_id(bus_mov_object.getString("school_bus_id"));
                                bus_att.setCommunity_id(bus_mov_object.getString("community_id"));
                                bus_att.setEvent_date(bus_mov_object.getString("event_date"));
                                bus_att.setEvent_time(bus_mov_object.getString("event_time"));
                                bus_att.setEvent_type(bus_mov_object.getString("event_type"));
                                bus_att.setInserted_by(bus_mov_object.getString("inserted_by"));
                                SimpleDateFormat stime_sdf = new SimpleDateFormat("hh:mm:ss a", Locale.US);
                                bus_att.setSwipe_time(stime_sdf.parse(bus_mov_object.getString("event_time")));
                                SimpleDateFormat sdfos = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                                bus_att.setSwiped_date(sdfos.parse(bus_mov_object.getString("event_date")));
                                bus_attend_list.add(bus_att);
                                // Removes the event's day from dates_list so that only days with
                                // no events remain. Later events on the same day, or on days
                                // outside the range, find nothing to remove.
                                if (dates_list.contains(bus_mov_object.getString("event_date")))
                                    dates_list.remove(bus_mov_object.getString("event_date"));
                            }
                            // Each day left in dates_list gets a placeholder record with type
                            // "absent" and no event time.
                            for (String date_eve : dates_list)
                            {
                                BusAttendance bus_att = new BusAttendance();
                                bus_att.setIs_section_header(true);
                                bus_att.setEvent_type("absent");
                                bus_att.setEvent_date(date_eve);
                                SimpleDateFormat sdfos = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                                bus_att.setSwiped_date(sdfos.parse(date_eve));
                                bus_attend_list.add(bus_att);
                            }
                            // Sorts newest day first by date alone. Events on the same day compare
                            // equal, and Collections.sort is stable, so they keep the order the
                            // server sent them in.
                            Collections.sort(bus_attend_list, new Comparator<BusAttendance>()
                            {
                                @Override
                                public int compare(BusAttendance o1, BusAttendance o2)
                                {
                                    return o2.getSwiped_date().compareTo(o1.getSwiped_date());
                                }
                            });
                            // swipe_type_prev_date holds the day of the current section and
                            // swipe_type_prev the type of the last event folded in. Both start
                            // empty, so the first record always opens a section.
                            String swipe_type_prev_date = "";
                            String swipe_type_prev = "";
                            for (int i = 0; i < bus_attend_list.size(); i++)
                            {
                                // A new day adds a header row carrying the date string and parsed
                                // Date, followed by a row for this first event of the day.
                                if (!swipe_type_prev_date.equals(bus_attend_list.get(i).getEvent_date()))
                                {
                                    ViewStaffAttendance view_attend_sec = new ViewStaffAttendance();
                                    view_attend_sec.setIs_section_header(true);
                                    view_attend_sec.setAttend_swipe_date_str(bus_attend_list.get(i).getEvent_date());
                                    view_attend_sec.setAttend_swipe_date(bus_attend_list.get(i).getSwiped_date());
                                    bus_attend_view_list.add(view_attend_sec);
                                    swipe_type_prev_date = bus_attend_list.get(i).getEvent_date();
                                    ViewStaffAttendance view_attend_obj = new ViewStaffAttendance();
                                    view_attend_obj.setAttend_swipe_date_str(bus_attend_list.get(i).getEvent_date());
                                    if (bus_attend_list.get(i).getEvent_type().equals("entry"))
                                    {
                                        view_attend_obj.setAttend_swipe_type("entry");
                                        view_attend_obj.setSwipe_in_time(bus_attend_list.get(i).getEvent_time());
                                    }
                                    else if (bus_attend_list.get(i).getEvent_type().equals("exit"))
                                    {
                                        view_attend_obj.setAttend_swipe_type("exit");
                                        view_attend_obj.setSwipe_out_time(bus_attend_list.get(i).getEvent_time());
                                    }
                                    else if (bus_attend_list.get(i).getEvent_type().equals("movement"))
                                    {
                                        view_attend_obj.setAttend_swipe_type("movement");
                                        view_attend_obj.setSwipe_mov_time(bus_attend_list.get(i).getEvent_time());
                                    }
                                    else if (bus_attend_list.get(i).getEvent_type().equals("absent"))
                                    {
                                        view_attend_obj.setAttend_swipe_type("absent");
                                    }
                                    bus_attend_view_list.add(view_attend_obj);
                                    swipe_type_prev = bus_attend_list.get(i).getEvent_type();
                                }
                                else
                                {
                                    // On the same day, an exit right after an entry is merged into
                                    // the previous row as "entry_exit", so the row shows both
                                    // times. For example, entry 08:00 then exit 09:00 becomes one
                                    // row. Because swipe_type_prev then becomes "exit", a further
                                    // exit starts its own row.
                                    if (swipe_type_prev_date.equals(bus_attend_list.get(i).getEvent_date()) && swipe_type_prev.equals("entry")
                                            && bus_attend_list.get(i).getEvent_type().equals("exit"))
                                    {
                                        bus_attend_view_list.get(bus_attend_view_list.size() - 1)
                                                .setSwipe_out_time(bus_attend_list.get(i).getEvent_time());
                                        bus_attend_view_list.get(bus_attend_view_list.size() - 1).setAttend_swipe_type("entry_exit");
                                        swipe_type_prev = bus_attend_list.get(i).getEvent_type();
                                    }
                                    else
                                    {
                                        // Any other event on the same day gets its own row. Absent
                                        // placeholders never reach this branch, since each is the
                                        // only record for its day.
                                        ViewStaffAttendance view_attend_obj = new ViewStaffAttendance();
                                        view_attend_obj.setAttend_swipe_date_str(bus_attend_list.get(i).getEvent_date());
                                        if (bus_attend_list.get(i).getEvent_type().equals("entry"))
                                        {
                                            view_attend_obj.setAttend_swipe_type("entry");
                                            view_attend_obj.setSwipe_in_time(bus_attend_list.get(i).getEvent_time());
                                        }
                                        else if (bus_attend_list.get(i).getEvent_type().equals("exit"))
                                        {
                                            view_attend_obj.setAttend_swipe_type("exit");
                                            view_attend_obj.setSwipe_out_time(bus_attend_list.get(i).getEvent_time());
                                        }
                                        else if (bus_attend_list.get(i).getEvent_type().equals("movement"))
                                        {
                                            view_attend_obj.setAttend_swipe_type("movement");
                                            view_attend_obj.setSwipe_mov_time(bus_attend_list.get(i).getEvent_time());
                                        }
                                        bus_attend_view_list.add(view_attend_obj);
                                        swipe_type_prev = bus_attend_list.get(i).getEvent_type();
                                    }
                                }
                            }
                        }
                        else
                        {
                            // With an empty event array, every day in the range is absent: each
                            // gets a header row and an absent row, newest day first.
                            for (String date_eve : dates_list)
                            {
                                BusAttendance bus_att = new BusAttendance();
                                bus_att.setIs_section_header(true);
                                bus_att.setEvent_type("absent");
                                bus_att.setEvent_date(date_eve);
                                SimpleDateFormat sdfos = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                                bus_att.setSwiped_date(sdfos.parse(date_eve));
                                bus_attend_list.add(bus_att);
                            }
                            Collections.sort(bus_attend_list, new Comparator<BusAttendance>()
                            {
                                @Override
                                public int compare(BusAttendance o1, BusAttendance o2)
                                {
                                    return o2.getSwiped_date().compareTo(o1.getSwiped_date());
                                }
                            });
                            String swipe_type_prev_date = "";
                            // Each placeholder has a different date, so every record here takes
                            // the header branch.
                            for (int i = 0; i < bus_attend_list.size(); i++)
                            {
                                if (!swipe_type_prev_date.equals(bus_attend_list.get(i).getEvent_date()))
                                {
                                    ViewStaffAttendance view_attend_sec = new ViewStaffAttendance();
                                    view_attend_sec.setIs_section_header(true);
                                    view_attend_sec.setAttend_swipe_date_str(bus_attend_list.get(i).getEvent_date());
                                    view_attend_sec.setAttend_swipe_date(bus_attend_list.get(i).getSwiped_date());
                                    bus_attend_view_list.add(view_attend_sec);
                                    swipe_type_prev_date = bus_attend_list.get(i).getEvent_date();
                                    ViewStaffAttendance view_attend_obj = new ViewStaffAttendance();
                                    view_attend_obj.setAttend_swipe_date_str(bus_attend_list.get(i).getEvent_date());
                                    if (bus_attend_list.get(i).getEvent_type().equals("absent"))
                                    {
                                        view_attend_obj.setAttend_swipe_type("absent");
                                    }
                                    bus_attend_view_list.add(view_attend_obj);
                                }
                            }
                        }
                        // Tells the UI thread that bus_attend_view_list is complete and can be
                        // shown.
                        publishProgress("1");
                    }
                    else if (response.getStatusCode() == 500)
                    {
                        publishProgress("3", response.getStatusMessage());
                    }
                }
                catch (NoNetworkConnException e)
                {
                    // Each failure sets exceptionMessage on this thread and then publishes code
                    // "2". JSON and date-parse failures share the generic system error text.
                    Log.d(TAG, e.getMessage(), e);
                    exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                    publishProgress("2");
                }
                catch (NotAuthorizedException e)
                {
                    Log.i(TAG, e.getMessage(), e);
                    ACHelper inst = new ACHelper();
                    // The not-authorized text is built by ACHelper from the exception and the
                    // context.
                    exceptionMessage = inst.getNotAuthorizedMsg(e, mContext);
                    publishProgress("2");
                }
                catch (ServerSystemException e)
                {
                    Log.d(TAG, e.getMessage(), e);
                    exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                    publishProgress("2");
                }
                catch (JSONException e)
                {
                    Log.d(TAG, e.getMessage(), e);
                    exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                    publishProgress("2");
                }
                catch (ParseException e)
                {
                    Log.d(TAG, e.getMessage(), e);
                    exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                    publishProgress("2");
                }
            }
            else
            {
                // values[1] carries the message text, which onProgressUpdate shows as-is.
                publishProgress("3", mContext.getString(R.string.attend_search_criteria_msg));
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            // Ignores the update if the fragment is no longer attached, or if a newer task has
            // started since this one. For example, if the user changes the start date and then
            // quickly the end date, the first task's results are dropped.
            if (!isAdded() || latest_task != this) return;
            switch (Integer.parseInt(values[0]))
            {
                case 1:
                    progress_indicator.setVisibility(View.GONE);
                    msg_txt_view.setVisibility(View.GONE);
                    // A new adapter is set because the adapter set in onPreExecute holds an
                    // empty list.
                    BusAttendanceAdapter bus_attend_adapter = new BusAttendanceAdapter(bus_attend_view_list);
                    bus_attend_list_view.setAdapter(bus_attend_adapter);
                    bus_attend_adapter.notifyDataSetChanged();
                    ACHelper.setListViewHeight(bus_attend_list_view);
                    break;
                case 2:
                    progress_indicator.setVisibility(View.GONE);
                    msg_txt_view.setText(exceptionMessage);
                    msg_txt_view.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    progress_indicator.setVisibility(View.GONE);
                    // Either the server's status message or the range-limit text from
                    // doInBackground.
                    msg_txt_view.setText(values[1]);
                    msg_txt_view.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }


    /**
     * Binds the row list built by GetStaffAttendance to four row layouts: in/out events, day
     * headers, absent days and movement events.
     */
    public class BusAttendanceAdapter extends BaseAdapter
    {
        /**
         * Held by reference; the adapter does not copy the list.
         */
        private List<ViewStaffAttendance>	mBusAttendList;
        private LayoutInflater				inflater;


        public BusAttendanceAdapter(List<ViewStaffAttendance> attendList)
        {
            mBusAttendList = attendList;
        }


        @Override
        public int getCount()
        {
            return mBusAttendList.size();
        }


        @Override
        public Object getItem(int position)
        {
            return mBusAttendList.get(position);
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }


        @Override
        public int getViewTypeCount()
        {
            // Must match the number of distinct values getItemViewType returns for real rows (0 to
            // 3), because ListView recycles views per type.
            return 4;
        }


        @Override
        public int getItemViewType(int position)
        {
            // Order matters. Entry, exit and entry_exit rows come first and return 0. Headers have
            // no swipe type and return 1. Absent returns 2 and movement returns 3. Anything else
            // returns -1.
            if (mBusAttendList.get(position).getAttend_swipe_type() != null
                    && (mBusAttendList.get(position).getAttend_swipe_type().equals("entry")
                            || mBusAttendList.get(position).getAttend_swipe_type().equals("exit") || mBusAttendList.get(position)
                            .getAttend_swipe_type().equals("entry_exit")))
                return 0;
            else if (mBusAttendList.get(position).isIs_section_header())
                return 1;
            else if (mBusAttendList.get(position).getAttend_swipe_type() != null
                    && mBusAttendList.get(position).getAttend_swipe_type().equals("absent"))
                return 2;
            else if (mBusAttendList.get(position).getAttend_swipe_type() != null
                    && mBusAttendList.get(position).getAttend_swipe_type().equals("movement"))
                return 3;
            else
                return -1;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The inflater is fetched lazily from the fragment's context on the first bind.
            if (inflater == null)
                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int vtype = getItemViewType(position);
            // A recycled convertView always comes from the same view type, so a layout is inflated
            // only when none is available.
            if (convertView == null)
            {
                if (vtype == 0)
                    convertView = inflater.inflate(R.layout.sch_bus_mov_in_out_layout, parent, false);
                else if (vtype == 1)
                    convertView = inflater.inflate(R.layout.staff_attend_header_row, parent, false);
                else if (vtype == 2)
                    convertView = inflater.inflate(R.layout.staff_absent_layout, parent, false);
                else if (vtype == 3)
                    convertView = inflater.inflate(R.layout.attend_swipe_mov_layout, parent, false);
            }
            ViewStaffAttendance attend_obj = mBusAttendList.get(position);
            if (vtype == 0)
            {
                try
                {
                    TextView swipe_in_label = (TextView) convertView.findViewById(R.id.swipe_in_label);
                    TextView swipe_out_label = (TextView) convertView.findViewById(R.id.swipe_out_label);
                    TextView work_time_label = (TextView) convertView.findViewById(R.id.work_time_label);
                    Date date_in = null, date_out = null;
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
                    SimpleDateFormat newFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                    // Times are reformatted from "hh:mm:ss a" to "hh:mm a", for example "08:15:30
                    // AM" becomes "08:15 AM". Only the present times are set, so a recycled label
                    // may keep an older text, but the visibility rules below hide that label for
                    // the row's type.
                    if (attend_obj.getSwipe_in_time() != null)
                    {
                        date_in = timeFormat.parse(attend_obj.getSwipe_in_time());
                        swipe_in_label.setText(newFormat.format(date_in));
                    }
                    if (attend_obj.getSwipe_out_time() != null)
                    {
                        date_out = timeFormat.parse(attend_obj.getSwipe_out_time());
                        swipe_out_label.setText(newFormat.format(date_out));
                    }
                    if (date_in != null && date_out != null)
                        getTimeDifference(date_in, date_out);
                    // Entry shows only the in time, exit only the out time, and entry_exit both.
                    // The work time label is hidden in all three cases.
                    if (attend_obj.getAttend_swipe_type().equals("entry"))
                    {
                        swipe_in_label.setVisibility(View.VISIBLE);
                        swipe_out_label.setVisibility(View.INVISIBLE);
                        work_time_label.setVisibility(View.INVISIBLE);
                    }
                    else if (attend_obj.getAttend_swipe_type().equals("exit"))
                    {
                        swipe_in_label.setVisibility(View.INVISIBLE);
                        swipe_out_label.setVisibility(View.VISIBLE);
                        work_time_label.setVisibility(View.INVISIBLE);
                    }
                    else if (attend_obj.getAttend_swipe_type().equals("entry_exit"))
                    {
                        swipe_in_label.setVisibility(View.VISIBLE);
                        swipe_out_label.setVisibility(View.VISIBLE);
                        work_time_label.setVisibility(View.GONE);
                    }
                }
                catch (ParseException e)
                {
                    Log.i(TAG, e.getMessage(), e);
                }
            }
            else if (vtype == 1)
            {
                TextView attend_swipe_date_str = (TextView) convertView.findViewById(R.id.attend_date_str);
                View divider_line = (View) convertView.findViewById(R.id.divider_line);
                // The divider above a header is hidden for the first row, so the list does not
                // start with a line.
                divider_line.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                String str_attend_int_date = attend_obj.getAttend_swipe_date_str();
                String attend_swipe_date = "";
                // A date that is a day old, moved forward by one day, falls today, which is how
                // "yesterday" is detected. Other dates are shown as dd/MM/yyyy.
                if (DateUtils.isToday(attend_obj.getAttend_swipe_date().getTime()))
                {
                    attend_swipe_date = getString(R.string.today_label);
                }
                else if (DateUtils.isToday(attend_obj.getAttend_swipe_date().getTime()
                        + DateUtils.DAY_IN_MILLIS))
                {
                    attend_swipe_date = getString(R.string.yesterday_label);
                }
                else
                {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    attend_swipe_date = dateFormat.format(attend_obj.getAttend_swipe_date());
                }
                attend_swipe_date_str.setText(attend_swipe_date);
            }
            else if (vtype == 3)
            {
                try
                {
                    // Movement times come as "hh:mm:ss a" like the others, for example "02:05:00
                    // PM" is shown as "02:05 PM".
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
                    SimpleDateFormat newFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                    // A movement time that fails to parse is logged, and the label keeps whatever
                    // text it had.
                    Date date_in = timeFormat.parse(attend_obj.getSwipe_mov_time());
                    final String formated_time_mov = newFormat.format(date_in);
                    TextView swipe_in_label = (TextView) convertView.findViewById(R.id.movement_time_label);
                    swipe_in_label.setText(formated_time_mov);
                }
                catch (ParseException e)
                {
                    Log.i(TAG, e.getMessage(), e);
                }
            }
            // Absent rows (type 2) are returned as inflated, with no data bound.
            return convertView;
        }
    }
}
