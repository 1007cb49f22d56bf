package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * Android SDK API for Mag Card read operations. <br/>
 * Will read data from a credit card with a magnetic strip. <br/>
 * </p>
 * 
 */
public class MagCard {
	/**
	 * Not read or written by any method in this class; the per-call result lives in returnCode.
	 */
	private int status = MAG_SUCCESS;
	
	/**
	 * To check whether the Magnetic card reader function is accessible. The device profile has to
	 * have the mag card reader option enabled.
	 * If this function is executed before MagCard.vReadMagCardData(), make sure
	 * this function and vReadMagCardData() are <i>Synchronized</i>.
	 * <br/> Possible Responses:
	 * <ul>
	 *   <li>{@link MagCard#MAG_SUCCESS}</li>
	 *   <li>{@link MagCard#MAG_ILLEGAL_LIBRARY}</li>
	 *   <li>{@link MagCard#MAG_FAIL}</li>
	 *   <li>{@link MagCard#MAG_INACTIVE_PERIPHERAL}</li>
	 *   <li>{@link MagCard#MAG_INVALID_DEVICE_ID}</li>
	 * </ul>
	 */
	public int iGetReturnCode(){	
		int ret = MAG_FAIL;

		//update streams if necessary
		if (setup.isStreamsUpdated() && setup.isMagCardUpdatePending()){
			// Streams are reloaded from setup only when both flags are set. reinitStreams clears
			// the MagCard pending flag, so the reload happens once per pending update.
			reinitStreams();
		}

		//check device type and payment method
		ret = checkDevice();
		if (ret != MAG_SUCCESS)
		{
			// Stores and returns the failure in one step, so the stored code always matches the
			// value returned.
			return returnCode = ret;
		}		
		
		//check the mag card mode (1) and switch to it if necessary
		//if not possible, return with error
		if (setup.getCurrentMode() != 1){
			// Mode 1 is required. Only a switchMode result of 10 counts as success; any other
			// result gives MAG_INACTIVE_PERIPHERAL.
			if (setup.switchMode(1, outputStream, inputStream) == 10){
				//do nothing
			} else {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return returnCode;
			}
		} 

		// On success this returns the code left by the last operation, not a fresh MAG_SUCCESS, so
		// an earlier read error stays visible here.
		return returnCode;
	}
	
	/**
	 * <p>
	 * This will return the card data immediately after performing
	 * out-standing validations. 
	 * Card data is only given for the track 1 of the magnetic card.
	 * If an error occurs while reading the track 1 data it will return null.
	 * Make sure this function and the iGetReturnCode() are Synchronized.<br/>
	 * The LRC value will NOT be returned in the result.
	 * </p>
	 * 
	 * <p>
	 * Possible Response Codes:<br/>
	 * <ul>
	 *   <li>{@link MagCard#MAG_SUCCESS}</li>
	 *   <li>{@link MagCard#MAG_ILLEGAL_LIBRARY}</li>
	 *   <li>{@link MagCard#MAG_DEMO_VERSION}</li>
	 *   <li>{@link MagCard#MAG_FAIL}</li>
	 *   <li>{@link MagCard#MAG_INACTIVE_PERIPHERAL}</li>
	 *   <li>{@link MagCard#MAG_INVALID_DEVICE_ID}</li>
	 * </ul>
	 * </p>
	 * If this function is called, the <i>status</i> variable will contain a response code that can be used
	 * to identify the failure cause. If no error was detected this variable will
	 * contain a positive or zero value.
	 * @return should a <i>track1Data</i> value be returned, means the card data was valid.<br/>
	 * If null was send back the card data was invalid/has error (response code will indicate the problem). <br/>
	 * 	<b>i.e.</b> if track1 has an error, this variable contains Null value, while 
	 * the status will contain the error message.
	 */
	public String sGetTrack1Data(){
		if (setup.isStreamsUpdated() && setup.isMagCardUpdatePending()){
			reinitStreams();
		}

		// Unlike iGetReturnCode, the license is checked, and before any device traffic, so an
		// unlicensed setup gets MAG_DEMO_VERSION without checkDevice or a mode switch running.
		if (!setup.isLicensed()){
			returnCode = MAG_DEMO_VERSION;
			return null;
		}

		int ret = checkDevice();
		if (ret != MAG_SUCCESS)
		{
			returnCode = ret;
			return null;
		}

		// reinitStreams can replace the streams with whatever setup holds, so they are checked
		// again after the reload.
		if (inputStream == null || outputStream == null){
			returnCode = MAG_FAIL;
			return null;
		}

		if (setup.getCurrentMode() == 1){	
			//do nothing
		} else if (setup.switchMode(1, outputStream, inputStream) == 10){
			//do nothing
		} else {
			returnCode = MAG_INACTIVE_PERIPHERAL;
			return null;
		}

		// Returns the value stored by the last vReadMagCardData. It is "" if no track 1 was
		// decoded, never null on this path, and returnCode is left as that read set it.
		return track1Data;
	}

