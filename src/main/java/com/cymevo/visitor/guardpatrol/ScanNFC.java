package com.cymevo.visitor.guardpatrol;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.R;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a checkpoint NFC tag written by WriteNFC (a flag text record, then the stop guid as a
 * text record) and records a swipe, as ScanQR does for a QR code. Foreground dispatch delivers
 * tags to onNewIntent while this screen is resumed.
 */
public class ScanNFC extends AppCompatActivity {

    private static final String TAG = "ScanNFC";
    /**
     * Text of the first record of a checkpoint tag; WriteNFC.createCheckpoint writes it.
     */
    public static final String NFC_FLAG = "GK_GUARD_PATROL_NFC_FLAG";

    Activity mContext;
    NfcAdapter nfcAdpt;
    PendingIntent pendingIntent;
    boolean is_route_scan = false;
    String route_log_guid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_nfc_layout);

        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.gp_scan_nfc_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A free scan from the home screen comes without extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            is_route_scan = extras.getBoolean("is_route_scan", false);
            route_log_guid = extras.getString("route_log_guid");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfcAdpt = NfcAdapter.getDefaultAdapter(this);
        // No adapter means the device has no NFC; an adapter that is off asks the user to turn it on.
        if (nfcAdpt == null) {
            new AcNotification().showAlert(true, getString(R.string.nfc_not_supp_label), mContext);
            return;
        } else if (!nfcAdpt.isEnabled()) {
            new AcNotification().showAlert(false, getString(R.string.nfc_not_enabled_label), mContext);
            return;
        }

        Intent nfcIntent = new Intent(this, getClass());
        // SINGLE_TOP makes a tag scan reach this running instance through onNewIntent.
        nfcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Mutable, so that the system can add the tag extras to the intent.
        pendingIntent = PendingIntent.getActivity(this, 0, nfcIntent, PendingIntent.FLAG_MUTABLE);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        String[][] techList = new String[][]{{Ndef.class.getName()}};
        nfcAdpt.enableForegroundDispatch(this, pendingIntent, new IntentFilter[]{ndef, tech, tag}, techList);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdpt != null && nfcAdpt.isEnabled()) {
            nfcAdpt.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: " + intent.getAction());

        NdefMessage message = null;
        Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (raw != null && raw.length > 0) {
            message = (NdefMessage) raw[0];
        } else {
            Tag nfc_tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            Ndef ndef = nfc_tag == null ? null : Ndef.get(nfc_tag);
            if (ndef != null) {
                message = ndef.getCachedNdefMessage();
            }
        }

        String stop_guid = readCheckpoint(message);
        if (stop_guid == null) {
            new AcNotification().showAlert(false, getString(R.string.gp_invalid_checkpoint_msg), mContext);
        } else {
            ScanQR.onCheckpointScanned(mContext, stop_guid, is_route_scan, route_log_guid);
        }
    }

    /**
     * Returns the stop guid of a checkpoint message, or null when the message is not one: it
     * needs at least two text records and the first must hold NFC_FLAG.
     */
    static String readCheckpoint(NdefMessage message) {
        if (message == null) {
            return null;
        }
        NdefRecord[] records = message.getRecords();
        if (records.length < 2 || !NFC_FLAG.equals(readText(records[0]))) {
            return null;
        }
        return readText(records[1]);
    }

    /**
     * Decodes a well-known Text record: a status byte (bit 7 set for UTF-16, low six bits the
     * language code length), the language code, then the text. Other records give null.
     */
    static String readText(NdefRecord record) {
        if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            return null;
        }
        byte[] payload = record.getPayload();
        Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
        int langLength = payload[0] & 0x3F;
        return new String(payload, 1 + langLength, payload.length - 1 - langLength, charset);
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
