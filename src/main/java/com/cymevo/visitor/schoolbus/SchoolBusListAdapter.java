/*
 * Shows school-bus rows as cards and wires each card's controls: dialling the contact, opening
 * SchoolBusDetails, showing a SchoolBusMovementFragment dialog, editing through AddSchoolBus, and
 * recording a pick-up or drop-off. Pick-up and drop-off first need an attendance device id from
 * the "Login" preferences; with one, showAlert asks for confirmation and then runs the inner
 * saveEventDetails task. That task writes an "entry" or "exit" movement row to
 * ACSchoolBusDataSource off the main thread, then shows a toast and starts SchBusMovSyncCheck on
 * the main thread. Several handlers cast the context to Activity or AppCompatActivity, so the
 * adapter needs an activity context.
 */
package com.cymevo.visitor.schoolbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.attendance.AttendanceDeviceList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/*
List Adapter to show 'My School Bus' list
 */
public class SchoolBusListAdapter extends RecyclerView.Adapter<SchoolBusListAdapter.MyViewHolder> implements Filterable {
    /**
     * Used for resources, preferences and starting screens, and cast to Activity or
     * AppCompatActivity by the dialog and alert handlers.
     */
    private Context context;
    /**
     * Set only by the three-argument constructor. onBindViewHolder, getItemCount and every click
     * handler read rows from it by position.
     */
    List<SchoolBusListModel> busList;
    /**
     * When false, each bound row hides its more-options icon, so the edit menu cannot be opened.
     */
    boolean is_schBus_onboard_enable;

    /**
     * Leaves busList null and the onboard flag false.
     */
    public SchoolBusListAdapter(Context context) {
        this.context = context;
    }

    public SchoolBusListAdapter(List<SchoolBusListModel> busList, Context context, boolean is_schBus_onboard_enable) {
        this.busList = busList;
        this.context = context;
        this.is_schBus_onboard_enable = is_schBus_onboard_enable;
    }

