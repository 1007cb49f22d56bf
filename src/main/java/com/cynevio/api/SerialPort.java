package com.cynevio.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * Android SDK API for Serial Port operations.<br/>
 * Will read data from an external device connected via USB/Serial cable.<br/>
 * when connected will allow to:<br/>
 * <ul>
 *   <li>Scan a given barcode before the specified duration of time elapses</li>
 *   <li>Read data from an external connected device</li>
 *   <li>Send data to an external connected device</li>
 * </ul>
 * <br/>Note: Ensure that the serial port is free from junk or any message that is older 
 * than next message that is going to be read from the COM port. The SDK will not flush/clear
 * any junk data that may be there in the COM port. The COM port reading will be effected by any
 * such junk/un-knowns that may be on the buffer/line/socket to the COM port.<br/>
 * </p>
 * 
 */
public class SerialPort 
{
	/**
	 * Codes overlap with MagCard only in part: the parameter error is -7 here but -3 there, and
	 * SP_NO_DATA is -2.
	 */
	public static final int SP_SUCCESS       		   =  0;
	public static final int SP_DEMO_VERSION            = -51;
	public static final int SP_FAILED        		   = -1;
	public static final int SP_NO_DATA        		   = -2;
	public static final int SP_TIME_OUT        		   = -6;
	public static final int SP_ILLEGAL_LIBRARY         = -50;
	public static final int SP_INACTIVE_PERIPHERAL     = -52;
	public static final int SP_INVALID_DEVICE_ID       = -53;
	public static final int SP_PARAM_ERROR       	   = -7;
	
	/**
	 * Starts as SP_FAILED, so iGetReturnCode before any operation reports SP_FAILED once the
	 * device checks pass.
	 */
	public int returnCode = SP_FAILED;
	
	private static final String TAG         = "Sample SDK SerialPort";
	/**
	 * Copied from Setup.help once, at class initialisation.
	 */
	static volatile boolean help    = Setup.help;
	
	InputStream inputStream;
	private OutputStream outputStream;
	Setup setup; 

	/**
	 * Default of 3,600,000 ms, which is one hour. Replaced by the caller's value in
	 * bReadBinaryData and stScanBarCode.
	 */
	private long timeoutMillis = 3600000 ;
						   
	/**
	 * Per instance, so each SerialPort keeps its own timer reference.
	 */
	private java.util.Timer timeoutTimer;
	private TimerTask timeoutTask;
	SerialTimeoutThread timeoutThread;

	/**
	 * received is treated as the timeout flag: the read loops return SP_TIME_OUT when it is true.
	 * Cancelling the timer sets available.
	 */
	volatile boolean      received = false;
	volatile boolean      available   = false;
	
	//The following members are used to flush out the junk data for the new model
	private Timer junkTimer;
	private TimerTask junkTask;
	SerialJunkThread junkThread;
	/**
	 * Junk delay is 600 ms here, against 200 ms in MagCard.
	 */
	private long junkDelayMillis = 600;
	volatile boolean junkFlushed = false;
	
	//Private methods here ......
	
    public SerialPort(Setup setup, OutputStream outputStream, InputStream inputStream) throws Exception{     
        if(setup == null || outputStream == null || inputStream == null){
        	throw new Exception("Null Parameters");
         }
        this.inputStream      = inputStream;  
        this.outputStream     = outputStream;
        this.setup            = setup; 
    }

 
    /**
     * Writes strCommand's bytes, waits 500 ms, and reads up to 10 bytes. Only a read result of
     * -128 counts as success. With null streams it returns SP_FAILED and leaves returnCode
     * unchanged.
     */
    private int sendCommand(String strCommand) {
    	byte[] buffer = new byte[10];
        byte[] cmd = null;         
        int r = 0;
        cmd = HexString.hexToBuffer(HexString.stringToHex(strCommand));
        if (inputStream != null && outputStream != null) {
            try {
                outputStream.flush();
                SystemClock.sleep(50);
                outputStream.write(cmd);
                SystemClock.sleep(500);
                r = inputStream.read(buffer);
            } catch (IOException ioe) {
            	if (help) Log.d("serial port", "Exception Generated...!");
                ioe.printStackTrace();                

            }
            if (r == -128) {
            	returnCode = SP_SUCCESS;
            	return SP_SUCCESS;    
            }
           returnCode = SP_FAILED;
            return SP_FAILED;
        } else {
            return SP_FAILED;
        }
    }

