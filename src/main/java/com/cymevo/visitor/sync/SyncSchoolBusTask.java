/*
 * Fetches school bus list changes from the server in the background and mirrors them into the
 * local school bus table. doInBackground sends the stored "school_bus" sync time as
 * last_updated_on, repeats the request once on 401, and on a 200 response passes the body to
 * parseSchoolBusData. That method upserts or deletes each bus by school_bus_id, then stores the
 * local and server sync times. getSchoolbusImage downloads one bus image into the app's external
 * pictures folder and announces it to the media scanner, while parseSchoolBusData keeps
 * profile_image as the string received. Connection and JSON errors are logged and the task yields
 * null.
 */
package com.cymevo.visitor.sync;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACSyncStateDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.schoolbus.ACSchoolBusDataSource;
import com.cymevo.visitor.schoolbus.SchoolBusListModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncSchoolBusTask extends AsyncTask<Void, String, String> {

	Context context;
	/**
	 * Sync-state store, read for the "school_bus" kind before the request and written after
	 * parsing.
	 */
	ACSyncStateDataSource sync_dbhelper;
	private static final String TAG = "SyncSchoolBusTask";
	
	public SyncSchoolBusTask(Context context) {
		this.context = context;
		sync_dbhelper = ACSyncStateDataSource.getInstanceDataSource(context);
	}

	
	@Override
	protected String doInBackground(Void... params) {
		
		try {
			// Null when this kind has no sync-state row yet; the request then omits
			// last_updated_on.
			String last_updated_on = sync_dbhelper.getLatestSyncTime("school_bus");
			ServerConnection conn = new ServerConnection("m_get_all_school_bus_list");
			
			conn.setIs_service_call(true);
			if(last_updated_on!=null)
			{
				conn.addParams("last_updated_on", last_updated_on);
			}
			
			AppResponseBean app_resp = conn.getResponse(context);
			
			// Only a 200 reaches the parser; any other code, or a 401 whose repeat is not 200,
			// leaves the table and sync state as they were.
			if(app_resp.getStatusCode() == 200)
			{
				parseSchoolBusData(app_resp.getAppData(), last_updated_on);
				
			} else if(app_resp.getStatusCode() == 401)
			{
				//on 401, try the request once more
				app_resp = conn.getResponse(context);
				if(app_resp.getStatusCode() == 200)
				{
					
					parseSchoolBusData(app_resp.getAppData(), last_updated_on);
					
				}
			}
			
			
		} catch(NotAuthorizedException e) {
			// Logged only; because the sync time is not advanced, the next run asks for the same
			// changes.
			Log.d(TAG, e.getMessage(), e);
		} catch(ServerSystemException e) {
			Log.d(TAG, e.getMessage(), e);
		}catch(NoNetworkConnException e) {
			Log.d(TAG, e.getMessage(), e);
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * Expects a "school_bus_details" array and a "sync_time" string; a JSONException partway
	 * leaves earlier entries applied without storing new sync times.
	 */
	private synchronized void parseSchoolBusData(String schoolbus_data, String last_updated_on) throws JSONException{
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Local time taken before any rows are touched, stored beside the server's sync_time.
		String syncTime = sdf.format(new Date());
		
		ACSchoolBusDataSource dbhelper = ACSchoolBusDataSource.getInstanceDataSource(context);
		
		JSONObject jSchoolBusListObj = new JSONObject(schoolbus_data);
		JSONArray jSchoolBusArray = jSchoolBusListObj.getJSONArray("school_bus_details");
		String sync_time = jSchoolBusListObj.getString("sync_time");
		
		JSONObject jSchoolBusObj;
		for (int i = 0; i < jSchoolBusArray.length(); i++)
		{
			jSchoolBusObj = jSchoolBusArray.getJSONObject(i);
			// A fresh model per entry; for action 1 only the id is filled in.
			SchoolBusListModel schoolbus = new SchoolBusListModel();
			
			schoolbus.setSchool_bus_id(jSchoolBusObj.getString("school_bus_id"));
			// Action 0 fills all display fields and upserts by school_bus_id; both last_updated_on
			// branches run the same check-then-update-or-insert, so the first sync and later ones
			// behave alike.
			if(jSchoolBusObj.getInt("action") == 0)
			{
				
				schoolbus.setSchool_name(jSchoolBusObj.getString("school_name"));
				schoolbus.setRoute_number(jSchoolBusObj.getString("route_number"));
				schoolbus.setDriver_name(jSchoolBusObj.getString("driver_name"));
				schoolbus.setContact_number(jSchoolBusObj.getString("contact_number"));
				schoolbus.setProfile_image(jSchoolBusObj.getString("profile_image"));
				if(last_updated_on == null)
				{
					if (dbhelper.checkSchoolBus(jSchoolBusObj.getString("school_bus_id")))
						dbhelper.updateSchoolBus(schoolbus);
					else
						dbhelper.insertSchoolBus(schoolbus);
					
				} else {
					if (dbhelper.checkSchoolBus(jSchoolBusObj.getString("school_bus_id")))
						dbhelper.updateSchoolBus(schoolbus);
					else
						dbhelper.insertSchoolBus(schoolbus);
				}
			}
			else if(jSchoolBusObj.getInt("action") == 1)
			{
				// Action 1 deletes the bus only if present; other action values leave the table
				// unchanged.
				String school_bus_id = jSchoolBusObj.getString("school_bus_id");
				if (dbhelper.checkSchoolBus(school_bus_id))
					dbhelper.deleteSchoolBus(school_bus_id);
			}
			
			
		}
		// Updates the "school_bus" row when one was found at the start, otherwise creates it.
		if (last_updated_on != null)
			sync_dbhelper.updateSyncState("school_bus", syncTime, sync_time);
		else
			sync_dbhelper.insertSyncState("school_bus", syncTime, sync_time);
	}
	
	/**
	 * Returns true when the image already exists on disk or was downloaded and written; false when
	 * the response is not 200, the body does not decode as a bitmap, or an IOException is caught.
	 */
	private Boolean getSchoolbusImage(String file_name, String user_image_url)
	{
		Boolean flag = false;
		InputStream in = null;
		HttpURLConnection connection = null;
		URL url;
		
		// Target folder is a subfolder, named by a string resource, inside the app's external
		// Pictures directory.
		File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), 
				context.getString(R.string.directory_on_sd_card));
		String[] parts = null;
		// With no file name given, the name is the last "/"-separated segment of the URL, e.g.
		// "img/bus7.png" gives "bus7.png"; if that file exists, true is returned before any
		// connection opens.
		if(file_name==null && user_image_url!=null)
		{
			if(user_image_url.contains("/"))
			{
				parts = user_image_url.split("/");
			}
			if(parts!=null && parts.length!=0)
			{
				String f_name = parts[parts.length-1];
				String f_path = directory.getPath()+File.separator+f_name;
				if(new File(f_path).exists())
				{
					return true;
				} else
					file_name = f_name;
			}
		}
		
		
			try
			{
					String directoryPath = directory.getPath()+File.separator;
					
				    url = new URL(user_image_url);
				    connection = (HttpURLConnection) url.openConnection();
				    connection.setAllowUserInteraction(false);
				    connection.setInstanceFollowRedirects(true);
				    connection.setRequestMethod("GET");
				    connection.connect();
				    int response = connection.getResponseCode();				
				    // Only a 200 body is read; any other code leaves in null, so nothing is
				    // written and false is returned.
				    if (response == HttpURLConnection.HTTP_OK) {
				        in = connection.getInputStream();				        
				    }
				    
			        if (in != null) {
			            // Decoding and re-encoding as PNG means the saved bytes are PNG whatever
			            // format the server sent, stored under file_name unchanged.
			            final Bitmap bitmap = BitmapFactory.decodeStream(in);
			            
			            if (bitmap != null)
			            {
				            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		
				            File f = new File(directory.getPath(), file_name);
				            //write the bytes in file
				            FileOutputStream fo = new FileOutputStream(f);
							try {
								fo.write(bytes.toByteArray());
							} finally {
								// Closing in finally releases the file handle even when the write
								// fails; that IOException then reaches the catch below with flag
								// still false.
								fo.close();
							}
							flag = true;
			            }
						
						// The media-scanner broadcast is sent only after a successful write, so
						// other apps can index the new file.
						if (flag)
							context.sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ACHelper
											.getFileUri(context, new File(
													directory.getPath()
															+ File.separator
															+ file_name)
															.getAbsolutePath())));

			        }
				
		       
			}
			catch (FileNotFoundException e)
			{
			    Log.d(TAG, e.getMessage(), e);
			} catch (IOException e) {
				Log.d(TAG, e.getMessage(), e);
			} finally {
				// Releases the stream and connection on every path through the try block.
				ACHelper.closeQuietly(in, connection);
			}
		
		return flag;
	}

}
