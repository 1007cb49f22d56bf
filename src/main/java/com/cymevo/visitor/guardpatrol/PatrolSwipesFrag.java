/*
 * Shows the patrol stop swipes for a date range picked in a spinner, fetched from the server, plus
 * a link that opens the stop search screen. GetPatrolStopSwipesTask turns the chosen label into
 * start and end dates and sends them. It parses the JSON reply into StopSwipe objects in the
 * shared mSwipesList and reports through publishProgress codes, which onProgressUpdate turns into
 * an alert, a freshly bound PatrolStoSwipesAdapter or the empty view. onStart starts a fetch while
 * is_initial_launch is still true; after the first onItemSelected call, which only clears that
 * flag, each selection starts a new fetch. The running task is kept in mGetSwipesTask so onStop
 * can cancel it.
 */
package com.cymevo.visitor.guardpatrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatrolSwipesFrag extends Fragment {

    private static final String TAG = "PatrolSwipesFrag";

    //Views Declaration
    ListView swipes_list_view;
    /**
     * content_layout wraps the list and no_swipes_layout; it is hidden while a fetch runs and
     * shown again only for a filled or empty result, not for errors.
     */
    RelativeLayout content_layout,no_swipes_layout;
    ProgressBar progress_indicator;
    //Dp controls
    Spinner swipe_filter;
    TextView action_search_stop;

    //Other Global Variables
    Activity mContext;
    /**
     * Filled by the background task and handed to each new adapter as the same object. It is
     * cleared only when the server sends a non-empty array, so an empty reply leaves earlier
     * entries in it, though the empty view hides them.
     */
    ArrayList<StopSwipe> mSwipesList;
    /**
     * The last task started; onStop cancels it.
     */
    AsyncTask mGetSwipesTask;
    /**
     * Last server reply, written and read on the task's background thread.
     */
    AppResponseBean response;
    /**
     * Text of the selected spinner entry; doInBackground compares it, ignoring case, with the
     * today, yesterday and last one week labels, and any other text falls back to today.
     */
    String sel_swipe_filter="TODAY";
    /**
     * Stays true until the spinner's first onItemSelected call, so that call does not start a
     * second fetch beside the one onStart starts.
     */
    boolean is_initial_launch=true;

    /**
     * The only place mContext is set; the inflater, adapters, server call, alerts and string
     * lookups in the task all use it, so they need the fragment attached.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        mContext=context;
    }

    /**
     * Only inflates and caches views; spinner setup and the first fetch wait for onStart, which
     * relies on these fields being set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.stop_swipes_layout,container,false);
        swipes_list_view=(ListView)rootView.findViewById(R.id.swipes_list);
        progress_indicator=(ProgressBar)rootView.findViewById(R.id.progress_indicator);
        content_layout=(RelativeLayout)rootView.findViewById(R.id.content_layout);
        no_swipes_layout=(RelativeLayout)rootView.findViewById(R.id.no_swipes_layout);
        swipe_filter=(Spinner)rootView.findViewById(R.id.swipe_filter);
        action_search_stop=(TextView)rootView.findViewById(R.id.action_search_stop);
        return rootView;
    }

    /**
     * The list is made once per fragment instance, so it outlives view recreation between
     * onCreateView calls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Initialize Swipes List
        mSwipesList=new ArrayList<PatrolSwipesFrag.StopSwipe>();
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) may interrupt the background thread, and once a task is cancelled its
        // publishProgress calls post nothing, so no view changes after the fragment stops.
        if(mGetSwipesTask !=null)
            mGetSwipesTask.cancel(true);
    }

    /**
     * Rebuilds the spinner adapter on every start from the string array resource, then selects the
     * entry equal to the today label.
     */
    @Override
    public void onStart() {
        super.onStart();
        //Stop Swipes Filter
        List<String> spinnerArray = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.stop_swipes_filter_array)));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                mContext, R.layout.stop_filter_spinner_layout , spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        swipe_filter.setAdapter(spinnerArrayAdapter);
        swipe_filter.setSelection(spinnerArray.indexOf(getString(R.string.today_label)));
        swipe_filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the shown text, which the task reads later on its background thread.
                sel_swipe_filter=parent.getItemAtPosition(position).toString();
                //Start Fetch Swipes Task
                if(!is_initial_launch)
                    mGetSwipesTask=new GetPatrolStopSwipesTask().execute();
                is_initial_launch=false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Starts the first fetch here, since the first onItemSelected call only clears the flag.
        if(is_initial_launch)
            mGetSwipesTask=new GetPatrolStopSwipesTask().execute();

        action_search_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SearchStops on top of the current activity.
                Intent intent=new Intent(mContext, SearchStops.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Loads swipes for the selected range. values[0] carries a code: "2" shows values[1] as a
     * plain alert, "3" shows values[1] rendered as HTML, "4" binds the refilled mSwipesList, "5"
     * shows the empty view. All view changes go through onPreExecute and onProgressUpdate on the
     * UI thread.
     */
    private class GetPatrolStopSwipesTask extends AsyncTask<Void,String,Void> {
        /**
         * Dates sent to the server, both formatted as dd/MM/yyyy.
         */
        String start_date,end_date;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hides the old results behind the progress bar until a progress code arrives.
            progress_indicator.setVisibility(View.VISIBLE);
            content_layout.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... jsons) {
            String api_result=null;
            try {
                //Generate Start Date and End Date
                if(sel_swipe_filter.equalsIgnoreCase(getString(R.string.today_label))){
                    // Today: start and end are the same date, so the range is a single day.
                    SimpleDateFormat sdf_from_date=new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    Calendar calendar=Calendar.getInstance();
                    Date date=calendar.getTime();
                    start_date=sdf_from_date.format(date);
                    end_date=sdf_from_date.format(date);
                }else if(sel_swipe_filter.equalsIgnoreCase(getString(R.string.yesterday_label))){
                    SimpleDateFormat sdf_from_date=new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    Calendar calendar=Calendar.getInstance();
                    // Yesterday: Calendar.add carries across month and year, so on the first of a
                    // month this gives the last day of the previous month.
                    calendar.add(Calendar.DAY_OF_MONTH,-1);
                    Date date=calendar.getTime();
                    start_date=sdf_from_date.format(date);
                    end_date=sdf_from_date.format(date);
                }else if(sel_swipe_filter.equalsIgnoreCase(getString(R.string.last_one_week_label))){
                    SimpleDateFormat sdf_from_date=new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    Calendar calendar=Calendar.getInstance();
                    // Last one week: end is taken before stepping back, so the end is today and
                    // the start seven days earlier, for example the 3rd to the 10th of a month.
                    Date end_date_cal=calendar.getTime();
                    calendar.add(Calendar.DAY_OF_MONTH,-7);
                    Date start_date_cal=calendar.getTime();
                    start_date=sdf_from_date.format(start_date_cal);
                    end_date=sdf_from_date.format(end_date_cal);
                }else{
                    // Any label matching none of the three uses today's date, like the first
                    // branch.
                    SimpleDateFormat sdf_from_date=new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    Calendar calendar=Calendar.getInstance();
                    Date date=calendar.getTime();
                    start_date=sdf_from_date.format(date);
                    end_date=sdf_from_date.format(date);
                }
                //Getting Response for http request
                ServerConnection serverConnection=new ServerConnection(
                        "m_get_patrol_swipes_url"
                );
                serverConnection.setIs_service_call(true);
                // Both dates go as request parameters named start_date and end_date.
                serverConnection.addParams("start_date",start_date);
                serverConnection.addParams("end_date",end_date);

                //Fetch Response
                response=serverConnection.getResponse(mContext);

                JSONArray jsonArray = null;

                // Only a 200 reply is parsed; its app data must be a JSON object with a
                // patrol_swipes_list array, or getJSONArray throws and the system error is shown.
                if(response.getStatusCode()==200){
                    api_result=response.getAppData();
                    JSONObject jsonResp = new JSONObject(api_result);
                    jsonArray = jsonResp.getJSONArray("patrol_swipes_list");
                    // The list is cleared only here, so an empty array sends "5" and keeps earlier
                    // entries.
                    if(jsonArray.length()>0) {
                        //Clearing List
                        mSwipesList.clear();
                        // Converts swiped_on from the server form to the shown form, so a time of
                        // 14:05:00 becomes 02:05 PM after the day, full month name and year.
                        SimpleDateFormat sdf_from_db=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        SimpleDateFormat sdf_disp = new SimpleDateFormat("dd MMMM yyyy hh:mm a", Locale.US);

                        //Looping through array
                        for(int i=0;i<jsonArray.length();i++){
                            // A missing key makes getString throw JSONException, and an
                            // unparseable swiped_on throws ParseException; either ends the loop
                            // with the system error, and rows added before it stay in mSwipesList.
                            JSONObject jsonObject=jsonArray.getJSONObject(i);

                            StopSwipe swipe=new StopSwipe();
                            swipe.setStop_name(jsonObject.getString("stop_name"));
                            swipe.setStop_area(jsonObject.getString("area"));
                            swipe.setStop_guid(jsonObject.getString("guid"));
                            swipe.setSwipe_timestamp(sdf_disp.format(sdf_from_db.parse(jsonObject.getString(
                                    "swiped_on"
                            ))));

                            //Adding to List
                            mSwipesList.add(swipe);
                        }

                        // Sent only after every row is parsed.
                        publishProgress("4");
                    }else{
                        publishProgress("5");
                    }
                }else if(response.getStatusCode()==401){

                    //Getting Response for http request
                    response=serverConnection.getResponse(mContext);

                    // On 401 the same request is sent once more on the same connection and a 200
                    // is handled as in the first branch; any other status on the retry shows the
                    // system error.
                    if(response.getStatusCode()==200){
                        api_result=response.getAppData();
                        JSONObject jsonResp = new JSONObject(api_result);
                        jsonArray = jsonResp.getJSONArray("patrol_swipes_list");
                        if(jsonArray.length()>0) {
                            //Clearing List
                            mSwipesList.clear();
                            SimpleDateFormat sdf_from_db=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            SimpleDateFormat sdf_disp = new SimpleDateFormat("dd MMMM yyyy hh:mm a", Locale.US);
                            //Looping through array
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject jsonObject=jsonArray.getJSONObject(i);

                                StopSwipe swipe=new StopSwipe();
                                swipe.setStop_name(jsonObject.getString("stop_name"));
                                swipe.setStop_area(jsonObject.getString("area"));
                                swipe.setStop_guid(jsonObject.getString("guid"));
                                swipe.setSwipe_timestamp(sdf_disp.format(sdf_from_db.parse(jsonObject.getString(
                                        "swiped_on"
                                ))));

                                //Adding to List
                                mSwipesList.add(swipe);
                            }

                            publishProgress("4");
                        }else{
                            publishProgress("5");
                        }
                    }else{
                        publishProgress("2", mContext.getString(R.string.systemErrorMessage));
                    }
                }else if(response.getStatusCode()==500){
                    // A 500 shows the server's status message as HTML with code "3".
                    publishProgress("3",response.getStatusMessage());
                }else{
                    // Any other status shows the generic system error.
                    publishProgress("2", mContext.getString(R.string.systemErrorMessage));
                }
            } catch (NoNetworkConnException e) {
                Log.i(TAG,e.getMessage(),e);
                // No network is reported as a plain alert.
                publishProgress("2", mContext.getString(R.string.noNetworkConnection));
            } catch (NotAuthorizedException e) {
                Log.i(TAG,e.getMessage(),e);
                // The not-authorized message comes from ACHelper and is rendered as HTML.
                publishProgress("3",new ACHelper().getNotAuthorizedMsg(e,mContext));
            } catch (ServerSystemException | JSONException | ParseException e) {
                // Server errors, malformed JSON and bad timestamps all lead to the same alert.
                Log.i(TAG,e.getMessage(),e);
                //Show System Error Message
                publishProgress("2", mContext.getString(R.string.systemErrorMessage));
            }

            // The result is unused; onPostExecute does nothing, so every outcome reaches the UI
            // only through publishProgress.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is one of the codes sent by doInBackground; a number with no case changes
            // nothing.
            switch(Integer.parseInt(values[0])){
                // Errors leave content_layout hidden from onPreExecute, so only the alert is
                // shown.
                case 2:
                    progress_indicator.setVisibility(View.GONE);

                    new AcNotification().showAlert(false, values[1], mContext);
                    break;

                case 3:
                    progress_indicator.setVisibility(View.GONE);

                    // fromHtml renders tags in the message before the alert shows it.
                    new AcNotification().showAlert(true, Html.fromHtml(values[1]), mContext);
                    break;

                case 4:
                    //Show Swipes List With New Data
                    PatrolStoSwipesAdapter swipes_list_adapter=new PatrolStoSwipesAdapter(mSwipesList, mContext);
                    // Drops rows left by the previous adapter before the new one is set.
                    swipes_list_view.removeAllViewsInLayout();
                    swipes_list_view.setAdapter(swipes_list_adapter);

                    progress_indicator.setVisibility(View.GONE);
                    content_layout.setVisibility(View.VISIBLE);

                    swipes_list_view.setVisibility(View.VISIBLE);
                    no_swipes_layout.setVisibility(View.GONE);
                    break;

                case 5:
                    // Empty result: content shows with the empty view in place of the list.
                    progress_indicator.setVisibility(View.GONE);
                    content_layout.setVisibility(View.VISIBLE);
                    swipes_list_view.setVisibility(View.GONE);
                    no_swipes_layout.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Display-ready record for one swipe; swipe_timestamp already holds the formatted text. As a
     * non-static inner class, each instance keeps a reference to the fragment.
     */
    public class StopSwipe{
        String stop_name,stop_area,swipe_timestamp,stop_guid;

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

    /**
     * Binds StopSwipe rows to the list; it holds the list object it is given, not a copy, so count
     * and rows follow that list.
     */
    public class PatrolStoSwipesAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ArrayList<StopSwipe> swipes_list;
        Activity activity;

        public PatrolStoSwipesAdapter(ArrayList<StopSwipe> objVisMobAppMH_ArrayList,
                                            Activity activity) {

            this.swipes_list = objVisMobAppMH_ArrayList;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return swipes_list.size();
        }

        @Override
        public StopSwipe getItem(int location) {
            return swipes_list.get(location);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; rows have no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is made once, from the fragment's mContext rather than the activity
            // passed in.
            if (inflater == null)
                inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            SwipeHolder holder;
            // A new row is inflated and its text views cached in a SwipeHolder tag; a recycled row
            // reuses that tag, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.stop_swipes_row_layout, parent,
                        false);

                //Set Views
                holder=new SwipeHolder();
                holder.stop_name_view=(TextView)convertView.findViewById(
                        R.id.stop_name_txt
                );
                holder.stop_area_view=(TextView)convertView.findViewById(
                        R.id.stop_area_txt
                );
                holder.swipe_time_view=(TextView)convertView.findViewById(
                        R.id.swipe_in_date_label
                );

                convertView.setTag(holder);
            }else{
                holder=(SwipeHolder) convertView.getTag();
            }

            // Rebinds every field, since a recycled row still shows the previous swipe.
            StopSwipe swipe=swipes_list.get(position);
            holder.stop_name_view.setText(swipe.getStop_name());
            holder.stop_area_view.setText(swipe.getStop_area());
            holder.swipe_time_view.setText(swipe.getSwipe_timestamp());

            return convertView;
        }

        class SwipeHolder {
            TextView stop_name_view,stop_area_view, swipe_time_view;
        }
    }
}
