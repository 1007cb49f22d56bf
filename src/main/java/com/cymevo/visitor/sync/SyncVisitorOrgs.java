/*
 * Fetches the visitor organisation list from the server on a background thread, replaces the local
 * visitor org table with it, and downloads each org's logo into the app's pictures directory.
 * doInBackground makes one request, repeats it once on a 401, and passes a 200 body to
 * parseVisOrgData. parseVisOrgData reads every entry's fields before clearing the table, then
 * inserts each org and calls getImageBitmap for logos not already on disk. Logos are stored as
 * unencrypted PNG files named after the last segment of the logo URL.
 */
package com.cymevo.visitor.sync;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.models.VisitorOrg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncVisitorOrgs extends AsyncTask<Void, String, String> {
    private final static String TAG = "SyncVisitorOrgs";
    /**
     * Application context used for the server call, the data source and the external pictures
     * directory.
     */
    Context context;

    public SyncVisitorOrgs(Context common_application_context) {
        context = common_application_context;
    }

    /**
     * Returns "test" whenever no listed exception is thrown, even if neither response was 200 and
     * nothing was parsed; returns null after a caught exception.
     */
    @Override
    protected String doInBackground(Void... arg0) {
        try {

            // creating connection object
            ServerConnection serverConnection = new ServerConnection(
                    "m_get_visitor_orgs");
            // since we are calling API within a service
            serverConnection.setIs_service_call(true);

            // connecting server
            AppResponseBean responses = serverConnection
                    .getResponse(context);

            if (responses.getStatusCode() == 200) {
                String result = responses.getAppData();
                parseVisOrgData(result);
            } else if (responses.getStatusCode() == 401) {
                // The retry reuses the same ServerConnection; if the second response is also not
                // 200, the sync ends without touching the table.
                AppResponseBean responses2 = serverConnection
                        .getResponse(context);
                if (responses2.getStatusCode() == 200) {
                    String result = responses2.getAppData();
                    parseVisOrgData(result);
                }
            }
            return "test";
        } catch (NotAuthorizedException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (ServerSystemException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (NoNetworkConnException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return null;
    }

    private synchronized void parseVisOrgData(String vo_json_data) throws JSONException //json string to be passed to the function
    {
        ACVisitorDataSource dbhelper = ACVisitorDataSource.getInstanceDataSource(context); //creating instance of db helper object

        JSONObject visorgobj = new JSONObject(vo_json_data); //initialising json object

        JSONArray resarr = visorgobj.getJSONArray("visitor_orgs"); //json array for visitor orgs

        for (int i = 0; i < resarr.length(); i++) //every entry must be complete before the table is cleared
        {
            JSONObject entry = resarr.getJSONObject(i);
            // The values are discarded: getString throws JSONException on a missing key, which
            // aborts the sync before clearVisitorsOrg runs, so the old rows stay intact.
            entry.getString("org_id");
            entry.getString("org_name");
            entry.getString("org_purpose");
            entry.getString("org_logo");
        }

        // From here on the table holds only the rows inserted by the loop below; an exception
        // during that loop leaves it partly filled.
        dbhelper.clearVisitorsOrg(); //deleting rows from the db

        File wallpaperDirectory = new File(
                context.getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES),
                context.getString(R.string.directory_on_sd_card));

        // A failed mkdirs is only logged; the later file write then fails inside getImageBitmap
        // and is caught there, so orgs are still inserted without logos.
        if (!wallpaperDirectory.exists()) {
            if (!wallpaperDirectory.mkdirs()) {
                Log.d(TAG, "failed to create directory");
            }
        }

        for (int i = 0; i < resarr.length(); i++) //for loop for rows fetched from the json
        {
            visorgobj = resarr.getJSONObject(i); //current visitor org entry
            VisitorOrg vo = new VisitorOrg(); //creating visitor org obj

            vo.setOrg_id(visorgobj.getString("org_id"));
            vo.setOrg_name(visorgobj.getString("org_name"));
            vo.setPurpose_of_visit(visorgobj.getString("org_purpose"));
            vo.setOrg_logo(visorgobj.getString("org_logo"));

            dbhelper.insertVisitorOrg(vo);
            String[] array = null;
            // A logo value with no '/' gives no file name, so no download is attempted for it.
            if (visorgobj.getString("org_logo").contains("/")) {
                array = vo.getOrg_logo().split("/", 0);
            }
            // split with limit 0 drops trailing empty strings, so "x/y/a.png" gives "a.png",
            // "x/y/" gives "y", and "/" gives an empty array, which this check skips to avoid
            // indexing at -1.
            if (array != null && array.length != 0) {
                // last path segment of the logo URL is used as the local file name
                String outputKeyStr = array[array.length - 1];
                String filePath = new File(
                        context.getExternalFilesDir(
                                Environment.DIRECTORY_PICTURES),
                        context.getString(R.string.directory_on_sd_card)).getPath()
                        + File.separator + outputKeyStr;
                File file1 = new File(filePath);
                // A logo whose file already exists is never downloaded again, even if the image
                // behind the same URL has changed.
                if (!file1.exists()) {
                    getImageBitmap(outputKeyStr, visorgobj.getString("org_logo"));
                }
            }
        }
    }

    /**
     * Downloads the image with a GET, decodes it to a Bitmap, re-encodes it as PNG and writes it
     * under fileName, then asks the media scanner to index it. Returns true only when the file was
     * written; IO failures are logged and yield false. The caller ignores the result.
     */
    private Boolean getImageBitmap(String fileName, String imageUrl) {
        File wallpaperDirectory = new File(
                context.getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES),
                context.getString(R.string.directory_on_sd_card));
        Boolean ret = false;
        HttpURLConnection con = null;
        try {

            String filepath = wallpaperDirectory.getPath()
                    + File.separator;
            URL url = new URL(imageUrl); //url
            // opening the connection
            con = (HttpURLConnection) url.openConnection();
            con.setAllowUserInteraction(false);
            con.setInstanceFollowRedirects(true);
            con.setRequestMethod("GET");
            con.connect();

            InputStream is = null;

            // Any status other than 200 leaves is null, so nothing is written and false is
            // returned.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = con.getInputStream();
            }
            if (is != null) {
                // decodeStream returns null for data it cannot decode as an image, in which case
                // no file is created.
                Bitmap photo = BitmapFactory.decodeStream(is);
                is.close();
                if (photo != null) {
                    // ByteArrayOutputStream output stream
                    ByteArrayOutputStream bytearroutputstream = new ByteArrayOutputStream();
                    // compress image
                    photo.compress(Bitmap.CompressFormat.PNG, 100,
                            bytearroutputstream);
                    FileOutputStream fos = new FileOutputStream(new File(
                            wallpaperDirectory.getPath(), fileName));
                    // The finally block closes the file even when the write fails; the IOException
                    // then reaches the catch below.
                    try {
                        fos.write(bytearroutputstream.toByteArray());
                    } finally {
                        fos.close();
                    }
                    // successful
                    ret = true;
                    // post recieving the image
                    context.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            ACHelper.getFileUri(
                                    context,
                                    new File(wallpaperDirectory.getPath()
                                            + File.separator + fileName)
                                            .getAbsolutePath())));
                }
            } // if condition closing

        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        } finally {
            // Runs on every exit path, including unchecked exceptions that are not caught here, so
            // the connection is always released.
            if (con != null) {
                con.disconnect();
            }
        }

        return ret;
    }
}