    /**
     * Every row uses the same layout, so viewType is not consulted.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.school_bus_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.schoolName.setText(busList.get(position).getSchool_name());
        holder.busNumber.setText(busList.get(position).getRoute_number());
        // A null or empty contact number shows the empty label and hides the call icon, so the
        // dial handler below can only be reached when there is a number.
        if (busList.get(position).getContact_number() != null && !busList.get(position).getContact_number().equals("")) {
            holder.busContactNumber.setText(busList.get(position).getContact_number());
            holder.callOption.setVisibility(View.VISIBLE);
        }else{
            holder.busContactNumber.setText(context.getString(R.string.empty_label));
            holder.callOption.setVisibility(View.GONE);
        }

        // ACTION_DIAL with a "tel" URI opens the dialer with the number filled in; the user still
        // has to place the call.
        holder.callOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", busList.get(position).getContact_number(), null));

                PackageManager pm = context.getPackageManager();
                // Devices without telephony get an alert instead of the dial intent.
                if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    Log.v("PhoneIntent", "has phone feature " + pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
                    context.startActivity(intent);
                } else {
                    new AcNotification().showAlert(true, "Your device do not support calling feature", (Activity) context);
                }
            }
        });

        // Opens SchoolBusDetails and passes the row's id, school name, driver, route, contact
        // number and image as extras.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveFirebaseAnalytics.setUserAction("SchoolBusAdapter", "SchoolBusRow", context);
                Intent intent = new Intent(context, SchoolBusDetails.class);
                intent.putExtra("school_bus_id", busList.get(position).school_bus_id);
                intent.putExtra("school_name", busList.get(position).school_name);
                intent.putExtra("driver_name", busList.get(position).driver_name);
                intent.putExtra("route_number", busList.get(position).route_number);
                intent.putExtra("contact_number", busList.get(position).contact_number);
                intent.putExtra("profile_image", busList.get(position).getProfile_image());
                context.startActivity(intent);
            }
        });

        // Shows the bus's movement history as a dialog fragment. The cast means the context must
        // be an AppCompatActivity.
        holder.btnViewMovement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveFirebaseAnalytics.setUserAction("SchoolBusAdapter", "SchoolBusMovementBtn", context);
                Bundle bundle = new Bundle();
                bundle.putString("school_bus_id", busList.get(position).school_bus_id);
                bundle.putString("school_name", busList.get(position).school_name);
                bundle.putString("profile_image", busList.get(position).getProfile_image());
                SchoolBusMovementFragment newFragmentImg = SchoolBusMovementFragment.newInstance();
                newFragmentImg.setArguments(bundle);
                newFragmentImg.show(((AppCompatActivity) context).getSupportFragmentManager(), "movementDialog");
            }
        });

        // Read once per bind. The click handlers below use this captured value, so a device chosen
        // later is only seen after the row is bound again.
        SharedPreferences prefs = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        final String attd_device_id = prefs.getString("attendance_device_id", null);

        holder.btnPicked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveFirebaseAnalytics.setUserAction("SchoolBusAdapter", "SchoolBusPickUpBtn", context);
                // If a device is chosen, the user confirms first. If not, AttendanceDeviceList
                // opens so one can be picked, and nothing is recorded.
                if(attd_device_id != null){
                    // The label passed here is the value showAlert compares against to choose the
                    // message and the event type.
                    showAlert(context.getString(R.string.pick_up_label), holder.schoolName.getText().toString(), busList.get(position).school_bus_id);
                }else{
                    context.startActivity(new Intent(context, AttendanceDeviceList.class));
                }
            }
        });
        holder.btnDropped.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveFirebaseAnalytics.setUserAction("SchoolBusAdapter", "SchoolBusDropBtn", context);
                if(attd_device_id != null){
                    showAlert(context.getString(R.string.drop_off_label), holder.schoolName.getText().toString(), busList.get(position).school_bus_id);
                }else{
                    context.startActivity(new Intent(context, AttendanceDeviceList.class));
                }
            }
        });

        if(!is_schBus_onboard_enable){
            holder.moreOption.setVisibility(View.GONE);
        }

        holder.moreOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses edit_menu without its search item. Only the edit item is handled, and it
                // opens AddSchoolBus with the row's fields.
                PopupMenu popup = new PopupMenu(context, holder.moreOption);
                popup.inflate(R.menu.edit_menu);
                popup.getMenu().removeItem(R.id.search_action);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item.getItemId() == R.id.edit){
                            Intent intent = new Intent(context, AddSchoolBus.class);
                            intent.putExtra("school_bus_id", busList.get(position).getSchool_bus_id());
                            intent.putExtra("image_url", busList.get(position).getProfile_image());
                            intent.putExtra("school_name", busList.get(position).getSchool_name());
                            intent.putExtra("route_name", busList.get(position).getRoute_number());
                            intent.putExtra("driver_name", busList.get(position).getDriver_name());
                            intent.putExtra("contact_number", busList.get(position).getContact_number());
                            context.startActivity(intent);
                        }
                        // Returning false reports the click as not consumed, including for the
                        // edit item.
                        return false;
                    }
                });
                popup.show();
                SaveFirebaseAnalytics.setUserAction("SchoolBusAdapter", "SchoolBusEditBtn", context);
            }
        });
    }
    /**
     * The alertMessage string selects both the text and the event. If it equals the pick-up label,
     * the message is are_you_sure + school name + bus_arrived_pickup, and Yes records "entry". If
     * it equals the drop-off label, the same pattern uses the drop-off text and records "exit".
     * Any other string gives a null message, and Yes does nothing.
     */
    public void showAlert(final String alertMessage, String schoolName, final String school_bus_id) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        String message = null;

        if(alertMessage.equals(context.getString(R.string.pick_up_label)))
            message = context.getString(R.string.are_you_sure_label)+schoolName+context.getString(R.string.bus_arrived_pickup_label);
        else if(alertMessage.equals(context.getString(R.string.drop_off_label)))
            message = context.getString(R.string.are_you_sure_label)+schoolName+context.getString(R.string.bus_arrived_dropoff_label);

        // The title is the label followed by " ?".
        adb.setTitle(alertMessage + " ?")
                .setMessage(message)
                .setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        if(alertMessage.equals(context.getString(R.string.pick_up_label))){
                            // A new task is built on each Yes because an AsyncTask instance can
                            // run only once.
                            new saveEventDetails("entry", school_bus_id).execute();
                        }else if(alertMessage.equals(context.getString(R.string.drop_off_label))) {
                            new saveEventDetails("exit", school_bus_id).execute();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }
    /**
     * Counts the whole list; a filter result is only seen here if it changes the list itself.
     */
    @Override
    public int getItemCount() {
        return busList.size();
    }

