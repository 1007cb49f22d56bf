/*
 * Runs the app's sign-in screen. On launch it picks one of three paths. With cached credentials
 * and a security PIN it starts a background auto-login. With stored credentials but no PIN it
 * opens PIN creation. Otherwise it shows an email and password form. A manual sign-in runs
 * LoginAsynk, which authenticates, checks whether the user switched community, and then calls
 * getUserData; that method loads user, block, unit, visitor-config, patrol, staff-attendance and
 * water-tanker data into SQLite stores and the private "Login" SharedPreferences, and finally
 * queues a one-shot AutoSyncWorker. Child screens are matched by request code: 15 for
 * SplashActivity, 16 for VerifyPin and 17 for CreateSecurityPin. Failures travel as exceptions
 * with numeric codes, which each task's onProgressUpdate turns into toasts, a captcha, a
 * community-switch prompt or a local wipe and logout.
 */
package com.cymevo.visitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.cymevo.visitor.auth.ACCredentialDatasource;
import com.cymevo.visitor.auth.ACVisitorAuthorization;
import com.cymevo.visitor.auth.ACVisitorLogin;
import com.cymevo.visitor.auth.InvalidLoginCredentials;
import com.cymevo.visitor.auth.LoginCredentials;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.db.ACCommunityDBHelper;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.guardpatrol.ACPatrolDataSource;
import com.cymevo.visitor.guardpatrol.PatrolRoute;
import com.cymevo.visitor.guardpatrol.PatrolStop;
import com.cymevo.visitor.guardpatrol.RouteStopMapping;
import com.cymevo.visitor.watertanker.databases.ACTankerDBHelper;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankTypesDataSource;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankVendorsDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The click handler and the two background tasks share state through this activity's fields.
 * capdispCount decides whether a captcha must be entered, name keeps the last captcha message, and
 * pinVerified is passed on to VerifyPin whenever that screen is reopened.
 */
public class Login extends Activity implements View.OnClickListener {

    TextView create_account_txt, forgot_pwd_txt;
    /**
     * Set only in LoginAsynk.onProgressUpdate for error code 206. It holds the exception message,
     * whose img tag supplies the captcha image URL.
     */
    public String name;
    /**
     * Kept as a field so the No button of the community-switch prompt can dismiss the same dialog
     * that showPrompt created and showed.
     */
    AlertDialog Dialog;
    /**
     * Counts how many captcha images have been shown. It starts at 0 and only grows. Once it is 1
     * or more, onClick refuses to start a login while the captcha field is empty.
     */
    public int capdispCount = 0;
    /**
     * Both flags are reset on every onCreate. They are set only from the launching intent's
     * extras, "authentication_required" and "pin_verified".
     */
    private boolean pinVerified, verificationRequired;

