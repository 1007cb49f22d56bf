/*
 * Tests the app's data sync end to end: a guard signs in, the login sync fills the community,
 * school-bus and visitor databases, and each test then changes server data through standIn or a
 * pass from another gate before checking the rows after a manual, periodic or legacy-service sync.
 * The static helpers sign in, enqueue a manual sync, post changes and read single values; being
 * public, they can be called from other test classes too. Progress is seen either by polling rows
 * with waitFor or by the sync's notification with id 2, whose text tells success from failure.
 * signedOut empties the tables after each test.
 */
package com.cymevo.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cymevo.visitor.db.ACCommunityDBHelper;
import com.cymevo.visitor.db.ACSchoolBusDBHelper;
import com.cymevo.visitor.db.ACVisitorDBHelper;
import com.cymevo.visitor.models.ImageDecoderRequestHandler;
import com.cymevo.visitor.sync.SyncRUMembersTask;
import com.squareup.picasso.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@RunWith(AppRunner.class)
public class AutoSyncWorkerTest {
    Application app;

    @Before
    public void signedInAndSynced() throws Exception {
        app = RuntimeEnvironment.getApplication();
        freshSignIn();
    }

    /** Leaves no signed-in guard behind for the next test class: the data sources outlive a test. */
    @After
    public void signedOut() {
        new ACHelper().clearDB(RuntimeEnvironment.getApplication());
    }

    /** Fresh stand-ins, a fresh install's empty tables, a guard's sign-in, and its login sync done. */
    public static void freshSignIn() throws Exception {
        TestSupport.freshStandIns();
        new ACHelper().clearDB(RuntimeEnvironment.getApplication()); // the data sources outlive a test
        // The order is fixed: reset, empty tables, then signIn, so the login sync writes into
        // empty tables and the counts checked later come from the server alone.
        TestSupport.signIn();
        // the login sync's last task (vehicles) records its time
        TestSupport.waitFor(() -> "1".equals(one(community(), "select count(*) from sync_state where datatype='vehicle'")));
    }

