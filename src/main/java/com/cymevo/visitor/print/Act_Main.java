/*
 * Prints a visitor pass on a Bluetooth printer. onCreate reads the pass fields from the "vis_data"
 * bundle. If the application holds a communication object, it activates the printer library and
 * starts EnterTextTask; otherwise it shows a configure prompt. The task turns on Bluetooth, reads
 * per-community print flags, and builds a Printer over BluetoothComm's streams, reconnecting if a
 * probe print fails. It then saves a QR bitmap of guid to a file and sends text lines and the
 * bitmap to the printer. onPostExecute maps the printer's result code to a message for hander,
 * whose dialog finishes the screen, retries it or opens Settings; onDestroy deletes the saved
 * bitmap.
 */
package com.cymevo.visitor.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACVisitorAndroidApplication;
import com.cymevo.visitor.R;
import com.cymevo.visitor.Settings;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.evolute.bluetooth.BluetoothComm;
import com.google.zxing.BarcodeFormat;
import com.cynevio.api.BaudChange;
import com.cynevio.api.Printer;
import com.cynevio.api.Setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

/**
 * @ScreenName :- Act_Main Screen
 */
public class Act_Main extends Activity {

	@SuppressWarnings("unused")
	public static final String TAG = "PrinterMain";
	
	private ACVisitorAndroidApplication mGP = null;
	
	public static ProgressDialog prgDialog;
	
	/**
	 * Rebuilt on every run of EnterTextTask, either over the current streams or over new ones
	 * after a reconnect.
	 */
	public static Printer ptr = null;
	
	final Context context = this;

	public static final byte REQUEST_DISCOVERY = 0x01;
	public static final byte REQUEST_ABOUT = 0x05;
	public static final String EXTRA_DEVICE_TYPE = "android.bluetooth.device.extra.DEVICE_TYPE";
	/**
	 * Result code set when doInBackground catches a NullPointerException; onPostExecute shows the
	 * printer-not-connected message for it.
	 */
	public static final int DEVICE_NOTCONNECTED = -100;

	/**
	 * Fetched once when the class loads; null means the device has no Bluetooth adapter, which
	 * onCreate checks before doing anything else.
	 */
	public static BluetoothAdapter mBT = BluetoothAdapter.getDefaultAdapter();
    public static BluetoothDevice mBDevice = null;
	/**
	 * One shared progress dialog: progressDialog replaces it and onPostExecute dismisses it, so
	 * only the latest one is tracked.
	 */
	private static ProgressDialog dlgPg;
	
	private int iRetVal;
	
	Bundle data;
	
	/**
	 * Created in onCreate only when a connection exists, and passed to every Printer the task
	 * builds.
	 */
	static Setup impressSetUp = null;
	public static boolean blnResetBtnEnable=false;
	Dialog dlgRadioBtn;
	ScrollView mainlay;
	
	static BaudChange bdchange;
	
	/**
	 * Codes posted to hander; the code chooses which buttons showdialog adds.
	 */
	private final int MESSAGE_BOX_SUC=1;
	private final int MESSAGE_BOX_FAIL=2;
	private final int MESSAGE_BOX_CONFIG=3;
	
	/**
	 * Pass fields copied from the bundle; each is null when its key is absent.
	 */
	String comm_name, visit_date,pass_num,vis_name,to_visit,num_of_vis,guid,veh_num;
	
