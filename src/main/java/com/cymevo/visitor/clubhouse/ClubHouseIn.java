/*
 * Records a facility entry on the server for a group of users as a background task. The
 * constructor stores the user ids, entry time, facility id and visitor count. onPreExecute shows a
 * progress dialog. doInBackground sends one record per user and publishes "0" on success or "1"
 * with a message. onProgressUpdate then closes the dialog and shows the matching alert. The
 * context must be an Activity, because it is cast for the finishing check and for the alerts.
 */
package com.cymevo.visitor.clubhouse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubHouseIn extends AsyncTask<String, String, String> {
    Context context;
    ArrayList<String> user_id;
    JSONArray userId;
    AppResponseBean response;
    String currentDateTime, encFacilityId, exceptioMesage;
    ProgressDialog dialog;
    int totalVis;

    public ClubHouseIn(ArrayList<String> user_id, String currentDateTime, String encFacilityId, int totalVis, Context context) 
    {
        this.user_id = user_id;
        this.currentDateTime = currentDateTime;
        this.encFacilityId = encFacilityId;
        this.totalVis = totalVis;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.recording_activity_msg));

        // The dialog is shown only while the activity is not finishing, so no window is opened for
        // a screen that is closing.
        if (!dialog.isShowing() && !((Activity) context).isFinishing()) {
            dialog.show();
        }

        userId = new JSONArray(user_id);
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            ServerConnection connection = new ServerConnection("m_record_facility_visit_url");
            JSONArray jArray = new JSONArray();
            // Every record repeats the same facility id, time and visitor count. For example, ids
            // "a" and "b" with totalVis 3 give two objects, each with no_of_visitors 3.
            for (int i = 0; i < user_id.size(); i++) 
            {
                JSONObject json = new JSONObject();
                json.put("user_id", user_id.get(i));
                json.put("facility_id", encFacilityId);
                json.put("in_date_time", currentDateTime);
                json.put("no_of_visitors", totalVis);
                jArray.put(json);
            }

            // All records go in one request under facility_visit_records, so a single response
            // status decides the alert for the whole group.
            connection.addParams("facility_visit_records", jArray);
            response = connection.getResponse(context);

            // Both 200 and 500 store the status message, but only 500 displays it. A 200 shows the
            // fixed success text instead. Other codes show the system error.
            if (response.getStatusCode() == 200) 
            {
                exceptioMesage = response.getStatusMessage();
                publishProgress("0");
            }

            if (response.getStatusCode() == 500) 
            {
                exceptioMesage = response.getStatusMessage();
                publishProgress("1");
            }
            else if (response.getStatusCode() != 200)
            {
                exceptioMesage = context.getResources().getString(R.string.systemErrorMessage);
                publishProgress("1");
            }
        } 
        catch (ServerSystemException e) 
        {
            exceptioMesage = context.getResources().getString(R.string.systemErrorMessage);
            publishProgress("1");
            e.printStackTrace();

        } 
        catch (NoNetworkConnException e) 
        {
            exceptioMesage = context.getResources().getString(R.string.noNetworkConnection);
            publishProgress("1");
            e.printStackTrace();
        } 
        catch (NotAuthorizedException e) 
        {
            exceptioMesage = context.getResources().getString(R.string.notAuthorizedError);
            publishProgress("1");
            e.printStackTrace();
        } 
        catch (JSONException e) 
        {
            exceptioMesage = context.getResources().getString(R.string.systemErrorMessage);
            publishProgress("1");
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        int progressNo = Integer.parseInt(values[0]);
        switch (progressNo) {
            case 0:
                // The dialog is closed before the alert appears. onPostExecute calls dismiss
                // again, which has no effect once the dialog is already gone.
                dialog.dismiss();
                AcNotification objAcNotification = new AcNotification();
                objAcNotification.showAlert(true, context.getString(R.string.entered_successfull_msg), (Activity) context);
                break;
            case 1:
                dialog.dismiss();
                AcNotification acNotification = new AcNotification();
                acNotification.showAlert(true, Html.fromHtml(exceptioMesage), (Activity) context);
                break;
        }
    }
    @Override
    protected void onPostExecute(String s) 
    {
        super.onPostExecute(s);
        dialog.dismiss();
    }
}
