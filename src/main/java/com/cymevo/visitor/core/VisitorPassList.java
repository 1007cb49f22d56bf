/*
 * Shows a list of visitor passes for a date range and lets the user search, call and open each
 * pass. The passes come from the server through VisitorPassListTask when the online box is
 * checked, and from the local visitor database through LocalVisitorPassListTask when it is not.
 * Each task sends its rows one at a time through publishProgress with a code in the first element:
 * 0 adds a row, 1 ends the load and reapplies the search text, 2 reports an error, and 3 reports
 * no records. Rows reach mPassesList through addPass, OnlineVisitorsAdapter draws from
 * mPassesList, and CustomFilter swaps in a narrowed list. Tapping a row opens a details screen,
 * and an OK result from the offline screen reloads the local list.
 */
package com.cymevo.visitor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.ACVisitorMenuActivity;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state shared by the tasks, the adapter and the filter. This includes the search criteria,
 * the progress dialog and mPassesList. The criteria fields are read in each task's doInBackground,
 * and the local task also writes them there in exit mode. Everything else is touched on the UI
 * thread.
 */
public class VisitorPassList extends ACVisitorMenuActivity {

	private static final String TAG = "VisitorPassList";
	/**
	 * Request code used to start RecordExitPassDisplay for a result. onActivityResult matches this
	 * same value before it reloads the list.
	 */
	private final int VISITORDETAIL = 108;
	ImageView clearButton,backButton;
	Context context;
	EditText search_input;
	View search_view;
	ProgressDialog dialog;
	View search_box; 	  // slide down layout components
	/**
	 * These fields show dates as dd/MM/yyyy. The values sent to the queries are kept separately in
	 * vstartdate and venddate as yyyy-MM-dd.
	 */
	EditText startDateInput, endDateInput; 
	CheckBox onlineCheckBox, activeCheckBox;
	/**
	 * These are the bounds checked by showDatePicker: a new start must be strictly before
	 * end_date, and a new end must be strictly after start_date.
	 */
	Calendar start_date, end_date;
	SimpleDateFormat dateFormat;
	/**
	 * Set only in onDestroy. It stops the no-records alert from opening on an activity that has
	 * already been destroyed.
	 */
	boolean isCancelled = false;
	
	TableLayout data;
	
	/**
	 * These are the search criteria read by both tasks. The server task leaves out any that are
	 * null. vname and vphone are set only from the "choice" bundle.
	 */
	String vname, vstartdate, venddate, vphone, target;
	/**
	 * pass_status 2 asks for active passes only. The server task sends "active" for 2 and
	 * "inactive" for 3, and sends no status for any other value. The local task passes the number
	 * as it is.
	 */
	int list_target, pass_status;
	
	Bundle pass_choice;
	Toolbar toolbar;
	ActionBar actionbar;
	TextView dateRangeText;
	RecyclerView visitorsListview;
	
	OnlineVisitorsAdapter mAdapter;
	
	AppResponseBean response;
	
	/**
	 * This is the fallback image base URL for local rows that have none stored. It is read from
	 * the "Login" preferences and may be null.
	 */
	String curr_comm_image_base_url;
	
	AlertDialog alertDialog;
	
	// Flag is used to check if visitor exit record activity is called. Based on flag provide appropriate behaviour.
	boolean is_Visitor_Exit;

	/**
	 * True between onStart/onResume and onPause/onStop. Dialog dismissal checks it, so a paused
	 * window's dialog is not touched after onPause has already dismissed it.
	 */
	boolean isWindowActive = true;
	
	/**
	 * The list the adapter draws from. Each task's onPreExecute and the filter's publishResults
	 * replace it with a new object, so no code should keep a reference to an older list.
	 */
	List<PassModel> mPassesList = new ArrayList<PassModel>();
	//  Life cycle methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_visitor_passes);
		data = (TableLayout) findViewById(R.id.desc_table);
		context = this;
		
		// The launching intent must carry extras, because both is_visitor_exit and choice are read
		// from this bundle without a null check.
		Bundle extras = getIntent().getExtras();
		is_Visitor_Exit =  extras.getBoolean("is_visitor_exit",false);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// One screen serves two modes. The exit flag picks the title here, and it later changes
		// the menu and the query.
		getSupportActionBar().setTitle(is_Visitor_Exit ? R.string.visitor_exit : R.string.visitor_pass_list);

		startDateInput = (EditText) findViewById(R.id.from_date);
		endDateInput = (EditText) findViewById(R.id.to_date);
		
		onlineCheckBox = (CheckBox) findViewById(R.id.online_checkbox);
		activeCheckBox = (CheckBox) findViewById(R.id.active_checkbox);
		visitorsListview = (RecyclerView) findViewById(R.id.visitor_list);
		search_input = (EditText) findViewById(R.id.search_input);
		dateRangeText = (TextView) findViewById(R.id.date_range_text);
		search_box = (View) findViewById(R.id.layout_search_box);
		search_view = (View)findViewById(R.id.search_view);
		search_view.setVisibility(View.GONE);
		backButton = (ImageView) findViewById(R.id.back_button);
		clearButton = (ImageView) findViewById(R.id.close_button);
		clearButton.setVisibility(View.GONE);
		
		// The layout manager uses the application context and vertical orientation, so rows stack
		// as a single column.
		LinearLayoutManager menuLayoutManager = new LinearLayoutManager(getApplicationContext());
		menuLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
				
		// Initialize recycler view and set adaptor to view
		visitorsListview.setLayoutManager(menuLayoutManager);
		mAdapter = new OnlineVisitorsAdapter();
		visitorsListview.setAdapter(mAdapter);

