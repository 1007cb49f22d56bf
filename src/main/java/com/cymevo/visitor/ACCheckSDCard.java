/*
 * Reports external storage state and free space; checkSDStatus also toasts the user when storage
 * is read-only or absent, while isCardPresent checks silently.
 */
package com.cymevo.visitor;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

public class ACCheckSDCard {
	
	private Context context;
	/**
	 * Constructor
	 */
	public ACCheckSDCard(Context context) {
		this.context = context;
	}
	
	/**
	 * Check sd status
	 */
	public boolean checkSDStatus() {

		boolean result = false;
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			result = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
			Toast.makeText(context, context.getString(R.string.sd_card_write_protected_label), Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(context, context.getString(R.string.sd_card_absent_label), Toast.LENGTH_SHORT).show();
		}

		return result;
	}
	
	/**
	 * Checks if Sd card is present
	 * 
	 * @return true if card present else false
	 */
	public boolean isCardPresent() {
		boolean result = false;
		String status = Environment.getExternalStorageState();
		// Returns true only for a read-write mount; the read-only branch is empty, so it also
		// yields false.
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			result = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
		}
		return result;
	}
	
	/**
	 * @return free space in bytes
	 */
	public long getFreeSpace() {
	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    // Both factors are widened to long before multiplying so large cards don't overflow int,
	    // e.g. 1,000,000 available blocks of 4096 bytes gives 4,096,000,000, beyond int's
	    // 2,147,483,647.
	    long bytesAvailable = (long)stat.getAvailableBlocks() *(long)stat.getBlockSize();
	    return bytesAvailable;
	}
}
