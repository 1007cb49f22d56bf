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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        signedInAndSynced();
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Dashboard -> queue -> entry -> today's pass code of an expected visitor: the pass is created and sent to the server. */
    @Test
    public void passCodeOfExpectedVisitorCreatesThePass() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.btn_create_visitor_pass).performClick();
        VisitorPassQueue queue = start(started(home, "VisitorPassQueue"));
        page(queue, 0).getView().findViewById(R.id.add_new_visitor_pass).performClick();
        VisitorEntry entry = start(started(queue, "VisitorEntry"));
        android.view.View visitorTab = page(entry, 0).getView();
        ((EditText) visitorTab.findViewById(R.id.txt_pin_entry)).setText("2468");
        visitorTab.findViewById(R.id.btn_next).performClick();
        Intent formIntent = started(entry, "NewVisitor");
        assertTrue(formIntent.getBooleanExtra("is_expected_visitor", false));
        NewVisitor form = start(formIntent);
        assertEquals("Ravi Shankar", ((EditText) form.findViewById(R.id.vis_name_txt)).getText().toString().trim());
        form.findViewById(R.id.btn_submit).performClick();
        Thread.sleep(3000); idle(); System.out.println("PASSROW " + pass("9123400001", "guid") + " " + pass("9123400001", "gate_pass_id"));
        TestSupport.waitFor(() -> pass("9123400001", "gate_pass_id") != null);
        assertEquals("Ravi Shankar", pass("9123400001", "visitor_name"));
    }
}
