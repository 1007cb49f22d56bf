/*
 * Sends the stored push token to the server so it can reach this device, and records success in
 * the GCM preferences as is_fcm_user_added, which FCMMessageReceiver.onNewToken checks before
 * registering again. Each start runs registerGCM once on the IntentService worker thread; with no
 * stored registration_id it sends nothing.
 */
package com.cymevo.visitor.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.ServerConnection;

import org.json.JSONObject;

public class GCMRegistrationIntentService extends IntentService {
    private static final  String TAG = "GCMRegistrationIntent";
    public GCMRegistrationIntentService() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        registerGCM();
    }

    private void registerGCM() {
        try {
            SharedPreferences gcmPrefs = new ACHelper().getGcmPreferences(getApplicationContext());
            String token = gcmPrefs.getString("registration_id", null);
            Log.i("FCMRegIntentService", "token:" + token);
            if (token != null) {
                // Storing the same token again refreshes the saved appVersion to the running
                // build.
                storeRegistrationId(getApplicationContext(), token);
                // retry rises before each request, and the loop repeats while the server has not
                // answered status 1 and retry is at most 2: attempts finish with retry 1, 2 and 3,
                // so at most three requests go out. An exception thrown after the increment is
                // logged and counts as an attempt.
                int maxRetry = 2;
                int retry=0;
                int isFCMUserAdded=0;
                do{
                    try{

                        ServerConnection addGCMUser = new ServerConnection("m_add_gcm_user_url");
                        addGCMUser.setIs_service_call(true);
                        addGCMUser.addParams("reg_id", token);
                        addGCMUser.addParams("model_brand", Build.BRAND);
                        addGCMUser.addParams("model_name", Build.MODEL);
                        addGCMUser.addParams("model_version", Build.VERSION.RELEASE);
                        retry++;
                        AppResponseBean appResponseBean = addGCMUser.getResponse(getApplicationContext());
                        // A non-200 response or a status other than 1 leaves isFCMUserAdded
                        // unchanged, so another attempt follows if any remain; this code only ever
                        // sets the flag to true.
                        if(appResponseBean.getStatusCode() == 200) {
                            JSONObject jsonObject = new JSONObject(appResponseBean.getAppData());
                            isFCMUserAdded = jsonObject.getInt("status");
                            if(isFCMUserAdded == 1){
                                SharedPreferences.Editor editor = gcmPrefs.edit();
                                editor.putBoolean("is_fcm_user_added", true);
                                editor.apply();
                            }
                        }

                    }catch(Exception exp){
                        Log.e(TAG, exp.getMessage(),exp);
                    }
                }while(isFCMUserAdded != 1 && retry<=maxRetry);

            }
        } catch (Exception exp) {
            Log.e("GCMRegIntentService", "GCM Registration error", exp);
        }
    }

    /**
     * Stores the registration ID and app versionCode in the application's
     * shared preferences.
     */
    private void storeRegistrationId(Context context, String regId) {
        // Uses the same preferences and keys as FCMMessageReceiver.storeRegistrationId, so both
        // keep one shared record of token and app version.
        SharedPreferences prefs =  new ACHelper().getGcmPreferences(context);
        int appVersion = new ACHelper().getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }
}
