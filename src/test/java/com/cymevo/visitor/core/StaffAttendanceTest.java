/*
 * Exercises staff attendance end to end: keypad lookups on the staff screen, society and
 * block-level entries and exits, the staff detail screen, attendance history, and the intent
 * service that uploads queued swipes. setUp signs in with device 1 and waits for the staff lists.
 * Swipes are queued in the local attendance table and uploaded by a sync, and waitSynced treats an
 * empty table as the upload being done. swipes then asks the server what it holds for today. page,
 * type and open find fragments, press keypad digits and start activities from captured intents.
 */
package com.cymevo.visitor.core;

import static org.junit.Assert.*;
import static com.cymevo.visitor.TestSupport.started;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACServiceStaffDataSource;
import com.cymevo.visitor.ACStaffAttendanceDataSource;
import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.AutoSyncWorkerTest;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.attendance.AttendanceDeviceList;
import com.cymevo.visitor.attendance.BlockList;
import com.cymevo.visitor.attendance.StaffBlockEntryExit;
import com.cymevo.visitor.attendance.StaffBlockSelection;
import com.cymevo.visitor.customviews.CustomSpinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/** Staff attendance from the dashboard's staff screen: keypads, entry, exit, detail, history, block level. */
@RunWith(AppRunner.class)
public class StaffAttendanceTest {
    /**
     * Computed once when the class loads, in the dd/MM/yyyy form the server queries receive as
     * both start and end date.
     */
    static final String TODAY = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    Application app;

    /** Signs in and waits for the login sync to bring the staff; the device is the one a guard picked. */
    public static Application signedInWithStaff(String device) throws Exception {
        TestSupport.freshStandIns();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn();
        TestSupport.waitFor(() -> ACServiceStaffDataSource.getInstanceDataSource(app).getServiceStaffMembers().getCount() >= 2
                && ACStaffDataSource.getInstanceDataSource(app).getMaintStaffMembers().getCount() == 2);
        if (device != null) app.getSharedPreferences("Login", 0).edit().putString("attendance_device_id", device).commit();
        return app;
    }

    @Before
    public void setUp() throws Exception {
        app = signedInWithStaff("1");
    }

    /** Today's swipes the server holds for a staff member (block level when blockId is given), empty on 293. */
    static JSONArray swipes(Context ctx, String staffId, String type, String blockId) throws Exception {
        // A null blockId selects the society-level details URL; any blockId selects the
        // block-level one and also adds block_id.
        ServerConnection c = new ServerConnection(blockId == null ? "m_get_attendance_details_url" : "m_get_block_level_attendance_details_url");
        if (blockId != null) c.addParams("block_id", blockId);
        c.addParams("start_date", TODAY);
        c.addParams("end_date", TODAY);
        c.addParams("staff_id", staffId);
        c.addParams("staff_type", type);
        // device_id is sent as -1 on every query here.
        c.addParams("device_id", -1);
        AppResponseBean r = c.getResponse(ctx);
        // A 293 status yields an empty array, so a staff member with no swipes gives length 0
        // rather than a parse error.
        return r.getStatusCode() == 293 ? new JSONArray() : new JSONObject(r.getAppData()).getJSONArray("attendance_details");
    }

    /**
     * The tests treat an empty local attendance table as every queued swipe having been uploaded
     * and removed.
     */
    void waitSynced() throws Exception {
        TestSupport.waitFor(() -> {
            Cursor c = ACStaffAttendanceDataSource.getInstanceDataSource(app).getStaffAttendanceEntries();
            int n = c.getCount();
            c.close();
            return n == 0;
        });
    }

