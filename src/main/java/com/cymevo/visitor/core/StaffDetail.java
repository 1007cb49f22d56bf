/*
 * Shows one staff member's profile, vaccination doses and current units, and lets the operator
 * record that person's entry or exit. onCreate reads the staff identity and mode flags from the
 * launching intent and the attendance device id from preferences, then starts GetStaffData.
 * GetStaffData reads the local data sources off the main thread and streams coded string arrays
 * through publishProgress to onProgressUpdate, which draws them. The enter, exit and
 * view-attendance buttons get their listeners only once the profile details arrive, and again when
 * the profile bitmap finishes loading into the shared vis_image_cpy field. CheckAttendanceListener
 * opens an attendance dialog, while RecordSwipeListener either routes to the entry or exit screens
 * or, at block level, records the swipe at once.
 */
package com.cymevo.visitor.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACRUMemberDataSource;
import com.cymevo.visitor.ACServiceStaffDataSource;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.CheckConnection;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.attendance.AttendanceDeviceList;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Extends StaffList, which is how checkAttendanceMethod, called from the entry button, is reached
 * from this screen.
 */
public class StaffDetail extends StaffList {

    /**
     * Passed as the screen name to every analytics event logged in this class.
     */
    private static final String TAG = "StaffDetail";
    ImageView staff_prof_pic, btn_back_navg;
    TextView staff_name_value, staff_mob_no_value, staff_role_value,  relsh_date_label, staff_id_card_num_value, staff_unique_id, staff_curr_units_label, not_vaccinated_label, vaccinated_label;
    Button btn_staff_enter, btn_staff_exit, btn_view_attend;
    TableLayout staff_curr_units_layout;
    TableRow unit_header;
    /**
     * staff_id is filled from the same staff_user_id extra as staff_user_id. block_id defaults to
     * an empty string and is forwarded with block-level swipes and with exits.
     */
    String staff_user_id, staff_name, staff_type/*staff type can be service_staff or rus*/, staff_id, attd_device_id, exceptionMessage, block_id;
    /**
     * Read from the intent but not used by the buttons: each RecordSwipeListener has its own
     * is_entry_or_exit, 1 for the enter button and 0 for the exit button, which shadows this
     * field.
     */
    int is_entry_or_exit;
    /**
     * Defaults to false when the extra is absent. When true, unit data is not loaded and swipes
     * are recorded immediately instead of going through the entry or exit screens.
     */
    Boolean is_block_level;
    Context mContext;
    LinearLayout vacc_dose_count_layout;
    /**
     * Full-size profile bitmap. It stays null until the Picasso target delivers an image, so
     * listeners built before that point carry null images.
     */
    Bitmap vis_image_cpy = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.staff_detail);
        mContext = this;
        // attd_device_id stays null until an attendance device has been saved under this key, and
        // a null value makes both swipe buttons open the device list instead.
        SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
        attd_device_id = settings.getString("attendance_device_id", null);
        //get details from intent
        staff_user_id = getIntent().getExtras().getString("staff_user_id");
        staff_type = getIntent().getExtras().getString("staff_type");
        is_entry_or_exit = getIntent().getExtras().getInt("is_entry_or_exit");
        staff_name = getIntent().getExtras().getString("staff_name");
        staff_id = getIntent().getExtras().getString("staff_user_id");
        is_block_level = getIntent().getExtras().getBoolean("is_block_level", false);
        block_id = getIntent().getExtras().getString("block_id", "");
        //set elements
        staff_id_card_num_value = findViewById(R.id.staff_id_value);
        staff_name_value = findViewById(R.id.staff_name_value);
        staff_prof_pic = findViewById(R.id.profile_photo_clear);
        staff_role_value = findViewById(R.id.staff_role_value);
        staff_mob_no_value = findViewById(R.id.staff_mobile_value);
        btn_staff_enter = findViewById(R.id.btn_staff_enter);
        btn_staff_exit = findViewById(R.id.btn_staff_exit);
        btn_back_navg = findViewById(R.id.btn_staff_detail_back);
        staff_curr_units_layout = findViewById(R.id.staff_curr_units_value);
        unit_header = findViewById(R.id.staff_units_header);
        relsh_date_label = findViewById(R.id.relsh_date_label);
        staff_curr_units_label = findViewById(R.id.staff_curr_units_label);
        staff_unique_id = findViewById(R.id.staff_unique_id_value);
        btn_view_attend = findViewById(R.id.btn_view_attend);
        not_vaccinated_label = findViewById(R.id.not_vaccinated_view);
        vaccinated_label = findViewById(R.id.vaccinated_txt);
        vacc_dose_count_layout = findViewById(R.id.vacc_dose_count_layout);

        //call asyn task to get data
        GetStaffData gsd_obj = new GetStaffData();
        // The enter, exit and view-attendance buttons have no click handlers until this task
        // publishes code 0.
        gsd_obj.execute();


        //set on click listener to button
        btn_back_navg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StaffDetail.this.finish();
            }
        });

        // INVISIBLE keeps the attendance button's layout space, while GONE collapses the units
        // label. Unit rows are never fetched at this level because doInBackground skips the unit
        // queries.
        if(is_block_level){
            btn_view_attend.setVisibility(View.INVISIBLE);
            staff_curr_units_label.setVisibility(View.GONE);
        }

    }

    /**
     * Publishes String arrays where value[0] is a code: 0 profile fields, 1 one unit row, 2 clear
     * the unit table and show its header, 3 no current units, 4 vaccination dose count.
     */
    protected class GetStaffData extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (staff_type.equals("service_staff")) {
                ACServiceStaffDataSource serviceStaffDataSource = ACServiceStaffDataSource.getInstanceDataSource(mContext);
                Cursor staff_result = serviceStaffDataSource.getStaff(staff_user_id);
                String unit_data = null;
                // A null or empty cursor publishes nothing, so the layout keeps its default views.
                if (staff_result != null && staff_result.getCount() > 0) {
                    String staff_full_name = staff_result.getString(1);
                    String staff_role = staff_result.getString(5);
                    // Mobile shows "-" when the stored value is empty or is the literal text
                    // "null".
                    String staff_mob_no = (staff_result.getString(3).length() == 0 || staff_result.getString(3).equals("null")) ? "-" : staff_result.getString(3);
                    String profile_photo = staff_result.getString(9);
                    String staff_id = staff_result.getString(10); //id cardnum
                    String staff_unique_id = staff_result.getString(11);
                    String staff_img_url = staff_result.getString(8);
                    //for ST only set vaccination details
                    String staff_vacc_dose_count = staff_result.getString(staff_result.getColumnIndex("vacc_dose_count"));
                    //set values for service staff
                    publishProgress("0", staff_full_name, staff_role, staff_mob_no,
                            profile_photo, staff_id, staff_unique_id, staff_img_url);
                    publishProgress("4", staff_vacc_dose_count);
                    staff_result.close();
                    //get unit data
                    if (!is_block_level) {
                        Cursor unit_result = serviceStaffDataSource.getStaffRus(staff_user_id);
                        if (unit_result != null && unit_result.getCount() > 0) {
                            // Code 2 is published before any code 1, so the table is cleared and
                            // its header shown before rows are appended. The "1" selects the
                            // start-date header text.
                            publishProgress("2", "1");
                            //set staff unit date and relationship value
                            while (!unit_result.isAfterLast()) {
                                // Column 2 is shown directly as the unit text, whereas the RU
                                // branch below resolves a unit id into a name.
                                unit_data = unit_result.getString(2);
                                String unit_start_date = unit_result.getString(3);
                                //only units without an end date are listed
                                if (unit_result.isNull(4) || unit_result.getString(4).length() == 0) {
                                    publishProgress("1", unit_data, unit_start_date);
                                }
                                unit_result.moveToNext();
                            }
                            unit_result.close();
                        } else {
                            if (unit_result != null) {
                                unit_result.close();
                            }
                            // Code 3 only changes the units label text. The unit table is left as
                            // it is.
                            publishProgress("3");
                        }

                    }
                } else if (staff_result != null) {
                    staff_result.close();
                }
            } else {
                //get details of staff
                ACStaffDataSource staffDataSource = ACStaffDataSource.getInstanceDataSource(mContext);
                Cursor staff_result = staffDataSource.getStaffByID(staff_user_id);
                String staff_id = null;
                if (staff_result != null && staff_result.getCount() > 0) {
                    String staff_full_name = staff_result.getString(1);
                    String staff_role = staff_result.getString(2);
                    // Only an empty string becomes "-" in this branch. The literal "null" check
                    // used for service staff is not applied here.
                    String staff_mob_no = (staff_result.getString(4).length() == 0) ? "-" : staff_result.getString(4);
                    String profile_photo = staff_result.getString(6);
                    // Column 0 is the user id used for the RU-member lookup below.
                    staff_id = staff_result.getString(0);
                    String staff_unique_id = staff_result.getString(9);
                    String staff_img_url = staff_result.getString(7);
                    //for RU only get vaccination details
                    String staff_vacc_dose_count = staff_result.getString(staff_result.getColumnIndex("vacc_dose_count"));
                    //set all details except id card number
                    publishProgress("0", staff_full_name, staff_role, staff_mob_no,
                            profile_photo, "-", staff_unique_id, staff_img_url);
                    publishProgress("4", staff_vacc_dose_count);
                    staff_result.close();
                    //get unit data of staff
                    if (!is_block_level) {
                        ACRUMemberDataSource ruMemberDataSource = ACRUMemberDataSource.getInstanceDataSource(mContext);
                        Cursor unit_result = ruMemberDataSource.getRUMemberByUserId(staff_id);
                        if (unit_result != null && unit_result.getCount() > 0) {
                            // "2" switches the column header to the relationship label.
                            publishProgress("2", "2");
                            //set staff unit date and relationship value
                            while (!unit_result.isAfterLast()) {
                                // Each row's unit id is resolved to a display name through
                                // ACUnitsDataSource. Every row is listed here, with no end-date
                                // filter.
                                String unit_id = unit_result.getString(2);
                                String start_date = unit_result.getString(4);
                                ACUnitsDataSource unitsDataSource = ACUnitsDataSource.getInstanceDataSource(mContext);
                                String unit_no = unitsDataSource.getUnitNameById(unit_id, false);
                                publishProgress("1", unit_no, start_date);
                                unit_result.moveToNext();
                            }
                        } else {
                            publishProgress("3");
                        }
                        // Runs for both outcomes, so the unit cursor is closed whether or not it
                        // had rows.
                        if (unit_result != null) {
                            unit_result.close();
                        }
                    }
                } else if (staff_result != null) {
                    staff_result.close();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... value) {
            super.onProgressUpdate(value);
            // value[0] is parsed as an int and matched to the codes published by doInBackground.
            switch (Integer.parseInt(value[0])) {
                case 0:
                    //set details of staff
                    staff_name_value.setText(value[1]);
                    staff_role_value.setText(value[2]);
                    staff_mob_no_value.setText(value[3]);
                    // value[5] is the ID card number for service staff and "-" for other staff.
                    staff_id_card_num_value.setText(value[5]);
                    staff_unique_id.setText(value[6]);
                    //set image for gallery
                    String path = value[4];
                    String img_uri = value[7];
                    // Any exception thrown in this block, including during key setup from ACHelper
                    // and the device's ANDROID_ID, goes to the catch below, which shows the
                    // default image. The buttons are still wired after the catch.
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        @SuppressLint("HardwareIds") String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        ACHelper acHelper = new ACHelper();
                        String crypt_key = acHelper.getCrypKey(android_id);
                        byte[] keyc = crypt_key.getBytes();
                        SecretKeySpec skc = new SecretKeySpec(keyc, "AES/CBC/PKCS5Padding");
                        Cipher clean_dcipher = Cipher.getInstance("AES");
                        clean_dcipher.init(Cipher.DECRYPT_MODE, skc);

                        // The local photo is tried first: a file named "enc_" plus path inside the
                        // app's Pictures subdirectory. For example, path "p1.jpg" looks for
                        // enc_p1.jpg there. A null path, a missing directory or a missing file
                        // each fall back to the remote URL in value[7].
                        if (path != null) {
                            File sdCard = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            File dir = new File(sdCard, mContext.getString(R.string.directory_on_sd_card));
                            if (dir.exists()) {
                                String parent = dir.getPath();
                                String fname = dir.getPath() + File.separator + "enc_" + path;
                                if (new File(fname).exists()) {
                                    Uri.Builder builder = new Uri.Builder();
                                    // The local image is requested through a URI with the scheme
                                    // "staff" and the file name as the profile_img query
                                    // parameter, rather than through a file path.
                                    builder.scheme("staff").appendQueryParameter("profile_img", path);
                                    Uri img_uri_local = builder.build();
                                    // Loading into the ImageView alone does not expose the bitmap,
                                    // so this target receives a second copy to keep and pass to
                                    // the listeners.
                                    Target target = new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            //set image to view
                                            staff_prof_pic.setImageBitmap(bitmap);
                                            vis_image_cpy = bitmap;
                                            // Replaces the listeners set at the end of case 0,
                                            // which may have been built with a null bitmap if the
                                            // image arrived after they were set.
                                            btn_view_attend.setOnClickListener(new CheckAttendanceListener(staff_id, staff_type, staff_name, vis_image_cpy, path));
                                            // The swipe listeners get 100x100 scaled copies, which
                                            // later travel in bundles. The attendance listener
                                            // gets the full bitmap.
                                            btn_staff_enter.setOnClickListener(new RecordSwipeListener(Bitmap.createScaledBitmap(vis_image_cpy, 100, 100, true), 1));
                                            btn_staff_exit.setOnClickListener(new RecordSwipeListener(Bitmap.createScaledBitmap(vis_image_cpy, 100, 100, true), 0));
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                            // A failure only resets the image, so the listeners
                                            // set at the end of case 0 keep whatever bitmap they
                                            // had.
                                            staff_prof_pic.setImageResource(R.drawable.default_image);
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDraw) {
                                        }
                                    };
                                    // Two requests for the same URI and size are made: this one
                                    // displays the image, and the one below feeds the target.
                                    Picasso.get()
                                            .load(img_uri_local)
                                            .placeholder(R.drawable.default_image)
                                            .resize(200, 200)
                                            .into(staff_prof_pic);
                                    //set on load to get bitmap at same time
                                    staff_prof_pic.setTag(target);
                                    Picasso.get()
                                            .load(img_uri_local)
                                            .placeholder(R.drawable.default_image)
                                            .resize(200, 200)
                                            .into(target);

                                } else {
                                    Picasso.get()
                                            .load(img_uri)
                                            .placeholder(R.drawable.default_image)
                                            .resize(200, 200)
                                            .into(staff_prof_pic);
                                }
                            } else {
                                Picasso.get()
                                        .load(img_uri)
                                        .placeholder(R.drawable.default_image)
                                        .resize(200, 200)
                                        .into(staff_prof_pic);
                            }
                        } else {
                            Picasso.get()
                                    .load(img_uri)
                                    .placeholder(R.drawable.default_image)
                                    .resize(200, 200)
                                    .into(staff_prof_pic);
                        }
                    } catch (Exception e) {
                        // The exception message is logged at info level under the task's class
                        // name.
                        Log.i(getClass().getSimpleName(), e.getMessage(), e);
                        staff_prof_pic.setImageResource(R.drawable.default_image);
                    }

                    //add action listener to buttons

                    btn_view_attend.setOnClickListener(new CheckAttendanceListener(staff_id, staff_type, staff_name, vis_image_cpy, path));
                    // The null check is needed because createScaledBitmap would throw on a null
                    // source.
                    Bitmap bitmap1 = (vis_image_cpy != null) ? Bitmap.createScaledBitmap(vis_image_cpy, 100, 100, true) : null;
                    btn_staff_enter.setOnClickListener(new RecordSwipeListener(bitmap1, 1));
                    Bitmap bitmap2 = (vis_image_cpy != null) ? Bitmap.createScaledBitmap(vis_image_cpy, 100, 100, true) : null;
                    btn_staff_exit.setOnClickListener(new RecordSwipeListener(bitmap2, 0));
                    break;
                case 1:
                    //add a unit row
                    View unit_row = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.staff_units_row, null);
                    ((TextView) unit_row.findViewById(R.id.unit_name_value)).setText(value[1]);
                    ((TextView) unit_row.findViewById(R.id.start_date_value)).setText(value[2]);
                    // Rows are appended in cursor order below any rows already present.
                    staff_curr_units_layout.addView(unit_row);
                    break;
                case 2:
                    //this needs to set only if staff has unit rows
                    //to remove all rows from unit table
                    staff_curr_units_layout.removeAllViewsInLayout();
                    unit_header.setVisibility(View.VISIBLE);
                    // A value of 1 shows the start-date label and 2 shows the relationship label.
                    // Any other value leaves the header text unchanged.
                    if (Integer.parseInt(value[1]) == 1) {
                        relsh_date_label.setText(mContext.getString(R.string.start_date_label));
                    } if(Integer.parseInt(value[1]) == 2){
                        relsh_date_label.setText(R.string.relationship_label);
                    }
                    break;
                case 3:
                    // Only the label text changes here. No rows are added.
                    staff_curr_units_label.setText(R.string.current_units_label);
                    break;
                case 4:
                    // An empty count shows nothing. "0" shows the not-vaccinated label. A positive
                    // N shows the vaccinated label plus N icons, so "2" adds two ic_vaccinated
                    // images. Text that is not an integer makes parseInt throw.
                    if(value[1].length() != 0){
                        if(Integer.parseInt(value[1]) == 0){
                            not_vaccinated_label.setVisibility(View.VISIBLE);
                        } else {
                            vaccinated_label.setVisibility(View.VISIBLE);
                            int countOfStars = Integer.parseInt(value[1]);
                            for (int i = 0; i < countOfStars; i++) {
                                LinearLayout.LayoutParams layoutParams
                                        = new LinearLayout.LayoutParams
                                        (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                ImageView imageView = new ImageView(mContext);
                                imageView.setImageResource(R.drawable.ic_vaccinated);
                                vacc_dose_count_layout.addView(imageView, layoutParams);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Captures the staff identity and image when constructed, so a bitmap that loads later needs a
     * new listener, which the target callback creates.
     */
    public class CheckAttendanceListener implements View.OnClickListener {
        public String staff_id, staff_type, staff_name, staff_profile_img;
        Bitmap staff_image;

        CheckAttendanceListener(String staff_id, String staff_type, String staff_name, Bitmap staff_image, String staff_profile_img) {
            this.staff_id = staff_id;
            this.staff_type = staff_type;
            this.staff_name = staff_name;
            this.staff_image = staff_image;
            this.staff_profile_img = staff_profile_img;
        }

        @Override
        public void onClick(View view) {
            SaveFirebaseAnalytics.setUserAction(TAG, "StaffAttendanceBtn", mContext);
            StaffAttendDialogFragment dialog_attand = new StaffAttendDialogFragment();
            Bundle args = new Bundle();
            args.putString("staff_id", staff_id);
            args.putString("staff_type", staff_type);
            args.putString("staff_name", staff_name);
            args.putParcelable("staff_image", staff_image);
            args.putString("staff_profile_img", staff_profile_img);
            dialog_attand.setArguments(args);
            dialog_attand.show(getSupportFragmentManager(), "staff_attend");
        }
    }

    //inner class that records in staff entry/ exit
    public class RecordSwipeListener implements View.OnClickListener {
        /**
         * Shadows the activity's field of the same name. Set to 1 for the enter button and 0 for
         * the exit button.
         */
        int is_entry_or_exit;
        //Bitmap
        Bitmap staff_image;

        RecordSwipeListener(Bitmap image, int swipe_type) {
            this.staff_image = image;
            this.is_entry_or_exit = swipe_type;
        }

        @Override
        public void onClick(View v) {
            if(attd_device_id != null){ //check if attendance device is set
                // A user id of only whitespace counts as missing.
                if(staff_user_id != null && staff_user_id.trim().length() != 0){
                    if(!is_block_level) {
                        // Off block level, a value other than 1 or 0 does nothing.
                        if (is_entry_or_exit == 1) {
                            //check internet and if there then continue for check swipe else take swipe
                            CheckConnection check_conn = new CheckConnection();
                            // When online, the whole decision is handed to checkAttendanceMethod
                            // along with this screen's context, flags and block id.
                            if (check_conn.isConnected(mContext)) { //true, check swiping is required or swipe screen
                                checkAttendanceMethod(mContext, staff_user_id, staff_name, staff_type, is_entry_or_exit, is_block_level, block_id);
                            } else {
                                SaveFirebaseAnalytics.setUserAction(TAG, "StaffEntryBtn", mContext);
                                // The offline entry path does not pass the staff image to
                                // StaffEntry.
                                startActivity(new Intent(StaffDetail.this, StaffEntry.class)
                                        .putExtra("staff_user_id", staff_user_id)
                                        .putExtra("staff_name", staff_name)
                                        .putExtra("staff_type", staff_type)
                                        .putExtra("is_block_level", is_block_level)
                                        .putExtra("is_entry_or_exit", is_entry_or_exit));
                                StaffDetail.this.finish();
                            }
                        } else if (is_entry_or_exit == 0) {
                            SaveFirebaseAnalytics.setUserAction(TAG, "StaffExitBtn", mContext);
                            //pass to staff list, which performs the exit
                            Bundle exit_bundle = new Bundle();
                            // Tells StaffList it was launched from this screen so that it performs
                            // the exit. FLAG_ACTIVITY_CLEAR_TOP removes activities above an
                            // existing StaffList in the task.
                            exit_bundle.putBoolean("launched_by_staff_detail", true);
                            exit_bundle.putString("staff_user_id", staff_user_id);
                            exit_bundle.putString("staff_type", staff_type);
                            exit_bundle.putInt("is_entry_or_exit", is_entry_or_exit);
                            exit_bundle.putBoolean("is_block_level", is_block_level);
                            exit_bundle.putParcelable("staff_image", staff_image);
                            exit_bundle.putString("block_id", block_id);
                            startActivity(new Intent(StaffDetail.this, StaffList.class)
                                    .putExtras(exit_bundle)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            StaffDetail.this.finish();
                        }
                    } else {
                        //record swipe through async task
                        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                        // A fresh UUID is made on each tap as the swipe record's unique id.
                        String unique_id = UUID.randomUUID().toString(); //generate random alphanumeric
                        Bundle args = new Bundle();
                        args.putString("staff_id", staff_user_id);
                        args.putString("unique_id", unique_id);
                        args.putString("device_id", attd_device_id);
                        args.putString("staff_type", staff_type);
                        // Any value other than 1 is recorded as "OUT".
                        if(is_entry_or_exit == 1){
                            args.putString("swipe_status", "IN");
                        } else {
                            args.putString("swipe_status", "OUT");
                        }
                        args.putString("swipe_timestamp", date);
                        args.putString("block_id", block_id);
                        // The swipe is sent by RecordStaffSwipe in the background while this
                        // activity finishes right after starting it.
                        RecordStaffSwipe iet = new RecordStaffSwipe(StaffDetail.this);
                        iet.execute(args);
                        //go back to staff list
                        Intent staff_list_in = new Intent(mContext, StaffList.class);
                        // select_tab 1 tells StaffList which tab to show when it reopens with
                        // activities above it cleared.
                        staff_list_in.putExtra("select_tab", 1);
                        staff_list_in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(staff_list_in);
                        StaffDetail.this.finish();
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.reg_data_missing_label_msg), Toast.LENGTH_LONG).show();
                }
            } else {
                //open attendance device list
                startActivity(new Intent(StaffDetail.this.getBaseContext(), AttendanceDeviceList.class));
            }
        }
    }
}
