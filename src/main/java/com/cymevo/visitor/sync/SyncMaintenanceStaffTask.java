/*
 * Applies maintenance-staff changes from the server to the local staff and member tables and keeps
 * encrypted copies of staff profile images on external storage. doInBackground requests changes
 * since the stored "maintenance_staff" sync time and passes a 200 body to parseStaffData. Each
 * entry carries an action: 0 inserts or updates a staff row, 1 deletes one. On runs after the
 * first, updated rows go through updateMemberImage, which calls getImageBitmap only when the
 * encrypted file is missing, and newly seen staff also get a member row. The sync-state row is
 * written once all entries are applied.
 */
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
import com.cymevo.visitor.ACMemberDataSource;
import com.cymevo.visitor.ACStaffDataSource;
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

public class SyncMaintenanceStaffTask extends AsyncTask<Void, String, Void> {

    private static final String TAG = "SyncMaintStaffTask";
    Context context;
    /**
     * Sync-state store shared by doInBackground, which reads the last time, and parseStaffData,
     * which writes the new one.
     */
    ACSyncStateDataSource sync_dbhelper;

    public SyncMaintenanceStaffTask(Context c) {
        context = c;
        sync_dbhelper = ACSyncStateDataSource.getInstanceDataSource(this.context);
   }


    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // A null time marks the first sync for this key; it drops last_updated_on from the
            // request and selects the first-sync branch for every entry in parseStaffData.
            String sync_time = sync_dbhelper.getLatestSyncTime("maintenance_staff");

            ServerConnection sc = new ServerConnection("m_get_maintenance_staff_updates_url");
            sc.setIs_service_call(true);

            if (sync_time != null)
                sc.addParams("last_updated_on", sync_time);

            AppResponseBean resp = sc.getResponse(context);

