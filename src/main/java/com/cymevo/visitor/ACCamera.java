/*
 * Activity that takes one photo with the device camera app and hands back its file path. onCreate
 * picks a timestamped PNG path in the app's external pictures folder, inserts an empty MediaStore
 * row and asks the camera app to write into that row's URI. When the camera returns,
 * onActivityResult copies the written file to the chosen path, removes the MediaStore row and the
 * source file, and returns the path as the "capturePath" extra. The temp URI and the path are kept
 * in the saved instance state, since this activity may be destroyed while the camera app runs.
 */
package com.cymevo.visitor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Present Camera to capture Image
 * 
 */
public class ACCamera extends Activity {

	static final int CAMERA_RESULT = 0;
	private Uri mImageUri; //image uri
	/**
	 * Content URI of the MediaStore row the camera app writes into; read back in onActivityResult
	 * to find the written file.
	 */
	private Uri mTempImageUri; //image uri
	/**
	 * Destination path set by getOutputMediaFile; used as the copy target and returned to the
	 * caller.
	 */
	String cameraCapturePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the activity is being recreated while the camera app is already
		// open, so only the saved state is restored and no second capture is launched.
		if (savedInstanceState != null) {
			mTempImageUri = savedInstanceState.getParcelable("tempImageUri");
			cameraCapturePath = savedInstanceState.getString("capturePath");
			return;
		}

		if (!ACCamera.isSdPresent()) {
			Toast.makeText(this, R.string.sd_card_absent_camera_switch_label,
					Toast.LENGTH_SHORT).show();
			finish();
		}
		if (!checkCameraHardware(this)) {
			Toast.makeText(this, R.string.camera_hardware_problem_label,
					Toast.LENGTH_SHORT).show();
			finish();
		}

