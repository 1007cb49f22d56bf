/*
 * Drives the package handover screen as a guard would. Setup signs in, waits for the sync, opens
 * the screen from the dashboard and waits for the two seed packages. give taps a row's give button
 * and returns the code sheet fragment, enter types a code and returns the latest shown dialog, and
 * handover chains the two. The tests cover search filtering, code checking, a recreated activity,
 * photos from the camera and the upload seen in the backend's stores.
 */
package com.cymevo.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.customviews.PinEntryEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.stream.Stream;

import standin.StandIns;

/** Package handover: list, search, the 6-digit code and the handover with a photo. */
@RunWith(AppRunner.class)
public class VisitorPackagesTest {
    Context ctx;
    ActivityController<VisitorPackages> controller;
    VisitorPackages screen;
    RecyclerView rows;

    /**
     * The sync must finish before the dashboard opens, so that the package list and the units it
     * depends on are on the device.
     */
    @Before
    public void openPackages() throws Exception {
        TestSupport.freshStandIns();
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.signIn();
        TestSupport.syncDone();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.btn_packages).performClick();
        Intent i = TestSupport.nextStarted(home);
        // visible() attaches the window, which the RecyclerView needs before layout creates row
        // views.
        controller = Robolectric.buildActivity(VisitorPackages.class, i).setup().visible();
        screen = controller.get();
        rows = screen.findViewById(R.id.package_list_recycler);
        // The seed data holds two packages. The adapter fills in the background, so the test polls
        // for it.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        layout();
    }

    /**
     * Rows exist as children only after measure and layout. The 4000-pixel height leaves room for
     * every row, so getChildAt can reach them all. This must run again after the adapter changes.
     */
    void layout() {
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
    }

    /** Taps "give" on the row of the given approver and returns the code sheet. */
    PacakagePINFragment give(String approver) throws Exception {
        // Each matching row is tapped. With no match nothing is clicked and the lookup below
        // returns null.
        for (int r = 0; r < rows.getChildCount(); r++) {
            View row = rows.getChildAt(r);
            if (approver.equals(((TextView) row.findViewById(R.id.package_user_name)).getText().toString())) {
                row.findViewById(R.id.btn_give_package).performClick();
            }
        }
        // Idling the main looper runs the pending fragment transaction, so findFragmentByTag can
        // see the sheet.
        shadowOf(Looper.getMainLooper()).idle();
        return (PacakagePINFragment) screen.getSupportFragmentManager().findFragmentByTag("package_pin_entry");
    }

    /** Gives the approver's package with the right code and returns the handover dialog. */
    Dialog handover(String approver, String code) throws Exception {
        return enter(give(approver), code);
    }

    /** Types the code on the sheet, submits it and returns the handover dialog. */
    Dialog enter(PacakagePINFragment pin, String code) {
        ((PinEntryEditText) pin.getView().findViewById(R.id.package_pin_entry)).setText(code);
        pin.getView().findViewById(R.id.btn_submit).performClick();
        // Idling lets the dialog show, so getLatestDialog returns it rather than an earlier one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The device has storage and the guard allows the camera. */
    void allowCamera() {
        // With storage mounted and both permissions granted, the add-image tap starts ACCamera
        // directly; the next test shows this through getNextStartedActivityForResult.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void searchByApproverOrUnit() throws Exception {
        // A query matches the approver name or the unit. Each test expects one row, and the last
        // query matches nothing, which shows the empty view.
        screen.searchView.setQuery("meera", false);
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        screen.searchView.setQuery("A-101", false);
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        layout();
        assertEquals("Asha Rao", ((TextView) rows.getChildAt(0).findViewById(R.id.package_user_name)).getText().toString());
        screen.searchView.setQuery("nobody", false);
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_packages_view).getVisibility());
    }

    @Test
    public void onlyTheSixDigitCodeOpensTheHandover() throws Exception {
        PacakagePINFragment pin = give("Asha Rao");
        View sheet = pin.getView();
        PinEntryEditText code = sheet.findViewById(R.id.package_pin_entry);
        // A five-digit code and another package's valid code both leave the invalid label showing.
        // Only this package's own six-digit code opens the handover dialog.
        code.setText("48392");           // too short
        sheet.findViewById(R.id.btn_submit).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.invalid_otp_label).getVisibility());
        code.setText("125374");          // another package's code
        sheet.findViewById(R.id.btn_submit).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.invalid_otp_label).getVisibility());
        code.setText("483920");
        sheet.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog handover = ShadowDialog.getLatestDialog();
        assertEquals("Asha Rao", ((TextView) handover.findViewById(R.id.package_handover_to_txt)).getText().toString());
    }

    @Test
    public void theCodeSheetStillHandsOverItsPackageAfterTheScreenIsRecreated() throws Exception {
        give("Asha Rao");
        // The old activity is destroyed, so screen must be fetched again. The sheet comes back
        // through the fragment manager under the same tag.
        controller.recreate(); // the device is rotated while the sheet is open
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        PacakagePINFragment pin = (PacakagePINFragment) screen.getSupportFragmentManager().findFragmentByTag("package_pin_entry");
        Dialog handover = enter(pin, "483920");
        assertEquals("Asha Rao", ((TextView) handover.findViewById(R.id.package_handover_to_txt)).getText().toString());
    }

    @Test
    public void aPhotoOfADismissedSheetIsNotHandedOverWithAnotherPackage() throws Exception {
        Dialog first = handover("Asha Rao", "483920");
        allowCamera();
        first.findViewById(R.id.package_add_image).performClick();
        // The camera result is delivered to the first dialog's activity with a capturePath extra,
        // and then the sheet is dismissed without handing over.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, TestSupport.photo(ctx, "IMG_dismissed.jpg"));
        first.dismiss();

        handover("Meera Iyer", "125374").findViewById(R.id.btn_done).performClick();
        // After handing over, the list reloads from the server with one package left. The second
        // stored package record must have no package_image, so the earlier photo was not attached.
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertTrue(TestSupport.store("packages").getJSONObject(1).isNull("package_image"));
    }

    @Test
    public void handoverWithAPhotoUploadsItAndMarksThePackageCollected() throws Exception {
        Dialog handover = handover("Meera Iyer", "125374");

        // The camera (ACCamera) returns the photo it saved on the device's storage.
        allowCamera();
        handover.findViewById(R.id.package_add_image).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ACCamera.class.getName(), camera.intent.getComponent().getClassName());
        // receiveResult feeds onActivityResult the intent that the camera screen hands back,
        // holding the path of the JPEG written by TestSupport.photo.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, TestSupport.photo(ctx, "IMG_package.jpg"));

        handover.findViewById(R.id.btn_done).performClick();
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 1);   // reloaded: the server lists only Asha's now
        // Files.walk lists the object-storage directory under StandIns.dir(). try-with-resources
        // closes the walk. The uploaded key must sit under package_images and end with the photo's
        // file name after ___.
        try (Stream<java.nio.file.Path> s3 = Files.walk(StandIns.dir().resolve("objects"))) {
            assertTrue(s3.anyMatch(p -> p.toString().contains("user_content/package_images/") && p.toString().endsWith("___IMG_package.jpg")));
        }
    }
}
