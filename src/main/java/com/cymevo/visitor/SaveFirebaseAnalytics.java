/*
 * Sends an analytics event whose parameters are the given map plus the community name saved in the
 * "Login" preferences. setUserAction wraps a label and an event name into such a map.
 */
package com.cymevo.visitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class SaveFirebaseAnalytics {

    public static void setUserAction(String label, String event, Context context) {

        HashMap<String, String> fAParams = new HashMap<>();

        fAParams.put("label", label);
        fAParams.put("event", event);

        saveEventToFirebaseAnalytics(context,event, fAParams);
    }

    public static void saveEventToFirebaseAnalytics(Context context, String event, HashMap<String, String> fAParams) {

        Bundle bundle;

        bundle = new Bundle();

        // Mode 0 is private; "community" is used when no name is stored.
        SharedPreferences prefs = context.getSharedPreferences("Login", 0);
        String cname = prefs.getString("cname", "community");
        bundle.putString("community", cname);

        // Map entries are added after the community value, so a "community" key in the map
        // overrides it.
        for (Map.Entry<String, String> entry : fAParams.entrySet()) {

            bundle.putString(entry.getKey().toString(), entry.getValue().toString());
        }

        // With no Firebase instance the event is dropped.
        if(ACVisitorAndroidApplication.getFirebaseInstance() != null)
            ACVisitorAndroidApplication.getFirebaseInstance().logEvent(event, bundle);
    }
}
