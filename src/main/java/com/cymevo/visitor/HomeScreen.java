/*
 * Serves as the dashboard shown after login. onCreate wires each dashboard button to an analytics
 * event and an activity launch. The visitor, visitor-search and guard-patrol buttons first need
 * the external storage permission. The guard-patrol button and the scan menu item are hidden
 * unless the authorization object allows the patrol-swipes URL. Each permission request carries a
 * request code that onRequestPermissionsResult maps back to the screen the user wanted, so a grant
 * resumes that launch. onStart keeps a Firebase token stored and the registration service started.
 * The attendance-device button runs GetAttendanceDevicesTask, which fills the shared deviceList
 * off the UI thread and then shows a picker or a no-device prompt through the shared builder and
 * descDialog fields.
 */
package com.cymevo.visitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.cymevo.visitor.auth.ACVisitorAuthorization;
import com.cymevo.visitor.clubhouse.ClubHouse;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.core.ExpVisCatg;
import com.cymevo.visitor.core.StaffList;
import com.cymevo.visitor.core.VisitorPassList;
import com.cymevo.visitor.directory.DirectorySearchCriteria;
import com.cymevo.visitor.directory.SecurityPinList;
import com.cymevo.visitor.entry.VisitorPassQueue;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.gcm.GCMRegistrationIntentService;
import com.cymevo.visitor.guardpatrol.GuardPatrolHome;
import com.cymevo.visitor.guardpatrol.ScanNFC;
import com.cymevo.visitor.guardpatrol.ScanQR;
import com.cymevo.visitor.residentid.ResidentIdEntry;
import com.cymevo.visitor.schoolbus.SchoolBus;
import com.cymevo.visitor.watertanker.activities.TankerTrips;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class inflates no menu of its own, so the home and btn_scan_code items looked up below must
 * already exist after the ACVisitorMenuActivity super calls.
 */
public class HomeScreen extends ACVisitorMenuActivity
{
	/**
	 * Used both as the log tag and as the screen name passed to every
	 * SaveFirebaseAnalytics.setUserAction call from this dashboard.
	 */
	private static final String TAG = "HomeScreen";

	  /**
	   * Request codes for requestPermission. onRequestPermissionsResult switches on them to decide
	   * which screen to open after a grant, so every value here must stay distinct.
	   */
	  private static final int PERMISSION_SDCARD_VISITORS = 123;
	    private static final int PERMISSION_SDCARD_SEARCH_VISITORS = 321;
    private static final int PERMISSION_SDCARD_GUARD_PATROL = 616;
    /**
     * The QR scan needs camera, location permission and GPS. This code covers the camera step, and
     * its result handler chains on to the location request under PERMISSION_FINE_LOCATION_SCAN_QR.
     */
    private static final int PERMISSION_CAMERA_SCAN_QR = 617;
    private static final int PERMISSION_FINE_LOCATION_SCAN_QR = 619;
    /**
     * Location request for the NFC scan. Its handler opens ScanNFC once the permission is granted
     * and GPS is on.
     */
    private static final int PERMISSION_FINE_LOCATION_SCAN_NFC = 620;

    /**
     * Holds the exit-confirmation dialog built in showAlert. Both of its buttons dismiss through
     * this field rather than their dialog argument, which works because the field is assigned
     * before show is called.
     */
    AlertDialog Dialog;
    /* GCM Code */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Token read in onStart from the GCM preferences. When it is empty, onStart fetches a fresh
     * Firebase token instead of starting the registration service directly.
     */
    String regid;

    ACVisitorConfigDataSource dbHelper;

    /**
     * Visitor configuration loaded in onCreate for the community id stored in the Login
     * preferences.
     */
    TreeMap<String, String> VisConfig;

    ACVisitorAuthorization authObj;
    /**
     * Bundle of server URL keys. It is read in onCreate and again in each onPrepareOptionsMenu for
     * the patrol-swipes authorization check, so it must be loaded before either runs.
     */
    ResourceBundle rb;
    
    /**
     * Last server response from the device fetch. It is written on the AsyncTask background
     * thread.
     */
    AppResponseBean response;
    /**
     * Shared between GetAttendanceDevicesTask, which clears and refills it, and the picker dialog,
     * whose adapter holds this same list object.
     */
    ArrayList<AttendanceDevice> deviceList;
    
    /**
     * builder and descDialog are reused by both captureAttendanceDevice and
     * noAttendanceDevicePrompt. A device row click or the dismiss button closes whichever dialog
     * was created last.
     */
    AlertDialog.Builder builder;
    AlertDialog descDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();

        // A launch_visitors extra of true opens the visitor queue on tab 1 at once. The rest of
        // onCreate still runs, so the dashboard is built and stays beneath the queue.
        if(bundle != null && bundle.getBoolean("launch_visitors"))
        {
            Intent i = new Intent(HomeScreen.this,VisitorPassQueue.class);
            i.putExtra("select_tab",1);
            startActivity(i);
        }

