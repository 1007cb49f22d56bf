/*
 * Supplies a base activity whose subclasses share one options menu: a manual sync request through
 * WorkManager, a language popup, about, feedback, settings and home navigation, and sign out. Sign
 * out runs on a background task that calls the server's logout, empties local tables and login
 * preferences, cancels notifications and then opens the login page with the task cleared. Static
 * helpers slide one panel in or out at a time, tracked by the shared CURRENT_ID and show_counter,
 * and animate with the static context. Touches that end outside a focused text field hide the soft
 * keyboard.
 */
package com.cymevo.visitor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cymevo.visitor.auth.ACVisitorLogin;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.guardpatrol.ACPatrolDataSource;
import com.cymevo.visitor.schoolbus.ACSchoolBusDataSource;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankTypesDataSource;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankVendorsDataSource;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankerTripDataSource;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Activity providing the common options menu, sign out and panel helpers.
 */
public class ACVisitorMenuActivity extends AppCompatActivity {

    /**
     * Set by every constructor and on every resume, so the static panel helpers below animate with
     * whichever activity was constructed or resumed last.
     */
    private static Context context;
    /**
     * Counts showPanel calls for CURRENT_ID not yet matched by hidePanel; the panel animates in
     * only when the count goes from 0 to 1, and out only when it goes from 1 to 0.
     */
    public static int show_counter = 0;
    /**
     * Id of the panel most recently shown through showPanel; it starts at 0, so a first call with
     * panelID 0 takes the same-panel branch.
     */
    public static int CURRENT_ID;

    public ACVisitorMenuActivity() { context = this; }

    @Override
    protected void onResume() {
        super.onResume();
        context = this;
    }

