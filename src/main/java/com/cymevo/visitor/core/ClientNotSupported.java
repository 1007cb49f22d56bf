package com.cymevo.visitor.core;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.cymevo.visitor.R;

/**
 * Shown when the server answers with system status 501: this app version is no longer supported
 * and has to be updated. Close ends the app's task.
 */
public class ClientNotSupported extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_not_supported);

        Button btn_close = (Button) findViewById(R.id.btn_close_app);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAffinity();
            }
        });
    }
}
