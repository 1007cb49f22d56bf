/*
 * Runs a guard's patrol along one route: it lists the route's checkpoints in a vertical step view,
 * records a patrol log, and moves the steps forward as checkpoints are scanned. onCreate builds
 * the steps from ACPatrolDataSource, restores step states, start time and log guid after
 * recreation, and inserts the log only on first creation. Scans start from a bottom sheet that
 * checks camera permission, fine-location permission and GPS before opening ScanQR or ScanNFC with
 * the log guid, and onActivityResult marks the returned stop as done. Ending or cancelling opens
 * PatrolSelfie with a status, and its OK result closes this screen with RESULT_OK.
 */
package com.cymevo.visitor.guardpatrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vinay.stepview.VerticalStepView;
import com.vinay.stepview.models.Step;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Patrol screen for one route. The step states held in stepList are the patrol's progress, and
 * route_log_guid links this screen, the scanners and PatrolSelfie to a single log row.
 */
public class PatrolRouteScan extends AppCompatActivity {

    /**
     * Kept as an Activity so it can serve as the context for the data source and the dialog
     * builders, and so the confirm dialogs can check isFinishing().
     */
    Activity mContext;
    /**
     * Read from the launching intent's extras. It stays null when the intent has no extras, and it
     * is then passed as null to the data source lookups.
     */
    String route_id;

    /**
     * Kept as fields because the listeners on the inflated popup views must cancel the dialog that
     * holds them. The end dialog uses the appcompat AlertDialog and the stop dialog uses the
     * framework one.
     */
    androidx.appcompat.app.AlertDialog confirmEndPatrolDialog;
    AlertDialog confirmDelDialog;

    LinearLayout scan_row;
    VerticalStepView vertical_stepview;
    /**
     * Shared by the step view, the scan results and the end-of-patrol count. Steps are in the
     * order the checkpoint cursor returns them.
     */
    ArrayList<Step> stepList;
    TextView btn_comp_patrol;
    /**
     * image_location comes from the extras and is stored on the log as the route start image.
     */
    String route_log_guid,image_location;
    /**
     * Set once in onCreate, either to now or to the saved start time. The duration shown when the
     * patrol ends is measured from it.
     */
    Date start_dNow;