    /** Runs a manual sync as the menu's refresh (or the Community.db upgrade) enqueues it. */
    public static void manualSync() {
        // enqueue returns at once, so callers must poll for the sync's effects.
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).enqueue(new OneTimeWorkRequest.Builder(AutoSyncWorker.class)
                .setInputData(new Data.Builder().putBoolean("is_manual_sync", true).build()).build());
    }

    /**
     * The helper is looked up on every call rather than kept in a field, so a test never holds a
     * database from an earlier test.
     */
    public static SQLiteDatabase community() { return ACCommunityDBHelper.getInstance(RuntimeEnvironment.getApplication()).getDB(); }

    public static SQLiteDatabase visitors() { return ACVisitorDBHelper.getInstance(RuntimeEnvironment.getApplication()).getDB(); }

    /** The first column of the first row of a query, or null. */
    public static String one(SQLiteDatabase db, String sql, String... args) {
        // getString returns any column as text, e.g. count(*) over two rows gives "2", which is
        // why the assertions compare strings; null means the query returned no row.
        Cursor c = db.rawQuery(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    /** A form POST to the backend stand-in (the community office's console, a resident's app). */
    public static void standIn(String path, String... kv) throws Exception {
        StringBuilder b = new StringBuilder();
        // Reads kv as name, value pairs and URL-encodes only the values, e.g. ("kind", "vehicles",
        // "key", "veh_id") gives kind=vehicles&key=veh_id; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < kv.length; i += 2) b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/standin/" + path).openConnection();
        // setDoOutput switches the request to POST.
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
        // Any status other than 200 fails the calling test; the response body is closed unread.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** Another gate enters a visitor for someone who is not a resident (its host's push is not initiated). */
    public static JSONObject passAtAnotherGate(String name) throws Exception {
        // Locale.US keeps the date text independent of the default Locale; the fresh guid is how
        // callers later find the pass.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), guid = UUID.randomUUID().toString();
        ServerConnection conn = new ServerConnection("m_initiate_visitor_pass_workflow_url");
        conn.setIs_service_call(true);
        conn.addParams("guid", guid);
        conn.addParams("visitor_name", name);
        conn.addParams("number_of_visitors", "1");
        conn.addParams("visit_date_time", now);
        conn.addParams("in_date_time", now);
        conn.addParams("visiting_whoom", "-1");
        conn.addParams("to_meet", "Club office");
        AppResponseBean r = conn.getResponse(RuntimeEnvironment.getApplication());
        assertEquals(200, r.getStatusCode());
        // The server's pass_details is returned with the guid added, since callers look the pass
        // up by guid.
        return new JSONObject(r.getAppData()).getJSONObject("pass_details").put("guid", guid);
    }

    @Test
    public void loginSyncFillsTheTablesThenStoresPhotosEncrypted() throws Exception {
        // These counts are what one login sync yields; sync_state must record nine distinct data
        // types.
        SQLiteDatabase c = community(), v = visitors();
        assertEquals("2", one(c, "select count(*) from vehicles"));
        assertEquals("3", one(c, "select count(*) from member"));
        assertEquals("4", one(c, "select count(*) from ru_member"));
        assertEquals("2", one(c, "select count(*) from Maintanence_Staff"));
        assertEquals("2", one(c, "select count(*) from service_staff"));
        assertEquals("3", one(c, "select count(*) from service_staff_ru"));
        assertEquals("2", one(ACSchoolBusDBHelper.getInstance(app).getDB(), "select count(*) from school_bus"));
        assertEquals("2", one(v, "select count(*) from visitor_orgs"));
        assertEquals("2", one(v, "select count(*) from Expected_Visitor"));
        assertEquals("9", one(c, "select count(distinct datatype) from sync_state"));

        // Drains every started service and keeps the last ImagesDownloadService intent.
        Intent started, images = null;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(ImagesDownloadService.class.getName())) images = started;
        }
        assertNotNull("the vehicles task starts the image download", images);
        // onHandleIntent is called directly, so every download finishes on this thread before the
        // files are checked.
        Robolectric.buildService(ImagesDownloadService.class, images).create().get().onHandleIntent(images);
        File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), app.getString(R.string.directory_on_sd_card));
        // The staff and service-staff photos are saved as enc_ files, while the bus photo keeps
        // its plain name.
        assertTrue(new File(dir, "enc_staff-701.png").isFile());
        assertTrue(new File(dir, "enc_ss-31").isFile());
        assertTrue(new File(dir, "bus-201.png").isFile());
        // A staff: URI whose profile_img names the saved photo; the app's Picasso handler must
        // accept it and decode it back into a bitmap 64 pixels wide.
        Request staffPhoto = new Request.Builder(new Uri.Builder().scheme("staff").appendQueryParameter("profile_img", "staff-701.png").build()).build();
        ImageDecoderRequestHandler decoder = new ImageDecoderRequestHandler(app);
        assertTrue(decoder.canHandleRequest(staffPhoto));
        assertEquals(64, decoder.load(staffPhoto, 0).getBitmap().getWidth());
    }

    @Test
    public void manualSyncAppliesAddsChangesAndRemovalsAndReportsInItsNotification() throws Exception {
        // Each standIn changes one server record: key names the identifying field or fields, and
        // remove=1 deletes instead of updating. Here vehicle 43 is added, member 501 renamed, and
        // vehicle 42, one unit link, staff 702, service staff 32 and school bus 202 removed.
        standIn("office", "kind", "vehicles", "key", "veh_id", "veh_id", "43", "veh_num", "KA03GH4321", "veh_model", "Nexon",
                "veh_brand", "Tata", "veh_stick_num", "S-43", "ru_id", "12", "veh_park_lot_num", "P-12");
        standIn("office", "kind", "members", "key", "user_id", "user_id", "501", "full_name", "Asha R. Rao");
        standIn("office", "kind", "vehicles", "key", "veh_id", "veh_id", "42", "remove", "1");
        standIn("office", "kind", "ru_members", "key", "ru_id,user_id", "ru_id", "21", "user_id", "503", "remove", "1");
        standIn("office", "kind", "staff", "key", "staff_user_id", "staff_user_id", "702", "remove", "1");
        standIn("office", "kind", "service_staff", "key", "ss_id", "ss_id", "32", "remove", "1");
        standIn("office", "kind", "school_buses", "key", "school_bus_id", "school_bus_id", "202", "remove", "1");
        // A pass made at another gate must reach this device's Visitor_Pass and visitor_hosts
        // through the same sync.
        String guid = passAtAnotherGate("Kiran Das").getString("guid");

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // Refresh syncs in the background; once notification 2 reads the completed label, every
        // table checked below is settled.
        shadowOf(home).clickMenuItem(R.id.refresh);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String done = app.getString(R.string.sync_completed_label);
        TestSupport.waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(2);
            return n != null && done.equals(shadowOf(n).getContentText().toString());
        });

        SQLiteDatabase c = community(), v = visitors();
        assertEquals("KA03GH4321", one(c, "select vehicle_number from vehicles where vehicle_id='43'"));
        assertNull(one(c, "select vehicle_id from vehicles where vehicle_id='42'"));
        assertEquals("Asha R. Rao", one(c, "select full_name from member where user_id='501'"));
        // ru_member falls from 4 to 3 with the removed link, and service_staff_ru from 3 to 2
        // after service staff 32 is removed.
        assertEquals("3", one(c, "select count(*) from ru_member"));
        assertNull(one(c, "select staff_user_id from Maintanence_Staff where staff_user_id='702'"));
        assertNull(one(c, "select staff_id from service_staff where staff_id='32'"));
        assertEquals("2", one(c, "select count(*) from service_staff_ru"));
        // School buses fall from 2 to 1.
        assertEquals("1", one(ACSchoolBusDBHelper.getInstance(app).getDB(), "select count(*) from school_bus"));
        assertEquals("Kiran Das", one(v, "select visitor_name from Visitor_Pass where guid=?", guid));
        assertEquals("1", one(v, "select count(*) from visitor_hosts where guid=?", guid));
    }

    @Test
    public void aChangedStaffPhotoThatFailsToDownloadKeepsTheOldOne() throws Exception {
        Thread.sleep(1000); // the change must come a second after the login sync: the server's times are in seconds
        standIn("office", "kind", "service_staff", "key", "ss_id", "ss_id", "31", "ss_name", "Lakshmi D", "prof_img", "missing.png");
        manualSync();
        TestSupport.waitFor(() -> "Lakshmi D".equals(one(community(), "select staff_name from service_staff where staff_id='31'")));
        // The new name is applied, but profile_image keeps ss-31 because missing.png could not be
        // downloaded.
        assertEquals("ss-31", one(community(), "select profile_image from service_staff where staff_id='31'"));
    }

    @Test
    public void aFirstUnitMemberSyncRunAgainAfterFailingStoresEachLinkOnce() throws Exception {
        // a first sync that failed partway keeps its rows but records no sync time
        community().delete("sync_state", "datatype=?", new String[] {"rumember"});
        // With no rumember sync time, the task runs as a first sync over rows still present; a
        // count still at 4 means no link was inserted twice.
        new SyncRUMembersTask(app).execute();
        TestSupport.waitFor(() -> "1".equals(one(community(), "select count(*) from sync_state where datatype='rumember'")));
        assertEquals("4", one(community(), "select count(*) from ru_member"));
    }

    @Test
    public void aManualSyncAfterAFailedFirstSyncStoresEachUnitLinkOnce() throws Exception {
        // a first sync that failed partway keeps its rows but records no sync time
        community().delete("sync_state", "datatype in ('rumember', 'service_staff_ru')", null);
        manualSync();
        // Two sync_state rows mean both tasks finished, and the link tables must still hold their
        // 4 and 3 rows.
        TestSupport.waitFor(() -> "2".equals(one(community(), "select count(*) from sync_state where datatype in ('rumember', 'service_staff_ru')")));
        assertEquals("4", one(community(), "select count(*) from ru_member"));
        assertEquals("3", one(community(), "select count(*) from service_staff_ru"));
    }

    @Test
    public void anIncompleteExpectedVisitorLeavesTheStoredListWhole() throws Exception {
        String ravi = "e0000000-0001-4000-8000-000000000001";
        // The same expected visitor is first removed, then sent back with only a name, leaving an
        // incomplete record; the sync must fail with the system error text and keep both stored
        // rows.
        standIn("office", "kind", "expected_visitors", "key", "exp_guid", "exp_guid", ravi, "remove", "1");
        standIn("office", "kind", "expected_visitors", "key", "exp_guid", "exp_guid", ravi, "name", "Ravi Shankar");
        manualSync();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String failed = app.getString(R.string.systemErrorMessage);
        TestSupport.waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(2);
            return n != null && failed.equals(shadowOf(n).getContentText().toString());
        });
        assertEquals("2", one(visitors(), "select count(*) from Expected_Visitor"));
    }

    @Test
    public void periodicSyncFetchesOnlyTheDatasetsWhoseIntervalHasPassed() throws Exception {
        // Two hours back, in the format the sync table keeps; only vehicle and school_bus get this
        // old time, so only those two are due.
        String old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 2 * 3600000L));
        ACSyncStateDataSource sync = ACSyncStateDataSource.getInstanceDataSource(app);
        sync.updateSyncState("vehicle", old, old);
        sync.updateSyncState("school_bus", old, old);
        standIn("office", "kind", "vehicles", "key", "veh_id", "veh_id", "41", "veh_num", "KA01ZZ0001");
        standIn("office", "kind", "members", "key", "user_id", "user_id", "501", "full_name", "Asha R. Rao");
        standIn("office", "kind", "school_buses", "key", "school_bus_id", "school_bus_id", "201", "route_number", "R-8");

        // the periodic "DataSync" work runs the worker with no input data; its first run comes 5 minutes after the
        // start by the wall clock, which Robolectric's paused looper does not advance: run that request now
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(AutoSyncWorker.class).build());
        // Waits on the bus route, then checks the vehicle; member 501 keeps its old name because
        // its own sync time is recent.
        TestSupport.waitFor(() -> "R-8".equals(one(ACSchoolBusDBHelper.getInstance(app).getDB(), "select route_number from school_bus where school_bus_id='201'")));
        assertEquals("KA01ZZ0001", one(community(), "select vehicle_number from vehicles where vehicle_id='41'"));
        assertEquals("member data synced a moment ago is not due", "Asha Rao", one(community(), "select full_name from member where user_id='501'"));
    }

    @Test
    public void syncSignsInAgainWhenTheSessionHasExpired() throws Exception {
        TestSupport.freshStandIns(); // the server forgets its sessions
        standIn("office", "kind", "vehicles", "key", "veh_id", "veh_id", "41", "veh_num", "KA01ZZ0003");
        // The sync must sign in again by itself and still apply the change.
        manualSync();
        TestSupport.waitFor(() -> "KA01ZZ0003".equals(one(community(), "select vehicle_number from vehicles where vehicle_id='41'")));
    }

    @Test
    public void manualSyncWithRejectedCredentialsSaysSoInItsNotification() throws Exception {
        // With are_cached_cred_valid false, the sync must not apply server data: the notification
        // mentions invalid login credentials and vehicle 41 keeps KA01AB1234.
        app.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putBoolean("are_cached_cred_valid", false).commit();
        standIn("office", "kind", "vehicles", "key", "veh_id", "veh_id", "41", "veh_num", "KA01ZZ0004");
        manualSync();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(2);
            return n != null && shadowOf(n).getContentText().toString().contains("invalid login credentials");
        });
        assertEquals("KA01AB1234", one(community(), "select vehicle_number from vehicles where vehicle_id='41'"));
    }

    @Test
    public void syncRejectsHostsLeftWithoutAnswerPastTheTimeLimit() throws Exception {
        // A limit of 0 makes every unanswered host overdue at the next sync, so the pass and its
        // host become rejected with Security as approver.
        app.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putInt("gk_auto_reject_manual_pass_time_limit", 0).commit();
        String guid = passAtAnotherGate("Nikhil Joshi").getString("guid");
        manualSync();
        TestSupport.waitFor(() -> "rejected".equals(one(visitors(), "select pass_status from Visitor_Pass where guid=?", guid)));
        assertEquals("rejected", one(visitors(), "select host_status from visitor_hosts where guid=?", guid));
        assertEquals("Security", one(visitors(), "select host_approver from visitor_hosts where guid=?", guid));
    }

    @Test
    public void legacySyncServiceRunsTheSameSync() throws Exception {
        standIn("office", "kind", "vehicles", "key", "veh_id", "veh_id", "41", "veh_num", "KA01ZZ0002");
        // The legacy service gets the same is_manual_sync extra; its stopping itself marks the
        // sync's end, and destroy finishes its life cycle as the host would.
        Intent intent = new Intent(app, DataSyncService.class).putExtra("is_manual_sync", true);
        ServiceController<DataSyncService> service = Robolectric.buildService(DataSyncService.class, intent).create().startCommand(0, 1);
        TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); // the host destroys the service that stopped itself
        assertEquals("KA01ZZ0002", one(community(), "select vehicle_number from vehicles where vehicle_id='41'"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // It posts the same completed notification under id 2.
        assertEquals(app.getString(R.string.sync_completed_label), shadowOf(shadowOf(nm).getNotification(2)).getContentText().toString());
    }

    @Test
    public void legacySyncAfterAFailedFirstSyncStoresEachUnitLinkOnce() throws Exception {
        // The same failed-first-sync case as the worker test, run through the legacy service.
        community().delete("sync_state", "datatype in ('rumember', 'service_staff_ru')", null);
        Intent intent = new Intent(app, DataSyncService.class).putExtra("is_manual_sync", true);
        ServiceController<DataSyncService> service = Robolectric.buildService(DataSyncService.class, intent).create().startCommand(0, 1);
        TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals("4", one(community(), "select count(*) from ru_member"));
        assertEquals("3", one(community(), "select count(*) from service_staff_ru"));
    }

    @Test
    public void communityDatabaseOfAnEarlyVersionUpgradesToTheTablesOfAFreshInstall() {
        // create(null) opens an in-memory database, which is upgraded from version 1 to 11; every
        // CREATE statement joined by ';' must match the live Community.db's, so a missing, extra
        // or differently declared column or table fails the comparison.
        SQLiteDatabase early = SQLiteDatabase.create(null);
        ACCommunityDBHelper.getInstance(app).onUpgrade(early, 1, 11);
        String tables = "select group_concat(sql, ';') from sqlite_master where name != 'android_metadata'";
        assertEquals(one(community(), tables), one(early, tables));
        early.close();
    }
}
