/*
 * Writes a patrol checkpoint onto an NFC tag. onResume builds the foreground-dispatch setup
 * (pending intent, intent filters, tech list) and turns dispatch on, onPause turns it off, and
 * onNewIntent keeps the last tag the system delivered in nfc_tag. When the write button is
 * pressed, the click handler checks NFC again and builds a two-record message with
 * createCheckpoint from the stop GUID passed in the intent. It then checks the message against the
 * tag's capacity, hands it to writeTag, and shows a success sheet or an alert. A tag must already
 * have been tapped before the button is pressed, or the user is told no tag was found.
 */
package com.cymevo.visitor.guardpatrol;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.R;
import com.cymevo.visitor.exception.NFCNotEnabled;
import com.cymevo.visitor.exception.NFCNotSupported;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

public class WriteNFC extends AppCompatActivity{

    boolean write_enabled = false;
    TextView action_write_nfc, tap_help_text;
    NFCManager nfcMger;
    NfcAdapter nfcAdpt;
    /**
     * The pending intent, filters and tech list are rebuilt on every onResume and reused when the
     * write button enables dispatch again.
     */
    PendingIntent pendingIntent;
    IntentFilter[] nfcIntentFilter;
    String[][] techList;
    /**
     * Last tag delivered by onNewIntent; nothing here clears it after a write, so a second press
     * targets the same tag object.
     */
    Tag nfc_tag;
    /**
     * Read from the launching intent's extras and left null when it has none; cp_guid is the text
     * written to the tag and cp_name is shown on success.
     */
    String cp_guid, cp_name, cp_area;
    /**
     * Overwritten as a side effect of each createCheckpoint call.
     */
    NdefRecord flag_record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bndl = getIntent().getExtras();
        if(bndl != null){
            cp_guid = bndl.getString("stop_guid");
            cp_name = bndl.getString("stop_name");
            cp_area = bndl.getString("stop_area");
        }

        setContentView(R.layout.write_nfc_layout);
        action_write_nfc = findViewById(R.id.action_write_nfc);
        tap_help_text = findViewById(R.id.tap_help_text);
        // The help text is built as HTML so the upper-cased write label can be shown in blue
        // between two dark-grey parts.
        StringBuilder sb = new StringBuilder();
        sb.append("<font color=#272727>");
        sb.append(getString(R.string.write_nfc_help_txt));
        sb.append("</font>");
        sb.append("<font color=#0787DE>");
        sb.append(getString(R.string.write_label).toUpperCase());
        sb.append("</font>");
        sb.append("<font color=#272727>");
        sb.append("\"");
        sb.append("</font>");
        tap_help_text.setText(Html.fromHtml(sb.toString()));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.nfc_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        action_write_nfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    nfcMger.verifyNFC();
                    // Dispatch is registered again on each press; if verifyNFC throws first, this
                    // call is skipped and a catch block below shows the matching alert.
                    nfcAdpt.enableForegroundDispatch(WriteNFC.this, pendingIntent, nfcIntentFilter, techList);

                    final View write_vw = getLayoutInflater().inflate(R.layout.nfc_write_inprogress, null);
                    ImageView close_dialog = (ImageView) write_vw.findViewById(R.id.btn_close_dialog);
                    final BottomSheetDialog dialog = new BottomSheetDialog(WriteNFC.this);


                    close_dialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setContentView(write_vw);
                    dialog.show();

