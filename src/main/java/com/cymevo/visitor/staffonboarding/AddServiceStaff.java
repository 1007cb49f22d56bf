/*
 * Collects a service staff member's details in a form and either creates a new staff record or,
 * when the launching intent carries any extras (read as "staff_id"), loads and updates an existing
 * one. onCreate binds the views, wires the listeners and starts background tasks: one fills the
 * role spinner, and in edit mode another fills the form and the sel_units map. Unit choices come
 * back from SelectVisitingWhom and a photo path from ACCamera through onActivityResult, and
 * sel_units, imageLocation, mRoleId and selected_gender carry that state to the submit step.
 * Submitting runs validateDetails and then AsyncAddStaffToUnit, which uploads any new photo to an
 * S3 bucket with credentials fetched from the server and then posts the form fields. prg_dialog is
 * shared by the role fetch and the submit task.
 */
package com.cymevo.visitor.staffonboarding;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.cymevo.visitor.ACCamera;
import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACImageResize;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.customviews.FlowLayout;
import com.cymevo.visitor.entry.SelectVisitingWhom;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.SDCardException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add and edit both run in this one activity; isEdit, set in onCreate, switches the endpoint,
 * labels, start-date and unit validation, and the success message.
 */
public class AddServiceStaff extends AppCompatActivity {
    private final static String TAG = "AddServiceStaff";
    /**
     * Request code given to startActivityForResult for ACCamera; onActivityResult matches it to
     * pick up the captured photo path.
     */
    private static final int CAPTURE_PHOTO = 0;
    /**
     * Request code for the unit picker; its result must also carry RESULT_OK before
     * onActivityResult reads the units.
     */
    private static final int SELECT_VISITING_WHOM = 2;
    public static final int REQUEST_CODE = 2000;
    Activity mContext;
    ProgressDialog prg_dialog;
    RelativeLayout photoRow, capPhotoLayout;
    Bundle bundle;
    /**
     * Text of the chosen gender entry, copied from genderValues by the spinner listener;
     * validateDetails rejects the placeholder "Gender*", and the submit task sends this string as
     * "gender".
     */
    String selected_gender;

    // will required to get for checking permissions
    private static final int PERMISSION_CODE_CAMERA = 123;
    /**
     * Request code for the storage prompt that onRequestPermissionsResult issues once camera
     * permission is granted.
     */
    private static final int PERMISSION_CODE_WRITE_EXTERNAL_STORAGE = 321;

    private Toolbar toolbar;

    // allowed extensions of the profile picture file
    private final String[] okFileExtensions = new String[]{"jpg", "png", "gif", "jpeg", "bmp", "tiff"};

    //Declaring the buttons
    private Button mBtnAddNewStaff, btn_add_res_units_staff;

    //Declaring the textViews
    private TextView select_unit_label;

    //declare the parent layout for sel units view
    private FlowLayout sel_units_layout;

    //HashMap to store the sel units
    HashMap<String, String> sel_units;

    //To make a temp copy of the sel units
    HashMap<String, String> temp_sel_items;

    //Declaring Imageviews
    private ImageView mToggleButton, profile_photo;

    //Declaring linealayout
    private LinearLayout mAdditionalInfoLayout;

    //Declaring the Spinners
    private Spinner gender_list, roleSpinner;
    private TextView roleErrorLabel, genderErrorLabel;
    /**
     * Index-parallel to the gender spinner's resource array: the listener turns a spinner position
     * into an entry of this list, so both must hold the same entries in the same order, with the
     * placeholder first.
     */
    ArrayList<String> genderValues = new ArrayList<>(Arrays.asList("Gender*", "Male", "Female", "Transgender"));

    //Declaring the editText
    private EditText txtStaffId, txtFullName, txtContactNo, txtAadhaarNo, txtStartDate,
            txtAliasName, txtCardExpiry, txtDob, txtNationality, txtAdditionalInfo, txtFirstRef, txtSecondRef, txtLanguages, txtAddress;

    private ProgressBar progress;

    private TextInputLayout startDate, inputId, inputFullName, inputContactNo, inputAadhar;

    /**
     * Absolute path of the last photo returned by ACCamera; while it is null the submit task skips
     * the upload and sends no uploadedObjData.
     */
    String imageLocation = null;
    /**
     * Filled by the S3 upload progress listener and then wrapped under "details" in the
     * uploadedObjData parameter.
     */
    JSONObject uploadedPicDetails;
    Uri uri;

    /**
     * Server reply for the role fetch; the submit and detail tasks declare their own fields of the
     * same name and use those instead.
     */
    AppResponseBean response;

    //Decalring the role arraylist
    private List<String> roles;

    //Declaring the treemap
    TreeMap<String, String> mRolesList = new TreeMap<String, String>();
    /**
     * Key of the selected entry in mRolesList; "0" is the placeholder key, which validateDetails
     * treats as no role chosen.
     */
    String mRoleId = "0";
    /**
     * Error text written on a background thread and shown by the role and detail tasks when they
     * publish an error; AsyncAddStaffToUnit declares its own field with this name and does not
     * touch this one.
     */
    String exceptionMessage = null;
    /**
     * Server id of the staff member in edit mode; it is appended to the detail URL and sent as
     * "service_staff_id" on update.
     */
    String mStaff_id = "";
    /**
     * Profile loaded in edit mode; fillStaffDetails copies it into the form and
     * populateRolesSpinner uses its role name to preselect the role.
     */
    StaffProfileModel mStaffProfileModel;
    /**
     * Becomes true once onCreate finds extras on the intent and stays fixed for the activity's
     * life.
     */
    private boolean isEdit = false;


