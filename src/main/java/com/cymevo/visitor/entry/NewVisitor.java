/*
 * Runs the gate staff's form for registering a new visitor and issuing a visitor pass. The
 * launching intent supplies the mobile number, visitor type and any expected-visitor ids. The
 * activity then loads a per-type configuration map, VisConfig, whose values decide which fields
 * are shown, hidden or marked as required. It prefills the form from expected-visitor rows, from a
 * local visitor record, or from a background server lookup that reports back through
 * getVisDataFetchResult. Child screens for organisation, hosts, parking lot and camera return
 * through onActivityResult, which updates shared fields such as sel_units and vis_org_str and may
 * reload the configuration. Submit validates in stages, checks quarantine, then hands a Bundle to
 * InitiateVisitorPassFlowComp.
 */
package com.cymevo.visitor.entry;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.services.s3.AmazonS3Client;
import com.cymevo.visitor.ACBlocksDataSource;
import com.cymevo.visitor.ACCamera;
import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.CheckConnection;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.ParkingLotsScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.core.ExpectedVisitor;
import com.cymevo.visitor.customviews.CustomSpinner;
import com.cymevo.visitor.customviews.FlowLayout;
import com.cymevo.visitor.customviews.PinEntryEditText;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing VisDataFetchCallBackInterface lets the inner GetVisitorData task cast mContext back
 * to this activity and deliver its result through getVisDataFetchResult on the main thread.
 */
public class NewVisitor extends AppCompatActivity implements VisDataFetchCallBackInterface
{
    /**
     * Holds this activity, set first thing in onCreate. Anonymous listeners and inner classes use
     * it instead of NewVisitor.this, and GetVisitorData relies on it being the activity when it
     * casts to the callback interface.
     */
    Context mContext;
    private static final String TAG = "NewVisitor";

    /**
     * Configuration source used to fetch VisConfig by community id and visitor type. It is
     * assigned near the end of onCreate, after the submit listener is registered, so that listener
     * and checkExpVisForSelResUnits only use it once onCreate has finished.
     */
    ACVisitorConfigDataSource dbHelper;
    ACBlocksDataSource blocksDbHelper;
    ACUnitsDataSource unitsDbHelper;

    /**
     * A fresh random UUID is written here on every prepareVisitorData call, so each submission
     * carries a new pass id.
     */
    String guid;
    /**
     * Scratch union of sel_units, sel_staff and sel_others that populateSelectedHosts rebuilds.
     * The maps are merged in that order, so if the same key appears in more than one, the value
     * from the later map wins.
     */
    HashMap<String, String> temp_sel_items;

    /**
     * Request codes for startActivityForResult. Each must stay distinct because onActivityResult
     * tells the returning screen apart only by this number.
     */
    private static final int CAPTURE_PHOTO = 1;
    private static final int SELECT_VISITING_WHOM = 2;
    private static final int SELECT_VISITOR_ORG = 3;
    private static final int SELECT_PARK_LOT = 4;

    /**
     * Permission request codes matched in onRequestPermissionsResult. The camera code's handler
     * chains on to the storage request when storage is still missing.
     */
    private static final int PERMISSION_CODE_CAMERA = 123;
    private static final int PERMISSION_CODE_WRITE_EXTERNAL_STORAGE = 321;

    /**
     * Either a local photo path from the camera screen or, after a prefilled image loads, the
     * image name from pre_pop_data. validateVisitorPhoto only checks that it is non-null, and back
     * or home navigation deletes it only if it names an existing file.
     */
    String capImageLocation = null;
    /**
     * The number typed on the previous screen. When it is non-empty, prepareVisitorData sends it
     * as visitor_phone in preference to the editable box, and its emptiness decides whether the
     * OTP views are shown at all.
     */
    String entered_mob_num = "";
    String entered_veh_num = "";
    /**
     * Expected-visitor guid passed in by the launcher and forwarded unchanged as exp_guid in the
     * submitted bundle.
     */
    String exp_vis_guid;
    /**
     * vis_org_str stays null until an organisation is chosen or prefilled, and loadViewFromConfig
     * uses that null to pick between the select button and the organisation row. The parking lot
     * id and name are null when no lot is chosen, and both are cleared together by
     * remove_park_lot.
     */
    String vis_org_str, vis_park_lot_name = null, vis_park_lot_id = null;
    /**
     * Snapshot of the organisation taken when the form was prefilled from expected visitors.
     * Submit compares it with vis_org_str to detect that a cab visitor's organisation was changed.
     */
    String exp_vis_org_str;
    String visit_type_str;
    String dur_unit_str;
    /**
     * vis_pass_img_base_url is the base sent with the pass photo. It switches to the prefilled
     * record's base when that image loads, and back to curr_comm_img_base_url, the community's
     * base read from preferences, when a new photo is taken.
     */
    String vis_pass_img_base_url, curr_comm_img_base_url;
    /**
     * Values are expected-visitor guids. getExpVisitorsData reads only the values, and the whole
     * map is handed to InitiateVisitorPassFlowComp.
     */
    HashMap<String, String> exp_vis_details;
    ArrayList<ExpectedVisitor> pre_pop_exp_vis_data;
    /**
     * Selected hosts keyed by id, with values encoded as "label@kind", for example
     * "A-101@resident". populateSelectedHosts splits on "@" to get the displayed label and the
     * kind that decides which map a removal touches.
     */
    HashMap<String, String> sel_units, sel_staff, sel_others;
    /**
     * Prefill values keyed by vis_name, vis_veh, vis_org, entry_gate, purpose, vis_img,
     * vis_img_base_url and vis_img_url. They are filled either by getVisitorsData from the local
     * DB or by parseResponse from the server, and populateVisitorData reads every key.
     */
    TreeMap<String, String> pre_pop_data;

    /**
     * 1 means the mobile number was confirmed by OTP. The value is loaded from and saved to the
     * "Login" preferences rather than kept only in memory.
     */
    int is_mob_num_verified;
    String verif_code;
    boolean is_expected_visitor;

    String visitor_type;

    /**
     * Maps each form field key to "mandatory", "optional" or "don't ask".
     * checkMandatoryFieldValues and the visibility half of loadViewFromConfig call equals directly
     * on most values, so the map is expected to hold each key they read.
     */
    TreeMap<String, String> VisConfig;
    ProgressDialog prg_dialog;

    LinearLayout vis_park_lot_layout;
    RelativeLayout enter_otp_root, otp_verified_sucess_root, otp_verified_failure_root, captured_img_layout, sel_park_lot_root_view;
    RelativeLayout btn_camera;
    TextInputLayout vis_purpose_layout;
    TextView no_of_vis, take_photo_txt, vis_org_label, change_image, fields_mand_label, sel_park_lot_name;
    Button resend_otp, btn_add_res_units_staff, btn_chang_number, btn_skip_otp, check_otp_label, btn_submit;
    TextInputEditText vis_org, vis_veh_num, entry_gate_no, purpose, vis_access_card_txt, vis_oximeter_read_txt, vis_name, expec_dur;
    TextInputEditText vis_temp_txt;
    ImageView vis_org_img_view, vis_image_view, remove_park_lot;
    CustomSpinner vis_type_drop_down, vis_exp_dur_units_drop_down, vis_has_mask_drop_down, vis_has_gloves_drop_down, vis_temp_unit_drop_down;
    EditText mob_num_txt;
    TextView btn_select_org, btn_select_park_lot;
    FlowLayout sel_units_layout;
    LinearLayout vis_org_txt_new_layout, otp_block;
    PinEntryEditText enter_pin_view;
    ImageView reduce_vis_num, increase_vis_num;

    AppResponseBean response;
    AmazonS3Client s3Client;

    /**
     * Set to true once a freshly captured photo is displayed.
     */
    Boolean image_flag = false;


