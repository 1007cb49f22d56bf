package com.cymevo.visitor.watertanker.activities;

import static com.cymevo.visitor.TestSupport.fromHome;
import static com.cymevo.visitor.TestSupport.nextStarted;
import static com.cymevo.visitor.TestSupport.row;
import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankerTripDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Stream;

import standin.StandIns;

@RunWith(AppRunner.class)
public class TankerTripsTest {
    private Application app;
    private ACTankerTripDataSource trips;

    @Before
    public void signIn() throws Exception {
        TestSupport.freshStandIns();
        TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        trips = ACTankerTripDataSource.getInstanceDataSource(app);
        // External storage is mounted for every test because photo paths below are on external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // staff arrive through the sync that sign-in starts
        waitFor(() -> { try (Cursor c = ACStaffDataSource.getInstanceDataSource(app).staff_getTable()) { return c.getCount() == 2; } });
    }

    /**
     * Opens the list from the home screen's water monitor button and waits until it shows at least
     * one trip.
     */
    private TankerTrips tripList() throws Exception {
        TankerTrips screen = Robolectric.buildActivity(TankerTrips.class, fromHome(R.id.btn_water_monitor)).setup().get();
        RecyclerView list = screen.findViewById(R.id.tankers_list_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return screen;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row of the list showing this vendor and volume, or null. */
    private static View rowOf(RecyclerView list, String vendor, String volume) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = row(list, i);
            if (text(v, R.id.tanker_vendor_name).equals(vendor) && text(v, R.id.volume_delivered).equals(volume)) return v;
        }
        // Returns null instead of failing, so callers can poll for a row inside waitFor.
        return null;
    }

    /**
     * Local time in yyyy-MM-dd HH:mm:ss, the timestamp form passed to insertTankTrip.
     */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private void waitForUpload() throws Exception {
        // Done once getTankTripsbySyncStatus returns no rows; the cursor is closed on every poll.
        waitFor(() -> { try (Cursor c = trips.getTankTripsbySyncStatus()) { return c.getCount() == 0; } });
    }

    @Test
    public void tripListOnlineAndLocalWithSearch() throws Exception {
        TankerTrips online = tripList();
        RecyclerView list = online.findViewById(R.id.tankers_list_view);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Blue Water Supply", text(first, R.id.tanker_vendor_name));
        assertEquals("12000 ltrs", text(first, R.id.tanker_capacity));
        assertEquals("11500 ltrs", text(first, R.id.volume_delivered));
        // a trip the server has no delivery time for is shown with "-" and sorted last
        assertEquals("-", text(row(list, 1), R.id.delivered_on));

        SearchView search = (SearchView) ((Toolbar) online.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_action).getActionView();
        search.setQuery("AQUA", false);
        // The search is expected to match vendor names regardless of case: "AQUA" finds "Aqua
        // Tankers" alone.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Aqua Tankers", text(row(list, 0), R.id.tanker_vendor_name));

        // A local trip whose row must show as Aqua Tankers, 7000 ltrs delivered, with a 10000 ltrs
        // tank.
        trips.insertTankTrip("521", "7000", "", "702", "", "", "", now());
        // With no active network the rebuilt list shows stored trips, and opening one passes
        // target "offline".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TankerTrips local = tripList();
        RecyclerView localList = local.findViewById(R.id.tankers_list_view);
        View mine = rowOf(localList, "Aqua Tankers", "7000 ltrs");
        assertEquals("10000 ltrs", text(mine, R.id.tanker_capacity));
        mine.findViewById(R.id.layout_root).performClick();
        assertEquals("offline", nextStarted(local).getStringExtra("target"));
    }

