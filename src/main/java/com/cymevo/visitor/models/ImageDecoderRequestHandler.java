/*
 * Lets Picasso load staff profile images stored encrypted on the device. canHandleRequest claims
 * only URIs whose scheme is staff, and load then decrypts the matching local file and decodes it
 * to a bitmap. The key is rebuilt on every load from the device's ANDROID_ID through ACHelper, so
 * nothing is cached between requests.
 */
package com.cymevo.visitor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ImageDecoderRequestHandler extends RequestHandler {

    private static final String STAFF_PROF_IMG_SCHEME = "staff";

    Context mContext;

    public ImageDecoderRequestHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return (STAFF_PROF_IMG_SCHEME.equals(scheme));
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Bitmap bitmap = null;
        try {

            String devId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] raw = new ACHelper().getCrypKey(devId).getBytes();
            SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES/CBC/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

            File dir = new File(
                    mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    mContext.getString(R.string.directory_on_sd_card));
            File file = new File(dir.getPath(), "enc_" + request.uri.getQueryParameter("profile_img"));
            // A missing file throws FileNotFoundException here, which is not caught below and
            // leaves load as its IOException.
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream, cipher);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(cipherInputStream);
                bitmap = BitmapFactory.decodeStream(bufferedInputStream);
                cipherInputStream.close();
                bufferedInputStream.close();
            } finally {
                // Runs even if decoding throws, so the file handle is released on every path.
                fileInputStream.close();
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            // Key and cipher setup failures are only logged; bitmap stays null and a Result
            // holding that null bitmap is still returned.
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
