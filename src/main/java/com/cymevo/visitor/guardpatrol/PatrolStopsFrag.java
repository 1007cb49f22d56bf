/*
 * Shows the patrol stops stored in the local patrol database as a list sorted by name, and lets
 * the user add a stop, edit a stop or open a stop's swipes. onStart rebuilds patrolStopList from a
 * cursor each time the fragment starts and hands that list to PatrolStopsAdapter. Each row of the
 * adapter opens the edit screen or the swipes screen for its stop. Adding and editing both need
 * the fine location permission and an enabled GPS provider; when either is missing, the code calls
 * requestPermission or showGPSAlert instead, and onRequestPermissionsResult picks up the answer by
 * request code. The add button and the edit icons show only when authObj allows the create or
 * update URL read from the url bundle.
 */
package com.cymevo.visitor.guardpatrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.R;
import com.cymevo.visitor.auth.ACVisitorAuthorization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;

public class PatrolStopsFrag extends Fragment {

    ListView mPatrolStopsListView;

    /**
     * Set in onAttach and used as the Context for database access, intents, dialogs, permission
     * checks and system services, so every path below assumes the fragment is attached.
     */
    Activity mContext;
    TextView action_add_new_stop;
    TextView action_del_stop;
    RelativeLayout no_stops_layout;
    /**
     * Created once in onCreate and refilled in onStart; the adapter keeps a reference to this same
     * list object rather than its own copy.
     */
    ArrayList<PatrolStop> patrolStopList;
    AlertDialog confirmDelDialog;

    /**
     * The two request codes let onRequestPermissionsResult tell whether the location request came
     * from the add button or from a row's edit icon.
     */
    private static final int PERMISSION_FINE_LOCATION_ADD_CHECKPOINT = 450;
    private static final int PERMISSION_FINE_LOCATION_EDIT_CHECKPOINT = 451;

    /**
     * Supplies the URL keys that are passed to authObj.isAllowed to decide which actions are
     * shown.
     */
    ResourceBundle rb;

    int sel_stop_count = 0;


    ACVisitorAuthorization authObj;

