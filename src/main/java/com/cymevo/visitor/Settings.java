/*
 * Lets the user pick and connect a Bluetooth printer. The configure button runs
 * startBluetoothDeviceTask, which turns the adapter on if needed and then opens the discovery
 * activity. The chosen device comes back in onActivityResult: an unbonded device goes through
 * PairTask, which registers _mPairingRequest and polls the shared mbBonded flag, while a bonded
 * one goes straight to connSocketTask. connSocketTask asks the application object to open the
 * connection and, on success, saves the MAC address in the "Login" preferences. The status label
 * is set from mGP.mBTcomm at creation and switches to connected after a successful connection.
 */
package com.cymevo.visitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.print.Act_BTDiscovery;
import com.cymevo.visitor.print.Act_Main;
import com.evolute.bluetooth.BluetoothPair;

import java.util.Hashtable;

public class Settings extends AppCompatActivity{

    private static final String TAG = "Settings";
    public static final byte REQUEST_DISCOVERY = 1;
    /**
     * Static, so every instance of this screen uses the same adapter and device. getDefaultAdapter
     * returns null on hardware without Bluetooth.
     */
    public static BluetoothAdapter mBT = BluetoothAdapter.getDefaultAdapter();
    public static BluetoothDevice mBDevice = null;
    /**
     * Volatile because the receiver writes it on the main thread while PairTask's background loop
     * reads it.
     */
    private volatile boolean mbBonded = false;
    private ACVisitorAndroidApplication mGP = null;
    TextView printer_status;
    Button btn_attendance_device;
    Button btn_configure_printer;

