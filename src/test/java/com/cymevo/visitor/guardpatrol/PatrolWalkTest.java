/*
 * Drives a guard patrol under Robolectric: start a route from the patrol home, take a start
 * selfie, scan checkpoints by QR and NFC out of order, then finish with an end selfie, and check
 * that the route log syncs and both photos are uploaded. Each screen is built by hand from the
 * intent its caller started for result. Results go back through answer and handBack, innermost
 * screen first, so the calls unwind the activity stack in order. Further tests cover recreation
 * keeping the log, a free scan from the dashboard, an unknown code, and patrol pushes whose
 * notification tap opens the patrol home.
 */
package com.cymevo.visitor.guardpatrol;

import static com.cymevo.visitor.TestSupport.nextStarted;
import static com.cymevo.visitor.TestSupport.waitFor;
import static com.cymevo.visitor.guardpatrol.PatrolRoutesTest.routeRow;
import static com.cymevo.visitor.guardpatrol.PatrolStopsTest.POOL;
import static com.cymevo.visitor.guardpatrol.PatrolStopsTest.dialogView;
import static com.cymevo.visitor.guardpatrol.PatrolStopsTest.fix;
import static com.cymevo.visitor.guardpatrol.PatrolStopsTest.patrolHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;

import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.auth.ACVisitorLogin;
import com.cymevo.visitor.gcm.FCMMessageReceiver;
import com.cymevo.visitor.gcm.GCMNotificationClickReceiver;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.vinay.stepview.models.Step;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import standin.StandIns;

/** Walking a patrol, free checkpoint scans from the dashboard, and the patrol pushes. */
@RunWith(AppRunner.class)
public class PatrolWalkTest {
    /**
     * Checkpoint GUIDs of the first and third stops; POOL from PatrolStopsTest is the middle one,
     * as the step-state strings below show.
     */
    static final String MAIN_GATE = "6f1c2b7e-0001-4000-8000-000000000001";
    static final String BACK_GATE = "6f1c2b7e-0003-4000-8000-000000000003";

    Application app;
    ACPatrolDataSource ds;