        setContentView(R.layout.dashboard_layout);
       
        // retrieve button references
        Button createVisitorBtn = (Button) findViewById(R.id.btn_create_visitor_pass);
        Button SearchvisitorPassBtn 	= (Button) findViewById(R.id.btn_search_visitor_pass);
        
        Button Directory = (Button) findViewById(R.id.btn_member_directory);
        Button ExpectedVis = (Button) findViewById(R.id.btn_expected_visitor);
        
        Button staffentry_Btn = (Button) findViewById(R.id.btn_ss_staff_entry);
        Button attdDeviceBtn = (Button) findViewById(R.id.btn_attendance_device);
        Button waterBtn = (Button) findViewById(R.id.btn_water_monitor);
        
        Button schoolBus_Btn = (Button) findViewById(R.id.btn_school_bus);
        Button clubHouseBtn = (Button) findViewById(R.id.btn_club_house);
        Button residentIdBtn = (Button) findViewById(R.id.btn_resident_id);
        
        Button guardPatrolBtn = (Button) findViewById(R.id.btn_guard_patrol);
  
        Button packagesBtn=(Button) findViewById(R.id.btn_packages);
        Button pinsBtn = (Button) findViewById(R.id.btn_pin_entries);
        
        // Must run before the guard-patrol visibility check further down, which reads a URL key
        // from this bundle.
        rb = ResourceBundle.getBundle("com.cymevo.visitor.url");
        authObj = ACVisitorAuthorization.getAuthorization();

        // Login preferences give the complex name, defaulting to "Complex Name", and the community
        // id, null when absent. The community id then selects which visitor configuration is read.
        SharedPreferences prefsLogin = getSharedPreferences("Login", 0);
        final String cname = prefsLogin.getString("cname", "Complex Name");
        final String communityId = prefsLogin.getString("comm_id", null);
        
        //fetch visitor configuration from database
        dbHelper = ACVisitorConfigDataSource.getInstanceDataSource(getApplicationContext());
        VisConfig = dbHelper.getVisitorsConfig(communityId);
        
        // Created once per onCreate so the fetch task always has a list to clear. Every later
        // fetch reuses this same object.
        deviceList  = new ArrayList<AttendanceDevice>();

        // show complex name in title
        this.setTitle(cname);