    /**
     * Holds the fields returned by the discovery activity, keyed NAME, MAC, COD, RSSI, DEVICE_TYPE
     * and BOND. PairTask later overwrites BOND and reads MAC from it.
     */
    private Hashtable<String, String> mhtDeviceInfo = new Hashtable<String,String>();
    AlertDialog.Builder builder;
    AlertDialog descDialog;
    AppResponseBean response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_label);
        this.printer_status=(TextView)findViewById(R.id.printer_status_value);


        // The application object holds the printer connection (mBTcomm) and opens it through
        // createConn.
        mGP=(ACVisitorAndroidApplication)this.getApplicationContext();

        btn_configure_printer=(Button)findViewById(R.id.btn_config_printer);
        btn_configure_printer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty string argument is ignored; the task only needs the adapter.
                new startBluetoothDeviceTask().execute("");
            }
        });

        // A non-null mBTcomm on the application object is taken to mean a printer is already
        // connected.
        if(null!=mGP.mBTcomm){
            printer_status.setText(R.string.connected_label);
        }else{
            printer_status.setText(R.string.not_connected_label);
        }
    }

    /**
     * Start a BT discovery page for selecting a device.
     */
    private void openDiscovery() {
        Intent intent = new Intent(Settings.this, Act_BTDiscovery.class);
        startActivityForResult(intent, REQUEST_DISCOVERY);
    }

    /**
     * Start system BT.
     *
     */
    private class startBluetoothDeviceTask extends AsyncTask<String, String, Integer>{
        private ProgressDialog mpd = null;
        private static final int RET_BULETOOTH_IS_START = 1;
        private static final int RET_BLUETOOTH_START_FAIL = 4;
        /**
         * Timeout in seconds. doInBackground multiplies it by 1000 and polls every miSLEEP_TIME
         * milliseconds, so there are at most 15000 / 150 = 100 checks.
         */
        private static final int miWATI_TIME = 15;
        private static final int miSLEEP_TIME = 150;

        @Override
        public void onPreExecute(){
            mpd = new ProgressDialog(Settings.this);
            mpd.setMessage(getString(R.string.actDiscovery_msg_starting_device));
            mpd.setCancelable(false);
            mpd.setCanceledOnTouchOutside(false);
            mpd.show();
        };

        @Override
        protected Integer doInBackground(String... string){
            int iWait;
            int iRet = RET_BULETOOTH_IS_START;

            // start BT
            if(!mBT.isEnabled()){
                mBT.enable();
                // iWait counts down the remaining milliseconds. If the adapter reports enabled on
                // any check, the loop breaks with iWait still positive; for example, after 3
                // sleeps it holds 15000 - 450 = 14550. If the adapter is never enabled, iWait
                // reaches 0 and the start is reported as failed.
                for(iWait = miWATI_TIME*1000; iWait > 0; iWait -= miSLEEP_TIME){
                    if(mBT.isEnabled()){
                        break;
                    }
                    SystemClock.sleep(miSLEEP_TIME);
                }
                if(iWait <= 0){
                    iRet = RET_BLUETOOTH_START_FAIL;
                }
            }

            return iRet;
        }

        @Override
        public void onPostExecute(Integer iRet){
            // Runs on the UI thread, so the dialog can be dismissed before choosing between the
            // error dialog and discovery.
            if(mpd.isShowing()){
                mpd.dismiss();
            }

            if(RET_BLUETOOTH_START_FAIL==iRet){
                // start BT failed
                AlertDialog.Builder dlg = new AlertDialog.Builder(Settings.this);
                dlg.setTitle(getString(R.string.dialog_title_sys_err));
                dlg.setMessage(getString(R.string.actDiscovery_msg_start_bluetooth_fail));
                // Confirming the error turns the adapter off again and closes this screen.
                dlg.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mBT.disable();
                        finish();
                    }
                });
                dlg.create().show();
            }
            else if(RET_BULETOOTH_IS_START==iRet){
                // start BT success, open discovery activity
                openDiscovery();
            }
        }
    };

    /**
     * receive the activity result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The discovery activity was started with REQUEST_DISCOVERY; a cancelled discovery closes
        // this screen.
        if (requestCode == REQUEST_DISCOVERY) {
            if (RESULT_OK == resultCode) {

                // Hashtable.put throws NullPointerException on a null value, so the discovery
                // result must carry every one of these extras.
                mhtDeviceInfo.put("NAME", data.getStringExtra("NAME"));
                mhtDeviceInfo.put("MAC", data.getStringExtra("MAC"));
                mhtDeviceInfo.put("COD", data.getStringExtra("COD"));
                mhtDeviceInfo.put("RSSI", data.getStringExtra("RSSI"));
                mhtDeviceInfo.put("DEVICE_TYPE", data.getStringExtra("DEVICE_TYPE"));
                mhtDeviceInfo.put("BOND", data.getStringExtra("BOND"));

                // The bond state arrives as display text, so it is compared with the same string
                // resource used for "not bonded".
                if (mhtDeviceInfo.get("BOND").equals(getString(R.string.actDiscovery_bond_nothing))) {
                    new PairTask().execute(mhtDeviceInfo.get("MAC"));
                } else {
                    // This sets the device on Act_Main's static fields rather than on this class's
                    // mBDevice.
                    Act_Main.mBDevice = Act_Main.mBT.getRemoteDevice(mhtDeviceInfo.get("MAC"));
                    new connSocketTask().execute(mhtDeviceInfo.get("MAC"));
                }
            } else if (RESULT_CANCELED == resultCode) {
                finish();
            }
        } else if(requestCode == 3) {
            finish();
        }
    }

    /**
     * Create connection with the Bonded device.
     */
    private class connSocketTask extends AsyncTask<String, String, Integer> {
        private ProgressDialog mpd = null;
        private final static int CONN_SUCCESS = 2;
        private final static int CONN_FAIL = 1;

        @Override
        public void onPreExecute() {
            this.mpd = new ProgressDialog(Settings.this);
            this.mpd.setMessage(getString(R.string.actMain_msg_device_connecting));
            this.mpd.setCancelable(false);
            this.mpd.setCanceledOnTouchOutside(false);
            this.mpd.show();
        }

        @Override
        protected Integer doInBackground(String... param) {
            int iRet = CONN_FAIL;

            // On success the MAC is stored under "printer_device_mac_id" in the "Login"
            // preferences; commit writes synchronously, which is acceptable on this background
            // thread.
            if( mGP.createConn(param[0])){
                SharedPreferences settings = getSharedPreferences("Login", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("printer_device_mac_id", param[0]);
                editor.commit();
                iRet = CONN_SUCCESS;
            }

            return iRet;
        }

        @Override
        public void onPostExecute(Integer iRet) {

            mpd.dismiss();

            if(CONN_SUCCESS==iRet) {
                printer_status.setText(R.string.connected_label);
                Toast.makeText(Settings.this, getString(R.string.actMain_msg_device_connect_succes), Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(Settings.this, getString(R.string.actMain_msg_device_connect_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tracks bonding progress for PairTask. Only ACTION_BOND_STATE_CHANGED is acted on: mbBonded
     * becomes true for BOND_BONDED, and any other state, such as bonding or none, sets it back to
     * false.
     */
    private BroadcastReceiver _mPairingRequest = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    mbBonded = true;
                } else {
                    mbBonded = false;
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen. Other menu items are not handled and return
        // false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
    /**
     * Create a Bond with a device.
     */
    private class PairTask extends AsyncTask<String, String, Integer> {
        private static final int RET_BOND_OK = 0;
        private static final int RET_BOND_FAIL = 1;
        /**
         * Bond wait in milliseconds. It is polled every 150 ms, giving at most 100 checks.
         */
        private static final int iTIMEOUT = 15000;

        @Override
        public void onPreExecute() {
            Toast.makeText(Settings.this, getString(R.string.actMain_msg_bluetooth_Bonding), Toast.LENGTH_SHORT).show();
            // The receiver must be registered before createBond runs so that bond state broadcasts
            // reach it. onPostExecute unregisters it.
            registerReceiver(_mPairingRequest, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
            registerReceiver(_mPairingRequest, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }

        /**
         *
         * @param param: strMAC
         */
        @Override
        protected Integer doInBackground(String... param) {
            int iBondTime = 0;
            int iRet = RET_BOND_FAIL;

            int iPairInterval = 150;
            try {
                mBDevice = mBT.getRemoteDevice(param[0]);
                // The request is only started here. Completion is learned from the receiver
                // setting mbBonded.
                BluetoothPair.createBond(mBDevice);
                // Cleared after the request, so a true value left from an earlier pairing cannot
                // end the wait at once.
                mbBonded = false;

                iBondTime = iTIMEOUT;
                while (true) {
                    // The loop ends as soon as the receiver reports a bond, or when the remaining
                    // time drops to zero or below.
                    if (mbBonded || iBondTime <= 0) {
                        break;
                    } else {
                        SystemClock.sleep(iPairInterval);
                        iBondTime -= iPairInterval;
                    }
                }

                // A positive remainder means the bond arrived in time. For example, a bond after 3
                // polls leaves 15000 - 450 = 14550. A timeout leaves 0.
                if (iBondTime > 0) {
                    Log.e(getString(R.string.app_name), "create Bond failed! RET_BOND_OK ");
                    iRet = RET_BOND_OK;
                } else {
                    Log.e(getString(R.string.app_name), "create Bond failed! RET_BOND_FAIL ");
                    iRet = RET_BOND_FAIL;
                }
            } catch (Exception e) {
                Log.d(getString(R.string.app_name), "create Bond failed!");
                e.printStackTrace();
                iRet = RET_BOND_FAIL;
                return iRet;
            }

            return iRet;
        }

        @Override
        public void onPostExecute(Integer iRet) {

            // Runs for both outcomes, matching the registration in onPreExecute.
            Settings.this.unregisterReceiver(_mPairingRequest);

            if(RET_BOND_OK==iRet){
                Toast.makeText(Settings.this, getString(R.string.actMain_msg_bluetooth_Bond_Success), Toast.LENGTH_SHORT).show();
                // The stored bond state is updated before connecting, so the MAC in mhtDeviceInfo
                // is reused for the connection.
                mhtDeviceInfo.put("BOND", getString(R.string.actDiscovery_bond_bonded));
                new connSocketTask().execute(mhtDeviceInfo.get("MAC"));
            }
            else{
                Toast.makeText(Settings.this, getString(R.string.actMain_msg_bluetooth_Bond_fail), Toast.LENGTH_LONG).show();
                // On failure any partial bond is removed. A connection attempt is still started,
                // using mBDevice's address.
                try {
                    BluetoothPair.removeBond(mBDevice);
                } catch (Exception e) {
                    Log.d(getString(R.string.app_name), "removeBond failed!");
                    e.printStackTrace();
                }
                new connSocketTask().execute(mBDevice.getAddress());
            }
        }
    } ;
}
