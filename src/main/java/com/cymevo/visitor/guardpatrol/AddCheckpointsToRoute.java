/*
 * Lets the user pick which stored patrol stops belong on a route, then passes the picked stops on
 * to be ordered. onCreate reads the route's current stops from the launching intent. The first
 * onStart loads every stop from the local data source, then checks the route's stops and restores
 * their seq_num. The adapter writes each checkbox into the shared PatrolStop objects, and its
 * filter narrows the list by the search text. Pressing add sends the checked stops, sorted by
 * seq_num, to ArrangeCheckpoints, whose OK result is forwarded to this activity's caller.
 */
package com.cymevo.visitor.guardpatrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AddCheckpointsToRoute extends AppCompatActivity {
    ListView mPatrolCheckpointsListView;
    RelativeLayout no_results_layout,no_checkpoints_layout;
    /**
     * mCheckpointsList holds every stop from the database and is the list the adapter shows when
     * no search is active. sel_checkpoints is rebuilt on each add press. prev_checkpoints holds
     * the route's stops from the intent, or stays empty when the intent has no extras.
     */
    ArrayList<PatrolStop> mCheckpointsList,sel_checkpoints,prev_checkpoints;
    PatrolCheckPointsAdapter adapter;
    Activity mContext;
    AlertDialog confirmDelDialog;
    /**
     * Request code matched in onRequestPermissionsResult, so that a grant for this code goes on to
     * open AddEditPatrolStop.
     */
    private static final int PERMISSION_FINE_LOCATION_ADD_CHECKPOINT = 452;
    TextView action_add_stop_to_route;
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    public final int ARRANGE_CHECKPOINTS = 480,ADD_NEW_CHECKPOINT = 305;
    /**
     * True until the first onStart has loaded the stops. Later starts, such as coming back from a
     * child activity, then keep the user's checks instead of reloading them.
     */
    boolean is_initial_data_load = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_checkpoints_to_route);

        // This activity serves both as the Context and as the Activity that the permission calls
        // and dialogs need.
        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.add_checkpoints_label);

        mPatrolCheckpointsListView = (ListView) findViewById(R.id.gp_checkpoints_list);
        no_checkpoints_layout = (RelativeLayout) findViewById(R.id.no_checkpoints_layout);
        no_results_layout = (RelativeLayout) findViewById(R.id.no_results_layout);
        action_add_stop_to_route = (TextView) findViewById(R.id.action_add_stop_to_route);

        mCheckpointsList = new ArrayList<>();
        sel_checkpoints = new ArrayList<>();
        prev_checkpoints = new ArrayList<>();

        // Get the checkpoints already on the route, if any
        Intent prev_intent = getIntent();
        Bundle bundle = prev_intent.getExtras();
        if (bundle != null){
            // The cast is unchecked, so the extra must be an ArrayList of PatrolStop.
            prev_checkpoints =  (ArrayList<PatrolStop>) bundle.getSerializable("prev_checkpoints");
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_checkpoints_menu, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView =
                (SearchView) menu.findItem(R.id.btn_search_checkpoints).getActionView();


        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Opening the search box runs an empty filter, which gives the adapter the full
        // mCheckpointsList again.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null){
                    adapter.getFilter().filter("");
                }
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets SearchView do its default clear and collapse on close.
                return false;
            }
        });
        // Each text change refilters the list. Returning false from both callbacks keeps the
        // default handling, so submitting does nothing extra here.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) adapter.getFilter().filter(newText);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        int itemid = item.getItemId();
        // Up finishes at once, while the cancel action asks first. Neither path calls setResult,
        // so the caller receives RESULT_CANCELED.
        switch (itemid) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.cancel_action:
                confirmDiscard();// Discard your changes
                return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The reload and check restore run only once; later starts reuse mCheckpointsList as it
        // is.
        if (is_initial_data_load){
            getCheckpointsfromDB();
            is_initial_data_load = false;

            // Only on the first start are the stops already on the route checked and given their
            // old seq_num back, so a stop unchecked before leaving stays unchecked.
            for (PatrolStop stop : prev_checkpoints){
                // mark stops already on the route as selected
                if (mCheckpointsList.contains(stop)){
                    // The match relies on PatrolStop.equals, since the intent's objects are
                    // deserialized copies, not the loaded ones. A route stop that is no longer in
                    // the database is skipped.
                    PatrolStop tmp = mCheckpointsList.get(mCheckpointsList.indexOf(stop));
                    tmp.setIs_selected(true);
                    tmp.setSeq_num(stop.getSeq_num());
                }
            }
        }

        // A new adapter is built on every start over the same mCheckpointsList, so any earlier
        // search narrowing is dropped and the full list is shown.
        adapter = new PatrolCheckPointsAdapter( mCheckpointsList, mContext);
        mPatrolCheckpointsListView.setEmptyView(no_results_layout);
        mPatrolCheckpointsListView.setAdapter(adapter);
        // addFooter checks the footer count first, so repeated starts add the footer once.
        addFooter();

        action_add_stop_to_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is rebuilt from the check flags on every press, so stops unchecked
                // since the last press drop out.
                sel_checkpoints.clear();
                // get all selected checkpoints
                for (PatrolStop stop : mCheckpointsList){
                    if (stop.getIs_selected())
                        sel_checkpoints.add(stop);
                }

                // With nothing checked, the press does nothing.
                if (sel_checkpoints.size() > 0) {
                    //sort the selected checkpoints by seq_num
                    Collections.sort(sel_checkpoints, new Comparator<PatrolStop>() {
                        @Override
                        public int compare(PatrolStop p1, PatrolStop p2) {
                            // Route stops kept their old seq_num, and newly checked stops carry
                            // 500 from the load. Collections.sort is stable, so seq_num 2, 500, 1,
                            // 500 in list order sorts to 1, 2, then both 500 stops in their
                            // alphabetical order.
                            return Integer.valueOf(p1.getSeq_num()).compareTo(p2.getSeq_num());
                        }
                    });
                    Intent arrange_checkpoints = new Intent(mContext, ArrangeCheckpoints.class);
                    // The whole selection travels as a Serializable extra, and ArrangeCheckpoints'
                    // result comes back to onActivityResult.
                    arrange_checkpoints.putExtra("sel_checkpoints", sel_checkpoints);
                    startActivityForResult(arrange_checkpoints, ARRANGE_CHECKPOINTS);
                }
            }
        });
    }

    /** Display checkpoints from database**/
    public class PatrolCheckPointsAdapter extends BaseAdapter implements Filterable {

        /**
         * Fetched on the first getView call and kept for later rows.
         */
        private LayoutInflater inflater;
        Activity activity;
        /**
         * Points either at mCheckpointsList itself or at a filtered list set by publishResults.
         * Both hold the same PatrolStop objects, so a check made on a filtered row is also seen in
         * mCheckpointsList.
         */
        public ArrayList<PatrolStop> checkpoints_list;
        CustomFilter mFilter;


        /**
         * The activity is stored, but getView uses the outer mContext and the outer resources.
         */
        public PatrolCheckPointsAdapter(ArrayList<PatrolStop> checkpoints, Activity activity) {
            this.checkpoints_list = checkpoints;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return checkpoints_list.size();
        }

        @Override
        public PatrolStop getItem(int position) {
            return checkpoints_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions in the current list, so they change whenever the filter
            // changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final StopHolder holder;
            if (inflater == null)
                inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows are recycled. A new row gets a StopHolder in its tag, so later binds skip the
            // findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.add_checkpoints_to_route_row, parent, false);
                holder = new StopHolder();

                holder.stop_name_view = (TextView) convertView.findViewById(R.id.patrol_point_name_txt);
                holder.stop_area_view = (TextView) convertView.findViewById(R.id.patrol_point_area_txt);
                holder.stop_check = (CheckBox) convertView.findViewById(R.id.patrol_select);

                convertView.setTag(holder);
            }
            else
                holder = (StopHolder) convertView.getTag();

            PatrolStop stop = checkpoints_list.get(position);
            holder.stop_name_view.setText(stop.getPatrol_stop_point_name());
            holder.stop_area_view.setText(stop.getPatrol_stop_area_name());
            // The position tag is set before setChecked. A listener still attached from an earlier
            // bind of this recycled view then writes to the current stop, and only the value it
            // already holds.
            holder.stop_check.setTag(position);
            holder.stop_check.setChecked(stop.getIs_selected());
            // Checked stops are drawn bold in the primary font colour and unchecked ones normal in
            // the secondary colour. The listener below repeats this styling when the box is
            // toggled.
            if (stop.getIs_selected()){
                holder.stop_name_view.setTextColor(getResources().getColor(R.color.font_primary));
                holder.stop_name_view.setTypeface(null, Typeface.BOLD);
            } else {
                holder.stop_name_view.setTextColor(getResources().getColor(R.color.font_secondary));
                holder.stop_name_view.setTypeface(null, Typeface.NORMAL);
            }
            holder.stop_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // The position is read from the tag rather than captured, so it matches
                    // whatever row the view holds now.
                    int getPosition = (Integer) button.getTag();
                    // Writing into the PatrolStop makes the check survive scrolling, and it is
                    // what the add button and onActivityResult read back.
                    checkpoints_list.get(getPosition).setIs_selected(button.isChecked());
                    if (button.isChecked()){
                        holder.stop_name_view.setTextColor(getResources().getColor(R.color.font_primary));
                        holder.stop_name_view.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder.stop_name_view.setTextColor(getResources().getColor(R.color.font_secondary));
                        holder.stop_name_view.setTypeface(null, Typeface.NORMAL);
                    }
                }
            });

            return convertView;
        }

        class StopHolder {
            TextView stop_name_view,stop_area_view;
            CheckBox stop_check;
        }

        @Override
        public Filter getFilter() {
            // One filter is reused, so a newer query supersedes a pending older one.
            if (mFilter == null)
                mFilter = new CustomFilter();
            return mFilter;
        }

        /**Filtering stops based on search query**/
        class CustomFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Matching upper-cases both sides and looks only at the point name, not the area.
                // For example, the query "gate" becomes "GATE" and matches "Main Gate".
                if (constraint != null && constraint.length() > 0) {
                    constraint = constraint.toString().toUpperCase();
                    ArrayList<PatrolStop> filterList = new ArrayList<>();
                    // performFiltering runs on the Filter's worker thread and reads
                    // mCheckpointsList directly.
                    for (int i=0; i<mCheckpointsList.size();i++){
                        if (mCheckpointsList.get(i).getPatrol_stop_point_name().toUpperCase().contains(constraint)){
                            filterList.add(mCheckpointsList.get(i));
                        }
                    }
                    filterResults.count = filterList.size();
                    filterResults.values = filterList;
                }
                else {
                    // A null or empty query returns mCheckpointsList itself rather than a copy,
                    // which puts the adapter back on the shared list.
                    filterResults.count = mCheckpointsList.size();
                    filterResults.values = mCheckpointsList;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swapping the adapter's list reference and then notifying is what redraws the
                // rows.
                checkpoints_list = (ArrayList<PatrolStop>) results.values;
                notifyDataSetChanged();
                // The no-results layout is toggled by hand here, as well as through setEmptyView.
                if (checkpoints_list.size() == 0){
                    mPatrolCheckpointsListView.setVisibility(View.GONE);
                    no_results_layout.setVisibility(View.VISIBLE);
                } else {
                    mPatrolCheckpointsListView.setVisibility(View.VISIBLE);
                    no_results_layout.setVisibility(View.GONE);
                }
            }
        }
    }

    public void addFooter() {

        // onStart calls this on every start, and the footer count check keeps it from stacking
        // duplicate footers.
        if (mPatrolCheckpointsListView != null && mPatrolCheckpointsListView.getFooterViewsCount() == 0) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerlayout = inflater.inflate(R.layout.add_cp_to_route_footer_view, null);
            TextView add_new_checkpoint = (TextView)footerlayout.findViewById(R.id.add_new_checkpoint);
            add_new_checkpoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Location permission and GPS must both be on before a new stop can be
                    // created. Otherwise the first missing one is dealt with, permission before
                    // GPS.
                    if (ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, mContext) &&
                            isLocationEnabled() ){

                        Intent addEditStop = new Intent(mContext, AddEditPatrolStop.class);
                        // is_edit false opens AddEditPatrolStop for a new stop, and its OK result
                        // triggers a reload in onActivityResult.
                        addEditStop.putExtra("is_edit", false);
                        startActivityForResult(addEditStop, ADD_NEW_CHECKPOINT);

                    } else {
                        if (!ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, mContext)){
                            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_FINE_LOCATION_ADD_CHECKPOINT);
                        } else if (!isLocationEnabled()) {
                            showGPSAlert();
                        }
                    }
                }
            });
            mPatrolCheckpointsListView.addFooterView(footerlayout);
        }
    }

    /**
     * Only the GPS provider counts; network-based location being on does not make this true.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode == PERMISSION_FINE_LOCATION_ADD_CHECKPOINT){
            // An empty grantResults array, as when the request is interrupted, is handled like a
            // denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // A grant resumes the same flow as the footer click: it creates the stop if GPS is
                // on, and otherwise prompts for GPS.
                if (isLocationEnabled()){
                    Intent addEditStop = new Intent(mContext, AddEditPatrolStop.class);
                    addEditStop.putExtra("is_edit", false);
                    startActivityForResult(addEditStop, ADD_NEW_CHECKPOINT);
                } else {
                    showGPSAlert();
                }

            } else {
                //shows Settings popup
                if (!ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.ACCESS_FINE_LOCATION)){

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.permission_neccessary_label));
                    builder.setMessage(getString(R.string.never_ask_again_msg_loaction_permission));
                    builder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package URI points the settings screen at this app.
                            Uri uri = Uri.fromParts("package",
                                    mContext.getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK from ArrangeCheckpoints copies its extras into a new intent, returns them to this
        // activity's caller and closes. A cancel leaves the user here with the checks intact.
        if (requestCode == ARRANGE_CHECKPOINTS && resultCode == RESULT_OK){
            //send the arranged checkpoints back to the caller
            Intent result_intent = new Intent();
            result_intent.putExtras(data);
            setResult(RESULT_OK,result_intent);
            finish();
        } else if (requestCode == ADD_NEW_CHECKPOINT && resultCode == RESULT_OK){
            // The reload builds new objects, so each stop listed before gets its check and
            // seq_num back from its old object.
            ArrayList<PatrolStop> shown_checkpoints = new ArrayList<>(mCheckpointsList);
            // The reload refills mCheckpointsList in place, which is why the old objects were
            // copied out first.
            getCheckpointsfromDB();
            // The newly added stop has no old copy, so it shows unchecked with seq_num 500.
            for (PatrolStop stop : shown_checkpoints){
                // keep the checks made before adding the stop
                if (mCheckpointsList.contains(stop)){
                    PatrolStop tmp = mCheckpointsList.get(mCheckpointsList.indexOf(stop));
                    tmp.setIs_selected(stop.getIs_selected());
                    tmp.setSeq_num(stop.getSeq_num());
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**Prompt to confirm leaving the add checkpoint activity**/
    private void confirmDiscard(){
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses the delete confirmation layout, relabelling its title, message and both buttons
        // for a discard prompt.
        View view = inflater.inflate(R.layout.confirm_stop_delete_dialog, null);
        TextView cancel_btn = (TextView)view.findViewById(R.id.cancel_dialog);
        TextView delete_btn = (TextView)view.findViewById(R.id.delete_dialog);

        TextView desc = (TextView) view.findViewById(R.id.desc_txt);
        TextView title = (TextView) view.findViewById(R.id.title_txt);

        title.setText(R.string.confirm_discard_title);
        desc.setText(R.string.route_discard_msg);

        cancel_btn.setText(R.string.no_go_back_label);
        delete_btn.setText(R.string.discard_label);

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmDelDialog is assigned at the end of this method, before either button can
                // be clicked.
                confirmDelDialog.cancel();
            }
        });

        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discarding closes the dialog and then finishes without setResult, so the caller
                // gets RESULT_CANCELED.
                confirmDelDialog.cancel();
                finish();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        confirmDelDialog = builder.create();
        // No dialog is shown while the activity is already finishing.
        if (!mContext.isFinishing()) confirmDelDialog.show();
    }

    /**Get all the stops from the database**/
    public void getCheckpointsfromDB() {
        ACPatrolDataSource dataSource = ACPatrolDataSource.getInstanceDataSource(mContext);

        Cursor cursorCheckpoints = dataSource.getPatrolStops();
        // The list is cleared only when rows exist. A null or empty cursor leaves mCheckpointsList
        // as it was and shows the no-checkpoints layout instead of the list.
        if (cursorCheckpoints != null && cursorCheckpoints.getCount() > 0) {
            mCheckpointsList.clear();
            mPatrolCheckpointsListView.setVisibility(View.VISIBLE);
            no_checkpoints_layout.setVisibility(View.GONE);

            cursorCheckpoints.moveToFirst();
            while (!cursorCheckpoints.isAfterLast()) {
                // Columns are looked up by name on each row. Each stop is built from its name,
                // area and guid, then given its coordinates and id.
                PatrolStop stop = new PatrolStop(cursorCheckpoints.getString(cursorCheckpoints.getColumnIndex("stop_name")),
                        cursorCheckpoints.getString(cursorCheckpoints.getColumnIndex("stop_area")),
                        cursorCheckpoints.getString(cursorCheckpoints.getColumnIndex("patrol_stop_guid")));
                stop.setLatitude(cursorCheckpoints.getString(cursorCheckpoints.getColumnIndex("stop_latitude")));
                stop.setLongitude(cursorCheckpoints.getString(cursorCheckpoints.getColumnIndex("stop_longitude")));
                stop.setStop_id(cursorCheckpoints.getString(cursorCheckpoints.getColumnIndex("stop_id")));
                // Every loaded stop starts at seq_num 500. onStart and onActivityResult overwrite
                // this for stops that already had a value, and other stops keep it.
                stop.setSeq_num(500);
                mCheckpointsList.add(stop);
                cursorCheckpoints.moveToNext();
            }
        } else {
            mPatrolCheckpointsListView.setVisibility(View.GONE);
            no_checkpoints_layout.setVisibility(View.VISIBLE);
        }
        // The cursor is closed in both branches once the rows are copied out.
        if (cursorCheckpoints != null) cursorCheckpoints.close();

        //Initially list in alphabetical order
        Collections.sort(mCheckpointsList, new Comparator<PatrolStop>() {
            @Override
            public int compare(PatrolStop lhs, PatrolStop rhs) {
                // String.compareTo is case-sensitive, so "Zone B" sorts before "annex" because
                // upper-case letters come first.
                return lhs.getPatrol_stop_point_name().compareTo(rhs.getPatrol_stop_point_name());
            }
        });
    }

    private void requestPermission(String permission, Integer requestId) {
        // The first request clears ACHelper's first-time flag for this permission. Either branch
        // then makes the same system request.
        if (ACHelper.isFirstTimeAskingPermission(mContext, permission)) {
            ACHelper.firstTimeAskingPermission(mContext, permission, false);
            ActivityCompat.requestPermissions(mContext, new String[] { permission }, requestId);
        } else {
            ActivityCompat.requestPermissions(mContext, new String[] { permission }, requestId);
        }
    }

    private void showGPSAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.enable_gps_label))
                .setMessage(getString(R.string.gps_enable_msg))
                .setPositiveButton(getString(R.string.gps_settings_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The positive button opens the system location settings; the negative
                        // button only closes the dialog.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.show();
    }

}