        // set the bar properties
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed as the support action bar before getSupportActionBar is
        // called, otherwise the icon and title calls would have no bar to act on.
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.gatekeeper_ic);
        getSupportActionBar().setTitle(cname);
        
        createVisitorBtn.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// With storage permission, this logs the event and opens the queue directly.
            	// Otherwise it requests the permission under PERMISSION_SDCARD_VISITORS, and the
            	// result handler opens the queue after a grant without logging the event.
            	if (ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, HomeScreen.this)) {
					SaveFirebaseAnalytics.setUserAction(TAG,"VisterBtn",HomeScreen.this.getBaseContext());
					startActivity(new Intent(HomeScreen.this.getBaseContext(), VisitorPassQueue.class));
				}else{
					requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,PERMISSION_SDCARD_VISITORS);
				}
            }
        });
        /* Button to Search for Visitor Pass */
        SearchvisitorPassBtn.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same gate as the create button, using a separate request code so the result
                // handler reopens VisitorPassList rather than the queue.
                if (ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, HomeScreen.this)) {

					SaveFirebaseAnalytics.setUserAction(TAG,"VisterPassSearchBtn",HomeScreen.this.getBaseContext());
					// is_visitor_exit false is also passed in the permission-grant path, so both
					// routes open the list with the same extra.
					startActivity(new Intent(HomeScreen.this.getBaseContext(), VisitorPassList.class).putExtra("is_visitor_exit", false));
				}else
				{
					requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_SDCARD_SEARCH_VISITORS);
				}
            }
        });
        
        /* Button To Open Directory */
        Directory.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
        	    // No permission gate here; the directory opens directly after the event is logged.
        	    SaveFirebaseAnalytics.setUserAction(TAG,"SearchMemberBtn",
            			HomeScreen.this.getBaseContext());
        	
    	   		startActivity(new Intent(HomeScreen.this.getBaseContext(),
                                DirectorySearchCriteria.class));	
        	
            }
            });
        
        /* Button to Manage Expected Visitor*/
                ExpectedVis.setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                	SaveFirebaseAnalytics.setUserAction(TAG,"ExpectedVisitorsListBtn",
                			HomeScreen.this.getBaseContext());
                	
                        startActivity(new Intent(HomeScreen.this.getBaseContext(), ExpVisCatg.class));
                    }
        });

                /* Button To Manage Staff Entry */
                staffentry_Btn.setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                	SaveFirebaseAnalytics.setUserAction(TAG,"StaffListBtn",
                			HomeScreen.this.getBaseContext());

                            startActivity(new Intent(HomeScreen.this.getBaseContext(), StaffList.class).putExtra("is_entry_or_exit",1));//1 for entry
                    }
                    });

        attdDeviceBtn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                SaveFirebaseAnalytics.setUserAction(TAG,"btn_attendance_device",
                        HomeScreen.this.getBaseContext());

                // A new task is built on every tap because an AsyncTask instance can be executed
                // only once. Concurrent taps each start their own fetch on the shared deviceList.
                GetAttendanceDevicesTask getDeviceList = new GetAttendanceDevicesTask(HomeScreen.this);
                getDeviceList.execute();

            }
        });

                /* Button to Manage Water Monitoring and Tanker Entry */
                waterBtn.setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                	SaveFirebaseAnalytics.setUserAction(TAG,"WaterMonitorBtn",
                			HomeScreen.this.getBaseContext());
                	
                            startActivity(new Intent(HomeScreen.this.getBaseContext(), TankerTrips.class));
                    }
                    });
                
                /* Button to Manage School Bus Entry */
                schoolBus_Btn.setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                	SaveFirebaseAnalytics.setUserAction(TAG,"SchoolBusBtn",
                			HomeScreen.this.getBaseContext());
                	
                            startActivity(new Intent(HomeScreen.this.getBaseContext(), SchoolBus.class));
                    }
                    

				});
                
                /* Button to Manage Club House Entry */
                clubHouseBtn.setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                	SaveFirebaseAnalytics.setUserAction(TAG,"ClubHouseBtn",
                			HomeScreen.this.getBaseContext());
                	
                            startActivity(new Intent(HomeScreen.this.getBaseContext(), ClubHouse.class));
                    }
                    
				});
                
                /* Button to Resident ID Entry */
                residentIdBtn.setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                	SaveFirebaseAnalytics.setUserAction(TAG,"ResidentIdBtn",
                			HomeScreen.this.getBaseContext());
                	
                            startActivity(new Intent(HomeScreen.this.getBaseContext(), ResidentIdEntry.class));
                    }
                    
				});
                
                pinsBtn.setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                                // Unlike the other buttons, this one records no analytics event
                                // before opening the pin list.
                                startActivity(new Intent(HomeScreen.this.getBaseContext(), SecurityPinList.class));
                    }
                    
				});

        // The same authorization check drives the scan_code menu item in onPrepareOptionsMenu.
        // INVISIBLE keeps the button's space in the layout, and an invisible view receives no
        // taps.
        if(!authObj.isAllowed(rb.getString("m_get_patrol_swipes_url"))) {
            guardPatrolBtn.setVisibility(View.INVISIBLE);
        }
        else {
            guardPatrolBtn.setVisibility(View.VISIBLE);
        }

        // The listener is attached whatever the visibility. It re-checks the storage permission
        // and uses PERMISSION_SDCARD_GUARD_PATROL so a later grant opens GuardPatrolHome.
        guardPatrolBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ACHelper.isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE, HomeScreen.this))
                {

                    startActivity(new Intent(HomeScreen.this.getBaseContext(), GuardPatrolHome.class));
                }else
                {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,PERMISSION_SDCARD_GUARD_PATROL);
                }
            }

        });

        packagesBtn.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens VisitorPackages with no permission check and no analytics event.
                startActivity(new Intent(HomeScreen.this.getBaseContext(), VisitorPackages.class));
            }

        });
        
    }

  @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The super call comes first so the home item exists before its title is changed. The
        // title follows the stored language, defaulting to "english", and any value outside the
        // six handled leaves the title unchanged.
        super.onCreateOptionsMenu(menu);

	    SharedPreferences prefsLogin = getSharedPreferences("Login", 0);
		String selectedLang 	= prefsLogin.getString("language", "english");

		if(selectedLang.equals("marathi"))
		{
			MenuItem item = menu.findItem(R.id.home);
			item.setTitle(R.string.mr_label);
		}else if(selectedLang.equals("english"))
		{
			MenuItem item = menu.findItem(R.id.home);
			item.setTitle(R.string.en_label);
		}else if(selectedLang.equals("hindi"))
		{
			MenuItem item = menu.findItem(R.id.home);
			item.setTitle(R.string.hi_label);
		}else if(selectedLang.equals("tamil"))
		{
			MenuItem item = menu.findItem(R.id.home);
			item.setTitle(R.string.ta_label);
		}else if(selectedLang.equals("bengali"))
		{
			MenuItem item = menu.findItem(R.id.home);
			item.setTitle(R.string.bn_label);
		}else if(selectedLang.equals("gujarati"))
		{
			MenuItem item = menu.findItem(R.id.home);
			item.setTitle(R.string.gu_label);

		}

        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back never closes the dashboard directly; only the
        // Yes button in showAlert leaves.
        showAlert();
    }

    public void showAlert() {

       // A new builder and dialog are made on each back press, and the Dialog field is overwritten
       // with the newest one.
       AlertDialog.Builder alert = new  AlertDialog.Builder(this);

        alert.setTitle(R.string.alert_title_label);
        alert.setMessage(getString(R.string.home_back_button_alert_message));
        alert.setIcon(android.R.drawable.ic_dialog_alert);

        alert.setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               Dialog.dismiss();
                // Login is started with CLEAR_TOP, CLEAR_TASK, NEW_TASK and the EXIT extra, which empties
                // this task rather than only finishing HomeScreen.
                Intent intent = new Intent(HomeScreen.this, Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXIT", true);
                startActivity(intent);
            }

        });

        alert.setNegativeButton(R.string.no_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // No only closes the prompt and leaves the dashboard as it was.
                Dialog.dismiss();
            }
        });
        Dialog = alert.create();
        Dialog.show();
    }
    

    /**
     * Shows the device picker. A DeviceAdapter is bound over the given list, and the dialog is
     * stored in descDialog so a row click can close it.
     */
    public void captureAttendanceDevice(ArrayList<AttendanceDevice> deviceList) {
        LayoutInflater layoutInflater = (LayoutInflater)getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.device_selection_layout,
                (ViewGroup)findViewById(R.id.layout_root));
        
        DeviceAdapter adapter = new DeviceAdapter(this, deviceList);
        
        final ListView list = (ListView) popupView.findViewById(R.id.device_list);
        list.setAdapter(adapter);

        builder = new AlertDialog.Builder(this);
        builder.setView(popupView);
        descDialog = builder.create();
        // The dialog is created but not shown when the activity is finishing, because showing a
        // window for an activity that is going away fails.
        if (isFinishing())
        {
            // cancel the dialog
            return;
        }

        descDialog.show();

    }
    
    /**
     * Shows msg in an info dialog with a dismiss control, for example when a fetch finds no
     * Gatekeeper devices. It reuses builder and descDialog, replacing any earlier picker
     * reference.
     */
    public void noAttendanceDevicePrompt(String msg)
    {
                LayoutInflater layoutInflater = (LayoutInflater)getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.info_dialog_layout,
                (ViewGroup)findViewById(R.id.layout_root));
                final TextView infoTxt = (TextView) popupView.findViewById(R.id.info_text);
                final TextView dismiss_btn = (TextView) popupView.findViewById(R.id.btn_dismiss);
                infoTxt.setText(msg);
                
                builder = new AlertDialog.Builder(this);
        builder.setView(popupView);
        descDialog = builder.create();
        
        // Returns before the dismiss listener is attached and before show, so nothing is displayed
        // on a finishing activity.
        if (isFinishing())
        {
            // cancel the dialog
            return;
        }

        dismiss_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel closes the same descDialog that was just created, since the field is read
                // when the tap happens.
                descDialog.cancel();
                
            }
        });

        descDialog.show();
        
    }
    @Override
    protected void onStop() {
        super.onStop();
    }


	@Override
	protected void onStart()
	{
		super.onStart();
		// onStart runs on every return to the screen, so this token check repeats each time and is
		// skipped entirely when offline.
		boolean isConnected = new CheckConnection().isConnected(getApplicationContext());
		if(isConnected)
		{

			// Check device for Play Services APK.
			if (checkPlayServices())
			{
		    	ACHelper gcmHelper = new ACHelper();
		    	SharedPreferences sprefs = gcmHelper.getGcmPreferences(getApplicationContext());
		        regid = gcmHelper.getRegistrationId(getApplicationContext());

		        // Three outcomes. A stored token with is_fcm_user_added false starts the
		        // registration service. An empty token fetches one from Firebase first. A stored
		        // token already marked as added does nothing.
		        if (!regid.isEmpty() && !sprefs.getBoolean("is_fcm_user_added", false))
		        {
		            startService(new Intent(this, GCMRegistrationIntentService.class));
		        }
				else {
					if (regid.isEmpty()){
						// Asynchronous; the listener runs later on success, and a failed fetch
						// leaves regid empty so the next onStart tries again.
						FirebaseInstanceId.getInstance().getInstanceId()
								.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
									@Override
									public void onSuccess(InstanceIdResult instanceIdResult) {
										String newToken = instanceIdResult.getToken();
										Log.i("=== TOKEN CALL BACK ===", newToken);
										// The token is saved before the registration service
										// starts. A null token starts nothing.
										if (newToken != null) {
											storeRegistrationId(getApplicationContext(), newToken);
											// Initiate GCMRegistrationIntentService
											Intent intent = new Intent(getApplicationContext(), GCMRegistrationIntentService.class);
											startService(intent);
										}
									}
								});
					}
				}
			}  else
			{
		        Log.i(TAG, "No valid Google Play Services APK found.");
		    }
		}
	}
	/**
	 * Returns true only for ConnectionResult.SUCCESS. For user-resolvable errors it also shows the
	 * Play Services error dialog with request code 9000; any other failure just returns false and
	 * is logged by onStart.
	 */
	private boolean checkPlayServices()
	{
	    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (apiAvailability.isUserResolvableError(resultCode)) {
	            apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        }
	        return false;
	    }
	    return true;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each case follows the same pattern. A grant opens the screen tied to the request code. A
		// denial shows a dialog leading to the app's settings only when
		// shouldShowRequestPermissionRationale is false. When rationale is true, nothing is shown
		// and the user can tap the button again. An empty grantResults, from an interrupted
		// request, counts as a denial.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSION_SDCARD_VISITORS:
				// A grant here opens VisitorPassQueue, completing the tap on the create-visitor
				// button.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startActivity(new Intent(HomeScreen.this.getBaseContext(), VisitorPassQueue.class));
				} else {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setCancelable(true);
						builder.setTitle(getString(R.string.permission_neccessary_label));
						builder.setMessage(getString(R.string.never_ask_again_msg_read_permission));
						builder.setNegativeButton(getString(R.string.not_now_label),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						// Settings opens this app's details page, built from a package URI of
						// getPackageName, where the user can grant the permission manually.
						builder.setPositiveButton(getString(R.string.settings_label),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setAction(
												Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										startActivity(intent);
									}
								});
						android.app.AlertDialog alert = builder.create();
						alert.show();
					}
				}
				break;
			case PERMISSION_SDCARD_SEARCH_VISITORS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startActivity(new Intent(HomeScreen.this.getBaseContext(), VisitorPassList.class).putExtra("is_visitor_exit", false));
				} else {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setCancelable(true);
						builder.setTitle(getString(R.string.permission_neccessary_label));
						builder.setMessage(getString(R.string.never_ask_again_msg_read_permission));
						builder.setNegativeButton(getString(R.string.not_now_label),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						builder.setPositiveButton(getString(R.string.settings_label),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setAction(
												Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										startActivity(intent);
									}
								});
						android.app.AlertDialog alert = builder.create();
						alert.show();
					}
				}
				break;

            case  PERMISSION_SDCARD_GUARD_PATROL:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                 startActivity(new Intent(HomeScreen.this.getBaseContext(), GuardPatrolHome.class));

                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder.setTitle(getString(R.string.permission_neccessary_label));
                        builder.setMessage(getString(R.string.never_ask_again_msg_read_permission));
                        builder.setNegativeButton(getString(R.string.not_now_label),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.setPositiveButton(getString(R.string.settings_label),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                });
                        android.app.AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
			case PERMISSION_CAMERA_SCAN_QR: {

				// A camera grant alone is not enough. Missing location permission chains a second
				// request under PERMISSION_FINE_LOCATION_SCAN_QR. GPS being off shows the GPS
				// alert, and only when all three hold is ScanQR started.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, this)) {
						if (isLocationEnabled()) {
							//permission has granted
							Intent callQR = new Intent(this, ScanQR.class);
							startActivity(callQR);
							// This break leaves the whole switch at once, the same as the break at
							// the end of the case.
							break;

						} else {
							showGPSAlert();

						}
					} else {
						requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_FINE_LOCATION_SCAN_QR);
					}
				} else {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.CAMERA)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setCancelable(true);
						builder.setTitle(getString(R.string.permission_neccessary_label));
						// The message and the rationale check refer to the camera permission
						// rather than storage, since this code only follows a camera request.
						builder.setMessage(getString(R.string.never_ask_again_msg_camera_permission));
						builder.setNegativeButton(getString(R.string.not_now_label),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						builder.setPositiveButton(getString(R.string.settings_label),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setAction(
												Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										startActivity(intent);
									}
								});
						android.app.AlertDialog alert = builder.create();
						alert.show();
					}
				}
				break;
			}

			case PERMISSION_FINE_LOCATION_SCAN_QR: {
				// Reached either directly from the scan sheet or chained from the camera case.
				// Camera permission was already granted in both routes, so only GPS is checked
				// before ScanQR opens.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (isLocationEnabled()) {
						startActivity(new Intent(this.getBaseContext(), ScanQR.class));

					} else {
						showGPSAlert();
					}
				} else {

					if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.ACCESS_FINE_LOCATION)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setCancelable(true);
						builder.setTitle(getString(R.string.permission_neccessary_label));
						builder.setMessage(getString(R.string.never_ask_again_msg_loaction_permission));
						builder.setNegativeButton(getString(R.string.not_now_label),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						builder.setPositiveButton(getString(R.string.settings_label),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setAction(
												Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										startActivity(intent);
									}
								});
						android.app.AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
			break;
			case PERMISSION_FINE_LOCATION_SCAN_NFC: {
				// Mirrors the QR location case but opens ScanNFC, since the NFC scan needs no
				// camera permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (isLocationEnabled()) {
						startActivity(new Intent(this.getBaseContext(), ScanNFC.class));

					} else {

						showGPSAlert();
					}

				} else {

					if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.ACCESS_FINE_LOCATION)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setCancelable(true);
						builder.setTitle(getString(R.string.permission_neccessary_label));
						builder.setMessage(getString(R.string.never_ask_again_msg_loaction_permission));
						builder.setNegativeButton(getString(R.string.not_now_label),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						builder.setPositiveButton(getString(R.string.settings_label),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setAction(
												Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										startActivity(intent);
									}
								});
						android.app.AlertDialog alert = builder.create();
						alert.show();
					}
				}
				break;
			}

		}
	}


    private void requestPermission(String permission, Integer requestFor)
	{
		// Both branches issue the same system request. The first-time branch also records in
		// ACHelper that this permission has now been asked, by setting its first-time flag to
		// false.
		if(ACHelper.isFirstTimeAskingPermission(this,permission))
		{
	        ACHelper.firstTimeAskingPermission(this, permission, false);
            ActivityCompat.requestPermissions(this
                    , new String[]{permission}, requestFor);
		}
		else
		{ActivityCompat.requestPermissions(this
				, new String[]{permission}, requestFor);
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Called each time the menu is prepared. It repeats the onCreate authorization check, so
        // the scan_code item is shown exactly when the guard-patrol button is visible.
        if(!authObj.isAllowed(rb.getString("m_get_patrol_swipes_url"))) {
           MenuItem icon =  menu.findItem(R.id.btn_scan_code);
           icon.setVisible(false);
           }
        else {
            MenuItem icon =  menu.findItem(R.id.btn_scan_code);
            icon.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The parent handler runs for every item but its result is ignored. Only btn_scan_code is
        // consumed here with true; every other id returns false.
        super.onOptionsItemSelected(item);

        switch (id)
        {
            case R.id.btn_scan_code:
                showScanCPSheet();
                return true;

        }

        return false;
    }

    /**
     * Offers the system location source settings. Cancel is a no-op, and nothing re-checks GPS on
     * return, so the user has to start the scan again.
     */
    private void showGPSAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enable_gps_label)).setMessage(getString(R.string.gps_enable_msg)).setPositiveButton(getString(R.string.gps_settings_label),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callGPSSettingsIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingsIntent);
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });

        builder.show();
    }


    /**
     * Only the GPS provider counts. A device with just network location on is treated as disabled,
     * which sends both scans to showGPSAlert.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /* Launch Pick Checkpoint slider layout */
    private void showScanCPSheet() {
    // Builds the bottom sheet with QR and NFC options. Each option closes the sheet before
    // launching or prompting, so a prompt never sits behind it.
    final View view = getLayoutInflater().inflate(R.layout.scan_cp_options_layout,null);
    final ImageView closeBottomSheet = (ImageView) view.findViewById(R.id.btn_close_dialog);
    final TextView btnPickQR = (TextView) view.findViewById(R.id.btn_scan_qr);
    final TextView btnPickCP = (TextView) view.findViewById(R.id.btn_scan_nfc);

    final BottomSheetDialog dialog = new BottomSheetDialog(this);

        btnPickCP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // NFC needs location permission and GPS. Permission is requested first, and only
                // when it is already granted does the GPS alert appear.
                if (ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, HomeScreen.this) &&
                        isLocationEnabled()) {
                    dialog.dismiss();

                        Intent callNFC = new Intent(HomeScreen.this, ScanNFC.class);
                        startActivity(callNFC);
                } else {
                    dialog.dismiss();
                    if (!ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, HomeScreen.this)) {
                        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_FINE_LOCATION_SCAN_NFC);
                    }else if(!isLocationEnabled()){
                        showGPSAlert();
                    }

                }

            }
        });

        btnPickQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The requirements are checked in the order camera, location permission, GPS, and
                // only the first missing one is prompted. For example, with camera granted and
                // location denied, the location request goes out under
                // PERMISSION_FINE_LOCATION_SCAN_QR.
                if (ACHelper.isPermissionAllowed(Manifest.permission.CAMERA, HomeScreen.this)&&
                        ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, HomeScreen.this) &&
                        isLocationEnabled()) {
                    dialog.dismiss();
                    Intent callQR = new Intent(HomeScreen.this, ScanQR.class);
                    startActivity(callQR);
                } else {
                    dialog.dismiss();
                    if (!ACHelper.isPermissionAllowed(Manifest.permission.CAMERA, HomeScreen.this)) {
                        requestPermission(Manifest.permission.CAMERA, PERMISSION_CAMERA_SCAN_QR);
                    }else if (!ACHelper.isPermissionAllowed(Manifest.permission.ACCESS_FINE_LOCATION, HomeScreen.this)) {
                        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_FINE_LOCATION_SCAN_QR);
                    }else if(!isLocationEnabled()){
                        showGPSAlert();
                    }
                }
            }
        });

    closeBottomSheet.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closing the sheet starts no scan and asks for nothing.
            dialog.dismiss();
        }
    });

        dialog.setContentView(view);
    dialog.show();

    }

	/**
	 * Saves the token under registration_id together with the app version at save time. apply
	 * writes asynchronously, so the call returns before the preferences reach disk.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = new ACHelper().getGcmPreferences(context);
		int appVersion = new ACHelper().getAppVersion(context);
		Log.i("HomeScreen", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.apply();
	}



    /**
     * List adapter for the device picker. It reads the list it was given directly, so its rows
     * reflect that list object's current contents.
     */
    public class DeviceAdapter extends BaseAdapter {

        private  Activity activity;
        private  List<AttendanceDevice> devices;
        private LayoutInflater inflater;


        public DeviceAdapter(Activity activity, List<AttendanceDevice> devices) {
            this.devices = devices;
            this.activity = activity;

        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int location) {
            return devices.get(location);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since devices carry no numeric key.
            return position;
        }

        @Override
        public View getView(int location, View convertView, ViewGroup parent) {
            // The inflater is fetched lazily from the enclosing activity on first use and then
            // kept.
            if (inflater == null)
            {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            // Recycled row views are reused; inflation happens only when the ListView has none to
            // offer.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.device_list_row, parent, false);
            }

            // getting device data for the row
            final AttendanceDevice device = devices.get(location);

            // getting individual views of the row
            TextView deviceName      = (TextView) convertView.findViewById(R.id.device_name);
            LinearLayout listRow    = (LinearLayout) convertView.findViewById(R.id.layout_root);
            // setting views to reflect device data.
            deviceName.setText(device.getDevice_name());
            // The listener is re-attached on every getView call because a recycled row may now
            // show a different device. A tap writes that device's id under attendance_device_id in
            // the Login preferences with a synchronous commit, then closes the picker.
            listRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences loginPref = getSharedPreferences("Login", 0);
                    SharedPreferences.Editor editor = loginPref.edit();
                    editor.putString("attendance_device_id",device.getDevice_id());
                    editor.commit();
                    descDialog.dismiss();
                }
            });
         
            return convertView;
        }

    }

    /**
     * Holds one entry of the server's device_list, with a field per JSON key copied in
     * doInBackground.
     */
    public class AttendanceDevice
    {
        String device_id;
        String device_name;
        String device_type;
        
        

        public String getDevice_id() {
            return device_id;
        }



        public void setDevice_id(String device_id) {
            this.device_id = device_id;
        }



        public String getDevice_name() {
            return device_name;
        }



        public void setDevice_name(String device_name) {
            this.device_name = device_name;
        }



        public String getDevice_type() {
            return device_type;
        }



        public void setDevice_type(String device_type) {
            this.device_type = device_type;
        }

    }
    
    // Class to Get Gatekeeper attendance devices list ...
    public class GetAttendanceDevicesTask extends AsyncTask<Void, String, Void>
    {

        /**
         * Progress dialog created in onPreExecute. hidedialog and onPostExecute dismiss it only
         * when it is showing and the activity is not finishing.
         */
        ProgressDialog dialog;
        Context context;
        Bundle data;
        /**
         * Set in each catch block just before the "2" progress code is published, and read back
         * when that code is handled on the UI thread.
         */
        String exceptionMessage;
        boolean onException=false;


        /**
         * The context must be an Activity, since onPreExecute, hidedialog and onPostExecute cast
         * it to Activity.
         */
        public GetAttendanceDevicesTask(Context context)
        {
            this.context = context;
        }

        /**
         * The dialog is always created but left unshown when the activity is finishing. The later
         * isShowing checks are then false and no dismiss is attempted.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setMessage(context.getString(R.string.retrieving_attd_devices));
            if (((Activity) context).isFinishing())
            {
                //Cancel the dialog if hosting activity is finishing...
                return;
            }

            dialog.show();

        }

        /**
         * Runs off the UI thread and reports through progress codes. "0" means success, "1"
         * carries a message for status 500, and "2" means an exception whose text is in
         * exceptionMessage. Any other status code publishes nothing, so onPostExecute just closes
         * the progress dialog.
         */
        protected Void doInBackground(Void... arg0)
        {
            //**** retrieve the data from the server  ********//

            try
            {
                // ServerConnection is given this key string as it is; no value is looked up in rb
                // here.
                String deviceUrl = "m_devices_url";
                ServerConnection devicesCon = new ServerConnection(deviceUrl);
                response = devicesCon.getResponse(context);
                if (response.getStatusCode() == 200)
                {
                    //Successful operation
                    String responseMessage = response.getAppData();
                    JSONObject deviceData = new JSONObject(responseMessage);
                    JSONArray deviceArr = deviceData.getJSONArray("device_list");
                    // Clearing before refilling keeps repeated fetches from piling up duplicate
                    // entries in the shared list.
                    deviceList.clear();
                    for(int i=0; i < deviceArr.length();i++)
                    {
                        JSONObject dataObj = deviceArr.getJSONObject(i);
                        // Only entries whose device_type is exactly "Gatekeeper" are kept. For
                        // types Gatekeeper, Other and Gatekeeper, two devices result. A missing
                        // key throws JSONException, which is reported as a system error.
                        if(dataObj.getString("device_type").equals("Gatekeeper"))
                        {
                            AttendanceDevice device = new AttendanceDevice();
                            device.setDevice_id(dataObj.getString("device_id"));
                            device.setDevice_name(dataObj.getString("device_name"));
                            device.setDevice_type(dataObj.getString("device_type"));
                            deviceList.add(device);
                        }
                    }

                    // The list is filled on this background thread and read on the UI thread only
                    // after this publish, when onProgressUpdate runs.
                    publishProgress("0");

                }//if-else for http application response statusCode.

                // Non 200 status code application errors
                else if (response.getStatusCode() == 500)
                {
                    String responseMessage = response.getStatusMessage();
                    // The server's status message passes through replaceDomainStr before it is
                    // shown as a toast under code "1".
                    String appMessage = new ACHelper().replaceDomainStr(responseMessage,context.getApplicationContext());
                    publishProgress("1", appMessage);
                }

            }//try
            catch (NoNetworkConnException e)
                    //Catch for Network Connection Exception
            {
                Log.d(TAG, e.getMessage(), e);

                exceptionMessage = context.getString(R.string.noNetworkConnection);

                // publish progress
                String[] progress = {"2"};
                publishProgress(progress);

            }
            catch (NotAuthorizedException e)
                    //Catch for Not Authorized Exception
            {
                Log.i(TAG, e.getMessage(), e);

                // Get an appropriate error message.
                exceptionMessage = new ACHelper().getNotAuthorizedMsg(e, context);

                // publish progress
                String[] progress = {"2"};
                publishProgress(progress);

            }
            catch (ServerSystemException e)
            {
                Log.d(TAG, e.getMessage(), e);

                exceptionMessage = context.getString(R.string.systemErrorMessage);

                // publish progress
                String[] progress = {"2"};
                publishProgress(progress);

            }
            catch(JSONException e)
            {
                Log.d(TAG, e.getMessage(), e);

                exceptionMessage = context.getString(R.string.systemErrorMessage);

                // publish progress
                String[] progress = {"2"};
                publishProgress(progress);
            }

            return null;

        }//doInBackground

        /**
         * Runs on the UI thread. The progress dialog is closed first so the picker, prompt or
         * toast that follows is not hidden behind it.
         */
        protected void onProgressUpdate(String... progress)
        {
            super.onProgressUpdate(progress);
            hidedialog();

            int progId = Integer.parseInt(progress[0]);

            switch(progId)
            {

                case 0:
                {
                    // A successful fetch with no Gatekeeper devices shows the no-device prompt
                    // instead of an empty picker.
                    if(deviceList.size() > 0)
                    {
                        captureAttendanceDevice(deviceList);
                    }
                    else  {
                        noAttendanceDevicePrompt(getString(R.string.no_gk_attend_device));
                    }
                }
                break;

                case 1:
                {
                    // progress[1] exists only for code "1", which is the one publish call that
                    // passes two values.
                    Toast.makeText(context, progress[1], Toast.LENGTH_SHORT).show();
                }
                break;

                case 2:
                {
                    Toast.makeText(context, exceptionMessage, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }

        private void hidedialog()
        {

            if (dialog.isShowing() && !((Activity) context).isFinishing())
            {
                dialog.dismiss();
            }

            onException = true;
        }

        /**
         * Closes the dialog for outcomes that published no progress, such as a status other than
         * 200 or 500. When onProgressUpdate already dismissed it, isShowing is false and nothing
         * more happens.
         */
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (dialog.isShowing() && !((Activity) context).isFinishing())
            {
                dialog.dismiss();
            }
        }//method onPostExecute

    }//Class GetAttendanceDevicesTask

}