                    // The tag comes from an earlier tap handled by onNewIntent; the press does not
                    // wait for a new tap.
                    if(nfc_tag != null){
                        dialog.dismiss();
                        NdefMessage ndef_message = createCheckpoint(cp_guid);
                        // A tag listing NdefFormatable gets an alert and nothing is written; only
                        // the message size is logged.
                        if(Arrays.asList(nfc_tag.getTechList()).contains(NdefFormatable.class.getName()) ) {
                            Integer sizeInt = ndef_message.toByteArray().length;
                            Log.i("NFC Message"," Message SIZE(in bytes):"+sizeInt);
                            dialog.dismiss();
                            AcNotification alert = new AcNotification();
                            alert.showAlert(true, getString(R.string.nfc_no_support_label), WriteNFC.this);
                        }else if( Arrays.asList(nfc_tag.getTechList()).contains(Ndef.class.getName()) ) {
                            Integer msgSizeInt = ndef_message.toByteArray().length;
                            Ndef ndef = Ndef.get(nfc_tag);
                            // getMaxSize is the tag's NDEF capacity in bytes, compared with the
                            // serialized message, which is the two text payloads plus their record
                            // headers.
                            Integer nfcSizeInt = ndef.getMaxSize();
                            Log.i("NFC Message"," Message SIZE(in bytes):"+msgSizeInt);
                            // A message exactly as large as the tag's capacity still fits.
                            if(nfcSizeInt >= msgSizeInt){
                                // writeTag returns false when connecting or writing throws, which
                                // leads to the write-failed alert.
                                boolean writeStatus = writeTag(nfc_tag, ndef_message);
                                if (writeStatus){
                                    dialog.dismiss();
                                    // The success sheet shows the stop name; its done button also
                                    // finishes the activity, while its close icon only dismisses
                                    // the sheet.
                                    final View scan_success_vw = getLayoutInflater().inflate(R.layout.nfc_scan_success, null);

                                    TextView header_txt_vw = (TextView) scan_success_vw.findViewById(R.id.header_txt);
                                    header_txt_vw.setText(getString(R.string.success_label));
                                    TextView recorded_label = (TextView) scan_success_vw.findViewById(R.id.recorded_label);
                                    recorded_label.setText(getString(R.string.nfc_ready_label));
                                    TextView cp_name_view = (TextView) scan_success_vw.findViewById(R.id.cp_name_view);
                                    cp_name_view.setText(cp_name);

                                    TextView action_scan_nfc_done = (TextView) scan_success_vw.findViewById(R.id.action_scan_nfc_done);
                                    ImageView close_success_dialog = (ImageView) scan_success_vw.findViewById(R.id.btn_close_dialog);
                                    final BottomSheetDialog success_dialog = new BottomSheetDialog(WriteNFC.this);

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
                                            finish();
                                        }
                                    });
                                    success_dialog.setContentView(scan_success_vw);
                                    success_dialog.show();
                                }else{
                                    dialog.dismiss();
                                    AcNotification alert = new AcNotification();
                                    alert.showAlert(false, getString(R.string.write_tag_failed_msg), WriteNFC.this);
                                }
                            }else{
                                dialog.dismiss();
                                AcNotification alert = new AcNotification();
                                alert.showAlert(true, getString(R.string.nfc_memory_not_sufficient_msg), WriteNFC.this);
                            }
                        }
                    }else{
                        dialog.dismiss();
                        AcNotification alert = new AcNotification();
                        alert.showAlert(false, getString(R.string.no_nfc_tag_label), WriteNFC.this);
                    }
                }catch (NFCNotSupported e) {
                    // verifyNFC throws before any sheet is shown: no adapter means unsupported, an
                    // adapter that is switched off means not enabled.
                    AcNotification alert = new AcNotification();
                    alert.showAlert(true, getString(R.string.nfc_not_supp_label), WriteNFC.this);
                }catch (NFCNotEnabled e) {
                    AcNotification alert = new AcNotification();
                    alert.showAlert(false, getString(R.string.nfc_not_enabled_label), WriteNFC.this);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; every other item is reported as unhandled.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    /**
     * Builds a two-record NDEF message: first a text record holding the fixed marker string, then
     * a text record holding the given GUID. Both payloads use the NFC Forum Text record layout: a
     * status byte whose low bits hold the language-code length, then the language code, then the
     * text. If any step throws, for example on a null cp_guid, the exception is logged and null is
     * returned.
     */
    public NdefMessage createCheckpoint(String cp_guid) {
        try {
            byte[] langBytes = Locale.US.getLanguage().getBytes("UTF-8");
            byte[] guid_bytes = cp_guid.getBytes("UTF-8");
            byte[] flag_byte = "GK_GUARD_PATROL_NFC_FLAG".getBytes("UTF-8");
            int langLength = langBytes.length;
            int textLength = guid_bytes.length;
            int textFlagLength = flag_byte.length;

            // Locale.US.getLanguage() is "en", so langLength is 2 and the status byte is 0x02,
            // with bit 7 clear marking UTF-8 text. A 36-byte GUID gives a 1 + 2 + 36 = 39 byte
            // payload, and the 24-byte marker gives 27.
            ByteArrayOutputStream payload = new ByteArrayOutputStream(1 + langLength + textLength);
            payload.write((byte) (langLength & 0x1F));
            payload.write(langBytes, 0, langLength);
            payload.write(guid_bytes, 0, textLength);

            ByteArrayOutputStream payload_flag = new ByteArrayOutputStream(1 + langLength + textFlagLength);
            payload_flag.write((byte) (langLength & 0x1F));
            payload_flag.write(langBytes, 0, langLength);
            payload_flag.write(flag_byte, 0, textFlagLength);

            flag_record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload_flag.toByteArray());
            NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload.toByteArray());
            // The record order is fixed, with the marker record first and the GUID record second.
            return new NdefMessage(new NdefRecord[]{flag_record, record});
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes the message through Ndef when the tag offers it, or formats the tag with the message
     * in one step through NdefFormatable when it does not. A null tag, or an exception while
     * connecting, formatting or writing, returns false.
     */
    public boolean writeTag(Tag tag, NdefMessage message) {
        if (tag == null) {
            return false;
        }
        try {
            // Get an instance of Ndef for the tag.
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // If the tag is not formatted, format it with the message
                NdefFormatable format = NdefFormatable.get(tag);
                if (format != null) {
                    try {
                        format.connect();
                        format.format(message);
                        format.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            } else {
                try {
                    ndef.connect();
                    ndef.writeNdefMessage(message);
                } finally {
                    // The close step runs even if the write throws, so the connection is released
                    // before the outer catch returns false; a failing close is only logged.
                    try {
                        ndef.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Recreates the manager, pending intent and filters on every resume, then enables foreground
     * dispatch so tapped tags go to this activity while it is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try{
            nfcMger = new NFCManager(this);

            Intent nfcIntent = new Intent(this, getClass());
            // SINGLE_TOP delivers the tag intent to onNewIntent of this instance instead of
            // starting another copy of the activity.
            nfcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The intent is mutable so the system can add the tag extras when it fires it.
            pendingIntent = PendingIntent.getActivity(this, 0, nfcIntent, PendingIntent.FLAG_MUTABLE);
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            nfcIntentFilter = new IntentFilter[] {tech, tag, ndef};

            // Each inner array lists technologies that must all be present, and a tag matches if
            // any row matches, so a tag offering any one of these four qualifies.
            techList = new String[][] {
                    { Ndef.class.getName() },
                    { NdefFormatable.class.getName() },
                    { MifareUltralight.class.getName() },
                    { NfcA.class.getName() }
            };

            nfcAdpt = NfcAdapter.getDefaultAdapter(this);
            // verifyNFC runs before the enable call, so without an adapter or with NFC off, the
            // exception skips enabling dispatch.
            nfcMger.verifyNFC();
            nfcAdpt.enableForegroundDispatch(this, pendingIntent, nfcIntentFilter, techList);
        }catch (NFCNotSupported e) {
            AcNotification alert = new AcNotification();
            alert.showAlert(true, getString(R.string.nfc_not_supp_label), WriteNFC.this);
        }catch (NFCNotEnabled e) {
            AcNotification alert = new AcNotification();
            alert.showAlert(false, getString(R.string.nfc_not_enabled_label), WriteNFC.this);
        } catch (Exception e) {
            // Any other failure is only logged and leaves dispatch off.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // nfcAdpt is null on a device without NFC; foreground dispatch may only stay enabled while
        // the activity is resumed, so it is turned off here.
        if(nfcAdpt != null) {
            nfcAdpt.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the tag is kept, not the intent itself; an intent without a tag extra sets nfc_tag
        // to null, so the next press reports that no tag was found.
        nfc_tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.d(getLocalClassName(), "onNewIntent: "+intent.getAction());
    }

    /**
     * Checks NFC availability for the activity; each check looks the adapter up again, so a change
     * to the NFC setting is seen on the next call.
     */
    public class NFCManager {
        private Activity activity;
        private NfcAdapter nfcAdpt;

        public NFCManager(Activity activity) {
            this.activity = activity;
        }

        /**
         * Throws NFCNotSupported when there is no adapter, otherwise NFCNotEnabled when NFC is
         * switched off, and returns normally only when NFC is on.
         */
        public void verifyNFC() throws NFCNotSupported, NFCNotEnabled {

            nfcAdpt = NfcAdapter.getDefaultAdapter(activity);

            if (nfcAdpt == null)
                throw new NFCNotSupported();

            else if (!nfcAdpt.isEnabled())
                throw new NFCNotEnabled();

        }

    }
}