		if (ACCamera.isSdPresent() && checkCameraHardware(this)) {
			
			try {
				File newFile = getOutputMediaFile(); //Get camera output path on sdcard
				if(newFile == null)
					finish();

				newFile.delete();
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "visitor_img_temp.png");
				values.put("isprivate", 1);
				// The inserted row gives the camera app a writable content URI; its DATA column
				// later tells where the image landed.
				mTempImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				/* Now create intent for camera for image capture and  put image uri */
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempImageUri);
				startActivityForResult(cameraIntent, CAMERA_RESULT);
			} catch (Exception e) {
				Log.d("ACCamera", "Can't create file to take picture!");
				Toast.makeText(this, R.string.sd_card_absent_camera_switch_label,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are needed by onActivityResult and would otherwise be lost if the system
		// destroys this activity while the camera app runs.
		outState.putParcelable("tempImageUri", mTempImageUri);
		outState.putString("capturePath", cameraCapturePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On cancel or failure no result is set, so the caller gets RESULT_CANCELED when finish
		// runs below.
		if (requestCode == CAMERA_RESULT && resultCode == RESULT_OK) {

			if (mTempImageUri != null) {
				String[] projection = { 
						MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATE_ADDED ,
						MediaStore.Images.ImageColumns.SIZE,
						MediaStore.Images.ImageColumns.DISPLAY_NAME
						};
				Cursor cursor = managedQuery(mTempImageUri, projection, null,
						null, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					String filePathIfiy = cursor
							.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
					
					long dateAdded = cursor.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));

					// Size is read before copyFile, which deletes the source, and is later matched
					// against the newest gallery entry.
					long Size = new File(filePathIfiy).length();
					
					String name = cursor
							.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));

					if (filePathIfiy != null) {
						// Passing true makes copyFile delete the source only after a successful
						// copy; the MediaStore row and the newest gallery entry are removed only
						// in that case.
						if (copyFile(filePathIfiy, cameraCapturePath, true)) {
							//Remove image stored by android
							getContentResolver()
								.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									MediaStore.Images.Media._ID 
										+ "=" 
										+ cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)),
											null);
							try{
								new File(filePathIfiy).delete();
							}
							catch(Exception e){
								
							}
							removeLastImageFromGallery(dateAdded, Size);
						}

					} 

				}

			}
			/* Now intent to media store for scanning the new image of camera */
			if (mImageUri != null) {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						mImageUri));
			}
			//set result to calling activity
			if (cameraCapturePath != null) {
				Intent intent = new Intent();
				intent.putExtra("capturePath", cameraCapturePath);
				setResult(Activity.RESULT_OK,intent);
			}
		} 
		finish();
	}

	/**
	 * Create a file for saving an image
	 * 
	 * @return the file, or null if storage is unavailable
	 */

	private File getOutputMediaFile() {
		File mediaStorageDir =null ;
		ACCheckSDCard accard = new ACCheckSDCard(this);
		// checkSDStatus shows its own toast when storage is read-only or absent, so only a log
		// line is added here.
		if(!accard.checkSDStatus()){
			Log.d("ACCamera", "Problem with Sd card.");
			return null;
		}
		/**
		 * Check Sd card availability
		 */
		if (!isSdPresent()) {
			// if sd card absent give alert
			Toast.makeText(this, R.string.sd_card_absent_camera_switch_label,
					Toast.LENGTH_SHORT).show();
			return null;
		} else {

			mediaStorageDir = new File(
					getExternalFilesDir(Environment.DIRECTORY_PICTURES),
					getString(R.string.directory_on_sd_card));

			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					Log.d("ACCamera", "failed to create directory");
					//Give alert that sq card is absent
					Toast.makeText(this,
							R.string.sd_card_absent_camera_switch_label,
							Toast.LENGTH_SHORT).show();
					return null ;
				}
			}

			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
					Locale.US).format(new Date());
			// The path is stored in the field so onActivityResult can copy to it; Locale.US keeps
			// the timestamp digits ASCII whatever the device locale, giving names of the form
			// IMG_yyyyMMdd_HHmmss.png.
			cameraCapturePath = 
					mediaStorageDir.getPath() 
					+ File.separator 
					+ "IMG_" + timeStamp + ".png"; 

		}

		return new File(cameraCapturePath);
	}

	/**
	 * Get real path of Uri In case opening gallery directly
	 * 
	 * @param uri
	 * @return path
	 */
	public String getPath(Uri uri) {
		// Expects the URI to resolve to a row with a DATA column; the first row's value is
		// returned.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Copy the source file to the destination path using streams.
	 * 
	 */
	public static boolean copyFile(String sourcePath, String destinationPath,
			boolean deleteSourceFile) {
		// The nested finally blocks close the output before the input; any exception while opening
		// or copying yields false before the source is deleted.
		try {
			int byteread;
			byte[] buffer = new byte[4096];
			FileInputStream inStream = new FileInputStream(sourcePath);
			try {
				FileOutputStream fs = new FileOutputStream(destinationPath);
				try {
					// Reads up to 4096 bytes per pass and writes exactly the count read, so the
					// last partial chunk is not padded.
					while ((byteread = inStream.read(buffer, 0, 4096)) > 0) {
						fs.write(buffer, 0, byteread);
					}
				} finally {
					fs.close();
				}
			} finally {
				inStream.close();
			}
			if (deleteSourceFile) {
				new File(sourcePath).delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** Check if this device has a camera */
	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	/**
	 * Checks if Sd card is present
	 * 
	 * @return true if card present else false
	 */
	public static boolean isSdPresent() {
		// Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY returns false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	private void removeLastImageFromGallery(long dateAdded, long Size){

		try{
			// Rows are sorted by _ID descending so moveToFirst lands on the most recently added
			// image.
			Cursor imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media._ID+" DESC");

			if(imageCursor.moveToFirst()){
				String fullPath = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				long dateTaken = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
				int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
				long temp_size = imageCursor.
						getLong(imageCursor.
								getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE));
						
				String name = imageCursor.
						getString(imageCursor.
								getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
				// The newest row counts as the same capture when its DATE_ADDED is within 1000 of
				// the given value and its size matches; e.g. 1700 and 1200 differ by 500, so with
				// equal sizes the row is deleted, while a size mismatch skips it.
				long difference = Math.abs(dateAdded - dateTaken);
				if ( difference < 1000 && Size == temp_size)
				{
					Log.i("Removing Image Path :", fullPath);
					getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Images.Media._ID+"=?", new 
							String[] { Long.toString(id) } );
				}
				else
				{
					Log.i("Skipped Remove Image:", fullPath);
				}
			}
		}catch(Exception e){
			// Any failure, such as a missing column, is logged and the removal is skipped.
			e.printStackTrace();
		}
	}
}
