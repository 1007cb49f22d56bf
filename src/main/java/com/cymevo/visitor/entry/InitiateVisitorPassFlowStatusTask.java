/*
 * Reconciles a visitor pass's host approval state in the background. Unless the pass issuance flag
 * for the task's guid is set, it fetches the pass workflow status from the server, parses the host
 * list into pass_hosts and signals the UI thread to apply it. It then walks the pass rows from
 * getVisitorsInProcess and sorts each host row that has waited five minutes or more since its push
 * was initiated into numbered scenarios. For each pass it sets the manual flag, logs mismatches to
 * Crashlytics and starts a VisitorHostStatusChange. Failures publish progress code 1, which resets
 * the task's own initiated hosts to no response.
 */
package com.cymevo.visitor.entry;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All three generic types are String: progress values are numeric codes handled in
 * onProgressUpdate, and the result is always null.
 */
public class InitiateVisitorPassFlowStatusTask extends AsyncTask<String, String, String>
{
    private static final String TAG = "VisitorPassFlowStatus";
    Context mContext;
    /**
     * gate_pass_id starts as the caller's value and is replaced by the server's value in
     * parseResponse; exceptionMessage holds the localized error text chosen in doInBackground's
     * catch blocks.
     */
    String gate_pass_id,guid,exceptionMessage;
    AppResponseBean response;
    /**
     * Filled by parseResponse on the background thread or rebuilt by progress code 1, and read by
     * progress code 3 on the UI thread; the scan loop in doInBackground uses its own local list
     * instead.
     */
    ArrayList<VisitorHostDB> pass_hosts;
    FirebaseCrashlytics crashlytics;

    /**
     * Only stores its arguments; the Crashlytics instance is fetched once here and reused for
     * every log the task writes.
     */
    InitiateVisitorPassFlowStatusTask(Context context,String gate_pass_id,String guid)
    {
        this.mContext = context;
        this.gate_pass_id = gate_pass_id;
        this.guid = guid;
        this.crashlytics = FirebaseCrashlytics.getInstance();
    }

