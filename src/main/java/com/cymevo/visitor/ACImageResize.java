package com.cymevo.visitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.cymevo.visitor.exception.SDCardException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes resized copies into the public Pictures/AC_resize folder, named after the source file.
 * tempFilePath holds the path the last resize returned.
 */
public class ACImageResize {

	File acResizeDirectory;
	
	private ACCheckSDCard card;
	Context mContext;
	OutputStream out;
	Bitmap resizedBitmap ;
	String tempFilePath;
	
	/**
	 * Throws if storage is not mounted writable or the folder cannot be created.
	 */
	public ACImageResize(Context context) throws SDCardException {
		this.card = new ACCheckSDCard(context);
		this.mContext = context;
		if(!card.isCardPresent()){
			throw new SDCardException("Problem with Sd card.");
		}
		
		acResizeDirectory = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"AC_resize");
		// Create the storage directory if it does not exist
		if (!acResizeDirectory.exists()) {
			if (!acResizeDirectory.mkdirs()) {
				Log.d("ACImageResize", "Failed to create AC_resize directory.");
				throw new SDCardException("Failed to create AC_resize directory.");
			}
		}
	}
	
	/**
	 * resize and compress image
	 * @param tempImage path of the image to resize
	 * @param w requested width
	 * @param h requested height
	 * @return path of the resized image, or the original path on failure
	 * @throws FileNotFoundException
	 * @throws SDCardException 
	 */
	public String resizeImage(String tempImage,int w, int h) throws FileNotFoundException, SDCardException{
		
		if(!card.isCardPresent()){
			throw new SDCardException("Problem with Sd card.");
		}
		BitmapFactory.Options o = new BitmapFactory.Options(); //Bitmap option
		/*Set inJustDecodeBounds to true, so that BitmapFactory
		 * doesn't allocate memory for bitmap*/
		o.inJustDecodeBounds = true;
		//Decode image file
		BitmapFactory.decodeFile(tempImage, o);

		// The new size we want to scale to
		final int REQUIRED_WIDTH = w;
		final int REQUIRED_HEIGHT= h;

		// Sample size derived from the integer ratio of image size to requested size
		double imgW = o.outWidth;

		// Integer division happens before the conversion to double, and a w of 0 throws
		// ArithmeticException. For example, 3000/1024 = 2, log = 1, 2^1 = 2. A ratio of 4
		// gives 2^2 = 4, and a ratio of 1 gives 1.
		double widthDifference = (o.outWidth / REQUIRED_WIDTH);
		double log = (Math.log(widthDifference) / Math.log(2));
		double scaleW_imgW = Math.max(Math.pow(2, log), Math.pow(2, log));

		double imgH = o.outHeight;
		double Hdiff = (o.outHeight / REQUIRED_HEIGHT);
		double logh = (Math.log(Hdiff) / Math.log(2));

		double scaleH_imgH = Math.max(Math.pow(2, logh), Math.pow(2, logh));

		// The more oversized side decides. The cast truncates any fractional part. A ratio
		// of 0 gives 2^(-infinity) = 0, which the decoder treats as no subsampling.
		int scale = (int) Math.max(scaleW_imgW, scaleH_imgH);

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inPurgeable = true;  // Tell to gc that whether it needs free memory, the Bitmap can be cleared
		o2.inInputShareable = true; // Which kind of reference will be used to recover the Bitmap data after being clear
		o2.inSampleSize = scale;
		
		Bitmap bitmap = BitmapFactory.decodeFile(tempImage, o2);

		double newW = REQUIRED_WIDTH;
		double revisedWidthDifference = (newW / imgW);
		double newH = REQUIRED_HEIGHT;
		double revisedHeightDifference = newH / imgH;
		// The smaller factor keeps the aspect ratio inside w×h, using the original size rather
		// than the sampled one. For example, 4000×2000 into 1024×768 uses min(0.256, 0.384),
		// giving 1024×512. Smaller images are scaled up: 500×500 becomes 768×768.
		double revisedLarge = Math.min(revisedWidthDifference,
				revisedHeightDifference);
		int imageHeight = (int) (revisedLarge * imgH);
		int imageWidth = (int) (revisedLarge * imgW);

		if (bitmap != null) {
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
			// The file name is the text after the last "/". The extension is the text after the
			// last '.', or the whole name if there is none. Only lowercase "png" selects PNG;
			// everything else is written as JPEG at quality 100.
			String temp[] = tempImage.split("/",-1);
			String fileName = temp[temp.length-1];
			String fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1);
			//set resize filepath
			String resizeFilePath  = acResizeDirectory.getPath()+File.separator + fileName;
			File newFile = new File(resizeFilePath);
			out = new FileOutputStream(newFile);
			boolean result = true;
			if(fileExtension.equals("png")){
				result = scaledBitmap.compress(Bitmap.CompressFormat.PNG,100,out);
			}
			else{
				result = scaledBitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
			}
				
				try {
					out.close();
				} catch (IOException e) {
					String exception = "Failed to close the file out put stream while resizing image. File name :" + fileName;
					FirebaseCrashlytics.getInstance().log(exception);
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				// On failure the source path is returned, so callers can tell whether a resize
				// happened only by comparing paths.
				if(!result){
					String exception = "Failed to compress image file while resizing image. File name :" + fileName;
					FirebaseCrashlytics.getInstance().recordException(new Throwable(exception));
					tempFilePath = tempImage;
				}
				else{
					tempFilePath = resizeFilePath;
				}
				
		}
		else{
			String exception = "Failed to resize image. File name :" + tempImage;
			FirebaseCrashlytics.getInstance().recordException(new Throwable(exception));
			tempFilePath = tempImage;
		}
		return tempFilePath;
			
	}

	/**
	 * Check image file size
	 * @param tempFilePath
	 * @return	true if image file size > 2MB else return false
	 * @throws FileNotFoundException
	 */
	public boolean isImageFileBiggerInSize(String tempFilePath) throws FileNotFoundException {
		
		File file = new File(tempFilePath);
		// Integer division into KB, so exactly 2048 KB (2,097,152 bytes) returns false and 2049 KB
		// returns true.
		long fileSize = file.length() / 1024;
		if(fileSize > 2048){
			return true;
		}
		return false;
	}

	/**
	 * Check images height and with
	 * @param tempFilePath
	 * 
	 * @return true if width > 1020 OR height > 720
	 */
	public boolean isImageFileWidthOrHeightIsBigger(String tempFilePath) {
		
		BitmapFactory.Options o = new BitmapFactory.Options(); //Bitmap option
		/*Set inJustDecodeBounds to true, so that BitmapFactory
		 * doesn't allocate memory for bitmap*/
		o.inJustDecodeBounds = true;
		//Decode image file
		BitmapFactory.decodeFile(tempFilePath, o);
		
		// Reads bounds only. If the file cannot be decoded, both values are -1 and the method
		// returns false.
		int imageWidth = o.outWidth; 
		int imageHeight = o.outHeight;
		
		if(imageWidth > 1020 || imageHeight > 720){
			return true;
		}
		return false;
	}
	
	/**
	 * Remove temporary file
	 */
	public void removeTemporaryFile() throws FileNotFoundException {

		// Deletes whatever path the last resize returned. After a fallback, that path is the
		// source image itself.
		if(tempFilePath != null){
			File file = new File(tempFilePath);
			if(file.exists()){
				file.delete();
			}
		}
	}

	/**
	 * Uses the same fit-inside-w×h size as resizeImage, but Picasso does the decoding. Picasso's
	 * synchronous get() throws when called on the main thread.
	 */
	public String resizeImageWithPicasso(String tempImagePath,int w, int h) throws FileNotFoundException, SDCardException {

		if(!card.isCardPresent()){
			throw new SDCardException("Problem with Sd card.");
		}
		BitmapFactory.Options o = new BitmapFactory.Options(); //Bitmap option
		/*Set inJustDecodeBounds to true, so that BitmapFactory
		 * doesn't allocate memory for bitmap*/
		o.inJustDecodeBounds = true;
		//Decode image file
		BitmapFactory.decodeFile(tempImagePath, o);

		// The new size we want to scale to
		final int REQUIRED_WIDTH = w;
		final int REQUIRED_HEIGHT= h;

		// Sample size derived from the integer ratio of image size to requested size
		double imgW = o.outWidth;

		double widthDifference = (o.outWidth / REQUIRED_WIDTH);
		double log = (Math.log(widthDifference) / Math.log(2));

		double scaleW_imgW = Math.max(Math.exp(log), Math.exp(log));

		double imgH = o.outHeight;
		double Hdiff = (o.outHeight / REQUIRED_HEIGHT);
		double logh = (Math.log(Hdiff) / Math.log(2));

		double scaleH_imgH = Math.max(Math.exp(logh), Math.exp(logh));

		int scale = (int) Math.max(scaleW_imgW, scaleH_imgH);

		double newW = REQUIRED_WIDTH;
		double revisedWidthDifference = (newW / imgW);
		double newH = REQUIRED_HEIGHT;
		double revisedHeightDifference = newH / imgH;
		double revisedLarge = Math.min(revisedWidthDifference,
				revisedHeightDifference);
		int imageHeight = (int) (revisedLarge * imgH);
		int imageWidth = (int) (revisedLarge * imgW);
		String temp[] = tempImagePath.split("/",-1);
		String fileName = temp[temp.length-1];
		String fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1);
		//set resize filepath
		String resizeFilePath  = acResizeDirectory.getPath()+File.separator + fileName;
		File newFile = new File(resizeFilePath);
		try {

			resizedBitmap = Picasso.get().load(new File(tempImagePath)).resize(imageWidth, imageHeight).get();
			// The output stream is opened only after the load succeeds, so a failed load leaves no
			// file behind.
			out = new FileOutputStream(newFile);
			boolean result = true;
			if(fileExtension.equals("png")){
				result = resizedBitmap.compress(Bitmap.CompressFormat.PNG,100,out);
			}
			else{
				result = resizedBitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
			}

			try {
				out.close();
			} catch (IOException e) {
				String exception = "Failed to close the file out put stream while resizing image. File name :" + fileName;
				FirebaseCrashlytics.getInstance().log(exception);
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			if(!result){
				String exception = "Failed to compress image file while resizing image. File name :" + fileName;
				FirebaseCrashlytics.getInstance().recordException(new Throwable(exception));
				tempFilePath = tempImagePath;
			}
			else{
				tempFilePath = resizeFilePath;
			}

		} catch (IOException e) {
			String exception = "Failed to resize image. File name :" + tempImagePath;
			FirebaseCrashlytics.getInstance().recordException(new Throwable(exception));
			tempFilePath = tempImagePath;
		}
		return tempFilePath;
	}

	/**
	 * Scales the longer side to its bound and the other side proportionally. For example, portrait
	 * 3000×4000 with w=1024, h=768 becomes 576×768, and landscape 4000×3000 becomes 1024×768. A
	 * square image becomes exactly w×h.
	 */
	public String resizeVisitorImageWithPicasso(String tempImagePath,int w, int h) throws FileNotFoundException, SDCardException {

		if(!card.isCardPresent()){
			throw new SDCardException("Problem with Sd card.");
		}
		BitmapFactory.Options o = new BitmapFactory.Options(); //Bitmap option
		/*Set inJustDecodeBounds to true, so that BitmapFactory
		 * doesn't allocate memory for bitmap*/
		o.inJustDecodeBounds = true;
		//Decode image file
		BitmapFactory.decodeFile(tempImagePath, o);

		int imgH = o.outHeight;
		int imgW = o.outWidth;

		//calculat image size
		Log.d("Image Dimensions","Image Dimensions : width :"+o.outWidth+" Height : "+o.outHeight);
		int newWidth,newHeight;
		if(imgH > imgW) {//Portrait image
			newWidth = (imgW * h) / imgH;
			newHeight = h;
		} else if(imgW > imgH) {//Landscape image
			//calculate new image size
			newWidth = w;
			newHeight = (imgH * w) / imgW;
		}
		else{
			//Image height and width same
			newWidth = w;
			newHeight = h;
		}
		Log.d("Image Dimensions","Resized Dimensions :  New width :"+newWidth+" New Height : "+newHeight);

		String temp[] = tempImagePath.split("/",-1);
		String fileName = temp[temp.length-1];
		String fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1);
		//set resize filepath
		String resizeFilePath  = acResizeDirectory.getPath()+File.separator + fileName;
		File newFile = new File(resizeFilePath);

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			// Decodes at full size with no subsampling, so the whole original is held in memory
			// before scaling.
			Bitmap bitmap = BitmapFactory.decodeFile(tempImagePath, options);
			if (bitmap == null) {
				throw new IOException("Unable to decode image file : " + tempImagePath);
			}

			resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			// Runs after scaling, so the w/h bounds apply to the image before any orientation
			// change.
			resizedBitmap = ACHelper.modifyOrientation(resizedBitmap,tempImagePath);
			// Store to tmp file

			out = new FileOutputStream(newFile);
			boolean result = true;
			if(fileExtension.equals("png")){
				result = resizedBitmap.compress(Bitmap.CompressFormat.PNG,100,out);
			}
			else{
				result = resizedBitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
			}

			try {
				out.close();
			} catch (IOException e) {
				String exception = "Failed to close the file out put stream while resizing image. File name :" + fileName;
				FirebaseCrashlytics.getInstance().log(exception);
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			if(!result){
				String exception = "Failed to compress image file while resizing image. File name :" + fileName;
				FirebaseCrashlytics.getInstance().recordException(new Throwable(exception));
				tempFilePath = tempImagePath;
			}
			else{
				tempFilePath = resizeFilePath;
			}

		} catch (IOException e) {
			String exception = "Failed to resize image. File name :" + tempImagePath;
			FirebaseCrashlytics.getInstance().recordException(new Throwable(exception));
			tempFilePath = tempImagePath;
		}
		return tempFilePath;
	}

}
