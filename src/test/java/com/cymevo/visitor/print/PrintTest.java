/*
 * Tests the pass printing screen Act_Main against a Bluetooth printer chosen in Settings. The
 * system properties printer.output and printer.state steer the printer before each test and are
 * cleared after it; printer.output points at a temp file whose size shows whether anything was
 * printed. choosePrinter drives Settings through discovery, and print builds Act_Main and waits
 * for its first status dialog that is not a progress dialog. The tests check the dialog message,
 * the text held in the printer object (read by reflection) and the QR image, for launches from
 * VisitorPassStatus and PrintPass, with no printer set, and for each printer state.
 */
package com.cymevo.visitor.print;

import static com.cymevo.visitor.TestSupport.started;
import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACVisitorAndroidApplication;
import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.R;
import com.cymevo.visitor.Settings;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.core.PrintPass;
import com.cymevo.visitor.entry.VisitorPassStatus;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Printing a visitor pass on the Bluetooth printer chosen in Settings. The printer
 * library's licence stays refused, so the printer answers "library not valid" and prints nothing.
 */
@RunWith(AppRunner.class)
public class PrintTest {
    /**
     * MAC returned by discovery; choosePrinter checks that Settings stores it under
     * printer_device_mac_id.
     */
    static final String MAC = "00:11:22:33:44:55";

    ACVisitorAndroidApplication app;
    File printed;