    /**
     * Handles presses on the options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case R.id.refresh: // Handle presses on the Refresh
                // Only a running DataSync unique work blocks a manual request; otherwise a one-off
                // AutoSyncWorker run is queued, marked as manual through its input data.
                if(!isDataSyncServiceRunning()) {
                    Data inputData  =  new Data.Builder()
                            .putBoolean("is_manual_sync", true)
                            .build();
                    OneTimeWorkRequest request =  new OneTimeWorkRequest.Builder(AutoSyncWorker.class)
                            .setInputData(inputData)
                            .build();
                    // With KEEP, a Refresh pressed while ManualDataSync is still queued or running
                    // is dropped instead of replacing the queued request.
                    WorkManager.getInstance(context).enqueueUniqueWork("ManualDataSync", ExistingWorkPolicy.KEEP, request);
                }
                else
                    Toast.makeText(context, context.getString(R.string.sync_already_running),
                            Toast.LENGTH_LONG).show();
                return true;
            case R.id.logout:  // Handle presses on the sign out
                // An AsyncTask can be executed only once, so every sign out press creates a new
                // task.
                AsyncSignOut task = new AsyncSignOut();
                task.execute(); //Execute the asynch job
                return true;
            case R.id.home:
                SaveFirebaseAnalytics.setUserAction("HomeScreen", "ChooseLanguageBtn", getBaseContext());
                PopupMenu popup = new PopupMenu(context, findViewById(R.id.home));
                //inflating menu from xml resource
                popup.getMenuInflater().inflate(R.menu.lang_menu, popup.getMenu());

                //adding click listener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.english_menu_item_id:
                                SaveFirebaseAnalytics.setUserAction("HomeScreen", "EnglishLanguage", getBaseContext());
                                // Each language item passes a language code to ACHelper.setLocale
                                // with the true flag; the English, Hindi, Marathi and Tamil items
                                // also log an analytics action first, the others do not.
                                ACHelper.setLocale("en", context, true);
                                return true;
                            case R.id.hindi_menu_item_id:
                                SaveFirebaseAnalytics.setUserAction("HomeScreen", "HindiLanguage", getBaseContext());
                                ACHelper.setLocale("hi", context, true);
                                return true;
                            case R.id.marathi_menu_item_id:
                                SaveFirebaseAnalytics.setUserAction("HomeScreen", "MarathiLanguage", getBaseContext());
                                ACHelper.setLocale("mr", context, true);
                                return true;
                            case R.id.gujarati_menu_item_id:
                                ACHelper.setLocale("gu", context, true);
                                return true;
                            case R.id.tamil_menu_item_id:
                                SaveFirebaseAnalytics.setUserAction("HomeScreen", "TamilLanguage", getBaseContext());
                                ACHelper.setLocale("ta", context, true);
                                return true;
                            case R.id.telugu_menu_item_id:
                                ACHelper.setLocale("te", context, true);
                                return true;
                            case R.id.bengali_menu_item_id:
                                ACHelper.setLocale("bn", context, true);
                                return true;
                            case R.id.oriya_menu_item_id:
                                ACHelper.setLocale("or", context, true);
                                return true;
                        }
                        // Item ids not matched above are still reported as handled.
                        return true;
                    }
                });
                popup.show();//showing popup menu
                return true;
            case R.id.About:
                displayAbout();
                return true;
            case R.id.feedback:
                Intent feedback = new Intent(this, Feedback.class);
                startActivity(feedback);
                return true;
            case R.id.settings:
                Intent aintent = new Intent(this, Settings.class);
                startActivity(aintent);
                return true;
            // android.R.id.home is the action bar's up button, not the app's R.id.home language
            // item; CLEAR_TOP returns to an existing HomeScreen by finishing the activities above
            // it in the task.
            case android.R.id.home:
                Intent intent = new Intent(this, HomeScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                // Returning false lets other handlers, such as fragments, process the item.
                return false;
        }
    }

    /**
     * Creates the progress dialog shown while signing out.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // A new dialog is made on every start, so AsyncSignOut always shows one bound to this
        // activity; dialog stays null until this has run.
        dialog = new ProgressDialog(this);
    }

    /**
     * Empties every local table the app fills: login, config, sync state, staff, members,
     * vehicles, visitors, service staff, tanker, school bus and patrol. Sign-out uses the fuller
     * ACHelper.clearDB(Context), which also empties blocks and units.
     */
    public void clearDB() {
        // The login record is cleared through ACVisitorLogin built on this activity; every other
        // table is reached through its data source singleton on the shared static context.
        new ACVisitorLogin(this).clear();
        ACVisitorConfigDataSource.getInstanceDataSource(context).clear_table_data();
        ACSyncStateDataSource.getInstanceDataSource(context).clear_sync_taable();
        ACStaffDataSource.getInstanceDataSource(context).clear_TABLE_STAFF();
        ACMemberDataSource.getInstanceDataSource(context).clear_members_table();
        ACRUMemberDataSource.getInstanceDataSource(context).clear_ru_member_table();
        ACVehiclesDataSource.getInstanceDataSource(context).clear_vehicles_table();

        // Pass, expected visitor, visitor host and visitor organisation data all sit behind the
        // one visitor data source.
        ACVisitorDataSource vs = ACVisitorDataSource.getInstanceDataSource(context);
        vs.clearPassData();
        vs.clearExpectedVisitorsData();
        vs.clearVisitorsHostData();
        vs.clearVisitorsOrg();

        //Service staff database
        ACServiceStaffDataSource serStaffDS = ACServiceStaffDataSource.getInstanceDataSource(context);
        serStaffDS.clear_service_staff_table();
        serStaffDS.clear_service_staff_ru_table();
        ACStaffAttendanceDataSource.getInstanceDataSource(context).clear_staff_attd_table();
        //Water Tanker
        ACTankerTripDataSource.getInstanceDataSource(context).clear_trips();
        ACTankTypesDataSource.getInstanceDataSource(context).clear_table();
        ACTankVendorsDataSource.getInstanceDataSource(context).clear_table();
        //School bus
        ACSchoolBusDataSource sds = ACSchoolBusDataSource.getInstanceDataSource(context);
        sds.clear_sch_buses();
        sds.clear_sch_bus_movements();
        //Guard patrol
        ACPatrolDataSource patrolDS = ACPatrolDataSource.getInstanceDataSource(context);
        patrolDS.clearPatrolStops();
        patrolDS.clearPatrolRoute();
        patrolDS.clearPatrolRouteMappings();
        patrolDS.clearPatrolRouteLogs();
        patrolDS.clearPatrolSwipes();
    }

    /**
     * Removes the signed-in community, user and device settings from the Login preferences,
     * leaving other keys such as registration_id in place, then cancels the app's notifications.
     */
    public void clearPreferences() {
        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("cname");
        editor.remove("uname");
        editor.remove("community_dir");
        editor.remove("comm_id");
        editor.remove("uid");
        editor.remove("len_ver_code");
        editor.remove("is_app_enabled");
        editor.remove("are_cached_cred_valid");
        editor.remove("printer_device_mac_id");
        editor.remove("attendance_device_id");
        editor.remove("appVersion");
        editor.remove("auto_sync_time_intval_for_vis");
        editor.remove("gk_auto_reject_manual_pass_time_limit");
        editor.remove("mand_staff_picture_while_entry");
        editor.remove("visitor_image_base_url");
        editor.remove("is_fcm_user_added");
        editor.remove("enable_staff_picture_on_entry");
        editor.remove("sel_block_id");
        editor.remove("staff_ask_for_body_temp");
        editor.remove("staff_ask_for_has_mask");
        editor.remove("staff_ask_for_has_gloves");
        editor.remove("should_ack_card_wait_tab_gk");

        // commit writes synchronously, so the keys are gone before the sign-out task moves on; it
        // is called from doInBackground, off the UI thread.
        editor.commit();
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling the app's notifications
        nMgr.cancel("PatrolRouteNotification", 11);
        nMgr.cancel(1);
        nMgr.cancel(2);
        nMgr.cancel(3);
        nMgr.cancel(4);
        nMgr.cancel(5);
        nMgr.cancel(6);
        nMgr.cancel(15);
    }