	/**
	 * <p>
	 * This will return the card data immediately after performing
	 * out-standing validations. <br/>
	 * Card data is only given for the track 2 of the magnetic card.<br/>
	 * If an error occurs while reading the track 2 data it will return null.<br/>
	 * Make sure this function and the {@link #iGetReturnCode()} are Synchronized.<br/>
	 * The LRC value will NOT be returned in the result.<br/>
	 * </p>
	 * 
	 * <p>
	 * Possible Response Codes:<br/>
	 * <ul>
	 *   <li>{@link MagCard#MAG_SUCCESS}</li>
	 *   <li>{@link MagCard#MAG_ILLEGAL_LIBRARY}</li>
	 *   <li>{@link MagCard#MAG_DEMO_VERSION}</li>
	 *   <li>{@link MagCard#MAG_FAIL}</li>
	 *   <li>{@link MagCard#MAG_INACTIVE_PERIPHERAL}</li>
	 *   <li>{@link MagCard#MAG_INVALID_DEVICE_ID}</li>
	 * </ul>
	 * </p>
	 * If this function is called, the <i>status</i> variable will contain a response code that can be used
	 * 	to identify the failure cause. <br/>If no error was detected this variable will
	 * contain a positive or zero value.
	 * @return should a <i>track2Data</i> value be returned, means the card data was valid.<br/>
	 * 	If null was send back the card data was invalid/has error (response code will indicate the problem). <br/>
	 * 	<b>i.e.</b> if track2 has an error, this variable contains Null value, while 
	 * 	the status will contain the error message.
	 */
	public String sGetTrack2Data(){
		if (setup.isStreamsUpdated() && setup.isMagCardUpdatePending()){
			reinitStreams();
		}

		if (!setup.isLicensed()){
			returnCode = MAG_DEMO_VERSION;
			return null;
		}

		int ret = checkDevice();
		if (ret != MAG_SUCCESS)
		{
			returnCode = ret;
			return null;
		}

		if (inputStream == null || outputStream == null){
			returnCode = MAG_FAIL;
			return null;
		}

		if (setup.getCurrentMode() == 1){	
			//do nothing
		} else if (setup.switchMode(1, outputStream, inputStream) == 10){
			//do nothing
		} else {
			returnCode = MAG_INACTIVE_PERIPHERAL;
			return null;
		}

		// Same rule as track 1: "" when no track 2 was decoded, and returnCode is not changed on
		// success.
		return track2Data;
	}