    @Override
    protected String doInBackground(String... params)
    {
        try
        {
            ACVisitorDataSource dbInstance = ACVisitorDataSource.getInstanceDataSource(mContext);
            // A flag of 0 is the only case that queries the server; any other value goes straight
            // to the local scan.
            int is_pass_issuance_req = dbInstance.getPassIssuanceReqFlag(guid);
            if(is_pass_issuance_req == 0)
            {
                ServerConnection conn = new ServerConnection("m_visitor_pass_workflow_status_url");
                conn.setIs_service_call(true);
                conn.addParams("gate_pass_id", gate_pass_id);
                response = conn.getResponse(mContext);
                // Progress 3 is published only after parseResponse has refilled pass_hosts, so the
                // UI-thread handler sees the server's host list; any status other than 200 or 401
                // moves on to the local scan without an update.
                if(response.getStatusCode() == 200)
                {
                    parseResponse(response.getAppData());
                    publishProgress("3");
                }
                else if(response.getStatusCode() == 401)
                {
                    // retry once after an unauthorized response
                    response = conn.getResponse(mContext);
                    // If the retry also fails, whatever its status, nothing is published and the
                    // local scan still runs.
                    if(response.getStatusCode() == 200)
                    {
                        parseResponse(response.getAppData());
                        publishProgress("3");
                    }
                }
            }
            // Local timestamps in column 13 must match this pattern; the current time is read
            // once, so every host row is measured against the same instant.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
            Date currentDate = new Date();
            Cursor pass_result = dbInstance.getVisitorsInProcess();
            if(pass_result != null && pass_result.getCount() > 0)
            {
                while(!pass_result.isAfterLast())
                {
                    // This local guid shadows the task's field, so the manual flag updates below
                    // apply to the pass in this row, not the one the task was built for.
                    String guid = pass_result.getString(pass_result.getColumnIndex("guid"));
                    String pass_status = pass_result.isNull(0) ? null : pass_result.getString(0);
                    // A fresh list per pass leaves the field pass_hosts, used by progress code 3,
                    // untouched.
                    ArrayList<VisitorHostDB> pass_hosts = new ArrayList<>();
                    //scenario 1 and scenario 4
                    String mismatch_scenario_data = "";
                    String waiting_scenario_data = "";
                    // Tracks scenario 4 across the host rows of one pass: it goes from null to
                    // manual to in process, and once in process no later row can set it back.
                    String manual_flag = null;
                    Cursor visitor_host_result = dbInstance.getVisitorHostDetailsByGuid(guid);
                    if(visitor_host_result != null && visitor_host_result.getCount() > 0)
                    {
                        visitor_host_result.moveToFirst();
                        while(!visitor_host_result.isAfterLast())
                        {
                            long datediff = 0;
                            String pn_initiated_time = visitor_host_result.isNull(13) ? null : visitor_host_result.getString(13);
                            if(pn_initiated_time != null)
                            {
                                Date pnInitiateDate;
                                try
                                {
                                    pnInitiateDate = format.parse(pn_initiated_time);
                                }
                                catch (ParseException e)
                                {
                                    // Both cursors are closed before rethrowing because the
                                    // ParseException leaves through the catch below that publishes
                                    // progress code 1.
                                    visitor_host_result.close();
                                    pass_result.close();
                                    throw e;
                                }
                                // Whole minutes, truncated: initiated at 10:00:00 with now at
                                // 10:07:30 gives 450000 ms, so datediff is 7 and the five-minute
                                // checks pass. A null timestamp leaves datediff at 0, so no
                                // scenario can match.
                                long diff = currentDate.getTime() - pnInitiateDate.getTime();
                                datediff = diff / (60*1000);
                            }
                            // scenario 1 -- checking approval status updated in server or not
                            if(visitor_host_result.isNull(0) && datediff >= 5 && visitor_host_result.isNull(10) && visitor_host_result.getInt(19) == 0)
                            {
                                // Scenarios 1 to 3 form one else-if chain, so each host row lands
                                // in at most one of them; column 0 is null here, so the host id
                                // set below is null too.
                                mismatch_scenario_data = mismatch_scenario_data + "Scenario-1"+ACHelper.convertResultSetToStr(visitor_host_result);
                                VisitorHostDB visitor_host = new VisitorHostDB();
                                visitor_host.setHost_id(visitor_host_result.getString(0));
                                visitor_host.setHost_status("in process");
                                visitor_host.setPn_approval_status("no response");
                                if(!visitor_host_result.isNull(3))
                                    visitor_host.setRu_id(visitor_host_result.getString(3));
                                else if(!visitor_host_result.isNull(4))
                                    visitor_host.setStaff_id(visitor_host_result.getString(4));

                                visitor_host.setIs_pass_host_status_read(0);
                                pass_hosts.add(visitor_host);
                                // setting flag as 1 after scenario 1 condition
                                dbInstance.updatePassManualFlag(guid,1);
                            }
                            //scenario 2 - checking approval updated with valid status
                            else if(datediff >= 5 && !visitor_host_result.isNull(0) && !visitor_host_result.isNull(6) && visitor_host_result.getString(6).equals("initiated"))
                            {
                                // Only the host id and pn status are sent here, with no host
                                // status, ru id or staff id.
                                mismatch_scenario_data = mismatch_scenario_data + "Scenario-2"+ACHelper.convertResultSetToStr(visitor_host_result);
                                VisitorHostDB visitor_host = new VisitorHostDB();
                                visitor_host.setHost_id(visitor_host_result.getString(0));
                                visitor_host.setPn_approval_status("no response");
                                pass_hosts.add(visitor_host);
                                // setting flag as 2 after scenario 2 condition
                                dbInstance.updatePassManualFlag(guid,2);
                            }
                            //scenario 3 checking approve status is updated in local db or not
                            else if(datediff >= 5 && !visitor_host_result.isNull(12) && visitor_host_result.getString(12).equals("in process"))
                            {
                                // Reached only when scenarios 1 and 2 did not match; the row is
                                // queued for the status change whether or not the check below logs
                                // it.
                                VisitorHostDB visitor_host = new VisitorHostDB();
                                visitor_host.setHost_id(visitor_host_result.getString(0));
                                visitor_host.setPn_approval_status("no response");
                                if(!visitor_host_result.isNull(3))
                                    visitor_host.setRu_id(visitor_host_result.getString(3));
                                else if(!visitor_host_result.isNull(4))
                                    visitor_host.setStaff_id(visitor_host_result.getString(4));
                                pass_hosts.add(visitor_host);
                                // log scenario 3 unless column 10 is empty and the pn status is no response / not initiated
                                if(!visitor_host_result.isNull(10) || visitor_host_result.isNull(6) || (!visitor_host_result.getString(6).equals("no response") && !visitor_host_result.getString(6).equals("not initiated")))
                                    mismatch_scenario_data = mismatch_scenario_data + "Scenario-3"+ACHelper.convertResultSetToStr(visitor_host_result);
                                // The flag follows the host id: 1 when column 0 is null, as in
                                // scenario 1, and 2 otherwise, as in scenario 2.
                                if(visitor_host_result.isNull(0))
                                    dbInstance.updatePassManualFlag(guid,1);
                                else
                                    dbInstance.updatePassManualFlag(guid,2);
                            }
                            //scenario 4 case in handled in this
                            if(datediff >= 5  && visitor_host_result.getInt(19) == 0)
                            {
                                // A row raises the flag to in process when column 12 is in process
                                // with columns 6 and 10 empty, or when column 6 is initiated; not
                                // initiated or no response with column 10 empty sets manual only
                                // if nothing was set yet.
                                if(("in process".equals(visitor_host_result.getString(12)) && visitor_host_result.isNull(6) && visitor_host_result.isNull(10)) || ((manual_flag == null || manual_flag.equals("manual")) && "initiated".equals(visitor_host_result.getString(6))))
                                    manual_flag = "in process";
                                else if(manual_flag == null && ("not initiated".equals(visitor_host_result.getString(6)) || "no response".equals(visitor_host_result.getString(6))) && visitor_host_result.isNull(10) )
                                    manual_flag = "manual";
                                // Every row that passes the five-minute and column 19 check is
                                // recorded here, whichever branch it took.
                                waiting_scenario_data = waiting_scenario_data + ACHelper.convertResultSetToStr(visitor_host_result);
                            }
                            visitor_host_result.moveToNext();
                        }
                    }
                    // The pass row and the gathered host rows are written as log lines before the
                    // non-fatal Throwable is recorded, so the report carries both.
                    if(mismatch_scenario_data != null && mismatch_scenario_data.length() > 0)
                    {
                        String pass_result_data = ACHelper.convertResultSetToStr(pass_result);
                        crashlytics.log("pass data:"+pass_result_data);
                        crashlytics.log("Host Data :"+mismatch_scenario_data);
                        crashlytics.recordException(new Throwable("In progress issue data (scenarios) : Please Check log data"));
                    }

                    // host still waiting while the manual flag ended as in process
                    if(manual_flag != null && manual_flag.equals("in process"))
                    {
                        // Reports a pass whose scenario 4 flag ended as in process, using the rows
                        // gathered in waiting_scenario_data.
                        String pass_result_data = ACHelper.convertResultSetToStr(pass_result);
                        crashlytics.log("pass data:"+pass_result_data);
                        crashlytics.log("Host Data :"+waiting_scenario_data);
                        crashlytics.recordException(new Throwable("In progress issue data (waiting) : Please Check log data"));
                    }

                    visitor_host_result.close();
                    // pass_hosts is always a new list here, so a status change starts for every
                    // pass row even when no host was queued; the second argument is the pass row's
                    // column 0 value.
                    if(pass_hosts != null)
                    {
                        new VisitorHostStatusChange(mContext, pass_status, guid, pass_hosts).execute();
                    }
                    // The outer cursor advances only after this pass row has been read for logging
                    // above.
                    pass_result.moveToNext();
                }
            }
            pass_result.close();
        }
        catch (NoNetworkConnException e)
        {
            Log.i(TAG,e.getMessage(),e);
            // Every failure path sets a message and publishes code 1, which resets the task's own
            // pass rather than the pass row being scanned.
            exceptionMessage = mContext.getString(R.string.noNetworkConnection);
            publishProgress("1");
            return null;
        }
        catch (NotAuthorizedException e)
        {
            Log.i(TAG,e.getMessage(),e);
            exceptionMessage = new ACHelper().getNotAuthorizedMsg(e,mContext);
            publishProgress("1");
            return null;
        }
        catch (ServerSystemException | ParseException e)
        {
            Log.i(TAG,e.getMessage(),e);
            exceptionMessage = mContext.getString(R.string.systemErrorMessage);
            publishProgress("1");
            return null;
        }
        catch (JSONException e)
        {
            // This includes a missing key in the server body, since parseResponse reads with
            // getString, getJSONObject and getJSONArray.
            Log.d(TAG,e.getMessage(),e);
            exceptionMessage = mContext.getString(R.string.systemErrorMessage);
            publishProgress("1");
            return null;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);
        // Runs on the UI thread; the value is one of the codes published from doInBackground.
        switch (Integer.parseInt(values[0]))
        {
            case 1:
                // on failure, reset initiated hosts of this pass to no response
                ACVisitorDataSource dbInstance = ACVisitorDataSource.getInstanceDataSource(mContext);
                // Uses the task's field guid and flag value 2, as in scenario 2; pass_hosts is
                // replaced, so any list built by parseResponse is discarded.
                dbInstance.updatePassManualFlag(guid,2);
                pass_hosts = new ArrayList<>();
                Cursor visitor_host_result = dbInstance.getVisitorHostDetailsByGuid(guid);
                if(visitor_host_result != null && visitor_host_result.getCount() > 0)
                {
                    visitor_host_result.moveToFirst();
                    while(!visitor_host_result.isAfterLast())
                    {
                        if(!visitor_host_result.isNull(6) && visitor_host_result.getString(6).equals("initiated")) {
                            VisitorHostDB visitor_host = new VisitorHostDB();
                            visitor_host.setHost_id(visitor_host_result.getString(0));
                            visitor_host.setPn_approval_status("no response");
                            visitor_host.setIs_pass_host_status_read(0);
                            pass_hosts.add(visitor_host);
                        }
                        visitor_host_result.moveToNext();
                    }
                }
                visitor_host_result.close();
                // A status change starts only when at least one initiated host was found.
                if(pass_hosts != null && pass_hosts.size() > 0)
                {
                    new VisitorHostStatusChange(mContext,gate_pass_id,guid,pass_hosts).execute();
                }
                break;
            case 2:
                Toast.makeText(mContext,exceptionMessage,Toast.LENGTH_SHORT).show();
                break;
            case 3:
                if(pass_hosts != null && pass_hosts.size() > 0)
                {
                    // Applied directly on the UI thread through updateVisitorHost, with
                    // gate_pass_id as parseResponse left it.
                    new VisitorHostStatusChangeComp(mContext,gate_pass_id,guid,pass_hosts).updateVisitorHost();
                }
                break;
        }
    }

