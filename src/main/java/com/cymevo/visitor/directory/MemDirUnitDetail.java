/*
 * Shows one residential unit's details: its name and intercom, the members who live there and the
 * vehicles registered to it. onCreate reads the unit id from the launching intent and two
 * community display flags, then starts a background task. That task queries the unit, member and
 * vehicle data sources, fills shared lists, and posts coded progress messages. The UI thread uses
 * those messages to set text, attach adapters or switch to empty-state views. Two adapters draw
 * member and vehicle rows from the lists. Tapping a member's name or photo opens a popup with a
 * larger photo, and onStart wires the button that opens the messaging screen for this unit.
 */
package com.cymevo.visitor.directory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACMemberDataSource;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.ACVehiclesDataSource;
import com.cymevo.visitor.R;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.models.Vehicle;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The flags show_mob_num and show_non_resident are read in onCreate before the task starts,
 * because doInBackground reads them on its worker thread to decide what each member row shows.
 */
public class MemDirUnitDetail extends AppCompatActivity {

    Context mContext;
    TextView block_unit_txt,intercom_txt;

    ListView memberListView,vehiclesListView;
    TextView no_member_view,no_vehicles_view;
    /**
     * Filled on the worker thread during doInBackground; RuMemberAdapter is given this same list
     * instance, not a copy, when progress code "1" arrives after the loop ends.
     */
    ArrayList<RUMember> ruMembersList;
    RuMemberAdapter memberAdapter;
    VehicleAdapter vehicleAdapter;
    /**
     * Filled only on the UI thread, one entry per progress code "2"; VehicleAdapter takes this
     * same list when code "6" arrives, and AsyncTask delivers progress updates in the order they
     * were published.
     */
    ArrayList<Vehicle> vehiclesList;
    String ru_id;
    ProgressDialog prg_dialog;
    /**
     * 1 means joined phone numbers are shown on member rows; any other value makes every row show
     * " - " instead.
     */
    int show_mob_num=0;
    Button btn_send_message;
    ACVisitorConfigDataSource dbHelper;
    /**
     * 0 hides members whose resident_status is not 1; any other value lists every member of the
     * unit.
     */
    int show_non_resident = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mem_dir_unit_detail_layout);
        // The launching intent must carry a "ru_id" extra; with no extras at all, getExtras()
        // returns null and this line throws.
        ru_id = getIntent().getExtras().getString("ru_id");
        mContext = this;

        block_unit_txt = (TextView) findViewById(R.id.block_unit_txt);
        intercom_txt = (TextView) findViewById(R.id.intercom_txt);
        memberListView = (ListView) findViewById(R.id.members_list);
        vehiclesListView = (ListView) findViewById(R.id.vehicles_list);
        no_member_view = (TextView) findViewById(R.id.no_members_view);
        no_vehicles_view = (TextView) findViewById(R.id.no_vehicles_view);
        btn_send_message =(Button) findViewById(R.id.btn_send_message);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(R.string.details_label);
        ruMembersList = new ArrayList<RUMember>();
        vehiclesList = new ArrayList<Vehicle>();

        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        dbHelper = ACVisitorConfigDataSource.getInstanceDataSource(getApplicationContext());
        // Both flags are looked up by the community id saved under the "Login" preferences; if
        // that key is absent, null is passed on.
        show_mob_num = dbHelper.getShowMobConfig(prefs.getString("comm_id",null));
        show_non_resident = dbHelper.getShowNonResConfig(prefs.getString("comm_id",null));

        // Runs after the flags above are set, since the task reads them while building member
        // rows.
        new UnitDetailsTask().execute();

    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog here keeps it from outliving the activity's window if the activity
        // is destroyed while the task is still running.
        if (prg_dialog != null && prg_dialog.isShowing()) {
            prg_dialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        // Any other menu item is reported as not handled.
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the activity becomes visible, so the name is re-read and the
        // click listener replaced each time; the listener captures this unit_name value.
        String unit_name = ACUnitsDataSource.getInstanceDataSource(mContext).getUnitNameById(ru_id,true);
        block_unit_txt.setText(unit_name);
        btn_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getBaseContext(),SendMessageActivity.class);
                i.putExtra("ru_id",ru_id);
                i.putExtra("unit_name",unit_name);
                startActivity(i);
            }
        });
    }


    /**
     * Work is split across threads: onPreExecute and onProgressUpdate run on the UI thread and
     * doInBackground on a worker. The first progress value is a code: "0" intercom text, "1"
     * members ready, "5" no members, "2" one vehicle, "6" vehicles ready, "3" no vehicles.
     */
    private class UnitDetailsTask extends AsyncTask<Void,String,Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the activity field rather than a local so onDestroy and onPostExecute can
            // both dismiss it.
            prg_dialog = new ProgressDialog(mContext);
            prg_dialog.setTitle("");
            prg_dialog.setMessage(mContext.getString(R.string.retrieving_unit_details_msg));
            prg_dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            ACUnitsDataSource unitsDataSource = ACUnitsDataSource.getInstanceDataSource(mContext);
            ACMemberDataSource memberDataSource = ACMemberDataSource.getInstanceDataSource(mContext);

            // Column 3 of the unit row is the intercom value. Empty or "-" displays "-", and
            // anything else gets a prefix; for example "204" becomes "Intercom - 204". A null
            // column publishes nothing, so the text view keeps its layout text.
            Cursor c = unitsDataSource.getUnitbyId(ru_id);
            // On an empty cursor moveToFirst fails and getCount is 0, so the guard below keeps any
            // column from being read.
            c.moveToFirst();

            if(c.getCount()>0) {

                if(!c.isNull(3)) {
                    publishProgress("0",(c.getString(3).length() == 0 || c.getString(3).equals("-") ? "-" : "Intercom - " + c.getString(3)));
                }
            }
            c.close();

            Cursor cursor = memberDataSource.getUnitMembers(ru_id);
            cursor.moveToFirst();

            // Counts only members that pass the resident filter, so a unit whose members are all
            // filtered out still shows the empty-members view, not an empty list.
            int ru_mem_cnt = 0;

            if((cursor.getCount() > 0)) {

                while(!cursor.isAfterLast()) {

                    String mem_user_id = cursor.getString(cursor.getColumnIndex("user_id"));
                    int is_resident = cursor.getInt(cursor.getColumnIndex("resident_status"));
                    // Non-resident members are listed only when the community config allows it
                    boolean flag_not_skip = !(show_non_resident == 0 && is_resident != 1);
                    // The cursor must advance before continue; otherwise isAfterLast never turns
                    // true and the loop never ends. Example: with show_non_resident 0, a row with
                    // resident_status 2 is skipped here.
                    if(!flag_not_skip){
                        cursor.moveToNext();
                        continue;
                    }
                    RUMember ruMember = new RUMember();

                    // Joins mobile_number, alt_cont_num, alt_cont_num_one and alt_cont_num_two in
                    // that order, skipping empty ones and putting " / " only between present
                    // values. For example "9001", "", "9002", "" gives "9001 / 9002".
                    String mob_numbers = new String();

                    if (cursor.getString(cursor.getColumnIndex("mobile_number")).length() != 0)
                        mob_numbers = mob_numbers + cursor.getString(cursor.getColumnIndex("mobile_number"));

                    if (cursor.getString(cursor.getColumnIndex("alt_cont_num")).length() != 0) {
                        if (mob_numbers.length() != 0) {
                            mob_numbers = mob_numbers + " / ";
                        }
                        mob_numbers = mob_numbers + cursor.getString(cursor.getColumnIndex("alt_cont_num"));
                    }

                    if (cursor.getString(cursor.getColumnIndex("alt_cont_num_one")).length() != 0) {
                        if (mob_numbers.length() != 0) {
                            mob_numbers = mob_numbers + " / ";
                        }
                        mob_numbers = mob_numbers + cursor.getString(cursor.getColumnIndex("alt_cont_num_one"));
                    }

                    if (cursor.getString(cursor.getColumnIndex("alt_cont_num_two")).length() != 0) {
                        if (mob_numbers.length() != 0) {
                            mob_numbers = mob_numbers + " / ";
                        }
                        mob_numbers = mob_numbers + cursor.getString(cursor.getColumnIndex("alt_cont_num_two"));
                    }

                    // A blank result also falls back to " - ", so the phone line of a row is never
                    // empty.
                    if(show_mob_num == 1 && mob_numbers.trim().length() != 0) {
                        ruMember.setMobile_numbers(mob_numbers);
                    } else {
                        ruMember.setMobile_numbers(" - ");
                    }
                    ruMember.setMember_name(cursor.getString(cursor.getColumnIndex("full_name")));
                    ruMember.setRelationship(cursor.getString(cursor.getColumnIndex("relationship_type")));
                    ruMember.setUser_id(mem_user_id);
                    ruMember.setProfile_img(cursor.getString(cursor.getColumnIndex("profile_image")));
                    ruMember.setProfile_img_full_path(cursor.getString(cursor.getColumnIndex("profile_image_full_path")));

                    // Added on the worker thread; the list is not attached to any adapter until
                    // code "1" is handled after the loop.
                    ruMembersList.add(ruMember);

                    cursor.moveToNext();
                    ru_mem_cnt++;
                }

                if(ru_mem_cnt == 0) {
                    publishProgress("5");
                } else {
                    publishProgress("1");
                }

            } else {
                publishProgress("5");
            }

            cursor.close();


            ACVehiclesDataSource vehiclesDataSource = ACVehiclesDataSource.getInstanceDataSource(mContext);

            // Vehicle columns used: 1 number, 3 then 2 joined with a space as the model text, 4
            // sticker, 6 parking lot. An empty sticker or lot is sent as " - ". Example: "Honda"
            // and "City" give "Honda City", while two empty values give " ", which the UI turns
            // into " - ".
            Cursor vehicles = vehiclesDataSource.searchVehiclesByUnitId(ru_id);
            vehicles.moveToFirst();

            if (vehicles != null && vehicles.getCount() > 0) {

                while (!vehicles.isAfterLast()) {

                    publishProgress("2",vehicles.getString(1),(vehicles.isNull(3) || vehicles.getString(3).length() == 0 ? "" : vehicles.getString(3)) + " " + (vehicles.isNull(2) || vehicles.getString(2).length() == 0 ? "" : vehicles.getString(2)),
                                                                                            (vehicles.isNull(4) || vehicles.getString(4).length() == 0 ? " - " : vehicles.getString(4)),
                                                                                            (vehicles.isNull(6) || vehicles.getString(6).length() == 0 ? " - " : vehicles.getString(6)));
                    vehicles.moveToNext();

                }
                // Sent only after every "2" message, so by the time this code is handled on the UI
                // thread, vehiclesList already holds all vehicles.
                publishProgress("6");
            } else {
                publishProgress("3");
            }

            vehicles.close();



            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // The code is parsed as an int, so every publishProgress call must pass a numeric
            // string first.
            switch(Integer.parseInt(values[0])) {
                case 0:
                    intercom_txt.setText(values[1]);
                    break;
                case 6:
                    // A new adapter is built over the shared list each time this code arrives;
                    // notifyDataSetChanged and the height helper run after setAdapter.
                    vehicleAdapter = new VehicleAdapter(mContext,vehiclesList);
                    vehiclesListView.setAdapter(vehicleAdapter);
                    vehicleAdapter.notifyDataSetChanged();
                    ACHelper.setListViewHeight(vehiclesListView);
                    break;
                case 3:
                    vehiclesListView.setVisibility(View.GONE);
                    no_vehicles_view.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    memberListView.setVisibility(View.GONE);
                    no_member_view.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    memberAdapter = new RuMemberAdapter(mContext,ruMembersList);
                    memberListView.setAdapter(memberAdapter);
                    memberAdapter.notifyDataSetChanged();
                    ACHelper.setListViewHeight(memberListView);
                    break;
                case 2:
                    Vehicle vehicle = new Vehicle();
                    vehicle.setVeh_num(values[1]);
                    // The model text is trimmed, so a model made only of spaces becomes " - ".
                    vehicle.setVeh_model(values[2].trim().length() == 0 ? " - " : values[2].trim());
                    vehicle.setSticker_num(values[3]);
                    vehicle.setPark_lot_num(values[4]);
                    vehiclesList.add(vehicle);
                    break;
                case 4:
                    // Expects at least nine values: 1 name, 2 user id, 3, 5, 6 and 7 phone
                    // numbers, 4 relationship, 8 profile image; phones are joined the same way as
                    // in doInBackground.
                    RUMember ruMember = new RUMember();

                    String mob_numbers = new String();

                    if (values[3].length() != 0)
                        mob_numbers = mob_numbers + values[3];

                    if (values[5].length() != 0) {
                        if (mob_numbers.length() != 0) {
                            mob_numbers = mob_numbers + " / ";
                        }
                        mob_numbers = mob_numbers + values[5];
                    }

                    if (values[6].length() != 0) {
                        if (mob_numbers.length() != 0) {
                            mob_numbers = mob_numbers + " / ";
                        }
                        mob_numbers = mob_numbers + values[6];
                    }

                    if (values[7].length() != 0) {
                        if (mob_numbers.length() != 0) {
                            mob_numbers = mob_numbers + " / ";
                        }
                        mob_numbers = mob_numbers + values[7];
                    }

                    if(show_mob_num == 1 && mob_numbers.trim().length() != 0) {
                        ruMember.setMobile_numbers(mob_numbers);
                    } else {
                        ruMember.setMobile_numbers(" - ");
                    }

                    ruMember.setMember_name(values[1]);
                    ruMember.setRelationship(values[4]);
                    ruMember.setUser_id(values[2]);
                    ruMember.setProfile_img(values[8]);
                    String docs_url = values[8];

                    ruMembersList.add(ruMember);
                    break;
                default:
                    break;
            }

        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The task's result is ignored; finishing only closes the progress dialog opened in
            // onPreExecute.
            if( prg_dialog.isShowing()) {
                prg_dialog.dismiss();
            }
        }
    }


    /**
     * Rows are drawn from the list passed in. Inflation uses the activity's mContext, while the
     * context field is passed to the profile popup.
     */
    public class RuMemberAdapter extends BaseAdapter {

        private Context context;
        private List<RUMember> mRuMembersList;


        RuMemberAdapter (Context context, ArrayList ruMembersList) {
            this.context = context;
            this.mRuMembersList = ruMembersList;
        }


        @Override
        public int getCount() {
            return mRuMembersList.size();
        }

        @Override
        public Object getItem(int i) {
            return mRuMembersList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i,  View view, ViewGroup viewGroup) {
            View listView = view;
            LayoutInflater  mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled row is reused as is, so every view in it must be set on each call; that
            // is why the icon and photo branches below each reset their view.
            if (view == null) {
                listView = mInflater.inflate(R.layout.mem_dir_ru_member_row, viewGroup, false);
            }

            final RUMember ru_member_obj = mRuMembersList.get(i);

            //Handle TextView and display string from your list
            TextView member_name = (TextView) listView.findViewById(R.id.member_name);
            TextView member_mobile_number = (TextView)listView.findViewById(R.id.member_mobile_number_txt);
            ImageView relationship = (ImageView)listView.findViewById(R.id.member_relation_view);
            final ImageView user_img = (ImageView) listView.findViewById(R.id.user_img);


            member_name.setText(ru_member_obj.getMember_name());
            member_mobile_number.setText(ru_member_obj.getMobile_numbers());

            member_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfilePopUp(context,ru_member_obj.getMember_name(),ru_member_obj.getPreview_prof_img(),ru_member_obj.getProfile_img(),ru_member_obj.getProfile_img_full_path());

                }
            });
            // Case-sensitive substring match on the relationship text: "Owner" takes priority over
            // "Tenant". Anything else clears the icon so a recycled row does not keep the previous
            // member's icon.
            if(ru_member_obj.getRelationship().contains("Owner")) {
                relationship.setImageResource(R.drawable.home_ic);
            } else if(ru_member_obj.getRelationship().contains("Tenant")) {
                relationship.setImageResource(R.drawable.tenant_ic);
            } else {
                relationship.setImageDrawable(null);
            }

            // A load starts only when both the image name and full path are non-null. Otherwise
            // any pending Picasso request for this view is cancelled, so a late image from the
            // row's previous member cannot replace the default.
            if(ru_member_obj.getProfile_img() != null && ru_member_obj.getProfile_img_full_path() != null) {
                Picasso.get().load(ru_member_obj.getProfile_img_full_path()).placeholder(R.drawable.default_image).resize(200,200).into(user_img);
            } else {
                Picasso.get().cancelRequest(user_img);
                user_img.setImageResource(R.drawable.default_image);
            }

            user_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfilePopUp(context,ru_member_obj.getMember_name(),ru_member_obj.getPreview_prof_img(),ru_member_obj.getProfile_img(),ru_member_obj.getProfile_img_full_path());
                }
            });
            return listView;

        }
    }

    /**
     * Plain holder for one member row. The preview bitmap starts null and is set only through its
     * setter; mobile_numbers holds text that is already joined or " - ".
     */
    public class RUMember {

        String member_name;
        String relationship;
        String mobile_numbers;
        String profile_img;
        String user_id;
        String profile_img_full_path;
        Bitmap preview_prof_img;

        public RUMember () {
            preview_prof_img = null;
        }

        public String getMember_name() {
            return member_name;
        }

        public void setMember_name(String member_name) {
            this.member_name = member_name;
        }

        public String getRelationship() {
            return relationship;
        }

        public void setRelationship(String relationship) {
            this.relationship = relationship;
        }

        public String getMobile_numbers() {
            return mobile_numbers;
        }

        public void setMobile_numbers(String mobile_numbers) {
            this.mobile_numbers = mobile_numbers;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getProfile_img() {
            return profile_img;
        }

        public void setProfile_img(String profile_img) {
            this.profile_img = profile_img;
        }

        public Bitmap getPreview_prof_img() {
            return preview_prof_img;
        }

        public void setPreview_prof_img(Bitmap preview_prof_img) {
            this.preview_prof_img = preview_prof_img;
        }

        public String getProfile_img_full_path() {
            return profile_img_full_path;
        }

        public void setProfile_img_full_path(String profile_img_full_path) {
            this.profile_img_full_path = profile_img_full_path;
        }
    }

    /**
     * Same row-recycling pattern as RuMemberAdapter, over the Vehicle list filled by code "2".
     */
    public class VehicleAdapter extends BaseAdapter {

        private Context context;
        private List<Vehicle> mVehicleList;


        public VehicleAdapter (Context context, List<Vehicle> ruVehicleList) {
            this.mVehicleList = ruVehicleList;
            this.context = context;
        }
        @Override
        public int getCount() {
            return mVehicleList.size();
        }

        @Override
        public Object getItem(int i) {
            return mVehicleList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View  view, ViewGroup viewGroup) {

            View listView = view;

            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(view == null) {
                listView = mInflater.inflate(R.layout.mem_dir_unit_detail_veh_row, viewGroup, false);
            }

            Vehicle vehicle = mVehicleList.get(i);

            TextView veh_num_txtview = (TextView)listView.findViewById(R.id.veh_number_txt);
            TextView veh_model_txtview = (TextView)listView.findViewById(R.id.veh_brand_model_txt);
            TextView veh_spots_txtview = (TextView)listView.findViewById(R.id.veh_park_lot_num_txt);
            TextView stick_num_txtview = (TextView)listView.findViewById(R.id.veh_sticker_num_txt);

            veh_model_txtview.setText(vehicle.getVeh_model());
            veh_num_txtview.setText(vehicle.getVeh_num());
            veh_spots_txtview.setText(vehicle.getPark_lot_num());

            // A null or empty sticker shows the empty_label string; codes from doInBackground
            // already turn empty stickers into " - ".
            if(vehicle.getSticker_num() == null || vehicle.getSticker_num().length() == 0) {
                stick_num_txtview.setText(mContext.getString(R.string.empty_label));
            } else {
                stick_num_txtview.setText(vehicle.getSticker_num());
            }
            return listView;
        }
    }

    /**
     * The profile_photo parameter is not read; the photo comes from profile_img and full_img_path,
     * and the popup always shows the name.
     */
    public void showProfilePopUp(Context context,String uname, Bitmap profile_photo, String profile_img, String full_img_path) {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.profile_img_preview, (ViewGroup) findViewById(R.id.root_layout));
        TextView name = (TextView)v.findViewById(R.id.person_name);
        name.setText(uname);
        ImageView imageview = (ImageView) v.findViewById(R.id.profile_photo_clear);
        // A photo loads only if profile_img is non-null and the app's pictures subdirectory
        // exists; otherwise no request is made and the image view keeps its layout content.
        if(profile_img != null) {
            File root_dir = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card));
            if(root_dir.exists()) {
                // A local file named "enc_" plus the image name decides the source. For example
                // "a.jpg" checks "enc_a.jpg" inside the directory and, if present, loads through a
                // URI with scheme "staff" carrying "a.jpg" as a query parameter; if absent, it
                // loads from full_img_path.
                String enc_file_path = root_dir.getPath() + File.separator + "enc_" + profile_img;
                File enc_file = new File(enc_file_path);
                if(enc_file.exists()) {
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("staff")
                            .appendQueryParameter("profile_img", profile_img);
                    Uri full_image_filepath = builder.build();
                    // Both popup branches resize to 500 by 500, larger than the 200 by 200 used in
                    // member rows.
                    Picasso.get().load(full_image_filepath).placeholder(R.drawable.default_image).resize(500, 500).into(imageview);
                } else {
                    Picasso.get().load(full_img_path).placeholder(R.drawable.default_image).resize(500, 500).into(imageview);
                }
            }
        }



        // Built with the activity itself as context so the dialog is tied to this window.
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(MemDirUnitDetail.this);
        // link the builder to the layout
        alertdialog.setView(v);
        alertdialog.create().show();
    }
}