    @Test
    public void createATripWithAPhotoAndUploadIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TankerTrips screen = tripList();
        screen.findViewById(R.id.add_new_tanker_trip).performClick();
        CreateTankerTrip create = Robolectric.buildActivity(CreateTankerTrip.class, nextStarted(screen)).setup().get();
        // Choosing the first Aqua Tankers tank fills the volume with its capacity, 10000.
        pickType(create, "Aqua Tankers", 0);
        assertEquals("10000", text(create, R.id.volume_delivered_txt));
        ((TextView) create.findViewById(R.id.volume_delivered_txt)).setText("8000");
        ((TextView) create.findViewById(R.id.desc_txt)).setText("Afternoon supply");
        ((Spinner) create.findViewById(R.id.checked_by_staff_label)).setSelection(1);
        create.findViewById(R.id.btn_material_take_photo).performClick();
        Intent camera = nextStarted(create);
        assertEquals("com.cymevo.visitor.ACCamera", camera.getComponent().getClassName());
        // Returns a photo as the camera activity would, named IMG_trip.jpg.
        shadowOf(create).receiveResult(camera, Activity.RESULT_OK, TestSupport.photo(create, "IMG_trip.jpg"));
        create.findViewById(R.id.btn_submit).performClick();
        // Submitting shows the success toast and closes the create screen; the upload then runs in
        // the background.
        assertEquals(app.getString(R.string.new_trip_success_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(create.isFinishing());
        waitForUpload();

        // the photo is in the S3 stand-in, and the server lists the trip
        Path secured = StandIns.dir().resolve("objects/" + StandIns.BUCKET + "/user_content/greenmeadows/secured");
        try (Stream<Path> s = Files.list(secured)) {
            assertTrue(s.anyMatch(p -> p.getFileName().toString().endsWith("___IMG_trip.jpg")));
        }
        TankerTrips online = tripList();
        assertTrue(rowOf(online.findViewById(R.id.tankers_list_view), "Aqua Tankers", "8000 ltrs") != null);
    }

    /** Taps the vendor, then its tank type at the given position, as a guard does. */
    private static void pickType(CreateTankerTrip create, String vendor, int type) {
        // Taps each vendor row whose label matches, then the tank-type row at the given index in
        // the capacities list.
        RecyclerView vendors = create.findViewById(R.id.tanker_vendors_view);
        for (int i = 0; i < vendors.getAdapter().getItemCount(); i++) {
            View v = row(vendors, i);
            if (text(v, R.id.tanker_vendor_name).equals(vendor)) v.findViewById(R.id.layout_root).performClick();
        }
        row(create.findViewById(R.id.tanker_capacities_view), type).findViewById(R.id.layout_root).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tripDetailsDownloadThePhotosFromS3() throws Exception {
        // The photo helper's result carries the file path in "capturePath".
        String photo = TestSupport.photo(app, "IMG_detail.jpg").getStringExtra("capturePath");
        trips.insertTankTrip("511", "5000", "Evening top-up", "701", photo, "", "", now());
        Robolectric.buildService(TankerTripSyncService.class, new Intent()).create().startCommand(0, 1);
        // After the sync service runs, no trip must remain pending.
        waitForUpload();
        // no copy left on this device: the details screen must fetch the photo from S3
        new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AC_resize"), "IMG_detail.jpg").delete();
        assertFalse(new File(photo).exists());

        TankerTrips screen = tripList();
        rowOf(screen.findViewById(R.id.tankers_list_view), "Blue Water Supply", "5000 ltrs").findViewById(R.id.layout_root).performClick();
        Intent open = nextStarted(screen);
        assertEquals("online", open.getStringExtra("target"));
        TankerTripDetails details = Robolectric.buildActivity(TankerTripDetails.class, open).setup().get();
        // The first picture view turns visible once the photo has been fetched.
        waitFor(() -> details.findViewById(R.id.tanker_trip_picture_one).getVisibility() == View.VISIBLE);
        assertEquals("6000 ltrs", text(details, R.id.tanker_capacity));
        assertEquals("Evening top-up", text(details, R.id.description_value));
        assertEquals("Ramesh Kumar", text(details, R.id.checked_by_staff_value));
        assertEquals(View.GONE, details.findViewById(R.id.no_photos_label).getVisibility());
    }

    @Test
    public void aTripThatCouldNotBeSentKeepsItsPhotoForTheNextRun() throws Exception {
        String photo = TestSupport.photo(app, "IMG_kept.jpg").getStringExtra("capturePath");
        // A path next to the real photo that no file exists at, stored as the trip's second photo.
        String gone = new File(new File(photo).getParentFile(), "IMG_gone.jpg").getPath();
        trips.insertTankTrip("511", "5000", "", "701", photo, gone, "", now());
        ServiceController<TankerTripSyncService> service = Robolectric.buildService(TankerTripSyncService.class, new Intent()).create().startCommand(0, 1);
        // The service stops itself after its run; the trip stays pending and its existing photo is
        // kept on disk.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        try (Cursor c = trips.getTankTripsbySyncStatus()) {
            assertEquals(1, c.getCount());
        }
        assertTrue(new File(photo).exists());
    }

    @Test
    public void theVolumeMustLieBetweenOneAndTheTankCapacity() throws Exception {
        TankerTrips screen = tripList();
        screen.findViewById(R.id.add_new_tanker_trip).performClick();
        CreateTankerTrip create = Robolectric.buildActivity(CreateTankerTrip.class, nextStarted(screen)).setup().get();
        // Submitting before any tank is chosen must be refused with the select-tanker message.
        create.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.select_tanker_valid_msg), ShadowToast.getTextOfLatestToast());

