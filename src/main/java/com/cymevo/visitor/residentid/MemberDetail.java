/*
 * Shows one member's detail screen: name, phone number with a dial action, profile picture, and a
 * list of the units the member belongs to. onCreate reads the launch extras, fills the header
 * views, wires the dial and back buttons, loads the picture, then starts GetMemberUnits. That task
 * reads the member's unit rows by user id off the main thread, turns each into an RUMember in the
 * shared ruMembers list, and then, on the main thread, builds a UnitListAdapter over that same
 * list. UnitListAdapter only reads RUMember's display-ready strings.
 */
package com.cymevo.visitor.residentid;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACRUMemberDataSource;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.R;
import com.cymevo.visitor.customviews.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MemberDetail extends AppCompatActivity {
    RoundedImageView member_image;
    TextView member_name_txt_view,mob_num_view,mob_num_call_view;
    RecyclerView units_view;
    String member_name,mob_num,user_id,profile_pic,profile_pic_full_path;
    ImageView btn_back_navg;
    Context mContext;
    ProgressBar progress;
    UnitListAdapter adapter;
    /**
     * Filled by GetMemberUnits in the background and handed to the adapter only after the loop
     * ends, so the adapter never sees a half-built list.
     */
    ArrayList<RUMember> ruMembers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.member_detail_layout);
        // The launching intent must carry extras, and mob_num must be non-null because its length
        // is read below.
        Bundle bundle = getIntent().getExtras();
        member_name = bundle.getString("member_name");
        mob_num = bundle.getString("mob_num");
        user_id = bundle.getString("user_id");
        profile_pic = bundle.getString("profile_pic");
        profile_pic_full_path = bundle.getString("profile_pic_full_path");
        progress = (ProgressBar)findViewById(R.id.progress);
        member_image = (RoundedImageView)findViewById(R.id.member_image);
        member_name_txt_view = (TextView)findViewById(R.id.member_name);
        member_name_txt_view.setText(member_name);
        mob_num_view = (TextView)findViewById(R.id.mob_num);
        mob_num_view.setText(mob_num);
        ruMembers = new ArrayList<>();
        units_view = (RecyclerView)findViewById(R.id.units_view);
        btn_back_navg = (ImageView)findViewById(R.id.btn_detail_back);
        mob_num_call_view = (TextView)findViewById(R.id.mob_num_call_view);
        // An empty number hides both the number and its call action, so the dialer is never
        // offered an empty number.
        if(mob_num.length()==0){
            mob_num_view.setVisibility(View.GONE);
            mob_num_call_view.setVisibility(View.GONE);
        }else{
            mob_num_view.setVisibility(View.VISIBLE);
            mob_num_call_view.setVisibility(View.VISIBLE);
        }
        mob_num_call_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mob_num, null));
                // Checking for a handling activity first avoids an ActivityNotFoundException on
                // devices with no dialer. A toast is shown instead.
                if (mContext.getPackageManager().queryIntentActivities(callIntent, 0).size() > 0) {
                    startActivity(callIntent);
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.action_not_supported), Toast.LENGTH_LONG).show();
                }             }
        });

        btn_back_navg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        try {
            // Picasso loads only when both profile_pic and the full path are non-empty. It shows
            // the placeholder while loading and scales the image to 100 by 100 pixels. Any other
            // case shows the default image directly.
            if (profile_pic!=null && profile_pic.length()>0 && profile_pic_full_path.length()>0) {
                Picasso.get().load(profile_pic_full_path)
                        .placeholder(R.drawable.default_image)
                        .resize(100,100)
                        .into(member_image);
            }else{
                member_image.setImageResource(R.drawable.default_image);
            }

        }catch (Exception e){
            // Any exception while setting up the load is logged and the default image is used, so
            // a bad path never stops the screen from opening.
            Log.d(this.getClass().getSimpleName(),e.getMessage(),e);
            member_image.setImageResource(R.drawable.default_image);
        }
        // Started last because onPreExecute and onProgressUpdate use progress and units_view,
        // which must already be found.
        new GetMemberUnits(user_id).execute();
    }
    /**
     * Loads the member's units off the main thread and appends them to the activity's ruMembers
     * list, then shows them through onProgressUpdate. Its callbacks touch activity views directly.
     */
    protected class GetMemberUnits extends AsyncTask<Void,String,Void> {
        String user_id;
        GetMemberUnits(String user_id){
            this.user_id = user_id;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each row of this cursor is one unit link for the user and becomes one RUMember.
            Cursor cursor = ACRUMemberDataSource.getInstanceDataSource(mContext).getRUMemberByUserId(user_id);
            if(cursor!=null&&cursor.getCount()>0){
                cursor.moveToFirst();
                while(!cursor.isAfterLast()){
                    RUMember item = new RUMember();
                    // The unit name is looked up separately for each row from its ru_id, so a
                    // member with three units costs three extra lookups.
                    String unit_name = ACUnitsDataSource.getInstanceDataSource(mContext).getUnitNameById(cursor.getString(cursor.getColumnIndex("ru_id")),true);
                    item.setUnit_name(unit_name);
                    item.setRelationship_txt(cursor.getString(cursor.getColumnIndex("relationship_type")));
                    // A resident_status of 1 gives the yes label. Any other value, such as 0,
                    // gives the no label.
                    item.setResiding_status((cursor.getInt(cursor.getColumnIndex("resident_status"))==1)? MemberDetail.this.getString(R.string.yes_label):getString(R.string.no_label));
                    ruMembers.add(item);
                    cursor.moveToNext();
                }
            }
            // The cursor is closed whether or not it had rows. An empty result still reaches
            // publishProgress and shows an empty list.
            if (cursor != null) {
                cursor.close();
            }
            // With no values passed, this only triggers onProgressUpdate on the main thread, where
            // the list is shown.
            publishProgress();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The adapter wraps ruMembers itself rather than a copy, so it shows exactly what the
            // loop added.
            adapter = new UnitListAdapter(ruMembers,mContext);
            units_view.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            units_view.setLayoutManager(layoutManager);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(units_view.getContext(),
                    DividerItemDecoration.VERTICAL);
            units_view.addItemDecoration(dividerItemDecoration);
            // The spinner shown in onPreExecute is hidden only here, after the list is in place.
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Binds each RUMember to one resident_unit_row view, showing unit name, relationship and
     * residing status.
     */
    private class UnitListAdapter extends RecyclerView.Adapter<UnitListAdapter.MyViewHolder> {
        ArrayList<RUMember> memberList;
        Context context;

        public UnitListAdapter(ArrayList<RUMember> memberList, Context context) {
            this.memberList = memberList;
            this.context = context;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with parent and false lets the row use the RecyclerView's layout params
            // without attaching it yet, which RecyclerView requires.
            View listItem = LayoutInflater.from(context).inflate(R.layout.resident_unit_row, parent, false);
            MyViewHolder viewHolder = new MyViewHolder(listItem);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Unit name and residing status are shown as stored. Only the relationship text is
            // mapped to a label.
            holder.unit_name_txt.setText(memberList.get(position).getUnit_name());
            holder.residing_status_value.setText(memberList.get(position).getResiding_status());
            // Matching ignores case and looks for a substring. "owner" is tested first, so text
            // containing both words shows the owner label. Text with neither is shown as it is.
            if(memberList.get(position).getRelationship_txt().toLowerCase().contains("owner")){
                holder.relationship_txt.setText(MemberDetail.this.getString(R.string.owner_label));
            }
            else if(memberList.get(position).getRelationship_txt().toLowerCase().contains("tenant")){
                holder.relationship_txt.setText(MemberDetail.this.getString(R.string.tenant_label));
            }
            else{
                holder.relationship_txt.setText(memberList.get(position).getRelationship_txt());
            }

        }

        @Override
        public int getItemCount() {
            return memberList.size();
        }
        /**
         * Caches the three row TextViews once per inflated row so binding does not search the view
         * tree again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView unit_name_txt, relationship_txt,residing_status_value;


            public MyViewHolder(View itemView) {
                super(itemView);
                unit_name_txt = (TextView) itemView.findViewById(R.id.unit_name_txt);
                relationship_txt = (TextView) itemView.findViewById(R.id.relationship_txt);
                residing_status_value = (TextView) itemView.findViewById(R.id.residing_status_value);
            }
        }
    }

    /**
     * Holds one unit link as display-ready text. The residing status is already turned into the
     * yes or no label when it is set.
     */
    public class RUMember {
        String unit_name, relationship_txt, residing_status;

        public String getUnit_name() {
            return unit_name;
        }

        public void setUnit_name(String unit_name) {
            this.unit_name = unit_name;
        }

        public String getRelationship_txt() {
            return relationship_txt;
        }

        public void setRelationship_txt(String relationship_txt) {
            this.relationship_txt = relationship_txt;
        }

        public String getResiding_status() {
            return residing_status;
        }

        public void setResiding_status(String residing_status) {
            this.residing_status = residing_status;
        }
    }
}