            // Only a 200 body is parsed; a 401 is retried once on the same connection and other
            // statuses leave local data untouched.
            if (resp.getStatusCode() == 200) {
                parseStaffData(resp.getAppData(), sync_time);
            }
            else if(resp.getStatusCode() == 401) {  //need to call getResponse again
                resp = sc.getResponse(context);
                if(resp.getStatusCode() == 200) {
                    parseStaffData(resp.getAppData(), sync_time);
                }
            }

        }
        catch (NotAuthorizedException ex) {
            Log.d(TAG, ex.getMessage(), ex);
        }
        catch (ServerSystemException ex) {
            Log.d(TAG, ex.getMessage(), ex);
        }
        catch (NoNetworkConnException ex) {
            Log.d(TAG, ex.getMessage(), ex);
        }
        catch (JSONException ex) {
            Log.d(TAG, ex.getMessage(), ex);
        }
        // Every path returns null; failures are only logged.
        return null;
    }


    /**
     * A JSONException from any missing key stops the loop midway: entries already applied stay
     * written, but the sync state is not advanced, so the next run sends the same last_updated_on.
     */
    private synchronized void parseStaffData(String jsonData, String sync_time) throws JSONException {
        ACStaffDataSource db_staff = ACStaffDataSource.getInstanceDataSource(context);
        ACMemberDataSource db_member = ACMemberDataSource.getInstanceDataSource(context);

        JSONObject jObj = new JSONObject(jsonData);

        JSONArray jArray = jObj.getJSONArray("staff_dir");
        String new_sync_time = jObj.getString("sync_time");
        String curr_sync_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject staff_res = jArray.getJSONObject(i);

            // Actions other than 0 and 1 match neither block and leave the entry unapplied.
            if (staff_res.getInt("action") == 0) {
                // First sync: rows are upserted by staff_user_id with the server's image names as
                // sent; no image is downloaded and no member row is added.
                if (sync_time == null) {
                    boolean c = db_staff.staff_checkRow(staff_res.getString("staff_user_id"));
                    if (c) {
                        db_staff.staff_updateRow(
                                staff_res.getString("full_name"),
                                staff_res.getString("staff_role_name"),
                                staff_res.getString("email"),
                                staff_res.getString("mobile_phone"),
                                staff_res.getString("staff_user_id"),
                                staff_res.getString("status"),
                                staff_res.getString("prof_img"),
                                staff_res.getString("prof_img_full_path"),
                                staff_res.getString("staff_id"),
                                staff_res.getString("pin"),
                                staff_res.getString("vaccine_dose_count"));
                    } else {
                        db_staff.staff_insertRow(
                                staff_res.getString("full_name"),
                                staff_res.getString("staff_role_name"),
                                staff_res.getString("email"),
                                staff_res.getString("mobile_phone"),
                                staff_res.getString("staff_user_id"),
                                staff_res.getString("status"),
                                staff_res.getString("prof_img"),
                                staff_res.getString("prof_img_full_path"),
                                staff_res.getString("staff_id"),
                                staff_res.getString("pin"),
                                staff_res.getString("vaccine_dose_count"));

                    }
                }
                else {
                    // Later syncs: for an existing row the new image names are kept only if the
                    // encrypted file is on disk or downloads now; otherwise columns 6 and 7 of the
                    // stored staff row are written back, so a failed download keeps the previous
                    // names.
                    boolean c = db_staff.staff_checkRow(staff_res.getString("staff_user_id"));
                    if (c) {
                        Cursor member_data = db_staff.getStaff(staff_res.getString("staff_user_id"));
                        // The finally block closes the cursor even when a getString or the update
                        // throws.
                        try {

                        String prof_img_small = staff_res.getString("prof_img");
                        String prof_img_full = staff_res.getString("prof_img_full_path");

                        boolean update_res = updateMemberImage(staff_res.getString("prof_img"), staff_res.getString("prof_img_full_path"));

                        if (!update_res) {
                            prof_img_small = member_data.getString(6);
                            prof_img_full = member_data.getString(7);

                        }

                        db_staff.staff_updateRow(
                                staff_res.getString("full_name"),
                                staff_res.getString("staff_role_name"),
                                staff_res.getString("email"),
                                staff_res.getString("mobile_phone"),
                                staff_res.getString("staff_user_id"),
                                staff_res.getString("status"),
                                prof_img_small,
                                prof_img_full,
                                staff_res.getString("staff_id"),
                                staff_res.getString("pin"),
                                staff_res.getString("vaccine_dose_count"));
                        } finally {
                        member_data.close();
                        }
                    }
                    else {
                        // A staff user not yet stored gets both a staff row and a member row, and
                        // its image is not downloaded here; mob_num and the alternate numbers fall
                        // back to "" when JSON null, while the other member fields are required.
                        db_staff.staff_insertRow(
                                staff_res.getString("full_name"),
                                staff_res.getString("staff_role_name"),
                                staff_res.getString("email"),
                                staff_res.getString("mobile_phone"),
                                staff_res.getString("staff_user_id"),
                                staff_res.getString("status"),
                                staff_res.getString("prof_img"),
                                staff_res.getString("prof_img_full_path"),
                                staff_res.getString("staff_id"),
                                staff_res.getString("pin"),
                                staff_res.getString("vaccine_dose_count"));

                        //add staff details into member table
                        db_member.insertMember(staff_res.getString("staff_user_id"),
                                staff_res.getString("full_name"),
                                staff_res.getString("prof_img"),
                                staff_res.getString("prof_last_up_on"),
                                (staff_res.isNull("mob_num")) ? "" : staff_res.getString("mob_num"),
                                (staff_res.isNull("alt_cont_num")) ? "" : staff_res.getString("alt_cont_num"),
                                (staff_res.isNull("alt_cont_num_one")) ? "" : staff_res.getString("alt_cont_num_one"),
                                (staff_res.isNull("alt_cont_num_two")) ? "" : staff_res.getString("alt_cont_num_two"),
                                staff_res.getString("prof_img_full_path"),
                                staff_res.getString("pin"));
                    }
                }
            }

            // Deletes look up user_id rather than staff_user_id; an id with no local row is
            // skipped.
            if (staff_res.getInt("action") == 1) {
                String staff_user_id = staff_res.getString("user_id");

                boolean c = db_staff.staff_checkRow(staff_user_id);
                if (c)
                    db_staff.staff_deleteRow(staff_user_id);
            }
        }


        // Update versus insert follows whether a sync time existed at the start; the local time is
        // stored alongside the server's sync_time.
        if (sync_time != null)
            sync_dbhelper.updateSyncState("maintenance_staff", curr_sync_time, new_sync_time);
        else
            sync_dbhelper.insertSyncState("maintenance_staff", curr_sync_time, new_sync_time);
    }

    /**
     * Returns true when enc_<img_file> already exists in <external
     * pictures>/<directory_on_sd_card> or getImageBitmap writes it now; for img_file "p1.jpg" it
     * checks for enc_p1.jpg there. If that folder is missing and mkdirs fails it returns false
     * before any download.
     */
    private boolean updateMemberImage(String img_file, String img_file_full) {
        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.directory_on_sd_card));

        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Log.d(TAG, "failed to create directory");
                return false;
            }
        }


        // res is only set in the non-null branch, so a null img_file always returns false.
        boolean res = false;
        File file;

        if (img_file != null) {
            String path = folder.getPath() + File.separator + "enc_" + img_file;
            file = new File(path);
            // An existing file counts as current: an image changed on the server under the same
            // name is not fetched again.
            if (!file.exists()) {   //file is not found on disk
                res = getImageBitmap(img_file, img_file_full);
            } else {
                res = true;
            }
        }
        else {
            //iterate over every image
            ACStaffDataSource  db_staff = ACStaffDataSource.getInstanceDataSource(context);
            Cursor c = db_staff.getMaintStaffMembers();

            if (c != null && c.getCount() > 0) {
                while (!c.isAfterLast()) {
                    String img = c.getString(6);
                    String path = folder.getPath() + File.separator + "enc_" + img;

                    file = new File(path);
                    if (!file.exists()) {   //file is not found on disk
                    }
                    c.moveToNext();
                }
                c.close();
            }
        }

        return res;
    }


    /**
     * Downloads imgFullPath, re-encodes it as PNG, encrypts the bytes with an AES key obtained
     * from ACHelper.getCrypKey for the device's ANDROID_ID, and writes enc_<imgFile> into the
     * folder updateMemberImage checks. It relies on that folder already existing; if it is
     * missing, FileOutputStream throws FileNotFoundException, which is caught below. Each caught
     * exception is logged and leaves the result false.
     */
    private Boolean getImageBitmap(String imgFile, String imgFullPath)
    {
        boolean return_val =  false;

        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.directory_on_sd_card));

        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            folder.getPath();
            String separator = File.separator;

            URL url_img = new URL(imgFullPath);
            urlConnection = (HttpURLConnection)url_img.openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Redirects are followed; only a final 200 yields a stream, and any other code leaves
            // in null so nothing is written and false is returned.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                in = urlConnection.getInputStream();
            if (in != null) {
                //encrypt the image before saving to directory
                String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                ACHelper helper = new ACHelper();
                String key = helper.getCrypKey(android_id);

                // The key string's bytes become the AES key directly; if their count is not a
                // valid AES key length, init throws InvalidKeyException, which is caught below and
                // returns false.
                byte[] keybytes = key.getBytes();
                SecretKeySpec skeyspec = new SecretKeySpec(keybytes,"AES/CBC/PKCS5Padding");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, skeyspec);

                // decodeStream returns null for data it cannot decode as an image, which skips the
                // write and returns false; the stream is closed right after decoding.
                Bitmap bm = BitmapFactory.decodeStream(in);
                in.close();
                if (bm != null) {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    // The stored file holds a PNG re-encoding of the decoded pixels, not the
                    // server's original bytes.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, bao);

                    //save the encrypted file
                    FileOutputStream fos = new FileOutputStream(new File(folder.getPath(), "enc_" + imgFile));
                    try {
                        // The whole PNG is encrypted in one doFinal call; fos is closed even if
                        // encryption or the write throws, and return_val stays false in that case.
                        byte[] encrytedbyte = cipher.doFinal(bao.toByteArray());
                        fos.write(encrytedbyte);
                    } finally {
                        fos.close();
                    }

                    return_val = true;
                }


                // The scan broadcast is sent only after a successful write, with the file URI
                // built by ACHelper.getFileUri.
                if (return_val)
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ACHelper.getFileUri(context, new File(folder.getPath() + File.separator + "enc_" + imgFile).getAbsolutePath())));

            }
        }
        catch (FileNotFoundException ex) {
            Log.d(TAG, ex.getMessage(), ex);

        }
        catch (IOException io_ex) {
            Log.d(TAG, io_ex.getMessage(), io_ex);

        }
        catch (NoSuchAlgorithmException naex) {
            Log.d(TAG, naex.getMessage(), naex);
        }
        catch (NoSuchPaddingException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        catch (InvalidKeyException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        catch (IllegalBlockSizeException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        catch (BadPaddingException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        finally {
            // Disconnect runs on every path, including after a caught exception.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return return_val;
    }


}
