/*
 * Caches images for service staff, maintenance staff and school buses in a folder under the app's
 * external Pictures directory, working on the IntentService worker thread. Each intent walks the
 * three data sources in turn. For each row it builds the local file name and downloads only when
 * that file is absent. Staff images are decoded, re-encoded as PNG, AES-encrypted with a key
 * derived from the device's ANDROID_ID, and written with an enc_ prefix. Bus images are written as
 * plain PNG under the last segment of their URL, and each written file is announced with a media
 * scanner broadcast.
 */
package com.cymevo.visitor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.cymevo.visitor.schoolbus.ACSchoolBusDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ImagesDownloadService extends IntentService {

    /**
     * Application context set in onCreate and used on the worker thread for resources, data
     * sources and broadcasts.
     */
    Context context;

    private static final String TAG = "ImagesDownloadService";

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public ImagesDownloadService() {
        super(TAG);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        this.context = getApplicationContext();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // 2 = service staff, 3 = maintenance staff, 4 = school buses
        updateMemberImage(null, null, 2);
        updateMemberImage(null, null, 3);
        updateMemberImage(null, null, 4);

    }

    /**
     * Returns true only when a single named image is requested. Every list-based type returns
     * false even when files were written, and any call returns false if the folder cannot be
     * created.
     */
    private boolean updateMemberImage(String member_img_name, String member_img_url, int type) {

        boolean isSDCardWritable = false;
        // The folder is the directory_on_sd_card string resource inside the app-specific Pictures
        // directory, created on first use. getImageBitmap and getSchoolbusImage build the same
        // path.
        File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.directory_on_sd_card));
        if (!mediaStorageDir.exists()) {
            if (mediaStorageDir.mkdirs() == false) {
                Log.d(TAG, "failed to create directory");

                return false;
            }
        }


        // A given name fetches just that image, when its enc_ file is missing, and ignores type.
        if (member_img_name != null) {

            String fileName = mediaStorageDir.getPath() + File.separator + "enc_" + member_img_name;
            File imageFile = new File(fileName);
            if (!imageFile.exists()) {
                getImageBitmap(member_img_name, member_img_url);
            }
            isSDCardWritable = true;
        } else if (type == 1) {

            // Type 1 reads the member list, where column 2 is the image name and column 8 its URL.
            // onHandleIntent never passes type 1.
            ACMemberDataSource memberDataSource = ACMemberDataSource.getInstanceDataSource(this.context);
            Cursor boundCursor = memberDataSource.getmembers();
            String mImage_Name;
            if (boundCursor != null && boundCursor.getCount() > 0) {
                // The loop reads a row before moving, so it needs the cursor to be on its first
                // row when returned. The getCount check keeps an empty result out of the loop.
                while (!boundCursor.isAfterLast()) {
                    mImage_Name = boundCursor.getString(2);

                    // Existence is checked against the enc_ name that getImageBitmap writes, so an
                    // already cached image is not fetched again.
                    String fileName = mediaStorageDir.getPath() + File.separator + "enc_" + mImage_Name;
                    File imageFile = new File(fileName);
                    if (!imageFile.exists()) {

                        getImageBitmap(mImage_Name, boundCursor.getString(8));
                    }
                    boundCursor.moveToNext();

                }
                boundCursor.close();
            }

        } else if (type == 2) {

            // Service staff rows give the name in column 9 and the URL in column 8.
            ACServiceStaffDataSource servStaffDataSource = ACServiceStaffDataSource.getInstanceDataSource(this.context);

            Cursor boundCursor = servStaffDataSource.getServiceStaffMembers();
            String sImage_Name;
            if (boundCursor != null && boundCursor.getCount() > 0) {
                while (!boundCursor.isAfterLast()) {
                    sImage_Name = boundCursor.getString(9);

                    String fileName = mediaStorageDir.getPath() + File.separator + "enc_" + sImage_Name;

                    File imageFile = new File(fileName);
                    if (!imageFile.exists()) {

                        getImageBitmap(sImage_Name, boundCursor.getString(8));
                    }
                    boundCursor.moveToNext();
                }
            }
            if (boundCursor != null) {
                boundCursor.close();
            }
        } else if (type == 3) {
            // Maintenance staff rows give the name in column 6 and the URL in column 7.
            ACStaffDataSource staffDataSource = ACStaffDataSource.getInstanceDataSource(this.context);

            Cursor boundCursor = staffDataSource.getMaintStaffMembers();
            String mstaff_Name;
            if (boundCursor != null && boundCursor.getCount() > 0) {
                while (!boundCursor.isAfterLast()) {
                    mstaff_Name = boundCursor.getString(6);

                    String fileName = mediaStorageDir.getPath() + File.separator + "enc_" + mstaff_Name;
                    File imageFile = new File(fileName);
                    if (!imageFile.exists()) {

                        getImageBitmap(mstaff_Name, boundCursor.getString(7));
                    }
                    boundCursor.moveToNext();
                }
            }
            if (boundCursor != null) {
                boundCursor.close();
            }
        } else if (type == 4) {
            // Bus rows pass only the URL from column 5. getSchoolbusImage derives the file name
            // and does its own existence check.
            ACSchoolBusDataSource busDataSource = ACSchoolBusDataSource.getInstanceDataSource(this.context);
            Cursor boundCursor = busDataSource.getSchoolBuses();
            if (boundCursor != null && boundCursor.getCount() > 0) {
                while (!boundCursor.isAfterLast()) {
                    getSchoolbusImage(null, boundCursor.getString(5));
                    boundCursor.moveToNext();
                }
            }
            if (boundCursor != null) {
                boundCursor.close();
            }
        }

        return isSDCardWritable;

    }

    /**
     * Downloads one image, encrypts it and writes it as enc_ plus img_name. Returns true only when
     * the file was written; each caught exception is logged and gives false.
     */
    private Boolean getImageBitmap(String img_name, String img_url) {
        Boolean isSDPresent = false;
        File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.directory_on_sd_card));
        HttpURLConnection httpConn = null;
        InputStream in = null;
        try {
            URL url = new URL(img_url);
            URLConnection conn = url.openConnection();

            httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            //Allow HTTP Redirects
            httpConn.setInstanceFollowRedirects(true);
            //Use method GET
            httpConn.setRequestMethod("GET");
            //Connect
            httpConn.connect();
            //Get a response
            int response = httpConn.getResponseCode();
            //Did we receive one?
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
            // in is set only on HTTP 200, so any other status skips decoding and writing and
            // returns false.
            if (in != null) {


                // The key is derived from ANDROID_ID, so files written here can be read back only
                // with that same derived key.
                String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String crypt_key = new ACHelper().getCrypKey(android_id);

                // The key bytes come straight from the derived string. Its byte length must be an
                // AES key size (16, 24 or 32), or init throws InvalidKeyException and the image is
                // skipped.
                byte[] pwdBytes = crypt_key.getBytes();
                SecretKeySpec keySpec = new SecretKeySpec(pwdBytes, "AES/CBC/PKCS5Padding");
                Cipher cipher = Cipher.getInstance("AES");

                ByteArrayOutputStream baos;
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);


                // Decoding and re-encoding means the stored bytes are a PNG of the image, whatever
                // format the server sent. The quality value 100 has no effect on PNG output.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {


                    baos = new ByteArrayOutputStream();
                    //Write file
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    FileOutputStream file_output = new FileOutputStream(new File(mediaStorageDir.getPath(), "enc_" + img_name));

                    //Cipher is locked and ready to go
                    try {
                        // doFinal encrypts the whole PNG in one call. The finally block closes the
                        // file even if encryption or writing throws.
                        byte[] enc = cipher.doFinal(baos.toByteArray());
                        file_output.write(enc);
                    } finally {
                        file_output.close();
                    }
                    isSDPresent = true;
                }

                // The scan broadcast goes out only after a successful write, with a URI built by
                // ACHelper.getFileUri.
                if (isSDPresent)
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ACHelper
                            .getFileUri(context, new File(mediaStorageDir.getPath() + File.separator
                                    + "enc_" + img_name).getAbsolutePath())));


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
            // Runs on every exit path, after success or any caught exception, with whatever stream
            // and connection were opened.
            ACHelper.closeQuietly(in, httpConn);
        }
        return isSDPresent;
    }

    /**
     * Downloads a bus image and writes the PNG without encryption or the enc_ prefix. Returns true
     * when the file already exists or was written.
     */
    private Boolean getSchoolbusImage(String bus_img_name, String img_url) {
        Boolean isSDPresent = false;
        File mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.directory_on_sd_card));
        boolean exists;
        // With no name given, the name is the last path segment of the URL. For a/b/bus7.png the
        // split gives a, b and bus7.png, so bus7.png is used. Limit 0 drops trailing empty parts,
        // so a/b/ gives b.
        if (bus_img_name == null && img_url != null) {
            String[] segments = null;
            if (img_url.contains("/")) {
                segments = img_url.split("/", 0);
            }
            if (segments != null && segments.length != 0) {
                bus_img_name = segments[segments.length - 1];
                //Check is already image exists
                String fileName = mediaStorageDir.getPath() + File.separator + bus_img_name;
                File imageFile = new File(fileName);
                exists = imageFile.exists();
                // An existing file ends the call with true before any connection is opened.
                if (exists) {
                    return true;
                }

            }
        }


        HttpURLConnection httpConn = null;
        InputStream in = null;
        try {
            // A null URL makes the URL constructor throw MalformedURLException, an IOException,
            // which is logged and gives false.
            URL url = new URL(img_url);
            URLConnection conn = url.openConnection();

            httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            //Allow HTTP Redirects
            httpConn.setInstanceFollowRedirects(true);
            //Use method GET
            httpConn.setRequestMethod("GET");
            //Connect
            httpConn.connect();
            //Get a response
            int response = httpConn.getResponseCode();
            //Did we receive one?
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
            if (in != null) {

                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {


                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    //Write file
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    FileOutputStream file_output = new FileOutputStream(new File(mediaStorageDir.getPath(), bus_img_name));

                    try {
                        // Writes the plain PNG bytes with no cipher, unlike getImageBitmap.
                        file_output.write(baos.toByteArray());
                    } finally {
                        file_output.close();
                    }
                    isSDPresent = true;
                }
                if (isSDPresent)
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ACHelper.getFileUri(context,
                            new File(mediaStorageDir.getPath() + File.separator + bus_img_name).getAbsolutePath())));


            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        } finally {
            ACHelper.closeQuietly(in, httpConn);
        }
        return isSDPresent;
    }
}
