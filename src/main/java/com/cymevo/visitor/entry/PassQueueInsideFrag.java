/*
 * Shows the visitors currently on site as a searchable list loaded from the local visitor store,
 * and records their exit. LocalVisitorPassListTask reads active visits off the main thread, turns
 * each row into a PassModel with display times, host text and an overstay flag, and hands the list
 * to OnlineVisitorsAdapter, whose filter narrows it by search text. An exit starts from a right
 * swipe or a row's exit button: when online with a gate pass id, CheckGatePassTask asks the server
 * for material passes and opens ViewGatePass if any exist; otherwise an exit-gate dialog or a
 * confirm dialog leads to LocalRecordExit, which stores the exit, reloads the list and starts pass
 * sync. The list also reloads on the refresh broadcast and when the detail or gate pass screens
 * return RESULT_OK. passesList, mAdapter and the progress dialog are shared fields that these
 * tasks replace or reuse, so each flow acts on whatever they hold at that moment.
 */
package com.cymevo.visitor.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.CheckConnection;
import com.cymevo.visitor.ParkingLotsScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.core.PassSyncCheck;
import com.cymevo.visitor.core.RecordExitPassDisplay;
import com.cymevo.visitor.gatepass.ViewGatePass;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the swipe listener handed to RecyclerItemVisitorInsideTouchHelper in onCreateView, so
 * onSwiped below runs when a row is swiped right.
 */
