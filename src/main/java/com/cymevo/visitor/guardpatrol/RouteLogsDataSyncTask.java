/*
 * Uploads unsynchronized patrol route logs to the server on a background thread and shows progress
 * in a status-bar notification. onPreExecute opens the patrol data source and posts the
 * notification. doInBackground walks the unsynced route-log cursor. For each log it uploads any
 * local start and end images to S3 with session credentials fetched from the token endpoint, then
 * posts the log and its stop swipes as JSON, and marks the log synced when the server answers
 * status 1. exceptionMessage is shared state: the background loop writes the latest outcome into
 * it and onPostExecute shows it as the final notification text.
 */
package com.cymevo.visitor.guardpatrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.CheckConnection;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteLogsDataSyncTask extends AsyncTask<String, String, String>{
	
	private static final String TAG = "RouteLogsDataSyncTask";
	Context context;
	ACPatrolDataSource patrolDataSource;
	RemoteViews contentView;
	private NotificationManager notificationManager;
	private Notification myNotification;
	/**
	 * Every notify call uses this one id, so each update replaces the same notification instead of
	 * adding a new one.
	 */
	private static final int MY_NOTIFICATION_ID = 3;
	AppResponseBean response;
	/**
	 * Both counters feed the progress and final text; recordsSynchronized grows only on a
	 * confirmed server status of 1.
	 */
	int recordsToSync = 0;
	int recordsSynchronized = 0;
	/**
	 * Set only when the network is lost; once true it is never reset, so it ends the record loop
	 * for the rest of this run.
	 */
	boolean onLocalExp = false;
	/**
	 * Created once per task, on the first log that needs an upload, and reused for later logs
	 * together with Bucket.
	 */
	AmazonS3Client s3Client;
	String exceptionMessage = "";
	/**
	 * Filled by parseToken; null means no usable token has been fetched yet in this task.
	 */
	String Bucket;
	String SessionToken;
	String SecretAccessKey;
	String Expiration;
	String AccessKeyId;
	String UserId;
	
	public RouteLogsDataSyncTask(Context mContext){
		this.context = mContext;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// onPreExecute runs on the UI thread before doInBackground, so the data source and
		// notification objects already exist when the background loop uses them.
		patrolDataSource = ACPatrolDataSource.getInstanceDataSource(context);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        myNotification = ACHelper.getNotification(context);
        contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        contentView.setTextViewText(R.id.notification_title,context.getString(R.string.synchronizing_route_logs));
        contentView.setTextViewText(R.id.notification_sub_title, context.getString(R.string.synchronizing_route_logs));
        // Progress is reported as subtitle text, so the progress bar is hidden.
        contentView.setViewVisibility(R.id.notification_progressbar, View.GONE);
        Intent notificationIntent = new Intent();
        // The intent is empty, so tapping the notification opens nothing; FLAG_IMMUTABLE supplies
        // the mutability flag that recent Android versions require.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        myNotification.contentView = contentView;
        myNotification.contentIntent = contentIntent; 
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
	}

	@Override
	protected String doInBackground(String... data) {
		// With invalid cached credentials no records are read and the final text is set in the
		// else branch at the end.
		boolean isValidCred = new ACHelper().areCachedCredValid(context);
		if (isValidCred) {
			Cursor routeCursor = patrolDataSource.getUnSyncRouteLogs();
			recordsToSync += routeCursor.getCount();
			if (routeCursor != null && routeCursor.getCount() > 0) {
				routeCursor.moveToFirst();
				while (!routeCursor.isAfterLast()) {
					// The count shown here is taken before the current record is processed, so it
					// lags by one.
					// The text is built here; onProgressUpdate sets it on the notification and
					// re-posts it from the UI thread.
					publishProgress(context.getString(R.string.synchronized_label) + recordsSynchronized + " / "
							+ recordsToSync + context.getString(R.string.route_logs));
					// Read before the try block so the image and sync-status updates below can key
					// on it.
					final String routeLogGuId = routeCursor.getString(routeCursor.getColumnIndex("route_log_guid"));
					try {
						String imageFileFullPath = new String();
						String imageFileName = new String();
						String routeStartImage = null;
						String routeEndImage = null;
						routeStartImage = routeCursor.getString(routeCursor.getColumnIndex("route_start_image"));
						routeEndImage = routeCursor.getString(routeCursor.getColumnIndex("route_end_image"));
						
						// If either image is missing, as null or the literal text "null", both are
						// dropped and neither picture field is sent with the log.
						if (routeStartImage == null || routeStartImage.equals("null") 
								|| routeEndImage == null || routeEndImage.equals("null")) {
							routeStartImage = null;
							routeEndImage = null;
							
						} else if (routeStartImage.contains("___") && routeEndImage.contains("___")) {
							// Both images were already uploaded
						}else{
							// The token is requested only when the first upload is needed; on a
							// 401 the same request is sent once more, and parseToken runs only on
							// a 200.
							if(Bucket ==null || s3Client == null){
								ServerConnection conn = new ServerConnection("m_get_token_url");
								conn.setIs_service_call(true);
								AppResponseBean tokenResponse = conn.getResponse(context);
								if (tokenResponse.getStatusCode() == 200) {
									parseToken(tokenResponse.getAppData());
								}else if (tokenResponse.getStatusCode() == 401) {
									AppResponseBean response1 = conn.getResponse(context);
									if (response1.getStatusCode() == 200) {
										parseToken(response1.getAppData());	
									}
								}
								// No token after both tries leads to the IllegalStateException
								// handler below, so this log is skipped without being posted.
								if (Bucket == null) {
									throw new IllegalStateException("Upload token unavailable");
								}
								BasicSessionCredentials sessionCredential = new BasicSessionCredentials(AccessKeyId, 
																							SecretAccessKey, SessionToken);
								s3Client = new AmazonS3Client(sessionCredential);
							}
							
							// An existing file is uploaded under
							// "user_content/patrol_guard_image/" plus the encoded timestamp, "___"
							// and the last path segment, so "/x/y/a.jpg" ends as "...___a.jpg".
							// The new name is stored before the local file is deleted, so a later
							// run sees the "___" name and does not upload it again.
							File imageFile = new File(routeStartImage);
							if (imageFile.exists()) {
								imageFileFullPath = routeStartImage;
								String[] imageName = imageFileFullPath.split("/",-1);
				    			 imageFileName = imageName[imageName.length-1];
				    			 SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
				    								Locale.US);
				    			 String timeStamp = simpleDateFormat.format(new Date());
				    			 imageFileName = ACHelper.getEncodedString(timeStamp) + "___" + imageFileName;
								PutObjectRequest por = new PutObjectRequest(Bucket, "user_content/patrol_guard_image/" + imageFileName,new File(imageFileFullPath));							
								s3Client.putObject(por);
								patrolDataSource.updatePatrolStartImage(routeLogGuId, imageFileName);
								new File(imageFileFullPath).delete();
								routeStartImage = imageFileName;
							}else if (!routeStartImage.contains("___")) {
								routeStartImage = null;
							}
							
							File imageFile1 = new File(routeEndImage);
							if (imageFile1.exists()) {
								imageFileFullPath = routeEndImage;
								String[] imageName = imageFileFullPath.split("/",-1);
				    			 imageFileName = imageName[imageName.length-1];
				    			 SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
				    								Locale.US);
				    			 String timeStamp = simpleDateFormat.format(new Date());
				    			 imageFileName = ACHelper.getEncodedString(timeStamp) + "___" + imageFileName;
								PutObjectRequest por = new PutObjectRequest(Bucket, "user_content/patrol_guard_image/" + imageFileName,new File(imageFileFullPath));							
								s3Client.putObject(por);
								patrolDataSource.updatePatrolEndImage(routeLogGuId, imageFileName);
								new File(imageFileFullPath).delete();
								routeEndImage = imageFileName;
							}else if (!routeEndImage.contains("___")) {
								routeEndImage = null;
							}
						}
						
						// The body holds an array with a single log object built from the current
						// cursor row.
						ServerConnection conn = new ServerConnection("m_add_patrol_details_url");
						conn.setIs_service_call(true);
						JSONArray json = new JSONArray();
						JSONObject jsonObj = new JSONObject();
							jsonObj.put("route_id", routeCursor.getString(routeCursor.getColumnIndex("route_id")));
				            jsonObj.put("status", routeCursor.getString(routeCursor.getColumnIndex("log_status")));
				            jsonObj.put("version_number", routeCursor.getString(routeCursor.getColumnIndex("version_number")));
				            jsonObj.put("started_on", routeCursor.getString(routeCursor.getColumnIndex("started_on")));
				            jsonObj.put("ended_on", routeCursor.getString(routeCursor.getColumnIndex("ended_on")));
				            jsonObj.put("guid", routeCursor.getString(routeCursor.getColumnIndex("route_log_guid")));
				            if (routeStartImage != null) {
				            	jsonObj.put("starting_picture", routeStartImage);
				            }
				            if (routeEndImage != null) {
				            	jsonObj.put("ending_picture", routeEndImage);
				            }
				            // All stop swipes recorded for this log go into swipe_details, which
				            // is an empty array when there are none.
				            Cursor stopSwipeCursor = patrolDataSource.getPatrolStopSwipesByLog(routeLogGuId);
				            JSONArray swipeArray = new JSONArray();
				            if (stopSwipeCursor != null && stopSwipeCursor.getCount() > 0) {
				            	stopSwipeCursor.moveToFirst();
				            	while (!stopSwipeCursor.isAfterLast()) {
				            		JSONObject json2 = new JSONObject();
				            		json2.put("patrol_stop_id", stopSwipeCursor.getString(stopSwipeCursor.getColumnIndex("stop_id")));
				            		json2.put("swiped_on", stopSwipeCursor.getString(stopSwipeCursor.getColumnIndex("swipe_timestamp")));
				            		json2.put("latitude", stopSwipeCursor.getString(stopSwipeCursor.getColumnIndex("swipe_latitude")));
				            		json2.put("longitude", stopSwipeCursor.getString(stopSwipeCursor.getColumnIndex("swipe_longitude")));
				            		json2.put("swipe_guid", stopSwipeCursor.getString(stopSwipeCursor.getColumnIndex("swipe_guid")));
				            		swipeArray.put(json2);
				            		stopSwipeCursor.moveToNext();
				            	}
				            }
				            stopSwipeCursor.close();
				            jsonObj.put("swipe_details", swipeArray);
				        json.put(jsonObj);
				            
						conn.addParams("patrol_details", json);
						response = conn.getResponse(context);
					
						// The log is marked synced only for HTTP 200 with status 1; any other
						// result leaves it unsynced for a later run.
						if (response.getStatusCode() == 200) {
							String responseData = response.getAppData();
							JSONObject jsonComp = new JSONObject(responseData);
							int status = jsonComp.getInt("status");
							if (status == 1) {
								recordsSynchronized++;
								patrolDataSource.updateRouteLogSyncStatus(routeLogGuId, "yes");
							}
						}else if (response.getStatusCode() == 401) {
							response = conn.getResponse(context);
							if (response.getStatusCode() == 200) {
								String responseData = response.getAppData();
								JSONObject jsonComp = new JSONObject(responseData);
								int status = jsonComp.getInt("status");
								if (status == 1) {
									recordsSynchronized++;
									patrolDataSource.updateRouteLogSyncStatus(routeLogGuId, "yes");
								}	
							}
						}
					} catch (NotAuthorizedException e) {
						Log.i(TAG, e.getMessage(), e);
						exceptionMessage = new ACHelper().getNotAuthorizedMsg(e, context);
					} catch (NoNetworkConnException e) {
						Log.d(TAG, e.getMessage(), e);
						exceptionMessage = context.getString(R.string.noNetworkConnection);
						onLocalExp = true;
					} catch (ServerSystemException e) {
						Log.i(TAG, e.getMessage(), e);
						exceptionMessage = context.getString(R.string.systemErrorMessage);
					} catch (JSONException e) {
						Log.i(TAG, e.getMessage(), e);
						exceptionMessage  = context.getString(R.string.systemErrorMessage);
					} catch (AmazonServiceException e) {
						exceptionMessage = context.getString(R.string.systemErrorMessage);
						Log.i(TAG, e.getMessage(), e);
					} catch (AmazonClientException e) {
						exceptionMessage = context.getString(R.string.noNetworkConnection);
						Log.i(TAG, e.getMessage(), e);
					} catch (IllegalStateException e) {
						Log.i(TAG, e.getMessage(), e);
						boolean isConnected = new CheckConnection().isConnected(context);
						if (!isConnected) {
							exceptionMessage = context.getString(R.string.noNetworkConnection);
						}else{
							exceptionMessage = context.getString(R.string.systemErrorMessage);
						}
					}
					
					// The break leaves the cursor on the failed record; the cursor is closed after
					// the loop either way.
					if (onLocalExp) {
						break;
					}else{
						routeCursor.moveToNext();
					}
					
					// After a non-network error this overwrites the error text with the running
					// count, so the final notification shows, for example, 2 / 5 when two of five
					// logs synced.
					if (!onLocalExp) {
						exceptionMessage = context.getString(R.string.synchronized_label) + recordsSynchronized + " / "
								+ recordsToSync + context.getString(R.string.route_logs);
					}
				}
				routeCursor.close();
			}else {
				// An empty cursor ends the work with only this message and no server calls.
				exceptionMessage = context.getString(R.string.no_records_to_synchronize_msg);
			}
		}else{
			exceptionMessage = context.getString(R.string.invalid_login_cred_label);
		}
		
		// The result is not used; onPostExecute reads exceptionMessage instead.
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// values[0] is the only string publishProgress sends, the count text built in the loop.
		contentView.setTextViewText(R.id.notification_sub_title, values[0]);
		myNotification.contentView = contentView;
		notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The final update can be dismissed by a tap, and DEFAULT_ALL adds the system's default
		// sound, vibration and lights to it.
		myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		myNotification.defaults |= Notification.DEFAULT_ALL;
		contentView.setTextViewText(R.id.notification_sub_title, exceptionMessage); 
		myNotification.contentView = contentView;
		notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
	}
	
	/**
	 * getString throws JSONException if any key is missing, so Bucket is set only after the four
	 * keys before it are read. A throw here reaches the JSONException handler and the current log
	 * is skipped.
	 */
	private void parseToken(String data) throws JSONException{
		JSONObject json = new JSONObject(data);
		SessionToken = json.getString("SessionToken");
		SecretAccessKey = json.getString("SecretAccessKey");
		Expiration = json.getString("Expiration");
		AccessKeyId = json.getString("AccessKeyId");
		Bucket = json.getString("Bucket");
		UserId = json.getString("UserId");
	}
}
