package com.cymevo.visitor.guardpatrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.ACCamera;
import com.cymevo.visitor.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes the guard's photo at the start and at the end of a patrol. At the start
 * (is_patrol_end false) the photo opens PatrolRouteScan for route_id, and its result is passed
 * back to the caller. At the end (is_patrol_end true) the photo closes the route log
 * route_log_guid with log_status and returns RESULT_OK.
 */
public class PatrolSelfie extends AppCompatActivity {

    Activity mContext;
    TextView btn_take_selfie;
    String route_id, route_log_guid, log_status;
    boolean is_patrol_end = false;

    public final int TAKE_SELFIE = 489;
    public final int ROUTE_SCAN = 490;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patrol_selfie_layout);

        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            route_id = extras.getString("route_id");
            is_patrol_end = extras.getBoolean("is_patrol_end", false);
            route_log_guid = extras.getString("route_log_guid");
            log_status = extras.getString("log_status");
        }

        getSupportActionBar().setTitle(is_patrol_end ? R.string.gp_end_patrol_label : R.string.gp_start_patrol_label);

        btn_take_selfie = findViewById(R.id.btn_take_selfie);
        btn_take_selfie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(mContext, ACCamera.class), TAKE_SELFIE);
            }
        });

        // The camera opens at once; the button takes the photo again after a cancelled capture.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(mContext, ACCamera.class), TAKE_SELFIE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TAKE_SELFIE && resultCode == RESULT_OK && data != null) {
            String image_location = data.getStringExtra("capturePath");

            if (is_patrol_end) {
                // Closes the log that PatrolRouteScan opened. The end time uses the format of
                // its started_on.
                PatrolRouteLog patrolRouteLog = new PatrolRouteLog();
                patrolRouteLog.setRoute_log_id(route_log_guid);
                patrolRouteLog.setEneded_on(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                patrolRouteLog.setRoute_end_image(image_location);
                patrolRouteLog.setLog_status(log_status);
                ACPatrolDataSource.getInstanceDataSource(mContext).updatePatrolRouteLog(patrolRouteLog);

                setResult(RESULT_OK, new Intent());
                finish();
            } else {
                Intent intent = new Intent(mContext, PatrolRouteScan.class);
                intent.putExtra("route_id", route_id);
                intent.putExtra("image_location", image_location);
                startActivityForResult(intent, ROUTE_SCAN);
            }
        } else if (requestCode == ROUTE_SCAN) {
            // The patrol screen has closed, ended or left; its result goes to the routes list.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
}
