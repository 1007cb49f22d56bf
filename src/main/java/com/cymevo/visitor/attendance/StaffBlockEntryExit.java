/*
 * Shows one staff member's details and records an entry ("IN") or exit ("OUT") swipe for them
 * against a block. onCreate reads the staff id, staff type, direction and block from the intent
 * extras, and the attendance device id from the "Login" preferences. It then starts GetStaffData,
 * which reads the staff row from a local data source off the UI thread. It passes the values to
 * onProgressUpdate as eight ordered strings, and that method fills the views and loads the profile
 * photo through Picasso. Confirm packs the swipe into a Bundle for RecordStaffSwipe and returns to
 * StaffList. If no attendance device is stored, Confirm opens AttendanceDeviceList instead.
 */
package com.cymevo.visitor.attendance;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACServiceStaffDataSource;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.R;
import com.cymevo.visitor.core.RecordStaffSwipe;
import com.cymevo.visitor.core.StaffList;
import com.cymevo.visitor.customviews.CustomSpinner;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StaffBlockEntryExit extends AppCompatActivity {

    private static final String TAG = "StaffBlockEntryExit";
    String staff_name;
    String staff_id;
    TextView staff_name_value;
    TextView staff_unique_id_value;
    TextView staff_id_card_num_value;
    TextView staff_role_value;
    TextView staff_mob_no_value;
    ImageView staff_prof_pic;
    Button btn_cancel;
    Button btn_confirm;
    Button btn_take_picture;
    TextInputEditText temp_txt;
    CustomSpinner temp_unit_drop_down;
    CustomSpinner has_mask_drop_down;
    CustomSpinner has_gloves_drop_down;
    ProgressDialog progressDialog;
    Context mContext;
    String staff_user_id;
    String staff_type;
    /**
     * getInt returns 0 when the extra is absent, so a missing direction is treated as an exit.
     */
    int is_entry_or_exit; // 0 - exit, 1 - entry
    String attd_device_id;
    /**
     * Set only by the Picasso Target in onProgressUpdate, and only when the photo comes from the
     * "enc_" file path.
     */
    Bitmap vis_image_cpy = null;
    ImageView btn_back_navg;
    TextView back_navg_txt;
    Boolean is_block_level;
    /**
     * Copied unchanged into the swipe bundle, so it is null when the caller sent no "block_id"
     * extra.
     */
    String block_id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.staff_entry_layout);

        mContext = this;
        SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Null until an attendance device has been saved; the Confirm handler branches on this.
        attd_device_id = sharedPref.getString("attendance_device_id", null);
        // getExtras() is dereferenced directly, so this activity must be started with an extras
        // Bundle. staff_user_id and staff_id below both read the same "staff_user_id" key.
        staff_user_id = getIntent().getExtras().getString("staff_user_id");
        staff_type = getIntent().getExtras().getString("staff_type");
        is_entry_or_exit = getIntent().getExtras().getInt("is_entry_or_exit");
        staff_name = getIntent().getExtras().getString("staff_name");
        staff_id = getIntent().getExtras().getString("staff_user_id");
        is_block_level = getIntent().getExtras().getBoolean("is_block_level", false);
        block_id = getIntent().getExtras().getString("block_id");

        staff_unique_id_value = (TextView) findViewById(R.id.staff_unique_id_value);
        staff_id_card_num_value = (TextView) findViewById(R.id.staff_id_value);
        staff_name_value =  (TextView)findViewById(R.id.staff_name_value);
        staff_prof_pic = (ImageView)findViewById(R.id.profile_photo_clear);
        staff_role_value = (TextView)findViewById(R.id.staff_role_value);
        staff_mob_no_value = (TextView) findViewById(R.id.staff_mobile_value);
        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_confirm = (Button)findViewById(R.id.btn_confirm);
        temp_txt = (TextInputEditText)findViewById(R.id.temp_txt);
        temp_unit_drop_down = (CustomSpinner) findViewById(R.id.temp_unit_drop_down);
        has_mask_drop_down = (CustomSpinner) findViewById(R.id.has_mask);
        has_gloves_drop_down = (CustomSpinner) findViewById(R.id.has_gloves);
        btn_take_picture = (Button)findViewById(R.id.btn_take_picture);
        btn_back_navg = (ImageView) findViewById(R.id.btn_staff_detail_back);
        back_navg_txt = (TextView) findViewById(R.id.back_navg_txt);
        back_navg_txt.setText(getText(R.string.staff_label));


        // The temperature, mask, gloves and photo inputs in the shared layout are hidden, so this
        // screen only shows details and a confirm choice.
        temp_txt.setVisibility(View.GONE);
        temp_unit_drop_down.setVisibility(View.GONE);
        has_mask_drop_down.setVisibility(View.GONE);
        has_gloves_drop_down.setVisibility(View.GONE);
        btn_take_picture.setVisibility(View.GONE);

        // Only 1 and 0 restyle the button; any other value keeps the layout's default look, yet
        // Confirm would still record "OUT".
        if(is_entry_or_exit == 1){
            btn_confirm.setBackgroundColor(getResources().getColor(R.color.enter_light_green));
            btn_confirm.setText(getText(R.string.entry_label));

        } else if(is_entry_or_exit == 0){
            btn_confirm.setBackgroundColor(getResources().getColor(R.color.material_dark_red));
            btn_confirm.setText(getText(R.string.exit_label));
        }

        // Runs before the listeners are attached; the progress dialog covers the screen while the
        // row loads.
        new GetStaffData().execute();

        btn_back_navg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (attd_device_id != null) {
                    // Local device time with Locale.US, so the digits stay ASCII whatever the
                    // user's locale is.
                    String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                    // A fresh random id is made on each confirm, so two taps produce two distinct
                    // swipe records.
                    String unq_id = UUID.randomUUID().toString();

                    Bundle bundle = new Bundle();
                    bundle.putString("staff_id", staff_user_id);
                    bundle.putString("unique_id", unq_id);
                    bundle.putString("device_id", attd_device_id);
                    bundle.putString("staff_type", staff_type);
                    // Only 1 maps to "IN"; every other value, including the default 0, becomes
                    // "OUT".
                    if(is_entry_or_exit == 1) {
                        bundle.putString("swipe_status", "IN");
                    } else {
                        bundle.putString("swipe_status", "OUT");
                    }
                    bundle.putString("swipe_timestamp", timestamp);
                    bundle.putString("block_id", block_id);

                    // The swipe is handed off without waiting, and the activity finishes right
                    // after, so RecordStaffSwipe gets this activity as its context while it is
                    // closing.
                    new RecordStaffSwipe(StaffBlockEntryExit.this).execute(bundle);


                    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing StaffList,
                    // and select_tab 1 asks StaffList to open on that tab.
                    Intent intent = new Intent(mContext, StaffList.class);
                    intent.putExtra("select_tab", 1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                    finish();

                } else {
                    // Without a device id no swipe is recorded; the user is sent to pick a device
                    // and this screen stays open underneath.
                    mContext.startActivity(new Intent(mContext, AttendanceDeviceList.class));
                }
            }
        });

    }

    /**
     * Loads the staff row in the background and hands the display values to the UI thread through
     * publishProgress, because the views may only be touched there.
     */
    protected class GetStaffData extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(getString(R.string.get_staff_label));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voidParams) {
            String staff_name = "";
            String staff_role = "";
            String staff_mob_no = "";
            String staff_id_card_num = "";
            String profile_pic = "";
            String vis_prim_id = "";
            String vis_uniq_id = "";
            String vis_profile_pic = "";

            // staff_type must be non-null here. "service_staff" rows come from the service staff
            // source, and every other type comes from the regular staff source, whose column
            // layout differs.
            if(staff_type.equals("service_staff")) {
                ACServiceStaffDataSource serviceStaffDataSource = ACServiceStaffDataSource.getInstanceDataSource(mContext);
                Cursor cursor = serviceStaffDataSource.getStaff(staff_user_id);
                // The cursor is read without a move call, so the data source must return it
                // already positioned on the row; an empty result publishes nothing and the views
                // keep their layout text.
                if (cursor != null && cursor.getCount() > 0) {
                    vis_prim_id = "0";
                    staff_name = cursor.getString(1);
                    staff_role = cursor.getString(5);
                    // The mobile column can hold an empty string or the literal text "null"; both
                    // show as "-".
                    staff_mob_no = (cursor.getString(3).length() != 0 && !cursor.getString(3).equals("null")) ? cursor.getString(3) : "-";
                    vis_uniq_id = cursor.getString(11);
                    staff_id_card_num = cursor.getString(10);
                    profile_pic = cursor.getString(9);
                    vis_profile_pic = cursor.getString(8);

                    // The order of these eight values is the contract with onProgressUpdate, which
                    // reads them back by position; vis_prim_id "0" is what makes it fill the
                    // views.
                    publishProgress(vis_prim_id, staff_name, staff_role, staff_mob_no, profile_pic, staff_id_card_num, vis_uniq_id,vis_profile_pic);
                }
                if (cursor != null)
                    cursor.close();

            } else {
                ACStaffDataSource acStaffDataSource = ACStaffDataSource.getInstanceDataSource(mContext);
                Cursor cursor = acStaffDataSource.getStaffByID(staff_user_id);
                if (cursor != null && cursor.getCount() > 0) {
                    staff_name = cursor.getString(1);
                    staff_role = cursor.getString(2);
                    // Regular staff show "-" only for an empty mobile value, not for the text
                    // "null".
                    staff_mob_no = cursor.getString(4).length() == 0 ? "-" : cursor.getString(4);
                    profile_pic = cursor.getString(6);
                    vis_prim_id = "0";
                    // Regular staff have no ID card column here, so "-" fills that slot. The
                    // unique id and photo URL come straight from columns 9 and 7.
                    publishProgress(vis_prim_id, staff_name, staff_role, staff_mob_no, profile_pic, "-", cursor.getString(9),cursor.getString(7));
                }
                if (cursor != null)
                    cursor.close();
            }


            return null;
        }

        @Override
        protected void onProgressUpdate(String... params) {
            super.onProgressUpdate(params);

            int i = 0;
            String vis_prim_id = params[i++];
            // A non-numeric first value would throw NumberFormatException here, outside the try
            // below.
            if (Integer.parseInt(vis_prim_id) == 0) {
                String staff_name = params[i++];
                String staff_role = params[i++];
                String staff_mob_no = params[i++];
                String profile_pic = params[i++];
                String staff_id_card_num = params[i++];
                String vis_unq_id = params[i++];
                String vis_profile_pic = params[i++];

                staff_name_value.setText(staff_name);
                staff_role_value.setText(staff_role);
                staff_mob_no_value.setText(staff_mob_no);
                staff_id_card_num_value.setText(staff_id_card_num);
                staff_unique_id_value.setText(vis_unq_id);

                // Any exception from here on, including from the key and cipher setup, falls to
                // the catch, which shows the default image.
                try {

                    TelephonyManager mTelephonyManager =
                            (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    String device_imie = Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    ACHelper aChelper = new ACHelper();
                    // The key material comes from ACHelper and the device's
                    // Settings.Secure.ANDROID_ID.
                    String key = aChelper.getCrypKey(device_imie);

                    byte[] symKey = key.getBytes();

                    SecretKeySpec secretKeySpec = new SecretKeySpec(symKey, "AES/CBC/PKCS5Padding");


                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

                    // A null profile_pic skips the local-file lookup and loads vis_profile_pic
                    // directly.
                    if (profile_pic != null) {
                        File mypath = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card));


                        if(mypath.exists()){
                            String file_location = mypath.getPath()+ File.separator;
                            // The stored file is the profile name with an "enc_" prefix, e.g.
                            // profile_pic "p1.png" is looked up as "enc_p1.png" inside the app's
                            // Pictures subdirectory.
                            String file_name = "enc_" + profile_pic;
                            String full_enc_file_loc = mypath.getPath()+ File.separator + file_name;
                            File enc_file = new File(full_enc_file_loc);

                            if(enc_file.exists()){
                                // The image is requested by a URI with scheme "staff" and a
                                // "profile_img" query parameter holding the file name, not by the
                                // file path itself.
                                Uri.Builder builder = new Uri.Builder();
                                builder.scheme("staff").appendQueryParameter("profile_img", profile_pic);
                                Uri file_uri = builder.build();
                                Target vis_img_target = new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        staff_prof_pic.setImageBitmap(bitmap);
                                        vis_image_cpy = bitmap;
                                    }

                                    @Override
                                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                            staff_prof_pic.setImageResource(R.drawable.default_image);
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }
                                };

                                // The same URI is loaded twice: once straight into the ImageView,
                                // and once into the Target, which also stores the bitmap in
                                // vis_image_cpy.
                                Picasso.get()
                                        .load(file_uri)
                                        .placeholder(R.drawable.default_image)
                                        .resize(200, 200).into(staff_prof_pic);
                                Picasso.get()
                                        .load(file_uri)
                                        .placeholder(R.drawable.default_image)
                                        .resize(200,200)
                                        .into(vis_img_target);

                            } else {
                                // The encrypted file is missing, so vis_profile_pic is loaded
                                // instead, resized to 200x200 with the default image as
                                // placeholder.
                                Picasso.get()
                                        .load(vis_profile_pic)
                                        .placeholder(R.drawable.default_image)
                                        .resize(200, 200)
                                        .into(staff_prof_pic);
                            }

                        } else {
                            Picasso.get()
                                    .load(vis_profile_pic)
                                    .placeholder(R.drawable.default_image)
                                    .resize(200, 200)
                                    .into(staff_prof_pic);
                        }
                    } else {
                        Picasso.get()
                                .load(vis_profile_pic)
                                .placeholder(R.drawable.default_image)
                                .resize(200, 200)
                                .into(staff_prof_pic);
                    }
                } catch (Exception e) {
                    // The profile photo falls back to default_image; the text fields set above
                    // keep their values.
                    Log.i(getClass().getSimpleName(), e.getMessage(), e);
                    staff_prof_pic.setImageResource(R.drawable.default_image);
                }
            }

        }




        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissDialog();

        }

        private void dismissDialog() {
            // Dismissing while the activity is finishing is skipped, e.g. when Cancel was pressed
            // during the load.
            if (progressDialog != null && progressDialog.isShowing() && !((Activity) mContext).isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }
}
