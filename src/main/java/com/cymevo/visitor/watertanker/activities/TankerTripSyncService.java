/*
 * Uploads locally stored tanker trips that are not yet synced to the server, one record at a time,
 * and shows progress in a single notification. onCreate posts the notification. onHandleIntent
 * walks the unsynced rows, uploads any trip images to S3 with temporary credentials from a token
 * endpoint, and then posts the trip through insertTankerTrip, which marks the row synced when the
 * server accepts it. onDestroy replaces the notification with the final text held in
 * exceptionMessage. The counters, credentials, community directory and last message live in
 * fields, so these steps share them.
 */
package com.cymevo.visitor.watertanker.activities;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACImageResize;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.CheckConnection;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.SDCardException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankerTripDataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TankerTripSyncService extends IntentService {

	private static final String TAG = "SyncTankerTrips";
	/**
	 * The start, progress and final updates all use this id, so each one replaces the same
	 * notification.
	 */
	private static final int MY_NOTIFICATION_ID = 5;

	Context context;
	private NotificationManager notificationManager;
	private Notification myNotification;
	private Handler handler;
	/**
	 * Neither counter is reset in onHandleIntent, so the totals add up across every intent handled
	 * before onDestroy.
	 */
	int recordsToSync = 0;
	int recordsSynchronized = 0;
	String notificationTitle;
	String notificationText;
	AppResponseBean response;
	ACTankerTripDataSource tripsDbHelper;
	boolean onLocalExp = false;
	/**
	 * Holds the text shown as the final notification subtitle. It is overwritten by either an
	 * error message or the progress line.
	 */
	String exceptionMessage = "";

	/**
	 * These six values are filled by parseToken before each record with images is uploaded. They
	 * are then read to build s3Client.
	 */
	String SessionToken;
	String SecretAccessKey;
	String Expiration;
	String AccessKeyId;
	String Bucket;
	String UserId;
	AmazonS3Client s3Client;
	/**
	 * Resolved once per intent, from preferences or from the server. It forms the middle of every
	 * uploaded object key.
	 */
	String currentCommunityDir = "";

	public TankerTripSyncService() {
		super("SyncTankerTrips");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this.getApplicationContext();
		handler = new Handler();

		tripsDbHelper = ACTankerTripDataSource.getInstanceDataSource(context);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		myNotification = ACHelper.getNotification(context);
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.custom_notification);
		views.setTextViewText(R.id.notification_title, context.getString(R.string.trip_sync_content_title));
		views.setTextViewText(R.id.notification_sub_title, context.getString(R.string.trip_sync_content_text));
		Intent notificationIntent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		myNotification.contentView = views;
		myNotification.contentIntent = pendingIntent;
		notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		onLocalExp = false;
		Cursor c = tripsDbHelper.getTankTripsbySyncStatus();
		// The total counts records already synced by this instance plus the rows now pending. For
		// example, 3 synced earlier and 4 pending gives 3 / 7 at the start.
		recordsToSync = recordsSynchronized + c.getCount();
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			String mPackage = getPackageName();
			RemoteViews views = new RemoteViews(mPackage, R.layout.custom_notification);
			Intent notificationIntent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			views.setTextViewText(R.id.notification_title, context.getString(R.string.trip_sync_content_title));
			views.setProgressBar(R.id.notification_progressbar, 0, 0, true);

			try {
				SharedPreferences settings = getSharedPreferences("Login", MODE_PRIVATE);
				currentCommunityDir = settings.getString("community_dir", "");
				// An empty stored value means no directory is cached, so the server is asked. Its
				// exceptions are handled by the outer catch blocks and end the pass.
				if (currentCommunityDir.length() == 0) {
					currentCommunityDir = getCurrentCommunityDir();
				}
				while (true) {
					if (c.isAfterLast()) {
						break;
					}
					views.setTextViewText(R.id.notification_sub_title, context.getString(R.string.synzed_msg_label) + " " + recordsSynchronized + " / " + recordsToSync + " " + context.getString(R.string.tanker_trips_msg));
					myNotification.contentView = views;
					myNotification.contentIntent = pendingIntent;
					notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
					ArrayList<String> tripImages = new ArrayList<>();
					// Columns 5 to 7 hold up to three local image paths. Null columns are skipped,
					// so a trip without images goes straight to insertTankerTrip with no image
					// list.
					if (c.getString(5) != null) {
						tripImages.add(c.getString(5));
					}
					if (c.getString(6) != null) {
						tripImages.add(c.getString(6));
					}
					if (c.getString(7) != null) {
						tripImages.add(c.getString(7));
					}
					// A fresh S3 client is built for each record from the credentials just
					// fetched.
					ACImageResize imageresize = new ACImageResize(context);
					try {
						if (tripImages.size() == 0) {
							insertTankerTrip(c, null);
						} else {
							// A token is fetched for each record that has images, and a 401 is
							// retried once. If neither call returns 200, the record is skipped
							// and keeps its unsynced status.
							ServerConnection httpConn = new ServerConnection("m_get_token_url");
							AppResponseBean response = httpConn.getResponse(context);
							if (response.getStatusCode() == 200) {
								parseToken(response.getAppData());
							} else if (response.getStatusCode() == 401) {
								response = httpConn.getResponse(context);
								if (response.getStatusCode() == 200) {
									parseToken(response.getAppData());
								}
							}
							if (response.getStatusCode() != 200)
								throw new IllegalStateException("Upload token not received");
							BasicSessionCredentials awsCreds = new BasicSessionCredentials(AccessKeyId, SecretAccessKey, SessionToken);
							s3Client = new AmazonS3Client(awsCreds);
							JSONArray jsonImageDetails = new JSONArray();
							for (String x : tripImages) {
								// If the file is missing, the path is kept unchanged, its length
								// reads as 0, and the FileNotFoundException below skips the
								// record.
								String imagePath = x;
								// check whether image exists or not
								if (new File(imagePath).exists()) {
									// resize the image before upload
									imagePath = imageresize.resizeImageWithPicasso(imagePath, 720, 1020);
								}

								long iFile = new File(imagePath).length();
								DecimalFormat form = new DecimalFormat("###.##");
								// The division is on whole numbers before formatting, so the size
								// is in whole kilobytes. For example, 2560 bytes gives "2".
								String fileSize = (""+form.format((iFile/1024)));
								if (iFile == 0) {
									throw new FileNotFoundException("File not found");
								}
								// The limit of -1 keeps trailing empty parts, so the last part is
								// the file name. For example, "/sdcard/a/img.jpg" gives "img.jpg".
								String[] fileNameSplit = imagePath.split("/", -1);
								int count = fileNameSplit.length;
								String fileName = fileNameSplit[count - 1];
								String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
								// Prefixing the encoded time stamp gives repeated uploads of the
								// same file name different keys, stored under
								// user_content/<dir>/secured/.
								fileName = ACHelper.getEncodedString(timeStamp) + "___" + fileName;
								PutObjectRequest por = new PutObjectRequest(Bucket, "user_content/" + currentCommunityDir + "/secured/" + fileName, new File(imagePath));

								s3Client.putObject(por);

								JSONObject jsonImageDetail = new JSONObject();
								jsonImageDetail.put("file_name", fileName);
								jsonImageDetail.put("file_size", fileSize);
								jsonImageDetails.put(jsonImageDetail);
							}

							// The image list is sent only after every image of the record
							// uploaded. Any failure above skips the insert, and the row stays
							// unsynced.
							String syncedTripId = insertTankerTrip(c, jsonImageDetails.toString());
							if (syncedTripId != null) {
								// Now delete original images
								for (String x : tripImages) {
									if (new File(x).exists()) {
										new File(x).delete();
									}
								}
							}
						}

					} catch (NotAuthorizedException authEx) {
						Log.i(TAG, authEx.getMessage(), authEx);
						exceptionMessage = context.getString(R.string.notAuthorizedError);
					} catch (NoNetworkConnException netConnEx) {
						// keep the remaining records offline and stop syncing
						Log.d(TAG, netConnEx.getMessage(), netConnEx);
						exceptionMessage = context.getString(R.string.noNetworkConnection);
						onLocalExp = true;
						break;
					} catch (ServerSystemException serverEx) {
						Log.i(TAG, serverEx.getMessage(), serverEx);
						exceptionMessage = context.getString(R.string.systemErrorMessage);
					} catch (AmazonServiceException amazonEx) {
						exceptionMessage = context.getString(R.string.systemErrorMessage);
						Log.i(TAG, amazonEx.getMessage(), amazonEx);
					} catch (AmazonClientException amazonEx) {
						exceptionMessage = context.getString(R.string.noNetworkConnection);
						Log.i(TAG, amazonEx.getMessage(), amazonEx);
					} catch (JSONException jsonEx) {
						Log.i(TAG, jsonEx.getMessage(), jsonEx);
						exceptionMessage = context.getString(R.string.systemErrorMessage);
						break;
					} catch (IllegalStateException ievEx) {
						Log.i(TAG, ievEx.getMessage(), ievEx);
						if (new CheckConnection().isConnected(context)) {
							exceptionMessage = context.getString(R.string.systemErrorMessage);
						} else {
							exceptionMessage = context.getString(R.string.noNetworkConnection);
						}

					} catch (FileNotFoundException fileNotFoundEx) {
						Log.i(TAG, fileNotFoundEx.getMessage(), fileNotFoundEx);
						exceptionMessage = context.getString(R.string.systemErrorMessage);
					}

					// A failed record is still passed over here, so it is retried only on a later
					// pass. The progress line overwrites any error message from a caught failure
					// that did not break the loop.
					if (!onLocalExp) {
						c.moveToNext();
						if(!onLocalExp) {
							exceptionMessage = context.getString(R.string.synzed_msg_label) + " " + recordsSynchronized + " / " + recordsToSync + " " + context.getString(R.string.tanker_trips_msg);
						}
					} else {
						break;
					}
				}

			} catch (ServerSystemException serverEx) {
				Log.i(TAG, serverEx.getMessage(), serverEx);
				exceptionMessage = context.getString(R.string.systemErrorMessage);
			}catch(NoNetworkConnException netConnEx){
				Log.i(TAG, netConnEx.getMessage(), netConnEx);
				exceptionMessage = context.getString(R.string.noNetworkConnection);
			}catch(JSONException jsonEx){
				Log.i(TAG, jsonEx.getMessage(), jsonEx);
				exceptionMessage = context.getString(R.string.systemErrorMessage);
			}catch(NotAuthorizedException authEx){
				exceptionMessage = context.getString(R.string.notAuthorizedError);
				Log.i(TAG, authEx.getMessage(), authEx);
			} catch(SDCardException sdcEx){
				Log.i(TAG, sdcEx.getMessage(), sdcEx);
				exceptionMessage = sdcEx.getMessage();
				onLocalExp = true;
			}

		} else {
			exceptionMessage = "No Records to synchornize";
		}
		// c.getCount() is called above before the null test, so the cursor is assumed non-null
		// here.
		c.close();
	}

	@Override
	public void onDestroy() {
		notificationTitle = context.getString(R.string.trip_sync_content_title);
		Intent notificationIntentEnd = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntentEnd, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		myNotification.defaults|= 0xFFFFFFFF;
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.custom_notification);
		views.setTextViewText(R.id.notification_title, notificationTitle);
		views.setTextViewText(R.id.notification_sub_title, exceptionMessage);
		views.setProgressBar(R.id.notification_progressbar, 0, 0, false);
		// The progress bar is both stopped and hidden, so only the title and message stay visible.
		views.setViewVisibility(R.id.notification_progressbar, View.GONE);

		myNotification.contentView = views;
		myNotification.contentIntent = pendingIntent;

		notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
		super.onDestroy();
	}


	/**
	 * Each key is read with getString, so a missing key raises JSONException and leaves the fields
	 * only partly updated.
	 */
	private void parseToken(String appdata) throws JSONException {
		JSONObject jsObject = new JSONObject(appdata);
		SessionToken = jsObject.getString("SessionToken");
		SecretAccessKey = jsObject.getString("SecretAccessKey");
		Expiration = jsObject.getString("Expiration");
		AccessKeyId = jsObject.getString("AccessKeyId");
		Bucket = jsObject.getString("Bucket");
		UserId = jsObject.getString("UserId");
	}

	/**
	 * No status code is checked. The response body is parsed as it is, and a missing community_dir
	 * key raises JSONException to the caller.
	 */
	private String getCurrentCommunityDir() throws NotAuthorizedException, ServerSystemException, NoNetworkConnException, JSONException {
		ServerConnection httpConn = new ServerConnection("m_get_community_dir_url");
		AppResponseBean response = httpConn.getResponse(context);
		JSONObject jobj = new JSONObject(response.getAppData());
		return jobj.getString("community_dir");

	}

	/*
	 * Insert entry into cloud master database
	 */
	private String insertTankerTrip(Cursor c, String imagePaths) throws NotAuthorizedException, ServerSystemException, NoNetworkConnException, JSONException {
		// Returns the server's trip id, or null when neither attempt got a 200 status. In that
		// case the row keeps its unsynced status.
		String tripId = null;
		ServerConnection httpConn = new ServerConnection("m_add_tanker_trip_url");
		// Columns 0 to 4 map to the posted fields, not in column order. Null values are sent as
		// empty strings, but the guid in column 8 is sent as it is.
		httpConn.addParams("type_id", c.getString(0) == null ? "" : c.getString(0));
		httpConn.addParams("vol_delv", c.getString(1) == null ? "" : c.getString(1));
		httpConn.addParams("trip_desc", c.getString(3) == null ? "" : c.getString(3));
		httpConn.addParams("staff_id", c.getString(4) == null ? "" : c.getString(4));
		httpConn.addParams("delv_on", c.getString(2) == null ? "" : c.getString(2));
		httpConn.addParams("guid", c.getString(8));
		if (imagePaths != null)
			httpConn.addParams("trip_imgs", imagePaths);
		response = httpConn.getResponse(context);
		// On success the row is marked synced by its guid before the response is parsed. So a
		// JSONException from parseTrip still leaves the row synced and the counter unchanged.
		if (response.getStatusCode() == 200) {
			tripsDbHelper.updateSyncStatus(c.getString(8));
			tripId = parseTrip(response.getAppData());
			recordsSynchronized++;
		} else if (response.getStatusCode() == 401) {
			response = httpConn.getResponse(context);
			if (response.getStatusCode() == 200) {
				tripsDbHelper.updateSyncStatus(c.getString(8));
				tripId = parseTrip(response.getAppData());
				recordsSynchronized++;
			}
		}
		return tripId;
	}
	/*
	 * Parse the trip id from the insert response
 	 */
	private String parseTrip(String appdata) throws JSONException {
		// Expects a JSON object with a string trip_id. Otherwise JSONException reaches
		// onHandleIntent and ends the pass.
		JSONObject tripJsObject = new JSONObject(appdata);
		String tripId = tripJsObject.getString("trip_id");
		return tripId;
	}

}
