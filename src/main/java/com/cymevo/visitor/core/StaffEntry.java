/*
 * Shows one staff member's details and records an attendance swipe for them, IN or OUT, with an
 * optional photo and health answers. onCreate reads feature flags from the "Login" preferences and
 * staff identity from the launching intent. It then binds the views and starts GetStaffData, which
 * queries the local staff store in the background and fills the screen on the UI thread. The
 * camera button requests camera and then storage permission through onRequestPermissionsResult
 * before opening ACCamera, and onActivityResult previews the returned photo. cap_img_location is
 * shared by capture, remove, back, cancel and confirm. Confirm validates the required fields,
 * hands a Bundle to RecordStaffSwipe and returns to StaffList.
 */
package com.cymevo.visitor.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.cymevo.visitor.ACCamera;
import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACServiceStaffDataSource;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.attendance.AttendanceDeviceList;
import com.cymevo.visitor.customviews.CustomSpinner;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Callback;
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
 * Screen for a single staff swipe, launched with the extras staff_user_id, staff_type and
 * is_entry_or_exit, and optionally is_block_level.
 */
public class StaffEntry extends AppCompatActivity {

    private static final String TAG = "StaffEntry";

    /**
     * Request codes for the two permission prompts, told apart in onRequestPermissionsResult; the
     * camera prompt comes first and the storage prompt is chained after it.
     */
    final private static int PERMISSION_CODE_CAMERA = 123;
    final private static int PERMISSION_CODE_WRITE_EXTERNAL_STORAGE = 321;
    /**
     * Request code for the ACCamera activity, matched in onActivityResult.
     */
    final private static int CAPTURE_PHOTO = 1;

    String staff_name;
    String staff_id;

    TextView staff_unique_id_value;
    TextView staff_id_card_num_value;
    TextView staff_name_value;
    ImageView staff_prof_pic;
    TextView staff_role_value;
    TextView staff_mob_no_value;

    String staff_type;

    Button btn_cancel;
    Button btn_confirm;

    String staff_user_id;

    /**
     * 1 records the swipe as IN; any other value, including a missing extra read as 0, records
     * OUT.
     */
    int is_entry_or_exit;

    ImageView btn_back_navg;


    /**
     * Null means no attendance device has been chosen yet, so confirm opens AttendanceDeviceList
     * instead of recording anything.
     */
    String attd_device_id;

    /**
     * Both flags are 0 or 1. A mandatory picture is only enforced when picture capture is also
     * enabled.
     */
    int mand_staff_picture_while_entry;
    int enable_staff_picture_on_entry;


    String sel_block_id;

    Context mContext;

    Button btn_take_picture;
    ImageView attend_image_view;

    /**
     * Absolute path of the captured attendance photo, or null when none is held. The file is
     * deleted when the user removes the photo, goes back or cancels, and the path is sent with the
     * swipe on confirm.
     */
    String cap_img_location;
    RelativeLayout captured_img_layout;
    ImageView remove_image_view;

    /**
     * Set only for block-level swipes, copied from sel_block_id; when it stays null the swipe
     * carries no block_id.
     */
    String user_sel_block_id;
    Boolean is_block_level;

    int block_level_staff_attendence_enabled;

    TextInputEditText temp_txt;
    CustomSpinner temp_unit_drop_down;
    CustomSpinner has_mask_drop_down;
    CustomSpinner has_gloves_drop_down;

    /**
     * Each is 1 when the matching field must be shown and filled before confirming, 0 when it is
     * hidden and optional.
     */
    int staff_ask_for_body_temp;
    int staff_ask_for_has_mask;
    int staff_ask_for_has_gloves;