    /**
     * Request code for scanner results. The NFC scanner is also started with this code, so QR and
     * NFC results take the same path in onActivityResult.
     */
    public final int SCAN_QR = 466;
    public final int END_PATROL = 433;
    /**
     * Each permission request code names the scan flow that should resume once the grant comes
     * back in onRequestPermissionsResult.
     */
    private static final int PERMISSION_CAMERA_SCAN_QR = 617;
    private static final int PERMISSION_FINE_LOCATION_SCAN_QR = 619;
    private static final int PERMISSION_FINE_LOCATION_SCAN_NFC = 620;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patrol_route_scan_layout);

        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.patrol_route_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        if(extras != null){
            route_id = extras.getString("route_id");
            image_location = extras.getString("image_location");
        }

        vertical_stepview = (VerticalStepView) findViewById(R.id.checkpoint_view);
        btn_comp_patrol = (TextView) findViewById(R.id.btn_comp_patrol);

        vertical_stepview.setReverse(false);

        scan_row = (LinearLayout) findViewById(R.id.scan_row);

        stepList = new ArrayList<>();

        // One log id per patrol, kept across recreation of this activity. It goes to the scanners
        // and to PatrolSelfie so that scans and the end of the patrol refer to the log inserted below.
        boolean restored = savedInstanceState != null && savedInstanceState.getString("route_log_guid") != null;
        route_log_guid = restored ? savedInstanceState.getString("route_log_guid") : UUID.randomUUID().toString();

        // Locale.US keeps the stored digits ASCII whatever the device locale is. start_dNow is
        // assigned inside the call. After recreation it comes from the saved millis, so a patrol
        // started at 10:00 and recreated at 10:20 still measures its duration from 10:00.
        String dt_started = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(start_dNow = restored ? new Date(savedInstanceState.getLong("start_time")) : new Date());

        ACPatrolDataSource acPatrolDataSource = ACPatrolDataSource.getInstanceDataSource(mContext);

        // Each checkpoint row becomes one step, in cursor order.
        Cursor cp_cursor = acPatrolDataSource.getRouteCheckpointsbyRouteId(route_id);

        // With a null or empty cursor no steps are added and the step view shows an empty list.
        if(cp_cursor != null && cp_cursor.getCount() > 0){

            while(!cp_cursor.isAfterLast()){

                // Every step starts as NOT_COMPLETED. The stop guid is stored on the step so that
                // a scanner result can be matched back to it.
                Step step = new Step(cp_cursor.getString(cp_cursor.getColumnIndex("stop_name")),Step.State.NOT_COMPLETED);
                step.setStop_guid(cp_cursor.getString(cp_cursor.getColumnIndex("patrol_stop_guid")));

                stepList.add(step);

                cp_cursor.moveToNext();

            }

        }

        cp_cursor.close();

        //setting default state
        if(stepList != null && stepList.size() > 0){

            // The first checkpoint is the one shown as current before anything has been scanned.
            stepList.get(0).setState(Step.State.CURRENT);

        }

        // The saved arrays run parallel to stepList by index. The loop stops at the shortest of
        // the three, so if the route now has more checkpoints than were saved, the extra steps
        // keep their defaults. COMPLETED wins over CURRENT when both flags are set.
        if(restored){
            boolean[] completed = savedInstanceState.getBooleanArray("steps_completed");
            boolean[] current = savedInstanceState.getBooleanArray("steps_current");
            if(completed != null && current != null){
                for (int i = 0; i < stepList.size() && i < completed.length && i < current.length; i++) {
                    stepList.get(i).setState(completed[i] ? Step.State.COMPLETED : current[i] ? Step.State.CURRENT : Step.State.NOT_COMPLETED);
                }
            }
        }

        // The route version is stored on the log together with the start time and the start image.
        String version_number = acPatrolDataSource.getRouteVersionByRouteId(route_id);

        //create a route_log
        PatrolRouteLog patrolRouteLog = new PatrolRouteLog();
        patrolRouteLog.setRoute_log_id(route_log_guid);
        patrolRouteLog.setRoute_id(route_id);
        patrolRouteLog.setStarted_on(dt_started);
        patrolRouteLog.setRoute_start_image(image_location);
        patrolRouteLog.setVersion_number(version_number);
        patrolRouteLog.setLog_status("Inprocess");
        patrolRouteLog.setLog_sync_status("no");

        // The log is inserted as "Inprocess" and unsynced on the first creation only, so a
        // recreated activity keeps its log and guid. It is the PatrolSelfie
        // screen launched with END_PATROL that receives the final status.
        if(!restored){
            acPatrolDataSource.insertPatrolRouteLog(patrolRouteLog);
        }

        // The step view draws from stepList itself. Later state changes in the list only appear
        // after onIndicatorUpdated is called.
        vertical_stepview.setSteps(stepList)
                .setCompletedStepIcon(AppCompatResources.getDrawable(mContext, R.drawable.ic_custom_completed))
                .setNotCompletedStepIcon(AppCompatResources.getDrawable(mContext, R.drawable.ic_custom_not_completed))
                .setCurrentStepIcon(AppCompatResources.getDrawable(mContext, R.drawable.ic_custom_current))
                .setCompletedStepTextColor(getResources().getColor(R.color.font_primary))
                .setNotCompletedStepTextColor(getResources().getColor(R.color.font_secondary))
                .setCurrentStepTextColor(getResources().getColor(R.color.font_primary))
                .setCompletedLineColor(Color.parseColor("#B8DDF6"))
                .setNotCompletedLineColor(Color.parseColor("#B8DDF6"))
                .setTextSize(15)
                .setCircleRadius(12f)
                .setLineLength(50f);


        // Tapping the scan row opens the choice between NFC and QR scanning.
        scan_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showScanCPSheet();

            }
        });

        // Builds the summary for the end dialog from the current step states and the time elapsed
        // since start_dNow.
        btn_comp_patrol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //get session details: scanned and missed checkpoints
                int total_cp = 0, scanned_cp = 0;

                // COMPLETED steps count as scanned. NOT_COMPLETED and CURRENT steps go into
                // total_cp, which the dialog shows as missed. With 5 steps of which 3 are
                // completed, the dialog shows 3 scanned and 2 missed.
                for (Step step: stepList) {

                    if(step.getState().equals(Step.State.COMPLETED)){
                        scanned_cp = scanned_cp + 1;
                    }
                    else if(step.getState().equals(Step.State.NOT_COMPLETED) || step.getState().equals(Step.State.CURRENT)){
                        total_cp = total_cp + 1;
                    }
                }

                String time_taken = null;
                long minutes = 0, hours = 0;

                Date end_dNow = new Date();

                Calendar t_begin = Calendar.getInstance();
                t_begin.setTime(start_dNow);

                Calendar t_end = Calendar.getInstance();
                t_end.setTime(end_dNow);

                long start = t_begin.getTimeInMillis();
                long end = t_end.getTimeInMillis();

                // Elapsed time in milliseconds between the patrol start and the moment the button
                // is tapped.
                long diff = end - start;

                // Both divisions truncate. For 5,400,000 ms (90 minutes), minutes is 90 and hours
                // is 1, so the text uses hours with the singular label. For 2,700,000 ms, minutes
                // is 45 and the minutes label is used.
                minutes = diff / (60 * 1000);

                hours = diff / (60 * 60 * 1000);

                if (minutes >= 60){
                    if (hours == 1) {
                        time_taken = String.valueOf(hours) + " " + getString(R.string.hour_cap_label);
                    } else {
                        time_taken = String.valueOf(hours) + " " + getString(R.string.hours_cap_label);
                    }
                }
                else {
                    time_taken = String.valueOf(minutes) + " " + getString(R.string.mins_cap_label);
                }


                // Nothing is written here. The summary only feeds the confirm dialog, and the log
                // status is set by PatrolSelfie once the user confirms.
                confirmEndRoute(scanned_cp,total_cp,time_taken);
            }
        });
    }

    /**
     * A Bundle cannot hold Step objects, so each step's state is saved as two index-aligned flags,
     * completed and current, and NOT_COMPLETED is the case where neither is set. onCreate reads
     * these keys back along with the guid and start time.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("route_log_guid", route_log_guid);
        outState.putLong("start_time", start_dNow.getTime());
        boolean[] completed = new boolean[stepList.size()];
        boolean[] current = new boolean[stepList.size()];
        for (int i = 0; i < stepList.size(); i++) {
            completed[i] = stepList.get(i).getState().equals(Step.State.COMPLETED);
            current[i] = stepList.get(i).getState().equals(Step.State.CURRENT);
        }
        outState.putBooleanArray("steps_completed", completed);
        outState.putBooleanArray("steps_current", current);
    }

    /**
     * Both branches make the same request. On the first ask, the ACHelper call also records that
     * this permission has already been asked. The result arrives in onRequestPermissionsResult
     * under rqcode.
     */
    private void requestPermission(String permission, Integer rqcode) {
        if (ACHelper.isFirstTimeAskingPermission(this, permission)) {
            ACHelper.firstTimeAskingPermission(this, permission, false);
            ActivityCompat.requestPermissions(this, new String[]{permission}, rqcode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, rqcode);
        }
    }

    /**
     * Offers the system location settings. Neither button resumes the scan, so after turning GPS
     * on the user taps a scan option again.
     */
    private void showGPSAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enable_gps_label))
                .setMessage(getString(R.string.gps_enable_msg))
                .setPositiveButton(getString(R.string.gps_settings_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {
                        Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(viewIntent);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_menu, menu);
        return true;
    }

    /**
     * Home closes the screen without changing the log. The cancel menu item instead goes through
     * the stop confirmation and PatrolSelfie.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.cancel_action:
                confirmStopPatrol();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful scans change steps. A cancelled scanner leaves every state as it was.
        if(requestCode==SCAN_QR && resultCode==RESULT_OK){

            //update stepview
            String scanned_stop_guid = data.getStringExtra("stop_guid");

            // Every step with a matching guid becomes COMPLETED, and the step after it becomes
            // CURRENT unless it is already done. Scans out of order can leave several CURRENT
            // steps. For example, with A current and B and C pending, scanning B makes B completed
            // and C current while A stays current.
            for ( int i = 0; i< stepList.size(); i++) {
                if(stepList.get(i).getStop_guid().equals(scanned_stop_guid)){
                    stepList.get(i).setState(Step.State.COMPLETED);

                    if((i+1 < stepList.size()) && !stepList.get(i+1).getState().equals(Step.State.COMPLETED)){
                        stepList.get(i+1).setState(Step.State.CURRENT);
                    }
                }
            }

            // Redraws the step view from the updated list.
            vertical_stepview.onIndicatorUpdated();

        }

        // PatrolSelfie returned OK after ending or cancelling the patrol, so this screen reports
        // RESULT_OK with empty extras to its caller and closes. Any other result keeps the patrol
        // open.
        if(requestCode==END_PATROL && resultCode==RESULT_OK){

            Bundle bd = new Bundle();

            Intent i = new Intent();
            i.putExtras(bd);
            setResult(RESULT_OK,i);

            finish();

        }
    }

    /**
     * Reuses the generic stop/delete dialog layout with texts for stopping a patrol. Confirming
     * sends the log to PatrolSelfie with the status "Cancelled".
     */
    private void confirmStopPatrol() {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.confirm_stop_delete_dialog, null);

        TextView dialog_cancel_btn = (TextView) popupView.findViewById(R.id.cancel_dialog);
        TextView dialog_del_btn = (TextView) popupView.findViewById(R.id.delete_dialog);
        TextView desc_label = (TextView) popupView.findViewById(R.id.desc_txt);
        TextView title_label = (TextView) popupView.findViewById(R.id.title_txt);

        title_label.setText(R.string.confirm_stop_patrol_label);
        desc_label.setText(R.string.confirm_stop_patrol_msg);
        dialog_cancel_btn.setText(R.string.no_go_back_label);
        dialog_del_btn.setText(R.string.stop_patrol_label);

        dialog_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelDialog.cancel();
            }
        });

        dialog_del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before PatrolSelfie opens, so it is gone when the user
                // comes back without finishing.
                confirmDelDialog.cancel();

                // PatrolSelfie receives the route, the end flag, the log guid and the status. The
                // guid is the one inserted in onCreate, so it names the same log row.
                Intent i = new Intent(mContext,PatrolSelfie.class);
                i.putExtra("route_id",route_id);
                i.putExtra("is_patrol_end",true);
                i.putExtra("route_log_guid",route_log_guid);
                i.putExtra("log_status","Cancelled");
                startActivityForResult(i,END_PATROL);

            }
        });

        AlertDialog.Builder alertBox = new AlertDialog.Builder(mContext);
        alertBox.setView(popupView);
        confirmDelDialog = alertBox.create();
        // Does not show the dialog while the activity is finishing, because its window would no
        // longer be valid.
        if (!mContext.isFinishing()) {
            confirmDelDialog.show();
        }

    }

    /**
     * Shows the scanned count, missed count and duration computed by the complete button.
     * Confirming sends the same log to PatrolSelfie with the status "Completed".
     */
    private void confirmEndRoute(int scanned_cp, int total_cp, String time_taken){

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.end_patrol_route_layout, null);

        TextView cp_scanned_label = (TextView) popupView.findViewById(R.id.cp_scanned_value);
        TextView cp_missed_label = (TextView) popupView.findViewById(R.id.cp_missed_value);
        TextView duration_label = (TextView) popupView.findViewById(R.id.time_taken_txt);

        TableRow dialog_cancel_btn = (TableRow) popupView.findViewById(R.id.cancel_dialog);
        TableRow dialog_del_btn = (TableRow) popupView.findViewById(R.id.delete_dialog);

        duration_label.setText(time_taken);
        // total_cp holds the NOT_COMPLETED and CURRENT steps and is shown in the missed field.
        cp_missed_label.setText(String.valueOf(total_cp));
        cp_scanned_label.setText(String.valueOf(scanned_cp));

        dialog_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmEndPatrolDialog.cancel();
            }
        });

        dialog_del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmEndPatrolDialog.cancel();

                Intent i = new Intent(mContext,PatrolSelfie.class);
                i.putExtra("route_id",route_id);
                i.putExtra("is_patrol_end",true);
                i.putExtra("route_log_guid",route_log_guid);
                i.putExtra("log_status","Completed");
                startActivityForResult(i,END_PATROL);

            }
        });

        androidx.appcompat.app.AlertDialog.Builder alertBox = new androidx.appcompat.app.AlertDialog.Builder(mContext);
        alertBox.setView(popupView);
        confirmEndPatrolDialog = alertBox.create();
        if (!mContext.isFinishing()) {
            confirmEndPatrolDialog.show();
        }

    }

    /**
     * Checks only the GPS provider, so a device with only network location turned on counts as
     * disabled and gets the GPS alert.
     */
    private boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) getSystemService( LOCATION_SERVICE );
        return manager.isProviderEnabled( LocationManager.GPS_PROVIDER );

    }

    /**
     * Resumes whichever scan flow asked for the permission. A grant goes on to the next check, and
     * a denial may lead to the app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_CAMERA_SCAN_QR: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With camera granted, location is still needed. If it is missing, it is
                    // requested under PERMISSION_FINE_LOCATION_SCAN_QR, which then opens ScanQR
                    // once granted.
                    if (ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, this)) {
                        if (isLocationEnabled()) //Location is enabled
                        {
                            Intent scanQR = new Intent(this, ScanQR.class);
                            scanQR.putExtra("is_route_scan",true);
                            scanQR.putExtra("route_log_guid",route_log_guid);
                            startActivityForResult(scanQR,SCAN_QR);
                        }
                        else { //Show alert to enable gps
                            showGPSAlert();
                        }
                    } else {
                        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_FINE_LOCATION_SCAN_QR);
                    }
                }
                else {
                    // After a denial, false here means the system will no longer show the prompt,
                    // so the only way forward is the app's settings page. When it is true, nothing
                    // is shown and the user can tap scan again to be asked once more.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.setTitle(getString(R.string.permission_neccessary_label));
                        dialogBuilder.setMessage(getString(R.string.never_ask_again_msg_camera_permission));
                        dialogBuilder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialogBuilder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A "package" URI with this app's package name opens this app's
                                // details page in system settings.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                }
                // return and break have the same effect here, since nothing follows the switch.
                return;
            }
            // This code is only requested from paths where the camera is already granted, so a
            // location grant leads straight to the GPS check and ScanQR.
            case PERMISSION_FINE_LOCATION_SCAN_QR:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isLocationEnabled()) //Location is enabled
                    {
                        Intent scanQR = new Intent(PatrolRouteScan.this, ScanQR.class);
                        scanQR.putExtra("is_route_scan",true);
                        scanQR.putExtra("route_log_guid",route_log_guid);
                        startActivityForResult(scanQR,SCAN_QR);
                    }
                    else { //Show alert to enable gps
                        showGPSAlert();
                    }
                }
                else{
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.setTitle(getString(R.string.permission_neccessary_label));
                        // The resource name is spelled as it stands in the project, and the same
                        // message is used for the NFC path below.
                        dialogBuilder.setMessage(getString(R.string.never_ask_again_msg_loaction_permission));
                        dialogBuilder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialogBuilder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                }
                break;
            // The NFC flow needs only location. Its scanner is started with SCAN_QR, so its result
            // updates steps the same way as a QR scan.
            case PERMISSION_FINE_LOCATION_SCAN_NFC:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isLocationEnabled()) //Location is enabled
                    {
                        Intent scanNFC = new Intent(PatrolRouteScan.this, ScanNFC.class);
                        scanNFC.putExtra("is_route_scan",true);
                        scanNFC.putExtra("route_log_guid",route_log_guid);
                        startActivityForResult(scanNFC,SCAN_QR);

                    }
                    else { //Show alert to enable gps
                        showGPSAlert();
                    }
                }
                else{
                    // Same settings fallback as the QR location case, used when location was
                    // denied for an NFC scan.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.setTitle(getString(R.string.permission_neccessary_label));
                        dialogBuilder.setMessage(getString(R.string.never_ask_again_msg_loaction_permission));
                        dialogBuilder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialogBuilder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                }
                break;
        }
    }


    /**
     * The bottom sheet is built fresh on each tap. Each option closes the sheet before opening a
     * scanner, showing the GPS alert or requesting a permission, so only one of these is on screen
     * at a time.
     */
    private void showScanCPSheet() {

        View modalLayout = getLayoutInflater().inflate(R.layout.scan_cp_options_layout, null);

        ImageView btnClose = modalLayout.findViewById(R.id.btn_close_dialog);
        TextView btnScanNFC = modalLayout.findViewById(R.id.btn_scan_nfc);
        TextView btnScanQR = modalLayout.findViewById(R.id.btn_scan_qr);

        BottomSheetDialog dialog = new BottomSheetDialog(this);

        btnScanNFC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NFC scanning checks only fine-location permission and GPS. The camera is not
                // involved.
                if (ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, PatrolRouteScan.this)) {
                    if (isLocationEnabled())
                    {
                        dialog.dismiss();
                        Intent intent = new Intent(PatrolRouteScan.this, ScanNFC.class);
                        intent.putExtra("is_route_scan",true);
                        intent.putExtra("route_log_guid",route_log_guid);
                        startActivityForResult(intent,SCAN_QR);
                    }
                    else { //Show alert to enable gps
                        dialog.dismiss();
                        showGPSAlert();
                    }
                }
                else {
                    dialog.dismiss();
                    requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_FINE_LOCATION_SCAN_NFC);
                }

            }
        });

        btnScanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // QR scanning checks camera, then location, then GPS, in that order. A missing camera
            // permission is requested first, and its grant handler checks location next.
            if (ACHelper.isPermissionAllowed(Manifest.permission.CAMERA, PatrolRouteScan.this)) {
                if (ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, PatrolRouteScan.this)) {
                    if (isLocationEnabled())
                    {
                        dialog.dismiss();
                        Intent intent = new Intent(PatrolRouteScan.this, ScanQR.class);
                        intent.putExtra("is_route_scan",true);
                        intent.putExtra("route_log_guid",route_log_guid);
                        startActivityForResult(intent,SCAN_QR);
                    }
                    else { //Show alert to enable gps
                        dialog.dismiss();
                        showGPSAlert();
                    }
                }
                else {
                    dialog.dismiss();
                    requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_FINE_LOCATION_SCAN_QR);
                }
            }
            else {
                dialog.dismiss();
                requestPermission(Manifest.permission.CAMERA, PERMISSION_CAMERA_SCAN_QR);
            }

            }
        });


        // Closing only dismisses the sheet and leaves the steps and the log unchanged.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        // The listeners above capture dialog, so it is created before them and shown only after
        // its content view is set.
        dialog.setContentView(modalLayout);
        dialog.show();
    }

}
