/*
 * Shows one material gate pass to a guard, lets them attach up to five photos and mark the pass
 * used, and records an exit for the staff member or visitor. The intent supplies a map of
 * encrypted pass ids to Boolean flags, and every entry flagged false is a pass still to handle.
 * After confirm or cancel, the current id leaves the map and the next false entry is fetched,
 * until none remain and the activity finishes. AsyncFetchViewGatePass fills shared fields in the
 * background and renders them in onProgressUpdate, while AsyncMarkGatePass uploads captured photos
 * to an S3 bucket before posting the "used" status. Both tasks reuse the S3 credential fields
 * filled from the token endpoint.
 */
package com.cymevo.visitor.gatepass;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.cymevo.visitor.ACCamera;
import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.attendance.AttendanceDeviceList;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.core.PassSyncCheck;
import com.cymevo.visitor.core.RecordStaffSwipe;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.models.AttachmentPreview;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewGatePass extends AppCompatActivity {
    private static final String TAG = "ViewGatePass";
    /**
     * enc_material_pass_id is the pass on screen: it is appended to the details URL, sent as a
     * parameter when marking, and replaced by getUnMarkedMaterialpass when moving on. The other
     * strings are filled in doInBackground and read only by the "1" branch of onProgressUpdate.
     */
    String enc_material_pass_id,description,material_pass_type,enc_ru_id,issued_for_date, pass_status;
    String issued_to_name,issue_to_profile_img_url;

    /**
     * Shared between AsyncMarkGatePass, which creates and shows it, and onStop and
     * LocalRecordExit.hidedialog, which dismiss it.
     */
    ProgressDialog prg_dialog;
    Context mContext;
    /**
     * Overwritten by the fetch task (details call, then token call) and by the mark task, so it
     * always holds the most recent server reply.
     */
    AppResponseBean response;
    /**
     * Rebuilt empty at the start of each mark run, so metadata from an earlier pass's uploads is
     * never resent.
     */
    JSONArray attachments_json_array;

    TextView gate_pass_ms_unit_name,gate_pass_unit_name, gate_pass_ss_unit_name ,gate_pass_host_name ,gate_pass_desc;
    LinearLayout gate_pass_ms_layout ,gate_pass_visitor_layout , gate_pass_ss_layout ;
    ProgressBar progress_indicator;
    ScrollView scrollView;
    ImageView gate_pass_host_img;
    TextView created_on_view;
    TableRow btn_actions_row;
    CardView btn_material_take_photo;
    AppCompatCheckBox mark_as_used_check_box;
    /**
     * For staff passes this bundle goes unchanged to RecordStaffSwipe. For visitors, its keys
     * pass_num, guid, exit_gate, out_time, user_id and ask_for_exit_gate feed LocalRecordExit.
     */
    Bundle exit_data;
    Button btn_confirm_exit, btn_cancel;


    /**
     * Request code that onActivityResult matches to accept a capture from ACCamera.
     */
    final int CAPTURE_PHOTO = 11;
    /**
     * Cap on locally captured photos: with 4 already listed one more capture is accepted (4 + 1 =
     * 5); with 5 listed the next gives 6 > 5 and is rejected with a toast.
     */
    final int MAX_ATTACHMENTS = 5;
    /**
     * Both permission codes are matched in onRequestPermissionsResult to chain the camera and
     * storage requests.
     */
    final int PERMISSION_CODE_CAMERA = 123;
    final int PERMISSION_CODE_WRITE_EXTERNAL_STORAGE = 321;
    /**
     * attachments_list holds the server's existing documents, shown read-only through
     * AttachAdapter. upload_attachments_list holds local captures that AsyncMarkGatePass uploads
     * and ImageAdapter can remove.
     */
    ArrayList<GatePassAttachment> attachments_list;
    ArrayList<AttachmentPreview> upload_attachments_list;
    /**
     * Staging list for a single camera result, filled after the duplicate check and copied into
     * upload_attachments_list only if the total stays within MAX_ATTACHMENTS.
     */
    ArrayList<AttachmentPreview> temp_attachments_list;
    /**
     * Key is an encrypted pass id. An entry whose value is false still needs handling. This class
     * only removes entries, and a null value would throw a NullPointerException when unboxed in
     * the scans below.
     */
    HashMap<String, Boolean> material_pass;
    RecyclerView gate_pass_photos_layout,gate_pass_upload_photos_layout;
    /**
     * currentCommunityDir is read from the "Login" preferences and, when that is empty, fetched
     * from the server by the mark task. encriptedName is rebuilt for every uploaded file.
     */
    String currentCommunityDir = "", encriptedName, gate_pass_type;
    /**
     * Set on the first confirm press, so a confirm on a later pass in the same activity records no
     * second exit.
     */
    Boolean is_exit_recorded = false;
    //Amazon S3
    String SessionToken, SecretAccessKey, Expiration,AccessKeyId,Bucket, UserId;

    //Amazon S3
    AmazonS3Client s3Client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_gate_pass);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.view_gatepass_label);

        mContext = this;

        // Without extras every pass field stays null, including material_pass, which the confirm
        // and cancel handlers dereference.
        Bundle b = getIntent().getExtras();

        if (b != null) {
            enc_material_pass_id = b.getString("enc_material_pass_id");
            material_pass = (HashMap<String, Boolean>) b.getSerializable("material_pass_list");
            exit_data = b.getBundle("exit_data");
            gate_pass_type = b.getString("gate_pass_type");
        }

        // A null attendance_device_id means no attendance device has been chosen, so confirm opens
        // AttendanceDeviceList instead of recording anything.
        SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
        final String attd_device_id = prefs.getString("attendance_device_id", null);

        gate_pass_desc = (TextView)findViewById(R.id.desc_txt);
        created_on_view = (TextView)findViewById(R.id.gate_pass_created_on);
        gate_pass_visitor_layout = (LinearLayout)findViewById(R.id.gate_pass_visitor_layout);
        gate_pass_ms_layout = (LinearLayout)findViewById(R.id.gate_pass_ms_layout);
        gate_pass_ss_layout = (LinearLayout)findViewById(R.id.gate_pass_ss_layout);
        created_on_view = (TextView)findViewById(R.id.gate_pass_created_on);
        gate_pass_ms_unit_name = (TextView)findViewById(R.id.gate_pass_ms_unit_name);
        gate_pass_unit_name = (TextView)findViewById(R.id.gate_pass_unit_name);
        gate_pass_ss_unit_name = (TextView)findViewById(R.id.gate_pass_ss_unit_name);
        gate_pass_host_name = (TextView)findViewById(R.id.gate_pass_host_name);
        gate_pass_photos_layout = (RecyclerView) findViewById(R.id.gate_pass_photos_layout);
        gate_pass_upload_photos_layout = (RecyclerView) findViewById(R.id.gate_pass_upload_photos_layout);

        gate_pass_host_img = (ImageView)findViewById(R.id.gate_pass_host_img);
        progress_indicator = (ProgressBar) findViewById(R.id.progress_indicator);
        scrollView = (ScrollView) findViewById(R.id.scrollView2);
        btn_actions_row = (TableRow)findViewById(R.id.btn_actions_row);
        btn_material_take_photo = (CardView)findViewById(R.id.btn_material_take_photo);
        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_confirm_exit = (Button)findViewById(R.id.btn_confirm_exit);
        mark_as_used_check_box = (AppCompatCheckBox)findViewById(R.id.mark_as_used_check_box);

        // Opens the camera only when both CAMERA and WRITE_EXTERNAL_STORAGE are granted. Otherwise
        // it asks for CAMERA first, even when only storage is missing, and
        // onRequestPermissionsResult then asks for storage.
        btn_material_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ACHelper.isPermissionAllowed(Manifest.permission.CAMERA, ViewGatePass.this) && ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, ViewGatePass.this)) {
                    openCameraIntent();
                } else {
                    requestPermission(Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
                }
            }
        });

        // Confirm records the exit once, then either marks the pass used, which advances in
        // AsyncMarkGatePass.onPostExecute, or skips marking and advances directly.
        btn_confirm_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(attd_device_id!=null) {
                    if(!is_exit_recorded) {
                        // gate_pass_type must be non-null here. Only "staff" and "visitor" record
                        // anything, but is_exit_recorded is still set for any other value.
                        if(gate_pass_type.equals("staff")){
                            new RecordStaffSwipe(ViewGatePass.this).execute(exit_data);
                        }else if (gate_pass_type.equals("visitor")){
                            // When no exit gate is asked for, an empty string is stored as the
                            // gate, keeping the five-argument order StoreExitData expects.
                            if (exit_data.getBoolean("ask_for_exit_gate")) {
                                new LocalRecordExit().execute(exit_data.getString("pass_num"), exit_data.getString("guid"), exit_data.getString("exit_gate"), exit_data.getString("out_time"), exit_data.getString("user_id"));
                            } else {
                                new LocalRecordExit().execute(exit_data.getString("pass_num"), exit_data.getString("guid"), "", exit_data.getString("out_time"), exit_data.getString("user_id"));
                            }
                        }
                        // Set as soon as the task is launched rather than when it succeeds, so a
                        // failed local store is not attempted again by a later confirm.
                        is_exit_recorded = true;
                    }

                    // The checkbox is re-ticked by every fetch, so marking is the default unless
                    // the guard unticks it for this pass.
                    if(mark_as_used_check_box.isChecked()) {
                        new AsyncMarkGatePass().execute("");
                    }else {
                        if(enc_material_pass_id!=null) {
                            // Removing the id stops getUnMarkedMaterialpass from returning the
                            // same pass again once its value is false.
                            material_pass.remove(enc_material_pass_id);
                        }
                        // For example, a map that still holds one false entry gives a count of 1,
                        // so that id is loaded. An empty map gives 0 and the activity finishes.
                        if (getCountUnMarkedMaterialpass() > 0) {
                            enc_material_pass_id = getUnMarkedMaterialpass();
                            new AsyncFetchViewGatePass().execute("");
                        } else {
                            finish();
                        }
                    }
                } else {
                    startActivity(new Intent(getBaseContext(), AttendanceDeviceList.class));
                }
            }
        });

        // Cancel advances exactly like an unticked confirm but records no exit, marks nothing, and
        // uploads no captured photos.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(enc_material_pass_id!=null) {
                   material_pass.remove(enc_material_pass_id);
                }
                if(getCountUnMarkedMaterialpass() > 0) {
                    enc_material_pass_id = getUnMarkedMaterialpass();
                    new AsyncFetchViewGatePass().execute("");
                }else {
                    finish();
                }
            }
        });

        // The lists must exist before the first execute, because AsyncTask runs onPreExecute
        // synchronously on this thread and that method clears them.
        attachments_list = new ArrayList<>();
        upload_attachments_list = new ArrayList<>();
        temp_attachments_list = new ArrayList<>();

        // Loads the pass whose id came in the intent extras.
        new AsyncFetchViewGatePass().execute("");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled. It closes the screen without touching the
        // remaining entries in material_pass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    /**
     * ACCamera returns the photo's file path under the "capturePath" extra, handled in
     * onActivityResult.
     */
    private void openCameraIntent() {
        Intent intent = new Intent(this, ACCamera.class);
        startActivityForResult(intent, CAPTURE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled captures or other request codes fall through with no change.
        if (requestCode == CAPTURE_PHOTO && resultCode == RESULT_OK) {
            if (data != null) {
                // Cleared so the limit check below counts only the photo from this result.
                temp_attachments_list.clear();
                Bundle bundle = data.getExtras();
                File imgFile;
                String capturePath = bundle.getString("capturePath");
                // A missing path or a file that does not exist leaves temp_attachments_list empty,
                // so nothing is added and no toast appears.
                if(capturePath!=null) {
                    imgFile = new File(capturePath);
                    if (imgFile.exists()) {
                        AttachmentPreview ap = new AttachmentPreview();
                        ap.setName(imgFile.getName());
                        ap.setDoc(imgFile.getPath());
                        ap.setFile_size(imgFile.length());
                        ap.setLocal(true);
                        // A capture that ACHelper.isDuplicateImage matches against the pending
                        // uploads is dropped silently.
                        if(!ACHelper.isDuplicateImage(upload_attachments_list,ap)) {
                            temp_attachments_list.add(ap);
                        }
                    }
                }

                // Size limit example: 3 pending + 1 new = 4, which is added, while 5 pending + 1
                // new = 6 triggers the toast and the capture is discarded.
                if ((upload_attachments_list.size() + temp_attachments_list.size()) > MAX_ATTACHMENTS) {
                    Toast.makeText(this, "Can attach only " + MAX_ATTACHMENTS + " attachments.", Toast.LENGTH_SHORT).show();
                }else {
                    if (temp_attachments_list.size() > 0) {
                        // The adapter is rebuilt after every appended item, and with one capture
                        // per result this runs once.
                        for (int i = 0; i < temp_attachments_list.size(); i++) {
                            upload_attachments_list.add(temp_attachments_list.get(i));
                            populateAttachmentList();
                        }
                    }
                }
            }
        }

    }

    /**
     * Each call creates a fresh ImageAdapter over the same upload_attachments_list reference, so
     * removals in the adapter change the list that AsyncMarkGatePass later uploads.
     */
    public void populateAttachmentList(){
        ImageAdapter adapter = new ImageAdapter(upload_attachments_list,this);
        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(mContext);
        horizontalLayoutManagaer.setOrientation(LinearLayoutManager.HORIZONTAL);
        gate_pass_upload_photos_layout.setLayoutManager(horizontalLayoutManagaer);
        gate_pass_upload_photos_layout.setAdapter(adapter);
    }

    /**
     * Returns the first key with a false value in HashMap iteration order, so the order in which
     * passes are shown is not the order they were added. Returns null when every remaining value
     * is true or the map is empty.
     */
    public String getUnMarkedMaterialpass(){
        for (Map.Entry<String, Boolean> entry : material_pass.entrySet()) {
            String key = entry.getKey();
            Boolean val = entry.getValue();
            if(!val){
                return key;
            }
        }
        return null;
    }
    /**
     * Counts false values only. For example, {a:false, b:true, c:false} gives 2, and true entries
     * never count toward continuing.
     */
    public int getCountUnMarkedMaterialpass(){
        int total_items =0;
        for (Map.Entry<String, Boolean> entry : material_pass.entrySet()) {
            String key = entry.getKey();
            Boolean val = entry.getValue();
            if(!val){
               total_items=total_items+1;
            }
        }
        return total_items;
    }

    /**
     * Called only when the "Login" preferences hold no community_dir. The reply's status code is
     * not checked, so a reply without "community_dir" surfaces as a JSONException in the caller.
     */
    private String getCurrentCommunityDir() throws NotAuthorizedException, ServerSystemException, NoNetworkConnException, JSONException {
        ServerConnection serverConObj = new ServerConnection("m_get_community_dir_url");
        AppResponseBean response = serverConObj.getResponse(mContext);
        JSONObject jsonData = new JSONObject(response.getAppData());
        return jsonData.getString("community_dir");
    }

    /**
     * Picks the image key that matches material_pass_type. For any type other than the three
     * listed, it returns an empty string.
     */
    public String getIssuedToProfileImgUrl(JSONObject material_pass_data) throws JSONException {
        String profile_img_url = "";
        if(material_pass_data.getString("material_pass_type").equals("Service Staff")){
            profile_img_url = material_pass_data.getString("service_staff_prof_img_url");
        }else if(material_pass_data.getString("material_pass_type").equals("Maintenance Staff")) {
            profile_img_url = material_pass_data.getString("staff_prof_img_url");
        }else if(material_pass_data.getString("material_pass_type").equals("Visitor")) {
            profile_img_url = material_pass_data.getString("visitor_prof_img_url");
        }

        return profile_img_url;
    }

    /**
     * Plain holder for one server document. signed_url is not sent by the server but derived by
     * presigning document_thumb_url as an object key in Bucket.
     */
    public class GatePassAttachment{
        String signed_url,document_thumb_url,enc_document_id,document_name;

        public String getSigned_url() {
            return signed_url;
        }

        public void setSigned_url(String signed_url) {
            this.signed_url = signed_url;
        }

        public String getDocument_thumb_url() {
            return document_thumb_url;
        }

        public void setDocument_thumb_url(String document_thumb_url) {
            this.document_thumb_url = document_thumb_url;
        }

        public String getEnc_document_id() {
            return enc_document_id;
        }

        public void setEnc_document_id(String enc_document_id) {
            this.enc_document_id = enc_document_id;
        }

        public String getDocument_name() {
            return document_name;
        }

        public void setDocument_name(String document_name) {
            this.document_name = document_name;
        }
    }

    /**
     * Fetches one pass's details, plus a token when the pass has documents, on a background
     * thread. It reports back through progress codes so all view updates happen on the UI thread.
     */
    private class AsyncFetchViewGatePass extends AsyncTask<String, String, String> {
        String exceptionMessage;

        @Override
        protected void onPreExecute() {
            // Resets the screen for the next pass: the checkbox defaults to "mark used", earlier
            // captures and documents are discarded, and the content and buttons stay hidden until
            // code "1" arrives.
            mark_as_used_check_box.setChecked(true);
            attachments_list.clear();
            upload_attachments_list.clear();
            gate_pass_photos_layout.removeAllViewsInLayout();
            gate_pass_upload_photos_layout.removeAllViewsInLayout();
            progress_indicator.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            btn_actions_row.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                ServerConnection serverConObj;
                serverConObj = new ServerConnection("m_get_material_pass_details_url");
                serverConObj.setAdditionalURLString(enc_material_pass_id);
                // Goes through ServerConnection with the application context, and the reply is
                // kept in the shared response field.
                response = serverConObj.getResponse(getApplicationContext());

                String strData = response.getAppData();
                if (response.getStatusCode() == 200) {
                    JSONObject object = new JSONObject(strData);

                    //Get Material Pass Data
                    JSONObject material_pass_data = object.getJSONObject("material_pass_data");

                    // Every getString here throws JSONException if its key is missing, which ends
                    // the task with the system error toast.
                    description = material_pass_data.getString("description");
                    material_pass_type = material_pass_data.getString("material_pass_type");
                    enc_ru_id = material_pass_data.getString("enc_ru_id_gk");
                    pass_status = material_pass_data.getString("status");
                    // Parses the date with the 12-hour pattern including seconds and AM/PM, then
                    // re-formats it keeping only day, month and year. Input in any other shape
                    // throws ParseException.
                    SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a",Locale.US);
                    Date date = dateFormat2.parse(material_pass_data.getString("issued_for_date"));
                    issued_for_date = dateFormat1.format(date);
                    // issued_to_name is not reset between passes, so for a type other than these
                    // three the previously shown name remains. The null guard in onProgressUpdate
                    // covers only the first pass.
                    if(material_pass_data.getString("material_pass_type").equals("Service Staff")){
                        issued_to_name = material_pass_data.getString("issued_to_service_staff_name");
                    }else if(material_pass_data.getString("material_pass_type").equals("Maintenance Staff")) {
                        issued_to_name = material_pass_data.getString("issued_to_staff_name");
                    }else if(material_pass_data.getString("material_pass_type").equals("Visitor")) {
                        issued_to_name = material_pass_data.getString("issued_to_visitor_name");
                    }
                    issue_to_profile_img_url = getIssuedToProfileImgUrl(material_pass_data);

                    //Get Material Pass Documents
                    JSONArray material_pass_documents = object.getJSONArray("material_pass_documents");

                    // A token is requested only when there are documents, because the presigning
                    // loop below is the sole user of s3Client in this task.
                    if(material_pass_documents.length() > 0) {
                        serverConObj = new ServerConnection("m_get_token_url");
                        response = serverConObj.getResponse(mContext);
                        // A non-200 token reply aborts before rendering, so the pass details stay
                        // hidden and only the error toast shows.
                        if (response.getStatusCode() == 200) {
                            parseToken(response.getAppData());

                            BasicSessionCredentials credentials = new BasicSessionCredentials(
                                    AccessKeyId,
                                    SecretAccessKey,
                                    SessionToken
                            );
                            s3Client = new AmazonS3Client(credentials);

                        } else {
                            exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                            publishProgress("3");
                            return null;
                        }
                    }
                    for (int i = 0; i < material_pass_documents.length(); i++) {
                        JSONObject linkJson = material_pass_documents.getJSONObject(i);
                        GatePassAttachment gpa = new GatePassAttachment();
                        gpa.setDocument_thumb_url(linkJson.getString("document_thumb_url"));
                        gpa.setDocument_name(linkJson.getString("document_name"));
                        gpa.setEnc_document_id(linkJson.getString("enc_document_id"));

                        // Expiry is the current time plus 1000 × 60 × 60 = 3,600,000 ms, so each
                        // thumbnail link works for one hour from loading.
                        Date expiration = new Date();
                        long msec = expiration.getTime();
                        msec += 1000 * 60 * 60; // 1 hour.
                        expiration.setTime(msec);

                        // Presigning happens locally with the token's credentials and Bucket. The
                        // document's thumb URL string is used as the object key.
                        gpa.setSigned_url(s3Client.generatePresignedUrl(Bucket, gpa.getDocument_thumb_url(), expiration).toString());
                        attachments_list.add(gpa);
                    }

                    // Progress codes are "1" to render the pass, "0" to show the server message
                    // and "3" to show exceptionMessage, the system error for any status other
                    // than 200, 401 (which opens the PIN screen) or 500.
                    publishProgress("1");
                } else if (response.getStatusCode() == 500) {

                    // Code "0" shows the server's status message, which may contain HTML markup.
                    publishProgress("0", response.getStatusMessage());
                    return null;
                } else if (response.getStatusCode() != 401) {
                    // Codes other than 200, 401 and 500 end here with a generic system error.
                    exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                    publishProgress("3");
                }
                //catch exceptions
            } catch (JSONException | ServerSystemException | ParseException e) {
                //JSONException if there some error in parsing json data
                //ServerSystemException if some server errors callback from server.
                //ParseException if date parsing error occurs.
                Log.i(TAG, e.getMessage(), e);
                // Parsing, server and date errors all collapse into the same generic system error
                // message.
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                //show alert
                publishProgress("3");

            } catch (NotAuthorizedException e) {
                //NotAuthorizedException if authentication error occurs.
                Log.i(TAG, e.getMessage(), e);
                // The wording for authorization failures comes from ACHelper.getNotAuthorizedMsg.
                exceptionMessage = new ACHelper().getNotAuthorizedMsg(e, mContext);
                //show alert
                publishProgress("3");

            } catch (NoNetworkConnException e) {
                // NoNetworkConnException if there is network connection problem.
                Log.i(TAG, e.getMessage(), e);
                // Network failures get their own message, distinct from the generic system error.
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                //Show alert dialog
                publishProgress("3");

            }

            return null;

        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // The first progress value is always one of the numeric codes published in
            // doInBackground.
            int flagValue = Integer.parseInt(progress[0]);

            switch (flagValue) {
                case 0:
                    // Html.fromHtml renders any markup in the server's message before it is
                    // toasted.
                    Toast.makeText(mContext, Html.fromHtml(progress[1]), Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    gate_pass_desc.setText(description);
                    created_on_view.setText(getString(R.string.created_on_colon_label) + issued_for_date);
                    if(issued_to_name!=null) {
                        gate_pass_host_name.setText(issued_to_name);
                    }
                    // Exactly one of the three unit sections is made visible, chosen by
                    // material_pass_type. The unit name comes from the local ACUnitsDataSource
                    // lookup by enc_ru_id.
                    if(material_pass_type.equals("Service Staff")){
                        gate_pass_ss_layout.setVisibility(View.VISIBLE);
                        gate_pass_ss_unit_name.setText(ACUnitsDataSource.getInstanceDataSource(mContext).getUnitNameById(enc_ru_id,true));
                    }else if(material_pass_type.equals("Maintenance Staff")){
                        gate_pass_ms_layout.setVisibility(View.VISIBLE);
                        gate_pass_ms_unit_name.setText(ACUnitsDataSource.getInstanceDataSource(mContext).getUnitNameById(enc_ru_id,true));
                    }else if(material_pass_type.equals("Visitor")){
                        gate_pass_visitor_layout.setVisibility(View.VISIBLE);
                        gate_pass_unit_name.setText(ACUnitsDataSource.getInstanceDataSource(mContext).getUnitNameById(enc_ru_id,true));
                    }

                    // A new adapter is built over attachments_list, which was filled with signed
                    // URLs in the background.
                    AttachAdapter adapter = new AttachAdapter(attachments_list,ViewGatePass.this);
                    LinearLayoutManager horizontalLayoutManagaer
                            = new LinearLayoutManager(mContext);
                    horizontalLayoutManagaer.setOrientation(LinearLayoutManager.HORIZONTAL);
                    gate_pass_photos_layout.setLayoutManager(horizontalLayoutManagaer);
                    gate_pass_photos_layout.setAdapter(adapter);

                    // Content and action buttons become visible only on this success path. Error
                    // codes leave them hidden.
                    scrollView.setVisibility(View.VISIBLE);
                    btn_actions_row.setVisibility(View.VISIBLE);

                    // Loads the issued-to person's photo from the URL chosen by
                    // getIssuedToProfileImgUrl.
                    Picasso.get().load(issue_to_profile_img_url).into(gate_pass_host_img);
                    break;
                case 2:
                    break;
                case 3:
                    Toast.makeText(mContext, exceptionMessage, Toast.LENGTH_LONG).show();
                    break;
                default:
                    //Do Nothing.
            }//end switch

        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            // Runs after every outcome, so the spinner disappears even on errors, leaving an empty
            // screen with only the toast.
            progress_indicator.setVisibility(View.GONE);

        }

    }

    /**
     * Read-only list of the pass's existing documents. Each row loads the presigned thumbnail URL
     * into a 200×200 image, with a placeholder while loading.
     */
    public class AttachAdapter extends RecyclerView.Adapter<AttachAdapter.MyViewHolder> {

        public ArrayList<GatePassAttachment> attachmentlist;
        Activity activity;
        //Constructor
        public AttachAdapter(ArrayList<GatePassAttachment> list,Activity activity) {
            // Keeps the caller's list reference rather than a copy, so it shows whatever
            // attachments_list holds.
            this.attachmentlist = list;
            this.activity = activity;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final GatePassAttachment gate_pass_image = attachmentlist.get(position);
            ACHelper helper = new ACHelper();
            String img_url = gate_pass_image.getSigned_url();

            Picasso.get()
                    .load(img_url)
                    .placeholder(R.drawable.file_preview)
                    .resize(200, 200)
                    .into(holder.gate_pass_image);

        }

        @Override
        public int getItemCount() {
            return attachmentlist.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false, as RecyclerView attaches the row itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.display_attachment_layout, parent, false);
            return new MyViewHolder(itemView);
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView gate_pass_image;
            @SuppressLint("ClickableViewAccessibility")
            MyViewHolder(final View view) {
                super(view);
                gate_pass_image = (ImageView) view.findViewById(R.id.image_preview);

            }
        }

    }
    /**
     * List of locally captured photos awaiting upload. Each row shows the file resized to 200×200
     * and has a remove button.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.MyViewHolder> {

        public ArrayList<AttachmentPreview> attachmentlist;
        Activity activity;
        //Constructor
        public ImageAdapter(ArrayList<AttachmentPreview> list,Activity activity) {
            this.attachmentlist = list;
            this.activity = activity;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final AttachmentPreview gate_pass_image = attachmentlist.get(position);
            Picasso.get()
                    .load(new File(gate_pass_image.getDoc()))
                    .resize(200, 200)
                    .into(holder.gate_pass_image);
            // The list is the same upload_attachments_list object the activity holds, so a removed
            // photo is also dropped from the upload in AsyncMarkGatePass. notifyDataSetChanged
            // rebinds every row with fresh positions.
            holder.remove_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attachmentlist.remove(position);
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getItemCount() {
            return attachmentlist.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.display_captured_layout, parent, false);
            return new MyViewHolder(itemView);
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView gate_pass_image,remove_image;
            @SuppressLint("ClickableViewAccessibility")
            MyViewHolder(final View view) {
                super(view);
                gate_pass_image = (ImageView) view.findViewById(R.id.trip_image);
                remove_image = (ImageView) view.findViewById(R.id.remove_image);

            }
        }

    }

    /**
     * Uploads pending photos, then posts the pass as "used" with their metadata. It removes the
     * pass from material_pass only when the server accepts, then moves on to the next pending
     * pass.
     */
    private class AsyncMarkGatePass extends AsyncTask<String, String, String> {
        String exceptionMessage;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable dialog keeps the guard from acting while uploads and the status
            // call run.
            prg_dialog = new ProgressDialog(mContext);
            prg_dialog.setCancelable(false);
            prg_dialog.setTitle("");
            //Set the message to be progress
            prg_dialog.setMessage(mContext.getString(R.string.mark_gate_pass_used_msg));
            //show the dialog
            prg_dialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            try {
                attachments_json_array = new JSONArray();

                // Credentials are fetched only when there is something to upload. The token
                // reply's status code is not checked, so a body without the token keys ends in the
                // JSONException branch.
                if(upload_attachments_list.size() > 0) {
                    ServerConnection serverConObj = new ServerConnection("m_get_token_url");
                    AppResponseBean response = serverConObj.getResponse(mContext);
                    JSONObject jsonObjTkn = new JSONObject(response.getAppData());
                    SessionToken = jsonObjTkn.getString("SessionToken");
                    SecretAccessKey = jsonObjTkn.getString("SecretAccessKey");
                    Expiration = jsonObjTkn.getString("Expiration");
                    AccessKeyId = jsonObjTkn.getString("AccessKeyId");
                    Bucket = jsonObjTkn.getString("Bucket");
                    UserId = jsonObjTkn.getString("UserId");

                    BasicSessionCredentials credentials = new BasicSessionCredentials(
                            AccessKeyId,
                            SecretAccessKey,
                            SessionToken
                    );
                    s3Client = new AmazonS3Client(credentials);

                    // The community directory comes from the "Login" preferences first, and the
                    // server is asked only when that value is empty.
                    SharedPreferences login_session = getSharedPreferences("Login", MODE_PRIVATE);
                    currentCommunityDir = login_session.getString("community_dir", "");
                    if (currentCommunityDir.length() == 0) {
                        currentCommunityDir = getCurrentCommunityDir();
                    }

                    for (int i = 0; i < upload_attachments_list.size(); i++) {
                        String upalod_file_url = upload_attachments_list.get(i).getDoc();

                        File upset_image = new File(upalod_file_url);
                        long image_size = upset_image.length();
                        Boolean is_image = ACHelper.isImage(new File(upalod_file_url));

                        // File.length returns 0 for a missing file as well as an empty one, so
                        // either case aborts the whole run. Photos uploaded earlier in the loop
                        // stay in the bucket, and the pass is not marked.
                        if (image_size == 0) {
                            throw new FileNotFoundException("File not found");
                        } else {

                            //Uploaded File Size in KB
                            Long upload_fileSize = image_size / 1024;
                            //Uploading File Name
                            String[] upset_image_url_split = upalod_file_url.split("/", -1);
                            String upload_fileName = upset_image_url_split[upset_image_url_split.length - 1];
                            //attachment name
                            @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                            encriptedName = ACHelper.getDigestMessage(timeStamp) + "___" + upload_fileName;

                            // Every object is written under the "user_content/temp/" prefix, keyed
                            // by the generated name.
                            final PutObjectRequest por = new PutObjectRequest(Bucket, "user_content/temp/" + encriptedName, new File(upalod_file_url));

                            // file_name repeats the object key suffix, which lets the server find
                            // the uploaded file. orig_name keeps the name shown to users.
                            JSONObject attObj = new JSONObject();
                            attObj.put("orig_name", upload_fileName);
                            attObj.put("file_name", encriptedName);
                            attObj.put("file_size", Double.toString(upload_fileSize));
                            attObj.put("is_image", is_image.toString());

                            attachments_json_array.put(attObj);
                            // The metadata entry is appended before the upload. A failed putObject
                            // throws AmazonClientException, which skips the status call entirely.
                            s3Client.putObject(por);
                        }
                    }
                }

                // The status call is made whether or not any photos were uploaded. Attachment
                // details are added only when at least one upload succeeded.
                ServerConnection serverConObj = new ServerConnection("m_mark_material_pass_url");
                serverConObj.setIs_service_call(true);
                serverConObj.addParams("enc_material_pass_id", enc_material_pass_id);
                serverConObj.addParams("status", "used");

                if(attachments_json_array!=null && attachments_json_array.length() > 0) {
                    JSONObject attachments_obj = new JSONObject();
                    attachments_obj.put("details", attachments_json_array);
                    serverConObj.addParams("uploadedObjData", attachments_obj);

                }

                // Only a 200 reply removes the id. Any other status leaves it in the map, so
                // onPostExecute may pick the same pass again and reload it.
                response = serverConObj.getResponse(getApplicationContext());
                if (response.getStatusCode() == 200) {
                    material_pass.remove(enc_material_pass_id);
                } else if (response.getStatusCode() == 401) {
                    response = serverConObj.getResponse(mContext);
                    if (response.getStatusCode() == 200) {
                        material_pass.remove(enc_material_pass_id);
                    }
                } else if (response.getStatusCode() == 500) {
                    publishProgress("0", response.getStatusMessage());
                    return null;
                }
                //catch exceptions
            } catch (JSONException | ServerSystemException | NoSuchAlgorithmException | FileNotFoundException | AmazonClientException | IllegalStateException e) {
                //FileNotFoundException if file not found
                //AmazonClientException if the upload to S3 fails
                //NoSuchAlgorithmException thrown when a particular cryptographic algorithm is requested but is not available in the environment.
                //ServerSystemException if some server errors callback from server.
                //JSONException if there some error in parsing json data
                Log.i(TAG, e.getMessage(), e);
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                //Show alert dialog
                publishProgress("3");

            } catch (NotAuthorizedException e) {
                //NotAuthorizedException if authentication error occurs.
                Log.i(TAG, e.getMessage(), e);
                exceptionMessage = new ACHelper().getNotAuthorizedMsg(e, mContext);
                //Show alert dialog
                publishProgress("3");
            } catch (NoNetworkConnException e) {
                // NoNetworkConnException if there is network connection problem.
                Log.i(TAG, e.getMessage(), e);
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                //Show alert dialog
                publishProgress("3");
            }

            return null;
        }
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            int flagValue = Integer.parseInt(progress[0]);

            switch (flagValue) {
                case 0:
                    Toast.makeText(mContext, Html.fromHtml(progress[1]), Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    Toast.makeText(mContext, exceptionMessage, Toast.LENGTH_LONG).show();
                    break;
                default:
                    //Do nothing
            }//end switch
        }
        @Override
        protected void onPostExecute(String aVoid) {
            //close the progress dialog
            if (prg_dialog != null && prg_dialog.isShowing() && !isFinishing()) {
                prg_dialog.dismiss();
            }

            // Advancing happens after every outcome, including exceptions. If the current id was
            // not removed, it can be chosen again.
            if (getCountUnMarkedMaterialpass() > 0) {
                enc_material_pass_id = getUnMarkedMaterialpass();
                new AsyncFetchViewGatePass().execute("");
            } else {
                finish();
            }

        }
    }

    @Override
    protected void onStop() {
        // Dismisses the progress dialog so it is not left attached to a stopped activity. The
        // running task still reaches onPostExecute, which checks isShowing before dismissing
        // again.
        super.onStop();
        //close the progress dialog if it is shown...
        if (prg_dialog !=null) {
            if (prg_dialog.isShowing()) {
                prg_dialog.dismiss();
            }
        }
    }

    /**
     * All six keys must be present, or JSONException propagates to the fetch task's generic error
     * handler.
     */
    private void parseToken(String strData) throws JSONException {
        JSONObject object = new JSONObject(strData);
        SessionToken = object.getString("SessionToken");
        SecretAccessKey = object.getString("SecretAccessKey");
        Expiration = object.getString("Expiration");
        AccessKeyId =object.getString("AccessKeyId");
        Bucket = object.getString("Bucket");
        UserId = object.getString("UserId");
    }

    private void requestPermission(String permission, Integer permission_code){
        // Both branches send the same request. The first-time branch also records through ACHelper
        // that this permission has now been asked.
        if (ACHelper.isFirstTimeAskingPermission(this, permission)) {
            ACHelper.firstTimeAskingPermission(this, permission, false);
            ActivityCompat.requestPermissions(this, new String[]{permission}, permission_code);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, permission_code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Camera and storage permissions are requested one after the other: a granted camera leads
        // to the storage request when storage is still missing, and a granted storage result opens
        // the camera.
        switch (requestCode) {
            case PERMISSION_CODE_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                        openCameraIntent();
                    } else {
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_CODE_WRITE_EXTERNAL_STORAGE);
                    }
                }else{
                    // After a denial, shouldShowRequestPermissionRationale returns false when the
                    // user chose not to be asked again. In that case further requests show
                    // nothing, so the dialog points to the app's settings instead.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
                            public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A "package" URI for this app opens its own details page, where
                                // permissions can be changed by hand.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
            case PERMISSION_CODE_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCameraIntent();
                }else{
                    // Same settings fallback as the camera branch, with a message specific to
                    // storage.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder.setTitle(getString(R.string.permission_neccessary_label));
                        builder.setMessage(getString(R.string.never_ask_again_msg_read_permission));
                        builder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
            default:
                // Ignore other requests
                break;
        }
    }

    /**
     * Stores a visitor's exit in the local ACVisitorDataSource off the UI thread. The parameters
     * are, in order, pass_num, guid, exit_gate, out_time and user_id.
     */
    protected class LocalRecordExit extends AsyncTask<String,String,String>{

        String exceptionMessage;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            //get a DataSource obj
            ACVisitorDataSource visitorDataSrcObj = ACVisitorDataSource.getInstanceDataSource(mContext);

            // StoreExitData must return a non-null Boolean, because the value is unboxed in the
            // check below.
            Boolean record_success = visitorDataSrcObj.StoreExitData(params[0],params[1],params[2],params[3],params[4]);

            if(record_success) {
                publishProgress("1");
            }else {
                publishProgress("2", "Failed To Record Out Time");
                return null;
            }
            return null;

        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            int flagValue = Integer.parseInt(progress[0]);

            switch (flagValue) {
                case 0:
                    Toast.makeText(mContext, exceptionMessage, Toast.LENGTH_LONG).show();
                    break;
                case 1:

                    // Marks this activity's result as OK for the caller, with no extras, and
                    // starts the pass sync service through PassSyncCheck after the local store
                    // succeeds.
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK,returnIntent);
                    new PassSyncCheck(ViewGatePass.this.mContext).startPassSyncService();

                    break;
                case 2:
                    // Code "2" toasts the fixed failure text passed as the second progress value.
                    Toast.makeText(mContext,progress[1], Toast.LENGTH_LONG).show();
                    break;
                default:
                    //Do Nothing.
            }//end switch

        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
        }

        /**
         * Dismisses the shared progress dialog only if one exists and is currently showing.
         */
        private void hidedialog(){
            if (prg_dialog !=null) {
                if (prg_dialog.isShowing()) {
                    prg_dialog.dismiss();
                }
            }
        }

    }//end Asynctask class
}