    @Before
    public void signIn() throws Exception {
        // Fresh data comes first, then the sign-in, and only then is the data source fetched from
        // the application used by this test.
        TestSupport.freshStandIns();
        TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        ds = ACPatrolDataSource.getInstanceDataSource(app);
        // Granted before any screen is built, since the selfie, location and scan steps these
        // tests drive run right after setup.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Gives the enabled GPS provider a fix, passed through the fix helper, before any patrol
        // screen reads location.
        shadowOf(lm).simulateLocation(fix(12.9716, 77.5946));
        // Hardware, system feature and adapter state are all set before getDefaultAdapter is
        // called on the next lines, so that call returns an adapter that can then be switched on
        // for ScanNFC.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /**
     * Pops the next start-for-result the activity recorded, so each launch can be read only once;
     * a second call for the same launch gets the following one instead.
     */
    static IntentForResult startedForResult(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Hands the callee's result to the caller under the request code it was started with. */
    static void handBack(Activity caller, IntentForResult request, Activity callee) {
        // Moves the callee's result code and data to the caller, simulating what the framework
        // does when the callee finishes.
        shadowOf(caller).callOnActivityResult(request.requestCode, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /**
     * Answers the caller's latest start-for-result with RESULT_OK, as an external app would, and
     * consumes that pending launch.
     */
    static void answer(Activity caller, Intent result) {
        shadowOf(caller).callOnActivityResult(startedForResult(caller).requestCode, Activity.RESULT_OK, result);
    }

    /**
     * Builds the tag payload with ScanNFC.NFC_FLAG as the first record and the checkpoint GUID as
     * the second, each as an English text record.
     */
    static NdefMessage checkpointTag(String guid) {
        return new NdefMessage(NdefRecord.createTextRecord("en", ScanNFC.NFC_FLAG), NdefRecord.createTextRecord("en", guid));
    }

    /**
     * Builds ScanQR from the intent the caller launched and feeds its own scanner launch the GUID.
     * The result reaches the caller only when ScanQR finished in response; if it stays open, the
     * caller gets nothing.
     */
    static void scanByQr(Activity caller, String guid) {
        IntentForResult scan = startedForResult(caller);
        ScanQR q = Robolectric.buildActivity(ScanQR.class, scan.intent).setup().get();
        answer(q, new Intent().putExtra(ScanQR.SCAN_RESULT, guid));
        if (q.isFinishing()) handBack(caller, scan, q);
    }

    static void scanByNfc(Activity caller, String guid) {
        IntentForResult scan = startedForResult(caller);
        ActivityController<ScanNFC> c = Robolectric.buildActivity(ScanNFC.class, scan.intent).setup();
        // Delivers an NDEF_DISCOVERED intent to the already running ScanNFC via newIntent, the way
        // a tag arrives at a foreground activity, then hands its result back unconditionally.
        c.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {checkpointTag(guid)}));
        handBack(caller, scan, c.get());
    }

    /**
     * Flattens the step view into one string, for example "Main Gate=COMPLETED Pool=CURRENT", and
     * trims the trailing space left by the last step.
     */
    static String states(List<Step> steps) {
        StringBuilder sb = new StringBuilder();
        for (Step s : steps) sb.append(s.getName()).append('=').append(s.getState()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void walksARouteInCheckpointOrderAndUploadsTheLogWithBothPhotos() throws Exception {
        GuardPatrolHome gp = patrolHome();
        // The start button launches the selfie screen first, not the walk; the walk is started by
        // the selfie screen once it has a photo.
        routeRow(gp, 1).findViewById(R.id.btn_start_patrol).performClick(); // Night round
        IntentForResult selfie = startedForResult(gp);
        PatrolSelfie start = Robolectric.buildActivity(PatrolSelfie.class, selfie.intent).setup().get();
        answer(start, TestSupport.photo(app, "start.jpg"));
        // The walk is a child of the start selfie, so its result must later go to the selfie
        // screen and not to the home screen.
        IntentForResult walkIntent = startedForResult(start);
        PatrolRouteScan walk = Robolectric.buildActivity(PatrolRouteScan.class, walkIntent.intent).setup().get();
        assertEquals("Main Gate=CURRENT Pool=NOT_COMPLETED Back Gate=NOT_COMPLETED", states(walk.stepList));

        // The scan row opens a dialog offering QR or NFC, and the chosen button then launches the
        // matching scanner on the walk.
        walk.findViewById(R.id.scan_row).performClick();
        dialogView(R.id.btn_scan_qr).performClick();
        scanByQr(walk, MAIN_GATE);
        walk.findViewById(R.id.scan_row).performClick();
        dialogView(R.id.btn_scan_nfc).performClick();
        scanByNfc(walk, BACK_GATE); // Pool skipped
        // Scanning Back Gate out of order completes it, but CURRENT stays on the first unscanned
        // stop, Pool.
        assertEquals("Main Gate=COMPLETED Pool=CURRENT Back Gate=COMPLETED", states(walk.stepList));

        walk.findViewById(R.id.btn_comp_patrol).performClick();
        // Two stops were scanned and Pool was missed, giving the counts 2 and 1 in the completion
        // dialog.
        assertEquals("2", ((TextView) dialogView(R.id.cp_scanned_value)).getText().toString());
        assertEquals("1", ((TextView) dialogView(R.id.cp_missed_value)).getText().toString());
        // Confirming completion makes the walk launch the end selfie, marked with log_status
        // Completed.
        dialogView(R.id.delete_dialog).performClick();
        IntentForResult endIntent = startedForResult(walk);
        assertEquals("Completed", endIntent.intent.getStringExtra("log_status"));
        PatrolSelfie end = Robolectric.buildActivity(PatrolSelfie.class, endIntent.intent).setup().get();
        answer(end, TestSupport.photo(app, "end.jpg"));
        // The results unwind innermost first: end selfie to walk, walk to start selfie, then start
        // selfie to home.
        handBack(walk, endIntent, end);
        handBack(start, walkIntent, walk);
        handBack(gp, selfie, start);

        // The upload runs in the background, so the test polls until no unsynced route log is
        // left, closing each cursor it opens.
        waitFor(() -> {
            Cursor c = ds.getUnSyncRouteLogs();
            int n = c.getCount();
            c.close();
            return n == 0;
        });
        // Uploaded file names carry a varying prefix, so the checks below match only the
        // ___start.jpg and ___end.jpg endings.
        File images = StandIns.dir().resolve("objects").resolve(StandIns.BUCKET).resolve("user_content/patrol_guard_image").toFile();
        List<String> uploaded = new ArrayList<>();
        try (Stream<java.nio.file.Path> s = Files.list(images.toPath())) {
            s.forEach(p -> uploaded.add(p.getFileName().toString()));
        }
        assertTrue(uploaded.toString(), uploaded.stream().anyMatch(n -> n.endsWith("___start.jpg")));
        assertTrue(uploaded.toString(), uploaded.stream().anyMatch(n -> n.endsWith("___end.jpg")));

        // The swipes tab should list just the two scanned checkpoints; the skipped Pool adds no
        // row.
        ListView swipes = swipesTab(patrolHome());
        waitFor(() -> swipes.getAdapter() != null && swipes.getAdapter().getCount() == 2);
    }

    @Test
    public void aRecreatedPatrolScreenKeepsItsLogAndScans() throws Exception {
        // Opens route 91 directly, without a selfie, because only the log and scan state across
        // recreation matter here.
        ActivityController<PatrolRouteScan> c = Robolectric.buildActivity(PatrolRouteScan.class, new Intent().putExtra("route_id", "91")).setup();
        c.get().findViewById(R.id.scan_row).performClick();
        dialogView(R.id.btn_scan_qr).performClick();
        scanByQr(c.get(), MAIN_GATE);
        String log = c.get().route_log_guid;
        // recreate destroys and rebuilds the activity; the assertions below check the log GUID and
        // the step states survive it.
        c.recreate(); // e.g. the device is turned while a scanner is open
        assertEquals(log, c.get().route_log_guid);
        assertEquals("Main Gate=COMPLETED Pool=CURRENT Back Gate=NOT_COMPLETED", states(c.get().stepList));
    }

    static ListView swipesTab(GuardPatrolHome gp) {
        ((TabLayout) gp.findViewById(R.id.tab_frame)).getTabAt(2).select();
        // Idling the main looper runs the work posted by the tab switch, so the swipes list exists
        // before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return gp.findViewById(R.id.swipes_list);
    }

    @Test
    public void aFreeScanFromTheDashboardIsRecordedUploadedAndListedForToday() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // The dashboard menu item opens the same QR/NFC dialog as the patrol walk, with no route
        // involved.
        shadowOf(home).clickMenuItem(R.id.btn_scan_code);
        dialogView(R.id.btn_scan_qr).performClick();
        ScanQR q = Robolectric.buildActivity(ScanQR.class, nextStarted(home)).setup().get();
        answer(q, new Intent().putExtra(ScanQR.SCAN_RESULT, POOL));
        assertEquals("Pool", ((TextView) dialogView(R.id.cp_name_view)).getText().toString());
        // A swipe row is removed once it is uploaded, so an empty table means the upload finished;
        // the listing check below proves a swipe was recorded.
        waitFor(() -> {
            Cursor c = ds.getPatrolStopSwipes();
            int n = c.getCount();
            c.close();
            return n == 0; // uploaded, then removed
        });

        ListView swipes = swipesTab(patrolHome());
        waitFor(() -> swipes.getAdapter() != null && swipes.getAdapter().getCount() == 1);
        assertEquals("Pool", ((TextView) swipes.getAdapter().getView(0, null, swipes).findViewById(R.id.stop_name_txt)).getText().toString());
    }

    @Test
    public void anUnknownCodeRecordsNoSwipe() throws Exception {
        // ScanQR is built with no calling screen, and its scanner is answered with a code that
        // matches no stop.
        ScanQR q = Robolectric.buildActivity(ScanQR.class).setup().get();
        answer(q, new Intent().putExtra(ScanQR.SCAN_RESULT, "not-a-stop"));
        Cursor c = ds.getPatrolStopSwipes();
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void patrolPushesPostNotificationsAndATapOpensThePatrol() throws Exception {
        // A credential with a PIN is saved before the service is created and messages arrive.
        new ACVisitorLogin(app).saveCredential(TestSupport.GATE_USER, TestSupport.GATE_PASSWORD, "1234"); // the PIN step
        FCMMessageReceiver fcm = Robolectric.buildService(FCMMessageReceiver.class).create().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both choices carry the same payload; each is expected to post its own notification,
        // looked up below by tag and id.
        for (String choice : new String[] {"1005", "1004"}) {
            fcm.onMessageReceived(new RemoteMessage.Builder("gate@fcm").addData("comm_id", "101").addData("notify_choice", choice)
                    .addData("notification_title", "Night round").addData("notification_detail", "Time for the night round")
                    .addData("comm_name", "Green Meadows").build());
        }
        assertEquals("Night round", shadowOf(nm).getNotification(MissedRouteNotification.NOTIFICATION_TAG, 12).extras.getString(Notification.EXTRA_TITLE));
        Notification start = shadowOf(nm).getNotification(StartRouteNotification.NOTIFICATION_TAG, 11);
        // Takes the intent wrapped in the notification's PendingIntent and hands it straight to
        // the click receiver, which should then start GuardPatrolHome.
        Intent tap = shadowOf(start.contentIntent).getSavedIntent();
        new GCMNotificationClickReceiver().onReceive(app, tap);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(GuardPatrolHome.class.getName(), opened.getComponent().getClassName());
    }
}