    @Before
    public void signedIn() throws Exception {
        TestSupport.freshStandIns();
        TestSupport.signIn();
        app = (ACVisitorAndroidApplication) RuntimeEnvironment.getApplication();
        // Any printer connection held by the application is closed before the test chooses its
        // own, and again in the @After method.
        app.closeConn();
        printed = File.createTempFile("printer", ".bin");
        System.setProperty("printer.output", printed.getPath());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void printerBack() {
        app.closeConn();
        // System properties are JVM-wide, so a state set by one test must be cleared or it would
        // carry into the next test's printer.
        System.clearProperty("printer.output");
        System.clearProperty("printer.state");
        printed.delete();
    }

    /** Chooses the printer in Settings as the guard does: Bluetooth on, discovery picks a bonded printer. */
    void choosePrinter() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.btn_config_printer).performClick();
        // The one-element array lets the polling lambda keep the discovery intent. Other
        // activities Settings starts first are skipped until discovery shows up.
        Intent[] discovery = new Intent[1];
        waitFor(() -> {
            Intent i = TestSupport.nextStarted(settings);
            if (i != null && i.getComponent().getClassName().equals(Act_BTDiscovery.class.getName())) discovery[0] = i;
            return discovery[0] != null;
        });
        // Mimics the extras discovery returns for a device; BOND uses the app's own bonded string
        // so the value matches what Settings compares against.
        Intent picked = new Intent().putExtra("NAME", "Gate printer").putExtra("MAC", MAC).putExtra("COD", "1664")
                .putExtra("RSSI", "-40").putExtra("DEVICE_TYPE", "1")
                .putExtra("BOND", settings.getString(R.string.actDiscovery_bond_bonded));
        // receiveResult matches the stored discovery intent to its request code, so the exact
        // intent started must be passed back.
        shadowOf(settings).receiveResult(discovery[0], Activity.RESULT_OK, picked);
        // The connection is made in the background, so the test waits for it before checking the
        // saved MAC.
        waitFor(() -> app.getComm() != null);
        assertEquals(MAC, app.getSharedPreferences("Login", 0).getString("printer_device_mac_id", null));
    }

    /** Runs the print screen with the given launching intent and returns it once it shows its status dialog. */
    static Act_Main print(Intent intent) throws Exception {
        Act_Main main = Robolectric.buildActivity(Act_Main.class, intent).setup().get();
        // ProgressDialog is itself an AlertDialog, so it is skipped; the wait ends on the dialog
        // that holds the status message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return main;
    }

    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getMessage().toString();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work the click posts, such as finishing the screen or starting the next
        // one, before the test checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** What the app handed to the printer library and the library holds, unprinted. */
    static String heldByPrinter() throws Exception {
        // Reads the private queue field of whatever class Act_Main.ptr holds, then decodes its
        // bytes as UTF-8.
        Field f = Act_Main.ptr.getClass().getDeclaredField("queue");
        f.setAccessible(true);
        return ((ByteArrayOutputStream) f.get(Act_Main.ptr)).toString("UTF-8");
    }

    /**
     * Copies the bitmap's ARGB pixels row by row into ZXing's luminance source; decode throws if
     * no QR code is found.
     */
    static String decodeQr(String bmpPath) throws Exception {
        Bitmap b = BitmapFactory.decodeFile(bmpPath);
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    @Test
    public void passFromVisitorPassStatusReachesThePrinterAndTheLicenceIsRefused() throws Exception {
        choosePrinter();
        // The second argument, 11, shows on the pass as Block A - A-101, as the assertions below
        // expect.
        String guid = TestSupport.storeDecidedPass("Ravi Shankar", "11", "P-1001", "KA09ZZ0001", "approved");
        VisitorPassStatus status = Robolectric.buildActivity(VisitorPassStatus.class,
                new ACHelper().getIntentForVisitorPassStatusScreen(app, guid)).setup().get();
        Toolbar toolbar = status.findViewById(R.id.toolbar);
        // The print item must be visible on the toolbar before selecting it means anything.
        assertTrue(toolbar.getMenu().findItem(R.id.btn_print_pass).isVisible());
        status.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.btn_print_pass));

        Intent printIntent = started(status, Act_Main.class);
        Act_Main main = print(printIntent);
        assertEquals(main.getString(R.string.library_not_valid_msg), dialogMessage());
        String held = heldByPrinter();
        // The expected layout puts the two parts of the visitor's name on separate lines.
        assertTrue(held, held.contains("Visitor Name: Ravi\nShankar\n"));
        assertTrue(held, held.contains("To Visit: Block A - A-101"));
        assertTrue(held, held.contains("Pass No: P-1001"));
        assertTrue(held, held.contains("Vehicle No:KA09ZZ0001"));
        assertTrue(held, held.contains("========================"));
        // The QR image saved at ImageLocation must decode back to the pass GUID.
        assertEquals(guid, decodeQr(main.ImageLocation));
        // With the licence refused, the output file stays at zero bytes even though the text was
        // queued.
        assertEquals("nothing printed without a licence", 0, Files.size(printed.toPath()));
    }

    @Test
    public void passFromPrintPassCarriesItsFieldsAndReturnsHome() throws Exception {
        choosePrinter();
        // The vehicle number is left empty, and no vehicle field is checked in the bundle below.
        String guid = TestSupport.storeDecidedPass("Asha Guest", "21", "P-1002", "", "approved");
        PrintPass printPass = Robolectric.buildActivity(PrintPass.class, new Intent().putExtra("guid", guid)).setup().get();
        printPass.findViewById(R.id.btn_print_pass).performClick();
        Intent printIntent = started(printPass, Act_Main.class);
        // PrintPass packs the pass fields into the vis_data bundle that Act_Main reads.
        Bundle data = printIntent.getBundleExtra("vis_data");
        assertEquals(guid, data.getString("guid"));
        assertEquals("Block B - B-201", data.getString("to_visit"));
        assertEquals("P-1002", data.getString("pass_num"));
        assertEquals("Asha Guest", data.getString("vis_name"));

        Act_Main main = print(printIntent);
        assertEquals(main.getString(R.string.library_not_valid_msg), dialogMessage());
        // Pressing the positive button finishes Act_Main. Its result, passed back to PrintPass,
        // makes PrintPass start HomeScreen.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        shadowOf(printPass).receiveResult(printIntent, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        started(printPass, com.cymevo.visitor.HomeScreen.class);
    }

    @Test
    public void noPrinterConfiguredAsksToConfigureOne() throws Exception {
        // No printer was chosen and only a GUID is supplied, so no MAC is stored when Act_Main
        // starts.
        Bundle data = new Bundle();
        data.putString("guid", "g-1");
        Act_Main main = print(new Intent().putExtra("vis_data", data));
        assertEquals(main.getString(R.string.printer_not_config_msg), dialogMessage());
        // The negative button on this dialog leads to Settings to set up a printer.
        press(AlertDialog.BUTTON_NEGATIVE);
        started(main, Settings.class);
    }

    @Test
    public void eachPrinterStateShowsItsMessage() throws Exception {
        choosePrinter();
        String guid = TestSupport.storeDecidedPass("Ravi", "11", "P-1003", "", "approved");
        Bundle data = new Bundle();
        data.putString("guid", guid);
        data.putString("comm_name", "Green Meadows");
        // Pairs a printer.state value with the name of the string resource it should show; names
        // are resolved at runtime through getIdentifier.
        String[][] states = {{"paper_out", "printer_paper_is_out_msg"}, {"platen_open", "printer_plater_is_open_msg"},
                {"low_voltage", "printer_improper_voltage_msg"}, {"no_response", "no_response_frm_printer"},
                {"fault", "printer_failed_msg"}, {"off", "printer_not_conn_msg"}};
        for (String[] s : states) {
            // The property is changed before each new Act_Main is built, and the positive press
            // closes that screen's dialog before the next round.
            System.setProperty("printer.state", s[0]);
            Act_Main main = print(new Intent().putExtra("vis_data", data));
            int id = main.getResources().getIdentifier(s[1], "string", main.getPackageName());
            // s[0] is the failure message, so a mismatch names the printer state that failed.
            assertEquals(s[0], main.getString(id), dialogMessage());
            press(AlertDialog.BUTTON_POSITIVE);
        }
        // None of the six states wrote any bytes to the output file.
        assertEquals("nothing printed", 0, Files.size(printed.toPath()));
    }
}
