package com.cymevo.visitor.entry;

import static com.cymevo.visitor.entry.EntrySteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class PassFlowTest {
    @Before
    public void gate() throws Exception {
        signedInAndSynced();
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Dashboard -> queue -> entry -> today's pass code of an expected visitor: the pass is created and sent to the server. */
    @Test
    public void passCodeOfExpectedVisitorCreatesThePass() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.btn_create_visitor_pass).performClick();
        VisitorPassQueue queue = start(TestSupport.started(home, VisitorPassQueue.class));
        page(queue, 0).getView().findViewById(R.id.add_new_visitor_pass).performClick();
        VisitorEntry entry = start(TestSupport.started(queue, VisitorEntry.class));
        android.view.View visitorTab = page(entry, 0).getView();
        ((EditText) visitorTab.findViewById(R.id.txt_pin_entry)).setText("2468");
        visitorTab.findViewById(R.id.btn_next).performClick();
        Intent formIntent = TestSupport.started(entry, NewVisitor.class);
        assertTrue(formIntent.getBooleanExtra("is_expected_visitor", false));
        NewVisitor form = start(formIntent);
        assertEquals("Ravi Shankar", ((EditText) form.findViewById(R.id.vis_name_txt)).getText().toString().trim());
        form.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(() -> pass("9123400001", "gate_pass_id") != null);
        assertEquals("Ravi Shankar", pass("9123400001", "visitor_name"));
    }

    /** A walk-in to a unit with residents waits for them; the resident's decision reaches the pass by the follow-up status check. */
    @Test
    public void walkInHostDecisionArrivesByTheStatusCheck() throws Exception {
        NewVisitor form = walkIn("9000000001", "Kiran", 0, 0);
        form.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(() -> pass("9000000001", "gate_pass_id") != null);
        assertEquals("in process", pass("9000000001", "pass_status"));
        post("standin/host_decision", "gate_pass_id=" + pass("9000000001", "gate_pass_id") + "&decision=approved");
        until(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31)); // the wait the server asked for
            return "approved".equals(pass("9000000001", "pass_status"));
        });
    }

    /** A resident who doesn't answer within the server's wait: the status check gives the host "no response" and leaves the pass to the guard. */
    @Test
    public void silentHostIsLeftToTheGuard() throws Exception {
        submittedWalkIn("9000000003");
        until(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
            return "2".equals(pass("9000000003", "manual")) && "no response".equals(host("9000000003", 6));
        });
    }

    /** The resident's decision pushed to the gate (FCMMessageReceiver) issues the pass; a push for a host not stored yet changes nothing. */
    @Test
    public void pushedHostDecisionIssuesThePass() throws Exception {
        String id = submittedWalkIn("9000000002");
        push(id, "99999", "approved");
        decideAndPush(id, "rejected");
        until(() -> "rejected".equals(pass("9000000002", "pass_status")));
    }

    /** Server out of reach: the pass goes to manual mode; the unit that invited the expected visitor counts as approved, so the pass is issued. */
    @Test
    public void manualModeApprovesTheInvitingUnit() throws Exception {
        NewVisitor form = start(lookUp("", "2468"));
        standin.StandIns.stop();
        form.findViewById(R.id.btn_submit).performClick();
        until(() -> "approved".equals(pass("9123400001", "pass_status")));
        assertNotEquals("0", pass("9123400001", "manual"));
        assertEquals("no response", host("9123400001", 6));
        assertEquals("1", host("9123400001", 19));
    }
}
