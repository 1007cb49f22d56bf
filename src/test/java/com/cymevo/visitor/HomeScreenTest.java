package com.cymevo.visitor;

import static com.cymevo.visitor.TestSupport.nextStarted;
import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cymevo.visitor.auth.ACVisitorAuthorization;
import com.cymevo.visitor.clubhouse.ClubHouse;
import com.cymevo.visitor.core.ExpVisCatg;
import com.cymevo.visitor.core.StaffList;
import com.cymevo.visitor.core.VisitorPassList;
import com.cymevo.visitor.directory.DirectorySearchCriteria;
import com.cymevo.visitor.directory.SecurityPinList;
import com.cymevo.visitor.entry.VisitorPassQueue;
import com.cymevo.visitor.gcm.GCMRegistrationIntentService;
import com.cymevo.visitor.guardpatrol.GuardPatrolHome;
import com.cymevo.visitor.residentid.ResidentIdEntry;
import com.cymevo.visitor.schoolbus.SchoolBus;
import com.cymevo.visitor.watertanker.activities.TankerTrips;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The dashboard: its buttons, guard patrol's permission, back, the gate's device and push registration. */
@RunWith(AppRunner.class)
public class HomeScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same private "Login" file the screen writes, so assertions can read the chosen gate
     * device and the push registration flag straight after the screen acts.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Login", Context.MODE_PRIVATE);

    @Before
    public void signedIn() throws Exception {
        TestSupport.freshStandIns();
        TestSupport.signIn();
    }

    @Test
    public void eachButtonOpensItsScreen() {
        // Granting storage first lets the create-visitor-pass button open its screen at once;
        // without the grant that click asks for the permission instead (see
        // visitorsAskForStorageFirst), and the loop would read the wrong intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // Pairs of button id and the activity class its click must start.
        Object[][] buttons = {
                {R.id.btn_create_visitor_pass, VisitorPassQueue.class}, {R.id.btn_search_visitor_pass, VisitorPassList.class},
                {R.id.btn_member_directory, DirectorySearchCriteria.class}, {R.id.btn_expected_visitor, ExpVisCatg.class},
                {R.id.btn_ss_staff_entry, StaffList.class}, {R.id.btn_water_monitor, TankerTrips.class},
                {R.id.btn_school_bus, SchoolBus.class}, {R.id.btn_club_house, ClubHouse.class},
                {R.id.btn_resident_id, ResidentIdEntry.class}, {R.id.btn_pin_entries, SecurityPinList.class},
                {R.id.btn_guard_patrol, GuardPatrolHome.class}, {R.id.btn_packages, VisitorPackages.class}};
        for (Object[] b : buttons) {
            home.findViewById((Integer) b[0]).performClick();
            // Each pass reads the intent started by its own click, so a button that starts nothing
            // or the wrong screen fails on its own row.
            assertEquals(((Class<?>) b[1]).getName(), nextStarted(home).getComponent().getClassName());
        }
    }

    @Test
    public void visitorsAskForStorageFirst() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // No grant was given here, so the click requests storage permission instead of starting a
        // screen.
        home.findViewById(R.id.btn_create_visitor_pass).performClick();
        assertEquals(123, shadowOf(home).getLastRequestedPermission().requestCode);
        // Replaying a grant with the same request code the screen used is what lets it go on to
        // start the queue screen.
        home.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(VisitorPassQueue.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void guardPatrolNeedsItsPermission() {
        assertEquals(View.VISIBLE, Robolectric.buildActivity(HomeScreen.class).setup().get()
                .findViewById(R.id.btn_guard_patrol).getVisibility());
        // Stores an authorization whose permission list is empty; a new screen is built afterwards
        // so setup sees it, and the button is then INVISIBLE rather than VISIBLE.
        ACVisitorAuthorization.getAuthorization().store("9001", "101", new ArrayList<>());
        assertEquals(View.INVISIBLE, Robolectric.buildActivity(HomeScreen.class).setup().get()
                .findViewById(R.id.btn_guard_patrol).getVisibility());
    }

    @Test
    public void backAsksThenQuits() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // Back does not leave at once; it shows a confirmation dialog whose positive button does
        // the quitting.
        home.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The quit intent is started from work posted to the main looper, so the looper must be
        // idled before the intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent quit = nextStarted(home);
        assertTrue(quit.getBooleanExtra("EXIT", false));
        // The three flags together clear the task, so Login becomes the only activity left.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, quit.getFlags());
        // Login, given the EXIT extra, finishes itself during setup, which ends the app.
        assertTrue(Robolectric.buildActivity(Login.class, quit).setup().get().isFinishing());
    }

    @Test
    public void gateDeviceIsChosenFromTheServersList() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.btn_attendance_device).performClick();
        // The device list comes from the server, so the test polls until the dialog that shows it
        // exists and is on screen.
        waitFor(() -> home.descDialog != null && home.descDialog.isShowing());
        ListView list = home.descDialog.findViewById(R.id.device_list);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).findViewById(R.id.layout_root).performClick();
        assertEquals("2", prefs.getString("attendance_device_id", null));
    }

    /**
     * Play Services and the token from Google's servers can't be had here, so HomeScreen.onStart stops at
     * checkPlayServices; this takes over where the token would be stored and the service started.
     */
    @Test
    public void pushTokenIsRegisteredWithTheServer() throws Exception {
        // commit writes synchronously, so the token is in place before the service reads it.
        prefs.edit().putString("registration_id", "token-1").commit();
        // handleIntent runs the service's work on the test thread, so its results can be checked
        // right after.
        Robolectric.buildIntentService(GCMRegistrationIntentService.class,
                new Intent(app, GCMRegistrationIntentService.class)).create().handleIntent();
        JSONArray registrations = TestSupport.store("push_registrations");
        assertEquals("token-1", registrations.getJSONObject(0).getString("reg_id"));
        // After the server accepts the token, the flag is set so the registration is not repeated.
        assertTrue(prefs.getBoolean("is_fcm_user_added", false));
    }
}