    /**
     * initViewMembers has to bind the views before any listener or task below touches them, which
     * is why it runs right after the extras are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_service_staff);
        bundle = getIntent().getExtras();
        initViewMembers();
        // Any extras at all put the screen into edit mode; the "staff_id" value is null if the
        // caller passed only other extras.
        if (bundle != null) {
            mStaff_id = getIntent().getExtras().getString("staff_id");
            isEdit = true;
            mBtnAddNewStaff.setText(R.string.update);
            new fetchServiceStaffDetails().execute();//Loading the details of service staff
        }

        //Calling Server call to fetch the roles from Server
        AsyncFetchRoles mAsyncFetchRoles = new AsyncFetchRoles();
        // AsyncTask.execute runs tasks one after another on the default serial executor, so in
        // edit mode the details task finishes its background work first; when that call succeeds,
        // mStaffProfileModel is already assigned by the time populateRolesSpinner checks it.
        mAsyncFetchRoles.execute();

        //Logic for Open Closed of Additional information Layout
        mToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the additional-info section's visibility and swaps the arrow icon
                // to match the new state.
                if (mAdditionalInfoLayout.getVisibility() == View.VISIBLE) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.downarrow_ic);
                    mToggleButton.setImageBitmap(bitmapDrawable.getBitmap());
                    mAdditionalInfoLayout.setVisibility(View.GONE);
                } else {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.uparrow_ic);
                    mToggleButton.setImageBitmap(bitmapDrawable.getBitmap());
                    mAdditionalInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // The three date fields are made non-editable in initViewMembers, so the picker is the
        // only way to fill them; the flags limit date of birth to today or earlier and card expiry
        // to today or later.
        txtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(txtStartDate, false, false);
            }
        });

        txtDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(txtDob, true, false);
            }
        });

        txtCardExpiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(txtCardExpiry, false, true);
            }
        });

        //To hide the Date layout if it is in edit mode
        if (isEdit) {
            // In edit mode the start date is neither shown nor required by validateDetails, so
            // inputAadhar is widened to fill the row it shared.
            select_unit_label.setText(R.string.associated_unit);
            startDate.setVisibility(View.GONE);
            //To Adjust the with of Aadhar when the textinput layout of Date is gone.
            inputAadhar.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        btn_add_res_units_staff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent_go_select_visiting_whom = new Intent(mContext, SelectVisitingWhom.class);
                // Passing the current map lets the picker show earlier choices; the units it
                // returns are merged into sel_units in onActivityResult rather than replacing it.
                if (sel_units.size() > 0)
                    intent_go_select_visiting_whom.putExtra("prev_sel_res_units", sel_units);
                intent_go_select_visiting_whom.putExtra("from_add_staff_page", true);
                startActivityForResult(intent_go_select_visiting_whom, SELECT_VISITING_WHOM);
            }
        });

        photoRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera and storage permission are both needed; when either is missing, camera is
                // asked first and onRequestPermissionsResult chains the storage request and then
                // opens the camera.
                if (ACHelper.isPermissionAllowed(Manifest.permission.CAMERA, AddServiceStaff.this) && ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, AddServiceStaff.this)) {
                    openCameraIntent();
                } else {
                    requestPermission(Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
                }

            }
        });

        profile_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same permission check as the photo row, so tapping an already shown picture
                // takes a new one.
                if (ACHelper.isPermissionAllowed(Manifest.permission.CAMERA, AddServiceStaff.this) && ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, AddServiceStaff.this)) {
                    openCameraIntent();
                } else {
                    requestPermission(Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
                }
            }
        });

        mBtnAddNewStaff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The focused view supplies the window token the input method needs to hide the
                // keyboard; with nothing focused the step is skipped.
                View view = getCurrentFocus();
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                //Validating the entered details of Service Staff
                if (validateDetails()) {
                    //Calling the Async task to send the details to create new staff
                    AsyncAddStaffToUnit addStaffToUnit = new AsyncAddStaffToUnit();
                    // Runs only when validateDetails returns true; the task copies the form values
                    // on the UI thread in onPreExecute before any network work.
                    addStaffToUnit.execute();
                }
            }
        });

        //Spinner change listener
        gender_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> logOs, View v, int i, long id) {
                // The position is looked up in genderValues, not in the adapter, so the stored
                // text is whatever genderValues holds at that index.
                selected_gender = genderValues.get(i);
            }

            // If no selection
            @Override
            public void onNothingSelected(AdapterView<?> logOs) {
            }
        });


    }

    /**
     * Scans the running services and matches by a fully qualified class name written as a string,
     * so moving or renaming ServiceStaffDataSyncTask requires updating this literal; the save path
     * starts that service only when this returns false.
     */
    private boolean isDataSyncServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.cymevo.visitor.staffonboarding.ServiceStaffDataSyncTask".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //Method to Validate the entered details of new Service Staff
    private boolean validateDetails() {
        // Returns true only when every check passes. Two flags are kept: validDetails covers the
        // mandatory fields and triggers the summary alert, while validContactNumber covers the
        // length rules for contact number and ID number, which mark their fields but raise no
        // alert.
        boolean validDetails = true;
        boolean validContactNumber = false;
        // Errors from the previous attempt are cleared first, so only the current problems stay
        // marked.
        inputId.setErrorEnabled(false);
        inputFullName.setErrorEnabled(false);
        inputContactNo.setErrorEnabled(false);
        startDate.setErrorEnabled(false);
        inputAadhar.setErrorEnabled(false);
        genderErrorLabel.setVisibility(View.INVISIBLE);
        roleErrorLabel.setVisibility(View.INVISIBLE);
        select_unit_label.setTextColor(getResources().getColor(R.color.material_light_blue));
        // Only the number of selected unit ids is used from this array.
        JSONArray jsonArray = new JSONArray(sel_units.keySet());
        if (TextUtils.isEmpty(txtFullName.getText().toString())) {
            inputFullName.setErrorEnabled(true);
            inputFullName.setError(getString(R.string.select_staff_name_err));
            validDetails = false;
        }

        if (TextUtils.isEmpty(txtContactNo.getText().toString())) {
            inputContactNo.setErrorEnabled(true);
            inputContactNo.setError(getString(R.string.select_contact_number_err));
            validDetails = false;
        }

        // A non-empty contact number shorter than 10 characters after trimming fails, e.g. "98765"
        // has length 5; an empty one was already flagged above, so the else branch sets
        // validContactNumber to true for it.
        if (!TextUtils.isEmpty(txtContactNo.getText().toString()) && txtContactNo.getText().toString().trim().length() < 10) {
            inputContactNo.setErrorEnabled(true);
            inputContactNo.setError(getString(R.string.valid_contact_err));
            validContactNumber = false;
        } else {
            validContactNumber = true;
        }

        // The placeholder "Gender*" still being selected means no gender was chosen.
        if (selected_gender.equalsIgnoreCase("Gender*")) {
            genderErrorLabel.setVisibility(View.VISIBLE);
            validDetails = false;
        }

        // mRoleId stays "0" until a real role is picked, because the placeholder added by
        // AsyncFetchRoles uses key "0".
        if (mRoleId.equalsIgnoreCase("0")) {
            roleErrorLabel.setVisibility(View.VISIBLE);
            validDetails = false;
        }

        //If start date is empty during ADD mode
        if (TextUtils.isEmpty(txtStartDate.getText().toString()) && !isEdit) {
            // The start date is demanded only when adding, since the field is hidden in edit mode.
            startDate.setErrorEnabled(true);
            startDate.setError(getString(R.string.start_date_err));
            validDetails = false;
        }

        // An empty unit selection fails only when adding, and it is shown by turning the label red
        // rather than by a field error; in edit mode a staff member may be saved with no units.
        if (jsonArray.length() == 0 || jsonArray.length() < 0) {
            if (!isEdit) {
                select_unit_label.setTextColor(getResources().getColor(R.color.red_color));
                validDetails = false;
            }
        }

        // A non-empty ID number shorter than 4 characters, e.g. "123", goes through the same flag
        // as the contact number, so it blocks saving without the summary alert.
        if (!(TextUtils.isEmpty(txtAadhaarNo.getText().toString())) && txtAadhaarNo.getText().toString().length() < 4) {
            inputAadhar.setErrorEnabled(true);
            inputAadhar.setError(getString(R.string.unique_id_err));
            validContactNumber = false;
        }

        // The summary alert appears only for missing mandatory data; the length errors rely on
        // their field messages alone.
        if (!validDetails) {
            AcNotification acNotification = new AcNotification();
            acNotification.alertDialog(getString(R.string.alert_header), getString(R.string.madatory_fields_alert), "", mContext);
        }

        // Length errors win over the mandatory check: a complete form with a 9-digit contact
        // number returns false even though validDetails is true.
        if (!validContactNumber) {
            return validContactNumber;
        } else {
            return validDetails;
        }

    }