    /**
     * An interrupt is swallowed, and the thread's interrupted status stays cleared.
     */
    private void sleepMillis(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
        } 
    }
    
 	/**
	 * Use this method to update the streams in case the input/ouput streams are reinstantiated.
	 */
	private void reinitStreams()
	{
		inputStream  = setup.getInputStream();
		outputStream = setup.getOutputStream();		
		// Only the serial-port pending flag is cleared; the streams-updated flag is left for other
		// peripherals.
		setup.setSerialPortUpdatePending(false);
		if (help) Log.d(TAG, "IO streams Serial Port re initialized");
	}
	
	 /**
	  * The device mode is read as stored in setup, without calling refreshDeviceMode first.
	  * Otherwise the order and outcomes are the same as the MagCard check.
	  */
	 private int checkDevice()
	    {
	    	synchronized(this)
	    	{
	    		//check if serial port is enabled
	    		if (!setup.isSerialPortEnabled()){
	    			return SP_INACTIVE_PERIPHERAL;
	    		//check if devices is activated
	    		} else if (!setup.isActivated()) { 
	    			return SP_ILLEGAL_LIBRARY;
	    		} else if (setup.getDeviceMode() == DeviceMode.DEVICE_LIST){
	    			if(!setup.isDeviceIdVerified()){
	    				if(setup.verifyDeviceId(null, outputStream, inputStream) == 
	    						10){
	    					return SP_SUCCESS;
	    				}else{
	    					return SP_INVALID_DEVICE_ID;
	    				}
	    			}else{
	    				return SP_SUCCESS;
	    			}
	    		} else if (setup.getDeviceMode() != DeviceMode.FULL_VERSION){
	    			if (setup.getDeviceMode() == DeviceMode.DEMO_MODE){
	    				return SP_SUCCESS;
	    			} else {
	    				return SP_ILLEGAL_LIBRARY;
	    			}
	    		}
	    	}		
	    	return SP_SUCCESS;
	    }
	 
	
	private TimerTask createTimeoutTask()
	{
		return new SerialTimeoutTask(this);
	}

	private void startTimeoutTimer()
	{
		
		try
	    {
			if (help) Log.d(TAG, "Start Timer.........");
			timeoutThread = new SerialTimeoutThread(this);
			timeoutThread.start();
			timeoutTimer = new java.util.Timer();
			timeoutTask = createTimeoutTask();
		    timeoutTimer.schedule(timeoutTask, timeoutMillis);  		
		} 
		catch(Exception e) 
		{
	        // Overwrites returnCode unconditionally, so a recorded SP_TIME_OUT is not kept here.
	        returnCode = SP_FAILED;
		}
	}
	
	/**
	 * Sets available to true, which ends the wait loops. A repeat call finds timeoutTimer null and
	 * sets SP_FAILED, which is why callers assign SP_TIME_OUT only after cancelling.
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
	        
	        available        = true;
		} 
		catch(Exception e) 
		{      
			returnCode = SP_FAILED;
		}
	}

	private TimerTask createJunkTask()
	{
		return new SerialJunkTask(this);
	}

	/**
	 * Helper thread plus a one-shot 600 ms timer. A failure only sets SP_FAILED.
	 */
	private void startJunkTimer()
	{
		try
	    {
			if (help) Log.i(TAG, "Start Junk Timer.........");
			junkThread = new SerialJunkThread(this);
			junkThread.start();
			junkTimer = new Timer();
			junkTask = createJunkTask();
		    junkTimer.schedule(junkTask, junkDelayMillis);  		
		} 
		catch(Exception e) 
		{
	        returnCode = SP_FAILED;
		}
	}
	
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
			returnCode = SP_FAILED;
		}
	}

	/**
	 * Polls every 50 ms until another thread sets junkFlushed, then pauses 500 ms.
	 */
	private void flushJunkData() {
		try {
			if (help) Log.i(TAG, "FlushJunkData");
			junkFlushed = false;
			startJunkTimer();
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
	
	/**
	 * Returns null when nothing is buffered or the read fails. Otherwise it waits 500 ms and
	 * returns the whole 100-byte array, whatever the number of bytes read.
	 */
	private byte[] readAvailable(){
		byte[] readBuffer = new byte[100];  
		ByteBuffer readByteBuffer = new ByteBuffer();
		int bytesRead = 0;
		try{
			if(inputStream.available() == 0)
				return null; 
			Thread.sleep(500);
			if (help) Log.d("Available bytes is :", ""+inputStream.available());
			bytesRead = inputStream.read(readBuffer);
			if (help) Log.d("New Data" , " Current read data length: " + bytesRead);			
		}catch (Exception e){
			if (help)Log.d("Exception is ", ""+e);
			return null;
		}
				
		if (help) Log.d("Response:", ""+HexString.bufferToHex(readBuffer));
			return readBuffer; 
	}
	
	/**
	 * Success depends only on the first response byte being -128; the read count r is only logged.
	 */
	private int sendPollCommand() {
		byte[] buff = new byte[10];
        byte[] cmd = {(byte) -118, (byte) -55, (byte) -112, (byte) 4, (byte) 93};     
        int r = 0;
        if (help) Log.d("Serial port cmd", "cmd  " + HexString.bufferToHex(cmd));
        if (inputStream != null && outputStream != null) {
            try {
                outputStream.flush();
                SystemClock.sleep(50);
                outputStream.write(cmd);
                SystemClock.sleep(500);
                r = inputStream.read(buff);   
                if(help) Log.d("Serial port cmd","response"+r);
            } catch (IOException ioe) {
            	if (help) Log.d("serial port", "Exception Generated...!");
                ioe.printStackTrace();                
            }
            if (buff[0] == -128) {
            	if (help) Log.d("Serial port buff", "m"+buff[0]);
            	returnCode = SP_SUCCESS;
                return SP_SUCCESS;    
            }
          returnCode = SP_FAILED;
            return SP_FAILED;                        
        } else {
            return SP_FAILED;
        }
    }

	/**
	 * The response is read and ignored, and 0 is returned whenever both streams exist, even if the
	 * write or read threw.
	 */
	private int sendAckCommand() {
		byte[] buffer = new byte[10];
        byte[] cmd = {(byte) -118, (byte) -55, (byte) -110, (byte) 4, (byte) 95}; 
        if (inputStream != null && outputStream != null) {
            try {
                outputStream.flush();
                SystemClock.sleep(50);
                outputStream.write(cmd);
                SystemClock.sleep(500);
                inputStream.read(buffer);
            } catch (IOException ioe) {
            	if (help) Log.d("serial port", "Exception Generated...!");
                ioe.printStackTrace();               
            }
            return 0;
        } 
        return SP_FAILED;
    }
	
	/**
	 * Reads the received byte/binary data from the given serial port within the specified time.<br/>
	 * The function will wait for the specified time period for data to arrive, if there is no data recived
	 * within the specified period it will return null and set the responseCode to {@link #SP_TIME_OUT}.
	 * Make sure this function and {@link #vSendData(String)} are <i>Synchronized</i>. <br/>	
	 * <br/>
	 * <p>
	 * Possible Response Codes:<br/>
	 * <ul>
	 *   <li>{@link #SP_SUCCESS}</li>
	 *   <li>{@link #SP_DEMO_VERSION}</li>
	 *   <li>{@link #SP_FAILED}</li>
	 *   <li>{@link #SP_TIME_OUT}</li>
	 *   <li>{@link #SP_PARAM_ERROR}</li>
	 *   <li>{@link #SP_INACTIVE_PERIPHERAL}</li>
	 *   <li>{@link #SP_INVALID_DEVICE_ID}</li>
	 *   <li>{@link #SP_ILLEGAL_LIBRARY}</li>
	 * <ul>
	 * </p>
	 * <p>
	 * If this function is called, the <i>status</i> variable will contain a response code that can be used
	 * to identify the failure cause.
	 * </p>
	 * @param timeoutMillis : The duration in milliseconds to wait for the data to arrive from the serial port
	 * @param noOfBytes : The size of the returned buffer; at most this many bytes are read.
	 * The successful result for this function is an array of <i>bytes</i> of <i>noOfBytes</i> size, 
	 * if data arrives within the timout period.
	 * If any failure occurs, the <i>status</i> variable will contain a response code that can be used
	 * to identify the failure cause.<br/> Null is send back in case of failure.	 
	 */
	public byte[] bReadBinaryData(long timeoutMillis, int noOfBytes){
		// The license is checked before streams are reloaded and before any device traffic.
		if (!setup.isLicensed()){
			returnCode = SP_DEMO_VERSION;
			return null;
		}

		if (setup.isStreamsUpdated() && setup.isSerialPortUpdatePending()){
			reinitStreams();
		}
		
		int ret = checkDevice();
		if (ret != SP_SUCCESS)
		{
			returnCode = ret;
			return null;
		}
		
		if (inputStream == null || outputStream == null){
			returnCode = SP_FAILED;
			return null;
		}

		// Zero or negative timeouts are rejected before the mode switch.
		if (timeoutMillis < 1){
			returnCode   = SP_PARAM_ERROR;
			return null;
		}
		
		//check the serial port mode (5) and switch to it if necessary
		if (setup.getCurrentMode() == 5){	
			//do nothing
		} else if (setup.switchMode(5, outputStream, inputStream) == 10){
			//do nothing
		} else {
			returnCode = SP_INACTIVE_PERIPHERAL;
			return null;
		}

		//perform the rest of the function		
		this.timeoutMillis = timeoutMillis;
		received  = false;
		available = false;
		// A negative noOfBytes throws NegativeArraySizeException here, outside the try, so it
		// reaches the caller. Zero gives an empty array.
		byte[] ret2 = new byte[noOfBytes];

		try {
			outputStream.flush();
			Thread.sleep(50);
			startTimeoutTimer(); // Start the timer...

			do
			{
				if (help) Log.e(TAG, "I am wating for input - Rcv : "+received+", Avi : "+available);
				// Polls every 500 ms, so a timeout is noticed up to 500 ms late.
				if (received){
					cancelTimeoutTimer();
					returnCode = SP_TIME_OUT;
					return null;
				}
				SystemClock.sleep(500);
			} while (available == false);		// Wait until data is available.
			
			cancelTimeoutTimer();
			
			// Catches a timeout flagged after the last poll. SP_TIME_OUT is set after the cancel
			// so the cancel's SP_FAILED does not stick.
			if (received){
				cancelTimeoutTimer();
				returnCode = SP_TIME_OUT;
				return null;
			}

			ByteBuffer readByteBuffer = new ByteBuffer();
			Thread.sleep(500);
			// A single read that may fill fewer than noOfBytes. The rest stays zero, and bytesRead
			// is only logged, so the caller cannot tell real bytes from padding.
			int bytesRead = inputStream.read((byte[])ret2);
			if (help) Log.d("New Data" , " Current read data length: " + bytesRead);
			returnCode = SP_SUCCESS;
			
		} catch (Exception ex) {
			if (help) Log.d("Exception", "generated");
			ex.printStackTrace();				
			
			if (returnCode != SP_TIME_OUT){
				returnCode = SP_FAILED;
			}
			return null;
		}	
		return ret2;		
	}

	/**
	 * Returns the response code of the last operation after validating the device and
	 * switching to <i>Serial Port</i> mode if required.
	 */
	public int iGetReturnCode(){
		if (setup.isStreamsUpdated() && setup.isSerialPortUpdatePending()){
			reinitStreams();
		}

		int ret = checkDevice();
		if (ret != SP_SUCCESS){
			returnCode = ret;
			return ret;
		}

		// The switch is attempted only when the current mode is not 5; only a result of 10 counts
		// as success.
		if (setup.getCurrentMode() != 5 && setup.switchMode(5, outputStream, inputStream) != 10){
			returnCode = SP_INACTIVE_PERIPHERAL;
			return SP_INACTIVE_PERIPHERAL;
		}

		// With the checks passed, this returns the code left by the last operation.
		return returnCode;
	}
	
	/**
	 * <p>
	 * This will scan the given barcode immediately after performing
	 * outstanding validations. <br/>
	 * Make sure this function and the {@link #iGetReturnCode()} are Synchronized.
	 * </p> 
	 * <p>
	 * This function checks if there is any barcode information recived by the barcode scanner it returns 
	 * immediately, or it will timeout in a specified time <i>timeoutMillis</i> <br/>
	 * If a successful barcode reading was done, the string value of the barcode 
	 * will be returned; else a null value will be returned.
	 * </p>
	 * Possible Response Codes:<br/>
	 * <ul>
	 *   <li>{@link #SP_SUCCESS}</li>
	 *   <li>{@link #SP_DEMO_VERSION}</li>
	 *   <li>{@link #SP_FAILED}</li>
	 *   <li>{@link #SP_TIME_OUT}</li>
	 *   <li>{@link #SP_PARAM_ERROR}</li>
	 *   <li>{@link #SP_INACTIVE_PERIPHERAL}</li>
	 *   <li>{@link #SP_INVALID_DEVICE_ID}</li>
	 *   <li>{@link #SP_ILLEGAL_LIBRARY}</li>
	 * <ul>
	 * </p>
	 * <p>
	 * If this function is called, the <i>status</i> variable will contain a response code that can be used
	 * to identify the failure cause.
	 * </p>
	 * @return should a <i>barcode value</i> was be returned, means the barcode scanning was successful.<br/>
	 * If null was send back means the barcode scanning was not sucessful (response code will indicate the problem). <br/>
	 */
	public String stScanBarCode(long timeoutMillis){
		if (!setup.isLicensed()){
			returnCode = SP_DEMO_VERSION;
			return null;
		}
		
		if (setup.isStreamsUpdated() && setup.isSerialPortUpdatePending()){
			reinitStreams();
		}

		int ret = checkDevice();
		if (ret != SP_SUCCESS)
		{
			returnCode = ret;
			return null;
		}
		
		if (inputStream == null || outputStream == null){
			returnCode = SP_FAILED;
			return null;
		}

		if (timeoutMillis < 1){
			returnCode   = SP_PARAM_ERROR;
			return null;
		}

		if (setup.getCurrentMode() == 5){	
			//do nothing
		} else if (setup.switchMode(5, outputStream, inputStream) == 10){
			//do nothing
		} else {
			returnCode = SP_INACTIVE_PERIPHERAL;
			return null;
		}

		//perform the rest of the function		
		this.timeoutMillis = timeoutMillis;
		received   = false;
		available  = false;
		byte[] ret2 = new byte[100]; //100 bytes of data will be read from the COM port

		try {
			outputStream.flush();
			Thread.sleep(50);
			startTimeoutTimer(); // Start the timer...

			do
			{
				if (help) Log.e(TAG, "I am wating for input - Rcv : "+received+", Avi : "+available);
				if (received){
					cancelTimeoutTimer();
					returnCode = SP_TIME_OUT;
					return null;
				}
				SystemClock.sleep(500);
			} while (available == false);		// Wait until data is available.

			cancelTimeoutTimer();
			
			if (received){
				cancelTimeoutTimer();
				returnCode = SP_TIME_OUT;
				return null;
			}

			ByteBuffer readByteBuffer = new ByteBuffer();
			Thread.sleep(500);
			int bytesRead = inputStream.read((byte[])ret2);

			if (help) Log.d("New Data" , " Current read data length: " + bytesRead);
			// The full 100-byte buffer is converted, including any unfilled zero bytes.
			String barCode = HexString.hexToString(HexString.bufferToHex(ret2));
			returnCode = SP_SUCCESS;
			// trim removes characters at or below U+0020 from both ends.
			return barCode.trim();
		} catch (Exception ex) {
			if (help) Log.d("Exception", "generated");
			ex.printStackTrace();		
			if (returnCode != SP_TIME_OUT){
				returnCode = SP_FAILED;
			}
			return null;
		}
	}

		
	/**
	 * <p>
	 * This will first validate and switch if required to <i>Serial Port</i> mode and send the given 
	 * hex data to the connected Serial Port. 
	 * Make sure this function and the iGetReturnCode() are <i>Synchronized</i>.
	 * </p> 

	 * <p>
	 * Possible Response Codes:<br/>
	 * <ul>
	 *   <li>{@link #SP_SUCCESS}</li>
	 *   <li>{@link #SP_DEMO_VERSION}</li>
	 *   <li>{@link #SP_FAILED}</li>
	 *   <li>{@link #SP_PARAM_ERROR}</li>
	 *   <li>{@link #SP_INACTIVE_PERIPHERAL}</li>
	 *   <li>{@link #SP_INVALID_DEVICE_ID}</li>
	 *   <li>{@link #SP_ILLEGAL_LIBRARY}</li>
	 * <ul>
	 * </p>
	 * <p>
	 * If this function is called, the <i>status</i> variable will contain a response code that can be used
	 * to identify the failure cause. <br/>In case of any failure you can assume that the message was not
	 * sent successfully at all. <br/>If no error was detected this variable will
	 * contain a positive or zero value.
	 * </p>
	 * @param hexData: containing just the hexaData to be sent over the serial port on the android device.
	 */ 
	public void vSendData(String hexData){
		if (!setup.isLicensed()){
			returnCode = SP_DEMO_VERSION;
			return;
		}
		
		if (setup.isStreamsUpdated() && setup.isSerialPortUpdatePending()){
			reinitStreams();
		}

		int ret = checkDevice();
		if (ret != SP_SUCCESS){
			returnCode = ret;
			return;
		}

		// A null hexData is reported as SP_FAILED, not SP_PARAM_ERROR.
		if (inputStream == null || outputStream == null || hexData == null){
			returnCode = SP_FAILED;
			return;
		}

		if (setup.getCurrentMode() == 5){	
			//do nothing
		} else if (setup.switchMode(5, outputStream, inputStream) == 10){
			//do nothing
		} else {
			returnCode = SP_INACTIVE_PERIPHERAL;
			return;
		}
		
		//perform the rest of the function
		byte[] cmd;
		try{
			// Only NumberFormatException is mapped to SP_PARAM_ERROR; other exceptions from the
			// conversion reach the caller.
			cmd = HexString.hexToBuffer(hexData);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			returnCode = SP_PARAM_ERROR;
			return ;
		}

		try {
			outputStream.flush();
			// No pause and no response read: success means only that the write did not throw.
			outputStream.write(cmd);
			returnCode = SP_SUCCESS;
			if (help) Log.d("Send Data" , " cmd" +HexString.bufferToHex(cmd));
			return;
		} catch (IOException e) {
			returnCode = SP_FAILED;
			e.printStackTrace();
			return;
		}
	}
	
}
