/*
 * Sends form-encoded or multipart POST requests to server endpoints and turns the JSON reply
 * envelope into response beans. Each endpoint address is a string resource followed by a
 * resource-bundle value. Callers construct an instance with an endpoint key, fill params (and
 * files for an upload), then call getResponse or doUpload. Each request path first checks
 * connectivity and an app-enabled flag; a fixed set of endpoints skips the flag check. After the
 * reply is read, the system status code in the envelope drives what follows: 501 opens an exit
 * screen, the first 401 triggers re-login and returns a 401 bean, and 403 and 500 become
 * exceptions. The params map, the attachment map and the retry counter belong to the instance,
 * while the cookie manager installed by the static block is shared by the whole process.
 */
package com.cymevo.visitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.cymevo.visitor.auth.ACVisitorLogin;
import com.cymevo.visitor.auth.InvalidLoginCredentials;
import com.cymevo.visitor.core.ClientNotSupported;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class to handle server connection, retransmission and related checking.
 */

public class ServerConnection {

    private static final String TAG = "ServerConnection";
    AlertDialog Dialog;
    /**
     * Full request URL, built from the base URL and the bundle value and optionally extended by
     * setAdditionalURLString. It is compared by exact string equality against unrestricted_urls,
     * so an extended URL no longer matches any entry there.
     */
    public String urlString;

    /**
     * Request fields keyed by name. HashMap iteration order decides the order of fields in the
     * body, and each value is sent as its toString form.
     */
    private HashMap<String, Object> params;
    CheckConnection connectivityCheck;
    /**
     * Full URLs that may be called even when the app-enabled flag is not 1. The list is filled
     * once in the constructor and never changes afterwards.
     */
    ArrayList<String> unrestricted_urls;

    ACHelper helper;
    /**
     * Only incremented, and never reset in this class, so each instance attempts re-authentication
     * for at most one 401 reply.
     */
    private int retryCounter = 0;//retryCounter is used to check number of authentication attempted
    /**
     * Maps a form field name to a local file path. Only doUpload reads it.
     */
    private HashMap<String, String> attachedFile;
    /**
     * Selects the 401 handling: true calls ACVisitorLogin.refreshLogin directly, while false goes
     * through ServiceVerifyPin, which first tries to open the login screen.
     */
    public boolean is_service_call = false;

    static {
        // Runs once when the class loads and installs a CookieManager as the JVM-wide default.
        // Cookies the server sets are then replayed by every HttpURLConnection in the process,
        // across all instances of this class.
        CookieHandler.setDefault(new CookieManager());
    }

    /**
     * ResourceBundle.getString throws MissingResourceException for an unknown key, so construction
     * fails outright for a key that is not in the bundle.
     */
    public ServerConnection(String url) {
        // The argument is a key in the "com.cymevo.visitor.url" bundle, not a URL. The full
        // address is the base_url string resource followed by that bundle value.
        this.urlString = getBaseurl() + getUrl(url);
        params = new HashMap<>();
        connectivityCheck = new CheckConnection();
        helper = new ACHelper();
        attachedFile = new HashMap<>();
        unrestricted_urls = new ArrayList<>();
        // These four entries are matched by exact string equality in the enablement checks, so
        // they must be built the same way as urlString.
        unrestricted_urls.add(getBaseurl() + getUrl("login_url"));
        unrestricted_urls.add(getBaseurl() + getUrl("logout_url"));
        unrestricted_urls.add(getBaseurl() + getUrl("m_get_user_details_url"));
        unrestricted_urls.add(getBaseurl() + getUrl("m_get_water_monitor_meta_data_url"));

    }

    /**
     * Appends the given text verbatim, with no separator and no encoding. For example, adding
     * "?id=5" to ".../x" gives ".../x?id=5".
     */
    public void setAdditionalURLString(String urlString) {
        this.urlString += urlString;
    }

    /**
     * Clears params first, so any earlier addParams values are lost. Each value is converted with
     * toString, which means a null key or value in inputParams throws NullPointerException.
     */
    public void setParams(HashMap<String, Object> inputParams) {
        params.clear();
        for (HashMap.Entry pi : inputParams.entrySet()) {
            String name = pi.getKey().toString();
            String value = pi.getValue().toString();
            addParams(name, value);
        }
    }


