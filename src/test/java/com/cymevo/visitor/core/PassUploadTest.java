/*
 * Checks that pass work done while offline is uploaded once the network returns. A pass created
 * elsewhere is pulled in by a manual sync; an exit is then recorded for it and a new approved
 * manual pass is inserted locally. Firing every registered network callback sends both, and the
 * test waits until the new pass's sync_status and the old pass's out_sync_status both read yes.
 * signedOut clears the database after each test.
 */
package com.cymevo.visitor.core;

import static com.cymevo.visitor.AutoSyncWorkerTest.one;
import static com.cymevo.visitor.AutoSyncWorkerTest.visitors;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.AutoSyncWorkerTest;
import com.cymevo.visitor.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@RunWith(AppRunner.class)
public class PassUploadTest {

    @After
    public void signedOut() {
        // Clearing the database after each test keeps one test's passes and sign-in from reaching
        // the next.
        new ACHelper().clearDB(RuntimeEnvironment.getApplication());
    }

    @Test
    public void passesEnteredAndExitedOfflineAreSentWhenTheNetworkComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AutoSyncWorkerTest.freshSignIn();
        JSONObject synced = AutoSyncWorkerTest.passAtAnotherGate("Ajay Nair");
        AutoSyncWorkerTest.manualSync();
        // Waits until the pass created at the other gate is stored locally, since the exit below
        // needs its row.
        TestSupport.waitFor(() -> one(visitors(), "select guid from Visitor_Pass where guid=?", synced.getString("guid")) != null);

        // offline: the guard lets that visitor out, and enters a new one for unit A-102
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), guid = UUID.randomUUID().toString();
        ACVisitorDataSource passes = ACVisitorDataSource.getInstanceDataSource(app);
        // Records the exit by that pass's number and guid; this is what must later set
        // out_sync_status to yes.
        passes.StoreExitData(synced.getString("pass_number"), synced.getString("guid"), "Main gate", now, "9001");
        VisitorPass entered = new VisitorPass("Bina Shah", 1, "9988776655", 0, "", "", "", "Main gate", "", "[\"12\"]", null, guid,
                now, "9001", now, "9001", now, "A-102", 101, "", "", "", "", "skipped");
        entered.setPass_status("approved"); // approved at the gate, by intercom
        entered.setManual(1);
        // Inserted straight into the data source, so it waits locally until the network callbacks
        // below trigger the upload.
        passes.insertVisitorPass(entered, (String) null);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calling onAvailable on each registered callback mimics the network coming back without
        // changing any other connectivity state.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(1));
        TestSupport.waitFor(() -> "yes".equals(one(visitors(), "select sync_status from Visitor_Pass where guid=?", guid))
                && "yes".equals(one(visitors(), "select out_sync_status from Visitor_Pass where guid=?", synced.getString("guid"))));
        // Only the first character is compared: a 5 there shows the local row now carries the
        // number the server returned.
        assertEquals("the server's pass number", "5", one(visitors(), "select substr(pass_number,1,1) from Visitor_Pass where guid=?", guid));
    }
}
