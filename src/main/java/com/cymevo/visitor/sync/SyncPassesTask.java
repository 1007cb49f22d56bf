/*
 * Downloads visitor passes for a window running from seven days ago to today, merges them into the
 * local visitor store, and records a sync state under the key "pass". doInBackground builds the
 * date range, adds the last pass sync time when one exists, and hands a 200 response body to
 * parsePassData. parsePassData turns each pass object into a VisitorPass. A pass with a new guid
 * is inserted together with its host records, while an existing one has only its exit and
 * cancellation fields updated. The sync state is written last.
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
import com.cymevo.visitor.core.VisitorPass;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.models.VisitorHost;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncPassesTask extends AsyncTask<String, String, String> {

    private static final String TAG = "SyncPassesTask";
    String exceptionMessage;
    Context context;
    /**
     * Sync-state store, obtained once in the constructor. It is read for the last pass sync time
     * and written after a parse that completes.
     */
    ACSyncStateDataSource dbhelper;

    /**
     * Keeps the context for data-source lookups and obtains the sync-state store before the task
     * runs on its worker thread.
     */
    public SyncPassesTask(Context c) {
        super();
        context = c;
        dbhelper = ACSyncStateDataSource.getInstanceDataSource(context);
    }

    @Override
    protected String doInBackground(String... params) {

        try {

            String from_date = "";
            String to_date = "";

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.US);

            // Both c and date start at the current time. Moving c back seven days gives the start
            // date, and Calendar carries the change across month and year ends, so the range spans
            // eight calendar dates counting both ends.
            Calendar c = Calendar.getInstance();
            Date date = Calendar.getInstance().getTime();

            c.add(Calendar.DATE, -7);

            String d = sdf.format(c.getTime());

            from_date = (d + "");
            to_date = sdf.format(date);

            ServerConnection con = new ServerConnection("m_get_passes_url");
            con.setIs_service_call(true);

            // Both dates are sent as yyyy-MM-dd with no time part.
            con.addParams("vstartdate", from_date);
            con.addParams("venddate", to_date);

            // Null means no earlier pass sync. This decides whether parsePassData inserts or
            // updates the sync state.
            String last_updated_on = dbhelper.getLatestSyncTime("pass");

            if(last_updated_on != null){
                con.addParams("last_updated_on", last_updated_on);
            }

            AppResponseBean bean = con.getResponse(context);

            if (bean.getStatusCode() == 200) {
                parsePassData(bean.getAppData(), last_updated_on);
            } else if (bean.getStatusCode() == 401) {
                bean = con.getResponse(context);
                if (bean.getStatusCode() == 200) {
                    parsePassData(bean.getAppData(), last_updated_on);
                }
            }
        } catch (NoNetworkConnException e) {
            // Checked failures are only logged, and the task returns null in every case.
            // NotAuthorizedException is logged at info level, the others at debug.
            Log.d(TAG, e.getMessage(), e);
        } catch (NotAuthorizedException e) {
            Log.i(TAG, e.getMessage(), e);
        } catch (ServerSystemException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Expects a JSON object with a required sync_time string and an optional visitor_passes object
     * whose values are pass objects. A missing required field throws JSONException and stops the
     * batch, leaving earlier passes stored and the sync state untouched. synchronized locks only
     * this task instance.
     */
    private synchronized void parsePassData(String pass_data, String last_updated_on) throws JSONException {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
        Date date = new Date();

        // inserted_on is the device's current time with seconds, in a different pattern from the
        // yyyy-MM-dd request dates.
        String inserted_on = sdf.format(date);

        ACVisitorDataSource visdbhelper = ACVisitorDataSource
                .getInstanceDataSource(context);

        JSONObject jobj = new JSONObject(pass_data);

        String sync_time = jobj.getString("sync_time");

        // optJSONObject yields null when the key is absent or not an object, so a response with no
        // passes still reaches the sync-state write.
        JSONObject jarr = jobj.optJSONObject("visitor_passes");

        if (jarr != null && jarr.length() != 0) {

            // Each key is used only to fetch its pass object; a pass's identity comes from its
            // guid field.
            Iterator<?> keys = jarr.keys();
            while (keys.hasNext()) {

                // use ACVisitorDataSource for storing passes
                JSONObject obj = jarr.getJSONObject((String) keys.next());

                String guid =  obj.getString("guid");

                // Arguments are positional. Nullable text fields become empty strings, and a null
                // expected_duration becomes 0. The literal empty strings and "yes" fill slots that
                // the response does not supply. Fields read with getString or getInt without a
                // null check are required and throw if missing.
                VisitorPass vp = new VisitorPass(
                        obj.getInt("gate_pass_id"),
                        obj.getString("pass_number"),
                        obj.getString("visit_date_time"),
                        obj.getString("in_date_time"),
                        obj.isNull("organization") ? "" : obj
                                .getString("organization"),
                        obj.getString("visitor_name"),
                        obj.getInt("number_of_visitors"),
                        obj.isNull("visitor_phone") ? "" : obj
                                .getString("visitor_phone"),
                        obj.isNull("vehicle_number") ? "" : obj
                                .getString("vehicle_number"),
                        "",
                        "",
                        "",
                        obj.isNull("expected_duration") ? 0 : obj.getInt("expected_duration"),
                        obj.getString("duration_unit"),
                        obj.isNull("visit_type") ? "" : obj
                                .getString("visit_type"),
                        obj.isNull("purpose") ? "" : obj.getString("purpose"),
                        obj.isNull("entry_gate") ? "" : obj
                                .getString("entry_gate"),
                        obj.isNull("exit_gate") ? "" : obj
                                .getString("exit_gate"),
                        "",
                        obj.isNull("visitor_image") ? "" : obj
                                .getString("visitor_image"),
                        obj.getString("pass_issued_date"),
                        obj.isNull("out_date_time") ? "" : obj
                                .getString("out_date_time"),
                        obj.getInt("community_id"),
                        obj.isNull("cancellation_reason") ? "" : obj
                                .getString("cancellation_reason"),
                        obj.isNull("cancelled_date") ? "" : obj
                                .getString("cancelled_date"),
                        obj.isNull("cancelled_by") ? "" : obj
                                .getString("cancelled_by"),
                        obj.getString("created_by"),
                        obj.getString("created_on"),
                        obj.getString("last_updated_by"),
                        obj.getString("last_updated_on"),
                        obj.getString("verification_status"),
                        obj.isNull("verification_code") ? "" : obj
                                .getString("verification_code"),
                        "yes",
                        obj.getString("guid"),
                        obj.getString("source")
                );

                // These fields are set outside the constructor. pass_status and
                // visitor_image_base_url are required, and the others fall back to empty strings.
                // The parking_lot_num value is stored as the parking lot name.
                vp.setPass_status(obj.getString("pass_status"));
                vp.setVis_img_base_url(obj.getString("visitor_image_base_url"));

                vp.setVisitor_parking_lot_id(obj.isNull("visitor_parking_lot_id") ? "" : obj
                        .getString("visitor_parking_lot_id"));

                vp.setVisitor_parking_lot_name(obj.isNull("parking_lot_num") ? "" : obj
                        .getString("parking_lot_num"));

                vp.setVis_body_temp(obj.isNull("body_temp") ? "" : obj
                        .getString("body_temp"));

                vp.setVis_body_temp_units(obj.isNull("temp_unit") ? "" : obj
                        .getString("temp_unit"));

                vp.setVis_has_mask(obj.isNull("has_mask") ? "" : obj
                        .getString("has_mask"));

                vp.setVis_has_gloves(obj.isNull("has_gloves") ? "" : obj
                        .getString("has_gloves"));

                vp.setAccess_card(obj.isNull("access_card") ? "" : obj
                        .getString("access_card"));

                vp.setOximeter_read(obj.isNull("oximeter_reading") ? "" : obj
                        .getString("oximeter_reading"));

                // QUERY TO CHECK PASS IS ALREADY EXISTING
                Cursor cc = visdbhelper.getVisByGuid(obj.getString("guid"));
                // Only the row count is needed, so the cursor is closed at once; a count of zero
                // means the guid is new here.
                int count = cc.getCount();
                cc.close();

                if (count == 0) {

                    // A new pass is stored with flag 1, and then each host_details entry is stored
                    // against the pass guid. host_details is required and is read only for new
                    // passes, so host changes for a pass that already exists are not applied.
                    visdbhelper.insertVisitorPass(vp, 1);
                    JSONArray jh_arr = obj.getJSONArray("host_details");

                    for (int j = 0; j < jh_arr.length(); j++) {
                        JSONObject hobj = jh_arr.getJSONObject(j);

                        VisitorHost vh = new VisitorHost();

                        // host_id, gate_pass_id and push_notification_approval_status are
                        // required. Every other host field is set only when present and non-null,
                        // otherwise the VisitorHost keeps its default.
                        vh.setHost_id(hobj.getString("host_id"));
                        vh.setGu_id( guid );
                        vh.setGate_pass_id( hobj.getString("gate_pass_id"));

                        if(!hobj.isNull("ru_id"))
                            vh.setRu_id( hobj.getString("ru_id"));

                        if(!hobj.isNull("staff_id"))
                            vh.setStaff_id( hobj.getString("staff_id"));

                        if(!hobj.isNull("to_meet"))
                            vh.setTo_meet( hobj.getString("to_meet"));

                        vh.setPn_approval_status( hobj.getString("push_notification_approval_status"));

                        if(!hobj.isNull("push_approval_initiated_timestamp"))
                            vh.setPn_initiated_timestamp( hobj.getString("push_approval_initiated_timestamp"));

                        if(!hobj.isNull("push_approval_decision_timestamp"))
                            vh.setPn_approval_decision_timestamp( hobj.getString("push_approval_decision_timestamp"));

                        if(!hobj.isNull("push_responded_by_user_id"))
                            vh.setPn_responded_by_user_id( hobj.getString("push_responded_by_user_id"));

                        if(!hobj.isNull("manual_approval_status"))
                            vh.setManual_approval_status( hobj.getString("manual_approval_status"));

                        if(!hobj.isNull("manual_approval_timestamp"))
                            vh.setManual_approval_timestamp( hobj.getString("manual_approval_timestamp"));

                        if(!hobj.isNull("host_status"))
                            vh.setHost_status( hobj.getString("host_status"));

                        if(!hobj.isNull("inserted_on"))
                            vh.setInserted_on( hobj.getString("inserted_on"));

                        if(!hobj.isNull("community_id"))
                            vh.setCommunity_id( hobj.getString("community_id"));

                        if(!hobj.isNull("inserted_by"))
                            vh.setInserted_by( hobj.getString("inserted_by"));

                        if(!hobj.isNull("updated_on"))
                            vh.setUpdated_on( hobj.getString("updated_on"));

                        if(!hobj.isNull("updated_by"))
                            vh.setUpdated_by( hobj.getString("updated_by"));

                        if(!hobj.isNull("host_approved_by"))
                            vh.setHost_approver( hobj.getString("host_approved_by"));


                        // When a host entry carries an intimation_guid, the matching
                        // expected-visitor record is deleted, but only if the check reports that
                        // it exists.
                        if(!hobj.isNull("intimation_guid")){

                            // delete visitor from expected visitor list
                            String int_guid = hobj.getString("intimation_guid");
                            boolean b = visdbhelper.checkExpVisCountByGuid(int_guid );

                            if(b)
                                visdbhelper.deleteExpectedVisitor(int_guid);
                        }

                        // this host status is read when new pass is created.
                        vh.setIs_pass_host_status_read(1);
                        // One host row is inserted per host_details entry, after any
                        // expected-visitor cleanup for that entry.
                        visdbhelper.insertVisitorHost(vh);
                    }

                } else {

                    // pass already exists locally: update its record
                    visdbhelper.updatePassData(
                            obj.getString("guid"),
                            obj.isNull("out_date_time") ? "" : obj.getString("out_date_time"),
                            obj.isNull("exit_gate") ? "" : obj.getString("exit_gate"),
                            obj.isNull("cancellation_reason") ? "" : obj.getString("cancellation_reason"),
                            obj.isNull("cancelled_by") ? "" : obj.getString("cancelled_by"),
                            obj.isNull("cancelled_date") ? "" : obj.getString("cancelled_date")
                    );
                }

            }
        }

        // Written after every pass was processed, even when visitor_passes was empty or absent.
        // The "pass" state holds both the device's inserted_on and the server's sync_time.
        if(last_updated_on != null){
            dbhelper.updateSyncState("pass", inserted_on, sync_time);
        }else{
            dbhelper.insertSyncState("pass", inserted_on, sync_time);
        }
    }

}
