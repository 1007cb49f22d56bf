/*
 * Lists package records fetched from a server, lets the user filter them by approver name or unit
 * number, and records a handover with an optional photo. onCreate starts GetVisitorPackages, which
 * parses the response on a background thread and, back on the UI thread, puts the result into
 * package_list and a new PackageAdapter. A row's give button opens PacakagePINFragment, and
 * validatePackagePIN then shows a bottom sheet where a photo can be taken through a
 * camera-then-storage permission chain and ACCamera. Done runs UpdatePackageDetails, which can
 * upload the resized photo to S3 with temporary credentials, marks the package collected, and
 * reloads the list. Both tasks share the dialog field and cap_img_location, so the order in which
 * they set, dismiss and clear these matters.
 */
package com.cymevo.visitor;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.SDCardException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ValidatePackagePINInterface makes validatePackagePIN the entry point of the
 * handover sheet, with the package id and the approver name as its arguments.
 */
public class VisitorPackages extends AppCompatActivity implements ValidatePackagePINInterface {

    private static final String TAG = VisitorPackages.class.getSimpleName();
    /**
     * The full, unfiltered list. It is replaced only in case 0 of
     * GetVisitorPackages.onProgressUpdate, and PackagesFilter always filters from it rather than
     * from the adapter's current list.
     */
    ArrayList<Package> package_list;
    /**
     * Stays null until the first load that has packages, so the search listener must check it
     * before filtering.
     */
    PackageAdapter packageAdapter;
    RecyclerView package_view;
    RelativeLayout no_packages_view;
    Context mContext;
    /**
     * Shared by both AsyncTasks. Each onPreExecute replaces it with a new dialog, so hideDialog
     * only ever dismisses the dialog created most recently.
     */
    ProgressDialog dialog;
    /**
     * Set in onCreateOptionsMenu. It may still be null when the first list arrives, so case 0
     * checks it before reapplying the query.
     */
    SearchView searchView;


    // provide a constant value to send to startActivityForResult
    private static final int CAPTURE_PHOTO = 101;
    // Camera Permission Request Code
    private static final int PERMISSION_CODE_CAMERA = 102;
    /**
     * The two permission codes let onRequestPermissionsResult tell which step of the chain
     * answered: camera is asked first, then storage.
     */
    private static final int PERMISSION_CODE_WRITE_EXTERNAL_STORAGE = 103;

    //image capture elements
    ImageView btn_captured_image, btn_del_captured_image;
    /**
     * These views belong to the bottom sheet built most recently. validatePackagePIN rebinds them
     * on each call, so onActivityResult updates the sheet that is currently open.
     */
    CardView captured_img_layout, btn_take_picture;
    /**
     * Path of the captured photo; null means no photo is attached. It is cleared when a sheet
     * opens, when the photo is deleted and after a successful handover. UpdatePackageDetails
     * replaces it with the path of the resized copy.
     */
    String cap_img_location;

