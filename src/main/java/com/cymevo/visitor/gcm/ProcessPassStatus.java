/*
 * Fetches a single visitor pass from the server by pass number as a background job, and stores it
 * locally. It turns the first entry of the JSON reply into a VisitorPass plus one VisitorHost per
 * host. The pass and hosts are saved only when no local row has the same guid. A refresh broadcast
 * goes out whenever parsing gets through without an exception. onHandleWork must assign
 * pass_dbhelper before parsePassData runs, because the parser uses that field for every lookup,
 * insert and delete. Failures during the request or the parse are only logged, and nothing is
 * saved or broadcast in that case.
 */
package com.cymevo.visitor.gcm;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.core.VisitorPass;
import com.cymevo.visitor.entry.VisitorPassQueue;
import com.cymevo.visitor.models.VisitorHost;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessPassStatus extends JobIntentService {
    /**
     * Reassigned at the start of every job; parsePassData depends on it, so it must not be called
     * before onHandleWork has run.
     */
    ACVisitorDataSource pass_dbhelper;
    /**
     * Holds the latest server reply; parsePassData takes its own parameter of the same name, which
     * hides this field inside that method.
     */
    AppResponseBean response;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        pass_dbhelper = ACVisitorDataSource.getInstanceDataSource(getApplicationContext());
        // With no intent or no extras the job does nothing: no request, no storage and no
        // broadcast.
        if (intent != null && intent.getExtras() != null) {
            // If the "pass_num" extra is absent, passNum is null and is still added as the
            // "vpassnum" parameter.
            String passNum = intent.getExtras().getString("pass_num");
            ServerConnection conx = new ServerConnection("m_get_active_visitor_passes_url");
            conx.setIs_service_call(true);
            conx.addParams("vpassnum",passNum);
            try {
                response = conx.getResponse(getApplicationContext());
                // Only a 200 reply is parsed; any other code apart from 401 ends the job silently,
                // with no broadcast.
                if (response.getStatusCode() == 200) {
                    parsePassData(response);
                } else if (response.getStatusCode() == 401) {
                    // retry once after an unauthorized response
                    response = conx.getResponse(getApplicationContext());
                    // The retry reuses the same connection and parameters; a second non-200
                    // result, including another 401, ends the job without a broadcast.
                    if (response.getStatusCode() == 200) {
                        parsePassData(response);
                    }
                }
            } catch (Exception e) {
                // Also catches JSON errors thrown out of parsePassData, such as a missing required
                // key or an empty pass array, so those only produce a debug log line.
                Log.d(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Reads only the first pass object in "active_visitor_pass". Keys fetched with getString or
     * getInt are required, and a missing one throws before anything is stored. Keys guarded by
     * isNull are optional: org.json's isNull is true both for JSON null and for an absent key, so
     * those fields fall back to an empty string, or to 0 for expected_duration.
     */
    public void parsePassData(AppResponseBean response) throws Exception {
        String response_data = response.getAppData();
        JSONObject jObj = new JSONObject(response_data);
        JSONArray jArrPass = jObj.getJSONArray("active_visitor_pass");

        // An empty "active_visitor_pass" array makes this throw, so no pass is stored and no
        // broadcast is sent.
        JSONObject row = jArrPass.getJSONObject(0);

        // "host_details" is required even when the pass already exists locally and the hosts will
        // be skipped.
        JSONArray jArrHosts = row.getJSONArray("host_details");


        String guid = row.getString("guid");
        Integer gate_pass_id = row.getInt("gate_pass_id");
        String pass_number = row.getString("pass_number");
        String visit_date_time = row.getString("visit_date_time");
        String in_date_time = row.getString("in_date_time");

        String organization = "";

        if (!row.isNull("organization")) {
            organization = row.getString("organization");
        }


        String visitor_name = row.getString("visitor_name");
        Integer number_of_visitors = row.getInt("number_of_visitors");
        String visitor_phone, vehicle_number, visit_type, purpose, entry_gate, exit_gate;
        visitor_phone = vehicle_number = visit_type = purpose = entry_gate = exit_gate = "";
        Integer expected_duration_int = 0;

        if (!row.isNull("visitor_phone")) {
            visitor_phone = row.getString("visitor_phone");
        }
        if (!row.isNull("vehicle_number")) {
            vehicle_number = row.getString("vehicle_number");
        }

        if (!row.isNull("expected_duration")) {
            expected_duration_int = row.getInt("expected_duration");
        }
        // Unlike the optional fields around it, duration_unit is required, so a pass without it
        // fails the whole parse.
        String duration_unit = row.getString("duration_unit");
        if (!row.isNull("visit_type")) {
            visit_type = row.getString("visit_type");
        }
        if (!row.isNull("purpose")) {
            purpose = row.getString("purpose");
        }
        if (!row.isNull("entry_gate")) {
            entry_gate = row.getString("entry_gate");
        }
        if (!row.isNull("exit_gate")) {
            exit_gate = row.getString("exit_gate");
        }


        String visitor_image = "";
        if (!row.isNull("visitor_image")) {


            visitor_image = row.getString("visitor_image");
        }


        String pass_issued_date = row.getString("pass_issued_date");
        String out_date_time = "";
        if (!row.isNull("out_date_time")) {

            out_date_time = row.getString("out_date_time");
        }

        Integer community_id = row.getInt("community_id");
        String cancel_reason = "";
        if (!row.isNull("cancellation_reason")) {

            cancel_reason = row.getString("cancellation_reason");
        }
        String cancelled_on, cancelled_by;
        cancelled_on = cancelled_by = "";

        if (!row.isNull("cancelled_date")) {

            cancelled_on = row.getString("cancelled_date");
        }
        if (!row.isNull("cancelled_by")) {

            cancelled_by = row.getString("cancelled_by");
        }
        String created_by, created_on, last_updated_by, last_updated_on, verification_status;

        created_by = row.getString("created_by");
        created_on = row.getString("created_on");
        last_updated_by = row.getString("last_updated_by");
        last_updated_on = row.getString("last_updated_on");
        verification_status = row.getString("verification_status");

        String verification_code = "";
        if (!row.isNull("verification_code")) {
            verification_code = row.getString("verification_code");
        }

        // Every pass stored through this path is marked active, whatever pass_status the server
        // reports.
        String is_active_pass = "yes";
        String app_guid = row.getString("guid");
        String source = row.getString("source");

        // The constructor is positional, so argument order must match VisitorPass exactly; the
        // literal empty strings fill slots this reply does not supply.
        VisitorPass vp = new VisitorPass(gate_pass_id, pass_number, visit_date_time, in_date_time, organization, visitor_name,
                number_of_visitors, visitor_phone, vehicle_number, "", "", "",
                expected_duration_int, duration_unit, visit_type, purpose, entry_gate, exit_gate,
                "", visitor_image, pass_issued_date, out_date_time, community_id, cancel_reason, cancelled_on, cancelled_by,
                created_by, created_on, last_updated_by, last_updated_on, verification_status, verification_code
                , is_active_pass, app_guid,source
        );

        // pass_status and visitor_image_base_url are required and are set after construction
        // because the constructor takes no slot for them.
        String pass_status = row.getString("pass_status");
        vp.setPass_status(pass_status);

        String vis_img_base_url = row.getString("visitor_image_base_url");
        vp.setVis_img_base_url(vis_img_base_url);


        // Parking lot fields are optional; the lot name comes from the "parking_lot_num" key.
        String vis_parking_lot_id = "";
        String vis_parking_lot_name = "";

        if (!row.isNull("visitor_parking_lot_id")) {
            vis_parking_lot_id = row.getString("visitor_parking_lot_id");
        }
        if (!row.isNull("parking_lot_num")) {
            vis_parking_lot_name = row.getString("parking_lot_num");
        }


        vp.setVisitor_parking_lot_id(vis_parking_lot_id);
        vp.setVisitor_parking_lot_name(vis_parking_lot_name);


        // Health check and access card fields are all optional, are kept as strings and default to
        // empty.
        String vis_body_temp, vis_body_temp_units, vis_has_mask, vis_has_gloves, vis_access_card, vis_oximeter_reading;

        vis_body_temp = vis_body_temp_units = vis_has_mask = vis_has_gloves = vis_access_card = vis_oximeter_reading = "";


        if (!row.isNull("body_temp")) {
            vis_body_temp = row.getString("body_temp");
        }
        if (!row.isNull("temp_unit")) {
            vis_body_temp_units = row.getString("temp_unit");
        }
        if (!row.isNull("has_mask")) {
            vis_has_mask = row.getString("has_mask");
        }
        if (!row.isNull("has_gloves")) {
            vis_has_gloves = row.getString("has_gloves");
        }
        if (!row.isNull("access_card")) {
            vis_access_card = row.getString("access_card");
        }
        if (!row.isNull("oximeter_reading")) {
            vis_oximeter_reading = row.getString("oximeter_reading");
        }

        vp.setVis_body_temp(vis_body_temp);
        vp.setVis_body_temp_units(vis_body_temp_units);
        vp.setVis_has_mask(vis_has_mask);
        vp.setVis_has_gloves(vis_has_gloves);
        vp.setAccess_card(vis_access_card);
        vp.setOximeter_read(vis_oximeter_reading);


        // only store the pass and its hosts if it is not already known locally
        Cursor visArray = pass_dbhelper.getVisByGuid(row.getString("guid"));
        // The count is taken and the cursor closed before any insert, so the cursor is released
        // whichever branch follows.
        int visCount = visArray.getCount();
        visArray.close();
        // If the guid is already stored, neither the pass nor its hosts are touched, so fresher
        // server values such as pass_status are not written locally; the broadcast below still
        // fires.
        if (visCount == 0) {
            pass_dbhelper.insertVisitorPass(vp, 1);

            for (int j = 0; j < jArrHosts.length(); j++) {
                JSONObject r = jArrHosts.getJSONObject(j);
                VisitorHost host = new VisitorHost();

                host.setHost_id(r.getString("host_id"));
                // The host's guid comes from the pass row, not from the host object, which links
                // every host to the pass inserted just above.
                host.setGu_id(guid);
                // Each host carries its own gate_pass_id, read as a string, while the pass read it
                // as an integer.
                host.setGate_pass_id(r.getString("gate_pass_id"));
                if (!r.isNull("ru_id")) {
                    host.setRu_id(r.getString("ru_id"));
                }
                if (!r.isNull("staff_id")) {
                    host.setStaff_id(r.getString("staff_id"));
                }
                if (!r.isNull("to_meet")) {
                    host.setTo_meet(r.getString("to_meet"));
                }
                // The push notification approval status is required for every host; the other host
                // fields are optional and are only set when present.
                host.setPn_approval_status(r.getString("push_notification_approval_status"));
                if (!r.isNull("push_approval_initiated_timestamp")) {
                    host.setPn_initiated_timestamp(r.getString("push_approval_initiated_timestamp"));
                }

                if (!r.isNull("push_approval_decision_timestamp")) {
                    host.setPn_approval_decision_timestamp(r.getString("push_approval_decision_timestamp"));
                }

                if (!r.isNull("push_responded_by_user_id")) {
                    host.setPn_responded_by_user_id(r.getString("push_responded_by_user_id"));
                }

                if (!r.isNull("manual_approval_status")) {
                    host.setManual_approval_status(r.getString("manual_approval_status"));
                }

                if (!r.isNull("manual_approval_timestamp")) {
                    host.setManual_approval_timestamp(r.getString("manual_approval_timestamp"));
                }

                if (!r.isNull("host_status")) {
                    host.setHost_status(r.getString("host_status"));
                }
                if (!r.isNull("inserted_on")) {
                    host.setInserted_on(r.getString("inserted_on"));
                }
                if (!r.isNull("community_id")) {
                    host.setCommunity_id(r.getString("community_id"));
                }
                if (!r.isNull("inserted_by")) {
                    host.setInserted_by(r.getString("inserted_by"));
                }
                if (!r.isNull("updated_on")) {
                    host.setUpdated_on(r.getString("updated_on"));
                }
                if (!r.isNull("updated_by")) {
                    host.setUpdated_by(r.getString("updated_by"));
                }
                if (!r.isNull("host_approved_by")) {
                    host.setHost_approver(r.getString("host_approved_by"));
                }

                // A host linked to an expected-visitor record by intimation_guid causes that
                // record to be deleted once the pass arrives, and only when a matching record
                // exists.
                if (!r.isNull("intimation_guid")) {
                    String tmp_guid = r.getString("intimation_guid");
                    boolean tmpExpVis = pass_dbhelper.checkExpVisCountByGuid(tmp_guid);
                    if (tmpExpVis) {
                        pass_dbhelper.deleteExpectedVisitor(tmp_guid);
                    }
                }
                // Hosts inserted from this fetch are always flagged with read status 1.
                host.setIs_pass_host_status_read(1);

                pass_dbhelper.insertVisitorHost(host);
            }
        }

        // Sent after either branch, whether or not anything was inserted, so the inside-pass tab
        // can reload.
        Intent resultIntent = new Intent();
        resultIntent.setAction(VisitorPassQueue.PASS_INSIDE_TAB_REFRESH);
        getApplicationContext().sendBroadcast(resultIntent);
    }
}