    /**
     * Keeps the attached Activity because permission requests, dialogs and isFinishing checks
     * below need an Activity and not just a Context.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    /**
     * Only inflates the layout and binds the views; the data and click listeners are set in
     * onStart, which runs after the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View patrolStopsFragView = inflater.inflate(R.layout.guard_patrol_stops_frag_layout, container, false);

        mPatrolStopsListView = (ListView) patrolStopsFragView.findViewById(R.id.gp_stops_list);
        action_add_new_stop = (TextView) patrolStopsFragView.findViewById(R.id.action_add_new_stop);
        action_del_stop = (TextView) patrolStopsFragView.findViewById(R.id.action_del_stop);
        no_stops_layout = (RelativeLayout) patrolStopsFragView.findViewById(R.id.no_stops_layout);
        return patrolStopsFragView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        patrolStopList = new ArrayList<>();
        rb = ResourceBundle.getBundle("com.cymevo.visitor.url");

        authObj = ACVisitorAuthorization.getAuthorization();
    }

    @Override
    public void onStart() {
        super.onStart();


        // Reloaded on every onStart, so stops saved by AddEditPatrolStop appear when the user
        // returns to this screen.
        ACPatrolDataSource patrolDBHelper = ACPatrolDataSource.getInstanceDataSource(mContext);
        Cursor c = patrolDBHelper.getPatrolStops();

        // A non-empty cursor shows the list and hides the empty-state layout; a null or empty
        // cursor does the reverse.
        if (c != null && c.getCount() > 0) {

            patrolStopList.clear();
            mPatrolStopsListView.setVisibility(View.VISIBLE);
            no_stops_layout.setVisibility(View.GONE);


            // Each row becomes a PatrolStop built from name, area and guid, with latitude,
            // longitude and stop id set afterwards; all columns are read by name, so a renamed
            // column makes getColumnIndex return -1.
            c.moveToFirst();

            while(!c.isAfterLast()) {
                PatrolStop stop_info = new PatrolStop(c.getString(c.getColumnIndex("stop_name")),
                        c.getString(c.getColumnIndex("stop_area")),
                        c.getString(c.getColumnIndex("patrol_stop_guid")));
                stop_info.setLatitude(c.getString(c.getColumnIndex("stop_latitude")));
                stop_info.setLongitude(c.getString(c.getColumnIndex("stop_longitude")));
                stop_info.setStop_id(c.getString(c.getColumnIndex("stop_id")));
                patrolStopList.add(stop_info);
                c.moveToNext();
            }
        } else {
            mPatrolStopsListView.setVisibility(View.GONE);
            no_stops_layout.setVisibility(View.VISIBLE);
        }
        // The cursor is closed in both branches once its rows have been copied into
        // patrolStopList.
        if (c != null) {
            c.close();
        }
        // String.compareTo orders by character code and is case-sensitive, so "Zone B" sorts
        // before "gate" because uppercase letters have lower codes than lowercase ones.
        Collections.sort(patrolStopList, new Comparator<PatrolStop>() { //sort in ascending order
            @Override
            public int compare(PatrolStop patrolStop, PatrolStop patrolStop2) {
                return patrolStop.getPatrol_stop_point_name().compareTo(patrolStop2.getPatrol_stop_point_name());
            }
        });
        // A fresh adapter is attached on every onStart, wrapping the list that was just refilled.
        PatrolStopsAdapter patrolStopsAdapter = new PatrolStopsAdapter(patrolStopList, mContext);
        mPatrolStopsListView.setAdapter(patrolStopsAdapter);



        // The add action is shown only when the create-stops URL is authorized for the current
        // user.
        if(authObj.isAllowed(rb.getString("m_create_patrol_stops_url"))) {
            action_add_new_stop.setVisibility(View.VISIBLE);
        } else {
            action_add_new_stop.setVisibility(View.GONE);
        }

        action_add_new_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Both the location permission and the GPS provider must be on before the add
                    // screen opens; if the permission is granted but GPS is off, the GPS alert is
                    // shown, and if the permission is missing it is requested first even when GPS
                    // is also off.
                    if(ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, mContext) && isLocationEnabled()) {
                        Intent addPatrolStop = new Intent(mContext, AddEditPatrolStop.class);
                        // is_edit false marks a new stop; the edit path sends true together with
                        // the stop's fields.
                        addPatrolStop.putExtra("is_edit", false);
                        startActivity(addPatrolStop);
                    } else {
                        if (!ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, mContext)) {
                            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_FINE_LOCATION_ADD_CHECKPOINT);
                        }  else if(!isLocationEnabled()) {
                            showGPSAlert();
                        }

                        return;
                    }
            }
            });

        action_del_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmStopDelete();
            }
        });
    }


    /**
     * Builds the confirm dialog from a custom layout. The dialog is kept in confirmDelDialog so
     * the cancel button's listener, which is created before the dialog, can close it when clicked.
     */
    private void ConfirmStopDelete() {

        // The delete handling is currently not in use.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.confirm_stop_delete_dialog, null);

        TextView cancel_del = (TextView) dialogView.findViewById(R.id.cancel_dialog);
        TextView delete_stop = (TextView) dialogView.findViewById(R.id.delete_dialog);

        cancel_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Safe to reach at click time because confirmDelDialog is assigned at creation,
                // before the dialog is shown.
                confirmDelDialog.cancel();
            }
        });

        delete_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        AlertDialog.Builder delDiagBuilder = new AlertDialog.Builder(mContext);
        delDiagBuilder.setView(dialogView);
        confirmDelDialog = delDiagBuilder.create();

        // Skips showing the dialog when the activity is finishing, since showing a dialog on a
        // finishing window can throw.
        if(!mContext.isFinishing()) {
            confirmDelDialog.show();
        }
    }

    /**
     * Binds each PatrolStop to a row. The row has name and area text, an edit icon gated by
     * authorization, and a tap on the whole row that opens the stop's swipes.
     */
    public class PatrolStopsAdapter extends BaseAdapter {

        public ArrayList <PatrolStop> stops_list;
        private LayoutInflater inflater;
        Activity activity;

        public PatrolStopsAdapter(ArrayList<PatrolStop> stops_list, Activity activity) {
            this.stops_list = stops_list;
            this.activity = activity;
        }

        @Override
        public int getCount() { return stops_list.size(); }

        @Override
        public PatrolStop getItem(int position) {
            return stops_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable across re-sorts or reloads.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // The inflater is fetched lazily from the fragment's mContext on the first getView
            // call, not from the activity passed to the constructor.
            if (inflater == null) {
                inflater = (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            }


            StopHolder viewHolder;
            // Standard holder pattern: a new row inflates and caches its child views in a
            // StopHolder tag, and a recycled row reuses that tag.
            if (view == null) {
                view = inflater.inflate(R.layout.guard_patrol_stop_layout, viewGroup, false);
                viewHolder = new StopHolder();
                viewHolder.stop_name_view = (TextView) view.findViewById(R.id.patrol_point_name_txt);
                viewHolder.stop_area_view = (TextView) view.findViewById(R.id.patrol_point_area_txt);

                viewHolder.edit_patrol_point = (ImageView) view.findViewById(R.id.edit_patrol_point);
                viewHolder.root_layout = (RelativeLayout) view.findViewById(R.id.root_layout);

                view.setTag(viewHolder);

            } else {
                viewHolder = (StopHolder) view.getTag();
            }

            // Declared final so the click listeners below capture this position's stop.
            final PatrolStop stop_info = stops_list.get(position);
            viewHolder.stop_name_view.setText(stop_info.getPatrol_stop_point_name());
            viewHolder.stop_area_view.setText(stop_info.getPatrol_stop_area_name());
            // The update-stops URL is checked for every row, so each row's icon visibility follows
            // the current authorization.
            if(authObj.isAllowed(rb.getString("m_update_patrol_stops_url"))) {
                viewHolder.edit_patrol_point.setVisibility(View.VISIBLE);
            } else {
                viewHolder.edit_patrol_point.setVisibility(View.GONE);
            }

            // The listeners are set again on every getView call so that a recycled row acts on its
            // current stop and not the stop it showed before.
            viewHolder.edit_patrol_point.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Same gate as the add button; the edit screen receives the stop's guid, name,
                    // area, coordinates and id so it can prefill its fields.
                    if(ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, mContext) && isLocationEnabled()) {
                        Intent addPatrolStop = new Intent(mContext, AddEditPatrolStop.class);
                        addPatrolStop.putExtra("is_edit", true);
                        addPatrolStop.putExtra("stop_guid", stop_info.getStop_guid());
                        addPatrolStop.putExtra("stop_name", stop_info.getPatrol_stop_point_name());
                        addPatrolStop.putExtra("stop_area", stop_info.getPatrol_stop_area_name());
                        addPatrolStop.putExtra("stop_lat", stop_info.getLatitude());
                        addPatrolStop.putExtra("stop_long", stop_info.getLongitude());
                        addPatrolStop.putExtra("stop_id", stop_info.getStop_id());
                        startActivity(addPatrolStop);
                    } else {
                        if (!ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, mContext)) {
                            // The edit request code is used here; its result handler has no stop
                            // to open, so after a grant it only checks GPS.
                            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_FINE_LOCATION_EDIT_CHECKPOINT);
                        }  else if(!isLocationEnabled()) {
                            showGPSAlert();
                        }

                        return;
                    }
                }
            });

            // Opening a stop's swipes needs neither the location permission nor an authorization
            // check.
            viewHolder.root_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //open ViewStopSwipes activity here.
                    //pass stop name, area and guid as parameter to this activity.

                    Intent view_swipes = new Intent(mContext, ViewStopSwipes.class);
                    view_swipes.putExtra("stop_name", stop_info.getPatrol_stop_point_name());
                    view_swipes.putExtra("stop_area", stop_info.getPatrol_stop_area_name());
                    view_swipes.putExtra("stop_guid", stop_info.getStop_guid());

                    startActivity(view_swipes);
                }
            });
            return view;
        }

        class StopHolder {
            TextView stop_name_view;
            TextView stop_area_view;
            ImageView edit_patrol_point;
            RelativeLayout root_layout;
        }
    }

    /**
     * Both branches ask the host activity for the permission with the given code; on the first
     * ask, the ACHelper flag is also set to false so that later calls are no longer treated as
     * first-time.
     */
    private void requestPermission(String permission, Integer requestCode) {
        // Request the given permission through the hosting activity
        if(ACHelper.isFirstTimeAskingPermission(mContext, permission)){

            ACHelper.firstTimeAskingPermission(mContext, permission, false);
            ActivityCompat.requestPermissions(mContext, new String[]{permission}, requestCode);

        }else {
            ActivityCompat.requestPermissions(mContext, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Each case handles a grant or a denial of the same fine location permission; only the add
        // case goes on to open a screen after a grant.
        switch(requestCode) {
            //Case for the ADD Checkpoint
            case PERMISSION_FINE_LOCATION_ADD_CHECKPOINT:
                // An empty grantResults array, which occurs when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // user granted the permission
                    //On permission grant open the Add checkpoint screen
                    if (isLocationEnabled()) {
                        Intent addPatrolStop = new Intent(mContext, AddEditPatrolStop.class);
                        addPatrolStop.putExtra("is_edit", false);
                        startActivity(addPatrolStop);
                    } else {
                        showGPSAlert();
                    }
                } else {
                    // user denied, point to the app settings if the request can no longer be shown
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setCancelable(true);
                        builder.setTitle(getString(R.string.permission_neccessary_label));
                        builder.setMessage(getString(R.string.never_ask_again_msg_loaction_permission));

                        builder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The "package" URI selects this app's own details page in system
                                // settings.
                                intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                                startActivity(intent);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;

            //Case for the EDIT checkpoint
            case PERMISSION_FINE_LOCATION_EDIT_CHECKPOINT:
                // Handles the edit request the same way, except that a grant with GPS on opens
                // nothing; the user taps the edit icon again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // user granted the permission
                    if (isLocationEnabled()) {
                        //do nothing
                    } else {
                        showGPSAlert();
                    }
                } else {
                    // user denied, point to the app settings if the request can no longer be shown
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setCancelable(true);
                        builder.setTitle(getString(R.string.permission_neccessary_label));
                        builder.setMessage(getString(R.string.never_ask_again_msg_loaction_permission));

                        builder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                                startActivity(intent);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
        }
    }

    /**
     * Only the GPS provider counts, so a device that has network location on but GPS off is
     * reported as disabled.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    //common function to show GPS alert
    private void showGPSAlert() {
        AlertDialog.Builder gpsDialog = new AlertDialog.Builder(mContext);
        gpsDialog.setTitle(getString(R.string.enable_gps_label))
                .setMessage(getString(R.string.gps_enable_msg))
                .setPositiveButton(getString(R.string.gps_settings_label),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramDialogInterface,
                                                int paramInt) {
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramDialogInterface,
                                                int paramInt) {
                                return;
                            }
                        });
        gpsDialog.show();
    }
}