        pickType(create, "Blue Water Supply", 0);
        TextView volume = create.findViewById(R.id.volume_delivered_txt);
        // 0 and 6001 lie just outside 1 to the tank's capacity of 6000, so each must be refused;
        // the value is the message if the check fails.
        for (String v : new String[] {"0", "6001"}) {
            volume.setText(v);
            create.findViewById(R.id.btn_submit).performClick();
            assertEquals(v, app.getString(R.string.vol_dev_error_msg), ShadowToast.getTextOfLatestToast());
        }
        // Besides the toast, the field itself carries the error, and the screen stays open.
        assertEquals(app.getString(R.string.vol_dev_error_msg), String.valueOf(volume.getError()));
        assertFalse(create.isFinishing());
    }

    @Test
    public void aVolumeTypedWithASpaceIsCheckedAsItsNumber() throws Exception {
        TankerTrips screen = tripList();
        screen.findViewById(R.id.add_new_tanker_trip).performClick();
        CreateTankerTrip create = Robolectric.buildActivity(CreateTankerTrip.class, nextStarted(screen)).setup().get();
        pickType(create, "Blue Water Supply", 0);
        TextView volume = create.findViewById(R.id.volume_delivered_txt);
        // "6001 " with a trailing space must already show the error as typed, before any submit.
        volume.setText("6001 ");
        assertEquals(app.getString(R.string.vol_dev_error_msg), String.valueOf(volume.getError()));
        create.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.vol_dev_error_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDateRangeMustEndAfterItStartsAndNotInTheFuture() throws Exception {
        TankerTrips screen = tripList();
        TextView from = screen.findViewById(R.id.from_date);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // A start date of tomorrow is rejected; so is an end date of tomorrow.
        pickDate(from, tomorrow);
        assertEquals(app.getString(R.string.invalid_start_date_msg), ShadowToast.getTextOfLatestToast());
        pickDate(screen.findViewById(R.id.to_date), tomorrow);
        assertEquals(app.getString(R.string.invalid_end_date_msg), ShadowToast.getTextOfLatestToast());

        Calendar today = Calendar.getInstance();
        pickDate(from, today);
        String day = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(today.getTime());
        // Today is accepted and shown in dd/MM/yyyy, and the range label includes it.
        assertEquals(day, from.getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.date_range_text)).getText().toString().contains(day));
        RecyclerView list = screen.findViewById(R.id.tankers_list_view);
        // The list reloads for the new range and again shows the 11500 ltrs Blue Water Supply
        // trip.
        waitFor(() -> rowOf(list, "Blue Water Supply", "11500 ltrs") != null);
    }

    /**
     * Same steps as AddServiceStaffTest.pick, with the latest dialog taken through
     * ShadowDatePickerDialog and the date given as a Calendar.
     */
    private static void pickDate(TextView field, Calendar day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