    public void clearParams() {
        this.params.clear();
    }

    public void clearUploadFile() {
        this.attachedFile.clear();
    }

    /**
     * A duplicate key overwrites the earlier value, since params is a HashMap.
     */
    public void addParams(String key, Object value) {
        this.params.put(key, value);
    }

    public void setIs_service_call(boolean value) {
        this.is_service_call = value;
    }

    public boolean is_service_call() {
        return this.is_service_call;
    }

    /**
     * The value is a file path that doUpload opens later. A duplicate key replaces the earlier
     * path.
     */
    public void addUploadFile(String key, String value) {
        this.attachedFile.put(key, value);
    }

    //----------------------------------------------------------------------------------------------------------------

    public AppResponseBean getResponse(Context context) throws ServerSystemException, NoNetworkConnException, NotAuthorizedException {
        // Chooses the transport by API level. Below Lollipop (21) the request uses
        // HttpsURLConnection with a trust store holding a single CA certificate from the app's
        // assets. From 21 on it uses HttpURLConnection with the platform's default trust.
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion < Build.VERSION_CODES.LOLLIPOP) {
            return makeApiCallBlowLollipop(context);
        } else {
            return makeApiCall(context);
        }

    }

    //Above api level 20
    private AppResponseBean makeApiCall(Context context) throws ServerSystemException, NoNetworkConnException, NotAuthorizedException {
        StringBuffer xmlFileContent = new StringBuffer();
        HttpURLConnection connection = null;
        // Stays null when params is empty. In that case no body is written and the request keeps
        // the default GET method.
        String postMessage = null;

        //Checking for network connectivity
        if (!connectivityCheck.isConnected(context)) {
            throw new NoNetworkConnException(ACVisitorAndroidApplication.getContext().getString(R.string.noNetworkConnection));
        }

        //Checks if app is enabled
        boolean app_enabled = Integer.parseInt(helper.isAppEnabled(ACVisitorAndroidApplication.getContext())) == 1;
        // isAppEnabled returns a string that is parsed as an int. Any value other than 1 blocks
        // every URL not listed in unrestricted_urls, and a non-numeric value throws
        // NumberFormatException.
        if (!app_enabled && !unrestricted_urls.contains(this.urlString)) {
            throw new NotAuthorizedException(ACVisitorAndroidApplication.getContext().getString(R.string.app_not_enable_msg), null, 2456);
        }

        /**
         * Retrieve all the parameters (IE tags) of the outbound transaction and
         * convert them to URL encoded string.
         */
        try {
            // Only values are URL-encoded; keys are appended as they are. Example: {a: "x y", b:
            // 1} gives "a=x+y&b=1&", and the trailing "&" is then cut. The pair order follows
            // HashMap iteration.
            if (!params.isEmpty()) {
                for (HashMap.Entry pi : params.entrySet()) {
                    xmlFileContent.append(pi.getKey().toString());
                    xmlFileContent.append("=");
                    xmlFileContent.append(URLEncoder.encode(pi.getValue().toString(), "UTF-8"));
                    xmlFileContent.append("&");
                }
                String lastParameter = xmlFileContent.toString();
                //Remove the last appended "&"
                postMessage = lastParameter.substring(0, lastParameter.length() - 1);
            }
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, uee.getMessage(), uee);
            throw new ServerSystemException("Unable to encode the input parameters", uee);
        }

        /**
         * Opens the Server connection and posts the transaction
         */
        try {
            OutputStreamWriter out;
            URL url = new URL(this.urlString); //creates a url object
            Log.i(TAG, "URL:" + url);
            // openConnection does not connect yet. The socket opens when the output stream or the
            // response code is first requested, so every setting below must come before that.
            connection = (HttpURLConnection) url.openConnection();  //open a connection to the site
            // Stays 0 if the package lookup fails, so the header then reads "visitor_0".
            Integer versionCode = 0;
            try {
                versionCode = context.getApplicationContext().getPackageManager().
                        getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }

            // For example, versionCode 42 produces the header value "visitor_42".
            connection.setRequestProperty("X-ACCLIENT", "visitor" + "_" + versionCode.toString());
            Log.i(TAG, "Server connection opened");
            /**
             * Write URL encoded string to the output stream.
             */
            if (postMessage != null) {
                // Chunked mode with 0 lets the platform pick the chunk size instead of buffering
                // the whole body. These settings must precede getOutputStream, because it opens
                // the connection.
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(0);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //send the POST message
                out = new OutputStreamWriter(connection.getOutputStream());
                out.write(postMessage);
                // Closing the writer flushes the encoded body before the response is requested.
                out.close();
            }

            //Checking for response
            //200: success
            //<200: informational
            // >200: error
            //500: server error
            int responseCode = connection.getResponseCode();
            Log.i(TAG, "responseCode       " + responseCode);


            // Any HTTP status other than 200 is reported with the code attached, including other
            // 2xx codes. In that case the envelope is never read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new ServerSystemException("Invalid response code: " + responseCode, responseCode);
            }

        } catch (ProtocolException protcolEx) {

            Log.e(TAG, protcolEx.getMessage(), protcolEx);
            // ProtocolException is a subclass of IOException, so this catch must stay ahead of the
            // IOException catch.
            throw new ServerSystemException("Error while sending POST request", protcolEx);

        } catch (IOException ioe) {
            Log.e(TAG, ioe.getMessage(), ioe);
            if (connection != null) {
                connection.disconnect();
            }
            // Every other I/O failure while sending, including timeouts and TLS errors, is
            // reported as a network error.
            throw new NoNetworkConnException("Network Error Encountered", ioe);
        }

        /**
         * Retrieve the response from the server.
         */
        StringBuilder stringBuilder = new StringBuilder();
        // Both are filled by the try below or the method exits with an exception, so they are
        // non-null by the time statusCode is read.
        ServerResponseBean responseBean = null;
        AppResponseBean appResponseBean = null;
        try {
            // readLine drops line breaks, so a multi-line JSON body is joined into one line. The
            // JSON parse does not depend on those breaks.
            BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));

            String output;
            while ((output = br.readLine()) != null) {

                stringBuilder.append(output);
            }

            br.close();
            // An empty body yields null and the exception below. Malformed JSON or a missing field
            // throws ServerSystemException from inside the parser.
            responseBean = parseResponseEnvelope(stringBuilder.toString());
            if (responseBean == null) {
                throw new ServerSystemException("Empty response from server");
            }

            appResponseBean = responseBean.getAppResponse();
            Log.i(TAG, appResponseBean.toString());

            /**
             * Check for the response and take action accordingly
             */
        } catch (IOException ioe) {
            Log.e(TAG, ioe.getMessage(), ioe);
            throw new NoNetworkConnException("Network Error Encountered", ioe);
        } finally {
            // Releases the connection whether reading and parsing succeeded or threw.
            connection.disconnect();
        }

        // Decisions use the system status code from the envelope. They do not use the HTTP status,
        // which is always 200 here, or the app status code inside appResponseBean.
        int statusCode = responseBean.getStatusCode();
        // Opening the exit screen does not return. Execution continues, and the app bean is
        // returned at the end unless a later check throws.
        if (statusCode == 501) {
            this.showExitPage(context);
        }
        try {
            // Only the first 401 on this instance re-authenticates. It returns a copy of the app
            // bean with 401 in place of its own app status code. A later 401 falls through and
            // returns the original app bean.
            if (statusCode == 401) {
                if (retryCounter == 0) {
                    retryCounter++;
                    if (is_service_call()) {
                        //CASE for service calls only
                        ACVisitorLogin loginObj = new ACVisitorLogin(context);
                        // refreshLogin can throw InvalidLoginCredentials or IOException, and both
                        // are handled by the catches below.
                        loginObj.refreshLogin();
                    } else {
                        ServiceVerifyPin(context);
                    }
                    return new AppResponseBean(401, appResponseBean.getStatusMessage(), appResponseBean.getAppData());
                }
            }
        } catch (InvalidLoginCredentials invalidexp) {
            // Rejected credentials mark the cached login in the "Login" preferences as invalid.
            // The method then falls through and returns the original app bean.
            Log.e(TAG, invalidexp.getMessage(), invalidexp);
            SharedPreferences.Editor editor = context.getSharedPreferences("Login", 0).edit();
            editor.putBoolean("are_cached_cred_valid", false);
            // commit writes synchronously, so the flag is stored before this method continues.
            editor.commit();

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new NoNetworkConnException(e);
        }
        // 403 and 500 become exceptions. Every other code, including 501 and any 401 after the
        // first, returns the app bean unchanged.
        if (statusCode == 403) {
            // The message includes the request URL; the pre-Lollipop path builds the same message
            // without it.
            throw new NotAuthorizedException(ACVisitorAndroidApplication.getContext().getString(R.string.notAuthorizedError) + "\t Request URL :" + urlString);
        } else if (statusCode == 500) {
            // The message includes the whole envelope through ServerResponseBean.toString.
            throw new ServerSystemException(ACVisitorAndroidApplication.getContext().getString(R.string.systemErrorMessage) + " Response String: " + responseBean);
        }
        return appResponseBean;

    }

    /**
     * Follows the same steps and status handling as makeApiCall. The differences are that the
     * connection trusts only a CA certificate read from the app's assets, and that the 403 and 500
     * messages carry neither the URL nor the envelope.
     */
    private AppResponseBean makeApiCallBlowLollipop(Context context) throws ServerSystemException, NoNetworkConnException, NotAuthorizedException {
        StringBuffer xmlFileContent = new StringBuffer();
        HttpsURLConnection connection = null;
        String postMessage = null;
        SSLContext ctx = null;

        if (!connectivityCheck.isConnected(context)) {
            throw new NoNetworkConnException(ACVisitorAndroidApplication.getContext().getString(R.string.noNetworkConnection));
        }
        boolean app_enabled = Integer.parseInt(helper.isAppEnabled(ACVisitorAndroidApplication.getContext())) == 1;
        if (!app_enabled && !unrestricted_urls.contains(this.urlString)) {
            throw new NotAuthorizedException(ACVisitorAndroidApplication.getContext().getString(R.string.app_not_enable_msg), null, 2456);
        }
        /**
         * Retrieve all the parameters (IE tags) of the outbound transaction and
         * convert them to URL encoded string.
         */
        try {
            if (!params.isEmpty()) {
                for (HashMap.Entry pi : params.entrySet()) {
                    xmlFileContent.append(pi.getKey().toString());
                    xmlFileContent.append("=");
                    xmlFileContent.append(URLEncoder.encode(pi.getValue().toString(), "UTF-8"));
                    xmlFileContent.append("&");
                }
                String lastParameter = xmlFileContent.toString();
                //Remove the last appended "&"
                postMessage = lastParameter.substring(0, lastParameter.length() - 1);
            }
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, uee.getMessage(), uee);
            throw new ServerSystemException("Unable to encode the input parameters", uee);
        }

        try {

            // Loads one X.509 certificate from the bundled CA asset and builds a trust setup that
            // contains only that certificate.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getAssets().open("RapidSSL.ca");
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                // Prints the certificate subject DN to standard output, which Android redirects to
                // logcat.
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                // The finally block closes the asset stream even when parsing the certificate
                // fails.
                caInput.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty keystore. setCertificateEntry fails on a
            // keystore that has not been loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The resulting trust managers accept only server chains that lead to this one CA, not
            // the system trust anchors.
            tmf.init(keyStore);

            ctx = javax.net.ssl.SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default randomness source.
            ctx.init(null, tmf.getTrustManagers(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            OutputStreamWriter out;
            URL url = new URL(urlString); //creates a url object
            Log.i(TAG, "URL:" + url);

            // The cast to HttpsURLConnection means urlString must use the https scheme on this
            // path.
            connection = (HttpsURLConnection) url.openConnection();
            // The custom socket factory applies to this connection alone, not to the whole
            // process.
            connection.setSSLSocketFactory(ctx.getSocketFactory());
            Integer versionCode = 0;
            try {
                versionCode = context.getApplicationContext().getPackageManager().
                        getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }

            connection.setRequestProperty("X-ACCLIENT", "visitor" + "_" + versionCode.toString());
            Log.i(TAG, "Server connection opened");
            /**
             * Write URL encoded string to the output stream.
             */
            if (postMessage != null) {
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(0);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //send the POST message
                out = new OutputStreamWriter(connection.getOutputStream());
                out.write(postMessage);
                out.close();
            }

            //Checking for response
            //200: success
            //<200: informational
            // >200: error
            //500: server error
            int responseCode = connection.getResponseCode();
            Log.i(TAG, "responseCode       " + responseCode);

            // The same HTTP check as makeApiCall: anything other than 200 throws before the
            // envelope is read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new ServerSystemException("Invalid response code: " + responseCode, responseCode);
            }

        } catch (ProtocolException protcolEx) {

            Log.e(TAG, protcolEx.getMessage(), protcolEx);
            throw new ServerSystemException("Error while sending POST request", protcolEx);

        } catch (IOException ioe) {
            Log.e(TAG, ioe.getMessage(), ioe);
            if (connection != null) {
                connection.disconnect();
            }
            throw new NoNetworkConnException("Network Error Encountered", ioe);
        }
        /**
         * Retrieve the response from the server.
         */
        StringBuilder stringBuilder = new StringBuilder();
        ServerResponseBean responseBean = null;
        AppResponseBean appResponseBean = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));

            String output;
            while ((output = br.readLine()) != null) {

                stringBuilder.append(output);
            }


            br.close();
            // An empty body becomes null and then the "Empty response" exception.
            responseBean = parseResponseEnvelope(stringBuilder.toString());
            if (responseBean == null) {
                throw new ServerSystemException("Empty response from server");
            }
            appResponseBean = responseBean.getAppResponse();
            Log.i(TAG, appResponseBean.toString());

            /**
             * Check for the response and take action accordingly
             */
        } catch (IOException ioe) {
            Log.e(TAG, ioe.getMessage(), ioe);
            throw new NoNetworkConnException("Network Error Encountered", ioe);
        } finally {
            // Releases the connection whether reading succeeded or threw.
            connection.disconnect();
        }

        int statusCode = responseBean.getStatusCode();
        if (statusCode == 501) {
            this.showExitPage(context);
        }
        try {
            if (statusCode == 401) {
                if (retryCounter == 0) {
                    retryCounter++;
                    if (this.is_service_call()) {
                        //CASE for service calls only
                        ACVisitorLogin loginObj = new ACVisitorLogin(context);
                        loginObj.refreshLogin();
                    } else {
                        ServiceVerifyPin(context);
                    }
                    // As in makeApiCall, only the first 401 on this instance returns the copy with
                    // code 401.
                    return new AppResponseBean(401, appResponseBean.getStatusMessage(), appResponseBean.getAppData());
                }
            }
        } catch (InvalidLoginCredentials invalidexp) {
            Log.e(TAG, invalidexp.getMessage(), invalidexp);
            SharedPreferences.Editor editor = context.getSharedPreferences("Login", 0).edit();
            editor.putBoolean("are_cached_cred_valid", false);
            editor.commit();

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new NoNetworkConnException(e);
        }
        // 403 and 500 throw. All other system codes return the app bean.
        if (statusCode == 403) {
            throw new NotAuthorizedException(ACVisitorAndroidApplication.getContext().getString(R.string.notAuthorizedError));
        } else if (statusCode == 500) {
            throw new ServerSystemException(ACVisitorAndroidApplication.getContext().getString(R.string.systemErrorMessage));
        }
        return appResponseBean;

    }


    /**
     * Sends every attachedFile entry and then every param as a single multipart/form-data POST,
     * after the same connectivity and enablement checks. It always uses HttpURLConnection,
     * whatever the API level, and sends no X-ACCLIENT header. Reply handling matches makeApiCall,
     * except that 501 is not acted on and a rejected login is only logged.
     */
    public AppResponseBean doUpload(Context context) throws NoNetworkConnException, NotAuthorizedException, ServerSystemException, FileNotFoundException {
        if (!connectivityCheck.isConnected(context)) {
            throw new NoNetworkConnException(ACVisitorAndroidApplication.getContext().getString(R.string.noNetworkConnection));
        }

        boolean app_enabled = Integer.parseInt(helper.isAppEnabled(ACVisitorAndroidApplication.getContext())) == 1;
        if (!app_enabled && !unrestricted_urls.contains(this.urlString)) {
            throw new NotAuthorizedException(ACVisitorAndroidApplication.getContext().getString(R.string.app_not_enable_msg), null, 2456);
        }
        HttpURLConnection connection = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Each part opens with "--*****" and the body closes with "--*****--", each followed by
        // CRLF.
        String boundary = "*****";
        // File data is read in chunks of at most 1 MiB.
        int maxBufferSize = 1024 * 1024;

        try {

            URL url = new URL(this.urlString); //creates a url object
            Log.i(TAG, "URL:" + url);
            connection = (HttpURLConnection) url.openConnection();  //open a connection to the site
            Log.i(TAG, "Server connection opened");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // No streaming mode is set here, unlike makeApiCall, so the platform holds the body
            // until the request is sent.
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // getOutputStream opens the connection, so the method and headers must be set before
            // this line.
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());

            /**
             * Write the attached files and parameters as multipart form data.
             */
            if (!attachedFile.isEmpty()) {
                for (HashMap.Entry pi : attachedFile.entrySet()) {
                    String filePath = pi.getValue().toString();
                    File file = new File(filePath);
                    // Looks up the MIME type from the file name's extension using the platform's
                    // file-name map.
                    String contentType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
                    // A missing file throws FileNotFoundException here, before any of its part is
                    // written, and it reaches the catch further down.
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        out.writeBytes(twoHyphens + boundary + lineEnd);
                        // This header is encoded as UTF-8. writeBytes elsewhere keeps only the low
                        // byte of each char, so only this line and the param parts carry non-ASCII
                        // text intact.
                        out.write(("Content-Disposition: form-data; name=\"" + pi.getKey().toString() + "\"; filename=\"" + file.getName() + "\"" + lineEnd).getBytes("UTF-8"));
                        out.writeBytes("Content-Type: " + contentType + ";" + lineEnd);
                        out.writeBytes(lineEnd);
                        // Uses available() as the read size. For a 2.5 MiB file the reads are 1
                        // MiB, 1 MiB and 0.5 MiB; then available() is 0, a zero-length read
                        // returns 0, and the loop ends. An empty file writes no data.
                        int bytesAvailable = fileInputStream.available();

                        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        byte[] buffer = new byte[bufferSize];

                        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                        while (bytesRead > 0) {
                            out.write(buffer, 0, bytesRead);
                            bytesAvailable = fileInputStream.available();
                            bufferSize = Math.min(bytesAvailable, maxBufferSize);

                            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                        }
                        // Ends the file part with CRLF before the next boundary.
                        out.writeBytes(lineEnd);
                        Log.i(TAG, "File is written.");
                    } finally {
                        fileInputStream.close();
                    }
                }
            }
            // Each param becomes its own part with only a Content-Disposition header. Key "a" with
            // value "1" writes the boundary line, 'Content-Disposition: form-data; name="a"', a
            // blank line and "1", each ending in CRLF.
            if (!params.isEmpty()) {

                Iterator it = params.entrySet().iterator();
                StringBuffer xmlBuffer = new StringBuffer();
                while (it.hasNext()) {

                    Map.Entry pi = (Map.Entry) it.next();
                    xmlBuffer.append(twoHyphens + boundary + lineEnd);
                    xmlBuffer.append("Content-Disposition: form-data; name=\"" + pi.getKey().toString() + "\"" + lineEnd);
                    xmlBuffer.append(lineEnd);
                    xmlBuffer.append(pi.getValue().toString());
                    xmlBuffer.append(lineEnd);

                }

                out.write(xmlBuffer.toString().getBytes("UTF-8"));

            }
            // The closing boundary is written only when at least one part exists. With no files
            // and no params, the POST body is empty.
            if (!attachedFile.isEmpty() || !params.isEmpty()) {
                out.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            }
            out.flush();
            // Closing completes the request body, and getResponseCode then waits for the reply.
            out.close();
            //Checking for response
            int responseCode = connection.getResponseCode();
            Log.i(TAG, "responseCode       " + responseCode);

            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new ServerSystemException("Invalid response code: " + responseCode, responseCode);
            }

        } catch (ProtocolException protcolEx) {

            Log.e(TAG, protcolEx.getMessage(), protcolEx);
            throw new ServerSystemException("Error while sending POST request", protcolEx);

        } catch (FileNotFoundException e) {

            Log.e(TAG, e.getMessage(), e);
            if (connection != null) {
                connection.disconnect();
            }
            // Caught before IOException because it is a subclass. It is rethrown as a new
            // exception with a generic message, so the path from the original message appears only
            // in the log.
            throw new FileNotFoundException("File not Found.");

        } catch (IOException ioe) {

            // Logged at debug level here, while the other paths use error level.
            Log.d(TAG, ioe.getMessage(), ioe);
            if (connection != null) {
                connection.disconnect();
            }
            throw new NoNetworkConnException("Network Error Encountered", ioe);
        }
        /**
         * Retrieve the response from the server.
         */
        StringBuilder stringBuilder = new StringBuilder();
        ServerResponseBean responseBean = null;
        AppResponseBean appResponseBean = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));

            String output;
            while ((output = br.readLine()) != null) {

                stringBuilder.append(output);
            }


            br.close();
            // An empty body becomes null and then the "Empty response" exception.
            responseBean = parseResponseEnvelope(stringBuilder.toString());
            if (responseBean == null) {
                throw new ServerSystemException("Empty response from server");
            }
            appResponseBean = responseBean.getAppResponse();
            Log.i(TAG, appResponseBean.toString());

            /**
             * Check for the response and take action accordingly
             */
        } catch (IOException ioe) {
            Log.e(TAG, ioe.getMessage(), ioe);
            throw new NoNetworkConnException("Network Error Encountered", ioe);
        } finally {
            // Releases the connection whether reading succeeded or threw.
            connection.disconnect();
        }
        // Same system status handling as makeApiCall, except that 501 gets no special action on
        // this path.
        int statusCode = responseBean.getStatusCode();
        if (statusCode == 401) {
            try {
                if (retryCounter == 0) {
                    retryCounter++;
                    if (this.is_service_call()) {
                        //CASE for service calls only
                        ACVisitorLogin loginObj = new ACVisitorLogin(context);
                        loginObj.refreshLogin();
                    } else {
                        ServiceVerifyPin(context);
                    }
                    return new AppResponseBean(401, appResponseBean.getStatusMessage(), appResponseBean.getAppData());
                }
            } catch (InvalidLoginCredentials invalidexp) {
                // Unlike the other request paths, rejected credentials here leave the cached login
                // flag in preferences untouched.
                Log.e(TAG, invalidexp.getMessage(), invalidexp);

            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                throw new NoNetworkConnException(e);
            }
        }
        // 403 and 500 throw; any other code returns the app bean.
        if (statusCode == 403) {
            throw new NotAuthorizedException(ACVisitorAndroidApplication.getContext().getString(R.string.notAuthorizedError) + "\t Request URL :" + urlString);
        } else if (statusCode == 500) {
            throw new ServerSystemException(ACVisitorAndroidApplication.getContext().getString(R.string.systemErrorMessage) + " Response string: " + responseBean);
        }
        return appResponseBean;

    }


    /**
     * Reads base_url through the application context, so the application object must already be
     * initialised.
     */
    private String getBaseurl() {
        return ACVisitorAndroidApplication.getContext().getString(R.string.base_url);
    }

    private String getUrl(String urlKey) {
        // Looks up the bundle on every call. ResourceBundle caches bundles it has loaded, so later
        // lookups do not reload it.
        ResourceBundle resource = ResourceBundle.getBundle("com.cymevo.visitor.url");
        String url = resource.getString(urlKey);
        return url;
    }


    /**
     * Parse the JSON response envelope to create the response object
     *
     * @param xmlStr the JSON string
     * @return the response object, or null for an empty string
     * @throws ServerSystemException if there is a problem while parsing the JSON
     */
    private ServerResponseBean parseResponseEnvelope(String xmlStr) throws ServerSystemException {
        // An empty body maps to null, which every caller turns into "Empty response from server".
        if (xmlStr == null || xmlStr.length() == 0) {
            return null;
        }
        try {
            Log.i(TAG, xmlStr);
            JSONObject jsonObj = new JSONObject(xmlStr);

            // The envelope has m_system_status_code, m_system_status_message and m_app_response at
            // the top level. The value of m_app_response is parsed again as JSON holding
            // m_app_status_code, m_app_status_msg and m_response_data.
            int status_code = jsonObj.getInt("m_system_status_code");
            String status_message = jsonObj.getString("m_system_status_message");
            String app_response = jsonObj.getString("m_app_response");
            jsonObj = new JSONObject(app_response);
            int app_status_code = jsonObj.getInt("m_app_status_code");
            String app_status_msg = jsonObj.getString("m_app_status_msg");
            // m_response_data stays raw text for the caller to parse. Any missing key throws
            // JSONException.
            String response_data = jsonObj.getString("m_response_data");
            AppResponseBean appResponse = new AppResponseBean(app_status_code, app_status_msg, response_data);
            ServerResponseBean transactionResponse = new ServerResponseBean(status_code, status_message, appResponse);

            return transactionResponse;
        } catch (JSONException jsonExp) {
            jsonExp.printStackTrace();
            // Every parse error or missing field becomes a ServerSystemException that wraps the
            // JSONException.
            throw new ServerSystemException(jsonExp);
        }


    }


    private void showLoginPage(Context context) {

        // CLEAR_TOP brings an existing Login activity to the front and finishes the activities
        // above it. The extra tells Login that authentication is required.
        Intent loginIntent = new Intent(context, Login.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.putExtra("authentication_required", true);
        // Without FLAG_ACTIVITY_NEW_TASK, starting an activity from a non-Activity context throws
        // AndroidRuntimeException, which ServiceVerifyPin catches.
        context.startActivity(loginIntent);

    }

    private void showExitPage(Context context) {

        Intent exitIntent = new Intent(context, ClientNotSupported.class);
        // NEW_TASK allows this screen to start from any context, including a service.
        exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(exitIntent);

    }

    /**
     * Tries to show the login screen first. If the context cannot start an activity, it refreshes
     * the login in place, and any exception from that refresh propagates to the 401 handling in
     * the caller.
     */
    private void ServiceVerifyPin(Context context) throws InvalidLoginCredentials, NotAuthorizedException, ServerSystemException, NoNetworkConnException, IOException {

        try {
            showLoginPage(context);
        } catch (AndroidRuntimeException exp) {
            Log.i(TAG, exp.getMessage(), exp);
            ACVisitorLogin loginHandler = new ACVisitorLogin(context);
            loginHandler.refreshLogin();
        }
    }

    /**
     * Builds the same form-encoded string as the POST paths. It returns an empty string when there
     * are no params, and null only if encoding fails, a failure that is also reported to
     * Crashlytics.
     */
    public String getParams() {
        String postMessage = null;
        StringBuffer xmlFileContent = new StringBuffer();
        try {
            if (!params.isEmpty()) {
                Iterator<HashMap.Entry<String, Object>> iterator = params.entrySet().iterator();
                while (iterator.hasNext()) {
                    HashMap.Entry<String, Object> pi = iterator.next();
                    xmlFileContent.append(pi.getKey().toString());
                    xmlFileContent.append("=");
                    xmlFileContent.append(URLEncoder.encode(pi.getValue().toString(), "UTF-8"));
                    xmlFileContent.append("&");
                }
                String lastParameter = xmlFileContent.toString();
                postMessage = lastParameter.substring(0, lastParameter.length() - 1);
            } else {
                postMessage = "";
            }
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, e.getMessage(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return postMessage;
    }

}