    /** A swipe recorded earlier today, as RecordStaffSwipe stores it, then uploaded by the sync. */
    void swipedIn(String staffId, String type, String blockId) throws Exception {
        // Stamped a minute in the past, so this IN swipe is earlier than anything the test itself
        // records afterwards.
        ACStaffAttendanceDataSource.getInstanceDataSource(app).insertStaffAttendance(staffId, java.util.UUID.randomUUID().toString(), "1", type, "IN",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 60000)), null, null, null, null, null, blockId);
        // Starting the sync and then waiting for an empty table ensures the server holds the IN
        // swipe before the test continues.
        new StaffAttdSyncCheck(app).startSyncService();
        waitSynced();
    }

    static <T extends Fragment> T page(FragmentActivity a, Class<T> type) {
        // Returns the first attached fragment of the class, or fails with that class's simple
        // name.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no page " + type.getSimpleName());
    }

    static void type(View keypad, String digits) {
        // Indexed by digit value: for the character 3, d minus '0' is 3, which selects R.id.three;
        // the input must contain digits only.
        int[] keys = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};
        for (char d : digits.toCharArray()) keypad.findViewById(keys[d - '0']).performClick();
    }

    static <T extends Activity> T open(Class<T> type, Intent i) {
        // Copies the intent and retargets it at type, so an intent captured from started can be
        // launched as the given activity.
        return Robolectric.buildActivity(type, new Intent(i).setClassName(RuntimeEnvironment.getApplication(), type.getName())).setup().get();
    }

    StaffList staffScreen() {
        // is_entry_or_exit 1 opens the staff screen as the dashboard button does; later tests pass
        // 0 and 2 to other screens.
        return open(StaffList.class, new Intent().putExtra("is_entry_or_exit", 1));
    }

    @Test
    public void societyKeypadEntryWithPhotoTemperatureAndMaskIsRecordedAndUploaded() throws Exception {
        // One second before the test, so the filter below counts only photo files written during
        // this test.
        long start = System.currentTimeMillis() - 1000;
        com.cymevo.visitor.HomeScreen home = Robolectric.buildActivity(com.cymevo.visitor.HomeScreen.class).setup().get();
        home.findViewById(R.id.btn_ss_staff_entry).performClick();
        StaffList list = open(StaffList.class, started(home, StaffList.class));
        TestSupport.waitFor(() -> !page(list, StaffEntryFrag.class).staff_list.isEmpty());
        // Typing 310031 selects staff 31 (Lakshmi), as the keypad test below confirms through
        // staff_user_id.
        type(page(list, StaffEntryFrag.class).getView(), "310031");
        // No swipes today: the staff detail opens, and its enter button leads to the entry screen.
        StaffDetail detail = open(StaffDetail.class, started(list, StaffDetail.class));
        TestSupport.waitFor(() -> "Lakshmi".contentEquals(detail.staff_name_value.getText()));
        // Two rows of current units are expected for this staff member.
        assertEquals(2, detail.staff_curr_units_layout.getChildCount());
        assertEquals(View.VISIBLE, detail.vaccinated_label.getVisibility());
        detail.btn_staff_enter.performClick();
        StaffEntry entry = open(StaffEntry.class, started(detail, StaffEntry.class));

        // The configuration asks for a photo, the temperature and a mask, not gloves.
        assertEquals(View.VISIBLE, entry.btn_take_picture.getVisibility());
        assertEquals(View.VISIBLE, entry.findViewById(R.id.vis_temp_row).getVisibility());
        assertEquals(View.GONE, entry.has_gloves_drop_down.getVisibility());
        // Confirm checks photo, then temperature, then mask; each press shows the toast of the
        // first missing item.
        entry.btn_confirm.performClick();
        assertEquals(app.getString(R.string.staff_pic_val_msg), ShadowToast.getTextOfLatestToast());
        // Camera and storage permissions are granted before the picture button, so it starts the
        // camera instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        entry.btn_take_picture.performClick();
        Intent camera = shadowOf(entry).getNextStartedActivityForResult().intent;
        // Returning the photo intent as the camera's result gives the entry screen a captured
        // image named att_31.jpg.
        shadowOf(entry).receiveResult(camera, Activity.RESULT_OK, TestSupport.photo(app, "att_31.jpg"));
        entry.btn_confirm.performClick();
        assertEquals(app.getString(R.string.staff_temp_valid_msg), ShadowToast.getTextOfLatestToast());
        entry.temp_txt.setText("98.6");
        entry.btn_confirm.performClick();
        assertEquals(app.getString(R.string.staff_mask_valid_msg), ShadowToast.getTextOfLatestToast());
        ((CustomSpinner) entry.findViewById(R.id.has_mask)).setText("Yes");
        entry.btn_confirm.performClick();
        // Confirming returns to the staff screen with is_entry_or_exit 1.
        assertEquals(1, started(entry, StaffList.class).getIntExtra("is_entry_or_exit", 0));

        waitSynced();
        JSONObject s = swipes(app, "31", "service_staff", null).getJSONObject(0);
        assertEquals("IN", s.getString("swipe_status"));
        // Block 1 holding no swipe shows the entry was recorded at society level only.
        assertEquals(0, swipes(app, "31", "service_staff", "1").length());
        File objects = new File(standin.StandIns.dir().toFile(), "objects/" + standin.StandIns.BUCKET + "/user_content/attendance_staff_image");
        // Counts stored objects ending in ___att_31.jpg and modified after start; exactly one
        // means a single upload of this photo.
        String[] uploaded = objects.list((d, n) -> n.endsWith("___att_31.jpg") && new File(d, n).lastModified() > start);
        assertEquals(1, uploaded.length);
    }

    @Test
    public void keypadMatchShowsNoSyncAlertWhenTheFirstStaffHasNoPin() throws Exception {
        // The office clears the pin of Joseph, first by name; the sync brings the change.
        AutoSyncWorkerTest.standIn("office", "kind", "service_staff", "key", "ss_id", "ss_id", "32", "pin", "");
        AutoSyncWorkerTest.manualSync();
        // Waits until the local service_staff row for 32 has an empty staff_unique_id, so the
        // keypad search sees the cleared pin.
        TestSupport.waitFor(() -> "".equals(AutoSyncWorkerTest.one(AutoSyncWorkerTest.community(), "select staff_unique_id from service_staff where staff_id='32'")));
        StaffList list = staffScreen();
        TestSupport.waitFor(() -> !page(list, StaffEntryFrag.class).staff_list.isEmpty());
        // Even with staff 32's pin empty, 310031 must still match staff 31.
        type(page(list, StaffEntryFrag.class).getView(), "310031");
        assertEquals("31", started(list, StaffDetail.class).getStringExtra("staff_user_id"));
        String sync = app.getString(R.string.synchronization_msg);
        // No alert containing the synchronization message may appear for this match.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(sync)));
    }

    @Test
    public void exitChecksGatePassesThenConfirms() throws Exception {
        // Three staff are put in today, so every keypad code below resolves to an exit.
        swipedIn("31", "service_staff", null);
        swipedIn("32", "service_staff", null);
        swipedIn("71", "maintenance_staff", null);
        StaffList list = staffScreen();
        TestSupport.waitFor(() -> !page(list, StaffEntryFrag.class).staff_list.isEmpty());
        // Ramesh, of the maintenance staff, is in with an active material pass.
        type(page(list, StaffEntryFrag.class).getView(), "710071");
        // Code 710071 leads straight to the gate pass screen for material pass mp502.
        assertEquals("mp502", started(list, com.cymevo.visitor.gatepass.ViewGatePass.class).getStringExtra("enc_material_pass_id"));
        // Lakshmi is in and has an active material pass: the exit goes through the gate pass.
        type(page(list, StaffEntryFrag.class).getView(), "310031");
        Intent pass = started(list, com.cymevo.visitor.gatepass.ViewGatePass.class);
        assertEquals("mp501", pass.getStringExtra("enc_material_pass_id"));
        assertEquals("staff", pass.getStringExtra("gate_pass_type"));
        // The exit data handed to the gate pass screen already carries OUT, so the exit is
        // recorded from there.
        assertEquals("OUT", pass.getBundleExtra("exit_data").getString("swipe_status"));
        // Joseph is in with no pass: the confirm dialog records the exit.
        type(page(list, StaffEntryFrag.class).getView(), "320032");
        // For Joseph the staff screen shows its confirm dialog, and the test waits until it is
        // showing.
        TestSupport.waitFor(() -> list.descDialog != null && list.descDialog.isShowing());
        list.descDialog.findViewById(R.id.btn_submit).performClick();
        // Two server swipes means the IN from swipedIn plus the OUT just confirmed.
        TestSupport.waitFor(() -> swipes(app, "32", "service_staff", null).length() == 2);
        JSONArray s = swipes(app, "32", "service_staff", null);
        assertEquals("OUT", s.getJSONObject(1).getString("swipe_status"));
        // Out already: an exit from the staff detail is refused.
        open(StaffList.class, new Intent().putExtra("launched_by_staff_detail", true).putExtra("staff_user_id", "32")
                .putExtra("staff_type", "service_staff").putExtra("is_entry_or_exit", 0).putExtra("block_id", ""));
        // The alert message is trimmed before comparison with the already-exited string.
        TestSupport.waitFor(() -> app.getString(R.string.staff_already_exited).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).trim()));
    }

    @Test
    public void entryOrExitFollowsTodaysLatestSwipe() throws Exception {
        swipedIn("31", "service_staff", null);
        StaffDetail detail = open(StaffDetail.class, new Intent().putExtra("staff_user_id", "31").putExtra("staff_name", "Lakshmi")
                .putExtra("staff_type", "service_staff").putExtra("is_block_level", false).putExtra("is_entry_or_exit", 2));
        TestSupport.waitFor(() -> "Lakshmi".contentEquals(detail.staff_name_value.getText()));
        detail.btn_staff_enter.performClick();
        // Lakshmi's latest swipe today is IN, so entering again is refused with the
        // already-entered alert.
        TestSupport.waitFor(() -> app.getString(R.string.staff_already_entered).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).trim()));
        // Exit from the detail hands over to the staff screen, which finds the swipe in and checks passes.
        detail.btn_staff_exit.performClick();
        Intent back = started(detail, StaffList.class);
        // The flag tells the staff screen it was opened from the detail; relaunched, it again ends
        // at the gate pass screen.
        assertTrue(back.getBooleanExtra("launched_by_staff_detail", false));
        StaffList list = open(StaffList.class, back);
        started(list, com.cymevo.visitor.gatepass.ViewGatePass.class);
    }

    @Test
    public void exitListSearchesOpensDetailAndAttendanceHistory() throws Exception {
        swipedIn("31", "service_staff", null);
        StaffList list = staffScreen();
        // The add-staff button is visible on this screen and opens the service staff onboarding
        // activity.
        assertEquals(View.VISIBLE, list.addNewStaff.getVisibility());
        list.addNewStaff.performClick();
        started(list, com.cymevo.visitor.staffonboarding.AddServiceStaff.class);
        ((com.google.android.material.tabs.TabLayout) list.findViewById(R.id.tab_frame)).getTabAt(1).select();
        TestSupport.waitFor(() -> page(list, StaffExitFrag.class).staff_list1.size() >= 4);
        StaffExitFrag exits = page(list, StaffExitFrag.class);
        exits.mSearchView.setQuery("lak", false);
        RecyclerView rows = exits.staff_listview;
        // Both the filtered adapter count and the laid-out child count must be 1 before row 0 can
        // be read.
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        assertEquals("Lakshmi", ((TextView) row.findViewById(R.id.staff_name_value)).getText().toString());
        row.findViewById(R.id.staff_row_root).performClick();
        assertEquals("31", started(list, StaffDetail.class).getStringExtra("staff_user_id"));
        row.findViewById(R.id.btn_check_attend).performClick();
        TestSupport.waitFor(() -> {
            Fragment f = list.getSupportFragmentManager().findFragmentByTag("staff_attend");
            // One present day comes from the swipe made earlier in this test.
            return f != null && f.getView() != null && "01".contentEquals(((TextView) f.getView().findViewById(R.id.present_days_value)).getText());
        });
        View history = list.getSupportFragmentManager().findFragmentByTag("staff_attend").getView();
        assertEquals("07", ((TextView) history.findViewById(R.id.total_days_value)).getText().toString());
        // Six absent days is the seven-day total minus the one present day.
        assertEquals("06", ((TextView) history.findViewById(R.id.absent_days_value)).getText().toString());
    }

    @Test
    public void attendanceHistoryShowsOnlyTheRangePickedLast() throws Exception {
        StaffDetail detail = open(StaffDetail.class, new Intent().putExtra("staff_user_id", "32").putExtra("staff_name", "Joseph")
                .putExtra("staff_type", "service_staff").putExtra("is_block_level", false).putExtra("is_entry_or_exit", 2));
        TestSupport.waitFor(() -> "Joseph".contentEquals(detail.staff_name_value.getText()));
        // A slow network: the background work waits until the guard has picked a date.
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one at a time on SERIAL_EXECUTOR, so this latch-blocked
        // task holds back every later load until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { slowNetwork.await(); } catch (InterruptedException e) { } });
        detail.btn_view_attend.performClick();
        // Running pending transactions attaches the history fragment now, so its view can be found
        // by tag.
        detail.getSupportFragmentManager().executePendingTransactions();
        // While the last 7 days load, the guard picks today as the first day.
        View history = detail.getSupportFragmentManager().findFragmentByTag("staff_attend").getView();
        history.findViewById(R.id.from_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date pick start its own load before the earlier
        // seven-day load is released.
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the latch lets the queued loads run in the order they were started: the
        // seven-day load first, then today's.
        slowNetwork.countDown();
        ListView days = history.findViewById(R.id.staff_attend_list_view);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // SERIAL_EXECUTOR passes each task to THREAD_POOL_EXECUTOR, so an idle pool with an empty
        // queue means every load finished.
        TestSupport.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        TestSupport.waitFor(() -> history.findViewById(R.id.progress_indicator).getVisibility() == View.GONE);
        assertEquals("01", ((TextView) history.findViewById(R.id.total_days_value)).getText().toString());
        // A total of 01 and two list rows show that only the range picked last is displayed.
        assertEquals(2, days.getAdapter().getCount());   // the day's heading and its absent row
    }

    @Test
    public void blockLevelEntryAndExit() throws Exception {
        // Turning on the block-level flag before the screens open makes them follow the block
        // flow.
        app.getSharedPreferences("Login", 0).edit().putString("block_level_staff_attendence_enabled", "1").commit();
        // After sign-in the guard picks the device, then the gate's block.
        AttendanceDeviceList devices = open(AttendanceDeviceList.class, new Intent().putExtra("is_from_login", true));
        ListView deviceRows = devices.findViewById(R.id.attendance_device_list);
        TestSupport.waitFor(() -> deviceRows.getAdapter() != null && deviceRows.getAdapter().getCount() == 2);
        // populateItems creates the row views so getChildAt can reach them.
        shadowOf(deviceRows).populateItems();
        // Picking the second device row sets attendance_device_id to 2, as asserted below.
        deviceRows.getChildAt(1).findViewById(R.id.layout_root).performClick();
        BlockList blocks = open(BlockList.class, started(devices, BlockList.class));
        ListView blockRows = blocks.findViewById(R.id.attendance_device_list);
        TestSupport.waitFor(() -> blockRows.getAdapter() != null);
        shadowOf(blockRows).populateItems();
        // Picking the first block row stores sel_block_id 1.
        blockRows.getChildAt(0).findViewById(R.id.layout_root).performClick();
        assertEquals("1", app.getSharedPreferences("Login", 0).getString("sel_block_id", null));
        assertEquals("2", app.getSharedPreferences("Login", 0).getString("attendance_device_id", null));

        StaffList list = staffScreen();
        TestSupport.waitFor(() -> !page(list, StaffBlockEntryFrag.class).staff_list.isEmpty());
        // Code 720072 selects maintenance staff 72, who must first choose a block.
        type(page(list, StaffBlockEntryFrag.class).getView(), "720072");
        Intent choose = started(list, StaffBlockSelection.class);
        assertEquals("maintenance_staff", choose.getStringExtra("staff_type"));
        StaffBlockSelection selection = open(StaffBlockSelection.class, choose);
        selection.findViewById(R.id.btn_done).performClick();
        // No block swipe today: the detail's enter button records the block entry at once.
        StaffDetail detail = open(StaffDetail.class, started(selection, StaffDetail.class));
        // The view-attendance button is invisible on the detail screen at block level.
        assertEquals(View.INVISIBLE, detail.btn_view_attend.getVisibility());
        TestSupport.waitFor(() -> "Sunita Devi".contentEquals(detail.staff_name_value.getText()));
        detail.btn_staff_enter.performClick();
        // Entering returns to the staff screen with select_tab 1.
        assertEquals(1, started(detail, StaffList.class).getIntExtra("select_tab", 0));
        TestSupport.waitFor(() -> swipes(app, "72", "maintenance_staff", "1").length() == 1);
        assertEquals("IN", swipes(app, "72", "maintenance_staff", "1").getJSONObject(0).getString("swipe_status"));

        // In at the block: choosing the block again leads to the block exit.
        selection.findViewById(R.id.btn_done).performClick();
        Intent exit = started(selection, StaffBlockEntryExit.class);
        // The default passed here is 1, so reading 0 proves the extra was set.
        assertEquals(0, exit.getIntExtra("is_entry_or_exit", 1));
        StaffBlockEntryExit confirm = open(StaffBlockEntryExit.class, exit);
        confirm.findViewById(R.id.btn_confirm).performClick();
        started(confirm, StaffList.class);
        TestSupport.waitFor(() -> swipes(app, "72", "maintenance_staff", "1").length() == 2);
        JSONArray s = swipes(app, "72", "maintenance_staff", "1");
        assertEquals("OUT", s.getJSONObject(1).getString("swipe_status"));
        // Block 2 holding no swipes shows both swipes went to block 1 only.
        assertEquals(0, swipes(app, "72", "maintenance_staff", "2").length());
    }

    @Test
    public void intentServiceSyncUploadsSwipes() throws Exception {
        // The capturePath extra from TestSupport.photo supplies the photo path stored with this
        // swipe.
        ACStaffAttendanceDataSource.getInstanceDataSource(app).insertStaffAttendance("701", "u-701", "1", "maintenance_staff", "IN",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), TestSupport.photo(app, "svc_701.jpg").getStringExtra("capturePath"), null, null, null, null, null);
        // Nothing in the app starts this service; started, it uploads what is waiting.
        Robolectric.buildService(StaffAttendanceSyncTask.class, new Intent(app, StaffAttendanceSyncTask.class)).create().startCommand(0, 1);
        waitSynced();
        JSONObject s = swipes(app, "701", "maintenance_staff", null).getJSONObject(0);
        assertEquals("IN", s.getString("swipe_status"));
    }

    @Test
    public void intentServiceSendsEveryRowOnceTheNetworkIsBack() throws Exception {
        for (String id : new String[]{"701", "702"}) ACStaffAttendanceDataSource.getInstanceDataSource(app).insertStaffAttendance(id, "u-" + id, "1",
                "maintenance_staff", "IN", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), null, null, null, null, null, null);
        Intent sync = new Intent(app, StaffAttendanceSyncTask.class);
        // Keeping the instance lets the test call onHandleIntent directly, twice on the same
        // object.
        StaffAttendanceSyncTask service = Robolectric.buildService(StaffAttendanceSyncTask.class, sync).create().get();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The current network info is saved so it can be restored after going offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        TestSupport.offline();
        // The first request is handled while TestSupport.offline is in effect.
        service.onHandleIntent(sync);
        shadowOf(cm).setActiveNetworkInfo(online);
        // The same service instance handles the next request.
        service.onHandleIntent(sync);
        Cursor left = ACStaffAttendanceDataSource.getInstanceDataSource(app).getStaffAttendanceEntries();
        // An empty table after the second call means both rows were sent once the network was
        // back.
        assertEquals(0, left.getCount());
        left.close();
    }
}
