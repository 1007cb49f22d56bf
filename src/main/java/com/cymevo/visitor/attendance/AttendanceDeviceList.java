/*
 * Shows attendance devices fetched from the server and stores the one the user taps before moving
 * on. onCreate starts GetAttendanceDevicesTask, which requests the device list on a worker thread.
 * It keeps only entries whose device_type is "Gatekeeper" and fills the shared deviceList. It then
 * reports an outcome code through publishProgress, and the UI thread binds AttendDeviceAdapter,
 * shows a message, or offers a Retry snackbar. A row tap or the skip menu item reads
 * block_level_staff_attendence_enabled from the "Login" preferences to choose between HomeScreen
 * and BlockList. A result for request code 25 from BlockList makes onActivityResult finish this
 * activity.
 */
package com.cymevo.visitor.attendance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceDeviceList extends AppCompatActivity {

    ListView mDeviceListView;
    Activity mContext;
    TextView no_devices_txt_view;
    AppResponseBean response;
    /**
     * Set from the optional is_from_login extra; a row tap opens BlockList only when this is true
     * and block-level attendance is on.
     */
    Boolean is_from_login = false;
    /**
     * Shared between the background task, which clears and refills it, and the UI thread, which
     * hands it to the adapter; it is created once in onCreate, so a Retry reuses the same list.
     */
    ArrayList<AttendanceDevice> deviceList;
    /**
     * Points to the dialog of the most recent task, so onDestroy can dismiss it if the activity
     * closes while loading.
     */
    ProgressDialog mProgressDialog;
//* Private variables
    private static final String TAG = "AttendanceDeviceList";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendance_device_list_layout);

        deviceList = new ArrayList<>();
        mContext = this;
        mDeviceListView = (ListView)findViewById(R.id.attendance_device_list);
        no_devices_txt_view = (TextView)findViewById(R.id.no_devices_txt);
        Toolbar toolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.select_attend_device_label));

        // Stays false when there are no extras or the key is absent.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("is_from_login")){
            is_from_login = getIntent().getExtras().getBoolean("is_from_login", false);
        }

        GetAttendanceDevicesTask getResTask = new GetAttendanceDevicesTask(this.mContext);
        // Runs on the thread pool executor; the Retry path in onProgressUpdate uses plain
        // execute(), which runs on the default serial executor.
        getResTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }//* onCreate()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.attend_device_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

//* AsyncTask that gets available attendance devices from server
    public class GetAttendanceDevicesTask extends AsyncTask<Void, String, Void> {
        boolean onException = false;
        Bundle data;
        Context context;
        ProgressDialog dialog;
        /**
         * Written on the worker thread just before publishProgress("2") and read on the UI thread
         * when the snackbar is built.
         */
        String exceptionMessage;

        public GetAttendanceDevicesTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created and shown on the UI thread before doInBackground starts.
            dialog = new ProgressDialog(context);
            mProgressDialog = dialog;
            dialog.setTitle("");
            dialog.setMessage(context.getString(R.string.retrieving_attd_devices));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                ServerConnection serverConnection = new ServerConnection("m_devices_url");
                // The reply is kept in the activity field response; its status code selects the
                // branch below.
                response = serverConnection.getResponse(context);
                // Only status 200 and 500 publish an outcome; any other status publishes nothing,
                // and the dialog is then closed by onPostExecute.
                if (response.getStatusCode() == 200) {
                    JSONObject responseObj = new JSONObject(response.getAppData());
                    JSONArray m_array = responseObj.getJSONArray("device_list");
                    // Cleared before refilling so a Retry does not keep entries from an earlier
                    // run.
                    deviceList.clear();
                    for(int i=0;i<m_array.length();i++) {
                        JSONObject device_obj = m_array.getJSONObject(i);
                        // Entries of any other device_type are skipped, so an array of three
                        // devices with one Gatekeeper yields a one-item list; a missing key makes
                        // getString throw JSONException, which ends the loop and lands in the
                        // catch below.
                        if(device_obj.getString("device_type").equals("Gatekeeper")) {
                            AttendanceDevice device = new AttendanceDevice();
                            device.setDevice_id(device_obj.getString("device_id"));
                            device.setDevice_name(device_obj.getString("device_name"));
                            device.setDevice_type(device_obj.getString("device_type"));
                            deviceList.add(device);
                        }
                    }
                    // Code "0" means the reply was parsed; the UI thread then uses deviceList's
                    // size to choose between the list and the empty message.
                    publishProgress("0");
                }
                else if(response.getStatusCode() == 500){
                    String msg = response.getStatusMessage();
                    ACHelper acHelper = new ACHelper();
                    // The server message passes through ACHelper.replaceDomainStr and is then sent
                    // as values[1] with code "1".
                    msg = acHelper.replaceDomainStr(msg, context.getApplicationContext());
                    publishProgress("1", msg);
                }
            }
            catch (NoNetworkConnException e) {
                // Each of the four caught failures sets exceptionMessage and publishes code "2",
                // which shows the Retry snackbar.
                Log.d(TAG, e.getMessage(), e);
                exceptionMessage = context.getString(R.string.noNetworkConnection);
                publishProgress("2");
            } catch (NotAuthorizedException e) {
                Log.i(TAG, e.getMessage(), e);
                ACHelper acHelper = new ACHelper();
                exceptionMessage = acHelper.getNotAuthorizedMsg(e, context);
                publishProgress("2");
            } catch (ServerSystemException e) {
                Log.d(TAG, e.getMessage(), e);
                exceptionMessage = context.getString(R.string.systemErrorMessage);
                publishProgress("2");
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage(), e);
                exceptionMessage = context.getString(R.string.systemErrorMessage);
                publishProgress("2");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Dismisses the loading dialog before any outcome is shown; onPostExecute checks
            // isShowing again, so the second dismissal is skipped.
            hidedialog();
            switch (Integer.parseInt(values[0])) {
                case 0:
                    // A 200 reply with no Gatekeeper devices hides the ListView and reveals the
                    // no-devices text with its layout wording.
                    if(deviceList.size() > 0) {
                        AttendDeviceAdapter adapter = new AttendDeviceAdapter(mContext, deviceList);
                        mDeviceListView.setAdapter(adapter);
                    }
                    else{
                        no_devices_txt_view.setVisibility(View.VISIBLE);
                        mDeviceListView.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    no_devices_txt_view.setVisibility(View.VISIBLE);
                    // values[1] is the server message passed as the second publishProgress
                    // argument for code "1".
                    no_devices_txt_view.setText(values[1]);
                    mDeviceListView.setVisibility(View.GONE);
                    break;
                case 2:
                    // LENGTH_INDEFINITE keeps the snackbar up until Retry is tapped; Retry builds
                    // a new task with its own dialog, because an AsyncTask instance can execute
                    // only once.
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.root_layout), exceptionMessage,
                            Snackbar.LENGTH_INDEFINITE).setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GetAttendanceDevicesTask getResTask = new GetAttendanceDevicesTask(mContext);
                            getResTask.execute();
                        }
                    });
                    snackbar.show();
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(dialog.isShowing()) {
                dialog.dismiss();
            }

        }

        /**
         * Runs on every progress update, including success.
         */
        private void hidedialog() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            onException = true;
        }
    }