public class PassQueueInsideFrag extends Fragment implements
		RecyclerItemVisitorInsideTouchHelper.RecyclerItemTouchHelperListener {
	RecyclerView visitorsListview;
	Context mContext;
	TextView no_records_view;
	ProgressBar progress;
	ProgressDialog dialog;
	Activity mActivity;
	
	SearchView mSearchView;
	/**
	 * Read from the "uid" login preference in onStart and passed as the last argument of every
	 * exit record; it is null until onStart has run.
	 */
	String user_id;
	/**
	 * Created in onCreate and replaced by each LocalVisitorPassListTask; the search listener and
	 * swipe handler read this field at call time, so they act on the latest adapter.
	 */
	OnlineVisitorsAdapter mAdapter;

	/**
	 * Reused by GetExitData and confirmExit, each of which builds a fresh dialog from it.
	 */
	AlertDialog.Builder builder;
	AlertDialog Dialog;
	
	/**
	 * Point at the views of the most recent exit-gate dialog; GetExitData reassigns them each time
	 * it inflates one, and its click handlers read them back.
	 */
	EditText exit_gate_txt;
	TextInputLayout exit_gate_layout;

	/**
	 * Request codes that onActivityResult compares to decide that a returning screen should
	 * trigger a reload.
	 */
	private final int VISITORDETAIL = 108;
	private final int VIEWGATEPASS = 120;
	FloatingActionButton add_new_visitor_pass;

	/**
	 * The full loaded list of visits; the adapter holds it until a search swaps in a filtered
	 * list, and an empty query hands back this same list object.
	 */
	ArrayList<PassModel> passesList = new ArrayList<>();
	private static final String TAG = "PassQueueInsideFrag";

	/**
	 * Kept as fields so their own button handlers can cancel them and onDestroy can dismiss
	 * whichever is still showing.
	 */
	AlertDialog descDialog;
	AlertDialog confirmDialog;

	boolean isWindowActive = true;
	/**
	 * curr_comm_img_base_url is the community image base from login preferences, used for a visit
	 * whose own base URL column is null or the text "null".
	 */
	String visitor_image_base_url, curr_comm_img_base_url;
	boolean isCancelled = false;
	/**
	 * Lets onStart load the list only the first time; later loads come from the refresh broadcast,
	 * returning screens and recorded exits.
	 */
	boolean isInitialLoad = true;

	/**
	 * Shared format for exit timestamps given to StoreExitData and the gate pass screen;
	 * SimpleDateFormat is not thread-safe, and every use here is in a click handler or
	 * onProgressUpdate, both on the main thread.
	 */
	final SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	boolean isDialogView=false;
	
	/**
	 * Any broadcast with the inside-tab refresh action reloads the whole list from the local
	 * store.
	 */
	private BroadcastReceiver pass_inside_tab_refresh = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent btnIntent) {
			new LocalVisitorPassListTask().execute("start");
		}
	};
	
	/**
	 * The adapter is made here, before any view exists, so the search listener always has a
	 * target; setHasOptionsMenu lets the fragment add the parking lot item.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new OnlineVisitorsAdapter(passesList);
		setHasOptionsMenu(true);
	}

	/**
	 * Keeps the context and activity for the tasks and dialogs that run while the fragment is
	 * attached.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.mContext = context;
		mActivity = getActivity();

	}
	
	/**
	 * Reads login preferences on each start, so a changed user id or image base is picked up the
	 * next time the fragment starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences pref2 = mContext.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		user_id = pref2.getString("uid", "");
		curr_comm_img_base_url = pref2.getString("visitor_image_base_url",null);
		isWindowActive=true;
		if(isInitialLoad){
			new LocalVisitorPassListTask().execute("start");
			isInitialLoad=false;
		}
		// The listener is set on each start; the host activity is finished first and then the
		// visitor capture screen is opened.
		add_new_visitor_pass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveFirebaseAnalytics.setUserAction(TAG, "AddVisiterBtn", mContext);
				getActivity().finish();
				ACVisitorConfigDataSource acVisitorConfigDataSource = ACVisitorConfigDataSource.getInstanceDataSource(mContext);
				TreeMap<String, String> map_config = acVisitorConfigDataSource.getVisitorsConfig(mContext.getSharedPreferences("Login", Activity.MODE_PRIVATE).getString("comm_id", null) );
				
				// When the contact number setting is "don't ask", NewVisitor opens directly with
				// an empty number as an unexpected visitor; any other value, or none, goes through
				// VisitorEntry.
				if(map_config.get("cont_num")!=null && map_config.get("cont_num").equals("don't ask") ){
					startActivity(new Intent(getActivity(),NewVisitor.class)
							.putExtra("mob_num", "")
							.putExtra("is_expected_visitor", false)
							.putExtra("visitor_type", "visitor"));
				}else{
					startActivity(new Intent(getActivity(),VisitorEntry.class));
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isWindowActive=true;
		IntentFilter passes_synced_filter = new IntentFilter();
		passes_synced_filter.addAction(VisitorPassQueue.PASS_INSIDE_TAB_REFRESH);
		// The receiver is registered on every resume and removed in onPause.
		mContext.registerReceiver(pass_inside_tab_refresh,passes_synced_filter);
	}

	/**
	 * Unregistering pairs with the registration in onResume so no refresh reaches the list while
	 * paused; a failure is logged and reported to Crashlytics instead of crashing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isWindowActive=false;
		try{
			mContext.unregisterReceiver(pass_inside_tab_refresh);
		}catch (Exception e){
			Log.d(this.getClass().getSimpleName(), "Failed to unregister inside tab refresh receiver");
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	/**
	 * Dismisses the shared progress dialog so it is not left over a stopped screen.
	 */
	@Override
	public void onStop() {
		super.onStop();
		isWindowActive=false;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	/**
	 * Dismisses the exit-gate and confirm dialogs if either is still up when the fragment goes
	 * away.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isCancelled = true;
		if(descDialog!=null && descDialog.isShowing()){
			descDialog.dismiss();
		}
		if(confirmDialog!=null && confirmDialog.isShowing()){
			confirmDialog.dismiss();
		}
	}

	/**
	 * The parking item is hidden for "don't ask" and shown for "optional"; a missing or other
	 * value keeps the visibility the menu resource gives it.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.pass_inside_menu,menu);

		SharedPreferences pref2 = mContext.getSharedPreferences("Login",
				Activity.MODE_PRIVATE);
		String comm_id=pref2.getString("comm_id", null);

		ACVisitorConfigDataSource acVisitorConfigDataSource = ACVisitorConfigDataSource.getInstanceDataSource(mContext.getApplicationContext());
		TreeMap<String, String> visitor_map = acVisitorConfigDataSource.getVisitorsConfig(pref2.getString("comm_id",null));

		if ((visitor_map.get("parking_lot_enabled")!=null) && visitor_map.get("parking_lot_enabled").equals("don't ask")) {
			menu.findItem(R.id.parking_item).setVisible(false);
		} else if(visitor_map.get("parking_lot_enabled")!=null
				&& visitor_map.get("parking_lot_enabled").equals("optional")) {
			menu.findItem(R.id.parking_item).setVisible(true);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Returns true only for the parking item, opening the parking lot screen with a flag saying it
	 * came from this list; other items are left to other handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.parking_item:
				SaveFirebaseAnalytics.setUserAction(TAG, "CheckParkingLot", mContext);
				startActivity(new Intent(mContext,ParkingLotsScreen.class).putExtra("from_inside_frag",true));
				return true;
			default:
				return false;
		}
	}

	/**
	 * Wires the list, search box and swipe handling; rows arrive later through
	 * LocalVisitorPassListTask, which attaches the adapter to the list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View V = inflater.inflate(R.layout.pass_queue_inside_frag, container, false);
		visitorsListview = (RecyclerView) V.findViewById(R.id.visitor_list);
		mSearchView = (SearchView) V.findViewById(R.id.search_view);
		add_new_visitor_pass = (FloatingActionButton) V.findViewById(R.id.add_new_visitor_pass);
		progress = (ProgressBar) V.findViewById(R.id.progress_indicator);
		no_records_view = (TextView) V.findViewById(R.id.no_records_view);
		LinearLayoutManager linerLayout = new LinearLayoutManager(mContext);
		linerLayout.setOrientation(RecyclerView.VERTICAL);
		visitorsListview.setLayoutManager(linerLayout);
		// The search box stays expanded with focus cleared, so its hint shows without taking input
		// when the screen opens.
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setIconified(false);
		mSearchView.setQueryHint(mContext.getString(R.string.pass_search_hint_txt));
		mSearchView.clearFocus();
		setSearchviewTextSize(mSearchView,14);
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Submitting adds nothing, because the list already filters on every keystroke.
			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			// Each change runs a fresh filter over the loaded list; an empty query restores the
			// full list.
			@Override
			public boolean onQueryTextChange(String query) {
				mAdapter.getFilter().filter(query);
				return true;
			}
		});


		// No drag directions and only right swipes are enabled; a finished swipe calls onSwiped.
		RecyclerItemVisitorInsideTouchHelper itemTouchHelperCallback = new RecyclerItemVisitorInsideTouchHelper(0,
				ItemTouchHelper.RIGHT, this);
		new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(visitorsListview);
		return V;
	}

	/**
	 * Starts the exit flow for the swiped row at its current adapter position; the row is not
	 * removed, and it is drawn back when a dialog's cancel or a returning screen notifies the
	 * adapter.
	 */
	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
		if (viewHolder instanceof OnlineVisitorsAdapter.MyViewHolder) {
			mAdapter.exitVistor(viewHolder.getAdapterPosition());
		}
	}

	/**
	 * Sets the search text size in sp, 14 from onCreateView. It looks up the inner text field by
	 * resource name first; if that finds no view, or any step throws, it walks the layout instead:
	 * the search view's first child, that one's third child, its second child, then its first
	 * child, cast to the text field.
	 */
	private void setSearchviewTextSize(SearchView searchView, int textSize) {
		try {
			int id = searchView.getContext().getResources().getIdentifier("app:id/search_src_text", null, null);
			AutoCompleteTextView searchTextView = searchView.findViewById(id);
			if (searchTextView != null) {
				searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			} else {
				LinearLayout ll = (LinearLayout) searchView.getChildAt(0);
				LinearLayout ll2 = (LinearLayout) ll.getChildAt(2);
				LinearLayout ll3 = (LinearLayout) ll2.getChildAt(1);
				searchTextView = (AutoCompleteTextView) ll3.getChildAt(0);
				searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
		} catch (Exception e) {
			LinearLayout ll = (LinearLayout) searchView.getChildAt(0);
			LinearLayout ll2 = (LinearLayout) ll.getChildAt(2);
			LinearLayout ll3 = (LinearLayout) ll2.getChildAt(1);
			AutoCompleteTextView searchTextView = (AutoCompleteTextView) ll3.getChildAt(0);
			searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
	}

	/**
	 * Asks for the exit gate before an exit is recorded. With a gate pass bundle, the gate and
	 * exit time go into its nested "exit_data" bundle and ViewGatePass opens for a result; without
	 * one, the exit is stored through LocalRecordExit. The dialog is not cancelable by back or
	 * outside taps, so one of its two buttons must close it.
	 */
	private void GetExitData(final Context context, final String visitor_pass_number, final String guid, final String user_id, final Bundle bundle){
		LayoutInflater aInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View aDilogView = aInflater.inflate(R.layout.custom_data_dialog, null);

		exit_gate_txt = aDilogView.findViewById(R.id.exitgatetext);
		exit_gate_layout = aDilogView.findViewById(R.id.exit_gate_layout);

		Button cancelbtn = (Button) aDilogView.findViewById(R.id.cancelbtn);
		Button Servicebtn = (Button) aDilogView.findViewById(R.id.submitbtn);

		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling records nothing and rebinds the list so a row swiped out for exit is
				// shown again.
				descDialog.cancel();
				mAdapter.notifyDataSetChanged();
			}
		});

		Servicebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String exit_gate_val = exit_gate_txt.getText().toString().trim();
				// An empty gate shows the required message, then a value ACHelper does not accept
				// as alphanumeric shows the format message; either way the dialog stays open for
				// correction.
				if(exit_gate_val.length()==0){
					exit_gate_layout.setError(context.getString(R.string.exit_gate_validation_msg));
				}else if(!new ACHelper().is_alpha_numeric(exit_gate_val)){
					exit_gate_layout.setError(context.getString(R.string.exit_gate_number_valid_msg));
				}else{
					descDialog.cancel();
					isDialogView = false;
					// The bundle path is checked first, so exits with material passes always go to
					// ViewGatePass; with neither a bundle nor a pass number the dialog just
					// closes.
					if(bundle != null){
						Bundle materialpasses_inpass = bundle.getBundle("exit_data");
						// This exit time replaces the one CheckGatePassTask stamped earlier, so it
						// reflects when the gate was submitted.
						materialpasses_inpass.putString("exit_gate",exit_gate_val);
						materialpasses_inpass.putString("out_time",ft.format(new Date()));
						Intent viewGatePass = new Intent(context, ViewGatePass.class);
						viewGatePass.putExtras(bundle);
						startActivityForResult(viewGatePass, VIEWGATEPASS);
					}else if(visitor_pass_number != null){
						// Arguments follow the order LocalRecordExit expects: pass number, guid,
						// exit gate, exit time, user id.
						new LocalRecordExit().execute(visitor_pass_number,guid,exit_gate_val,ft.format(new Date()),user_id);
					}
				}
			}
		});

		builder = new AlertDialog.Builder(context);
		builder.setView(aDilogView);
		descDialog = builder.create();
		descDialog.setCancelable(false);
		// The field starts empty, and typing clears any error left from an earlier submit.
		exit_gate_txt.setText("");
		exit_gate_txt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				exit_gate_layout.setError(null);
				exit_gate_layout.setErrorEnabled(false);
			}
			@Override
			public void afterTextChanged(Editable s) { }
		});

		// Showing a dialog over a finishing activity fails, so the show is skipped then.
		if (!mActivity.isFinishing()) {
			descDialog.show();
		}
		isDialogView=true;
	}

	/**
	 * Asks for confirmation of an exit when no exit gate is needed, reusing the staff confirmation
	 * layout with labels retitled for a pass and the role fields hidden. Confirming records the
	 * exit with an empty gate and the current time; cancelling only rebinds the list.
	 */
	public void confirmExit(final Context mcontext, String visitor_name, final String guid, String visitor_contact, final String passnum, String image_url)
	{
		LayoutInflater aInflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View aDilogView = aInflater.inflate(R.layout.confirm_entry_dialog_layout, null);

		((TextView) aDilogView.findViewById(R.id.confirm_label)).setText(mcontext.getString(R.string.confirm_exit_query_label));
		((TextView) aDilogView.findViewById(R.id.staff_id_label)).setText(mcontext.getString(R.string.pass_no_colon_label));
		((TextView) aDilogView.findViewById(R.id.staff_id_value)).setText("  "+passnum);
		((TextView) aDilogView.findViewById(R.id.staff_name_value)).setText(visitor_name);
		((TextView) aDilogView.findViewById(R.id.staff_role_label)).setVisibility(View.GONE);
		((TextView) aDilogView.findViewById(R.id.staff_role_value)).setVisibility(View.GONE);
		((TextView) aDilogView.findViewById(R.id.staff_mobile_value)).setText(visitor_contact);
		ImageView staff_prof_pic = ((ImageView) aDilogView.findViewById(R.id.staff_prof_pic));

		TextView btn_submit = ((TextView) aDilogView.findViewById(R.id.btn_submit));
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.cancel();
				new LocalRecordExit().execute(passnum, guid, "", ft.format(new Date()), user_id);
			}
		});
		TextView btn_cancel = ((TextView) aDilogView.findViewById(R.id.btn_cancel));
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.cancel();
				mAdapter.notifyDataSetChanged();
			}
		});

		// The photo file name is the last part of the URL split on "/", or on "___" when there is
		// no slash: "x/y/pic.jpg" and "abc___pic.jpg" both give "pic.jpg". A file of that name in
		// the app's pictures folder is loaded first, otherwise the URL itself, both resized to 300
		// by 300 over a blank profile placeholder.
		if(image_url != null && image_url.length()>0){
			String[] imgname;
			if(image_url.contains("/")){
				imgname = image_url.split("/");
			}else {
				imgname = image_url.split("___");
			}
			String img_name = imgname[imgname.length-1];
			File storagePath = mcontext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			String full_image_path = new File(storagePath, mcontext.getString(R.string.directory_on_sd_card)).getPath() + File.separator+img_name;
			File img_file = new File(full_image_path);
			boolean is_file_exists = img_file.exists();
			if(is_file_exists) {
				Picasso.get().load(new File(full_image_path)).placeholder(R.drawable.empty_user_profile).resize(300, 300).into(staff_prof_pic);
			}else{
				Picasso.get().load(image_url).placeholder(R.drawable.empty_user_profile).resize(300, 300).into(staff_prof_pic);
			}
		}else{
			// A null or empty URL shows the blank profile picture without loading anything.
			staff_prof_pic.setImageResource(R.drawable.empty_user_profile);
		}

		builder = new AlertDialog.Builder(mcontext);
		builder.setView(aDilogView);
		confirmDialog = builder.create();
		confirmDialog.setCancelable(false);

		if (!mActivity.isFinishing()) {
			confirmDialog.show();
		}
	}

	/**
	 * Builds the overstay text from the gap between the dates by taking whole days, then hours,
	 * minutes and seconds with division and remainder. A gap of 90,061,000 ms gives 1 day, 1 hour,
	 * 1 minute and 1 second, each number followed by its label, the day label plural only above
	 * one. Zero parts are dropped; if endDate is before startDate every part is negative or zero,
	 * so only the overstay label and two trailing spaces remain.
	 */
	public String printDifference(Date startDate, Date endDate)
	{
		long different = endDate.getTime() - startDate.getTime();

		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long daysInMilli = hoursInMilli * 24;
		String days_txt = "";

		long elapsedDays = different / daysInMilli;
		different = different % daysInMilli;

		long elapsedHours = different / hoursInMilli;
		different = different % hoursInMilli;

		long elapsedMinutes = different / minutesInMilli;
		different = different % minutesInMilli;

		long elapsedSeconds = different / secondsInMilli;

		if (elapsedDays > 0) {
			days_txt += elapsedDays + (elapsedDays>1?mContext.getString(R.string.days_label):mContext.getString(R.string.day_label));
		}

		if (elapsedHours > 0) {

			days_txt += elapsedHours + mContext.getString(R.string.hr_label);
		}

		if (elapsedMinutes > 0) {

			days_txt += elapsedMinutes + mContext.getString(R.string.min_label);
		}
		if (elapsedSeconds > 0) {
			days_txt += elapsedSeconds + mContext.getString(R.string.sec_label);
		}

		return mContext.getString(R.string.overstayed_by_label)+days_txt+"  ";
	}

	/**
	 * One visit as shown in a row. The constructor fills the fields read straight from the
	 * database; gate pass id, image base URL, parking lot, organisation, temperature, mask and the
	 * exit-gate flag are set afterwards by the loader.
	 */
	class PassModel {
		public String passNo, visitorName, units, visitDate, mobileNo, Guid, ImageUrl, OutDate, vehicleNo, CancelDate, delayTime, purpose,passStatus, gatePassId, visImageBaseUrl,visParkLot,visOrg,visTemp,hasMask;
		/**
		 * ask_for_exit_gate is true when the visit recorded an entry gate, which makes its exit
		 * ask for an exit gate too.
		 */
		public boolean isDelay,ask_for_exit_gate;

		public PassModel(String passNo, String visitorName, String units, String visitDate, String mobileNo, String guid, String imageUrl, String outDate, String cancelDate, boolean isDelay, String vehicleNo, String delayTime, String passStatus) {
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

		public String getVisParkLot() {
			return visParkLot;
		}

		public void setVisParkLot(String visParkLot) {
			this.visParkLot = visParkLot;
		}

		public String getVisImageBaseUrl() {
			return visImageBaseUrl;
		}

		public void setVisImageBaseUrl(String visImageBaseUrl) {
			this.visImageBaseUrl = visImageBaseUrl;
		}

		public String getGatePassId() {
			return gatePassId;
		}

		public void setGatePassId(String gatePassId) {
			this.gatePassId = gatePassId;
		}

		public boolean isAsk_for_exit_gate() {
			return ask_for_exit_gate;
		}

		public void setAsk_for_exit_gate(boolean ask_for_exit_gate) {
			this.ask_for_exit_gate = ask_for_exit_gate;
		}

		public String getPassNo() {
			return passNo;
		}

		public void setPassNo(String passNo) {
			this.passNo = passNo;
		}

		public String getVisitorName() {
			return visitorName;
		}

		public void setVisitorName(String visitorName) {
			this.visitorName = visitorName;
		}

		public String getUnits() {
			return units;
		}

		public void setUnits(String units) {
			this.units = units;
		}

		public String getVisitDate() {
			return visitDate;
		}

		public void setVisitDate(String visitDate) {
			this.visitDate = visitDate;
		}

		public String getMobileNo() {
			return mobileNo;
		}

		public void setMobileNo(String mobileNo) {
			this.mobileNo = mobileNo;
		}

		public String getImageUrl() {
			return ImageUrl;
		}

		public void setImageUrl(String imageUrl) {
			ImageUrl = imageUrl;
		}

		public String getGuid() {
			return Guid;
		}

		public void setGuid(String guid) {
			Guid = guid;
		}

		public String getOutDate() {
			return OutDate;
		}

		public void setOutDate(String outDate) {
			OutDate = outDate;
		}

		public String getVehicleNo() {
			return vehicleNo;
		}

		public void setVehicleNo(String vehicleNo) {
			this.vehicleNo = vehicleNo;
		}

		public String getDelayTime() {
			return delayTime;
		}

		public void setDelayTime(String delayTime) {
			this.delayTime = delayTime;
		}

		public String getCancelDate() {
			return CancelDate;
		}

		public void setCancelDate(String cancelDate) {
			CancelDate = cancelDate;
		}

		public boolean isDelay() {
			return isDelay;
		}

		public void setDelay(boolean delay) {
			isDelay = delay;
		}

		public String getPassStatus() {
			return passStatus;
		}

		public void setPassStatus(String passStatus) {
			this.passStatus = passStatus;
		}

		public String getPurpose() {
			return purpose;
		}

		public void setPurpose(String purpose) {
			this.purpose = purpose;
		}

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
	 * Binds PassModel rows and runs the exit flow. mPassesList is the loaded list until a search
	 * replaces it with a filtered one; positions in binding and click handlers index whichever
	 * list is current.
	 */
	public class OnlineVisitorsAdapter extends RecyclerView.Adapter<OnlineVisitorsAdapter.MyViewHolder> implements Filterable {
		public ArrayList<PassModel> mPassesList;

		/**
		 * Finds the row views once per inflated row so each bind only sets text, visibility and
		 * listeners.
		 */
		class MyViewHolder extends RecyclerView.ViewHolder {
			TextView vis_name_txt,vis_temp_txt,vis_mask_txt, unit_name_txt, vis_pass_num_txt, btn_vis_action, btn_vis_manual_verify, vis_rejected_state, vis_approved_state, vis_in_progress, entry_time_txt, exit_time_txt;
			CardView btn_vis_record_exit, layout_root;
			LinearLayout entry_data_layout, exit_data_layout;
			RelativeLayout entry_exit_layout;

			MyViewHolder(View view) {
				super(view);
				vis_name_txt = itemView.findViewById(R.id.vis_name_txt);
				vis_temp_txt = itemView.findViewById(R.id.vis_temp_txt);
				vis_mask_txt = itemView.findViewById(R.id.vis_mask_txt);
				unit_name_txt = itemView.findViewById(R.id.unit_name_txt);
				vis_pass_num_txt = itemView.findViewById(R.id.vis_pass_num_txt);
				btn_vis_action = itemView.findViewById(R.id.btn_vis_action);
				btn_vis_manual_verify = itemView.findViewById(R.id.btn_vis_manual_verify);
				vis_rejected_state = itemView.findViewById(R.id.vis_rejected_state);
				vis_approved_state = itemView.findViewById(R.id.vis_approved_state);
				vis_in_progress = itemView.findViewById(R.id.vis_in_progress);
				btn_vis_record_exit = itemView.findViewById(R.id.btn_vis_record_exit);
				entry_time_txt = itemView.findViewById(R.id.entry_time_txt);
				exit_time_txt = itemView.findViewById(R.id.exit_time_txt);
				layout_root = itemView.findViewById(R.id.layout_root);
				entry_data_layout = itemView.findViewById(R.id.entry_data_layout);
				exit_data_layout = itemView.findViewById(R.id.exit_data_layout);
				entry_exit_layout = itemView.findViewById(R.id.entry_exit_layout);
			}
		}

		/**
		 * Filter runs performFiltering on a worker thread and publishResults back on the main
		 * thread, so only publishResults touches views.
		 */
		class CustomFilter extends Filter {
			private final ArrayList<PassModel> source = new ArrayList<>(passesList);

			@Override
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				// A null or empty query skips the scan and returns the outer passesList itself.
				if (constraint != null && constraint.length() > 0) {
					ArrayList<PassModel> filterList = new ArrayList<>();
					constraint = constraint.toString().toUpperCase();

					// Filtering always scans a copy of the outer passesList taken when the filter
					// is created, not mPassesList, so each query
					// starts from the full loaded list rather than narrowing the last result. Both
					// sides are uppercased, so the substring match on mobile, pass number, units,
					// name and vehicle ignores case. Load defaults mobile to "-" and vehicle to
					// ""; the other fields come straight from the cursor.
					for (int i = 0; i < source.size(); i++) {
						if (source.get(i).getMobileNo().toUpperCase().contains(constraint) || source.get(i).getPassNo().toUpperCase()
								.contains(constraint) || source.get(i).getUnits().toUpperCase()
								.contains(constraint) || source.get(i).getVisitorName().toUpperCase().contains(constraint)
								|| source.get(i).getVehicleNo().toUpperCase().contains(constraint)) {
							filterList.add(source.get(i));
						}
					}

					results.count = filterList.size();
					results.values = filterList;
				} else {
					results.count = passesList.size();
					results.values = passesList;
				}
				return results;
			}

			/**
			 * Replacing mPassesList makes counting and binding follow the result; an empty result
			 * hides the list and shows the no-records text.
			 */
			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				mPassesList = (ArrayList<PassModel>) filterResults.values;
				notifyDataSetChanged();
				if (mPassesList.size() == 0) {
					visitorsListview.setVisibility(View.GONE);
					no_records_view.setVisibility(View.VISIBLE);
				} else {
					visitorsListview.setVisibility(View.VISIBLE);
					no_records_view.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Keeps a reference to the given list, so later changes to passesList appear after
		 * notifyDataSetChanged.
		 */
		OnlineVisitorsAdapter(ArrayList<PassModel> statesList) {
			this.mPassesList = statesList;

		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.vistor_data_row_item, parent, false);
			return new MyViewHolder(itemView);
		}

		/**
		 * Every conditional view is set on each bind, since a recycled row keeps the visibility of
		 * the visit it last showed.
		 */
		@Override
		public void onBindViewHolder(final MyViewHolder holder, final int position) {
			holder.entry_exit_layout.setVisibility(View.VISIBLE);
			// Entry time shows only for a visit still inside, not cancelled and with a visit date.
			if (mPassesList.get(position).getOutDate() == null && mPassesList.get(position).getCancelDate() == null
					&& mPassesList.get(position).getVisitDate() != null) {
				holder.entry_time_txt.setText(mPassesList.get(position).getVisitDate());
				holder.entry_data_layout.setVisibility(View.VISIBLE);
			}else{
				holder.entry_data_layout.setVisibility(View.GONE);
			}

			// An exit time hides the exit button here, but the later check on exit and cancel
			// dates sets the button again and decides its final state.
			if (mPassesList.get(position).getOutDate() != null) {
				holder.exit_time_txt.setText(mPassesList.get(position).getOutDate());
				holder.exit_data_layout.setVisibility(View.VISIBLE);
				holder.btn_vis_record_exit.setVisibility(View.GONE);
			}else {
				holder.exit_data_layout.setVisibility(View.GONE);
				holder.btn_vis_record_exit.setVisibility(View.VISIBLE);
			}

			// The overstay text appears only for an approved visit flagged as delayed that has
			// neither exited nor been cancelled; it is the delay string built at load time.
			if (mPassesList.get(position).isDelay && mPassesList.get(position).getDelayTime().length() >= 0 && mPassesList.get(position).getOutDate() == null && mPassesList
					.get(position).getCancelDate() == null && mPassesList.get(position).getPassStatus()!=null
					&& mPassesList.get(position).getPassStatus().equals("approved") ){

				holder.vis_rejected_state.setVisibility(View.VISIBLE);
				holder.vis_rejected_state.setText(mPassesList.get(position).getDelayTime());
			} else {
				holder.vis_rejected_state.setVisibility(View.GONE);
			}

			// The call button is hidden when the loader stored "-" for a missing phone or the
			// organisation is exactly " Guest", leading space included.
			if (mPassesList.get(position).getMobileNo().equals("-") || mPassesList.get(position).getVisOrg().equals(" Guest")) {
				holder.btn_vis_action.setVisibility(View.GONE);
			} else {
				holder.btn_vis_action.setVisibility(View.VISIBLE);
			}

			holder.vis_name_txt.setText(mPassesList.get(position).getVisitorName());
			// A pass number of "0" hides the number; such rows are opened by name, mobile and guid
			// instead.
			if (mPassesList.get(position).getPassNo().equals("0")) {
				holder.vis_pass_num_txt.setVisibility(View.GONE);
			} else {
				holder.vis_pass_num_txt.setText(mContext.getString(R.string.hash_symbol_label) + mPassesList.get(position).getPassNo());
				holder.vis_pass_num_txt.setVisibility(View.VISIBLE);
			}
			holder.unit_name_txt.setText(mPassesList.get(position).getUnits());

			// Exited or cancelled visits get no exit button.
			if(mPassesList.get(position).getOutDate()==null && mPassesList.get(position).getCancelDate()==null){
				holder.btn_vis_record_exit.setVisibility(View.VISIBLE);

			} else {
				holder.btn_vis_record_exit.setVisibility(View.GONE);
			}

			holder.btn_vis_action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SaveFirebaseAnalytics.setUserAction("VisiterInside", "VisiterCallBtn", mContext  );
					// Opens the dialler with the number filled in rather than placing a call, and
					// only when some app can handle it; otherwise a toast says the action is
					// unsupported.
					Uri phone = Uri.fromParts("tel", mPassesList.get(position).getMobileNo(), null);
					Intent callIntent = new Intent(Intent.ACTION_DIAL, phone);
					if (mContext.getPackageManager().queryIntentActivities(callIntent, 0).size() > 0) {
						startActivity(callIntent);
					} else {
						Toast.makeText(mContext,mContext.getString(R.string.action_not_supported), Toast.LENGTH_LONG).show();
					}
				}
			});

			holder.layout_root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SaveFirebaseAnalytics.setUserAction("VisiterInside", "VisiterRow", mContext  );
					launchVisitorDetails(position);

				}
			});

			holder.btn_vis_record_exit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SaveFirebaseAnalytics.setUserAction("VisiterInside", "VisiterExitBtn", mContext);
					CheckConnection checkconn = new CheckConnection();
					boolean isOnline = checkconn.isConnected(mContext);
					// Online with a gate pass id, the server is asked for material passes first;
					// otherwise the exit-gate dialog opens when the visit had an entry gate, or
					// the confirm dialog when it did not. The image URL passed on is the row's
					// base URL joined to its image path.
					if (isOnline && mPassesList.get(position).getGatePassId().length()!=0) {
						Bundle gate_pass_bundle = new Bundle();
						gate_pass_bundle.putString("pass_num", mPassesList.get(position).getPassNo());
						gate_pass_bundle.putString("guid", mPassesList.get(position).getGuid());
						gate_pass_bundle.putString("user_id", user_id);
						gate_pass_bundle.putString("visitor_name", mPassesList.get(position).getVisitorName());
						gate_pass_bundle.putString("mobile_num", mPassesList.get(position).getMobileNo());
						gate_pass_bundle.putString("image_url", (mPassesList.get(position).getVisImageBaseUrl() + mPassesList.get(position).getImageUrl()));
						gate_pass_bundle.putBoolean("ask_for_exit_gate",mPassesList.get(position).isAsk_for_exit_gate());

						new CheckGatePassTask(gate_pass_bundle,mContext).execute();
					}else {
						if (mPassesList.get(position).isAsk_for_exit_gate()){
							GetExitData(mContext,mPassesList.get(position).getPassNo(),mPassesList.get(position).getGuid(),user_id,null);
						}else{
							confirmExit(mContext, mPassesList.get(position).getVisitorName(), mPassesList.get(position).getGuid(), mPassesList.get(position).getMobileNo(), mPassesList.get(position).getPassNo(), (mPassesList.get(position).getVisImageBaseUrl() + mPassesList.get(position).ImageUrl));
						}
					}
				}
			});
			// Temperature and mask read "NA" when the visit has no value.
			holder.vis_temp_txt.setText(mPassesList.get(position).getVisTemp());
			holder.vis_mask_txt.setText(mPassesList.get(position).getHasMask());
		}

		/**
		 * Opens the pass display screen for a result in offline mode, keyed by pass number or, for
		 * pass "0", by name, mobile and guid. A position that no longer fits the current list only
		 * rebinds.
		 */
		private void launchVisitorDetails(int position) {
			if(position<mPassesList.size()){
				Bundle intent = new Bundle();
				intent.putString("target", "offline");
				// Only a real pass number is sent; the other keys are left out in that case.
				if (!mPassesList.get(position).getPassNo().equals("0"))
					intent.putString("vpassnum", mPassesList.get(position).getPassNo());
				else{
					intent.putString("vname", mPassesList.get(position).getVisitorName());
					intent.putString("vmobnum", mPassesList.get(position).getMobileNo());
					intent.putString("guid", mPassesList.get(position).getGuid());
				}

				startActivityForResult(new Intent(mContext, RecordExitPassDisplay.class).putExtra("choice", intent), VISITORDETAIL);
			}else{
				notifyDataSetChanged();
			}
		}

		@Override
		public int getItemCount() {
			return mPassesList.size();
		}

		/**
		 * A new filter per call means each query copies whatever passesList holds at that moment.
		 */
		@Override
		public Filter getFilter() {
			return new CustomFilter();
		}

		/**
		 * Runs the same route as the row's exit button for a swiped row: server check when online
		 * with a gate pass id, else exit-gate or confirm dialog by the row's entry-gate flag.
		 */
		public void exitVistor(final int position){
			CheckConnection checkconn = new CheckConnection();
			boolean isOnline = checkconn.isConnected(mContext);
			if (isOnline && mPassesList.get(position).getGatePassId().length()!=0) {
				Bundle gate_pass_bundle = new Bundle();
				gate_pass_bundle.putString("pass_num", mPassesList.get(position).getPassNo());
				gate_pass_bundle.putString("guid", mPassesList.get(position).getGuid());
				gate_pass_bundle.putString("user_id", user_id);
				gate_pass_bundle.putString("visitor_name", mPassesList.get(position).getVisitorName());
				gate_pass_bundle.putString("mobile_num", mPassesList.get(position).getMobileNo());
				gate_pass_bundle.putString("image_url", (mPassesList.get(position).getVisImageBaseUrl() + mPassesList.get(position).getImageUrl()));
				gate_pass_bundle.putBoolean("ask_for_exit_gate",mPassesList.get(position).isAsk_for_exit_gate());

				new CheckGatePassTask(gate_pass_bundle,mContext).execute();
			}else {
				if (mPassesList.get(position).isAsk_for_exit_gate()) {
					GetExitData(mContext, mPassesList.get(position).getPassNo(), mPassesList.get(position).getGuid(), user_id, null);
				} else {
					confirmExit(mContext, mPassesList.get(position).getVisitorName(), mPassesList.get(position).getGuid(), mPassesList.get(position).getMobileNo(), mPassesList.get(position).getPassNo(),(mPassesList.get(position).getVisImageBaseUrl() + mPassesList.get(position).ImageUrl));
				}
			}
		}
	}

	/**
	 * Looks for material passes tied to the visit's gate pass before an exit and picks the exit
	 * route from the answer. Its progress dialog is the shared dialog field, dismissed in
	 * onPostExecute.
	 */
	public class CheckGatePassTask extends AsyncTask<String, String, String> {
		/**
		 * enc_material_pass_id ends as the id of the last pass in the reply; material_passes maps
		 * every id in the reply to false.
		 */
		String gate_pass_id,enc_material_pass_id,guid;
		Context context;
		Bundle data;
		HashMap<String, Boolean> material_passes;

		public CheckGatePassTask(Bundle data,Context context){
			this.data =data;
			this.context = context;
		}

		/**
		 * Only outside taps are blocked; the dialog keeps the default back-key cancel.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(context);
			dialog.setTitle("");
			dialog.setMessage(context.getString(R.string.check_for_active_gate_pass_msg));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... strings) {
			material_passes = new HashMap<>();
			guid = data.getString("guid");
			// The gate pass id is read again from the local store by guid instead of taken from
			// the bundle, and sent only when non-empty.
			gate_pass_id=ACVisitorDataSource.getInstanceDataSource(mContext).getVisGatePassIdByGuid(guid);
			ServerConnection obj = new ServerConnection("m_admin_get_material_passes_list_url");
			obj.setIs_service_call(true);
			if(gate_pass_id!=null && gate_pass_id.length()!=0) {
				obj.addParams("enc_gate_pass_id", gate_pass_id);
			}
			obj.addParams("include_active", true);
			try {
				AppResponseBean appBean = obj.getResponse(context);
				String data_response = appBean.getAppData();
				// Any reply or an exception publishes progress: without a 200 list of material
				// passes the exit is recorded locally.
				if (appBean.getStatusCode() == 200) {
					JSONArray materialPassesListJSON;
					materialPassesListJSON = new JSONObject(data_response).getJSONArray("material_passes");
					// A non-200 or empty reply leaves the id null or the map empty, which sends
					// onProgressUpdate down the plain exit route.
					if(materialPassesListJSON!=null && materialPassesListJSON.length()>0) {
						for (int i = 0; i < materialPassesListJSON.length(); i++) {
							JSONObject jObject = materialPassesListJSON.getJSONObject(i);
							enc_material_pass_id = jObject.getString("enc_material_pass_id");
							material_passes.put(jObject.getString("enc_material_pass_id"),false);
						}
					}else{
						enc_material_pass_id = null;
					}
				}
				// The route is chosen in onProgressUpdate, which runs on the main thread and can
				// open dialogs and screens; the fields it reads are written above before
				// publishing.
				publishProgress("0");
			}catch (Exception e) {
				Log.i("GatePassCheck", e.getMessage(),e);
				publishProgress("0");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... strings) {
			super.onProgressUpdate(strings);
			int Result = Integer.parseInt(strings[0]);
			switch (Result) {
				case 0:
					// With material passes, the exit time goes into the visit data and the gate
					// pass bundle carries the last pass id, the id map, the type "visitor" and the
					// visit data under "exit_data". An entry gate on the visit routes through the
					// exit-gate dialog first, which adds the gate and a new exit time before
					// ViewGatePass opens.
					if ((enc_material_pass_id != null) && (material_passes != null && material_passes.size()>0) ) {
						data.putString("out_time",ft.format(new Date()));

						Bundle gate_pass_bundle = new Bundle();
						gate_pass_bundle.putString("enc_material_pass_id", enc_material_pass_id);
						gate_pass_bundle.putSerializable("material_pass_list", material_passes);
						gate_pass_bundle.putString("gate_pass_type", "visitor");
						gate_pass_bundle.putBundle("exit_data", data);

						if(data.getBoolean("ask_for_exit_gate")){
							GetExitData(mContext,data.getString("pass_num"),data.getString("guid"),data.getString("user_id"),gate_pass_bundle);
						}else{
							Intent viewGatePass = new Intent(context, ViewGatePass.class);
							viewGatePass.putExtras(gate_pass_bundle);
							startActivityForResult(viewGatePass, VIEWGATEPASS);
						}
					} else {
						if(data.getBoolean("ask_for_exit_gate")) {
							GetExitData(mContext,data.getString("pass_num"),data.getString("guid"),data.getString("user_id"),null);
						}else{
							confirmExit(mContext, data.getString("visitor_name"), data.getString("guid"), data.getString("mobile_num"), data.getString("pass_num"),data.getString("image_url"));
						}
					}
					break;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Reloads when the detail or gate pass screen returns RESULT_OK; the final notify runs for any
	 * result so a row left swiped aside is drawn back.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VISITORDETAIL  && resultCode == Activity.RESULT_OK) {
			new LocalVisitorPassListTask().execute("start");
		}
		if (requestCode == VIEWGATEPASS  && resultCode == Activity.RESULT_OK) {
			new LocalVisitorPassListTask().execute("start");
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Stores an exit in the local visitor store off the main thread; parameters are pass number,
	 * guid, exit gate, exit time and user id, in that order.
	 */
	protected class LocalRecordExit extends AsyncTask<String, String, String> {
		String exceptionMessage;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(mContext);
			dialog.setTitle("");
			dialog.setMessage(mContext.getString(R.string.recording_pass_exit_msg));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Success publishes 1 and failure publishes 2 with a fixed message, both handled on
			// the main thread.
			boolean exit_status=ACVisitorDataSource.getInstanceDataSource(mContext).StoreExitData(params[0], params[1], params[2], params[3], params[4]);
			if(exit_status){
				publishProgress("1");
			}else{
				publishProgress("2", "Failed To Record Out Time");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... strings) {
			super.onProgressUpdate(strings);
			int Result = Integer.parseInt(strings[0]);
			switch (Result) {
				case 0:
					hidedialog();
					Toast.makeText(mContext,exceptionMessage,Toast.LENGTH_LONG).show();
					break;
				case 1:
					hidedialog();
					// A stored exit reloads the list so the visit shows its new state before pass
					// sync is started.
					new LocalVisitorPassListTask().execute("start");

					//Check Record Exit Hit
					PassSyncCheck passSyncCheck = new PassSyncCheck(mContext);
					passSyncCheck.startPassSyncService();
					break;
				case 2:
					hidedialog();
					Toast.makeText(mContext,strings[1],Toast.LENGTH_LONG).show();
					break;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Checked so a dialog already closed by hidedialog is not dismissed twice.
			if (dialog.isShowing()){
				dialog.dismiss();
			}
		}

		private void hidedialog() {
			if (dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}

	/**
	 * Reloads all active visits from the local store. onPreExecute shows the progress bar and
	 * swaps in a fresh list and adapter, doInBackground builds models into temp_pass_list, and
	 * onProgressUpdate copies them into passesList and attaches the adapter, code 2 for rows and 3
	 * for none.
	 */
	protected class LocalVisitorPassListTask extends AsyncTask<String, String, String> {
		ArrayList<PassModel> temp_pass_list = new ArrayList<>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			visitorsListview.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			no_records_view.setVisibility(View.GONE);
			passesList = new ArrayList<>();
			// The new adapter is not attached to the list view until onProgressUpdate, so the list
			// stays hidden behind the progress bar meanwhile.
			mAdapter = new OnlineVisitorsAdapter(passesList);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected String doInBackground(String... params) {
			try{
				Cursor cursor;
				cursor = ACVisitorDataSource.getInstanceDataSource(mContext).getActiveVisitors();
				// The loop reads a row before moving, so it needs the cursor already on its first
				// row; a null or empty cursor publishes 3.
				if (cursor != null && cursor.getCount() > 0) {
					while (!cursor.isAfterLast()) {
						//Get Visit Date Time and Out Date Time
						String visit_date_time_string = cursor.getString(cursor.getColumnIndex("visit_date_time"));
						String out_date_time_string = null;

						// Stored times use the 24-hour database pattern and are shown as
						// day/month/year with a 12-hour clock, so a stored 14:05:00 shows as 02:05
						// PM after the date.
						final SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
						Date visit_date_time = simpleDateTimeFormat.parse(visit_date_time_string);
						final SimpleDateFormat friendlyDateTimeFormat = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
						visit_date_time_string = friendlyDateTimeFormat.format(visit_date_time);

						// Exit time stays null unless the row has one, which the adapter uses to
						// tell visits still inside.
						if (!cursor.isNull(cursor.getColumnIndex("out_date_time"))) {
							Date out_date_time = simpleDateTimeFormat.parse(cursor.getString(cursor.getColumnIndex("out_date_time")));
							out_date_time_string = friendlyDateTimeFormat.format(out_date_time);
						}

						//Get Delay Date Time
						String exp_dur_str = "";
						String is_delay = "false";
						// A visit with an expected duration gets overstay text measured from visit
						// time plus that duration to now. The flag compares whole elapsed units: 2
						// hours expected and a visit 210 minutes ago gives diffHours 3, over 2, so
						// it is delayed, with text of 1 hour 30 minutes; at 179 minutes diffHours
						// is 2, so not yet. Units other than minutes, hours or days never mark a
						// delay.
						if(cursor.getString(cursor.getColumnIndex("expected_duration"))!=null){
							int exp_duration = Integer.parseInt(cursor.getString(cursor.getColumnIndex("expected_duration")));
							String exp_dur_unit = cursor.getString(cursor.getColumnIndex("duration_unit"));
							long exp_dur_millis = new ACHelper().getExpDurInMillis(exp_dur_unit,exp_duration);
							exp_dur_str = printDifference((new Date(visit_date_time.getTime() + exp_dur_millis)),new Date());
							long diffMinutes = (new Date().getTime() - visit_date_time.getTime()) / (1000 * 60);
							long diffHours = diffMinutes / 60;
							long diffDays = diffHours / 24;
							if((exp_dur_unit.equalsIgnoreCase("minutes") && diffMinutes>exp_duration )
									|| (exp_dur_unit.equalsIgnoreCase("hours") && diffHours>exp_duration )
									|| (exp_dur_unit.equalsIgnoreCase("days") && diffDays>exp_duration )){
								is_delay="true";
							}
						}

						//Get Staff / Unit Detail
						String to_meet_text = "";
						// Host text comes from unit names when the row has unit ids, else from the
						// staff name when it has a staff id, else from the to_meet column. Staff
						// is looked up with getStaff and, when that finds none, again with
						// getStaffByID; no match leaves the text empty.
						if (!cursor.isNull(cursor.getColumnIndex("ru_id")) && cursor.getString(cursor.getColumnIndex("ru_id")).length() != 0) {
							ACUnitsDataSource acUnitsDataSource = ACUnitsDataSource.getInstanceDataSource(mContext);
							to_meet_text = to_meet_text
									+ acUnitsDataSource
									.getUnitsNamesStr(cursor.getString(cursor.getColumnIndex("ru_id")));
						} else if (!cursor.isNull(cursor.getColumnIndex("staff_id")) && cursor.getString(cursor.getColumnIndex("staff_id")).length() != 0) {
							ACStaffDataSource acStaffDataSource = ACStaffDataSource.getInstanceDataSource(mContext);
							Cursor curStaff = acStaffDataSource.getStaff(cursor.getString(cursor.getColumnIndex("staff_id")));
							if(curStaff.getCount()==0){
								curStaff.close();
								curStaff = acStaffDataSource.getStaffByID(cursor.getString(cursor.getColumnIndex("staff_id")));
							}

							if (curStaff != null && curStaff.getCount() > 0) {
								to_meet_text = to_meet_text + curStaff.getString(curStaff.getColumnIndex("staff_name"));
							}
							if (curStaff != null) {
								curStaff.close();
							}
						} else {
							to_meet_text = to_meet_text + cursor.getString(cursor.getColumnIndex("to_meet"));
						}

						//Create Visitor Model Object
						PassModel model = new PassModel(
								cursor.getString(cursor.getColumnIndex("pass_number")),
								cursor.getString(cursor.getColumnIndex("visitor_name")),
								to_meet_text,
								visit_date_time_string,
								cursor.isNull(cursor.getColumnIndex("visitor_phone")) ? "-" : cursor.getString(cursor.getColumnIndex("visitor_phone")),
								cursor.getString(cursor.getColumnIndex("guid")),
								cursor.isNull(cursor.getColumnIndex("visitor_image")) ? "" : cursor.getString(cursor.getColumnIndex("visitor_image")),
								out_date_time_string,
								cursor.getString(cursor.getColumnIndex("cancelled_date")),
								Boolean.valueOf(is_delay),
								cursor.getString(cursor.getColumnIndex("vehicle_number")) == null ? "" : cursor.getString(cursor.getColumnIndex("vehicle_number")),
								exp_dur_str,
								cursor.getString(cursor.getColumnIndex("pass_status"))
						);
						// An entry gate on the visit means its exit will ask for an exit gate.
						model.setAsk_for_exit_gate(!cursor.isNull(cursor.getColumnIndex("entry_gate")));
						// A missing or empty gate pass id becomes "", so the exit handlers can
						// test its length without a null check.
						model.setGatePassId(!cursor.isNull(cursor.getColumnIndex("gate_pass_id")) && cursor.getString(cursor.getColumnIndex("gate_pass_id")).length()!=0?cursor.getString(cursor.getColumnIndex("gate_pass_id")):"");
						// The visit's own image base URL is used unless it is null or the text
						// "null"; then the community base from login preferences applies.
						model.setVisImageBaseUrl(!cursor.isNull(cursor.getColumnIndex("vis_img_base_url")) && !cursor.getString(cursor.getColumnIndex("vis_img_base_url")).equals("null")?cursor.getString(cursor.getColumnIndex("vis_img_base_url")):curr_comm_img_base_url);
						model.setVisParkLot(cursor.isNull(cursor.getColumnIndex("visitor_parking_lot_name"))?"":cursor.getString(cursor.getColumnIndex("visitor_parking_lot_name")));

						//organization Name
						String org_name="";
						if(!cursor.isNull(cursor.getColumnIndex("organization"))){
							org_name = cursor.getString(cursor.getColumnIndex("organization"));
						}
						model.setVisOrg(org_name);

						//Body Temp Data
						String temp_outof = cursor.isNull(cursor.getColumnIndex("vis_body_temp"))?"NA":(cursor.getString(cursor.getColumnIndex("vis_body_temp"))+mContext.getString(R.string.temp_degree_symbol)+cursor.getString(cursor.getColumnIndex("vis_body_temp_units")));
						String vis_has_mask = cursor.isNull(cursor.getColumnIndex("vis_has_mask"))?"NA":cursor.getString(cursor.getColumnIndex("vis_has_mask"));
						model.setVisTemp(temp_outof);
						model.setHasMask(vis_has_mask);

						//Add Visitor Model Object In Array
						temp_pass_list.add(model);
						cursor.moveToNext();
					}
					// Progress, not onPostExecute, carries the result to the main thread; 2 means
					// rows were read.
					publishProgress("2");
				}else {
					publishProgress("3");
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (ParseException e) {
				Log.d(TAG, e.getMessage(), e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... strings) {
			super.onProgressUpdate(strings);
			int Result = Integer.parseInt(strings[0]);
			switch (Result) {
				// passesList is filled in place so it stays the list the new adapter holds, then
				// that adapter is attached to the list view.
				case 2:
					progress.setVisibility(View.GONE);
					visitorsListview.setVisibility(View.VISIBLE);
					passesList.clear();
					passesList.addAll(temp_pass_list);
					visitorsListview.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					no_records_view.setVisibility(View.GONE);
					break;
				// No rows: the list is emptied and the no-records text shows under the attached
				// empty list.
				case 3:
					progress.setVisibility(View.GONE);
					visitorsListview.setVisibility(View.VISIBLE);
					passesList.clear();
					visitorsListview.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					no_records_view.setVisibility(View.VISIBLE);
					break;
			}
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
}
