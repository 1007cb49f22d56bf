package com.cymevo.visitor.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACServiceStaffDataSource;
import com.cymevo.visitor.ACSyncStateDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask For sync of service staff
 *
 */
public class SyncServiceStaffTask extends AsyncTask<Void, String, Void> {


    // Tag for debugging
    private final static String TAG = "SyncServiceStaffTask";
    // AC Sync State Datasource object to perform the tasks
    ACSyncStateDataSource sync_dbhelper;
    // Application Context variable
    Context context;

    /**
     * Class constructor
     *
     * @param common_application_context: Application Context
     */
    public SyncServiceStaffTask(Context common_application_context) {
        // setting context
        context = common_application_context;
        // initializing the data source object
        sync_dbhelper = ACSyncStateDataSource.getInstanceDataSource(context);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            // Getting the latest sync time for building the query with parameters
            String sync_time = sync_dbhelper.getLatestSyncTime("service_staff");
            // Creating the connection object
            ServerConnection serverConnection = new ServerConnection(
                    "m_get_service_staff_url");
            // since we are calling API within a service
            serverConnection.setIs_service_call(true);
            // If sync time has a valid value then we bind the latest sync time as a parameter
            if (sync_time != null) {
                serverConnection.addParams("last_updated_on", sync_time);
            }
            // connecting server and getting the response
            AppResponseBean responses = serverConnection
                    .getResponse(context);

            // if response is ok and got the response from server
            if (responses.getStatusCode() == 200) {
                String resutl = responses.getAppData();
                parseServiceStaffData(resutl, sync_time);
                // result if api session timedout
            } else if (responses.getStatusCode() == 401) {
                AppResponseBean responses2 = serverConnection
                        .getResponse(context);
                if (responses2.getStatusCode() == 200) {
                    String resutl = responses2.getAppData();
                    parseServiceStaffData(resutl, sync_time);
                }
            }
        } catch (NotAuthorizedException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (ServerSystemException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (NoNetworkConnException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Method used for parsing the service staff data JSON
     *
     * @param serviceStaffJSONObj:   JSON passed to the function
     * @param last_sync_date: Last sync date passed to the function
     * @return void
     * @throws JSONException For parsing the data
     * @throws ParseException For parsing the data
     */
    private synchronized void parseServiceStaffData(String serviceStaffJSONObj, String last_sync_date) throws JSONException, ParseException {
        // cursor over the stored staff member being processed
        Cursor r = null;
        // creating data source object
        ACServiceStaffDataSource dbhelper = ACServiceStaffDataSource.getInstanceDataSource(context);

        // Converting String JSON to JSONObject
        JSONObject serviceStaffDataJSONObj = new JSONObject(
                serviceStaffJSONObj);

        // Creating JSONArray objects from the JSONObject
        JSONArray serviceStaffJSONArr = serviceStaffDataJSONObj
                .getJSONArray("staff_dir");

        // Getting sync time
        String sync_time = serviceStaffDataJSONObj.getString("sync_time");

        // Building date format to get last sync time formatted as web server
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // current local time as the last updated time
        String last_updated_on = sdf.format(new Date());
        // for loop for storing the data
        for (int i = 0; i < serviceStaffJSONArr.length(); i++) {
            // Get the JSONObject from JSONArray at particular position
            JSONObject obj2 = serviceStaffJSONArr.getJSONObject(i);

            // checking action item for insert
            if (obj2.getInt("action") == 0) {
                // if sync time is null which means insert
                if (last_sync_date == null) {
                    // check if staff already exist in the database
                    if (dbhelper.checkServiceStaff(obj2.getString("ss_id"))) {
                        // update data
                        dbhelper.updateServiceStaffInfo(
                                obj2.getString("ss_id"),
                                obj2.getString("ss_name"),
                                obj2.isNull("ss_alias_name") ? "" : obj2.getString("ss_alias_name"),
                                obj2.getString("last_up_on"),
                                obj2.isNull("cont_num") ? "" : obj2.getString("cont_num"),
                                obj2.getString("status"),
                                obj2.getString("staff_role_name"),
                                obj2.getString("gender"),
                                obj2.getString("prof_img_full_path"),
                                obj2.getString("prof_img"),
                                obj2.getString("ss_id_card_num"),
                                obj2.getString("pin"),
                                obj2.getString("vaccine_dose_count")
                        );
                    } else {
                        // insert data
                        dbhelper.insertStaff(
                                obj2.getString("ss_id"),
                                obj2.getString("ss_name"),
                                obj2.isNull("ss_alias_name") ? "" : obj2.getString("ss_alias_name"),
                                obj2.getString("last_up_on"),
                                obj2.isNull("cont_num") ? "" : obj2.getString("cont_num"),
                                obj2.getString("status"),
                                obj2.getString("staff_role_name"),
                                obj2.getString("gender"),
                                obj2.getString("prof_img_full_path"),
                                obj2.getString("prof_img"),
                                obj2.getString("ss_id_card_num"),
                                obj2.getString("pin"),
                                obj2.getString("vaccine_dose_count")
                        );
                    }
                } else {
                    // if sync time is not null
                    // get the staff info
                    r = dbhelper.getStaff(obj2.getString("ss_id"));
                    try {
                    // If staff member is already present in database
                    if (r != null && r.getCount() > 0) {
                        // Getting the last updated on date
                        Date dateserver = sdf.parse(r.getString(7));
                        Date lastUpdateOnDate = sdf
                                .parse(obj2.getString("last_up_on"));
                        if (lastUpdateOnDate.after(dateserver) || last_sync_date == null) {
                            boolean img_parse = true;
                            if (r.getString(9).equals(obj2.getString("prof_img")) == false) {
                                img_parse = updateMemberImage(obj2.getString("prof_img"), obj2.getString("prof_img_full_path"));
                            }
                            String staffImg, staffFullImg;
                            if (img_parse) {
                                staffFullImg = obj2.getString("prof_img_full_path");
                                staffImg = obj2.getString("prof_img");
                            } else {
                                staffFullImg = r.getString(8);
                                staffImg = r.getString(9);
                            }

                            // update data
                            dbhelper.updateServiceStaffInfo(
                                    obj2.getString("ss_id"),
                                    obj2.getString("ss_name"),
                                    obj2.isNull("ss_alias_name") ? "" : obj2.getString("ss_alias_name"),
                                    obj2.getString("last_up_on"),
                                    obj2.isNull("cont_num") ? "" : obj2.getString("cont_num"),
                                    obj2.getString("status"),
                                    obj2.getString("staff_role_name"),
                                    obj2.getString("gender"),
                                    staffFullImg,
                                    staffImg,
                                    obj2.getString("ss_id_card_num"),
                                    obj2.getString("pin"),
                                    obj2.getString("vaccine_dose_count")
                            );
                        }
                        // in case of not found insert data
                    } else {
                        // insert data
                        dbhelper.insertStaff(
                                obj2.getString("ss_id"),
                                obj2.getString("ss_name"),
                                obj2.isNull("ss_alias_name") ? "" : obj2.getString("ss_alias_name"),
                                obj2.getString("last_up_on"),
                                obj2.isNull("cont_num") ? "" : obj2.getString("cont_num"),
                                obj2.getString("status"),
                                obj2.getString("staff_role_name"),
                                obj2.getString("gender"),
                                obj2.getString("prof_img_full_path"),
                                obj2.getString("prof_img"),
                                obj2.getString("ss_id_card_num"),
                                obj2.getString("pin"),
                                obj2.getString("vaccine_dose_count")
                        );
                        updateMemberImage(obj2.getString("prof_img"), obj2.getString("prof_img_full_path"));
                    }
                    } finally {
                    // closing cursor
                    r.close();
                    }
                }
            }

            // if the action item is 1 means delete.
            if (obj2.getInt("action") == 1) {
                // store the value
                String deleteStaff = obj2.getString("ss_id");
                // get the staff member
                r = dbhelper.getStaff(obj2.getString("ss_id"));
                // if count is greater then zero
                if (r.getCount() > 0) {
                    //delete staff
                    dbhelper.staff_deleteRow(deleteStaff);
                    // delete staff as flat mapping
                    dbhelper.service_staff_RU_delete(deleteStaff);

                }
                // closing cursor
                r.close();
            }
        }

        // if last sync date is not null then update sync state
        if (last_sync_date != null) {
            // calling function for update
            sync_dbhelper.updateSyncState("service_staff", last_updated_on, sync_time);
        } else {
            // calling function for save
            sync_dbhelper.insertSyncState("service_staff", last_updated_on, sync_time);
        }
    }

    /**
     * Method used for image update
     *
     * @param img:      Image to check
     * @param full_img: Full image to check
     * @return Boolean Variable: Value that tells if success or failure
     */
    private boolean updateMemberImage(String img, String full_img) {
        // Get the app's pictures directory.
        File wallpaperDirectory = new File(
                context.getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES),
                context.getString(R.string.directory_on_sd_card));
        if (!wallpaperDirectory.exists()) {
            if (!wallpaperDirectory.mkdirs()) {
                Log.d(TAG, "failed to create directory");
                return false;
            }
        }

        // file path
        String filePath;
        // file
        File file1;
        boolean img_parse = false;
        if (img != null) {
            // filepath
            filePath = wallpaperDirectory.getPath()
                    + File.separator
                    + "enc_"
                    + img;
            // creating filepath
            file1 = new File(filePath);
            file1.exists();
            img_parse = getImageBitmap(img, full_img);
        } else {
            // get all the staff memebers
            ACServiceStaffDataSource dbhelper = ACServiceStaffDataSource.getInstanceDataSource(context);
            Cursor serviceStaffCursor = dbhelper.getServiceStaffMembers();
            if (serviceStaffCursor != null && serviceStaffCursor.getCount() > 0) {
                while (!serviceStaffCursor.isAfterLast()) {
                    String img2 = serviceStaffCursor.getString(9);

                    // initial file path
                    filePath = wallpaperDirectory.getPath() + File.separator
                            + "enc_" + img2;
                    // creating filepath
                    File file = new File(filePath);
                    file.exists();
                    // move cursor to position
                    serviceStaffCursor.moveToNext();
                }
                // close cursor
                serviceStaffCursor.close();
            }
        }
        return img_parse;
    }

    /**
     * Function for getting bitmap of image and save to file
     *
     * @param fileName: File name used for saving
     * @param imageUrl: Image URL used for loading the resource
     * @return boolean: Value that tells success or failure
     */
    private Boolean getImageBitmap(String fileName, String imageUrl) {
        // getting the directory
        File wallpaperDirectory = new File(
                context.getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES),
                context.getString(R.string.directory_on_sd_card));
        // initial value of return variable
        Boolean ret = false;
        HttpURLConnection con = null;
        try {
            String filepath = wallpaperDirectory.getPath()
                    + File.separator;
            // url
            URL url = new URL(imageUrl);

            // streams
            con = (HttpURLConnection) url.openConnection();
            con.setAllowUserInteraction(false);
            con.setInstanceFollowRedirects(true);
            con.setRequestMethod("GET");
            con.connect();

            InputStream is = null;
            // creating inputstream
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = con.getInputStream();
            }
            if (is != null) {
                String android_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);


                ACHelper helper = new ACHelper();
                String output = helper.getCrypKey(android_id);
                final byte[] keyValue = output.getBytes();
                final String algorithm = "AES/CBC/PKCS5Padding";

                final SecretKeySpec sks = new SecretKeySpec(keyValue, algorithm);

                final Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, sks);

                // bitmap
                Bitmap photo = BitmapFactory.decodeStream(is);
                is.close();
                // if photo is not null
                if (photo != null) {
                    // ByteArrayOutputStream
                    ByteArrayOutputStream bytearroutputstream = new ByteArrayOutputStream();
                    // compressing the bitmap
                    photo.compress(Bitmap.CompressFormat.PNG, 100, bytearroutputstream);
                    // output stream
                    FileOutputStream fos = new FileOutputStream(new File(wallpaperDirectory.getPath(), "enc_" + fileName));
                    try {
                        // writing to complete file
                        fos.write(cipher.doFinal(bytearroutputstream.toByteArray()));
                    } finally {
                        // closing stream
                        fos.close();
                    }
                    // setting return value
                    ret = true;
                }

                // scanning gallery
                if (ret)
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            ACHelper.getFileUri(context,
                                    new File(
                                            wallpaperDirectory.getPath() + File.separator
                                                    + "enc_" + fileName)
                                            .getAbsolutePath())));
            } // if condition closing

        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (InvalidKeyException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (BadPaddingException e) {
            Log.d(TAG, e.getMessage(), e);
        } finally {
            if (con != null)
                con.disconnect();
        }
        return ret;
    }
}