	/**
	 * <p>
	 * The card details will  be stored internally.<br/>
	 * The card data details can be retrieved using the sGetTrack1Data() and sGetTrack2Data() functions. <br/>
	 * Make sure vReadMagCardData() and the iGetReturnCode(), sGetTrack1Data(), sGetTrack2Data() are Synchronized.
	 * </p>
	 *  
	 * <p>
	 * Possible Response Codes:<br/>
	 * <ul>
	 *   <li>{@link MagCard#MAG_SUCCESS}</li>
	 *   <li>{@link MagCard#MAG_PARAM_ERROR}</li>
	 *   <li>{@link MagCard#MAG_TIME_OUT}</li>
	 *   <li>{@link MagCard#MAG_TRACK1_READERROR}</li>
	 *   <li>{@link MagCard#MAG_TRACK2_READERROR}</li>
	 *   <li>{@link MagCard#MAG_LRC_ERROR}</li>
	 *   <li>{@link MagCard#MAG_NO_DATA}</li>
	 *   <li>{@link MagCard#MAG_INACTIVE_PERIPHERAL}</li>
	 *   <li>{@link MagCard#MAG_INVALID_DEVICE_ID}</li>
	 *   <li>{@link MagCard#MAG_FAIL}</li>
	 * </ul>
	 * </p>
	 * If this function is called, the <i>status</i> variable will contain a response code that can be used
	 * 	to identify the failure cause. <br/>If no error was detected this variable will
	 * 	contain a positive or zero value.
	 * 
	 * @param millisecond: time duration within the function should return, if the input stream is not feed with a value.
	 */
	public void vReadMagCardData(long millisecond){
		if (setup.isStreamsUpdated() && setup.isMagCardUpdatePending()){
			reinitStreams();
		}

		// With either stream null, no device check runs and the result is MAG_FAIL.
		if (inputStream != null && outputStream != null){
			//check device and payment method	
			int ret = checkDevice();
			if (ret != MAG_SUCCESS)
			{		
				returnCode = ret;
				return;
			}

			//check timeout parameter
			if (millisecond < 1)
			{
				// Zero or negative timeouts are rejected before any mode switch, so nothing is
				// sent to the device.
				returnCode = MAG_PARAM_ERROR;
				return;
			}

			//	reinit peripheral
			if (setup.getCurrentMode() == 1){
				//do nothing
			} else if (setup.switchMode(1, outputStream, inputStream) == 10){
				//do nothing
			} else {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return;
			}

			// Blocks for roughly the timeout plus fixed pauses (junk flush, 50 ms, 1 s after
			// reading). Results are left in track1Data, track2Data and returnCode.
			readWithTimeout(inputStream, millisecond);

		} else {
			returnCode = MAG_FAIL;
		}
	}

	/**
	 * Response Code: The function was executed successfully. Card was swiped and there were no errors as well.
	 */
	public static final int MAG_SUCCESS              = 0;
	/**
	 * Response Code: The parameter was invalid. The value is lower than 1.
	 */
	public static final int MAG_PARAM_ERROR          = -3;
	/**
	 * Response Code: Not able to read data from the device. No card was swiped.
	 */	
	public static final int MAG_NO_DATA              = -5;
	/**
	 * Response Code: No data received within the specified/default time out period.
	 */
	public static final int MAG_TIME_OUT             = -6;
	/**
	 * Response Code: Error occurred when reading data over the intputStream
	 */
	public static final int MAG_FAIL                 = -1;
	/**
	 * Response Code: The LRC check of the received track data failed.
	 */
	public static final int MAG_LRC_ERROR            = -4;	
	/**
	 * Response Code: Track 1 data could not be read.
	 */
	public static final int MAG_TRACK1_READERROR     = -7;
	/**
	 * Response Code: Track 2 data could not be read.
	 */
	public static final int MAG_TRACK2_READERROR     = -8;	
	/**
	 * Response Code: The function is not enabled for this device.
	 */
	public static final int MAG_DEMO_VERSION         = -51;
	/**
	 * Response Code: Cannot identify the device.
	 */
	public static final int MAG_ILLEGAL_LIBRARY      = -50;
	/**
	 * Response Code: Magnetic Stripe reader disabled or not assigned.
	 */
	public static final int MAG_INACTIVE_PERIPHERAL  = -52;
	/**
	 * Response Code: The Device ID is not valid for this device.
	 */
	public static final int MAG_INVALID_DEVICE_ID    = -53;
	
	
	/**
	 * Copied from Setup.help once, at class initialisation; later changes to Setup.help are not
	 * seen here.
	 */
	static volatile boolean  help            = Setup.help;
	static String TAG = "Sample SDK MagCard";
	
