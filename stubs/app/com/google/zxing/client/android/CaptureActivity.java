/*
 * Stand-in for ZXing's camera scanner screen (com.google.zxing.client.android.CaptureActivity;
 * no served package has it). There is no camera to scan with: the code is handed in as the
 * extra SCAN_RESULT (and optionally SCAN_RESULT_FORMAT, QR_CODE by default), and the screen
 * finishes at once with RESULT_OK and those extras, or with RESULT_CANCELED when no code was given.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = getIntent().getStringExtra("SCAN_RESULT");
        if (code != null) {
            String format = getIntent().getStringExtra("SCAN_RESULT_FORMAT");
            setResult(RESULT_OK, new Intent()
                    .putExtra("SCAN_RESULT", code)
                    .putExtra("SCAN_RESULT_FORMAT", format != null ? format : "QR_CODE"));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
