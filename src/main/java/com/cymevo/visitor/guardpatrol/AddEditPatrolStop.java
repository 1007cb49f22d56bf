/*
 * Adds or edits one patrol stop (a checkpoint with a name, an area and optional coordinates) and
 * then hands it to QR or NFC screens. onCreate reads the intent extras to pick add or edit mode
 * and builds a fused location client; while connected, each location update stores the latest fix
 * in the latitude and longitude fields. onStart connects that client and wires the buttons, and
 * onStop disconnects it. Submit validates the boxes and runs one of three AsyncTasks that post to
 * ServerConnection, repeat the request once on 401, and report back through publishProgress with a
 * leading code "2", "3" or "4". Code 4 updates the local store and then either closes the screen
 * or opens a sheet whose target activity, on return, makes this screen reply RESULT_OK and finish.
 */
package com.cymevo.visitor.guardpatrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.auth.ACVisitorAuthorization;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ResourceBundle;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the Google API client callbacks and the fused LocationListener, so the same
 * instance is handed to the client builder and to requestLocationUpdates.
 */
public class AddEditPatrolStop extends AppCompatActivity implements LocationListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = "AddEditPatrolStop";
	/**
	 * Set to this in onCreate before any task or dialog can run; the tasks use it for strings,
	 * alerts and the isFinishing guard.
	 */
	Activity mContext;
	EditText stop_name_txt,stop_area_txt;
	TextView btn_submit;
	CheckBox add_geo_tag_check;
	RelativeLayout edit_checkpoint_layout,btn_view_on_map_layout,btn_clear_loc_layout;
	TableRow btn_show_loc_action_row;
	TextView add_loc_desc_txt,change_cp_loc_label;
	EditText enter_lat_loc_txt;
	ImageView btn_cur_loc;
	/**
	 * Shared by all three tasks; each doInBackground overwrites it with its own reply.
	 */
	AppResponseBean response;
	ACVisitorAuthorization authObj;
	/**
	 * One progress dialog field for all three tasks: each onPreExecute replaces it, and
	 * closeDialog and onStop dismiss whichever one was assigned last.
	 */
	ProgressDialog dialog;
	/**
	 * Holds whichever of the four confirmation dialogs was built most recently; every button
	 * listener in those dialogs cancels through this field.
	 */
	AlertDialog confirmDelDialog;
	/**
	 * Loaded from the base name com.cymevo.visitor.url; its keys are the same strings handed to
	 * isAllowed for the update and delete permission checks.
	 */
	ResourceBundle rb;
	GoogleApiClient gac;
	LocationRequest locationRequest;
	/**
	 * Request code shared by the QR and NFC activities; onActivityResult acts only on this code.
	 */
	public final int GENERATE_CP_QR = 477;
	//QR Code Data
	String saved_stop_guid,stop_name,stop_area,prev_lat,prev_long,stop_id;
	/**
	 * Chosen once from the "is_edit" extra, defaulting to false, and read by the menu, the submit
	 * handler and Cancel.
	 */
	boolean is_edit = false;
	/**
	 * Set to true only by the current-location button and back to false only by a confirmed clear;
	 * it decides whether an edit asks first and whether coordinates are sent.
	 */
	boolean is_loc_changed = false;
	//Intervals
	private long UPDATE_INTERVAL = 2 * 1000;  /* 2 secs */
	private long FASTEST_INTERVAL = 2000; /* 2 sec */
	/**
	 * A value of 0 means no fix has arrived yet; every use accepts a fix only when both are
	 * non-zero.
	 */
	double latitude = 0,longitude = 0;
	//Request Codes
	final static int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set Screen Layout
		setContentView(R.layout.add_edit_stop_layout);
		// Assigned before anything else runs, because the click handlers and tasks rely on
		// mContext.
		mContext = this;

		// init
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		// Only valid after setSupportActionBar, since getSupportActionBar returns the toolbar just
		// installed.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		rb = ResourceBundle.getBundle("com.cymevo.visitor.url");
		authObj = ACVisitorAuthorization.getAuthorization();
		stop_name_txt = (EditText) findViewById(R.id.patrolling_point_txt);
		stop_area_txt = (EditText) findViewById(R.id.patrolling_area_txt);
		btn_submit = (TextView) findViewById(R.id.btn_submit);
		add_geo_tag_check = (CheckBox) findViewById(R.id.add_geo_tag_check);
		edit_checkpoint_layout = (RelativeLayout) findViewById(R.id.edit_checkpoint_layout);
		add_loc_desc_txt = (TextView) findViewById(R.id.add_loc_desc_txt);
		btn_cur_loc = (ImageView) findViewById(R.id.btn_cur_loc);
		enter_lat_loc_txt = (EditText) findViewById(R.id.enter_lat_loc_txt);
		change_cp_loc_label = (TextView) findViewById(R.id.change_cp_loc_label);
		btn_show_loc_action_row = (TableRow) findViewById(R.id.btn_show_loc_action_row);
		btn_view_on_map_layout = (RelativeLayout) findViewById(R.id.btn_view_on_map_layout);
		btn_clear_loc_layout = (RelativeLayout) findViewById(R.id.btn_clear_loc_layout);

		//Set up UI screen
		Bundle passed_data = getIntent().getExtras();
		// The launching intent must carry extras; a missing "is_edit" entry falls back to add
		// mode.
		is_edit = passed_data.getBoolean("is_edit",false);
		if(is_edit) {
			// Set up Edit UI
			edit_checkpoint_layout.setVisibility(View.VISIBLE);
			add_geo_tag_check.setVisibility(View.GONE);
			add_loc_desc_txt.setVisibility(View.GONE);
			// Get QR Code Data
			saved_stop_guid = passed_data.getString("stop_guid");
			stop_name = passed_data.getString("stop_name");
			stop_area = passed_data.getString("stop_area");
			prev_lat = passed_data.getString("stop_lat");
			prev_long = passed_data.getString("stop_long");
			stop_id = passed_data.getString("stop_id");
			stop_name_txt.setText(stop_name);
			stop_area_txt.setText(stop_area);
			// Prefilled only when both parts are non-empty, e.g. "12.5" and "77.25" give
			// "12.5,77.25", the same comma form that the map button later splits.
			if(prev_lat != null && prev_long != null && prev_lat.length()>0 && prev_long.length()>0){
				enter_lat_loc_txt.setText(prev_lat+","+prev_long);
			}
			getSupportActionBar().setTitle(R.string.edit_stop_label);
			btn_submit.setText(R.string.update_cp_label);
			// The submit button appears in edit mode only when isAllowed accepts the update URL
			// key.
			if(authObj.isAllowed(rb.getString("m_update_patrol_stops_url"))) {
				btn_submit.setVisibility(View.VISIBLE);
			}else{
				btn_submit.setVisibility(View.GONE);
			}
		}
		else{
			// Set up Add New UI
			getSupportActionBar().setTitle(R.string.add_new_stop_label);
			btn_submit.setText(R.string.generate_qr_code_label);
			edit_checkpoint_layout.setVisibility(View.GONE);
			add_geo_tag_check.setVisibility(View.VISIBLE);
			add_loc_desc_txt.setVisibility(View.VISIBLE);
		}

		//Initiate Location Based Code
		//--Check GPS Status
		if (!isLocationEnabled()){
			showGPSAlert();
		}
		//--Check Google Map API status
		isGooglePlayServicesAvailable();
		//--Instantiate GAC
		locationRequest = new LocationRequest();
		locationRequest.setInterval(UPDATE_INTERVAL);
		locationRequest.setFastestInterval(FASTEST_INTERVAL);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		gac = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_stop_menu, menu);

		return true;
	}

	/**
	 * Delete is shown only in edit mode and only when the delete URL key is allowed; Cancel gets a
	 * different icon in edit mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		//Handle Delete Option
		if(is_edit == true && authObj.isAllowed(rb.getString("m_delete_patrol_stops_url"))){
			menu.findItem(R.id.delete_stop_item).setVisible(true);
		}
		else{
			menu.findItem(R.id.delete_stop_item).setVisible(false);
		}

		//Set Close Button
		if(is_edit == true) {
			menu.findItem(R.id.cancel_action).setIcon(R.drawable.cancel);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Home closes at once with no prompt, while Cancel may ask first; returning false leaves other
	 * item ids to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle arrow click here
		switch (item.getItemId()){
			//Handle On Close
			case android.R.id.home: {
				finish(); // close this activity and return to preview activity (if there is any)
				return true;
			}

			//Handle Cancel
			case R.id.cancel_action: {
				//Show confirmation dialog if user have changed the values
				if(is_edit == true){
					//check if special field is changed
					if(stop_name.equals(stop_name_txt.getText().toString())
						&&
						stop_area.equals(stop_area_txt.getText().toString())
							&& is_loc_changed == false
							){
						finish();
					}
					else{
						confirmDiscard();
					}
				}
				else{
					finish();
				}
				return true;
			}

			//Handle delete Stop
			case R.id.delete_stop_item: {
				ConfirmStopDelete();
				return true;
			}

			default:
				break;
		}

		return false;
	}

	/**
	 * Only stores the fix; nothing is shown until the current-location button copies it into the
	 * box.
	 */
	private void updateUI(Location loc) {
		Log.d(TAG,"updateUI Latitued :"+loc.getLatitude()+" Longitude :"+loc.getLongitude());
		latitude = loc.getLatitude();
		longitude = loc.getLongitude();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			updateUI(location);
		}
	}

	/**
	 * Without fine-location permission it asks and returns; onRequestPermissionsResult calls this
	 * again once permission is granted. The last known location is only logged, so latitude and
	 * longitude stay 0 until the first update arrives.
	 */
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		//Check Permission
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			//Will prompt for permission
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
			return;
		}

		Log.d(TAG, "onConnected");
		//Get Last Location and print it
		Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(gac);
		Log.d(TAG,"LastLocation: "+(currentLocation == null ? "NO LastLocation" : currentLocation.toString()));
		//Start getting location update
		LocationServices.FusedLocationApi.requestLocationUpdates(gac, locationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Log.d("DDD",connectionResult.toString());
	}

	/**
	 * Re-enters onConnected with a null bundle only for request code 1, a granted first result and
	 * a client that is still connected.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED && gac.isConnected()) {
			onConnected(null);
		}
	}

	/**
	 * Only the GPS provider is checked; a device with network location alone still triggers the
	 * alert.
	 */
	private boolean isLocationEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Returns false and either shows the resolution dialog or finishes the activity. The dialog
	 * uses request code 9000, which onActivityResult does not act on.
	 */
	private boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
		if(status != ConnectionResult.SUCCESS) {
			if(googleApiAvailability.isUserResolvableError(status)) {
				googleApiAvailability.getErrorDialog(this, status,9000).show();
			}
			else{
				Log.d(TAG,"This device is not supported.");
				finish();
			}
			return false;
		}
		Log.d(TAG,"This device is supported.");
		return true;
	}

	// Show dialog on GPS Off
	private void showGPSAlert(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.enable_gps_label))
				.setMessage(getString(R.string.gps_enable_msg))
				.setPositiveButton(getString(R.string.gps_settings_label),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						});
		alertDialog.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}

	/**
	 * The client connects before super.onStart. The listeners are set here, so each restart
	 * replaces them with fresh ones that read the same fields.
	 */
	@Override
	protected void onStart() {
		gac.connect();
		super.onStart();

		// Handle Submit Button Click
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is checked first, then the area, both trimmed; each failure shows its
				// own toast and sends nothing.
				if(stop_name_txt!=null && stop_name_txt.getText().toString().trim().length()>0){
					if(stop_area_txt.getText().toString().trim().length()>0){
						ACPatrolDataSource.getInstanceDataSource(mContext);

						//Both Add and Edit Task will be handle differently
						if(is_edit) {
							//Both Edit and Update Task will run here

							//Edit Task when location is blank or unchanged
							if(enter_lat_loc_txt.getText().toString().trim().length()==0 || (!is_loc_changed && enter_lat_loc_txt.getText().toString().trim().length()>0)) {
								new EditPatrolStopTask().execute();
							} else {
								//Update Location Task
								if(is_loc_changed){
									confirmUpdateCheckpoint();
								}
							}
						}
						else{//Add Task Will run here

							//Check Location
							if(add_geo_tag_check.isChecked()){
								// Case check: both values non-zero creates the stop, and both zero
								// shows the alert. If exactly one is zero, e.g. latitude 0.0 and
								// longitude 77.25, neither branch runs and the tap does nothing.
								if(latitude!=0 && longitude!=0){
									new CreatePatrolStopTask().execute();
								}else if(latitude==0 && longitude==0){
									//No lat long detected
									showLocNotDetected();
								}
							}else {
								new CreatePatrolStopTask().execute();
							}
						}
					}else{
						Toast.makeText(mContext, getString(R.string.stop_area_valid_msg), Toast.LENGTH_LONG).show();
					}
				}
				else{
					Toast.makeText(mContext,getString(R.string.stop_name_valid_msg),Toast.LENGTH_LONG).show();
				}
			}
		});

		// Handle Get Current Location Click
		btn_cur_loc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(latitude!=0 && longitude!=0){
					is_loc_changed = true;
					enter_lat_loc_txt.setText(Double.toString(latitude)+","+Double.toString(longitude));
					change_cp_loc_label.setVisibility(View.GONE);
					btn_show_loc_action_row.setVisibility(View.VISIBLE);
				}else{
					//No lat long detected
					showLocNotDetected();
				}
			}
		});

		//Handle View on Map
		btn_view_on_map_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box is read at tap time, so text typed by hand is mapped just like a
				// filled-in fix.
				String latlong = enter_lat_loc_txt.getText().toString().trim();
				if(latlong!=null && latlong.length()>0){
					String [] str = latlong.split(",");
					if(str.length==2){
						// Worked example: a box holding "12.5,77.25" gives
						// geo:12.5,77.25?z=21&q=12.5,77.25(Checkpoint). The text must
						// split into exactly two parts on a comma, and Google Maps must be able to
						// resolve the intent; otherwise the tap does nothing.
						Uri gmmIntentUri = Uri.parse("geo:"+str[0]+","+str[1]+"?z=21&q="+str[0]+ ","+str[1]+ "(Checkpoint)");
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
						mapIntent.setPackage("com.google.android.apps.maps");
						if (mapIntent.resolveActivity(getPackageManager()) != null) {
							startActivity(mapIntent);
						}
					}
				}
			}
		});

		//Handle Clear Box Click
		btn_clear_loc_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is cleared only when the user confirms the clear, so going back
				// keeps it as it was.
				confirmLocationClear();
			}
		});
	}

	//Handle On Activity Result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a result code other than OK or CANCELED, leaves this screen
		// open.
		super.onActivityResult(requestCode, resultCode, data);
		// Either way, this screen returns RESULT_OK so the home screen refreshes, then closes.
		if(requestCode == GENERATE_CP_QR && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)){
			// Sending it back to Home Screen for Refresh
			setResult(RESULT_OK,new Intent());
			finish();
		}
	}

	/**
	 * The client is disconnected on every stop. A progress dialog still showing is dismissed, but
	 * its task keeps running and later calls closeDialog, which checks isShowing first.
	 */
	@Override
	protected void onStop() {
		gac.disconnect();
		super.onStop();

		//close dialog
		if(dialog!=null) {
			if (dialog.isShowing() && !mContext.isFinishing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Creates a stop on the server and, on success, stores it locally and offers QR or NFC
	 * generation. Code 4 values are laid out as [code, guid, name, area, lat, long, stop_id];
	 * codes 2 and 3 carry only a message.
	 */
	private class CreatePatrolStopTask extends AsyncTask<Void, String, Void> {
		String exceptionMessage;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(mContext);
			dialog.setTitle("");
			dialog.setMessage(mContext.getString(R.string.adding_patrol_stop_msg));
			// The dialog cannot be dismissed by the user, so it stays up until closeDialog or
			// onStop.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				//Generate new GUID for stop
				String stop_guid = UUID.randomUUID().toString();
				String stop_name = stop_name_txt.getText().toString().trim();
				String area = stop_area_txt.getText().toString().trim();

				// Create serverConnection Object
				ServerConnection sc = new ServerConnection("m_create_patrol_stops_url");
				sc.setIs_service_call(true);
				sc.addParams("guid", stop_guid);
				sc.addParams("stop_name",stop_name);
				sc.addParams("area",area);

				//Create Param for Location
				if(add_geo_tag_check.isChecked() && latitude!=0 && longitude!=0) {
					sc.addParams("latitude", Double.toString(latitude));
					sc.addParams("longitude", Double.toString(longitude));
				}

				// Set response
				response = sc.getResponse(mContext);

				// Check for status code
				if (response.getStatusCode() == 200) {
					// Get Data from Server
					String respData = response.getAppData();
					// stop_id is read before status is checked, so a missing key throws
					// JSONException and shows the system error, as does any status other than 1
					// or any code other than 200, 401 or 500.
					JSONObject obj = new JSONObject(respData);
					int status = obj.getInt("status");
					String stop_id = obj.getString("stop_id");

					if (status == 1) {
						// Latitude and longitude are always passed as text here, e.g. "0.0" when
						// there is no fix; onProgressUpdate replaces them with empty strings when
						// the geo-tag test fails.
						publishProgress("4",stop_guid,stop_name,area,Double.toString(latitude),Double.toString(longitude),stop_id);
					} else {
						publishProgress("2", mContext.getString(R.string.systemErrorMessage));
					}
				} else if (response.getStatusCode() == 401) {
					// Set response
					response = sc.getResponse(mContext);

					// Check for status code
					if (response.getStatusCode() == 200) {
						// Get Data from Server
						String respData = response.getAppData();
						JSONObject obj = new JSONObject(respData);
						int status = obj.getInt("status");
						String stop_id = obj.getString("stop_id");

						if (status == 1) {
							publishProgress("4", stop_guid, stop_name, area,Double.toString(latitude),Double.toString(longitude),stop_id);
						} else {
							publishProgress("2", mContext.getString(R.string.systemErrorMessage));
						}
					} else {
						publishProgress("2", mContext.getString(R.string.systemErrorMessage));
					}
				} else if (response.getStatusCode() == 500) {
					// The server's status message is passed on as code 3, which the UI shows as
					// HTML.
					publishProgress("3", response.getStatusMessage());
				} else {
					publishProgress("2", mContext.getString(R.string.systemErrorMessage));
				}
			} catch (NoNetworkConnException e) {
				Log.i(TAG, e.getMessage(), e);
				publishProgress("2", mContext.getString(R.string.noNetworkConnection));
			} catch (NotAuthorizedException e) {
				Log.i(TAG, e.getMessage(), e);
				publishProgress("3", new ACHelper().getNotAuthorizedMsg(e, mContext));
			} catch (ServerSystemException | JSONException e) {
				Log.i(TAG, e.getMessage(), e);
				publishProgress("2", mContext.getString(R.string.systemErrorMessage));
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			int message_type = Integer.parseInt(values[0]);
			switch (message_type) {
				case 2:
					new AcNotification().showAlert(false, values[1], mContext);
					break;
				case 3:
					new AcNotification().showAlert(true, Html.fromHtml(values[1]) , mContext);
					break;
				case 4://Task after creating stop
					//Save stop data in Db
					ACPatrolDataSource ds = ACPatrolDataSource.getInstanceDataSource(mContext);
					// Repeats the request's coordinate test; when it fails, empty strings are
					// stored instead of the "0.0" text the task sent.
					if(add_geo_tag_check.isChecked() && latitude!=0 && longitude!=0) {
						ds.insertPatrolStop(values[1], values[2], values[3],values[4],values[5],values[6]);
					}
					else{
						ds.insertPatrolStop(values[1], values[2], values[3],"","",values[6]);
					}
					// The progress dialog is closed before the sheet appears; the second close in
					// onPostExecute is harmless because closeDialog checks isShowing.
					closeDialog();

					//Show QR Code and NFC Dialog
					Bundle bundle = new Bundle();
					bundle.putString("stop_guid", values[1]);
					bundle.putString("stop_name", values[2]);
					bundle.putString("stop_area", values[3]);
					// false selects the "generate QR code" header instead of the update header.
					showCPCodeGenerateSheet(bundle,false);
					break;
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			closeDialog();
		}

		public void closeDialog() {
			// Skips the dismiss while the activity is finishing and acts on whatever dialog the
			// shared field holds at that moment.
			if (dialog.isShowing() && !mContext.isFinishing()) {
				dialog.dismiss();
			}
		}
	}

	//Task to delete Stop
	private class DeletePatrolStopTask extends AsyncTask<Void, String, Void> {
		String exceptionMessage;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(mContext);
			dialog.setTitle("");
			dialog.setMessage(mContext.getString(R.string.deleting_patrol_stop_msg));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Comes from the "stop_guid" extra; the delete menu item exists only in edit mode,
				// so this holds the GUID of the stop being edited.
				String stop_guid = saved_stop_guid;

				// Create serverConnection Object
				ServerConnection sc = new ServerConnection("m_delete_patrol_stops_url");
				sc.setIs_service_call(true);
				sc.addParams("guid", stop_guid);

				// Set response
				response = sc.getResponse(mContext);

				// Check for status code
				if (response.getStatusCode() == 200) {
					// Get Data from Server
					String respData = response.getAppData();
					JSONObject obj = new JSONObject(respData);
					int status = obj.getInt("status");
					if (status == 1) {
						// Code 4 carries only the GUID, which is all the local delete needs.
						publishProgress("4", stop_guid);
					} else {
						publishProgress("2", mContext.getString(R.string.systemErrorMessage));
					}
				} else if (response.getStatusCode() == 401) {
					// Set response
					response = sc.getResponse(mContext);

					// Check for status code
					if (response.getStatusCode() == 200) {
						// Get Data from Server
						String respData = response.getAppData();
						JSONObject obj = new JSONObject(respData);
						int status = obj.getInt("status");

						if (status == 1) {
							publishProgress("4", stop_guid);
						} else {
							publishProgress("2", mContext.getString(R.string.systemErrorMessage));
						}
					} else {
						publishProgress("2", mContext.getString(R.string.systemErrorMessage));
					}
				} else if (response.getStatusCode() == 500) {
					publishProgress("3", response.getStatusMessage());
				} else {
					publishProgress("2", mContext.getString(R.string.systemErrorMessage));
				}
			} catch (NoNetworkConnException e) {
				Log.i(TAG, e.getMessage(), e);
 				publishProgress("2", mContext.getString(R.string.noNetworkConnection));
			} catch (NotAuthorizedException e) {
				Log.i(TAG, e.getMessage(), e);
				publishProgress("3", new ACHelper().getNotAuthorizedMsg(e, mContext));
			} catch (ServerSystemException | JSONException e) {
				Log.i(TAG, e.getMessage(), e);
				publishProgress("2", mContext.getString(R.string.systemErrorMessage));
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			int message_type = Integer.parseInt(values[0]);
			switch (message_type) {
				case 2:
					new AcNotification().showAlert(false, values[1], mContext);
					break;
				case 3:
					new AcNotification().showAlert(true, Html.fromHtml(values[1]) , mContext);
					break;
				case 4://Task after deleting stop
					//Remove stop data from Db
					ACPatrolDataSource ds = ACPatrolDataSource.getInstanceDataSource(mContext);
					ds.deletePatrolStop(values[1]);
					closeDialog();
					Toast.makeText(mContext, getString(R.string.stop_delete_success_msg),Toast.LENGTH_LONG).show();
					finish();
					break;
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			closeDialog();
		}

		public void closeDialog() {
			if (dialog.isShowing() && !mContext.isFinishing()) {
				dialog.dismiss();
			}
		}
	}

	//Task to Edit Stop
	private class EditPatrolStopTask extends AsyncTask<Void, String, Void> {
		String exceptionMessage;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(mContext);
			dialog.setTitle("");
			dialog.setMessage(mContext.getString(R.string.updating_patrol_stop_msg));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String stop_guid = saved_stop_guid;
				String stop_name = stop_name_txt.getText().toString().trim();
				String area = stop_area_txt.getText().toString().trim();
				// Captures the fix at task start. The coordinates sent are these field values, not
				// the text in the box, so if the fix moved after the box was filled, the newer
				// values go out.
				String latStr = Double.toString(latitude);
				String longStr = Double.toString(longitude);

				// Create serverConnection Object
				ServerConnection sc = new ServerConnection("m_update_patrol_stops_url");
				sc.setIs_service_call(true);
				sc.addParams("guid", stop_guid);
				sc.addParams("stop_name",stop_name);
				sc.addParams("area",area);

				// Uses the untrimmed box length together with the flag and a non-zero fix; all
				// three must hold for coordinates to be sent.
				if(is_loc_changed && enter_lat_loc_txt.getText().toString().length()>0 && latitude!=0 && longitude!=0) {
					sc.addParams("latitude", latStr);
					sc.addParams("longitude", longStr);
				}

				// Set response
				response = sc.getResponse(mContext);

				// Check for status code
				if (response.getStatusCode() == 200) {
					// Get Data from Server
					String respData = response.getAppData();
					JSONObject obj = new JSONObject(respData);
					int status = obj.getInt("status");
					if (status == 1) {
						// stop_id here is the field taken from the extras, whereas the create task
						// reads it from the server reply.
						publishProgress("4", stop_guid,stop_name,area,latStr,longStr,stop_id);
					} else {
						publishProgress("2", mContext.getString(R.string.systemErrorMessage));
					}
				} else if (response.getStatusCode() == 401) {
					// Set response
					response = sc.getResponse(mContext);

					// Check for status code
					if (response.getStatusCode() == 200) {
						// Get Data from Server
						String respData = response.getAppData();
						JSONObject obj = new JSONObject(respData);
						int status = obj.getInt("status");

						if (status == 1) {
							publishProgress("4", stop_guid,stop_name,area,latStr,longStr,stop_id);
						} else {
							publishProgress("2", mContext.getString(R.string.systemErrorMessage));
						}
					} else {
						publishProgress("2", mContext.getString(R.string.systemErrorMessage));
					}
				} else if (response.getStatusCode() == 500) {
					publishProgress("3", response.getStatusMessage());
				} else {
					publishProgress("2", mContext.getString(R.string.systemErrorMessage));
				}
			} catch (NoNetworkConnException e) {
				Log.i(TAG, e.getMessage(), e);
				publishProgress("2", mContext.getString(R.string.noNetworkConnection));
			} catch (NotAuthorizedException e) {
				Log.i(TAG, e.getMessage(), e);
				publishProgress("3", new ACHelper().getNotAuthorizedMsg(e, mContext));
			} catch (ServerSystemException | JSONException e) {
				Log.i(TAG, e.getMessage(), e);
				publishProgress("2", mContext.getString(R.string.systemErrorMessage));
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			int message_type = Integer.parseInt(values[0]);
			switch (message_type) {
				case 2:
					new AcNotification().showAlert(false, values[1], mContext);
					break;
				case 3:
					new AcNotification().showAlert(true, Html.fromHtml(values[1]) , mContext);
					break;
				case 4://Task after updating stop
					//Save stop data in Db
					ACPatrolDataSource ds = ACPatrolDataSource.getInstanceDataSource(mContext);

					//Update stop in db
					if(is_loc_changed && enter_lat_loc_txt.getText().toString().length()>0 && latitude!=0 && longitude!=0) {
						ds.updatePatrolStop(values[1],values[2],values[3],values[4],values[5],values[6]);
					} else{
						ds.updatePatrolStop(values[1],values[2],values[3],"","",values[6]);
					}
					closeDialog();

					//Show QR Code and NFC Dialog
					Bundle bundle = new Bundle();
					bundle.putString("stop_guid", values[1]);
					bundle.putString("stop_name", values[2]);
					bundle.putString("stop_area", values[3]);
					// true selects the update header for the sheet.
					showCPCodeGenerateSheet(bundle,true);

					break;
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			closeDialog();
		}

		public void closeDialog() {
			if (dialog.isShowing() && !mContext.isFinishing()) {
				dialog.dismiss();
			}
		}
	}

	//Confirm Delete Stop
	private void ConfirmStopDelete(){
		LayoutInflater li = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		View promptsView = li.inflate(R.layout.confirm_stop_delete_dialog, null);

		TextView btn_yes = (TextView) promptsView.findViewById(R.id.cancel_dialog);
		TextView btn_no = (TextView) promptsView.findViewById(R.id.delete_dialog);

		//Add Listener on buttons
		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelDialog.cancel();
			}
		});
		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelDialog.cancel();
				new DeletePatrolStopTask().execute();
			}
		});

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

		// set prompts view to alertdialog builder
		alertDialogBuilder.setView(promptsView);
		confirmDelDialog = alertDialogBuilder.create();

		//Show Dialog
		if(!mContext.isFinishing()) {
			confirmDelDialog.show();
		}
	}

	//Confirm Location Clear
	private void confirmLocationClear(){
		LayoutInflater li = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		View promptsView = li.inflate(R.layout.confirm_stop_delete_dialog, null);

		TextView btn_yes = (TextView) promptsView.findViewById(R.id.cancel_dialog);
		TextView btn_no = (TextView) promptsView.findViewById(R.id.delete_dialog);

		//Change Labels
		TextView desc_txt = (TextView) promptsView.findViewById(R.id.desc_txt);
		desc_txt.setText(R.string.confirm_clear_loc_msg);
		btn_yes.setText(R.string.no_go_back_label);
		btn_no.setText(R.string.clear_label);

		//Add Listener on buttons
		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelDialog.cancel();
			}
		});
		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelDialog.cancel();

				//Clear text and change layout
				is_loc_changed = false;
				enter_lat_loc_txt.setText("");
				change_cp_loc_label.setVisibility(View.VISIBLE);
				btn_show_loc_action_row.setVisibility(View.GONE);
			}
		});

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

		// set prompts view to alertdialog builder
		alertDialogBuilder.setView(promptsView);
		confirmDelDialog = alertDialogBuilder.create();

		//Show Dialog
		if(!mContext.isFinishing()) {
			confirmDelDialog.show();
		}
	}

	//Confirm Discard
	private void confirmDiscard(){
		LayoutInflater li = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		View promptsView = li.inflate(R.layout.confirm_stop_delete_dialog, null);

		TextView btn_yes = (TextView) promptsView.findViewById(R.id.cancel_dialog);
		TextView btn_no = (TextView) promptsView.findViewById(R.id.delete_dialog);

		//Change Labels
		TextView title_txt = (TextView) promptsView.findViewById(R.id.title_txt);
		TextView desc_txt = (TextView) promptsView.findViewById(R.id.desc_txt);
		title_txt.setText(R.string.confirm_discard_title);
		desc_txt.setText(R.string.confirm_discard_msg);
		btn_yes.setText(R.string.no_go_back_label);
		btn_no.setText(R.string.discard_label);

		//Add Listener on buttons
		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelDialog.cancel();
			}
		});
		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelDialog.cancel();
				//User Discard the changes
				finish();
			}
		});

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

		// set prompts view to alertdialog builder
		alertDialogBuilder.setView(promptsView);
		confirmDelDialog = alertDialogBuilder.create();

		//Show Dialog
		if(!mContext.isFinishing()) {
			confirmDelDialog.show();
		}
	}

	//Confirm Update Checkpoint
	private void confirmUpdateCheckpoint(){
		LayoutInflater li = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		View promptsView = li.inflate(R.layout.confirm_stop_delete_dialog, null);

		TextView btn_yes = (TextView) promptsView.findViewById(R.id.cancel_dialog);
		TextView btn_no = (TextView) promptsView.findViewById(R.id.delete_dialog);

		//Change Labels
		TextView title_txt = (TextView) promptsView.findViewById(R.id.title_txt);
		TextView desc_txt = (TextView) promptsView.findViewById(R.id.desc_txt);
		title_txt.setText(R.string.confirm_loc_update);
		desc_txt.setText(R.string.confirm_loc_update_msg);
		btn_yes.setText(R.string.no_dont_label);
		btn_no.setText(R.string.update);

		//Add Listener on buttons
		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelDialog.cancel();
			}
		});
		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelDialog.cancel();
				//User confirmed the update
				new EditPatrolStopTask().execute();
			}
		});

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

		// set prompts view to alertdialog builder
		alertDialogBuilder.setView(promptsView);
		confirmDelDialog = alertDialogBuilder.create();

		//Show Dialog
		if(!mContext.isFinishing()) {
			confirmDelDialog.show();
		}
	}

	//Location Not Detected
	private void showLocNotDetected(){
		androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title_label))
				.setMessage(getResources().getString(R.string.no_loc_on_qr_scan_msg))
				.setPositiveButton(R.string.ok_cap_label,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

		androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	//Show After Add CP Bottom Sheet
	private void showCPCodeGenerateSheet(Bundle data,boolean is_update){
		View view = getLayoutInflater().inflate(R.layout.scan_cp_options_layout,null);
		TextView header_label = (TextView) view.findViewById(R.id.header_label);
		ImageView btn_close = (ImageView) view.findViewById(R.id.btn_close_dialog);
		TextView btn_scan_nfc = (TextView) view.findViewById(R.id.btn_scan_nfc);
		TextView btn_scan_qr = (TextView) view.findViewById(R.id.btn_scan_qr);
		// This local sheet shadows the progress dialog field, so the listeners below dismiss only
		// the sheet.
		final BottomSheetDialog dialog = new BottomSheetDialog(this);

		//Set Header
		if(is_update){
			header_label.setText(getString(R.string.update_cp_label));
		}
		else{
			header_label.setText(getString(R.string.generate_qr_code_label));
		}

		btn_scan_qr.setText(getString(R.string.generate_qr_label));
		btn_scan_nfc.setText(getString(R.string.write_nfc_label));

		//Add Click Listener on nfc
		btn_scan_nfc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(AddEditPatrolStop.this, WriteNFC.class);
				// The same bundle object is attached to whichever activity the user picks.
				intent.putExtras(data);
				startActivityForResult(intent, GENERATE_CP_QR);
				dialog.dismiss();
			}
		});

		//Add Click Listener on qr code
		btn_scan_qr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(AddEditPatrolStop.this, QRGenerated.class);
				intent.putExtras(data);
				startActivityForResult(intent, GENERATE_CP_QR);
				dialog.dismiss();
			}
		});

		//Add Listener on buttons
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Close dialog
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
}
