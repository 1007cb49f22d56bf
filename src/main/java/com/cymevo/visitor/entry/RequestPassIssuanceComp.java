/*
 * Asks the server to issue a gate pass for one visitor entry, identified by the guid given to the
 * constructor, and records the result in the local data source. onPreExecute broadcasts that a
 * request started. doInBackground then either skips the server or sends the hosts' manual
 * approvals with the gate pass id and stores the returned pass details. It reports outcomes as
 * numeric progress codes, which onProgressUpdate turns, on the UI thread, into local status
 * decisions, broadcasts or a pass sync start. The context and guid set at construction are shared
 * by every step.
 */
package com.cymevo.visitor.entry;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.core.PassSyncCheck;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.gcm.FCMMessageReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String arguments given to execute are not read; all inputs come from the constructor.
 * Progress values are codes written as strings and parsed back to int in onProgressUpdate.
 */
public class RequestPassIssuanceComp extends AsyncTask<String, String, String> {

    private static final String TAG = "RequestPassIssuanceComp";
    Context mContext;
    String gate_pass_id;
    /**
     * Holds the latest server reply and is overwritten when the request is repeated after a 401.
     */
    AppResponseBean response;
    /**
     * exceptionMessage is set on the background thread just before a code is published, so the
     * UI-thread handler can read it.
     */
    String exceptionMessage; String guid;