    //Method to Initialize the View Members
    private void initViewMembers() {

        // set the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed as the support action bar before getSupportActionBar is
        // used below; the title follows the same bundle test that sets edit mode.
        setSupportActionBar(toolbar);

        if (bundle != null)
            getSupportActionBar().setTitle(R.string.edit_satff_header);
        else
            getSupportActionBar().setTitle(R.string.add_staff_header);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // mContext has to be assigned before the progress dialog is built from it and before any
        // listener or task uses it.
        mContext = this;
        prg_dialog = new ProgressDialog(mContext);
        mBtnAddNewStaff = (Button) findViewById(R.id.button_add_new_staff);
        profile_photo = (ImageView) findViewById(R.id.staff_profile_pic);
        photoRow = (RelativeLayout) findViewById(R.id.btn_camera);
        capPhotoLayout = (RelativeLayout) findViewById(R.id.captured_img_layout);
        btn_add_res_units_staff = (Button) findViewById(R.id.btn_add_res_units_staff);
        sel_units_layout = (FlowLayout) findViewById(R.id.sel_units_layout);

        //Initializing the Hashmap and Temphashmap
        sel_units = new HashMap<String, String>();
        // temp_sel_items is the copy that populateSelectedHosts iterates over when it builds the
        // unit chips.
        temp_sel_items = new HashMap<String, String>();

        progress = (ProgressBar) findViewById(R.id.progress_layout);


        mAdditionalInfoLayout = (LinearLayout) findViewById(R.id.additional_info_layout);
        select_unit_label = (TextView) findViewById(R.id.select_unit_label);
        inputId = (TextInputLayout) findViewById(R.id.text_input_id);
        inputFullName = (TextInputLayout) findViewById(R.id.text_input_full_name);
        inputContactNo = (TextInputLayout) findViewById(R.id.text_input_contact_number);
        inputAadhar = (TextInputLayout) findViewById(R.id.text_input_aadhar_number);
        mToggleButton = (ImageView) findViewById(R.id.toggle_button);
        // to get the reference of staff role spinner
        roleSpinner = findViewById(R.id.staff_role_type_drop_down);
        roleErrorLabel = findViewById(R.id.role_error_label);
        genderErrorLabel = findViewById(R.id.gender_error_label);

        gender_list = (Spinner) findViewById(R.id.staff_gender_type_drop_down);
        // Entries come from the gender_list array resource; genderValues maps the chosen positions
        // back to text.
        ArrayAdapter<CharSequence> gender_spin = ArrayAdapter.createFromResource(this, R.array.gender_list, R.layout.support_simple_spinner_dropdown_item);
        gender_spin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gender_list.setAdapter(gender_spin);
        // On a fresh start selected_gender is still null, so this looks up null in genderValues;
        // the real value arrives through the item-selected listener attached in onCreate.
        gender_list.setSelection(genderValues.indexOf(selected_gender));

        //To Initialize the StartDate
        txtStartDate = (EditText) findViewById(R.id.start_date_txt);
        // The key listener is saved in the tag before being cleared, so typing is disabled while
        // the original listener stays reachable; with focus off, a tap goes straight to the click
        // listener that opens the date picker.
        txtStartDate.setTag(txtStartDate.getKeyListener());
        txtStartDate.setKeyListener(null);
        txtStartDate.setFocusable(false);
        txtStartDate.setClickable(true);

        //Initializing the TextViews id's
        txtStaffId = (EditText) findViewById(R.id.id_txt);
        txtFullName = (EditText) findViewById(R.id.full_name_txt);
        txtContactNo = (EditText) findViewById(R.id.contact_number_txt);
        txtAadhaarNo = (EditText) findViewById(R.id.aadhar_number_txt);
        txtAliasName = (EditText) findViewById(R.id.alias_name_txt);

        // Initializing the Card Expiry
        txtCardExpiry = (EditText) findViewById(R.id.card_expiry_txt);
        // Card expiry gets the same read-only setup as the start date.
        txtCardExpiry.setTag(txtCardExpiry.getKeyListener());
        txtCardExpiry.setKeyListener(null);
        txtCardExpiry.setFocusable(false);
        txtCardExpiry.setClickable(true);

        txtDob = (EditText) findViewById(R.id.dob_txt);
        txtDob.setTag(txtDob.getKeyListener());
        txtDob.setKeyListener(null);
        txtDob.setFocusable(false);
        txtDob.setClickable(true);

        startDate = (TextInputLayout) findViewById(R.id.lbl_start_date);

        txtNationality = (EditText) findViewById(R.id.nationality_txt);
        txtAddress = (EditText) findViewById(R.id.address_txt);
        txtFirstRef = (EditText) findViewById(R.id.first_ref_name_txt);
        txtSecondRef = (EditText) findViewById(R.id.second_ref_name_txt);
        txtAdditionalInfo = (EditText) findViewById(R.id.additional_info_txt);
        txtLanguages = (EditText) findViewById(R.id.languages_txt);

    }