	//The following memebers are used to access the card reader device 
	InputStream inputStream;
	private OutputStream outputStream;
	Setup setup; 
	
	
	/**
	 * One shared result slot. Every public method overwrites it, so read it before the next call.
	 */
	int returnCode = 0;
	
	private String track1Data       = "";
	private String track2Data       = "";
	private String statusMessage    = "";

	/**
	 * Default of 3,600,000 ms, which is one hour. readWithTimeout replaces it with the caller's
	 * value before each read.
	 */
	private long timeoutMillis = 3600000;
	
	//The following members are used to time out a magcard session
	private java.util.Timer timeoutTimer;
	/**
	 * timeoutTimer above is per instance, so each MagCard keeps its own timer reference.
	 */
	private TimerTask timeoutTask;
	MagTimeoutThread timeoutThread;

	/**
	 * Volatile so that writes from other threads are seen by the polling loops without locking.
	 */
	volatile boolean      receiveTimedOut = false;
	volatile boolean      dataAvailable   = false;
	
	//The following members are used to flush out the junk data for the new model
	private Timer junkTimer;
	private TimerTask junkTask;
	MagJunkThread junkThread;
	
	/**
	 * Delay before the one-shot junk task fires.
	 */
	private long junkDelayMillis = 200;

	volatile boolean junkFlushed = false;
	
	//Private methods here ......
	
	 private int receiveMagneticStripData(StringBuffer resultBuff, InputStream inputStream) 
    {
		 // Both flags are cleared on every call, because readCard calls this once per track.
		 receiveTimedOut = false;
		 dataAvailable = false;

		 if (help) Log.e(TAG, "receiveMagneticStripData");

        // Do some checks here
        if (inputStream == null) {
            // Thrown outside the try block, so readCard's catch handles it and maps it to MAG_FAIL
            // unless a timeout is already recorded.
            throw new RuntimeException("Device is not connected...");
        }
        // A timer limits the wait so that the receive call does not block forever
        
        int closingCode = -1;
        byte buffer = 0;

        try {

            // Pending output is flushed and a 50 ms pause taken before the timer starts, so the
            // timeout window begins after that.
            outputStream.flush();
            Thread.sleep(50);
            startTimeoutTimer();		// Start the timer...
            
            do {
                if (help) Log.e(TAG, "I am wating for input - Rcv : "+receiveTimedOut+", Avi : "+dataAvailable);

               // Checked before each 200 ms sleep, so a timeout is noticed within about 200 ms of
               // the flag being set.
               if (receiveTimedOut){
            	   returnCode = MAG_TIME_OUT;
            	   if (help) Log.e(TAG, "Time out Happened..1..");
            	   cancelTimeoutTimer();
            	   return MAG_FAIL;	// We have timed out ....
               }
             
               SystemClock.sleep(200);	// Sleep for 200mS
            } while(!dataAvailable);	// Wait until data is available.
            
            if (help) Log.e(TAG, "Timer canceling");
            
            // Cancelling also sets dataAvailable to true.
            cancelTimeoutTimer();
            
            // Catches a timeout flagged after the last poll but before cancellation. The second
            // cancel here finds timeoutTimer null; see cancelTimeoutTimer.
            if (receiveTimedOut){
            	returnCode = MAG_TIME_OUT;
            	if (help) Log.e(TAG, "Time out Happened..2..");
                cancelTimeoutTimer();
            	return MAG_FAIL;
            }
                
            if (help) Log.e(TAG, "Timer cancelled");

            // Skip everything up to the start marker
            do {
            	 if (help) Log.e(TAG, ">>>>BLOCK..........?");
                // read() yields 0..255, and the cast to byte turns 0x8A into -118, so the marker
                // is compared in signed form.
                int marker = inputStream.read();
                if (marker == -1) {
                    return closingCode;
                }
                buffer = (byte) marker;
                if (help) Log.e(TAG, ">>>>Really.....?");
            } while (buffer != -118);
            
            
            receiveTimedOut = true;
            // The first byte after the marker is the track tag. It is kept in resultBuff because
            // both parseTrackData and computeLrc use it.
            int data = inputStream.read();
            
            resultBuff.append((char) data);
            // Only tags 0xD0, 0xD1 and 0xD3 carry a body. Any other tag, such as 0xD2, leaves only
            // the tag in the buffer and closingCode at -1.
            if (data == 0xD0 || data == 0xD1
                    || data == 0xD3) {
                do {
                	data = inputStream.read();
                	if (data == -1) {
                		break;
                	}
                    // Byte 4 ends the body and is not appended. The byte after it is returned as
                    // the check value for parseTrackData.
                    if (data == 4) {
                        closingCode = inputStream.read();
                        break;
                    }
                    resultBuff.append((char) data);
                }while(true);
            }
            if (help) Log.d("Response:", "resp" + resultBuff);
        } catch (Exception ex) {
        	// Every exception is swallowed here, so callers see only closingCode, which is -1
        	// unless the terminator was already read.
        	if (help) Log.d("Exc in receive:", "exc" + ex);
        }
        return closingCode;
    }
    
    
    /**
     * Skips the leading tag char. Each remaining char is rotated right within 8 bits by (key char
     * & 7) places, cycling through the 10 key chars, and then all 8 bits are inverted. Example:
     * 'I' is 0x49 and 0x49 & 7 = 1, so 0x03 rotates to 0x81 and inverts to 0x7E.
     */
    private String decodeTrackData(String trackData) {
        char[] outPut = new char[trackData.length() - 1];
        int[] MagBuff = new int[trackData.length()];
        String mtrack = trackData.substring(1, trackData.length());
        for (int i = 0; i < mtrack.length(); i++) {
            MagBuff[i] = (int) mtrack.charAt(i);
            for (int j = 0; j < ((int) "IMPRESSIVE".charAt(i % 10) & 7); j++) {
                if ((MagBuff[i] & 1) > 0) {
                    MagBuff[i] >>= 1;
                    MagBuff[i] |= 0x80;
                } else {
                    MagBuff[i] >>= 1;
                }
            }
            MagBuff[i] ^= 0xFF;
            outPut[i] = (char) MagBuff[i];
        }
        return new String(outPut);
    }
    
