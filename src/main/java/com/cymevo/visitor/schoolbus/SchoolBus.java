/*
 * Lists the school buses stored on the device and lets the user search them and, when the
 * community config allows, add a new one. onCreate builds the views and the adapter, then starts
 * FetchSchoolBusList. That task reads the bus rows into a private list on a background thread. It
 * then hands a status code to the UI thread, which copies the rows into the one busList shared
 * with the adapter. The task runs again in onRestart, so the list is reloaded when the user comes
 * back from another screen such as AddSchoolBus.
 */
package com.cymevo.visitor.schoolbus;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class SchoolBus extends AppCompatActivity {


    private Activity context;
    public static final String TAG = "SchoolBus";
    private RecyclerView recyclerView;
    private List<SchoolBusListModel> busList;
    AppResponseBean response;
    private ProgressBar progress;

    SchoolBusListAdapter busListAdapter;
    private ImageView emptyBusImage;
    private TextView emptyBusText;

    private FloatingActionButton mAddnewSchoolBus;
    /**
     * Set in initViewMember before the adapter is built, because the adapter only receives this
     * value through its constructor.
     */
    boolean is_schBus_onboard_enable = false;
    RelativeLayout no_bus_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_bus_layout);
        context = SchoolBus.this;
        // Init all member var here
        initViewMember();
        // Must come after initViewMember: onPreExecute calls showProgress, which uses the progress
        // field, and onProgressUpdate uses busListAdapter and the empty-state views.
        new FetchSchoolBusList().execute();

        mAddnewSchoolBus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String action = "AddSchoolBusBtn";
                SaveFirebaseAnalytics.setUserAction("SchoolBus", action, context);
                Intent intent = new Intent(SchoolBus.this, AddSchoolBus.class);
                startActivity(intent);
            }
        });
    }

    private void initViewMember() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.school_bus_title));

        mAddnewSchoolBus = findViewById(R.id.add_new_school_bus);
        // comm_id comes from the "Login" preferences and is null when no value was stored; that
        // null is still passed to the config lookup.
        SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);

        TreeMap<String, String> configMap = ACVisitorConfigDataSource.
                getInstanceDataSource(getApplicationContext()).getVisitorsConfig(prefs.getString("comm_id", null));

        //models for configmap key to restrict features
        if (configMap.get("schoolbus_onboarding_enabled") != null && configMap.get("schoolbus_onboarding_enabled").equals("1")) {
            mAddnewSchoolBus.setVisibility(View.VISIBLE);
            is_schBus_onboard_enable = true;
        }

        progress = findViewById(R.id.progress);
        emptyBusImage = findViewById(R.id.no_school_bus_yet);
        emptyBusText = findViewById(R.id.no_school_bus_yet_label);
        no_bus_view = findViewById(R.id.no_bus_view);

        recyclerView = findViewById(R.id.bus_list_recycler);
        // This one list instance is given to the adapter; each fetch clears and refills it instead
        // of building a new list.
        busList = new ArrayList<>();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        busListAdapter = new SchoolBusListAdapter(busList, context, is_schBus_onboard_enable);
        recyclerView.setAdapter(busListAdapter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs when the stopped activity comes back to the front, for example after
        // AddSchoolBus finishes, so the list is reloaded here; onCreate has already done the first
        // load.
        new FetchSchoolBusList().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.exp_visitor_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.btn_search_exp_vis).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change to the query text filters the adapter at once, including an empty
                // query.
                busListAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return true;
    }

    /**
     * Loads every bus row off the UI thread. Code "1" means rows were found and "0" means there
     * were none; both are sent through publishProgress.
     */
    private class FetchSchoolBusList extends AsyncTask<String, String, String> {
        private List<SchoolBusListModel> temp_busList;
        String exceptionMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new temp list is made on each run, so rows from an earlier run are not added
            // twice.
            temp_busList = new ArrayList<>();
            showProgress();
        }

        @Override
        protected String doInBackground(String... args) {
            ACSchoolBusDataSource schoolBusDataSource = ACSchoolBusDataSource.getInstanceDataSource(SchoolBus.this.context);
            Cursor cursor = schoolBusDataSource.getSchoolBuses();
            // A null cursor and a cursor with zero rows are both treated as "no buses".
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    SchoolBusListModel busListModel = new SchoolBusListModel();
                    busListModel.setSchool_bus_id(cursor.getString(cursor.getColumnIndex("school_bus_id")));
                    busListModel.setSchool_name(cursor.getString(cursor.getColumnIndex("school_name")));
                    busListModel.setRoute_number(cursor.getString(cursor.getColumnIndex("route_number")));
                    busListModel.setDriver_name(cursor.getString(cursor.getColumnIndex("driver_name")));
                    busListModel.setContact_number(cursor.getString(cursor.getColumnIndex("contact_number")));
                    busListModel.setProfile_image(cursor.getString(cursor.getColumnIndex("school_bus_img_url")));
                    temp_busList.add(busListModel);
                    cursor.moveToNext();
                }
                // By this point all rows are in temp_busList; only after that does the UI thread
                // copy them across.
                publishProgress("1");
            } else {
                publishProgress("0");
            }
            // The cursor is closed on both paths once the rows have been read.
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... result) {
            super.onProgressUpdate(result);
            // The status codes are "0" and "1" as strings, parsed back to ints. For example, three
            // rows mean code "1": busList is cleared, then filled with those 3 models, and the
            // empty image and text are hidden.
            switch (Integer.parseInt(result[0])) {
                case 0:
                    // Empty result: the shared list is cleared so buses from an earlier load
                    // disappear, and the empty-state views are shown.
                    busList.clear();
                    busListAdapter.busList = busList;
                    busListAdapter.notifyDataSetChanged();
                    no_bus_view.setVisibility(View.VISIBLE);
                    hideProgress();
                    emptyBusImage.setVisibility(View.VISIBLE);
                    emptyBusText.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    busList.clear();
                    busList.addAll(temp_busList);
                    busListAdapter.busList = busList;
                    busListAdapter.notifyDataSetChanged();
                    emptyBusImage.setVisibility(View.GONE);
                    emptyBusText.setVisibility(View.GONE);
                    break;

                case 2:
                    AcNotification acNotification = new AcNotification();
                    String selectHtml2 = String.valueOf(Html.fromHtml(String.valueOf(result[1])));
                    acNotification.showAlert(true, selectHtml2,SchoolBus.this);
                    break;
            }

        }


        /**
         * Runs after doInBackground returns on both paths, so the spinner is hidden even in the
         * "1" case, which does not hide it itself.
         */
        @Override
        protected void onPostExecute(String args) {
            super.onPostExecute(args);
            hideProgress();
        }

    }

    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        // The guard allows this to be called before initViewMember has set progress.
        if (progress != null)
            progress.setVisibility(View.GONE);
    }

}
