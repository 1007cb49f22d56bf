/*
 * Robolectric tests of ACVisitorAndroidApplication start-up. The runner creates the application
 * before each test, so the first test inspects what onCreate already set up. The second seeds data
 * and calls onCreate again to see its effect on a restart. The third drives the registered network
 * callbacks and waits for a queued staff swipe to be sent.
 */
package com.cymevo.visitor;

import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.database.Cursor;
import android.net.ConnectivityManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.core.VisitorPass;
import com.cymevo.visitor.models.VisitorHost;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.Locale;

/** What the application does when the process starts. */
@RunWith(AppRunner.class)
public class ACVisitorAndroidApplicationTest {
    private final ACVisitorAndroidApplication app = (ACVisitorAndroidApplication) RuntimeEnvironment.getApplication();
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void startSchedulesTheSyncAndPreparesPicturesAndNotifications() throws Exception {
        // get() on the returned future blocks until WorkManager answers; the first entry is the
        // work enqueued under that unique name.
        WorkInfo sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("DataSync").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, sync.getState());
        assertTrue(sync.getTags().contains(AutoSyncWorker.class.getName()));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(ACVisitorAndroidApplication.CHANNEL_ID));
        // staff:// pictures reach the decrypting handler, which looks for the encrypted file.
        Exception[] failure = new Exception[1];
        // Picasso's synchronous get() refuses to run on the main thread, so the load runs on its
        // own thread and any exception is passed back through the array.
        Thread loader = new Thread(() -> {
            try {
                Picasso.get().load("staff://picture?profile_img=nobody.png").get();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        loader.start();
        loader.join();
        // A FileNotFoundException, rather than an unsupported-scheme error, shows that the request
        // reached the handler and failed only on the missing file.
        assertTrue(String.valueOf(failure[0]), failure[0] instanceof FileNotFoundException);
    }

    @Test
    public void startAppliesTheSavedLanguageAndResetsAbandonedApprovals() throws Exception {
        // Starts from empty tables, so only the seeded pass and host exist.
        new ACHelper().clearDB(app);
        ACVisitorDataSource passes = ACVisitorDataSource.getInstanceDataSource(app);
        VisitorPass pass = new VisitorPass("Ravi", 1, "9123400001", 1, "hours", "visitor", "Delivery", "Main", "", "11", "",
                "g-1", "2026-01-01", "9001", "2026-01-01 10:00:00", "9001", "2026-01-01 10:00:00", "Asha Rao", 101, "", "", "", "", "");
        // A pass left "in process" with a host approval still "initiated" is the abandoned state
        // that start-up must reset.
        pass.setPass_status("in process");
        passes.insertVisitorPass(pass, null);
        VisitorHost host = new VisitorHost();
        host.setGu_id("g-1");
        host.setHost_id("h-1");
        host.setRu_id("11");
        host.setPn_approval_status("initiated");
        passes.insertVisitorHost(host);
        app.getSharedPreferences("Login", 0).edit().putString("language", "tamil").commit();

        app.onCreate(); // the process starts again

        // The saved name "tamil" is applied as the language code "ta".
        assertEquals("ta", Locale.getDefault().getLanguage());
        assertEquals(2, passes.getPassManualFlag("g-1"));
        waitFor(() -> {
            Cursor hosts = passes.getVisitorHostDetailsByGuid("g-1");
            hosts.moveToFirst();
            // The host row is updated asynchronously, so the test polls until column 6 of that row
            // reads "no response".
            return "no response".equals(hosts.getString(6));
        });
    }

    @Test
    public void networkComingBackSendsWaitingData() throws Exception {
        TestSupport.freshStandIns();
        TestSupport.signIn();
        ACStaffAttendanceDataSource.getInstanceDataSource(app).insertStaffAttendance("31", "swipe-1", "1", "service_staff",
                "in", "2026-01-01 09:00:00", null, null, null, null, null, null);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Calls onAvailable on every registered network callback, as if connectivity had returned;
        // sending is asynchronous, hence the wait below.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(null);
        waitFor(() -> TestSupport.store("staff_swipes").length() == 1);
        assertEquals("swipe-1", TestSupport.store("staff_swipes").getJSONObject(0).getString("guid"));
    }
}
