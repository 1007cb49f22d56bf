/*
 * Lists the visitor passes returned by `getTodaysRejectedVisitorHosts` as rows in a vertical
 * `RecyclerView`. Each `onStart` reads a fallback image base URL from the "Login" preferences,
 * binds a new adapter over the shared `pass_list` and runs `GetPassData`. That task builds one
 * `PassModel` with its `VisitorHostDB` per cursor row off the UI thread, then sorts them newest
 * first. It signals the UI thread through `publishProgress`, which either refills `pass_list` and
 * notifies the adapter or shows the empty-state view. `getApprovalStatus` folds host, push and
 * manual approval fields into one status string, and the adapter maps that string to the labels
 * and buttons shown on each row.
 */
package com.cymevo.visitor.entry;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.R;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PassQueueRejectFrag extends Fragment {


    RecyclerView pass_listview;
    FloatingActionButton add_new_visitor_pass;
    VisitorPassAdapter adapter;
    /**
     * Created once in `onCreate`, and the adapter keeps this same list object. Loads therefore
     * change it in place with `clear` and `addAll` instead of assigning a new list, or the adapter
     * would keep showing the old one.
     */
    ArrayList<PassModel> pass_list;
    ProgressBar progress_indicator;
    TextView no_records_view;
    Context mContext;
    LayoutInflater mInflater;
    /**
     * Set in `onStart` from the "Login" preferences and used as the image base URL for any row
     * whose own `vis_img_base_url` is SQL NULL or the text "null". Stays null if the preference is
     * absent.
     */
    String curr_comm_img_base_url;


    String comm_id = null;

    boolean isInitialLoad = true;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in `onCreate`, not `onCreateView`, so the same list outlives view recreation and
        // is shared by every adapter made in `onStart`.
        pass_list = new ArrayList<PassModel>();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for preference access, data-source lookups and layout managers, including from the
        // background thread in `GetPassData`.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pass_queue_waiting_frag, container, false);
        mInflater = inflater;
        pass_listview = view.findViewById(R.id.pass_list);
        add_new_visitor_pass = view.findViewById(R.id.add_new_visitor_pass);
        // The add button from the shared layout is hidden, so this screen offers no way to create
        // a pass.
        add_new_visitor_pass.setVisibility(View.GONE);
        progress_indicator = view.findViewById(R.id.progress_indicator);

        no_records_view = view.findViewById(R.id.no_records_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        pass_listview.setLayoutManager(linearLayoutManager);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences loginPreferences = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
        curr_comm_img_base_url = loginPreferences.getString("visitor_image_base_url", null);

        // A fresh adapter is bound on every start over the existing list, so rows from the
        // previous load stay on screen until the new task publishes its result.
        adapter = new VisitorPassAdapter(mContext, pass_list);
        pass_listview.setAdapter(adapter);
        // Runs on each start, so returning to the fragment reloads the list from the database.
        new GetPassData().execute();
    }


    /**
     * Loads rows in `doInBackground` into a private list and hands it to the UI thread through
     * `onProgressUpdate`. The progress value "0" means rows are ready, and "1" means there are
     * none. The `String` result is always null and `onPostExecute` does nothing with it.
     */
    protected class GetPassData extends AsyncTask<String, String, String> {
        /**
         * Filled only on the background thread and copied into `pass_list` only on the UI thread.
         * The adapter therefore never reads a list that is still being built.
         */
        ArrayList<PassModel> temp_pass_list;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset per run so an execution never carries rows from an earlier one.
            temp_pass_list = new ArrayList<PassModel>();
            progress_indicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            ACVisitorDataSource visitorDataSource = ACVisitorDataSource.getInstanceDataSource(mContext);

            try {
                Cursor cursor = visitorDataSource.getTodaysRejectedVisitorHosts();
                // The empty case is split from the row loop so that it can publish "1" and show
                // the no-records view instead of an empty list.
                if (cursor != null && cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        // `visit_date_time` must match "yyyy-MM-dd HH:mm:ss". A `ParseException`
                        // here is outside the per-row try, so it is caught at the bottom and ends
                        // the whole load without any `publishProgress`, leaving the progress
                        // indicator visible.
                        String last_sync = cursor.getString(cursor.getColumnIndex("visit_date_time"));

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.US);
                        Date date = simpleDateFormat.parse(last_sync);
                        // Reformats to a 12-hour clock with an AM/PM marker, for example a stored
                        // 14:05:00 becomes 02:05 PM after the day/month/year part.
                        SimpleDateFormat stringFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a",
                                Locale.US);
                        String visit_date_time = stringFormat.format(date);

                        // The per-row try means any exception while building one row skips only
                        // that row; the outer loop still advances with `moveToNext`.
                        try {
                            // host label: unit name, staff name or the person to meet
                            String units = "";
                            // Host label priority: a non-empty `ru_id` gives the unit name,
                            // otherwise a non-empty `staff_id` gives the staff name, otherwise the
                            // `to_meet` text is used.
                            if (cursor.getString(cursor.getColumnIndex("ru_id")) != null && cursor.getString(cursor.getColumnIndex("ru_id")).length() != 0) {
                                units = ""+ACUnitsDataSource.getInstanceDataSource(mContext)
                                        .getUnitNameById(cursor.getString(cursor.getColumnIndex("ru_id")), true);
                            } else if (cursor.getString(cursor.getColumnIndex("staff_id")) != null && cursor
                                    .getString(cursor.getColumnIndex("staff_id")).length() != 0) {
                                ACStaffDataSource dataSource = ACStaffDataSource.getInstanceDataSource(mContext);
                                // The staff is looked up with `getStaff` first. Only when that
                                // returns no rows is the cursor closed and the same id retried
                                // through `getStaffByID`.
                                Cursor staffCursor = dataSource.getStaff(cursor.getString(cursor.getColumnIndex("staff_id")));
                                if (staffCursor.getCount() == 0){
                                    staffCursor.close();
                                    staffCursor = dataSource.getStaffByID(cursor.getString(cursor.getColumnIndex("staff_id")));
                                }
                                // If neither lookup finds a row, `units` stays empty and the row
                                // shows no host label.
                                if (staffCursor.getCount() > 0)
                                    units = units + staffCursor.getString(staffCursor.getColumnIndex("staff_name"));
                                if (staffCursor != null)
                                    staffCursor.close();
                            } else if ("" + cursor.getString(cursor.getColumnIndex("to_meet")) != null)
                                units = cursor.getString(cursor.getColumnIndex("to_meet"));


                            // Copies the host columns into a `VisitorHostDB`. Each optional column
                            // is set only when it is not SQL NULL, so for a NULL column the setter
                            // is skipped and the object keeps its default.
                            VisitorHostDB visitorHostDB = new VisitorHostDB();
                            if (!cursor.isNull(cursor.getColumnIndex("host_id")))
                                visitorHostDB.setHost_id(cursor.getString(cursor.getColumnIndex("host_id")));
                            // `guid` is copied without a NULL check, unlike the optional columns
                            // that follow.
                            visitorHostDB.setGu_id(cursor.getString(cursor.getColumnIndex("guid")));

                            if (!cursor.isNull(cursor.getColumnIndex("gate_pass_id")))
                                visitorHostDB.setGate_pass_id(cursor.getString(cursor.getColumnIndex
                                        ("gate_pass_id")));
                            if (!cursor.isNull(cursor.getColumnIndex("ru_id")))
                                visitorHostDB.setRu_id(cursor.getString(cursor.getColumnIndex("ru_id")));
                            if (!cursor.isNull(cursor.getColumnIndex("staff_id")))
                                visitorHostDB.setStaff_id(cursor.getString(cursor.getColumnIndex("staff_id")));
                            if (!cursor.isNull(cursor.getColumnIndex("to_meet"))) {
                                // `to_meet` fills both the `to_meet` and `others_person_name`
                                // fields with the same text.
                                visitorHostDB.setTo_meet(cursor.getString(cursor.getColumnIndex("to_meet")));
                                visitorHostDB.setOthers_person_name(cursor.getString(cursor.getColumnIndex
                                        ("to_meet")));
                            }

                            if (!cursor.isNull(cursor.getColumnIndex("push_notification_approval_status")))
                                visitorHostDB.setPn_approval_status(cursor.getString(cursor.getColumnIndex
                                        ("push_notification_approval_status")));
                            if (!cursor.isNull(cursor.getColumnIndex("push_approval_initiated_timestamp")))
                                visitorHostDB.setPn_initiated_timestamp(cursor.getString(cursor.getColumnIndex
                                        ("push_approval_initiated_timestamp")));
                            if (!cursor.isNull(cursor.getColumnIndex("push_approval_decision_timestamp")))
                                visitorHostDB.setPn_approval_decision_timestamp(cursor.getString(cursor.getColumnIndex
                                        ("push_approval_decision_timestamp")));
                            if (!cursor.isNull(cursor.getColumnIndex("push_responded_by_user_id"))) {
                                visitorHostDB.setPn_responded_by_user_id(cursor.getString(cursor.getColumnIndex
                                        ("push_responded_by_user_id")));
                            }
                            if (!cursor.isNull(cursor.getColumnIndex("manual_approval_status")))
                                visitorHostDB.setManual_approval_status(cursor.getString(cursor.getColumnIndex
                                        ("manual_approval_status")));
                            if (!cursor.isNull(cursor.getColumnIndex("manual_approval_timestamp")))
                                visitorHostDB.setManual_approval_timestamp(cursor.getString(cursor.getColumnIndex
                                        ("manual_approval_timestamp")));
                            if (!cursor.isNull(cursor.getColumnIndex("host_status")))
                                visitorHostDB.setHost_status(cursor.getString(cursor.getColumnIndex("host_status")));
                            if (!cursor.isNull(cursor.getColumnIndex("inserted_on")))
                                visitorHostDB.setInserted_on(cursor.getString(cursor.getColumnIndex("inserted_on")));
                            if (!cursor.isNull(cursor.getColumnIndex("community_id")))
                                visitorHostDB.setCommunity_id(cursor.getString(cursor.getColumnIndex("community_id")));
                            if (!cursor.isNull(cursor.getColumnIndex("inserted_by")))
                                visitorHostDB.setInserted_by(cursor.getString(cursor.getColumnIndex("inserted_by")));
                            if (!cursor.isNull(cursor.getColumnIndex("updated_on")))
                                visitorHostDB.setUpdated_on(cursor.getString(cursor.getColumnIndex("updated_on")));
                            if (!cursor.isNull(cursor.getColumnIndex("updated_by")))
                                visitorHostDB.setUpdated_by(cursor.getString(cursor.getColumnIndex("updated_by")));
                            if (!cursor.isNull(cursor.getColumnIndex("manual_approved_by")))
                                visitorHostDB.setManual_approved_by(cursor.getString(cursor.getColumnIndex
                                        ("manual_approved_by")));
                            if (!cursor.isNull(cursor.getColumnIndex("preapproved_by_host"))) {
                                // Read as an int because `getApprovalStatus` compares it with 1 to
                                // choose the "accept package" status.
                                visitorHostDB.setPreapproved_by_host(cursor.getInt(cursor.getColumnIndex
                                        ("preapproved_by_host")));
                            }
                            if (!cursor.isNull(cursor.getColumnIndex("intimation_guid"))) {
                                visitorHostDB.setIntimation_guid(cursor.getString(cursor.getColumnIndex
                                        ("intimation_guid")));
                            }
                            if (!cursor.isNull(cursor.getColumnIndex("exp_vis_accept_package")))
                                visitorHostDB.setExp_vis_accept_package(cursor.getInt(cursor.getColumnIndex
                                        ("exp_vis_accept_package")));

                            // A push or manual status of "approved" or "rejected" marks the
                            // decision as made. Failing that, a `host_status` of "approved" or
                            // "rejected` does the same. In any other case `setIs_appr_decided` is
                            // not called.
                            if ((visitorHostDB.getPn_approval_status() != null && (visitorHostDB.getPn_approval_status().equals("approved") || visitorHostDB.getPn_approval_status().equals("rejected")))
                                    || (visitorHostDB.getManual_approval_status() != null && (visitorHostDB.getManual_approval_status().equals("approved") || visitorHostDB.getManual_approval_status().equals("rejected")))) {
                                visitorHostDB.setIs_appr_decided(true);
                            } else if (visitorHostDB.getHost_status() != null && (visitorHostDB.getHost_status().equals("approved") || visitorHostDB.getHost_status().equals("rejected")))
                                visitorHostDB.setIs_appr_decided(true);
                            // Must run after all host fields are copied, since `getApprovalStatus`
                            // reads `host_status`, the push and manual statuses,
                            // `preapproved_by_host` and `exp_vis_accept_package`.
                            String approval_status = getApprovalStatus(visitorHostDB);

                            PassModel passModel = new PassModel();
                            // A pass number of "0" is stored as "-", which `onBindViewHolder` uses
                            // to hide the number view. A NULL `pass_number` throws here and the
                            // per-row catch drops the row.
                            passModel.setPassNo(cursor.getString(cursor.getColumnIndex("pass_number")).equals("0") ? "-" : cursor.getString(cursor.getColumnIndex("pass_number")));
                            passModel.setVisitorName(cursor.getString(cursor.getColumnIndex("visitor_name")));
                            // A NULL purpose becomes "-".
                            passModel.setPurpose(cursor.isNull(cursor.getColumnIndex("purpose")) ? "-" : cursor
                                    .getString(cursor.getColumnIndex("purpose")));
                            passModel.setVisitDate(visit_date_time);
                            passModel.setGuid(cursor.getString(cursor.getColumnIndex("pass_guid")));
                            passModel.setUnits(units);
                            passModel.setPassStatus(approval_status);
                            passModel.setImageUrl(cursor.getString(cursor.getColumnIndex("visitor_image")));
                            passModel.setGatePassId(cursor.getString(cursor.getColumnIndex("pass_gate_id")));
                            // Falls back to the base URL from preferences when the row's own value
                            // is SQL NULL or the literal text "null". Otherwise the row's value is
                            // used.
                            passModel.setVisImageBaseUrl(cursor.isNull(cursor.getColumnIndex("vis_img_base_url")) ||
                                    cursor.getString(cursor.getColumnIndex("vis_img_base_url")).equals("null") ?
                                    curr_comm_img_base_url : cursor.getString(cursor.getColumnIndex("vis_img_base_url")));

                            // The parsed `Date` is kept alongside the formatted text because the
                            // sort below compares `Date` objects, not the display string.
                            passModel.setVisitDateObj(date);
                            // Builds the temperature from the value, the `temp_degree_symbol`
                            // string and the units column, for example 98.6 with units F gives
                            // 98.6, the symbol, then F. A NULL value gives "NA".
                            // `Fragment.getString` throws if the fragment is detached, which the
                            // per-row catch turns into a skipped row.
                            passModel.setVisTemp(cursor.isNull(cursor.getColumnIndex("vis_body_temp")) ? "NA" : cursor.getString(cursor.getColumnIndex("vis_body_temp")) +
                                    getString(R.string.temp_degree_symbol) + cursor.getString(cursor.getColumnIndex("vis_body_temp_units")));
                            // A NULL mask value shows as "NA". Otherwise the stored text is shown
                            // unchanged.
                            passModel.setHasMask(cursor.isNull(cursor.getColumnIndex("vis_has_mask")) ? "NA" : cursor.getString(cursor.getColumnIndex("vis_has_mask")));
                            passModel.setHostDetails(visitorHostDB);

                            temp_pass_list.add(passModel);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        // Advancing after the per-row try keeps a failing row from repeating
                        // forever.
                        cursor.moveToNext();
                    }
                    cursor.close();
                    // Sorts newest first: `u2` is compared to `u1`, so a 10:00 visit comes before
                    // a 09:00 one. Every model has a non-null date because an unparseable date
                    // ends the load before a model is built.
                    Collections.sort(temp_pass_list, new Comparator<PassModel>() {
                        public int compare(PassModel u1, PassModel u2) {
                            return u2.getVisitDateObj().compareTo(u1
                                    .getVisitDateObj());
                        }
                    });
                    // `publishProgress` delivers "0" to `onProgressUpdate` on the UI thread, where
                    // `pass_list` is swapped and the adapter notified.
                    publishProgress("0");
                } else {
                    if (cursor != null)
                        cursor.close();
                    // A null or empty cursor publishes "1" so the UI clears the list and shows the
                    // empty-state view.
                    publishProgress("1");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The result is unused; all UI updates happen in `onProgressUpdate`.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            switch (Integer.parseInt(values[0])) {
                case 0:
                    progress_indicator.setVisibility(View.GONE);
                    no_records_view.setVisibility(View.GONE);
                    // Clearing then adding into the same list the adapter holds, followed by
                    // `notifyDataSetChanged`, is what redraws the rows.
                    pass_list.clear();
                    pass_list.addAll(temp_pass_list);
                    adapter.notifyDataSetChanged();
                    break;
                case 1: //no records
                    // The list is cleared here as well, so rows from an earlier load do not remain
                    // beside the empty-state view.
                    pass_list.clear();
                    adapter.notifyDataSetChanged();
                    progress_indicator.setVisibility(View.GONE);
                    no_records_view.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }
    }


    /**
     * Default "in process". When `host_status` is "in process", the push status decides. "Not
     * initiated" or "no response" gives the manual status, or "no response" if that is null.
     * "Initiated" gives "initiated", and "approved" or "rejected" is passed through. Any other
     * non-null push or manual status gives null, and both null keep "in process". For any other
     * host status, the package rules below apply, else `host_status` itself is returned.
     */
    public String getApprovalStatus(VisitorHostDB visitorHostDB) {
        String approval_status = "in process";
        if (visitorHostDB.getHost_status().equals("in process")) {
            // Example: host "in process", push "no response", manual null gives "no response",
            // which the adapter shows with the verify buttons.
            if (visitorHostDB.getPn_approval_status() != null && (visitorHostDB.getPn_approval_status().equals("not initiated") || visitorHostDB.getPn_approval_status().equals("no response"))) {
                if (visitorHostDB.getManual_approval_status() != null)
                    approval_status = visitorHostDB.getManual_approval_status();
                else
                    approval_status = "no response";
            } else if (visitorHostDB.getPn_approval_status() != null && visitorHostDB.getPn_approval_status().equals("initiated")) {
                approval_status = "initiated";
            } else if (visitorHostDB.getPn_approval_status() != null && (visitorHostDB.getPn_approval_status().equals("approved") || visitorHostDB.getPn_approval_status().equals("rejected"))) {
                approval_status = visitorHostDB.getPn_approval_status();
            } else if (visitorHostDB.getPn_approval_status() != null || visitorHostDB.getManual_approval_status() != null) {
                approval_status = null;
            }
        } else {
            // A host that preapproved the visit and was "approved" with exp_vis_accept_package = 1
            // shows "accept package". When this condition fails, the next branch checks the push
            // status, which may be null.
            if (visitorHostDB.getPreapproved_by_host() == 1 && visitorHostDB.getHost_status().equals("approved") && visitorHostDB.getExp_vis_accept_package() == 1) {
                approval_status = "accept package";
            } else if ("accept package".equals(visitorHostDB.getPn_approval_status())) {
                approval_status = "accept package";
            } else
                approval_status = visitorHostDB.getHost_status();
        }
        return approval_status;
    }

    /**
     * Reads directly from the list passed in, here `pass_list`, so the item count and bindings
     * always follow that list's current contents.
     */
    public class VisitorPassAdapter extends RecyclerView.Adapter {

        private List<PassModel> mPassList;
        private LayoutInflater inflater;
        private Context activity;


        public VisitorPassAdapter(Context context, List<PassModel> passList) {
            this.mPassList = passList;
            activity = context;
        }

        @Override
        public int getItemCount() {
            // Tracks the shared list, which is why the task must change it before calling
            // `notifyDataSetChanged`.
            return mPassList.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.vistor_data_row_item, parent, false);
            return new VisitorPassRow(view);
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each status branch sets the visibility of both buttons and all three state views,
            // because row holders are reused for other passes.
            PassModel passModel = mPassList.get(position);
            VisitorPassRow passRow = (VisitorPassRow) holder;
            passRow.vis_name_txt.setText(passModel.getVisitorName());

            // "-" is the marker set when `pass_number` is "0". Such rows hide the number, and
            // others show it after the `hash_symbol_label` string.
            if (!passModel.getPassNo().equals("-")) {
                passRow.vis_pass_num_txt.setText(mContext.getString(R.string.hash_symbol_label) + passModel.getPassNo());
                passRow.vis_pass_num_txt.setVisibility(View.VISIBLE);
            } else
                passRow.vis_pass_num_txt.setVisibility(View.GONE);

            passRow.unit_name_txt.setText(passModel.getUnits());
            passRow.vis_temp_txt.setText(passModel.getVisTemp());
            passRow.vis_mask_txt.setText(passModel.getHasMask());

            // An "approved" status shows the approved-state view with the approved-for-entry label
            // and hides both buttons.
            if (passModel.getPassStatus().equals("approved")) {//approved
                passRow.btn_vis_action.setText(getString(R.string.call_now_label));
                passRow.btn_vis_action.setVisibility(View.GONE);
                passRow.btn_vis_manual_verify.setVisibility(View.GONE);

                passRow.vis_rejected_state.setVisibility(View.GONE);
                passRow.vis_approved_state.setVisibility(View.VISIBLE);
                passRow.vis_in_progress.setVisibility(View.GONE);
                passRow.vis_approved_state.setText(getString(R.string.approved_for_entry_label));
            } else if (passModel.getPassStatus().equals("rejected")) {//rejected
                passRow.btn_vis_action.setText(getString(R.string.call_now_label));
                passRow.btn_vis_action.setVisibility(View.GONE);
                passRow.btn_vis_manual_verify.setVisibility(View.GONE);
                passRow.vis_rejected_state.setVisibility(View.VISIBLE);
                passRow.vis_rejected_state.setTextColor(Color.parseColor("#AB0000"));
                passRow.vis_in_progress.setVisibility(View.GONE);
                passRow.vis_approved_state.setVisibility(View.GONE);
            } else if (passModel.getPassStatus().equals("accept package")) {
                passRow.btn_vis_action.setText(getString(R.string.call_now_label));
                passRow.btn_vis_action.setVisibility(View.GONE);
                passRow.btn_vis_manual_verify.setVisibility(View.GONE);
                passRow.vis_rejected_state.setVisibility(View.GONE);
                passRow.vis_approved_state.setVisibility(View.VISIBLE);
                passRow.vis_in_progress.setVisibility(View.GONE);
                passRow.vis_approved_state.setText(getString(R.string.accept_package_label));
            } else if (passModel.getPassStatus().equals("in process") || passModel.getPassStatus().equals("initiated")) {//IN PROCESS
                passRow.btn_vis_action.setText(getString(R.string.call_now_label));
                passRow.btn_vis_action.setVisibility(View.GONE);
                passRow.btn_vis_manual_verify.setVisibility(View.GONE);
                passRow.vis_rejected_state.setVisibility(View.GONE);
                passRow.vis_in_progress.setVisibility(View.VISIBLE);
                passRow.vis_approved_state.setVisibility(View.GONE);

            } else if (passModel.getPassStatus().equals("manual") || passModel.getPassStatus().equals("not initiated") || passModel.getPassStatus().equals("no response")) {
                passRow.btn_vis_action.setText(getString(R.string.verify_label));
                passRow.btn_vis_action.setVisibility(View.VISIBLE);
                passRow.btn_vis_manual_verify.setVisibility(View.VISIBLE);
                passRow.btn_vis_manual_verify.setText(getString(R.string.manual_verf_label));
                passRow.vis_rejected_state.setVisibility(View.GONE);
                passRow.vis_approved_state.setVisibility(View.GONE);
                passRow.vis_in_progress.setVisibility(View.GONE);
            }

        }


        /**
         * Looks up each row view once in the constructor so that binding a recycled row needs no
         * further `findViewById` calls.
         */
        public class VisitorPassRow extends RecyclerView.ViewHolder {

            TextView vis_name_txt;
            TextView vis_pass_num_txt;
            TextView vis_temp_txt;
            TextView vis_mask_txt;
            TextView unit_name_txt;
            TextView btn_vis_action;
            TextView btn_vis_manual_verify;
            TextView vis_rejected_state;
            TextView vis_approved_state;
            TextView vis_in_progress;
            TextView entry_time_txt;
            TextView exit_time_txt;


            public VisitorPassRow(View view) {
                super(view);
                vis_name_txt = view.findViewById(R.id.vis_name_txt);
                vis_temp_txt = view.findViewById(R.id.vis_temp_txt);
                vis_mask_txt = view.findViewById(R.id.vis_mask_txt);
                unit_name_txt = view.findViewById(R.id.unit_name_txt);
                vis_pass_num_txt = view.findViewById(R.id.vis_pass_num_txt);
                btn_vis_action = view.findViewById(R.id.btn_vis_action);
                btn_vis_manual_verify = view.findViewById(R.id.btn_vis_manual_verify);
                vis_rejected_state = view.findViewById(R.id.vis_rejected_state);
                vis_approved_state = view.findViewById(R.id.vis_approved_state);
                vis_in_progress = view.findViewById(R.id.vis_in_progress);
                entry_time_txt = view.findViewById(R.id.entry_time_txt);
                exit_time_txt = view.findViewById(R.id.exit_time_txt);

            }
        }
    }

    /**
     * Display model for one pass row. `GetPassData` fills the fields it shows, while fields such
     * as mobile number, vehicle, delay and cancel date are not set by this file's code.
     */
    class PassModel {
        public VisitorHostDB getHostDetails() {
            return hostDetails;
        }

        public void setHostDetails(VisitorHostDB hostDetails) {
            this.hostDetails = hostDetails;
        }

        public VisitorHostDB hostDetails;
        public String gatePassId;
        public String passNo;
        public String visitorName;
        public String units;
        public String visitDate;
        public String mobileNo;
        public String purpose;
        public String ImageUrl;
        public String Guid;
        public String OutDate;
        public String vehicleNo;
        public String delayTime;
        public String CancelDate;
        public boolean isDelay;
        public String passStatus;
        public String visImageBaseUrl;
        public String visTemp;
        public String hasMask;

        public Date getVisitDateObj() {
            return visitDateObj;
        }

        public void setVisitDateObj(Date visitDateObj) {
            this.visitDateObj = visitDateObj;
        }

        public Date visitDateObj;


        public String getVisImageBaseUrl() {
            return visImageBaseUrl;
        }

        public void setVisImageBaseUrl(String visImageBaseUrl) {
            this.visImageBaseUrl = visImageBaseUrl;
        }

        public String getGatePassId() {
            return gatePassId;
        }

        public void setGatePassId(String gatePassId) {
            this.gatePassId = gatePassId;
        }

        public String getPassNo() {
            return passNo;
        }

        public void setPassNo(String passNo) {
            this.passNo = passNo;
        }

        public String getVisitorName() {
            return visitorName;
        }

        public void setVisitorName(String visitorName) {
            this.visitorName = visitorName;
        }

        public String getUnits() {
            return units;
        }

        public void setUnits(String units) {
            this.units = units;
        }

        public String getVisitDate() {
            return visitDate;
        }

        public void setVisitDate(String visitDate) {
            this.visitDate = visitDate;
        }

        public String getMobileNo() {
            return mobileNo;
        }

        public void setMobileNo(String mobileNo) {
            this.mobileNo = mobileNo;
        }

        public String getImageUrl() {
            return ImageUrl;
        }

        public void setImageUrl(String imageUrl) {
            ImageUrl = imageUrl;
        }

        public String getGuid() {
            return Guid;
        }

        public void setGuid(String guid) {
            Guid = guid;
        }

        public String getOutDate() {
            return OutDate;
        }

        public void setOutDate(String outDate) {
            OutDate = outDate;
        }

        public String getVehicleNo() {
            return vehicleNo;
        }

        public void setVehicleNo(String vehicleNo) {
            this.vehicleNo = vehicleNo;
        }

        public String getDelayTime() {
            return delayTime;
        }

        public void setDelayTime(String delayTime) {
            this.delayTime = delayTime;
        }

        public String getCancelDate() {
            return CancelDate;
        }

        public void setCancelDate(String cancelDate) {
            CancelDate = cancelDate;
        }

        public boolean isDelay() {
            return isDelay;
        }

        public void setDelay(boolean delay) {
            isDelay = delay;
        }

        public String getPassStatus() {
            return passStatus;
        }

        public void setPassStatus(String passStatus) {
            this.passStatus = passStatus;
        }

        public String getPurpose() {
            return purpose;
        }

        public void setPurpose(String purpose) {
            this.purpose = purpose;
        }

        public String getVisTemp() {
            return visTemp;
        }

        public void setVisTemp(String visTemp) {
            this.visTemp = visTemp;
        }

        public String getHasMask() {
            return hasMask;
        }

        public void setHasMask(String hasMask) {
            this.hasMask = hasMask;
        }

        @Override
        public boolean equals(Object obj) {
            // The identity check comes first, so a model whose host has a null `host_id` still
            // equals itself.
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof PassModel))
                return false;

            PassModel passModel = (PassModel) obj;
            // Two models are equal when the guids match and the other model's `host_id` is
            // non-null and equal to this model's `host_id`. Example: same guid, but the other host
            // id is null, gives false.
            return passModel.getGuid().equals(Guid) && (passModel.getHostDetails().getHost_id() != null && (passModel.getHostDetails().getHost_id().equals(hostDetails.getHost_id())));
        }
    }
}
