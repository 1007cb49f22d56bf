/*
 * Asks the server to text a verification code to a visitor's mobile number, only when the
 * community's "sms_otp_to_visitor" config value is "1". doInBackground makes the call and
 * parseResponse stores the returned code and flags in the "Login" preferences. Progress values
 * carry results to the UI thread: "1" shows a success toast, and "0" shows any error message,
 * resets the stored flags and sends the "VisitorVerifCodeListener" broadcast. parseResponse sends
 * the same broadcast after saving a new code, so listeners re-read the preferences in both cases.
 */
package com.cymevo.visitor.entry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of AsyncTask
 * Sends the verification code SMS to the mobile number of the visitor.
 */
public class SendVerifCodeTask extends AsyncTask<String, String, Void> {

    private static final String TAG = "SendVerifCodeTask";
    /**
     * Raw response body from the first call.
     */
    String appdata;
    AppResponseBean response;
    Context context;
    /**
     * Set only on the 500 and exception paths; when it stays null a failure clears the flags
     * without a toast.
     */
    String exceptionMessage;

    /**
     * The context is used from both threads for preferences, strings, toasts and broadcasts.
     */
    SendVerifCodeTask(Context mContext) {
        context = mContext;
    }

    @Override
    protected Void doInBackground(String... params) {

        int code;
        SharedPreferences prefs = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String community_id = prefs.getString("comm_id", null);
        TreeMap<String,String> VisConfig = ACVisitorConfigDataSource.getInstanceDataSource(context.getApplicationContext()).getVisitorsConfig(community_id);
        // Any value other than "1", or none, sends nothing and takes the failure path, resetting
        // the flags.
        if (VisConfig.get("sms_otp_to_visitor") != null && VisConfig.get("sms_otp_to_visitor").equals("1")) {
            ServerConnection conn = new ServerConnection("m_send_sms_to_number_url");
            conn.setIs_service_call(true);
            conn.addParams("mobile_num", params[0]);
            // The visitor name is always the fixed text "Visitor".
            conn.addParams("visitor_name", "Visitor");

            try {
                response = conn.getResponse(context);
                appdata = response.getAppData();

                code = response.getStatusCode();
                if (code == 200) {
                    // A 200 body with status "1" stores the code; any other status reports
                    // failure.
                    boolean success = parseResponse(response.getAppData());
                    if(success) {
                        publishProgress("1",context.getString(R.string.otp_sent_success_msg));
                    } else {
                        publishProgress("0");
                    }
                } else if (code == 401) {
                    // On 401 the same request is sent once more and its body is parsed without
                    // checking the new status code.
                    response = conn.getResponse(context);
                    boolean success = parseResponse(response.getAppData());
                    if(success) {
                        publishProgress("1",context.getString(R.string.otp_sent_success_msg));
                    } else {
                        publishProgress("0");
                    }
                } else if (code == 500) {
                    // code_status is set to 0 here and again in the failure branch of
                    // onProgressUpdate.
                    editor.putInt("code_status", 0);
                    editor.commit();
                    Log.d(TAG, response.getStatusMessage());
                    exceptionMessage = response.getStatusMessage();
                    publishProgress("0");
                } else {
                    publishProgress("0");
                }

            } catch (NoNetworkConnException ne) {
                Log.d(TAG, ne.getMessage(), ne);
                exceptionMessage = context.getString(R.string.noNetworkConnection);
                publishProgress("0");
            } catch (NotAuthorizedException nae) {
                Log.d(TAG, nae.getMessage(), nae);
                ACHelper helper = new ACHelper();
                exceptionMessage = helper.getNotAuthorizedMsg(nae,context);
                publishProgress("0");
            } catch (ServerSystemException se) {
                Log.d(TAG, se.getMessage(), se);
                exceptionMessage = context.getString(R.string.systemErrorMessage);
                publishProgress("0");
            } catch (JSONException je) {
                Log.d(TAG, je.getMessage(), je);
                exceptionMessage = context.getString(R.string.systemErrorMessage);
                publishProgress("0");
            }
        } else {
            publishProgress("0");
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // values[0] is "0" or "1"; with "1", values[1] holds the toast text.
        switch(Integer.parseInt(values[0])) {
            case 0:
                if (exceptionMessage != null) {
                    Toast.makeText(context, exceptionMessage, Toast.LENGTH_LONG).show();
                }
                SharedPreferences prefs = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Failure marks no code pending and the number as unverified, then broadcasts so
                // listeners see the reset.
                editor.putInt("code_status", 0);
                editor.putInt("is_mob_num_verified", 0);
                editor.commit();
                Intent intent = new Intent();
                intent.setAction("VisitorVerifCodeListener");
                context.sendBroadcast(intent);
                break;
            case 1:
                Toast.makeText(context,values[1],Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Runs on the background thread. A status of "1" saves the code with code_status 1 and
     * is_mob_num_verified 0, committing synchronously before the broadcast so receivers read the
     * new values.
     */
    public boolean parseResponse(String data) throws JSONException {
        SharedPreferences pref = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        JSONObject mainJson = new JSONObject(data);
        if (mainJson.getString("status").equals("1")) {
            String code = mainJson.getString("activation_code");
            editor.putInt("code_status", 1);
            editor.putString("verif_code", code);
            editor.putInt("is_mob_num_verified", 0);
            editor.commit();

            Intent intent = new Intent();
            intent.setAction("VisitorVerifCodeListener");
            context.sendBroadcast(intent);

            return true;
        } else {
            return false;
        }
    }
}
