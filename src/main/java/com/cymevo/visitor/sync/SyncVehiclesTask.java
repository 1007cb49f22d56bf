package com.cymevo.visitor.sync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.cymevo.visitor.ACSyncStateDataSource;
import com.cymevo.visitor.ACVehiclesDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.ImagesDownloadService;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask For sync of vehicles
 *
 */
public class SyncVehiclesTask extends AsyncTask<Void, String, String> {
    // Tag for Debugging
    private final static String TAG = "SyncVehiclesTask";
    // Application Context variable
    Context context;
    // AC Sync State Datasource object to perform the tasks
    ACSyncStateDataSource dbhelper;

    /**
     * Class constructor
     *
     * @param common_application_context: Application Context
     */
    public SyncVehiclesTask(Context common_application_context) {
        super();
        // setting context
        context = common_application_context;
        // initializing the datasource object
        dbhelper = ACSyncStateDataSource.getInstanceDataSource(context);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(Void... arg0) {
        try {
            // Getting the latest sync time for building the query with parameters
            String vehicleSyncTime = dbhelper
                    .getLatestSyncTime("vehicle");
            // creating connection object
            ServerConnection serverConnection = new ServerConnection(
                    "m_get_vehicle_data_updates_url");
            // since we are calling API within a service
            serverConnection.setIs_service_call(true);
            // If sync time has a valid value then we bind the latest sync time as a parameter
            if (vehicleSyncTime != null) {
                serverConnection.addParams("veh_timestamp", vehicleSyncTime);
            }
            // connecting server
            AppResponseBean responses = serverConnection
                    .getResponse(context);
            // if response is ok and response from server
            if (responses.getStatusCode() == 200) {
                String result = responses.getAppData();
                parseVehicleData(result, vehicleSyncTime);
            } else if (responses.getStatusCode() == 401) {
                AppResponseBean responses2 = serverConnection
                        .getResponse(context);
                if (responses2.getStatusCode() == 200) {
                    String result = responses2.getAppData();
                    parseVehicleData(result, vehicleSyncTime);
                }
            }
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

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Intent intent = new Intent(context, ImagesDownloadService.class);
        context.startService(intent);
    }

    /**
     * Method used for parsing the vehicles data JSON
     *
     * @param vehicleJSONObj: JSON passed to the function
     * @param last_sync_date: Last sync date passed to the function
     * @return void
     * @throws JSONException For parsing the data
     */
    private synchronized void parseVehicleData(String vehicleJSONObj,
                                               String last_sync_date) throws JSONException {
        // Building date format to get last sync time formatted as web server
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // current local time as the last updated time
        String last_updated_on = sdf.format(new Date());

        // creating the data source object
        ACVehiclesDataSource dbhelper = ACVehiclesDataSource.getInstanceDataSource(context);

        // Creating JSONArray objects from the JSONObject
        JSONObject obj = new JSONObject(vehicleJSONObj);
        JSONArray array = obj.getJSONArray("veh_dir");
        JSONArray array2 = obj.getJSONArray("veh_del");

        // Getting sync time
        String sync_time = obj.getString("sync_time");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj2 = array.getJSONObject(i);
            // if vehicles is already present
            if (dbhelper.checkVehicle(obj2.getString("veh_id")) == true) {
                // updating the vehicles
                dbhelper.updateVehicle(obj2.getString("veh_id"), obj2.getString("veh_num"), obj2.getString("veh_model"), obj2.getString("veh_brand"), obj2.getString("veh_stick_num"), obj2.getString("ru_id"), obj2.getString("veh_park_lot_num"));
            } else {
                // inserting the vehicles
                dbhelper.insertVehicle(obj2.getString("veh_id"), obj2.getString("veh_num"), obj2.getString("veh_model"), obj2.getString("veh_brand"), obj2.getString("veh_stick_num"), obj2.getString("ru_id"), obj2.getString("veh_park_lot_num"));
            }

        }


        for (int i = 0; i < array2.length(); i++) {
            JSONObject obj2 = array2.getJSONObject(i);
            dbhelper.deleteVehicle(obj2.getString("veh_id"));

        }
        // checking if last sync date is not null
        if (last_sync_date != null) {
            // updating sync state
            this.dbhelper.updateSyncState("vehicle", last_updated_on, sync_time);
        } else {
            // inserting sync state
            this.dbhelper.insertSyncState("vehicle", last_updated_on, sync_time);
        }

    }
}