    /**
     * Expects pass_details holding gate_pass_id, guid and host_details; any of these missing
     * throws JSONException to the caller. Replaces gate_pass_id and pass_hosts, keeping only hosts
     * that have a decision timestamp or an initiated status.
     */
    public void parseResponse(String guestResp) throws JSONException
    {
        JSONObject jsonObject = new JSONObject(guestResp);
        JSONObject passDetailsData = jsonObject.getJSONObject("pass_details");
        gate_pass_id = passDetailsData.getString("gate_pass_id");
        String passGuid = passDetailsData.getString("guid");
        JSONArray jsonArray = passDetailsData.getJSONArray("host_details");
        pass_hosts = new ArrayList<>();
        String hostIssueData = "";
        for(int i=0;i<jsonArray.length();i++)
        {
            JSONObject objectDetails = jsonArray.getJSONObject(i);
            if(!objectDetails.isNull("push_approval_decision_timestamp"))
            {
                // A decided host is copied in full, with the approver only when present; the other
                // four keys must exist or getString throws.
                VisitorHostDB visitor = new VisitorHostDB();
                visitor.setHost_id(objectDetails.getString("host_id"));
                visitor.setHost_status(objectDetails.getString("host_status"));
                visitor.setPn_approval_status(objectDetails.getString("push_notification_approval_status"));
                visitor.setPn_initiated_timestamp(objectDetails.getString("push_approval_initiated_timestamp"));
                visitor.setPn_approval_decision_timestamp(objectDetails.getString("push_approval_decision_timestamp"));
                if(!objectDetails.isNull("host_approved_by"))
                    visitor.setHost_approver(objectDetails.getString("host_approved_by"));
                pass_hosts.add(visitor);
            }
            // status still initiated without a decision: set pn status as no response and collect the local host rows for logging
            else if(objectDetails.isNull("push_approval_decision_timestamp") && !objectDetails.isNull("push_notification_approval_status") && objectDetails.getString("push_notification_approval_status").equals("initiated"))
            {
                VisitorHostDB visitor = new VisitorHostDB();
                visitor.setHost_id(objectDetails.getString("host_id"));
                visitor.setPn_approval_status("no response");
                pass_hosts.add(visitor);
                // The manual flag update uses the task's guid field, while the logging below looks
                // up the pass by the server's guid.
                ACVisitorDataSource dbInstance = ACVisitorDataSource.getInstanceDataSource(mContext);
                dbInstance.updatePassManualFlag(guid,2);
                Cursor visitor_host_result = dbInstance.getVisitorHostDetailsByHostId(objectDetails.getString("host_id"));
                if (visitor_host_result != null && visitor_host_result.getCount() > 0)
                {
                    visitor_host_result.moveToFirst();
                    while (!visitor_host_result.isAfterLast())
                    {
                        // Every local row for this host id is appended, so one report shows all of
                        // them.
                        hostIssueData = hostIssueData + ACHelper.convertResultSetToStr(visitor_host_result);
                        visitor_host_result.moveToNext();
                    }
                }
                if(visitor_host_result != null)
                {
                    visitor_host_result.close();
                }
            }
        }
        if(hostIssueData != null && hostIssueData.length() > 0)
        {
            // Default text kept when no local pass row matches the server guid.
            String passData = "Pass data not found for GUID :"+passGuid;
            ACVisitorDataSource dbInstance = ACVisitorDataSource.getInstanceDataSource(mContext);
            Cursor passResult = dbInstance.getVisByGuid(passGuid);
            if (passResult != null && passResult.getCount() > 0)
            {
                passData = ACHelper.convertResultSetToStr(passResult);
            }
            crashlytics.log("pass data:"+passData);
            crashlytics.log("Host Data :"+hostIssueData);
            passResult.close();
            crashlytics.recordException(new Throwable("In progress issue data(initiated) : Please check log data"));
        }
    }
}