		// This format builds the query strings vstartdate and venddate. The text fields use
		// dd/MM/yyyy instead.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		// Date Picker
		startDateInput.setTag(startDateInput.getKeyListener());
		startDateInput.setKeyListener(null);
		startDateInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePicker(startDateInput);
			}
		});

	 	
		// Clearing the text fires the TextWatcher below. That hides this button and filters with
		// an empty string, which brings back the full list.
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search_input.setText("");
			}
		});
		
		endDateInput.setTag(endDateInput.getKeyListener());
		endDateInput.setKeyListener(null);
		endDateInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePicker(endDateInput);
			}
		});

		// Initialize calendar with current date
		Calendar calendar = Calendar.getInstance();
		Date currentTime = calendar.getTime();

		vstartdate = dateFormat.format(currentTime);
		venddate = dateFormat.format(currentTime);

		SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		String formattedDate = dateformat.format(currentTime);
		startDateInput.setText(formattedDate);
		endDateInput.setText(formattedDate);

		// start_date and end_date point at the same Calendar, set to the current moment. A picked
		// date keeps the time of day when it was picked, which is later. So picking today for the
		// start fails the strictly-before check and is rejected, while picking today for the end
		// passes the strictly-after check.
		start_date =  calendar;
		end_date = calendar;

		// The label repeats the two displayed dates through the showing_date_range_from_to format.
		// Tapping it reopens the search box.
		String dateRangeTextVal = String.format(getString(R.string.showing_date_range_from_to),startDateInput.getText().toString(),endDateInput.getText().toString());
		dateRangeText.setText(dateRangeTextVal);
		
		// Runs a new search. It logs the action, updates the range label, collapses the search
		// box, derives pass_status from the active box, and then starts the online or local task.
		// vname and vphone keep whatever the "choice" bundle set.
		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SaveFirebaseAnalytics.setUserAction("VisitorPassList","SearchVisiterBtn",context);
				String dateRangeTextVal = String.format(getString(R.string.showing_date_range_from_to),startDateInput.getText().toString(),endDateInput.getText().toString());
				dateRangeText.setText(dateRangeTextVal);
				dateRangeText.setVisibility(View.VISIBLE);
				search_box.setVisibility(View.GONE);
				// Checked gives 2, which means active only. Unchecked gives 0, for which the
				// server request carries no status.
				if(activeCheckBox.isChecked()){
					pass_status = 2;
				}else{
					pass_status = 0;
				}
				
				if(onlineCheckBox.isChecked()){
					new VisitorPassListTask().execute("start");
				}else{
					new LocalVisitorPassListTask().execute("start");
				}
			}
		});
		
		// Swaps the collapsed label back for the search box. Only one of the two is visible at a
		// time.
		dateRangeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search_box.setVisibility(View.VISIBLE);
				dateRangeText.setVisibility(View.GONE);
			}
		});
		
		// Closes the search bar and restores the toolbar. Clearing the text makes the filter show
		// the full list again.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search_view.setVisibility(View.GONE);
				toolbar.setVisibility(View.VISIBLE);
				search_input.setText("");
			}
		});
		
	    // Text watcher for filter
	    search_input.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			// Each edit refilters the current rows. The first call to getFilter builds a
			// CustomFilter over whatever list mPassesList refers to at that moment.
			@Override
			public void afterTextChanged(Editable s) {
				clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				mAdapter.getFilter().filter(s);
			}
		});

		// Read once at creation. Later changes to this preference are not seen until the activity
		// is recreated.
		SharedPreferences preferences = context.getSharedPreferences(
				"Login", Activity.MODE_PRIVATE);
		curr_comm_image_base_url = preferences.getString(
				"visitor_image_base_url", null);

		// The search form (SearchVisitor) sends its criteria in "choice"; its search runs at once.
		pass_choice = extras.getBundle("choice");
		// Values from the bundle replace the today defaults for both dates. A target of "online"
		// checks the box, and the box decides both which task runs and which details screen a row
		// opens.
		if (pass_choice != null) {
			vname = pass_choice.getString("name");
			vphone = pass_choice.getString("phone");
			vstartdate = pass_choice.getString("vstartdate");
			venddate = pass_choice.getString("venddate");
			pass_status = pass_choice.getInt("pass_status");
			list_target = pass_choice.getInt("list_target");
			target = pass_choice.getString("target");
			onlineCheckBox.setChecked("online".equals(target));
		}

		// Exit mode takes priority over the bundle. The local task runs, and its doInBackground
		// clears the dates and forces pass_status to 2. Without exit mode or a bundle, nothing
		// loads until the search button is pressed.
		if (is_Visitor_Exit)
		{
			new LocalVisitorPassListTask().execute("start");
		}
		else if (pass_choice != null)
		{
			if (onlineCheckBox.isChecked()) {
				new VisitorPassListTask().execute("start");
			} else {
				new LocalVisitorPassListTask().execute("start");
			}
		}

	}
	// Override Menu creation method
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Initialize menu inflater
		getMenuInflater().inflate(R.menu.visitor_pass_menu, menu);
		
		//Remove filter menu item for manage visitor entry record
		if(is_Visitor_Exit)
		{
			// In exit mode the filter item is removed and the search box hidden. The active box is
			// checked so the search button keeps pass_status at 2.
			menu.removeItem(R.id.settings_action);
			
				search_box.setVisibility(View.GONE);
				activeCheckBox.setChecked(true);
		}
		
		return true;
	}

	// Override menu selection handling method
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// search_action shows the search bar in place of the toolbar. settings_action toggles
		// between the search box and the range label.
		switch (item.getItemId()) {
		
		case R.id.search_action:
			search_view.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.GONE);
			break;
		case R.id.settings_action:
			if(search_box.getVisibility() == View.VISIBLE ){
				search_box.setVisibility(View.GONE);
				dateRangeText.setVisibility(View.VISIBLE);
			}else{
				search_box.setVisibility(View.VISIBLE);
				dateRangeText.setVisibility(View.GONE);
			}
			break;
		}
		// Both handled items still fall through to the superclass call, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens a date picker preset to today. A confirmed date is checked against the other bound.
	 * When it passes, the query string, the bound Calendar and the field text are updated
	 * together; otherwise a toast is shown and nothing changes.
	 */
	private void showDatePicker(final EditText dateField)
	{

		// Get Current Date
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {

						String selectDay = "";
						String selectMonth = "";

						// Zero padding works like this: day 5 becomes "05". The month index is
						// zero-based, so index 8 becomes "09", while index 9 becomes "10" with no
						// padding.
						if(dayOfMonth <=9)
						{
							selectDay = "0"+String.valueOf(dayOfMonth);

						}
						else{
							selectDay = String.valueOf(dayOfMonth);
						}

						if(monthOfYear <9)
						{
							selectMonth = "0"+String.valueOf(monthOfYear+1);

						}
						else{
							selectMonth = String.valueOf(monthOfYear+1);
						}

						// Only the date fields are replaced, so the time of day of the pick is
						// kept. The before/after checks below therefore include the time.
						Calendar selected_date = Calendar.getInstance();
						selected_date.set(Calendar.YEAR, year);
						selected_date.set(Calendar.MONTH, monthOfYear);
						selected_date.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						// The from_date field id selects the start branch. Any other field is
						// treated as the end date.
						if(dateField.getId() == R.id.from_date){
							// Check if selected date is before end date
							if (selected_date.before(end_date)) {
								// Store selected date
								vstartdate = year + "-" + selectMonth + "-" + selectDay;
								start_date = selected_date;

								// Display formatted date in date field
								StringBuilder date = new StringBuilder();					
								date.append(selectDay).append("/").append(selectMonth)
										.append("/").append(year);
								dateField.setText(date);					
							} else {
								Toast toast = Toast.makeText(context, context.getString(R.string.invalid_start_date_msg), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}else{

							// Check if selected date is after start date
							if (selected_date.after(start_date)) {
								venddate = year + "-" + selectMonth + "-" + selectDay;
								end_date = selected_date;

								// Display formatted date in date field
								StringBuilder date = new StringBuilder();
								date.append(selectDay).append("/").append(selectMonth)
										.append("/").append(year);
								dateField.setText(date);
							} else {
								Toast toast = Toast.makeText(context, context.getString(R.string.invalid_end_date_msg),
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}
					}
				}, mYear, mMonth, mDay);
		datePickerDialog.show();
	}
	// Track whether the window is active
	@Override
	protected void onStart() {		
		super.onStart();
		isWindowActive = true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		isWindowActive = true;
	}
	@Override
	protected void onPause() {		
		// The progress dialog is dismissed before the window pauses. The cleared flag then makes
		// hidedialog and onPostExecute skip dismissing it again.
		super.onPause();
		isWindowActive = false;
		if(dialog != null) {
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
		isWindowActive = false;
	}
	/**
	 * Dismisses only while the window is active and not finishing. It assumes dialog exists, which
	 * holds because it is called only from task progress updates that come after onPreExecute
	 * created the dialog.
	 */
	private void hidedialog() {
		
		if (isWindowActive && !((Activity) context).isFinishing()) {
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
	
	/**
	 * Adds one row. Once a filter exists, the row goes into a new copy of its full list, so a
	 * search running on the worker thread never reads a list that is still growing.
	 */
	private void addPass(PassModel passModel) {
		CustomFilter filter = mAdapter.mFilter;
		// Before any filter exists there is no worker-thread reader, so the row can be appended in
		// place.
		if (filter == null) {
			mPassesList.add(passModel);
			return;
		}
		List<PassModel> all = new ArrayList<PassModel>(filter.filterList);
		all.add(passModel);
		// If the adapter shows the unfiltered list, which is the same object as the filter's full
		// list, mPassesList moves to the copy so the row appears. If a search result is shown, the
		// row joins only the full list, and it becomes visible on the next filter run, such as the
		// code-1 refilter at the end of a load.
		if (mPassesList == filter.filterList) {
			mPassesList = all;
		}
		filter.filterList = all;
	}

	/**
	 * filterList is the full, unfiltered set of rows. performFiltering runs on the Filter's worker
	 * thread, and publishResults runs on the UI thread and replaces the adapter's list.
	 */
	class CustomFilter extends Filter {

		List<PassModel> filterList;
		OnlineVisitorsAdapter adapter;

		public CustomFilter(List<PassModel> filterList,
				OnlineVisitorsAdapter adapter) {
			this.adapter = adapter;
			this.filterList = filterList;
		}

		// FILTERING OCCURS
		protected FilterResults performFiltering(CharSequence constraint) {
			// A local reference keeps one list for the whole pass, even if addPass swaps
			// filterList for a copy in the meantime.
			List<PassModel> filterList = this.filterList;
			FilterResults results = new FilterResults();
			// CHECK CONSTRAINT VALIDITY
			if (constraint != null && constraint.length() > 0) {
				// CHANGE TO UPPER
				constraint = constraint.toString().toUpperCase();
				// STORE OUR FILTERED PASSES
				ArrayList<PassModel> filteredPasses = new ArrayList<PassModel>();
                
			   
				// A row matches if the upper-cased search text appears in its mobile number, pass
				// number, units, visitor name or vehicle number. For example, "ab" matches vehicle
				// "KA01AB12". All five fields are upper-cased here, so every row must hold
				// non-null values for them.
				for (int i = 0; i < filterList.size(); i++) {
					
					// CHECK
					if (filterList.get(i).getMobileNo().toUpperCase()
							.contains(constraint)
							|| filterList.get(i).getPassNo().toUpperCase()
							.contains(constraint)
							|| filterList.get(i).getUnits().toUpperCase()
							.contains(constraint)
							|| filterList.get(i).getVisitorName().toUpperCase()
							.contains(constraint)
                            || filterList.get(i).getVehicleNo().toUpperCase()
                            .contains(constraint)
					) {

						// ADD PASS TO FILTERED PASSES
						filteredPasses.add(filterList.get(i));
					}
				}

				results.count = filteredPasses.size();
				results.values = filteredPasses;
			} else {
				// An empty search returns the full list object itself. addPass relies on this when
				// it checks whether mPassesList is that same list.
				results.count = filterList.size();
				results.values = filterList;
			}
			return results;
		}

		// NOTIFY THE ADAPTER WITH THE FILTERED RESULTS
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The cast holds because every list stored in mPassesList or filterList is created as
			// an ArrayList.
			mPassesList = (ArrayList<PassModel>) results.values;			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Shows the no-records dialog. It is stored in alertDialog so the OK button's listener can
	 * dismiss it.
	 */
	public void showAlert() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.alert_title_label);
		alertDialogBuilder.setMessage(getString(R.string.no_records_found_msg));
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setPositiveButton(R.string.ok_cap_label,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				alertDialog.dismiss();
			}
		});

		alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();		
		// Marks the activity as gone so a task still running skips the no-records alert.
		isCancelled = true;
	}

		/**
		 * One pass row. The constructor takes thirteen core values, and onProgressUpdate sets five
		 * more through setters: image base URL, parking lot, organisation, temperature and mask.
		 */
		class PassModel
		{
			/**
			 * visitDate and OutDate are display strings in dd/MM/yy hh:mm a. A null OutDate means
			 * the visitor has not exited, and a null CancelDate means the pass is not cancelled;
			 * both decide the row layout in onBindViewHolder.
			 */
			public String passNo, visitorName, units,
					visitDate, mobileNo, Guid, ImageUrl, OutDate,CancelDate,
					vehicleNo, delayTime, passStatus;
			public boolean isDelay;
			public String visParkLotName;

			public String getVisParkLotName() {
				return visParkLotName;
			}

			public void setVisParkLotName(String visParkLotName) {
				this.visParkLotName = visParkLotName;
			}

			public String getVisImageBaseUrl() {
				return visImageBaseUrl;
			}

			public void setVisImageBaseUrl(String visImageBaseUrl) {
				this.visImageBaseUrl = visImageBaseUrl;
			}

			public String visImageBaseUrl;

			public PassModel(String passNo, String visitorName, String units, String visitDate,
							 String mobileNo, String guid, String imageUrl, String outDate,
							 String cancelDate, boolean isDelay, String vehicleNo,
							 String delayTime, String passStatus) {
				this.passNo = passNo;
				this.visitorName = visitorName;
				this.units = units;
				this.visitDate = visitDate;
				this.mobileNo = mobileNo;
				Guid = guid;
				ImageUrl = imageUrl;
				OutDate = outDate;
				CancelDate = cancelDate;
				this.isDelay = isDelay;
				this.vehicleNo = vehicleNo;
				this.delayTime = delayTime;
				this.passStatus = passStatus;
			}


			public String getPassNo() {
				return passNo;
			}
			public String getVisitorName() {
				return visitorName;
			}
			public String getUnits() {
				return units;
			}
			public String getVisitDate() {
				return visitDate;
			}
			public String getMobileNo() {
				return mobileNo;
			}
			public String getImageUrl() {
				return ImageUrl;
			}
			public String getGuid() {
				return Guid;
			}

			public String getOutDate() {
				return OutDate;
			}

			public String getCancelDate() {
				return CancelDate;
			}

			public boolean isDelay() {
				return isDelay;
			}

			public String getVehicleNo() {
				return vehicleNo;
			}

			public String getDelayTime() {
				return delayTime;
			}

			public String getPassStatus() {
				return passStatus;
			}
			public void setPassStatus(String passStatus) {
				this.passStatus = passStatus;
			}

			public String visOrg;
			public String visTemp;
			public String hasMask;

			public String getVisOrg() {
				return visOrg;
			}

			public void setVisOrg(String visOrg) {
				this.visOrg = visOrg;
			}
			public String getVisTemp() {
				return visTemp;
			}
			public void setVisTemp(String visTemp) {
				this.visTemp = visTemp;
			}
			public String getHasMask() {
				return hasMask;
			}
			public void setHasMask(String hasMask) {
				this.hasMask = hasMask;
			}

		}
		
		/**
		 * Loads passes from the server. doInBackground turns each JSON entry into a positional
		 * string array, and onProgressUpdate builds the PassModel from it on the UI thread.
		 */
		protected class VisitorPassListTask extends AsyncTask<String, String, String>{
			
			/**
			 * Written in doInBackground and read by the code-2 toast in onProgressUpdate.
			 */
			String exceptionMessage;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Each load starts from a new empty list and drops the old filter. The next
				// getFilter call then builds a fresh one over the new list.
				dialog = new ProgressDialog(context);
				dialog.setTitle("");
				mPassesList = new ArrayList<PassModel>();
					mAdapter.mFilter = null;
					mAdapter.notifyDataSetChanged();
				dialog.setMessage(context.getString(R.string.retrieving_passes_msg));
				dialog.show();

			}	
			@Override
			protected String doInBackground(String... params) {
				
				ServerConnection serverConnection = new ServerConnection("m_get_active_visitor_passes_url");
				
				// Any criterion that is null is left out of the request.
				if(vname != null) {
					serverConnection.addParams("vname", vname);
				}
				if(vstartdate != null) {
					serverConnection.addParams("vstartdate", vstartdate);
				}
				if(venddate != null) {
					serverConnection.addParams("venddate", venddate);
				}
				if(vphone != null) {
					serverConnection.addParams("vphone", vphone);
				}
				// pass_status 2 maps to "active" and 3 to "inactive". Every other value sends no
				// status parameter.
				if(pass_status == 2) {
					serverConnection.addParams("vstatus", "active");
				}else if(pass_status == 3){
					serverConnection.addParams("vstatus", "inactive");
				}
				
				try {
					response = serverConnection.getResponse(context);
					// Only 200 and 500 are handled. Any other status publishes nothing, so the
					// list stays empty and onPostExecute closes the dialog.
					if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
						
                        JSONObject app_data = new JSONObject(response.getAppData());
                        String s3_img_base_url = app_data.getString("s3_path");
                        
                        JSONArray visitor_pass_array = app_data.getJSONArray("active_visitor_pass");
                        // An empty array publishes code 3, which hides the dialog and shows the
                        // no-records alert.
                        if(visitor_pass_array.length() == 0){
							publishProgress("3");
                        	return null;
                        }else{
							for (int i=0; i<visitor_pass_array.length();i++){
								JSONObject visitorObject = visitor_pass_array.getJSONObject(i);
								String visitor_date_time = null;
								String out_date_time = null;
								String isDelay = "false";
								String delay_duration = "";
								// The null check is on visit_date, but the time shown is parsed
								// from in_timestamp.
								if(visitorObject.isNull("visit_date")) {
									visitor_date_time = "-";
								} else {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
									Date date = sdf.parse(visitorObject.getString("in_timestamp"));
									// Reformats the time, so a stored 14:05:00 becomes "02:05 PM"
									// after a dd/MM/yy date.
									SimpleDateFormat mysdf = new SimpleDateFormat("dd/MM/yy hh:mm a",Locale.US);
									visitor_date_time = mysdf.format(date);

									if(!visitorObject.isNull("out_timestamp")) {
										SimpleDateFormat out_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
										Date out_date = out_sdf.parse(visitorObject.getString("out_timestamp"));
										SimpleDateFormat out_formateddate = new SimpleDateFormat("dd/MM/yy hh:mm a",Locale.US);
										out_date_time = out_formateddate.format(out_date);
									}
									// A "-" in either exp_dur or dur_unit means no expected
									// duration. In that case no overstay text is set and isDelay
									// stays "false".
									if(visitorObject.getString("exp_dur").equalsIgnoreCase("-") || visitorObject.getString("dur_unit").equalsIgnoreCase("-")){
										delay_duration = "";
									}else{
										// The expected end is the entry time plus the duration
										// converted to milliseconds by ACHelper. printDifference
										// then measures from that end to now.
										int expected_duration = Integer.parseInt(visitorObject.getString("exp_dur"));
										String duration_unit = visitorObject.getString("dur_unit");
										long expectedTimeInMillis = date.getTime() + new ACHelper().getExpDurInMillis(duration_unit, expected_duration);
										Date expectedTime = new Date(expectedTimeInMillis);
										Date present_time = new java.util.Date();

										delay_duration = printDifference(expectedTime, present_time);
										// The delay flag compares whole units elapsed since entry,
										// with division truncating. With unit hours and an
										// expected 1, a visitor in for 95 minutes gives hours = 1,
										// which is not delayed; the flag turns true only once 120
										// minutes have passed.
										long difference = present_time.getTime() - date.getTime();
										long minutes = ((difference/1000)/60);
										long hours = minutes/60;
										long days = hours/24;

										if(duration_unit.equalsIgnoreCase("minutes") && minutes > expected_duration){
											isDelay = "true";
										}else if(duration_unit.equalsIgnoreCase("hours") && hours > expected_duration){
											isDelay = "true";
										}else if(duration_unit.equalsIgnoreCase("days") && days > expected_duration){
											isDelay = "true";
										}

									}
								}
								// Units come from host_details. The first entry that yields text
								// gives a unit name, staff name or to_meet. When a later entry
								// finds units non-empty, units is replaced by the entry count plus
								// " Units" and the loop stops, so three hosts become "3 Units".
								String units = "";
								JSONArray unit_details;
								try {
									unit_details = visitorObject.getJSONArray("host_details");
								} catch (JSONException e) {
									// Missing host details leave the units empty
									e.printStackTrace();
									// With no host_details the loop is skipped and units stays
									// empty.
									unit_details = new JSONArray();
								}
								for(int count = 0; count < unit_details.length(); count++)
								{
									Cursor cursor = null;
									Cursor staffCursor = null;
									String host_name = "";
									String staff_name = "";
									try{
										if(units.length()>0)
										{
											units = unit_details.length()+" Units";
											break;
										}
										else
										{
											// These ids are compared against the text "null",
											// which is what org.json's getString returns for a
											// JSON null.
											if(!unit_details.getJSONObject(count).getString("ru_id").equalsIgnoreCase("null")){
												units += ACUnitsDataSource.getInstanceDataSource(getApplicationContext()).getUnitNameById(unit_details.getJSONObject(count).getString("ru_id"),true);
											}else if(!unit_details.getJSONObject(count).getString("staff_id").equalsIgnoreCase("null")){
												// The staff name comes from getStaff. When that
												// returns no rows, getStaffByID is tried instead.
												staffCursor = ACStaffDataSource.getInstanceDataSource(getApplicationContext()).getStaff(unit_details.getJSONObject(count).getString("staff_id"));
												if (staffCursor.getCount() != 0)
												{
													staff_name = staffCursor.getString(staffCursor.getColumnIndex("staff_name"));
												}
												else
												{
													cursor = ACStaffDataSource.getInstanceDataSource(getApplicationContext())
															.getStaffByID(unit_details.getJSONObject(count).getString("staff_id"));
													staff_name = cursor.getString(cursor.getColumnIndex("staff_name"));
													cursor.close();
												}
												units += staff_name;
											}else{
												// A to_meet of "null" gives an empty host, so the
												// next host entry is tried.
												host_name = host_name+unit_details.getJSONObject(count).getString("to_meet");
												
												if(host_name.toLowerCase().trim().equals("null")){
													host_name = "";
												}else{
													host_name = unit_details.getJSONObject(count).getString("to_meet");
												}
												units = host_name;
											}
										}
									}
									catch(Exception e)
									{
										// A failure in one host entry is logged and the loop goes
										// on to the next entry.
										e.printStackTrace();
									}
									finally
									{
										// Closes whichever staff cursors this entry opened,
										// whether it succeeded or failed.
										if(staffCursor != null)
											staffCursor.close();
										if(cursor != null)
											cursor.close();
									}
								}

								// Values are positional. 1 pass number, 2 name, 3 entry time, 4
								// phone or "-", 5 guid (empty here), 6 image, 7 exit time, 8
								// cancelled date or null, 9 delay flag, 10 units, 11 vehicle, 12
								// overstay text, 13 status, 14 image base URL, 15 parking lot, 16
								// organisation, 17 temperature text or "NA", 18 mask or "NA".
								publishProgress("0", 
										visitorObject.getString("pass_number"),
										visitorObject.getString("name"),
										visitor_date_time, 
										visitorObject.isNull("phone") ? "-" : visitorObject.getString("phone"),
										"",
										visitorObject.isNull("vis_img") ? null : visitorObject.getString("vis_img"),
										out_date_time,
										visitorObject.getString("cancelled_date").equalsIgnoreCase("null") ? null : visitorObject.getString("cancelled_date"),
										isDelay,
										units,
										visitorObject.isNull("veh_num") || visitorObject.getString("veh_num").equals("-") ? "" : visitorObject.getString("veh_num"),
										delay_duration,
										visitorObject.optString("pass_status"),
										visitorObject.getString("visitor_image_base_url"),
										visitorObject.isNull("parking_lot_num") || visitorObject.getString("parking_lot_num").equals("-") ? "" : visitorObject.getString("parking_lot_num"),
										visitorObject.isNull("vis_org") ? "" : visitorObject.getString("vis_org"),
										visitorObject.isNull("body_temp") ? "NA" :   visitorObject.getString("body_temp") + getString(R.string.temp_degree_symbol) + visitorObject.getString("temp_unit"),
										visitorObject.isNull("has_mask") ? "NA" : visitorObject.getString("has_mask")
								);
							}
							// Sent after the last row so the current search text is applied to the
							// finished list.
							publishProgress("1");
                        }
					} else if (response.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
						// A server error shows its status message as a toast.
						exceptionMessage = response.getStatusMessage();
						publishProgress("2");
					}
                     
				} catch (NoNetworkConnException e) {
					// Network, authorisation, server and JSON failures each set a message and
					// publish code 2. A ParseException returns without a message, and any rows
					// already added stay in the list.
					Log.d(TAG, e.getMessage(), e);
					exceptionMessage = context.getString(R.string.noNetworkConnection);
					publishProgress("2");
				} catch (NotAuthorizedException e) {
					Log.i(TAG, e.getMessage(), e);
					exceptionMessage = new ACHelper().getNotAuthorizedMsg(e, context);
					publishProgress("2");
				} catch (ServerSystemException e) {
					Log.d(TAG, e.getMessage(), e);
					exceptionMessage = context.getString(R.string.systemErrorMessage);
					publishProgress("2");
				}
				catch (JSONException e)
				{
					Log.d(TAG, e.getMessage(), e);
					exceptionMessage = context.getString(R.string.systemErrorMessage);
					publishProgress("2");
				}catch (ParseException e)
				{
					Log.d(TAG, e.getMessage(), e);
					return null;
				}
				return null;
			}
			@Override
			protected void onProgressUpdate(String... result) {
				super.onProgressUpdate(result);
				switch (Integer.parseInt(result[0])) {
				case 0:
					// Maps the payload into constructor order. Units at index 10 become the third
					// argument.
					PassModel passModel = new PassModel(result[1],
                            result[2],
                            result[10],
                            result[3],
                            result[4],
                            result[5],
                            result[6],
                            result[7],
                            result[8],
							Boolean.valueOf(result[9]),
							result[11],
							result[12],
							result[13]);
                     passModel.setVisImageBaseUrl(result[14]);
                     passModel.setVisParkLotName(result[15]);
                     passModel.setVisOrg(result[16]);
                     passModel.setVisTemp(result[17]);
                     passModel.setHasMask(result[18]);
					// addPass decides whether the row goes straight into the shown list or into a
					// copy of the filter's full list.
					addPass(passModel);
						mAdapter.notifyDataSetChanged();
					break;
				case 1:
					// Filtering with the trimmed search text creates the filter if needed. An
					// empty search shows every loaded row.
					mAdapter.getFilter().filter(search_input.getText().toString().trim());
					break;
				case 2:
					hidedialog();
					Toast.makeText(context, exceptionMessage, Toast.LENGTH_LONG).show();
					break;
				case 3:
					hidedialog();
					if(!isCancelled) {
						// The alert is skipped once onDestroy has run.
						showAlert();
					}
					break;
				default:
					break;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The dialog is dismissed only when the window can still take it. onPause has
				// already dismissed it otherwise.
				if (isWindowActive && !((Activity) context).isFinishing()) {
					if(dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		}
		
		/**
		 * Downloads a bitmap off the UI thread and sets it on an ImageView. The view is held
		 * through a WeakReference so a view that is gone is not kept alive.
		 */
		public class loadImageFromUrl extends AsyncTask<String, Void, Bitmap> {

			private WeakReference<ImageView> imageview;
			
			public loadImageFromUrl (ImageView img) {
				imageview = new WeakReference<ImageView>(img);
			}
			
			@Override
			protected Bitmap doInBackground(String... url) {
				return getBitMapFromUrl(url[0]);
			}
			
			@Override
			protected void onPostExecute(Bitmap bitmap) {
	 			if(imageview != null) {
	 				// A failed download gives a null bitmap and leaves the image as it was.
	 				if(bitmap != null) {
						ImageView returnedImages = imageview.get();
		 				if(returnedImages != null) {
		 					returnedImages.setImageBitmap(bitmap);
		 				}
	 				}
	 			}
			}	
			/**
			 * Returns null on a malformed URL, an IO failure or a stream BitmapFactory cannot
			 * decode. The connection is disconnected in finally either way.
			 */
			private Bitmap getBitMapFromUrl(String url)  {
				HttpURLConnection connection = null;
				Bitmap myBitmap = null;
				try {						
					URL sourceUrl = new URL(url);
					connection = (HttpURLConnection) sourceUrl.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					myBitmap = BitmapFactory.decodeStream(input);
				} catch(MalformedURLException mue) {
					mue.printStackTrace();					
				} catch(IOException ioe) {
					ioe.printStackTrace();					
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				return myBitmap;				
			}	
		}

	/*
		 * Adapter for the visitor pass list
		 */
	public	class OnlineVisitorsAdapter extends RecyclerView.Adapter<OnlineVisitorsAdapter.MyViewHolder> implements Filterable {

			/**
			 * Public so addPass and the tasks can read it and reset it.
			 */
			public CustomFilter mFilter;

			 /**
			  * The views are looked up in field initialisers. These run after super(itemView), so
			  * itemView is already set.
			  */
			 class MyViewHolder extends RecyclerView.ViewHolder
			{
				TextView vis_name_txt = (TextView) itemView.findViewById(R.id.vis_name_txt);
				TextView vis_temp_txt = (TextView) itemView.findViewById(R.id.vis_temp_txt);
				TextView vis_mask_txt = (TextView) itemView.findViewById(R.id.vis_mask_txt);
				TextView unit_name_txt = (TextView) itemView.findViewById(R.id.unit_name_txt);
				TextView vis_pass_num_txt = (TextView) itemView.findViewById(R.id.vis_pass_num_txt);
				TextView btn_vis_action = (TextView) itemView.findViewById(R.id.btn_vis_action);
				TextView btn_vis_manual_verify = (TextView) itemView.findViewById(R.id.btn_vis_manual_verify);
				TextView vis_rejected_state = (TextView) itemView.findViewById(R.id.vis_rejected_state);
				TextView vis_approved_state = (TextView) itemView.findViewById(R.id.vis_approved_state);
				TextView vis_in_progress = (TextView) itemView.findViewById(R.id.vis_in_progress);

				CardView btn_vis_record_exit = (CardView)itemView.findViewById(R.id.btn_vis_record_exit);
				TextView entry_time_txt = (TextView) itemView.findViewById(R.id.entry_time_txt);
				TextView exit_time_txt = (TextView) itemView.findViewById(R.id.exit_time_txt);
				CardView layout_root = (CardView) itemView.findViewById(R.id.layout_root);
				LinearLayout entry_data_layout = (LinearLayout) itemView.findViewById(R.id.entry_data_layout);
				LinearLayout exit_data_layout = (LinearLayout) itemView.findViewById(R.id.exit_data_layout);
				RelativeLayout  entry_exit_layout =
						(RelativeLayout) itemView.findViewById(R.id.entry_exit_layout);

				MyViewHolder(View itemView) {
					super(itemView);
				}
			}

			@Override
			public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vistor_data_row_item,
						parent, false);
				MyViewHolder holder = new MyViewHolder(v);
				return holder;
			}


			@Override
			public void onBindViewHolder(final MyViewHolder holder, final int position) {

				// Sets each part of the row from the pass's exit, cancel, delay and status values.
				// Later checks can override visibility set by earlier ones.
				holder.entry_exit_layout.setVisibility(View.VISIBLE);
				// The entry time shows alone only for a pass that is open, meaning not exited and
				// not cancelled, and that has a visit date.
				if(mPassesList.get(position).getOutDate() == null && mPassesList.get(position).getCancelDate() == null
						&& mPassesList.get(position).getVisitDate() != null)
				{
					holder.entry_time_txt.setText(mPassesList.get(position).getVisitDate());
					holder.entry_data_layout.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.entry_data_layout.setVisibility(View.GONE);

				}
				// An exited pass shows both times and hides the exit button.
				if(mPassesList.get(position).getOutDate() != null)
				{
					holder.entry_time_txt.setText(mPassesList.get(position).getVisitDate());
					holder.entry_data_layout.setVisibility(View.VISIBLE);
					holder.exit_time_txt.setText(mPassesList.get(position).getOutDate());
					holder.exit_data_layout.setVisibility(View.VISIBLE);
					holder.btn_vis_record_exit.setVisibility(View.GONE);
				}
				else{
					holder.exit_data_layout.setVisibility(View.GONE);
					holder.btn_vis_record_exit.setVisibility(View.VISIBLE);
				}

				// The overstay text shows only for a delayed, open pass whose status is
				// "approved". getDelayTime must not be null here.
				if(mPassesList.get(position).isDelay() && mPassesList.get(position).getDelayTime().length() >= 0
						&& mPassesList.get(position).getOutDate() == null
						&& mPassesList.get(position).getCancelDate() == null
						&& mPassesList.get(position).getPassStatus() != null
						&& mPassesList.get(position).getPassStatus().equals("approved")){
					holder.vis_rejected_state.setVisibility(View.VISIBLE);
					holder.vis_rejected_state.setText(mPassesList.get(position).getDelayTime());
				} else{
					holder.vis_rejected_state.setVisibility(View.GONE);
				}
				// The call button is hidden when the phone is "-" or the organisation is exactly "
				// Guest", with its leading space.
				if((mPassesList.get(position).getMobileNo().equals("-") || mPassesList.get(position).getVisOrg().equals(" Guest"))){
					holder.btn_vis_action.setVisibility(View.GONE);
				} else{
					holder.btn_vis_action.setVisibility(View.VISIBLE);
				}
				holder.vis_name_txt.setText(mPassesList.get(position).getVisitorName());
				// Pass number "0" shows the empty label. Any other number is shown after the
				// hash_symbol_label text.
				if(mPassesList.get(position).getPassNo().equals("0")){
					holder.vis_pass_num_txt.setText(context.getString(R.string.empty_label));
				} else{
					holder.vis_pass_num_txt.setText(getString(R.string.hash_symbol_label)+mPassesList.get(position).getPassNo());
				}
				holder.unit_name_txt.setText(mPassesList.get(position).getUnits());

				// This overrides the exit-button choice made above. The button shows only for open
				// passes in offline mode.
				if(mPassesList.get(position).getOutDate() == null && mPassesList.get(position).getCancelDate() == null && !onlineCheckBox.isChecked()){
					holder.btn_vis_record_exit.setVisibility(View.VISIBLE);
				} else{
					holder.btn_vis_record_exit.setVisibility(View.GONE);
				}

				// Opens the dialler with a tel: URI, but only after checking that some activity
				// can handle it. Otherwise a toast is shown.
				holder.btn_vis_action.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SaveFirebaseAnalytics.setUserAction("VisitorPassList", "VisiterCallBtn",context);
						Intent callIntent = new Intent(Intent.ACTION_DIAL,
								Uri.fromParts("tel", mPassesList.get(position).getMobileNo(), null));
						if (context.getPackageManager().queryIntentActivities(callIntent, 0).size() > 0) {
							startActivity(callIntent);
						} else {
							Toast.makeText(context, context.getString(R.string.action_not_supported), Toast.LENGTH_LONG).show();
						}
					}
				});


				
				// The row and the exit button both open details for the position captured at bind
				// time.
				holder.layout_root.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SaveFirebaseAnalytics.setUserAction("VisitorPassList", "VisiterRow",context);
						launchVisitorDetails(position);
					}
				});
				
				holder.btn_vis_record_exit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SaveFirebaseAnalytics.setUserAction("VisitorPassList", "VisiterExitBtn",context);
						launchVisitorDetails(position);
					}
				});
				
				holder.vis_temp_txt.setText(mPassesList.get(position).getVisTemp());
				holder.vis_mask_txt.setText(mPassesList.get(position).getHasMask());
			}

			/**
			 * Builds the "choice" bundle for the details screen. A pass number other than "0"
			 * identifies the pass; otherwise name, mobile and guid do. Online opens
			 * VisitorPassDetails, and offline opens RecordExitPassDisplay for a result under
			 * VISITORDETAIL.
			 */
			private void launchVisitorDetails(final int position) {

				Bundle pass_choice = new Bundle();
				if(onlineCheckBox.isChecked()){
					pass_choice.putString("target", "online");
				}else{
					pass_choice.putString("target", "offline");
				}
				
				if(!mPassesList.get(position).getPassNo().equals("0")) {				
					pass_choice.putString("vpassnum", mPassesList.get(position).getPassNo());
				} else {
					pass_choice.putString("vname", mPassesList.get(position).getVisitorName());				
					pass_choice.putString("vmobnum", mPassesList.get(position).getMobileNo());
					pass_choice.putString("guid", mPassesList.get(position).getGuid());
				}
				
				if(onlineCheckBox.isChecked()){
					startActivity(new Intent(VisitorPassList.this, VisitorPassDetails.class)
					.putExtra("choice", pass_choice));
				}else{
					startActivityForResult(new Intent(VisitorPassList.this,
							RecordExitPassDisplay.class).putExtra("choice", pass_choice),VISITORDETAIL);
				}
			}

			@Override
			public int getItemCount() {
				return mPassesList.size();
			}

			@Override
			public Filter getFilter() {
				// Built lazily over the list mPassesList refers to at this moment. That list
				// becomes the filter's full list.
				if (mFilter == null) {
					mFilter = new CustomFilter(mPassesList, this);
				}
				return mFilter;
			}

		}
		
		/**
		 * Loads passes from the local visitor database. It uses the same progress codes and
		 * payload positions as the server task, and it never publishes code 2.
		 */
		protected class LocalVisitorPassListTask extends AsyncTask<String, String, String> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				dialog = new ProgressDialog(context);				
				dialog.setTitle("");		
				mPassesList = new ArrayList<PassModel>();				
					mAdapter.mFilter = null;
					mAdapter.notifyDataSetChanged();
				
					dialog.setMessage(context.getString(R.string.retrieving_passes_msg));
				// The dialog is shown only while the window is active and not finishing.
				if (isWindowActive && !((Activity) context).isFinishing()) {
					if(dialog != null) {
						dialog.show();
					}
				}											
			}
			@Override
			protected String doInBackground(String... params) {
				try {
					// Exit mode clears both dates and forces active passes. These fields are
					// written from the worker thread and keep these values for later searches.
					if(is_Visitor_Exit)
					{
						// Pass the query to get All active passes
						vstartdate=null;
						venddate=null;
						VisitorPassList.this.pass_status=2;
					}
					Cursor vp_cursor = ACVisitorDataSource.getInstanceDataSource(context).searchVisitors(null, vname, vstartdate, venddate, vphone, pass_status);	
					
					// A null cursor or a cursor with no rows publishes code 3.
					if(vp_cursor == null || vp_cursor.getCount() <= 0){
						publishProgress("3");						
					}else{						
						Date vp_date;
						Date vp_out_date;
						while(!vp_cursor.isAfterLast()) {
							
							SimpleDateFormat vp_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);					
							// A visit time that fails to parse ends the whole load through the
							// ParseException catch.
							vp_date = vp_format.parse(vp_cursor.getString(vp_cursor.getColumnIndex("visit_date_time")));
							SimpleDateFormat sformat = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
		                    String date_time_visitor = sformat.format(vp_date);
		                    
		                    String outtime = null;
		                    
		                    // A null exit column leaves the exit time null, which marks the pass
		                    // as open.
		                    if(!vp_cursor.isNull(vp_cursor.getColumnIndex("out_date_time"))){
		                    	vp_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		                    	vp_out_date = vp_format.parse(vp_cursor.getString(vp_cursor.getColumnIndex("out_date_time")));
		                    	sformat = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
		                    	outtime = sformat.format(vp_out_date);
		                    }
		                    
		                    // calculate & display delay section
		                    String delayTimes = "";
		                    boolean isDelay = false;
		                    // A null expected duration leaves the overstay text empty and isDelay
		                    // false.
		                    if(vp_cursor.getString(vp_cursor.getColumnIndex("expected_duration")) != null){
		                    	
		                    	int expected_duration = Integer.parseInt(vp_cursor.getString(vp_cursor.getColumnIndex("expected_duration")));
		                    	String duration_unit = vp_cursor.getString(vp_cursor.getColumnIndex("duration_unit"));
								long expectedTimeInMillis = vp_date.getTime() + new ACHelper().getExpDurInMillis(duration_unit, expected_duration);
		                    
								Date expectedTime = new Date(expectedTimeInMillis);
								Date present_time = new java.util.Date();
								
								delayTimes = printDifference(expectedTime, present_time);
								
								long difference = present_time.getTime() - vp_date.getTime();
		                    	long minutes = ((difference/1000)/60);
		                    	long hours = minutes/60;
		                    	long days = hours/24;
		                    	
								// The same whole-unit rule as the server task: a pass is delayed
								// once the elapsed count in its unit exceeds the expected count.
								if(duration_unit.equalsIgnoreCase("minutes") && minutes > expected_duration){
									isDelay = true;
								}else if(duration_unit.equalsIgnoreCase("hours") && hours > expected_duration){
									isDelay = true;
								}else if(duration_unit.equalsIgnoreCase("days") && days > expected_duration){
									isDelay = true;
								}
								
		                    }
		                    Cursor cursor = null;
		                    Cursor staffCursor = null;
							// Host rows for this pass are fetched by the guid at column 33. In
							// these rows, column 3 is the unit id, 4 the staff id and 5 the host
							// name.
							Cursor vp_vhp_cursor = ACVisitorDataSource.getInstanceDataSource(getApplicationContext()).getVisitorHostDetailsByGuid(vp_cursor.getString(33));
							String host_name = "";
							String staff_name = "";
							String units = "";
		                    while(!vp_vhp_cursor.isAfterLast()) {
								try
								{
									// The units text follows the same rule as the server task.
									// Once text exists, the next host row replaces it with the
									// cursor's row count plus " Units", so two hosts give "2
									// Units".
									if(units.length()>0)
									{
										units = vp_vhp_cursor.getCount()+" Units";
										break;
									}
									else
									{
										if(vp_vhp_cursor.getString(3) != null && vp_vhp_cursor.getString(3).length() != 0){
											units += ACUnitsDataSource.getInstanceDataSource(getApplicationContext()).getUnitNameById(vp_vhp_cursor.getString(3),true);
										}else if(vp_vhp_cursor.getString(4) != null && vp_vhp_cursor.getString(4).length() != 0){
										staffCursor = ACStaffDataSource.getInstanceDataSource(getApplicationContext()).getStaff(vp_vhp_cursor.getString(4));
										if (staffCursor.getCount() != 0)
										{
											staff_name = staffCursor.getString(staffCursor.getColumnIndex("staff_name"));
										}
										else
										{
											cursor = ACStaffDataSource.getInstanceDataSource(getApplicationContext())
													.getStaffByID(vp_vhp_cursor.getString(4));
											staff_name = cursor.getString(cursor.getColumnIndex("staff_name"));
											cursor.close();
										}

											units += staff_name;
											if(staffCursor != null)
												staffCursor.close();
										}else{
											host_name = vp_vhp_cursor.getString(5);
											
											if(host_name == null){
												host_name = "";
											}
											units += host_name;
										}
									}
								}
								catch(Exception e)
								{
									// A failing host row is logged, its cursors are closed, and
									// the loop moves on to the next row.
									e.printStackTrace();
									if(staffCursor != null)
										staffCursor.close();
									if(cursor != null)
										cursor.close();
								}
								
								vp_vhp_cursor.moveToNext();
							}
		                    vp_vhp_cursor.close();

		                    // The payload order matches the server task. The guid comes from the
		                    // row, and the image base URL falls back to curr_comm_image_base_url
		                    // when it is null or the text "null".
		                    publishProgress("0",
		                    					vp_cursor.getString(vp_cursor.getColumnIndex("pass_number")),
		                    					vp_cursor.getString(vp_cursor.getColumnIndex("visitor_name")),
		                    					date_time_visitor,
		                    					vp_cursor.isNull(vp_cursor.getColumnIndex("visitor_phone")) ? "-" : vp_cursor.getString(vp_cursor.getColumnIndex("visitor_phone")),
		                    					vp_cursor.getString(vp_cursor.getColumnIndex("guid")),
		                    					vp_cursor.getString(vp_cursor.getColumnIndex("visitor_image")),
		                    					outtime,
		                    					vp_cursor.getString(vp_cursor.getColumnIndex("cancelled_date")),
		                    					String.valueOf(isDelay),
		                    					units,
		                    					vp_cursor.getString(vp_cursor.getColumnIndex("vehicle_number")) == null ? "" : vp_cursor.getString(vp_cursor.getColumnIndex("vehicle_number")),
		                    					delayTimes,
		                    					vp_cursor.getString(vp_cursor.getColumnIndex("pass_status")),
                                            vp_cursor.isNull(vp_cursor.getColumnIndex("vis_img_base_url")) || (vp_cursor.getString(vp_cursor.getColumnIndex("vis_img_base_url"))).equals("null") ? curr_comm_image_base_url : vp_cursor.getString(vp_cursor.getColumnIndex("vis_img_base_url")),
                                            vp_cursor.isNull(vp_cursor.getColumnIndex("visitor_parking_lot_name")) ? ""  : vp_cursor.getString(vp_cursor.getColumnIndex("visitor_parking_lot_name")),
											vp_cursor.isNull(vp_cursor.getColumnIndex("organization")) ? ""  : vp_cursor.getString(vp_cursor.getColumnIndex("organization")),
											vp_cursor.isNull(vp_cursor.getColumnIndex("vis_body_temp")) ? "NA" : vp_cursor.getString(vp_cursor.getColumnIndex("vis_body_temp")) + getString(R.string.temp_degree_symbol) + vp_cursor.getString(vp_cursor.getColumnIndex("vis_body_temp_units")),
											vp_cursor.isNull(vp_cursor.getColumnIndex("vis_has_mask")) ? "NA" : vp_cursor.getString(vp_cursor.getColumnIndex("vis_has_mask"))
		                    );
		                    
		                    vp_cursor.moveToNext();
		                }
		                // Sent after the last row so the current search text is reapplied.
		                publishProgress("1");
		            }
		            if(vp_cursor != null)
		            	vp_cursor.close();
				} catch (ParseException e) {
					Log.d(TAG, e.getMessage(), e);
				}
		 		return null;
			}
			@Override
			protected void onProgressUpdate(String... result) {
				super.onProgressUpdate(result);
				// Runs on the UI thread and handles the same codes as the server task. Code 2 only
				// hides the dialog.
				switch (Integer.parseInt(result[0])) {
				case 0:
					PassModel passModel = new PassModel(result[1],
                            result[2],
                            result[10],
                            result[3],
                            result[4],
                            result[5],
                            result[6],
                            result[7],
                            result[8],
                            Boolean.valueOf(result[9]),
                            result[11],
                            result[12],
                            result[13]);
                    passModel.setVisImageBaseUrl(result[14]);
                    passModel.setVisParkLotName(result[15]);
                    passModel.setVisOrg(result[16]);
                    passModel.setVisTemp(result[17]);
                    passModel.setHasMask(result[18]);
					addPass(passModel);
					mAdapter.notifyDataSetChanged();
					break;
				case 1:
					mAdapter.getFilter().filter(search_input.getText().toString().trim());
					break;

				case 2:
					hidedialog();
					break;
				case 3:
					hidedialog();
					if(!isCancelled) {
						showAlert();
					}
					break;
				default:
					break;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);						
				if (isWindowActive && !((Activity) context).isFinishing()) {
					if(dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		}

	/**
	 * Splits the time from startDate to endDate into days, hours, minutes and seconds by repeated
	 * division and remainder. Only non-zero parts are kept. For example, 90061000 ms gives 1 day,
	 * 1 hr, 1 min and 1 sec. A negative or zero span keeps no parts, leaving only the
	 * overstayed_by label and two trailing spaces.
	 */
	public String printDifference(Date startDate, Date endDate)
	{

	    //milliseconds
	    long different = endDate.getTime() - startDate.getTime();

	    long secondsInMilli = 1000;
	    long minutesInMilli = secondsInMilli * 60;
	    long hoursInMilli = minutesInMilli * 60;
	    long daysInMilli = hoursInMilli * 24;

	    long elapsedDays = different / daysInMilli;
	    different = different % daysInMilli;

	    long elapsedHours = different / hoursInMilli;
	    different = different % hoursInMilli;

	    long elapsedMinutes = different / minutesInMilli;
	    different = different % minutesInMilli;

	    long elapsedSeconds = different / secondsInMilli;

		String output = "";

		if(elapsedDays > 0)
			output += elapsedDays + context.getString(elapsedDays > 1 ? R.string.days_label : R.string.day_label);
		if(elapsedHours > 0)
			output += elapsedHours + context.getString(R.string.hr_label);
		if(elapsedMinutes > 0)
			output += elapsedMinutes + context.getString(R.string.min_label);
		if(elapsedSeconds > 0)
			output += elapsedSeconds + context.getString(R.string.sec_label);

	    return context.getString(R.string.overstayed_by_label)+""+output+"  ";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only VISITORDETAIL with RESULT_OK reloads the local list. Any other result leaves the
		// list as it is.
		switch(requestCode)
		{
			case VISITORDETAIL:
				if(resultCode == Activity.RESULT_OK)
				{
					// Reload the local pass list
					new LocalVisitorPassListTask().execute("start");
				}
				break;
		}
	}
}
