/*
 * Pulls RU membership changes from the server on a background thread and applies them to the local
 * member table as ru_id/user_id associations. doInBackground reads the stored "rumember" sync
 * time, sends it as last_updated_on, and on a 200 response hands the body to parseRUMembersData.
 * That method inserts, updates or deletes one association per entry, then records the local and
 * server sync times. A 401 gets one repeat request, connection and JSON errors are only logged,
 * and the task returns null.
 */
package com.cymevo.visitor.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cymevo.visitor.ACRUMemberDataSource;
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

public class SyncRUMembersTask extends AsyncTask<Void, String, Void> {

	Context context;
	/**
	 * Sync-state store, read before the request and written after a successful parse.
	 */
	ACSyncStateDataSource sync_dbhelper;
	private static final String TAG = "SyncRUMembersTask";
	
	public SyncRUMembersTask(Context context) {
		this.context = context;
		sync_dbhelper = ACSyncStateDataSource.getInstanceDataSource(context);
	}

	
	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			// Null means this kind has never synced. The request then goes without
			// last_updated_on, and a new sync-state row is created at the end.
			String last_updated_on = sync_dbhelper.getLatestSyncTime("rumember");

			ServerConnection conn = new ServerConnection(
					"m_get_ru_users_updates_url");
			conn.setIs_service_call(true);

			if (last_updated_on != null)
				conn.addParams("last_updated_on",
						last_updated_on);

			AppResponseBean resp = conn.getResponse(context);
			// Other status codes are dropped without writing anything, so the next run asks again
			// with the same last_updated_on.
			if (resp.getStatusCode() == 200) {

				parseRUMembersData(resp.getAppData(), last_updated_on);

			} else if (resp.getStatusCode() == 401) {

				// on 401, try the request once more
				resp = conn.getResponse(context);
				// If the repeat is still not 200, neither the member table nor the sync state
				// changes.
				if (resp.getStatusCode() == 200) {

					parseRUMembersData(resp.getAppData(), last_updated_on);
				}

			}
		} catch (NotAuthorizedException e) {
			// Each exception is logged at debug level only; the sync state is not advanced, so the
			// next run requests the same range again.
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
	 * Expects a JSON object with a "mem_dir" array and a "sync_time" string; a missing key throws
	 * before any row changes, but a bad entry midway leaves earlier entries applied and the sync
	 * state unadvanced. The lock is held on this task instance only.
	 */
	private synchronized void parseRUMembersData(String res_user_data, String last_updated_on) throws JSONException {

		ACRUMemberDataSource dbhelper = ACRUMemberDataSource.getInstanceDataSource(context);

		JSONObject jRUObj1 = new JSONObject(res_user_data);

		JSONArray jRUArray = jRUObj1
				.getJSONArray("mem_dir");
		String sync_time = jRUObj1.getString("sync_time");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		
		// Device clock time of this run, stored beside the server-supplied sync_time.
		String syncTime = sdf.format(new Date());
		
		JSONObject jRUObj;
		for (int i = 0; i < jRUArray.length(); i++) {

			jRUObj = jRUArray.getJSONObject(i);

			// Action 0 is an add or change: whichever branch runs, a missing (ru_id, user_id) pair
			// is inserted and an existing one is updated with status, res_status and rel_type.
			if (jRUObj.getInt("action") == 0) {
				if (last_updated_on == null && !dbhelper.checkRUMemberAssociation(jRUObj.getString("ru_id"), jRUObj.getString("user_id"))) {
					dbhelper.insertRUMember(jRUObj.getString("status"), 
							jRUObj.getString("ru_id"), 
							jRUObj.getString("user_id"), 
							jRUObj.getInt("res_status"), 
							jRUObj.getString("rel_type"));
					
				} else {
					if (!dbhelper.checkRUMemberAssociation(jRUObj.getString("ru_id"), jRUObj.getString("user_id"))) {
						dbhelper.insertRUMember(jRUObj.getString("status"), 
								jRUObj.getString("ru_id"), 
								jRUObj.getString("user_id"), 
								jRUObj.getInt("res_status"), 
								jRUObj.getString("rel_type"));
						
					} else {
						dbhelper.update_ru_member_association(jRUObj.getString("ru_id"), 
								jRUObj.getString("user_id"), 
								jRUObj.getString("status"), 
								jRUObj.getInt("res_status"), 
								jRUObj.getString("rel_type"));
					}
				}
			}
			
			// Action 1 removes the pair only if it exists; entries with any other action value are
			// skipped.
			if (jRUObj.getInt("action") == 1) {
				String res_unit_id = jRUObj.getString("ru_id");
				String user_id = jRUObj.getString("user_id");
				
				if (dbhelper.checkRUMemberAssociation(res_unit_id, user_id))
					dbhelper.delete_ru_member_association(res_unit_id, user_id);
			}
		}
		
		// A non-null last_updated_on means a "rumember" row already existed, so it is updated;
		// otherwise the first row is inserted.
		if (last_updated_on != null)
			sync_dbhelper.updateSyncState("rumember", syncTime, sync_time);
		else
			sync_dbhelper.insertSyncState("rumember", syncTime, sync_time);
		
	}

}
