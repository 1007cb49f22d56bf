/*
 * Shows one tanker trip, loaded from a server or from the local database depending on the "target"
 * extra, along with up to three photos. onCreate binds the views, hides the details layout and
 * starts TripDetailsTask. The task shows a progress dialog, loads data in doInBackground, and
 * sends coded messages through publishProgress so onProgressUpdate can fill the views on the UI
 * thread. Photos are looked up in two local folders first; only on the online path are missing
 * ones fetched from S3, using temporary credentials that parseToken stores in activity fields.
 */
package com.cymevo.visitor.watertanker.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankerTripDataSource;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This Activity Class is used to display the details of 
 * a tanker trip event.
 * 
 *
 */

public class TankerTripDetails extends AppCompatActivity {

	/**
	 * guid selects the trip. Only the exact string "online" in target leads to the server; any
	 * other value, or null, uses the local database.
	 */
	String guid, target, UserId;
	/**
	 * Created in the task's onPreExecute and closed through hidedialog, so it stays null until the
	 * task starts.
	 */
	ProgressDialog dialog;
	Context mContext;
	/**
	 * On the online path the token request overwrites this reply, so the trip reply must be fully
	 * parsed before the image loop begins.
	 */
	AppResponseBean response;
	
	//UI components
	TextView tanker_vendor_name, tanker_capacity, volume_delivered, delivered_on;
	TextView checked_by_staff_value, description_value, no_photos_label;
	ImageView tanker_trip_picture_one, tanker_trip_picture_two, tanker_trip_picture_three;
	/**
	 * Hidden in onCreate and shown only when code "0" arrives, so a failed load leaves the details
	 * hidden.
	 */
	RelativeLayout root_layout;

	//Amazon S3
	AmazonS3Client s3Client;
	/**
	 * Filled by parseToken and read when building the S3 client; Bucket plus s3_path plus the
	 * image name form the object to fetch.
	 */
	String SessionToken, AccessKeyId, SecretAccessKey, Expiration, Bucket;
		