    // Function for calling date picker
    private void showDatePicker(final EditText dateField, boolean setMaxDate, boolean setMinDate) {
        // To open the calendar with current date
        final Calendar cldr = Calendar.getInstance();
        // The picker opens on today's date; Calendar.MONTH is zero-based, like the month the
        // dialog reports back.
        int day = cldr.get(Calendar.DAY_OF_MONTH);
        int month = cldr.get(Calendar.MONTH);
        int year = cldr.get(Calendar.YEAR);
        // date picker dialog
        DatePickerDialog picker = new
                DatePickerDialog(mContext,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,
                                          int year, int monthOfYear,
                                          int dayOfMonth) {
                        // dd/MM/yyyy with leading zeros
                        String dayText = dayOfMonth < 10 ? "0" + String.valueOf(dayOfMonth) : String.valueOf(dayOfMonth);
                        // The dialog reports a zero-based month, so 1 is added; monthOfYear below
                        // 9 means a displayed month below 10, which gets a leading zero. Example:
                        // day 5 with monthOfYear 2 gives "05/03/" plus the four-digit year, and
                        // day 17 with monthOfYear 10 gives "17/11/".
                        String monthText = monthOfYear < 9 ? "0" + String.valueOf(monthOfYear + 1) : String.valueOf(monthOfYear + 1);
                        dateField.setText(dayText + "/" + monthText + "/"
                                + year);
                    }
                }, year, month, day);
        // Used for the date of birth so that no future day can be picked.
        if (setMaxDate)
            picker.getDatePicker().setMaxDate(System.currentTimeMillis());
        // For card expiry the lower bound is the current time minus one second, which keeps today
        // itself selectable.
        if (setMinDate) {
            picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        }
        picker.show();
    }

    /**
     * Handles two kinds of results, units from SelectVisitingWhom and a photo path from ACCamera;
     * any other request code falls through both checks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == SELECT_VISITING_WHOM) && (resultCode == RESULT_OK)) {

            // The picker reports what was chosen in "vis_whom", and only a "resident" result
            // carries a "sel_units" map.
            final String vis_whom_info = data.getStringExtra("vis_whom");


            //Checking whether the data which is retrieved is resident
            if (vis_whom_info.equals("resident")) {

                HashMap tempHashMap = (HashMap) data.getSerializableExtra("sel_units");

                // New units are merged in by unit id: a unit already present takes its returned
                // value, and nothing chosen earlier is removed.
                if (tempHashMap.size() > 0)
                    sel_units.putAll(tempHashMap);
            }
            // The chips are rebuilt after every OK result from the picker, even when it returned
            // no resident units.
            populateSelectedHosts();
        }

        // Runs for any result code; only RESULT_OK with data and an existing file at "capturePath"
        // updates imageLocation.
        if (requestCode == CAPTURE_PHOTO) {

            if (resultCode == RESULT_OK && data != null) {

                String capturePath = data.getExtras().getString("capturePath");
                if (capturePath != null) {
                    File file = new File(capturePath);
                    if (file.exists()) {
                        imageLocation = capturePath;
                        String[] parts = null; //provide path seperator for regular path or "\\\\" for windows path
                        if (imageLocation != null) {
                            // Only the file name is kept from the returned path; the preview is
                            // then looked up in the directory_on_sd_card subfolder of the app's
                            // external pictures folder, so a capture ending in "/IMG_1.jpg" is
                            // searched for as that folder plus "/IMG_1.jpg".
                            parts = imageLocation.split("/", 0);
                            String fileName = parts[parts.length - 1];
                            String path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card)).getPath() + File.separator + fileName;
                            File file1 = new File(path);

                            // The preview replaces the camera row only when that copy exists;
                            // imageLocation is already set either way, so the submit task still
                            // uploads the captured file.
                            if (file1.exists()) {
                                photoRow.setVisibility(View.GONE);
                                capPhotoLayout.setVisibility(View.VISIBLE);
                                Picasso.get().load(file1).resize(300, 300).into(profile_photo);
                            }
                        }
                    }
                }
            }
        }

    }

    //Displays the Selected Host units
    private void populateSelectedHosts() {

        //Clear the temp hashmap
        temp_sel_items.clear();

        //Copying data from the sel_units to temp sel units
        temp_sel_items.putAll(sel_units);

        // The unit area is made visible when at least one unit is present; this method never hides
        // it.
        if (temp_sel_items.size() > 0) sel_units_layout.setVisibility(View.VISIBLE);

        // All chips are rebuilt from scratch, so repeated calls do not duplicate them.
        sel_units_layout.removeAllViewsInLayout();

        // Iteration follows HashMap order, so the chip order is not tied to the order in which
        // units were picked.
        for (final Map.Entry<String, String> entry : temp_sel_items.entrySet()) {
            System.out.println(entry.getKey() + " " + entry.getValue());
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View unitView = inflater.inflate(R.layout.unit_display, null, false);
            // In edit mode each chip's card gets a top margin of 8 and no bottom margin; layout
            // params take these values in raw pixels.
            if (isEdit) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) unitView.findViewById(R.id.unit_card).getLayoutParams();
                params.topMargin = 8;
                params.bottomMargin = 0;
            }
            final String vis_whom;
            RelativeLayout unit_root_view = unitView.findViewById(R.id.unit_root_view);
            TextView unitName = unitView.findViewById(R.id.unit_name);
            ImageView removeUnit = unitView.findViewById(R.id.remove_unit);
            // Each value must contain at least one '@': text before the first '@' is the display
            // name, text after it is vis_whom, and type is everything after the last '@'. Example:
            // "Block A - 101@resident" gives name "Block A - 101" and both vis_whom and type
            // "resident".
            String[] parts = entry.getValue().split("@");
            String name = parts[0]; // Resident unit Name


            vis_whom = parts[1]; // Checks if it is resident or others
            int startIndex = entry.getValue().lastIndexOf("@");
            String type = entry.getValue().substring(startIndex + 1, entry.getValue().length());

            // For "others" entries the map key itself is shown instead of the name part.
            if (vis_whom.equals("others") || (type != null && type.equals("others"))) {
                unitName.setText(entry.getKey());
            } else {
                unitName.setText(name);
            }

            // Captured for the remove handler below, which deletes the entry by this key.
            final String unit_id = entry.getKey();

            removeUnit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setup the alert builder
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(getResources().getString(R.string.alert_title_label))
                            .setMessage(getResources().getString(R.string.remove_unit_msg))
                            .setPositiveButton(R.string.ok_cap_label,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            // Confirming hides the chip rather than detaching it;
                                            // the entry leaves sel_units and temp_sel_items only
                                            // when it is a resident unit.
                                            unit_root_view.setVisibility(View.GONE);

                                            if (vis_whom.equals("resident")) {
                                                sel_units.remove(unit_id);
                                                temp_sel_items.remove(unit_id);
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.cancel_label,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    // Dialog buttons exist only after show(), so their colour and size are set
                    // afterwards.
                    Button alertPositiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    alertPositiveBtn.setTextColor(ContextCompat.getColor(mContext, R.color.btn_primary_color));
                    alertPositiveBtn.setTextSize(new Float(18.0));

                    Button alertNegativeBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    alertNegativeBtn.setTextColor(ContextCompat.getColor(mContext, R.color.btn_primary_color));
                    alertNegativeBtn.setTextSize(new Float(18.0));

                }
            });

            sel_units_layout.addView(unitView);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                finish();
                break;
            default:
                break;
        }
        // Returning true marks every menu item as handled, including those that reach only the
        // default branch.
        return true;
    }

    //Method to populate the Roles in the Spinner
    void populateRolesSpinner() {
        // Role names are listed in TreeMap key order, which is string order: keys "0", "12" and
        // "3" come out in that sequence, so spinner position p matches the p-th key. The
        // placeholder key "0" is first only while every other key sorts after it.
        roles = new ArrayList<String>();
        for (Map.Entry<String, String> entry : mRolesList.entrySet()) {
            roles.add(entry.getValue());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, R.layout.support_simple_spinner_dropdown_item, roles);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        roleSpinner.setAdapter(dataAdapter);
        // The spinner starts on the entry at position 0, the placeholder when it sorts first.
        roleSpinner.setSelection(0);

        // The selected position is mapped back to a role id by indexing the key set, which works
        // because roles was filled in the same key order; the key array is rebuilt on every
        // selection.
        roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // On selecting a spinner item
                mRoleId = (String) mRolesList.keySet().toArray()[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //To check whether add or edit to set the spinner to the corresponding value
        if (bundle != null) {
            // In edit mode the role is preselected by matching the loaded role name against the
            // adapter's entries; ArrayAdapter.getPosition returns -1 when no entry matches.
            ArrayAdapter adpt = (ArrayAdapter) roleSpinner.getAdapter();
            if (mStaffProfileModel != null) {
                int position = adpt.getPosition(mStaffProfileModel.getService_staff_role_name());
                roleSpinner.setSelection(position);
            }
        }

    }//End of populateRolesSpinner

    /**
     * Matching is by the ending of the lowercased name: "IMG.JPEG" becomes "img.jpeg", which ends
     * with "jpeg", so it passes.
     */
    public boolean isValidFile(File file) {
        for (String extension : okFileExtensions) {
            if (file.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a still-visible dialog here keeps its window from leaking when the activity
        // is destroyed in the middle of a request.
        if (prg_dialog.isShowing()) {
            prg_dialog.dismiss();
        }
    }

    /**
     * Loads the existing staff member in edit mode. Results reach the UI thread through
     * publishProgress codes: 0 shows an error alert, 1 fills the form, 2 shows the not-authorized
     * alert.
     */
    private class fetchServiceStaffDetails extends AsyncTask<String, String, String> {
        AppResponseBean response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This task uses the inline progress bar rather than prg_dialog, which the role fetch
            // shows at the same time.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject responseJsonObj = null;
            try {
                ServerConnection serverConnection = new ServerConnection("m_get_ss_info_url");
                // The staff id is appended to the detail URL as a path segment.
                serverConnection.setAdditionalURLString("/" + mStaff_id);
                response = serverConnection.getResponse(getApplicationContext());

                String appData = response.getAppData();
                Log.v(TAG, "response " + appData);
                // Only status 200 and status 500 are handled; any other status publishes nothing.
                if (response.getStatusCode() == HttpsURLConnection.HTTP_OK) {
                    responseJsonObj = new JSONObject(appData);
                    JSONArray resultArray = responseJsonObj.getJSONArray("service_staff_info");
                    if (resultArray != null && resultArray.length() > 0) {
                        // With several entries in the array, each pass overwrites
                        // mStaffProfileModel, so the form shows the last one, while units from all
                        // entries collect in sel_units.
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject ss_profileObject = resultArray.getJSONObject(i).getJSONObject("ss_profile");
                            JSONArray ss_current_rusArray = resultArray.getJSONObject(i).getJSONArray("ss_current_rus");
                            List<UnitModel> model = new ArrayList<>();

                            if (ss_current_rusArray.length() > 0) {
                                for (int j = 0; j < ss_current_rusArray.length(); j++) {
                                    // Each unit becomes the display text "block_name - ru_num -
                                    // start_date", stored under its ru_id with the "@resident"
                                    // suffix that populateSelectedHosts splits on, so these chips
                                    // can be removed like picked ones.
                                    UnitModel unitModel = new UnitModel(ss_current_rusArray.getJSONObject(j).getString("block_name") + " - " + ss_current_rusArray.getJSONObject(j).getString("ru_num") + " - " + ss_current_rusArray.getJSONObject(j).getString("start_date"), ss_current_rusArray.getJSONObject(j).getString("ru_id"));
                                    model.add(unitModel);
                                    sel_units.put(ss_current_rusArray.getJSONObject(j).getString("ru_id"), unitModel.getUnitName() + "@resident");

                                }
                            }
                            // The string "null" is blanked with replace, which also strips that
                            // substring wherever it appears inside a value.
                            mStaffProfileModel = new StaffProfileModel();
                            mStaffProfileModel.setProfile_image((ss_profileObject.getString("profile_image")));
                            mStaffProfileModel.setAddress(ss_profileObject.getString("address").replace("null", ""));
                            mStaffProfileModel.setService_staff_alias_name(ss_profileObject.getString("service_staff_alias_name").replace("null", ""));
                            mStaffProfileModel.setGender(ss_profileObject.getString("gender"));
                            mStaffProfileModel.setContact_number(ss_profileObject.getString("contact_number").replace("null", ""));
                            mStaffProfileModel.setService_staff_role_name(ss_profileObject.getString("service_staff_role_name"));
                            mStaffProfileModel.setService_staff_role_id(ss_profileObject.getString("service_staff_id"));
                            mStaffProfileModel.setService_staff_name(ss_profileObject.getString("service_staff_name"));
                            mStaffProfileModel.setStatus(ss_profileObject.getString("status"));
                            mStaffProfileModel.setId_card_num(ss_profileObject.getString("id_card_num"));
                            mStaffProfileModel.setNationality(ss_profileObject.getString("nationality").replace("null", ""));
                            mStaffProfileModel.setGender(ss_profileObject.getString("gender"));
                            mStaffProfileModel.setAadhar_no(ss_profileObject.getString("aadhar_no").replace("null", ""));
                            // Dates lose "null", then a full "00/00/0000", then a leading
                            // "00/00/": "00/00/1990" ends up as "1990", and "00/00/0000" as an
                            // empty string.
                            mStaffProfileModel.setDate_of_birth(ss_profileObject.getString("date_of_birth").replace("null", "").replace("00/00/0000", "").replace("00/00/", ""));
                            mStaffProfileModel.setExpiry_date(ss_profileObject.getString("expiry_date").replace("null", "").replace("00/00/0000", "").replace("00/00/", ""));
                            mStaffProfileModel.setAdditional_info(ss_profileObject.getString("additional_info").replace("null", ""));
                            mStaffProfileModel.setLanguages(ss_profileObject.getString("languages").replace("null", ""));
                            mStaffProfileModel.setReference_name_1(ss_profileObject.getString("reference_name_1").replace("null", ""));
                            mStaffProfileModel.setReference_name_2(ss_profileObject.getString("reference_name_2").replace("null", ""));
                        }
                        // Published only after every entry is read, so fillStaffDetails runs on
                        // the UI thread with the model complete.
                        publishProgress("1");

                    } else {
                        exceptionMessage = response.getStatusMessage();
                        // An empty info array is reported as an error carrying the server's status
                        // message.
                        publishProgress("0", response.getStatusMessage());
                    }
                } else if (response.getStatusCode() == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                    // Code 0 shows exceptionMessage, so the status message is stored before
                    // publishing.
                    exceptionMessage = response.getStatusMessage();
                    publishProgress("0");
                    return null;
                }
            } catch (ServerSystemException | NoNetworkConnException | JSONException e) {
                // Server, network and parse failures all take the same error path with the
                // exception's own message.
                exceptionMessage = e.getMessage();
                publishProgress("0", e.getMessage());
                e.printStackTrace();
            } catch (NotAuthorizedException e) {
                // Not-authorized is reported with code 2, which shows the fixed not-authorized
                // text.
                exceptionMessage = mContext.getString(R.string.notAuthorizedError);
                publishProgress("2");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Every branch hides the progress bar; code 1 fills the form first.
            switch (Integer.parseInt(values[0])) {
                case 0:
                    progress.setVisibility(View.GONE);
                    AcNotification alert = new AcNotification();
                    alert.showAlert(true, exceptionMessage, mContext);
                    break;
                case 1:
                    fillStaffDetails();
                    progress.setVisibility(View.GONE);
                    break;
                case 2:
                    progress.setVisibility(View.GONE);
                    AcNotification acNotificationAuth = new AcNotification();
                    acNotificationAuth.showAlert(true, mContext.getString(R.string.notAuthorizedError), mContext);
                    break;
                default:
                    progress.setVisibility(View.GONE);
                    break;
            }

        }
    }//End of FetchServiceStaffDetails

    /**
     * Copies mStaffProfileModel into the form on the UI thread; it is called only from code 1 of
     * the details task, after the model is set.
     */
    private void fillStaffDetails() {
        txtFullName.setText(mStaffProfileModel.getService_staff_name());
        txtStaffId.setText(mStaffProfileModel.getId_card_num());
        txtContactNo.setText(mStaffProfileModel.getContact_number());
        // The server image URL is loaded with a default placeholder and the preview replaces the
        // camera button; imageLocation stays null, so saving without a new capture sends no
        // picture data.
        if (!mStaffProfileModel.getProfile_image().equals("") && mStaffProfileModel.getProfile_image() != null) {
            Picasso.get().load(mStaffProfileModel.getProfile_image()).placeholder(R.drawable.default_image).into(profile_photo);
            capPhotoLayout.setVisibility(View.VISIBLE);
            photoRow.setVisibility(View.GONE);
        }
        ArrayAdapter adpt = (ArrayAdapter) gender_list.getAdapter();
        // Gender is matched by its text in the adapter, so the server value must equal one of the
        // spinner entries exactly; the spinner listener then copies that text into
        // selected_gender.
        int pos = adpt.getPosition(mStaffProfileModel.getGender());
        gender_list.setSelection(pos);
        if (!mStaffProfileModel.getAadhar_no().equals("")) {
            txtAadhaarNo.setText(mStaffProfileModel.getAadhar_no());
        }
        txtAliasName.setText(mStaffProfileModel.getService_staff_alias_name());
        if (!mStaffProfileModel.getDate_of_birth().equals("00\\/00\\/0000")) {
            txtDob.setText(mStaffProfileModel.getDate_of_birth());
        }
        if (!mStaffProfileModel.getExpiry_date().equals("00\\/00\\/0000")) {
            txtCardExpiry.setText(mStaffProfileModel.getExpiry_date());
        }
        if (!mStaffProfileModel.getNationality().equals("")) {
            txtNationality.setText(mStaffProfileModel.getNationality());
        }
        // Shows the units that the details task put into sel_units.
        populateSelectedHosts();
        if (mStaffProfileModel.getAddress() != null) {
            txtAddress.setText(mStaffProfileModel.getAddress());
        }
        if (mStaffProfileModel.getReference_name_1() != null) {
            txtFirstRef.setText(mStaffProfileModel.getReference_name_1());
        }
        if (mStaffProfileModel.getReference_name_2() != null) {
            txtSecondRef.setText(mStaffProfileModel.getReference_name_2());
        }
        if (!mStaffProfileModel.getAdditional_info().equals("")) {
            txtAdditionalInfo.setText(mStaffProfileModel.getAdditional_info());
        }
        if (!mStaffProfileModel.getLanguages().equals("")) {
            txtLanguages.setText(mStaffProfileModel.getLanguages());
        }

    }


    /**
     * Fetches the role list into mRolesList and fills the spinner. Codes: 0 populates the spinner,
     * 1 shows an alert with the HTML text in values[1], 2 shows the not-authorized alert; every
     * branch dismisses prg_dialog.
     */
    private class AsyncFetchRoles extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // prg_dialog holds the form until the roles arrive, and touches outside it do not
            // close it.
            prg_dialog.setMessage(getString(R.string.wait_msg));
            prg_dialog.setCanceledOnTouchOutside(false);
            prg_dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject responseJsonObj = null;

            try {
                ServerConnection serverConnection = new ServerConnection("m_get_service_staff_roles_url");
                response = serverConnection.getResponse(getApplicationContext());

                String appData = response.getAppData();


                if (response.getStatusCode() == HttpsURLConnection.HTTP_OK) {
                    responseJsonObj = new JSONObject(appData);
                    JSONArray resultArray = responseJsonObj.getJSONArray("service_staff_roles");
                    // The placeholder is stored under key "0" with the staff_role text, before the
                    // server roles and only on a 200 reply.
                    mRolesList.put("0", getString(R.string.staff_role));
                    if (resultArray != null && resultArray.length() > 0) {
                        for (int i = 0; i < resultArray.length(); i++) {
                            mRolesList.put(resultArray.getJSONObject(i).getString("service_staff_role_id"), resultArray.getJSONObject(i).getString("service_staff_role_name"));
                        }
                    }

                    // Code 0 is published even when the server returns no roles, which leaves only
                    // the placeholder in the spinner.
                    publishProgress("0");
                } else if (response.getStatusCode() == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionMessage = response.getStatusMessage();
                    // Code 1 reads values[1], so each path that publishes it passes a message as
                    // the second argument.
                    publishProgress("1", response.getStatusMessage());
                    return null;
                }
            } catch (JSONException | ServerSystemException e) {
                // Parse and server failures show the generic system error text instead of the
                // exception message.
                Log.i(TAG, e.getMessage(), e);
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                publishProgress("1", exceptionMessage);

            } catch (NotAuthorizedException e) {
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2");
            } catch (NoNetworkConnException e) {
                Log.i(TAG, e.getMessage(), e);
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                // The alert for this case shows the exception's own message carried in values[1].
                publishProgress("1", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            switch (Integer.parseInt(values[0])) {
                case 0:
                    //Populating the Roles to spinner
                    populateRolesSpinner();
                    prg_dialog.dismiss();
                    break;
                case 1:
                    prg_dialog.dismiss();
                    AcNotification acNotification = new AcNotification();
                    // Html.fromHtml renders any markup contained in the message.
                    acNotification.showAlert(true, Html.fromHtml(String.valueOf(values[1])), mContext);
                    break;
                case 2:
                    prg_dialog.dismiss();
                    AcNotification acNotification1 = new AcNotification();
                    acNotification1.showAlert(true, mContext.getString(R.string.notAuthorizedError), mContext);
                    break;
                default:
                    prg_dialog.dismiss();
                    break;
            }

        }
    }

    // This method is used to open the camera intent
    private void openCameraIntent() {
        // The capture result comes back through onActivityResult, which reads the saved file path
        // from the "capturePath" extra.
        Intent intent = new Intent(this, ACCamera.class);
        startActivityForResult(intent, CAPTURE_PHOTO);
    }

    // Once user declines the requested permissions , user will be allowed for multiple attempts to grant permissions
    private void requestPermission(String permission, Integer permissionCode) {
        // Both branches issue the same request; the first also records through ACHelper that this
        // permission has now been asked for once.
        if (ACHelper.isFirstTimeAskingPermission(AddServiceStaff.this, permission)) {
            ACHelper.firstTimeAskingPermission(AddServiceStaff.this, permission, false);
            ActivityCompat.requestPermissions(AddServiceStaff.this, new String[]{permission}, permissionCode);
        } else {
            ActivityCompat.requestPermissions(AddServiceStaff.this, new String[]{permission}, permissionCode);
        }
    }

    //In case permission not granted first time then allow permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Camera permission first, then storage permission
        switch (requestCode) {
            // Camera permission is answered first; if storage is already allowed the camera opens,
            // otherwise the storage request follows with its own code.
            case PERMISSION_CODE_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, AddServiceStaff.this)) {
                        openCameraIntent();
                    } else {
                        // Once user declines the requested permissions , user will be allowed for multiple attempts to grant permissions
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_CODE_WRITE_EXTERNAL_STORAGE);
                    }
                } else {
                    // shouldShowRequestPermissionRationale returns false after a denial with don't
                    // ask again, when the system will not prompt any more; a dialog then offers
                    // the app's settings page instead. When it returns true nothing is shown and
                    // the user can tap the photo again.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(AddServiceStaff.this, Manifest.permission.CAMERA);
                    if (!showRationale) {
                        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AddServiceStaff.this);
                        alertBuilder.setCancelable(true);
                        alertBuilder.setTitle(getString(R.string.permission_neccessary_label));
                        alertBuilder.setMessage(getString(R.string.never_ask_again_msg_camera_permission));
                        alertBuilder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertBuilder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                // Opens this app's details screen in system settings, identified
                                // by a "package:" URI built from the package name.
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        alertBuilder.create().show();
                    }
                }
                break;
            // Storage is requested only after camera permission was granted, so a grant here opens
            // the camera directly.
            case PERMISSION_CODE_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCameraIntent();
                } else {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(AddServiceStaff.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (!showRationale) {
                        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AddServiceStaff.this);
                        alertBuilder.setCancelable(true);
                        alertBuilder.setTitle(getString(R.string.permission_neccessary_label));
                        alertBuilder.setMessage(getString(R.string.never_ask_again_msg_read_permission));
                        alertBuilder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertBuilder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        alertBuilder.create().show();
                    }
                }
                break;
        }
    }


    //Async task for Adding New Staff to Unit

    //Declaring Async task class
    private class AsyncAddStaffToUnit extends AsyncTask<Void, String, String> {
        /**
         * These response and exceptionMessage fields shadow the activity's fields of the same
         * names; code 4 shows this task's exceptionMessage.
         */
        AppResponseBean response;
        /**
         * Form values are copied here in onPreExecute; ruid defaults to empty, so a save with no
         * units sends an empty ru_id.
         */
        String full_name, staff_id, ruid = "", start_date, alias_name, card_expiry, dob, nationality, address, first_ref, second_ref, additional_info, languages, contact_number, adhaar_no;
        /**
         * staff_generated_unique_id holds the "pin" from an add reply and is shown in the success
         * dialog.
         */
        String staff_generated_unique_id, exceptionMessage;

        @Override
        protected void onPreExecute() {
            // The dialog used by the role fetch is reused here with an add or update message.
            prg_dialog.setTitle("");
            if (isEdit)
                prg_dialog.setMessage(getString(R.string.updating_dialog_msg));
            else
                prg_dialog.setMessage(getString(R.string.adding_dialog_msg));
            prg_dialog.setCanceledOnTouchOutside(false);
            prg_dialog.show();

            //Getting the text values from the fields

            staff_id = txtStaffId.getText().toString();
            // Views are read here on the UI thread; doInBackground uses only these copies.
            full_name = txtFullName.getText().toString();
            contact_number = txtContactNo.getText().toString();
            adhaar_no = txtAadhaarNo.getText().toString();
            start_date = txtStartDate.getText().toString();

            //Assiging the Values from the Optional Fields
            alias_name = txtAliasName.getText().toString();
            card_expiry = txtCardExpiry.getText().toString();
            dob = txtDob.getText().toString();
            nationality = txtNationality.getText().toString();
            address = txtAddress.getText().toString();
            first_ref = txtFirstRef.getText().toString();
            second_ref = txtSecondRef.getText().toString();
            additional_info = txtAdditionalInfo.getText().toString();
            languages = txtLanguages.getText().toString();


            //Converting Hashmap of sel units to Array
            JSONArray sel_units_jsonarray = new JSONArray(sel_units.keySet());


            //Creating RUIDS string
            if (sel_units_jsonarray.length() != 0) {
                // convert ["0fdk030klg","fjk30jk2max"] to 0fdk030klg,fjk30jk2max
                ruid = sel_units_jsonarray.toString().replaceAll("\\[|\\]|^\\\"|\\\"$", "");
                // ruid trace: keys a1 and b2 give the JSON text ["a1","b2"]; the first replace
                // strips the brackets, the second every remaining quote, leaving a1,b2.
                ruid = ruid.toString().replaceAll("\"", "");
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Add and update go to different endpoints but send the same parameters, plus
                // service_staff_id on update.
                ServerConnection serverConnection = new ServerConnection(isEdit ? "m_member_update_service_staff_url" : "m_member_add_service_staff_url");
                // The upload runs only for a newly captured photo; an unchanged server image is
                // not sent again.
                if (imageLocation != null) {

                    String tempImageLocation = imageLocation; // Taking temp variable

                    // lastWord is the captured file's name; it is sent as orig_name and appended
                    // to the stored object name.
                    String[] parts = tempImageLocation.split("/", -1);
                    String lastWord = parts[parts.length - 1];

                    //Uploading the picture to S3

                    File file = new File(imageLocation);
                    long fileSize = file.length();

                    // A name without an allowed extension is reported with code 2 as a toast, and
                    // nothing is sent to the server.
                    if (!isValidFile(new File(imageLocation))) {
                        publishProgress("2", mContext.getString(R.string.prof_pic_img_msg));
                        return null;
                    }

                    AppResponseBean appResponse;
                    // A separate call fetches temporary S3 credentials and the bucket name; the
                    // reply must hold SessionToken, SecretAccessKey, AccessKeyId and Bucket,
                    // otherwise a JSONException ends in the generic error alert.
                    ServerConnection s3PicUploadSC = new ServerConnection("m_get_token_url");
                    appResponse = s3PicUploadSC.getResponse(mContext);


                    JSONObject secretJSON = new JSONObject(appResponse.getAppData());
                    String SessionToken = secretJSON.getString("SessionToken");
                    String SecretAccessKey = secretJSON.getString("SecretAccessKey");
                    String AccessKeyId = secretJSON.getString("AccessKeyId");
                    String S3bucket = secretJSON.getString("Bucket");


                    // Session credentials combine the key pair with the session token returned by
                    // the server.
                    BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(
                            AccessKeyId,
                            SecretAccessKey,
                            SessionToken);

                    AmazonS3Client amazonS3 = new AmazonS3Client(sessionCredentials);


                    // is_image is decided from the content type that ACHelper reports for the
                    // captured file.
                    final Boolean isImage = ACHelper.getContentType(new File(imageLocation)).contains("image");

                    // The object name is the digest of the current time to the second, then "___",
                    // then the original name: a digest D and IMG_1.jpg give "D___IMG_1.jpg",
                    // stored under user_content/temp/.
                    String tempImageName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    tempImageName = ACHelper.getDigestMessage(tempImageName);
                    tempImageName = tempImageName + "___" + lastWord;
                    final String imageNameToStore = tempImageName;
                    // A zero-length capture is treated as missing and ends in the generic error
                    // alert through the FileNotFoundException catch.
                    if (fileSize == 0) {
                        throw new FileNotFoundException("File not found");
                    }
                    // Now Image Compression class will be called to compress image
                    ACImageResize responce = new ACImageResize(getApplicationContext());
                    String uploadLocation = imageLocation;
                    // Images that ACImageResize reports as too wide or too tall are resized to 720
                    // by 1020 before upload.
                    if (responce.isImageFileWidthOrHeightIsBigger(imageLocation)) {
                        // The resized image's path is kept in a local copy; imageLocation keeps
                        // the captured file.
                        uploadLocation = responce.resizeImageWithPicasso(imageLocation, 720, 1020);
                    }

                    // Compression has done now image will be uploaded
                    PutObjectRequest por = new PutObjectRequest(S3bucket, "user_content/temp/" + imageNameToStore, new File(uploadLocation));

                    //Adding listener
                    por.setProgressListener(new ProgressListener() {
                        // The listener builds the metadata object sent later as uploadedObjData;
                        // putObject blocks until the upload ends, so the listener has run before
                        // the metadata is read below.
                        @Override
                        public void progressChanged(ProgressEvent progressEvent) {
                            // Only events with code 2 fill the metadata; every other event is
                            // ignored.
                            if (progressEvent.getEventCode() == 2) {

                                try {
                                    uploadedPicDetails = new JSONObject();
                                    uploadedPicDetails.put("orig_name", lastWord);
                                    uploadedPicDetails.put("file_name", imageNameToStore);
                                    // file_size is the captured file's length measured before any
                                    // resizing, written as a double string: 2048 bytes become
                                    // "2048.0".
                                    uploadedPicDetails.put("file_size", Double.toString(fileSize));
                                    uploadedPicDetails.put("is_image", isImage.toString());
                                } catch (JSONException e) {
                                    exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                                    e.printStackTrace();
                                    publishProgress("4");
                                }
                            }
                        }
                    });
                    // Initiating the Upload
                    amazonS3.putObject(por);
                    // Now temporary image will be removed from device
                    responce.removeTemporaryFile();

                    // The metadata is sent wrapped as {"details": [ ... ]} under uploadedObjData.
                    JSONArray uploadedObjectsJSONArray = new JSONArray();
                    uploadedObjectsJSONArray.put(uploadedPicDetails);
                    JSONObject uploadedPicDetailsObject = new JSONObject();
                    uploadedPicDetailsObject.put("details", uploadedObjectsJSONArray);
                    serverConnection.addParams("uploadedObjData", uploadedPicDetailsObject);
                }

                // The staff id is added only on update, which is what links the request to the
                // existing record.
                if (isEdit)
                    serverConnection.addParams("service_staff_id", mStaff_id);

                serverConnection.addParams("id_card_num", staff_id);
                serverConnection.addParams("ru_id", ruid);
                // Expiry and birth date are added only when non-empty; the other optional fields
                // are always sent, possibly as empty strings.
                if (!card_expiry.isEmpty() || !card_expiry.equals(""))
                    serverConnection.addParams("expiry_date", card_expiry);
                serverConnection.addParams("service_staff_name", full_name);
                serverConnection.addParams("role_id", mRoleId);
                serverConnection.addParams("aadhar_no", adhaar_no);
                serverConnection.addParams("gender", selected_gender);
                if (!dob.isEmpty() || !dob.equals(""))
                    serverConnection.addParams("date_of_birth", dob);
                serverConnection.addParams("alias_name", alias_name);
                serverConnection.addParams("contact_number", contact_number);
                serverConnection.addParams("nationality", nationality);
                serverConnection.addParams("reference_name1", first_ref);
                serverConnection.addParams("reference_name2", second_ref);
                serverConnection.addParams("additional_info", additional_info);
                serverConnection.addParams("languages", languages);
                serverConnection.addParams("address", address);
                serverConnection.addParams("start_date", start_date);
                response = serverConnection.getResponse(mContext.getApplicationContext());
                // A 500 reply shows the server's status message as HTML through code 3; other
                // non-200 statuses publish nothing.
                if (response.getStatusCode() == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionMessage = response.getStatusMessage();
                    publishProgress("3", response.getStatusMessage());
                    return null;
                } else if (response.getStatusCode() == HttpsURLConnection.HTTP_OK) {
                    // the pin is shown by the success dialog, so read it before publishing
                    if (!isEdit) {
                        // A reply without "pin" throws JSONException and ends in the generic error
                        // alert even though the save call itself returned 200.
                        JSONObject responseJsonObj = new JSONObject(response.getAppData());
                        staff_generated_unique_id = responseJsonObj.getString("pin");
                    }
                    // Code 0 leads to the sync service check, the analytics event and the success
                    // message.
                    publishProgress("0");
                }


            } catch (AmazonS3Exception e) {
                // The S3 and AWS client exceptions all map to the no-network message; they are
                // caught from most to least specific, as Java requires for subclasses.
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                Log.i(TAG, e.getMessage(), e);
                publishProgress("4");
            } catch (AmazonServiceException e) {
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                Log.i(TAG, e.getMessage(), e);
                publishProgress("4");
            } catch (AmazonClientException | IllegalStateException e) {
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                Log.i(TAG, e.getMessage(), e);
                publishProgress("4");
            } catch (ServerSystemException | JSONException | NoSuchAlgorithmException | FileNotFoundException e) {
                // Server errors, bad JSON, a missing digest algorithm and an empty file share the
                // generic system-error message.
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                Log.i(TAG, e.getMessage(), e);
                publishProgress("4");
            } catch (NoNetworkConnException e) {
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                Log.i(TAG, e.getMessage(), e);
                publishProgress("4");
            } catch (NotAuthorizedException e) {
                // Not-authorized leaves exceptionMessage untouched because code 1 shows fixed
                // text.
                Log.i(TAG, e.getMessage(), e);
                publishProgress("1");
            } catch (SDCardException e) {
                // SDCardException passes its own message to the code 4 alert.
                exceptionMessage = e.getMessage();
                publishProgress("4");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The dialog is closed before any outcome is shown, except while the activity is
            // finishing.
            if (prg_dialog != null && prg_dialog.isShowing()) {
                if (!isFinishing()) {
                    prg_dialog.dismiss();
                }
            }
            switch (Integer.parseInt(values[0])) {
                case 0:
                    // The sync service is started only when isDataSyncServiceRunning finds no
                    // running instance.
                    if (!isDataSyncServiceRunning()) {
                        Intent serviceStaffDataSyncTask = new Intent(mContext, ServiceStaffDataSyncTask.class);
                        startService(serviceStaffDataSyncTask);
                    }
                    // The analytics action name distinguishes edit from add.
                    SaveFirebaseAnalytics.setUserAction("AddServiceStaff", isEdit ? "EditServiceStaff" : "SaveServiceStaff", mContext);
                    if (isEdit) {
                        AcNotification notification = new AcNotification();
                        notification.showAlert(true, getString(R.string.staff_update_success), mContext);
                    } else {
                        AcNotification notification = new AcNotification();
                        // A successful add shows the generated pin next to the staff name.
                        notification.showDialog(mContext, full_name + " " + getString(R.string.added_successfully), staff_generated_unique_id);
                    }
                    // RESULT_OK is set for the caller, but the activity is not finished here and
                    // stays open behind the success message.
                    mContext.setResult(RESULT_OK);
                    break;
                case 1:
                    AcNotification acNotificationAuth = new AcNotification();
                    acNotificationAuth.showAlert(true, mContext.getString(R.string.notAuthorizedError), mContext);
                    break;
                case 2:
                    // Code 2 carries its message in values[1], shown as a long toast.
                    Toast.makeText(mContext, values[1], Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    AcNotification acNotification = new AcNotification();
                    acNotification.showAlert(true, Html.fromHtml(String.valueOf(values[1])), mContext);
                    break;
                case 4:
                    AcNotification alertDialog = new AcNotification();
                    // Shows this task's exceptionMessage, set in a catch block or in the upload
                    // listener before code 4 is published.
                    alertDialog.alertDialog(getString(R.string.alert_header), exceptionMessage, "", mContext);
                    break;
            }

        }
    }//End of Add New Staff
}
