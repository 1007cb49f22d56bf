package com.cymevo.visitor.entry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.ACSyncStateDataSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Steps the entry tests share: a signed-in, synced gate; reading the stand-in; starting a screen as its caller did. */
final class EntrySteps {
    private EntrySteps() { }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Fresh stand-ins, the gate user signed in, and the initial sync (members, units' residents, expected visitors) done. */
    static void signedInAndSynced() throws Exception {
        TestSupport.freshStandIns();
        TestSupport.signIn();
        ACSyncStateDataSource s = ACSyncStateDataSource.getInstanceDataSource(app());
        TestSupport.waitFor(() -> s.getLatestSyncTime("rumember") != null && s.getLatestSyncTime("member") != null
                && s.getLatestSyncTime("exp_visitor") != null && s.getLatestSyncTime("maintenance_staff") != null);
    }

    /** Starts the activity an intent names, as the system would after startActivity. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent i) throws Exception {
        Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The next started activity's intent whose class name ends with name (others skipped). */
    static Intent started(Activity a, String name) {
        Intent i;
        while ((i = TestSupport.nextStarted(a)) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith(name)) return i;
        }
        return null;
    }

    static Fragment page(FragmentActivity a, int index) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (index-- == 0) return f;
        }
        return null;
    }

    /** The local pass row by visitor phone (first), or null. Columns by name. */
    static String pass(String phone, String column) {
        Cursor c = ACVisitorDataSource.getInstanceDataSource(app()).getVisitorsByVisitorPhone(phone);
        try {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** POSTs a form to the backend stand-in and returns the body. */
    static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }
}
