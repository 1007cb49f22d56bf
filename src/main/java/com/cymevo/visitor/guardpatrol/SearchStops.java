/*
 * Loads the patrol stops from ACPatrolDataSource into mStopsList once in onCreate, sorts them by
 * name and hands that list to StopsAdapter, whose own list starts as the same object. Each change
 * of the search text runs the adapter's filter, which scans the full mStopsList and swaps the
 * adapter's list for a new list of matches, so mStopsList keeps every stop while the adapter shows
 * a subset. A tap reads the stop from the adapter's current list and passes its name, area and
 * guid to ViewStopSwipes as extras.
 */
package com.cymevo.visitor.guardpatrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Searches the locally stored patrol stops by name or area. Tapping a stop opens its swipes in
 * ViewStopSwipes.
 */
public class SearchStops extends AppCompatActivity {

    Activity mContext;
    ListView stops_list_view;
    RelativeLayout no_results_layout;
    /**
     * Full list read in onCreate; the filter always searches this one, not the adapter's narrowed
     * list, so deleting characters from the query brings stops back.
     */
    ArrayList<PatrolStop> mStopsList;
    StopsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_stops_layout);

        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.gp_search_stops_label);

        stops_list_view = (ListView) findViewById(R.id.stops_list);
        no_results_layout = (RelativeLayout) findViewById(R.id.no_results_layout);

        mStopsList = new ArrayList<>();
        ACPatrolDataSource dataSource = ACPatrolDataSource.getInstanceDataSource(mContext);
        // When the cursor is null or has no rows, the list stays empty and the empty view set
        // below shows no_results_layout instead.
        Cursor c = dataSource.getPatrolStops();
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Columns are read by name, so the query behind getPatrolStops must return
                // stop_name, stop_area and patrol_stop_guid.
                mStopsList.add(new PatrolStop(c.getString(c.getColumnIndex("stop_name")),
                        c.getString(c.getColumnIndex("stop_area")),
                        c.getString(c.getColumnIndex("patrol_stop_guid"))));
                c.moveToNext();
            }
        }
        if (c != null) c.close();

        Collections.sort(mStopsList, new Comparator<PatrolStop>() {
            @Override
            public int compare(PatrolStop lhs, PatrolStop rhs) {
                // String.compareTo orders by UTF-16 code and is case-sensitive: "Zone B" sorts
                // before "gate 1" because uppercase letters come first.
                return lhs.getPatrol_stop_point_name().compareTo(rhs.getPatrol_stop_point_name());
            }
        });

        adapter = new StopsAdapter(mStopsList);
        // Set before the adapter, so an empty list, at start or after a filter with no matches,
        // shows the no-results layout.
        stops_list_view.setEmptyView(no_results_layout);
        stops_list_view.setAdapter(adapter);

        stops_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the adapter, not mStopsList, because position counts rows of the
                // filtered list: with query "gate", position 0 is the first matching stop.
                PatrolStop stop = adapter.getItem(position);
                Intent view_swipes = new Intent(mContext, ViewStopSwipes.class);
                view_swipes.putExtra("stop_name", stop.getPatrol_stop_point_name());
                view_swipes.putExtra("stop_area", stop.getPatrol_stop_area_name());
                view_swipes.putExtra("stop_guid", stop.getStop_guid());
                startActivity(view_swipes);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_stops_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.btn_search_stops);
        // The cast fails unless search_stops_menu declares this item's action view as the androidx
        // SearchView.
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.gp_search_stops_label));
        // The screen is for searching, so the field opens ready for typing.
        searchItem.expandActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to SearchView's default handling; the list is
                // already filtered as each character is typed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filter runs performFiltering on a worker thread and publishResults on the main
                // thread, so the list updates shortly after the keystroke.
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled, closing this screen; other items return false
        // for default processing.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    public class StopsAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater inflater;
        /**
         * Starts as the same object as mStopsList and is replaced by each filter result, which is
         * always a new list.
         */
        ArrayList<PatrolStop> stops_list;
        Filter mFilter;

        public StopsAdapter(ArrayList<PatrolStop> stops_list) {
            this.stops_list = stops_list;
        }

        @Override
        public int getCount() {
            return stops_list.size();
        }

        @Override
        public PatrolStop getItem(int position) {
            return stops_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position in the current list, so the same stop can get another id after a filter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (inflater == null)
                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.guard_patrol_stop_layout, parent, false);
                // Rows only open the stop's swipes here; editing stays on the stops tab.
                ((ImageView) convertView.findViewById(R.id.edit_patrol_point)).setVisibility(View.GONE);
            }

            // Recycled rows keep the edit icon hidden at inflation, so only the two texts need
            // setting.
            PatrolStop stop = stops_list.get(position);
            ((TextView) convertView.findViewById(R.id.patrol_point_name_txt)).setText(stop.getPatrol_stop_point_name());
            ((TextView) convertView.findViewById(R.id.patrol_point_area_txt)).setText(stop.getPatrol_stop_area_name());
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // One filter is reused, so a newer query supersedes a pending older one.
            if (mFilter != null)
                return mFilter;
            return mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    ArrayList<PatrolStop> filterList = new ArrayList<>();
                    // Matches the query anywhere in the name or the area, ignoring case.
                    String query = constraint == null ? "" : constraint.toString().toUpperCase();
                    // A null or empty query becomes "", which every name contains, so all stops
                    // come back; "gate" becomes "GATE" and matches a stop named "Main Gate" or one
                    // in area "North Gate". A stop with a null area is tested on its name only.
                    for (PatrolStop stop : mStopsList) {
                        if (stop.getPatrol_stop_point_name().toUpperCase().contains(query)
                                || (stop.getPatrol_stop_area_name() != null && stop.getPatrol_stop_area_name().toUpperCase().contains(query))) {
                            filterList.add(stop);
                        }
                    }
                    filterResults.count = filterList.size();
                    filterResults.values = filterList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces only the adapter's list, leaving mStopsList whole, then redraws the
                    // rows.
                    stops_list = (ArrayList<PatrolStop>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
