/*
 * Fetches changes to service staff unit assignments from the server and applies them to the local
 * service-staff tables. doInBackground sends the stored "service_staff_ru" sync time as
 * last_updated_on, repeats once on 401, and on a 200 response hands the body to
 * parseServiceStaffRUData. An action-0 entry inserts or updates one assignment row, while an
 * action-1 entry removes the staff member with all their unit rows. After the entries, the local
 * and server sync times are recorded; failures are only logged, and the task yields null.
 */
package com.cymevo.visitor.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.cymevo.visitor.ACServiceStaffDataSource;
import com.cymevo.visitor.ACSyncStateDataSource;
import com.cymevo.visitor.AppResponseBean;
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

public class SyncServiceStaffRUTask extends AsyncTask<Void, String, Void> {

	Context context;
	/**
	 * Sync-state store, read for "service_staff_ru" before the request and written after parsing.
	 */
	ACSyncStateDataSource sync_dbhelper;
	private static final String TAG = "SyncServiceStaffRUTask";
	
	public SyncServiceStaffRUTask(Context context) {
		this.context = context;
		sync_dbhelper = ACSyncStateDataSource.getInstanceDataSource(context);
	}

	
	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			String last_updated_on = sync_dbhelper.getLatestSyncTime("service_staff_ru");

			ServerConnection conn = new ServerConnection(
					"m_get_service_staff_ru_url");
			conn.setIs_service_call(true);

			if (last_updated_on != null)
				conn.addParams("last_updated_on",
						last_updated_on);

			AppResponseBean resp = conn.getResponse(context);
			// Other status codes, or a repeat that is still not 200, leave the tables and sync
			// state unchanged.
			if (resp.getStatusCode() == 200) {

				parseServiceStaffRUData(resp.getAppData(), last_updated_on);

			} else if (resp.getStatusCode() == 401) {

				// on 401, try the request once more
				resp = conn.getResponse(context);
				if (resp.getStatusCode() == 200) {

					parseServiceStaffRUData(resp.getAppData(), last_updated_on);
				}

			}
		} catch (NotAuthorizedException e) {
			// Logged only; the stored sync time is not advanced, so the next run repeats the same
			// range.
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
	
	/**
	 * Expects a "staff_dir" array and a "sync_time" string; a JSONException partway leaves earlier
	 * entries applied but the sync time unchanged.
	 */
	private synchronized void parseServiceStaffRUData(String jservice_staff_detail, String last_updated_on) throws JSONException {

		ACServiceStaffDataSource dbhelper = ACServiceStaffDataSource.getInstanceDataSource(context);

		JSONObject jRUMemObj1 = new JSONObject(jservice_staff_detail);

		JSONArray jRUMemArray = jRUMemObj1
				.getJSONArray("staff_dir");
		String sync_time = jRUMemObj1.getString("sync_time");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		
		// Device time of this run, stored beside the server-supplied sync_time.
		String syncTime = sdf.format(new Date());
		
		JSONObject jRUMemObj;
		
		for (int i = 0; i < jRUMemArray.length(); i++) {

			jRUMemObj = jRUMemArray.getJSONObject(i);

			// Whichever branch runs, the net result is an insert when the key is absent and an
			// update of ru_name, end_date and last_up_on when present; a JSON null end_date is
			// stored as an empty string.
			if (jRUMemObj.getInt("action") == 0) {
				
				// Rows are keyed on (ss_id, ru_id, st_date), so a new start date for the same staff
				// and unit adds a row instead of replacing the old one.
				if (last_updated_on == null && !dbhelper.checkServiceStaffRU(jRUMemObj.getString("ss_id"),
						jRUMemObj.getString("ru_id"), jRUMemObj.getString("st_date"))) {
					dbhelper.insertStaffRU(jRUMemObj.getString("ss_id"), 
							jRUMemObj.getString("ru_id"), 
							jRUMemObj.getString("ru_name"), 
							jRUMemObj.getString("st_date"), 
							(jRUMemObj.isNull("end_date"))? "": jRUMemObj.getString("end_date"),  
							jRUMemObj.getString("last_up_on"));
					
				
				} else {
					if (dbhelper.checkServiceStaffRU(jRUMemObj.getString("ss_id"), 
							jRUMemObj.getString("ru_id"), 
							jRUMemObj.getString("st_date"))) {
						
						dbhelper.updateServiceStaffRU(jRUMemObj.getString("ss_id"), 
								jRUMemObj.getString("ru_id"), 
								jRUMemObj.getString("ru_name"), 
								jRUMemObj.getString("st_date"), 
								(jRUMemObj.isNull("end_date"))? "": jRUMemObj.getString("end_date"), 
								jRUMemObj.getString("last_up_on"));
						
					} else {
						dbhelper.insertStaffRU(jRUMemObj.getString("ss_id"), 
								jRUMemObj.getString("ru_id"), 
								jRUMemObj.getString("ru_name"), 
								jRUMemObj.getString("st_date"), 
								(jRUMemObj.isNull("end_date"))? "": jRUMemObj.getString("end_date"), 
								jRUMemObj.getString("last_up_on"));
					}
				}
				
			}
			
			// Deletion covers the whole staff member: the entry's ru_id and st_date are not used,
			// so the staff row and every unit row for that ss_id go together, and nothing is
			// removed when getStaff finds no row.
			if (jRUMemObj.getInt("action") == 1) {
				String ss_id = jRUMemObj.getString("ss_id");
				
				Cursor cursor = dbhelper.getStaff(jRUMemObj.getString("ss_id"));
				if (cursor.getCount() > 0) {
					dbhelper.staff_deleteRow(ss_id);
					dbhelper.service_staff_RU_delete(ss_id);
				}
				// The cursor is closed after the count check whether or not rows were deleted.
				cursor.close();
				
			}
		}

		// Updates the existing "service_staff_ru" row when a sync time was found at the start,
		// otherwise inserts the first one.
		if (last_updated_on != null)
			sync_dbhelper.updateSyncState("service_staff_ru", syncTime, sync_time);
		else
			sync_dbhelper.insertSyncState("service_staff_ru", syncTime, sync_time);
		
	}

}