    /**
     * Holds the last profile bitmap delivered to staffPhotoTarget.
     */
    Bitmap vis_image_cpy=null;
    String exceptionMessage;
    /**
     * Keeps a strong reference to the Picasso Target, because Picasso holds targets weakly and an
     * unreferenced target could be collected before its callback runs.
     */
    Target staffPhotoTarget;

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.staff_entry_layout);
        mContext=this;

        SharedPreferences spref=getSharedPreferences("Login",MODE_PRIVATE);
        attd_device_id=spref.getString("attendance_device_id",null);
        mand_staff_picture_while_entry=spref.getInt("mand_staff_picture_while_entry",0);
        enable_staff_picture_on_entry=spref.getInt("enable_staff_picture_on_entry",0);
        sel_block_id=spref.getString("sel_block_id","");
        // This flag is stored as a string and parsed here. A non-numeric stored value throws
        // NumberFormatException and stops onCreate.
        block_level_staff_attendence_enabled=Integer.parseInt(spref.getString("block_level_staff_attendence_enabled","0"));
        staff_ask_for_body_temp=spref.getInt("staff_ask_for_body_temp",0);
        staff_ask_for_has_mask=spref.getInt("staff_ask_for_has_mask",0);
        staff_ask_for_has_gloves=spref.getInt("staff_ask_for_has_gloves",0);

        // getExtras() must be non-null, so the activity has to be started with these extras;
        // staff_user_id is the key for the data-source lookup in GetStaffData.
        staff_user_id=getIntent().getExtras().getString("staff_user_id");

        staff_type=getIntent().getExtras().getString("staff_type");
        is_entry_or_exit=getIntent().getExtras().getInt("is_entry_or_exit");

        staff_name=getIntent().getExtras().getString("staff_name");
        // Reads the same extra as staff_user_id, so both fields hold the same id.
        staff_id=getIntent().getExtras().getString("staff_user_id");
        is_block_level=getIntent().getExtras().getBoolean("is_block_level",false);
        // The block comes from the device-wide selection in preferences, not from the intent.
        if(is_block_level) user_sel_block_id=sel_block_id;

        staff_unique_id_value=(TextView) findViewById(R.id.staff_unique_id_value);
        staff_id_card_num_value=(TextView) findViewById(R.id.staff_id_value);
        staff_name_value=(TextView) findViewById(R.id.staff_name_value);
        staff_prof_pic=(ImageView) findViewById(R.id.profile_photo_clear);
        staff_role_value=findViewById(R.id.staff_role_value);
        staff_mob_no_value=findViewById(R.id.staff_mobile_value);

        btn_cancel=(Button) findViewById(R.id.btn_cancel);
        btn_confirm=(Button)findViewById(R.id.btn_confirm);
        btn_back_navg=(ImageView) findViewById(R.id.btn_staff_detail_back);
        btn_take_picture=(Button)findViewById(R.id.btn_take_picture);
        attend_image_view=(ImageView) findViewById(R.id.attend_image);
        captured_img_layout=(RelativeLayout) findViewById(R.id.captured_img_layout);
        remove_image_view=(ImageView) findViewById(R.id.remove_image);

        temp_txt=(TextInputEditText)findViewById(R.id.temp_txt);
        temp_unit_drop_down =(CustomSpinner) findViewById(R.id.temp_unit_drop_down);




        has_mask_drop_down=(CustomSpinner)findViewById(R.id.has_mask);
        has_gloves_drop_down=(CustomSpinner)findViewById(R.id.has_gloves);

        // The unit spinner lists the units from the resource array; the text set below pre-selects
        // Fahrenheit before the user touches it.
        ArrayAdapter<CharSequence> adapter_vis_unit = ArrayAdapter.createFromResource(this, R.array.vis_temp_units_array, R.layout.spinner_item_layout);
        adapter_vis_unit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        temp_unit_drop_down.setAdapter(adapter_vis_unit);


        //default fahrenheit
        temp_unit_drop_down.setText(mContext.getString(R.string.fahrenheit_label));

        // One yes/no adapter is shared by the mask and gloves spinners, since both offer the same
        // choices.
        ArrayAdapter<CharSequence> adapter_vis_mask_glove = ArrayAdapter.createFromResource(this, R.array.vis_yes_no_array, R.layout.spinner_item_layout);
        adapter_vis_mask_glove.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        has_mask_drop_down.setAdapter(adapter_vis_mask_glove);
        has_gloves_drop_down.setAdapter(adapter_vis_mask_glove);


        // Started before the listeners are set; its results reach the views later through
        // onProgressUpdate on the UI thread.
        new GetStaffData().execute();


        // Back and cancel behave alike: any captured photo is deleted so no orphan file remains,
        // then the screen closes without recording.
        btn_back_navg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cap_img_location!=null)
                {
                    if(new File(cap_img_location).exists())
                    {
                        new File(cap_img_location).delete();
                    }
                }
                StaffEntry.this.finish();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cap_img_location!=null)
                {
                    if(new File(cap_img_location).exists())
                    {
                        new File(cap_img_location).delete();
                    }
                }
                StaffEntry.this.finish();
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order (device, photo, temperature, mask, gloves), and the
                // first failing one shows its own toast and records nothing.
                if(attd_device_id!=null)
                {
                    // Passes when the picture is optional, or when it is mandatory and either a
                    // photo exists or capture is disabled. Example: mandatory=1, enabled=0 passes
                    // with no photo, because the take-picture button is hidden; mandatory=1,
                    // enabled=1 with cap_img_location null shows the picture message.
                    if((mand_staff_picture_while_entry==1 && (cap_img_location!=null || enable_staff_picture_on_entry==0)) || mand_staff_picture_while_entry==0)
                    {
                     // When temperature is required, the text must be non-blank after trimming;
                     // when it is not required, the row is hidden and this passes.
                     if((staff_ask_for_body_temp==1 && temp_txt!=null && temp_txt.getText().toString().trim().length()!=0) || staff_ask_for_body_temp==0)
                     {
                         if((staff_ask_for_has_mask==1 && has_mask_drop_down!=null && has_mask_drop_down.getText().toString().length()!=0) || staff_ask_for_has_mask==0 )
                         {
                             if((staff_ask_for_has_gloves==1 && has_gloves_drop_down!=null && has_gloves_drop_down.getText().toString().length()!=0) || staff_ask_for_has_gloves==0)
                             {
                                 //record this entry and move back to staff list
                                 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                 String reporting_time=sdf.format(new Date());
                                 // A fresh random UUID identifies this swipe record.
                                 String uuid_str=UUID.randomUUID().toString();

                                 Bundle bundle=new Bundle();
                                 bundle.putString("staff_id",staff_user_id);
                                 bundle.putString("unique_id",uuid_str);
                                 bundle.putString("device_id",attd_device_id);
                                 bundle.putString("staff_type",staff_type);
                                 if(is_entry_or_exit==1)
                                 {
                                     bundle.putString("swipe_status","IN");
                                 }
                                 else
                                 {
                                     bundle.putString("swipe_status","OUT");
                                 }
                                 bundle.putString("swipe_timestamp",reporting_time);
                                 // Stored even when null, meaning the swipe has no photo.
                                 bundle.putString("attend_img",cap_img_location);

                                 // The temperature is sent whenever the field has text, whether or
                                 // not it was required; the raw untrimmed text is stored.
                                 if(temp_txt!=null && temp_txt.getText().toString().trim().length()>0)
                                 {
                                     SaveFirebaseAnalytics.setUserAction("StaffEntry","STAFF_TEMP",mContext);
                                     bundle.putString("body_temp",temp_txt.getText().toString());
                                     // Only the exact label °C maps to C; any other unit text,
                                     // including the default Fahrenheit label, maps to F.
                                     bundle.putString("body_temp_units",temp_unit_drop_down.getText().toString().trim().equals("°C")?"C":"F");
                                 }
                                 // Mask and gloves answers are also sent whenever one is chosen,
                                 // whatever the ask flags say.
                                 if(has_mask_drop_down.getText().toString().length()!=0)
                                 {
                                     SaveFirebaseAnalytics.setUserAction("StaffEntry","STAFF_MASKS",mContext);
                                     bundle.putString("has_mask",has_mask_drop_down.getText().toString());
                                 }
                                 if(has_gloves_drop_down.getText().toString().length()!=0)
                                 {
                                     SaveFirebaseAnalytics.setUserAction("StaffEntry","STAFF_GLOVES",mContext);
                                     bundle.putString("has_gloves",has_gloves_drop_down.getText().toString());
                                 }
                                 // A block-level swipe carries the gate's block.
                                 if(user_sel_block_id!=null)
                                 {
                                     bundle.putString("block_id",user_sel_block_id);

                                 }

                                 // The swipe is recorded asynchronously, and this activity
                                 // finishes right after starting the task, so the task does not
                                 // wait for the screen.
                                 RecordStaffSwipe aTask=new RecordStaffSwipe(StaffEntry.this);
                                 aTask.execute(bundle);


                                 // FLAG_ACTIVITY_CLEAR_TOP returns to an existing StaffList and
                                 // drops the screens above it. is_entry_or_exit is passed as 1
                                 // whatever direction was recorded.
                                 Intent intent=new Intent(mContext, StaffList.class);
                                 intent.putExtra("is_entry_or_exit",1);
                                 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                 mContext.startActivity(intent);
                                 finish();
                             }
                             else
                             {
                                 Toast.makeText(mContext,mContext.getString(R.string.staff_gloves_valid_msg),Toast.LENGTH_LONG).show();

                             }
                         }
                         else
                         {
                             Toast.makeText(mContext,mContext.getString(R.string.staff_mask_valid_msg),Toast.LENGTH_LONG).show();

                         }
                     }
                     else
                     {
                         Toast.makeText(mContext,mContext.getString(R.string.staff_temp_valid_msg),Toast.LENGTH_LONG).show();

                     }
                    }
                    else
                    {
                        Toast.makeText(mContext,mContext.getString(R.string.staff_pic_val_msg),Toast.LENGTH_LONG).show();

                    }

                }
                else
                {
                    //Go to choose Device Screen
                    Intent i=new Intent(mContext, AttendanceDeviceList.class);
                    mContext.startActivity(i);

                }

            }
        });

        // The capture button is shown only when picture capture is enabled; otherwise the photo
        // rule in confirm cannot block the user.
        if(enable_staff_picture_on_entry==1)
        {

            btn_take_picture.setVisibility(View.VISIBLE);
        }
        else
        {
            btn_take_picture.setVisibility(View.GONE);
        }

        btn_take_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera opens only when both permissions are held. Otherwise the camera is
                // requested first, and storage is requested from the camera result handler.
                if(ACHelper.isPermissionAllowed(android.Manifest.permission.CAMERA,StaffEntry.this)  &&  ACHelper.isPermissionAllowed(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,StaffEntry.this))
                {
                    openCameraIntent();
                }
                else
                {
                    requestPermission(Manifest.permission.CAMERA,PERMISSION_CODE_CAMERA);
                }
            }
        });

        // Deletes the photo file, clears the path so confirm treats the swipe as photo-less, and
        // swaps the preview back for the capture button.
        remove_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(new File(cap_img_location).exists())
                {
                    new File(cap_img_location).delete();
                }
                cap_img_location=null;

                captured_img_layout.setVisibility(View.GONE);
                btn_take_picture.setVisibility(View.VISIBLE);

            }
        });

      // Each health field is shown only when its ask flag is 1, which matches the confirm checks
      // that skip unasked fields.
      if(staff_ask_for_body_temp==1)
      {
          findViewById(R.id.vis_temp_row).setVisibility(View.VISIBLE);
      }
      else
      {
          findViewById(R.id.vis_temp_row).setVisibility(View.GONE);
      }

      if(staff_ask_for_has_mask==1)
      {
          has_mask_drop_down.setVisibility(View.VISIBLE);
      }
      else
      {
          has_mask_drop_down.setVisibility(View.GONE);
      }

      if(staff_ask_for_has_gloves==1)
      {
          has_gloves_drop_down.setVisibility(View.VISIBLE);
      }
      else
      {
        has_gloves_drop_down.setVisibility(View.GONE);
      }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == CAPTURE_PHOTO)
        {
            if(resultCode == RESULT_OK)
            {
                if(data!=null)
                {
                    Bundle bundle = data.getExtras();

                    String imageLoc = bundle.getString("capturePath");


                    if(imageLoc!=null)
                    {
                        if(new File(imageLoc).exists())
                        {
                            // The path is kept even if the preview below is not shown, so a
                            // confirm after this still sends the photo.
                            cap_img_location = imageLoc;
                            if(cap_img_location!=null)
                            {

                                // The preview is loaded from the app pictures folder by file name
                                // alone. Example: capturePath /x/y/IMG_7.jpg gives IMG_7.jpg,
                                // looked up as <pictures>/<directory_on_sd_card>/IMG_7.jpg; if
                                // that file is absent, no preview appears and the capture button
                                // stays visible.
                                String[] pathParts=cap_img_location.split("/",0);
                                String imageName=pathParts[pathParts.length-1];
                                File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card));
                                String fullImagePath=mediaStorageDir.getPath() + File.separator + imageName;
                                if(new File(fullImagePath).exists())
                                {
                                    // The preview layout appears and the capture button hides only
                                    // after the image has actually loaded; on error the screen
                                    // stays as it was.
                                    Callback aCallback=new Callback() {
                                        @Override
                                        public void onSuccess() {

                                            captured_img_layout.setVisibility(View.VISIBLE);

                                            btn_take_picture.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError(Exception ex) {

                                        }
                                    };
                                    // The photo is downscaled to 500 by 500 for display only; the
                                    // file itself is not changed.
                                    Picasso.get().load(new File(fullImagePath)).
                                            resize(500,500).
                                            into(attend_image_view,aCallback);
                                }



                            }
                        }
                    }

                }

            }
        }
    }

    /**
     * ACCamera returns its saved file path in the capturePath extra, which onActivityResult reads.
     */
    private void openCameraIntent(){

        Intent intent=new Intent(this,ACCamera.class);
        startActivityForResult(intent,CAPTURE_PHOTO);

    }
    /**
     * Both branches issue the same system request; the first-time branch also records through
     * ACHelper that this permission has now been asked.
     */
    private void requestPermission(String permission,Integer code){

        if(ACHelper.isFirstTimeAskingPermission(this,permission))
        {
            ACHelper.firstTimeAskingPermission(this,permission,false);
            ActivityCompat.requestPermissions(this,new String[]{permission},code);
        }
        else
        {
            ActivityCompat.requestPermissions(this,new String[]{permission},code);
        }


    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_CODE_CAMERA:
                // An empty grantResults means the request was interrupted and is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(ACHelper.isPermissionAllowed(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,this))
                    {
                        openCameraIntent();
                    }
                    else
                    {
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,PERMISSION_CODE_WRITE_EXTERNAL_STORAGE);
                    }

                } else {
                    // After a denial, shouldShowRequestPermissionRationale returning false means
                    // the system will no longer show the prompt, so the dialog below sends the
                    // user to this app's settings page instead. A plain denial shows nothing.
                    boolean showNeverAskAgain=!ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.CAMERA);
                    if(showNeverAskAgain)
                    {
                        AlertDialog.Builder builder=new AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder.setTitle(this.getString(com.cymevo.visitor.R.string.permission_neccessary_label));
                        builder.setMessage(this.getString(com.cymevo.visitor.R.string.never_ask_again_msg_camera_permission));

                        builder.setNegativeButton(this.getString(com.cymevo.visitor.R.string.not_now_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(this.getString(com.cymevo.visitor.R.string.settings_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system app-details screen for this package, where the
                                // permission can be granted by hand.
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        AlertDialog alertDialog=builder.create();
                        alertDialog.show();
                    }
                }
                break;

            // Reached only after the camera permission was granted, so a storage grant is enough
            // to open the camera.
            case PERMISSION_CODE_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    openCameraIntent();
                }
                else
                {
                    boolean showNeverAskAgain=!ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if(showNeverAskAgain)
                    {
                        AlertDialog.Builder builder=new AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder.setTitle(this.getString(com.cymevo.visitor.R.string.permission_neccessary_label));
                        builder.setMessage(this.getString(R.string.never_ask_again_msg_read_permission));

                        builder.setNegativeButton(this.getString(com.cymevo.visitor.R.string.not_now_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(this.getString(com.cymevo.visitor.R.string.settings_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        AlertDialog alertDialog=builder.create();
                        alertDialog.show();
                    }
                }
                break;
        }

    }


    /**
     * Loads the staff record in the background and publishes it as eight strings: [0] status "0",
     * [1] name, [2] role, [3] mobile, [4] stored photo file name, [5] ID card number, [6] unique
     * id, [7] photo source used as fallback.
     */
    protected class GetStaffData extends AsyncTask<Void,String,Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // staff_type must be non-null. The "service_staff" type is read from the service-staff
            // store and every other type from the regular staff store, and the two stores use
            // different column layouts.
            if(staff_type.equals("service_staff"))
            {
                Cursor cur= ACServiceStaffDataSource.getInstanceDataSource(mContext).getStaff(staff_user_id);
                if(cur!=null)
                {
                    // Columns are read at the cursor's current position, so the data source must
                    // return the cursor already positioned on a row.
                    if(cur.getCount()>0)
                    {
                        // Service staff map columns 1, 5, 3, 9, 10, 11, 8 into the published
                        // slots; a mobile that is empty or the text "null" is shown as "-".
                        publishProgress("0",cur.getString(1),cur.getString(5),(cur.getString(3).length()==0 || cur.getString(3).equals("null"))?"-":cur.getString(3),cur.getString(9),cur.getString(10),cur.getString(11),cur.getString(8));
                    }
                    cur.close();
                }
            }
            else
            {

                Cursor cur=ACStaffDataSource.getInstanceDataSource(mContext).getStaffByID(staff_user_id);
                if(cur!=null)
                {
                    if(cur.getCount()>0)
                    {
                        String staff_name=cur.getString(1);
                        String staff_designation=cur.getString(2);

                        // An empty mobile number is shown as "-".
                        String staff_mobile_no=(cur.getString(4).length()==0)?"-":cur.getString(4);
                        String pic_src=cur.getString(6);
                        String staff_id=cur.getString(0);

                        // Regular staff have no ID card number here, so that slot always shows
                        // "-".
                        String id_num="-";
                        publishProgress("0",staff_name,staff_designation,staff_mobile_no,pic_src,id_num,cur.getString(9),cur.getString(7));
                    }
                    cur.close();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Only status "0" is handled; both branches of doInBackground publish "0".
            if(Integer.parseInt(values[0])==0)
            {
                staff_name_value.setText(values[1]);
                staff_role_value.setText(values[2]);
                staff_mob_no_value.setText(values[3]);
                staff_id_card_num_value.setText(values[5]);
                staff_unique_id_value.setText(values[6]);

                String profile_photo_location = values[4];
                String profile_photo=values[7];
                // Any exception in this block, including one from setting up the decryption
                // cipher, lands in the catch, which logs it and shows the default image instead of
                // loading a photo.
                try {
                    TelephonyManager tManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    @SuppressLint("HardwareIds") String uuid=android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

                    ACHelper ah=new ACHelper();
                    String crypKey=ah.getCrypKey(uuid);

                    byte[] crypKeyData = crypKey.getBytes();


                    SecretKeySpec key = new SecretKeySpec(crypKeyData, "AES/CBC/PKCS5Padding");

                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.DECRYPT_MODE, key);


                    // A local encrypted copy is preferred. It is used only when the stored file
                    // name is non-null, the pictures folder exists and the enc_-prefixed file
                    // exists; every other case loads the fallback source from values[7].
                    if(profile_photo_location!=null)
                    {
                        File mediaStorageDir = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card));
                        if(mediaStorageDir.exists())
                        {
                            // Example: stored name p1.jpg is looked up as
                            // <pictures>/<directory_on_sd_card>/enc_p1.jpg.
                            String profile_image_loc=mediaStorageDir.getPath() + File.separator + "enc_"+profile_photo_location;
                            if(new File(profile_image_loc).exists())
                            {

                                // The URI carries the plain file name under a custom "staff"
                                // scheme. That scheme is not one of Picasso's built-in sources, so
                                // it is resolved by the request handler on the shared Picasso
                                // instance.
                                Uri.Builder aBuilder=new Uri.Builder();
                                Uri uri=aBuilder.scheme("staff").
                                        appendQueryParameter("profile_img",profile_photo_location).build();
                                Target aTarget=new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        staff_prof_pic.setImageBitmap(bitmap);
                                        vis_image_cpy=bitmap;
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
                                // and once into the target, which also keeps the bitmap in
                                // vis_image_cpy and shows the default image on failure.
                                Picasso.get().load(uri).placeholder(R.drawable.default_image).resize(200,200).into(staff_prof_pic);

                                staffPhotoTarget=aTarget;
                                Picasso.get().load(uri).placeholder(R.drawable.default_image).resize(200,200).into(aTarget);
                            }
                            else
                            {
                                // Fallback paths load the photo source from the record, resized to
                                // 200 by 200 like the local copy, with the default image as
                                // placeholder.
                                Picasso.get().load(profile_photo).placeholder(R.drawable.default_image).resize(200,200).into(staff_prof_pic);
                            }
                        }
                        else
                        {
                            Picasso.get().load(profile_photo).placeholder(R.drawable.default_image).resize(200,200).into(staff_prof_pic);
                        }
                    }
                    else
                    {
                        Picasso.get().load(profile_photo).placeholder(R.drawable.default_image).resize(200,200).into(staff_prof_pic);
                    }
                }
                catch (Exception e)
                {
                    Log.i(getClass().getSimpleName(),e.getMessage(),e);
                    staff_prof_pic.setImageResource(R.drawable.default_image);
                }
            }

        }
    }


}
