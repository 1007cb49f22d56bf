/*
 * Lists the hosts a visitor asked to meet, each with its approval state, and lets the guard record
 * a manual decision for hosts whose push request was never sent or got no answer. onCreate loads
 * the host rows for one guid from the local visitor store into visiting_host_list. VisHostAdapters
 * renders that list and picks a row layout from getApprovalStatus. Three broadcast receivers are
 * registered once in onResume and removed in onDestroy: one reloads the list when a host decides,
 * and two show and then dismiss a progress dialog around pass issuance for this guid before
 * opening the pass status screen. ManualVerfDialog collects the decision and its approver and
 * returns them as a Bundle through getManualVerfResult, which stamps the host row and starts
 * VisitorHostStatusChange.
 */
package com.cymevo.visitor.entry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACMemberDataSource;
import com.cymevo.visitor.ACRUMemberDataSource;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.R;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.gcm.FCMMessageReceiver;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The activity implements ManualVerfCallBackInterface because ManualVerfDialog casts getActivity()
 * to that interface to deliver its result.
 */
public class WaitingForApproval extends AppCompatActivity implements ManualVerfCallBackInterface {

    /**
     * Static so the static nested ManualVerfDialog can reach it, and it is also used by the
     * adapter and the receivers. onCreate sets it. onDestroy clears it only while it still points
     * at this instance, so destroying an older instance leaves a newer instance's reference in
     * place.
     */
    static Context mContext;
    ProgressDialog dialog;

    private static final String TAG = "WaitingForApproval";

    ArrayList<VisitorHostDB> visiting_host_list;
    ListView visitor_hosts_list;
    ACVisitorConfigDataSource dbHelper;
    /**
     * These values are static because ManualVerfDialog is a static nested class and reads them
     * directly. onCreate loads them for the community id stored in the "Login" preferences.
     * show_mob_num == 1 allows approver contact text to be shown. show_non_resident == 0 limits
     * the approver list to rows whose resident_status is 1.
     */
    static TreeMap<String, String> VisConfig;
    static int show_mob_num, show_non_resident;
    VisHostAdapters adapters;
    String guid, gate_pass_id;
    /**
     * Makes onResume register the three receivers only once per instance. Because they stay
     * registered through pauses, broadcasts that arrive while the screen is in the background
     * still update it.
     */
    boolean receivers_registered = false;

    //Call back for manual approval
    private ManualVerfCallBackInterface mhostcallback;

