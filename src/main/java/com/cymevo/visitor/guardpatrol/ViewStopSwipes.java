/*
 * Shows the recorded swipes for one patrol stop over a date range that defaults to one month ago
 * through today. onCreate reads the stop name, area and guid from the launching intent and fills
 * two read-only date fields. onStart and each accepted date pick start a GetPatrolStopSwipesTask,
 * which posts the guid and dd/MM/yyyy range to the server and refills the shared mSwipesList off
 * the main thread. It reports an outcome code through publishProgress, and onProgressUpdate turns
 * that code into an alert, a rebuilt PatrolStoSwipesAdapter or a hidden list.
 */
package com.cymevo.visitor.guardpatrol;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewStopSwipes extends AppCompatActivity {

    final public String TAG = "ViewStopSwipes";

    Activity mContext;
    /**
     * Written by the background task and read by the adapter on the main thread; each new adapter
     * receives this same list object.
     */
    ArrayList<StopSwipe> mSwipesList;

    String stop_name, stop_area, stop_guid;

    //Progress Indicator
    ProgressBar progress_indicator;

    TextView stop_name_txt;
    TextView stop_area_txt;
    EditText start_date_txt, end_date_txt;

    ListView swipes_list_view;

    /**
     * Range strings in dd/MM/yyyy sent to the server; they are kept in step with the Calendar
     * fields below, which the picker uses for validation.
     */
    String vstartdate, venddate;

    Calendar start_date, end_date;

    AppResponseBean response;

    /**
     * Never cleared in this class, so every onStart triggers a fresh fetch.
     */
    boolean is_initial = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_swipes_layout);

        Bundle extras = getIntent().getExtras();
        // getExtras returns null for an intent without extras, so launching this screen without
        // the stop extras throws here.
        stop_name = extras.getString("stop_name");
        stop_area = extras.getString("stop_area");
        stop_guid = extras.getString("stop_guid");

        stop_name_txt = findViewById(R.id.stop_name_txt);
        stop_area_txt = findViewById(R.id.stop_area_txt);
        start_date_txt = findViewById(R.id.start_date_txt);
        end_date_txt = findViewById(R.id.end_date_txt);
        progress_indicator = findViewById(R.id.progress_indicator);
        swipes_list_view = findViewById(R.id.swipes_list_view);

        stop_name_txt.setText(stop_name);
        stop_area_txt.setText(stop_area);

        mContext = this;
        mSwipesList = new ArrayList<>();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(stop_name);

        SimpleDateFormat sdf;
        Date currentDate;

        sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        start_date = Calendar.getInstance();
        end_date = Calendar.getInstance();
        currentDate = Calendar.getInstance().getTime();

        // Only the start moves back one month; for example, opened on the 15th, the range runs
        // from the 15th of the previous month to today.
        start_date.add(Calendar.MONTH, -1);

        vstartdate = sdf.format(start_date.getTime());
        venddate = sdf.format(currentDate);

        start_date_txt.setText(vstartdate);
        end_date_txt.setText(venddate);

        // The key listener is kept in the tag and removed so the field cannot be typed into; a tap
        // opens the date picker instead.
        start_date_txt.setTag(start_date_txt.getKeyListener());
        start_date_txt.setKeyListener(null);
        start_date_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(start_date_txt, start_date);
            }
        });

        end_date_txt.setTag(end_date_txt.getKeyListener());
        end_date_txt.setKeyListener(null);
        end_date_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(end_date_txt, end_date);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int selected = item.getItemId();

        if (selected == android.R.id.home) {
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (is_initial) {
            new GetPatrolStopSwipesTask().execute(vstartdate, venddate);
        }
    }

    /**
     * Opens a picker seeded from calendar. On a pick, it pads day and month, then checks the value
     * against the other bound. On success it updates the range string, the Calendar field and the
     * text box, then starts a new fetch. On failure it shows a centred toast and changes nothing.
     */
    private void showDatePicker(EditText txt_box, Calendar calendar) {

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String v_day = "";
                String v_month = "";
                // Day 5 becomes "05"; days 10 to 31 are used as they are.
                if (dayOfMonth <= 9) {
                    v_day = "0" + String.valueOf(dayOfMonth);
                } else {
                    v_day = String.valueOf(dayOfMonth);
                }

                // month is zero-based, so index 8 gives "09" and index 9 gives "10"; that is why
                // this test is < 9 while the day test is <= 9.
                if (month < 9) {
                    v_month = "0" + String.valueOf(month + 1);
                } else {
                    v_month = String.valueOf(month + 1);
                }

                // selected_date keeps the current time of day from getInstance, so every
                // comparison below also involves times, not just dates.
                Calendar selected_date = Calendar.getInstance();
                selected_date.set(Calendar.YEAR, year);
                selected_date.set(Calendar.MONTH, month);
                selected_date.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                Calendar todays_date = Calendar.getInstance();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
                if (txt_box.getId() == R.id.start_date_txt) {

                    // A start is accepted if it is before the end Calendar or falls on the same
                    // yyyyMMdd day. Without the day-string check, picking the end's own day could
                    // fail before() because of the time of day.
                    if (selected_date.before(end_date) || sdf.format(selected_date.getTime()).
                            equals(sdf.format(end_date.getTime()))) {
                        vstartdate = v_day + "/" + v_month + "/" + year;
                        start_date = selected_date;
                        txt_box.setText(v_day + "/" + v_month + "/" + year);
                        //Initiate Asynctask
                        new GetPatrolStopSwipesTask().execute(vstartdate, venddate);
                    } else {
                        Toast toast = Toast.makeText(mContext, mContext.getString(R.string.invalid_start_date_msg), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    // An end must be strictly after start_date and not later than now. Today
                    // passes through before(), because selected_date was created just before
                    // todays_date. A same-day end passes after() only if start_date carries an
                    // earlier time of day.
                    if (selected_date.after(start_date) && (selected_date.before(todays_date) ||
                            selected_date.equals(todays_date))) {
                        venddate = v_day + "/" + v_month + "/" + year;
                        end_date = selected_date;
                        txt_box.setText(v_day + "/" + v_month + "/" + year);
                        //Initiate Asynctask
                        new GetPatrolStopSwipesTask().execute(vstartdate, venddate);
                    } else {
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
     * Codes sent to onProgressUpdate: "2" shows a plain alert with a message, "3" shows an alert
     * rendered from HTML, "4" means the list is filled, and "5" means the server returned no
     * swipes.
     */
    private class GetPatrolStopSwipesTask extends AsyncTask<String, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress_indicator.setVisibility(View.VISIBLE);
            swipes_list_view.setVisibility(View.GONE);
        }

        /**
         * These strings shadow the activity's start_date and end_date Calendars inside the task
         * and hold only the request range.
         */
        String start_date, end_date;

        @Override
        protected Void doInBackground(String... params) {
            try {

                start_date = params[0];
                end_date = params[1];

                ServerConnection s_connection = new ServerConnection("m_get_patrol_swipes_url");
                s_connection.setIs_service_call(true);

                s_connection.addParams("guid", stop_guid);
                s_connection.addParams("start_date", start_date);
                s_connection.addParams("end_date", end_date);

                // response is an activity field, so tasks that overlap, such as a date pick during
                // a running fetch, write to the same object.
                response = s_connection.getResponse(mContext);

                // A 401 repeats the request once; any other non-200, non-500 status is shown as
                // the generic system error.
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    String app_data = response.getAppData();

                    //parse app_data
                    //Extract JSONObject from the App Data
                    JSONObject app_data_json = new JSONObject(app_data);

                    //Extract patrol swipes array
                    JSONArray patrol_swipe_data = app_data_json.getJSONArray("patrol_swipes_list");

                    // On an empty array the previous rows stay in mSwipesList; code 5 only hides
                    // the list view.
                    if (patrol_swipe_data.length() > 0) {
                        mSwipesList.clear();

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        SimpleDateFormat sdf_view = new SimpleDateFormat("dd MMMM yyyy hh:mm a", Locale.US);

                        for (int i = 0; i < patrol_swipe_data.length(); i++) {
                            JSONObject e = patrol_swipe_data.getJSONObject(i);
                            StopSwipe stp = new StopSwipe();
                            stp.setStop_name(e.getString("stop_name"));
                            stp.setStop_area(e.getString("area"));
                            stp.setStop_guid(e.getString("guid"));
                            // Converts, for example, a swiped_on time of 14:30:00 into "02:30 PM"
                            // shown after the day and full month name. A value that does not parse
                            // throws ParseException, and the whole load is reported as a system
                            // error.
                            stp.setSwipe_timestamp(sdf_view.format(sdf.parse(e.getString("swiped_on"))));


                            mSwipesList.add(stp);
                        }

                        // publishProgress hands the code to onProgressUpdate on the main thread,
                        // where the adapter is rebuilt.
                        publishProgress("4");

                    } else {
                        publishProgress("5");
                    }
                } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {


                    // The request is repeated once on the same connection. Any other result than
                    // 200 from this retry is reported as a system error.
                    response = s_connection.getResponse(mContext);

                    // This retry duplicates the parsing above; both branches must change together
                    // if the response format changes.
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        String app_data = response.getAppData();

                        //parse app_data
                        //Extract JSONObject from the App Data
                        JSONObject app_data_json = new JSONObject(app_data);

                        //Extract patrol swipes array
                        JSONArray patrol_swipe_data = app_data_json.getJSONArray("patrol_swipes_list");

                        if (patrol_swipe_data.length() > 0) {
                            mSwipesList.clear();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            SimpleDateFormat sdf_view = new SimpleDateFormat("dd MMMM yyyy hh:mm a", Locale.US);
                            for (int i = 0; i < patrol_swipe_data.length(); i++) {
                                JSONObject e = patrol_swipe_data.getJSONObject(i);
                                StopSwipe stp = new StopSwipe();
                                stp.setStop_name(e.getString("stop_name"));
                                stp.setStop_area(e.getString("area"));
                                stp.setStop_guid(e.getString("guid"));
                                stp.setSwipe_timestamp(sdf_view.format(sdf.parse(e.getString("swiped_on"))));

                                mSwipesList.add(stp);
                            }

                            publishProgress("4");
                        } else {
                            publishProgress("5");
                        }
                    } else {
                        publishProgress("2", mContext.getString(R.string.systemErrorMessage));
                    }
                } else if (response.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    //server error
                    String html_msg = response.getStatusMessage();
                    // The server's status message is passed on as HTML and rendered with
                    // Html.fromHtml in case 3.
                    publishProgress("3", html_msg);
                } else {
                    publishProgress("2", mContext.getString(R.string.systemErrorMessage));
                }
            } catch (NoNetworkConnException e) {
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2", mContext.getString(R.string.noNetworkConnection));
            } catch (NotAuthorizedException e) {
                Log.i(TAG, e.getMessage(), e);
                // An authorization failure goes through code 3 as well, so its message is also
                // treated as HTML.
                ACHelper mHelper = new ACHelper();
                String err_msg = mHelper.getNotAuthorizedMsg(e, mContext);
                publishProgress("3", err_msg);
            } catch (ServerSystemException | JSONException | ParseException e) {
                Log.i(TAG, e.getMessage(), e);

                publishProgress("2", mContext.getString(R.string.systemErrorMessage));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            AcNotification mNoti = null;
            // Only codes 2 to 5 are sent; any other value would fall through with no change to the
            // screen.
            switch (Integer.parseInt(values[0])) {

                // NETWORK OR SYSTEM ERROR
                case 2:
                    // Only the spinner is hidden here; the list stays hidden from onPreExecute, so
                    // old rows are not shown under the alert.
                    progress_indicator.setVisibility(View.GONE);
                    mNoti = new AcNotification();
                    mNoti.showAlert(false, values[1], mContext);
                    break;

                // SERVER ERROR
                case 3:
                    // Server error Message
                    progress_indicator.setVisibility(View.GONE);
                    mNoti = new AcNotification();
                    mNoti.showAlert(true, Html.fromHtml(values[1]),
                            mContext);
                    break;

                //DATA EXTRACTION SUCCESS CASE
                case 4:
                    //Set data to the listview
                    PatrolStoSwipesAdapter adapter = new PatrolStoSwipesAdapter(mSwipesList, mContext);
                    // A new adapter is built around the same mSwipesList on each success, so the
                    // list view always redraws from the latest rows.
                    swipes_list_view.removeAllViewsInLayout();
                    swipes_list_view.setAdapter(adapter);
                    progress_indicator.setVisibility(View.GONE);
                    swipes_list_view.setVisibility(View.VISIBLE);
                    break;

                //DATA EXTRACTION SUCCESS BUT NO DATA AVAIL CASE
                case 5:
                    //Hide the progress indicator and the list
                    progress_indicator.setVisibility(View.GONE);
                    swipes_list_view.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Adapter over the shared swipe list that shows one timestamp row for each swipe.
     */
    public class PatrolStoSwipesAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ArrayList<StopSwipe> swipes_list;

        Activity activity;


        public PatrolStoSwipesAdapter(ArrayList<StopSwipe> swipes_list, Activity activity) {
            this.swipes_list = swipes_list;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return swipes_list.size();
        }

        @Override
        public StopSwipe getItem(int i) {
            return swipes_list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View vi = view;
            SwipeHolder holder;

            // The inflater is fetched once from the activity and reused for later rows.
            if (inflater == null) {
                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            // A null view means there is nothing to recycle, so a row is inflated and its holder
            // is stored in the tag. A recycled row reuses the holder and avoids calling
            // findViewById again.
            if (view == null) {

                vi = inflater.inflate(R.layout.swipe_row_layout, viewGroup, false);

                holder = new SwipeHolder();

                //Find views
                holder.swipe_time_view = vi.findViewById(R.id.swipe_on_txt);

                vi.setTag(holder);

            } else {
                holder = (SwipeHolder) vi.getTag();
            }

            StopSwipe stopSwipe = swipes_list.get(position);

            // Only the formatted timestamp is displayed; the stop name, area and guid parsed for
            // each swipe are not shown in the row.
            holder.swipe_time_view.setText(stopSwipe.getSwipe_timestamp());

            return vi;
        }

        class SwipeHolder {
            public TextView swipe_time_view;

        }
    }

    /**
     * Inner non-static class, so each instance belongs to this activity; instances are created
     * only by the fetch task from one JSON row.
     */
    public class StopSwipe {
        String stop_name;
        String stop_guid;
        String stop_area;
        String swipe_timestamp;

        public String getStop_guid() {
            return stop_guid;
        }

        public void setStop_guid(String stop_guid) {
            this.stop_guid = stop_guid;
        }

        public String getStop_name() {
            return stop_name;
        }

        public void setStop_name(String stop_name) {
            this.stop_name = stop_name;
        }

        public String getStop_area() {
            return stop_area;
        }

        public void setStop_area(String stop_area) {
            this.stop_area = stop_area;
        }

        public String getSwipe_timestamp() {
            return swipe_timestamp;
        }

        public void setSwipe_timestamp(String swipe_timestamp) {
            this.swipe_timestamp = swipe_timestamp;
        }
    }

}