    /**
     * Sets up the screen and, unless the intent asks for PIN verification first, chooses between
     * auto-login, PIN creation and the plain form before inflating the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A Login instance that is not the root of its task finishes at once, so only the task's
        // root copy runs the login flow and builds the form.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        
        pinVerified = false;
        verificationRequired = false;
        // An intent carrying EXIT=true closes the activity before any credential checks, child
        // screens or layout work happen.
        if (getIntent().getBooleanExtra("EXIT",false)) {
            finish();
            return;
        }
        // When authentication is required, VerifyPin is started with login_required and no request
        // code, so onActivityResult never sees its result. The auto-login branch below is then
        // skipped, but the form is still built behind it.
        if (getIntent().getBooleanExtra("authentication_required", false)) {
            verificationRequired = true;
            Intent intent = new Intent(this, VerifyPin.class);
            intent.putExtra("login_required", true);
            startActivity(intent);
        }

        // Only recorded here. It takes effect later, when the verify-PIN button or AutoLoginAsynk
        // opens VerifyPin and forwards it as the "pin_verified" extra.
        if (getIntent().getBooleanExtra("pin_verified", false)) {
            pinVerified = true;
        }
        
        if (!verificationRequired) {
            try {
                ACVisitorLogin visitorLogin = new ACVisitorLogin(this);
                ACCredentialDatasource credentialDatasource = ACCredentialDatasource.getInstanceDataSource(this);
                // Auto-login needs both cached credentials and a non-empty stored PIN. A null PIN
                // and an empty PIN both fall through to the else branch.
                if (visitorLogin.hasCachedCredentials() && credentialDatasource.getSecurityPin() != null && credentialDatasource.getSecurityPin().length() > 0) {
                    new AutoLoginAsynk().execute();
                } else {
                    // Reached when there are no cached credentials or there is no PIN. If
                    // getCredentials still returns a user ID and password, the user must create a
                    // PIN first; if it returns null, only the form is shown.
                    LoginCredentials loginCredentials = visitorLogin.getCredentials();
                    if (loginCredentials != null) {
                        String userName = loginCredentials.getUserID();
                        String password = loginCredentials.getPassword();
                        Intent intent = new Intent(this, CreateSecurityPin.class);
                        Bundle b = new Bundle();
                        b.putString("user_name", userName);
                        b.putString("password", password);
                        intent.putExtras(b);
                        // Request code 17 ties this screen to onActivityResult, where a cancelled
                        // result closes Login as well.
                        startActivityForResult(intent, 17);
                    }
                }
            } catch (Exception e) {
                // Any failure while reading stored credentials is only printed. The form below is
                // still built, so the user can sign in by hand.
                e.printStackTrace();
            }
        }
        // The layout is inflated after the branching above, so the form exists under any splash or
        // PIN screen started there and the tasks can look up its views.
        setContentView(R.layout.login);
        
        create_account_txt = (TextView) findViewById(R.id.create_account_txt);
        forgot_pwd_txt = (TextView) findViewById(R.id.forgot_pwd_txt);
        
        // Builds a bare anchor tag from the base_url string resource plus the path stored under
        // m_create_account_url. Html.fromHtml turns it into a link span, and LinkMovementMethod
        // makes a tap open the link.
        String create_url = "<a href=" + getBaseurl() + getUrl("m_create_account_url") + ">" + getResources().getString(R.string.create_an_account_label) + "</a>";
        create_account_txt.setText(Html.fromHtml(create_url));
        create_account_txt.setMovementMethod(LinkMovementMethod.getInstance());
        // 0 is the value of View.VISIBLE, so this forces the link to show whatever the layout
        // sets.
        create_account_txt.setVisibility(0);
        
        // Same anchor-tag approach as above, using the m_forgot_pwd_url path and the
        // forgot-password label.
        String forgot_pwd_url = "<a href=" + getBaseurl() + getUrl("m_forgot_pwd_url") + ">" + getResources().getString(R.string.forgot_pwd_txt) + "</a>";
        forgot_pwd_txt.setText(Html.fromHtml(forgot_pwd_url));
        forgot_pwd_txt.setMovementMethod(LinkMovementMethod.getInstance());
        
        EditText emailView = (EditText) findViewById(R.id.login_id);
        emailView.requestFocus();
        findViewById(R.id.btn_signin).setOnClickListener(this);
        
        // The auto-login condition is checked again so the verify-PIN button is made visible only
        // when cached credentials and a non-empty PIN exist. Its click listener is attached in
        // every case.
        ACVisitorLogin visitorLogin = new ACVisitorLogin(this);
        ACCredentialDatasource credentialDatasource = ACCredentialDatasource.getInstanceDataSource(this);
        if (visitorLogin.hasCachedCredentials() && credentialDatasource.getSecurityPin() != null && credentialDatasource.getSecurityPin().length() > 0) {
            findViewById(R.id.verifypass).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.verifypass).setOnClickListener(this);
    }

    /**
     * Cancelling VerifyPin (16) or CreateSecurityPin (17) also closes Login. Other results,
     * including a returning splash screen (15), leave it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 16 && resultCode == RESULT_CANCELED) finish();
        if (requestCode == 17 && resultCode == RESULT_CANCELED) finish();
    }

    /**
     * Sign-in validates the form on the main thread and starts LoginAsynk only when every check
     * passes. The verify-PIN button reopens VerifyPin with request code 16.
     */
    public final void onClick(final View src) {
        switch (src.getId()) {
        case R.id.btn_signin:
            try {
                // Inputs are trimmed, so a field that holds only spaces counts as empty in the
                // checks below.
                String login_id = ((EditText) findViewById(R.id.login_id)).getText().toString().trim();
                String Captcha = "";
                String password = ((EditText) findViewById(R.id.password)).getText().toString().trim();
                // The captcha field is read even while it is hidden. Its text matters only after a
                // captcha has been shown.
                Captcha = ((EditText) findViewById(R.id.captcha)).getText().toString().trim();
                if (login_id == null || login_id.length() == 0 || password == null || password.length() == 0) {
                    Toast.makeText(getBaseContext(), R.string.incompleteCredentials, Toast.LENGTH_SHORT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(login_id).matches()) {
                    Toast.makeText(getBaseContext(), R.string.invalid_email_id, Toast.LENGTH_SHORT).show();
                } else if (((capdispCount >= 1) && (Captcha == null || Captcha.length() == 0))) {
                    Toast.makeText(getBaseContext(), R.string.enterCaptcha, Toast.LENGTH_SHORT).show();
                } else {//noinspection unchecked
                    // Arguments are passed as ID, password, captcha, in the order doInBackground
                    // reads them as params[0] to params[2].
                    new LoginAsynk().execute(login_id, password, Captcha);
                }
            } catch (Exception ex) {
                // Any exception while reading the views is logged at debug level and reported with
                // a generic invalid-details toast. No task is started.
                Log.d(getLocalClassName(), ex.getMessage(), ex);
                Toast.makeText(getBaseContext(), R.string.invalid_details_label, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.verifypass:
            Intent intent = new Intent(Login.this, VerifyPin.class);
            // Forwards the verification state from the launching intent, so VerifyPin knows
            // whether the PIN was already checked.
            if (pinVerified) {
                intent.putExtra("pin_verified", true);
            }
            startActivityForResult(intent, 16);
            break;
        }

    }

    /**
     * Reads base_url through the application-wide context rather than this activity.
     */
    private String getBaseurl() {
        return ACVisitorAndroidApplication.getContext().getString(R.string.base_url);
    }

    /**
     * Looks up a URL path by key in the com.cymevo.visitor.url resource bundle. ResourceBundle
     * throws MissingResourceException if the bundle or the key is absent.
     */
    private String getUrl(String key) {
        return ResourceBundle.getBundle("com.cymevo.visitor.url").getString(key);
    }

    /**
     * Called only from the tasks' background threads, because it makes blocking server requests.
     * It fetches user details and, only when gk_app_enabled is 1, replaces each local data set and
     * then fetches water-monitor metadata. Otherwise it stores the flag and throws code 2456. The
     * profile values in the Login prefs are written only after every step succeeds. A JSON error
     * becomes ServerSystemException, but stores already parsed by then keep their new contents.
     */
    private void getUserData() throws NotAuthorizedException, ServerSystemException, NoNetworkConnException {
        final AppResponseBean response = new ServerConnection("m_get_user_details_url").getResponse(this);
        String cname, uname, community_dir, user_id, community_id, is_app_enabled;
        JSONArray all_blocks_data, all_units_data, visitor_config_data;
        JSONArray patrolStopsJson;
        JSONObject patrolRoutesJson;
        JSONObject staffAttendElemMetaData;
        int len_ver_code, auto_sync_vis_time_int;
        String visitor_image_base_URL;
        try {
            // getAppData holds the JSON body of the user-details response. Every getString or
            // getJSONArray below throws JSONException when its key is missing.
            final JSONObject responseObject = new JSONObject(response.getAppData());
            is_app_enabled = responseObject.getString("gk_app_enabled");
            // The value is parsed as a number, and only 1 enables the app. For example, "0" takes
            // the else branch and ends in NotAuthorizedException 2456.
            if (is_app_enabled != null && Integer.parseInt(is_app_enabled) == 1) {
                cname = responseObject.getString("comm_name");
                uname = responseObject.getString("u_name");
                community_dir = responseObject.getString("community_dir");
                user_id = responseObject.getString("u_id");
                community_id = responseObject.getString("comm_id");
                all_blocks_data = responseObject.getJSONArray("blocks");
                all_units_data = responseObject.getJSONArray("units");
                visitor_config_data = responseObject.getJSONArray("visitor_config");
                // Patrol stops, patrol routes and staff metadata use opt lookups, so a missing key
                // yields null and that parser is skipped. Blocks, units and visitor_config are
                // required.
                patrolStopsJson = responseObject.optJSONArray("patrol_stops");
                patrolRoutesJson = responseObject.optJSONObject("patrol_routes");
                staffAttendElemMetaData = responseObject.optJSONObject("staff_entry_metadata");
                len_ver_code = responseObject.getInt("len_ver_code");
                visitor_image_base_URL = responseObject.getString("visitor_image_base_url");
                // Blocks, units and visitor config are written in this order. parseVisitorConfig
                // also returns the auto-sync interval that is saved to the prefs at the end.
                parseBlocklist(all_blocks_data);
                parseRulist(all_units_data);
                auto_sync_vis_time_int = parseVisitorConfig(visitor_config_data);
                if (patrolStopsJson != null)
                    parsePatrolStops(patrolStopsJson);
                if (patrolRoutesJson != null)
                    parsePatrolRoutes(patrolRoutesJson);
                if (staffAttendElemMetaData != null)
                    parseStaffAttendConfig(staffAttendElemMetaData);

                // A second request, made only for enabled accounts. Its tank_vendors and
                // tank_types arrays are both required and each replaces its own tanker table.
                final AppResponseBean responseBean = new ServerConnection("m_get_water_monitor_meta_data_url").getResponse(this);
                JSONObject monitor_mdata_response = new JSONObject(responseBean.getAppData());
                JSONArray tank_vendors_json, tank_types_json;
                tank_vendors_json = monitor_mdata_response.getJSONArray("tank_vendors");
                tank_types_json = monitor_mdata_response.getJSONArray("tank_types");
                parseTankerVendors(tank_vendors_json);
                parseTankerTypes(tank_types_json);
            } else {
                // The disabled value is stored before throwing, so the prefs show the app as
                // disabled. Both tasks treat code 2456 separately from other authorization
                // failures.
                SharedPreferences loginPrefs = getSharedPreferences("Login", MODE_PRIVATE);
                SharedPreferences.Editor prefsEdit = loginPrefs.edit();
                prefsEdit.putString("is_app_enabled", is_app_enabled);
                prefsEdit.apply();
                throw new NotAuthorizedException(null, null, 2456L);
            }
        } catch (JSONException jsonException) {
            // JSON errors from the payload or from any parser here become ServerSystemException.
            // LoginAsynk reports that exception as a system error.
            throw new ServerSystemException(jsonException);
        }
        // Reached only on success. are_cached_cred_valid is set to true here, and AutoLoginAsynk
        // sets it to false when a cached login is rejected.
        SharedPreferences loginPrefs = getSharedPreferences("Login", MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = loginPrefs.edit();
        prefsEdit.putString("cname", cname);
        prefsEdit.putString("uname", uname);
        prefsEdit.putString("community_dir", community_dir);
        prefsEdit.putString("uid", user_id);
        prefsEdit.putString("comm_id", community_id);
        prefsEdit.putInt("len_ver_code", len_ver_code);
        prefsEdit.putString("visitor_image_base_url", visitor_image_base_URL);
        prefsEdit.putString("is_app_enabled", is_app_enabled);
        prefsEdit.putBoolean("are_cached_cred_valid", true);
        prefsEdit.putInt("auto_sync_time_intval_for_vis", auto_sync_vis_time_int);
        prefsEdit.apply();
    }

    /**
     * Replaces the block list. The table is cleared, then every block is inserted inside one
     * transaction on the community database. The transaction commits only if the loop reaches
     * setTransactionSuccessful.
     */
    private void parseBlocklist(JSONArray all_blocks_data) throws ServerSystemException {
        ACBlocksDataSource blocksDataSource = ACBlocksDataSource.getInstanceDataSource(this);
        try {
            blocksDataSource.clear_blocks_table();
            final SQLiteDatabase database = ACCommunityDBHelper.getInstance(this).getDB();
            database.beginTransaction();
            try {
            JSONObject blocks_object;
            String b_id, b_name;
            for (int count = 0; count < all_blocks_data.length(); count++) {
                blocks_object = all_blocks_data.getJSONObject(count);
                // b_id and b_name are both required, so a missing key aborts the loop and the
                // transaction is rolled back in the finally block.
                b_id = blocks_object.getString("b_id");
                b_name = blocks_object.getString("b_name");
                blocksDataSource.insertBlock(b_id, b_name);
            }
            database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (JSONException jsonException) {
            throw new ServerSystemException(jsonException);
        }
    }

    /**
     * Loads units inside one transaction on the community database. Each ru_id is either inserted
     * with all its fields or, when checkUnit reports it as present, has only its quarantine start
     * and end dates updated.
     */
    private void parseRulist(JSONArray all_units_data) throws ServerSystemException {
        ACUnitsDataSource unitsDataSource = ACUnitsDataSource.getInstanceDataSource(this);
        try {
            unitsDataSource.clear_units_table();
            final SQLiteDatabase database = ACCommunityDBHelper.getInstance(this).getDB();
            database.beginTransaction();
            try {
            JSONObject units_object;
            String ru_id, ru_num, block_id, intercom, q_start_date, q_end_date;
            for (int count = 0; count < all_units_data.length(); count++) {
                units_object = all_units_data.getJSONObject(count);
                ru_id = units_object.getString("ru_id");
                // Example: if the array holds ru_id 7 twice and checkUnit finds the first insert,
                // the second entry only changes unit 7's quarantine dates; its number, block and
                // intercom come from the first entry.
                if (!unitsDataSource.checkUnit(ru_id)) {
                    ru_num = units_object.getString("ru_num");
                    block_id = units_object.getString("b_id");
                    intercom = units_object.getString("intercom");
                    q_start_date = units_object.getString("quarantine_start_date");
                    q_end_date = units_object.getString("quarantine_end_date");
                    unitsDataSource.insertUnit(ru_id, ru_num, block_id, intercom, q_start_date, q_end_date);
                } else {
                    q_start_date = units_object.getString("quarantine_start_date");
                    q_end_date = units_object.getString("quarantine_end_date");
                    unitsDataSource.updateUnit(ru_id, q_start_date, q_end_date);
                }
            }
            database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (JSONException jsonException) {
            throw new ServerSystemException(jsonException);
        }
    }

    /**
     * Stores visitor settings per community and setting type. Consecutive entries with the same
     * comm_id share one map. The first entry of each run builds the map from every field and
     * writes the gatekeeper prefs. Later entries overwrite only a subset of keys. Each entry is
     * then inserted or updated, and the method returns that run's auto-sync interval.
     */
    private int parseVisitorConfig(JSONArray visitor_config_data) throws ServerSystemException {
        ACVisitorConfigDataSource visitorConfigDataSource = ACVisitorConfigDataSource.getInstanceDataSource(this);
        JSONObject visitor_settings_object;
        String comm_id, vis_name, vis_type, vis_org, num_of_vis, veh_num, cont_num, exp_dur, en_gate, vis_img, show_mobile_number, show_non_residents, purpose, vis_flat, to_meet, app_by;
        String prnt_vis_name, prnt_to_visit, prnt_pass_num, prnt_vis_date, prnt_num_of_vis, prnt_veh_num;
        //Gate Keeper metadata start
        int gk_auto_reject_manual_pass_time_limit, ask_staff_picture_while_entry, enable_staff_picture_on_entry;
        String gk_print_module_enabled;
        int staff_ask_for_body_temp, staff_ask_for_has_mask, staff_ask_for_has_gloves, should_ack_card_wait;
        //Gate Keeper metadata end
        String visitor_automation_agency_onboarding_enabled, visitor_automation_schoolbus_onboarding_enabled;
        String visitor_automation_parklot_onboarding_enabled;

        String sms_otp_to_visitor;

        //Visitor Type start
        String vis_setting_type, body_temp, has_mask, has_gloves, oximeter_read, access_card;
        //Visitor Type end
        TreeMap<String, String> vmap = null;
        // Returned unchanged when the array is empty, so the saved interval falls back to 300.
        int auto_sync_vis_time_int = 300;
        try {
            for (int count = 0; count < visitor_config_data.length(); count++) {
                visitor_settings_object = visitor_config_data.getJSONObject(count);
                // A new run starts on the first entry or whenever comm_id differs from the
                // previous entry's. Example: [A/visitor, A/staff, B/visitor] builds maps at
                // A/visitor and at B/visitor, while A/staff reuses A's map.
                if (vmap == null || vmap.get("comm_id") == null || !visitor_settings_object.getString("comm_id").equals(vmap.get("comm_id"))) {
                    vmap = new TreeMap<>();
                    comm_id = visitor_settings_object.getString("comm_id");
                    vis_name = visitor_settings_object.getString("vis_name");
                    num_of_vis = visitor_settings_object.getString("num_of_vis");
                    cont_num = visitor_settings_object.getString("cont_num");
                    en_gate = visitor_settings_object.getString("en_gate");
                    veh_num = visitor_settings_object.getString("veh_num");
                    vis_flat = visitor_settings_object.getString("vist_flat");
                    to_meet = visitor_settings_object.getString("to_meet");
                    exp_dur = visitor_settings_object.getString("exp_dur");
                    vis_type = visitor_settings_object.getString("vis_type");
                    vis_org = visitor_settings_object.getString("vis_org");
                    purpose = visitor_settings_object.getString("purpose");
                    app_by = visitor_settings_object.getString("app_by");
                    vis_img = visitor_settings_object.getString("vis_img");
                    show_mobile_number = visitor_settings_object.getString("show_mobile_number");
                    show_non_residents = visitor_settings_object.getString("show_non_res");
                    prnt_vis_date = visitor_settings_object.getString("prt_visit_date");
                    prnt_pass_num = visitor_settings_object.getString("prt_pass_num");
                    prnt_vis_name = visitor_settings_object.getString("prt_vis_name");
                    prnt_to_visit = visitor_settings_object.getString("prt_to_visit");
                    prnt_num_of_vis = visitor_settings_object.getString("prt_num_of_vis");
                    prnt_veh_num = visitor_settings_object.getString("prt_veh_num");
                    gk_print_module_enabled = visitor_settings_object.getString("gk_prt_mod_enabled");
                    visitor_automation_agency_onboarding_enabled = visitor_settings_object.getString("staff_onboarding_enabled");
                    visitor_automation_schoolbus_onboarding_enabled = visitor_settings_object.getString("schoolbus_onboarding_enabled");
                    visitor_automation_parklot_onboarding_enabled = visitor_settings_object.getString("park_num");
                    sms_otp_to_visitor = visitor_settings_object.getString("sms_otp_to_visitor");
                    // The setting type defaults to "visitor", and each health or access check
                    // defaults to "don't ask" when the server omits it.
                    vis_setting_type = visitor_settings_object.optString("vis_setting_type", "visitor");
                    body_temp = visitor_settings_object.optString("body_temp", "don't ask");
                    has_mask = visitor_settings_object.optString("has_mask", "don't ask");
                    has_gloves = visitor_settings_object.optString("has_gloves", "don't ask");
                    access_card = visitor_settings_object.optString("access_card", "don't ask");
                    oximeter_read = visitor_settings_object.optString("oximeter_reading", "don't ask");
                    vmap.put("comm_id", comm_id);
                    vmap.put("vis_name", vis_name);
                    vmap.put("num_of_vis", num_of_vis);
                    vmap.put("cont_num", cont_num);
                    vmap.put("en_gate", en_gate);
                    vmap.put("veh_num", veh_num);
                    vmap.put("vist_flat", vis_flat);
                    vmap.put("to_meet", to_meet);
                    vmap.put("exp_dur", exp_dur);
                    vmap.put("vis_type", vis_type);
                    vmap.put("vis_org", vis_org);
                    vmap.put("purpose", purpose);
                    vmap.put("app_by", app_by);
                    vmap.put("vis_img", vis_img);
                    vmap.put("show_mobile_number", show_mobile_number);
                    vmap.put("show_non_residents", show_non_residents);
                    // Several map keys differ from the JSON keys they come from: prt_visit_date is
                    // stored as prnt_vis_date, show_non_res as show_non_residents and park_num as
                    // park_lot_enabled. The data source only ever sees the map keys.
                    vmap.put("prnt_vis_date", prnt_vis_date);
                    vmap.put("prnt_pass_num", prnt_pass_num);
                    vmap.put("prnt_vis_name", prnt_vis_name);
                    vmap.put("prnt_to_visit", prnt_to_visit);
                    vmap.put("prnt_num_of_vis", prnt_num_of_vis);
                    vmap.put("prnt_veh_num", prnt_veh_num);
                    vmap.put("gk_print_module_enabled", gk_print_module_enabled);
                    vmap.put("staff_onboarding_enabled", visitor_automation_agency_onboarding_enabled);
                    vmap.put("schoolbus_onboarding_enabled", visitor_automation_schoolbus_onboarding_enabled);
                    vmap.put("park_lot_enabled", visitor_automation_parklot_onboarding_enabled);
                    vmap.put("sms_otp_to_visitor", sms_otp_to_visitor);
                    vmap.put("vis_setting_type", vis_setting_type);
                    vmap.put("body_temp", body_temp);
                    vmap.put("has_mask", has_mask);
                    vmap.put("has_gloves", has_gloves);
                    vmap.put("access_card", access_card);
                    vmap.put("oximeter_read", oximeter_read);

                    // Updated only on the first entry of each run, so with several communities the
                    // last run's value is the one returned. A missing key gives 300.
                    auto_sync_vis_time_int = visitor_settings_object.optInt("auto_sync_time_interval_for_visitor", 300);

                    //Gate Keeper start
                    gk_auto_reject_manual_pass_time_limit = visitor_settings_object.optInt("gk_auto_reject_manual_pass_time_limit", 10);
                    ask_staff_picture_while_entry = visitor_settings_object.optInt("ask_for_staff_picture_while_entry", 0);
                    enable_staff_picture_on_entry = visitor_settings_object.optInt("enable_staff_picture_on_entry", 0);

                    staff_ask_for_body_temp = visitor_settings_object.optInt("staff_ask_for_body_temp", 0);
                    staff_ask_for_has_mask = visitor_settings_object.optInt("staff_ask_for_has_mask", 0);
                    staff_ask_for_has_gloves = visitor_settings_object.optInt("staff_ask_for_has_gloves", 0);
                    should_ack_card_wait = visitor_settings_object.optInt("should_ack_card_wait_tab_gk", 0);

                    // Written once per run, so with several communities the prefs keep the last
                    // community's values. ask_for_staff_picture_while_entry is saved under the key
                    // mand_staff_picture_while_entry. Missing values default to 10 for the pass
                    // time limit and to 0 for each flag.
                    SharedPreferences loginPrefs = getSharedPreferences("Login", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEdit = loginPrefs.edit();
                    prefsEdit.putInt("gk_auto_reject_manual_pass_time_limit", gk_auto_reject_manual_pass_time_limit);
                    prefsEdit.putInt("mand_staff_picture_while_entry", ask_staff_picture_while_entry);
                    prefsEdit.putInt("enable_staff_picture_on_entry", enable_staff_picture_on_entry);
                    prefsEdit.putInt("staff_ask_for_body_temp", staff_ask_for_body_temp);
                    prefsEdit.putInt("staff_ask_for_has_mask", staff_ask_for_has_mask);
                    prefsEdit.putInt("staff_ask_for_has_gloves", staff_ask_for_has_gloves);
                    prefsEdit.putInt("should_ack_card_wait_tab_gk", should_ack_card_wait);
                    prefsEdit.apply();
                    //Gate Keeper end
                } else {
                    // Continuation entries replace only these keys. Every other key, such as the
                    // print settings, app_by or sms_otp_to_visitor, keeps the value from the run's
                    // first entry.
                    vmap.put("vis_name", visitor_settings_object.getString("vis_name"));
                    vmap.put("num_of_vis", visitor_settings_object.getString("num_of_vis"));
                    vmap.put("cont_num", visitor_settings_object.getString("cont_num"));
                    vmap.put("en_gate", visitor_settings_object.getString("en_gate"));
                    vmap.put("veh_num", visitor_settings_object.getString("veh_num"));
                    vmap.put("exp_dur", visitor_settings_object.getString("exp_dur"));
                    vmap.put("vis_type", visitor_settings_object.getString("vis_type"));
                    vmap.put("vis_org", visitor_settings_object.getString("vis_org"));
                    vmap.put("purpose", visitor_settings_object.getString("purpose"));
                    vmap.put("vis_img", visitor_settings_object.getString("vis_img"));
                    vmap.put("park_lot_enabled", visitor_settings_object.getString("park_num"));
                    vmap.put("vis_setting_type", visitor_settings_object.optString("vis_setting_type", "visitor"));
                    vmap.put("body_temp", visitor_settings_object.optString("body_temp", "don't ask"));
                    vmap.put("has_mask", visitor_settings_object.optString("has_mask", "don't ask"));
                    vmap.put("has_gloves", visitor_settings_object.optString("has_gloves", "don't ask"));
                    vmap.put("access_card", visitor_settings_object.optString("access_card", "don't ask"));
                    vmap.put("oximeter_read", visitor_settings_object.optString("oximeter_reading", "don't ask"));
                }
                // The stored row is keyed by comm_id and setting type, with the type defaulting to
                // "visitor" as above. An existing row is updated with the whole current map;
                // otherwise the map is inserted.
                if (visitorConfigDataSource.checkVisitorConfig(visitor_settings_object.getString("comm_id"), visitor_settings_object.optString("vis_setting_type", "visitor")))
                    visitorConfigDataSource.updateVisitorConfig(vmap, visitor_settings_object.getString("comm_id"), visitor_settings_object.optString("vis_setting_type", "visitor"));
                else
                    visitorConfigDataSource.insertVisitorConfig(vmap);
            }
        } catch (JSONException jsonException) {
            throw new ServerSystemException(jsonException);
        }
        return auto_sync_vis_time_int;
    }


    /**
     * Replaces the tank vendor table inside one transaction on the tanker database. The
     * transaction commits only if every vendor's v_id and v_name parsed.
     */
    private void parseTankerVendors(JSONArray tank_vendors_json) throws ServerSystemException {
        ACTankVendorsDataSource tankVendorsDataSource = ACTankVendorsDataSource.getInstanceDataSource(this);
        try {
            tankVendorsDataSource.clear_table();
            final SQLiteDatabase database = ACTankerDBHelper.getInstance(this).getDB();
            database.beginTransaction();
            try {
            JSONObject tank_vendor_object;
            String vendor_id, vendor_name;
            for (int count = 0; count < tank_vendors_json.length(); count++) {
                tank_vendor_object = tank_vendors_json.getJSONObject(count);
                vendor_id = tank_vendor_object.getString("v_id");
                vendor_name = tank_vendor_object.getString("v_name");
                tankVendorsDataSource.insertTankVendor(vendor_id, vendor_name);
            }
            database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (JSONException jsonException) {
            throw new ServerSystemException(jsonException);
        }
    }

    /**
     * Replaces the tank type table the same way. Each type names its vendor by v_id; getUserData
     * parses vendors just before types.
     */
    private void parseTankerTypes(JSONArray tank_types_json) throws ServerSystemException {
        ACTankTypesDataSource tankTypesDataSource = ACTankTypesDataSource.getInstanceDataSource(this);
        try {
            tankTypesDataSource.clear_table();
            final SQLiteDatabase database = ACTankerDBHelper.getInstance(this).getDB();
            database.beginTransaction();
            try {
            JSONObject tank_types_object;
            String type_id, vendor_id, tank_cap;
            for (int count = 0; count < tank_types_json.length(); count++) {
                tank_types_object = tank_types_json.getJSONObject(count);
                vendor_id = tank_types_object.getString("v_id");
                type_id = tank_types_object.getString("type_id");
                tank_cap = tank_types_object.getString("tank_cap");
                tankTypesDataSource.insertTankType(vendor_id, type_id, tank_cap);
            }
            database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (JSONException jsonException) {
            throw new ServerSystemException(jsonException);
        }
    }

    /**
     * Builds the complete stop list before touching storage, so a JSON error leaves the stored
     * stops as they were. Only after every stop has parsed are they cleared and replaced.
     */
    private void parsePatrolStops(JSONArray patrolStopsJson) throws ServerSystemException {
        ACPatrolDataSource patrolDataSource = ACPatrolDataSource.getInstanceDataSource(this);
        JSONObject stopJson;
        PatrolStop patrolStop;
        ArrayList<PatrolStop> patrolStops;
        try {
            patrolStops = new ArrayList<>();
            for (int index = 0; index < patrolStopsJson.length(); index++) {
                stopJson = patrolStopsJson.getJSONObject(index);
                // stop_name, area and guid are required. Latitude, longitude and stop_id fall back
                // to empty strings when they are missing.
                patrolStop = new PatrolStop(stopJson.getString("stop_name"), stopJson.getString("area"), stopJson.getString("guid"));
                patrolStop.setLatitude(stopJson.optString("latitude", ""));
                patrolStop.setLongitude(stopJson.optString("longitude", ""));
                patrolStop.setStop_id(stopJson.optString("stop_id", ""));
                patrolStops.add(patrolStop);
            }
            patrolDataSource.clearPatrolStops();
            patrolDataSource.insertPatrolStops(patrolStops);
        } catch (JSONException jsonException) {
            throw new ServerSystemException(jsonException);
        }
    }

    /**
     * The route object's keys are used only to reach each route. The route_id inside each value
     * identifies the route. All parsed routes are inserted first, and then any stored route whose
     * ID the server did not send is deleted along with its stop mappings.
     */
    private void parsePatrolRoutes(JSONObject route_object) throws ServerSystemException {
        ACPatrolDataSource patrolDataSource = ACPatrolDataSource.getInstanceDataSource(this);
        JSONObject routeJson, stopJson;
        PatrolRoute patrolRoute;
        ArrayList<PatrolRoute> patrolRoutes;
        ArrayList<RouteStopMapping> routeStopMappings;
        RouteStopMapping routeStopMapping;
        Iterator<String> routes;
        String r_id;
        ArrayList<String> server_routes_ids = new ArrayList<>();
        JSONArray jsonArray;
        try {
            routes = route_object.keys();
            patrolRoutes = new ArrayList<>();
            while (routes.hasNext()) {
                r_id = routes.next();
                routeJson = route_object.getJSONObject(r_id);
                patrolRoute = new PatrolRoute();
                patrolRoute.setRoute_name(routeJson.getString("route_name"));
                patrolRoute.setRoute_id(routeJson.getString("route_id"));
                patrolRoute.setStart_time(routeJson.getString("start_time"));
                patrolRoute.setEnd_time(routeJson.getString("end_time"));
                patrolRoute.setFrequency(routeJson.getString("frequency"));
                patrolRoute.setExp_duration(routeJson.getString("exp_duration"));
                patrolRoute.setStatus(routeJson.getString("status"));
                patrolRoute.setVersion_number(routeJson.getString("version_number"));
                jsonArray = routeJson.getJSONArray("checkpoint_details");
                routeStopMappings = new ArrayList<>();
                // Non-object entries in checkpoint_details are skipped because optJSONObject
                // returns null for them. A route with no checkpoints gets an empty mapping list.
                if (jsonArray.length() > 0) {
                    for (int jindex = 0; jindex < jsonArray.length(); jindex++) {
                        stopJson = jsonArray.optJSONObject(jindex);
                        if (stopJson != null) {
                            routeStopMapping = new RouteStopMapping();
                            routeStopMapping.setRoute_id(routeJson.getString("route_id"));
                            routeStopMapping.setStop_id(stopJson.getString("patrol_stop_id"));
                            routeStopMapping.setStop_seq_num(stopJson.getInt("patrol_stop_seq_number"));
                            routeStopMappings.add(routeStopMapping);
                        }
                    }
                }
                patrolRoute.setPatrol_stops(routeStopMappings);
                // Collects server route IDs for the pruning pass. Example: stored routes {1,2,3}
                // with server routes {2,3,4} leave 2, 3 and 4 after route 1 is deleted.
                server_routes_ids.add(routeJson.getString("route_id"));
                patrolRoutes.add(patrolRoute);
            }
            patrolDataSource.insertPatrolRoutes(patrolRoutes);
            Cursor routes_cursor = patrolDataSource.getPatrolRoutes();
            if (routes_cursor != null && routes_cursor.getCount() > 0) {
                routes_cursor.moveToFirst();
                String local_route_id;
                while (!routes_cursor.isAfterLast()) {
                    // getColumnIndex finds route_id by name, so the pass works whatever column
                    // order getPatrolRoutes returns.
                    local_route_id = routes_cursor.getString(routes_cursor.getColumnIndex("route_id"));
                    if (!server_routes_ids.contains(local_route_id)) {
                        patrolDataSource.deleteRoute(local_route_id);
                        patrolDataSource.clearRouteStopsMapping(local_route_id);
                    }
                    routes_cursor.moveToNext();
                }
            }
            routes_cursor.close();
        } catch (JSONException jsonException) {
            throw new ServerSystemException(jsonException);
        }
    }

    //Displays dialog to the user in case of
    //he is trying to login to a different community
    //while not having logged out of the existing community
    public void showPrompt(final String username, final String password, final String captcha, final String oldCommId) {
        // Opened from LoginAsynk.onProgressUpdate for code 2016, after a login resolved to a
        // community different from the one previously in use. The callers pass in the typed inputs
        // and the old comm ID.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_label);
        builder.setMessage(getResources().getString(R.string.login_to_diff_comm_msg));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        //Handles the scenario when the user chooses not to logout
        // of the existing session
        builder.setNegativeButton(R.string.no_label, new DialogInterface.OnClickListener() {
            // No keeps the old community. The server session just opened is logged out on a
            // background task, and the old comm ID is restored immediately, without waiting for
            // the logout to finish.
            public void onClick(DialogInterface dialog, int which) {
                Dialog.dismiss();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... voids) {
                        try {
                            new ServerConnection("logout_url").getResponse(Login.this);
                        } catch (Exception ex) {
                            Log.i(getLocalClassName(), ex.getMessage(), ex);
                        }
                        return null;
                    }
                }.execute();
                ACVisitorAuthorization.getAuthorization().setCurrentCommId(oldCommId);
            }
        });
        //Handles the scenario when the user chooses to logout of the
        //existing session
        builder.setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener() {
            // Yes wipes the local database through ACHelper.clearDB and reruns LoginAsynk with the
            // same inputs, which shows the splash screen again.
            public void onClick(DialogInterface dialog, int which) {
                new ACHelper().clearDB(getApplicationContext());
                //Executes the asynctask
                new LoginAsynk().execute(username, password, captcha);
            }
        });
        //Close the splash activity as login dialog has appeared
        finishActivity(15);
        // Stored in the Dialog field before showing, so the No listener can dismiss this instance.
        Dialog = builder.create();
        Dialog.show();
    }

    /**
     * Copies the staff-attendance texts and flag into the Login prefs. All five keys are required.
     * A missing key throws before apply, so none of them is saved.
     */
    private void parseStaffAttendConfig(JSONObject staffAttendElemMetaData) throws ServerSystemException {
        SharedPreferences loginPrefs = getSharedPreferences("Login", MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = loginPrefs.edit();
        try {
            prefsEdit.putString("block_level_staff_attendence_enabled", staffAttendElemMetaData.getString("block_level_staff_attendence_enabled"));
            prefsEdit.putString("comm_level_heading_text", staffAttendElemMetaData.getString("comm_level_heading_text"));
            prefsEdit.putString("comm_level_notes", staffAttendElemMetaData.getString("comm_level_notes"));
            prefsEdit.putString("block_level_heading_text", staffAttendElemMetaData.getString("block_level_heading_text"));
            prefsEdit.putString("block_level_notes", staffAttendElemMetaData.getString("block_level_notes"));
            prefsEdit.apply();
        } catch (JSONException jsonException) {
            throw new ServerSystemException(jsonException);
        }
    }

    // login AsyncTask
    @SuppressWarnings("unchecked")
    protected class LoginAsynk extends AsyncTask<String, InvalidLoginCredentials, Boolean> {
        /**
         * Keeps the typed inputs and the previous comm ID. onProgressUpdate needs them to reopen
         * the community prompt, and onPostExecute needs them to save the credentials.
         */
        String user_name, password, captcha;
        String old_comm_id;
        /**
         * The handler is created with the task, and tasks are created on the main thread. Its
         * messages therefore reach the main thread, and each one shows the ExpMsg text as a toast.
         */
        @SuppressLint("HandlerLeak")
        private Handler LoginHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                data = msg.getData();
                Toast.makeText(getBaseContext(), data.getString("ExpMsg"), Toast.LENGTH_SHORT).show();
            }
        };
        /**
         * One Bundle and one Message serve the whole task. At most one catch block fills and sends
         * them, so each is sent once at most.
         */
        Bundle data = new Bundle();
        Message msg = new Message();

        public LoginAsynk() {
        }

        /**
         * Every exit from doInBackground, or onPostExecute on success, closes this splash screen
         * through finishActivity(15). The community-switch path closes it in showPrompt.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Intent i = new Intent(Login.this, SplashActivity.class);
            startActivityForResult(i, 15);
        }

        @Override
        protected Boolean doInBackground(final String... params) {// login-data
            ACVisitorLogin visitorLogin = new ACVisitorLogin(Login.this);
            try {
                user_name = params[0];
                password = params[1];
                captcha = params[2];
                String current_comm_id;
                ACVisitorAuthorization visitorAuthorization = ACVisitorAuthorization.getAuthorization();
                // Read before logging in, so it can be compared with the comm ID that the login
                // sets.
                old_comm_id = visitorAuthorization.getCurrentCommId();
                visitorLogin.Login(params[0], params[1], params[2]);
                // When the user had a community and the new login resolved to another one, code
                // 2016 is published and getUserData is never reached. The old community's local
                // data stays as it was until the user answers the prompt.
                if (new ACVisitorLogin(Login.this).hasCachedCredentials()) {
                    current_comm_id = visitorAuthorization.getCurrentCommId();
                    if (old_comm_id != null && current_comm_id != null && !old_comm_id.equals(current_comm_id)) {
                        publishProgress(new InvalidLoginCredentials(null,
                                null, 2016L));
                        return false;
                    }
                }
                getUserData();
                // Reached only after getUserData succeeded. It queues one AutoSyncWorker run with
                // is_login=true.
                Data myData = new Data.Builder().putBoolean("is_login", true).build();
                WorkRequest autoSyncWorker = new OneTimeWorkRequest.Builder(AutoSyncWorker.class).setInputData(myData).build();
                WorkManager.getInstance(Login.this).enqueue(autoSyncWorker);
            } catch (InvalidLoginCredentials invalidLoginCredentials) {
                // Credential failures keep their own error code for onProgressUpdate to map.
                finishActivity(15);
                publishProgress(invalidLoginCredentials);
                return false;
            } catch (ServerSystemException serverSystemException) {
                finishActivity(15);
                Log.e(getLocalClassName(), serverSystemException.getMessage(), serverSystemException);
                data.putString("ExpMsg", getResources().getString(R.string.systemErrorMessage));
                msg.setData(data);
                LoginHandler.sendMessage(msg);
                return false;
            } catch (NoNetworkConnException no_connection) {
                // The no-network text is hard-coded rather than taken from a string resource.
                finishActivity(15);
                Log.e(getLocalClassName(), no_connection.getMessage(), no_connection);
                data.putString("ExpMsg", "No Network Connection");
                msg.setData(data);
                LoginHandler.sendMessage(msg);
                return false;
            } catch (IOException ioException) {
                // IO failures only close the splash screen and log. The user gets no toast.
                Log.e(getLocalClassName(), ioException.getMessage(), ioException);
                finishActivity(15);
                return false;
            } catch (NotAuthorizedException notAuthorizedException) {
                Log.e(getLocalClassName(), notAuthorizedException.getMessage(), notAuthorizedException);
                finishActivity(15);
                // NotAuthorizedException 2456 keeps its code. Every other authorization failure is
                // reported as 208; both codes lead to the same wipe and logout below.
                if (notAuthorizedException.getErrorCode() == 2456L) {
                    publishProgress(new InvalidLoginCredentials(null,
                            null, notAuthorizedException.getErrorCode()));
                    return false;
                }
                publishProgress(new InvalidLoginCredentials(null,
                        null, 208L));
                return false;
            }
            return true;
        }

        /**
         * Maps the error code to one toast. The default is loginFailed, and 203 keeps that
         * default. 206 may show a captcha, 2016 opens the community prompt without a toast, and
         * 2456 or 208 wipe local data and log out before their toast.
         */
        @Override
        protected void onProgressUpdate(final InvalidLoginCredentials... invalid_creds) {// display
            super.onProgressUpdate(invalid_creds);
            InvalidLoginCredentials invalidCredsView = invalid_creds[0];
            long error_code = invalidCredsView.getErrorCode();
            int errormessage;
            errormessage = R.string.loginFailed;
            if (error_code == 205L) {
                errormessage = R.string.noMemberRole;
            } else if (error_code == 402L) {
                errormessage = R.string.noCommunity;
            } else if (error_code == 203L) {
                // keeps the generic login failure message
            } else if (error_code == 207L) {
                errormessage = R.string.tcAcceptanceRequired;
            } else if (error_code == 206L) {
                // An empty message leaves the generic loginFailed toast and shows no captcha.
                name = invalidCredsView.getMessage();
                if (!name.equals("")) {
                    capdispCount++;
                    DownloadImage di = new DownloadImage();
                    Bitmap waterMark = null;
                    Pattern p = Pattern.compile("<img src=\"([^\"]+)");
                    Matcher m = p.matcher(name);
                    String imgUrl = "";
                    // Only the last match is kept. Example: with two img tags in the message, the
                    // second tag's src URL is downloaded.
                    while (m.find()) {
                        imgUrl = m.group(1);
                    }
                    waterMark = di.Download(imgUrl);
                    ImageView imgCaptcha = (ImageView) findViewById(R.id.img);
                    imgCaptcha.setImageBitmap(waterMark);
                    EditText captcha = (EditText) findViewById(R.id.captcha);
                    // 0 is View.VISIBLE. The captcha and password fields are cleared so the next
                    // attempt needs new input, and capdispCount is now at least 1, so onClick
                    // requires the captcha.
                    captcha.setVisibility(0);
                    captcha.setText("");
                    EditText password = (EditText) findViewById(R.id.password);
                    password.setText("");
                    errormessage = R.string.enterCaptcha;
                }
            } else if (error_code == 2016L) {
                showPrompt(user_name, password, captcha, old_comm_id);
            } else if (error_code == 2456L || error_code == 208L) {
                // Clears the local database, fires a logout request that does not block the UI,
                // and picks app_not_enable_msg for 2456 or access_denied_msg for 208.
                new ACHelper().clearDB(getApplicationContext());
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... voids) {
                        try {
                            new ServerConnection("logout_url").getResponse(Login.this);
                        } catch (Exception ex) {
                            Log.i(getLocalClassName(), ex.getMessage(), ex);
                        }
                        return null;
                    }
                }.execute();
                errormessage = error_code == 2456L ? R.string.app_not_enable_msg : R.string.access_denied_msg;
            }
            // 2016 is the only code without a toast, because the prompt dialog replaces it.
            if (error_code != 2016L)
                Toast.makeText(getBaseContext(), errormessage, Toast.LENGTH_SHORT).show();
        }

        /**
         * On success, saves the credentials with an empty third value, opens CreateSecurityPin
         * with request code 17 and closes the splash screen. Credentials are saved only after
         * getUserData has succeeded.
         */
        @Override
        protected void onPostExecute(Boolean result) {// finish
            super.onPostExecute(result);
            if (result) {
                ACCredentialDatasource credentialDatasource = ACCredentialDatasource.getInstanceDataSource(getApplicationContext());
                credentialDatasource.saveCredentials(user_name, password, "");
                Intent intent = new Intent(Login.this, CreateSecurityPin.class);
                Bundle b = new Bundle();
                b.putString("user_name", user_name);
                b.putString("password", password);
                intent.putExtras(b);
                startActivityForResult(intent, 17);
                finishActivity(15);
            }
        }
    }

    /**
     * Signs in from cached credentials without the form. It publishes string codes that
     * onProgressUpdate reads: "0" opens VerifyPin, "1" toasts the second value, and "2" hides the
     * verify-PIN button. doInBackground returns null, and onPostExecute adds nothing beyond the
     * superclass call.
     */
    protected class AutoLoginAsynk extends AsyncTask<String, String, Boolean> {
        public AutoLoginAsynk() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The splash screen opens only while cached credentials exist, matching the check
            // onCreate made before starting this task.
            if ((new ACVisitorLogin(Login.this)).hasCachedCredentials()) {
                Intent i = new Intent(Login.this, SplashActivity.class);
                startActivityForResult(i, 15);
            }

        }

        @Override
        protected Boolean doInBackground(final String... params) {// login-data
            ACVisitorLogin visitorLogin = new ACVisitorLogin(Login.this);
            try {
                // Online with a cache, credentials judged valid are refreshed, user data is
                // reloaded, and VerifyPin opens; credentials judged invalid hide the button and
                // ask for a new login. Offline with a cache, the button is hidden and VerifyPin
                // still opens without a refresh. With no cache, the task throws.
                if ((new CheckConnection()).isConnected(Login.this) && visitorLogin.hasCachedCredentials()) {
                    ACHelper helper = new ACHelper();
                    if (helper.areCachedCredValid(getApplicationContext())) {
                        visitorLogin.refreshLogin();
                        getUserData();
                        // The splash screen is not closed here; the "0" branch of onProgressUpdate
                        // closes it after starting VerifyPin.
                        publishProgress("0");
                    } else {
                        finishActivity(15);
                        publishProgress("2");
                        publishProgress("1", getApplicationContext().getString(R.string.invalid_cred_relogin_label));
                    }
                } else if (visitorLogin.hasCachedCredentials()) {
                    finishActivity(15);
                    publishProgress("2");
                    publishProgress("0");
                } else {
                    throw new InvalidLoginCredentials("Credentials not available in database");
                }
            } catch (NotAuthorizedException e) {
                Log.e(getLocalClassName(), e.getMessage(), e);
                // For 2456, the disabled-app message is shown and VerifyPin still opens. Any other
                // code hides the button, asks for a new login and stores
                // are_cached_cred_valid=false in the Login prefs.
                if (e.getErrorCode() == 2456L) {
                    publishProgress("1", getApplicationContext().getString(R.string.app_not_enable_msg));
                    publishProgress("0");
                } else {
                    finishActivity(15);
                    publishProgress("2");
                    publishProgress("1", getApplicationContext().getString(R.string.invalid_cred_relogin_label));
                    SharedPreferences loginPrefs = getApplicationContext().getSharedPreferences("Login", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEdit = loginPrefs.edit();
                    prefsEdit.putBoolean("are_cached_cred_valid", false);
                    prefsEdit.apply();
                }
            } catch (InvalidLoginCredentials e) {
                // The splash screen closes and the button is hidden for every credential failure.
                // Only code 203 adds the re-login toast and marks the cached credentials as not
                // valid.
                Log.e(getLocalClassName(), e.getMessage(), e);
                finishActivity(15);
                publishProgress("2");
                if (e.getErrorCode() == 203L) {
                    publishProgress("1", getApplicationContext().getString(R.string.invalid_cred_relogin_label));
                    SharedPreferences loginPrefs = getApplicationContext().getSharedPreferences("Login", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEdit = loginPrefs.edit();
                    prefsEdit.putBoolean("are_cached_cred_valid", false);
                    prefsEdit.apply();
                }
            } catch (Exception e) {
                // Other failures only log and close the splash screen. Nothing is published, so
                // the user is left on the form with the button as it was.
                Log.e(getLocalClassName(), e.getMessage(), e);
                finishActivity(15);
            }
            return null;
        }

        /**
         * Values arrive on the main thread in the order they were published, so "2" hides the
         * button before a following "0" or "1" is handled.
         */
        @Override
        protected void onProgressUpdate(final String... invalid_creds) {// display
            super.onProgressUpdate(invalid_creds);
            // Only "0", "1" and "2" are published by doInBackground. Any other number would fall
            // through to default and do nothing.
            switch (Integer.parseInt(invalid_creds[0])) {
                case 2:
                    findViewById(R.id.verifypass).setVisibility(View.GONE);
                    break;
                case 0:
                    Intent intent = new Intent(Login.this, VerifyPin.class);
                    if (pinVerified) {
                        intent.putExtra("pin_verified", true);
                    }
                    startActivityForResult(intent, 16);
                    // Closes the splash screen once VerifyPin has been requested, covering the
                    // success path, which does not close it in doInBackground.
                    finishActivity(15);
                    break;
                case 1:
                    Toast.makeText(getBaseContext(), invalid_creds[1], Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

        /**
         * The null result from doInBackground is ignored. All outcomes were already handled
         * through progress updates.
         */
        @Override
        protected void onPostExecute(Boolean result) {// finish
            super.onPostExecute(result);
        }
    }

}
