/*
 * Shows tanker trips for a date range in a searchable list, loading them from the server when a
 * connection exists at start and from the local database otherwise. onCreate sets a seven-day
 * window ending today, wires the two read-only date fields to a picker, and starts one of two
 * AsyncTasks; each accepted date change reruns the same kind of task. Both tasks parse rows into
 * TankerTrip objects and sort them newest first off the UI thread, then copy them into
 * tanker_trips_list, which the adapter and its vendor-name filter read. The shared progress dialog
 * is shown in each task's onPreExecute and dismissed through hidedialog. The add buttons open the
 * creation screen only when tanker vendors and tank types exist locally.
 */
package com.cymevo.visitor.watertanker.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.CheckConnection;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankTypesDataSource;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankVendorsDataSource;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankerTripDataSource;
import com.cymevo.visitor.watertanker.models.TankerTrip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TankerTrips extends AppCompatActivity {
    public final String TAG = "TankerTrips";
    Context mContext;
    RelativeLayout no_tanker_trips_view;
    FloatingActionButton btn_add_tanker_trip,add_new_tanker_trip_inside;
    /**
     * Progress dialog shared by both list tasks. Each task's onPreExecute replaces it, so
     * hidedialog only reaches the most recently created one.
     */
    ProgressDialog dialog;
    /**
     * Last server reply, written from the background thread of OnlineTankerTripListTask.
     */
    AppResponseBean response;
    /**
     * target is "online" or "offline" and is fixed in onCreate. It picks which task reruns after a
     * date change and is passed on to the details screen. vstartdate and venddate hold the range
     * as yyyy-MM-dd strings for both the server and the local query.
     */
    String target, vstartdate, venddate;
    RecyclerView tankers_list_view;
    /**
     * Full, unfiltered trip list. The filter always reads from it, while the adapter may point at
     * a filtered copy.
     */
    ArrayList<TankerTrip> tanker_trips_list;
    TankerTripsAdapter adapter;
    /**
     * Alert shown when vendors or tank types are missing. It is kept in a field so that its button
     * listener can dismiss it.
     */
    AlertDialog Dialog;
    SimpleDateFormat dateFormat;
    View search_box;
    TextView dateRangeText;
    EditText from_date, to_date, desc_txt;
    /**
     * Calendars behind the two date fields. The picker opens on their date, and the checks in
     * onDateSet compare new picks against them.
     */
    Calendar start_date, end_date;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tanker_trips_layout);
        mContext=this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.tanker_trips_title));
        // Format for vstartdate and venddate. It is separate from the dd/MM/yyyy format shown in
        // the fields.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        search_box=findViewById(R.id.layout_search_box);
        dateRangeText=findViewById(R.id.date_range_text);
        from_date=findViewById(R.id.from_date);
        to_date=findViewById(R.id.to_date);
        tankers_list_view=findViewById(R.id.tankers_list_view);
        no_tanker_trips_view=findViewById(R.id.no_tanker_trips_view);
        btn_add_tanker_trip=findViewById(R.id.add_new_tanker_trip);
        add_new_tanker_trip_inside= findViewById(R.id.add_new_tanker_trip_inside);
        desc_txt=findViewById(R.id.desc_txt);
        tanker_trips_list=new ArrayList<>();
        // The adapter starts out holding the same list object, so filling tanker_trips_list later
        // appears after notifyDataSetChanged without handing the adapter a new list.
        adapter=new TankerTripsAdapter(tanker_trips_list);
        tankers_list_view.setAdapter(adapter);
        LinearLayoutManager layoutManager=new LinearLayoutManager(mContext);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        tankers_list_view.setLayoutManager(layoutManager);

        // Both add buttons get their own instance of the same listener, so they behave
        // identically.
        btn_add_tanker_trip.setOnClickListener(new CreateTankerTripListener());
        add_new_tanker_trip_inside.setOnClickListener(new CreateTankerTripListener());

        // Display format for the fields. The picker listener later builds the same dd/MM/yyyy
        // shape by hand.
        final SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        Calendar calendar = Calendar.getInstance();
        end_date= Calendar.getInstance();
        Date v_enddate = Calendar.getInstance().getTime();
        // The default window covers seven days including today: if today is the 10th, start
        // becomes the 4th. Both calendars keep the current time of day, which matters for the
        // before and after checks in the picker.
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        start_date=calendar;
        vstartdate=dateFormat.format(start_date.getTime());
        venddate=dateFormat.format(v_enddate);

        from_date.setText(myFormat.format(start_date.getTime()));
        to_date.setText(myFormat.format(v_enddate));

        // Removing the key listener keeps the field from taking typed input, so dates can only be
        // set through the picker.
        from_date.setKeyListener(null);
        from_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(from_date,start_date);
            }
        });

        to_date.setKeyListener(null);
        to_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(to_date,end_date);
            }
        });
        // The range label shows first. The search box stays hidden until the label is tapped or
        // the toolbar toggle is used.
        String inputText = String.format(getString(R.string.showing_date_range_from_to), from_date.getText().toString(), to_date.getText().toString());
        dateRangeText.setText(inputText);
        dateRangeText.setVisibility(View.VISIBLE);
        search_box.setVisibility(View.GONE);

        dateRangeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Firebase Analytics
                SaveFirebaseAnalytics.setUserAction(TAG,"DateRangeBtn",mContext);

                search_box.setVisibility(View.VISIBLE);
                dateRangeText.setVisibility(View.GONE);
            }
        });
        // Connection state is checked only here. target keeps that choice for the life of the
        // activity, so later reloads use the same source even if connectivity changes.
        CheckConnection cc = new CheckConnection();
        if (cc.isConnected(mContext)) {
            // The "start" argument is not read by either task's doInBackground. Later reloads pass
            // no argument and behave the same.
            new OnlineTankerTripListTask().execute("start");
            target="online";
        }
        else {
            new LocalTankerTripListTask().execute("start");
            target="offline";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Opens a picker on the date held by the given calendar. On a valid choice it replaces
     * start_date or end_date with a new calendar, updates the field text and the matching
     * yyyy-MM-dd string, and reloads the list. The field's id decides which bound is edited. An
     * invalid choice only shows a centered toast and leaves every value unchanged.
     */
    private void showDatePicker(final EditText dateField, Calendar myCalendar) {
        // get date, month and year from the given calendar
        final int year = myCalendar.get(Calendar.YEAR);
        final int month = myCalendar.get(Calendar.MONTH);
        int day = myCalendar.get(Calendar.DAY_OF_MONTH);
        // date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year_1, int monthOfYear, int dayOfMonth) {
                //This is the date picker listener that handles user input after he has picked a date
                String mDay, mMonth;
                // Zero-pads the day: 5 becomes "05", while 12 stays "12".
                if (dayOfMonth <= 9){
                    mDay = "0" + String.valueOf(dayOfMonth);
                }else {
                    mDay = String.valueOf(dayOfMonth);
                }
                // monthOfYear is zero-based, so 8 (September) is shown as "09" and 9 as "10".
                // Testing below 9 before adding one gives the correct padding.
                if(monthOfYear < 9){
                    mMonth = "0" + String.valueOf(monthOfYear+1);
                }else{
                    mMonth = String.valueOf(monthOfYear+1);
                }

                // A calendar built from getInstance keeps the current time of day, and only its
                // date fields are replaced.
                Calendar myCalendar = Calendar.getInstance();
                myCalendar.set(Calendar.YEAR, year_1); // set year
                myCalendar.set(Calendar.MONTH, monthOfYear); // set month
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth); // set day
                Calendar current = Calendar.getInstance();
                // Day-only format lets a start equal to the end date pass, even when the two
                // calendars differ in time of day and before() alone would fail.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
                if(dateField.getId()==R.id.from_date){
                    // A start date is accepted when it is before end_date or falls on the same
                    // calendar day.
                    if(myCalendar.before(end_date) || format.format(myCalendar.getTime()).equals(format.format(end_date.getTime()))){
                        start_date = myCalendar;
                        vstartdate=dateFormat.format(start_date.getTime());
                        dateField.setText(mDay+"/"+mMonth+"/"+year_1);
                        setDateRangeText();
                        // The reload uses the same source that onCreate chose, with the vstartdate
                        // value just set.
                        if(target.equals("online")){
                            new OnlineTankerTripListTask().execute();
                        }else{
                            new LocalTankerTripListTask().execute();
                        }
                    }else{
                        Toast toast = Toast.makeText(mContext,
                                mContext.getString(R.string.invalid_start_date_msg), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }else{
                    // An end date must be after start_date and not after the moment current was
                    // taken, so future days are refused.
                    if(myCalendar.after(start_date) && (myCalendar.before(current) || myCalendar.equals(current))){
                        end_date= myCalendar;
                        venddate=dateFormat.format(end_date.getTime());
                        dateField.setText(mDay+"/"+mMonth+"/"+year_1);
                        setDateRangeText();
                        // The reload reads venddate, which was updated just above.
                        if(target.equals("online")){
                            new OnlineTankerTripListTask().execute();
                        }else{
                            new LocalTankerTripListTask().execute();
                        }
                    }else{
                        Toast toast = Toast.makeText(mContext,
                                mContext.getString(R.string.invalid_end_date_msg), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        },year,month,day);
        datePickerDialog.show();
    }

    /**
     * Resets the header to the range label built from both field texts and hides the search box,
     * which is the state after each accepted date change.
     */
    public void setDateRangeText(){
        String inputText = String.format(getString(R.string.showing_date_range_from_to), from_date.getText().toString(), to_date.getText().toString());
        dateRangeText.setText(inputText);
        dateRangeText.setVisibility(View.VISIBLE);
        search_box.setVisibility(View.GONE);
    }

    /**
     * Inflates the menu and hooks up the SearchView. Each text change runs the adapter's
     * vendor-name filter, while submit only consumes the event.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tanker_trips_menu, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.search_action);
        SearchView searchView =
                (SearchView) menuItem.getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                //Firebase Analytics
                SaveFirebaseAnalytics.setUserAction(TAG,"TankerSearchBtn",mContext);
                // The filter runs on every keystroke, including a cleared query, which restores
                // the full list.
                if(adapter!=null) {
                    if (adapter.getFilter() != null) {
                        adapter.getFilter().filter(s);
                    }
                }
                return true;
            }
        });
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            // Respond to the action bar's Up/Home button
            case android.R.id.home:{
                // Up returns to HomeScreen with FLAG_ACTIVITY_CLEAR_TOP, which removes activities
                // above an existing HomeScreen instance from the back stack.
                startActivity(new Intent(this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
            // Toggles between the date search box and the range label. There is no return here, so
            // control reaches super.onOptionsItemSelected below.
            case R.id.selection_action:{
                if(search_box.getVisibility()==View.VISIBLE){
                    search_box.setVisibility(View.GONE);
                    dateRangeText.setVisibility(View.VISIBLE);
                }else{
                    search_box.setVisibility(View.VISIBLE);
                    dateRangeText.setVisibility(View.GONE);
                }

            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses the shared progress dialog only when it exists, is showing, and the activity is
     * not finishing. A second call does nothing, because isShowing is then false.
     */
    private void hidedialog(){
        Log.v("Dismiss","dismiss Dialog");
        if (dialog != null) {
            if (dialog.isShowing()&&!this.isFinishing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Allows trip creation only when the local database holds at least one tanker vendor and at
     * least one tank type. Otherwise it shows an alert whose OK button also closes this screen.
     */
    public class CreateTankerTripListener implements View.OnClickListener{
        @Override
        public void onClick(View view){

            //Firebase Analytics
            SaveFirebaseAnalytics.setUserAction(TAG,"AddTankerTripsBtn",mContext);

            ACTankVendorsDataSource ACTankVendors = ACTankVendorsDataSource.getInstanceDataSource(mContext);
            ACTankTypesDataSource ACTankTypes = ACTankTypesDataSource.getInstanceDataSource(mContext);
            Cursor c1 = ACTankVendors.getTankerVendors();
            Cursor c2 = ACTankTypes.getTankerTypes();
            // Counts are read before the cursors are closed, since a closed cursor can no longer
            // be queried.
            int count1 = c1.getCount();
            int count2 = c2.getCount();
            c1.close();
            c2.close();
            if (count1 != 0 && count2 != 0) {
                startActivity(new Intent(mContext, CreateTankerTrip.class));
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.alert_title_label);
                builder.setMessage(getString(R.string.no_vendors_msg));
                builder.setPositiveButton(R.string.ok_cap_label,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismisses the alert through the Dialog field set below, then
                                // finishes this activity.
                                Dialog.dismiss();
                                finish();
                            }
                        });
                Dialog = builder.create();
                Dialog.show();
            }
        }
    }

    /**
     * Shows mTripList, which is either tanker_trips_list itself or a filtered copy from
     * TankerTripsFilter. Tapping a row opens that trip's details.
     */
    public class TankerTripsAdapter extends RecyclerView.Adapter implements Filterable{
        private ArrayList<TankerTrip> mTripList;
        private TankerTripsFilter mFilter;

        public class TankerTripRow extends RecyclerView.ViewHolder{
            TextView tanker_vendor_name_txt, tanker_capacity_txt, volume_delivered, delivered_on;
            CardView layout_root;
            public TankerTripRow(View v){
                super(v);
                tanker_vendor_name_txt=v.findViewById(R.id.tanker_vendor_name);
                tanker_capacity_txt=v.findViewById(R.id.tanker_capacity);
                volume_delivered=v.findViewById(R.id.volume_delivered);
                delivered_on=v.findViewById(R.id.delivered_on);
                layout_root=v.findViewById(R.id.layout_root);
            }
        }

        public TankerTripsAdapter(ArrayList<TankerTrip> data){
            mTripList=data;
        }
        @Override
        public int getItemCount() {
            return mTripList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v=LayoutInflater.from(parent.getContext()).inflate(R.layout.tanker_trip_row,parent,false);
            return(new TankerTripRow(v));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final TankerTrip trip_obj=mTripList.get(position);
            TankerTripRow row=(TankerTripRow) viewHolder;
            row.tanker_vendor_name_txt.setText(trip_obj.getTanker_vendor_name());
            // Capacity and volume are stored strings with " ltrs" appended, so "5000" shows as
            // "5000 ltrs".
            row.tanker_capacity_txt.setText(trip_obj.getTanker_capacity()+ " ltrs");
            row.volume_delivered.setText(trip_obj.getVolume_delivered()+" ltrs");
            row.delivered_on.setText(trip_obj.getDelivered_on());
            // A new listener is attached on every bind and captures the row's current trip, so a
            // recycled row opens the trip it now shows.
            row.layout_root.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    //Firebase Analytics
                    SaveFirebaseAnalytics.setUserAction(TAG,"TankerRowBtn",mContext);

                    Intent i = new Intent(mContext, TankerTripDetails.class);
                    // guid identifies the trip. target passes along whether the list came from the
                    // server or the local database.
                    i.putExtra("guid", trip_obj.getGuid());
                    i.putExtra("target", target);
                    startActivity(i);
                }
            });
        }

        @Override
        public Filter getFilter() {
            // One filter is reused, so a newer query supersedes a pending older one. It always
            // filters the full tanker_trips_list, not the view currently shown.
            if (mFilter == null)
                mFilter = new TankerTripsFilter();
            return mFilter;
        }
        /**
         * Builds results on a worker thread and applies them on the UI thread in publishResults.
         */
        private class TankerTripsFilter extends Filter{
            @Override
            protected FilterResults performFiltering(CharSequence s) {
                FilterResults Result=new FilterResults();
                // A null or empty query returns the full list, the same object as
                // tanker_trips_list.
                if(s==null || s.length()==0){
                    Result.values=tanker_trips_list;
                    Result.count=tanker_trips_list.size();
                }else{
                    ArrayList<TankerTrip> FilteredArrList=new ArrayList<>();
                    for(TankerTrip s1:tanker_trips_list){
                        String data=s1.getTanker_vendor_name();
                        // Case-insensitive substring match on the vendor name, so a query of "sup"
                        // matches both "City Supply" and "SUPER TANKS".
                        if(data.toLowerCase().contains(s.toString().toLowerCase())){
                            FilteredArrList.add(s1);
                        }
                    }
                    Result.values=FilteredArrList;
                    Result.count=FilteredArrList.size();
                }
                return Result;
            }

            @Override
            protected void publishResults(CharSequence s, FilterResults filterResults) {
                // Replaces the adapter's list reference and then toggles the views, so a query
                // matching nothing shows the no-trips view instead of an empty list.
                mTripList=(ArrayList<TankerTrip>)filterResults.values;
                notifyDataSetChanged();
                if(mTripList.size()==0){
                    tankers_list_view.setVisibility(View.GONE);
                    no_tanker_trips_view.setVisibility(View.VISIBLE);
                }else{
                    tankers_list_view.setVisibility(View.VISIBLE);
                    no_tanker_trips_view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches trips for the current range from the server, turns each into a TankerTrip, and sorts
     * them newest first. It reports exactly one outcome through publishProgress: "0" with data,
     * "3" when the server list is empty, or "2" with an error message. A status other than 200
     * reports nothing.
     */
    protected class OnlineTankerTripListTask extends AsyncTask<String,String,String>{
        ArrayList<TankerTrip> temp_trips;
        String exceptionMessage;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // temp_trips is fresh for each run. It is filled in the background and copied into
            // tanker_trips_list only on the UI thread.
            temp_trips=new ArrayList<>();
            dialog = new ProgressDialog(mContext);
            dialog.setTitle("");
            dialog.setMessage(mContext.getString(R.string.online_tanker_trips_msg));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... voids) {
            ServerConnection conn=new ServerConnection("m_search_tanker_trips_url");
            // Both calendars are set in onCreate before any task starts, so both parameters are
            // sent in the flows shown here.
            if(start_date!=null){
                conn.addParams("start_date",vstartdate);
            }
            if(end_date!=null){
                conn.addParams("end_date",venddate);
            }
            try {
                response=conn.getResponse(mContext);
                // A status other than 200 publishes nothing, so the list keeps its earlier content
                // and onPostExecute only hides the dialog.
                if(response.getStatusCode()==200) {
                    JSONObject data = new JSONObject(response.getAppData());
                    JSONArray tankerTrips=data.getJSONArray("trips");
                    if(tankerTrips.length()==0){
                        publishProgress("3");
                    }else{
                        for(int i=0;i<tankerTrips.length();i++){
                            JSONObject obj=tankerTrips.getJSONObject(i);
                            String delvOn="-";
                            Date td=null;
                            // A null del_on shows as "-" and sorts last, as the oldest date.
                            if(!obj.isNull("del_on")) {
                                // Server times arrive as yyyy-MM-dd HH:mm:ss and are shown as
                                // dd/MM/yyyy, hh:mm a, so a time of 14:05:00 displays as 02:05 PM
                                // after the date.
                                td = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(obj.getString("del_on"));
                                delvOn = new SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale.US).format(td);
                            }
                            TankerTrip temp=new TankerTrip();
                            temp.setTanker_vendor_name(obj.getString("v_name"));
                            temp.setTanker_capacity(obj.getString("tank_cap"));
                            temp.setVolume_delivered(obj.getString("vol_del"));
                            temp.setDelivered_on(delvOn);
                            temp.setGuid(obj.getString("guid"));
                            temp.setTanker_delv_on(td!=null ? td : new Date(0));
                            temp_trips.add(temp);
                        }
                        // Comparing rhs to lhs reverses the natural Date order, so a trip from the
                        // 9th comes before one from the 8th.
                        Collections.sort(temp_trips, new Comparator<TankerTrip>() {
                            @Override
                            public int compare(TankerTrip lhs, TankerTrip rhs) {
                                return rhs.getTanker_delv_on().compareTo(lhs.getTanker_delv_on());
                            }
                        });
                        publishProgress("0");
                    }
                }
            } catch (NoNetworkConnException e) {
                // Each failure type maps to a localized message. All of them publish "2", so the
                // UI shows a long toast and leaves the previous list in place.
                Log.d(TAG,e.getMessage(),e);
                exceptionMessage=mContext.getString(R.string.noNetworkConnection);
                publishProgress("2");
            } catch (NotAuthorizedException ex) {
                Log.i(TAG,ex.getMessage(),ex);
                exceptionMessage=mContext.getString(R.string.notAuthorizedError);
                publishProgress("2");
            } catch (ServerSystemException e) {
                Log.d(TAG,e.getMessage(),e);
                exceptionMessage=mContext.getString(R.string.systemErrorMessage);
                publishProgress("2");
            } catch (JSONException e){
                Log.d(TAG, e.getMessage(), e);
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                publishProgress("2");
            } catch (ParseException e) {
                Log.d(TAG,e.getMessage(),e);
                exceptionMessage=mContext.getString(R.string.systemErrorMessage);
                publishProgress("2");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            super.onProgressUpdate(strings);
            // Runs on the UI thread. The code passed from doInBackground picks which views change.
            switch (Integer.parseInt(strings[0])) {
                case 0:
                    no_tanker_trips_view.setVisibility(View.GONE);
                    tanker_trips_list.clear();
                    tanker_trips_list.addAll(temp_trips);
                    // Points the adapter back at the full list, replacing any filtered copy from
                    // an earlier search. The dialog stays up until onPostExecute.
                    adapter.mTripList=tanker_trips_list;
                    tankers_list_view.setVisibility(View.VISIBLE);
                    btn_add_tanker_trip.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    hidedialog();
                    Toast t = Toast.makeText(mContext,
                            exceptionMessage, Toast.LENGTH_LONG);
                    t.show();
                    break;
                case 3:
                    hidedialog();
                    // Clears the full list, hides both the list and the add button, and shows the
                    // no-trips view. The adapter is not notified, because the list view is hidden.
                    tanker_trips_list.clear();
                    tankers_list_view.setVisibility(View.GONE);
                    no_tanker_trips_view.setVisibility(View.VISIBLE);
                    btn_add_tanker_trip.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs after every outcome, including the non-200 case that published nothing, so the
            // dialog never outlives the task.
            hidedialog();
        }
    }

    /**
     * Reads trips delivered within vstartdate to venddate from the local database. It uses the
     * same outcome codes, sorting and UI handling as OnlineTankerTripListTask.
     */
    protected class LocalTankerTripListTask extends AsyncTask<String,String,String>{
        ArrayList<TankerTrip> temp_trips;
        String exceptionMessage;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            temp_trips=new ArrayList<>();
            dialog = new ProgressDialog(mContext);
            dialog.setTitle("");
            dialog.setMessage(mContext.getString(R.string.local_tanker_trips_msg));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... str) {
            Cursor cursor = null;
            try {
                ACTankerTripDataSource acTrips = ACTankerTripDataSource.getInstanceDataSource(mContext);
                // The range strings are the same yyyy-MM-dd values that the online task sends.
                cursor = acTrips.getTankerTripsByDelvOn(vstartdate, venddate, null);
                if (cursor != null && cursor.getCount() > 0) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        // Each local row needs a delivered_on value in yyyy-MM-dd HH:mm:ss format.
                        // A value that cannot be parsed ends the whole load with the error toast,
                        // and no partial list is shown.
                        Date td = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(cursor.getString(cursor.getColumnIndex("delivered_on")));
                        String delvOn = new SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale.US).format(td);
                        TankerTrip temp = new TankerTrip();
                        temp.setTanker_vendor_name(cursor.getString(cursor.getColumnIndex("vendor_name")));
                        temp.setTanker_capacity(cursor.getString(cursor.getColumnIndex("tanker_capacity")));
                        temp.setVolume_delivered(cursor.getString(cursor.getColumnIndex("volume_delivered")));
                        temp.setDelivered_on(delvOn);
                        temp.setGuid(cursor.getString(cursor.getColumnIndex("guid")));
                        temp.setTanker_delv_on(td);
                        temp_trips.add(temp);
                    }
                    // Sorted newest first, in the same way as the server results.
                    Collections.sort(temp_trips, new Comparator<TankerTrip>() {
                        @Override
                        public int compare(TankerTrip lhs, TankerTrip rhs) {
                            return rhs.getTanker_delv_on().compareTo(lhs.getTanker_delv_on());
                        }
                    });
                    publishProgress("0");
                } else {
                    // No cursor or no rows leads to the empty state rather than an error.
                    publishProgress("3");
                }
                // On the success path the cursor is closed after publishing. The parse-failure
                // path closes it in the catch block.
                cursor.close();
            }catch (ParseException ex){
                cursor.close();
                Log.d(TAG,ex.getMessage(),ex);
                exceptionMessage=mContext.getString(R.string.systemErrorMessage);
                publishProgress("2");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            super.onProgressUpdate(strings);
            switch (Integer.parseInt(strings[0])) {
                case 0:
                    no_tanker_trips_view.setVisibility(View.GONE);
                    tanker_trips_list.clear();
                    tanker_trips_list.addAll(temp_trips);
                    // Restores the adapter to the full list, replacing any search result, before
                    // notifying it.
                    adapter.mTripList=tanker_trips_list;
                    tankers_list_view.setVisibility(View.VISIBLE);
                    btn_add_tanker_trip.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    hidedialog();
                    Toast t = Toast.makeText(mContext,
                            exceptionMessage, Toast.LENGTH_LONG);
                    t.show();
                    break;
                case 3:
                    hidedialog();
                    tanker_trips_list.clear();
                    tankers_list_view.setVisibility(View.GONE);
                    no_tanker_trips_view.setVisibility(View.VISIBLE);
                    btn_add_tanker_trip.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Hides the progress dialog after every local load, whatever its outcome.
            hidedialog();
        }
    }
}
