/*
 * Walks the club house screens a guard uses. These go from the facility list to a facility's
 * attendance report, and from a facility through its block and unit to the unit's members, where
 * entry and exit are recorded. Setup waits for the sync after sign-in to bring the unit's two
 * members. Helpers build each screen from the intent the previous one started, tap the row showing
 * a given text and wait for the alert carrying a message. Results are checked in alerts and in the
 * backend's facility_visits store.
 */
package com.cymevo.visitor.clubhouse;

import static com.cymevo.visitor.TestSupport.fromHome;
import static com.cymevo.visitor.TestSupport.nextStarted;
import static com.cymevo.visitor.TestSupport.row;
import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACRUMemberDataSource;
import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
public class ClubHouseTest {
    private Application app;

    @Before
    public void signIn() throws Exception {
        // The member cursor is reopened and closed on each poll, because the members are written
        // by the background sync.
        TestSupport.freshStandIns();
        TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        // the unit's members arrive through the sync that sign-in starts
        waitFor(() -> { try (Cursor c = ACRUMemberDataSource.getInstanceDataSource(app).getmember("11")) { return c.getCount() == 2; } });
    }

    private ClubHouse facilities() throws Exception {
        // fromHome returns the intent from the dashboard's club house button. The test builds
        // ClubHouse from it and waits for the seed's two facilities.
        ClubHouse screen = Robolectric.buildActivity(ClubHouse.class, fromHome(R.id.btn_club_house)).setup().get();
        RecyclerView list = screen.findViewById(R.id.facilityList);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        return screen;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the row of the list whose view with the given id shows this text. */
    private static void tap(RecyclerView list, int id, String shown, int target) {
        // row() lays the list out tall enough to hold a view for every position. The first row
        // whose text matches gets its target clicked.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = row(list, i);
            if (text(v, id).equals(shown)) {
                v.findViewById(target).performClick();
                return;
            }
        }
        throw new AssertionError("no row showing " + shown);
    }

    /** Waits until the screen shows an alert with this message. */
    private static AlertDialog alertSaying(String message) throws Exception {
        // Polling is needed because the alerts follow background calls. The message is trimmed
        // before comparing, and only a showing dialog counts.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && shadowOf(d).getMessage() != null && message.equals(shadowOf(d).getMessage().toString().trim());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void facilityListAndItsAttendanceReport() throws Exception {
        ClubHouse screen = facilities();
        RecyclerView list = screen.findViewById(R.id.facilityList);
        assertEquals("Gym", text(row(list, 1), R.id.facility_name));
        // The attendance button opens the report with the facility's id as the encFacilityId
        // extra.
        tap(list, R.id.facility_name, "Swimming Pool", R.id.btn_check_attend);
        Intent open = nextStarted(screen);
        assertEquals("f301", open.getStringExtra("encFacilityId"));

        ViewAttendance report = Robolectric.buildActivity(ViewAttendance.class, open).setup().get();
        RecyclerView visits = report.findViewById(R.id.attendance_list);
        waitFor(() -> visits.getAdapter().getItemCount() == 1);
        View visit = row(visits, 0);
        assertEquals("Asha Rao (+1)", text(visit, R.id.member_name));
        assertEquals("Block A A-101", text(visit, R.id.member_block));
        // The labels come from resources, so the expected text follows the test locale's strings.
        assertEquals(app.getString(R.string.entry_label) + ": 12:00 AM", text(visit, R.id.member_entry_time));
        assertEquals(app.getString(R.string.exit_label) + ": 12:45 AM", text(visit, R.id.member_exit_time));
    }

