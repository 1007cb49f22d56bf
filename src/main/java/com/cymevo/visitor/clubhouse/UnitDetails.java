/*
 * Shows one unit's block, number and intercom, lists the members linked to that unit, and lets the
 * user pick one member to record a club house entry or exit. onCreate reads the unit and facility
 * identifiers from the intent and loads the community's display settings, then starts
 * getUnitMember. That task reads the unit's member rows and each member's details from two local
 * stores off the main thread, then hands the result to the list on the main thread. The entry and
 * exit buttons collect the selected user ids through getTotalMember and pass them to
 * CheckAttendence, with a final argument of 1 for entry and 0 for exit. The loading dialog is also
 * kept in mProgressDialog so onDestroy can dismiss it.
 */
package com.cymevo.visitor.clubhouse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACMemberDataSource;
import com.cymevo.visitor.ACRUMemberDataSource;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.auth.ACVisitorAuthorization;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class UnitDetails extends AppCompatActivity {

    private Toolbar toolbar;
    Context context;

    //Unit details
    String blockName, unitNum, intercom, unitId, encFacilityId;
    private TextView block_unit_name, block_unit_intercom;

    private RecyclerView memberTenantView;
    MemberListAdapter memberListAdapter;
    List<RUMember> memberList;
    TableRow enter_exit_btn;
    Button exit_btn, entry_btn;
    /**
     * Both values come from the community config in onCreate; a non-zero show_non_resident makes
     * getUnitMember also list members whose resident_status is not 1.
     */
    int show_mob_num = 0, show_non_resident = 0;
    ACVisitorConfigDataSource dbHelper;
    CardView no_vis_layout;
    /**
     * Set by getUnitMember.onPreExecute so that onDestroy can reach a dialog that is still showing
     * when the activity goes away mid-load.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_details);
        context = this;
        blockName = getIntent().getStringExtra("blockName");
        unitNum = getIntent().getStringExtra("unitNum");
        intercom = getIntent().getStringExtra("intercom");
        unitId = getIntent().getStringExtra("unitId");
        encFacilityId = getIntent().getStringExtra("encFacilityId");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.unit_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        enter_exit_btn = (TableRow) findViewById(R.id.enter_exit_btn);
        exit_btn = (Button) findViewById(R.id.exit_btn);
        entry_btn = (Button) findViewById(R.id.entry_btn);
        block_unit_name = (TextView) findViewById(R.id.block_unit_name);
        block_unit_intercom = (TextView) findViewById(R.id.block_unit_intercom);
        memberTenantView = (RecyclerView) findViewById(R.id.member_tenant_view);
        memberTenantView.setNestedScrollingEnabled(false);

        // Joins block and unit with a dash, so block "A" and unit "12" show as "A - 12".
        block_unit_name.setText(blockName + " - " + unitNum);
        // An empty intercom shows a single dash; any other value gets the "Intercom - " prefix.
        if(intercom.equals("")) {
            block_unit_intercom.setText("-");
        }else {
            block_unit_intercom.setText("Intercom - " +intercom);
        }

        // The adapter is given this same list instance, so later code fills it in place and calls
        // notify; assigning a new list here after the adapter is built would leave the view on the
        // old one.
        memberList = new ArrayList<RUMember>();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        memberTenantView.setLayoutManager(mLayoutManager);
        memberListAdapter = new MemberListAdapter(memberList, context);
        memberTenantView.setAdapter(memberListAdapter);
        memberTenantView.setHasFixedSize(true);

        // The "comm_id" saved in the "Login" preferences picks which community's config is read,
        // and both settings are loaded before the task starts because its background loop reads
        // show_non_resident.
        SharedPreferences loginSettings = getSharedPreferences("Login", MODE_PRIVATE);
        dbHelper = ACVisitorConfigDataSource.getInstanceDataSource(getApplicationContext());
        show_mob_num = dbHelper.getShowMobConfig(loginSettings.getString("comm_id", null));
        show_non_resident = dbHelper.getShowNonResConfig(loginSettings.getString("comm_id", null));

        // Shows the progress dialog and fills memberList asynchronously; the entry and exit row
        // stays hidden until at least one member arrives.
        new getUnitMember(context, unitId).execute();

        // Read once here and captured by both click listeners below.
        String comm_id = ACVisitorAuthorization.getAuthorization().getCurrentCommId();
        entry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveFirebaseAnalytics.setUserAction("ClubHouseEntry", "ClubEntry", context);
                ArrayList<String> totalMember = new ArrayList<>();
                // Fills the list with the user ids of members whose selected flag is set; the
                // adapter's radio handler leaves at most one such member after any tap.
                getTotalMember(totalMember);

                if(totalMember.size()>0) {
                    // The final argument 1 marks an entry request; the exit handler sends 0 and is
                    // otherwise identical.
                    new CheckAttendence(context, encFacilityId, totalMember, comm_id, 1, 1).execute();
                }else{
                    // With no member selected, no request is sent and the user is asked to pick
                    // one.
                    new AcNotification().alertDialog(getResources().getString(R.string.alert_header), context.getResources().getString(R.string.select_atleast_one_member), "", (Activity)context);
                }
            }
        });

        exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveFirebaseAnalytics.setUserAction("ClubHouseExitBtn", "ClubExit", context);
                ArrayList<String> totalMember = new ArrayList<>();
                getTotalMember(totalMember);

                if(totalMember.size()>0) {
                    new CheckAttendence(context, encFacilityId, totalMember, comm_id, 1, 0).execute();
                }else{
                    new AcNotification().alertDialog(getResources().getString(R.string.alert_header), context.getResources().getString(R.string.select_atleast_one_member_exit), "", (Activity)context);
                }

            }
        });
    }

    /**
     * Binds the activity's memberList to radio-button rows; selectedItem is the adapter position
     * of the last tapped row, or -1 before any tap.
     */
    private class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.MyViewHolder> {

        List<RUMember> memberList;
        Context context;
        int selectedItem = -1;

        public MemberListAdapter(List<RUMember> memberList, Context context) {
            this.memberList = memberList;
            this.context = context;
        }

        @Override
        public MemberListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.club_house_member_single_row, parent, false);

            return new MemberListAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MemberListAdapter.MyViewHolder holder, int position) {
            holder.member_name.setText(memberList.get(position).getMember_name());
            holder.member_type.setText(memberList.get(position).getRelationship());
            // A member with an empty mobile number shows a dash instead.
            if (memberList.get(position).getMobile_numbers().equals("")) {
                holder.member_mobile.setText("-");
            } else {
                holder.member_mobile.setText(memberList.get(position).getMobile_numbers());
            }
            // Picasso rejects an empty path, so a member without a photo loads null instead.
            String prof_img = memberList.get(position).getProf_img_full_path();
            Picasso.get()
                    .load(prof_img.length() == 0 ? null : prof_img)
                    .resize(50, 50)
                    .into(holder.user_img);

            //check if the member is selected or not
            holder.selected_member.setTag(position);
            // Every bind sets the check state from selectedItem, so a recycled row that was
            // checked at another position comes back unchecked.
            holder.selected_member.setChecked(position == selectedItem);
        }

        @Override
        public int getItemCount() {
            return memberList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView user_img;
            TextView member_name, member_type, member_mobile;
            RadioButton selected_member;

            public MyViewHolder(View view) {
                super(view);

                user_img = (ImageView) view.findViewById(R.id.user_img);
                member_name = (TextView) view.findViewById(R.id.member_name);
                member_type = (TextView) view.findViewById(R.id.member_type);
                member_mobile = (TextView) view.findViewById(R.id.member_mobile_number_txt);
                selected_member = (RadioButton) view.findViewById(R.id.selected_member);

                selected_member.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder's current position becomes the single selected row that every
                        // rebind compares against.
                        selectedItem = getAdapterPosition();
                        Integer old_selected_row = (Integer) selected_member.getTag();

                        // remove old selection
                        for(RUMember unit : memberList){
                            // Clearing every flag before setting the new one keeps only one member
                            // marked, which is what getTotalMember reads when a button is pressed.
                            if(unit.getSelected()){
                                unit.setSelected(false);
                            }
                        }

                        // set new selection
                        memberList.get(selectedItem).setSelected(true);

                        // change current selected member radio button
                        selected_member.setChecked(true);

                        // Rebinding all rows unchecks the radio of the previously selected row,
                        // since onBindViewHolder checks only the row equal to selectedItem.
                        notifyDataSetChanged();
                    }
                });

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen; every item reports itself as handled by
        // returning true.
        if(id==android.R.id.home){
            finish();
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it is not left attached to a window
        // that is being destroyed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Loads the unit's members from the local stores, then adds them to memberList and refreshes
     * the list on the main thread through a progress update.
     */
    private class getUnitMember extends AsyncTask<String, String,String> {

        Context context;
        String unitId;
        ProgressDialog progressDialog;
        /**
         * Filled on the background thread and copied into the adapter's list only in
         * onProgressUpdate, which runs on the main thread.
         */
        List<RUMember> loadedMembers = new ArrayList<RUMember>();

        public getUnitMember(Context context, String unitId){
            this.context = context;
            this.unitId = unitId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            mProgressDialog = progressDialog;
            progressDialog.setMessage(context.getString(R.string.retrieving_unit_details_msg));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            Cursor rumember = null;
            Cursor memberDetails = null;

            // Each row of this cursor links the unit to a user_id, with that user's
            // resident_status and relationship_type.
            rumember = ACRUMemberDataSource.getInstanceDataSource(context).getmember(unitId);
            rumember.moveToFirst();
            // An empty cursor skips the loop, and the progress update still runs with nothing to
            // add.
            if(rumember.getCount() > 0) {
                while (!rumember.isAfterLast()) {

                    String user_id = rumember.getString(rumember.getColumnIndex("user_id"));
                    boolean can_show = false;

                    // residents are always shown, non-residents only when configured
                    if ((rumember.getInt(rumember.getColumnIndex("resident_status"))) == 1
                            || show_non_resident != 0) {
                        can_show = true;
                    }

                    if (can_show) {
                        // A separate details query is made for each member who passes the resident
                        // filter.
                        memberDetails = ACMemberDataSource.getInstanceDataSource(context).getmember(user_id);
                        memberDetails.moveToFirst();
                        if (memberDetails != null && memberDetails.getCount() > 0) {
                            while (!memberDetails.isAfterLast()) {

                                // The relationship comes from the unit cursor; the other fields
                                // are read by fixed column position from the details cursor, and
                                // each member starts unselected.
                                RUMember member = new RUMember(memberDetails.getString(1), rumember.getString(rumember.getColumnIndex("relationship_type")), memberDetails.getString(4), memberDetails.getString(0), memberDetails.getString(9), memberDetails.getString(8), false);
                                // A null image path is stored as an empty string, which
                                // onBindViewHolder turns into a null load for Picasso.
                                member.setProf_img_full_path(memberDetails.isNull(memberDetails.getColumnIndex("profile_image_full_path")) ? "" : memberDetails.getString(memberDetails.getColumnIndex("profile_image_full_path")));
                                loadedMembers.add(member);

                                memberDetails.moveToNext();
                            }
                        }
                        memberDetails.close();
                    }

                    rumember.moveToNext();
                }
            }
            rumember.close();
            // Delivers the loaded members to the main thread through onProgressUpdate, since
            // memberList and the adapter must only be touched there.
            publishProgress("0");

            Log.v("memberList ", "memberList "+loadedMembers.size());
           return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            int progress = Integer.parseInt(values[0]);

            switch (progress) {
                case 0:
                    memberList.addAll(loadedMembers);
                    memberListAdapter.notifyDataSetChanged();
                    // The entry and exit buttons appear only when at least one member was loaded.
                    if (memberList.size() > 0) {
                        enter_exit_btn.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Runs after the progress update, so the dialog closes once the list has already been
            // filled.
            progressDialog.dismiss();
        }
    }

    /**
     * Appends to the caller's list the user_id of every member whose selected flag is set; the
     * callers pass in an empty list.
     */
    private void getTotalMember(ArrayList<String> totalMember) {
        for(RUMember member : memberList){
            if(member.getSelected()){
                totalMember.add(member.getUser_id());
            }
        }
    }

}
