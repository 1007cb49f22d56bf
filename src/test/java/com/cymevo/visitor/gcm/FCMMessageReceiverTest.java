/*
 * Hands data messages straight to FCMMessageReceiver.onMessageReceived and checks what each
 * notify_choice value leaves behind: rows in the local visitor database, notifications, scheduled
 * jobs or a started service. Each test starts from AutoSyncWorkerTest.freshSignIn and ends by
 * clearing the database. The tests reuse AutoSyncWorkerTest's helpers to create passes at another
 * gate and to query tables with one(visitors(), ...). The receiver runs on the test thread, so
 * most assertions follow the push directly. Work the receiver passes on to sync is polled with
 * waitFor, and the job's and registration service's work is run by hand.
 */
package com.cymevo.visitor.gcm;

import static com.cymevo.visitor.AutoSyncWorkerTest.community;
import static com.cymevo.visitor.AutoSyncWorkerTest.one;
import static com.cymevo.visitor.AutoSyncWorkerTest.visitors;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.AutoSyncWorkerTest;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.guardpatrol.GuardPatrolHome;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(AppRunner.class)
public class FCMMessageReceiverTest {
    Application app;

    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AutoSyncWorkerTest.freshSignIn();
    }

    /** Hands a data message from the community's server (comm_id of the seed) to the receiver, as the host does. */
    void push(String... kv) {
        // Every message carries comm_id 101. kv is read as alternating key and value, so it must
        // hold an even number of entries.
        RemoteMessage.Builder m = new RemoteMessage.Builder("gatekeeper@fcm.googleapis.com").addData("comm_id", "101");
        for (int i = 0; i < kv.length; i += 2) m.addData(kv[i], kv[i + 1]);
        // A new service instance is built and created for each message, so no receiver field
        // carries over between pushes.
        Robolectric.buildService(FCMMessageReceiver.class).create().get().onMessageReceived(m.build());
    }

    /** A pass entered at another gate, brought here by a manual sync. */
    JSONObject syncedPass(String visitor) throws Exception {
        // The pass exists first only at another gate. After a manual sync, polling for its
        // visitor_hosts row by guid ensures the sync has finished before anything about the pass
        // is pushed.
        JSONObject pass = AutoSyncWorkerTest.passAtAnotherGate(visitor);
        AutoSyncWorkerTest.manualSync();
        TestSupport.waitFor(() -> one(visitors(), "select host_id from visitor_hosts where guid=?", pass.getString("guid")) != null);
        return pass;
    }

    @After
    public void signedOut() {
        // Clears the local database with ACHelper after every test.
        new ACHelper().clearDB(RuntimeEnvironment.getApplication());
    }

    @Test
    public void hostDecisionSettlesThePassAndExitClosesIt() throws Exception {
        JSONObject pass = syncedPass("Farah Khan");
        String guid = pass.getString("guid"), gatePassId = pass.getString("gate_pass_id");
        String hostId = one(visitors(), "select host_id from visitor_hosts where guid=?", guid);
        // Registers the server's host_decision answer for this gate pass before the push, so any
        // server call the receiver makes for it gets that answer.
        AutoSyncWorkerTest.standIn("host_decision", "gate_pass_id", gatePassId, "decision", "approved", "user_id", "501");
        // The 1001 push names the stored host id. Its host_status is checked at once, while
        // Visitor_Pass.pass_status is polled because it changes later.
        push("notify_choice", "1001", "host_id", hostId, "host_status", "approved", "approved_by", "Asha Rao", "gate_pass_id", gatePassId);
        assertEquals("approved", one(visitors(), "select host_status from visitor_hosts where host_id=?", hostId));
        TestSupport.waitFor(() -> "approved".equals(one(visitors(), "select pass_status from Visitor_Pass where guid=?", guid)));

        // A 1008 push for the same guid must write the given out_date_time onto the pass.
        push("notify_choice", "1008", "guid", guid, "out_date_time", "2026-01-05 18:30:00", "exit_gate", "Main gate", "cancelled_date", "-");
        assertEquals("2026-01-05 18:30:00", one(visitors(), "select out_date_time from Visitor_Pass where guid=?", guid));
    }

    @Test
    public void hostDecisionForAHostNotYetStoredOrAnotherCommunityChangesNothing() throws Exception {
        JSONObject pass = syncedPass("Omar Sheikh");
        String hostId = one(visitors(), "select host_id from visitor_hosts where guid=?", pass.getString("guid"));
        // A host id and gate pass id that are not stored: the receiver must insert nothing for
        // them.
        push("notify_choice", "1001", "host_id", "99999", "host_status", "approved", "approved_by", "Asha Rao", "gate_pass_id", "99998");
        // This message differs from push() in comm_id 202 and carries a rejected status for the
        // real host; that host must stay "in process".
        RemoteMessage other = new RemoteMessage.Builder("x@fcm.googleapis.com").addData("comm_id", "202").addData("notify_choice", "1001")
                .addData("host_id", hostId).addData("host_status", "rejected").addData("gate_pass_id", pass.getString("gate_pass_id")).build();
        Robolectric.buildService(FCMMessageReceiver.class).create().get().onMessageReceived(other);
        assertEquals("in process", one(visitors(), "select host_status from visitor_hosts where host_id=?", hostId));
        // A count of 1 shows that neither message added a host row.
        assertEquals("1", one(visitors(), "select count(*) from visitor_hosts"));
    }

    @Test
    public void passIssuedElsewhereIsFetchedByItsNumber() throws Exception {
        // No manualSync here, so the pass is only on the server until the push leads to fetching
        // it by number.
        JSONObject pass = AutoSyncWorkerTest.passAtAnotherGate("Leela Menon");
        push("notify_choice", "1002", "pass_num", pass.getString("pass_number"));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // After the 1002 push a JobScheduler job with id 5105 must be pending. The test then runs
        // ProcessPassStatus's work itself with the same pass_num.
        assertNotNull("ProcessPassStatus is enqueued", jobs.getPendingJob(5105));
        // the host runs the job's work
        Robolectric.buildService(ProcessPassStatus.class).create().get()
                .onHandleWork(new Intent().putExtra("pass_num", pass.getString("pass_number")));
        // After the work runs, the pass row and exactly one host row exist for the pass's guid.
        assertEquals("Leela Menon", one(visitors(), "select visitor_name from Visitor_Pass where pass_number=?", pass.getString("pass_number")));
        assertEquals("1", one(visitors(), "select count(*) from visitor_hosts where guid=?", pass.getString("guid")));
    }

    @Test
    public void expectedVisitorAndUnitQuarantinePushesAreStored() throws Exception {
        push("notify_choice", "1006", "name", "Dev Patel", "vis_flat", "12", "exp_guid", "e-push-1", "visit_date", "2026-01-05",
                "can_accept_package", "1", "approved_by", "Asha Rao");
        // The 1006 push is stored as an Expected_Visitor row found by its exp_guid.
        assertEquals("Dev Patel", one(visitors(), "select visitor_name from Expected_Visitor where exp_guid='e-push-1'"));

        // from the 28th of last month to the 1st of next month: today lies inside, whatever the day
        SimpleDateFormat dmy = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        // On the 15th of a month, start becomes the 28th of the month before and end the 1st of
        // the month after. All months have a 28th, and setting day 1 after adding a month undoes
        // any day clamping.
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.add(Calendar.MONTH, -1);
        start.set(Calendar.DAY_OF_MONTH, 28);
        end.add(Calendar.MONTH, 1);
        end.set(Calendar.DAY_OF_MONTH, 1);
        push("notify_choice", "1007", "ru_id", "12", "quarantine_start_date", dmy.format(start.getTime()), "quarantine_end_date", dmy.format(end.getTime()));
        // Unit 21 gets a quarantine range that ended long ago.
        push("notify_choice", "1007", "ru_id", "21", "quarantine_start_date", "01/01/2020", "quarantine_end_date", "31/01/2020");
        // Checking units 11, 12 and 21 returns only 12: 11 was never pushed, and 21's range
        // excludes today.
        assertEquals("[12]", ACUnitsDataSource.getInstanceDataSource(app).checkUnitsQuarantineStatus("'11','12','21'").toString());
    }

    @Test
    public void patrolRoutePushesNotifyAndAClickOpensGuardPatrol() throws Exception {
        // The 1004 and 1005 pushes each post a notification. The loop picks them out by content
        // title, so their order in the manager does not matter.
        push("notify_choice", "1004", "notification_title", "Route missed", "notification_detail", "Night round was not walked", "comm_name", "Green Meadows");
        push("notify_choice", "1005", "notification_title", "Start route", "notification_detail", "Night round is due", "comm_name", "Green Meadows");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification missed = null, start = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String title = String.valueOf(shadowOf(n).getContentTitle());
            if (title.equals("Route missed")) missed = n;
            if (title.equals("Start route")) start = n;
        }
        assertNotNull(missed);
        assertNotNull(start);
        // The saved intent of the start-route notification's PendingIntent is handed to
        // GCMNotificationClickReceiver by hand, which must then start GuardPatrolHome.
        Intent click = shadowOf(start.contentIntent).getSavedIntent();
        new GCMNotificationClickReceiver().onReceive(app, click);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(GuardPatrolHome.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void refreshedTokenIsRegisteredWithTheServer() throws Exception {
        SharedPreferences gcm = new ACHelper().getGcmPreferences(app);
        // Stores token-1 with the current app version and is_fcm_user_added true, so any later
        // change to these values comes from the refresh.
        gcm.edit().putString("registration_id", "token-1").putInt("appVersion", new ACHelper().getAppVersion(app))
                .putBoolean("is_fcm_user_added", true).commit();
        Robolectric.buildService(FCMMessageReceiver.class).create().get().onNewToken("token-2");
        assertEquals("token-2", gcm.getString("registration_id", null));
        // Other services may also be started. The loop skips them until it reaches
        // GCMRegistrationIntentService or runs out, leaving null.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(GCMRegistrationIntentService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the registration service is started", started);
        // The flag is set back to false before the service runs by hand, so true afterwards can
        // only come from this registration.
        gcm.edit().putBoolean("is_fcm_user_added", false).commit();
        Robolectric.buildService(GCMRegistrationIntentService.class, started).create().get().onHandleIntent(started);
        assertTrue("the server accepted the token", gcm.getBoolean("is_fcm_user_added", false));
    }
}