    /**
     * keycode is the byte read after terminator 4. A tag other than 0xD0, 0xD1 or 0xD2 leaves
     * statusMessage as the previous call set it. Exceptions give MAG_FAIL.
     */
    private String parseTrackData(StringBuffer datta, int keycode) 
    {
        try {
            // computeLrc covers the tag byte too, matching exactly what receiveMagneticStripData
            // stored.
            if (computeLrc(new String(datta)) != keycode) {
                // readCard compares against this exact text, so both strings must stay identical.
                statusMessage = ("LRC ERROR "); 
            }else {
				if (datta.charAt(0) == 0xd0) {
				    track1Data = decodeTrackData(new String(datta));
				    statusMessage = ("Track1Data-----\n" + track1Data + "\n");
				    returnCode = MAG_SUCCESS; 
				}
				if (datta.charAt(0) == 0xd1) {
				    track2Data = decodeTrackData(new String(datta));
				    statusMessage = ("Track2Data-----\n" + track2Data + "\n");
				    returnCode = MAG_SUCCESS;
				}
				if (datta.charAt(0) == 0xd2) {
				    statusMessage = ("Swipe Error-----\n" + datta);
				}
		    }
        } catch (Exception e) {
            returnCode =  MAG_FAIL;
            return null;
        }
        return statusMessage;
    }
    
