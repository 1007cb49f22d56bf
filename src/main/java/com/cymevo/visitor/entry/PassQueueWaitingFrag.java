/*
 * Shows the gate's queue of visitor passes that are waiting on a host decision, and lets the guard
 * settle each one. GetPassData reads host rows from the local visitor store on a background
 * thread. It turns each row into a PassModel whose status comes from getApprovalStatus, sorts the
 * models newest first, and swaps them into pass_list, which the adapter shares. Two receivers
 * registered in onResume reload the list, or patch single rows, when a pass is issued or a host
 * decision arrives. Waiting rows open ManualVerfDialog, whose result comes back through the static
 * mhostcallback to getManualVerfResult; that method updates the host record and starts
 * VisitorHostStatusChange.
 */
package com.cymevo.visitor.entry;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACMemberDataSource;
import com.cymevo.visitor.ACRUMemberDataSource;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.gcm.FCMMessageReceiver;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Serves as the result callback for ManualVerfDialog and as the swipe listener for
 * RecyclerItemVisitorWaitingTouchHelper, so both reach back into this fragment instance and its
 * pass_list.
 */
public class PassQueueWaitingFrag extends Fragment implements ManualVerfCallBackInterface, RecyclerItemVisitorWaitingTouchHelper.RecyclerItemTouchHelperListener {
    RecyclerView pass_listview;
    VisitorPassAdapter adapter;
    /**
     * The one list that is shared by reference with the adapter. GetPassData builds a separate
     * temporary list off the main thread and only clears and refills this one in onProgressUpdate,
     * so the adapter never sees a half-built list.
     */
    ArrayList<PassModel> pass_list;
    FloatingActionButton add_new_visitor_pass;
    /**
     * Lets onStart trigger the first load only once per fragment instance. Later reloads come from
     * the receivers, from swipes and from pass-issuance broadcasts, not from returning to the
     * screen.
     */
    boolean isInitialLoad = true;
    /**
     * Keeps onResume from registering the two receivers a second time; onDestroy unregisters them
     * once.
     */
    boolean receivers_registered = false;
    String comm_id = null;
    ACVisitorConfigDataSource dbHelper;
    ACVisitorDataSource VisDbHelper;
    /**
     * Static so that the static ManualVerfDialog can read the same configuration. It is filled in
     * onStart, so the dialog's lookups of "app_by" depend on onStart having run first and on that
     * key being present.
     */
    static TreeMap<String, String> VisConfig;
    LayoutInflater mInflater;
    ProgressBar progress_indicator;
    TextView no_records_view;
    String visitor_image_base_url,curr_comm_img_base_url;
    /**
     * Set in onAttach and static so that the nested static dialog and the adapters can reach a
     * context; it holds whichever context attached last.
     */
    static Context mContext;
    /**
     * Assigned in onCreate, so the most recently created instance of this fragment is the one that
     * receives manual-verification results from the dialog.
     */
    static ManualVerfCallBackInterface mhostcallback;
    /**
     * Any broadcast that carries extras starts a full reload; the extras themselves are not read.
     */
    private BroadcastReceiver pass_issuance_done_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                Bundle bundle = intent.getExtras();
                if(bundle != null){
                    new GetPassData().execute();
                }
            }
        }
    };
    /**
     * Applies a host's decision to the rows already on screen instead of reloading everything,
     * unless a matching row has no host_id yet.
     */
    private BroadcastReceiver host_decision_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                Bundle bundle = intent.getExtras();
                if(bundle != null){
                    String notify_choice = bundle.getString("notify_choice");
                    // The bundle must carry notify_choice; only the value "1001" is acted on, and
                    // any other value leaves the list untouched.
                    if(notify_choice.equals("1001")){
                        String host_id = bundle.getString("host_id");
                        String gate_id = bundle.getString("gate_pass_id");
                        String guid = bundle.getString("guid");
                        // When the broadcast has no guid, it is looked up from the host_id. If
                        // both are missing, guid stays null and nothing below runs.
                        if(guid == null && host_id != null) {
                            guid = ACVisitorDataSource.getInstanceDataSource(context).getVisitorhostGuidByHostID(host_id);
                        }
                        if(guid != null){
                            // Several entries can share one guid, one per host, so the loop checks
                            // every pass instead of stopping at the first match.
                            for (PassModel pass:pass_list) {
                                if(pass.getGuid().equals(guid)){
                                    // For the matching host, the status is read again from that
                                    // host's stored row through getApprovalStatus(Cursor), and the
                                    // cursor is closed afterwards.
                                    if(pass.getHostDetails().getHost_id() != null && pass.getHostDetails().getHost_id().equals(host_id)){
                                        Cursor c = ACVisitorDataSource.getInstanceDataSource(mContext).getVisitorHostDetailsByHostId(host_id);
                                        pass.setPassStatus(getApprovalStatus(c));
                                        if(c != null){
                                            c.close();
                                        }
                                    }else if(pass.getHostDetails().getHost_id() == null){
                                        // Such a row cannot be tied to the host, so the whole list
                                        // is reloaded. The load is asynchronous and only replaces
                                        // pass_list later on the main thread, so this loop over
                                        // pass_list is not disturbed.
                                        new GetPassData().execute();
                                    }
                                    // The gate pass id is copied onto every pass with this guid,
                                    // whether or not the host matched.
                                    if(gate_id != null){
                                        pass.setGatePassId(gate_id);
                                    }
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    };
    /**
     * Static values read from preferences in onCreateView and from the config store in onStart, so
     * that the static dialog and the adapters see the same settings.
     */
    static int should_ack_card_wait_tab_gk,show_mob_num,show_non_resident;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is created here and not in onCreateView, so it outlives view re-creation; each
        // onStart wraps this same list in a new adapter.
        pass_list = new ArrayList<PassModel>();
        mhostcallback = this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root_view;
        mInflater = inflater;
        root_view = inflater.inflate(R.layout.pass_queue_waiting_frag,container,false);
        pass_listview = root_view.findViewById(R.id.pass_list);
        add_new_visitor_pass = root_view.findViewById(R.id.add_new_visitor_pass);
        progress_indicator = root_view.findViewById(R.id.progress_indicator);
        no_records_view = root_view.findViewById(R.id.no_records_view);
        // Vertical linear layout: each pass is one row in a single scrolling column.
        LinearLayoutManager lm = new LinearLayoutManager(mContext);
        lm.setOrientation(RecyclerView.VERTICAL);
        pass_listview.setLayoutManager(lm);

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // A value of 1 in the "Login" preferences enables swipe-to-dismiss. The same flag also
        // chooses the query in GetPassData and the state colours in VisitorPassAdapter.
        should_ack_card_wait_tab_gk =  sharedPreferences.getInt("should_ack_card_wait_tab_gk",0);
        if(should_ack_card_wait_tab_gk == 1) {
            // Only left swipes are handled, and drags are off (0). Swipes arrive in onSwiped
            // through this fragment.
            RecyclerItemVisitorWaitingTouchHelper simpleItemTouchCallBack = new RecyclerItemVisitorWaitingTouchHelper(0, ItemTouchHelper.LEFT, PassQueueWaitingFrag.this);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallBack);
            itemTouchHelper.attachToRecyclerView(pass_listview);
        }
        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every return to the screen; the flag limits registration to once per
        // instance.
        if(receivers_registered)
            return;
        receivers_registered = true;
        IntentFilter iff = new IntentFilter();
        iff.addAction(FCMMessageReceiver.MEM_APPR_BROADCST_ACTION);
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from inside this app reach the
        // receiver.
        mContext.registerReceiver(host_decision_receiver, iff, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter iff_pass_issu = new IntentFilter();
        iff_pass_issu.addAction(FCMMessageReceiver.PASS_ISSUANCE_DONE_BROADCST_ACTION);
        mContext.registerReceiver(pass_issuance_done_receiver, iff_pass_issu, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers are removed in one try block. If the first call throws, the second is
        // skipped and the exception is recorded to Crashlytics instead of crashing the fragment.
        try {
            mContext.unregisterReceiver(host_decision_receiver);
            mContext.unregisterReceiver(pass_issuance_done_receiver);
        }catch (Exception e){
            Log.d(this.getClass().getSimpleName(), "Failed to unregister host decision receiver/ pass issuance receiver");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sh = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // comm_id is read only when present. The " " default is never used, because the null check
        // above has already passed.
        if(sh.getString("comm_id", null) != null) {
            comm_id = sh.getString("comm_id", " ");
        }else{
            // When no community id is stored, the related login values are logged and a non-fatal
            // error is recorded. comm_id then keeps its earlier value, which is null on first
            // start, and the config lookups below still run with it.
            FirebaseCrashlytics.getInstance().log("Community ID :"+sh.getString("comm_id", null));
            FirebaseCrashlytics.getInstance().log("Community Name: "+sh.getString("cname", null));
            FirebaseCrashlytics.getInstance().log("User ID: "+sh.getString("uid", null));
            FirebaseCrashlytics.getInstance().log("App Enabled : "+sh.getString("is_app_enabled", null));
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Failed to access community data in waiting tab : Please Check log data"));
        }
        dbHelper = ACVisitorConfigDataSource.getInstanceDataSource(mContext);
        VisDbHelper = ACVisitorDataSource.getInstanceDataSource(mContext);
        // The configuration is reloaded on every start, so changes made elsewhere reach the dialog
        // and the add button the next time this screen is shown.
        VisConfig = dbHelper.getVisitorsConfig(comm_id);
        show_mob_num = dbHelper.getShowMobConfig(comm_id);
        show_non_resident = dbHelper.getShowNonResConfig(comm_id);
        // A new adapter over the same pass_list is bound on each start; the rows it shows are
        // whatever the last load put in the list.
        adapter = new VisitorPassAdapter(mContext,pass_list);
        pass_listview.setAdapter(adapter);
        if(isInitialLoad){
            new GetPassData().execute();
            isInitialLoad = false;
        }
        add_new_visitor_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveFirebaseAnalytics.setUserAction("AddVisiter", "AddVisiterBtn", mContext);
                // finish() only schedules the activity's end, so the startActivity calls below
                // still run from it.
                getActivity().finish();
                ACVisitorConfigDataSource dbHelper = ACVisitorConfigDataSource.getInstanceDataSource(mContext);
                SharedPreferences sh = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
                TreeMap<String, String> VisConfig = dbHelper.getVisitorsConfig(comm_id);
                // When the config says the contact number is "don't ask", the number step is
                // skipped: NewVisitor opens with an empty number as an ordinary, not expected,
                // visitor. Otherwise VisitorEntry opens first.
                if(VisConfig.get("cont_num") != null && VisConfig.get("cont_num").equals("don't ask")){
                    startActivity(new Intent(getActivity(), NewVisitor.class).putExtra("mob_num", "").putExtra("is_expected_visitor", false).putExtra("visitor_type", "visitor"));
                }else
                    startActivity(new Intent(getActivity(), VisitorEntry.class));
            }
        });
        // Community-wide image base URL. GetPassData uses it for rows whose own base URL is null
        // or the text "null".
        curr_comm_img_base_url = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("visitor_image_base_url", null);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, final int position) {
        // Only rows of the VisitorPassAdapter type whose status is approved, rejected or accept
        // package can be dismissed. Rows still pending fall to the else branch.
        if(viewHolder instanceof VisitorPassAdapter.VisitorPassRow && (pass_list.get(position).getPassStatus().equals("approved") || pass_list.get(position).getPassStatus().equals("rejected") ||  pass_list.get(position).getPassStatus().equals("accept package"))) {
            VisitorHostDB item = pass_list.get(position).getHostDetails();
            // When the host row exists by host_id, its read status is set to 1 directly. Otherwise
            // the row is found by guid plus an identifier, where the second argument is 0 with
            // ru_id, 1 with staff_id and -1 with the other person's name.
            if(pass_list.get(position).getHostDetails().getHost_id() != null && VisDbHelper.checkVisitorhostByHostID(item.getHost_id())){
                VisDbHelper.updateVisitorHostReadStatus(item.getHost_id(), 1);
            }else {
                if (item.getRu_id() != null)
                    VisDbHelper.updateVisitorHostReadStatus(item.getGu_id(), 0, item.getRu_id(), 1);
                else if (item.getStaff_id() != null)
                    VisDbHelper.updateVisitorHostReadStatus(item.getGu_id(), 1, item.getStaff_id(), 1);
                else
                    VisDbHelper.updateVisitorHostReadStatus(item.getGu_id(), -1, item.getOthers_person_name(), 1);
            }
            // The list is reloaded instead of removing the row locally, so the row disappears only
            // if the store no longer returns it.
            new GetPassData().execute();
        }else {
            // notifyDataSetChanged rebinds the swiped row, so it is drawn again in place instead
            // of staying swiped off the screen.
            Toast.makeText(mContext, getString(R.string.verify_visitor_first_msg), Toast.LENGTH_LONG).show();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the waiting queue. doInBackground reads and builds rows, onProgressUpdate publishes
     * them on the main thread, and onPostExecute does nothing beyond the base call.
     */
    protected class GetPassData extends AsyncTask<String, String, String> {
        ArrayList<PassModel> temp_pass_list;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new list for each run. Rows are built here off the main thread and copied into
            // pass_list only in onProgressUpdate.
            temp_pass_list = new ArrayList<>();
            progress_indicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                Cursor c;
                // The swipe setting picks which variant of the in-process query runs, passing true
                // when it is 1 and false otherwise.
                if(should_ack_card_wait_tab_gk == 1){
                    c = ACVisitorDataSource.getInstanceDataSource(mContext).getVisitorHostInProcessAndReadStatus(true);
                }else{
                    c = ACVisitorDataSource.getInstanceDataSource(mContext).getVisitorHostInProcessAndReadStatus(false);
                }
                if(c != null && c.getCount() > 0){
                    // The loop starts at the cursor's current position and moves forward with
                    // moveToNext until it passes the last row.
                    while (!c.isAfterLast()) {
                        // The stored time is re-formatted for display. For example, a stored time
                        // of 14:07:00 is shown as 02:07 PM, with the day and month swapped into
                        // dd/MM/yyyy order. The parse sits outside the per-row try, so a
                        // ParseException ends the whole loop.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        java.util.Date date_string = sdf.parse(c.getString(c.getColumnIndex("visit_date_time")));
                        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
                        String vis_date_time = sdf2.format(date_string);
                        // units holds the host label: the unit name when ru_id is non-empty, else
                        // the staff name when staff_id is non-empty, else the to_meet text.
                        String units = "";
                        // a row that fails to load is skipped
                        try {
                            if(c.getString(c.getColumnIndex("ru_id")) != null && c.getString(c.getColumnIndex("ru_id")).length() != 0)
                                units += ACUnitsDataSource.getInstanceDataSource(mContext).getUnitNameById(c.getString(c.getColumnIndex("ru_id")), true);
                            else if(c.getString(c.getColumnIndex("staff_id")) != null && c.getString(c.getColumnIndex("staff_id")).length() != 0){
                                // The staff member is looked up one way first, then by a second
                                // lookup when the first cursor is empty. A staff name is added
                                // only when one of them returns a row.
                                Cursor temp = ACStaffDataSource.getInstanceDataSource(mContext).getStaff(c.getString(c.getColumnIndex("staff_id")));
                                if(temp.getCount() == 0){
                                    temp.close();
                                    temp = ACStaffDataSource.getInstanceDataSource(mContext).getStaffByID(c.getString(c.getColumnIndex("staff_id")));
                                }
                                if(temp.getCount() > 0)
                                    units += temp.getString(temp.getColumnIndex("staff_name"));
                                if(temp != null)
                                    temp.close();
                            }else{
                                // The concatenation is never null, so units is always replaced by
                                // to_meet here, which may itself be null.
                                if(units + c.getString(c.getColumnIndex("to_meet")) != null)
                                    units = c.getString(c.getColumnIndex("to_meet"));
                            }

                            // Only columns that are not SQL NULL are copied into the host record,
                            // so absent values keep the record's defaults.
                            VisitorHostDB visitorHostDB = new VisitorHostDB();
                            if(!c.isNull(c.getColumnIndex("host_id")))
                                visitorHostDB.setHost_id(c.getString(c.getColumnIndex("host_id")));
                            visitorHostDB.setGu_id(c.getString(c.getColumnIndex("guid")));
                            if(!c.isNull(c.getColumnIndex("gate_pass_id")))
                                visitorHostDB.setGate_pass_id(c.getString(c.getColumnIndex("gate_pass_id")));
                            if(!c.isNull(c.getColumnIndex("ru_id")))
                                visitorHostDB.setRu_id(c.getString(c.getColumnIndex("ru_id")));
                            if(!c.isNull(c.getColumnIndex("staff_id")))
                                visitorHostDB.setStaff_id(c.getString(c.getColumnIndex("staff_id")));
                            if(!c.isNull(c.getColumnIndex("to_meet"))) {
                                visitorHostDB.setTo_meet(c.getString(c.getColumnIndex("to_meet")));
                                // to_meet is copied into both fields; getHostName and onSwiped use
                                // the others-person name when there is neither a unit nor a staff
                                // host.
                                visitorHostDB.setOthers_person_name(c.getString(c.getColumnIndex("to_meet")));
                            }
                            if(!c.isNull(c.getColumnIndex("push_notification_approval_status")))
                                visitorHostDB.setPn_approval_status(c.getString(c.getColumnIndex("push_notification_approval_status")));
                            if(!c.isNull(c.getColumnIndex("push_approval_initiated_timestamp")))
                                visitorHostDB.setPn_initiated_timestamp(c.getString(c.getColumnIndex("push_approval_initiated_timestamp")));
                            if(!c.isNull(c.getColumnIndex("push_approval_decision_timestamp")))
                                visitorHostDB.setPn_approval_decision_timestamp(c.getString(c.getColumnIndex("push_approval_decision_timestamp")));
                            if(!c.isNull(c.getColumnIndex("push_responded_by_user_id")))
                                visitorHostDB.setPn_responded_by_user_id(c.getString(c.getColumnIndex("push_responded_by_user_id")));
                            if(!c.isNull(c.getColumnIndex("manual_approval_status")))
                                visitorHostDB.setManual_approval_status(c.getString(c.getColumnIndex("manual_approval_status")));
                            if(!c.isNull(c.getColumnIndex("manual_approval_timestamp")))
                                visitorHostDB.setManual_approval_timestamp(c.getString(c.getColumnIndex("manual_approval_timestamp")));
                            if(!c.isNull(c.getColumnIndex("host_status")))
                                visitorHostDB.setHost_status(c.getString(c.getColumnIndex("host_status")));
                            if(!c.isNull(c.getColumnIndex("inserted_on")))
                                visitorHostDB.setInserted_on(c.getString(c.getColumnIndex("inserted_on")));
                            if(!c.isNull(c.getColumnIndex("community_id")))
                                visitorHostDB.setCommunity_id(c.getString(c.getColumnIndex("community_id")));
                            if(!c.isNull(c.getColumnIndex("inserted_by")))
                                visitorHostDB.setInserted_by(c.getString(c.getColumnIndex("inserted_by")));
                            if(!c.isNull(c.getColumnIndex("updated_on")))
                                visitorHostDB.setUpdated_on(c.getString(c.getColumnIndex("updated_on")));
                            if(!c.isNull(c.getColumnIndex("updated_by")))
                                visitorHostDB.setUpdated_by(c.getString(c.getColumnIndex("updated_by")));
                            if(!c.isNull(c.getColumnIndex("manual_approved_by")))
                                visitorHostDB.setManual_approved_by(c.getString(c.getColumnIndex("manual_approved_by")));
                            if(!c.isNull(c.getColumnIndex("preapproved_by_host")))
                                visitorHostDB.setPreapproved_by_host(c.getInt(c.getColumnIndex("preapproved_by_host")));
                            if(!c.isNull(c.getColumnIndex("intimation_guid")))
                                visitorHostDB.setIntimation_guid(c.getString(c.getColumnIndex("intimation_guid")));
                            if(!c.isNull(c.getColumnIndex("exp_vis_accept_package")))
                                visitorHostDB.setExp_vis_accept_package(c.getInt(c.getColumnIndex("exp_vis_accept_package")));
                            // A decision counts as made when any one of the push, manual or host
                            // statuses is "approved" or "rejected".
                            if(  (visitorHostDB.getPn_approval_status()!= null && (visitorHostDB.getPn_approval_status().equals("approved") || visitorHostDB.getPn_approval_status().equals("rejected")))
                                    ||(visitorHostDB.getManual_approval_status() != null && (visitorHostDB.getManual_approval_status().equals("approved") || visitorHostDB.getManual_approval_status().equals("rejected")))
                                    || (visitorHostDB.getHost_status() != null  && (visitorHostDB.getHost_status().equals("approved") || visitorHostDB.getHost_status().equals("rejected"))))
                                visitorHostDB.setIs_appr_decided(true);
                            String approval_status = getApprovalStatus(visitorHostDB);
                            PassModel passModel = new PassModel();
                            // A pass_number of "0" is shown as "-"; VisitorPassAdapter hides the
                            // number label for "-".
                            passModel.setPassNo(c.getString(c.getColumnIndex("pass_number")).equals("0") ? "-" : c.getString(c.getColumnIndex("pass_number")));
                            passModel.setVisitorName(c.getString(c.getColumnIndex("visitor_name")));
                            passModel.setPurpose(c.isNull(c.getColumnIndex("purpose")) ? "-" : c.getString(c.getColumnIndex("purpose")));

                            passModel.setVisitDate(vis_date_time);
                            passModel.setGuid(c.getString(c.getColumnIndex("pass_guid")));
                            passModel.setUnits(units);
                            passModel.setPassStatus(approval_status);
                            passModel.setImageUrl(c.getString(c.getColumnIndex("visitor_image")));
                            passModel.setGatePassId(c.getString(c.getColumnIndex("pass_gate_id")));
                            // The row's own image base URL is used unless it is NULL or the
                            // literal text "null", in which case the community URL read in onStart
                            // is used.
                            passModel.setVisImageBaseUrl((c.isNull(c.getColumnIndex("vis_img_base_url")) || c.getString(c.getColumnIndex("vis_img_base_url")).equals("null")) ? curr_comm_img_base_url : c.getString(c.getColumnIndex("vis_img_base_url")));
                            passModel.setVisitDateObj(date_string);
                            // Body temperature is shown as value, degree sign and unit, for
                            // example 36.6 followed by the symbol and the unit letter. NULL gives
                            // "NA", as does a NULL mask value below.
                            passModel.setVisTemp(c.isNull(c.getColumnIndex("vis_body_temp")) ? "NA" : c.getString(c.getColumnIndex("vis_body_temp")) + getString(R.string.temp_degree_symbol)
                                    + c.getString(c.getColumnIndex("vis_body_temp_units")));
                            passModel.setHasMask(c.isNull(c.getColumnIndex("vis_has_mask")) ? "NA" : c.getString(c.getColumnIndex("vis_has_mask")));
                            passModel.setHostDetails(visitorHostDB);
                            temp_pass_list.add(passModel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        c.moveToNext();
                    }
                    c.close();
                    // The comparator compares o2 against o1, so the newest visit comes first.
                    Collections.sort(temp_pass_list, new Comparator<PassModel>() {
                        @Override
                        public int compare(PassModel o1, PassModel o2) {
                            return o2.getVisitDateObj().compareTo(o1.getVisitDateObj());
                        }
                    });
                    // publishProgress carries the outcome to the main thread: "0" means rows were
                    // read, "1" means the cursor was null or empty.
                    publishProgress("0");
                }else{
                    if(c != null)
                        c.close();
                    publishProgress("1");
                }

            } catch (ParseException p) {
                p.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The string code sent from doInBackground is parsed back into an int to pick the
            // branch.
            switch(Integer.parseInt(values[0])){
                case 0:
                    progress_indicator.setVisibility(View.GONE);
                    no_records_view.setVisibility(View.GONE);
                    // The shared list is refilled in place, not replaced, because the adapter
                    // holds a reference to this exact list object.
                    pass_list.clear();
                    pass_list.addAll(temp_pass_list);
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    // On an empty result the shared list is cleared too, so rows from an earlier
                    // load do not stay on screen.
                    pass_list.clear();
                    adapter.notifyDataSetChanged();
                    progress_indicator.setVisibility(View.GONE);
                    no_records_view.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * One queue entry: display fields for the row plus the VisitorHostDB record that status
     * decisions and manual verification work on.
     */
    class PassModel {
        public String passNo;
        public String visitorName;
        public String units;
        public String visitDate;
        public String mobileNo;
        public String ImageUrl;
        public String Guid;
        public String gatePassId;
        public String OutDate;
        public String vehicleNo;
        public String delayTime;
        public String CancelDate;
        public boolean isDelay;
        public String passStatus;
        public String purpose;
        public String visImageBaseUrl;
        /**
         * The parsed visit time, which is used for the newest-first sort; visitDate holds only the
         * display string.
         */
        public Date visitDateObj;
        public String visTemp,hasMask;
        public VisitorHostDB hostDetails;

        public VisitorHostDB getHostDetails() {
            return hostDetails;
        }

        public void setHostDetails(VisitorHostDB hostDetails) {
            this.hostDetails = hostDetails;
        }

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

        public Date getVisitDateObj() {
            return visitDateObj;
        }

        public void setVisitDateObj(Date visitDateObj) {
            this.visitDateObj = visitDateObj;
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
            if (obj == this) { return true; }
            if (!(obj instanceof PassModel)) {
                return false;
            }
            PassModel o = (PassModel) obj;
            // The ternary binds after the &&. Two models are equal when the guids match, the other
            // model's host_id is not null, and the host_ids match. getManualVerfResult relies on
            // this through indexOf, where a probe with a null host_id matches nothing.
            return o.getGuid().equals(this.Guid) && o.getHostDetails().getHost_id() != null ?
                    o.getHostDetails().getHost_id().equals(this.hostDetails.getHost_id()) : false;
        }
    }

    /**
     * An adapter for the visitor_pass_queue_row layout. Removal and restore are limited to decided
     * rows, and each row switches between an online layout and a manual layout by status.
     */
    public class PassAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private List<PassModel> mPassList;
        private Context activity;

        public PassAdapter(Context activity, List<PassModel> passListData) {
            this.mPassList = passListData;
            this.activity = activity;
        }

        /**
         * Removes the row only when its status is decided; the call to notifyDataSetChanged runs
         * either way. On removal, the inside tab is told to refresh and the pass's read flag is
         * set to 1.
         */
        public void removeItem(int position) {
            PassModel item = mPassList.get(position);
            if(item.getPassStatus().equals("rejected") || item.getPassStatus().equals("approved") || item.getPassStatus().equals("accept package")) {
                mPassList.remove(position);
                if(getItemCount() == 0){
                    progress_indicator.setVisibility(View.GONE);
                    no_records_view.setVisibility(View.VISIBLE);
                }
                Intent intent2 = new Intent();
                intent2.setAction(VisitorPassQueue.PASS_INSIDE_TAB_REFRESH);
                // The broadcast is sent through the application context with the
                // PASS_INSIDE_TAB_REFRESH action, for a receiver registered elsewhere.
                mContext.getApplicationContext().sendBroadcast(intent2);
                ACVisitorDataSource.getInstanceDataSource(mContext).updateIsPassStatusReadFlag(item.getGuid(),1);
            }
            notifyDataSetChanged();
        }

        public void restoreItem(PassModel item, int position) {
            PassModel item_from_pass_list = mPassList.get(position);
            // The item is inserted only when the row currently at that position is approved or
            // rejected; the position must be within the list, or get throws.
            if(item_from_pass_list.getPassStatus().equals("rejected") || item_from_pass_list.getPassStatus().equals("approved")) {
                mPassList.add(position, item);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mPassList.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row_view;
            row_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.visitor_pass_queue_row, parent, false);
            return new PassQueueRow(row_view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            PassModel pass_obj = mPassList.get(position);
            String final_img_path = null;
            PassQueueRow row = (PassQueueRow) holder;
            row.visitor_name.setText(pass_obj.getVisitorName());
            row.visit_purpose.setText(pass_obj.getPurpose());
            row.visitor_to_meet.setText(pass_obj.getUnits());
            // An empty or null image URL goes straight to the placeholder in the else branch.
            if(mPassList.get(position).getImageUrl() != null && mPassList.get(position).getImageUrl().length() > 0) {
                String img_name = null, img_path = null;
                // The file name is the last segment after "/" or, when there is no "/", after
                // "___". For example, "a/b/pic.jpg" gives "pic.jpg" and "x___pic.jpg" gives
                // "pic.jpg".
                if (mPassList.get(position).getImageUrl().contains("/"))
                    img_name = mPassList.get(position).getImageUrl().split("/", 0)[mPassList.get(position).getImageUrl().split("/", 0).length - 1];
                else
                    img_name = mPassList.get(position).getImageUrl().split("___", 0)[mPassList.get(position).getImageUrl().split("___", 0).length - 1];
                // Two local places are checked in order: the app's own pictures folder and then a
                // public "AC_resize" folder. The first one that holds the file wins.
                File img_dir = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card));
                File resize_img_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AC_resize");
                if (new File(img_dir.getPath() + File.separator + img_name).exists())
                    img_path = img_dir.getPath() + File.separator + img_name;
                else if (new File(resize_img_dir.getPath() + File.separator + img_name).exists())
                    img_path = resize_img_dir.getPath() + File.separator + img_name;
                else if (!new File(resize_img_dir.getPath() + File.separator + img_name).exists()) {
                    img_path = mPassList.get(position).getImageUrl();
                }

                // An existing local path loads from disk. A path containing "___" loads from the
                // row's base URL plus the path. Anything else, such as a "/" path with no file,
                // shows the placeholder.
                if (img_path != null && img_path.contains("/") && new File(img_path).exists()) {
                    final_img_path = img_path;
                    Picasso.get().load(new File(img_path)).placeholder(R.drawable.empty_user_profile).resize(300, 300).into(row.visitor_pic);
                    Picasso.get().load(new File(img_path)).placeholder(R.drawable.empty_user_profile).resize(300, 300).into(row.visitor_pic_02);
                } else if (img_path != null && img_path.contains("___")) {
                    visitor_image_base_url = pass_obj.getVisImageBaseUrl();
                    final_img_path = img_path;
                    Picasso.get().load(visitor_image_base_url + img_path).placeholder(R.drawable.empty_user_profile).resize(300, 300).into(row.visitor_pic);
                    Picasso.get().load(visitor_image_base_url + img_path).placeholder(R.drawable.empty_user_profile).resize(300, 300).into(row.visitor_pic_02);
                } else{
                    row.visitor_pic.setImageResource(R.drawable.empty_user_profile);
                    row.visitor_pic_02.setImageResource(R.drawable.empty_user_profile);
                    final_img_path = null;
                }
            }else{
                row.visitor_pic.setImageResource(R.drawable.empty_user_profile);
                row.visitor_pic_02.setImageResource(R.drawable.empty_user_profile);
            }
            // A final copy lets the click listeners below reuse the path that was chosen when the
            // row was bound.
            String finalImg_path = final_img_path;
            row.visitor_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full-size dialog repeats the thumbnail's source rules: local file, then
                    // base URL plus the "___" path. With no usable path, the dialog opens with no
                    // image loaded.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View custom_dialog = inflater.inflate(R.layout.custom_fullimage_dialog, (ViewGroup) v.findViewById(R.id.layout_root));
                    ImageView fullimage = custom_dialog.findViewById(R.id.fullimage);
                    if(finalImg_path != null && finalImg_path.contains("/") && new File(finalImg_path).exists())
                        Picasso.get().load(new File(finalImg_path)).placeholder(R.drawable.empty_user_profile).error(R.drawable.empty_user_profile).into(fullimage);
                    else if(finalImg_path != null && finalImg_path.contains("___")){
                        visitor_image_base_url = pass_obj.getVisImageBaseUrl();
                        Picasso.get().load(visitor_image_base_url + finalImg_path).placeholder(R.drawable.empty_user_profile).error(R.drawable.empty_user_profile).into(fullimage);
                    }
                    builder.setView(custom_dialog);
                    builder.create();
                    builder.show();
                }
            });

            row.visitor_pic_02.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View custom_dialog = inflater.inflate(R.layout.custom_fullimage_dialog, (ViewGroup) v.findViewById(R.id.layout_root));
                    ImageView fullimage = custom_dialog.findViewById(R.id.fullimage);
                    if(finalImg_path != null && finalImg_path.contains("/") && new File(finalImg_path).exists())
                        Picasso.get().load(new File(finalImg_path)).placeholder(R.drawable.empty_user_profile).error(R.drawable.empty_user_profile).into(fullimage);
                    else if(finalImg_path != null && finalImg_path.contains("___")){
                        visitor_image_base_url = pass_obj.getVisImageBaseUrl();
                        Picasso.get().load(visitor_image_base_url + finalImg_path).placeholder(R.drawable.empty_user_profile).error(R.drawable.empty_user_profile).into(fullimage);
                    }
                    builder.setView(custom_dialog);
                    builder.create();
                    builder.show();
                }
            });
            // Status picks the layout. Approved and rejected show the online layout with their
            // state panel, and accept package uses the manual layout with an orange label. Pending
            // and manual statuses are handled in the final else.
            if(pass_obj.getPassStatus().equals("approved")){
                row.online_layout.setVisibility(View.VISIBLE);
                row.manual_layout.setVisibility(View.GONE);
                row.approved_layout.setVisibility(View.VISIBLE);
                row.rejected_layout.setVisibility(View.GONE);
                row.pending_layout.setVisibility(View.GONE);
                row.btn_visitor_approved_action.setVisibility(View.INVISIBLE);

                row.btn_visitor_approved_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SaveFirebaseAnalytics.setUserAction("VisiterWaiting", "ApprovedVerificationBtn", mContext);
                        // position is the one captured at bind time; the size check avoids an
                        // out-of-range remove when the list has shrunk since then.
                        if(position < mPassList.size()) {
                            mPassList.remove(position);
                        }
                        notifyDataSetChanged();
                        if(getItemCount() == 0){
                            progress_indicator.setVisibility(View.GONE);
                            no_records_view.setVisibility(View.VISIBLE);
                        }
                        Intent intent2 = new Intent();
                        intent2.setAction(VisitorPassQueue.PASS_INSIDE_TAB_REFRESH);
                        // After an approved row is acknowledged, the inside tab is told to refresh
                        // and the pass's read flag is set to 1.
                        mContext.getApplicationContext().sendBroadcast(intent2);
                        ACVisitorDataSource.getInstanceDataSource(mContext).updateIsPassStatusReadFlag(pass_obj.getGuid(),1);
                    }
                });
            }else if(pass_obj.getPassStatus().equals("rejected")){
                row.online_layout.setVisibility(View.VISIBLE);
                row.manual_layout.setVisibility(View.GONE);
                row.approved_layout.setVisibility(View.GONE);
                row.rejected_layout.setVisibility(View.VISIBLE);
                row.pending_layout.setVisibility(View.GONE);
                row.btn_visitor_rejected_action.setVisibility(View.INVISIBLE);

                row.btn_visitor_rejected_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SaveFirebaseAnalytics.setUserAction("VisiterWaiting", "RejectedVerificationBtn", mContext);
                        if(position < mPassList.size()) {
                            mPassList.remove(position);
                        }
                        notifyDataSetChanged();
                        if(getItemCount() == 0){
                            progress_indicator.setVisibility(View.GONE);
                            no_records_view.setVisibility(View.VISIBLE);
                        }
                        // Unlike the approved and package buttons, this one sends no inside-tab
                        // refresh broadcast; it only removes the row and sets the read flag.
                        ACVisitorDataSource.getInstanceDataSource(mContext).updateIsPassStatusReadFlag(pass_obj.getGuid(),1);
                    }
                });

            }else if(pass_obj.getPassStatus().equals("accept package")){
                row.online_layout.setVisibility(View.GONE);
                row.manual_layout.setVisibility(View.VISIBLE);
                row.visitor_name_02.setText(pass_obj.getVisitorName());
                row.visit_purpose_02.setText(pass_obj.getPurpose());
                row.visitor_to_meet_02.setText(pass_obj.getUnits());
                row.btn_visitor_verify_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(position < mPassList.size()) {
                            mPassList.remove(position);
                        }
                        notifyDataSetChanged();
                        if(getItemCount() == 0){
                            progress_indicator.setVisibility(View.GONE);
                            no_records_view.setVisibility(View.VISIBLE);
                        }
                        Intent intent2 = new Intent();
                        intent2.setAction(VisitorPassQueue.PASS_INSIDE_TAB_REFRESH);
                        mContext.getApplicationContext().sendBroadcast(intent2);
                        ACVisitorDataSource.getInstanceDataSource(mContext).updateIsPassStatusReadFlag(pass_obj.getGuid(),1);
                    }
                });
                row.btn_visitor_verify_action.setBackgroundColor(getResources().getColor(R.color.orange_color_variant_2));
                row.btn_visitor_verify_action.setText(getString(R.string.in_cap_label));
                // The button is set up with a listener, text and colour but left INVISIBLE, so
                // package rows show only the accept-package label.
                row.btn_visitor_verify_action.setVisibility(View.INVISIBLE);
                row.manual_verf_label.setText(getString(R.string.accept_package_label));
                row.manual_verf_label.setTextColor(getResources().getColor(R.color.orange_color_variant_2));

            }else{
                // Pending statuses show only the pending panel inside the online layout.
                if(pass_obj.getPassStatus().equals("in process") || pass_obj.getPassStatus().equals("initiated")){
                    row.online_layout.setVisibility(View.VISIBLE);
                    row.manual_layout.setVisibility(View.GONE);
                    row.approved_layout.setVisibility(View.GONE);
                    row.rejected_layout.setVisibility(View.GONE);
                    row.pending_layout.setVisibility(View.VISIBLE);

                }else if(pass_obj.getPassStatus().equals("manual") || pass_obj.getPassStatus().equals("no response") || pass_obj.getPassStatus().equals("not initiated")){
                    row.online_layout.setVisibility(View.GONE);
                    row.manual_layout.setVisibility(View.VISIBLE);
                    row.visitor_name_02.setText(pass_obj.getVisitorName());
                    row.visit_purpose_02.setText(pass_obj.getPurpose());
                    row.visitor_to_meet_02.setText(pass_obj.getUnits());
                    row.btn_visitor_verify_action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SaveFirebaseAnalytics.setUserAction("VisiterWaiting", "ManualVerificationBtn", mContext);

                            Bundle args = new Bundle();
                            args.putString("host_name", getHostName(pass_obj.getHostDetails()));
                            args.putString("unit_id", pass_obj.getHostDetails().getRu_id());
                            args.putString("staff_id", pass_obj.getHostDetails().getStaff_id());
                            // The bound position and the pass guid and host id go to the dialog,
                            // so that getManualVerfResult can find the row again even if the list
                            // changes meanwhile.
                            args.putInt("position", position);
                            args.putString("pass_guid", pass_obj.getGuid());
                            args.putString("host_id", pass_obj.getHostDetails().getHost_id());
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            ManualVerfDialog manual_verf_dialog = new ManualVerfDialog();
                            manual_verf_dialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                            manual_verf_dialog.setArguments(args);
                            manual_verf_dialog.show(fm, "");
                        }
                    });
                    row.btn_visitor_verify_action.setBackgroundColor(getResources().getColor(R.color.material_light_blue));
                    row.btn_visitor_verify_action.setText(getString(R.string.verify_label));
                    row.btn_visitor_verify_action.setVisibility(View.VISIBLE);
                    row.manual_verf_label.setText(getString(R.string.manual_verf_label));
                    row.manual_verf_label.setTextColor(getResources().getColor(R.color.material_light_blue));
                }
            }
        }

        /**
         * Holds both halves of the row, the online layout fields and the "_02" manual layout
         * fields, since one row view switches between them.
         */
        public class PassQueueRow extends RecyclerView.ViewHolder {
            TextView visitor_name, visit_purpose, visitor_to_meet, visitor_name_02, visit_purpose_02, visitor_to_meet_02, manual_verf_label;
            CardView pass_row_root;
            RelativeLayout approved_layout, rejected_layout,pending_layout;
            LinearLayout online_layout,manual_layout;
            Button btn_visitor_verify_action,btn_visitor_approved_action,btn_visitor_rejected_action;
            ImageView visitor_pic,visitor_pic_02;

            public PassQueueRow(@NonNull View itemView) {
                super(itemView);
                visitor_name = itemView.findViewById(R.id.name_txt);
                visit_purpose = itemView.findViewById(R.id.visit_purpose_txt);
                visitor_pic = itemView.findViewById(R.id.profile_pic);
                visitor_to_meet = itemView.findViewById(R.id.unit_numbers);
                visitor_name_02 = itemView.findViewById(R.id.name_txt_02);
                visit_purpose_02 = itemView.findViewById(R.id.visit_purpose_txt_02);
                visitor_pic_02 = itemView.findViewById(R.id.profile_pic_02);
                visitor_to_meet_02 = itemView.findViewById(R.id.unit_numbers_02);
                manual_verf_label = itemView.findViewById(R.id.manual_verf_label);
                pass_row_root = itemView.findViewById(R.id.card_info);
                approved_layout = itemView.findViewById(R.id.approved_layout);
                rejected_layout = itemView.findViewById(R.id.rejected_layout);
                pending_layout = itemView.findViewById(R.id.pending_layout);
                btn_visitor_approved_action = itemView.findViewById(R.id.btn_visitor_approved_action);
                btn_visitor_verify_action = itemView.findViewById(R.id.btn_visitor_verify_action);
                btn_visitor_rejected_action = itemView.findViewById(R.id.btn_visitor_rejected_action);
                online_layout = itemView.findViewById(R.id.online_layout);
                manual_layout = itemView.findViewById(R.id.manual_layout);
            }
        }
    }

    /**
     * The adapter bound in onStart. Each row shows name, pass number, host label, temperature and
     * mask, plus one state view chosen by status. Only manual statuses get an action that opens
     * ManualVerfDialog.
     */
    public class VisitorPassAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private List<PassModel> mPassList;
        private Context activity;

        public VisitorPassAdapter(Context activity, List<PassModel> passListData) {
            this.mPassList = passListData;
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            return mPassList.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row_view;
            row_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vistor_data_row_item, parent, false);
            return new VisitorPassRow(row_view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            PassModel pass_obj = mPassList.get(position);
            VisitorPassRow visPassRow = (VisitorPassRow) holder;
            visPassRow.vis_name_txt.setText(pass_obj.getVisitorName());
            // "-" marks a missing pass number (stored as "0"), and the label is hidden. Otherwise
            // it is shown after the hash symbol.
            if(!pass_obj.getPassNo().equals("-")){
                visPassRow.vis_pass_num_txt.setText(mContext.getString(R.string.hash_symbol_label) + pass_obj.getPassNo());
                visPassRow.vis_pass_num_txt.setVisibility(View.VISIBLE);
            }else{
                visPassRow.vis_pass_num_txt.setVisibility(View.GONE);
            }
            visPassRow.unit_name_txt.setText(pass_obj.getUnits());
            visPassRow.vis_temp_txt.setText(pass_obj.getVisTemp());
            visPassRow.vis_mask_txt.setText(pass_obj.getHasMask());
            // Each of the five status branches sets the visibility of all five action and state
            // views, because rows are recycled and would otherwise keep the previous row's state.
            if(pass_obj.getPassStatus() != null && pass_obj.getPassStatus().equals("approved")){
                visPassRow.btn_vis_action.setText(getString(R.string.call_now_label));
                visPassRow.btn_vis_action.setVisibility(View.GONE);
                visPassRow.btn_vis_manual_verify.setVisibility(View.GONE);
                visPassRow.vis_rejected_state.setVisibility(View.GONE);
                visPassRow.vis_approved_state.setVisibility(View.VISIBLE);
                visPassRow.vis_in_progress.setVisibility(View.GONE);
                visPassRow.vis_approved_state.setText(getString(R.string.approved_for_entry_label));
                // The state colour is applied only when swipe acknowledgement is on; otherwise the
                // view keeps whatever background it already has.
                if(should_ack_card_wait_tab_gk == 1)
                    visPassRow.vis_approved_state.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_green));
            }else if(pass_obj.getPassStatus() != null && pass_obj.getPassStatus().equals("rejected")){
                visPassRow.btn_vis_action.setText(getString(R.string.call_now_label));
                visPassRow.btn_vis_action.setVisibility(View.GONE);
                visPassRow.btn_vis_manual_verify.setVisibility(View.GONE);
                visPassRow.vis_rejected_state.setVisibility(View.VISIBLE);
                visPassRow.vis_in_progress.setVisibility(View.GONE);
                visPassRow.vis_approved_state.setVisibility(View.GONE);
                if(should_ack_card_wait_tab_gk == 1)
                    visPassRow.vis_rejected_state.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_red));
            }else if(pass_obj.getPassStatus() != null && pass_obj.getPassStatus().equals("accept package")){
                visPassRow.btn_vis_action.setText(getString(R.string.call_now_label));
                visPassRow.btn_vis_action.setVisibility(View.GONE);
                visPassRow.btn_vis_manual_verify.setVisibility(View.GONE);
                visPassRow.vis_rejected_state.setVisibility(View.GONE);
                visPassRow.vis_approved_state.setVisibility(View.VISIBLE);
                visPassRow.vis_in_progress.setVisibility(View.GONE);
                // Accept package reuses the approved state view with its own text and yellow
                // colour, instead of a separate view.
                visPassRow.vis_approved_state.setText(getString(R.string.accept_package_label));
                if(should_ack_card_wait_tab_gk == 1)
                    visPassRow.vis_approved_state.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_yellow));
            }else if((pass_obj.getPassStatus() != null) && (pass_obj.getPassStatus().equals("in process") || pass_obj.getPassStatus().equals("initiated"))){
                visPassRow.btn_vis_action.setText(getString(R.string.call_now_label));
                visPassRow.btn_vis_action.setVisibility(View.GONE);
                visPassRow.btn_vis_manual_verify.setVisibility(View.GONE);
                visPassRow.vis_rejected_state.setVisibility(View.GONE);
                visPassRow.vis_in_progress.setVisibility(View.VISIBLE);
                visPassRow.vis_approved_state.setVisibility(View.GONE);
            }else if(pass_obj.getPassStatus() != null && (pass_obj.getPassStatus().equals("manual") || pass_obj.getPassStatus().equals("no response") || pass_obj.getPassStatus().equals("not initiated"))){
                visPassRow.btn_vis_action.setText(getString(R.string.verify_label));
                visPassRow.btn_vis_action.setVisibility(View.VISIBLE);
                visPassRow.btn_vis_manual_verify.setVisibility(View.VISIBLE);
                visPassRow.btn_vis_manual_verify.setText(getString(R.string.manual_verf_label));
                visPassRow.vis_rejected_state.setVisibility(View.GONE);
                visPassRow.vis_approved_state.setVisibility(View.GONE);
                visPassRow.vis_in_progress.setVisibility(View.GONE);
                visPassRow.btn_vis_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        // getHostName runs at click time, so it reads the unit or staff name as
                        // stored at that moment.
                        args.putString("host_name", getHostName(pass_obj.getHostDetails()));
                        args.putString("unit_id", pass_obj.getHostDetails().getRu_id());
                        args.putString("staff_id", pass_obj.getHostDetails().getStaff_id());
                        args.putInt("position", position);
                        args.putString("pass_guid", pass_obj.getGuid());
                        args.putString("host_id",pass_obj.getHostDetails().getHost_id());
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        ManualVerfDialog manual_verf_dialog = new ManualVerfDialog();
                        manual_verf_dialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                        manual_verf_dialog.setArguments(args);
                        manual_verf_dialog.show(fm, "");
                    }
                });
            }
        }

        /**
         * Views of one vistor_data_row_item row. The entry and exit time views and the layout
         * references are found here but not set by the adapter.
         */
        public class VisitorPassRow extends RecyclerView.ViewHolder {
            TextView vis_name_txt,vis_pass_num_txt,unit_name_txt,entry_time_txt,exit_time_txt,vis_temp_txt,vis_mask_txt,btn_vis_action,btn_vis_manual_verify,vis_rejected_state,vis_approved_state,vis_in_progress;
            RelativeLayout card_root_layout;
            CardView layout_root;

            public VisitorPassRow(@NonNull View itemView) {
                super(itemView);
                vis_name_txt = itemView.findViewById(R.id.vis_name_txt);
                vis_temp_txt = itemView.findViewById(R.id.vis_temp_txt);
                vis_mask_txt = itemView.findViewById(R.id.vis_mask_txt);
                unit_name_txt = itemView.findViewById(R.id.unit_name_txt);
                vis_pass_num_txt = itemView.findViewById(R.id.vis_pass_num_txt);
                btn_vis_action = itemView.findViewById(R.id.btn_vis_action);
                btn_vis_manual_verify = itemView.findViewById(R.id.btn_vis_manual_verify);
                vis_rejected_state = itemView.findViewById(R.id.vis_rejected_state);
                vis_approved_state = itemView.findViewById(R.id.vis_approved_state);
                vis_in_progress = itemView.findViewById(R.id.vis_in_progress);
                entry_time_txt = itemView.findViewById(R.id.entry_time_txt);
                exit_time_txt = itemView.findViewById(R.id.exit_time_txt);
                card_root_layout = itemView.findViewById(R.id.card_root);
                layout_root = itemView.findViewById(R.id.layout_root);
            }
        }
    }

    /**
     * Resolves a display name for the host in the same order as the units label in GetPassData:
     * unit name, then staff name by user id, then the other person's name. Empty ids count as
     * absent.
     */
    public String getHostName(VisitorHostDB hostDetails){
        if(hostDetails.getRu_id() != null && hostDetails.getRu_id().length() != 0){
            return  ACUnitsDataSource.getInstanceDataSource(mContext).getUnitNameById(hostDetails.getRu_id(), true);
        }else if(hostDetails.getStaff_id() != null && hostDetails.getStaff_id().length() != 0){
            return ACStaffDataSource.getInstanceDataSource(mContext).getStaffNameByUserID(hostDetails.getStaff_id());
        }else{
            return hostDetails.getOthers_person_name();
        }
    }

    /**
     * Maps a host record to the single status string the rows switch on. With host_status "in
     * process", the push status decides. "not initiated" or "no response" gives the manual status,
     * or "no response" when that is null. "initiated" stays "initiated", and "approved" or
     * "rejected" is passed through. If both push and manual are null the result is "in process",
     * and any other mix gives null. Outside "in process" the result is "accept package" when
     * preapproved is 1, host_status is "approved" and the accept-package flag is 1, or when the
     * push status is "accept package"; otherwise it is host_status itself. host_status must not be
     * null. Outside "in process", a null push status falls back to host_status.
     */
    public String getApprovalStatus(VisitorHostDB visitorHostDB){
        String approvalStatus = null;
        // For example, host_status "in process" with push "initiated" gives "initiated".
        // Host_status "approved" with preapproved 0 and push status null gives "approved".
        if(visitorHostDB.getHost_status().equals("in process")) {
            if(visitorHostDB.getPn_approval_status() != null && (visitorHostDB.getPn_approval_status().equals("not initiated") || visitorHostDB.getPn_approval_status().equals("no response"))){
                approvalStatus = visitorHostDB.getManual_approval_status() != null ? visitorHostDB.getManual_approval_status() : "no response";
            }else if(visitorHostDB.getPn_approval_status() != null && visitorHostDB.getPn_approval_status().equals("initiated")){
                approvalStatus = "initiated";
            }else if(visitorHostDB.getPn_approval_status() != null && (visitorHostDB.getPn_approval_status().equals("approved") || visitorHostDB.getPn_approval_status().equals("rejected"))){
                approvalStatus = visitorHostDB.getPn_approval_status();
            }else if(visitorHostDB.getPn_approval_status() == null && visitorHostDB.getManual_approval_status() == null){
                approvalStatus = "in process";
            }
        }else {
            if((visitorHostDB.getPreapproved_by_host() == 1 && visitorHostDB.getHost_status().equals("approved") && visitorHostDB.getExp_vis_accept_package() == 1)
            ||"accept package".equals(visitorHostDB.getPn_approval_status()))
                approvalStatus = "accept package";
            else
                approvalStatus = visitorHostDB.getHost_status();
        }
        return  approvalStatus;
    }

    /**
     * Makes the same decisions as the VisitorHostDB version but reads columns by fixed position,
     * so it depends on the column order of the host-details cursor. It does not move the cursor
     * and reads whatever row it is on.
     */
    public String getApprovalStatus(Cursor c){
        // Starts from "no response". In the in-process case a not-initiated or no-response push
        // with a null manual column keeps this value, and a mix that matches no branch yields
        // null.
        String approvalStatus = "no response";
        if (c.getString(12) != null && c.getString(12).equals("in process")) {
            if(c.getString(6) != null && (c.getString(6).equals("not initiated") || c.getString(6).equals("no response"))){
                if(c.getString(10) != null)
                    approvalStatus = c.getString(10);
            }else if(c.getString(6) != null && c.getString(6).equals("initiated")){
                approvalStatus = "initiated";
            }else if(c.getString(6) != null && (c.getString(6).equals("approved") || c.getString(6).equals("rejected"))){
                approvalStatus = c.getString(6);
            }else if(c.getString(6) == null && c.getString(10) == null){
                approvalStatus = "in process";
            }else{
                approvalStatus = null;
            }
        } else {
            // Short-circuit order matters: when the first column check is not 1, the equals call
            // is skipped, and a null status column is returned as null instead of throwing.
            if( (c.getInt(19) == 1 && c.getString(12).equals("approved") && c.getInt(21) == 1)
            || "accept package".equals(c.getString(6)))
                approvalStatus =  "accept package";
            else
                approvalStatus = c.getString(12);
        }
        return approvalStatus;
    }

    /**
     * Returns true when any host row for the guid qualifies. Rows whose first flag column is 0
     * need a push value of "accept package" plus an approved status. Other rows need both flag
     * columns at 1 and an approved status.
     */
    public boolean checkForPackages(String guid){
        Cursor c = ACVisitorDataSource.getInstanceDataSource(mContext).getVisitorHostDetailsByGuid(guid);
        boolean isPackagePresent = false;
        // The loop starts from the cursor's current position; the cursor must not be null.
        while(!c.isAfterLast()){
            if(c.getInt(19) == 0 ? c.getString(6).equals("accept package") && c.getString(12).equals("approved")
                    : c.getInt(19) == 1 && c.getString(12).equals("approved") && c.getInt(21) == 1)
                isPackagePresent = true;
            c.moveToNext();
        }
        c.close();
        return isPackagePresent;
    }

    @Override
    public void getManualVerfResult(Bundle manual_verf_result, int position) {
        // Reads the dialog's bundle. appr_status is one of approved, rejected or no response, and
        // host_id may be null.
        String manual_verfn_status = manual_verf_result.getString("appr_status");
        PassModel pm = new PassModel();
        pm.setGuid(manual_verf_result.getString("pass_guid"));
        VisitorHostDB vHost = new VisitorHostDB();
        vHost.setHost_id(manual_verf_result.getString("host_id"));
        pm.setHostDetails(vHost);
        // Locates the row by guid and host_id through PassModel.equals, since the list may have
        // been reloaded while the dialog was open. The position passed from the dialog is used
        // only when no match is found, the result has no host_id, and that row is still in range
        // and has the same guid; otherwise -1 marks the pass as gone.
        if(pass_list.indexOf(pm) != -1)
            position = pass_list.indexOf(pm);
        else if(position >= pass_list.size() || pm.getHostDetails().getHost_id() != null
                || !pass_list.get(position).getGuid().equals(pm.getGuid()))
            position = -1;
        if(position != -1){
            // The host record inside the list is changed in place, so the row's data is updated
            // without a reload.
            VisitorHostDB item = pass_list.get(position).hostDetails;
            item.setManual_approval_status(manual_verfn_status);
            // manual_appr_by must be non-null here; an empty string leaves the earlier approver
            // name in place.
            if(manual_verf_result.getString("manual_appr_by").length() != 0)
                item.setManual_approved_by(manual_verf_result.getString("manual_appr_by"));
            // Stamped with the device's current time in the same yyyy-MM-dd HH:mm:ss form the
            // store uses for visit times.
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String dateStr = sdf2.format(new Date());
            item.setManual_approval_timestamp(dateStr);
            item.setHost_approver("Security");
            item.setIs_appr_decided(true);
            // Any status other than "approved", including "no response", sets host_status to
            // "rejected".
            if(manual_verfn_status.equals("approved"))
                item.setHost_status("approved");
            else
                item.setHost_status("rejected");
            ArrayList<VisitorHostDB> list = new ArrayList<VisitorHostDB>();
            list.add(item);
            // The single updated host record is passed in a list together with the pass's gate id
            // and guid, and VisitorHostStatusChange carries the change forward.
            new VisitorHostStatusChange(mContext, pass_list.get(position).getGatePassId(), pass_list.get(position).getGuid(), list).execute();
        }else if(manual_verf_result.getString("host_id") != null){
            // The row is no longer in the list, so the stored decision for this host is read back
            // and announced. The toast names the visitor, the status and the text in column 22.
            Cursor c = ACVisitorDataSource.getInstanceDataSource(mContext).getVisitorHostDetailsByHostId(manual_verf_result.getString("host_id"));
            String approvalStatus = getApprovalStatus(c);
            String host = c != null ? c.getString(22) : "";
            if(c != null)
                c.close();
            String vis_name = ACVisitorDataSource.getInstanceDataSource(mContext).getVisNameByGuid(manual_verf_result.getString("pass_guid"));
            Toast.makeText(mContext, vis_name + " has been " + approvalStatus + " By " + host , Toast.LENGTH_LONG).show();
        }else{
            // With no matching row and no host_id, nothing can be looked up, so only the generic
            // error is shown.
            Toast.makeText(mContext, getString(R.string.systemErrorMessage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static dialog for manual verification. It reaches fragment state only through the static
     * fields: VisConfig, mContext, show_mob_num, show_non_resident and mhostcallback.
     */
    public static class ManualVerfDialog extends DialogFragment {
        TextView unit_or_staff_name_label, approved_by_label, member_mobile_number_txt;
        Button btn_approve, btn_reject, btn_no_response;
        Spinner approved_by_list_view;
        EditText approved_by_txt;
        TextInputLayout approved_by_txt_layout;
        HashMap<String, String> member_mobile_nums_list;
        String host_name, unit_id, staff_id, manual_approved_by,host_id,pass_guid;
        int position;
        ImageView call_action;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args;
            // Arguments must be set before the dialog is shown; both adapters set host_name,
            // unit_id, staff_id, position, pass_guid and host_id.
            args = this.getArguments();
            host_name = args.getString("host_name");
            unit_id = args.getString("unit_id");
            staff_id = args.getString("staff_id");
            position = args.getInt("position");
            host_id = args.getString("host_id");
            pass_guid = args.getString("pass_guid");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root_view;
            root_view = inflater.inflate(R.layout.manual_verif_dialog, container,false);
            unit_or_staff_name_label = root_view.findViewById(R.id.unit_or_staff_name_label);
            approved_by_list_view = root_view.findViewById(R.id.approved_by_list);
            btn_approve = root_view.findViewById(R.id.btn_approve);
            btn_reject = root_view.findViewById(R.id.btn_reject);
            btn_no_response = root_view.findViewById(R.id.btn_no_reponse);
            approved_by_label = root_view.findViewById(R.id.approved_by_label);
            member_mobile_number_txt =  root_view.findViewById(R.id.member_mobile_number_txt);
            approved_by_txt =  root_view.findViewById(R.id.approved_by_txt);
            approved_by_txt_layout =  root_view.findViewById(R.id.approved_by_txt_layout);
            call_action = root_view.findViewById(R.id.call_action);
            // When the approver is "don't ask", the member picker and its label stay hidden for
            // the dialog's life.
            if(VisConfig.get("app_by").equals("don't ask")){
                approved_by_list_view.setVisibility(View.GONE);
                approved_by_label.setVisibility(View.GONE);
            }

            // Typing clears any "approved by" error that sendApprovalData showed.
            approved_by_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    approved_by_txt_layout.setError(null);
                    approved_by_txt_layout.setErrorEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            return root_view;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Member numbers are rebuilt on each start and keyed by member name.
            member_mobile_nums_list = new HashMap<>();
            unit_or_staff_name_label.setText(host_name);
            // A unit host offers a list of the unit's members, unless the approver is "don't ask".
            if(unit_id != null && !VisConfig.get("app_by").equals("don't ask")) {
                ArrayList<String> members = new ArrayList<>();
                Cursor c = ACRUMemberDataSource.getInstanceDataSource(mContext).getmember(unit_id);
                // The unit cursor is moved to its first row before looping. The member cursors
                // below are not moved, so they are read from the position their data source
                // returns.
                c.moveToFirst();
                if(c.getCount() > 0){
                    while(!c.isAfterLast()){
                        String mem_id = c.getString(c.getColumnIndex("user_id"));
                        int resident_status = c.getInt(c.getColumnIndex("resident_status"));
                        boolean showNonResident = false;
                        // A member is listed when show_non_resident is non-zero or their
                        // resident_status is 1. For example, with show_non_resident 0 a member
                        // whose status is 2 is left out.
                        if((show_non_resident == 0 && resident_status != 1))
                            showNonResident = false;
                        else{
                            showNonResident = true;
                        }
                        if(showNonResident) {
                            Cursor mem = ACMemberDataSource.getInstanceDataSource(mContext).getmember(mem_id);
                            if (mem != null && mem.getCount() > 0) {
                                String mob_num = null;
                                while (!mem.isAfterLast()) {
                                    mob_num = new String();
                                    String mem_name = mem.getString(1);
                                    members.add(mem_name);
                                    // Up to four number columns are joined with " / ", and empty
                                    // ones are skipped. For example, values "111", "", "333", ""
                                    // give "111 / 333".
                                    if (mem.getString(4).length() != 0)
                                        mob_num += mem.getString(4);
                                    if (mem.getString(5).length() != 0) {
                                        if (mob_num.length() != 0)
                                            mob_num += " / ";
                                        mob_num += mem.getString(5);
                                    }
                                    if (mem.getString(6).length() != 0) {
                                        if (mob_num.length() != 0)
                                            mob_num += " / ";
                                        mob_num += mem.getString(6);
                                    }
                                    if (mem.getString(7).length() != 0) {
                                        if (mob_num.length() != 0)
                                            mob_num += " / ";
                                        mob_num += mem.getString(7);
                                    }
                                    // Keyed by name, so a later member with the same name replaces
                                    // the earlier numbers.
                                    member_mobile_nums_list.put(mem.getString(1), mob_num);
                                    mem.moveToNext();
                                }
                            }
                            mem.close();
                        }
                        c.moveToNext();
                    }
                }
                c.close();
                if(members.size() != 0) {
                    ArrayAdapter<String> lst_adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item_layout, members);
                    lst_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    approved_by_list_view.setAdapter(lst_adapter);
                    approved_by_list_view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The selected name becomes the approver. The number and call icon
                            // appear only when numbers are enabled and this member has a non-blank
                            // entry.
                            manual_approved_by = parent.getItemAtPosition(position).toString();
                            if (show_mob_num == 1 && member_mobile_nums_list.get(manual_approved_by) != null
                                    && member_mobile_nums_list.get(manual_approved_by).trim().length() != 0) {
                                String row_value = show_mob_num == 1 ? member_mobile_nums_list.get(manual_approved_by) : "";
                                member_mobile_number_txt.setText(row_value);
                                member_mobile_number_txt.setVisibility(View.VISIBLE);
                                call_action.setVisibility(View.VISIBLE);

                                call_action.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String pn;
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        // dial only the first number when several are listed
                                        if(row_value != null && row_value.contains("/"))
                                            pn = row_value.split("/")[0];
                                        else
                                            pn = row_value;
                                        intent.setData(Uri.parse("tel:" + pn));
                                        startActivity(intent);
                                    } });
                            } else {
                                member_mobile_number_txt.setVisibility(View.GONE);
                                call_action.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }else {
                    // A unit with no listed members falls back to the free-text approver field.
                    approved_by_list_view.setVisibility(View.GONE);
                    approved_by_label.setVisibility(View.GONE);
                    call_action.setVisibility(View.GONE);
                    approved_by_txt_layout.setVisibility(View.VISIBLE);
                }
            }else if(staff_id != null && !VisConfig.get("app_by").equals("don't ask")){
                // Staff hosts, and hosts that are neither unit nor staff, always use the free-text
                // approver field.
                approved_by_list_view.setVisibility(View.GONE);
                approved_by_label.setVisibility(View.GONE);
                call_action.setVisibility(View.GONE);
                approved_by_txt_layout.setVisibility(View.VISIBLE);
            }else if(!VisConfig.get("app_by").equals("don't ask")){
                approved_by_list_view.setVisibility(View.GONE);
                approved_by_label.setVisibility(View.GONE);
                call_action.setVisibility(View.GONE);
                approved_by_txt_layout.setVisibility(View.VISIBLE);
            }

            // The callback is captured once here, so all three buttons report to the fragment that
            // mhostcallback pointed to when the dialog started.
            ManualVerfCallBackInterface mhost = mhostcallback;
            btn_approve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendApprovalData("approved",position,pass_guid,host_id, mhost);
                }
            });

            btn_reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendApprovalData("rejected",position,pass_guid,host_id, mhost);
                }
            });

            btn_no_response.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // "no response" passes the mandatory-approver check below, so it can be sent
                    // without a name.
                    sendApprovalData("no response",position,pass_guid,host_id, mhost);
                }
            });
        }

        public void sendApprovalData(String status, int position, String pass_guid, String host_id, ManualVerfCallBackInterface mcb){
            // When the approver is "mandatory", an approve or reject with no name shows an error
            // and keeps the dialog open; nothing is sent.
            if(VisConfig.get("app_by").equals("mandatory") && (status.equals("approved") || status.equals("rejected"))
                    && (getApprovedByStr(manual_approved_by) == null || getApprovedByStr(manual_approved_by).length() == 0)){
                approved_by_txt_layout.setErrorEnabled(true);
                if(status.equals("approved"))
                    approved_by_txt_layout.setError(getString(R.string.approved_by_valid_msg));
                else if(status.equals("rejected"))
                    approved_by_txt_layout.setError(getString(R.string.rejected_by_valid_msg));
            }else{
                // The dialog is dismissed before the callback, and getManualVerfResult then finds
                // the row by guid and host id.
                dismiss();
                Bundle args = new Bundle();
                args.putString("appr_status", status);
                args.putString("host_id", host_id);
                args.putString("pass_guid", pass_guid);
                args.putString("manual_appr_by", getApprovedByStr(manual_approved_by));
                mcb.getManualVerfResult(args, position);
            }
        }

        public String getApprovedByStr(String by){
            // With no spinner choice and the spinner hidden, the trimmed free text is the
            // approver. Otherwise the spinner choice is returned, which may still be null.
            if(by == null && approved_by_list_view.getVisibility() == View.GONE){
               return approved_by_txt.getText().toString().trim();
            }else{
                return by;
            }
        }
    }
}
