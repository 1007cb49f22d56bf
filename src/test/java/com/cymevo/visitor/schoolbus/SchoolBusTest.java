package com.cymevo.visitor.schoolbus;

import static com.cymevo.visitor.TestSupport.fromHome;
import static com.cymevo.visitor.TestSupport.nextStarted;
import static com.cymevo.visitor.TestSupport.row;
import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.attendance.AttendanceDeviceList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@RunWith(AppRunner.class)
public class SchoolBusTest {
    /**
     * Set in signIn and shared by every test and helper.
     */
    private Application app;
    private ACSchoolBusDataSource buses;

    @Before
    public void signIn() throws Exception {
        TestSupport.freshStandIns();
        TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        buses = ACSchoolBusDataSource.getInstanceDataSource(app);
        // Waits until both seeded schools have local rows; busList and the tests below rely on
        // them being present.
        waitFor(() -> bus("Sunrise School") != null && bus("Hillside Academy") != null);
    }

    /** The local row of the bus with this school name, as {id, route, image url}, or null. */
    private String[] bus(String school) {
        // The cursor is closed by try-with-resources even when a match returns early; the first
        // row whose school_name matches wins.
        try (Cursor c = buses.getSchoolBuses()) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                if (school.equals(c.getString(c.getColumnIndex("school_name")))) {
                    return new String[] {c.getString(c.getColumnIndex("school_bus_id")), c.getString(c.getColumnIndex("route_number")),
                            c.getString(c.getColumnIndex("school_bus_img_url"))};
                }
            }
        }
        return null;
    }

    /**
     * Opens the list with the intent the home screen's school bus button starts. It waits for at
     * least two rows, one per bus already waited for in signIn.
     */
    private ActivityController<SchoolBus> busList() throws Exception {
        ActivityController<SchoolBus> c = Robolectric.buildActivity(SchoolBus.class, fromHome(R.id.btn_school_bus)).setup();
        RecyclerView list = c.get().findViewById(R.id.bus_list_recycler);
        waitFor(() -> list.getAdapter().getItemCount() >= 2);
        return c;
    }

    /**
     * Scans rows by their visible school label rather than by position, because row order is not
     * asserted anywhere; no match fails the test.
     */
    private View rowOf(RecyclerView list, String school) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = row(list, i);
            if (school.equals(((TextView) v.findViewById(R.id.school_bus_name_label)).getText().toString())) return v;
        }
        throw new AssertionError("no row for " + school);
    }

    /** Waits until the app starts the bus list download (SchoolBusListDataSync) and runs it as the host does. */
    private void runStartedDownload() throws Exception {
        // A one-element array because the waitFor lambda can only capture effectively final
        // locals.
        Intent[] service = new Intent[1];
        waitFor(() -> {
            // Drains every started service on each poll and keeps the last SchoolBusListDataSync
            // intent seen; other services are discarded.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(SchoolBusListDataSync.class.getName())) service[0] = i;
            }
            return service[0] != null;
        });
        // The service is created and its onHandleIntent called directly on the test thread, so the
        // download has finished when this returns.
        Robolectric.buildService(SchoolBusListDataSync.class, service[0]).create().get().onHandleIntent(service[0]);
    }

    @Test
    public void busListShowsTheDownloadedBusesAndFiltersThem() throws Exception {
        SchoolBus screen = busList().get();
        RecyclerView list = screen.findViewById(R.id.bus_list_recycler);
        // Route "R-7" is the seeded route of Sunrise School.
        assertEquals("R-7", ((TextView) rowOf(list, "Sunrise School").findViewById(R.id.school_bus_number_label)).getText().toString());

        // The search box is the action view of the toolbar's search menu item.
        SearchView search = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.btn_search_exp_vis).getActionView();
        search.setQuery("prakash", false);
        // "prakash" is expected to match only Hillside Academy's row.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Hillside Academy", ((TextView) row(list, 0).findViewById(R.id.school_bus_name_label)).getText().toString());
        search.setQuery("96000002", false);
        // "96000002" is expected to match both buses again, so the filter goes back to two rows.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aSearchedListShowsTheBusesStoredWhenTheGuardComesBack() throws Exception {
        ActivityController<SchoolBus> screen = busList();
        RecyclerView list = screen.get().findViewById(R.id.bus_list_recycler);
        SearchView search = (SearchView) ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.btn_search_exp_vis).getActionView();
        search.setQuery("prakash", false);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // the office removed the bus found while the guard was on another screen
        buses.deleteSchoolBus(bus("Hillside Academy")[0]);
        // A full pause-to-resume cycle stands for the guard leaving and returning to this screen.
        screen.pause().stop().restart().start().resume();
        // After returning, the list shows the single stored bus left, Sunrise School, not a stale
        // filtered row for the deleted bus.
        waitFor(() -> list.getAdapter().getItemCount() == 1
                && "Sunrise School".equals(((TextView) row(list, 0).findViewById(R.id.school_bus_name_label)).getText().toString()));
    }

    @Test
    public void addABusWithItsPhotoThenEditIt() throws Exception {
        // Camera and storage permission plus mounted external storage are granted first, so
        // pressing the camera button starts the capture activity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<SchoolBus> listScreen = busList();
        listScreen.get().findViewById(R.id.add_new_school_bus).performClick();
        AddSchoolBus add = Robolectric.buildActivity(AddSchoolBus.class, nextStarted(listScreen.get())).setup().get();
        ((TextView) add.findViewById(R.id.school_name)).setText("Lakeview School");
        ((TextView) add.findViewById(R.id.route_name)).setText("R-3");
        ((TextView) add.findViewById(R.id.driver_name)).setText("Suresh");
        ((TextView) add.findViewById(R.id.contact)).setText("9600000303");
        add.findViewById(R.id.btn_camera).performClick();
        Intent camera = nextStarted(add);
        assertEquals("com.cymevo.visitor.ACCamera", camera.getComponent().getClassName());
        // Feeds back a photo result as the camera activity would return it, under the name
        // IMG_bus.jpg.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, TestSupport.photo(add, "IMG_bus.jpg"));
        add.findViewById(R.id.add_bus_button).performClick();
        // Saving starts the bus list download; running it refreshes the local rows before they are
        // read.
        runStartedDownload();

        String[] added = bus("Lakeview School");
        assertEquals("R-3", added[1]);
        // The stored image URL must point under the temp user-content path and end with three
        // underscores plus the original file name; the URL is the assertion message.
        assertTrue(added[2], added[2].contains("/files/user_content/temp/") && added[2].endsWith("___IMG_bus.jpg"));
        // the download fetched the photo back from S3 into the app's pictures folder
        String saved = added[2].substring(added[2].lastIndexOf('/') + 1);
        // The downloaded copy must sit in the app's external Pictures folder under the Gatekeeper
        // subfolder and be non-empty.
        assertTrue(new File(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Gatekeeper"), saved).length() > 0);

        listScreen.pause().stop().restart().start().resume();
        RecyclerView list = listScreen.get().findViewById(R.id.bus_list_recycler);
        // The list is reloaded on resume and now holds at least three buses: the two seeded ones
        // and Lakeview School.
        waitFor(() -> list.getAdapter().getItemCount() >= 3);
        rowOf(list, "Lakeview School").findViewById(R.id.moreOption).performClick();
        // Idling the main looper lets the popup menu opened by the more-options button be shown
        // before it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = popupList();
        // The first popup item is expected to open the edit screen for this bus.
        menu.performItemClick(null, 0, 0);
        Intent editIntent = nextStarted(listScreen.get());
        // The edit intent must carry the local id of the bus just added.
        assertEquals(added[0], editIntent.getStringExtra("school_bus_id"));
        AddSchoolBus edit = Robolectric.buildActivity(AddSchoolBus.class, editIntent).setup().get();
        assertEquals("Suresh", ((TextView) edit.findViewById(R.id.driver_name)).getText().toString());
        ((TextView) edit.findViewById(R.id.route_name)).setText("R-4");
        edit.findViewById(R.id.add_bus_button).performClick();
        runStartedDownload();
        assertEquals("R-4", bus("Lakeview School")[1]);
        // An edit that takes no new photo keeps the image URL stored at creation.
        assertEquals(added[2], bus("Lakeview School")[2]);
    }

    @Test
    public void busDetailsShowTheMovementsTheSyncServiceSent() throws Exception {
        // Today's date in yyyy-MM-dd, the prefix of the movement timestamps inserted below.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String id = bus("Sunrise School")[0];
        buses.insertSchoolBusMovement(id, "1", "entry", day + " 07:45:30", UUID.randomUUID().toString());
        buses.insertSchoolBusMovement(id, "1", "movement", day + " 14:05:00", UUID.randomUUID().toString());
        // Running the movement sync task once must upload both rows and leave no pending local
        // movements.
        Robolectric.buildService(SchBusMovementSyncTask.class).create().get().onHandleIntent(new Intent());
        try (Cursor pending = buses.getSchoolBusMovement()) {
            assertEquals(0, pending.getCount());
        }

        SchoolBus screen = busList().get();
        rowOf(screen.findViewById(R.id.bus_list_recycler), "Sunrise School").findViewById(R.id.card_school_bus_info).performClick();
        SchoolBusDetails details = Robolectric.buildActivity(SchoolBusDetails.class, nextStarted(screen)).setup().get();
        assertEquals("Manoj", ((TextView) details.findViewById(R.id.school_bus_driver_name)).getText().toString());
        assertEquals("9600000201", ((TextView) details.findViewById(R.id.school_bus_contact_number)).getText().toString());

        details.findViewById(R.id.btn_view_movement).performClick();
        // The movement list lives in a fragment added on click, so the wait also covers it not
        // existing yet.
        waitFor(() -> movementList(details) != null && movementList(details).getAdapter().getCount() > 2);
        ListView rows = movementList(details);
        ListAdapter a = rows.getAdapter();
        // Position 0 is a row of view type 1, the kind used for day headers.
        assertEquals(1, a.getItemViewType(0));
        // A 07:45:30 entry shows as "07:45 AM": seconds dropped, 12-hour clock.
        assertEquals("07:45 AM", ((TextView) a.getView(1, null, rows).findViewById(R.id.swipe_in_label)).getText().toString());
        // movement rows read the same 12-hour time: 02:05:00 PM stays 02:05 PM
        assertEquals("02:05 PM", ((TextView) a.getView(2, null, rows).findViewById(R.id.movement_time_label)).getText().toString());
        // the six days before without movements are listed as absent, each under its header
        assertEquals(3 + 6 * 2, a.getCount());
    }

    @Test
    public void theMovementUploadSendsEveryRowAgainOnceTheNetworkIsBack() throws Exception {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String id = bus("Sunrise School")[0];
        buses.insertSchoolBusMovement(id, "1", "entry", day + " 07:45:30", UUID.randomUUID().toString());
        buses.insertSchoolBusMovement(id, "1", "exit", day + " 08:10:00", UUID.randomUUID().toString());
        SchBusMovementSyncTask service = Robolectric.buildService(SchBusMovementSyncTask.class).create().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after going offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        TestSupport.offline();
        // The first run happens offline, so the rows stay pending.
        service.onHandleIntent(new Intent());
        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network restored, a second run on the same service instance must send both rows
        // and leave none pending.
        service.onHandleIntent(new Intent());
        try (Cursor pending = buses.getSchoolBusMovement()) {
            assertEquals(0, pending.getCount());
        }
    }

    /** The list of the popup menu on screen: the newest window's ListView. */
    private static ListView popupList() throws Exception {
        // WindowManagerGlobal is reached by reflection. The last view root name is taken as the
        // newest window, the popup, and its views are walked breadth-first until the first
        // ListView.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        String[] names = (String[]) windows.getClass().getMethod("getViewRootNames").invoke(windows);
        View root = (View) windows.getClass().getMethod("getRootView", String.class).invoke(windows, names[names.length - 1]);
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.Collections.singleton(root));
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof ListView) return (ListView) v;
            if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no popup menu shown");
    }

    private static ListView movementList(SchoolBusDetails details) {
        // Returns null until the fragment and its view exist, so callers can poll it inside
        // waitFor.
        androidx.fragment.app.Fragment f = details.getSupportFragmentManager().findFragmentByTag("");
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.bus_mov_list_view);
    }

    @Test
    public void aPickUpIsRecordedAndUploaded() throws Exception {
        // With an attendance device id stored, the pick-up button records the action directly
        // instead of asking for a device.
        app.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("attendance_device_id", "1").commit();
        SchoolBus screen = busList().get();
        rowOf(screen.findViewById(R.id.bus_list_recycler), "Hillside Academy").findViewById(R.id.btn_picked).performClick();
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog must name the school being picked up.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Hillside Academy"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast appears asynchronously after the tap, so the test waits for any toast before
        // checking its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.action_recorded_msg), ShadowToast.getTextOfLatestToast());
        // the stand-in acknowledged it, so the upload task removed the local row
        waitFor(() -> { try (Cursor c = buses.getSchoolBusMovement()) { return c.getCount() == 0; } });
    }

    @Test
    public void withoutAnAttendanceDeviceTheGuardPicksOneFirst() throws Exception {
        // Removing the device id makes the drop button send the guard to AttendanceDeviceList
        // instead of recording.
        app.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().remove("attendance_device_id").commit();
        SchoolBus screen = busList().get();
        rowOf(screen.findViewById(R.id.bus_list_recycler), "Sunrise School").findViewById(R.id.btn_dropped).performClick();
        assertEquals(AttendanceDeviceList.class.getName(), nextStarted(screen).getComponent().getClassName());
    }
}