    /**
     * Reads up to two tracks in turn; the second receive runs only if the first passed its check.
     * returnCode ends as the last value written.
     */
    private void readCard(InputStream inputStream) {
        try {

        	int status_code =0;
        	String retStatus = null;
        	StringBuffer resultBuff = new StringBuffer();
        	
        	// Flush any junk data before reading the first track
        	flushJunkData();
        	
        	status_code =    receiveMagneticStripData(resultBuff, inputStream);
        	
        	// -1 means a timeout, a tag without a body, or an exception inside the receive.
        	if (status_code != -1) {
        		retStatus = parseTrackData(resultBuff,status_code);
        		if (retStatus == null) {
        			returnCode = MAG_TRACK1_READERROR;
        		}
        		if (retStatus != null) {
        			returnCode = MAG_SUCCESS;
        		}
        		if (retStatus != null && !retStatus.equals("LRC ERROR ")) {
        			StringBuffer res = new StringBuffer();
        			status_code = receiveMagneticStripData(res,
        					inputStream);
        			String track2Status = parseTrackData(res, status_code);
        			if (track2Status == null || (status_code != -1 && track2Status.equals("LRC ERROR "))) {
        				returnCode = MAG_TRACK2_READERROR;
        			}
        		} else if (retStatus != null) {
        			returnCode = MAG_LRC_ERROR;
        		}
        	} else {
        		if (help) Log.d(TAG, ">>> ReturnCode: " + returnCode);
        		// A 0xD2 tag with no body is reported as MAG_NO_DATA. Up to 10 further bytes are
        		// read and discarded, with a 200 ms pause on each side.
        		if (resultBuff.charAt(0) == 0xd2)
        		{
        			returnCode = MAG_NO_DATA;
        			byte[] isNoData = new byte[10];
        			SystemClock.sleep(200);
        			inputStream.read(isNoData);        			
        			SystemClock.sleep(200);
        			if (help) Log.d(TAG, "The leftover junk data is : "+HexString.bufferToHex(isNoData));
        		}
        	}        	
    		Thread.sleep(1000);     		
        } catch (Exception e) {
        	if (help) Log.d(TAG, "Exception occoured...."+e);
        	// A timeout recorded earlier is kept rather than replaced by MAG_FAIL.
        	if (returnCode != MAG_TIME_OUT)
        	{
        		returnCode = MAG_FAIL;
        	}
        }
        
    }
  
    
    private void readWithTimeout(InputStream inputStream,
			long millisecond) {

    	resetState();
    	
    	track1Data        = "";
    	track2Data        = "";
    	// Must be set before readCard, because startTimeoutTimer schedules using this field.
    	timeoutMillis      = millisecond;
    	readCard(inputStream);
	}


    private void resetState(){

    }
    /**
     * XOR of every char, then XOR 4 to include the terminator byte that the receive does not
     * append. Example: tag 0xD0 and body 'A' (0x41) give 0xD0 ^ 0x41 = 0x91, then 0x91 ^ 4 = 0x95.
     */
    private int computeLrc(String text) {
        int result = 0;
        for (int i = 0; i < text.length(); i++) {
            result ^= text.charAt(i);
        }
        result ^= 4;
        return result;
    }
    
	/**
	 * Use this method to update the streams in case the input/ouput streams are reinstantiated.
	 */
	private void reinitStreams()
	{		
		inputStream           = setup.getInputStream();
		outputStream          = setup.getOutputStream();
		// Only the MagCard pending flag is cleared; the streams-updated flag in setup is left as
		// it is.
		setup.setMagCardUpdatePending(false);
		if (help) Log.d(TAG, "IO streams MagCard re initialized");
	}
	
	
	//check device
	private int checkDevice()
	{
		// Order matters: a disabled reader reports MAG_INACTIVE_PERIPHERAL even when the device is
		// not activated.
		synchronized(this)
		{
			//check if mag reader is enabled
			if (!setup.isMagCardEnabled()){
				return MAG_INACTIVE_PERIPHERAL;
			//check if devices is activated
			} else if (!setup.isActivated()) { 
				return MAG_ILLEGAL_LIBRARY;
			}
			setup.refreshDeviceMode(outputStream, inputStream);
			// In DEVICE_LIST mode the device ID is verified until setup reports it as verified;
			// only a verifyDeviceId result of 10 passes.
			if (setup.getDeviceMode() == DeviceMode.DEVICE_LIST){
				if(!setup.isDeviceIdVerified()){
					if(setup.verifyDeviceId(null, outputStream, inputStream) == 
							10){
						return MAG_SUCCESS;
					}else{
						return MAG_INVALID_DEVICE_ID;
					}
				}else{
					return MAG_SUCCESS;
				}
			} else if (setup.getDeviceMode() != DeviceMode.FULL_VERSION){
				if (setup.getDeviceMode() == DeviceMode.DEMO_MODE){
					return MAG_SUCCESS;
				} else {
					return MAG_ILLEGAL_LIBRARY;
				}
			}
		}		
		return MAG_SUCCESS;
	}
		