	/**
	 * Path of the QR bitmap written by the task; stays null until the task reaches that step.
	 */
	String ImageLocation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mainlay=(ScrollView) findViewById(R.id.mainlay);
		
		
		//checking for Blutooth adapter
		if (mBT == null) {
			Toast.makeText(Act_Main.this, R.string.bluetooth_not_found_msg, Toast.LENGTH_LONG).show();
			finish();
		} else {
			
			// Callers must supply a "vis_data" bundle; the retry button re-sends this same bundle.
			data = getIntent().getExtras().getBundle("vis_data");
			
			if(data.containsKey("comm_name"))
				comm_name = data.getString("comm_name");
			else
				comm_name = null;
			
			if(data.containsKey("visit_date"))
				visit_date = data.getString("visit_date");
			else
				visit_date = null;
			
			if(data.containsKey("pass_num"))
				pass_num = data.getString("pass_num");
			else
				pass_num = null;
			
			if(data.containsKey("vis_name"))
				vis_name = data.getString("vis_name");
			else
				vis_name = null;
			
			if(data.containsKey("to_visit"))
				to_visit = data.getString("to_visit");
			else
				to_visit = null;
			
			if(data.containsKey("num_of_vis"))
				num_of_vis = data.getString("num_of_vis");
			else
				num_of_vis = null;
			
			if(data.containsKey("guid"))
				guid = data.getString("guid");
			else
				guid = null;
			
			if(data.containsKey("veh_num"))
				veh_num = data.getString("veh_num");
			else
				veh_num = null;			
			
			//checking for the connection to the bluetooth device 
			//(if it's already created or not)
			mGP = (ACVisitorAndroidApplication)getApplicationContext();
	
			// A null communication object skips printing and posts the config message, whose
			// dialog offers to open Settings.
			if (mGP.getComm()!=null) {
				try{
					impressSetUp = new Setup();
					// The activation result is only logged and printing goes ahead either way;
					// library problems come back later as result codes -50 or -51.
					boolean blnActivated = impressSetUp.blActivateLibrary(context, R.raw.licence);
					
					if (blnActivated == true)
						Log.d(getString(R.string.app_name), "Library Activated......");
					else if (blnActivated == false)
						Log.d(getString(R.string.app_name), "Library Not Activated...");

				}catch (Exception ex){
					Log.d(getString(R.string.app_name), "Error in activating printer library");
				}

				//Prints the pass here
				new EnterTextTask().execute(0);
			}else{
				hander.obtainMessage(MESSAGE_BOX_CONFIG, getString(R.string.printer_not_config_msg))
				.sendToTarget();
			}
		}
	}

	/**
	 * Created during construction on the UI thread, so messages posted from onPostExecute run
	 * showdialog on that thread.
	 */
	Handler hander =new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MESSAGE_BOX_SUC:
					String mess=(String)msg.obj;
					showdialog(mess,MESSAGE_BOX_SUC);
					break;
				case MESSAGE_BOX_FAIL:
					String fail_mess=(String)msg.obj;
					showdialog(fail_mess,MESSAGE_BOX_FAIL);
					
					break;
				case MESSAGE_BOX_CONFIG:
					String config_mess=(String)msg.obj;
					showdialog(config_mess,MESSAGE_BOX_CONFIG);
					break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the QR bitmap saved by the task, so each pass leaves no image behind once the
		// screen closes.
		if(ImageLocation!=null){
			File fileFileName = new File(ImageLocation); 
			if (fileFileName.exists()) { 
				fileFileName.delete(); 
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mainlay.setVisibility(View.VISIBLE);
			
		switch (requestCode) {
		case REQUEST_DISCOVERY:
			break;

		// Request code 3 closes this screen when the started activity returns.
		case 3:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 *  Show dialog with  for the Printer 
	 * @param mess	Message through which messages are displayed
	 * @param MessageType     Integer through which message type is determined
	 */
	public void showdialog(String mess,int MessageType) {

		AlertDialog.Builder alert=new AlertDialog.Builder( context );
		alert.setTitle("Printing Status");
		alert.setMessage(mess).setCancelable(false);


		// OK returns RESULT_OK to the caller whether the print succeeded or failed.
		if(MessageType==MESSAGE_BOX_SUC || MessageType==MESSAGE_BOX_FAIL){
			alert.setPositiveButton(R.string.ok_cap_label,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
					
				}
			});
		}


		if(MessageType==MESSAGE_BOX_FAIL){
			alert.setNegativeButton(R.string.retry_label,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					
					// Retry finishes this instance and starts a new one with the same bundle, so
					// the whole flow, including library activation, runs again.
					finish();
					startActivity(new Intent(getBaseContext(),Act_Main.class)
					.putExtra("vis_data", data));
				}
			});

		}
		// Configure opens Settings without finishing; the dialog cannot be cancelled, so this is
		// its only button.
		if(MessageType==MESSAGE_BOX_CONFIG){
			alert.setNegativeButton(R.string.configure_label,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					startActivity(new Intent(getBaseContext(),Settings.class));

				}
			});
		}

		AlertDialog alertDialog=alert.create();
		alertDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean retVal = super.onKeyDown(keyCode, msg);
		return retVal;
	}
	
	/**
	 * Creates progress dialog with message 
	 * @param context      Activity context from where progress dialog is initialized
	 * @param message	   displays at time of progress
	 */
	public static void progressDialog(Context context, String message) {

		// Overwrites the static dlgPg, so a dialog shown earlier can no longer be dismissed
		// through it.
		dlgPg = new ProgressDialog(context);
		dlgPg.setMessage(message);
		dlgPg.setIndeterminate(true);
		dlgPg.setCancelable(false);
		dlgPg.show();
	}
	
	public class EnterTextTask extends AsyncTask<Integer, Integer, Integer> {
		
		/**
		 * Poll interval in milliseconds while waiting for Bluetooth to turn on.
		 */
		private static final int miSLEEP_TIME = 150;
		/**
		 * Maximum wait in seconds.
		 */
		private static final int miWATI_TIME = 15;

		@Override
		protected void onPreExecute(){
			Act_Main.progressDialog(context, 
					context.getString(R.string.pass_printing_msg));
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// 15 × 1000 = 15000 ms; at 150 ms per poll that is at most 100 checks, after which
				// the task carries on even if Bluetooth is still off.
				int iWaitTime = miWATI_TIME * 1000;
				
				if (!mBT.isEnabled()) {
					mBT.enable();
					
					while (iWaitTime > 0) {
						if (!mBT.isEnabled()) {
							iWaitTime  -= miSLEEP_TIME;
							SystemClock.sleep(miSLEEP_TIME);
						} else
							break;
					}
				}
				
				
				//getting enable disable config info from the records
				SharedPreferences pref = getSharedPreferences("Login", 0);
				pref.getString("comm_id", null);
				ACVisitorConfigDataSource db_conf = ACVisitorConfigDataSource.getInstanceDataSource(getApplicationContext());
				// Flags keyed "prnt_*" for the logged-in community; a value of 1 turns on the
				// matching line of the pass.
				TreeMap<String, String> conf = db_conf.getVisitorsConfig(pref.getString("comm_id", null));
				
				OutputStream mosOut = BluetoothComm.mosOut;
				InputStream misIn = BluetoothComm.misIn;
			
				try{
					// Probe print of a newline: null streams or the OFF code (-53) count as a dead
					// link and trigger the reconnect below. Other probe results are not checked.
					if (mosOut != null && misIn != null) {
						ptr = new Printer(impressSetUp, mosOut, misIn);
						ptr.iPrinterAddData((byte) 0x03, "\n");
						
						final byte OFF = (byte) -53;
						if (ptr.iStartPrinting(1) == OFF)
							throw new IOException();
					}else
						throw new IOException();

				}catch(IOException ex){
					Log.e("PrinterMain", "Stream is closed. Recreating connection", ex);
					//try to recreate the connection
					mGP.getComm().createConn();
					//recreate the printer object
					mosOut = BluetoothComm.mosOut;
					misIn = BluetoothComm.misIn;
					ptr = new Printer(impressSetUp, mosOut, misIn);
				}
				
				
				Bitmap bmp_code = null;
				 // Encodes guid as a QR code bitmap that is printed below the community name.
				 QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(guid,null,"TEXT_TYPE",BarcodeFormat.QR_CODE.toString(),384);
				 
				 bmp_code= qrCodeEncoder.encodeAsBitmap();
					
					File AppPic_Directory = new File (getExternalFilesDir(Environment.DIRECTORY_PICTURES) , context.getString(R.string.directory_on_sd_card));

					if (!AppPic_Directory.exists()) {
						if (!AppPic_Directory.mkdirs()) {
							Log.d(getClass().getSimpleName(), "failed to create directory");
						}
					}
					
					// The name has one-second resolution, so two runs within the same second write
					// to the same file.
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
					File File_Picture = new File(AppPic_Directory.getPath()
							+ File.separator + "IMG_" + timeStamp + ".bmp");
					ImageLocation = File_Picture.getPath();
					
					new AndroidBmpUtil().save(bmp_code, ImageLocation);
					
					if (ImageLocation != null) { //if taken a picture and saved it
						// Asks the media scanner to index the new file so that it shows up for
						// other apps.
						context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							ACHelper.getFileUri(context,
									new File(ImageLocation).getAbsolutePath())));
					}
				
						// Names over 24 characters are word-wrapped into several lines of type
						// 0x02. A null comm_name throws a NullPointerException here, and the task
						// then reports the printer as not connected.
						if(comm_name.length()>24)
						{
							ArrayList<String> commNames=createSmartCommName(comm_name);
							
							for (String communityName : commNames) {
							ptr.iPrinterAddData((byte) 0x02,communityName);
							}
							
						}
						else{
						ptr.iPrinterAddData((byte) 0x02, (comm_name));
						}
						
						
						// Prints the header before the bitmap goes out. Its result is overwritten
						// by the final iStartPrinting, so only the last call's status reaches
						// onPostExecute.
						iRetVal = ptr.iStartPrinting(1);
						ptr.iFlushBuf();
						ptr.iBmpPrint(ImageLocation);
						
						
						// A missing config key makes Integer.parseInt throw NumberFormatException.
						// The general catch logs it and reports the pass as failed (-1).
						if (Integer.parseInt(conf.get("prnt_vis_date")) == 1) {
							// The limit here is 23, not 24: "Date: " plus an 18-character date is
							// 24 characters and gets wrapped. Only the last chunk gets the
							// newline, so the wrapped pieces form one block.
							if (("Date: " + visit_date).length()>23){
								for (Iterator<String> iterator = createSmartCommName("Date: " + visit_date).iterator(); iterator.hasNext();) {
									String Vdate = iterator.next();
									
									if (iterator.hasNext())
										ptr.iPrinterAddData((byte) 0x01,Vdate);
									else
										ptr.iPrinterAddData((byte) 0x01,Vdate + "\n");
								}
							}else 
								ptr.iPrinterAddData((byte) 0x01,"Date: " + visit_date + "\n");
						}
						
						// The pass number is printed only when its flag is set and the value is
						// non-empty; the vehicle number below follows the same rule.
						if (Integer.parseInt(conf.get("prnt_pass_num")) == 1 && pass_num != null && pass_num.length() != 0)
							ptr.iPrinterAddData((byte) 0x01,"Pass No: " + pass_num + "\n");

						if (Integer.parseInt(conf.get("prnt_vis_name")) == 1) {
							// Same wrap as the date line: the label plus the name must stay within
							// 23 characters to print on one line.
							if (("Visitor Name: " + vis_name).length()>23){
								for (Iterator<String> iterator = createSmartCommName("Visitor Name: " + vis_name).iterator(); iterator.hasNext();) {
									String Vname = iterator.next();
									
									if (iterator.hasNext())
										ptr.iPrinterAddData((byte) 0x01,Vname);
									else
										ptr.iPrinterAddData((byte) 0x01,Vname + "\n");
								}
							}else 
								ptr.iPrinterAddData((byte) 0x01,"Visitor Name: " + vis_name + "\n");
						}
						
						if (Integer.parseInt(conf.get("prnt_to_visit")) == 1)
							ptr.iPrinterAddData((byte) 0x01, "To Visit: " + to_visit + "\n");

						if (Integer.parseInt(conf.get("prnt_num_of_vis")) == 1) 
							ptr.iPrinterAddData((byte) 0x01, "Number of Visitors:" + num_of_vis + "\n");

						if (Integer.parseInt(conf.get("prnt_veh_num")) == 1 && veh_num != null && veh_num.length() != 0)
							ptr.iPrinterAddData((byte) 0x01,"Vehicle No:" + veh_num + "\n");

						ptr.iPrinterAddData((byte)0x01, "\n\n");
						// A line of '=' separates the details from the signature area and footer.
						ptr.iPrinterAddLine((byte) 0x04, '=');
			
						
							ptr.iPrinterAddData((byte) 0x01, "Signature" + "\n");
						
						ptr.iPrinterAddData((byte) 0x04, "     Gatekeeper by CymeVo");
						ptr.iPrinterAddData((byte) 0x01, "\n\n\n");
						// The status of this final print is the task's result.
						iRetVal = ptr.iStartPrinting(1);

			} catch (NullPointerException e) {
				iRetVal = DEVICE_NOTCONNECTED;
				return iRetVal;
			} catch (Exception e) {
				// Every other exception, including a missing config flag, becomes -1, which shows
				// the generic print-failed message.
				Log.e("PrinterMain", e.getMessage(), e);
				iRetVal = -1;
			}
			
			return iRetVal;
		}
		
		
		@Override
		protected void onPostExecute(Integer result) {
			// Reads the field iRetVal, which holds the same value as result. A code not listed
			// below posts no message, so no dialog appears.
			dlgPg.dismiss();
			
			if(iRetVal==DEVICE_NOTCONNECTED){
				hander.obtainMessage(MESSAGE_BOX_FAIL, context.getString(R.string.printer_not_conn_msg))
				.sendToTarget();
				
			}else if(iRetVal==0){
				hander.obtainMessage(MESSAGE_BOX_SUC, context.getString(R.string.print_success_msg))
				.sendToTarget();
				
			}else if(iRetVal==-3){
				hander.obtainMessage(MESSAGE_BOX_FAIL, context.getString(R.string.printer_plater_is_open_msg))
				.sendToTarget();
				
				
			}else if(iRetVal==-2){
				hander.obtainMessage(MESSAGE_BOX_FAIL, context.getString(R.string.printer_paper_is_out_msg))
				.sendToTarget();
				
				
			}else if(iRetVal==-7){
				hander.obtainMessage(MESSAGE_BOX_FAIL, context.getString(R.string.printer_improper_voltage_msg))
				.sendToTarget();
				
			}else if(iRetVal==-1){
				hander.obtainMessage(MESSAGE_BOX_FAIL, context.getString(R.string.printer_failed_msg))
				.sendToTarget();
				
			}else if(iRetVal==-10){
				hander.obtainMessage(MESSAGE_BOX_FAIL, context.getString(R.string.printer_param_error_msg))
				.sendToTarget();
				
			}else if(iRetVal==-11){
				hander.obtainMessage(MESSAGE_BOX_FAIL, context.getString(R.string.no_response_frm_printer))
				.sendToTarget();
				
			}else if(iRetVal==-51){
				hander.obtainMessage(MESSAGE_BOX_FAIL, context.getString(R.string.library_demo_version_msg))
				.sendToTarget();
				
			}else if(iRetVal==-53){
				hander.obtainMessage(MESSAGE_BOX_FAIL, context.getString(R.string.check_print_device_msg))
				.sendToTarget();
				
			}else if(iRetVal==-50){
				hander.obtainMessage(MESSAGE_BOX_FAIL, context.getString(R.string.library_not_valid_msg))
				.sendToTarget();
			}

			super.onPostExecute(result);
		}
	
	}

	/**
	 * Greedy word wrap used for long header and detail lines. A word joins the current line while
	 * the line length plus the word length is below 24; the joining space is not counted, so a
	 * line can reach 24 characters. Example: "Green Valley Residency Phase" becomes "Green Valley
	 * Residency" (22, because 21 + 9 < 24) and "Phase" (22 + 5 = 27). A word longer than 24
	 * characters stays whole on its own line.
	 */
	private ArrayList<String> createSmartCommName(String comNames) {
		// Splits on single spaces, so doubled spaces produce empty words, and an empty input gives
		// one empty line.
		String[] words = comNames.split(" ");
			
		ArrayList<String> result = new ArrayList<String>();
			
		String names = null;
			
		for (int i = 0; i < words.length; i++) {		
			
			if (names == null)
					names = words[i];
			else {
					if ((names.length() + (words[i]).length()) < 24 )
						names = names.concat(" " + words[i]);
					else {
						result.add(names);
						names = words[i];
					}
			}		
			// Flushes the line being built after the last word, so the final partial line is never
			// lost.
			if (i + 1 == words.length)
				result.add(names);
		}
					
		return result;
	}
}
