package com.cymevo.visitor.guardpatrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.client.android.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Scans a checkpoint QR code (the stop guid, as QRGenerated encodes it) and records a swipe.
 * A free scan stores the swipe for a later upload. A route scan (extras is_route_scan and
 * route_log_guid) stores it against the patrol log and returns stop_guid to the caller.
 */
public class ScanQR extends AppCompatActivity {

    private static final String TAG = "ScanQR";
    /**
     * Result extra of the ZXing scanner that holds the decoded text.
     */
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public final int SCAN_CODE = 467;

    Activity mContext;
    TextView action_scan_qr;
    boolean is_route_scan = false;
    String route_log_guid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_qr_layout);

        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.gp_scan_qr_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A free scan from the home screen comes without extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            is_route_scan = extras.getBoolean("is_route_scan", false);
            route_log_guid = extras.getString("route_log_guid");
        }

        action_scan_qr = findViewById(R.id.action_scan_qr);
        action_scan_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(mContext, CaptureActivity.class), SCAN_CODE);
            }
        });

        // The scanner opens at once; after a scan the button scans again.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(mContext, CaptureActivity.class), SCAN_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SCAN_CODE && resultCode == RESULT_OK && data != null) {
            String stop_guid = data.getStringExtra(SCAN_RESULT);
            Log.d(TAG, "Scanned: " + stop_guid);
            onCheckpointScanned(mContext, stop_guid, is_route_scan, route_log_guid);
        } else if (requestCode == SCAN_CODE && is_route_scan) {
            // A cancelled scan during a patrol goes straight back to the patrol screen.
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

    /**
     * Records a swipe for the scanned stop guid; shared by the QR and NFC scanners. An unknown
     * guid records nothing and shows an alert. A route scan returns stop_guid with RESULT_OK and
     * closes the scanner; a free scan shows the recorded stop and starts the swipe upload.
     */
    static void onCheckpointScanned(Activity activity, String stop_guid, boolean is_route_scan, String route_log_guid) {
        ACPatrolDataSource dataSource = ACPatrolDataSource.getInstanceDataSource(activity);
        String stop_name = stop_guid == null ? null : dataSource.getStopNameByGuid(stop_guid);
        if (stop_name == null) {
            new AcNotification().showAlert(false, activity.getString(R.string.gp_invalid_checkpoint_msg), activity);
            return;
        }

        String swipe_guid = UUID.randomUUID().toString();
        // Same timestamp format as the route log's started_on.
        String swiped_on = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String latitude = null, longitude = null;
        Location location = getLastLocation(activity);
        if (location != null) {
            latitude = Double.toString(location.getLatitude());
            longitude = Double.toString(location.getLongitude());
        }

        if (is_route_scan) {
            String stop_id = dataSource.getStopIDByGuid(stop_guid);
            dataSource.insertPatrolStopSwipe(swipe_guid, stop_guid, swiped_on, latitude, longitude, stop_id, route_log_guid);

            Intent result = new Intent();
            result.putExtra("stop_guid", stop_guid);
            activity.setResult(RESULT_OK, result);
            activity.finish();
        } else {
            dataSource.insertPatrolStopSwipe(swipe_guid, stop_guid, swiped_on, latitude, longitude);
            new PatrolSwipesSyncCheck(activity).startSyncService();
            showSwipeRecorded(activity, stop_name);
        }
    }

    /**
     * The callers have checked the location permission and GPS. Returns null when no fix is known.
     */
    static Location getLastLocation(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.i(TAG, e.getMessage(), e);
            return null;
        }
    }

    private static void showSwipeRecorded(final Activity activity, String stop_name) {
        final View scan_success_vw = activity.getLayoutInflater().inflate(R.layout.nfc_scan_success, null);

        TextView header_txt_vw = (TextView) scan_success_vw.findViewById(R.id.header_txt);
        header_txt_vw.setText(activity.getString(R.string.success_label));
        TextView recorded_label = (TextView) scan_success_vw.findViewById(R.id.recorded_label);
        recorded_label.setText(activity.getString(R.string.gp_swipe_recorded_label));
        TextView cp_name_view = (TextView) scan_success_vw.findViewById(R.id.cp_name_view);
        cp_name_view.setText(stop_name);

        TextView action_scan_nfc_done = (TextView) scan_success_vw.findViewById(R.id.action_scan_nfc_done);
        ImageView close_success_dialog = (ImageView) scan_success_vw.findViewById(R.id.btn_close_dialog);
        final BottomSheetDialog success_dialog = new BottomSheetDialog(activity);

        close_success_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                success_dialog.dismiss();
            }
        });
        action_scan_nfc_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                success_dialog.dismiss();
                activity.finish();
            }
        });
        success_dialog.setContentView(scan_success_vw);
        if (!activity.isFinishing()) {
            success_dialog.show();
        }
    }
}