    /**
     * Filled by parseToken from the token response. The key id, secret and session token build the
     * S3 credentials, and Bucket names the upload target.
     */
    String SessionToken, SecretAccessKey, Expiration, AccessKeyId, Bucket, UserId;
    /**
     * A new client is built for each upload from the credentials fetched just before it.
     */
    AmazonS3Client s3Client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.packages_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.packages_label));

        // The activity itself. hideDialog casts it back to Activity to check isFinishing.
        mContext = this;
        package_list = new ArrayList<>();
        package_view = findViewById(R.id.package_list_recycler);
        no_packages_view = findViewById(R.id.no_packages_view);

        // Execute getVisitorPackage API
        new GetVisitorPackages().execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow closes the screen. Other items return false so that the framework can
        // handle them.
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.exp_visitor_menu, menu);
        SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
        MenuItem search_menu_item = menu.findItem(R.id.btn_search_exp_vis);
        // The menu item's action view is cast to the appcompat SearchView, so the menu resource
        // must declare that class, or this line throws ClassCastException.
        searchView = (SearchView)search_menu_item.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is consumed without further action because filtering already runs on
                // every text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text typed before the first load is not lost: case 0 of GetVisitorPackages
                // applies the query again once the adapter exists.
                if(packageAdapter!=null && packageAdapter.getFilter() != null )
                    packageAdapter.getFilter().filter(newText);
                return true;
            }
        });
        return true;
    }

    /**
     * Every key is read with getString, so a missing key throws JSONException.
     * UpdatePackageDetails reports that as the system error alert and does not upload.
     */
    private void parseToken(String appData) throws JSONException {
        JSONObject obj = new JSONObject(appData);
        SessionToken = obj.getString("SessionToken");
        SecretAccessKey = obj.getString("SecretAccessKey");
        Expiration = obj.getString("Expiration");
        AccessKeyId = obj.getString("AccessKeyId");
        Bucket = obj.getString("Bucket");
        UserId = obj.getString("UserId");
    }


    /**
     * ACCamera replies in onActivityResult under CAPTURE_PHOTO, and its result intent is expected
     * to carry the photo path in the "capturePath" extra.
     */
    private void openCameraIntent() {
        Intent cameraIntent = new Intent(this, ACCamera.class);
        startActivityForResult(cameraIntent, CAPTURE_PHOTO);
    }

    /**
     * Both branches send the same system request. The first branch also updates ACHelper's
     * first-time record for this permission before asking.
     */
    private void requestPermission(String permission, Integer reqCode) {
        if (ACHelper.isFirstTimeAskingPermission(this, permission)) {
            ACHelper.firstTimeAskingPermission(this, permission, false);
            ActivityCompat.requestPermissions(this, new String[]{permission}, reqCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, reqCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera grant alone does not open the camera. Storage is checked next and requested
        // if it is missing, so a capture starts only when both are granted, the same condition the
        // add-image button checks.
        if (requestCode == PERMISSION_CODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, this))
                    openCameraIntent();
                else
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_CODE_WRITE_EXTERNAL_STORAGE);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // A denial with no rationale to show means the system prompt will not appear
                // again, so this dialog points the user to the app settings instead. A denial that
                // still has a rationale shows nothing here.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setCancelable(true);
                alert.setTitle(getString(R.string.permission_neccessary_label));
                alert.setMessage(getString(R.string.never_ask_again_msg_camera_permission));
                alert.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                alert.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package" URI with this app's package name makes
                        // ACTION_APPLICATION_DETAILS_SETTINGS open this app's own details screen.
                        Uri uri = Uri.fromParts("package", VisitorPackages.this.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });

                AlertDialog dialog = alert.create();
                dialog.show();
            }
        } else if (requestCode == PERMISSION_CODE_WRITE_EXTERNAL_STORAGE) {
            // The storage code is only requested from the camera-granted branch above, so a grant
            // here means both permissions are held and the camera can open directly.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCameraIntent();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setCancelable(true);
                alert.setTitle(getString(R.string.permission_neccessary_label));
                alert.setMessage(getString(R.string.never_ask_again_msg_read_permission));
                alert.setNegativeButton(getString(R.string.not_now_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                alert.setPositiveButton(getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", VisitorPackages.this.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });

                AlertDialog dialog = alert.create();
                dialog.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or an empty result leaves the sheet unchanged, and cap_img_location
        // keeps its previous value.
        if (requestCode == CAPTURE_PHOTO && resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            String cap_img_path = extras.getString("capturePath");
            if (cap_img_path != null) {

                File imgFile = new File(cap_img_path);
                if (imgFile.exists()) {
                    cap_img_location = cap_img_path;

                    if (cap_img_location != null) {
                        // Takes the segment after the last slash and loads the file of that name
                        // from the app's pictures subdirectory, not the returned path itself. For
                        // example, "/a/b/IMG_1.jpg" gives "IMG_1.jpg". Limit 0 drops trailing
                        // empty segments, so a trailing slash yields the segment before it.
                        String[] temp = cap_img_location.split("/", 0);
                        String imgName = temp[temp.length - 1];
                        String imgFilePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card)).getPath() + File.separator + imgName;

                        File file = new File(imgFilePath);
                        if (file.exists()) {
                            // The sheet swaps the take-picture card for the preview only once the
                            // image has loaded. On error the take-picture card stays, although
                            // cap_img_location is already set.
                            Callback callback = new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (captured_img_layout != null)
                                        captured_img_layout.setVisibility(View.VISIBLE);
                                    if (btn_take_picture != null)
                                        btn_take_picture.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                }
                            };
                            // Picasso decodes the image off the UI thread and shrinks it to 300 by
                            // 300 for the thumbnail, then calls the callback on the main thread.
                            Picasso.get().load(new File(imgFilePath)).resize(300, 300).into(btn_captured_image, callback);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void validatePackagePIN(String package_id, String handover_to) {

        // Cleared first so that a photo taken for an earlier sheet is not attached to this
        // package.
        cap_img_location = null;
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        // The sheet layout is inflated without a parent, and setContentView attaches it to the
        // dialog at the end of this method.
        View sheetView = getLayoutInflater().inflate(R.layout.package_handover_layout, null);

        TextView package_to_txt = sheetView.findViewById(R.id.package_handover_to_txt);
        package_to_txt.setText(handover_to);

        TextView btn_add_img = sheetView.findViewById(R.id.package_add_image);
        btn_take_picture = sheetView.findViewById(R.id.package_add_image_layout);
        captured_img_layout = sheetView.findViewById(R.id.package_added_image_layout);
        btn_captured_image = sheetView.findViewById(R.id.btn_captured_image);
        btn_del_captured_image = sheetView.findViewById(R.id.btn_del_captured_image);

        //onclick listeners
        btn_del_captured_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is cleared and the take-picture card restored only when the file exists
                // and the delete is attempted.
                if (cap_img_location != null) {
                    File file = new File(cap_img_location);
                    if (file.exists()) {
                        file.delete();
                        cap_img_location = null;
                        captured_img_layout.setVisibility(View.GONE);
                        btn_take_picture.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        btn_add_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera needs both permissions. When either is missing, the camera permission
                // is requested first, and onRequestPermissionsResult moves on to storage.
                if (ACHelper.isPermissionAllowed(Manifest.permission.CAMERA, VisitorPackages.this) && ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, VisitorPackages.this))
                    openCameraIntent();
                else
                    requestPermission(Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
            }
        });

        Button btnDone = sheetView.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the task starts. The task reads the photo path from
                // cap_img_location, not from the sheet's views.
                mBottomSheetDialog.cancel();
                new UpdatePackageDetails().execute(package_id);
            }
        });

        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.show();
    }

    /**
     * Loads all packages. Background work only fetches and parses into loadedPackages. UI changes
     * happen in onProgressUpdate, keyed by a code: "0" shows the list, "1" gives the
     * not-authorized alert, "2" gives the error alert and "3" shows the empty view.
     */
    private class GetVisitorPackages extends AsyncTask<String, String, String> {

        AppResponseBean response = null;
        /**
         * Written on the background thread just before publishProgress("1") or ("2"), and read in
         * onProgressUpdate as the alert text.
         */
        String exceptionMessage;
        /**
         * Built on the background thread. It becomes package_list only in case 0, on the UI
         * thread.
         */
        ArrayList<Package> loadedPackages;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the shared dialog, so an earlier task's hideDialog can no longer reach the
            // dialog it showed.
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(getString(R.string.loading));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                //Server connection
                ServerConnection connection = new ServerConnection("m_get_all_packages_url");
                connection.setIs_service_call(true);
                response = connection.getResponse(mContext);
                // A 200 response must contain a "package_details" array. A non-empty array is
                // parsed and shown; an empty one shows the no-packages view.
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    String appData = response.getAppData();
                    JSONArray packageArray = new JSONObject(appData).getJSONArray("package_details");

                    if (packageArray.length() > 0) {
                        parsePackageResponse(packageArray);
                        publishProgress("0");
                    } else
                        publishProgress("3");
                } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // On 401 the same connection is asked once more. If that second answer is not
                    // 200, nothing is published and only the dialog is dismissed.
                    response = connection.getResponse(mContext);
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        String appData = response.getAppData();
                        JSONArray packageArray = new JSONObject(appData).getJSONArray("package_details");

                        if (packageArray.length() > 0) {
                            parsePackageResponse(packageArray);
                            publishProgress("0");
                        } else
                            publishProgress("3");
                    }
                } else if (response.getStatusCode() == 500) {
                    // On 500 the server's status message becomes the alert text. Status codes not
                    // handled here publish nothing.
                    exceptionMessage = response.getStatusMessage();
                    publishProgress("2");
                }
            } catch (ServerSystemException e) {
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                publishProgress("2");
                Log.i(getClass().getSimpleName(), e.getMessage());
            } catch (NoNetworkConnException e) {
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                publishProgress("2");
                Log.i(getClass().getSimpleName(), e.getMessage());
            } catch (NotAuthorizedException e) {
                exceptionMessage = mContext.getString(R.string.notAuthorizedError);
                publishProgress("1");
                Log.i(getClass().getSimpleName(), e.getMessage());
            } catch (JSONException e) {
                // Malformed JSON, a missing "package_details" key or a missing key inside
                // parsePackageResponse all end here as the system error alert.
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                publishProgress("2");
                Log.i(getClass().getSimpleName(), e.getMessage());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is always one of the four codes published above.
            switch (Integer.parseInt(values[0])) {
                case 0:
                    LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    package_view.setLayoutManager(layoutManager);
                    // The loaded list replaces package_list here, on the UI thread, and the
                    // adapter wraps it. The current search text is applied
                    // again so a refresh keeps the user's filter.
                    package_list = loadedPackages;
                    packageAdapter = new PackageAdapter(package_list);
                    package_view.setAdapter(packageAdapter);
                    if (packageAdapter != null) {
                        if (packageAdapter.getFilter() != null) {
                            // The list can arrive before the menu, and so the search view, exists.
                            if (searchView != null && searchView.getQuery() != null && searchView.getQuery().length() > 0) {
                                    packageAdapter.getFilter().filter(searchView.getQuery());
                            }
                        }
                    }
                    packageAdapter.notifyDataSetChanged();
                    package_view.setVisibility(View.VISIBLE);
                    no_packages_view.setVisibility(View.GONE);
                    break;
                // Cases 1 and 2 differ only in the boolean passed to showAlert. The message goes
                // through Html.fromHtml, so markup in a server status message is rendered rather
                // than shown as text.
                case 1:
                    AcNotification notification = new AcNotification();
                    notification.showAlert(true, Html.fromHtml(exceptionMessage), VisitorPackages.this);
                    break;
                case 2:
                    AcNotification notification1 = new AcNotification();
                    notification1.showAlert(false, Html.fromHtml(exceptionMessage), VisitorPackages.this);
                    break;
                case 3:
                    // Only the views are toggled here. package_list and the adapter keep the
                    // values from the last non-empty load.
                    package_view.setVisibility(View.GONE);
                    no_packages_view.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs after the progress updates posted from doInBackground, so the dialog stays up
            // until the list or the alert has been shown.
            hideDialog();
        }

        /**
         * Fills a new list so a reload never appends duplicates. Every key is read with
         * getString/getLong, so a missing key throws JSONException, which doInBackground turns
         * into the system error alert. unit_number is stored as ru_name.
         */
        public void parsePackageResponse(JSONArray packageArray) throws JSONException {
            loadedPackages = new ArrayList<>();
            for (int i = 0; i < packageArray.length(); i++) {
                JSONObject packageJson = packageArray.getJSONObject(i);
                Package singlePackage = new Package();
                singlePackage.setApproved_by(packageJson.getString("approver_name"));
                singlePackage.setApproved_on(packageJson.getString("inserted_on"));
                singlePackage.setPackage_id(packageJson.getString("package_id"));
                singlePackage.setRu_id(packageJson.getString("ru_id"));
                singlePackage.setRu_name(packageJson.getString("unit_number"));
                singlePackage.setVerification_code(packageJson.getLong("verification_code"));
                loadedPackages.add(singlePackage);
            }
        }
    }

    /**
     * packagesList is what the rows show. It is either package_list itself or a filtered copy, and
     * publishResults swaps one for the other.
     */
    private class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.MyViewHolder> implements Filterable {

        ArrayList<Package> packagesList;
        PackagesFilter mFilter;

        public PackageAdapter(ArrayList<Package> packagesList) {
            // Stores the given list reference, so while no filter is active the adapter and
            // package_list refer to the same list.
            this.packagesList = packagesList;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView package_user_name, package_unit, package_accept_date, package_accept_time, btn_give_package;

            public MyViewHolder(View view) {
                super(view);
                package_user_name = view.findViewById(R.id.package_user_name);
                package_unit = view.findViewById(R.id.package_unit);
                package_accept_date = view.findViewById(R.id.package_accept_date);
                package_accept_time = view.findViewById(R.id.package_accept_time);
                btn_give_package = view.findViewById(R.id.btn_give_package);
            }
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.packages_row, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final PackageAdapter.MyViewHolder holder, final int position) {
            final String approved_by = packagesList.get(position).getApproved_by();
            final String pacakge_id = package_list.get(position).getPackage_id();
            holder.package_user_name.setText(packagesList.get(position).getApproved_by());
            holder.package_unit.setText(packagesList.get(position).getRu_name());
            // The give-button listener is attached only after the date parses. A row whose
            // approved_on does not match the pattern is logged and gets no handover action.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date parsedDate = sdf.parse(packagesList.get(position).getApproved_on());
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                SimpleDateFormat formatter2 = new SimpleDateFormat("hh:mm a", Locale.US);
                String formattedInDate = formatter.format(parsedDate);
                String formattedInTime = formatter2.format(parsedDate);
                holder.package_accept_date.setText(formattedInDate);
                holder.package_accept_time.setText(formattedInTime);

                holder.btn_give_package.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click reads the position captured at bind time. It passes the
                        // package id, the approver name and the verification code to the PIN
                        // fragment, which is shown under the tag "package_pin_entry".
                        PacakagePINFragment packagePIN_dialog = PacakagePINFragment.newInstance(packagesList.get(position).getPackage_id(), approved_by,packagesList.get(position).getVerification_code());
                        packagePIN_dialog.show(getSupportFragmentManager(), "package_pin_entry");
                    }
                });
            } catch (Exception e) {
                Log.i(getClass().getSimpleName(), e.getMessage());
            }
        }

        @Override
        public int getItemCount() {
            // Counts the list that is shown, so it reflects the current filter.
            return packagesList.size();
        }

        @Override
        public Filter getFilter() {
            // One filter is reused, so a newer query supersedes a pending older one.
            if (mFilter == null)
                mFilter = new PackagesFilter();
            return mFilter;
        }

        /**
         * The match is a case-insensitive substring test against the approver name, then the unit
         * number. The else-if adds each package at most once. For example, "b1" matches a unit
         * "B12". A null or empty query returns the whole package_list.
         */
        private class PackagesFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults fResult = new FilterResults();

                if (charSequence != null && charSequence.length() != 0) {
                    ArrayList<Package> filteredList = new ArrayList<Package>();
                    for (Package singlePackage : package_list) {
                        // Both sides are lowercased with the default locale before the contains
                        // test.
                        if (singlePackage.getApproved_by().toLowerCase().contains(charSequence.toString().toLowerCase()))
                            filteredList.add(singlePackage);
                        else if (singlePackage.getRu_name().toLowerCase().contains(charSequence.toString().toLowerCase()))
                            filteredList.add(singlePackage);
                    }
                    fResult.values = filteredList;
                    fResult.count = filteredList.size();
                } else {
                    fResult.values = package_list;
                    fResult.count = package_list.size();
                }

                return fResult;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The unchecked cast holds because performFiltering only ever stores an
                // ArrayList<Package> in values. Filter delivers this call on the UI thread.
                packagesList = (ArrayList<Package>) filterResults.values;
                notifyDataSetChanged();

                // An empty match shows the same no-packages view as an empty server list.
                if (packagesList.size() == 0) {
                    package_view.setVisibility(View.GONE);
                    no_packages_view.setVisibility(View.VISIBLE);
                } else {
                    package_view.setVisibility(View.VISIBLE);
                    no_packages_view.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Holds one parsed package record. ru_name holds the server's unit_number, and
     * verification_code is the boxed value from getLong that the PIN fragment receives.
     */
    public class Package {
        String package_id, ru_name, ru_id, approved_on, approved_by;

        Long verification_code;

        public Long getVerification_code() {
            return verification_code;
        }

        public void setVerification_code(Long verification_code) {
            this.verification_code = verification_code;
        }

        public String getRu_name() {
            return ru_name;
        }

        public void setRu_name(String ru_name) {
            this.ru_name = ru_name;
        }

        public String getPackage_id() {
            return package_id;
        }

        public void setPackage_id(String package_id) {
            this.package_id = package_id;
        }

        public String getRu_id() {
            return ru_id;
        }

        public void setRu_id(String ru_id) {
            this.ru_id = ru_id;
        }

        public String getApproved_by() {
            return approved_by;
        }

        public void setApproved_by(String approved_by) {
            this.approved_by = approved_by;
        }

        public String getApproved_on() {
            return approved_on;
        }

        public void setApproved_on(String approved_on) {
            this.approved_on = approved_on;
        }
    }

    /**
     * Hands a package over. If a photo exists, it fetches an S3 token, resizes the photo, deletes
     * the original and uploads the copy. It then posts status "collected", with the image name
     * when an upload happened. On success it reloads the list, and the progress codes match
     * GetVisitorPackages except that there is no "3".
     */
    private class UpdatePackageDetails extends AsyncTask<String, String, String> {

        AppResponseBean response = null;
        String exceptionMessage;
        /**
         * Set only after a photo is uploaded, so the update request carries package_image only
         * when an object was written.
         */
        String encriptedName;
        /**
         * Set when case 0 starts the reload. At that point the shared dialog holds the reload's
         * loading dialog, so onPostExecute must not dismiss it.
         */
        boolean reloadStarted;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(getString(R.string.handing_over_package_label));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                //Create S3 client & upload image sync on background thread
                if (cap_img_location != null) {
                    File file = new File(cap_img_location);
                    if (file.exists()) {
                        //Get S3 token from the server
                        ServerConnection s3ServerConnection = new ServerConnection("m_get_token_url");
                        s3ServerConnection.setIs_service_call(true);
                        AppResponseBean tokenResponse = s3ServerConnection.getResponse(mContext);
                        boolean tokenReceived = false;
                        // The token request is retried once on 401. Any other outcome leaves
                        // tokenReceived false and throws IllegalStateException, which is reported
                        // below according to connectivity.
                        if (tokenResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            String tokenData = tokenResponse.getAppData();
                            parseToken(tokenData);
                            tokenReceived = true;
                        } else if (tokenResponse.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            AppResponseBean tokenResponseUnauthorized = s3ServerConnection.getResponse(mContext);
                            if (tokenResponseUnauthorized.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                String tokenData = tokenResponseUnauthorized.getAppData();
                                parseToken(tokenData);
                                tokenReceived = true;
                            }
                        }
                        if (!tokenReceived) {
                            throw new IllegalStateException("S3 token not received");
                        }

                        // Temporary session credentials are built from the fields parseToken just
                        // filled, so the token must be parsed before this line.
                        BasicSessionCredentials credentials = new BasicSessionCredentials(AccessKeyId, SecretAccessKey, SessionToken);
                        s3Client = new AmazonS3Client(credentials);

                        File file_to_s3_upload;
                        if (new File(cap_img_location).exists()) {
                            String temp_location = cap_img_location;
                            //Image resizing-start
                            ACImageResize acImageResize = new ACImageResize(mContext);
                            // Photos are resized to a width of 720 and a height of 1020. The
                            // resized file's path replaces cap_img_location, and the original is
                            // deleted so that only the resized copy remains.
                            int height = 1020;
                            int width = 720;
                            String path_to_save_img = acImageResize.resizeImageWithPicasso(cap_img_location, width, height);
                            cap_img_location = path_to_save_img;
                            //Image resizing-end

                            file = new File(temp_location);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        file_to_s3_upload = new File(cap_img_location);
                        // File.length returns 0 for a missing file as well as for an empty one, so
                        // the check below rejects both as a system error.
                        long fileSize = file_to_s3_upload.length();

                        DecimalFormat df = new DecimalFormat("###.##");
                        String bytes_after_format = df.format(fileSize / 1024);

                        if (fileSize == 0) {
                            throw new FileNotFoundException("File not found");
                        }

                        // Limit -1 keeps trailing empty segments. A path such as
                        // "/x/pkg_resized.jpg" gives the name "pkg_resized.jpg".
                        String[] temp = cap_img_location.split("/", -1);
                        String imgName = temp[temp.length - 1];

                        // The object name joins an encoded yyyyMMdd_HHmmss timestamp, "___" and
                        // the file name, and it is stored under the "user_content/package_images/"
                        // prefix in the token's bucket.
                        encriptedName = ACHelper.getEncodedString(new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())) + "___" + imgName;

                        PutObjectRequest request = new PutObjectRequest(Bucket, "user_content/package_images/" + encriptedName, file_to_s3_upload);
                        // The upload is synchronous here on the background thread. Its failures
                        // reach the two Amazon catch blocks.
                        s3Client.putObject(request);
                    }
                }

                //Server connection
                ServerConnection connection = new ServerConnection("m_update_package_details_url");
                connection.setIs_service_call(true);
                // strings[0] is the package id that the Done button passed to execute.
                connection.addParams("package_id", strings[0]);
                connection.addParams("status", "collected");

                if (cap_img_location != null && encriptedName != null)
                    connection.addParams("package_image", encriptedName);

                response = connection.getResponse(mContext);
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    String appData = response.getAppData();
                    // Only a status of "success" publishes "0". Any other status publishes
                    // nothing, and onPostExecute just hides the dialog.
                    String status = new JSONObject(appData).getString("status");
                    if (status.equals("success")) {
                        publishProgress("0", status);
                    }
                } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    response = connection.getResponse(mContext);
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        String appData = response.getAppData();
                        String status = new JSONObject(appData).getString("status");
                        if (status.equals("success")) {
                            publishProgress("0", status);
                        }
                    }
                } else if (response.getStatusCode() == 500) {
                    exceptionMessage = response.getStatusMessage();
                    publishProgress("2");
                } else {
                    // Unlike the list task, any other status code here still gives the user an
                    // alert.
                    exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                    publishProgress("2");
                }
            } catch (ServerSystemException e) {
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                publishProgress("2");
                Log.i(getClass().getSimpleName(), e.getMessage());
            } catch (NoNetworkConnException e) {
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                publishProgress("2");
                Log.i(getClass().getSimpleName(), e.getMessage());
            } catch (NotAuthorizedException e) {
                exceptionMessage = mContext.getString(R.string.notAuthorizedError);
                publishProgress("1");
                Log.i(getClass().getSimpleName(), e.getMessage());
            } catch (JSONException e) {
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                publishProgress("2");
                Log.i(getClass().getSimpleName(), e.getMessage());
            } catch (AmazonServiceException ase) {
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                Log.i(TAG, ase.getMessage(), ase);
                publishProgress("2");
            } catch (AmazonClientException ace) {
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                Log.i(TAG, ace.getMessage(), ace);
                publishProgress("2");
            } catch (IllegalStateException e) {
                // This comes from the missing S3 token. CheckConnection decides whether the user
                // sees the no-network or the system error message.
                Log.i(TAG, e.getMessage(), e);
                CheckConnection checkConnectivity = new CheckConnection();
                if (!checkConnectivity.isConnected(mContext)) {
                    exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                } else {
                    exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                }
                publishProgress("2");
            } catch (FileNotFoundException e) {
                Log.i(TAG, e.getMessage(), e);
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                publishProgress("2");
            } catch (SDCardException e) {
                Log.i(TAG, e.getMessage(), e);
                // The exception's own message is shown as the alert text.
                exceptionMessage = e.getMessage();
                publishProgress("2");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            switch (Integer.parseInt(values[0])) {
                case 0:
                    // The resized local copy is deleted once the server confirms, and the path is
                    // cleared so that the next sheet starts without a photo.
                    if (cap_img_location != null) {
                        File temp_file_to_be_deleted = new File(cap_img_location);
                        if (temp_file_to_be_deleted.exists()) {
                            temp_file_to_be_deleted.delete();
                            cap_img_location = null;
                        }
                    }
                    // The handover dialog must be hidden before the reload starts, because
                    // GetVisitorPackages.onPreExecute overwrites the shared dialog field.
                    hideDialog();
                    Toast.makeText(mContext, getString(R.string.package_handedover_msg), Toast.LENGTH_SHORT).show();
                    reloadStarted = true;
                    new GetVisitorPackages().execute();
                    break;
                case 1:
                    AcNotification notification = new AcNotification();
                    notification.showAlert(true, Html.fromHtml(exceptionMessage), VisitorPackages.this);
                    break;
                case 2:
                    AcNotification notification1 = new AcNotification();
                    notification1.showAlert(false, Html.fromHtml(exceptionMessage), VisitorPackages.this);
                    break;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Once the reload has started, the dialog field holds the reload's dialog, and that
            // task's own onPostExecute dismisses it.
            if (!reloadStarted)
                hideDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing the dialog when the activity stops keeps it from outliving the window.
        // Running tasks continue, and their later hideDialog calls do nothing if the dialog is no
        // longer showing.
        hideDialog();
    }

    public void hideDialog() {
        // Dismissing is skipped while the activity is finishing.
        if (dialog != null && dialog.isShowing() && !((Activity) mContext).isFinishing()) {
            dialog.dismiss();
        }
    }
}
