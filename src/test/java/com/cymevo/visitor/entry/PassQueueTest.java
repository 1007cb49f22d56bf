package com.cymevo.visitor.entry;

import static com.cymevo.visitor.entry.EntrySteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.gatepass.ViewGatePass;
import com.cymevo.visitor.print.Act_Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class PassQueueTest {
    @Before
    public void gate() throws Exception {
        signedInAndSynced();
        // Granting both permissions on the shadow application lets the screens' permission checks
        // pass in every test, with no runtime prompt to answer.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** An approved visitor is inside and found by search; the exit button, with no material pass on the server, records the exit after the guard confirms and sends it to the server. */
    @Test
    public void exitWithoutMaterialPassIsRecorded() throws Exception {
        // The returned id is the gate pass id, which decideAndPush takes to decide the pass; the
        // visitor counts as inside only once the pass reads approved.
        String id = submittedWalkIn("9000000005");
        decideAndPush(id, "approved");
        until(() -> "approved".equals(pass("9000000005", "pass_status")));
        // Built only after approval, so the inside tab has the visitor when it first loads; no
        // select_tab extra is given, so the default tab is used.
        VisitorPassQueue queue = Robolectric.buildActivity(VisitorPassQueue.class).setup().get();
        RecyclerView list = tab(queue, PassQueueInsideFrag.class, R.id.visitor_list, 1);
        android.widget.SearchView search = page(queue, PassQueueInsideFrag.class).getView().findViewById(R.id.search_view);
        // A query that matches nobody must empty the list, which shows the search really filters
        // before the matching query brings the row back.
        search.setQuery("nobody", false);
        until(() -> list.getAdapter().getItemCount() == 0);
        // The rejected-tab test shows submittedWalkIn's visitor is named Kiran, so this lower-case
        // part of the name has to match that row.
        search.setQuery("kir", false);
        // Called again to wait for the single row and to lay it out, since
        // findViewHolderForAdapterPosition gives null for a row with no bound holder.
        tab(queue, PassQueueInsideFrag.class, R.id.visitor_list, 1);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_vis_record_exit).performClick();
        // The exit confirmation appears later, so the wait checks that the latest dialog is the
        // one with a submit button rather than taking whatever dialog is current.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        until(() -> pass("9000000005", "out_date_time") != null);
        until(() -> { // the pass sync sends the exit to the server
            // getVistorsByExitSync lists passes whose exit is still unsent; an empty cursor means
            // the exit reached the server. The cursor is closed in finally because the condition
            // may run many times.
            android.database.Cursor unsent = com.cymevo.visitor.core.ACVisitorDataSource.getInstanceDataSource(app()).getVistorsByExitSync();
            try { return unsent.getCount() == 0; } finally { unsent.close(); }
        });
    }

    /** A visitor carrying goods out under a material pass goes to the gate pass screen instead. */
    @Test
    public void exitWithMaterialPassOpensTheGatePass() throws Exception {
        submittedWalkIn("9000000007"); // still waiting: not inside
        String id = submittedWalkIn("9000000006");
        decideAndPush(id, "approved");
        until(() -> "approved".equals(pass("9000000006", "pass_status")));
        assertEquals("1003", id); // seed.json's visitor material pass names the stand-in's second pass
        VisitorPassQueue queue = Robolectric.buildActivity(VisitorPassQueue.class).setup().get();
        RecyclerView list = tab(queue, PassQueueInsideFrag.class, R.id.visitor_list, 1);
        // With a material pass on the server, the exit button starts ViewGatePass instead of
        // showing the exit confirmation.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_vis_record_exit).performClick();
        Intent gatePass = TestSupport.started(queue, ViewGatePass.class);
        assertEquals("mp503", gatePass.getStringExtra("enc_material_pass_id"));
        // No exit time is written, so opening the gate pass screen does not by itself record the
        // exit.
        assertNull(pass("9000000006", "out_date_time"));
    }

    /** The rows of a queue tab (0 inside, 1 waiting, 2 rejected) once loaded, laid out so the row views exist. */
    private static RecyclerView tab(VisitorPassQueue queue, Class<?> type, int listId, int rows) throws Exception {
        RecyclerView list = page(queue, type).getView().findViewById(listId);
        until(() -> {
            // Measuring and laying out at a fixed 1080 by 1920 in each round makes the
            // RecyclerView bind holders for its rows, so callers can click them; it is redone
            // every round because the adapter may change between rounds.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            // The count must match exactly, so a tab with an extra row keeps waiting instead of
            // passing.
            return list.getAdapter().getItemCount() == rows;
        });
        return list;
    }

    /** Offline, two hosts wait for the guard: one approved and one rejected by hand gives an approved pass. */
    @Test
    public void manualVerificationInTheWaitingTab() throws Exception {
        // This walkIn call takes one more argument than the others, and the waiting tab below
        // shows two rows for this single pass.
        NewVisitor form = walkIn("9000000008", "Kiran", 0, 0, 1);
        standin.StandIns.stop();
        form.findViewById(R.id.btn_submit).performClick();
        until(() -> "1".equals(pass("9000000008", "manual")));
        VisitorPassQueue queue = Robolectric.buildActivity(VisitorPassQueue.class, new Intent().putExtra("select_tab", 1)).setup().get();
        // Both hosts of the pass wait for the guard, one row each.
        RecyclerView waiting = tab(queue, PassQueueWaitingFrag.class, R.id.pass_list, 2);
        decideByHand(queue, waiting, 0, R.id.btn_approve);
        // One host approved and one rejected must still leave the whole pass approved.
        decideByHand(queue, waiting, 1, R.id.btn_reject);
        until(() -> "approved".equals(pass("9000000008", "pass_status")));
    }

    /** The resident decides the pass whose manual check is open, so the list reloads without it: the guard's answer doesn't go to the pass now in its row. */
    @Test
    public void manualCheckOfAPassDecidedMeanwhileLeavesTheOtherPass() throws Exception {
        for (String[] v : new String[][]{{"9000000020", "Asha"}, {"9000000021", "Bala"}}) {
            // Each walk-in is stored with a gate pass id before the next one is filled in, so the
            // two submits do not overlap.
            walkIn(v[0], v[1], 0, 0).findViewById(R.id.btn_submit).performClick();
            until(() -> pass(v[0], "gate_pass_id") != null);
        }
        until(() -> {
            // Each round advances the main looper 31 seconds, past the server's wait, until both
            // hosts read no response and both rows offer the manual check.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
            return "no response".equals(host("9000000020", 6)) && "no response".equals(host("9000000021", 6));
        });
        VisitorPassQueue queue = Robolectric.buildActivity(VisitorPassQueue.class, new Intent().putExtra("select_tab", 1)).setup().get();
        RecyclerView waiting = tab(queue, PassQueueWaitingFrag.class, R.id.pass_list, 2);
        String name = ((android.widget.TextView) waiting.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vis_name_txt)).getText().toString();
        // The row order is not fixed, so the name shown in row 0 decides which pass the resident
        // decides and which one is the other.
        String decided = name.equals("Asha") ? "9000000020" : "9000000021", other = name.equals("Asha") ? "9000000021" : "9000000020";
        // Opens the manual check for row 0; idle lets the dialog come up before the resident's
        // decision arrives.
        waiting.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_vis_action).performClick();
        idle();
        decideAndPush(pass(decided, "gate_pass_id"), "approved");
        until(() -> "approved".equals(pass(decided, "pass_status")));
        // The decided pass leaves the waiting tab, so the list reloads to one row while the dialog
        // is still open.
        tab(queue, PassQueueWaitingFrag.class, R.id.pass_list, 1);
        for (androidx.fragment.app.Fragment f : queue.getSupportFragmentManager().getFragments()) {
            // Approve is clicked on the dialog opened before the reload, now that a different pass
            // sits in row 0.
            if (f instanceof PassQueueWaitingFrag.ManualVerfDialog) ((androidx.fragment.app.DialogFragment) f).getDialog().findViewById(R.id.btn_approve).performClick();
        }
        // The toast names the visitor the dialog was opened for, so the answer went to that pass.
        assertTrue(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith(name + " has been"));
        // The other pass's host stays without a guard decision, proving the answer did not follow
        // the row.
        assertNull(host(other, 10));
    }

    /**
     * Opens the manual check of the given row and clicks the given button in the dialog that is
     * attached now; if no such dialog exists the test fails.
     */
    private static void decideByHand(VisitorPassQueue queue, RecyclerView list, int row, int button) throws Exception {
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_vis_action).performClick();
        idle();
        for (androidx.fragment.app.Fragment f : queue.getSupportFragmentManager().getFragments()) {
            if (f instanceof PassQueueWaitingFrag.ManualVerfDialog && f.isAdded()) {
                ((androidx.fragment.app.DialogFragment) f).getDialog().findViewById(button).performClick();
                // Letting the decision's work finish before returning keeps the next row's click
                // from racing it.
                idle();
                return;
            }
        }
        fail("no manual verification dialog");
    }

    /** A visitor the resident turned away is listed in the rejected tab. */
    @Test
    public void rejectedTabListsTheTurnedAwayVisitor() throws Exception {
        String id = submittedWalkIn("9000000009");
        // A pushed rejection must reach the pass before the rejected tab, chosen by select_tab 2,
        // is opened.
        decideAndPush(id, "rejected");
        until(() -> "rejected".equals(pass("9000000009", "pass_status")));
        VisitorPassQueue queue = Robolectric.buildActivity(VisitorPassQueue.class, new Intent().putExtra("select_tab", 2)).setup().get();
        RecyclerView rejected = tab(queue, PassQueueRejectFrag.class, R.id.pass_list, 1);
        assertEquals("Kiran", ((android.widget.TextView) rejected.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vis_name_txt)).getText().toString().trim());
    }

    /** A host rejected without a push status is still listed in the rejected tab. */
    @Test
    public void rejectedTabListsAHostWithoutPushStatus() throws Exception {
        // The stored pass never went through a push, and the test passes only if the rejected tab
        // still counts exactly one row.
        TestSupport.storeDecidedPass("Ravi", "11", "P-1005", "", "rejected");
        VisitorPassQueue queue = Robolectric.buildActivity(VisitorPassQueue.class, new Intent().putExtra("select_tab", 2)).setup().get();
        tab(queue, PassQueueRejectFrag.class, R.id.pass_list, 1);
    }

    /** WaitingForApproval (started with the pass's guid) takes the guard's decision and hands over to the pass status screen, which prints. */
    @Test
    public void waitingForApprovalShowsTheResultAndPrints() throws Exception {
        NewVisitor form = walkIn("9000000013", "Kiran", 0, 0);
        standin.StandIns.stop();
        form.findViewById(R.id.btn_submit).performClick();
        until(() -> "1".equals(pass("9000000013", "manual")));
        // WaitingForApproval finds the pass only by the guid extra, read from the stored pass.
        WaitingForApproval waiting = Robolectric.buildActivity(WaitingForApproval.class,
                new Intent().putExtra("guid", pass("9000000013", "guid"))).setup().get();
        android.widget.ListView hosts = waiting.findViewById(R.id.visitor_hosts_list);
        // getView builds row 0 straight from the adapter, since the ListView is never laid out
        // here.
        hosts.getAdapter().getView(0, null, hosts).findViewById(R.id.btn_manual_verf).performClick();
        idle();
        for (androidx.fragment.app.Fragment f : waiting.getSupportFragmentManager().getFragments()) {
            if (f instanceof WaitingForApproval.ManualVerfDialog) ((androidx.fragment.app.DialogFragment) f).getDialog().findViewById(R.id.btn_approve).performClick();
        }
        // After the guard approves, the screen starts VisitorPassStatus with the pass status as an
        // extra.
        Intent status = TestSupport.started(waiting, VisitorPassStatus.class);
        assertEquals("approved", status.getStringExtra("pass_status"));
        VisitorPassStatus screen = start(status);
        // The print menu item starts Act_Main with the visitor's details in the vis_data bundle.
        shadowOf(screen).clickMenuItem(R.id.btn_print_pass);
        Intent print = TestSupport.started(screen, Act_Main.class);
        assertEquals("Kiran", print.getBundleExtra("vis_data").getString("vis_name"));
        assertNotNull(Robolectric.buildActivity(UnitSelection.class).setup().get()); // opened by no other screen
    }

    /** The material-pass check refused (the server lost the gate's session: app status 401): the exit is still recorded at the gate. */
    @Test
    public void exitIsRecordedWhenTheMaterialPassCheckIsRefused() throws Exception {
        String id = submittedWalkIn("9000000015");
        decideAndPush(id, "approved");
        until(() -> "approved".equals(pass("9000000015", "pass_status")));
        VisitorPassQueue queue = Robolectric.buildActivity(VisitorPassQueue.class).setup().get();
        RecyclerView list = tab(queue, PassQueueInsideFrag.class, R.id.visitor_list, 1);
        com.cymevo.visitor.TestSupport.freshStandIns();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_vis_record_exit).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        // The exit time is still written even though the check was refused.
        until(() -> pass("9000000015", "out_date_time") != null);
    }

    /** A host still in process whose push says "accept package" has no row of its own in WaitingForApproval: it still gets a view. */
    @Test
    public void waitingForApprovalShowsAnEmptyRowForAStatusItDoesNotList() throws Exception {
        String id = submittedWalkIn("9000000016");
        // The host id read here is the one the push must name to reach this host.
        String hostId = host("9000000016", 0);
        // The receiver service is created through Robolectric and its onMessageReceived is called
        // directly, with no messaging delivery involved.
        com.cymevo.visitor.gcm.FCMMessageReceiver fcm = Robolectric.buildService(com.cymevo.visitor.gcm.FCMMessageReceiver.class).create().get();
        fcm.onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("gate@fcm").addData("comm_id", "101").addData("notify_choice", "1001")
                .addData("gate_pass_id", id).addData("host_id", hostId).addData("host_status", "in process").addData("package_status", "accept package").build());
        WaitingForApproval waiting = Robolectric.buildActivity(WaitingForApproval.class,
                new Intent().putExtra("guid", pass("9000000016", "guid")).putExtra("gate_pass_id", id)).setup().get();
        android.widget.ListView hosts = waiting.findViewById(R.id.visitor_hosts_list);
        // The only check is that the adapter returns a view for the host.
        assertNotNull(hosts.getAdapter().getView(0, null, hosts));
    }

    /** A host decided before any push status was stored (as TestSupport stores such passes): WaitingForApproval shows the decision. */
    @Test
    public void waitingForApprovalShowsAHostWithoutPushStatus() throws Exception {
        // storeDecidedPass returns the pass's guid, which is all WaitingForApproval needs to load
        // the host.
        String guid = TestSupport.storeDecidedPass("Ravi", "11", "P-1004", "", "approved");
        WaitingForApproval waiting = Robolectric.buildActivity(WaitingForApproval.class, new Intent().putExtra("guid", guid)).setup().get();
        android.widget.ListView hosts = waiting.findViewById(R.id.visitor_hosts_list);
        // The status text must be the approved label even though no push status was stored.
        assertEquals(app().getString(R.string.approved_label),
                ((android.widget.TextView) hosts.getAdapter().getView(0, null, hosts).findViewById(R.id.approval_status_txt)).getText().toString());
    }
}
