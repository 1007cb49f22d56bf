/*
 * Loads the visitors for one PIN in a background task, then hands the rows to a filterable
 * RecyclerView adapter that the toolbar search box drives. visitorList holds the loaded rows and
 * is what every filter runs against, while the adapter's own list is replaced by each filter
 * result. Search queries are ignored until the adapter exists, and the search item is made visible
 * only when rows are found and the menu has already been created.
 */
package com.cymevo.visitor.directory;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.R;
import com.cymevo.visitor.core.ACVisitorDataSource;

import java.util.ArrayList;

/**
 * Lists the visitors whose passes were approved or rejected with one security PIN (extra
 * "ref_pin"), newest first, with a search box that filters them by name.
 */
public class VisitorsByPinList extends AppCompatActivity {

    RecyclerView visitor_list_view;
    /**
     * This holds the loaded {name, date time} pairs. It is assigned only in doInBackground, and
     * the filter reads it but does not change it.
     */
    ArrayList<String[]> visitorList;
    Context mContext;
    ProgressBar progress;
    TextView no_records_label;
    String ref_pin;
    /**
     * This stays null until rows are loaded, and the search listener checks for that.
     */
    VisitorAdapter mVisitorAdapter;
    /**
     * This stays null until onCreateOptionsMenu runs, which may happen before or after the rows
     * are loaded.
     */
    MenuItem search_menu_item;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_pin_list_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progress = (ProgressBar) findViewById(R.id.progress);
        no_records_label = (TextView) findViewById(R.id.no_records_label);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.bus_visitors_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        ref_pin = getIntent().getStringExtra("ref_pin");
        mContext = this;
        visitor_list_view = (RecyclerView) findViewById(R.id.pins_list);
        visitor_list_view.setLayoutManager(new LinearLayoutManager(mContext));
        // The task starts after the views are found, because its callbacks show and hide them.
        new GetVisitors().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.exp_visitor_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        search_menu_item = menu.findItem(R.id.btn_search_exp_vis);
        SearchView searchView = (SearchView) search_menu_item.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves the submit to the SearchView's default handling; the list
                // is filtered as the text changes instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Nothing is filtered until the rows have been loaded.
                if (mVisitorAdapter != null) {
                    mVisitorAdapter.getFilter().filter(s);
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Reads the visitors off the main thread. "0" shows the no-records label, "1" the list.
     */
    private class GetVisitors extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            visitorList = new ArrayList<String[]>();
            // Columns: 0 visitor_name, 1 visit_date_time.
            Cursor visitorCursor = ACVisitorDataSource.getInstanceDataSource(mContext).getVisitorsByPIN(ref_pin);
            if (visitorCursor != null) {
                // The loop reads from the cursor's current position without moving to the first
                // row, so the cursor must arrive already on its first row; the count check keeps
                // an empty cursor from being read.
                while (visitorCursor.getCount() > 0 && !visitorCursor.isAfterLast()) {
                    visitorList.add(new String[]{visitorCursor.getString(0), visitorCursor.getString(1)});
                    visitorCursor.moveToNext();
                }
                visitorCursor.close();
            }
            // publishProgress hands the marker to onProgressUpdate on the UI thread, where the
            // views may be changed.
            publishProgress(visitorList.size() == 0 ? "0" : "1");
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // When no rows are found, "0" shows the label, and the list and search item stay as
            // they were.
            if (values[0].equals("0")) {
                no_records_label.setVisibility(View.VISIBLE);
            } else {
                mVisitorAdapter = new VisitorAdapter(visitorList);
                visitor_list_view.setAdapter(mVisitorAdapter);
                // The menu may not be created yet, and in that case the item is not touched here.
                if (search_menu_item != null) {
                    search_menu_item.setVisible(true);
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // This runs after the progress update, because that update was posted first, so the
            // spinner is hidden once the list or the label is shown.
            progress.setVisibility(View.GONE);
        }
    }

    private class VisitorAdapter extends RecyclerView.Adapter<VisitorAdapter.MyViewHolder> implements Filterable {

        ArrayList<String[]> mVisitorList;
        Filter mFilter;

        public VisitorAdapter(ArrayList<String[]> mList) {
            // The adapter shows the list it is given; filtering swaps this reference, and the full
            // list stays in visitorList.
            mVisitorList = mList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_visitor_layout, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.name_txt.setText(mVisitorList.get(position)[0]);
            holder.visit_date_time_txt.setText(mVisitorList.get(position)[1]);
        }

        @Override
        public int getItemCount() {
            return mVisitorList.size();
        }

        @Override
        public Filter getFilter() {
            // One filter is reused, so a newer query supersedes a pending older one.
            if (mFilter == null) mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Case-insensitive match on the visitor name, always against the full list.
                    ArrayList<String[]> filtered = new ArrayList<String[]>();
                    // A null query counts as empty and matches every row with a name.
                    String search = constraint == null ? "" : constraint.toString().toUpperCase();
                    for (String[] visitor : visitorList) {
                        if (visitor[0] != null && visitor[0].toUpperCase().contains(search)) {
                            filtered.add(visitor);
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    // An empty query gives back the full list itself; otherwise the matches are
                    // returned, so "ab" keeps "XAB" and "aby" but not "ba".
                    filterResults.values = search.length() > 0 ? filtered : visitorList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // publishResults runs on the UI thread, so the list can be swapped and redrawn
                    // here.
                    mVisitorList = (ArrayList<String[]>) results.values;
                    notifyDataSetChanged();
                }
            };
            return mFilter;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView name_txt, visit_date_time_txt;

            public MyViewHolder(View view) {
                super(view);
                name_txt = (TextView) view.findViewById(R.id.name_txt);
                visit_date_time_txt = (TextView) view.findViewById(R.id.visit_date_time_txt);
            }
        }
    }
}