    /**
     * Looks up each row view once by id so binding does not search the layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{
        CardView cardView;
        TextView schoolName, busNumber, busContactNumber, btnPicked, btnDropped, btnViewMovement;
        ImageView callOption, moreOption;

        public MyViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card_school_bus_info);
            schoolName = (TextView) view.findViewById(R.id.school_bus_name_label);
            busNumber = (TextView) view.findViewById(R.id.school_bus_number_label);
            busContactNumber = (TextView) view.findViewById(R.id.school_bus_contact_label);
            callOption = (ImageView) view.findViewById(R.id.options_call);
            btnPicked = (TextView) view.findViewById(R.id.btn_picked);
            btnDropped = (TextView) view.findViewById(R.id.btn_dropped);
            btnViewMovement = (TextView) view.findViewById(R.id.btn_view_movement);
            moreOption = (ImageView) view.findViewById(R.id.moreOption);
        }
    }

    /**
     * Created on the first getFilter call and reused afterwards, so CustomFilter keeps the busList
     * reference held at that moment.
     */
    CustomFilter mFilter;

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new CustomFilter(SchoolBusListAdapter.this, busList);
        }
        return mFilter;
    }

    /**
     * Runs in this order: onPreExecute shows a progress dialog and reads the device id on the main
     * thread. doInBackground inserts one movement row. publishProgress("4") delivers the success
     * branch of onProgressUpdate on the main thread. onPostExecute dismisses the dialog.
     */
    private class saveEventDetails extends AsyncTask<String, String, String> {
        /**
         * Created when the task is constructed, which happens inside the dialog's click handler on
         * the main thread.
         */
        ProgressDialog progressDialog = new ProgressDialog(context);
        AppResponseBean response;
        String event_type, attendance_device_id, school_bus_id;

        public saveEventDetails(String event_type, String school_bus_id) {
            this.event_type = event_type;
            this.school_bus_id = school_bus_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Processing...");
            progressDialog.show();

            SharedPreferences prefs = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
            // Defaults to "" here, whereas onBindViewHolder defaults to null. The task is only
            // started when onBindViewHolder found a non-null id.
            attendance_device_id = prefs.getString("attendance_device_id", "");
        }

        @Override
        protected String doInBackground(String... strings) {
            // The timestamp uses the device clock to the second. The random UUID gives each
            // movement row its own identifier.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String current_datetime = sdf.format(new Date());
            String randomUUIDString = UUID.randomUUID().toString();
            ACSchoolBusDataSource dbhelper = ACSchoolBusDataSource.getInstanceDataSource(context);
            dbhelper.insertSchoolBusMovement(school_bus_id, attendance_device_id, event_type, current_datetime, randomUUIDString);

            // Progress values are string codes that onProgressUpdate parses as integers; "4" means
            // the row was recorded.
            publishProgress("4");
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Codes 0 and 2 expect a message in values[1]. Code 1 chooses the pick-up or drop-off
            // text from event_type. Code 3 shows the not-authorised error.
            switch (Integer.parseInt(values[0])){
                case 0:
                    new AcNotification().showAlert(true, String.format(values[1]), (Activity) context);
                    break;
                case 1:
                    if(event_type.equals("entry"))
                        new AcNotification().alertDialog("Alert", "Pick-up message sent to members successfully.", "", (Activity) context);
                    else
                        new AcNotification().alertDialog("Alert", "Drop-off message sent to members successfully.", "", (Activity) context);
                    break;
                case 2:
                    new AcNotification().alertDialog("Alert", String.valueOf(values[1]), "", (Activity) context);
                    break;
                case 3:
                    new AcNotification().showAlert(true, context.getString(R.string.notAuthorizedError), (Activity) context);
                    break;
                case 4:
                    // A short toast confirms the recording, then SchBusMovSyncCheck is asked to
                    // start its sync service.
                    Toast actionToast = Toast.makeText(context, context.getString(R.string.action_recorded_msg), Toast.LENGTH_SHORT);
                    actionToast.show();
                    new SchBusMovSyncCheck(context).startSyncService();
                    break;
            }
        }

        /**
         * Dismisses the progress dialog that onPreExecute showed.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
        }
    }

}
