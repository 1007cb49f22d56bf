/*
 * Exercises the guard patrol routes UI across GuardPatrolHome's route rows and popup menus,
 * AddEditPatrolRoute, the AddCheckpointsToRoute picker and ArrangeCheckpoints. Robolectric does
 * not run activities that another activity starts. The helpers therefore build each screen from
 * the intent its caller started, and hand result codes and intents back with receiveResult, from
 * the arranger to the picker and then to the editor. Outcomes are read through ACPatrolDataSource
 * cursors. Some tests sign in again first so that the server's copy of the routes replaces the
 * local one.
 */
package com.cymevo.visitor.guardpatrol;

import static com.cymevo.visitor.TestSupport.nextStarted;
import static com.cymevo.visitor.TestSupport.waitFor;
import static com.cymevo.visitor.guardpatrol.PatrolStopsTest.dialogView;
import static com.cymevo.visitor.guardpatrol.PatrolStopsTest.patrolHome;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** The routes tab: status changes, and creating and editing a route with its checkpoints in order. */
@RunWith(AppRunner.class)
public class PatrolRoutesTest {
    Context app;
    ACPatrolDataSource ds;

    /**
     * ds is taken after sign-in. The storage permission is granted so that screens writing to
     * external storage go ahead without asking.
     */
    @Before
    public void signIn() throws Exception {
        TestSupport.freshStandIns();
        TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        ds = ACPatrolDataSource.getInstanceDataSource(app);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so .itemView
     * throws if the position is out of view.
     */
    static View routeRow(GuardPatrolHome gp, int position) {
        RecyclerView routes = gp.findViewById(R.id.routes_list);
        return routes.findViewHolderForAdapterPosition(position).itemView; // sorted: Day round, Night round
    }

    /**
     * Reads the latest popup shown, so it must run straight after the click that opens it.
     */
    static PopupMenu openMenu(GuardPatrolHome gp, int position) {
        routeRow(gp, position).findViewById(R.id.btn_more_action).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Builds a space-separated list of visible items in menu order; any id other than edit,
     * activate or deactivate is written as delete. An active route gives "edit deactivate".
     */
    static String visibleItems(PopupMenu popup) {
        StringBuilder sb = new StringBuilder();
        Menu m = popup.getMenu();
        for (int i = 0; i < m.size(); i++) if (m.getItem(i).isVisible()) sb.append(m.getItem(i).getItemId() == R.id.edit_route ? "edit "
                : m.getItem(i).getItemId() == R.id.activate ? "activate " : m.getItem(i).getItemId() == R.id.deactivate ? "deactivate " : "delete ");
        return sb.toString().trim();
    }

    /**
     * Fires the item through the popup's listener, checks the confirm dialog's title, then presses
     * its confirm button. That button is the delete_dialog view even for activate and deactivate.
     */
    static void choose(PopupMenu popup, int id) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        assertEquals("Confirm", ((TextView) dialogView(R.id.title_txt)).getText().toString());
        dialogView(R.id.delete_dialog).performClick();
    }

    /**
     * Scans every route from the cursor's position as returned, with no moveToFirst, and keeps the
     * last match. It returns null when the route is not stored, which the delete check relies on.
     */
    String status(String routeId) {
        Cursor c = ds.getPatrolRoutes();
        String s = null;
        for (; !c.isAfterLast(); c.moveToNext()) if (routeId.equals(c.getString(c.getColumnIndex("route_id")))) s = c.getString(c.getColumnIndex("route_status"));
        c.close();
        return s;
    }

    /**
     * Returns stop names in cursor order, which the tests compare with the arranged order.
     */
    List<String> checkpoints(String routeId) {
        List<String> names = new ArrayList<>();
        Cursor c = ds.getRouteCheckpointsbyRouteId(routeId);
        for (; !c.isAfterLast(); c.moveToNext()) names.add(c.getString(c.getColumnIndex("stop_name")));
        c.close();
        return names;
    }

    @Test
    public void anActiveRouteCanOnlyBeDeactivatedAndAnInactiveOneActivatedOrDeleted() throws Exception {
        GuardPatrolHome gp = patrolHome();
        // Position 1 is the night round, route 91, which starts out active.
        PopupMenu night = openMenu(gp, 1);
        assertEquals("edit deactivate", visibleItems(night));
        choose(night, R.id.deactivate);
        waitFor(() -> "Inactive".equals(status("91")));
        // Once deactivated, the row's start-patrol button is gone.
        assertEquals(View.GONE, routeRow(gp, 1).findViewById(R.id.btn_start_patrol).getVisibility());

        PopupMenu day = openMenu(gp, 0);
        // The day round, route 92, is inactive, so its menu offers activate and delete.
        assertEquals("activate delete", visibleItems(day));
        choose(day, R.id.delete);
        waitFor(() -> status("92") == null);
        TestSupport.signIn(); // the server's routes replace the local ones
        // After the fresh sign-in, 92 stays deleted and 91 stays inactive, so both changes reached
        // the server.
        assertEquals(null, status("92"));
        assertEquals("Inactive", status("91"));
    }

    /** Walks a route editor through the checkpoint picker and the arranger; returns what the arranger got. */
    static ArrayList<PatrolStop> pickAndArrange(AddEditPatrolRoute editor, String... tick) {
        editor.findViewById(R.id.btn_add_edit_checkpoints_layout).performClick();
        Intent pick = nextStarted(editor);
        AddCheckpointsToRoute picker = Robolectric.buildActivity(AddCheckpointsToRoute.class, pick).setup().get();
        tick(picker, tick);
        picker.findViewById(R.id.action_add_stop_to_route).performClick();
        Intent arrangeIntent = nextStarted(picker);
        // Copies the list the picker offers before arranging, so the caller can check the order it
        // was offered in.
        ArrayList<PatrolStop> offered = new ArrayList<>((ArrayList<PatrolStop>) arrangeIntent.getSerializableExtra("sel_checkpoints"));
        ArrangeCheckpoints arrange = Robolectric.buildActivity(ArrangeCheckpoints.class, arrangeIntent).setup().get();
        RecyclerView rows = arrange.findViewById(R.id.checkpoints_listview);
        // Moving row 0 down swaps the first two checkpoints, for example Main Gate, Pool becomes
        // Pool, Main Gate.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.move_cp_down).performClick();
        arrange.findViewById(R.id.btn_arrange_checkpoints).performClick();
        // Results go back arranger to picker first, then picker to editor, so the picker's result
        // is read only after it has received the arranger's.
        shadowOf(picker).receiveResult(arrangeIntent, shadowOf(arrange).getResultCode(), shadowOf(arrange).getResultIntent());
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return offered;
    }

    /** Taps the check box of each named stop in the checkpoint picker. */
    static void tick(AddCheckpointsToRoute picker, String... tick) {
        ListView list = picker.findViewById(R.id.gp_checkpoints_list);
        for (String name : tick) {
            // The adapter count includes footer rows, so they are subtracted.
            for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                // Each row view is built fresh with getView. Clicking its check box toggles the
                // stop, so naming a stop that is already checked unchecks it.
                View row = list.getAdapter().getView(i, null, list);
                if (((TextView) row.findViewById(R.id.patrol_point_name_txt)).getText().toString().equals(name)) {
                    row.findViewById(R.id.patrol_select).performClick();
                }
            }
        }
    }

