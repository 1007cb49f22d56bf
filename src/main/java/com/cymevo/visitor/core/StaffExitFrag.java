/*
 * Shows each service and maintenance staff member in a searchable list drawn by
 * StaffEntryExitAdapter. onCreateView reads the attendance device id and onboarding flag, builds
 * the adapter around staff_list1 and starts GetStaffData. onStart starts GetStaffData again, so
 * the first display loads twice. Each load reads both local data sources on a background thread;
 * then, on the UI thread, it sorts by name, refills staff_list1, attaches the adapter and toggles
 * the empty-state message. Search text goes to the adapter's filter on every change.
 */
package com.cymevo.visitor.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACServiceStaffDataSource;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

public class StaffExitFrag extends Fragment {
    RecyclerView staff_listview;
    StaffEntryExitAdapter adapter;
    TextView no_records_view;
    Context mContext;
    ProgressDialog dialog;
    String exceptionMessage;
    AlertDialog descDialog;
    /**
     * Handed to the adapter at construction and refilled in place afterwards; it is not reassigned
     * after onCreateView.
     */
    ArrayList<Staff> staff_list1;
    Integer is_entry_or_exit = 0;
    SearchView mSearchView;
    ProgressBar progress_indicator;
    AlertDialog.Builder builder;
    boolean addEditAcess = false;
    String attd_device_id;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so the views this task touches already exist. With the
        // run started in onCreateView, the first display loads twice; each run clears staff_list1
        // before adding, so rows are not duplicated.
        new GetStaffData().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_satff_exit, container, false);

        // A new list for each view creation; the adapter built below receives this instance.
        staff_list1 = new ArrayList<>();
        SharedPreferences sharedPreferences = (getActivity()).getSharedPreferences("Login", Context.MODE_PRIVATE);

        attd_device_id = sharedPreferences.getString("attendance_device_id",null);
        TreeMap<String, String> visitorsConfig = ACVisitorConfigDataSource.getInstanceDataSource(mContext).getVisitorsConfig(sharedPreferences.getString("comm_id",null));
        // Passed to the adapter; true only when staff_onboarding_enabled is exactly "1".
        if ((visitorsConfig.get("staff_onboarding_enabled") != null) && visitorsConfig.get("staff_onboarding_enabled").equals("1")) {
            addEditAcess = true;
        } else {
            addEditAcess = false;
        }
        adapter = new StaffEntryExitAdapter(mContext, staff_list1, 0, attd_device_id, addEditAcess, view);
        staff_listview = (RecyclerView) view.findViewById(R.id.staff_list);
        mSearchView = (SearchView) view.findViewById(R.id.search_view);
        progress_indicator = (ProgressBar) view.findViewById(R.id.progress_indicator);
        no_records_view = (TextView) view.findViewById(R.id.no_records_view);
        no_records_view.setVisibility(View.GONE);

        // execute runs onPreExecute right away on this thread, and onPreExecute shows
        // progress_indicator, so that view must already be found, as it is above.
        new GetStaffData().execute();

        // Keeps the search field expanded, then drops focus so the keyboard does not open when the
        // screen appears.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setIconified(false);
        mSearchView.setQueryHint(mContext.getString(R.string.staff_search_hint_txt));
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is consumed with no extra work, since filtering already happens on
                // every change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke refilters, and an emptied query is passed through like any other.
                adapter.getFilter().filter(newText);
                return true;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before onCreateView has found the view.
        if (progress_indicator != null) {
            progress_indicator.setVisibility(View.GONE);
        }
    }

    protected class GetStaffData extends AsyncTask<Void, String, Void> {
        ArrayList<Staff> temp_staff_list;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            temp_staff_list = new ArrayList<>();
            progress_indicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            temp_staff_list.clear();
            ACServiceStaffDataSource acServiceStaffDataSource = ACServiceStaffDataSource.getInstanceDataSource(mContext);
            Cursor service_staff_cursor = acServiceStaffDataSource.getServiceStaffMembers();

            // As in the entry screen, reading starts without a move, so the cursor must already be
            // on its first row.
            if (service_staff_cursor != null && service_staff_cursor.getCount() > 0) {

                while (!service_staff_cursor.isAfterLast()) {
                    Staff staff = new Staff(service_staff_cursor.getString(1));
                    staff.setStaff_prof_pic(service_staff_cursor.getString(9));
                    staff.setStaff_role(service_staff_cursor.getString(5));
                    // A blank or literal "null" mobile number shows as "-"; the maintenance rows
                    // below replace only blank ones and fix the id card to "-".
                    staff.setStaff_mob_no(service_staff_cursor.getString(3).length() == 0 || service_staff_cursor.getString(3).equals("null") ? "-" : service_staff_cursor.getString(3));
                    staff.setStaff_user_id(service_staff_cursor.getString(0));
                    staff.setStaff_id_card_num(service_staff_cursor.getString(10).length() == 0 ? "-" : service_staff_cursor.getString(10));
                    staff.setStaff_type("service_staff");
                    staff.setStaff_name(service_staff_cursor.getString(1));
                    staff.setStaff_unique_id(service_staff_cursor.getString(11));
                    staff.setStaff_prof_pic_path(service_staff_cursor.getString(8));
                    temp_staff_list.add(staff);
                    service_staff_cursor.moveToNext();
                }
            }
            // Closed whether or not it had rows.
            if (service_staff_cursor != null) {
                service_staff_cursor.close();
            }
            ACStaffDataSource acStaffDataSource = ACStaffDataSource.getInstanceDataSource(mContext);
            Cursor staff_cursor = acStaffDataSource.getMaintStaffMembers();

            if (staff_cursor != null && staff_cursor.getCount() > 0) {

                while (!staff_cursor.isAfterLast()) {
                    Staff staff = new Staff(staff_cursor.getString(1));
                    staff.setStaff_prof_pic(staff_cursor.getString(6));
                    staff.setStaff_role(staff_cursor.getString(2));
                    staff.setStaff_mob_no(staff_cursor.getString(4).length() == 0 ? "-" : staff_cursor.getString(4));
                    staff.setStaff_user_id(staff_cursor.getString(8));
                    staff.setStaff_id_card_num("-");
                    staff.setStaff_type("maintenance_staff");
                    staff.setStaff_name(staff_cursor.getString(1));
                    staff.setStaff_unique_id(staff_cursor.getString(9));
                    staff.setStaff_prof_pic_path(staff_cursor.getString(7));
                    temp_staff_list.add(staff);
                    staff_cursor.moveToNext();
                }
            }
            if (staff_cursor != null) {
                staff_cursor.close();
            }
            // "0" is the cue for the UI-thread step; doInBackground returns nothing.
            publishProgress("0");
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (Integer.parseInt(values[0]) == 0) {
                // Case-sensitive name order puts uppercase initials before lowercase ones, and
                // both staff types are interleaved.
                Collections.sort(temp_staff_list, new Comparator<Staff>() {
                    @Override
                    public int compare(Staff staff1, Staff staff2) {
                        return staff1.getStaff_name().compareTo(staff2.getStaff_name());
                    }
                });
                // Refilled in place, so the instance given to the adapter constructor holds the
                // new rows.
                staff_list1.clear();
                staff_list1.addAll(temp_staff_list);

                // A new vertical layout manager and the same adapter are set on every load, which
                // binds the list again.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                staff_listview.setLayoutManager(linearLayoutManager);
                staff_listview.setAdapter(adapter);
                if (staff_list1.size() > 0) {
                    staff_listview.setVisibility(View.VISIBLE);
                    no_records_view.setVisibility(View.GONE);
                } else {
                    // With no staff, the empty message appears; the list's own visibility is left
                    // as it was.
                    no_records_view.setVisibility(View.VISIBLE);
                }
                // With two loads queued, whichever finishes first hides the indicator, even while
                // the other is still pending.
                progress_indicator.setVisibility(View.GONE);
            }
        }
    }
}
