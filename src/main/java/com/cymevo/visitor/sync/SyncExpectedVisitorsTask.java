/*
 * Downloads the expected-visitor list in the background and rebuilds the local expected-visitor
 * table from it. doInBackground looks up the stored sync time for the "exp_visitor" key, sends it
 * as last_updated_on when present, and passes a 200 response body to parseExpVisData. That method
 * replaces the table contents and then writes the device time and the server's sync_time back
 * through the same sync-state helper, so later runs find a stored time to send.
 */
package com.cymevo.visitor.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.cymevo.visitor.ACSyncStateDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.core.ExpectedVisitor;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncExpectedVisitorsTask extends AsyncTask<String, String, String> {

    private static final String TAG = "SyncExpVisitorsTask";

    Context context;
    ACSyncStateDataSource dbhelper;

    public SyncExpectedVisitorsTask(Context c)
    {
        this.context = c;
        dbhelper = ACSyncStateDataSource.getInstanceDataSource(this.context);
    }

    @Override
    protected String doInBackground(String... strings) {

        try
        {
            ServerConnection sc = new ServerConnection("m_get_expected_visitors_by_community_url");
            sc.setIs_service_call(true);

            // A null time means no sync has been recorded for this key, so the request carries no
            // last_updated_on and parseExpVisData later inserts the sync-state row instead of
            // updating it.
            String sync_time = dbhelper.getLatestSyncTime("exp_visitor");
            if (sync_time != null) {
                sc.addParams("last_updated_on", sync_time);
            }
            AppResponseBean resp = sc.getResponse(this.context);


            // Only a 200 body is parsed; a 401 gets one retry on the same connection, and any
            // other status leaves local data and sync state unchanged.
            if (resp.getStatusCode() == 200) {
                parseExpVisData(resp.getAppData(), sync_time);
            }
            else if (resp.getStatusCode() == 401) {
                // auth failed: request once more
                resp = sc.getResponse(this.context);
                if(resp.getStatusCode() == 200)
                    parseExpVisData(resp.getAppData(), sync_time);
            }
        }
        catch (NoNetworkConnException e)
        {
            Log.d(TAG, e.getMessage(), e);
        }
        catch (NotAuthorizedException naEx)
        {
            Log.i(TAG, naEx.getMessage(), naEx);
        }
        catch (ServerSystemException e)
        {
            Log.d(TAG, e.getMessage(), e);
        }
        catch (JSONException jsonEx)
        {
            Log.d(TAG, jsonEx.getMessage(), jsonEx);
        }
        // The result is always null, whether the sync succeeded or failed.
        return null;
    }


    /**
     * Synchronized on this task instance only. A missing required key throws JSONException up to
     * doInBackground before the table is cleared, so neither the table nor the sync state is
     * changed.
     */
    private synchronized void parseExpVisData(String jsonData, String sync_time) throws JSONException {
        String curr_sync_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        ACVisitorDataSource db_expvis = ACVisitorDataSource.getInstanceDataSource(context);

        JSONObject jObj = new JSONObject(jsonData);
        JSONArray jArray = jObj.getJSONArray("visitors");
        String new_sync_time = jObj.getString("sync_time");
        ExpectedVisitor ev = null;

        if (jArray.length() == 0)
            db_expvis.clearExpectedVisitorsData();
        else {
            // Because the list is complete before clearing, one malformed entry aborts the run
            // with the old rows still in place.
            ArrayList<ExpectedVisitor> exp_vis_list = new ArrayList<>();

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject expvis_res = jArray.getJSONObject(i);


                // Nullable fields become "" when JSON null; for vis_vehicle and vis_org the
                // optString check also turns a missing key into "". name, vis_flat and exp_guid
                // have no fallback and throw if absent.
                ev = new ExpectedVisitor(expvis_res.getString("name"),
                        (expvis_res.isNull("vis_phone")) ? "" : expvis_res.getString("vis_phone"),
                        expvis_res.getString("vis_flat"),
                        (expvis_res.isNull("to_meet")) ? "" : expvis_res.getString("to_meet"),
                        (expvis_res.isNull("ver_code")) ? "" : expvis_res.getString("ver_code"),
                        expvis_res.getString("exp_guid"),
                        (expvis_res.optString("vis_vehicle").isEmpty() || expvis_res.isNull("vis_vehicle")) ? "" : expvis_res.optString("vis_vehicle"),
                        (expvis_res.optString("vis_org").isEmpty() || expvis_res.isNull("vis_org")) ? "" : expvis_res.optString("vis_org"));

                ev.setVisit_date(expvis_res.getString("visit_date"));

                ev.setVisitor_type((expvis_res.isNull("visitor_type")) ? "" : expvis_res.getString("visitor_type"));
                ev.setApproval_start_datetime((expvis_res.isNull("approved_start_datetime")) ? "" : expvis_res.getString("approved_start_datetime"));
                ev.setApproval_end_datetime((expvis_res.isNull("approved_end_datetime")) ? "" : expvis_res.getString("approved_end_datetime"));
                ev.setCan_accept_package(expvis_res.getInt("can_accept_package"));
                ev.setCreated_by(expvis_res.getString("created_by_name"));
                exp_vis_list.add(ev);
            }

            // every entry is read before the table is cleared
            db_expvis.clearExpectedVisitorsData();
            // The table was just cleared, so the guid lookup only finds rows added earlier in this
            // loop: with two entries sharing exp_guid "g1", the first is inserted and the second
            // skipped.
            for (ExpectedVisitor exp_vis : exp_vis_list) {
                Cursor c = db_expvis.getExpectedVisitorByGuid(exp_vis.getExp_guid());
                int count = c.getCount();
                c.close();
                if (count == 0) {
                    db_expvis.insertExpectedVisitor(exp_vis);
                }
            }
        }

        if (sync_time != null)
            dbhelper.updateSyncState("exp_visitor", curr_sync_time, new_sync_time);
        else
            dbhelper.insertSyncState("exp_visitor", curr_sync_time, new_sync_time);

    }
}
