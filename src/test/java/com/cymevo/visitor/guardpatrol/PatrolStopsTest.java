/*
 * Exercises patrol stops end to end. It opens GuardPatrolHome from HomeScreen; creates, renames,
 * moves and deletes stops in AddEditPatrolStop; saves QR bitmaps from QRGenerated; writes an NFC
 * tag from WriteNFC; and searches stops down to their swipes. The static helpers patrolHome,
 * dialogView and serverStops are shared with PatrolRoutesTest. Locations come from fix() passed to
 * onLocationChanged, the NFC tag is backed by a dynamic proxy, and server state is read through a
 * fresh sign-in.
 */
package com.cymevo.visitor.guardpatrol;

import static com.cymevo.visitor.TestSupport.nextStarted;
import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.AppRunner;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Patrol home and the stops tab: list, create, edit, delete, QR code, NFC tag, search and swipes. */
@RunWith(AppRunner.class)
public class PatrolStopsTest {
    /**
     * Guid of the seeded Pool stop, which the tests use with id 82, area Club House and
     * coordinates 12.9720, 77.5950.
     */
    static final String POOL = "6f1c2b7e-0002-4000-8000-000000000002";

    Application app;

    /**
     * Storage, location and camera are granted and GPS is enabled up front, so no screen stops to
     * ask.
     */
    @Before
    public void signIn() throws Exception {
        TestSupport.freshStandIns();
        TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Builds a GPS-provider Location at the given coordinates, stamped with the current time.
     */
    static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Requires the guard patrol button to be visible on the dashboard, clicks it, and builds
     * GuardPatrolHome from the started intent, failing if anything else was started.
     */
    static GuardPatrolHome patrolHome() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        Button patrol = home.findViewById(R.id.btn_guard_patrol);
        assertEquals(View.VISIBLE, patrol.getVisibility());
        patrol.performClick();
        Intent i = nextStarted(home);
        assertEquals(GuardPatrolHome.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(GuardPatrolHome.class, i).setup().get();
    }

    /**
     * Fails unless the most recent dialog is still showing, so callers use it right after the
     * action that opens the dialog.
     */
    static View dialogView(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d.findViewById(id);
    }

    /** Names of the stops the server holds, as a new sign-in stores them. */
    static List<String> serverStops(Context c) throws Exception {
        TestSupport.signIn();
        List<String> names = new ArrayList<>();
        android.database.Cursor cur = ACPatrolDataSource.getInstanceDataSource(c).getPatrolStops();
        for (; !cur.isAfterLast(); cur.moveToNext()) {
            names.add(cur.getString(cur.getColumnIndex("stop_name")) + "@" + cur.getString(cur.getColumnIndex("stop_latitude")));
        }
        cur.close();
        return names;
    }

    @Test
    public void dashboardOpensThePatrolHomeAndItsTabsGetPermissionResults() {
        GuardPatrolHome gp = patrolHome();
        // The home screen has three tabs.
        assertEquals(3, ((TabLayout) gp.findViewById(R.id.tab_frame)).getTabCount());
        // A granted location result with request code 450 must make the home screen start
        // AddEditPatrolStop.
        gp.onRequestPermissionsResult(450, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        Intent add = nextStarted(gp);
        assertEquals(AddEditPatrolStop.class.getName(), add.getComponent().getClassName());
        // The default is true, so a missing is_edit extra would fail; the screen must explicitly
        // ask for add mode.
        assertEquals(false, add.getBooleanExtra("is_edit", true));
    }

    @Test
    public void createsAStopAtTheDevicesLocationAndOffersItsQrCode() throws Exception {
        GuardPatrolHome gp = patrolHome();
        gp.findViewById(R.id.action_add_new_stop).performClick();
        AddEditPatrolStop a = Robolectric.buildActivity(AddEditPatrolStop.class, nextStarted(gp)).setup().get();
        ((EditText) a.findViewById(R.id.patrolling_point_txt)).setText("Pump House");
        ((EditText) a.findViewById(R.id.patrolling_area_txt)).setText("Garden");
        ((CheckBox) a.findViewById(R.id.add_geo_tag_check)).setChecked(true);
        a.onLocationChanged(fix(12.9801, 77.6012)); // the fused provider's fix: Play services can't connect here
        a.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.google.android.material.bottomsheet.BottomSheetDialog);
        dialogView(R.id.btn_scan_qr).performClick();
        Intent qr = nextStarted(a);
        assertEquals(QRGenerated.class.getName(), qr.getComponent().getClassName());
        assertEquals("Pump House", qr.getStringExtra("stop_name"));
        // The stop guid carried to the QR screen must already map to a local stop id.
        assertNotNull(ACPatrolDataSource.getInstanceDataSource(a).getStopIDByGuid(qr.getStringExtra("stop_guid")));
        assertTrue(serverStops(a).contains("Pump House@12.9801"));
    }

    @Test
    public void renamesAStopKeepingItsLocationThenMovesItToTheCurrentLocation() throws Exception {
        GuardPatrolHome gp = patrolHome();
        ListView stops = gp.findViewById(R.id.gp_stops_list);
        View row = stops.getAdapter().getView(2, null, stops); // sorted: Back Gate, Main Gate, Pool
        row.findViewById(R.id.edit_patrol_point).performClick();
        Intent edit = nextStarted(gp);
        // The third row's edit intent must carry Pool's guid.
        assertEquals(POOL, edit.getStringExtra("stop_guid"));
        AddEditPatrolStop a = Robolectric.buildActivity(AddEditPatrolStop.class, edit).setup().get();
        // The editor shows the stored latitude and longitude joined by a comma.
        assertEquals("12.9720,77.5950", ((EditText) a.findViewById(R.id.enter_lat_loc_txt)).getText().toString());
        ((EditText) a.findViewById(R.id.patrolling_point_txt)).setText("Pool Deck");
        a.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.google.android.material.bottomsheet.BottomSheetDialog);
        // The bottom sheet header shows the update label, since this is an edit.
        assertEquals(a.getString(R.string.update_cp_label), ((TextView) dialogView(R.id.header_label)).getText().toString());
        // Renaming kept the stored latitude 12.9720.
        assertTrue(serverStops(a).contains("Pool Deck@12.9720"));

        // The same edit intent with the new name opens a second editor. The current-location
        // button takes the 12.5, 77.25 fix, and after confirming the update the server holds
        // latitude 12.5.
        AddEditPatrolStop b = Robolectric.buildActivity(AddEditPatrolStop.class, edit.putExtra("stop_name", "Pool Deck")).setup().get();
        b.onLocationChanged(fix(12.5, 77.25));
        b.findViewById(R.id.btn_cur_loc).performClick();
        b.findViewById(R.id.btn_submit).performClick();
        dialogView(R.id.delete_dialog).performClick(); // "Update"
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.google.android.material.bottomsheet.BottomSheetDialog);
        assertTrue(serverStops(b).contains("Pool Deck@12.5"));
    }

    @Test
    public void aNewLocationKeptByGoingBackFromClearIsSaved() throws Exception {
        Intent edit = new Intent().putExtra("is_edit", true).putExtra("stop_guid", POOL).putExtra("stop_name", "Pool")
                .putExtra("stop_area", "Club House").putExtra("stop_id", "82").putExtra("stop_lat", "12.9720").putExtra("stop_long", "77.5950");
        AddEditPatrolStop a = Robolectric.buildActivity(AddEditPatrolStop.class, edit).setup().get();
        a.onLocationChanged(fix(12.5, 77.25));
        a.findViewById(R.id.btn_cur_loc).performClick();
        // Clear asks for confirmation. Going back keeps the location taken just before, so the
        // update still saves 12.5.
        a.findViewById(R.id.btn_clear_loc_layout).performClick();
        dialogView(R.id.cancel_dialog).performClick(); // "No, go back"
        a.findViewById(R.id.btn_submit).performClick();
        dialogView(R.id.delete_dialog).performClick(); // "Update"
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.google.android.material.bottomsheet.BottomSheetDialog);
        assertTrue(serverStops(a).contains("Pool@12.5"));
    }

    @Test
    public void deletesAStopFromItsEditor() throws Exception {
        Intent edit = new Intent().putExtra("is_edit", true).putExtra("stop_guid", POOL).putExtra("stop_name", "Pool")
                .putExtra("stop_area", "Club House").putExtra("stop_id", "82");
        AddEditPatrolStop a = Robolectric.buildActivity(AddEditPatrolStop.class, edit).setup().get();
        // Delete is chosen from the menu and confirmed. The editor finishes, and the stop must be
        // gone both locally and on the server.
        shadowOf(a).clickMenuItem(R.id.delete_stop_item);
        dialogView(R.id.delete_dialog).performClick();
        waitFor(a::isFinishing);
        assertNull(ACPatrolDataSource.getInstanceDataSource(a).getStopNameByGuid(POOL));
        List<String> server = serverStops(a);
        // The server list is the failure message, so any remaining Pool entry shows up in it.
        assertTrue(server.toString(), server.stream().noneMatch(s -> s.startsWith("Pool@")));
    }

    @Test
    public void deletingAStopTheServerDoesNotHoldShowsTheSystemError() throws Exception {
        // This guid and id belong to no seeded stop, so the delete fails. The system error alert
        // must appear once the screen's progress dialog has closed.
        Intent edit = new Intent().putExtra("is_edit", true).putExtra("stop_guid", "6f1c2b7e-0009-4000-8000-000000000009")
                .putExtra("stop_name", "Tower").putExtra("stop_area", "Roof").putExtra("stop_id", "89");
        AddEditPatrolStop a = Robolectric.buildActivity(AddEditPatrolStop.class, edit).setup().get();
        shadowOf(a).clickMenuItem(R.id.delete_stop_item);
        dialogView(R.id.delete_dialog).performClick();
        waitFor(() -> !a.dialog.isShowing());
        assertEquals(a.getString(R.string.systemErrorMessage),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void savesTheStopsQrCodeAsABitmapFile() throws Exception {
        Intent i = new Intent().putExtra("stop_guid", POOL).putExtra("stop_name", "Pool").putExtra("stop_area", "Club House");
        QRGenerated q = Robolectric.buildActivity(QRGenerated.class, i).setup().get();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the Downloads folder that the save writes into.
        downloads.mkdirs();
        q.findViewById(R.id.btn_save_qr).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        // A BMP file starts with the two ASCII bytes BM, so reading them checks the saved format.
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(new File(downloads, "Pool_qr.bmp"))) {
            assertEquals(2, in.read(head));
        }
        assertEquals("BM", new String(head, "US-ASCII"));
    }

    @Test
    public void savingTheQrCodeOfAStopWithAnEarlierStopsNameReplacesTheFile() throws Exception {
        // Two different stops, both named Gate, save to the same Gate_qr.bmp. Different bytes
        // after the second save show that it replaced the first file.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Gate_qr.bmp");
        saved.getParentFile().mkdirs();
        String[] guids = {"6f1c2b7e-0001-4000-8000-000000000001", "6f1c2b7e-0003-4000-8000-000000000003"};
        byte[][] files = new byte[2][];
        for (int n = 0; n < 2; n++) {
            Intent i = new Intent().putExtra("stop_guid", guids[n]).putExtra("stop_name", "Gate").putExtra("stop_area", "North");
            QRGenerated q = Robolectric.buildActivity(QRGenerated.class, i).setup().get();
            q.findViewById(R.id.btn_save_qr).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
            files[n] = Files.readAllBytes(saved.toPath());
        }
        assertFalse(java.util.Arrays.equals(files[0], files[1]));
    }

    @Test
    public void writesTheStopGuidToAnNfcTag() throws Exception {
        // Hardware, the package feature and the adapter's enabled state are all set, so WriteNFC
        // finds a usable adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Intent i = new Intent().putExtra("stop_guid", POOL).putExtra("stop_name", "Pool").putExtra("stop_area", "Club House");
        org.robolectric.android.controller.ActivityController<WriteNFC> c = Robolectric.buildActivity(WriteNFC.class, i).setup();
        final NdefMessage[] written = new NdefMessage[1];
        // A dynamic proxy implements INfcTag. It records the message passed to ndefWrite and
        // answers every call with TRUE, 0 or null according to its return type.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (p, m, args) -> {
                    if (m.getName().equals("ndefWrite")) written[0] = (NdefMessage) args[1];
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                });
        // Extras for the tag's single technology, 6, with an NDEF maximum length of 1024.
        Bundle ndefExtras = new Bundle();
        ndefExtras.putInt("ndefmaxlength", 1024);
        ndefExtras.putInt("ndefcardstate", 2);
        ndefExtras.putInt("ndeftype", 2);
        Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {6}, new Bundle[] {ndefExtras}, 1, 0L, service);
        tag.setConnectedTechnology(6); // Robolectric's tag technology connects only itself
        // The tag arrives through onNewIntent in an NDEF_DISCOVERED intent.
        c.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        c.get().findViewById(R.id.action_write_nfc).performClick();
        assertEquals("Pool", ((TextView) dialogView(R.id.cp_name_view)).getText().toString());
        // Reading back the written message with ScanNFC.readCheckpoint must give Pool's guid.
        assertEquals(POOL, ScanNFC.readCheckpoint(written[0]));
    }

    @Test
    public void nfcSwitchedOnWhileTheWriteScreenIsOpenIsUsedByWrite() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        // NFC is off when the screen opens and is switched on afterwards. Pressing write with no
        // tag present must then show the no-tag message, so the click sees the adapter as it is at
        // that moment.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        Intent i = new Intent().putExtra("stop_guid", POOL).putExtra("stop_name", "Pool").putExtra("stop_area", "Club House");
        WriteNFC w = Robolectric.buildActivity(WriteNFC.class, i).setup().get();
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        w.findViewById(R.id.action_write_nfc).performClick();
        assertEquals(w.getString(R.string.no_nfc_tag_label),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void searchesTheStopsAndShowsTheSwipesAtOne() throws Exception {
        ACPatrolDataSource ds = ACPatrolDataSource.getInstanceDataSource(app);
        // One swipe at Pool is inserted and synced. Waiting for the local swipe table to empty
        // shows the sync has finished.
        ds.insertPatrolStopSwipe("sw-1", POOL, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date()), null, null);
        new PatrolSwipesSyncCheck(app).startSyncService();
        waitFor(() -> ds.getPatrolStopSwipes().getCount() == 0);

        GuardPatrolHome gp = patrolHome();
        ((TabLayout) gp.findViewById(R.id.tab_frame)).getTabAt(2).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        gp.findViewById(R.id.action_search_stop).performClick();
        SearchStops s = Robolectric.buildActivity(SearchStops.class, nextStarted(gp)).setup().get();
        ((SearchView) ((androidx.appcompat.widget.Toolbar) s.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.btn_search_stops).getActionView()).setQuery("club", false);
        ListView list = s.findViewById(R.id.stops_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Clicking the only result opens ViewStopSwipes, which must list the single synced swipe.
        list.performItemClick(null, 0, 0);
        ViewStopSwipes v = Robolectric.buildActivity(ViewStopSwipes.class, nextStarted(s)).setup().get();
        ListView swipes = v.findViewById(R.id.swipes_list_view);
        waitFor(() -> swipes.getAdapter() != null && swipes.getAdapter().getCount() == 1);
    }
}