	private TimerTask createJunkTask()
	{
		return new MagJunkTask(this);
	}

	/**
	 * Starts a helper thread and a one-shot timer. A failure here only sets MAG_FAIL;
	 * flushJunkData still waits on junkFlushed.
	 */
	private void startJunkTimer()
	{
		try
	    {
			if (help) Log.i(TAG, "Start Junk Timer.........");
			junkThread = new MagJunkThread(this);
			junkThread.start();
			junkTimer = new Timer();
			junkTask = createJunkTask();
		    junkTimer.schedule(junkTask, junkDelayMillis);  		
		} 
		catch(Exception e) 
		{
			returnCode =  MAG_FAIL;
		}
	}
	
	/**
	 * junkFlushed is set only when every step before it succeeds. A repeat call finds junkThread
	 * null, throws, and sets MAG_FAIL.
	 */
	private void cancelJunkTimer()
	{
		try
		{
			if (help) Log.i(TAG, "Cancel Junk Timer.........");
			junkThread.interrupt();
			junkThread = null;
	        junkTimer.cancel();
	        junkTask = null;
	        junkTimer = null;
	        junkThread = null;
		        
	        junkFlushed        = true;
		} 
		catch(Exception e) 
		{      
		    returnCode =  MAG_FAIL;
		}
	}

	private void flushJunkData() {
		try {
			if (help) Log.i(TAG, "FlushJunkData");
			junkFlushed = false;
			startJunkTimer();
			// Polls every 50 ms. Nothing in this method sets junkFlushed before the loop ends, so
			// the wait ends only when another thread sets it.
			do {
				if (help) Log.e(TAG, "Waiting for Junk......!");
				Thread.sleep(50); // sleep for 50MS
			} while (junkFlushed == false);
			
			cancelJunkTimer();
			cancelJunkTimer();		// Do it twice....
			if(help) Log.i(TAG, "Just a sleep......!");
			Thread.sleep(500);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    private TimerTask createTimeoutTask()
	{
		return new MagTimeoutTask(this);
	}

	/**
	 * One-shot timer that fires after timeoutMillis. On failure, a recorded MAG_TIME_OUT is kept.
	 */
	private void startTimeoutTimer()
	{
		try
	    {
			if (help) Log.d(TAG, "Start Timer.........");
			timeoutThread = new MagTimeoutThread(this);
			timeoutThread.start();
			timeoutTimer = new java.util.Timer();
			timeoutTask = createTimeoutTask();
		    timeoutTimer.schedule(timeoutTask, timeoutMillis);  		
		} 
		catch(Exception e) 
		{
			if (returnCode != MAG_TIME_OUT){
				returnCode =  MAG_FAIL;
			}
		}
	}
	
	/**
	 * The guard below matters because receiveMagneticStripData cancels twice after a timeout. The
	 * second call finds timeoutTimer null and throws, which would otherwise replace MAG_TIME_OUT
	 * with MAG_FAIL.
	 */
	private void cancelTimeoutTimer()
	{
		try
		{
			if (help) Log.d(TAG, "Cancel Timer.........");
	        timeoutTimer.cancel();
	        timeoutTask = null;
	        timeoutTimer = null;
	        timeoutThread = null;
		        
	        dataAvailable        = true;
		} 
		catch(Exception e) 
		{     
			if (returnCode != MAG_TIME_OUT){
				returnCode =  MAG_FAIL;
			}
		}
	}


	/**
	 * All three arguments are required; any null gives a plain Exception, and no field is set.
	 */
	public MagCard(Setup setup, OutputStream outputStream, InputStream inputStream) throws Exception{
       
		if(setup == null || outputStream == null || inputStream == null){
            throw new Exception("Null Parameters");
        }
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.setup = setup;
    }

	
}