    /**
     * Opens the login screen as the only screen left for the user.
     */
    public void startLoginPage() {
        Intent intent = new Intent(this, Login.class);
        //clear the back stack before showing the login page
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Creates the menu item on the top right for settings.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        // The settings item is hidden only when a community id is stored and its print module
        // status is 0; with no stored id, its visibility stays as the menu resource defines it.
        ACVisitorConfigDataSource dsource = ACVisitorConfigDataSource.getInstanceDataSource(context);
        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
        String comm_id = pref.getString("comm_id", null);
        if (comm_id != null && 0 == dsource.getGkPrintModuleStatus(comm_id))
            menu.findItem(R.id.settings).setVisible(false);
        // About is forced visible only when the build flag is true; otherwise its visibility comes
        // from the menu resource.
        if (BuildConfig.DISPLAY_ABOUT)
            menu.findItem(R.id.About).setVisible(true);
        return true;
    }

    /**
     * Shows a dialog with the about text and the installed version code on the next line; if the
     * package lookup fails, the version shows as 0.
     */
    public void displayAbout() {
        Integer versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(this.getLocalClassName(), e.getMessage());
        }

        Context mContext = getBaseContext();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_dialog,(ViewGroup) findViewById(R.id.layout_root));
        StringBuilder builder = new StringBuilder();
        builder.append(mContext.getString(R.string.aboutitemdescription)).append("\n");
        builder.append(mContext.getString(R.string.app_version_code_label)).append(" ");
        builder.append(versionCode.toString());
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(builder.toString());
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
        alertdialog.setView(layout);
        AlertDialog alertDialog = alertdialog.create();
        alertDialog.show();

    }
    /**
     * Shared with AsyncSignOut and replaced in every onStart.
     */
    ProgressDialog dialog = null;
    /**
     * Signs out in the background: a no-network failure leaves the user signed in and only shows a
     * toast, while a successful logout, a server system error or an authorization error all clear
     * local data and preferences and end on the login page. onException marks the no-network case
     * so onPostExecute does not navigate.
     */
    public class AsyncSignOut extends AsyncTask<Void, String, String> {
        boolean onException = false;
        @Override
        protected void onPreExecute() {
            // The progress dialog is skipped while the activity is finishing; the background work
            // still runs.
            if(!isFinishing()) {
                dialog.setTitle(""); //$NON-NLS-1$
                dialog.setMessage(context.getString(R.string.signoutmessage));
                dialog.show();
            }
        }
        @Override
        protected String doInBackground(Void... params) {
            SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
            // The logout request carries the stored registration id only when one exists.
            ServerConnection s = new ServerConnection("logout_url");
            String gcm_reg_id = prefs.getString("registration_id", null);
            if (gcm_reg_id != null)
                s.addParams("gcm_reg_id", gcm_reg_id);
            try {
                // Local data is cleared only after getResponse returns or throws one of the
                // handled exceptions; the application's connection is closed only when the logout
                // call succeeds.
                s.getResponse(ACVisitorMenuActivity.this);
                new ACHelper().clearDB(getApplicationContext());
                clearPreferences();
                ((ACVisitorAndroidApplication)getApplicationContext()).closeConn();
            } catch ( ServerSystemException e) {
                new ACHelper().clearDB(getApplicationContext());
                clearPreferences();
            } catch (NoNetworkConnException nncex) {
                // publishProgress moves the no-network case to the UI thread, where
                // onProgressUpdate shows the toast and sets onException; 0 is the only value it
                // acts on.
                publishProgress("0");
            } catch (NotAuthorizedException nex) {
                // Local data is cleared here and onPostExecute opens the login page because
                // onException stays false.
                Log.i(ACVisitorMenuActivity.this.getLocalClassName(), nex.getMessage(), nex);
                new ACHelper().clearDB(getApplicationContext());
                clearPreferences();
            }
            // The result is not read; onPostExecute decides only by onException.
            return null;
        }
        //Override this method to display message on UI Thread as this method is executed on UI thread
        @Override
        protected void onProgressUpdate(String... values) {
            // Progress updates are posted to the UI thread ahead of the result, so onException is
            // already true by the time onPostExecute reads it.
            if (Integer.parseInt(values[0]) == 0) {
                Toast.makeText(context, R.string.noNetworkConnection, Toast.LENGTH_SHORT).show();
                if (dialog.isShowing())
                    dialog.dismiss();
                onException = true;
            }
        }
        @Override
        protected void onPostExecute(String result) { // this method is executed on UI Thread, it receives result from doInBackground()
            // The dialog is dismissed before navigating; in the no-network case it was already
            // dismissed in onProgressUpdate.
            if (!onException) {
                if (dialog.isShowing())
                    dialog.dismiss();
                //After the user is logged out he needs to be brought to login page
                startLoginPage();
            }
        }
    }
    /**
     * Repeated shows of the current panel only raise the counter and animate on the first one; a
     * new id hides the view passed in, records the id, sets the counter to 1 and shows that same
     * view again. Example: with CURRENT_ID 5 and counter 0, showPanel(v, true, 5) twice animates
     * once and leaves the counter at 2.
     */
    public static void showPanel(View v, boolean up, int panelID) {
        if (panelID == CURRENT_ID) {
            if (show_counter == 0)
                showLogic (v,up);
            show_counter++;
        }
        else
        {
            hideLogic (v,up);
            CURRENT_ID = panelID;
            show_counter = 1;
            showLogic(v,up);
        }
    }

    /**
     * Ids other than CURRENT_ID are ignored; the view hides only when the counter drops from 1, so
     * with a counter of 2 one hide leaves the panel visible and the counter at 1.
     */
    public static void hidePanel(View v, boolean up, int panelID) {

        if (panelID == CURRENT_ID) {
            if (show_counter == 1)
                hideLogic(v,up);
            show_counter--;
        }
    }

    /**
     * up picks the slide pair: slide_in and slide_out when true, slide_out_top and slide_in_top
     * when false, with hideLogic using the reverse of each.
     */
    public static void showLogic(View v, boolean up) {
        if (up)
            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in));
        else
            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_top));
        v.setVisibility(View.VISIBLE);
    }

    public static void hideLogic(View v, boolean up) {
        if (up)
            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out));
        else
            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));
        v.setVisibility(View.GONE);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch only to check that an EditText held it; the bounds test
        // then uses whatever holds focus after dispatch, falling back to that field.
        View v = getCurrentFocus();
        InputMethodManager imm;
        boolean ret = super.dispatchTouchEvent(ev);
        if (v instanceof EditText) {
            View w = getCurrentFocus() != null ? getCurrentFocus() : v;
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts raw screen coordinates into the focused view's parent coordinates so they
            // compare with getLeft and getTop. Example: a view at screen x 100 with left 20,
            // touched at raw x 50, gives 50 + 20 - 100 = -30, which is left of 20 and so outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            // Only a finger lifting outside the focused view hides the keyboard; the touch itself
            // is still dispatched normally and its result returned.
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(w.getWindowToken(), 0);
            }
        }
        return ret;

    }

    /**
     * Appends the req_symbol string to the given string resource and shows it in the TextView with
     * id parent_id; only the last character is raised and coloured red, so a longer symbol is
     * styled only at its end.
     */
    public void markReqField (int parent_id, int resource_id)
    {
        Context context = getBaseContext();
        String str = context.getResources().getString(resource_id) + context.getResources().getString(R.string.req_symbol);
        Spannable spanRange = new SpannableString(str);
        spanRange.setSpan(new SuperscriptSpan(), spanRange.length() - 1, spanRange.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanRange.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), spanRange.length() -1, spanRange.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv_buildings = (TextView) (findViewById(parent_id));
        tv_buildings.setText(spanRange);
    }
    /**
     * Blocks the calling thread on the WorkManager futures, here the UI thread of a menu press,
     * and reports true only when the first DataSync work entry is RUNNING; a failed or interrupted
     * lookup returns false.
     */
    private boolean isDataSyncServiceRunning() {
        boolean is_running = false;
        try {
            is_running = (WorkManager.getInstance(this).getWorkInfosForUniqueWork("DataSync").get().size() > 0) &&
                    (WorkManager.getInstance(this).
                            getWorkInfosForUniqueWork("DataSync").get().get(0)
                            .getState() == WorkInfo.State.RUNNING);
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return is_running;
    }
}
