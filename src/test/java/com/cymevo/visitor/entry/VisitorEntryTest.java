package com.cymevo.visitor.entry;

import static com.cymevo.visitor.entry.EntrySteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.cymevo.visitor.ACCamera;
import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.ParkingLotsScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.db.ACVisitorConfigDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

@RunWith(AppRunner.class)
public class VisitorEntryTest {
    @Before
    public void gate() throws Exception {
        signedInAndSynced();
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * The OTP flow keeps code_status, verif_code and is_mob_num_verified here, and the tests read
     * them back.
     */
    private static SharedPreferences prefs() { return app().getSharedPreferences("Login", 0); }

    /** An unknown number: the server texts an OTP (the community asks for one), the form shows the check and the typed code verifies the visitor. */
    @Test
    public void walkInGetsAnOtpTextAndTheFormVerifiesIt() throws Exception {
        // The update has no where clause, so every visitor type's row asks for an SMS OTP before
        // the lookup runs.
        ACVisitorConfigDBHelper.getInstance(app()).getDb().execSQL("update Visitors_Config set sms_otp_to_visitor = '1'");
        Intent next = lookUp("9000000010", "");
        // The code arrives later, so the wait covers both the status flag and a non-empty stored
        // code.
        until(() -> prefs().getInt("code_status", 0) == 1 && !prefs().getString("verif_code", "").isEmpty());
        NewVisitor form = start(next);
        assertEquals("9000000010", ((EditText) form.findViewById(R.id.mob_num_txt)).getText().toString());
        ((EditText) form.findViewById(R.id.enter_pin_view)).setText(prefs().getString("verif_code", ""));
        // The typed code is the stored one, so the check must show the verified view and set
        // is_mob_num_verified to 1.
        form.findViewById(R.id.check_otp_label).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.otp_verified_sucess_root).getVisibility());
        assertEquals(1, prefs().getInt("is_mob_num_verified", 0));
    }

    /** An expected visitor's number goes to code verification; the right code opens the form for the inviting unit, skip opens it unverified. */
    @Test
    public void expectedVisitorVerifiesTheCodeOrSkips() throws Exception {
        Intent verify = lookUp("9123400001", "");
        // The intent is checked by class name suffix before the screen is started.
        assertTrue(verify.getComponent().getClassName().endsWith("VerifyMobNum"));
        VerifyMobNum screen = start(verify);
        ((EditText) screen.findViewById(R.id.enter_pin_view)).setText("2468");
        screen.findViewById(R.id.btn_verify).performClick();
        Intent form = TestSupport.started(screen, NewVisitor.class);
        // The form must receive a HashMap extra carrying the expected string under key 11.
        assertEquals("e0000000-0001-4000-8000-000000000001", ((java.util.HashMap<?, ?>) form.getSerializableExtra("exp_vis_details")).get("11"));
        assertEquals(1, prefs().getInt("is_mob_num_verified", 0));

        VerifyMobNum again = start(lookUp("9123400001", ""));
        again.findViewById(R.id.skip_otp_label).performClick();
        assertNotNull(TestSupport.started(again, NewVisitor.class));
        // Reading with default 1 makes the assert fail if skip leaves the key unset instead of
        // writing 0.
        assertEquals(0, prefs().getInt("is_mob_num_verified", 1));
        again.findViewById(R.id.change_number_txt).performClick();
        // Changing the number goes back to VisitorEntry for a new lookup.
        assertNotNull(TestSupport.started(again, VisitorEntry.class));
    }

    /** A vehicle number that no expected visitor has opens the walk-in form with it. */
    @Test
    public void unknownVehicleOpensTheWalkInForm() throws Exception {
        VisitorEntry entry = org.robolectric.Robolectric.buildActivity(VisitorEntry.class).setup().get();
        View tab = page(entry, VehiclePassFrag.class).getView();
        ((EditText) tab.findViewById(R.id.txt_pin_entry)).setText("1234");
        tab.findViewById(R.id.btn_next).performClick();
        NewVisitor form = start(TestSupport.started(entry, NewVisitor.class));
        // The typed vehicle number is carried into the form's vehicle field.
        assertEquals("1234", ((EditText) form.findViewById(R.id.veh_num_txt)).getText().toString());
    }

    /** The form follows the visitor type's configuration: a cab hides the duration and needs its vehicle number before submit. */
    @Test
    public void formFollowsTheVisitorTypeConfiguration() throws Exception {
        NewVisitor visitor = start(new Intent(app(), NewVisitor.class).putExtra("mob_num", "").putExtra("is_expected_visitor", false).putExtra("visitor_type", "visitor"));
        assertEquals(View.VISIBLE, visitor.findViewById(R.id.vis_exp_dur_layout).getVisibility());
        assertEquals(View.GONE, visitor.findViewById(R.id.vis_temp_layout).getVisibility());
        NewVisitor cab = start(new Intent(app(), NewVisitor.class).putExtra("mob_num", "").putExtra("is_expected_visitor", false).putExtra("visitor_type", "cab"));
        // The cab form hides the duration that the visitor form shows.
        assertEquals(View.GONE, cab.findViewById(R.id.vis_exp_dur_layout).getVisibility());
        ((EditText) cab.findViewById(R.id.vis_name_txt)).setText("Driver");
        cab.findViewById(R.id.btn_submit).performClick();
        // With no vehicle number, submit stops at an alert, and no pass with an empty mobile
        // number is stored.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(pass("", "guid"));
    }

    /** A community that doesn't ask visitors' names: the form hides the name and submits without it; with no mobile number, a bad entry gate is what the alert names. */
    @Test
    public void formWithoutTheNameSubmitsAndNamesTheBadEntryGate() throws Exception {
        // The doubled quote is SQL escaping for don't ask, and only the visitor type's row
        // changes.
        ACVisitorConfigDBHelper.getInstance(app()).getDb().execSQL("update Visitors_Config set ask_for_vistor_name = 'don''t ask' where vis_setting_type = 'visitor'");
        NewVisitor form = walkIn("", "", 0, 0);
        assertEquals(View.GONE, form.findViewById(R.id.vis_name_layout).getVisibility());
        ((EditText) form.findViewById(R.id.entry_gate_txt)).setText("Gate #1");
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals(app().getString(R.string.valid_entry_gate_or_veh_num_msg),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((EditText) form.findViewById(R.id.entry_gate_txt)).setText("Gate1");
        form.findViewById(R.id.btn_submit).performClick();
        until(() -> TestSupport.store("passes").length() == 1); // sent to the server
    }

    /** A returning visitor's details come from the last pass on the server when the gate has none. */
    @Test
    public void returningVisitorIsPrefilledFromTheServer() throws Exception {
        submittedWalkIn("9000000011");
        // Clearing local pass data means the prefilled name can only come from the server, and the
        // wait allows for that reply.
        ACVisitorDataSource.getInstanceDataSource(app()).clearPassData();
        NewVisitor form = start(lookUp("9000000011", ""));
        until(() -> "Kiran".equals(((EditText) form.findViewById(R.id.vis_name_txt)).getText().toString()));
    }

    /** The visitor's photo from the camera is resized, uploaded to S3 and named in the pass the server stores. */
    @Test
    public void photoIsUploadedWithThePass() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's card
        NewVisitor form = walkIn("9000000012", "Kiran", 0, 0);
        form.findViewById(R.id.btn_camera).performClick();
        Intent camera = TestSupport.started(form, ACCamera.class);
        // receiveResult hands the form the photo as if ACCamera had returned it.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, TestSupport.photo(app(), "visitor.jpg"));
        form.findViewById(R.id.btn_submit).performClick();
        until(() -> pass("9000000012", "gate_pass_id") != null);
        String image = pass("9000000012", "visitor_image");
        // The stored image name must end with the photo's file name after the ___ separator.
        assertTrue(image, image.endsWith("___visitor.jpg"));
        try (Stream<Path> s = Files.walk(standin.StandIns.dir())) {
            assertTrue(s.anyMatch(p -> p.toString().endsWith("user_content/visitor_photos/" + image)));
        }
    }

    /** The organisation comes from the community's list (SelectVisitorOrg) and the parking lot from the server's lots (ParkingLotsScreen); the form shows the lot. */
    @Test
    public void organisationAndParkingLotArePicked() throws Exception {
        NewVisitor form = start(lookUp("9000000014", ""));
        form.findViewById(R.id.btn_select_org).performClick();
        Intent pickOrg = TestSupport.started(form, SelectVisitorOrg.class);
        SelectVisitorOrg orgs = start(pickOrg);
        android.widget.GridView grid = orgs.findViewById(R.id.vis_org_grid_view);
        // The organisation grid loads later, so the wait expects both of the community's
        // organisations.
        until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.org_logo).performClick();
        // Clicking the first logo sets Swift Couriers as the result, which is handed back to the
        // form.
        assertEquals("Swift Couriers", shadowOf(orgs).getResultIntent().getStringExtra("vis_org"));
        shadowOf(form).receiveResult(pickOrg, Activity.RESULT_OK, shadowOf(orgs).getResultIntent());

        form.findViewById(R.id.btn_select_park_lot).performClick();
        Intent pickLot = TestSupport.started(form, ParkingLotsScreen.class);
        Activity lots = start(pickLot);
        android.widget.ListView list = lots.findViewById(R.id.park_lot_list);
        // The list must show the server's three lots before one is clicked.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Clicking position 1 gives lot id 2, and the form then shows that lot's name, V-02.
        assertEquals("2", shadowOf(lots).getResultIntent().getStringExtra("vis_park_lot_id"));
        shadowOf(form).receiveResult(pickLot, Activity.RESULT_OK, shadowOf(lots).getResultIntent());
        assertEquals("V-02", ((android.widget.TextView) form.findViewById(R.id.sel_park_lot_name)).getText().toString());
    }
}
