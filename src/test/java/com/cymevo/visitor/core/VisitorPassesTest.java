/*
 * Runs the visitor-pass screens under Robolectric against the server the app talks to in these
 * tests. Each test first posts passes to the server's add-visitor call, and usually pulls them
 * into the local store with the pass sync task. It then opens each screen from the intent the
 * previous screen started, and checks rows, extras and stored columns. Setup empties the singleton
 * pass stores before signing in, so local counts reflect only what the test itself synced. Helpers
 * read one stored column by guid, start the activity an intent names, and wait for a list to fill
 * and then lay it out so its child rows exist.
 */
package com.cymevo.visitor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.sync.SyncPassesTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/** Visitor pass list and search, the exit screens, printing a pass and a resident's details. */
@RunWith(AppRunner.class)
public class VisitorPassesTest {
    /**
     * Application context, set in setup; the helpers use it to reach the pass data source and to
     * build intents.
     */
    Context ctx;

    /**
     * The stores are cleared before sign-in and the sync-done step, so nothing those steps store
     * is wiped afterwards.
     */
    @Before
    public void signIn() throws Exception {
        TestSupport.freshStandIns();
        ctx = RuntimeEnvironment.getApplication();
        // The app's stores are singletons that outlive a test: start with no passes.
        ACVisitorDataSource.getInstanceDataSource(ctx).clearPassData();
        ACVisitorDataSource.getInstanceDataSource(ctx).clearVisitorsHostData();
        TestSupport.signIn();
        TestSupport.syncDone();
        // Granting this on the shadow application makes any check of external-storage write
        // permission report it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A pass another gate entered (sent as its offline sync sends one); returns the guid. */
    String passOnServer(String name, String phone, String vehicle) throws Exception {
        // Locale.US keeps the digits and pattern fixed whatever the default locale is. The same
        // value is sent as both visit and in time, with no out time; the exit tests record that
        // later.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // A fresh random guid per pass keys the local row that local() reads, and it is the value
        // the scan test feeds back as the scanned code.
        String guid = UUID.randomUUID().toString();
        ServerConnection add = new ServerConnection("m_add_visitor_url");
        add.addParams("visitor_name", name);
        add.addParams("visitor_phone", phone);
        add.addParams("vehicle_number", vehicle);
        add.addParams("visit_date_time", now);
        add.addParams("in_date_time", now);
        add.addParams("guid", guid);
        add.addParams("visiting_whoom", "-1Asha Rao");
        // The list's unit column later shows this to_meet value, not the visiting_whoom one.
        add.addParams("to_meet", "Asha Rao");
        // An empty JSON array: the pass carries no manually entered hosts.
        add.addParams("manual_host_details", "[]");
        // Any status other than 200 fails the test here, before the sync could hide the cause.
        assertEquals(200, add.getResponse(ctx).getStatusCode());
        return guid;
    }

    /** Passes on the server, brought to this gate by the app's pass sync. */
    String syncedPass(String name, String phone, String vehicle) throws Exception {
        String guid = passOnServer(name, phone, vehicle);
        // get() blocks until the sync task has finished, so the pass is in the local store when
        // this returns.
        new SyncPassesTask(ctx).execute().get();
        return guid;
    }

    /**
     * Reads one column of the stored pass by guid. It calls getString without moving the cursor,
     * so it relies on getVisByGuid returning a cursor already on its row. A null column comes back
     * as null, which is what the exit test checks against.
     */
    String local(String guid, String column) {
        Cursor c = ACVisitorDataSource.getInstanceDataSource(ctx).getVisByGuid(guid);
        String v = c.getString(c.getColumnIndex(column));
        c.close();
        return v;
    }

    /**
     * The cast is unchecked: the caller's assignment picks T, and a mismatch fails with
     * ClassCastException at that assignment.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent i) throws Exception {
        // Needs an intent with an explicit component. The class is loaded by name and built with
        // the same intent, so the activity sees the extras its caller set.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /**
     * The RecyclerView creates no child views until it is measured and laid out. Without these
     * steps getChildAt would return null even when the adapter has items.
     */
    static RecyclerView rows(VisitorPassList list) throws Exception {
        RecyclerView rv = list.findViewById(R.id.visitor_list);
        // Stops waiting once there are rows, or once the list has shown its alert dialog, so an
        // empty result does not hang the wait.
        TestSupport.waitFor(() -> rv.getAdapter().getItemCount() > 0 || list.alertDialog != null);
        rv.measure(0, 0);
        // A 4000-pixel height leaves room for every row these tests create, so all of them are
        // bound as children.
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    /**
     * Goes from the dashboard button to the list, then checks dialling and the exit screen from a
     * local row.
     */
    @Test
    public void dashboardSearchListsLocalPassesAndOpensTheExitScreen() throws Exception {
        String guid = syncedPass("Ravi Kumar", "9123456789", "KA03XY4321");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.btn_search_visitor_pass).performClick();
        VisitorPassList list = open(TestSupport.nextStarted(home));
        // Searching with no criteria lists every local pass; only the one synced pass is there.
        list.findViewById(R.id.search_button).performClick();
        RecyclerView rv = rows(list);
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.getChildAt(0);
        assertEquals("Ravi Kumar", ((TextView) row.findViewById(R.id.vis_name_txt)).getText().toString());
        // The unit column shows the pass's to_meet value.
        assertEquals("Asha Rao", ((TextView) row.findViewById(R.id.unit_name_txt)).getText().toString());

        // The call button dials the visitor (a dialer is installed on this device).
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        // Registering an activity with an ACTION_DIAL filter for the tel scheme lets the dial
        // intent resolve on the shadow package manager.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addDataScheme("tel");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        row.findViewById(R.id.btn_vis_action).performClick();
        Intent call = TestSupport.nextStarted(list);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The tel URI is built from the phone number the pass was posted with.
        assertEquals("tel:9123456789", call.getData().toString());

        row.findViewById(R.id.btn_vis_record_exit).performClick();
        // The exit button starts its screen for a result, so it shows up in the for-result queue
        // and not through nextStarted.
        ShadowActivity.IntentForResult exit = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(108, exit.requestCode);
        Bundle choice = exit.intent.getBundleExtra("choice");
        // A local row sends target "offline" and the locally assigned pass number, which the sync
        // stored in pass_number.
        assertEquals("offline", choice.getString("target"));
        assertEquals(local(guid, "pass_number"), choice.getString("vpassnum"));
    }

    /**
     * The extra false puts the list in search mode, unlike the exit mode tested further down.
     */
    @Test
    public void onlineSearchAsksTheServerAndLocalSearchOnlyThisGate() throws Exception {
        syncedPass("Ravi Kumar", "9123456789", "KA03XY4321");
        // Posted only, with no sync, so just the online search can find it.
        passOnServer("Leela Nair", "9123400077", "");   // not synced here yet
        VisitorPassList list = open(new Intent(ctx, VisitorPassList.class).putExtra("is_visitor_exit", false));
        list.findViewById(R.id.search_button).performClick();
        // The local search sees only the synced pass, so there is one row.
        assertEquals(1, rows(list).getAdapter().getItemCount());

        ((CheckBox) list.findViewById(R.id.online_checkbox)).setChecked(true);
        list.findViewById(R.id.search_button).performClick();
        RecyclerView rv = list.findViewById(R.id.visitor_list);
        // Both passes come back from the server. Rows are laid out again because the adapter was
        // refilled; the earlier measure still holds.
        TestSupport.waitFor(() -> rv.getAdapter().getItemCount() == 2);
        rv.layout(0, 0, 1000, 4000);
        // Online rows have no exit button; a row opens the pass's details, read from the server
        // when this gate has not stored the pass.
        View leela = rv.getChildAt(1);
        // The second child is the unsynced pass, so this depends on the server returning the
        // passes in the order they were posted.
        assertEquals("Leela Nair", ((TextView) leela.findViewById(R.id.vis_name_txt)).getText().toString());
        assertEquals(View.GONE, leela.findViewById(R.id.btn_vis_record_exit).getVisibility());
        leela.findViewById(R.id.layout_root).performClick();
        Intent details = TestSupport.nextStarted(list);
        assertEquals(VisitorPassDetails.class.getName(), details.getComponent().getClassName());
        VisitorPassDetails shown = open(details);
        TextView name = shown.findViewById(R.id.vis_name_txt);
        // The details screen fills in its text asynchronously from the server, so the name is
        // empty until that reply arrives.
        TestSupport.waitFor(() -> name.getText().length() > 0);
        assertEquals("Leela Nair", name.getText().toString());
        assertEquals(View.GONE, shown.findViewById(R.id.btn_record_exit).getVisibility());
    }

    /**
     * Checks that the search form's fields reach the list, first through the online button and
     * then through the local one.
     */
    @Test
    public void searchFormCriteriaReachTheList() throws Exception {
        syncedPass("Ravi Kumar", "9123456789", "KA03XY4321");
        syncedPass("Leela Nair", "9123400077", "");
        SearchVisitor form = Robolectric.buildActivity(SearchVisitor.class).setup().get();
        ((EditText) form.findViewById(R.id.visitor_name_text)).setText("leela");
        // The plain search button starts the online search, and its intent opens the list
        // directly.
        form.findViewById(R.id.search_button).performClick();
        Intent online = TestSupport.nextStarted(form);
        VisitorPassList list = open(online);
        RecyclerView rv = rows(list);
        // The lower-case query "leela" matches one pass, so the name match ignores case.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Leela Nair", ((TextView) rv.getChildAt(0).findViewById(R.id.vis_name_txt)).getText().toString());

        ((EditText) form.findViewById(R.id.visitor_name_text)).setText("");
        ((EditText) form.findViewById(R.id.phone_number_text)).setText("9123456789");
        // The name is cleared first so that only the phone number narrows the local search.
        form.findViewById(R.id.search_button_local).performClick();
        Intent localSearch = TestSupport.nextStarted(form);
        // The local button marks its choice bundle with target "local".
        assertEquals("local", localSearch.getBundleExtra("choice").getString("target"));
        list = open(localSearch);
        rv = rows(list);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Ravi Kumar", ((TextView) rv.getChildAt(0).findViewById(R.id.vis_name_txt)).getText().toString());
    }

    /**
     * Looks a pass up by its local pass number, records its exit, and follows that exit to the
     * server.
     */
    @Test
    public void exitByPassNumberIsStoredAndSentToTheServer() throws Exception {
        String guid = syncedPass("Ravi Kumar", "9123456789", "KA03XY4321");
        RecordExitCategory category = Robolectric.buildActivity(RecordExitCategory.class).setup().get();
        ((EditText) category.findViewById(R.id.vis_pass_num_txt)).setText(local(guid, "pass_number"));
        category.findViewById(R.id.btn_search_by_pass_num_submit).performClick();
        RecordExitPassDisplay display = open(TestSupport.nextStarted(category));
        // The exit button turns visible once the display has loaded the pass; until then the name
        // field cannot be checked.
        TestSupport.waitFor(() -> display.findViewById(R.id.btn_record_exit).getVisibility() == View.VISIBLE);
        assertEquals("Ravi Kumar", ((TextView) display.findViewById(R.id.vis_name_txt)).getText().toString());

        display.findViewById(R.id.btn_record_exit).performClick();
        // Recording the exit finishes the screen with RESULT_OK, so waiting on isFinishing also
        // waits for the store write.
        TestSupport.waitFor(display::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(display).getResultCode());
        // The exit time is stored locally before any sync takes place.
        assertNotNull(local(guid, "out_date_time"));
        // The pass sync sends the exit: the server's pass list shows its exit time.
        TestSupport.waitFor(() -> "yes".equals(local(guid, "out_sync_status")));
        VisitorPassList list = open(new Intent(ctx, VisitorPassList.class).putExtra("is_visitor_exit", false));
        ((CheckBox) list.findViewById(R.id.online_checkbox)).setChecked(true);
        list.findViewById(R.id.search_button).performClick();
        // The row from the online search shows its exit block only because the server now holds an
        // exit time for the pass.
        assertEquals(View.VISIBLE, rows(list).getChildAt(0).findViewById(R.id.exit_data_layout).getVisibility());
    }

    @Test
    public void exitByVehicleNumberListsThatVehiclesPasses() throws Exception {
        syncedPass("Ravi Kumar", "9123456789", "KA03XY4321");
        syncedPass("Leela Nair", "9123400077", "KA05ZZ0001");
        RecordExitCategory category = Robolectric.buildActivity(RecordExitCategory.class).setup().get();
        ((EditText) category.findViewById(R.id.veh_number_pattern_txt)).setText("XY43");
        category.findViewById(R.id.btn_search_by_vehicle_num_submit).performClick();
        VisitorPassListByVehicle byVehicle = open(TestSupport.nextStarted(category));
        TableLayout table = byVehicle.findViewById(R.id.desc_table);
        TestSupport.waitFor(() -> table.getChildCount() > 0);
        // Each pass adds a row and a divider to the table, so two children mean one match.
        assertEquals(2, table.getChildCount());   // one row and its divider
        assertEquals("Ravi Kumar", ((TextView) table.getChildAt(0).findViewById(R.id.name_txt)).getText().toString());
        // Clicking a row opens the exit display for that pass.
        table.getChildAt(0).performClick();
        Intent exit = TestSupport.nextStarted(byVehicle);
        assertEquals(RecordExitPassDisplay.class.getName(), exit.getComponent().getClassName());
    }

    @Test
    public void scannedPassOpensItsExitAndActivePassesAreListed() throws Exception {
        String guid = syncedPass("Ravi Kumar", "9123456789", "KA03XY4321");
        RecordExitCategory category = Robolectric.buildActivity(RecordExitCategory.class).setup().get();
        // The scan button shows only with the print module on, as the seed's community has it.
        assertEquals(View.VISIBLE, category.findViewById(R.id.btn_scan_code).getVisibility());
        category.findViewById(R.id.btn_scan_code).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(category).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.CaptureActivity", scan.intent.getComponent().getClassName());
        // Feeds the guid back as the scan result through onActivityResult, as a scanner app would.
        // The category screen then starts the exit display for that pass.
        shadowOf(category).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", guid));
        RecordExitPassDisplay display = open(TestSupport.nextStarted(category));
        TestSupport.waitFor(() -> display.findViewById(R.id.btn_record_exit).getVisibility() == View.VISIBLE);
        // The display shows the locally assigned pass number of the scanned guid.
        assertEquals(local(guid, "pass_number"), ((TextView) display.findViewById(R.id.pass_num_txt)).getText().toString());

        // The synced pass has no exit, so it appears among the active passes.
        category.findViewById(R.id.btn_view_active_visitor_passes).performClick();
        RecordExitPassList active = open(TestSupport.nextStarted(category));
        TableLayout table = active.findViewById(R.id.desc_table);
        TestSupport.waitFor(() -> table.getChildCount() > 0);
        assertEquals("Ravi Kumar", ((TextView) table.getChildAt(0).findViewById(R.id.name_txt)).getText().toString());
    }

    @Test
    public void exitModeListsOnlyActiveLocalPasses() throws Exception {
        String gone = syncedPass("Ravi Kumar", "9123456789", "KA03XY4321");
        syncedPass("Leela Nair", "9123400077", "");
        // Stores an exit for the first pass directly in the local store, with no screen and no
        // sync involved.
        ACVisitorDataSource.getInstanceDataSource(ctx).StoreExitData(local(gone, "pass_number"), gone, "", "2020-01-01 10:00:00", "9001");
        // With the extra true the list runs in exit mode and loads without a search click.
        VisitorPassList list = open(new Intent(ctx, VisitorPassList.class).putExtra("is_visitor_exit", true));
        RecyclerView rv = rows(list);
        // Only the pass without an exit is listed.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Leela Nair", ((TextView) rv.getChildAt(0).findViewById(R.id.vis_name_txt)).getText().toString());
    }

    @Test
    public void printPassHandsThePassToThePrinter() throws Exception {
        String guid = syncedPass("Ravi Kumar", "9123456789", "KA03XY4321");
        // The print screen finds the pass by guid in the local store, so the pass must be synced
        // first.
        PrintPass print = open(new Intent(ctx, PrintPass.class).putExtra("guid", guid));
        print.findViewById(R.id.btn_print_pass).performClick();
        ShadowActivity.IntentForResult printer = shadowOf(print).getNextStartedActivityForResult();
        // The printer screen is started for a result with request code 20, and the pass fields go
        // in its vis_data bundle.
        assertEquals(20, printer.requestCode);
        Bundle data = printer.intent.getBundleExtra("vis_data");
        assertEquals("Ravi Kumar", data.getString("vis_name"));
        assertEquals(local(guid, "pass_number"), data.getString("pass_num"));
        assertEquals("KA03XY4321", data.getString("veh_num"));
    }

    @Test
    public void userDetailsShowsTheResidentsNameAndPhoto() throws Exception {
        // The manual sync stores the members' photos (64 px wide at the stand-in), encrypted, on the device.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // create() followed by handleIntent runs the service's work on the test thread, so the
        // sync is done when this statement returns.
        Robolectric.buildIntentService(com.cymevo.visitor.DataSyncService.class, new Intent().putExtra("is_manual_sync", true))
                .create().handleIntent();
        // Opens the details of the resident with user id 501, whom the manual sync stored.
        UserDetails details = open(new Intent(ctx, UserDetails.class).putExtra("user_id", "501"));
        assertEquals("Asha Rao", ((TextView) details.findViewById(R.id.user_full_name_txt)).getText().toString());
        android.widget.ImageView photo = details.findViewById(R.id.user_image);
        assertNotNull(photo.getDrawable());
        // A bitmap of the synced photo's width shows that the view got the photo decoded from the
        // stored file.
        assertEquals(64, ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }
}
