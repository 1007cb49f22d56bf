/*
 * Shows the expected visitors of one type in a searchable list. The type comes from the
 * "exp_vis_type" argument. On each start an AsyncTask reads the expected visitors from
 * ACVisitorDataSource on a background thread, keeps the rows whose type matches, and hands the
 * list to the main thread through publishProgress, where it becomes the fragment's list and gets a
 * new adapter. Typing in the toolbar search view drives the adapter's filter, which always
 * searches the fragment's full list, so clearing the query brings every row back. Each row's
 * delete icon starts a delete task for that visitor's exp_guid.
 */
package com.cymevo.visitor.core;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ExpVisFrag extends Fragment {

    private static final String TAG = "ExpVisFrag";
    Context mContext;
    ListView exp_vis_list_view;
    ProgressBar progress;
    ArrayList<ExpectedVisitor> expectedVisitors;
    ExpectedVisitorAdapter adapter;
    SearchView searchView;
    /**
     * The type the list shows; it stays null when the argument is missing, and then the load task
     * keeps no rows at all.
     */
    String exp_vis_type = null;
    TextView no_records_label;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One list is shared by the adapter and the filter. The task fills a new list and swaps
        // it in on the main thread.
        expectedVisitors = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null && args.containsKey("exp_vis_type")) {
            exp_vis_type = args.getString("exp_vis_type");
        }
        // Needed so that onCreateOptionsMenu is called and the search item appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exp_vis_catg_list, container, false);
        exp_vis_list_view = (ListView) view.findViewById(R.id.exp_vis_list);
        no_records_label = (TextView) view.findViewById(R.id.no_records_label);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Used by the data sources, the adapter and the system services; onAttach runs before
        // onCreate, so the task started in onStart can rely on it.
        mContext = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment reloads the list from the database; a
        // new task object is needed each time because an AsyncTask can run only once.
        new ExpectedVisitorsListTask().execute(new String[] {exp_vis_type});
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exp_visitor_menu, menu);
        SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.btn_search_exp_vis).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting does nothing extra; returning true stops the search view from
                // handling the submit itself.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke refilters; the adapter is null until the first load finishes, so
                // typing before then is ignored.
                if (adapter != null && adapter.getFilter() != null)
                    adapter.getFilter().filter(s);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Uses progress values as a status code: "0" when the cursor had rows and "3" when it was null
     * or empty. The views are updated in onProgressUpdate rather than in onPostExecute.
     */
    protected class ExpectedVisitorsListTask extends AsyncTask<String, String, String> {

        private final ArrayList<ExpectedVisitor> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            Cursor cursor = ACVisitorDataSource.getInstanceDataSource(mContext).getexpectedVisitors();
            // Each run fills its own list, so a reload on a later onStart does not append duplicates.
            final ArrayList<ExpectedVisitor> expectedVisitors = loaded;
            if (cursor != null && cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    // The cursor gives a unit id in ru_id; it is turned into a unit name here, and
                    // that name is what the row keeps in unit_id and shows.
                    String u_n = ACUnitsDataSource.getInstanceDataSource(mContext).getUnitNameById(
                            cursor.getString(cursor.getColumnIndex("ru_id"))
                            , true);
                    ExpectedVisitor expectedVisitor = new ExpectedVisitor();
                    expectedVisitor.setVisitor_name(cursor.getString(cursor.getColumnIndex("visitor_name")));
                    // A missing phone becomes " - ", so the filter's phone check never meets a
                    // null.
                    expectedVisitor.setVisitor_phone(cursor.isNull(cursor.getColumnIndex("visitor_phone")) ? " - " : cursor.getString(cursor.getColumnIndex("visitor_phone")));
                    expectedVisitor.setVisit_date(cursor.getString(cursor.getColumnIndex("visit_date")));
                    expectedVisitor.setTo_meet(cursor.getString(cursor.getColumnIndex("to_meet")));
                    expectedVisitor.setUnit_id(u_n);
                    expectedVisitor.setExp_guid(cursor.getString(cursor.getColumnIndex("exp_guid")));
                    // A missing type becomes "", so the checks below and the adapter can call
                    // equals on it.
                    expectedVisitor.setVisitor_type(cursor.isNull(cursor.getColumnIndex("visitor_type")) ? "" : cursor.getString(cursor.getColumnIndex("visitor_type")));
                    // The cursor moves on before the type check, so a row that is skipped still
                    // advances the loop.
                    cursor.moveToNext();
                    // An exact type match is kept, rows with an empty type count as guest, and
                    // service rows count as delivery. For example, with exp_vis_type "delivery",
                    // rows typed "delivery" and "service" are kept and a row typed "" is dropped.
                    if (expectedVisitor.getVisitor_type() != null && exp_vis_type != null && expectedVisitor.getVisitor_type().equals(exp_vis_type)) {
                        expectedVisitors.add(expectedVisitor);
                    } else if (exp_vis_type!=null && exp_vis_type.equals("guest") && expectedVisitor.getVisitor_type() != null && expectedVisitor.getVisitor_type().equals("")) {
                        expectedVisitors.add(expectedVisitor);
                    } else if (exp_vis_type!= null && exp_vis_type.equals("guest") && expectedVisitor.getVisitor_type() == null) {
                        expectedVisitors.add(expectedVisitor);
                    } else if (exp_vis_type!= null && exp_vis_type.equals("delivery") && expectedVisitor.getVisitor_type() != null && expectedVisitor.getVisitor_type().equals("service")) {
                        expectedVisitors.add(expectedVisitor);
                    }
                }
                // Sent whenever the cursor had rows, even if none matched the type; in that case
                // an empty list is shown and the no-records label stays hidden.
                publishProgress("0");
            } else {
                publishProgress("3");
            }
            // Closed only after the loop; a null cursor has already taken the "3" path above.
            if (cursor != null) cursor.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // "0": visitors loaded, "3": no records
            int p = Integer.parseInt(values[0]);
            // The list is swapped in before either case, so on "3" the fragment's list is the
            // empty loaded list and a later filter finds nothing.
            expectedVisitors = loaded;
            switch (p) {
                case 0:
                    // A new adapter on each load drops any earlier filter; the text still in the
                    // search box is not applied again.
                    adapter = new ExpectedVisitorAdapter(mContext, expectedVisitors);
                    exp_vis_list_view.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    progress.setVisibility(View.GONE);
                    exp_vis_list_view.setVisibility(View.VISIBLE);
                    no_records_label.setVisibility(View.GONE);
                    break;

                case 3:
                    progress.setVisibility(View.GONE);
                    exp_vis_list_view.setVisibility(View.GONE);
                    no_records_label.setVisibility(View.VISIBLE);
                    break;
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Displays mExpVisList, which starts as the fragment's list and is replaced by each filter
     * result; the filter itself always reads the fragment's expectedVisitors field.
     */
    public class ExpectedVisitorAdapter extends BaseAdapter implements Filterable {

        private ArrayList<ExpectedVisitor> mExpVisList;
        private Context mContext;
        private ExpectedVisitorFilter mFilter;

        public ExpectedVisitorAdapter(Context context, ArrayList<ExpectedVisitor> list) {
            mExpVisList = list;
            mContext = context;
        }

        @Override
        public int getCount() {
            return mExpVisList.size();
        }

        @Override
        public Object getItem(int position) {
            return mExpVisList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when a filter drops rows.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates only when the ListView has no recycled row to hand over; a recycled row has
            // each of its views set again below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.exp_vis_list_row, parent, false);
            }
            ExpectedVisitor exp_vis_obj = mExpVisList.get(position);

            TextView vis_nam = (TextView) convertView.findViewById(R.id.visitor_name_txt);
            TextView vis_ph = (TextView) convertView.findViewById(R.id.visitor_phone_txt);
            TextView vis_date = (TextView) convertView.findViewById(R.id.vis_date_txt);
            TextView vis_to_meet = (TextView) convertView.findViewById(R.id.vis_to_meet_txt);
            ImageView btn_del_exp_vis = (ImageView) convertView.findViewById(R.id.btn_del_exp_vis);
            CardView row_root = (CardView) convertView.findViewById(R.id.exp_vis_row_root);

            // The type is never null for rows built by the load task, which stores "" instead.
            // Cab, delivery and service rows show a fixed label instead of the visitor's name.
            if (exp_vis_obj.getVisitor_type().equals("cab")) {
                vis_nam.setText(getString(R.string.veh_transport_label));
            } else if (exp_vis_obj.getVisitor_type().equals("delivery") || exp_vis_obj.getVisitor_type().equals("service")) {
                vis_nam.setText(getString(R.string.delivery_home_services_label));
            } else {
                vis_nam.setText(exp_vis_obj.getVisitor_name());
            }

            vis_ph.setText(exp_vis_obj.getVisitor_phone());
            // With no one to meet, only the unit name shows; otherwise to_meet "A" and unit "B"
            // give "A, B".
            if (exp_vis_obj.getTo_meet() == null || exp_vis_obj.getTo_meet().length() == 0) {
                vis_to_meet.setText(exp_vis_obj.getUnit_id());
            } else {
                vis_to_meet.setText(exp_vis_obj.getTo_meet() + ", " + exp_vis_obj.getUnit_id());
            }

            // Stays " - " when the date is null or cannot be parsed.
            String date_str = " - ";

            try {
                if (exp_vis_obj.getVisit_date() != null) {
                    // Reads the stored yyyy-MM-dd form and writes it out as dd/MM/yyyy; parse
                    // reads from the start of the string, so any text after the day is ignored.
                    SimpleDateFormat oldDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date refined = oldDate.parse(exp_vis_obj.getVisit_date());
                    SimpleDateFormat newDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    date_str = newDate.format(refined);
                }
            } catch (ParseException px) {
                Log.i(TAG, "Failed to parse visit date", px);
            }
            vis_date.setText(date_str);

            // A new listener is set on every bind, because a recycled row would otherwise delete
            // the visitor it showed before.
            btn_del_exp_vis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ExpectedVisitorsList.DeleteExpVisitorTask(getActivity()).execute(exp_vis_obj.getExp_guid());
                }
            });

            return convertView;
        }

        public Filter getFilter() {
            // One filter is reused, so a newer query supersedes a pending older one.
            if (mFilter == null)
                mFilter = new ExpectedVisitorFilter();
            return mFilter;
        }

        private class ExpectedVisitorFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<ExpectedVisitor> filteredExpVisList;
                // An empty query returns the fragment's whole list itself, not a copy.
                if (constraint == null || constraint.length() == 0) {
                    filterResults.values = expectedVisitors;
                    filterResults.count = expectedVisitors.size();
                } else {
                    filteredExpVisList = new ArrayList<>();
                    for (ExpectedVisitor exp : expectedVisitors) {
                        // Name, to_meet and unit name match without regard to case, but the phone
                        // must contain the query exactly as typed. For example, a query of "-"
                        // matches every row whose missing phone was stored as " - ".
                        if (exp.getVisitor_name().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredExpVisList.add(exp);
                        } else if (exp.getVisitor_phone().contains(constraint.toString())) {
                            filteredExpVisList.add(exp);
                        } else if (exp.getTo_meet() != null && exp.getTo_meet().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredExpVisList.add(exp);
                        } else if (exp.getUnit_id().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredExpVisList.add(exp);
                        }
                    }
                    filterResults.values = filteredExpVisList;
                    filterResults.count = filteredExpVisList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread and points the adapter at the result list, which
                // getCount and getView then read.
                mExpVisList = (ArrayList<ExpectedVisitor>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
