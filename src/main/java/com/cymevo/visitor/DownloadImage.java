/*
 * Fetches a bitmap from a URL by HTTP GET with a Basic Authorization header, and falls back to the
 * stub_image drawable when nothing decodes. Download starts a DownloadTask and blocks on its
 * result with get, so the caller waits for the background thread. The task stores its connection
 * and input stream in the outer object's fields. Download can then close that stream after the
 * task has finished.
 */
package com.cymevo.visitor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;

public class DownloadImage {
    URLConnection conn;
    HttpURLConnection httpConn;
    InputStream in = null;
    Bitmap bitmap = null;

    public Bitmap Download(String imageUrl) {
        try {

            try {
                // get waits for doInBackground to return. An interrupt or a failure inside the
                // task is only printed and leaves bitmap as it was.
                bitmap = new DownloadTask().execute(imageUrl).get();
            } catch (InterruptedException e) {

                e.printStackTrace();
            } catch (ExecutionException e) {

                e.printStackTrace();
            }

            if (in != null) {
                in.close();
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
        if (bitmap != null)
            return bitmap;
        else
            return BitmapFactory.decodeResource(ACVisitorAndroidApplication.getContext().getResources(),R.drawable.stub_image);
    }

    public class DownloadTask extends AsyncTask<String, String, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                conn = url.openConnection();
                // Non-HTTP schemes are rejected before the cast. The exception is only printed, so
                // the task goes on to decode a null stream.
                if (!(conn instanceof HttpURLConnection))
                    throw new IOException("Not an HTTP connection");
                try {
                    httpConn = (HttpURLConnection) conn;
                    httpConn.setAllowUserInteraction(false);
                    //Allow HTTP Redirects
                    httpConn.setInstanceFollowRedirects(true);
                    //Use method GET
                    httpConn.setRequestMethod("GET");

                    // The header value is the Base64 of a fixed user:password pair. NO_WRAP keeps
                    // a line break out of the header.
                    String encode = Base64.encodeToString(("<username>" + ":" + "<password>").getBytes(),
                            Base64.NO_WRAP);

                    httpConn.setRequestProperty("Authorization", "Basic " + encode);
                    //Connect
                    httpConn.connect();
                    //Get a response
                    int response = httpConn.getResponseCode();
                    // Any status other than 200 leaves in null. Decoding then gives no bitmap, and
                    // Download returns the stub image.
                    if (response == HttpURLConnection.HTTP_OK) {
                        in = httpConn.getInputStream();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new IOException("Error connecting");
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (httpConn != null)
                httpConn.disconnect();
            return bitmap;
        }
    }
}
