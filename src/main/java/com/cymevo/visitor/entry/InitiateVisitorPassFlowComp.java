/*
 * Stores a new visitor pass locally, then sends it to the server and drives host approval on a
 * background thread. run() saves the pass and its host rows as "in process" and opens the visitors
 * screen. It can also resize the captured photo and upload it to S3 with temporary credentials
 * from the token endpoint, then posts the pass to the workflow endpoint. Results and failures go
 * as messages to a private HandlerThread looper whose callback is this class: message 0 switches
 * the pass to manual approval, and message 4 schedules a status check after the server's wait
 * time. Each outcome of run() ends by quitting that looper, either directly or once its message is
 * handled.
 */
package com.cymevo.visitor.entry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACImageResize;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.CheckConnection;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.core.VisitorPass;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.SDCardException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.models.VisitorHost;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as its own Thread and is also the Handler.Callback for the looper it creates, so
 * handleMessage runs on that HandlerThread, not on the caller's thread or the UI thread. run()
 * writes the shared fields guid, capImageLocation, is_expected_visitor and pass_hosts before it
 * posts any message, and that ordering is what lets handleMessage read them.
 */
public class InitiateVisitorPassFlowComp extends Thread implements
        Handler.Callback {

    /**
     * Used for data sources, preferences, string resources, toasts and starting HomeScreen; the
     * status task gets its application context instead.
     */
    Context mContext;
    /**
     * Looper of the HandlerThread started in run(); every Handler built here targets it, and
     * quitting it ends that thread.
     */
    Looper looper;
    /**
     * Latest reply from the workflow call; the single retry after a 401 replaces it.
     */
    AppResponseBean response;
    /**
     * Built for each upload from the token reply's session credentials. It is null when no token
     * data was obtained, and a null client makes the upload throw NoNetworkConnException.
     */
    AmazonS3Client s3Client;
    /**
     * Text for the toast in message case 2; only some failure handlers set it, and the 500 branch,
     * the Amazon handlers and the generic handler leave it unchanged.
     */
    String exceptionMessage;
    /**
     * Last serialised request parameters, kept so that a JSONException can be logged to
     * Crashlytics together with the request that led to it.
     */
    String postParamasStr;
    /**
     * Last raw body given to parseResponse or parseToken, logged next to postParamasStr when JSON
     * parsing fails.
     */
    String responseStr;
    /**
     * Pass identifier from vis_data; every local update and the status task look the pass up by
     * it.
     */
    String guid;
    /**
     * Starts as the captured photo path and is replaced by the resized file's path before upload;
     * parseResponse deletes the file it names once the server accepts the pass.
     */
    String capImageLocation;
    /**
     * Read from the "is_expected_visitor" key, which is separate from the "is_exp_visitor" key
     * that decides whether expected-visitor records are deleted.
     */
    boolean is_expected_visitor;
    /**
     * Host rows handed to VisitorHostStatusChangeComp; case 0 replaces the list, while
     * parseResponse appends the server's hosts to it.
     */
    ArrayList<VisitorHostDB> pass_hosts = new ArrayList<>();
    /**
     * Maps a unit id (ru_id) to its expected-visitor guid. It is read only when one of the two
     * expected-visitor flags is set.
     */
    HashMap<String, String> exp_vis_details;
    /**
     * Form values for the pass, read as strings; numeric fields arrive as text and are parsed in
     * run().
     */
    Bundle vis_data;
    private static final String TAG = "InitiateVisPassFlow";

    /**
     * Keeps the original photo path after capImageLocation is overwritten with the resized one, so
     * parseResponse can delete both files.
     */
    String copyCapImageLocation;

    FirebaseCrashlytics crashlytics;

    /**
     * Apart from fetching the Crashlytics instance, only stores its inputs; the first read of
     * vis_data happens in run().
     */
    public InitiateVisitorPassFlowComp(Context mContext, HashMap<String, String> exp_vis_details, Bundle vis_data) {
        this.mContext = mContext;
        this.exp_vis_details = exp_vis_details;
        this.vis_data = vis_data;
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    /**
     * Does the whole flow on this thread. The looper is created before the try block, so every
     * catch below can post message 0 to it.
     */
    @Override
    public void run() {
        super.run();

        HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();

        looper = handlerThread.getLooper();

        // The pass guid and photo path go into fields because handleMessage and parseResponse read
        // them later on the looper thread.
        guid = vis_data.getString("guid");
        capImageLocation = vis_data.getString("capImageLocation");
        copyCapImageLocation = capImageLocation;
        is_expected_visitor = vis_data.getBoolean("is_expected_visitor");

        try {
            final SharedPreferences appPreferences = mContext
                    .getSharedPreferences("Login", Context.MODE_PRIVATE);
            ACVisitorDataSource acDataSource = ACVisitorDataSource.getInstanceDataSource(mContext);

            String visitor_name = vis_data.getString("visitor_name");

            Integer number_of_visitors;

            // An empty count becomes 0, so "3" gives 3 and "" gives 0. A non-numeric value throws
            // NumberFormatException, and the generic catch turns that into the manual-approval
            // message.
            if (vis_data.getString("number_of_visitors").length() != 0)
                number_of_visitors = Integer.valueOf(vis_data.getString("number_of_visitors"));
            else
                number_of_visitors = 0;

            String visitor_phone = vis_data.getString("visitor_phone");

            Integer expected_duration;
            // Blank or whitespace-only input gives a duration of 0 and an empty unit. The same
            // trimmed test later decides whether duration and unit are sent to the server.
            if (vis_data.getString("expected_duration").trim().length() != 0)
                expected_duration = Integer.valueOf(vis_data.getString("expected_duration"));
            else
                expected_duration = 0;

            String duration_unit = "";

            if (vis_data.getString("expected_duration").trim().length() != 0)
                duration_unit = vis_data.getString("duration_unit");

            String visit_type = vis_data.getString("visit_type");
            String purpose = vis_data.getString("purpose");
            String entry_gate = vis_data.getString("entry_gate");
            String approved_by = vis_data.getString("approved_by");
            String ru_ids = vis_data.getString("ru_id");
            String staff_id = vis_data.getString("staff_id");
            String arg_guid = vis_data.getString("guid");
            String pass_issued_date = vis_data.getString("pass_issued_date");
            String created_by = vis_data.getString("created_by");
            String created_on = vis_data.getString("created_on");
            String last_updated_by = vis_data.getString("last_updated_by");
            String last_updated_on = vis_data.getString("last_updated_on");
            String to_meet = vis_data.getString("to_meet");

            // Same rule as the visitor count: an empty value is stored as 0.
            Integer comm_id;
            if (vis_data.getString("comm_id").length() != 0)
                comm_id = Integer.valueOf(vis_data.getString("comm_id"));
            else
                comm_id = 0;

            String org_description = vis_data.getString("org_description");
            String vehicle_number = vis_data.getString("vehicle_number");
            // This local variable shadows the field and replaces a null photo path with "" for the
            // stored pass; the image branch below reads the field through this.
            String capImageLocation = this.capImageLocation != null ? this.capImageLocation : "";

            // A missing verification code is stored locally as "".
            String verification_code = vis_data.getString("verification_code") != null ? vis_data.getString("verification_code") : "";
            String verification_status = vis_data.getString("verification_status");

            VisitorPass obj_vp = new VisitorPass(visitor_name,
                    number_of_visitors, visitor_phone, expected_duration,
                    duration_unit, visit_type, purpose, entry_gate, approved_by,
                    ru_ids, staff_id, arg_guid, pass_issued_date, created_by,
                    created_on, last_updated_by, last_updated_on, to_meet, comm_id, org_description,
                    vehicle_number, capImageLocation, verification_code, verification_status);

            // New passes start as "in process", not manual and unread; handleMessage sets the
            // manual flag to 1 if the server cannot take the pass.
            obj_vp.setPass_status("in process");
            obj_vp.setManual(0);
            obj_vp.setVisitor_type(vis_data.getString("visitor_type"));
            obj_vp.setIs_pass_status_read(0);

            obj_vp.setVisitor_parking_lot_id(vis_data.getString("visitor_parking_lot_id"));

            obj_vp.setVis_img_base_url(vis_data.getString("vis_pass_img_base_url"));

            obj_vp.setVisitor_parking_lot_name(vis_data.getString("visitor_parking_lot_name"));

            // Stays null unless the bundle carries "exp_guid"; it is passed to insertVisitorPass
            // together with the pass.
            String exp_guid = null;

            if (vis_data.containsKey("exp_guid")) {
                exp_guid = vis_data.getString("exp_guid");
            }

            // Temperature and its unit are stored only together and only for a non-blank reading;
            // the oximeter value uses the same blank test.
            if (vis_data.getString("body_temp") != null && vis_data.getString("body_temp").trim().length() != 0) {
                obj_vp.setVis_body_temp(vis_data.getString("body_temp"));
                obj_vp.setVis_body_temp_units(vis_data.getString("temp_unit"));
            }
            obj_vp.setVis_has_mask(vis_data.getString("has_mask"));
            obj_vp.setVis_has_gloves(vis_data.getString("has_gloves"));

            obj_vp.setSecurity_pin_in_use(appPreferences.getString("security_pin_in_use", null));

            obj_vp.setAccess_card(vis_data.getString("access_card"));
            if (vis_data.getString("oximeter_read") != null && vis_data.getString("oximeter_read").trim().length() != 0)
                obj_vp.setOximeter_read(vis_data.getString("oximeter_read"));

            // The result is compared with -1 below, and expected-visitor records are removed only
            // when it differs. Host rows are inserted either way.
            long id_in_insert = acDataSource.insertVisitorPass(obj_vp, exp_guid);

            // One timestamp is shared by all host rows of this pass, in the same "yyyy-MM-dd
            // HH:mm:ss" US-locale form that case 0 uses for approval times.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    java.util.Locale.US);
            String insertionTimeStamp = sdf
                    .format(new Date());

            // Host rows follow a fixed priority: unit ids, then a staff id, then a free-text name,
            // and only the first non-empty kind is stored. The same order picks visiting_whoom
            // later. ru_id holds a JSON array of unit ids with one host row per element, so
            // ["12","15"] gives two rows.
            if (vis_data.getString("ru_id") != null && vis_data.getString("ru_id").length() != 0) {
                String visiting_group = vis_data.getString("ru_id");
                JSONArray jsonArray = new JSONArray(visiting_group);

                ArrayList<VisitorHost> visitor_hosts = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    VisitorHost obj_vh = new VisitorHost();

                    obj_vh.setRu_id(jsonArray.getString(i));
                    obj_vh.setGu_id(vis_data.getString("guid"));
                    obj_vh.setHost_status("in process");
                    obj_vh.setInserted_on(insertionTimeStamp);

                    // For an expected visitor, each unit found in exp_vis_details gets its
                    // intimation guid plus the package-acceptance and approver values stored under
                    // that guid; other units get none of these.
                    if ((is_expected_visitor) && (exp_vis_details.containsKey(jsonArray.getString(i)))) {
                        obj_vh.setIntimation_guid(exp_vis_details.get(jsonArray.getString(i)));
                        obj_vh.setExp_vis_accept_package(ACVisitorDataSource.getInstanceDataSource(mContext).getCanAcceptPackageByGuid(exp_vis_details.get(jsonArray.getString(i))));
                        obj_vh.setHost_approver(ACVisitorDataSource.getInstanceDataSource(mContext).gethostApproverByGuid(exp_vis_details.get(jsonArray.getString(i))));
                    }

                    visitor_hosts.add(obj_vh);
                }

                acDataSource.insertVisitorHosts(visitor_hosts);
            } else if (vis_data.getString("staff_id") != null && vis_data.getString("staff_id").length() != 0) {
                VisitorHost obj_vh = new VisitorHost();

                obj_vh.setStaff_id(vis_data.getString("staff_id"));
                obj_vh.setGu_id(vis_data.getString("guid"));
                obj_vh.setHost_status("in process");
                obj_vh.setInserted_on(insertionTimeStamp);

                acDataSource.insertVisitorHost(obj_vh);
            } else if (vis_data.getString("others_to_meet") != null && vis_data.getString("others_to_meet").length() != 0) {
                VisitorHost obj_vh = new VisitorHost();

                obj_vh.setTo_meet(vis_data.getString("others_to_meet"));
                obj_vh.setGu_id(vis_data.getString("guid"));
                obj_vh.setHost_status("in process");
                obj_vh.setInserted_on(insertionTimeStamp);

                acDataSource.insertVisitorHost(obj_vh);
            }

            // Expected-visitor records are deleted by each guid value in exp_vis_details, and only
            // after the pass insert succeeded, so a failed insert leaves them in place.
            if (id_in_insert != -1) {
                if (vis_data.getBoolean("is_exp_visitor")) {
                    for (Map.Entry<String, String> entry : exp_vis_details.entrySet()) {
                        acDataSource.deleteExpectedVisitor(entry.getValue());
                    }
                }
            }

            // Opens the visitors screen from the stored pass before any network work; the upload
            // and server call then continue on this thread.
            launchWaitingTab();

            // The request mirrors the locally stored pass, except that approved_by is always sent
            // empty and sync_status is sent as "yes".
            ServerConnection sCon = new ServerConnection("m_initiate_visitor_pass_workflow_url");
            sCon.setIs_service_call(true);
            String community_dir = appPreferences.getString("community_dir", "");

            sCon.addParams("visitor_name", vis_data.getString("visitor_name"));
            sCon.addParams("number_of_visitors", vis_data.getString("number_of_visitors"));
            sCon.addParams("visitor_phone", vis_data.getString("visitor_phone"));
            sCon.addParams("vehicle_number", vis_data.getString("vehicle_number"));
            sCon.addParams("org_description", vis_data
                    .getString("org_description"));
            sCon.addParams("visit_date_time", vis_data.getString("visit_date_time"));
            sCon.addParams("in_date_time", vis_data.getString("in_date_time"));

            if (vis_data.getString("expected_duration").trim().length() != 0) {
                sCon.addParams("expected_duration", vis_data.getString("expected_duration"));
                sCon.addParams("duration_unit", vis_data.getString("duration_unit"));
            }

            sCon.addParams("visit_type", vis_data.getString("visit_type"));
            sCon.addParams("purpose", vis_data.getString("purpose"));
            sCon.addParams("entry_gate", vis_data.getString("entry_gate"));
            sCon.addParams("approved_by", "");
            sCon.addParams("verification_status", vis_data.getString("verification_status"));

            // Sent as an empty string when no code is present, otherwise as a number
            Object verification_code_param = "";

            // A code of "0042" is sent as the number 42. A non-numeric code throws
            // NumberFormatException, which ends in the manual fallback.
            if (vis_data.getString("verification_code") != null && vis_data.getString("verification_code").length() != 0) {
                verification_code_param = Integer.parseInt(vis_data.getString("verification_code"));
            }

            sCon.addParams("verification_code", verification_code_param);

            sCon.addParams("sync_status", "yes");
            sCon.addParams("guid", vis_data.getString("guid"));

            // The parking lot is sent whenever the key exists, whatever its value.
            if (vis_data.containsKey("visitor_parking_lot_id")) {
                sCon.addParams("visitor_parking_lot_id", vis_data.getString("visitor_parking_lot_id"));
            }

            // These parameters use Bundle.get, so each is passed as whatever object type the
            // bundle holds.
            sCon.addParams("visitor_type", vis_data.get("visitor_type"));

            if (vis_data.getString("body_temp") != null && vis_data.getString("body_temp").trim().length() != 0) {
                sCon.addParams("body_temp", vis_data.get("body_temp"));
                sCon.addParams("temp_unit", vis_data.get("temp_unit"));
            }

            sCon.addParams("has_mask", vis_data.get("has_mask"));
            sCon.addParams("has_gloves", vis_data.get("has_gloves"));

            sCon.addParams("access_card", vis_data.get("access_card"));
            if (vis_data.getString("oximeter_read") != null && vis_data.getString("oximeter_read").trim().length() != 0) {
                sCon.addParams("oximeter_reading", vis_data.getString("oximeter_read"));
            }

            // Add host params
            if (vis_data.getString("ru_id") != null && vis_data.getString("ru_id").length() != 0) {
                // visiting_whoom encodes the kind of host: "1" for units, "0" for staff and "-1"
                // for a free-text person. For expected visitors the unit-to-guid map is also sent
                // as a JSON object string.
                sCon.addParams("visiting_whoom", "1");

                if (is_expected_visitor) {
                    JSONObject exp_vis_info = new JSONObject();
                    for (Map.Entry<String, String> entry : exp_vis_details.entrySet()) {
                        exp_vis_info.put(entry.getKey(), entry.getValue());
                    }
                    sCon.addParams("ru_id", vis_data.getString("ru_id"));
                    sCon.addParams("exp_visitor_guid_details", exp_vis_info.toString());
                } else {
                    sCon.addParams("ru_id", vis_data.getString("ru_id"));
                }
                sCon.addParams("to_meet", vis_data.getString("to_meet"));
            } else if (vis_data.getString("staff_id") != null && vis_data.getString("staff_id").length() != 0) {
                sCon.addParams("visiting_whoom", "0");

                sCon.addParams("staff_id", vis_data.getString("staff_id"));
                // The staff branch sends the staff name, not the id, as to_meet.
                sCon.addParams("to_meet", vis_data.getString("staff_name"));
            } else if (vis_data.getString("others_to_meet") != null && vis_data.getString("others_to_meet").length() != 0) {
                sCon.addParams("visiting_whoom", "-1");

                sCon.addParams("to_meet", vis_data.getString("others_to_meet"));
            }

            // Runs only for a non-empty path. A value without "/", or one that names no existing
            // file, is taken as an image name that was already uploaded and is passed through
            // unchanged. An existing file is resized, uploaded and sent under its new name. For
            // example, "v1.jpg" is sent as is, while an existing "/x/v1.jpg" is uploaded.
            if ((this.capImageLocation != null && this.capImageLocation
                    .length() > 0)) {
                try {
                    if (!this.capImageLocation.contains("/")
                            || !new File(this.capImageLocation).exists()) {
                        if (this.capImageLocation != null
                                && this.capImageLocation.length() != 0)
                            sCon.addParams("visitor_image", this.capImageLocation);
                    } else {
                        if (!new File(this.capImageLocation).exists()) {
                            throw new FileNotFoundException(
                                    "File not found: File Name :" + this.capImageLocation);
                        }

                        // Resizes to 300 by 300 and points the field at the result; a zero-length
                        // result counts as a missing file.
                        this.capImageLocation = new ACImageResize(
                                mContext).resizeVisitorImageWithPicasso(
                                this.capImageLocation, 300, 300);

                        if ((new File(this.capImageLocation).length() == 0)) {
                            throw new FileNotFoundException(
                                    "File not found : File Name :" + this.capImageLocation);
                        }

                        // Temporary S3 credentials come from the token endpoint. A 401 is retried
                        // once with the same request, and any other outcome leaves response_data
                        // null.
                        ServerConnection tokenServerConnection = new ServerConnection(
                                "m_get_token_url");
                        tokenServerConnection.setIs_service_call(true);

                        postParamasStr = tokenServerConnection.getParams();

                        AppResponseBean responseBeanToken = tokenServerConnection
                                .getResponse(mContext);
                        Bundle response_data = null;
                        if (responseBeanToken.getStatusCode() == 200) {
                            response_data = parseToken(responseBeanToken.getAppData());

                        } else if (responseBeanToken.getStatusCode() == 401) {
                            responseBeanToken = tokenServerConnection.getResponse(mContext);
                            if (responseBeanToken.getStatusCode() == 200)
                                response_data = parseToken(responseBeanToken.getAppData());
                        }

                        if (response_data != null) {
                            String accessKey = response_data.getString("AccessKeyId");
                            String secretKey = response_data.getString("SecretAccessKey");
                            String sessionToken = response_data.getString("SessionToken");
                            BasicSessionCredentials awsCredentials = new BasicSessionCredentials(accessKey, secretKey, sessionToken);
                            s3Client = new AmazonS3Client(awsCredentials);
                        } else
                            s3Client = null;

                        // The stored name is the encoded timestamp, then "___", then the last path
                        // segment; for "/a/b/pic.jpg" that segment is "pic.jpg". The object key is
                        // placed under user_content/visitor_photos/.
                        String[] originalFileName = this.capImageLocation.split("/", -1);
                        String originalFileNameEnded = originalFileName[originalFileName.length - 1];
                        String uploadFileName = ACHelper.getEncodedString(new SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new Date())) + "___" + originalFileNameEnded;

                        String bucketName = response_data.getString("Bucket");
                        String uploadLocation = "user_content/visitor_photos/" + uploadFileName;
                        File uploadImageFile = new File(this.capImageLocation);
                        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, uploadLocation, uploadImageFile);
                        CheckConnection cc = new CheckConnection();
                        // With no connection or no client, NoNetworkConnException skips the photo
                        // catches below and reaches the outer catch, which ends in manual
                        // approval.
                        if (!cc.isConnected(mContext) || s3Client == null) {
                            throw new NoNetworkConnException();
                        } else {
                            s3Client.putObject(putObjectRequest);
                        }

                        // The local pass gets the uploaded name before the workflow call, so it
                        // keeps that name even if the call later fails.
                        acDataSource.updateVisitorImage(guid, uploadFileName);

                        if (uploadFileName != null && uploadFileName.length() != 0)
                            sCon.addParams("visitor_image", uploadFileName);
                    }

                } catch (SDCardException sdce) {
                    // Photo errors caught here are only logged and recorded; the pass is still
                    // posted, without a visitor_image parameter.
                    Log.d(TAG, sdce.getMessage(), sdce);
                    crashlytics.recordException(sdce);
                    exceptionMessage = this.mContext
                            .getString(R.string.systemErrorMessage);
                } catch (FileNotFoundException fex) {
                    Log.d(TAG, fex.getMessage(), fex);
                    crashlytics.recordException(fex);
                    exceptionMessage = this.mContext
                            .getString(R.string.systemErrorMessage);
                }
            }

            // Serialised before the call so that a later JSONException can be logged with the
            // request that produced it.
            postParamasStr = sCon.getParams();

            response = sCon.getResponse(mContext);

            // A 401 is retried once and a 500 falls back to manual approval. Any other status
            // posts no message and quits the looper.
            if (response.getStatusCode() == 200) {
                // On success parseResponse takes over the looper: it either quits it or posts
                // message 4.
                parseResponse(response.getAppData(), looper);
            } else if (response.getStatusCode() == 401) {
                response = sCon.getResponse(mContext);
                if (response.getStatusCode() == 200)
                    parseResponse(response.getAppData(), looper);
                else
                    looper.quit();
            } else if (response.getStatusCode() == 500) {
                // A 500 goes straight to manual approval without setting exceptionMessage.
                Handler handler = new Handler(looper, this);
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
            } else {
                looper.quit();
            }

        } catch (NoNetworkConnException nex) {
            // Every failure below ends the same way, by posting message 0 so the pass falls back
            // to manual approval; only some handlers set exceptionMessage first.
            Log.d(TAG, nex.getMessage(), nex);
            crashlytics.recordException(nex);
            exceptionMessage = this.mContext
                    .getString(R.string.noNetworkConnection);
            Handler handler = new Handler(looper, this);
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
        } catch (NotAuthorizedException naex) {
            Log.i(TAG, naex.getMessage(), naex);
            crashlytics.recordException(naex);
            // ACHelper builds the not-authorised text from the caught exception.
            exceptionMessage = new ACHelper()
                    .getNotAuthorizedMsg(naex, mContext);
            Handler handler = new Handler(looper, this);
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
        } catch (ServerSystemException sse) {
            Log.d(TAG, sse.getMessage(), sse);
            crashlytics.recordException(sse);
            exceptionMessage = this.mContext
                    .getString(R.string.systemErrorMessage);
            Handler handler = new Handler(looper, this);
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
        } catch (JSONException je) {
            Log.d(TAG, je.getMessage(), je);
            // The request and raw body are logged with the failure, which can come from the ru_id
            // array, parseToken or parseResponse.
            crashlytics.log("Input params string :" + postParamasStr);
            crashlytics.log("Response :" + responseStr);
            crashlytics.recordException(je);
            exceptionMessage = this.mContext
                    .getString(R.string.systemErrorMessage);
            Handler handler = new Handler(looper, this);
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
        } catch (AmazonServiceException ase) {
            Log.d(TAG, ase.getMessage(), ase);
            crashlytics.recordException(ase);
            Handler handler = new Handler(looper, this);
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
        } catch (AmazonClientException ace) {
            Log.d(TAG, ace.getMessage(), ace);
            crashlytics.recordException(ace);
            Handler handler = new Handler(looper, this);
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
        } catch (IllegalStateException ise) {
            Log.d(TAG, ise.getMessage(), ise);
            crashlytics.recordException(ise);
            Handler handler = new Handler(looper, this);
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
        } catch (Exception excp) {
            // Catches everything else, including number-format errors from the form values, and
            // these too lead to manual approval.
            Log.d(TAG, excp.getMessage(), excp);
            crashlytics.recordException(excp);
            Handler handler = new Handler(looper, this);
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the HandlerThread. It returns false only for codes other than 0, 2 and 4, which
     * leaves those to the Handler's own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Manual fallback: marks the pass manual, rebuilds the host rows from the local
            // database, pushes them with no gate pass id, and quits the looper.
            case 0:

                ACVisitorDataSource v_ds = ACVisitorDataSource.getInstanceDataSource(mContext);

                v_ds.updatePassManualFlag(guid, 1);
                pass_hosts = new ArrayList<>();

                // If the query returns no rows, the thread sleeps 2 seconds and queries once more.
                // Columns 3, 4 and 5 hold the unit id, staff id and free-text name, checked in
                // that order.
                Cursor vp_hosts_cursor = v_ds.getVisitorHostDetailsByGuid(guid);

                if ((vp_hosts_cursor != null) && (vp_hosts_cursor.getCount() == 0)) {
                    try {
                        Thread.sleep(2000);

                        vp_hosts_cursor.close();
                        vp_hosts_cursor = v_ds.getVisitorHostDetailsByGuid(guid);
                    } catch (Exception ex) {
                        Log.d(TAG, ex.getMessage(), ex);
                    }

                }

                if ((vp_hosts_cursor != null) && (vp_hosts_cursor.getCount() > 0)) {

                    // Reads from the cursor's current position until it is past the last row; each
                    // host starts "in process" with push-notification status "no response".
                    while (!vp_hosts_cursor.isAfterLast()) {
                        VisitorHostDB obj_vp_host = new VisitorHostDB();

                        obj_vp_host.setHost_status("in process");
                        obj_vp_host.setPn_approval_status("no response");

                        if (vp_hosts_cursor.isNull(3) == false) {
                            obj_vp_host.setRu_id(vp_hosts_cursor.getString(3));
                            String org_unit_name = ACUnitsDataSource.getInstanceDataSource(mContext).getUnitNameById(vp_hosts_cursor.getString(3), true);
                            obj_vp_host.setRu_name(org_unit_name);

                            // For an expected visitor, a unit found in exp_vis_details is recorded
                            // as approved now, decided and preapproved, with its intimation guid.
                            if (is_expected_visitor) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
                                String tsApprovedDate = sdf.format(new Date());

                                if (exp_vis_details.containsKey(vp_hosts_cursor.getString(3))) {
                                    obj_vp_host.setManual_approval_status("approved");
                                    obj_vp_host.setManual_approval_timestamp(tsApprovedDate);

                                    obj_vp_host.setHost_status("approved");
                                    obj_vp_host.setIs_appr_decided(true);
                                    obj_vp_host.setPreapproved_by_host(1);
                                    obj_vp_host.setIntimation_guid(exp_vis_details.get(vp_hosts_cursor.getString(3)));
                                }
                            }
                        } else if (vp_hosts_cursor.isNull(4) == false) {
                            String staff_name = ACStaffDataSource.getInstanceDataSource(mContext).getStaffNameByUserID(vp_hosts_cursor.getString(4));
                            obj_vp_host.setStaff_id(vp_hosts_cursor.getString(4));
                            obj_vp_host.setStaff_name(staff_name);
                        } else if (vp_hosts_cursor.isNull(5) == false) {
                            obj_vp_host.setOthers_person_name(vp_hosts_cursor.getString(5));
                        }

                        obj_vp_host.setIs_pass_host_status_read(0);

                        pass_hosts.add(obj_vp_host);
                        vp_hosts_cursor.moveToNext();
                    }
                }

                if (vp_hosts_cursor != null) {
                    vp_hosts_cursor.close();
                }

                // No gate pass id exists on this path, so null is passed.
                VisitorHostStatusChangeComp vhscc = new VisitorHostStatusChangeComp(mContext, null, guid, pass_hosts);
                vhscc.updateVisitorHost();
                // Quitting ends the HandlerThread; no later message is processed.
                looper.quit();
                break;
            // Shows exceptionMessage as a short toast; unlike cases 0 and 4, this case does not
            // quit the looper.
            case 2:
                Toast.makeText(mContext,
                        exceptionMessage, Toast.LENGTH_SHORT).show();
                break;
            // new Handler() binds to the current thread's looper, which is this HandlerThread, so
            // the delayed task runs there. For example, wait_time_seconds of 30 delays the status
            // task and the looper quit by 30000 ms.
            case 4:
                final Bundle data = msg.getData();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InitiateVisitorPassFlowStatusTask ivpfst = new InitiateVisitorPassFlowStatusTask(mContext.getApplicationContext(), data.getString("gate_pass_id"), data.getString("guid"));
                        ivpfst.execute();
                        looper.quit();
                    }
                }, data.getLong("wait_time_seconds") * 1000);

                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Parses the workflow reply on run()'s thread and stores the pass number, gate pass id and
     * server image name locally. It then deletes the photo files, rebuilds host state from
     * host_details, and either schedules a wait (message 4) or quits. A missing required key
     * throws JSONException, which run() turns into the manual fallback.
     */
    private void parseResponse(String response, Looper loop_object)
            throws JSONException {
        // Saved for the Crashlytics log in case parsing below fails.
        responseStr = response;

        ACVisitorDataSource v_ds = ACVisitorDataSource.getInstanceDataSource(mContext);

        JSONObject jsonResponse = new JSONObject(response);

        JSONObject pass_details = jsonResponse.getJSONObject("pass_details");

        Long wait_time_seconds = jsonResponse.getLong("wait_time_seconds");

        String gate_pass_id = pass_details.getString("gate_pass_id");
        String pass_number = pass_details.getString("pass_number");
        String visitor_image = pass_details.getString("visitor_image");

        // gate_pass_id arrives as text but is stored as an int; a non-numeric value throws
        // NumberFormatException.
        v_ds.updatePassNumber(guid, Integer.parseInt(gate_pass_id), pass_number, visitor_image);

        JSONArray host_details = pass_details.getJSONArray("host_details");

        // Deletes both the original capture and the resized copy. The null check on
        // capImageLocation also covers copyCapImageLocation, because both start from the same
        // value and capImageLocation is only ever replaced by a resize result.
        if ((capImageLocation != null) && (new File(copyCapImageLocation).exists()))
            new File(copyCapImageLocation).delete();

        if ((capImageLocation != null) && (new File(capImageLocation).exists()))
            new File(capImageLocation).delete();

        for (int a = 0; a < host_details.length(); a++) {
            JSONObject obj_host = host_details.getJSONObject(a);

            VisitorHostDB obj_vp_host = new VisitorHostDB();

            obj_vp_host.setHost_id(obj_host.getString("host_id"));
            obj_vp_host.setHost_status(obj_host.getString("host_status"));
            obj_vp_host.setGate_pass_id(obj_host.getString("gate_pass_id"));
            obj_vp_host.setPn_approval_status(obj_host.getString("push_notification_approval_status"));

            // Only "in process" counts as undecided; any other host_status marks the decision as
            // made.
            if (obj_host.getString("host_status").equals("in process"))
                obj_vp_host.setIs_appr_decided(false);
            else
                obj_vp_host.setIs_appr_decided(true);

            // preapproved_by_host defaults to 0 and intimation_guid to "" when the reply omits
            // them.
            obj_vp_host.setPreapproved_by_host(obj_host.optInt("preapproved_by_host", 0));
            obj_vp_host.setIntimation_guid(obj_host.optString("intimation_guid", ""));

            // The kind of host is chosen by which field is non-null: unit first, then staff,
            // otherwise the to_meet name.
            if (obj_host.isNull("ru_id") == false) {
                String ru_name = ACUnitsDataSource.getInstanceDataSource(mContext).getUnitNameById(obj_host.getString("ru_id"), true);
                obj_vp_host.setRu_id(obj_host.getString("ru_id"));
                obj_vp_host.setRu_name(ru_name);
            } else if (obj_host.isNull("staff_id") == false) {
                String staff_name = ACStaffDataSource.getInstanceDataSource(mContext).getStaffNameByStaffID(obj_host.getString("staff_id"));
                obj_vp_host.setStaff_id(obj_host.getString("staff_id"));
                obj_vp_host.setStaff_name(staff_name);
            } else {
                obj_vp_host.setOthers_person_name(obj_host.getString("to_meet"));
            }

            obj_vp_host.setIs_pass_host_status_read(0);

            pass_hosts.add(obj_vp_host);
        }

        // Local host state is updated from the server's rows before deciding whether to wait.
        VisitorHostStatusChangeComp vhscc = new VisitorHostStatusChangeComp(mContext, gate_pass_id, guid, pass_hosts);
        vhscc.updateVisitorHost();


        // Counts hosts whose push-notification approval is "initiated". Statuses "initiated" and
        // "no response" give 1, which posts message 4; a count of 0 quits the looper at once.
        int pn_wait = 0;

        for (VisitorHostDB obj_vh_db : pass_hosts) {
            if ((obj_vh_db.getPn_approval_status() != null) && (obj_vh_db.getPn_approval_status().equals("initiated")))
                pn_wait++;
        }

        if (pn_wait > 0) {
            Bundle bundle = new Bundle();
            bundle.putString("gate_pass_id", gate_pass_id);
            bundle.putString("guid", guid);
            bundle.putLong("wait_time_seconds", wait_time_seconds);

            Handler handler = new Handler(loop_object, this);
            Message msg = new Message();
            msg.what = 4;
            msg.setData(bundle);
            handler.sendMessage(msg);
        } else {
            loop_object.quit();
        }

    }

    /**
     * Copies six credential fields from the token reply. A missing key throws JSONException, which
     * the photo catches do not handle, so it ends in the manual fallback.
     */
    private Bundle parseToken(String response) throws JSONException {

        // Also saved so a parse failure is logged with this body.
        responseStr = response;

        Bundle dataBundle = new Bundle();

        JSONObject jsonResponse = new JSONObject(this.responseStr);
        dataBundle.putString("SessionToken", jsonResponse.getString("SessionToken"));
        dataBundle.putString("SecretAccessKey", jsonResponse.getString("SecretAccessKey"));
        dataBundle.putString("Expiration", jsonResponse.getString("Expiration"));
        dataBundle.putString("AccessKeyId", jsonResponse.getString("AccessKeyId"));
        dataBundle.putString("Bucket", jsonResponse.getString("Bucket"));
        dataBundle.putString("UserId", jsonResponse.getString("UserId"));

        return dataBundle;
    }

    /**
     * Opens HomeScreen with launch_visitors set; FLAG_ACTIVITY_CLEAR_TOP brings an existing
     * HomeScreen in the task to the top and closes the activities above it, rather than stacking
     * another one.
     */
    public void launchWaitingTab() {
        Intent in = new Intent(mContext, HomeScreen.class);
        in.putExtra("launch_visitors", true);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(in);
    }
}