    @Test
    public void createsARouteWithItsCheckpointsInTheArrangedOrder() throws Exception {
        GuardPatrolHome gp = patrolHome();
        gp.findViewById(R.id.action_add_route_stop).performClick();
        // The add button starts the editor for a result, and the test builds the editor from that
        // intent.
        Intent add = shadowOf(gp).getNextStartedActivityForResult().intent;
        AddEditPatrolRoute editor = Robolectric.buildActivity(AddEditPatrolRoute.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.route_name_txt)).setText("Evening round");
        pickAndArrange(editor, "Pool", "Main Gate"); // offered alphabetically, then Main Gate moved down
        // The expected text is the count label resource formatted with 2, so the check follows the
        // resource's wording.
        assertEquals(editor.getString(R.string.checkpoint_count_label, 2),
                ((TextView) editor.findViewById(R.id.check_point_count_label)).getText().toString());
        editor.findViewById(R.id.btn_save_route).performClick();
        waitFor(editor::isFinishing);
        // Only RESULT_OK is checked here. The stored order is checked after a fresh sign-in by
        // finding the route by its name.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        TestSupport.signIn(); // the route as the server stored it
        Cursor c = ds.getPatrolRoutes();
        String id = null;
        for (; !c.isAfterLast(); c.moveToNext()) if ("Evening round".equals(c.getString(c.getColumnIndex("route_name")))) id = c.getString(c.getColumnIndex("route_id"));
        c.close();
        assertEquals(List.of("Pool", "Main Gate"), checkpoints(id));
    }

    /** Stores a new stop, Tower, and opens the editor of the night round (Main Gate, Pool, Back Gate). */
    AddEditPatrolRoute editNightRoundWithTowerStored() throws Exception {
        GuardPatrolHome gp = patrolHome();
        // Tower is inserted only into the local data source, before the night round's menu is
        // opened.
        ds.insertPatrolStop("6f1c2b7e-0004-4000-8000-000000000004", "Tower", "Roof", "", "", "84");
        PopupMenu menu = openMenu(gp, 1);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit_route));
        Intent edit = shadowOf(gp).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AddEditPatrolRoute.class, edit).setup().get();
    }

    @Test
    public void editingARoutePreChecksItsStopsInTheirOrderAndAddsNewOnesAfter() throws Exception {
        AddEditPatrolRoute editor = editNightRoundWithTowerStored();
        assertEquals("Night round", ((EditText) editor.findViewById(R.id.route_name_txt)).getText().toString());

        ArrayList<PatrolStop> offered = pickAndArrange(editor, "Tower");
        List<String> names = new ArrayList<>();
        for (PatrolStop s : offered) names.add(s.getPatrol_stop_point_name());
        // Stops already on the route come first in their stored order, and the newly ticked Tower
        // comes after them.
        assertEquals(List.of("Main Gate", "Pool", "Back Gate", "Tower"), names);

        editor.findViewById(R.id.btn_save_route).performClick();
        waitFor(editor::isFinishing);
        // Moving the first checkpoint down gives Pool, Main Gate, Back Gate, Tower in the stored
        // route.
        assertEquals(List.of("Pool", "Main Gate", "Back Gate", "Tower"), checkpoints("91"));
        assertEquals("2", ds.getRouteVersionByRouteId("91")); // the server's new version
    }

    @Test
    public void thePickerKeepsTheGuardsChecksWhenHeComesBackFromAddingAStop() throws Exception {
        AddEditPatrolRoute editor = editNightRoundWithTowerStored();
        editor.findViewById(R.id.btn_add_edit_checkpoints_layout).performClick();
        // The controller is kept so the picker can be paused, stopped, restarted and resumed, as
        // on a trip to add a stop.
        ActivityController<AddCheckpointsToRoute> controller = Robolectric.buildActivity(AddCheckpointsToRoute.class, nextStarted(editor)).setup();
        AddCheckpointsToRoute picker = controller.get();
        tick(picker, "Pool", "Tower"); // Pool leaves the route, Tower joins it

        controller.pause().stop(); // off to add a new stop, which is saved
        ds.insertPatrolStop("6f1c2b7e-0005-4000-8000-000000000005", "Lift", "Lobby", "", "", "85");
        controller.restart();
        // The ADD_NEW_CHECKPOINT result is delivered between restart and resume, the order in
        // which the platform calls onActivityResult before onResume.
        shadowOf(picker).callOnActivityResult(picker.ADD_NEW_CHECKPOINT, Activity.RESULT_OK, null);
        controller.resume();

        picker.findViewById(R.id.action_add_stop_to_route).performClick();
        List<String> names = new ArrayList<>();
        for (PatrolStop s : (ArrayList<PatrolStop>) nextStarted(picker).getSerializableExtra("sel_checkpoints")) names.add(s.getPatrol_stop_point_name());
        // The guard's ticks survive: Pool is removed and Tower added, while Lift, stored while
        // away, is listed but not ticked.
        assertEquals(List.of("Main Gate", "Back Gate", "Tower"), names);
    }

    @Test
    public void aStopAddedFromTheCheckpointPickerAfterTheLocationGrantIsListedThere() throws Exception {
        // GPS is switched on so that adding a stop waits only on the location permission.
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        AddCheckpointsToRoute picker = Robolectric.buildActivity(AddCheckpointsToRoute.class,
                new Intent().putExtra("prev_checkpoints", new ArrayList<PatrolStop>())).setup().get();
        ListView list = picker.findViewById(R.id.gp_checkpoints_list);
        picker.findViewById(R.id.add_new_checkpoint).performClick(); // asks for the location first
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is passed by hand with request code 452 and grant value 0,
        // PERMISSION_GRANTED, because Robolectric does not answer permission requests.
        picker.onRequestPermissionsResult(452, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        ShadowActivity.IntentForResult add = shadowOf(picker).getNextStartedActivityForResult();
        AddEditPatrolStop editor = Robolectric.buildActivity(AddEditPatrolStop.class, add.intent).setup().get();
        ((EditText) editor.findViewById(R.id.patrolling_point_txt)).setText("Tower");
        ((EditText) editor.findViewById(R.id.patrolling_area_txt)).setText("Roof");
        editor.findViewById(R.id.btn_submit).performClick();
        // Submitting shows a bottom sheet whose scan button starts the QR screen. Its cancelled
        // result is fed to the editor before the editor's own result goes to the picker.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.google.android.material.bottomsheet.BottomSheetDialog);
        dialogView(R.id.btn_scan_qr).performClick();
        shadowOf(editor).callOnActivityResult(editor.GENERATE_CP_QR, Activity.RESULT_CANCELED, null); // back from the QR screen
        shadowOf(picker).callOnActivityResult(add.requestCode, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Four stops are listed without footers: the three seeded ones plus Tower.
        assertEquals(4, list.getAdapter().getCount() - list.getFooterViewsCount());
    }
}
