/*
 * Shows the locally stored patrol routes as rows in a RecyclerView and lets the user add or edit
 * routes, change a route's status, view its checkpoints and start a patrol. loadRouteData reads
 * routes from ACPatrolDataSource into mPatrolRoutes, sorted by name. RoutesAdapter holds that same
 * list, so refilling it in place and calling notifyDataSetChanged refreshes the rows. A status
 * change goes through a confirmation dialog and then through UpdatePatrolRouteStatusTask, which
 * calls the server on a background thread. Only after the server confirms does the task change the
 * local database, on the UI thread, and reload the list. Which buttons and menu items appear
 * depends on authObj.isAllowed, called with strings looked up in rb.
 */
package com.cymevo.visitor.guardpatrol;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.auth.ACVisitorAuthorization;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onAttach keeps the activity, onCreate builds the list and loads rb
 * and authObj, onCreateView binds the views, and onStart, which needs all of these, wires the
 * listeners and loads data.
 */
public class PatrolRoutesFrag extends Fragment {
    private static final String TAG = "PatrolRoutesFrag";
    /**
     * The host activity, stored in onAttach. It serves as the Context for intents, dialogs and the
     * data source, and as the target of the isFinishing checks before dialogs are shown or
     * dismissed.
     */
    Activity mContext;
    TextView action_add_route_stop;
    RecyclerView routes_view;
    RoutesAdapter adapter;
    /**
     * Shared by reference with RoutesAdapter. loadRouteData clears and refills this list instead
     * of replacing it, which is why notifying the adapter is enough to refresh the rows.
     */
    ArrayList<PatrolRoute> mPatrolRoutes;
    /**
     * Progress dialog created in the task's onPreExecute and closed through closeDialog; the
     * bottom sheet in the checkpoints click handler is a separate local variable with the same
     * name.
     */
    ProgressDialog dialog;
    /**
     * Holds the latest server reply. It is written by UpdatePatrolRouteStatusTask on its
     * background thread.
     */
    AppResponseBean response;
    /**
     * Keys looked up in rb give the strings that authObj.isAllowed checks, and these checks decide
     * which actions are visible.
     */
    ResourceBundle rb;
    ACVisitorAuthorization authObj;
    /**
     * Request codes that onActivityResult uses to tell the add, edit and start-patrol results
     * apart.
     */
    public final int ADD_NEW_ROUTE = 475;
    public final int EDIT_NEW_ROUTE = 411;
    public final int START_PATROL = 488;
    RelativeLayout root_layout,no_routes_layout;
    /**
     * Shared by all three confirm methods. Their button listeners read this field when clicked, so
     * it must hold the dialog most recently built; each confirm method overwrites it before
     * showing.
     */
    AlertDialog confirmDelDialog;
    /**
     * Passed to requestPermission and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_CODE_CAMERA = 125;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext=activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance; later code only mutates it, which the adapter built
        // in onStart depends on.
        mPatrolRoutes =new ArrayList<>();
        // Loaded from the classpath by base name. A key missing from it makes getString throw
        // MissingResourceException at the permission checks below.
        rb= ResourceBundle.getBundle("com.cymevo.visitor.url");
        authObj= ACVisitorAuthorization.getAuthorization();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.patrol_route_frag_layout, container, false);
        action_add_route_stop =(TextView) view.findViewById(R.id.action_add_route_stop);
        routes_view=(RecyclerView) view.findViewById(R.id.routes_list);
        root_layout=(RelativeLayout)view.findViewById(R.id.root_layout);
        no_routes_layout=(RelativeLayout)view.findViewById(R.id.no_routes_layout);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The add button appears only when the create-route entry is allowed; GONE also removes it
        // from the layout.
        if (authObj.isAllowed(rb.getString("m_create_patrol_route_url"))){
            action_add_route_stop.setVisibility(View.VISIBLE);
        } else {
            action_add_route_stop.setVisibility(View.GONE);
        }

        action_add_route_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add path passes is_edit false and no route; its result returns under
                // ADD_NEW_ROUTE.
                Intent i=new Intent(mContext, AddEditPatrolRoute.class);
                i.putExtra("is_edit",false);
                startActivityForResult(i,ADD_NEW_ROUTE);
            }
        });

        // onStart runs every time the fragment becomes started, including on return from the add,
        // edit and patrol activities, so the list is reread from the local database there. The
        // adapter is then rebuilt on the same list object.
        loadRouteData();
        // Vertical single-column list.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        routes_view.setLayoutManager(layoutManager);
        adapter=new RoutesAdapter(mPatrolRoutes);
        routes_view.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Feedback is given only for RESULT_OK. A cancelled activity, or any other request code,
        // is passed to super and nothing else happens. The three branches differ only in their
        // message, and the START_PATROL branch also starts a sync.
        if (requestCode == ADD_NEW_ROUTE && resultCode == Activity.RESULT_OK){

            Snackbar snackbar = Snackbar.make(root_layout, getString(R.string.new_route_added_msg), Snackbar.LENGTH_LONG);
            View snackbar_view = snackbar.getView();
            // Finds the Snackbar's own text view by its material id, to put the completed icon to
            // the left of the text, padded by a dimension resource converted to pixels.
            TextView textView = (TextView) snackbar_view.findViewById(R.id.snackbar_text);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_custom_completed, 0, 0, 0);
            textView.setCompoundDrawablePadding(
                    getResources().
                            getDimensionPixelOffset(R.dimen.secondary_info_text_size));
            snackbar.show();

        } else if (requestCode == START_PATROL && resultCode == Activity.RESULT_OK){

            Snackbar snackbar = Snackbar.make(root_layout, getString(R.string.patrol_comp_label), Snackbar.LENGTH_LONG);
            View snackbar_view = snackbar.getView();
            TextView textView = (TextView) snackbar_view.findViewById(R.id.snackbar_text);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_custom_completed, 0, 0, 0);
            textView.setCompoundDrawablePadding(
                    getResources().
                            getDimensionPixelOffset(R.dimen.secondary_info_text_size));
            snackbar.show();

            // Once a patrol ends with RESULT_OK, PatrolRouteLogsSyncCheck is built on the host
            // activity and its sync service is started.
            new PatrolRouteLogsSyncCheck(mContext).startSyncService();

        } else if (requestCode == EDIT_NEW_ROUTE && resultCode == Activity.RESULT_OK){

            Snackbar snackbar = Snackbar.make(root_layout, getString(R.string.route_updated_label), Snackbar.LENGTH_LONG);
            View snackbar_view = snackbar.getView();
            TextView textView = (TextView) snackbar_view.findViewById(R.id.snackbar_text);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_custom_completed, 0, 0, 0);
            textView.setCompoundDrawablePadding(
                    getResources().
                            getDimensionPixelOffset(R.dimen.secondary_info_text_size));
            snackbar.show();
        }
    }

    /**
     * Binds each PatrolRoute to a RouteRow and uses a single view type. mRoutesList is the
     * fragment's own list, not a copy.
     */
    public class RoutesAdapter extends RecyclerView.Adapter{