    /**
     * Handles a host decision broadcast. Only notify_choice "1001" reloads the rows for this guid
     * from the database. Any other value only refreshes the list view.
     */
    private BroadcastReceiver host_decision_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    try {
                        String notify_choice = b.getString("notify_choice");
                        if (notify_choice.equals("1001")) {
                            // The shared list object is cleared and refilled rather than replaced,
                            // because the adapter holds this same ArrayList. A new object would
                            // leave the adapter showing the old rows.
                            visiting_host_list.clear();
                            visiting_host_list.addAll(getVisitorHostsByGuid(guid));
                        }

                        if (adapters != null) {
                            adapters.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        Log.e("WaitingApproval", ex.getMessage());
                    }
                }
            }
        }
    };

    /**
     * Starts a non-cancelable progress dialog when pass issuance begins for this screen's guid.
     * Broadcasts carrying another guid are ignored. The dialog is kept in the field so the done
     * receiver can dismiss it.
     */
    private BroadcastReceiver pass_issuance_start_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    String intimation_guid = b.getString("guid");
                    if (guid.equals(intimation_guid)) {
                        dialog = new ProgressDialog(mContext);
                        dialog.setTitle("");
                        dialog.setMessage(mContext.getString(R.string.pass_issaunce_msg));
                        dialog.setCancelable(false);
                        // Showing a dialog on an activity that is finishing would attach it to a
                        // window that is going away, so show is skipped in that case.
                        if (!((Activity) mContext).isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            }
        }
    };
    /**
     * When issuance finishes for this guid, dismisses the progress dialog if one exists and the
     * activity is still live. It then opens the pass status screen that ACHelper builds for the
     * guid.
     */
    private BroadcastReceiver pass_issuance_done_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    String intimation_guid = b.getString("guid");
                    if (guid.equals(intimation_guid)) {
                        if (dialog != null && !((Activity) mContext).isFinishing()) {
                            dialog.dismiss();
                        }

                        mContext.startActivity(new ACHelper().getIntentForVisitorPassStatusScreen(mContext, guid));
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters all three receivers that onResume registers.
        unregisterReceiver(host_decision_receiver);
        unregisterReceiver(pass_issuance_start_receiver);
        unregisterReceiver(pass_issuance_done_receiver);
        if (mContext == this) {
            mContext = null;
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED restricts these dynamic receivers to broadcasts sent from inside this
     * app.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (receivers_registered) {
            return;
        }
        receivers_registered = true;
        IntentFilter iff = new IntentFilter();
        iff.addAction(FCMMessageReceiver.MEM_APPR_BROADCST_ACTION);
        registerReceiver(host_decision_receiver, iff, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter iff_1 = new IntentFilter();
        iff_1.addAction(FCMMessageReceiver.PASS_ISSUANCE_REQST_BROADCST_ACTION);
        registerReceiver(pass_issuance_start_receiver, iff_1, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter iff_2 = new IntentFilter();
        iff_2.addAction(FCMMessageReceiver.PASS_ISSUANCE_DONE_BROADCST_ACTION);
        registerReceiver(pass_issuance_done_receiver, iff_2, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters here. mContext must be set before getVisitorHostsByGuid,
        // because that method opens the data source with mContext. guid must be read from the
        // extras before the lookup. The adapter is created last, over the list that was just
        // loaded.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_approval_layout);
        mContext = WaitingForApproval.this;

        visiting_host_list = new ArrayList<>();

        // The launching intent must carry an extras bundle. gate_pass_id and guid become null when
        // their keys are absent.
        Bundle extra_b = getIntent().getExtras();
        gate_pass_id = extra_b.containsKey("gate_pass_id") ? extra_b.getString("gate_pass_id") : null;
        guid = extra_b.containsKey("guid") ? extra_b.getString("guid") : null;

        visiting_host_list = getVisitorHostsByGuid(guid);
        visitor_hosts_list = findViewById(R.id.visitor_hosts_list);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.wait_for_approval_label));

        mhostcallback = this;

        // The community id in the "Login" preferences chooses which visitor configuration, mobile
        // number flag and non-resident flag are loaded.
        SharedPreferences sp = getSharedPreferences("Login", 0);
        String comm_id = sp.getString("comm_id", null);
        dbHelper = ACVisitorConfigDataSource.getInstanceDataSource(this.getApplicationContext());
        VisConfig = dbHelper.getVisitorsConfig(sp.getString("comm_id", null));
        show_mob_num = dbHelper.getShowMobConfig(sp.getString("comm_id", null));
        show_non_resident = dbHelper.getShowNonResConfig(sp.getString("comm_id", null));

        // The adapter gets the same list object that the receiver later clears and refills.
        adapters = new VisHostAdapters(visiting_host_list);
        visitor_hosts_list.setAdapter(adapters);
    }

    /**
     * A dialog for one host row. Its arguments (host_name, unit_id, staff_id, position) are set by
     * the adapter's manual verification button. The approver picker is built in onStart from the
     * static configuration of the outer class.
     */
    public static class ManualVerfDialog extends DialogFragment {

        TextView unit_or_staff_name_label, approved_by_label;
        Spinner approved_by_list_view;
        Button btn_approve, btn_reject, btn_no_response;
        ImageView call_action;
        String manual_approved_by, host_name, unit_id, staff_id;
        int position;
        TextView member_mobile_number_txt;
        HashMap<String, String> member_mobile_nums_list;
        EditText approved_by_txt;
        TextInputLayout approved_by_txt_layout;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            host_name = args.getString("host_name");
            unit_id = args.getString("unit_id");
            staff_id = args.getString("staff_id");
            position = args.getInt("position");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.manual_verif_dialog, container, false);
            unit_or_staff_name_label = view.findViewById(R.id.unit_or_staff_name_label);
            approved_by_list_view = view.findViewById(R.id.approved_by_list);
            btn_approve = view.findViewById(R.id.btn_approve);
            btn_reject = view.findViewById(R.id.btn_reject);
            btn_no_response = view.findViewById(R.id.btn_no_reponse);
            approved_by_label = view.findViewById(R.id.approved_by_label);
            member_mobile_number_txt = view.findViewById(R.id.member_mobile_number_txt);
            approved_by_txt = view.findViewById(R.id.approved_by_txt);
            approved_by_txt_layout = view.findViewById(R.id.approved_by_txt_layout);
            call_action = view.findViewById(R.id.call_action);

            // With the app_by setting "don't ask", the approver picker and its label stay hidden
            // for every host type.
            if (VisConfig.get("app_by").equals("don't ask")) {
                approved_by_list_view.setVisibility(View.GONE);
                approved_by_label.setVisibility(View.GONE);
            }

            // Typing in the free-text approver field clears the error that sendApprovalData sets
            // when an approver is required but missing.
            approved_by_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    approved_by_txt_layout.setError(null);
                    approved_by_txt_layout.setErrorEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });


            return view;
        }

        @Override
        public void onStart() {
            // The name-to-contact map is rebuilt each time the dialog starts, so entries from an
            // earlier start do not carry over.
            super.onStart();
            member_mobile_nums_list = new HashMap<>();
            unit_or_staff_name_label.setText(host_name);
            // Unit host case: loads the unit's member links, filters them by residency, and then
            // loads each kept member's details. The spinner list and the contact map are built
            // from those details.
            if (unit_id != null && !VisConfig.get("app_by").equals("don't ask")) {
                ArrayList mem_list = new ArrayList();
                Cursor cmember;
                Cursor umember = ACRUMemberDataSource.getInstanceDataSource(mContext).getmember(unit_id);
                int show_member = 0;
                umember.moveToFirst();
                if (umember.getCount() > 0) {
                    while (!umember.isAfterLast()) {
                        String client_id = umember.getString(umember.getColumnIndex("user_id"));
                        int resident_status = umember.getInt(umember.getColumnIndex("resident_status"));

                        // Example: with show_non_resident 0, a row with resident_status 2 gets
                        // show_member 0 and is skipped. With show_non_resident 1, every row is
                        // kept whatever its resident_status.
                        if (show_non_resident == 0) {
                            //Show only residents
                            if (resident_status == 1) {
                                show_member = 1;
                            } else {
                                show_member = 0;
                            }
                        } else {
                            show_member = 1;
                        }

                        if (show_member == 1) {
                            cmember = ACMemberDataSource.getInstanceDataSource(mContext).getmember(client_id);
                            if (cmember != null && cmember.getCount() > 0) {
                                while (!cmember.isAfterLast()) {
                                    // Joins the non-empty values of columns 4 to 7 with " / ". For
                                    // example, values "A", "", "B", "" give "A / B". If every
                                    // value is empty, the map entry is an empty string.
                                    String row_value1 = new String();
                                    mem_list.add(cmember.getString(1));
                                    if (cmember.getString(4).length() != 0) {
                                        row_value1 = row_value1 + cmember.getString(4);
                                    }
                                    if (cmember.getString(5).length() != 0) {
                                        if (row_value1.length() != 0) {
                                            row_value1 += " / ";
                                        }
                                        row_value1 += cmember.getString(5);
                                    }
                                    if (cmember.getString(6).length() != 0) {
                                        if (row_value1.length() != 0) {
                                            row_value1 += " / ";
                                        }
                                        row_value1 = row_value1 + cmember.getString(6);
                                    }
                                    if (cmember.getString(7).length() != 0) {
                                        if (row_value1.length() != 0) {
                                            row_value1 += " / ";
                                        }
                                        row_value1 = row_value1 + cmember.getString(7);
                                    }
                                    // The map key is column 1, the same text that is shown in the
                                    // spinner. A later member with the same column-1 text replaces
                                    // the earlier map entry, while the spinner list keeps both
                                    // names.
                                    member_mobile_nums_list.put(cmember.getString(1), row_value1);
                                    cmember.moveToNext();
                                }
                            }
                            if (cmember != null) {
                                cmember.close();
                            }
                        }
                        umember.moveToNext();
                    }
                }
                umember.close();

                // If no member is kept, the picker is hidden and the free-text approver field is
                // shown instead.
                if (mem_list.size() != 0) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item_layout, mem_list);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    approved_by_list_view.setAdapter(adapter);
                    // A Spinner also reports its initial selection after layout. So
                    // manual_approved_by normally holds the first name even when the guard never
                    // opens the list.
                    approved_by_list_view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                            manual_approved_by = adapterView.getItemAtPosition(i).toString();
                            // The contact text and call button are shown only when the setting
                            // allows it and the chosen name maps to non-blank text. Otherwise both
                            // are hidden, so a button from an earlier selection does not stay
                            // visible.
                            if (show_mob_num == 1 && member_mobile_nums_list.get(manual_approved_by) != null && member_mobile_nums_list.get(manual_approved_by).trim().length() != 0) {
                                String row_value;
                                if (show_mob_num == 1) {
                                    row_value = member_mobile_nums_list.get(manual_approved_by);
                                } else {
                                    row_value = "";
                                }
                                member_mobile_number_txt.setText(row_value);
                                member_mobile_number_txt.setVisibility(View.VISIBLE);
                                call_action.setVisibility(View.VISIBLE);

                                call_action.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        // When several values were joined with " / ", only the
                                        // part before the first slash is dialled. ACTION_DIAL
                                        // opens the dialer with the number filled in and does not
                                        // place the call.
                                        if (row_value != null && row_value.contains("/")) {
                                            intent.setData(Uri.parse("tel:" + row_value.split("/")[0]));
                                        } else {
                                            intent.setData(Uri.parse("tel:" + row_value));
                                        }
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                member_mobile_number_txt.setVisibility(View.GONE);
                                call_action.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                } else {
                    approved_by_list_view.setVisibility(View.GONE);
                    approved_by_label.setVisibility(View.GONE);
                    call_action.setVisibility(View.GONE);
                    approved_by_txt_layout.setVisibility(View.VISIBLE);
                }

            } else if (staff_id != null && !VisConfig.get("app_by").equals("don't ask")) {
                approved_by_list_view.setVisibility(View.GONE);
                approved_by_label.setVisibility(View.GONE);
                call_action.setVisibility(View.GONE);
                approved_by_txt_layout.setVisibility(View.VISIBLE);

            } else if (!VisConfig.get("app_by").equals("don't ask")) {
                approved_by_list_view.setVisibility(View.GONE);
                approved_by_label.setVisibility(View.GONE);
                call_action.setVisibility(View.GONE);
                approved_by_txt_layout.setVisibility(View.VISIBLE);
            }

            // The result goes back through the host activity cast to the callback interface, which
            // WaitingForApproval implements.
            ManualVerfCallBackInterface mhost = (ManualVerfCallBackInterface) getActivity();
            btn_approve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Successful manual verification
                    sendApprovalData("approved", position, mhost);
                }
            });

            btn_reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Successful manual verification
                    sendApprovalData("rejected", position, mhost);
                }
            });

            btn_no_response.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Unsuccessful manual verification
                    sendApprovalData("no response", position, mhost);
                }
            });
        }


        /**
         * Returns the spinner choice when there is one. When there is none and the spinner is
         * hidden, it returns the trimmed free text instead: "  desk  " gives "desk". When the
         * spinner is visible but nothing has been chosen, it returns null.
         */
        public String getApprovedByStr(String manual_approved_by_str) {
            String return_val = manual_approved_by_str;
            if (manual_approved_by_str == null && approved_by_list_view.getVisibility() == View.GONE) {
                return_val = approved_by_txt.getText().toString().trim();
            }

            return return_val;
        }

        /**
         * With app_by "mandatory", approve and reject require a non-empty approver, but "no
         * response" does not. When the check fails, the error is set and the dialog stays open.
         * Otherwise the dialog is dismissed and the status, the approver (which may be null) and
         * the row position are passed to the callback.
         */
        public void sendApprovalData(String choice, int clicked_position, ManualVerfCallBackInterface mhost) {
            if (VisConfig.get("app_by").equals("mandatory") && (choice.equals("approved") || choice.equals("rejected")) && (getApprovedByStr(manual_approved_by) == null || getApprovedByStr(manual_approved_by).length() == 0)) {
                //If approved by is not selected from list
                approved_by_txt_layout.setErrorEnabled(true);
                if (choice.equals("approved")) {
                    approved_by_txt_layout.setError(mContext.getString(R.string.approved_by_valid_msg));
                } else if (choice.equals("rejected")) {
                    approved_by_txt_layout.setError(mContext.getString(R.string.rejected_by_valid_msg));
                }
            } else {
                dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("appr_status", choice);
                bundle.putString("manual_appr_by", getApprovedByStr(manual_approved_by));
                mhost.getManualVerfResult(bundle, clicked_position);
            }
        }
    }

    @Override
    public void getManualVerfResult(Bundle extras, int position) {
        //Result of manual verification
        String approval_status = extras.getString("appr_status");
        // position indexes visiting_host_list as it was when the row's button was created.
        VisitorHostDB host = visiting_host_list.get(position);

        host.setManual_approval_status(approval_status);
        // An empty approver string leaves any approver already stored on the row unchanged.
        if (extras.getString("manual_appr_by").length() != 0) {
            host.setManual_approved_by(extras.getString("manual_appr_by"));
        }
        // The time is in the device's local zone. Locale.US keeps the digits in ASCII whatever the
        // device locale is.
        String manual_approval_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

        host.setManual_approval_timestamp(manual_approval_time);
        host.setIs_appr_decided(true);
        // Only "approved" gives host status "approved". Any other choice, "no response" included,
        // sets host status "rejected".
        if (approval_status.equals("approved")) {
            host.setHost_status("approved");
        } else {
            host.setHost_status("rejected");
        }

        // Only the changed host is sent, wrapped in a one-element list, together with this pass's
        // gate_pass_id and guid.
        ArrayList<VisitorHostDB> visiting_host_list_1 = new ArrayList<>();
        visiting_host_list_1.add(host);
        new VisitorHostStatusChange(getApplicationContext(), gate_pass_id, guid, visiting_host_list_1).execute();
    }

    /**
     * Backed by the same ArrayList as visiting_host_list, so changes made in place become visible
     * after notifyDataSetChanged. Item ids are simply positions.
     */
    protected class VisHostAdapters extends BaseAdapter {

        ArrayList<VisitorHostDB> vis_hosts;

        VisHostAdapters(ArrayList<VisitorHostDB> vis_hosts) {
            this.vis_hosts = vis_hosts;
        }

        @Override
        public int getCount() {
            return vis_hosts.size();
        }

        @Override
        public VisitorHostDB getItem(int i) {
            return vis_hosts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * convertview is never reused. Each call inflates the layout that matches the row's
         * status, so a recycled row can never have the wrong shape.
         */
        @Override
        public View getView(final int position, View convertview, ViewGroup viewGroup) {
            View view = convertview;
            final VisitorHostDB item = getItem(position);
            String approval_status = getApprovalStatus(item);
            if (approval_status == null) {
                // A status this list doesn't show still needs a row view: an empty one.
                return new View(mContext);
            } else if (approval_status.equals("no response") || approval_status.equals("not initiated") || approval_status.equals("initiated") || approval_status.equals("in process")) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.waiting_approval_list_row, viewGroup, false);

                RelativeLayout manual_approve_layout = view.findViewById(R.id.manual_approve_layout);
                RelativeLayout waiting_layout = view.findViewById(R.id.waiting_layout);

                // Hosts with no push request sent, or no push answer, get the manual verification
                // button. "initiated" and "in process" rows show the waiting layout instead.
                if (approval_status.equals("no response") || approval_status.equals("not initiated")) {
                    manual_approve_layout.setVisibility(View.VISIBLE);
                    waiting_layout.setVisibility(View.GONE);
                    TextView unit_staff_name_txt = view.findViewById(R.id.unit_staff_name_txt);
                    unit_staff_name_txt.setText(getHostName(item));
                    Button btn_manual_verf = view.findViewById(R.id.btn_manual_verf);

                    // Once a decision exists, the button becomes INVISIBLE rather than GONE. This
                    // keeps the row's layout the same while preventing a second manual decision.
                    if (!item.is_appr_decided) {
                        btn_manual_verf.setVisibility(View.VISIBLE);
                        btn_manual_verf.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The row position goes into the arguments so the dialog's result
                                // updates the matching list element.
                                Bundle args = new Bundle();
                                args.putString("host_name", getHostName(item));
                                args.putString("unit_id", item.getRu_id());
                                args.putString("staff_id", item.getStaff_id());
                                args.putInt("position", position);
                                FragmentManager manager = getSupportFragmentManager();
                                ManualVerfDialog dialog = new ManualVerfDialog();
                                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                                dialog.setArguments(args);
                                dialog.show(manager, "");
                            }
                        });
                    } else {
                        btn_manual_verf.setVisibility(View.INVISIBLE);
                    }
                } else if (approval_status.equals("initiated")) {
                    manual_approve_layout.setVisibility(View.GONE);
                    waiting_layout.setVisibility(View.VISIBLE);

                    TextView unit_staff_name_txt_1 = view.findViewById(R.id.unit_staff_name_txt);
                    unit_staff_name_txt_1.setText(getHostName(item));
                } else if (approval_status.equals("in process")) {
                    manual_approve_layout.setVisibility(View.GONE);
                    waiting_layout.setVisibility(View.VISIBLE);
                    TextView unit_staff_name_txt_1 = view.findViewById(R.id.unit_staff_name_txt);
                    unit_staff_name_txt_1.setText(getHostName(item));
                }
            } else if (approval_status.equals("approved") || approval_status.equals("rejected") || approval_status.equals("accept package")) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.host_approval_row, viewGroup, false);
                CardView host_row_root = view.findViewById(R.id.host_row_root);
                TextView approval_status_txt = view.findViewById(R.id.approval_status_txt);
                ImageView host_approval_img = view.findViewById(R.id.host_approval_img);
                TextView unit_staff_name_txt = view.findViewById(R.id.unit_staff_name_txt);
                unit_staff_name_txt.setText(getHostName(item));

                if (approval_status.equals("approved")) {
                    approval_status_txt.setText(mContext.getString(R.string.approved_label));
                    host_approval_img.setImageResource(R.drawable.approve_host);
                    host_row_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.dark_green));
                } else if (approval_status.equals("rejected")) {
                    approval_status_txt.setText(mContext.getString(R.string.rejected_label));
                    host_approval_img.setImageResource(R.drawable.reject_host);
                    host_row_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.dark_red));
                } else if (approval_status.equals("accept package")) {
                    approval_status_txt.setText(mContext.getString(R.string.accept_package_label));
                    host_approval_img.setImageResource(R.drawable.approve_host);
                    host_row_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.dark_green));
                }


            }

            return view;
        }
    }

    /**
     * Picks the display name in this order: the unit name when a unit id is set, the staff name
     * when a staff id is set, and otherwise the free-text person name. Empty id strings count as
     * absent.
     */
    public String getHostName(VisitorHostDB visitor_host) {
        String host_name = "";
        if (visitor_host.getRu_id() != null && visitor_host.getRu_id().length() != 0) {
            ACUnitsDataSource unitsDataSource = ACUnitsDataSource.getInstanceDataSource(mContext);
            host_name = unitsDataSource.getUnitNameById(visitor_host.getRu_id(), true);
        } else if (visitor_host.getStaff_id() != null && visitor_host.getStaff_id().length() != 0) {
            ACStaffDataSource staffDataSource = ACStaffDataSource.getInstanceDataSource(mContext);
            host_name = staffDataSource.getStaffNameByUserID(visitor_host.getStaff_id());
        } else {
            host_name = visitor_host.getOthers_person_name();
        }

        return host_name;
    }

    /**
     * Chooses the status a row is drawn with. While host status is "in process": a push status of
     * "not initiated" or "no response" yields the manual status, or "no response" if there is
     * none. Push "initiated", "approved" or "rejected" is returned as is. Any other non-null push
     * or manual status gives null, and the row becomes empty. If both are null, the result stays
     * "in process". For example, push "no response" with manual "approved" gives "approved".
     */
    public String getApprovalStatus(VisitorHostDB visitor_host) {
        String approval_status = "in process";
        if (visitor_host.getHost_status().equals("in process")) {
            if (visitor_host.getPn_approval_status() != null && (visitor_host.getPn_approval_status().equals("not initiated") || visitor_host.getPn_approval_status().equals("no response"))) {
                approval_status = visitor_host.getManual_approval_status() != null ? visitor_host.getManual_approval_status() : "no response";
            } else if (visitor_host.getPn_approval_status() != null && visitor_host.getPn_approval_status().equals("initiated")) {
                approval_status = "initiated";
            } else if (visitor_host.getPn_approval_status() != null && (visitor_host.getPn_approval_status().equals("approved") || visitor_host.getPn_approval_status().equals("rejected"))) {
                approval_status = visitor_host.getPn_approval_status();
            } else if (visitor_host.getPn_approval_status() != null || visitor_host.getManual_approval_status() != null) {
                approval_status = null;
            }
        } else {
            // The grouping is (preapproved == 1 and host "approved" and accept package == 1) or
            // push "accept package". For example, host "approved" with both flags at 1 gives
            // "accept package". With preapproved 0 it gives "approved".
            approval_status = (visitor_host.getPreapproved_by_host() == 1 && visitor_host.getHost_status().equals("approved") && (visitor_host.getExp_vis_accept_package() == 1) ||
                    "accept package".equals(visitor_host.getPn_approval_status())) ? "accept package" : visitor_host.getHost_status();
        }

        return approval_status;
    }

    /**
     * Maps cursor columns 0 to 21 by position into VisitorHostDB setters, so the column order of
     * the data source's query must stay fixed. Null columns are skipped and keep the object's
     * defaults. Column 1 is read without a null check. It returns an empty list when the cursor is
     * null or empty, and it closes the cursor in both cases.
     */
    public ArrayList getVisitorHostsByGuid(String guid) {
        ArrayList visitor_host_list = new ArrayList();
        ACVisitorDataSource datasource = ACVisitorDataSource.getInstanceDataSource(mContext);
        Cursor hosts = datasource.getVisitorHostDetailsByGuid(guid);
        if (hosts != null && hosts.getCount() > 0) {
            hosts.moveToFirst();
            while (!hosts.isAfterLast()) {
                VisitorHostDB visitor_host = new VisitorHostDB();
                if (!hosts.isNull(0)) {
                    visitor_host.setHost_id(hosts.getString(0));
                }
                visitor_host.setGu_id(hosts.getString(1));
                if (!hosts.isNull(2)) {
                    visitor_host.setGate_pass_id(hosts.getString(2));
                }
                if (!hosts.isNull(3)) {
                    visitor_host.setRu_id(hosts.getString(3));
                }
                if (!hosts.isNull(4)) {
                    visitor_host.setStaff_id(hosts.getString(4));
                }
                // Column 5 fills both to_meet and others_person_name. getHostName falls back to
                // the latter.
                if(!hosts.isNull(5)) {
                    visitor_host.setTo_meet(hosts.getString(5));
                    visitor_host.setOthers_person_name(hosts.getString(5));
                }
                if (!hosts.isNull(6)) {
                    visitor_host.setPn_approval_status(hosts.getString(6));
                }
                if (!hosts.isNull(7)) {
                    visitor_host.setPn_initiated_timestamp(hosts.getString(7));
                }
                if (!hosts.isNull(8)) {
                    visitor_host.setPn_approval_decision_timestamp(hosts.getString(8));
                }
                if (!hosts.isNull(9)) {
                    visitor_host.setPn_responded_by_user_id(hosts.getString(9));
                }
                if (!hosts.isNull(10)) {
                    visitor_host.setManual_approval_status(hosts.getString(10));
                }
                if (!hosts.isNull(11)) {
                    visitor_host.setManual_approval_timestamp(hosts.getString(11));
                }
                if (!hosts.isNull(12)) {
                    visitor_host.setHost_status(hosts.getString(12));
                }
                if (!hosts.isNull(13)) {
                    visitor_host.setInserted_on(hosts.getString(13));
                }
                if (!hosts.isNull(14)) {
                    visitor_host.setCommunity_id(hosts.getString(14));
                }
                if (!hosts.isNull(15)) {
                    visitor_host.setInserted_by(hosts.getString(15));
                }
                if (!hosts.isNull(16)) {
                    visitor_host.setUpdated_on(hosts.getString(16));
                }
                if (!hosts.isNull(17)) {
                    visitor_host.setUpdated_by(hosts.getString(17));
                }
                if (!hosts.isNull(18)) {
                    visitor_host.setManual_approved_by(hosts.getString(18));
                }
                if (!hosts.isNull(19)) {
                    visitor_host.setPreapproved_by_host(hosts.getInt(19));
                }
                if (!hosts.isNull(20)) {
                    visitor_host.setIntimation_guid(hosts.getString(20));
                }
                if (!hosts.isNull(21)) {
                    visitor_host.setExp_vis_accept_package(hosts.getInt(21));
                }
                // For example, push "no response" with manual "rejected" marks the row as decided,
                // and the adapter then hides its manual verification button.
                if((visitor_host.getPn_approval_status() != null &&
                        (visitor_host.getPn_approval_status().equals("approved") ||
                                visitor_host.getPn_approval_status().equals("rejected"))) ||
                        (visitor_host.getManual_approval_status() != null &&
                                (visitor_host.getManual_approval_status().equals("approved") ||
                                visitor_host.getManual_approval_status().equals("rejected"))) ||
                        (visitor_host.getHost_status() != null &&
                                (visitor_host.getHost_status().equals("approved") ||
                                visitor_host.getHost_status().equals("rejected")))){
                    //Decided when push - approved/rejected | manual - approved/rejected | host - approved/rejected

                    visitor_host.setIs_appr_decided(true);
                }

                visitor_host_list.add(visitor_host);
                hosts.moveToNext();
            }
        }
        if (hosts != null) {
            hosts.close();
        }

        return visitor_host_list;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up navigation goes to VisitorPassQueue, opening tab 1. This activity is not finished
            // here. With CLEAR_TOP, if the queue is already in the task below, the screens above
            // it are removed.
            case android.R.id.home:
                Intent intent = new Intent(mContext, VisitorPassQueue.class);
                intent.putExtra("select_tab", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back always goes to the queue's tab 1, the same as Up, instead
        // of simply finishing this screen.
        Intent intent = new Intent(mContext, VisitorPassQueue.class);
        intent.putExtra("select_tab", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }
}
