/*
 * Shows a stop's name and area with a QR code encoding its guid, and saves that code as a BMP in
 * the public Downloads folder. onCreate reads the stop details from the intent extras. onStart
 * draws the code with TextToImageEncode and sets up the save button, which writes the bitmap, asks
 * the media scanner to index the file, shows a toast and finishes. The toolbar's up button also
 * finishes the activity.
 */
package com.cymevo.visitor.guardpatrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.R;
import com.cymevo.visitor.print.AndroidBmpUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;

public class QRGenerated extends AppCompatActivity {

    public final String TAG="QRGenerated";

    /**
     * Side length in pixels asked of the encoder, and the row stride used when copying pixels into
     * the bitmap.
     */
    public static final int QRcodeWidth = 500 ;
    /**
     * resizedBitmap is the same object as bitmap; it is what gets shown and saved.
     */
    Bitmap bitmap, resizedBitmap;
    String ImageLocation=null;
    Context mContext;

    //Views
    ImageView stop_qr_view;

    //TextViews
    TextView stop_name_txt,stop_area_txt,btn_save_qr;

    //Guard Swipe Details
    String stop_guid,stop_name,stop_area;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_generated_layout);

        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.qr_generated_label);

        //Initialize Views
        stop_qr_view=(ImageView)findViewById(R.id.stop_qr_view);
        stop_name_txt=(TextView)findViewById(R.id.stop_name_txt);
        stop_area_txt=(TextView)findViewById(R.id.stop_area_txt);
        btn_save_qr=(TextView)findViewById(R.id.btn_save_qr);

        //Initialize Global Variables
        mContext=QRGenerated.this;

        //Get Details From Intent
        Bundle b=getIntent().getExtras();
        // The intent must carry extras; stop_guid is what the QR code encodes and stop_name names
        // the saved file.
        stop_guid=b.getString("stop_guid");
        stop_name=b.getString("stop_name");
        stop_area=b.getString("stop_area");

        //Displaying Values
        stop_name_txt.setText(stop_name);
        stop_area_txt.setText(stop_area);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The code is redrawn on every start. A null result from the encoder clears the image,
            // and the save button is still set up.
            bitmap = TextToImageEncode(stop_guid);
            resizedBitmap=bitmap;
            stop_qr_view.setImageBitmap(resizedBitmap);

        } catch (Exception e) {
            // Any failure is logged and the screen stays without a new image.
            Log.e(TAG,e.getMessage(),e);
        }

        // Save Button
        btn_save_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    File root= Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);

                    // A stop named Gate A is saved as Gate A_qr.bmp in Downloads, so stops with
                    // the same name share one file.
                    File file = new File (root.getPath() + File.separator + stop_name + "_qr.bmp");

                    String path = file.getPath();


                    // An existing file is removed and written again. If it cannot be removed, the
                    // saved message still shows and the activity closes, without setting RESULT_OK.
                    if(!file.exists() || file.delete()){
                        new AndroidBmpUtil().save(
                                resizedBitmap,
                                path
                        );

                        // Tell the media scanner about the new file so that it is
                        // immediately available to the user.
                        if (path != null) {
                            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ACHelper.getFileUri(mContext,
                                    new File(path).getAbsolutePath())));
                        }

                        Toast.makeText(mContext,getString(R.string.qr_saved_msg),Toast.LENGTH_LONG).show();
                        Intent returnIntent = new Intent();
                        // RESULT_OK tells the caller a file was written.
                        setResult(RESULT_OK,returnIntent);
                        finish();
                    }else{
                        Toast.makeText(mContext,getString(R.string.qr_saved_msg),Toast.LENGTH_LONG).show();
                        finish();
                    }
                    
                }catch(Exception e){
                    // A failed write ends here before the toast, so the activity stays open with
                    // no message.
                    Log.e(TAG,e.getMessage(),e);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled; false lets other menu handling run.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    /**
     * Encodes Value as a QRcodeWidth by QRcodeWidth QR matrix and draws it into a bitmap. An
     * IllegalArgumentException from the encoder returns null; a WriterException goes to the
     * caller.
     */
    public Bitmap TextToImageEncode(String Value) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    QRcodeWidth, QRcodeWidth, null
            );

        } catch (IllegalArgumentException Illegalargumentexception) {

            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        // One int per matrix cell, in rows of bitMatrixWidth; cell (x, y) sits at y *
        // bitMatrixWidth + x, so with width 500 the cell (3, 2) is at 1003.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        int pix_black=getResources().getColor(R.color.material_dark_black);
        int pix_white=getResources().getColor(R.color.white);
        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                // Set cells take the dark color and clear ones the white color.
                pixels[offset + x] = bitMatrix.get(x, y) ?
                        pix_black:pix_white;
            }
        }
        // ARGB_4444 stores each pixel in two bytes.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);

        // Copies the array from offset 0, reading each new row QRcodeWidth ints after the last.
        bitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }
}