	private static final String TAG="TankerTripDetails";


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tanker_trip_details);

		mContext = this;

		//Initialize the Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The up arrow sends android.R.id.home, which onOptionsItemSelected handles.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
		getSupportActionBar().setTitle(getResources().getString(R.string.tanker_trip_details_label));


		// A missing key leaves guid or target null; a null target sends the task down the database
		// path.
		Bundle extras = getIntent().getExtras();
		if(extras.containsKey("guid"))
			guid = extras.getString("guid");
		else
			guid = null;

		if(extras.containsKey("target"))
			target = extras.getString("target");
		else
			target = null;

		tanker_vendor_name = (TextView) findViewById(R.id.tanker_vendor_name);
		tanker_capacity = (TextView) findViewById(R.id.tanker_capacity);
		volume_delivered = (TextView) findViewById(R.id.volume_delivered);
		delivered_on = (TextView) findViewById(R.id.delivered_on);
		checked_by_staff_value = (TextView) findViewById(R.id.checked_by_staff_value);
		description_value = (TextView) findViewById(R.id.description_value);
		root_layout = (RelativeLayout) findViewById(R.id.root_layout);
		root_layout.setVisibility(View.GONE);
		no_photos_label = (TextView) findViewById(R.id.no_photos_label);

		// These three views receive the images at list positions 0, 1 and 2, in that order.
		tanker_trip_picture_one = (ImageView) findViewById(R.id.tanker_trip_picture_one);
		tanker_trip_picture_two = (ImageView) findViewById(R.id.tanker_trip_picture_two);
		tanker_trip_picture_three = (ImageView) findViewById(R.id.tanker_trip_picture_three);
		
		new TripDetailsTask().execute();

	}

	/**
	 * Called for handling the options menu of the Activity
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch(id){

		// Finishing returns to whichever activity launched this one, rather than navigating to a
		// fixed parent.
		case android.R.id.home:

			//Go back to previous activity
			TankerTripDetails.this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {

		super.onStop();
		// The task keeps running after onStop and later calls hidedialog again, which is harmless
		// because hidedialog checks isShowing.
		hidedialog();

	}

	
	/**
	 * Background loader whose progress codes are "0" with six text values, "2" for an error toast,
	 * "4" with an image index, and "5" when there are no photos. Its fields carry data from the
	 * worker thread to the UI thread.
	 */
	protected class TripDetailsTask extends AsyncTask<String, String, String> {

		String exceptionMessage, s3_path;
		Cursor trip_data;
		JSONObject json_record;
		JSONArray trip_img_array;
		/**
		 * Set just before each "4" message and read in onProgressUpdate, so that message carries
		 * only the index, not the image itself.
		 */
		Bitmap trip_img_bitmap;
		Date date_delv_on;


		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();

			//Initialize the ProgressDialog
			dialog = new ProgressDialog(mContext);
			dialog.setTitle("");
			dialog.setMessage(mContext.getString(R.string.access_tanker_trip_msg));
			dialog.show();
		}

		@Override
		protected String doInBackground(final String... args) {

			try{


				if("online".equals(target)){

					//Data is being fetched online
					ServerConnection connection = new ServerConnection("m_get_tanker_trip_by_guid_url");

					// Without a guid, the request is sent with no parameter.
					if(guid != null){
						connection.addParams("guid", guid);
					}

					response = connection.getResponse(mContext);

					// Any other status skips every UI update; onPostExecute still closes the
					// dialog, but no message is shown.
					if(response.getStatusCode() == 200){

						//Success
						json_record = new JSONObject(response.getAppData());

						// getJSONArray and getString throw JSONException when a key is missing;
						// the catch below turns this into the system error toast.
						trip_img_array = json_record.getJSONArray("trip_imgs");
						s3_path = json_record.getString("s3_path");

						//First update the UI
						String delv_on = "-", desc = "-";

						// A null or missing delv_on shows "-". Otherwise the time is reformatted;
						// for example, 14:30:00 becomes 02:30 PM after the day, month and year.
						if(json_record.isNull("delv_on") != true){

							SimpleDateFormat sdf_start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
							date_delv_on = sdf_start.parse(json_record.getString("delv_on"));
							
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
							delv_on = sdf.format(date_delv_on);

						}

						if(json_record.isNull("desc") != true)
							desc = json_record.getString("desc");

						// The order of these values must match the indexes that case 0 reads in
						// onProgressUpdate.
						publishProgress("0", json_record.getString("v_name"), json_record.getString("tank_cap"),
								json_record.getString("vol_delv"), delv_on,	desc, json_record.getString("staff_name"));

						// An empty image array shows the no-photos label instead.
						if(trip_img_array.length() != 0){

							String img_raw_name, path_name, file_name, ext, img_name;
							String android_sd_path, local_file_path;
							File pictures_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
							
							for(int i =0; i < trip_img_array.length(); i++){

								//Travel through all the images and check if the image
								//exists.If the image exists fine. If not download the image from the server
								
								json_record = trip_img_array.getJSONObject(i);
								// A JSON null comes back as the text "null", so the check below
								// skips entries whose whole name or raw name is "null".
								img_raw_name = json_record.getString("raw_name");
								ext = json_record.getString("ext");
								img_name = img_raw_name + ext;

								if(img_name == null || img_name.length() == 0 || img_name.equals("null") || img_raw_name.equals("null"))
									continue;

								// "a/b/c.jpg" gives "c.jpg", and "x___y.jpg" gives "y.jpg"; only
								// the last segment is used to find a local file.
								if(img_name.contains("/")){

									//Take the last path segment as the file name
									path_name = img_name.split("/", 0)[img_name.split("/",0).length - 1];

								}else{

									//Take the last "___" separated part as the file name
									path_name = img_name.split("___", 0)[img_name.split("___",0).length - 1];

								}

								file_name = path_name;

								//First check if the file with file_name exists on the device
								android_sd_path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card)).getPath() + File.separator + file_name;

								//Get the Public External Storage Directory
								local_file_path = pictures_dir + File.separator + "AC_resize" + File.separator + file_name;

								// The app's own external pictures folder is checked first, then
								// the public pictures "AC_resize" folder; only if both miss is S3
								// used.
								if(new File(android_sd_path).exists() == true){

									trip_img_bitmap = BitmapFactory.decodeFile(android_sd_path);
									publishProgress("4", Integer.toString(i));

								}else if(new File(local_file_path).exists() == true){

									trip_img_bitmap = BitmapFactory.decodeFile(local_file_path);
									publishProgress("4", Integer.toString(i));

								}else{

									//Get the temporary token from the server
									ServerConnection token_connection = new ServerConnection("m_get_token_url");
									response = token_connection.getResponse(mContext);

									// On a non-200 reply the credential fields keep whatever
									// values they held before.
									if(response.getStatusCode() == 200){
										//Success
										parseToken(response.getAppData());
									}

									BasicSessionCredentials credentials = new BasicSessionCredentials(AccessKeyId, SecretAccessKey, SessionToken);		    	 
									s3Client = new AmazonS3Client(credentials);

									// The key uses the full img_name, not the trimmed file name.
									// The downloaded image is not saved to disk, so it is fetched
									// again on each visit.
									S3ObjectInputStream ios = s3Client.getObject(Bucket, s3_path + img_name).getObjectContent(); 
									trip_img_bitmap = BitmapFactory.decodeStream(ios);
									ios.close();
									publishProgress("4", Integer.toString(i));

								}

							}//End of for loop


						}else{
							publishProgress("5");
						}	



					}//End of if block for json data

				}else{

					//Get the data offline from the database
					ACTankerTripDataSource data_source = ACTankerTripDataSource.getInstanceDataSource(mContext);

					// Every row this cursor returns is processed. With several rows, later rows
					// overwrite the text views.
					trip_data = data_source.getTankerTripsByGuid(guid);

					if(trip_data != null && trip_data.getCount() > 0){

						trip_data.moveToFirst();

						while (!trip_data.isAfterLast()){

							SimpleDateFormat sdf_start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
							date_delv_on = sdf_start.parse(trip_data.getString(trip_data.getColumnIndex("delivered_on")));
							
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
							
							//First publish the progress to update UI
							publishProgress("0", trip_data.getString(trip_data.getColumnIndex("vendor_name")),
									trip_data.getString(trip_data.getColumnIndex("tanker_capacity")),
									trip_data.getString(trip_data.getColumnIndex("volume_delivered")),
									sdf.format(date_delv_on), trip_data.getString(trip_data.getColumnIndex("description")),
									ACStaffDataSource.getInstanceDataSource(mContext).getStaffNameByUserID(trip_data.getString(trip_data.getColumnIndex("staff_user_id")))
									);

							ArrayList<String> trip_img_list = new ArrayList<String>();

							// Only non-null columns are added, so list positions can shift. If
							// column 5 is null, column 6's image fills picture one.
							if(trip_data.getString(5) != null){
								trip_img_list.add(trip_data.getString(5));
							}

							if(trip_data.getString(6) != null){
								trip_img_list.add(trip_data.getString(6));
							}

							if(trip_data.getString(7) != null){
								trip_img_list.add(trip_data.getString(7));
							}

							if(trip_img_list.size() != 0){

								String path_name, file_name, img_name;
								String android_sd_path, local_file_path;
								File pictures_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
								
								for(int i =0; i < trip_img_list.size(); i++){

									//Travel through all the images and show those
									//that exist on the device
	
									img_name = trip_img_list.get(i);
	
									if(img_name == null || img_name.length() == 0 || img_name.equals("null"))
										continue;
	
									if(img_name.contains("/")){
	
										//Take the last path segment as the file name
										path_name = img_name.split("/", 0)[img_name.split("/",0).length - 1];
	
									}else{
	
										//Take the last "___" separated part as the file name
										path_name = img_name.split("___", 0)[img_name.split("___",0).length - 1];
	
									}
	
									file_name = path_name;
	
									//First check if the file with file_name exists on the device
									android_sd_path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card)).getPath() + File.separator + file_name;
	
									//Get the Public External Storage Directory
									local_file_path = pictures_dir + File.separator + "AC_resize" + File.separator + file_name;
	
									// The offline path only reads local files. A missing file
									// leaves its view unchanged and does not show the no-photos
									// label.
									if(new File(android_sd_path).exists() == true){
	
										trip_img_bitmap = BitmapFactory.decodeFile(android_sd_path);
										publishProgress("4", Integer.toString(i));
	
									}else if(new File(local_file_path).exists() == true){
	
										trip_img_bitmap = BitmapFactory.decodeFile(local_file_path);
										publishProgress("4", Integer.toString(i));
	
									}
	
								}//End of for loop
	
	
							}else{
								publishProgress("5");
							}	

							trip_data.moveToNext();
						}

					}

				}

			}catch(NoNetworkConnException e){

				// Every caught exception stores a user message and publishes "2"; the method still
				// returns normally afterwards.
				Log.d(TAG, e.getMessage(), e);
				exceptionMessage = mContext.getString(R.string.noNetworkConnection);
				publishProgress("2");

			}catch(NotAuthorizedException e){

				Log.i(TAG, e.getMessage(), e);
				exceptionMessage = mContext.getString(R.string.notAuthorizedError);
				publishProgress("2");

			}catch(ServerSystemException e){

				Log.d(TAG, e.getMessage(), e);
				exceptionMessage = mContext.getString(R.string.systemErrorMessage);
				publishProgress("2");

			}catch(JSONException e){

				Log.d(TAG, e.getMessage(), e);
				exceptionMessage = mContext.getString(R.string.systemErrorMessage);
				publishProgress("2");

			}catch(ParseException e){

				Log.d(TAG, e.getMessage(), e);
				exceptionMessage = mContext.getString(R.string.systemErrorMessage);
				publishProgress("2");

			}catch(IOException e){

				Log.d(TAG, e.getMessage(), e);
				exceptionMessage = mContext.getString(R.string.systemErrorMessage);
				publishProgress("2");

			}catch (RuntimeException e) {

				Log.d(TAG, e.getMessage(), e);
				exceptionMessage = mContext.getString(R.string.systemErrorMessage);
				publishProgress("2");

			}finally{

				// Runs on both success and error. On the online path the cursor is still null
				// here.
				if(trip_data != null)
					trip_data.close();

			}

			return null;

		}

		
		int img_index;
		
		@Override
		protected void onProgressUpdate(String... progress) {
			
			super.onProgressUpdate(progress);

			// Codes other than 0, 2, 4 and 5 are ignored.
			switch(Integer.parseInt(progress[0])){

			case 0:

				tanker_vendor_name.setText(progress[1]);
				tanker_capacity.setText(progress[2] + " ltrs");
				volume_delivered.setText(progress[3] + " ltrs");
				delivered_on.setText(progress[4]);
				// The online path sends "-" for a null description, so the placeholder appears
				// only for empty text or a null database value.
				description_value.setText(progress[5] == null || progress[5].length() == 0 ?
						"No description available" : progress[5]);
				checked_by_staff_value.setText(progress[6]);
				root_layout.setVisibility(View.VISIBLE);

				break;
				
			case 2:

				//Hide the dialog
				hidedialog();

				//Display error message
				Toast toast = Toast.makeText(mContext, exceptionMessage, Toast.LENGTH_LONG);
				toast.show();

				break;
				
			case 4:
				
				// A sent index of 0 becomes 1 and fills picture one; an index of 3 or more matches
				// no view.
				img_index = Integer.parseInt(progress[1]);
				img_index++;
				// A null bitmap, which decoding returns for unreadable data, leaves the view
				// unchanged.
				if(trip_img_bitmap != null){
					switch(img_index){
					
					case 1:
						tanker_trip_picture_one.setImageBitmap(trip_img_bitmap);
						tanker_trip_picture_one.setVisibility(View.VISIBLE);
						break;
						
					case 2:
						tanker_trip_picture_two.setImageBitmap(trip_img_bitmap);
						tanker_trip_picture_two.setVisibility(View.VISIBLE);
						break;
					
					case 3:
						tanker_trip_picture_three.setImageBitmap(trip_img_bitmap);
						tanker_trip_picture_three.setVisibility(View.VISIBLE);
						break;
						
					}
				}
				break;
				
			case 5:

				no_photos_label.setVisibility(View.VISIBLE);
				break;
			}
		}

		@Override
		protected void onPostExecute(String args) {

			// Runs after error paths too, so the dialog closes even when the "2" message has
			// already closed it.
			super.onPostExecute(args);

			//Hide the Progress Dialog
			hidedialog();

		}

	}
	
	/**
	 * Fields are assigned in order; if a later key is missing, getString throws and the earlier
	 * fields keep their new values.
	 */
	private void parseToken(String token_json) throws JSONException{
		
		JSONObject json_obj = new JSONObject(token_json);
		
		SessionToken = json_obj.getString("SessionToken");
		SecretAccessKey = json_obj.getString("SecretAccessKey");
		Expiration = json_obj.getString("Expiration");
		AccessKeyId = json_obj.getString("AccessKeyId");
		Bucket = json_obj.getString("Bucket");
		UserId = json_obj.getString("UserId");
		
	}

	private void hidedialog() {

		if (dialog != null) {

			// Skipping the dismiss while finishing avoids touching a dialog whose window is being
			// torn down.
			if (dialog.isShowing() && !isFinishing())
				dialog.dismiss();

		}
	}

}