        private ArrayList<PatrolRoute> mRoutesList;

        public RoutesAdapter(ArrayList<PatrolRoute> mRoutesList) {
            this.mRoutesList = mRoutesList;
        }

        @Override
        public int getItemCount() {
            return mRoutesList.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater in = LayoutInflater.from(parent.getContext());

            View view = in.inflate(R.layout.route_row_item_layout, parent, false);
            RouteRow rowObj = new RouteRow(view);
            return rowObj;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Declared final so the click listeners created below can capture the route of this
            // row.
            final PatrolRoute route_obj = mRoutesList.get(position);
            RouteRow row=(RouteRow)holder;
            String exp_duration,start_time="-",end_time="-";
            row.route_name_txt.setText(route_obj.getRoute_name());

            // exp_duration is stored as text holding a number of minutes; parseInt throws
            // NumberFormatException on non-numeric or null text. Example: 150 gives 150/60 = 2
            // with the plural hours label, 60 gives 1 with the singular label, and 45 stays "45"
            // with the minutes label.
            Integer durationVal=Integer.parseInt(route_obj.getExp_duration());
            if (durationVal>=60){
                Integer mins=(durationVal/60);
                exp_duration=mins.toString()+" "+((mins==1)?getString(R.string.hour_cap_label):getString(R.string.hours_cap_label));
            }else {
                exp_duration=durationVal.toString()+" "+getString(R.string.mins_cap_label);
            }
            try {
            String sTime=route_obj.getStart_time();
            String eTime=route_obj.getEnd_time();

                // Converts 24-hour "HH:mm:ss" into 12-hour "hh:mm a", for example "14:30:00"
                // becomes "02:30 PM". Locale.US keeps parsing and the AM/PM marker independent of
                // the device locale.
                SimpleDateFormat formatIn = new SimpleDateFormat(
                        "HH:mm:ss",Locale.US);
                SimpleDateFormat formatOut = new SimpleDateFormat(
                        "hh:mm a",Locale.US);
                sTime=formatOut.format(formatIn.parse(sTime));
                eTime=formatOut.format(formatIn.parse(eTime));

                // These assignments run only after both times have parsed. If either parse fails,
                // both labels keep the default "-".
                start_time = getString(R.string.start_time_format,sTime);
                end_time = getString(R.string.end_time_format,eTime);

            } catch (ParseException ex) {
                Log.d(this.getClass().getSimpleName(), ex.getMessage());
            }

            row.exp_time_txt.setText(exp_duration);
            row.start_time_txt.setText(start_time);
            row.end_time_txt.setText(end_time);

            // The comparison is exact and case-sensitive. An "Inactive" route never offers Start;
            // any other status shows Start only when the route has at least one checkpoint.
            if (route_obj.getStatus().equals("Inactive")){
                row.inactive_label.setVisibility(View.VISIBLE);
                row.btn_start_patrol.setVisibility(View.GONE);
            } else {
                row.inactive_label.setVisibility(View.GONE);

                if (route_obj.getCheckpoints_count()>0){
                    row.btn_start_patrol.setVisibility(View.VISIBLE);
                } else {
                    row.btn_start_patrol.setVisibility(View.GONE);
                }
            }

            // The more button is shown if either update permission is held. INVISIBLE, unlike
            // GONE, keeps its space so the row layout does not shift.
            if (authObj.isAllowed(rb.getString("m_update_patrol_route_url")) ||
                    authObj.isAllowed(rb.getString("m_update_patrol_route_status_url"))){
                row.btn_more_action.setVisibility(View.VISIBLE);
            }else {
                row.btn_more_action.setVisibility(View.INVISIBLE);
            }

            row.btn_more_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to this row's more button and built fresh on each tap,
                    // so its item visibility reflects the route's status at tap time.
                    PopupMenu popup = new PopupMenu(mContext, ((RouteRow) holder).btn_more_action);
                    popup.getMenuInflater().inflate(R.menu.routes_status_menu, popup.getMenu());

                    // Items are taken by position: positions 0 to 3 are treated as edit, activate,
                    // deactivate and delete. Reordering the menu resource would toggle the wrong
                    // items, even though the click switch below matches by id.
                    MenuItem activateItem = popup.getMenu().getItem(1);
                    MenuItem deactivateItem = popup.getMenu().getItem(2);
                    MenuItem deleteItem = popup.getMenu().getItem(3);

                    // The span covers the whole delete title, so the entire label takes the orange
                    // action color.
                    SpannableString spanString = new SpannableString(getString(R.string.delete_label));
                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.orange_action_color)),
                            0, spanString.length(), 0);

                    deleteItem.setTitle(spanString);

                    MenuItem editItem = popup.getMenu().getItem(0);

                    // Edit appears only for routes whose status is exactly "Active" and only with
                    // the update permission.
                    if (authObj.isAllowed(rb.getString("m_update_patrol_route_url"))){
                        if (route_obj.getStatus().equals("Active")) {
                            editItem.setVisible(true);
                        } else {
                            editItem.setVisible(false);
                        }
                    } else {
                        editItem.setVisible(false);
                    }

                    // An "Active" route offers only deactivate. Any other status offers activate
                    // and delete, so delete is never offered for an active route.
                    if (authObj.isAllowed(rb.getString("m_update_patrol_route_status_url"))){
                        if (route_obj.getStatus().equals("Active")) {
                            activateItem.setVisible(false);
                            deactivateItem.setVisible(true);
                            deleteItem.setVisible(false);
                        } else {
                            activateItem.setVisible(true);
                            deactivateItem.setVisible(false);
                            deleteItem.setVisible(true);
                        }
                    } else {
                        activateItem.setVisible(false);
                        deactivateItem.setVisible(false);
                        deleteItem.setVisible(false);
                    }


                    popup.show();
                    // The listener is set right after show; taps arrive later on the UI thread, so
                    // no click is missed. Returning true marks any item as handled.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {

                                case R.id.edit_route:

                                    Intent intent = new Intent(mContext,AddEditPatrolRoute.class);
                                    intent.putExtra("is_edit",true);
                                    // Putting route_obj into the intent requires PatrolRoute to be
                                    // Serializable or Parcelable. The result returns under
                                    // EDIT_NEW_ROUTE.
                                    intent.putExtra("route_obj",route_obj);
                                    startActivityForResult(intent,EDIT_NEW_ROUTE);
                                    break;

                                case R.id.activate:
                                    // The status string given here ("Active", "Inactive" or
                                    // "Deleted") travels through the task to the server and is
                                    // matched again in onProgressUpdate case 4 to choose the local
                                    // change.
                                    confirmActivateRoute(route_obj.getRoute_id(),"Active");
                                    break;

                                case R.id.deactivate:
                                    confirmDeactivateRoute(route_obj.getRoute_id(),"Inactive");
                                    break;

                                case R.id.delete:
                                    confirmDeleteRoute(route_obj.getRoute_id(),"Deleted");
                                    break;
                            }
                            return true;
                        }
                    });

                }
            });

            // The checkpoints button shows only when the count found by loadRouteData is above
            // zero.
            if (route_obj.getCheckpoints_count()>0){
                row.btn_view_checkpoints.setVisibility(View.VISIBLE);
            } else {
                row.btn_view_checkpoints.setVisibility(View.GONE);
            }

            row.btn_view_checkpoints.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checkpoint names are read from the local database at click time, not at bind
                    // time, so the sheet reflects the data as it is when tapped.
                    ArrayList<String> arrayList=new ArrayList<>();
                    ACPatrolDataSource dataSource=ACPatrolDataSource.getInstanceDataSource(mContext);
                    Cursor cursor=dataSource.getRouteCheckpointsbyRouteId(route_obj.getRoute_id());
                    if (cursor != null && cursor.getCount()>0){
                        while (!cursor.isAfterLast()){
                            // Each row contributes its stop_name column; the names are shown in
                            // cursor order.
                            arrayList.add(cursor.getString(cursor.getColumnIndex("stop_name")));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();

                    LayoutInflater la=getLayoutInflater();
                    // Inflated with a null root because the BottomSheetDialog supplies the
                    // container through setContentView.
                    View view = la.inflate(R.layout.view_checkpoints_layour, null);

                    TextView btn_close_dialog=view.findViewById(R.id.btn_close_dialog) ;
                    ListView routes_view=view.findViewById(R.id.checkpoints_list) ;

                    CheckPointAdapter commonAdapter = new CheckPointAdapter(mContext, arrayList);
                    routes_view.setAdapter(commonAdapter);
                    // This local dialog shadows the fragment's progress-dialog field, so the close
                    // button below dismisses only this bottom sheet.
                    BottomSheetDialog dialog = new BottomSheetDialog(mContext);

                    btn_close_dialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.setContentView(view);
                    dialog.show();
                }
            });

            row.btn_start_patrol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With the camera permission granted, PatrolSelfie is opened with the route id
                    // and is_patrol_end false. Otherwise the permission is requested and nothing
                    // more happens, since onRequestPermissionsResult only handles denial; the user
                    // has to tap Start again after granting.
                    if (ACHelper.isPermissionAllowed(Manifest.permission.CAMERA,mContext)){
                        Intent intent = new Intent(mContext, PatrolSelfie.class);
                        intent.putExtra("route_id",route_obj.getRoute_id());
                        intent.putExtra("is_patrol_end",false);
                        startActivityForResult(intent,START_PATROL);
                    }else{
                        requestPermission(Manifest.permission.CAMERA,PERMISSION_CODE_CAMERA);
                    }
                }
            });

        }

        /**
         * Looks up the row's views once per inflated row, so rebinding a recycled row does not
         * repeat findViewById.
         */
        public class RouteRow extends RecyclerView.ViewHolder{

            TextView route_name_txt, exp_time_txt,
            start_time_txt, end_time_txt,inactive_label,
                    btn_start_patrol,btn_view_checkpoints;

            ImageView btn_more_action;

            public RouteRow(View view) {
                super(view);
                route_name_txt=(TextView)view.findViewById(R.id.route_name_txt);
                exp_time_txt=(TextView)view.findViewById(R.id.exp_time_txt);
                start_time_txt=(TextView)view.findViewById(R.id.start_time_txt);
                end_time_txt=(TextView)view.findViewById(R.id.end_time_txt);
                inactive_label=(TextView)view.findViewById(R.id.inactive_label);
                btn_start_patrol=(TextView)view.findViewById(R.id.btn_start_patrol);
                btn_more_action=(ImageView) view.findViewById(R.id.btn_more_action);
                btn_view_checkpoints=(TextView)view.findViewById(R.id.btn_view_checkpoints);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // An empty grantResults array, as when the request is interrupted, counts as a denial
        // here.
        if (requestCode == PERMISSION_CODE_CAMERA) {
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.CAMERA);

                // "Never ask again" was chosen: offer to open the app settings instead
                if (! showRationale) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.permission_neccessary_label));
                    builder.setMessage(getString(R.string.never_ask_again_msg_camera_permission));
                    builder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent();
                            // Opens this app's system details screen through a "package:" URI
                            // built from the host activity's package name, where the user can
                            // grant the permission by hand.
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            return;
                        }

                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Both branches make the same request. The first one also records through ACHelper that this
     * permission has now been asked once.
     */
    private void requestPermission(String permission, Integer requesetCode) {
        if (ACHelper.isFirstTimeAskingPermission(mContext, permission)) {
            ACHelper.firstTimeAskingPermission(mContext, permission, false);
            ActivityCompat.requestPermissions(mContext, new String[]{permission}, requesetCode);
        } else {
            ActivityCompat.requestPermissions(mContext, new String[]{permission}, requesetCode);
        }
    }

    /**
     * Builds a custom confirmation view. Confirming cancels the dialog and starts
     * UpdatePatrolRouteStatusTask with the route id and the given status; cancelling only closes
     * the dialog.
     */
    private void confirmDeleteRoute(final String route_id, final String status){

        LayoutInflater la = (LayoutInflater) mContext.getSystemService
                (mContext.LAYOUT_INFLATER_SERVICE);
        View confirm_dialog =
                la.inflate(R.layout.confirm_stop_delete_dialog, null);

        final TextView cancel_dialog =(TextView)
                confirm_dialog.findViewById(R.id.cancel_dialog);
        final TextView delete_dialog =(TextView)
                confirm_dialog.findViewById(R.id.delete_dialog);
        TextView desc_txt =(TextView) confirm_dialog.findViewById(R.id.desc_txt);
        TextView title_txt =(TextView) confirm_dialog.findViewById(R.id.title_txt);

        desc_txt.setText(R.string.route_del_confirm_msg);
        // Only this delete variant relabels its buttons; the activate and deactivate variants keep
        // the texts from the layout.
        cancel_dialog.setText(R.string.no_go_back_label);
        delete_dialog.setText(R.string.delete_label);

        cancel_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelDialog.cancel();
            }
        });

        delete_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelDialog.cancel();

                new PatrolRoutesFrag.UpdatePatrolRouteStatusTask().execute(route_id,status);

            }
        });

        AlertDialog.Builder alertDialogBuilder = new
                AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(confirm_dialog);
        confirmDelDialog = alertDialogBuilder.create();
        // Showing a dialog on a finishing activity can throw a window-token error, so the dialog
        // is shown only while the activity is alive.
        if (!mContext.isFinishing())
            confirmDelDialog.show();
    }

    /**
     * Same flow as confirmDeleteRoute, with the deactivate message and the layout's default button
     * texts.
     */
    private void confirmDeactivateRoute(final String route_id, final String status){

        LayoutInflater la = (LayoutInflater) mContext.getSystemService
                (mContext.LAYOUT_INFLATER_SERVICE);
        View confirm_dialog =
                la.inflate(R.layout.confirm_stop_delete_dialog, null);

        final TextView cancel_dialog =(TextView)
                confirm_dialog.findViewById(R.id.cancel_dialog);
        final TextView delete_dialog =(TextView)
                confirm_dialog.findViewById(R.id.delete_dialog);
        TextView desc_txt =(TextView) confirm_dialog.findViewById(R.id.desc_txt);
        TextView title_txt =(TextView) confirm_dialog.findViewById(R.id.title_txt);

        desc_txt.setText(R.string.deactivate_route_confirm_msg);

        cancel_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelDialog.cancel();
            }
        });

        delete_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelDialog.cancel();

                new PatrolRoutesFrag.UpdatePatrolRouteStatusTask().execute(route_id,status);

            }
        });

        AlertDialog.Builder alertDialogBuilder = new
                AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(confirm_dialog);
        confirmDelDialog = alertDialogBuilder.create();
        if (!mContext.isFinishing())
            confirmDelDialog.show();
    }

    /**
     * Same flow as confirmDeleteRoute, with the activate message and the layout's default button
     * texts.
     */
    private void confirmActivateRoute(final String route_id, final String status){

        LayoutInflater la = (LayoutInflater) mContext.getSystemService
                (mContext.LAYOUT_INFLATER_SERVICE);
        View confirm_dialog =
                la.inflate(R.layout.confirm_stop_delete_dialog, null);

        final TextView cancel_dialog =(TextView)
                confirm_dialog.findViewById(R.id.cancel_dialog);
        final TextView delete_dialog =(TextView)
                confirm_dialog.findViewById(R.id.delete_dialog);
        TextView desc_txt =(TextView) confirm_dialog.findViewById(R.id.desc_txt);
        TextView title_txt =(TextView) confirm_dialog.findViewById(R.id.title_txt);

        desc_txt.setText(R.string.activate_route_confirm_msg);

        cancel_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelDialog.cancel();
            }
        });

        delete_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelDialog.cancel();

                new PatrolRoutesFrag.UpdatePatrolRouteStatusTask().execute(route_id,status);

            }
        });

        AlertDialog.Builder alertDialogBuilder = new
                AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(confirm_dialog);
        confirmDelDialog = alertDialogBuilder.create();
        if (!mContext.isFinishing())
            confirmDelDialog.show();
    }

    /**
     * Reads every route from the local database and runs one more checkpoint-count query per
     * route, so N routes cost N+1 queries. It also switches between the list and the no-routes
     * layout. It does not notify the adapter; callers do that after it returns.
     */
    public void loadRouteData(){
        ACPatrolDataSource dataSource=ACPatrolDataSource.getInstanceDataSource(mContext);
        Cursor cursor=dataSource.getPatrolRoutes();
        if (cursor != null && cursor.getCount()>0){
            // The list is cleared only when rows were found, just before it is refilled.
            mPatrolRoutes.clear();
            routes_view.setVisibility(View.VISIBLE);
            no_routes_layout.setVisibility(View.GONE);
            // A fresh cursor starts before the first row, so this move is needed before the first
            // read.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                PatrolRoute obj=new PatrolRoute();
                String route_id=cursor.getString(cursor.getColumnIndex("route_id"));
                obj.setRoute_name(cursor.getString(cursor.getColumnIndex("route_name")));
                obj.setExp_duration(cursor.getString(cursor.getColumnIndex("exp_duration")));
                obj.setStatus(cursor.getString(cursor.getColumnIndex("route_status")));
                obj.setFrequency(cursor.getString(cursor.getColumnIndex("frequency")));
                obj.setStart_time(cursor.getString(cursor.getColumnIndex("start_time")));
                obj.setEnd_time(cursor.getString(cursor.getColumnIndex("end_time")));
                obj.setRoute_id(cursor.getString(cursor.getColumnIndex("route_id")));
                // route_id is read separately so the checkpoint count can be looked up before the
                // route object is fully filled.
                obj.setCheckpoints_count(dataSource.getRouteCheckpointsCount(route_id));
                mPatrolRoutes.add(obj);
                cursor.moveToNext();
            }

            // String.compareTo is case-sensitive and orders by character code, so "Zone B" sorts
            // before "alpha".
            Collections.sort(mPatrolRoutes, new Comparator<PatrolRoute>() {
                @Override
                public int compare(PatrolRoute obj1, PatrolRoute obj2) {
                    return obj1.getRoute_name().compareTo(obj2.getRoute_name());
                }
            });
        } else {
            routes_view.setVisibility(View.GONE);
            no_routes_layout.setVisibility(View.VISIBLE);
        }
        cursor.close();
    }

    /**
     * A ListView adapter over plain checkpoint names. Each name is shown in the device_name text
     * of a device_list_row.
     */
    public class CheckPointAdapter extends BaseAdapter {

        private Activity activity;

        private LayoutInflater inflater;
        private ArrayList<String> mCheckpointsList;

        public CheckPointAdapter(Activity a, ArrayList<String> platformItems) {
            this.mCheckpointsList = platformItems;
            this.activity=a;
        }

        @Override
        public int getCount() {
            return mCheckpointsList.size();
        }

        @Override
        public Object getItem(int location) {
            return mCheckpointsList.get(location);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; no stable ids are offered.
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {

            // The inflater is fetched from mContext on the first getView call and reused
            // afterwards.
            if (inflater == null)
                inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled row from the ListView is reused and only its text is replaced.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.device_list_row, parent, false);

            String name = mCheckpointsList.get(position).toString();
            ((TextView) convertView.findViewById(R.id.device_name)).setText(name);
            return convertView;
        }

    }

    /**
     * Arguments are route_id then status. Results reach the UI thread as progress codes: "2" shows
     * an error alert, "3" a not-authorized alert, "4" applies the change locally, and "5" shows
     * the server's message. Only "4" touches local data.
     */
    private class UpdatePatrolRouteStatusTask extends AsyncTask<String, String, Void> {
        String exceptionMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request. The dialog is not cancelable, which blocks
            // further taps until closeDialog dismisses it.
            dialog = new ProgressDialog(mContext);
            dialog.setTitle("");
            dialog.setMessage(mContext.getString(R.string.updating_patrol_route_msg));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(String... param) {

            try {
                // The connection is created from the bundle key name, then given the route id and
                // status as parameters.
                ServerConnection connection = new ServerConnection("m_update_patrol_route_status_url");
                connection.setIs_service_call(true);
                connection.addParams("route_id", param[0]);
                connection.addParams("status", param[1]);
                response = connection.getResponse(mContext);
                // Success requires both HTTP 200 and "status" equal to 1 in app_data. Any other
                // result leaves local data unchanged and shows an error.
                if (response.getStatusCode() == 200) {
                    String app_data = response.getAppData();
                    JSONObject Jobj=new JSONObject(app_data);
                    int status=Jobj.getInt("status");

                    if (status==1){
                        // "4" carries the route id and status so the UI thread can apply the same
                        // change to the local database.
                        publishProgress("4",param[0],param[1]);
                    }else{
                        publishProgress("2", mContext.getString(R.string.systemErrorMessage));
                    }

                } else if (response.getStatusCode() == 401) {
                    // retry once after an unauthorized response
                    response = connection.getResponse(mContext);
                    if (response.getStatusCode() == 200) {
                        String app_data = response.getAppData();
                        JSONObject Jobj=new JSONObject(app_data);
                        int status=Jobj.getInt("status");

                        if (status==1){
                            publishProgress("4",param[0],param[1]);
                        }else{
                            publishProgress("2", mContext.getString(R.string.systemErrorMessage));
                        }
                    }else{
                        publishProgress("2", mContext.getString(R.string.systemErrorMessage));
                    }
                }else if (response.getStatusCode() == 500) {
                    // For a 500 reply the server's status message is shown, and it is rendered as
                    // HTML in case 5.
                    publishProgress("5", response.getStatusMessage());
                }else{
                    publishProgress("2", mContext.getString(R.string.systemErrorMessage));
                }

            } catch (NoNetworkConnException e) {
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2", mContext.getString(R.string.noNetworkConnection));

            } catch (NotAuthorizedException e) {
                Log.i(TAG, e.getMessage(), e);
                
                // The text comes from ACHelper.getNotAuthorizedMsg and is rendered as HTML in case
                // 3.
                publishProgress("3",new ACHelper().getNotAuthorizedMsg(e,mContext));
            } catch (ServerSystemException | JSONException e) {
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2", mContext.getString(R.string.systemErrorMessage));
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // progress[0] selects the branch; code "1" is accepted and does nothing.
            int progress_id=Integer.parseInt(progress[0]);

            switch (progress_id) {
                case 1:
                    break;
                case 2:
                    closeDialog();
                    new AcNotification().showAlert(false, progress[1], mContext);
                    break;

                case 3:
                    closeDialog();
                    new AcNotification().showAlert(true, Html.fromHtml(progress[1]), mContext);
                    break;

                case 4:{
                    String route_id=progress[1];
                    String status=progress[2];
                    ACPatrolDataSource dataSource=ACPatrolDataSource.getInstanceDataSource(mContext);

                    closeDialog();

                    // "Active" and "Inactive" update the stored status, and "Deleted" removes the
                    // route. Any other status changes nothing locally, though the list is still
                    // reloaded.
                    if (status.equals("Active") || status.equals("Inactive")){
                        dataSource.updatePatrolRouteStatus(route_id,status);
                    } else if (status.equals("Deleted")) {
                        dataSource.deleteRouteById(route_id);
                    }
                    // The adapter shares mPatrolRoutes, so reloading it in place and notifying is
                    // enough to redraw the rows.
                    loadRouteData();
                    if (adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

                case 5:
                    closeDialog();
                    new AcNotification().showAlert(false, Html.fromHtml(progress[1]), mContext);
                    break;

            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the dialog in every outcome, including the paths that already closed it;
            // closeDialog's isShowing check makes a repeat call do nothing.
            closeDialog();
        }

        /**
         * Dismisses only while the dialog is showing and the host activity is not finishing.
         */
        public void closeDialog(){
            if (dialog.isShowing()) {
                if (!mContext.isFinishing())
                    dialog.dismiss();

            }
        }
    }

}
