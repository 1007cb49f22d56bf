/*
 * Adds a new school bus record, or edits an existing one when the launching intent carries extras,
 * with an optional photo taken through ACCamera. A tap on the image or the camera button runs a
 * permission chain (camera first, then write storage) before the camera opens, and the captured
 * path comes back through onActivityResult into imageLocation. On save, validateDetails gates the
 * AddNewbus task. The task copies the form fields on the UI thread, uploads any photo to an S3
 * bucket with temporary credentials fetched from the server, and posts the fields. It reports the
 * outcome back to the UI thread as progress code "0" for success, "1" for not authorized and "2"
 * for errors.
 */
package com.cymevo.visitor.schoolbus;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.cymevo.visitor.ACCamera;
import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACImageResize;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.customviews.RoundedImageView;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.SDCardException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSchoolBus extends AppCompatActivity {
    private static final String TAG = "AddSchoolBus";
    private RoundedImageView busImagebtn;
    private Button mAddBusbtn;
    ProgressDialog progressDialog;
    /**
     * Stays empty in add mode and is sent as a parameter only when isAddnew is false.
     */
    String school_bus_id = "";
    private ProgressBar progress;
    private Toolbar toolbar;
    private EditText schoolName , busRoute , driverName, contactNumber;
    TextInputLayout schoolname, route, driver, contact;
    /**
     * Snapshots of the form fields, taken in onPreExecute so the background thread never reads the
     * EditText views.
     */
    private String school_name , route_number, driver_name, contact_number ;
    RelativeLayout btn_camera, captured_img_layout;
    //START : variables for image upload
    private static final int CAPTURE_PHOTO = 1;
    private static final int PERMISSION_CODE_CAMERA = 123;
    private static final int PERMISSION_CODE_WRITE_EXTERNAL_STORAGE = 321;
    /**
     * Suffixes accepted by isValidFile, compared against the lower-cased file name.
     */
    private final String[] okFileExtensions = {"jpg", "png", "gif", "jpeg", "bmp","tiff"};
    Activity mContext;
    /**
     * Null means no photo was captured in this session, so doInBackground skips the upload and
     * sends only the text fields.
     */
    String imageLocation = null;
    //END : variables for image upload
    AppResponseBean response;
    /**
     * Chooses the screen title, button text, server request string, progress message, success text
     * and analytics label. It is set to false whenever the intent has extras.
     */
    boolean isAddnew = true;
    /**
     * Written from the S3 progress listener during putObject and read right after putObject
     * returns, to build the uploadedObjData parameter.
     */
    JSONObject uploadedPicDetails;
    /**
     * Holds the stored image address passed in edit mode, used only to show the existing picture.
     */
    String image_url, busimage_url = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_school_bus);
        mContext = AddSchoolBus.this;
        // mContext must be assigned before this call, because initViewMember builds the
        // ProgressDialog from it.
        initViewMember();
        Bundle extras = getIntent().getExtras();
        // Any extras at all switch the screen into edit mode and prefill the fields from the
        // passed values.
        if (extras != null) {
            school_bus_id = extras.getString("school_bus_id");
            getSupportActionBar().setTitle(R.string.edit_school_bus);
            mAddBusbtn.setText(R.string.update_bus_btn);
            isAddnew = false;
            busimage_url = extras.getString("image_url");

            // Shows the stored picture and swaps the camera button for the image layout. A later
            // capture replaces the preview but not busimage_url.
            if (!(busimage_url.equals("")) || !(busimage_url.isEmpty())) {
                Picasso.get().load(busimage_url).placeholder(R.drawable.default_image).into(busImagebtn);
                btn_camera.setVisibility(View.GONE);
                captured_img_layout.setVisibility(View.VISIBLE);
            }

                schoolName.setText(extras.getString("school_name"));
                busRoute.setText(extras.getString("route_name"));
                driverName.setText(extras.getString("driver_name"));
                contactNumber.setText(extras.getString("contact_number"));
            }

            // The image and the camera button run the same check: if either permission is missing,
            // only CAMERA is requested here, and onRequestPermissionsResult chains the storage
            // request.
            busImagebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ACHelper.isPermissionAllowed(Manifest.permission.CAMERA, mContext) ||
                            !ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, mContext)) {
                        requestPermission(Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
                    } else {
                        openCameraIntent();
                    }

                }
            });
            btn_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ACHelper.isPermissionAllowed(Manifest.permission.CAMERA, mContext) ||
                            !ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, mContext)) {
                        requestPermission(Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
                    } else {
                        openCameraIntent();
                    }
                }
            });

            mAddBusbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the soft keyboard from whichever view has focus before validating, so
                    // error messages are not hidden behind it.
                    View view = getCurrentFocus();
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    if (validateDetails()) {
                        // The button stays disabled until onPostExecute re-enables it, which
                        // blocks a second submit while the task runs.
                        new AddSchoolBus.AddNewbus().execute();
                        mAddBusbtn.setEnabled(false);
                    }
                }
            });
        }

    private void initViewMember() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.add_school_bus);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        busImagebtn = (RoundedImageView) findViewById(R.id.bus_profile_pic);
        mAddBusbtn = (Button) findViewById(R.id.add_bus_button);
        progress = (ProgressBar) findViewById(R.id.progress);
        schoolName = (EditText) findViewById(R.id.school_name);
        busRoute = (EditText) findViewById(R.id.route_name);
        driverName = (EditText) findViewById(R.id.driver_name);
        contactNumber = (EditText) findViewById(R.id.contact);
        schoolname = (TextInputLayout) findViewById(R.id.add_school_bus_name);
        route = (TextInputLayout) findViewById(R.id.add_bus_route_name);
        driver = (TextInputLayout) findViewById(R.id.add_bus_driver_name);
        contact = (TextInputLayout) findViewById(R.id.add_bus_contact_number);
        // One dialog is reused for every submit; onPreExecute only changes its message.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle("");
        progressDialog.setCanceledOnTouchOutside(false);
        btn_camera = (RelativeLayout) findViewById(R.id.btn_camera);
        captured_img_layout = (RelativeLayout) findViewById(R.id.captured_img_layout);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_PHOTO) {
            // Ignores cancelled captures and results without a capturePath extra, or whose file no
            // longer exists, leaving any earlier imageLocation unchanged.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String capturePath = data.getExtras().getString("capturePath");
                    if (capturePath != null) {
                        if (new File(capturePath).exists()) {
                            imageLocation = capturePath;
                            if (imageLocation != null) {
                                String name = imageLocation;
                                // Takes the last path segment, e.g. "/a/b/IMG_1.jpg" gives
                                // "IMG_1.jpg".
                                String values[] = name.split("/",0);
                                name = values[values.length - 1];
                                // The preview looks for the same file name under the app's
                                // external pictures directory in the configured folder.
                                // imageLocation is already set even if that copy is missing and no
                                // preview appears.
                                File imageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card));
                                String localFilePath = imageDir.getPath() + File.separator + name;
                                File tempFile = new File(localFilePath);
                                if (tempFile.exists()) {
                                    btn_camera.setVisibility(View.GONE);
                                    captured_img_layout.setVisibility(View.VISIBLE);
                                    // The preview is decoded at 300 by 300 for the small view; the
                                    // upload still uses the full file at imageLocation.
                                    Picasso.get().load(new File(localFilePath)).resize(300, 300).into(busImagebtn);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so no menu selection is passed on to the superclass.
        return true;
    }

    /**
     * Clears all four error states, then sets errors for each failing field, so every problem
     * shows in one pass rather than stopping at the first. The driver field is never checked, so
     * its error is only cleared.
     */
    private boolean validateDetails() {
        boolean result = true;
        schoolname.setErrorEnabled(false);
        driver.setErrorEnabled(false);
        route.setErrorEnabled(false);
        contact.setErrorEnabled(false);
        if (TextUtils.isEmpty(schoolName.getText().toString().trim())) {
            schoolname.setErrorEnabled(true);
            schoolname.setError(getString(R.string.school_name_err));
            result = false;
        }
        // The route is checked without trimming, so a value of only spaces counts as filled,
        // unlike the school name.
        if (TextUtils.isEmpty(busRoute.getText().toString())) {
            route.setErrorEnabled(true);
            route.setError(getString(R.string.bus_route_number_err));
            result = false;
        }
        // Contact is optional: empty passes, but a trimmed value shorter than 10 characters fails,
        // e.g. "98765" fails and "9876543210" passes.
        if (!TextUtils.isEmpty(contactNumber.getText().toString().trim()) && contactNumber.getText().toString().trim().length() < 10 ) {
            contact.setErrorEnabled(true);
            contact.setError(getString(R.string.valid_contact_err));
            result = false;
        }
        return result;
    }

    /**
     * Runs one save on a background thread. Errors are caught inside doInBackground, stored in
     * exceptionMessage and shown through publishProgress, because dialogs can only be shown from
     * onProgressUpdate on the UI thread.
     */
    private class AddNewbus extends AsyncTask<String, String, String> {

        String exceptionMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(isAddnew)
                progressDialog.setMessage(getString(R.string.adding_school_bus_alert_message));
            else
                progressDialog.setMessage(getString(R.string.updating_school_bus_alert_message));
            showProgress();
            // Read here on the UI thread, because doInBackground must not touch views.
            school_name = schoolName.getText().toString();
            route_number = busRoute.getText().toString();
            driver_name = driverName.getText().toString();
            contact_number = contactNumber.getText().toString();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String url;
                // The chosen string is handed to ServerConnection to pick the add or the update
                // request.
                if(isAddnew)
                    url = "m_add_school_bus_url";
                else
                    url = "m_update_school_bus_url";
                ServerConnection serverConnection = new ServerConnection(url);
                // Upload runs only when a photo was captured. On an edit without a new photo, no
                // image data is sent.
                if(imageLocation != null) {
                    String values[] = imageLocation.split("/", -1);
                    final String pictureName = values[values.length - 1];

                    // The length is taken from the original file before any resize. It is the size
                    // reported to the server, and a zero length aborts the upload further down.
                    final long fileLength = new File(imageLocation).length();
                    // Rejects names not ending in an accepted suffix, showing the profile picture
                    // message and returning before the form is sent.
                    if (isValidFile(new File(imageLocation))) {
                        AppResponseBean appResponseBean;
                        ServerConnection serverConnection1 = new ServerConnection("m_get_token_url");
                        appResponseBean = serverConnection1.getResponse(mContext);
                        // The token response must hold SessionToken, SecretAccessKey, AccessKeyId
                        // and Bucket; a missing key throws JSONException, which is reported as a
                        // system error.
                        JSONObject jsonObject = new JSONObject(appResponseBean.getAppData());
                        String sessionToken = jsonObject.getString("SessionToken");
                        String secretAccessKey = jsonObject.getString("SecretAccessKey");
                        String accessKeyId = jsonObject.getString("AccessKeyId");
                        String bucketName = jsonObject.getString("Bucket");
                        BasicSessionCredentials credentials = new BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken);
                        AmazonS3Client s3Client = new AmazonS3Client(credentials);
                        ACImageResize acImageResize = new ACImageResize(getApplicationContext());
                        // Large images are resized to fit 720 by 1020, and uploadLocation then
                        // points at the resized copy; removeTemporaryFile after the upload cleans
                        // that copy up.
                        String uploadLocation = imageLocation;
                        if (acImageResize.isImageFileWidthOrHeightIsBigger(imageLocation)) {
                            uploadLocation = acImageResize.resizeImageWithPicasso(imageLocation, 720, 1020);
                        }

                        final Boolean isImage;
                        // isImage is reported to the server as "true" or "false" text, based on
                        // whether the detected content type contains "image".
                        String contentType = ACHelper.getContentType(new File(uploadLocation));
                        if (contentType.contains("image"))
                            isImage = true;
                        else
                            isImage = false;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                        String currentDateTime = sdf.format(new Date());
                        // The stored name is the digest of the current timestamp, e.g. from
                        // "20240101_120000", then "___" and the original name, so two uploads of
                        // the same file name get different keys.
                        final String imageNameToStore = ACHelper.getDigestMessage(currentDateTime) + "___" + pictureName;
                        // An empty original file throws FileNotFoundException, which lands in the
                        // system error handler, after the token request has already been made.
                        if (fileLength == 0) {
                            throw new FileNotFoundException("File not found");
                        }
                        // Objects go under the "user_content/temp/" prefix in the bucket named by
                        // the token response.
                        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, "user_content/temp/" + imageNameToStore, new File(uploadLocation));
                        putObjectRequest.setProgressListener(new ProgressListener() {

                            @Override
                            public void progressChanged(ProgressEvent event) {

                                // Only events with code 2 build the details object. If no such
                                // event arrives, uploadedPicDetails keeps its earlier value, null
                                // on a first upload.
                                if (event.getEventCode() == 2) {
                                    try {
                                        uploadedPicDetails = new JSONObject();
                                        uploadedPicDetails.put("orig_name", pictureName);
                                        uploadedPicDetails.put("file_name", imageNameToStore);
                                        uploadedPicDetails.put("file_size", Double.toString(fileLength));
                                        uploadedPicDetails.put("is_image", isImage.toString());

                                    } catch (JSONException e) {
                                        exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                                        e.printStackTrace();
                                        publishProgress("2");
                                    }
                                }
                            }
                        });
                        // putObject blocks until the upload ends, so the listener has run by the
                        // next line. The resize copy is removed only after a successful upload,
                        // since a thrown exception skips this line.
                        s3Client.putObject(putObjectRequest);
                        acImageResize.removeTemporaryFile();
                        JSONArray uploadedDataArray = new JSONArray();
                        uploadedDataArray.put(uploadedPicDetails);
                        JSONObject uploadedImagesDetails = new JSONObject();
                        uploadedImagesDetails.put("details", uploadedDataArray);
                        // Sent as {"details":[{orig_name, file_name, file_size, is_image}]};
                        // file_size is the length as a double string, e.g. 2048 becomes "2048.0".
                        serverConnection.addParams("uploadedObjData", uploadedImagesDetails);
                    } else {
                        exceptionMessage = mContext.getString(R.string.prof_pic_img_msg);
                        publishProgress("2", mContext.getString(R.string.prof_pic_img_msg));
                        return null;
                    }
                }

                // The record id goes only with update requests.
                if(!isAddnew)
                    serverConnection.addParams("school_bus_id", school_bus_id);
                serverConnection.addParams("school_name", school_name);
                serverConnection.addParams("route_number", route_number);
                serverConnection.addParams("driver_name", driver_name);
                serverConnection.addParams("contact_number", contact_number);

                response = serverConnection.getResponse(getApplicationContext());
                // Only 500 and 200 publish a result. Any other status publishes nothing, and
                // onPostExecute just re-enables the button and closes the dialog.
                if (response.getStatusCode() == 500) {
                    exceptionMessage = response.getStatusMessage();
                    publishProgress("2", response.getStatusMessage());
                }
                else if (response.getStatusCode() == 200) {
                    exceptionMessage = response.getStatusMessage();   // success msg...
                    publishProgress("0");
                }
            } catch (AmazonS3Exception e) {
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2");
            } catch (AmazonServiceException e) {
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2");
            } catch (IllegalStateException | AmazonClientException e) {
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2");
            } catch (JSONException | NoSuchAlgorithmException | FileNotFoundException | ServerSystemException e) {
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2");
            } catch (NotAuthorizedException e) {
                Log.i(TAG, e.getMessage(), e);
                exceptionMessage = mContext.getString(R.string.notAuthorizedError);
                publishProgress("1");
            } catch (NoNetworkConnException e) {
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2");
            } catch (RuntimeException e) {
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2");
            } catch (SDCardException e) {
                exceptionMessage = e.getMessage();
                publishProgress("2");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The first value is the code; the extra message passed with some "2" calls is
            // ignored, and exceptionMessage is shown instead.
            switch (Integer.parseInt(values[0])) {
                case 0:
                    // Starts the list sync service only when it is not already running, so the bus
                    // list refreshes after a save.
                    if (!isDataSyncServiceRunning()) {
                        Intent intent = new Intent(mContext, SchoolBusListDataSync.class);
                        startService(intent);
                    }
                    SaveFirebaseAnalytics.setUserAction("AddSchoolBus", isAddnew ? "SaveSchoolBusBtn":"EditSchoolBusBtn", mContext);

                    AcNotification notification = new AcNotification();
                    notification.showAlert(true, isAddnew ? getString(R.string.bus_added_success):getString(R.string.bus_update_success), mContext);
                    // RESULT_OK lets the calling screen know a bus was saved; the activity itself
                    // stays open.
                    mContext.setResult(Activity.RESULT_OK);
                    hideProgress();
                    break;

                case 1:
                    new AcNotification().showAlert(true, mContext.getString(R.string.notAuthorizedError), mContext);
                    break;

                case 2:
                    // The message is rendered as HTML and turned back into text, so markup in
                    // server messages is stripped. A null message shows as "null".
                    new AcNotification().alertDialog(getString(R.string.alert_header), String.valueOf(Html.fromHtml(String.valueOf(exceptionMessage))), "", mContext);
                    break;

                default:
                    // None of the codes sent here reach this branch; the button is re-enabled in
                    // onPostExecute instead.
                    mAddBusbtn.setEnabled(true);
                    break;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs after every outcome, including early returns, so the button always comes back
            // and the dialog always closes here.
            mAddBusbtn.setEnabled(true);
            hideProgress();
        }

    }


    /**
     * Compares suffixes only, so no dot is needed before them. For example, "Bus.JPG" passes as
     * "bus.jpg", and "scan_png" also passes.
     */
    public boolean isValidFile(File file) {
        String lowerCase = file.getName().toLowerCase();
        for (String str : this.okFileExtensions) {
            if (lowerCase.endsWith(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the running services for the sync service class name. The full name is written as a
     * string literal, so it must be updated if SchoolBusListDataSync moves.
     */
    private boolean isDataSyncServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.cymevo.visitor.schoolbus.SchoolBusListDataSync".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    public void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    public void hideProgress() {
        progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog on teardown so a dialog still showing is not left attached to a
        // destroyed activity.
        if(progressDialog.isShowing() || this.isFinishing())
            hideProgress();
    }

    /**
     * ACCamera returns the saved file path as the "capturePath" extra, which onActivityResult
     * reads.
     */
    private void openCameraIntent() {
        Intent cameraIntent = new Intent(this, ACCamera.class);
        startActivityForResult(cameraIntent, CAPTURE_PHOTO);
    }

    // START : Camera and Read Permission
    private void requestPermission(String myPermission, Integer permissionCode) {
        // Records that the permission has now been asked once. Both branches then make the same
        // request, so the flag is only stored here, not used to decide.
        boolean isFirstTime = ACHelper.isFirstTimeAskingPermission(this, myPermission);
        if (isFirstTime) {
            ACHelper.firstTimeAskingPermission(this, myPermission, false);
            ActivityCompat.requestPermissions(this, new String[]{myPermission}, permissionCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{myPermission}, permissionCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        final AlertDialog.Builder builder;
        switch (requestCode) {
            case PERMISSION_CODE_CAMERA:
                // After a camera grant, storage is checked next; the camera opens only when both
                // are held, by this path or the storage branch below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, mContext)) {
                        openCameraIntent();
                    } else {
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_CODE_WRITE_EXTERNAL_STORAGE);
                    }
                } else {
                    // With no rationale to show after a denial, the dialog offers the app's system
                    // settings page. When a rationale is due, nothing is shown and the user can
                    // tap again.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                    if (!showRationale) {
                        builder = new AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder.setTitle(getString(R.string.permission_neccessary_label));
                        builder.setMessage(getString(R.string.never_ask_again_msg_camera_permission));
                        builder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                            }
                        });
                        androidx.appcompat.app.AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
            case PERMISSION_CODE_WRITE_EXTERNAL_STORAGE:
                // A storage grant opens the camera directly, since this request is only made after
                // the camera grant above.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCameraIntent();
                } else {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (!showRationale) {
                        builder = new AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder.setTitle(getString(R.string.permission_neccessary_label));
                        builder.setMessage(getString(R.string.never_ask_again_msg_read_permission));
                        builder.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                            }
                        });
                        androidx.appcompat.app.AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
        }
    }


}