    /** From the facility list through ClubHouseMain, the block and the unit to the unit's members. */
    private UnitDetails unitA101() throws Exception {
        ClubHouse screen = facilities();
        // Each step is built from the intent the previous screen started, and the facility id must
        // survive to the unit list.
        tap(screen.findViewById(R.id.facilityList), R.id.facility_name, "Swimming Pool", R.id.itemcard);
        ClubHouseMain main = Robolectric.buildActivity(ClubHouseMain.class, nextStarted(screen)).setup().get();
        tap(main.findViewById(R.id.blocks_view), R.id.block_name, "Block A", R.id.root_view);
        Intent units = nextStarted(main);
        assertEquals("f301", units.getStringExtra("encFacilityId"));
        SelectUnit select = Robolectric.buildActivity(SelectUnit.class, units).setup().get();
        tap(select.findViewById(R.id.units_view), R.id.unit_name, "A-101", R.id.root_view);
        UnitDetails unit = Robolectric.buildActivity(UnitDetails.class, nextStarted(select)).setup().get();
        RecyclerView members = unit.findViewById(R.id.member_tenant_view);
        waitFor(() -> members.getAdapter().getItemCount() == 2);
        return unit;
    }

    private static void enter(UnitDetails unit, int extraVisitors) throws Exception {
        unit.findViewById(R.id.entry_btn).performClick();
        // The entry dialog is recognized by its visitor-count field, since the latest alert may
        // still be an older one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.num_of_vis_txt) != null);
        AlertDialog count = ShadowAlertDialog.getLatestAlertDialog();
        // Each tap on the increase button raises the visitor count by one before submitting.
        for (int i = 0; i < extraVisitors; i++) count.findViewById(R.id.increase_vis_num).performClick();
        count.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void aMemberEntersAndLeavesTheFacility() throws Exception {
        UnitDetails unit = unitA101();
        tap(unit.findViewById(R.id.member_tenant_view), R.id.member_name, "Vikram Rao", R.id.selected_member);
        enter(unit, 2);
        alertSaying(app.getString(R.string.entered_successfull_msg));

        unit.findViewById(R.id.exit_btn).performClick();
        // The latest alert is still the entry success message until the exit confirmation appears.
        // Waiting for a positive button that reads the exit label tells the two apart.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
                && app.getString(R.string.exit_label).contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alertSaying(app.getString(R.string.member_exit_successfull_msg));
    }

    @Test
    public void anEntryIsRecordedAtTheTimeTheGuardConfirmsIt() throws Exception {
        UnitDetails unit = unitA101();
        tap(unit.findViewById(R.id.member_tenant_view), R.id.member_name, "Vikram Rao", R.id.selected_member);
        unit.findViewById(R.id.entry_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.num_of_vis_txt) != null);
        // The pause puts at least one second between opening the dialog and confirming, so an
        // entry time taken when the dialog opened would fall before confirmed.
        Thread.sleep(1100); // the guard looks at the member before confirming
        String confirmed = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_submit).performClick();
        alertSaying(app.getString(R.string.entered_successfull_msg));
        org.json.JSONArray visits = TestSupport.store("facility_visits");
        String in = visits.getJSONObject(visits.length() - 1).getString("in_date_time");
        // Both times use the fixed-width yyyy-MM-dd HH:mm:ss form, so comparing them as strings
        // orders them like times. The newest visit is the last one in the store.
        assertTrue(in + " is before " + confirmed, in.compareTo(confirmed) >= 0);
    }

    @Test
    public void entryAndExitFollowTheMembersLatestVisitToday() throws Exception {
        UnitDetails unit = unitA101();
        // Asha's visit this morning is closed: she can't leave again, but may come back
        tap(unit.findViewById(R.id.member_tenant_view), R.id.member_name, "Asha Rao", R.id.selected_member);
        unit.findViewById(R.id.exit_btn).performClick();
        // Each alert is dismissed so that the next alertSaying matches only a newly shown dialog.
        alertSaying(app.getString(R.string.already_exited)).dismiss();
        enter(unit, 0);
        alertSaying(app.getString(R.string.entered_successfull_msg)).dismiss();
        // now inside: a second entry is refused
        unit.findViewById(R.id.entry_btn).performClick();
        // After the new entry the member's latest visit today is open, so the entry button refuses
        // a second entry.
        alertSaying(app.getString(R.string.already_entered));
    }
}
