/*
 * Turns each incoming Firebase data message into a local database update, a broadcast, background
 * work or a displayed notification, and keeps the device's push token in shared preferences.
 * onMessageReceived copies the message data into a Bundle. It drops the message unless login
 * credentials are cached and the message's comm_id equals the logged-in community, then branches
 * on the notify_choice string. Codes 1001, 1006, 1007, 1008 and 1002 are handled inline; any other
 * code goes to NotificationFactory, which returns a handler only for 1004 and 1005. onNewToken
 * saves every new token and, once the server has confirmed the previous one, starts
 * GCMRegistrationIntentService to send the new one.
 */
package com.cymevo.visitor.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.auth.ACVisitorLogin;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.core.ExpectedVisitor;
import com.cymevo.visitor.entry.VisitorHostDB;
import com.cymevo.visitor.entry.VisitorHostStatusChangeComp;
import com.cymevo.visitor.entry.VisitorPassQueue;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class FCMMessageReceiver extends FirebaseMessagingService {

    private static final String TAG = "FCMMessageReceiver";
    public static String MEM_APPR_BROADCST_ACTION = "member_approval_status_for_visitor";
    public static String PASS_ISSUANCE_DONE_BROADCST_ACTION = "pass_issuance_done";
    public static String PASS_ISSUANCE_REQST_BROADCST_ACTION = "pass_issuance_being_requested";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Context context = this.getApplicationContext();
        // Copying into a Bundle lets the same key/value set be forwarded as Intent extras (code
        // 1002) or handed to a notification handler; every value stays a String because the data
        // map is String to String.
        Bundle bundle = new Bundle();
        if(remoteMessage.getData() != null) {
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        for (String key : bundle.keySet()) {
            Log.i("Bundle Debug", "bundle data is " + key + " = \"" + bundle.get(key.toString()) + "\"");
        }
        ACVisitorLogin loginScreen = new ACVisitorLogin(getApplicationContext());
        String commId = new ACHelper().getLoggedInCommId(getApplicationContext());
        // All three conditions must hold or the message is dropped without any action; a null
        // commId means no community is logged in, and a message without comm_id cannot be matched
        // to one.
        if (loginScreen.hasCachedCredentials() && commId != null &&
                bundle.containsKey("comm_id") ) {
            // A fresh id is made for every message, but only the handler branch at the end uses
            // it, as the id passed to displayNotification.
            String uid = UUID.randomUUID().toString();

            if (commId.equals(bundle.getString("comm_id")) ) {
                if(bundle.containsKey("notify_choice")) {

                    //Pass status Notifications
                    if(bundle.getString("notify_choice").equals("1001")){
                        // Code 1001 builds a single VisitorHostDB row from the host fields and
                        // passes it with gate_pass_id to VisitorHostStatusChangeComp, which does
                        // the update; is_pass_host_status_read set to 0 keeps the change unread.
                        VisitorHostDB visitorHost = new VisitorHostDB();
                        visitorHost.setHost_id(bundle.getString("host_id"));
                        visitorHost.setHost_status(bundle.getString("host_status"));
                        // The approval status prefers a non-empty package_status and otherwise
                        // copies host_status; for example, package_status "" with host_status "2"
                        // stores "2".
                        if(bundle.containsKey("package_status") && bundle.getString("package_status").length()>0){
                            visitorHost.setPn_approval_status(bundle.getString("package_status"));
                        }else{
                            visitorHost.setPn_approval_status(bundle.getString("host_status"));
                        }
                        visitorHost.setHost_approver(bundle.getString("approved_by"));
                        visitorHost.setIs_pass_host_status_read(0);
                        ArrayList<VisitorHostDB> visitor_host = new ArrayList<VisitorHostDB>();
                        visitor_host.add(visitorHost);
                        VisitorHostStatusChangeComp visitorHostStatusChangeComp = new VisitorHostStatusChangeComp(getApplicationContext(), bundle.getString("gate_pass_id"), null, visitor_host);
                        visitorHostStatusChangeComp.updateVisitorHost();

                    }else if(bundle.getString("notify_choice").equals("1006")){ //add expected visitor
                        try{
                            // Missing optional fields become empty strings so ExpectedVisitor gets
                            // no null for them, while name, vis_flat and exp_guid are passed
                            // exactly as received.
                            ExpectedVisitor expectedVisitor = new ExpectedVisitor(bundle.getString("name"),
                                    ((bundle.getString("vis_phone") == null) ? "" : bundle.getString("vis_phone")), bundle.getString("vis_flat"),
                                    ((bundle.getString("to_meet") == null) ? "" : bundle.getString("to_meet")),
                                    ((bundle.getString("ver_code") == null) ? "" : bundle.getString("ver_code")),
                                    bundle.getString("exp_guid"), ((bundle.containsKey("vis_vehicle") && bundle.getString("vis_vehicle") != null) ? bundle.getString("vis_vehicle") : ""),

                                    ((bundle.containsKey("vis_org") && bundle.getString("vis_org") != null) ? bundle.getString("vis_org") : ""));

                            expectedVisitor.setVisit_date(bundle.getString("visit_date"));
                            expectedVisitor.setVisitor_type(((bundle.getString("visitor_type") == null) ? "" : bundle.getString("visitor_type")));
                            expectedVisitor.setApproval_start_datetime(((bundle.getString("approved_start_datetime") == null) ? "" : bundle.getString("approved_start_datetime")));
                            expectedVisitor.setApproval_end_datetime(((bundle.getString("approved_end_datetime") == null) ? "" : bundle.getString("approved_end_datetime")));
                            // A missing or non-numeric can_accept_package throws
                            // NumberFormatException, which the catch below logs, so the visitor is
                            // not stored.
                            expectedVisitor.setCan_accept_package(Integer.parseInt(bundle.getString("can_accept_package")));
                            expectedVisitor.setCreated_by(((bundle.getString("approved_by") != null) ? bundle.getString("approved_by") : ""));

                            ACVisitorDataSource ds = ACVisitorDataSource.getInstanceDataSource(context);
                            // The cursor is used only for its row count and is closed before the
                            // insert; a count of zero means no expected visitor with this exp_guid
                            // exists yet, so a repeated message does not add a second row.
                            Cursor dbCursor = ds.getExpectedVisitorByGuid(bundle.getString("exp_guid"));
                            int count = dbCursor.getCount();
                            dbCursor.close();
                            if(count==0){
                                ds.insertExpectedVisitor(expectedVisitor);
                            }
                        }catch (Exception e){
                            Log.d(this.getClass().getSimpleName(),e.getMessage(),e);
                        }
                    }else if(bundle.getString("notify_choice").equals("1007")) {
                        try{
                            // Code 1007 writes the quarantine start and end dates only for a unit
                            // that checkUnit reports as present; an unknown ru_id is ignored.
                            ACUnitsDataSource dataSource = ACUnitsDataSource.getInstanceDataSource(context);
                            boolean checkUnit = dataSource.checkUnit(bundle.getString("ru_id"));
                            if(checkUnit) dataSource.updateUnit(bundle.getString("ru_id"),
                                    bundle.getString("quarantine_start_date"),
                                    bundle.getString("quarantine_end_date"));
                        }catch (Exception e){
                            Log.d(this.getClass().getSimpleName(),e.getMessage(),e);
                        }
                    }else if(bundle.getString("notify_choice").equals("1008")) { //update cancelled status
                        try{
                            ACVisitorDataSource dataSource = ACVisitorDataSource.getInstanceDataSource(context);
                            // A missing guid or the placeholder "-" means there is no pass to
                            // update; the two empty strings fill positional arguments of
                            // updatePassData, and a cancelled_date of "-" is stored as empty.
                            if(bundle.containsKey("guid") && bundle.getString("guid")!=null && !bundle.getString("guid").equals("-")){
                                dataSource.updatePassData(bundle.getString("guid"),
                                        ((bundle.getString("out_date_time") == null) ? "" : bundle.getString("out_date_time")),
                                        ((bundle.getString("exit_gate") == null) ? "" : bundle.getString("exit_gate")),
                                        "", "",
                                        (bundle.getString("cancelled_date") != null && !bundle.getString("cancelled_date").equals("-") ? bundle.getString("cancelled_date") : ""));
                                // The refresh broadcast goes out only after updatePassData
                                // returned without throwing, so listeners reload the pass list
                                // just when a row may have changed.
                                Intent temp_intent = new Intent();
                                temp_intent.setAction(VisitorPassQueue.PASS_INSIDE_TAB_REFRESH);
                                this.getApplicationContext().sendBroadcast(temp_intent);
                            }
                        }catch (Exception e){
                            Log.d(this.getClass().getSimpleName(),e.getMessage(),e);
                        }
                    } else if(bundle.getString("notify_choice").equals("1002")) { //pass number issued
                        // Code 1002 does no database write here: if no visitor already holds
                        // pass_num, the bundle's entries are copied into an Intent's extras and
                        // enqueued to ProcessPassStatus with id 5105; a message without pass_num
                        // is dropped.
                        ACVisitorDataSource visitorDataSource = ACVisitorDataSource.getInstanceDataSource(context);
                        if(bundle.containsKey("pass_num")){
                            boolean isExist = visitorDataSource.checkVisByPassNum(bundle.getString("pass_num"));
                            if(!isExist){ //check that visitor with same pass number is not already exist.
                                ProcessPassStatus.enqueueWork(context, ProcessPassStatus.class, 5105, new Intent().putExtras(bundle));
                            }
                        }
                    } else {
                        // The handler calls must keep this order: setGcmNotificationData supplies
                        // the bundle, modifyBundle adds notify_target from it, and
                        // displayNotification then uses the result with this message's uid. A code
                        // with no handler returns null and the message is ignored.
                        NotificationHandler fcmNotificationHandler = NotificationFactory.getHandler(Integer.parseInt(bundle.getString("notify_choice")));
                        if (fcmNotificationHandler != null) {
                            fcmNotificationHandler.setGcmNotificationData(bundle, getApplicationContext());
                            fcmNotificationHandler.modifyBundle();
                            // display notification for this notify_choice
                            fcmNotificationHandler.displayNotification(uid);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "FCM token: " + token);
        SharedPreferences prefs = new ACHelper().getGcmPreferences(getApplicationContext());
        ACVisitorLogin loginScreen = new ACVisitorLogin(getApplicationContext());
        // getRegistrationId is read before storeRegistrationId overwrites it, so this tests the
        // previous token; the service is started only when a previous token exists, credentials
        // are cached and GCMRegistrationIntentService has recorded is_fcm_user_added.
        if(!new ACHelper().getRegistrationId(getApplicationContext()).isEmpty() && loginScreen.hasCachedCredentials() && prefs.getBoolean("is_fcm_user_added", false)) {
            storeRegistrationId(getApplicationContext(), token);
            startService(new Intent(this,GCMRegistrationIntentService.class));
        } else {
            // Without a confirmed earlier registration the token is only saved, under the
            // registration_id key that GCMRegistrationIntentService reads.
            storeRegistrationId(getApplicationContext(),token);
        }
    }

    /**
     * Stores the registration ID and app versionCode in the application's
     * shared preferences.
     */
    private void storeRegistrationId(Context context, String regId) {
        // Writes to the same preferences and keys as
        // GCMRegistrationIntentService.storeRegistrationId; apply updates the in-memory values at
        // once and writes to disk in the background.
        SharedPreferences prefs =  new ACHelper().getGcmPreferences(context);
        int appVersion = new ACHelper().getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }
}
