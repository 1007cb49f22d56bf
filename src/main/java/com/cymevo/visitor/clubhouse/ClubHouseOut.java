/*
 * Sends a batch of facility exit records to the server on a background thread and reports the
 * outcome to the user in an alert. onPreExecute shows a progress dialog on the UI thread.
 * doInBackground builds one JSON record per member, posts them and signals the result through
 * publishProgress, with "0" for success or "1" for failure; onProgressUpdate then dismisses the
 * dialog and shows the matching alert. The failure text travels from the worker thread to the UI
 * thread through the exceptioMesage field, which is set before "1" is published. The context must
 * be an Activity, since it is cast to one for the finishing check and the alerts.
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

class ClubHouseOut extends AsyncTask<String,String,String>
{
    /**
     * Error text for the failure alert; set in doInBackground before "1" is published and read in
     * onProgressUpdate, which renders it as HTML.
     */
    String exceptioMesage;
    Context context;
    ProgressDialog dialog;
    /**
     * Indexed in step with totalMember, so it must hold at least totalMember.size() entries or
     * get(i) throws.
     */
    ArrayList<VisitRecords> encFacilityId;
    ArrayList<String>  totalMember;
    String currentDateTime;
    int totalVis;
    AppResponseBean response;

    public ClubHouseOut(ArrayList<String> totalMember,String currentDateTime,ArrayList<VisitRecords> encFacilityId,int totalVis,Context context)
    {
        this.totalMember    =   totalMember;
        this.context        =   context;
        this.encFacilityId  =   encFacilityId;
        this.currentDateTime=   currentDateTime;
        this.totalVis       =   totalVis;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        dialog  =   new ProgressDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(context.getString(R.string.recording_activity_msg));
        // Skips showing the dialog when the hosting activity is already finishing.
        if(!dialog.isShowing() && !((Activity)context).isFinishing())
            dialog.show();
    }

    @Override
    protected String doInBackground(String... params)
    {
        try
        {

            ServerConnection connection =   new ServerConnection("m_record_facility_visit_exit_url");

            JSONArray  facilityveRecordArry=   new JSONArray();
            // Every record carries the same visitor count and exit time; only the track id
            // differs. With two members, the array holds two objects that share totalVis and
            // currentDateTime.
            for(int i=0;i<totalMember.size();i++)
            {
                JSONObject jsonObjRecord=   new JSONObject();
                jsonObjRecord.put("facility_track_id",encFacilityId.get(i).getFacility_track_id());
                jsonObjRecord.put("no_of_visitors",totalVis);
                jsonObjRecord.put("out_date_time",currentDateTime);
                facilityveRecordArry.put(jsonObjRecord);
            }

            connection.addParams("facility_visit_records",facilityveRecordArry);

            response    =   connection.getResponse(context);

            // A 500 shows the server's own status message; any other non-200 code falls back to
            // the generic system error string.
            if(response.getStatusCode()==200)
                publishProgress("0");
            else if(response.getStatusCode()==500)
            {
                exceptioMesage  =   response.getStatusMessage();
                publishProgress("1");
            }
            else
            {
                exceptioMesage  =  context.getResources().getString(R.string.systemErrorMessage);
                publishProgress("1");
            }
        }
        catch (JSONException e)
        {
            exceptioMesage  =  context.getResources().getString(R.string.systemErrorMessage);
            publishProgress("1");
            e.printStackTrace();
        }
        catch (ServerSystemException e)
        {
            exceptioMesage  =  context.getResources().getString(R.string.systemErrorMessage);
            publishProgress("1");
            e.printStackTrace();
        }
        catch (NoNetworkConnException e)
        {
            exceptioMesage  =  context.getResources().getString(R.string.noNetworkConnection);
            publishProgress("1");
            e.printStackTrace();
        }
        catch (NotAuthorizedException e)
        {
            exceptioMesage  =  context.getResources().getString(R.string.notAuthorizedError);
            publishProgress("1");
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);
        // Parses the code published by doInBackground: 0 shows the success alert, and 1 shows
        // exceptioMesage parsed as HTML.
        switch (Integer.parseInt(values[0]))
        {
            case 0:
                dialog.dismiss();
                new AcNotification().showAlert(true,context.getString(R.string.member_exit_successfull_msg),(Activity)context);
            break;
            case 1:
                dialog.dismiss();
                new AcNotification().showAlert(true, Html.fromHtml(exceptioMesage),(Activity)context);
            break;
        }
    }

    @Override
    protected void onPostExecute(String s)
    {
        super.onPostExecute(s);
        // Dismisses the dialog on every outcome.
        dialog.dismiss();
    }
}