    /**
     * Order matters here. Views are bound and listeners wired first, then the configuration for
     * visitor_type is loaded, then the form is prefilled, and loadViewFromConfig runs last so that
     * values set by prefill, such as vis_org_str, decide which organisation views end up visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_visitor_layout);
        mContext = this;

        // With no extras, the mobile and vehicle fields keep their "" defaults,
        // is_expected_visitor stays false, and the non-expected prefill path is taken.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            entered_mob_num = bundle.getString("mob_num");
            visitor_type = bundle.getString("visitor_type");
            entered_veh_num = bundle.getString("veh_num", "");
            is_expected_visitor = bundle.getBoolean("is_expected_visitor");

            // The expected-visitor map arrives as a Serializable and is cast to a raw HashMap. It
            // is read by getExpVisitorsData only when is_expected_visitor is true.
            exp_vis_guid = (bundle.containsKey("exp_vis_guid")) ? bundle.getString("exp_vis_guid") : null;
            exp_vis_details = (HashMap) bundle.getSerializable("exp_vis_details");
        }

        // Both prefill containers must exist before the prefill lookups further down write into
        // them.
        pre_pop_data = new TreeMap<>();
        pre_pop_exp_vis_data = new ArrayList<>();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.new_visitor_label));

        blocksDbHelper = ACBlocksDataSource.getInstanceDataSource(mContext);
        unitsDbHelper = ACUnitsDataSource.getInstanceDataSource(mContext);

        vis_type_drop_down = (CustomSpinner) findViewById(R.id.vis_type_drop_down);
        vis_exp_dur_units_drop_down = (CustomSpinner) findViewById(R.id.vis_exp_dur_drop_down);
        vis_temp_unit_drop_down = (CustomSpinner) findViewById(R.id.vis_temp_unit_drop_down);
        vis_has_mask_drop_down = (CustomSpinner) findViewById(R.id.vis_has_mask);
        vis_has_gloves_drop_down = (CustomSpinner) findViewById(R.id.vis_has_gloves);

        otp_block = (LinearLayout) findViewById(R.id.otp_block);
        otp_verified_sucess_root = (RelativeLayout) findViewById(R.id.otp_verified_sucess_root);
        otp_verified_failure_root = (RelativeLayout) findViewById(R.id.otp_verified_failure_root);
        enter_otp_root = (RelativeLayout) findViewById(R.id.enter_otp_root);
        // The OTP entry starts hidden. Only the verification-code broadcast handled by receiver
        // shows it, when the stored code_status is non-zero.
        enter_otp_root.setVisibility(View.GONE);

        vis_purpose_layout = (TextInputLayout) findViewById(R.id.vis_purpose_layout);

        take_photo_txt = (TextView) findViewById(R.id.take_photo_txt);
        change_image = (TextView) findViewById(R.id.change_image);

        resend_otp = (Button) findViewById(R.id.resend_otp);
        mob_num_txt = (EditText) findViewById(R.id.mob_num_txt);

        btn_chang_number = (Button)findViewById(R.id.btn_chang_mob_num);
        btn_submit = (Button)findViewById(R.id.btn_submit);

        no_of_vis = (TextView) findViewById(R.id.num_of_vis_txt);
        btn_select_org = (TextView)findViewById(R.id.btn_select_org);
        btn_select_park_lot = (TextView)findViewById(R.id.btn_select_park_lot);

        vis_veh_num = (TextInputEditText) findViewById(R.id.veh_num_txt);
        vis_org = (TextInputEditText) findViewById(R.id.vis_org_txt);
        entry_gate_no = (TextInputEditText) findViewById(R.id.entry_gate_txt);
        expec_dur = (TextInputEditText) findViewById(R.id.vis_exp_dur_txt);
        purpose = (TextInputEditText) findViewById(R.id.vis_purpose_txt);
        vis_temp_txt = (TextInputEditText) findViewById(R.id.vis_temp_txt);

        vis_access_card_txt = (TextInputEditText) findViewById(R.id.access_card_num_txt);
        vis_oximeter_read_txt = (TextInputEditText) findViewById(R.id.vis_oximeter_reading_txt);

        vis_name = (TextInputEditText)findViewById(R.id.vis_name_txt);
        btn_skip_otp = (Button)findViewById(R.id.btn_skip_otp);

        vis_org_label = (TextView) findViewById(R.id.vis_org_label);
        vis_org_txt_new_layout = (LinearLayout)findViewById(R.id.vis_org_txt_new_layout);

        enter_pin_view = (PinEntryEditText) findViewById(R.id.enter_pin_view);
        vis_park_lot_layout = (LinearLayout) findViewById(R.id.vis_park_lot_layout);
        sel_park_lot_name = (TextView) findViewById(R.id.sel_park_lot_name);
        sel_park_lot_root_view = (RelativeLayout) findViewById(R.id.sel_park_lot_root_view);
        remove_park_lot = (ImageView) findViewById(R.id.remove_park_lot);

        // The watcher turns check_otp_label white-on-selected and enables it as soon as exactly
        // four characters are present, using the activity field directly.
        enter_pin_view.addTextChangedListener(new GenericTextWatcher(check_otp_label));

        sel_units = new HashMap<>();
        sel_staff = new HashMap<>();
        sel_others = new HashMap<>();
        temp_sel_items = new HashMap<>();

        dur_unit_str = new String();
        visit_type_str = new String();

        btn_add_res_units_staff = (Button) findViewById(R.id.btn_add_res_units_staff);
        vis_image_view = (ImageView) findViewById(R.id.captured_image);
        vis_org_img_view = (ImageView) findViewById(R.id.vis_org_img_view);
        btn_camera = (RelativeLayout) findViewById(R.id.btn_camera);
        captured_img_layout = (RelativeLayout) findViewById(R.id.captured_img_layout);

        sel_units_layout = (FlowLayout) findViewById(R.id.sel_units_layout);

        check_otp_label = (Button) findViewById(R.id.check_otp_label);

        reduce_vis_num = (ImageView) findViewById(R.id.reduce_vis_num);
        increase_vis_num = (ImageView) findViewById(R.id.increase_vis_num);

        // Lower bound of one visitor. For example, "2" becomes "1", while "1" is left as it is.
        reduce_vis_num.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Integer.parseInt(no_of_vis.getText().toString()) > 1)
                    no_of_vis.setText(""+(Integer.parseInt(no_of_vis.getText().toString()) - 1));
            }
        });

        // No upper bound. The count text is parsed, incremented and written back, so "3" becomes
        // "4".
        increase_vis_num.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                no_of_vis.setText(""+(Integer.parseInt(no_of_vis.getText().toString()) + 1));
            }
        });

        /**
         * Getting the image from camera
         */
        btn_camera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both camera and storage permission are needed to open the camera. Only CAMERA is
                // requested here, and onRequestPermissionsResult asks for storage next once the
                // camera is granted.
                if (ACHelper.isPermissionAllowed(Manifest.permission.CAMERA, NewVisitor.this) &&
                    ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, NewVisitor.this))
                {
                    // permission is allowed
                    openCameraIntent();
                }
                else
                {
                    // permission is not allowed
                    requestPermission(Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
                }
            }
        });

        vis_org_img_view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A "custom" tag marks an organisation without a stored logo. The picker then
                // receives the current name and purpose so they can be edited; for a "defined"
                // logo it opens with no extras.
                String tag = (String)vis_org_img_view.getTag();
                Intent i = new Intent(mContext, SelectVisitorOrg.class);

                if (tag!=null && tag.equals("custom"))
                {
                    i.putExtra("org_type","custom");
                    i.putExtra("org_name", vis_org_str);
                    i.putExtra("purpose", purpose.getText().toString().trim());
                }

                startActivityForResult(i, SELECT_VISITOR_ORG);
            }
        });

        vis_image_view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping the shown photo retakes it through the same permission check as the
                // camera button.
                if (ACHelper.isPermissionAllowed(Manifest.permission.CAMERA, NewVisitor.this) &&
                    ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, NewVisitor.this))
                {
                    // permission is allowed
                    openCameraIntent();
                }
                else
                {
                    // permission is not allowed
                    requestPermission(Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
                }
            }
        });

        btn_select_org.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(mContext, SelectVisitorOrg.class);
                startActivityForResult(i, SELECT_VISITOR_ORG);
            }
        });

        btn_select_park_lot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Logs an analytics user action before opening the parking lot list. The chosen
                // lot comes back under SELECT_PARK_LOT.
                SaveFirebaseAnalytics.setUserAction("NewVisitor", "SelectParkingLot", mContext);
                Intent intent = new Intent(mContext, ParkingLotsScreen.class);
                intent.putExtra("from_new_visitor", true);
                startActivityForResult(intent, SELECT_PARK_LOT);
            }
        });

        fields_mand_label = (TextView) findViewById(R.id.fields_mand_label);

        mob_num_txt.setText(entered_mob_num);

        if ((!entered_veh_num.isEmpty()) && (!entered_veh_num.equals(""))) vis_veh_num.setText(entered_veh_num);

        btn_chang_number.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Returns to VisitorEntry with CLEAR_TOP so the number can be re-entered. This
                // form's state is dropped with the activity.
                Intent i = new Intent(getBaseContext(), VisitorEntry.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        btn_add_res_units_staff.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent i = new Intent(mContext, SelectVisitingWhom.class);

                // Passes only the non-empty resident and staff selections so the picker can show
                // them. The "others" selection is not sent.
                if (sel_units.size() > 0) i.putExtra("prev_sel_res_units", sel_units);
                if (sel_staff.size() > 0) i.putExtra("prev_sel_staff", sel_staff);

                startActivityForResult(i, SELECT_VISITING_WHOM);
            }
        });

        btn_skip_otp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Skipping hides the whole OTP block. is_mob_num_verified is left unchanged, so
                // the submission reports "skipped" or "failed" rather than "verified".
                otp_block.setVisibility(View.GONE);
            }
        });

        check_otp_label.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The expected code is read from "Login" preferences at click time. On a match,
                // is_mob_num_verified=1 is saved there, which prepareVisitorData later reads to
                // mark the pass "verified".
                SharedPreferences settings = getSharedPreferences("Login", 0);
                int code_status = settings.getInt("code_status", 0);
                verif_code = settings.getString("verif_code","");

                if (getEnteredOTP().equals(verif_code))
                {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("is_mob_num_verified", 1);
                    editor.commit();
                    enter_otp_root.setVisibility(View.GONE);
                    otp_verified_sucess_root.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Invalid OTP
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    alertDialogBuilder.setTitle(mContext.getString(R.string.invalid_otp_label))
                            .setMessage(mContext.getString(R.string.invalid_otp_label))
                            .setPositiveButton(R.string.ok_cap_label, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.btn_primary_color));
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(new Float(18));
                }
            }
        });

        /**
         * Save visitor details when user will click on submit button
         */
        btn_submit.setOnClickListener(new View.OnClickListener()
        {
            // Submit runs in stages: an optional cab-type reset, then mandatory fields, then
            // format checks, then host and photo checks, then the quarantine check. Each stage
            // shows its own alert, and only a full pass reaches prepareVisitorData.
            @Override
            public void onClick(View view)
            {
                /*
                    Just check for expected visitor details which have been
                    used to fill up the view. If an expected cab visitor's
                    organization no longer matches, change the visitor type to "visitor".
                 */
                if (is_expected_visitor && exp_vis_org_str!=null && !exp_vis_org_str.equals(vis_org_str) && (visitor_type!=null && visitor_type.equals("cab")))
                {
                    // Clearing the expected-visitor map and reloading the "visitor" configuration
                    // happen before the mandatory check below, so validation runs against the
                    // plain visitor rules rather than the cab ones.
                    exp_vis_details.clear();
                    is_expected_visitor = false;
                    SharedPreferences prefs = getSharedPreferences("Login", 0);
                    String comm_id = prefs.getString("comm_id", null);
                    VisConfig = dbHelper.getVisitorsConfig(prefs.getString("comm_id", null), "visitor");

                    // Load the view from the configuration
                    loadViewFromConfig();

                    visitor_type = "visitor";
                }

                // checkMandatoryFieldValues must run first, because form_validation only checks
                // the format of what is present.
                if (checkMandatoryFieldValues())
                {
                    if (form_validation())
                    {
                        // If both checks fail, the else-if chain below tests hosts before photo,
                        // so the missing-host message is the one shown.
                        if (checkSelectedUnits() && validateVisitorPhoto())
                        {
                            //check for selected units..if it is quarantined
                            // show alert dialog
                            ArrayList al_qrtn_units = ACUnitsDataSource.getInstanceDataSource(mContext).checkUnitsQuarantineStatus(new ACHelper().convertListToStr(new ArrayList(sel_units.keySet())));

                            // An empty quarantine list lets the pass proceed at once. Otherwise
                            // the user must confirm, with the affected unit names listed one per
                            // line.
                            if (al_qrtn_units.size() == 0)
                            {
                                prepareVisitorData();
                            }
                            else
                            {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                                // getResUnitsStr sorts the quarantined ids, maps them to unit
                                // names and joins them with newlines, capped at 99 characters when
                                // longer than 100.
                                alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title_label))
                                        .setMessage(getResources().getString(R.string.qrtn_alert_msg, getResUnitsStr(new TreeSet(al_qrtn_units), "\n")))
                                        .setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                //Click for yes
                                                SaveFirebaseAnalytics.setUserAction("NewVisitor", "HQ_YES", mContext);
                                                dialog.cancel();
                                                // Choosing yes submits the pass despite the
                                                // quarantine. Choosing no only closes the dialog and
                                                // leaves the form intact.
                                                prepareVisitorData();
                                            }
                                        })
                                        .setNegativeButton(R.string.no_label, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                // Click for No
                                                SaveFirebaseAnalytics.setUserAction("NewVisitor", "HQ_NO", mContext);
                                                dialog.cancel();
                                            }
                                        });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.btn_primary_color));
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(new Float(18));
                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.btn_primary_color));
                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(new Float(18));
                            }
                        }
                        else if(!checkSelectedUnits())
                        {
                            // show Alert dialog that the user needs to select the unit/staff/other to visit
                            showMsgAlertDialog(getResources().getString(R.string.alert_title_label), getResources().getString(R.string.mand_unit_staff_msg));
                        }
                        else if(!validateVisitorPhoto())
                        {
                            // show mesage to add the visitor photo
                            showMsgAlertDialog(getResources().getString(R.string.alert_title_label), getResources().getString(R.string.visitor_photo_valid_msg));
                        }
                    }
                    else
                    {
                        // The mobile length is tested first, so the gate/vehicle message appears
                        // only when the number is empty or has exactly 10 characters.
                        if (mob_num_txt.getText().toString().trim().length() != 0 && mob_num_txt.getText().toString().trim().length() != 10)
                        {
                            // Appropriate mob num length label
                            showMsgAlertDialog(getResources().getString(R.string.enter_submission_msg), getResources().getString(R.string.mob_num_valid_length_msg));
                        }
                        else
                        {
                            // invalid vehicle number or entry gate
                            showMsgAlertDialog(getResources().getString(R.string.enter_submission_msg), getResources().getString(R.string.valid_entry_gate_or_veh_num_msg));
                        }
                    }
                }
                else
                {
                    // enter mandatory fields
                    showMsgAlertDialog(getResources().getString(R.string.enter_submission_msg), getResources().getString(R.string.enter_mand_fields_msg));
                }
            }
        });

        remove_park_lot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vis_park_lot_id = null;
                vis_park_lot_name = null;
                sel_park_lot_root_view.setVisibility(View.GONE);
                btn_select_park_lot.setVisibility(View.VISIBLE);
            }
        });

        sel_park_lot_name.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SaveFirebaseAnalytics.setUserAction("NewVisitor", "ChangeParkingLot", mContext);
                Intent intent = new Intent(mContext, ParkingLotsScreen.class);
                intent.putExtra("from_new_visitor", true);
                intent.putExtra("vis_park_lot_id", vis_park_lot_id);
                startActivityForResult(intent, SELECT_PARK_LOT);
            }
        });

        // Get image base URL for the community
        SharedPreferences prefs = mContext.getSharedPreferences("Login", 0);
        // Both base URL fields start from the same preference. curr_comm_img_base_url is kept
        // separately so a new photo can restore it after a prefilled image has replaced
        // vis_pass_img_base_url.
        String comm_id = prefs.getString("comm_id", null);
        vis_pass_img_base_url = prefs.getString("visitor_image_base_url", null);
        curr_comm_img_base_url = prefs.getString("visitor_image_base_url", null);

        dbHelper = ACVisitorConfigDataSource.getInstanceDataSource(getApplicationContext());
        // The first configuration load uses the visitor_type from the intent. Submit and
        // checkExpVisForSelResUnits may later replace VisConfig with the "visitor" type or an
        // expected visitor's type.
        VisConfig = dbHelper.getVisitorsConfig(prefs.getString("comm_id", null), visitor_type);

        // Check if expected visitor details are there
        if (is_expected_visitor)
        {
            // Collect these details and populate the view
            String exp_vis_name = new String();
            // Without expected visitors, a non-empty entered number triggers getVisitorsData. If
            // that returns false because a server fetch was started, the form is filled later by
            // getVisDataFetchResult.
            String exp_vis_veh_num = "";
            String exp_vis_org_name = "";
            // getExpVisitorsData always returns true. Names are concatenated with a leading space,
            // so rows "Ann" and "Bo" give " Ann Bo", while vehicle and organisation take the last
            // row's values.
            if (getExpVisitorsData(exp_vis_details))
            {
                // get data for exp visitors first
                for (ExpectedVisitor emp: pre_pop_exp_vis_data)
                {
                    exp_vis_name += " " + emp.getVisitor_name();
                    exp_vis_veh_num = emp.getVis_veh_num();
                    exp_vis_org_name = emp.getVis_org_name();
                }

                // populate values in the fields
                vis_name.setText(exp_vis_name);
                vis_veh_num.setText(exp_vis_veh_num);

                // Looks up a logo for the organisation and uses the last path segment as a file
                // name in the app's pictures subfolder; "x/y/logo.png" becomes "logo.png". A logo
                // path with no "/" leaves filenameArray null and changes nothing, but the final
                // loadViewFromConfig still shows the organisation row whenever vis_org_str is set.
                if (!exp_vis_org_name.equals(""))
                {
                    String org_logo_path = ACVisitorDataSource.getInstanceDataSource(mContext).getVisitorOrgLogoByName(exp_vis_org_name);
                    String purpose = ACVisitorDataSource.getInstanceDataSource(mContext).getVisitorPurposeByLogoName(exp_vis_org_name);

                    if (org_logo_path != null)
                    {
                        String[] filenameArray = null;

                        if (org_logo_path.contains("/"))
                            filenameArray = org_logo_path.split("/",0);

                        if ((filenameArray != null) && (filenameArray.length != 0))
                        {
                            String logo_name = filenameArray[filenameArray.length - 1];
                            String logo_path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card)).getPath() + File.separator + logo_name;
                            File logo_file = new File(logo_path);

                            if (logo_file.exists())
                            {
                                Picasso.get().load(logo_file).into(vis_org_img_view);
                                vis_org_img_view.setTag("defined");

                                this.vis_org_str = exp_vis_org_name;

                                vis_org_txt_new_layout.setVisibility(View.VISIBLE);
                                vis_org_img_view.setVisibility(View.VISIBLE);
                                vis_purpose_layout.setVisibility(View.VISIBLE);

                                // this.purpose is the text field; the local purpose string shadows
                                // it and holds the purpose stored for this organisation.
                                this.purpose.setText(purpose);

                                btn_select_org.setVisibility(View.GONE);
                            }
                            else
                            {
                                this.vis_org_str = exp_vis_org_name;

                                Picasso.get().load(R.drawable.other_ic).into(vis_org_img_view);
                                vis_org_img_view.setTag("custom");
                                vis_purpose_layout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else
                    {
                        this.vis_org_str = exp_vis_org_name;

                        Picasso.get().load(R.drawable.other_ic).into(vis_org_img_view);
                        vis_org_img_view.setTag("custom");
                        vis_org_txt_new_layout.setVisibility(View.VISIBLE);
                        vis_org_img_view.setVisibility(View.VISIBLE);
                        vis_purpose_layout.setVisibility(View.VISIBLE);

                        btn_select_org.setVisibility(View.GONE);
                    }
                }

                // Recorded for the submit check that detects a cab visitor's organisation being
                // changed. It stays null when no organisation was prefilled, which disables that
                // check.
                exp_vis_org_str = vis_org_str;
            }

            // Each expected row's unit becomes a resident host labelled "name@resident". Rows
            // sharing a unit id collapse into one entry.
            for (ExpectedVisitor emp: pre_pop_exp_vis_data)
            {
                String unit_name = unitsDbHelper.getUnitNameById(emp.getUnit_id(), true);
                sel_units.put(emp.getUnit_id(), unit_name + "@resident");
            }

            populateSelectedHosts();
        }
        else
        {
            // If the entered mobile number is not null, check for the visitors details for this number.
            if ((entered_mob_num.length() != 0) && getVisitorsData(entered_mob_num)) // data is available
            {
                // Collect these details and populate the view
                populateVisitorData();
            }
        }

        resend_otp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SendVerifCodeTask task = new SendVerifCodeTask(mContext);
                task.execute(entered_mob_num);
            }
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.visit_types_array, R.layout.spinner_item_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        vis_type_drop_down.setAdapter(adapter);

        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.duration_units_array, R.layout.spinner_item_layout);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vis_exp_dur_units_drop_down.setAdapter(adapter1);
        vis_exp_dur_units_drop_down.setText(mContext.getString(R.string.minutes_label));

        ArrayAdapter<CharSequence> temp_adapter = ArrayAdapter.createFromResource(this, R.array.vis_temp_units_array, R.layout.spinner_item_layout);
        temp_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vis_temp_unit_drop_down.setAdapter(temp_adapter);
        vis_temp_unit_drop_down.setText(mContext.getString(R.string.fahrenheit_label));

        ArrayAdapter<CharSequence> yes_no_adapter = ArrayAdapter.createFromResource(this, R.array.vis_yes_no_array, R.layout.spinner_item_layout);
        yes_no_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vis_has_mask_drop_down.setAdapter(yes_no_adapter);
        vis_has_gloves_drop_down.setAdapter(yes_no_adapter);

        // An entered and verified number shows the success view. An empty number hides the OTP
        // entry. Otherwise its visibility is left to the broadcast receiver.
        SharedPreferences settings = getSharedPreferences("Login", 0);
        int code_status = settings.getInt("code_status", 0);
        verif_code = settings.getString("verif_code","");
        is_mob_num_verified = settings.getInt("is_mob_num_verified", 0);

        if (((entered_mob_num.length() != 0) && (is_mob_num_verified == 1)))
        {
            enter_otp_root.setVisibility(View.GONE);
            otp_verified_sucess_root.setVisibility(View.VISIBLE);
        }
        else if (entered_mob_num.length() == 0) enter_otp_root.setVisibility(View.GONE);

        // load the view as per the visitors configuration
        loadViewFromConfig();
    }

    /**
     * receiver is registered in onResume and unregistered here, so verification broadcasts are
     * only handled while the activity is in the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Dismissing here keeps a ProgressDialog opened by GetVisitorData from outliving a stopped
        // activity.
        if (prg_dialog != null && prg_dialog.isShowing()) prg_dialog.dismiss();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("VisitorVerifCodeListener");
        // Listens for the "VisitorVerifCodeListener" action, which makes receiver re-read
        // code_status and show or hide the OTP entry.
        registerReceiver(receiver, intentFilter);
    }


    // To indicate the mandatory field in the form
    public void markReqField(int view_id, int text_id, int view_type)
    {
        // Appends "*" to the label text, so "Purpose" becomes "Purpose*". view_type 0 sets
        // TextView text, 1 an EditText hint, 2 a CustomSpinner hint and floating label, 3 a
        // TextInputLayout hint; any other value does nothing.
        Context context = getBaseContext();
        String text = context.getResources().getString(text_id);
        String start = "";
        String end = "*";
        SpannableString ss = new SpannableString(start + text + end);

        if (view_type == 0)
        {
            TextView view = (TextView) findViewById(view_id);
            view.setText(ss);
        }
        else if (view_type == 1)
        {
            EditText view = (EditText) findViewById(view_id);
            view.setHint(ss);
        }
        else if (view_type == 2)
        {
            CustomSpinner view = (CustomSpinner) findViewById(view_id);
            view.setHint(ss);
            view.setFloatingLabelText(ss);
        }
        else if (view_type == 3)
        {
            TextInputLayout view = (TextInputLayout) findViewById(view_id);
            view.setHint(ss);
        }
    }


    // To remove the mandatory indication from the field in the form
    public void unMarkReqField(int view_id, int text_id, int view_type)
    {
        // Writes the plain label text with the same view_type rules as markReqField. Because each
        // call overwrites the whole label, loadViewFromConfig can mark or unmark fields repeatedly
        // whenever VisConfig changes.
        Context context = getBaseContext();
        String text = context.getResources().getString(text_id);
        String end = "";
        SpannableString ss = new SpannableString(end + text);

        if (view_type == 0)
        {
            TextView view = (TextView) findViewById(view_id);
            view.setText(ss);
        }
        else if (view_type == 1)
        {
            EditText view = (EditText) findViewById(view_id);
            view.setHint(ss);
        }
        else if (view_type == 2)
        {
            CustomSpinner view = (CustomSpinner) findViewById(view_id);
            view.setHint(ss);
            view.setFloatingLabelText(ss);
        }
        else if (view_type == 3)
        {
            TextInputLayout view = (TextInputLayout) findViewById(view_id);
            view.setHint(ss);
        }
    }


    /**
     * The request-code checks are independent ifs, and only results with RESULT_OK are acted on,
     * so a cancelled child screen leaves the form unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAPTURE_PHOTO && resultCode == Activity.RESULT_OK)
        {
            if (data != null)
            {
                // ACCamera returns its file under the "capturePath" extra. A missing or
                // non-existent path is ignored and the earlier photo stays.
                String img_loc = data.getExtras().getString("capturePath");
                if (img_loc != null && new File(img_loc).exists())
                {
                    // capImageLocation is recorded before the display check below, so a photo
                    // counts for validateVisitorPhoto even if its copy in the pictures folder is
                    // not found.
                    capImageLocation = img_loc;
                    vis_pass_img_base_url = curr_comm_img_base_url;

                    if (img_loc != null)
                    {
                        String[] filenameArray = img_loc.split("/",0);
                        String filename = filenameArray[filenameArray.length-1];
                        // The file name is rebuilt inside the app's pictures subfolder;
                        // "/a/b/IMG_1.jpg" becomes that folder plus "IMG_1.jpg". The preview and
                        // camera-button swap happen only if that file exists.
                        String file_path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card)).getPath() + File.separator + filename;

                        File file = new File(file_path);

                        if (file.exists())
                        {
                            Picasso.get().load(file)
                                    .placeholder(R.drawable.default_image)
                                    .resize(300, 300)
                                    .into(vis_image_view);

                            btn_camera.setVisibility(View.GONE);
                            captured_img_layout.setVisibility(View.VISIBLE);
                            vis_image_view.setVisibility(View.VISIBLE);

                            image_flag = true;
                        }
                    }
                }
            }
        }

        if (requestCode == SELECT_VISITING_WHOM && resultCode == Activity.RESULT_OK)
        {
            // Each host pick replaces all three selections, since the picker returns one kind
            // ("resident", "staff" or "others") per result.
            sel_units.clear();
            sel_staff.clear();
            sel_others.clear();

            String vis_whom = data.getStringExtra("vis_whom");

            if (vis_whom.equals("resident"))
            {
                // The picker's map is copied into the existing field rather than replacing the
                // reference, because remove listeners in populateSelectedHosts work on these
                // fields.
                HashMap sel_res_units = (HashMap)data.getSerializableExtra("sel_units");
                if (sel_res_units.size() > 0) sel_units.putAll(sel_res_units);
            }
            else if (vis_whom.equals("staff"))
            {
                HashMap sel_staff = (HashMap) data.getSerializableExtra("sel_staff");
                this.sel_staff.putAll(sel_staff);
            }
            else if (vis_whom.equals("others"))
            {
                HashMap sel_others = (HashMap) data.getSerializableExtra("sel_others");
                this.sel_others.putAll(sel_others);
            }

            populateSelectedHosts();

            //Check for expected visitors for selected units
            if ((vis_org_str != null && vis_org_str.trim().length() != 0) || vis_veh_num.getText().toString().length() != 0)
            {
                checkExpVisForSelResUnits(sel_units.keySet());
            }
        }

        if ((requestCode == SELECT_VISITOR_ORG) && resultCode == Activity.RESULT_OK)
        {
            String org_name = data.getStringExtra("vis_org");
            String org_logo = data.getStringExtra("vis_org_logo_path");
            String purpose = data.getStringExtra("visit_purpose");

            // Three outcomes: an existing logo file gives the "defined" tag; a null logo gives the
            // "custom" icon; a non-null but missing file leaves the icon as it was. In every case
            // the name and purpose below are still taken.
            if ((org_logo != null) && new File(org_logo).exists())
            {
                Picasso.get().load(new File(org_logo)).into(vis_org_img_view);
                vis_org_img_view.setTag("defined");

                vis_org_txt_new_layout.setVisibility(View.VISIBLE);
                vis_org_img_view.setVisibility(View.VISIBLE);
                vis_purpose_layout.setVisibility(View.VISIBLE);

                btn_select_org.setVisibility(View.GONE);
            }
            else if(org_logo == null)
            {
                Picasso.get().load(R.drawable.other_ic).into(vis_org_img_view);
                vis_org_img_view.setTag("custom");

                vis_org_txt_new_layout.setVisibility(View.VISIBLE);
                vis_org_img_view.setVisibility(View.VISIBLE);
                vis_purpose_layout.setVisibility(View.VISIBLE);

                btn_select_org.setVisibility(View.GONE);
            }

            this.vis_org_str = org_name;
            this.purpose.setText(purpose);

            // A new organisation can change which expected visitors match the chosen units, so the
            // lookup runs again and may switch VisConfig.
            if (this.sel_units!=null && this.sel_units.size()>0)
            {
                checkExpVisForSelResUnits(this.sel_units.keySet());
            }
        }

        if ((requestCode == SELECT_PARK_LOT) && resultCode == Activity.RESULT_OK)
        {
            // An empty id returned by the parking screen is still non-null and would be submitted.
            // Only remove_park_lot resets both values to null.
            vis_park_lot_name = data.getStringExtra("vis_park_lot_name");
            vis_park_lot_id = data.getStringExtra("vis_park_lot_id");
            sel_park_lot_name.setText(vis_park_lot_name);
            btn_select_park_lot.setVisibility(View.GONE);
            sel_park_lot_root_view.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Leaving deletes a captured photo file. When capImageLocation holds a prefilled
                // image name rather than a path, exists() is false and nothing is deleted.
                if (capImageLocation != null && new File(capImageLocation).exists()) new File(capImageLocation).delete();
                Intent i = new Intent(mContext, HomeScreen.class);
                i.putExtra("launch_visitors",true);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
                return true;

            default:
                return false;
        }
    }


    /**
     * Returns user entered OTP.
     *
     */
    public String getEnteredOTP()
    {
        // Trimmed so that stray spaces do not stop the code from matching.
        return enter_pin_view.getText().toString().trim();
    }


    /**
     * To check for mandatory field values.
     *
     */
    public Boolean checkMandatoryFieldValues()
    {
        // Short-circuit chain with one term per configured field. The visitor name is required
        // unless it is "don't ask", so "optional" with an empty name fails. Every other field is
        // required only when "mandatory", so an empty entry gate under "optional" still passes.
        return ((VisConfig.get("vis_name").equals("don't ask")) ? true : vis_name.getText().toString().trim().length() != 0) &&
                ((VisConfig.get("cont_num").equals("mandatory")) ? mob_num_txt.getText().toString().trim().length()!=0 : true) &&
                ((VisConfig.get("num_of_vis").equals("mandatory")) ? no_of_vis.getText().toString().trim().length()!=0 : true) &&
                ((VisConfig.get("veh_num").equals("mandatory")) ? vis_veh_num.getText().toString().trim().length()!=0 : true) &&
                ((VisConfig.get("vis_type").equals("mandatory")) ? vis_type_drop_down.getText().toString().length()!=0 : true) &&
                ((VisConfig.get("vis_org").equals("mandatory")) ? (vis_org_str!=null && vis_org_str.trim().length()!=0) : true) &&
                ((VisConfig.get("entry_gate").equals("mandatory")) ? entry_gate_no.getText().toString().trim().length()!=0 : true) &&
                ((VisConfig.get("exp_dur").equals("mandatory")) ? expec_dur.getText().toString().trim().length()!=0 : true) &&
                ((VisConfig.get("purpose").equals("mandatory")) ? purpose.getText().toString().trim().length() != 0 : true) &&
                ((VisConfig.get("body_temp").equals("mandatory")) ? vis_temp_txt.getText().toString().trim().length() != 0 : true) &&
                ((VisConfig.get("has_mask").equals("mandatory")) ? vis_has_mask_drop_down.getText().toString().trim().length() != 0 : true) &&
                ((VisConfig.get("has_gloves").equals("mandatory")) ? vis_has_gloves_drop_down.getText().toString().trim().length() != 0 : true) &&
                ((VisConfig.get("access_card").equals("mandatory")) ? vis_access_card_txt.getText().toString().trim().length() != 0 : true) &&
                ((VisConfig.get("oximeter_read").equals("mandatory")) ? vis_oximeter_read_txt.getText().toString().trim().length() != 0 : true);
    }


    /**
     * To validate the form values. Entry gate must be alpha numeric, veh num can have alpha numeric & dash & space,
     * mobile number is empty or has 10 digits
     *
     * @return true if values are correct else false
     */
    private boolean form_validation()
    {
        // Each text check applies only when the field is non-empty. The mobile number must be
        // empty or exactly 10 characters after trimming, so "98765" fails while "" passes.
        boolean entry_gate_valid = (entry_gate_no.getText().toString().trim().length()!=0) ? (new ACHelper().is_alpha_numeric(entry_gate_no.getText().toString().trim())) : true;
        boolean veh_no_valid = (vis_veh_num.getText().toString().trim().length()!=0) ? (new ACHelper().is_alpha_dash_space(vis_veh_num.getText().toString().trim())) : true;
        boolean mobile_no = (mob_num_txt.getText().toString().trim().length()==0 || mob_num_txt.getText().toString().trim().length()==10);

        return (entry_gate_valid && veh_no_valid && mobile_no);
    }

    // check for selected units
    private boolean checkSelectedUnits()
    {
        // Any one host of any kind is enough to satisfy this check.
        return ((sel_units.size() != 0) || (sel_staff.size() != 0) || (sel_others.size() != 0));
    }


    /**
     * Get expected visitors data by guid's from the DB.
     *
     * @param exp_vis_details : exp visitor guids
     * @return true
     */
    private boolean getExpVisitorsData(HashMap exp_vis_details)
    {
        // Iterates the map's values as guids and appends one ExpectedVisitor per cursor row.
        // pre_pop_exp_vis_data is not cleared here, so repeated calls accumulate rows. Nullable
        // name, phone and to_meet columns become "", and every cursor is closed.
        Iterator iterator = exp_vis_details.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry map_entry = (Map.Entry)iterator.next();
            String guid = (String)map_entry.getValue();

            Cursor exp_vis_cursor = ACVisitorDataSource.getInstanceDataSource(mContext).getExpectedVisitorByGuid(guid);

            if (exp_vis_cursor != null && exp_vis_cursor.getCount()>0)
            {
                exp_vis_cursor.moveToFirst();
                while (!exp_vis_cursor.isAfterLast())
                {
                    // populate the data
                    ExpectedVisitor evd = new ExpectedVisitor(
                            exp_vis_cursor.isNull(exp_vis_cursor.getColumnIndex("visitor_name"))?"":exp_vis_cursor.getString(exp_vis_cursor.getColumnIndex("visitor_name")),
                            exp_vis_cursor.isNull(exp_vis_cursor.getColumnIndex("visitor_phone"))?"":exp_vis_cursor.getString(exp_vis_cursor.getColumnIndex("visitor_phone")),
                            exp_vis_cursor.getString(exp_vis_cursor.getColumnIndex("ru_id")),
                            exp_vis_cursor.isNull(exp_vis_cursor.getColumnIndex("to_meet"))?"":exp_vis_cursor.getString(exp_vis_cursor.getColumnIndex("to_meet")),
                            exp_vis_cursor.getString(exp_vis_cursor.getColumnIndex("verification_code")),
                            exp_vis_cursor.getString(exp_vis_cursor.getColumnIndex("exp_guid")),
                            exp_vis_cursor.getString(exp_vis_cursor.getColumnIndex("veh_number")),
                            exp_vis_cursor.getString(exp_vis_cursor.getColumnIndex("vis_org_name")));

                    pre_pop_exp_vis_data.add(evd);
                    exp_vis_cursor.moveToNext();
                }

                exp_vis_cursor.close();
            }
            else if (exp_vis_cursor != null) exp_vis_cursor.close();
        }
        return true;
    }

    /**
     * Get visitors data from the local DB.
     *
     * @param mob_num : visitor entered mob number
     * @return true if visitor details are found
     */
    private boolean getVisitorsData(String mob_num)
    {
        // Returns true only when a local record with an image fills pre_pop_data. Otherwise it
        // starts GetVisitorData and returns false, and the form is filled later through
        // getVisDataFetchResult.
        Cursor cursor = ACVisitorDataSource.getInstanceDataSource(mContext).getVisitorsByVisitorPhone(mob_num);

        boolean no_img = false;
        if ((cursor != null && cursor.getCount()>0))
        {
            cursor.moveToFirst();
            // Checks only the first row. An image counts as missing when it is SQL null, a null
            // string, or the literal text "null".
            if (cursor.isNull(cursor.getColumnIndex("visitor_image")) || cursor.getString(cursor.getColumnIndex("visitor_image"))==null || cursor.getString(cursor.getColumnIndex("visitor_image")).equals("null"))
                no_img = true;
        }

        // If there is no local record or it has no image, get the latest visitor pass details.
        if (!(cursor != null && cursor.getCount()>0) || no_img)
        {
            // The cursor is closed before the server fetch starts, because this path returns
            // without reading it.
            if (cursor != null) cursor.close();

            // Get data of visitor pass for mob_num from the server
            GetVisitorData task = new GetVisitorData();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return false;
        }

        // Rewinds because the image check above already moved to the first row. Each later row
        // overwrites the same keys, so the last row wins.
        cursor.moveToFirst();

        // populate the data
        SharedPreferences settings = mContext.getSharedPreferences("Login", 0);
        String s3_pass_img_base_url = settings.getString("visitor_image_base_url", null);

        while (!cursor.isAfterLast())
        {
            pre_pop_data.put("vis_name", cursor.isNull(cursor.getColumnIndex("visitor_name"))?"":cursor.getString(cursor.getColumnIndex("visitor_name")));
            pre_pop_data.put("vis_veh", cursor.isNull(cursor.getColumnIndex("vehicle_number"))?"":cursor.getString(cursor.getColumnIndex("vehicle_number")));
            pre_pop_data.put("vis_org", cursor.isNull(cursor.getColumnIndex("organization"))?"":cursor.getString(cursor.getColumnIndex("organization")));
            pre_pop_data.put("entry_gate", cursor.isNull(cursor.getColumnIndex("entry_gate"))?"":cursor.getString(cursor.getColumnIndex("entry_gate")));
            pre_pop_data.put("purpose", cursor.isNull(cursor.getColumnIndex("purpose"))?"":cursor.getString(cursor.getColumnIndex("purpose")));
            pre_pop_data.put("vis_img", (!cursor.isNull(cursor.getColumnIndex("visitor_image"))) && (cursor.getString(cursor.getColumnIndex("visitor_image")) != null) && !(cursor.getString(cursor.getColumnIndex("visitor_image")).equals("null")) ? cursor.getString(cursor.getColumnIndex("visitor_image")) : "");
            // Uses the record's own base URL when set, otherwise the community base from
            // preferences.
            pre_pop_data.put("vis_img_base_url", (!cursor.isNull(cursor.getColumnIndex("vis_img_base_url"))) && !(cursor.getString(cursor.getColumnIndex("vis_img_base_url")).equals("null")) ? cursor.getString(cursor.getColumnIndex("vis_img_base_url")) : s3_pass_img_base_url);

            // A full URL is built only for image names containing "___", as base plus name. Any
            // other name leaves vis_img_url empty, which stops populateVisitorData from loading a
            // photo.
            if (!pre_pop_data.get("vis_img").equals("") && pre_pop_data.get("vis_img").contains("___"))
            {
                pre_pop_data.put("vis_img_url", pre_pop_data.get("vis_img_base_url") + pre_pop_data.get("vis_img"));
            }
            else pre_pop_data.put("vis_img_url", "");

            cursor.moveToNext();
        }
        cursor.close();

        return true;
    }


    /**
     * Populate selected units/persons/staff
     *
     */
    private void populateSelectedHosts()
    {
        // The host list is rebuilt from scratch on each call. The layout is made visible when
        // there is at least one host but is never hidden here.
        temp_sel_items.clear();

        temp_sel_items.putAll(sel_units);
        temp_sel_items.putAll(sel_staff);
        temp_sel_items.putAll(sel_others);

        if (temp_sel_items.size() > 0) sel_units_layout.setVisibility(View.VISIBLE);

        sel_units_layout.removeAllViewsInLayout();
        Set set = temp_sel_items.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext())
        {
            final Map.Entry me = (Map.Entry) iterator.next();
            System.out.println(me.getKey() + " " + me.getValue());
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup container = null;
            // Inflated with no parent and attach=false, then added to the flow layout explicitly
            // at the end of each pass.
            View view = inflater.inflate(R.layout.unit_display, container, false);

            final RelativeLayout unit_root_view = (RelativeLayout)view.findViewById(R.id.unit_root_view);
            final TextView unit_txt = (TextView)view.findViewById(R.id.unit_name);
            ImageView remove_unit = (ImageView) view.findViewById(R.id.remove_unit);

            String sel_units_value = (String)me.getValue();

            // For "A-101@resident", index 0 gives the label "A-101" and index 1 gives the kind. A
            // value without "@" has no index 1.
            String[] valueArray = sel_units_value.split("@");

            String unit_type = valueArray[0];
            final String vis_whom = valueArray[1];

            // Obtain the last val
            int pos = ((String)me.getValue()).lastIndexOf("@");
            // The text after the last "@" is checked for "others" as well as the second segment.
            // For such hosts the key itself is shown instead of the label.
            String sel_unit_str = ((String)me.getValue()).substring(pos + 1, ((String)me.getValue()).length());

            if (vis_whom.equals("others") || (sel_unit_str!=null && sel_unit_str.equals("others")))
            {
                unit_txt.setText((String)me.getKey());
            }
            else
            {
                unit_txt.setText(unit_type);
            }
            final String unit_id = (String)me.getKey();

            // The row's id and kind are captured as finals so its own removal dialog knows which
            // map to update.
            remove_unit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title_label))
                            .setMessage(getResources().getString(R.string.remove_unit_person_msg))
                            .setPositiveButton(R.string.ok_cap_label, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    //Positive Click
                                    dialog.cancel();

                                    // Confirming hides the row and removes the id from its kind's
                                    // map and from temp_sel_items. The expected-visitor lookup is
                                    // not re-run.
                                    unit_root_view.setVisibility(View.GONE);

                                    if (vis_whom.equals("resident"))
                                    {
                                        sel_units.remove(unit_id);
                                        temp_sel_items.remove(unit_id);
                                    }
                                    else if (vis_whom.equals("staff"))
                                    {
                                        sel_staff.remove(unit_id);
                                        temp_sel_items.remove(unit_id);
                                    }
                                    else if (vis_whom.equals("others"))
                                    {
                                        sel_others.remove(unit_id);
                                        temp_sel_items.remove(unit_id);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Negative Click
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.btn_primary_color));
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(new Float(18));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.btn_primary_color));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(new Float(18));
                }
            });
            sel_units_layout.addView(view);
        }
    }


    /**
     * Get the message alert dialog.
     *
     * @param title
     * @param msg
     */
    public void showMsgAlertDialog(String title, String msg)
    {
        // Single-button dialog with the OK button styled like the other dialogs in this screen.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok_cap_label, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        //Positive Click
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.btn_primary_color));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(new Float(18));
    }


    /**
     * To check that if the vistor image is mandatory then is it selected or not
     *
     */
    public boolean validateVisitorPhoto()
    {
        // The photo is required only when vis_img is "mandatory". A prefilled image counts,
        // because populateVisitorData's success callback sets capImageLocation.
        return (!VisConfig.get("vis_img").equals("mandatory") || (capImageLocation != null));
    }


    /**
     * Get Resident unit name from the id
     *
     */
    public String getResUnitsStr(Set res_units, String seperator)
    {
        // Sorts the ids, maps each to its unit name, and joins them with the separator. Results
        // over 100 characters are cut to the first 99, so 120 characters become 99.
        TreeSet sorted_res_units = new TreeSet();
        sorted_res_units.addAll(res_units);

        String res_unit_name = new String();
        Iterator<String> it = sorted_res_units.iterator();
        while (it.hasNext()) // iterates over a TreeSet of Strings
        {
            String res_id = it.next();

            if (res_unit_name.length()>0) res_unit_name += seperator;
            res_unit_name += ACUnitsDataSource.getInstanceDataSource(getApplicationContext()).getUnitNameById(res_id, true);
        }

        if (res_unit_name.length() > 100) res_unit_name = res_unit_name.substring(0,99);

        return res_unit_name;
    }

    /**
     * super is not called. Back always starts HomeScreen with CLEAR_TOP and the "launch_visitors"
     * flag, after deleting any captured photo file.
     */
    @Override
    public void onBackPressed()
    {
        if (capImageLocation != null && new File(capImageLocation).exists()) new File(capImageLocation).delete();

        Intent i = new Intent(mContext, HomeScreen.class);
        i.putExtra("launch_visitors", true);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(i);
    }


    // Called when fetching the visitor data from the server completes
    @Override
    public void getVisDataFetchResult(Bundle args, boolean visDataAvailable)
    {
        // Called by GetVisitorData's onPostExecute on the main thread with null args. Nothing is
        // filled when the server had no record.
        if (visDataAvailable)
        {
            // populate view
            populateVisitorData();
        }
    }


    /**
     * Copies pre_pop_data into the form, skipping fields configured "don't ask" and empty values.
     * It is reached only after getVisitorsData or parseResponse has filled pre_pop_data, and both
     * write the keys read here.
     */
    public void populateVisitorData()
    {
        if (!VisConfig.get("vis_name").equals("don't ask") && (pre_pop_data.get("vis_name").length() != 0))
            vis_name.setText(pre_pop_data.get("vis_name"));

        if (!VisConfig.get("veh_num").equals("don't ask") && (pre_pop_data.get("vis_veh").length() != 0))
            vis_veh_num.setText(pre_pop_data.get("vis_veh"));

        if (!VisConfig.get("vis_org").equals("don't ask") && (pre_pop_data.get("vis_org").length() != 0))
        {
            String vis_org = pre_pop_data.get("vis_org");

            String org_logo_path = ACVisitorDataSource.getInstanceDataSource(mContext).getVisitorOrgLogoByName(vis_org);

            // An organisation without a logo path keeps the "custom" icon, and its row is shown in
            // place of the select button.
            if (org_logo_path != null)
            {
                String[] filenameArray = null;

                if (org_logo_path.contains("/"))
                    filenameArray = org_logo_path.split("/",0);

                if ((filenameArray != null) && (filenameArray.length != 0))
                {
                    String logo_name = filenameArray[filenameArray.length - 1];
                    String logo_path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card)).getPath() + File.separator + logo_name;
                    File logo_file = new File(logo_path);

                    if (logo_file.exists())
                    {
                        Picasso.get().load(logo_file).into(vis_org_img_view);
                        vis_org_img_view.setTag("defined");

                        this.vis_org_str = vis_org;

                        vis_org_txt_new_layout.setVisibility(View.VISIBLE);
                        vis_org_img_view.setVisibility(View.VISIBLE);
                        vis_purpose_layout.setVisibility(View.VISIBLE);

                        btn_select_org.setVisibility(View.GONE);
                    }
                    else
                    {
                        this.vis_org_str = vis_org;

                        Picasso.get().load(R.drawable.other_ic).into(vis_org_img_view);
                        vis_org_img_view.setTag("custom");

                        vis_org_txt_new_layout.setVisibility(View.VISIBLE);
                        vis_org_img_view.setVisibility(View.VISIBLE);
                        vis_purpose_layout.setVisibility(View.VISIBLE);

                        btn_select_org.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                this.vis_org_str = vis_org;

                Picasso.get().load(R.drawable.other_ic).into(vis_org_img_view);
                vis_org_img_view.setTag("custom");

                vis_org_txt_new_layout.setVisibility(View.VISIBLE);
                vis_org_img_view.setVisibility(View.VISIBLE);

                btn_select_org.setVisibility(View.GONE);
            }

            // Purpose is filled only inside the organisation branch. A stored purpose wins;
            // otherwise the purpose stored for the organisation is used.
            if (!VisConfig.get("purpose").equals("don't ask") && (pre_pop_data.get("purpose").length() != 0))
            {
                purpose.setText(pre_pop_data.get("purpose"));
            }
            else if (!VisConfig.get("purpose").equals("don't ask") && pre_pop_data.get("purpose").length() == 0)
            {
                // Get purpose by visitor org
                if (vis_org_str != null && vis_org_str.trim().length() != 0)
                {
                    String purpose = ACVisitorDataSource.getInstanceDataSource(mContext).getVisitorPurposeByLogoName(this.vis_org_str);
                    this.purpose.setText(purpose);
                }
            }
        }

        if (!VisConfig.get("entry_gate").equals("don't ask") && (pre_pop_data.get("entry_gate").length() != 0))
            entry_gate_no.setText(pre_pop_data.get("entry_gate"));

        // The photo loads from its URL. Only on success does capImageLocation become the image
        // name and the base switch to the record's, so a failed load leaves the camera button and
        // no photo.
        if (!VisConfig.get("vis_img").equals("don't ask") && (pre_pop_data.get("vis_img_url").length() != 0))
        {
            Callback callback = new Callback()
            {
                @Override
                public void onSuccess()
                {
                    btn_camera.setVisibility(View.GONE);
                    captured_img_layout.setVisibility(View.VISIBLE);
                    capImageLocation = pre_pop_data.get("vis_img");
                    vis_pass_img_base_url = pre_pop_data.get("vis_img_base_url");
                }

                @Override
                public void onError(Exception e)
                {
                    btn_camera.setVisibility(View.VISIBLE);
                    captured_img_layout.setVisibility(View.GONE);
                }
            };

            Picasso.get()
                    .load(pre_pop_data.get("vis_img_url"))
                    .into(vis_image_view, callback);
        }
    }


    // Launch Camera activity returns filePath in response
    private void openCameraIntent()
    {
        // ACCamera returns the saved file path as the "capturePath" extra to onActivityResult
        // under CAPTURE_PHOTO.
        Intent callITCamIntent = new Intent(this, ACCamera.class);
        startActivityForResult(callITCamIntent, CAPTURE_PHOTO);
    }


    // Request for the permission
    private void requestPermission(String permission, Integer code)
    {
        // Both branches make the same request. The first-time branch also clears the helper's
        // first-ask flag for this permission.
        if (ACHelper.isFirstTimeAskingPermission(this, permission))
        {
            ACHelper.firstTimeAskingPermission(this, permission, false);
            ActivityCompat.requestPermissions(this, new String[]{permission}, code);
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{permission}, code);
        }
    }


    /**
     * Camera granted leads to a storage check, which either opens the camera or requests storage.
     * A denial where the rationale is not to be shown offers a dialog linking to this app's system
     * settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case PERMISSION_CODE_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, check for the R/W permission permission
                    if (ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, NewVisitor.this))
                    {
                        // permission is allowed
                        openCameraIntent();
                    }
                    else
                    {
                        // permission is not allowed
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_CODE_WRITE_EXTERNAL_STORAGE);
                    }
                }
                else
                {
                    // permission denied
                    // Check if the Never Ask Again is ticked ?
                    if (! ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))// Never Ask Again is cliked
                    {
                        // compile and show settings alert dialog
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setCancelable(true);
                        alertDialog.setTitle(getString(R.string.permission_neccessary_label));
                        alertDialog.setMessage(getString(R.string.never_ask_again_msg_camera_permission));

                        alertDialog.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener()
                        {
                            // nothing to be done here..
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });

                        alertDialog.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        alertDialog.create().show();
                    }
                }
                break;

            case PERMISSION_CODE_WRITE_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    openCameraIntent();
                }
                else
                {
                    // permission denied
                    // Check if the Never Ask Again is ticked ?
                    if (! ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))// Never Ask Again is cliked
                    {
                        // compile and show settings alert dialog
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setCancelable(true);
                        alertDialog.setTitle(getString(R.string.permission_neccessary_label));
                        alertDialog.setMessage(getString(R.string.never_ask_again_msg_read_permission));

                        alertDialog.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener()
                        {
                            // nothing to be done here..
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });

                        alertDialog.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        alertDialog.create().show();
                    }
                }
                break;
        }
    }


    // Check for the expected visitors for the selected units
    private void checkExpVisForSelResUnits(Set<String> selResUnits)
    {
        // Recomputes expected visitors for the chosen units, today's date, the organisation and
        // the vehicle, and may switch VisConfig and visitor_type. Any exception is logged and
        // swallowed, leaving whatever state was already changed.
        try
        {
            SimpleDateFormat ust_date_sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Only the local date, formatted yyyy-MM-dd, is passed, so matches are limited to that
            // calendar day.
            String curr_date = ust_date_sdf.format(new Date());

            ACVisitorDataSource DbInstance = ACVisitorDataSource.getInstanceDataSource(mContext);
            HashMap<String, String> exp_vis_details = DbInstance.checkExpVisByResUnits(curr_date, (vis_org_str != null && vis_org_str.trim().length() != 0) ? vis_org_str : "", vis_veh_num.getText().toString().length() != 0 ? vis_veh_num.getText().toString() : "", new ACHelper().convertListToStr(new ArrayList<>(selResUnits)));

            if (exp_vis_details != null && exp_vis_details.size() > 0)
            {
                // The found map replaces the old contents in place. The reference is created only
                // if none exists, since exp_vis_details is later handed to the pass flow.
                is_expected_visitor = true;
                if (this.exp_vis_details == null)
                {
                    this.exp_vis_details = new HashMap<>();
                }
                else
                {
                    this.exp_vis_details.clear();
                }

                this.exp_vis_details.putAll(exp_vis_details);
                Log.i(getLocalClassName(), "Expected visitors found. Count:" + this.exp_vis_details.size());
            }
            else
            {
                // When nothing is found, is_expected_visitor is reset only if a map already
                // existed.
                if (this.exp_vis_details != null)
                {
                    this.exp_vis_details.clear();
                    is_expected_visitor = false;
                }

                Log.i(getLocalClassName(), "No Expected visitors found for selected units");
            }

            String exp_vis_type = null;

            // The expected type is adopted only for exactly one unit with exactly one match. With
            // two units and one match the type stays null, and the next branch falls back to
            // "visitor" because 2 > 1.
            if (sel_units.size() == 1 && (this.exp_vis_details != null && this.exp_vis_details.size() == 1))
                exp_vis_type = DbInstance.getExpVisTypeByGuid((new ArrayList<String>(this.exp_vis_details.values())).get(0));

            if (exp_vis_type != null)
            {
                SharedPreferences prefs = getSharedPreferences("Login", 0);
                String comm_id = prefs.getString("comm_id", null);
                // Reloads the configuration for the expected visitor's type and re-applies it to
                // the form before recording the new visitor_type.
                VisConfig = dbHelper.getVisitorsConfig(prefs.getString("comm_id", null), exp_vis_type);

                // Load the view as per the visitor configuration
                loadViewFromConfig();

                // Only if exp visitors are there and same type update the visitor type
                visitor_type = exp_vis_type;
            }
            else if (sel_units.size()>(this.exp_vis_details == null ? 0 : this.exp_vis_details.size()))
            {
                SharedPreferences prefs = getSharedPreferences("Login", 0);
                String comm_id = prefs.getString("comm_id", null);
                // Fallback when more units are chosen than expected visitors were found. With two
                // units and two matches neither branch runs and VisConfig stays as it was.
                VisConfig = dbHelper.getVisitorsConfig(prefs.getString("comm_id", null), "visitor");

                // Load the view as per the visitor configuration
                loadViewFromConfig();

                // Not all selected units have expected visitors, fall back to the default visitor type
                visitor_type = "visitor";
            }
        }
        catch (Exception e)
        {
            Log.i(getLocalClassName(), "Failed to get Expected visitors for selected units");
            e.printStackTrace();
        }
    }


    /**
     * This method will load the view as per the visitor type's configuration.
     *
     */
    private void loadViewFromConfig()
    {
        // The first block sets required markers with null-safe lookups. The second block sets
        // visibility and calls equals on values directly, except for oximeter_read.
        if ((VisConfig.get("vis_name") != null) && VisConfig.get("vis_name").equals("mandatory")) markReqField(R.id.vis_name_layout, R.string.visitor_name_label, 3); else unMarkReqField(R.id.vis_name_layout, R.string.visitor_name_label, 3);
        if ((VisConfig.get("cont_num") != null) && VisConfig.get("cont_num").equals("mandatory")) markReqField(R.id.mod_num_layout, R.string.visitor_mobile_num_hint, 3); else unMarkReqField(R.id.mod_num_layout, R.string.visitor_mobile_num_hint, 3);
        if ((VisConfig.get("veh_num") != null) && VisConfig.get("veh_num").equals("mandatory")) markReqField(R.id.veh_num_layout, R.string.visitors_vehicle_no_label, 3); else unMarkReqField(R.id.veh_num_layout, R.string.visitors_vehicle_no_label, 3);
        if ((VisConfig.get("vis_type") != null) && VisConfig.get("vis_type").equals("mandatory")) markReqField(R.id.vis_type_drop_down, R.string.visit_type_label, 2); else unMarkReqField(R.id.vis_type_drop_down, R.string.visit_type_label, 2);
        if ((VisConfig.get("vis_org") != null) && VisConfig.get("vis_org").equals("mandatory")) markReqField(R.id.vis_org_label, R.string.visitors_org_label, 0); else unMarkReqField(R.id.vis_org_label, R.string.visitors_org_label, 0);
        if ((VisConfig.get("entry_gate") != null) && VisConfig.get("entry_gate").equals("mandatory")) markReqField(R.id.entry_gate_layout, R.string.entry_gate_label, 3); else unMarkReqField(R.id.entry_gate_layout, R.string.entry_gate_label, 3);
        if ((VisConfig.get("exp_dur") != null) && VisConfig.get("exp_dur").equals("mandatory"))
        {
            markReqField(R.id.vis_exp_dur_layout, R.string.expected_dur_label, 3);
            // A mandatory duration gets a default text only when the field is empty. A "don't ask"
            // duration is cleared so that no stale value is submitted.
            if (expec_dur != null && expec_dur.getText().toString().length() == 0) expec_dur.setText(getString(R.string.default_exp_duration_label));
        }
        else
        {
            unMarkReqField(R.id.vis_exp_dur_layout, R.string.expected_dur_label, 3);
            if ((VisConfig.get("exp_dur") != null) && VisConfig.get("exp_dur").equals("don't ask")) expec_dur.setText("");
        }

        if ((VisConfig.get("purpose") != null) && VisConfig.get("purpose").equals("mandatory")) markReqField(R.id.vis_purpose_layout, R.string.purpose_label, 3); else unMarkReqField(R.id.vis_purpose_layout, R.string.purpose_label, 3);

        if ((VisConfig.get("body_temp") != null) && VisConfig.get("body_temp").equals("mandatory")) markReqField(R.id.vis_temp_layout, R.string.vis_body_temp_label, 3); else unMarkReqField(R.id.vis_temp_layout, R.string.vis_body_temp_label, 3);
        if ((VisConfig.get("has_mask") != null) && VisConfig.get("has_mask").equals("mandatory")) markReqField(R.id.vis_has_mask, R.string.mask_label, 2); else unMarkReqField(R.id.vis_has_mask, R.string.mask_label, 2);
        if ((VisConfig.get("has_gloves") != null) && VisConfig.get("has_gloves").equals("mandatory")) markReqField(R.id.vis_has_gloves, R.string.gloves_label, 2); else unMarkReqField(R.id.vis_has_gloves, R.string.gloves_label, 2);
        if ((VisConfig.get("access_card") != null) && VisConfig.get("access_card").equals("mandatory")) markReqField(R.id.access_card_num_layout, R.string.access_card_label, 3); else unMarkReqField(R.id.access_card_num_layout, R.string.access_card_label, 3);
        if ((VisConfig.get("oximeter_read") != null) && VisConfig.get("oximeter_read").equals("mandatory")) markReqField(R.id.vis_oximeter_reading_layout, R.string.oximeter_reading, 3); else unMarkReqField(R.id.vis_oximeter_reading_layout, R.string.oximeter_reading, 3);

        // The host label is always marked required, matching the checkSelectedUnits rule on
        // submit.
        markReqField(R.id.select_unit_label, R.string.select_units_person_host_vis_label, 0);

        // Vis name
        if (VisConfig.get("vis_name").equals("don't ask"))
        {
            findViewById(R.id.vis_name_layout).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.vis_name_layout).setVisibility(View.VISIBLE);
        }

        // Number of visitors
        if (VisConfig.get("num_of_vis").equals("don't ask"))
        {
            findViewById(R.id.num_of_vis_layout).setVisibility(View.GONE);
            findViewById(R.id.visitors_no_view).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.num_of_vis_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.visitors_no_view).setVisibility(View.VISIBLE);
        }

        //vehicle number
        if (VisConfig.get("veh_num").equals("don't ask"))
        {
            findViewById(R.id.veh_num_layout).setVisibility(View.GONE);
            findViewById(R.id.veh_num_txt).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.veh_num_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.veh_num_txt).setVisibility(View.VISIBLE);
        }

        // Vis type
        if (VisConfig.get("vis_type").equals("don't ask"))
        {
            findViewById(R.id.vis_type_drop_down).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.vis_type_drop_down).setVisibility(View.VISIBLE);
        }

        // Vis Org
        if (VisConfig.get("vis_org").equals("don't ask"))
        {
            // Three states: "don't ask" hides both views; no organisation yet shows the select
            // button; a chosen organisation shows its row.
            findViewById(R.id.btn_select_org).setVisibility(View.GONE);
            findViewById(R.id.vis_org_txt_new_layout).setVisibility(View.GONE);
        }
        else if (vis_org_str == null)
        {
            findViewById(R.id.btn_select_org).setVisibility(View.VISIBLE);
            findViewById(R.id.vis_org_txt_new_layout).setVisibility(View.GONE);
        }
        else
        {
           findViewById(R.id.btn_select_org).setVisibility(View.GONE);
           findViewById(R.id.vis_org_txt_new_layout).setVisibility(View.VISIBLE);
        }

        // Entry gate
        if (VisConfig.get("entry_gate").equals("don't ask"))
        {
            findViewById(R.id.entry_gate_layout).setVisibility(View.GONE);
            findViewById(R.id.entry_gate_txt).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.entry_gate_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.entry_gate_txt).setVisibility(View.VISIBLE);
        }

        // Expected Duration
        if (VisConfig.get("exp_dur").equals("don't ask"))
        {
            findViewById(R.id.vis_exp_dur_layout).setVisibility(View.GONE);
            findViewById(R.id.vis_exp_dur_drop_down).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.vis_exp_dur_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.vis_exp_dur_drop_down).setVisibility(View.VISIBLE);
        }

        // Purpose
        if (VisConfig.get("purpose").equals("don't ask"))
        {
            findViewById(R.id.vis_purpose_layout).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.vis_purpose_layout).setVisibility(View.VISIBLE);
        }

        // Image Button
        if (VisConfig.get("vis_img").equals("don't ask"))
        {
            findViewById(R.id.btn_camera).setVisibility(View.GONE);
            findViewById(R.id.photo_row).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            findViewById(R.id.photo_row).setVisibility(View.VISIBLE);
        }

        // Mob No
        if (VisConfig.get("cont_num").equals("don't ask"))
        {
            findViewById(R.id.mod_num_layout).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.mod_num_layout).setVisibility(View.VISIBLE);
        }

        // "don't ask" hides the parking section. "optional" shows it only when a network
        // connection is present. "mandatory", or "optional" while offline, leaves its visibility
        // unchanged.
        if (VisConfig.get("parking_lot_enabled").equals("don't ask"))
        {
            findViewById(R.id.vis_park_lot_layout).setVisibility(View.GONE);
        }
        if (VisConfig.get("parking_lot_enabled").equals("optional") && new CheckConnection().isConnected(mContext))
        {
            findViewById(R.id.vis_park_lot_layout).setVisibility(View.VISIBLE);
        }

        // Body temp, Mask, Gloves, RFID Card no, Oximeter reading
        if (VisConfig.get("body_temp").equals("don't ask"))
        {
            findViewById(R.id.vis_temp_layout).setVisibility(View.GONE);
            findViewById(R.id.vis_temp_unit_drop_down).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.vis_temp_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.vis_temp_unit_drop_down).setVisibility(View.VISIBLE);
        }

        if (VisConfig.get("has_mask").equals("don't ask"))
        {
            findViewById(R.id.vis_has_mask).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.vis_has_mask).setVisibility(View.VISIBLE);
        }

        if (VisConfig.get("has_gloves").equals("don't ask"))
        {
            findViewById(R.id.vis_has_gloves).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.vis_has_gloves).setVisibility(View.VISIBLE);
        }

        if (VisConfig.get("access_card").equals("don't ask"))
        {
            findViewById(R.id.access_card_num_layout).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.access_card_num_layout).setVisibility(View.VISIBLE);
        }

        // A missing oximeter_read key falls to the visible branch instead of failing.
        if (VisConfig.get("oximeter_read") != null && VisConfig.get("oximeter_read").equals("don't ask"))
        {
            findViewById(R.id.vis_oximeter_reading_layout).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.vis_oximeter_reading_layout).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Prepare visitor data and initiate visitor pass flow.
     *
     */
    public void prepareVisitorData()
    {
        // One local timestamp, formatted yyyy-MM-dd HH:mm:ss, fills every date field of the pass,
        // so visit, in, issued, created and updated times are identical.
        SimpleDateFormat ust_date_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String curr_date = ust_date_sdf.format(new Date());

        SharedPreferences pref = getSharedPreferences("Login", 0);
        int code_status = pref.getInt("code_status",0);
        verif_code = pref.getString("verif_code","");
        is_mob_num_verified = pref.getInt("is_mob_num_verified", 0);
        String uid = pref.getString("uid", "");
        String comm_id = pref.getString("comm_id", "");

        // Verification state is re-read from preferences so that a check or a broadcast after
        // onCreate is reflected.
        guid = UUID.randomUUID().toString();

        final Bundle vis_data = new Bundle();
        vis_data.putString("visitor_name", vis_name.getText().toString().trim());
        vis_data.putString("number_of_visitors",no_of_vis.getText().toString().trim());
        // The number from the launching screen is preferred over the editable box whenever it is
        // non-empty.
        vis_data.putString("visitor_phone", !entered_mob_num.equals("") ? entered_mob_num : mob_num_txt.getText().toString().trim());
        vis_data.putString("vehicle_number",vis_veh_num.getText().toString().trim().length()!=0 ? vis_veh_num.getText().toString().trim() : "");
        vis_data.putString("org_description", vis_org_str != null && vis_org_str.trim().length() != 0 ? vis_org_str : "");
        vis_data.putString("visit_date_time", curr_date);
        vis_data.putString("in_date_time", curr_date);
        vis_data.putString("entry_gate", entry_gate_no.getText().toString().trim());

        vis_data.putString("expected_duration", expec_dur.getText().toString().trim().length()!=0 ? expec_dur.getText().toString().trim() : "");
        vis_data.putString("duration_unit", vis_exp_dur_units_drop_down.getText().toString());
        vis_data.putString("purpose", purpose.getText().toString().trim());

        vis_data.putString("visit_type", vis_type_drop_down.getText().toString());
        vis_data.putString("entry_gate", entry_gate_no.getText().toString().trim());

        vis_data.putString("body_temp", vis_temp_txt.getText().toString().trim());
        // The unit spinner's degree-Celsius text maps to "C". Any other text, including an empty
        // one, maps to "F".
        vis_data.putString("temp_unit", vis_temp_unit_drop_down.getText().toString().trim().equals("\u00B0C") ? "C" : "F");
        vis_data.putString("has_mask", vis_has_mask_drop_down.getText().toString().trim());
        vis_data.putString("has_gloves", vis_has_gloves_drop_down.getText().toString().trim());
        vis_data.putString("approved_by", "");
        vis_data.putString("access_card", vis_access_card_txt.getText().toString().trim());
        vis_data.putString("oximeter_read", vis_oximeter_read_txt.getText().toString().trim());

        vis_data.putString("pass_issued_date", curr_date);
        vis_data.putString("created_by", uid);
        vis_data.putString("created_on", curr_date);
        vis_data.putString("last_updated_by", uid);
        vis_data.putString("last_updated_on", curr_date);
        vis_data.putString("comm_id", comm_id);
        vis_data.putString("exp_guid", exp_vis_guid);
        vis_data.putBoolean("is_exp_visitor", is_expected_visitor);
        vis_data.putString("sync_status","yes");
        vis_data.putString("guid", guid);

        // Hosts to meet
        JSONArray array = new JSONArray(sel_units.keySet());

        // Resident units win: all unit ids go into a JSON array such as ["u1","u2"], in HashMap
        // key order. Otherwise only the first staff entry is sent, or else the first "others"
        // entry, with staff_name taken from the label before "@".
        if (array.length() != 0)
        {
            vis_data.putString("ru_id", array.toString());
            vis_data.putString("staff_id", "");
            vis_data.putString("to_meet", getResUnitsStr(sel_units.keySet(), ","));
        }
        else if (sel_staff.size() != 0)
        {
            Map.Entry entry = sel_staff.entrySet().iterator().next();
            vis_data.putString("staff_id", (String)entry.getKey());
            vis_data.putString("staff_name", ((String)entry.getValue()).split("@")[0]);
            vis_data.putString("to_meet", ((String)entry.getValue()).split("@")[0]);
            vis_data.putString("ru_id","");
        }
        else if (sel_others.size() != 0)
        {
            Map.Entry entry = sel_others.entrySet().iterator().next();
            vis_data.putString("others_to_meet", (String)entry.getKey());
            vis_data.putString("to_meet", (String)entry.getKey());
            vis_data.putString("staff_id", "");
            vis_data.putString("ru_id","");
        }

        // The code is attached only when code_status is 1.
        if (code_status == 1)
        {
            vis_data.putString("verification_code", verif_code);
        }

        // Gives "verified" when the flag is 1, "failed" when a number was entered and code_status
        // is 0, and "skipped" otherwise. For example, an entered number with code_status 1 and no
        // verification gives "skipped".
        vis_data.putString("verification_status", is_mob_num_verified == 1 ? "verified" : (((entered_mob_num.trim().length() != 0) && (code_status == 0)) ? "failed" : "skipped"));
        // Visitor pass image filepath
        vis_data.putString("capImageLocation", capImageLocation);
        // Current visitor pass image base URL
        vis_data.putString("vis_pass_img_base_url", vis_pass_img_base_url);
        vis_data.putBoolean("is_expected_visitor", is_expected_visitor);

        // Parking fields are added only when a lot id is set. They are absent rather than empty
        // when none was chosen.
        if (vis_park_lot_id != null)
        {
            vis_data.putString("visitor_parking_lot_id", vis_park_lot_id);
            vis_data.putString("visitor_parking_lot_name", vis_park_lot_name);
        }

        vis_data.putString("visitor_type",visitor_type);

        // The Handler is created on the main thread, so the flow starts on a later message. The
        // analytics call at the end of this method therefore runs before the flow begins.
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                InitiateVisitorPassFlowComp vpfc = new InitiateVisitorPassFlowComp(mContext, exp_vis_details, vis_data);
                vpfc.start();
            }
        });

        // Log with firebase analytics
        SaveFirebaseAnalytics.setUserAction("SaveVisiter", "VisiterBtn", mContext);
    }


    /**
     * Handles the verification-code broadcast by re-reading code_status: 0 hides the OTP entry and
     * any other value shows it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SharedPreferences prefs = getSharedPreferences("Login", 0);
            int code_status = prefs.getInt("code_status", 0);

            if (code_status==0)
            {
                enter_otp_root.setVisibility(View.GONE);
            }
            else
            {
                enter_otp_root.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Fetches the most recent visitor pass for entered_mob_num off the main thread, fills
     * pre_pop_data, and reports through the activity's callback. The varargs are ignored, and it
     * is started with no arguments.
     */
    public class GetVisitorData extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Written on the background thread and read in onPostExecute. It stays false unless
         * parseResponse sees at least one pass.
         */
        boolean is_vis_data_available = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The progress dialog is held in the activity field so onStop can dismiss it. It is
            // not shown if the activity is already finishing.
            prg_dialog = new ProgressDialog(mContext);
            prg_dialog.setTitle("");
            prg_dialog.setMessage(mContext.getString(R.string.retrieving_visitor_msg));

            if (!isFinishing()) prg_dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args)
        {
            try
            {
                ServerConnection con = new ServerConnection("m_get_recent_visitor_pass_by_mobile_number_url");
                con.setIs_service_call(true);
                con.addParams("mobile_number", entered_mob_num);
                // Requests a single pass (limit 1) for the number.
                con.addParams("limit",1);

                response = con.getResponse(NewVisitor.this);
                String response_str = response.getAppData();

                if (response.getStatusCode() == 200)
                {
                    parseResponse(response_str);
                }
                else if(response.getStatusCode() == 401)
                {
                    // A 401 is retried once on the same connection. A second failure leaves no
                    // data.
                    response = con.getResponse(NewVisitor.this);
                    response_str = response.getAppData();
                    if (response.getStatusCode() == 200)
                    {
                        parseResponse(response_str);
                    }
                }
                else if(response.getStatusCode() == 404)
                {
                    // A 404, or any other status, means no record. Exceptions below also end as
                    // false, so the callback always runs.
                    is_vis_data_available = false;
                }
            }
            catch (NoNetworkConnException | ServerSystemException | JSONException e)
            {
                Log.d(getLocalClassName(), e.getMessage(), e);
                is_vis_data_available = false;
            }
            catch (Exception e)
            {
                Log.d(getLocalClassName(), e.getMessage(), e);
                is_vis_data_available = false;
            }
            return is_vis_data_available;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            // The callback runs before the dialog is dismissed. The dialog is dismissed only when
            // the activity is not finishing.
            VisDataFetchCallBackInterface cb = (VisDataFetchCallBackInterface)mContext;
            cb.getVisDataFetchResult(null, is_vis_data_available);

            if(prg_dialog != null && prg_dialog.isShowing() && !isFinishing())
                prg_dialog.dismiss();
        }


        public void parseResponse(String str) throws JSONException
        {
            // Each pass object overwrites the same keys, so the last one wins. "-" stands for an
            // empty value in the text fields, while the base URL is copied as given and the full
            // image URL is taken from the server directly.
            JSONObject jObjMain = new JSONObject(str);
            JSONArray visitor_pass_array = jObjMain.getJSONArray("visitor_pass");

            for(int i = 0; i < visitor_pass_array.length(); i++)
            {
                JSONObject visitor_pass_obj = visitor_pass_array.getJSONObject(i);

                pre_pop_data.put("vis_name", visitor_pass_obj.getString("visitor_name").equals("-") ? "" : visitor_pass_obj.getString("visitor_name"));
                pre_pop_data.put("vis_veh", visitor_pass_obj.getString("vehicle_number").equals("-") ? "" : visitor_pass_obj.getString("vehicle_number"));
                pre_pop_data.put("vis_org", visitor_pass_obj.getString("organization").equals("-") ? "" : visitor_pass_obj.getString("organization"));
                pre_pop_data.put("entry_gate", visitor_pass_obj.getString("entry_gate").equals("-") ? "" : visitor_pass_obj.getString("entry_gate"));
                pre_pop_data.put("purpose", visitor_pass_obj.getString("purpose").equals("-") ? "" : visitor_pass_obj.getString("purpose"));
                pre_pop_data.put("vis_img", visitor_pass_obj.getString("visitor_image").equals("-") ? "" : visitor_pass_obj.getString("visitor_image"));
                pre_pop_data.put("vis_img_base_url", visitor_pass_obj.getString("visitor_image_base_url"));
                pre_pop_data.put("vis_img_url", visitor_pass_obj.getString("visitor_image_url").equals("-") ? "" : visitor_pass_obj.getString("visitor_image_url"));

                is_vis_data_available = true;
            }
        }
    }


    /**
     * Text Watcher for verification
     */
    public class GenericTextWatcher implements TextWatcher
    {
        /**
         * Kept from the constructor.
         */
        private View view;

        private GenericTextWatcher(View view)
        {
            this.view = view;
        }

        public void afterTextChanged(Editable editable)
        {
            String text = editable.toString();

            // Enables the check button once exactly four characters are entered. Fewer characters
            // later do not disable it again.
            if ((getEnteredOTP().length()) == 4)
            {
                check_otp_label.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                check_otp_label.setBackgroundColor(ContextCompat.getColor(mContext, R.color.btn_selection_color));
                check_otp_label.setEnabled(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    }
}
