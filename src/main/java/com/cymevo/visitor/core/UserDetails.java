/*
 * Shows one member's details. onCreate reads the member id from the launching intent and sets up a
 * toolbar with an up arrow. onStart looks the member up, shows the name, then decrypts and shows
 * the member's photo from the app's external pictures folder, using an AES key derived from the
 * device's ANDROID_ID through ACHelper. A missing image name, folder or file shows a not-found
 * toast, and any exception shows a general error toast.
 */
package com.cymevo.visitor.core;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACMemberDataSource;
import com.cymevo.visitor.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class UserDetails extends AppCompatActivity {
    Context context;

    String user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_details);
        context = this;
        Bundle bn = getIntent().getExtras();
        // onStart uses this id for the member query, so the intent must carry it under the key
        // user_id.
        user_id = bn.getString("user_id");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.user_details_label);
    }

    @Override
    protected void onStart() {
        // This runs each time the screen becomes visible, so the name and photo are reloaded every
        // time.
        super.onStart();

        String full_name_txt = null, image_name = null;

        Cursor cursor = ACMemberDataSource.getInstanceDataSource(context).getmember(user_id);
        cursor.moveToFirst();
        // Column 1 of the member row is shown as the name, and column 2 is the image file name,
        // which may be null.
        full_name_txt = cursor.getString(1);
        image_name = cursor.getString(2);
        cursor.close();

        TextView full_name_lbl = findViewById(R.id.user_full_name_txt);
        full_name_lbl.setText(full_name_txt);

        try {
            TelephonyManager telephonyManager =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            ACHelper ach = new ACHelper();
            String enc_keys = ach.getCrypKey(deviceId);
            // getBytes uses the platform default charset, and AES needs 16, 24 or 32 bytes, so any
            // other length makes cipher.init throw into the catch below.
            final byte [] keyBytes = enc_keys.getBytes();
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

            if (image_name != null) {
                File storage = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File directory = new File(storage, context.getString(R.string.directory_on_sd_card));
                if (directory.exists()) {
                    // For an image name of a.jpg, the file read is <pictures
                    // dir>/<directory_on_sd_card>/enc_a.jpg.
                    String path = directory.getPath() + File.separator + "enc_" + image_name;
                    if (directory.getPath() != null && new File(path).exists()) {
                        File f = new File(directory.getPath(), "enc_" + image_name);
                        ImageView imageView = findViewById(R.id.user_image);
                        // Bytes are decrypted as they are read, and try-with-resources closes all
                        // three streams even when decoding fails.
                        try (FileInputStream fileInputStream = new FileInputStream(f);
                             CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream, cipher);
                             BufferedInputStream bufferedInputStream = new BufferedInputStream(cipherInputStream)) {
                            Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream);
                            // decodeStream returns null for bytes it cannot decode, and then the
                            // view keeps its layout content and no toast appears.
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    } else {
                        displayMessage();
                    }
                } else {
                    displayMessage();
                }
            } else {
                displayMessage();
            }
        }catch(Exception e){
            Log.d("UserDetails", e.getMessage(), e);
            Toast.makeText(context, context.getString(R.string.systemErrorMessage), Toast.LENGTH_LONG).show();
        }
    }

    private void displayMessage() {
        Toast.makeText(context, context.getString(R.string.user_image_not_found_msg), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes this screen,
        // while returning false leaves other items to default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }
}
