package com.cymevo.visitor.entry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cymevo.visitor.ACSyncStateDataSource;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.core.ACVisitorDataSource;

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
        ACVisitorDataSource.getInstanceDataSource(app()).clearPassData(); // the store outlives a test; the stand-in's ids restart
        ACVisitorDataSource.getInstanceDataSource(app()).clearVisitorsHostData();
        ACSyncStateDataSource.getInstanceDataSource(app()).clear_sync_taable();
        TestSupport.signIn();
        // The initial sync's tasks run on AsyncTask's serial executor; vehicles come last.
        until(() -> ACSyncStateDataSource.getInstanceDataSource(app()).getLatestSyncTime("vehicle") != null);
    }

    /** Starts the activity an intent names, as the system would after startActivity. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent i) throws Exception {
        Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static Fragment page(FragmentActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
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

    /** A column of the pass's first host row (visitor_hosts, by position). */
    static String host(String phone, int column) {
        android.database.Cursor hosts = ACVisitorDataSource.getInstanceDataSource(app()).getVisitorHostDetailsByGuid(pass(phone, "guid"));
        try {
            return hosts.getString(column);
        } finally {
            hosts.close();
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

    /** The entry screen, as the queue's add button opens it, with a mobile number or a pass code typed: the next screen's intent. */
    static Intent lookUp(String mobile, String code) throws Exception {
        VisitorEntry entry = Robolectric.buildActivity(VisitorEntry.class).setup().get();
        android.view.View tab = page(entry, 0).getView();
        ((android.widget.EditText) tab.findViewById(R.id.mob_num_entry)).setText(mobile);
        ((android.widget.EditText) tab.findViewById(R.id.txt_pin_entry)).setText(code);
        tab.findViewById(R.id.btn_next).performClick();
        return TestSupport.nextStarted(entry);
    }

    /** A walk-in's form with a name, hosts picked through SelectVisitingWhom's resident tab (block index, unit indices). */
    static NewVisitor walkIn(String mobile, String name, int block, int... units) throws Exception {
        NewVisitor form = start(lookUp(mobile, ""));
        ((android.widget.EditText) form.findViewById(R.id.vis_name_txt)).setText(name);
        form.findViewById(R.id.btn_add_res_units_staff).performClick();
        Intent pick = TestSupport.nextStarted(form);
        SelectVisitingWhom whom = start(pick);
        android.widget.GridView blocks = page(whom, 0).getView().findViewById(R.id.blocks_view);
        blocks.getAdapter().getView(block, null, blocks).findViewById(R.id.root_view).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.GridView grid = d.findViewById(R.id.units_view);
        for (int u : units) grid.getAdapter().getView(u, null, grid).findViewById(R.id.root_view).performClick();
        if (d.isShowing()) d.findViewById(R.id.btn_mul_sel_done).performClick();
        page(whom, 0).getView().findViewById(R.id.btn_selection_done).performClick();
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(whom).getResultIntent());
        return form;
    }

    /** The resident decides at the stand-in, and the decision is pushed to the gate as the server would. */
    static void decideAndPush(String gatePassId, String decision) throws Exception {
        String answer = post("standin/host_decision", "gate_pass_id=" + gatePassId + "&decision=" + decision);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("host_id\\W+(\\d+)").matcher(answer);
        m.find();
        push(gatePassId, m.group(1), decision);
    }

    static void push(String gatePassId, String hostId, String status) {
        com.cymevo.visitor.gcm.FCMMessageReceiver fcm = Robolectric.buildService(com.cymevo.visitor.gcm.FCMMessageReceiver.class).create().get();
        fcm.onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("gate@fcm").addData("comm_id", "101")
                .addData("notify_choice", "1001").addData("gate_pass_id", gatePassId).addData("host_id", hostId).addData("host_status", status).build());
    }

    /** A walk-in visiting unit A-101, submitted: its server gate pass id. */
    static String submittedWalkIn(String mobile) throws Exception {
        NewVisitor form = walkIn(mobile, "Kiran", 0, 0);
        form.findViewById(R.id.btn_submit).performClick();
        until(() -> pass(mobile, "gate_pass_id") != null);
        return pass(mobile, "gate_pass_id");
    }

    static void until(java.util.concurrent.Callable<Boolean> c) throws Exception { TestSupport.waitFor(c); }

    static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }
}
