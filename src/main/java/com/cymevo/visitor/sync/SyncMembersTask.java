/*
 * Pulls member directory updates from the server, merges them into the local member store, and
 * then records a sync state under the key "member". doInBackground reads the last member sync time
 * and sends it when it exists. A 200 response body goes to parseMemberData, which inserts or
 * updates one row per member and writes the sync state only after every entry succeeds. Two
 * private helpers work in an app-specific pictures folder: one checks "enc_"-prefixed per-user
 * file paths, and the other downloads a picture, AES-encrypts it and saves it there.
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

public class SyncMembersTask extends AsyncTask<Void, String, String> {

    private static final String TAG = "SyncMembersTask";
    Context context;

    /**
     * Sync-state store, fetched once in the constructor. It is read for the last member sync time
     * before the request and written after a parse that completes.
     */
    ACSyncStateDataSource sync_dbhelper;

    /**
     * Keeps the context for data-source, resource and directory lookups, and obtains the
     * sync-state store before the task starts on its worker thread.
     */
    public SyncMembersTask(Context c) {
        super();
        context = c;
        sync_dbhelper = ACSyncStateDataSource
                .getInstanceDataSource(context);
    }

    @Override
    protected String doInBackground(Void... params) {

        try {
            String last_updated_on = null;
            // Null means no earlier member sync. That selects the full-sync rules in
            // parseMemberData and makes it insert rather than update the sync state.
            last_updated_on = sync_dbhelper.getLatestSyncTime("member");

            ServerConnection con = new ServerConnection("m_get_users_updates_url");
            con.setIs_service_call(true);

            // On a first sync the request carries no last_updated_on parameter at all, rather than
            // an empty value.
            if(last_updated_on!=null){
                con.addParams("last_updated_on",last_updated_on);
            }

            AppResponseBean bean = con.getResponse(context);

            if (bean.getStatusCode() == 200) {
                this.parseMemberData(bean.getAppData(),last_updated_on);
            } else if (bean.getStatusCode() == 401) {
                bean = con.getResponse(context);
                if (bean.getStatusCode() == 200) {
                    this.parseMemberData(bean.getAppData(),last_updated_on);
                }
            }
            // Reached after any completed response, including statuses that parse nothing, so
            // "test" does not tell whether data was stored.
            return "test";
        } catch (NotAuthorizedException e) {
            // Checked failures are only logged, and the task then returns null. A failure partway
            // through parsing leaves earlier member rows written but the sync state unchanged, so
            // the next run sends the same last_updated_on again.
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
     * Expects a JSON object with a mem_dir array and a sync_time string; if either is missing,
     * JSONException is thrown before any row is written. synchronized locks this task instance
     * only, so it orders calls within one task but not across separate tasks.
     */
    private synchronized void parseMemberData(String member_data,String last_updated_on) throws JSONException, ParseException {

        ACMemberDataSource dbhelper = ACMemberDataSource
                .getInstanceDataSource(context);

        JSONObject jobj = new JSONObject(member_data);

        JSONArray jarr = jobj.getJSONArray("mem_dir");

        String sync_time = jobj.getString("sync_time");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);

        // inserted_on is the device's current time in the same pattern, stored beside the server's
        // sync_time.
        Date date = new Date();
        String inserted_on = sdf.format(date);
        Cursor mobj = null;

        for (int i = 0; i < jarr.length(); i++) {

            JSONObject obj = jarr.getJSONObject(i);
            // Looks up the stored row for this user id. The finally block closes the cursor on
            // every iteration, including when a field lookup throws.
            mobj = dbhelper.getmember(obj.getString("user_id"));
            try {

            // The first branch covers a full sync with no stored row. The second covers the
            // remaining missing-row cases, including a null cursor and new members seen in an
            // incremental sync. Both store JSON-null phone fields as empty strings, and every
            // other field is required.
            if(last_updated_on==null && mobj!=null && mobj.getCount()==0){

                dbhelper.insertMember(obj.getString("user_id"),
                        obj.getString("full_name"),
                        obj.getString("prof_img"),
                        obj.getString("last_up_on"),
                        obj.isNull("mob_num")?"":obj.getString("mob_num"),
                        obj.isNull("alt_cont_num")?"":obj.getString("alt_cont_num"),
                        obj.isNull("alt_cont_num_one")?"":obj.getString("alt_cont_num_one"),
                        obj.isNull("alt_cont_num_two")?"":obj.getString("alt_cont_num_two"),
                        obj.getString("prof_img_full_path"),
                        obj.getString("pin_number")
                );

            } else if(mobj==null || mobj.getCount()==0) {

                dbhelper.insertMember(obj.getString("user_id"),
                        obj.getString("full_name"),
                        obj.getString("prof_img"),
                        obj.getString("last_up_on"),
                        obj.isNull("mob_num")?"":obj.getString("mob_num"),
                        obj.isNull("alt_cont_num")?"":obj.getString("alt_cont_num"),
                        obj.isNull("alt_cont_num_one")?"":obj.getString("alt_cont_num_one"),
                        obj.isNull("alt_cont_num_two")?"":obj.getString("alt_cont_num_two"),
                        obj.getString("prof_img_full_path"),
                        obj.getString("pin_number")
                );

            }
            else {
                // For an existing row, column 3 is taken as its last-updated time and must match
                // yyyy-MM-dd HH:mm:ss, as must the server's last_up_on. Otherwise a ParseException
                // aborts the rest of the batch.
                Date d = sdf.parse(mobj.getString(3));
                Date d2 = sdf.parse(obj.getString("last_up_on"));

                // The row is overwritten when the server copy is strictly newer, or on any full
                // sync regardless of times. On an incremental sync, an equal or older server time
                // leaves the row untouched.
                if(d2.after(d) || last_updated_on==null)

                    dbhelper.updateMemberInfo(obj.getString("user_id"),
                            obj.getString("full_name"),
                            obj.getString("prof_img"),
                            obj.getString("last_up_on"),
                            obj.isNull("mob_num")?"":obj.getString("mob_num"),
                            obj.isNull("alt_cont_num")?"":obj.getString("alt_cont_num"),
                            obj.isNull("alt_cont_num_one")?"":obj.getString("alt_cont_num_one"),
                            obj.isNull("alt_cont_num_two")?"":obj.getString("alt_cont_num_two"),
                            obj.getString("prof_img_full_path"),
                            obj.getString("pin_number")
                    );
            }

            } finally {
                if (mobj != null)
                    mobj.close();
            }
        }

        // Reached only after every entry succeeded. The first successful sync inserts the "member"
        // state, and later ones update it, keyed on whether a previous sync time existed.
        if(last_updated_on!=null)
            sync_dbhelper.updateSyncState("member", inserted_on, sync_time);
        else
            sync_dbhelper.insertSyncState("member", inserted_on, sync_time);

    }

    /**
     * First ensures the pictures subfolder exists and returns false if it cannot be created. With
     * a user id it builds that user's "enc_" path and returns true. With a null user id it walks
     * the member cursor, reading column 2 as each user id, and returns false.
     */
    private boolean updateMemberImage(String user_id, String img_path) {

        // The folder sits under the app's external Pictures directory and is named by a string
        // resource; getImageBitmap writes to the same place.
        File directory = new File(
                context.getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES),
                context.getString(R.string.directory_on_sd_card));


        if (!directory.exists()) {

            boolean res = directory.mkdirs();

            if (!res) {
                Log.d(TAG, "failed to create directory");
                return false;
            }
        }

        if (user_id != null) {


            String path = (directory.getPath() + File.separator + "enc_" + user_id);
            File f = new File(path);
            f.exists();

            return true;

        } else {

            ACMemberDataSource dbhelper = ACMemberDataSource
                    .getInstanceDataSource(context);

            Cursor mobj = dbhelper.getmembers();

            if (mobj != null && mobj.getCount() > 0) {

                while (!mobj.isAfterLast()) {

                    String usid = mobj.getString(2);
                    String path = (directory.getPath() + File.separator + "enc_" + usid);
                    File f = new File(path);
                    f.exists();

                    mobj.moveToNext();
                }


            }

            // The cursor is closed whether or not it had rows.
            if (mobj != null)
                mobj.close();

            return false;
        }
    }

    /*
     * Downloads the image at img_path, encrypts it and writes it into the
     * pictures directory as "enc_" + user_id.
     */
    private Boolean getImageBitmap(String user_id, String img_path) {

        File directory = new File(
                context.getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES),
                context.getString(R.string.directory_on_sd_card));

        Boolean res = false;
        // Both are closed in the finally block through ACHelper.closeQuietly, which also covers
        // every logged exception.
        HttpURLConnection httpsConnection = null;
        InputStream is = null;

        try {

            URL url = new URL(img_path);
            httpsConnection = (HttpURLConnection) url
                    .openConnection();

            // Redirects are followed and no user interaction is allowed.
            httpsConnection.setAllowUserInteraction(false);
            httpsConnection.setInstanceFollowRedirects(true);
            httpsConnection.setRequestMethod("GET");

            httpsConnection.connect();
            is = null;

            // Any status other than 200 leaves the stream null, so nothing is decoded or written
            // and false is returned.
            if (httpsConnection.getResponseCode() == 200) {
                is = httpsConnection.getInputStream();
            }

            if (is != null) {


                // The key comes from ACHelper.getCrypKey applied to this device's ANDROID_ID. Its
                // string bytes, in the platform default charset, become the AES key. A byte length
                // other than 16, 24 or 32 makes init throw InvalidKeyException, which is logged
                // and yields false.
                String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                ACHelper achelper = new ACHelper();

                String aes_key = achelper.getCrypKey(device_id);
                byte[] encKey = aes_key.getBytes();
                SecretKeySpec secKey = new SecretKeySpec(encKey,
                        "AES/CBC/PKCS5Padding");

                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, secKey);

                // A body that cannot be decoded gives a null bitmap, so no file is created and
                // false is returned.
                Bitmap bmp = BitmapFactory.decodeStream(is);

                if (bmp != null) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    // PNG is lossless, so the quality argument has no effect. The whole image is
                    // buffered in memory before it is encrypted.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                    FileOutputStream output = new FileOutputStream(new File(
                            directory.getPath(), "enc_" + user_id));
                    try {
                        byte[] byteArray = outputStream.toByteArray();

                        // The full buffer is encrypted in one doFinal call, and the ciphertext
                        // alone becomes the file contents.
                        byte[] encByte = cipher.doFinal(byteArray);

                        output.write(encByte);
                    } finally {
                        output.close();
                    }

                    res = true;
                }

                // Sent only when the file was written.
                if (res)
                    context.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ACHelper
                            .getFileUri(context, new File(directory
                                    .getPath()
                                    + File.separator
                                    + "enc_"
                                    + user_id).getAbsolutePath())));
            }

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
            ACHelper.closeQuietly(is, httpsConnection);
        }

        // Boxed result that is true only once the encrypted file was written; any logged exception
        // leaves it false.
        return res;
    }

}