/**
 * Adapter class extends BaseAdapter
 * Custom adapter binds a list of data into a ListView
 */
    public class AttendDeviceAdapter extends BaseAdapter {

        private Activity activity;
        private List<AttendanceDevice> mdeviceList;
        /**
         * Created on the first getView and reused for all later rows.
         */
        private LayoutInflater inflater;

        public AttendDeviceAdapter(Activity a, List<AttendanceDevice> d) {
            mdeviceList = d;
            activity = a;
        }

        @Override
        public int getCount() {
            return mdeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mdeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (inflater == null)
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row view is reused; its text and click listener are overwritten below for
            // the new position.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.device_list_row, parent, false);

            final AttendanceDevice device_obj = mdeviceList.get(position);

            TextView device_name = (TextView) convertView.findViewById(R.id.device_name);
            LinearLayout layoutRoot = (LinearLayout)convertView.findViewById(R.id.layout_root);

            device_name.setText(device_obj.getDevice_name());

            // The listener is replaced on each bind so it captures the device at the current
            // position.
            layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sharedPreferences = getSharedPreferences("Login", 0);
                    // A missing preference counts as "0", meaning block-level attendance is off; a
                    // stored non-numeric value throws NumberFormatException here.
                    int block_level_attendence_selection = Integer.parseInt(sharedPreferences.getString("block_level_staff_attendence_enabled", "0"));
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // apply() writes the choice asynchronously; it runs before any navigation
                    // starts.
                    editor.putString("attendance_device_id", device_obj.getDevice_id());
                    editor.apply();

                    if (block_level_attendence_selection == 0) {
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeScreen forward and clears
                        // the activities above it in the task.
                        startActivity(new Intent(AttendanceDeviceList.this, HomeScreen.class).
                                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else {
                        if(is_from_login) {
                            Intent in = new Intent(AttendanceDeviceList.this, BlockList.class);
                            // Request code 25 is the one matched in onActivityResult.
                            startActivityForResult(in, 25);
                        }else{
                            startActivity(new Intent(AttendanceDeviceList.this, HomeScreen.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    }

                    // Reached after each of the three navigation branches, so this screen always
                    // closes after a tap.
                    finish();
                }
            });

            return convertView;
        }

    }

    /**
     * Holds one device parsed from the server JSON; as a non-static inner class, each instance
     * keeps a reference to the activity.
     */
    public class AttendanceDevice{
        String device_id;
        String device_name;
        String device_type;

        public AttendanceDevice(){}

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            // Skip saves no device, and unlike a row tap it opens BlockList whenever block-level
            // attendance is on, without checking is_from_login.
            case R.id.skip_item:
                SharedPreferences sharedPreferences = getSharedPreferences("Login", 0);
                int block_level_attendence_selection = Integer.parseInt(sharedPreferences.getString("block_level_staff_attendence_enabled", "0"));

                if (block_level_attendence_selection == 0) {
                    startActivity(new Intent(AttendanceDeviceList.this, HomeScreen.class).
                            setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    Intent in = new Intent(AttendanceDeviceList.this, BlockList.class);
                    startActivityForResult(in, 25);
                }

                finish();
                return true;
            default:
                // Other items return false, leaving them to default handling.
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            // Finishes on any result code from BlockList.
            case 25:
                finish();
                break;
        }
    }
}