    /**
     * A null gate_pass_id is allowed and makes doInBackground skip the server entirely.
     */
    RequestPassIssuanceComp(Context mContext, String gate_pass_id, String guid){
        this.mContext = mContext;
        this.gate_pass_id = gate_pass_id;
        this.guid = guid;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Sent before any background work, with the guid so receivers can tell which pass is being
        // processed.
        Intent intent = new Intent();
        intent.setAction(FCMMessageReceiver.PASS_ISSUANCE_REQST_BROADCST_ACTION);
        intent.putExtra("guid", guid);
        mContext.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    protected String doInBackground(String... params) {
        ACVisitorDataSource dataSource = ACVisitorDataSource.getInstanceDataSource(mContext);
        int passManualFlag = dataSource.getPassManualFlag(guid);
        // With no server id, or a manual flag other than 0, the pass is settled locally. The
        // queued codes run in order: 4 decides the status, 3 marks another pass read and
        // broadcasts completion, and 5 starts pass sync, so the status is already stored when the
        // done broadcast goes out.
        if(gate_pass_id == null || passManualFlag != 0){
            publishProgress("4");
            publishProgress("3");
            publishProgress("5");
            return null;
        }
        try{
            Cursor cursor = dataSource.getVisitorHostDetailsByGuid(guid);
            JSONArray host_details = new JSONArray();
            // Rows whose column 10 is null are skipped, so only hosts with a manual approval
            // status are sent. If no row qualifies, the server receives "[]".
            if(cursor != null && cursor.getCount() > 0){
                while(!cursor.isAfterLast()){
                    if(!cursor.isNull(10)){
                        JSONObject params_object = new JSONObject();
                        params_object.put("host_id", cursor.getString(0));
                        params_object.put("manual_approval_status", cursor.getString(10));
                        params_object.put("manual_approval_timestamp", cursor.getString(11));
                        params_object.put("approved_by", cursor.getString(18));
                        params_object.put("preapproved_by_host", cursor.getInt(19));
                        params_object.put("intimation_guid", cursor.getString(20));
                        host_details.put(params_object);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();

            // Sets the request flag to 1 before the network call, so the pass is marked as
            // requested even if the call then fails.
            dataSource.updatePassIssuanceReqFlag(guid, 1);
            ServerConnection serverCon = new ServerConnection("m_request_pass_issuance_url");
            serverCon.setIs_service_call(true);
            serverCon.addParams("gate_pass_id", gate_pass_id);
            serverCon.addParams("manual_host_details", host_details.toString());
            response = serverCon.getResponse(mContext);

            // gate_pass_id from the reply goes through Integer.parseInt. A non-numeric value
            // throws NumberFormatException, which none of the catches below handle.
            if(response.getStatusCode() == 200){
                JSONObject from_server = new JSONObject(response.getAppData());
                JSONObject object = from_server.getJSONObject("pass_details");
                String pass_status = object.getString("pass_status");
                String pass_number =  object.getString("pass_number");
                String imagePath = object.getString("visitor_image");
                String server_ref_no  = object.getString("gate_pass_id");
                dataSource.updatePassStatus(guid, pass_status);
                dataSource.updateSyncStatus(guid, pass_number, Integer.parseInt(server_ref_no), imagePath);
                publishProgress("3");
            }else{
                // A 401 leads to exactly one repeat of the same request. Any other status, or a
                // second non-200 reply, publishes nothing, so no done broadcast is sent.
                if(response.getStatusCode() ==401){
                    response = serverCon.getResponse(mContext);
                    if(response.getStatusCode() == 200){
                        JSONObject from_server = new JSONObject(response.getAppData());
                        JSONObject object = from_server.getJSONObject("pass_details");
                        String pass_status = object.getString("pass_status");
                        String pass_number =  object.getString("pass_number");
                        String imagePath = object.getString("visitor_image");
                        String server_ref_no  = object.getString("gate_pass_id");
                        dataSource.updatePassStatus(guid, pass_status);
                        dataSource.updateSyncStatus(guid, pass_number, Integer.parseInt(server_ref_no), imagePath);
                        publishProgress("3");}
                }
            }
        } catch (NoNetworkConnException e) {
            // Each caught failure sets a message and publishes code 1, which falls back to the
            // local decision.
            Log.i(TAG, e.getMessage(), e);
            exceptionMessage = mContext.getString(R.string.noNetworkConnection);
            publishProgress("1");
        } catch (NotAuthorizedException e) {
            Log.i(TAG, e.getMessage(), e);
            ACHelper acHelper = new ACHelper();
            exceptionMessage = acHelper.getNotAuthorizedMsg(e, mContext);
            publishProgress("1");
        } catch (ServerSystemException e) {
            Log.i(TAG, e.getMessage(), e);
            exceptionMessage = mContext.getString(R.string.systemErrorMessage);
            publishProgress("1");
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage(), e);
            exceptionMessage = mContext.getString(R.string.systemErrorMessage);
            publishProgress("1");
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Code 1 sets the manual flag to 2, decides the status from local host rows and broadcasts
        // completion. Code 2 only shows exceptionMessage as a toast.
        switch(Integer.parseInt(values[0])){
            case 1: ACVisitorDataSource dataSource = ACVisitorDataSource.getInstanceDataSource(mContext);
                dataSource.updatePassManualFlag(guid, 2);
                decidePassStatus(guid);
                broadcastPassIssuanceDone();
                break;
            case 2: Toast.makeText(mContext, exceptionMessage, Toast.LENGTH_SHORT).show();
                break;
            case 3: broadcastPassIssuanceDone();
                break;
            case 4: decidePassStatus(guid);
                break;
            case 5: new PassSyncCheck(mContext.getApplicationContext()).startPassSyncService();
                break;
        }
    }

    /**
     * Called on the UI thread through codes 1 and 3. It updates another pass's read flag before
     * announcing that this pass is done.
     */
    public void broadcastPassIssuanceDone(){

        //change pass_status_read_flag of one of the passes in queue individually. Other flags remain untouched.
        changeVisitorPassReadStatus(guid);
        Intent intent = new Intent();
        intent.setAction(FCMMessageReceiver.PASS_ISSUANCE_DONE_BROADCST_ACTION);
        intent.putExtra("guid", guid);
        mContext.getApplicationContext().sendBroadcast(intent);

        // A second broadcast with no extras asks the pass queue to refresh its inside tab.
        Intent intent_pass_insidetab = new Intent();
        intent_pass_insidetab.setAction(VisitorPassQueue.PASS_INSIDE_TAB_REFRESH);
        mContext.getApplicationContext().sendBroadcast(intent_pass_insidetab);

    }

    //The pass is approved if any host approved it, otherwise it is rejected.
    public void decidePassStatus(String passGuid){
        // The status starts as approved and the flag starts at 0. For example, a row with column 6
        // "pending", column 10 null and column 12 "approved" sets the flag to 1, so "approved" is
        // stored. An empty cursor leaves the flag at 0, so "rejected" is stored.
        int statusArrivedFlag = 0;
        String passStatus = "approved";
        ACVisitorDataSource dataSource = ACVisitorDataSource.getInstanceDataSource(mContext);
        Cursor cursor = dataSource.getVisitorHostDetailsByGuid(passGuid);
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                // Columns 6, 10 and 12 each count, and one "approved" in any of them on any row is
                // enough. isNull is checked first so equals is never called on a null string.
                if((!cursor.isNull(6) && cursor.getString(6).equals("approved"))||(!cursor.isNull(10) && cursor.getString(10).equals("approved"))||(!cursor.isNull(12) && cursor.getString(12).equals("approved"))){
                    statusArrivedFlag = 1;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        if(statusArrivedFlag == 0){
            passStatus = "rejected";
        }

        dataSource.updatePassStatus(passGuid, passStatus);
    }

    //Marks the first other unread pass whose status is approved or rejected as read.
    public void changeVisitorPassReadStatus(String passGuid){
        ACVisitorDataSource dataSource = ACVisitorDataSource.getInstanceDataSource(mContext);
        Cursor cursor = dataSource.getVisitorsPassStatusNotReadByOrder();
        String passStatus;
        if (cursor != null && cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {
                // Column 33 holds a pass guid. The pass named by passGuid is excluded, and the
                // loop stops after the first qualifying row, so at most one flag changes.
                if (!passGuid.equals(cursor.getString(33))) {
                    passStatus = cursor.getString(cursor.getColumnIndex("pass_status"));
                    if (passStatus.equals("approved") || passStatus.equals("rejected")) {
                        ACVisitorDataSource.getInstanceDataSource(mContext).updateIsPassStatusReadFlag(cursor.getString(33), 1);
                        break;
                    }
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Returns true if any host row allows a package. Column 19 holds the preapproved-by-host value
     * also sent to the server. When it is 0, a row qualifies if column 6 is "accept package" and
     * column 12 is "approved". When it is 1, column 12 must be "approved" and column 21 must be 1.
     * For example, a row with 19=1, 12="approved" and 21=0 does not qualify, but 21=1 does.
     */
    public boolean checkForPackages(String passGuid){
        ACVisitorDataSource dataSource = ACVisitorDataSource.getInstanceDataSource(mContext);
        Cursor cursor = dataSource.getVisitorHostDetailsByGuid(passGuid);
        boolean status = false;
        while(!cursor.isAfterLast()){
            if(cursor.getInt(19) == 0){
                if("accept package".equals(cursor.getString(6)) && "approved".equals(cursor.getString(12))){
                    status = true;

                }
            }else{
                // Rows with any column 19 value other than 0 or 1 never set the status.
                if(cursor.getInt(19) == 1){
                    if(cursor.getString(12).equals("approved") && cursor.getInt(21) == 1){
                        status = true;

                    }
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        return status;
    }
}
