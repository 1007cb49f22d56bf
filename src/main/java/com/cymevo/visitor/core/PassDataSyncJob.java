/*
 * Uploads visitor passes stored on the device to the server as an Android background task, showing
 * progress in one ongoing notification. onPreExecute posts the notification and opens the local
 * data source. doInBackground checks cached credentials and fetches temporary S3 session
 * credentials. It then walks two cursors in order: first unsynced new passes, each optionally with
 * a resized photo uploaded to S3 before the pass is posted, then passes whose exit is unsynced.
 * Outcomes build up in the shared fields recordsSynchronized and exceptionMessage, which
 * onPostExecute shows as the final notification text.
 */
package com.cymevo.visitor.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.cymevo.visitor.ACImageResize;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.CheckConnection;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.SDCardException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassDataSyncJob extends AsyncTask<String,String,String> {
	
	private static final String TAG="SynchronizingVisitorPa";

	ACVisitorDataSource visitorDbHelper;
	
	String notificationTitle;
	String notificationText;
	/**
	 * recordsToSync is the sum of both cursor counts. recordsSynchronized grows only when the
	 * server answers 200, either directly or on the single retry after a 401, so a run ending at
	 * "3 / 5" had two records fail or never reached.
	 */
	int recordsToSync=0;
	int recordsSynchronized=0;
	/**
	 * Set only when NoNetworkConnException is caught inside a loop, and never reset during a run;
	 * while it is true, each loop breaks after its current record instead of advancing.
	 */
	boolean onLocalExp=false;
	/**
	 * Holds the last status text, and each record overwrites it. After a record without the stop
	 * flag it is replaced by the progress string, so per-record errors other than network loss do
	 * not survive to the final notification.
	 */
	String exceptionMessage="";
	/**
	 * Read from the "Login" preferences, and fetched from the server only when the stored value is
	 * empty.
	 */
	String currentCommunityDir="";
	AppResponseBean response;
	/**
	 * Paths of the current record's original and resized photo, reset at the start of each record.
	 * deleteVisImage reads them after a successful post, so they must be set before
	 * insertPassDetails runs.
	 */
	String visImagePath=null;
    String resizeVisImagePath=null;
    Context context;


	private NotificationManager notificationManager;

	private Notification myNotification;  

    /**
     * A single id is used for every notify call, so each update replaces the same notification
     * rather than adding a new one.
     */
    private static final int MY_NOTIFICATION_ID=1;

	/**
	 * The S3 client and the session fields are filled from the token response by parseToken. They
	 * stay null when the token call never returns 200, and the Bucket check before each upload
	 * guards that case.
	 */
	AmazonS3Client s3Client;
	String AccessKeyId;
	String SecretAccessKey;
	String SessionToken;
	String Expiration;
	String Bucket;
	String UserId;

	/**
	 * Only the context is stored here. Everything else is set up in onPreExecute, which AsyncTask
	 * runs on the main thread before doInBackground.
	 */
	PassDataSyncJob(Context ctx){
		context=ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Obtained here so the data source already exists when doInBackground queries it.
		visitorDbHelper = ACVisitorDataSource.getInstanceDataSource(context);   

		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		myNotification = ACHelper.getNotification(context);
		
		RemoteViews mContentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
		mContentView.setTextViewText(R.id.notification_title, context.getString(R.string.synchronizing_visitors));
		mContentView.setTextViewText(R.id.notification_sub_title, context.getString(R.string.synchronizing_visitors));

		// An empty Intent is wrapped so the notification has a content intent. FLAG_IMMUTABLE
		// meets the mutability flag that newer Android versions require for PendingIntents.
		Intent dummyActivityIntent = new Intent();
		PendingIntent dummyPendingIntent = PendingIntent.getActivity(context, 0, dummyActivityIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

		myNotification.contentView = mContentView;
		myNotification.contentIntent = dummyPendingIntent;
		notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
		
	}
	
	@Override
	protected String doInBackground(String... params) {
		// If the cached credentials are not valid, no server call is made and only the
		// invalid-login message is shown.
		if(new ACHelper().areCachedCredValid(context)){

        	Cursor passesBySync = visitorDbHelper.getVistorsBySync();
			Cursor PassesByExit = visitorDbHelper.getVistorsByExitSync();
			// Counts are summed up front for the progress text; for example, 3 new passes and 2
			// pending exits give recordsToSync 5.
			recordsToSync=recordsToSync+passesBySync.getCount()+PassesByExit.getCount();

			if((passesBySync!=null && passesBySync.getCount()>0) || (PassesByExit!=null && PassesByExit.getCount()>0)) {
				// Both cursors are positioned even when one is empty. On an empty cursor
				// moveToFirst leaves it after the last row, so that loop's isAfterLast check skips
				// it.
				passesBySync.moveToFirst();
				PassesByExit.moveToFirst();
				RemoteViews mContentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
				
				Intent dummyActivityIntent = new Intent();
				PendingIntent dummyPendingIntent = PendingIntent.getActivity(context, 0, dummyActivityIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
				
				mContentView.setTextViewText(R.id.notification_title,context.getString(R.string.sync_visitor_passes));
				// Indeterminate progress bar, since per-record progress is shown as text in the
				// sub-title instead.
				mContentView.setProgressBar(R.id.notification_progressbar, 0, 0, true);

				String imgName=null;

            	try{

					// Fetches temporary upload credentials. On 401 the call is repeated once; a
					// second failure, or any other status, leaves the credential fields unset.
					ServerConnection serverConn = new ServerConnection("m_get_token_url") ;
					serverConn.setIs_service_call(true);
					AppResponseBean tokenResponse=serverConn.getResponse(context);
					if(tokenResponse.getStatusCode() == 200) {
						parseToken(tokenResponse.getAppData());
					}else if(tokenResponse.getStatusCode() == 401){
						tokenResponse=serverConn.getResponse(context);
						if(tokenResponse.getStatusCode() == 200)
							parseToken(tokenResponse.getAppData());
					}

					// The client is built even if the fields are null. Uploads are then stopped by
					// the Bucket null check, which throws AmazonServiceException for that record.
					BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(AccessKeyId, SecretAccessKey, SessionToken);

					s3Client = new AmazonS3Client(sessionCredentials);

					SharedPreferences pref = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
					currentCommunityDir=pref.getString("community_dir","");
					// A failure of this server call escapes to the outer catch blocks, so no pass
					// is synced in that run.
					if(currentCommunityDir.length()==0)
						currentCommunityDir=getCurrentCommunityDir();


					while(!passesBySync.isAfterLast()) {
						// insert passes to server from SQLite
						mContentView.setTextViewText(R.id.notification_sub_title, context.getString(R.string.synchronized_label)+recordsSynchronized+" / "+recordsToSync+context.getString(R.string.visitor_passes_label));
						myNotification.contentView = mContentView;
						myNotification.contentIntent = dummyPendingIntent;
						
						// The notification is posted from this thread, so its content view is not
						// changed while it is being sent.
						notificationManager.notify(MY_NOTIFICATION_ID, myNotification);

						imgName = new String();
						// Column 19 holds the stored photo value, which leads to three cases. A
						// null, "null" or empty value posts the pass without an image. A value
						// containing "___" is a name that was already uploaded and is sent as is.
						// Any other value is a local file path, which is resized and uploaded
						// first.
						String vis_img = passesBySync.getString(19);
						visImagePath=null;
						resizeVisImagePath=null;
						try {
							if (vis_img == null) {
								insertPassDetails(passesBySync, null);
								visImagePath=null;
							}
							else if(vis_img!=null && (vis_img.equals("null") || vis_img.length()==0)){
								insertPassDetails(passesBySync, null);
								visImagePath=null;
							}
							else if(vis_img!=null && vis_img.length()>0) {
	                            try {
									visImagePath=vis_img;
									// "___" is the separator this code puts between the encoded
									// timestamp and the file name when it builds an upload key.
									// Its presence means the photo reached S3 in an earlier run
									// whose pass post did not complete.
									if (vis_img.contains("___")) {
										insertPassDetails(passesBySync, vis_img);
									}
									else{
										if (new File(vis_img).exists()) {

	                                        // The photo is resized to 300 by 300. A zero-length
	                                        // result counts as a missing file and goes to the
	                                        // FileNotFoundException handler.
	                                        String resImgPath = new ACImageResize(context).resizeVisitorImageWithPicasso(vis_img, 300, 300);
											resizeVisImagePath=resImgPath;
	                                        if (new File(resImgPath).length() == 0)
	                                            throw new FileNotFoundException("File not found. File name :" + new File(resImgPath).getName());

	                                        // Takes the last path segment; for example
	                                        // "/data/cache/abc.jpg" yields "abc.jpg". The -1 limit
	                                        // keeps trailing empty segments, so a path ending in
	                                        // "/" would give an empty name.
	                                        String[] arrName = resImgPath.split("/", -1);

	                                        imgName = arrName[arrName.length - 1];

											// The key is the encoded form of a "yyyyMMdd_HHmmss"
											// timestamp, then "___", then the file name. The
											// timestamp prefix keeps repeated uploads of the same
											// file name apart.
											String encodedVisitorImgName = ACHelper.getEncodedString(new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));

	                                        encodedVisitorImgName=encodedVisitorImgName.concat("___").concat(imgName);

	                                        if (Bucket == null)
	                                            throw new AmazonServiceException("Upload credentials unavailable");
	                                        PutObjectRequest por = new PutObjectRequest(Bucket, "user_content/visitor_photos/" + encodedVisitorImgName, new File(resImgPath));

											s3Client.putObject(por);

	                                        // The uploaded name is saved locally under the pass
	                                        // guid (column 33) before the pass is posted. If the
	                                        // post then fails, the next run takes the "___" branch
	                                        // and does not upload again.
	                                        visitorDbHelper.updateVisitorImage(passesBySync.getString(33), encodedVisitorImgName);
	                                        insertPassDetails(passesBySync, encodedVisitorImgName);
	                                    } else {

	                                        throw new FileNotFoundException("File not found. File name :" + new File(vis_img).getName());
	                                    }
	                                }
	                            }
	                            catch (FileNotFoundException | SDCardException e){
									// A missing photo or an SD card error is logged to Crashlytics
									// together with the pass guid and visitor name. The pass is
									// then posted without an image, so a lost photo does not block
									// the record. Exceptions from that retry escape to the outer
									// handlers.
									Log.i(TAG, e.getMessage(), e);
									exceptionMessage = context.getString(R.string.systemErrorMessage);
									FirebaseCrashlytics.getInstance().log(" Pass Guid :" + passesBySync.getString(passesBySync.getColumnIndex("guid")));
									FirebaseCrashlytics.getInstance().log(" Visitor Name : " + passesBySync.getString(passesBySync.getColumnIndex("visitor_name")));
									FirebaseCrashlytics.getInstance().recordException(e);

	                                insertPassDetails(passesBySync,null);
	                            }
	                        }
						} catch (NotAuthorizedException e) {
							Log.i(TAG, e.getMessage(), e);
							exceptionMessage = new ACHelper().getNotAuthorizedMsg(e, context);
						} catch (NoNetworkConnException e) {
							Log.d(TAG, e.getMessage(), e);
							exceptionMessage = context.getString(R.string.noNetworkConnection);
							onLocalExp=true;
						} catch (ServerSystemException | JSONException e) {
							Log.i(TAG, e.getMessage(), e);
							exceptionMessage = context.getString(R.string.systemErrorMessage);
						} catch (AmazonServiceException e) {
							exceptionMessage = context.getString(R.string.systemErrorMessage);
							Log.i(TAG, e.getMessage(), e);
						} catch (AmazonClientException e) {
							exceptionMessage = context.getString(R.string.noNetworkConnection);
							Log.i(TAG, e.getMessage(), e);
						} catch (IllegalStateException e) {
							Log.i(TAG, e.getMessage(), e);
							// Chooses the message from the current connectivity: no network if
							// disconnected, otherwise a system error.
							if (!new CheckConnection().isConnected(context))
								exceptionMessage = context.getString(R.string.noNetworkConnection);
							else
								exceptionMessage = context.getString(R.string.systemErrorMessage);
						}

						// The inner check always holds here, since it repeats the outer one. The
						// message becomes the current progress count for the final notification.
						if(!onLocalExp) {

							passesBySync.moveToNext();
							if (!onLocalExp)
								exceptionMessage = context.getString(R.string.synchronized_label) + recordsSynchronized + " / " + recordsToSync + context.getString(R.string.visitor_passes_label);
						}else break;	
					}//synchronization of passes completes over here.
					
					// Closed here because it is done with. The finally block closes both cursors
					// again, whichever path is taken.
					passesBySync.close();

					// Sends exit updates for passes whose exit has not been synced. It uses the
					// same progress text and stop-flag rules as the insert loop. The flag is not
					// reset, so a network stop in the first loop lets this loop handle one record
					// and then break.
					while(!PassesByExit.isAfterLast()){
						mContentView.setTextViewText(R.id.notification_sub_title, context.getString(R.string.synchronized_label) +recordsSynchronized+" / "+recordsToSync+context.getString(R.string.visitor_passes_label));
						myNotification.contentView = mContentView;
						myNotification.contentIntent = dummyPendingIntent;
						
						notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
						try {
							updatePassDetails(PassesByExit);
						} catch (NotAuthorizedException e) {
							Log.i(TAG, e.getMessage(), e);
							exceptionMessage =  new ACHelper().getNotAuthorizedMsg(e, context);
						} catch (NoNetworkConnException e) {
							Log.d(TAG, e.getMessage(), e);
							exceptionMessage = context.getString(R.string.noNetworkConnection);
							onLocalExp=true;//update pass status request not being sent.
						}
						catch (ServerSystemException e) {
							Log.i(TAG, e.getMessage(), e);
							exceptionMessage = context.getString(R.string.systemErrorMessage);
						}
						catch (JSONException e){
							Log.i(TAG, e.getMessage(), e);
							exceptionMessage = context.getString(R.string.systemErrorMessage);
						}
						if(!onLocalExp) {
							PassesByExit.moveToNext();
							if (!onLocalExp)
								exceptionMessage = context.getString(R.string.synchronized_label) + recordsSynchronized + " / " + recordsToSync + context.getString(R.string.visitor_passes_label);
						}
						else break;
					}//updations of passes completes over here.	
				}		
			catch (NotAuthorizedException e) {
				exceptionMessage = new ACHelper().getNotAuthorizedMsg(e, context);
				Log.i(TAG, e.getMessage(), e);
			}
			catch (NoNetworkConnException e) {
				Log.i(TAG, e.getMessage(), e);
				exceptionMessage = context.getString(R.string.noNetworkConnection);
			}
			catch (ServerSystemException e) {
				Log.i(TAG, e.getMessage(), e);
				exceptionMessage = context.getString(R.string.systemErrorMessage);
			}
			catch (JSONException e) {
				Log.i(TAG, e.getMessage(), e);
				exceptionMessage = context.getString(R.string.systemErrorMessage);
			}
               finally{

					if(passesBySync != null) passesBySync.close();
            		if(PassesByExit != null) PassesByExit.close();
				}
        }else{
			// Both cursors were empty, so there is nothing to send.
			exceptionMessage=context.getString(R.string.no_records_to_synchronize_msg);
        }
		}else exceptionMessage = context.getString(R.string.invalid_login_cred_label);
		
		// The result is always null; all outcomes are passed through exceptionMessage.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		notificationTitle = "Synchronizing Visitor Passes";
		Intent dummyActivityIntent = new Intent();
		PendingIntent dummyPendingIntent = PendingIntent.getActivity(context, 0, dummyActivityIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The final notice is removed when tapped and uses the default sound, vibration and
		// lights, unlike the silent progress updates.
		myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		myNotification.defaults |= Notification.DEFAULT_ALL; 
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.custom_notification);
		contentView.setTextViewText(R.id.notification_title,context.getString(R.string.sync_visitor_passes));
		contentView.setTextViewText(R.id.notification_sub_title,exceptionMessage);									
		contentView.setProgressBar(R.id.notification_progressbar, 0, 0, false);
		// The progress bar is hidden because the sync has ended; only the outcome text remains.
		contentView.setViewVisibility(R.id.notification_progressbar,View.GONE);
		myNotification.contentView = contentView;
		myNotification.contentIntent = dummyPendingIntent;
		notificationManager.notify(MY_NOTIFICATION_ID, myNotification); 	
		
	}
	
	/**
	 * One call with no status check: the body is parsed directly, and a missing "community_dir"
	 * key throws JSONException to the caller.
	 */
	private String getCurrentCommunityDir() throws NotAuthorizedException, ServerSystemException, NoNetworkConnException, JSONException{
		String currentCommDir="";
		ServerConnection serverConn = new ServerConnection("m_get_community_dir_url") ;
		serverConn.setIs_service_call(true);
		AppResponseBean dirResponse=serverConn.getResponse(context);
		JSONObject jObj= new JSONObject(dirResponse.getAppData());
		currentCommDir=jObj.getString("community_dir");
		
		return currentCommDir;
	}

	/**
	 * Posts one pass from the cursor's current row, reading most fields by column position. Nulls
	 * become "", except the phone number, which becomes "0". An expected_duration of 0 is sent as
	 * "". A 200 response, or 200 on the single retry after a 401, marks the pass synced locally
	 * with the server's pass number, id and image name. Any other status leaves local data
	 * unchanged.
	 */
	private void insertPassDetails(Cursor cur, String encodedVisImage) throws NotAuthorizedException, ServerSystemException, NoNetworkConnException, JSONException{

		ServerConnection serverConn = new ServerConnection("m_add_visitor_url") ;
		serverConn.setIs_service_call(true);
		serverConn.addParams("visitor_name", cur.getString(5)==null ? "" : cur.getString(5));
		serverConn.addParams("number_of_visitors", cur.getString(6)==null ? "" : cur.getString(6));
		serverConn.addParams("visitor_phone", cur.getString(7)==null ? "0" : cur.getString(7));
		serverConn.addParams("vehicle_number", cur.getString(8)==null ? "" : cur.getString(8).trim());
		serverConn.addParams("org_description", cur.getString(4)==null ? "" : cur.getString(4));
		serverConn.addParams("visit_date_time", cur.getString(2)==null ? "" : cur.getString(2));
		serverConn.addParams("in_date_time", cur.getString(3)==null ? "" : cur.getString(3));
		serverConn.addParams("expected_duration", cur.getInt(12)==0 ? "" : cur.getInt(12));
		serverConn.addParams("duration_unit", cur.getString(13)==null ? "" : cur.getString(13));
		serverConn.addParams("visit_type", cur.getString(14)==null ? "" : cur.getString(14));
		serverConn.addParams("purpose", cur.getString(15)==null ? "" : cur.getString(15));
		serverConn.addParams("entry_gate", cur.getString(16)==null ? "" : cur.getString(16));
		serverConn.addParams("approved_by", cur.getString(18)==null ? "" : cur.getString(18));
		serverConn.addParams("verification_status", cur.getString(30)==null ? "" : cur.getString(30));
		serverConn.addParams("verification_code", cur.getString(31)==null ? "" : Integer.valueOf(cur.getString(31)));
		serverConn.addParams("sync_status", "yes");
		serverConn.addParams("guid", cur.getString(33));
		serverConn.addParams("manual", cur.getString(37));
		serverConn.addParams("gate_pass_id", cur.getString(0)==null ? "" : Integer.valueOf(cur.getString(0)));
		serverConn.addParams("pass_issued_date", cur.getString(20));
		serverConn.addParams("created_by", cur.getString(26));
		serverConn.addParams("created_on", cur.getString(27));
		serverConn.addParams("pass_issued_date", cur.getString(20));

		if(!cur.isNull(cur.getColumnIndex("vis_body_temp")) && cur.getString(cur.getColumnIndex("vis_body_temp"))!=null)
			serverConn.addParams("body_temp", cur.getString(cur.getColumnIndex("vis_body_temp")));
		if(!cur.isNull(cur.getColumnIndex("vis_body_temp_units")) && cur.getString(cur.getColumnIndex("vis_body_temp_units"))!=null)
			serverConn.addParams("temp_unit", cur.getString(cur.getColumnIndex("vis_body_temp_units")));
		serverConn.addParams("has_mask", cur.getString(cur.getColumnIndex("vis_has_mask"))==null ? "" : cur.getString(cur.getColumnIndex("vis_has_mask")));
		serverConn.addParams("has_gloves",cur.getString(cur.getColumnIndex("vis_has_gloves"))==null ? "" : cur.getString(cur.getColumnIndex("vis_has_gloves")));
		serverConn.addParams("access_card",cur.getString(cur.getColumnIndex("access_card"))==null ? "" : cur.getString(cur.getColumnIndex("access_card")));
		serverConn.addParams("oximeter_reading",cur.getString(cur.getColumnIndex("oximeter_read"))==null ? "" : cur.getString(cur.getColumnIndex("oximeter_read")));
		if(cur.getString(cur.getColumnIndex("exp_guid"))!=null)
			serverConn.addParams("exp_guid",cur.getString(cur.getColumnIndex("exp_guid")));

		// The visit target is chosen by priority. A value in column 9 is sent as ru_id with
		// visiting_whoom "1". Otherwise column 10 is sent as staff_id with "0". Otherwise column
		// 11 is sent as to_meet with "-1". When all three are empty, no visiting_whoom is sent.
		if(cur.getString(9)!=null && cur.getString(9).length()!=0){

			serverConn.addParams("visiting_whoom", "1");
			serverConn.addParams("ru_id",cur.getString(9)==null ? "" : cur.getString(9));
			serverConn.addParams("to_meet",cur.getString(11)==null ? "" : cur.getString(11));
		}
		else if(cur.getString(10)!=null && cur.getString(10).length()!=0){

			serverConn.addParams("visiting_whoom", "0");
			serverConn.addParams("staff_id", cur.getString(10)==null ? "" : cur.getString(10));
			serverConn.addParams("to_meet",cur.getString(11)==null ? "" : cur.getString(11));

		}else if(cur.getString(11)!=null && cur.getString(11).length()!=0) {

			serverConn.addParams("visiting_whoom", "-1");
			serverConn.addParams("to_meet", cur.getString(11) == null ? "" : cur.getString(11));
		}

		if(encodedVisImage!=null)
			serverConn.addParams("visitor_image", encodedVisImage);

		// Hosts are read by pass guid. Only rows with a non-null column 10, sent as
		// manual_approval_status, are included. Each entry fills exactly one of ru_id, staff_id or
		// to_meet, using the same priority as the pass itself.
		JSONArray jArrayVisHosts=new JSONArray();
		
		Cursor hostsCursor=visitorDbHelper.getVisitorHostDetailsByGuid(cur.getString(33));
		while(!hostsCursor.isAfterLast()){
            if(!hostsCursor.isNull(10)) {
                JSONObject jObjHosts = new JSONObject();
                jObjHosts.put("host_id", hostsCursor.getString(0) == null ? "" : hostsCursor.getString(0));
                jObjHosts.put("manual_approval_status", hostsCursor.getString(10));
                jObjHosts.put("manual_approval_timestamp", hostsCursor.getString(11));
                jObjHosts.put("preapproved_by_host", hostsCursor.getInt(19));
                if(hostsCursor.getString(18)!=null && hostsCursor.getString(18).length()!=0)
                    jObjHosts.put("approved_by", hostsCursor.getString(18));
                if(hostsCursor.getString(20)!=null && hostsCursor.getString(20).length()!=0)
                    jObjHosts.put("intimation_guid", hostsCursor.getString(20));
                //residents
                if(hostsCursor.getString(3)!=null && hostsCursor.getString(3).length()!=0){
                    jObjHosts.put("to_meet", "");
                    jObjHosts.put("ru_id", hostsCursor.getString(3)==null ? "" : hostsCursor.getString(3));
                    jObjHosts.put("staff_id", "");
                }
                //staffs
                else if(hostsCursor.getString(4)!=null && hostsCursor.getString(4).length()!=0){
                    jObjHosts.put("to_meet", "");
                    jObjHosts.put("ru_id", "");
                    jObjHosts.put("staff_id", hostsCursor.getString(4)==null ? "" : hostsCursor.getString(4));
                }
                else{
                    jObjHosts.put("staff_id", "");
                    jObjHosts.put("ru_id", "");
                    jObjHosts.put("to_meet", hostsCursor.getString(5)==null ? "" : hostsCursor.getString(5));
                }
                jArrayVisHosts.put(jObjHosts);
            }
			hostsCursor.moveToNext();
		}
		hostsCursor.close();
		// The array is sent as a JSON string, so "[]" is sent when no host qualifies.
		serverConn.addParams("manual_host_details",jArrayVisHosts.toString());

		if(!cur.isNull(42) && cur.getString(42)!=null)
			serverConn.addParams("visitor_parking_lot_id", cur.getString(cur.getColumnIndex("visitor_parking_lot_id")));

		if(cur.isNull(cur.getColumnIndex("visitor_type")))
			serverConn.addParams("visitor_type","");
		else serverConn.addParams("visitor_type", cur.getString(cur.getColumnIndex("visitor_type")));

		response = serverConn.getResponse(context);

		if (response.getStatusCode() == 200) {

            // The local photo files are deleted only after the server accepts the pass, so a
            // failed post keeps them for the next run.
            deleteVisImage(visImagePath);
			TreeMap<String,String> passDetailsResponse = parsePass(response.getAppData());
            // The server returns gate_pass_id as a string; it is parsed here for the local update.
            visitorDbHelper.updateSyncStatus(cur.getString(33), passDetailsResponse.get("pass_number"), Integer.parseInt(passDetailsResponse.get("gate_pass_id")), passDetailsResponse.get("vis_image"));
            recordsSynchronized++;
		}
        else if(response.getStatusCode() == 401){

            response=serverConn.getResponse(context);
            if(response.getStatusCode() == 200){
                deleteVisImage(visImagePath);
                TreeMap<String,String> passDetailsResponse = parsePass(response.getAppData());
                visitorDbHelper.updateSyncStatus(cur.getString(33), passDetailsResponse.get("pass_number"), Integer.parseInt(passDetailsResponse.get("gate_pass_id")), passDetailsResponse.get("vis_image"));
                recordsSynchronized++;
            }
        }
	}

	/**
	 * All six keys are required. They are read in order, so a missing key throws JSONException
	 * after the earlier fields have already been assigned; for example, a missing Bucket leaves
	 * AccessKeyId set and Bucket null.
	 */
	private void parseToken(String jsonResponse) throws JSONException {

		JSONObject jObj= new JSONObject(jsonResponse);

		SessionToken=jObj.getString("SessionToken");
		SecretAccessKey=jObj.getString("SecretAccessKey");
		Expiration=jObj.getString("Expiration");
		AccessKeyId=jObj.getString("AccessKeyId");
		Bucket=jObj.getString("Bucket");
		UserId=jObj.getString("UserId");
	}

	/**
	 * Returns the three values under "pass_details", with "visitor_image" stored under the key
	 * "vis_image". The caller reads exactly these keys.
	 */
	private TreeMap<String, String> parsePass(String jsonResponse) throws JSONException{

		TreeMap<String,String> passDetails=new TreeMap<String,String>();

		JSONObject jObj= new JSONObject(jsonResponse);
		JSONObject passDetailsObj=jObj.getJSONObject("pass_details");

		passDetails.put("pass_number",passDetailsObj.getString("pass_number"));
		passDetails.put("gate_pass_id",passDetailsObj.getString("gate_pass_id"));
		passDetails.put("vis_image",passDetailsObj.getString("visitor_image"));

		return passDetails;
	}

	/**
	 * Sends the exit gate, exit time and last-update data, keyed by pass number and guid. On 200,
	 * or 200 on the single retry after a 401, the exit is marked synced locally and counted.
	 */
	private void updatePassDetails(Cursor cur) throws NotAuthorizedException, ServerSystemException, NoNetworkConnException, JSONException {

		// The guid is read before the request; a null guid becomes "" and is used both as the
		// request value and for the local update.
		String guid_pre = (cur.getString(33)==null?"":cur.getString(33));
		
		ServerConnection serConn=new ServerConnection("m_update_pass_status_url");
		serConn.setIs_service_call(true);
		
		serConn.addParams("pass_number",cur.getString(1)==null ? "" : cur.getString(1));
		serConn.addParams("exit_gate",cur.getString(17)==null ? "" : cur.getString(17));
		serConn.addParams("out_date_time",cur.getString(21)==null ? "" : cur.getString(21));
		serConn.addParams("last_updated_by",cur.getString(28)==null ? "" : cur.getString(28));
		serConn.addParams("last_updated_on",cur.getString(29)==null ? "" : cur.getString(29));
		serConn.addParams("guid",cur.getString(33)==null ? "" : cur.getString(33));
	
		response = serConn.getResponse(context);

		if (response.getStatusCode() == 200) {
			visitorDbHelper.updateExitSyncStatus(guid_pre);
			recordsSynchronized++;
		}
        else if(response.getStatusCode() == 401){

            if(serConn.getResponse(context).getStatusCode() == 200){
                visitorDbHelper.updateExitSyncStatus(guid_pre);
                recordsSynchronized++;
            }
        }	
	}

	/**
	 * Deletes the original photo passed in and the resized copy if they exist. The resized path
	 * comes from the field rather than a parameter, so it always refers to the current record, and
	 * the delete results are not checked.
	 */
	private void deleteVisImage(String visImgPath){

		if(visImgPath!=null) {
			if (new File(visImgPath).exists())
				new File(visImgPath).delete();
		}

        if(resizeVisImagePath!=null) {
            if (new File(resizeVisImagePath).exists())
                new File(resizeVisImagePath).delete();
        }
	}
}
