/*
 * Checks the resident lookup by PIN from end to end. A sign-in that syncs staff and members comes
 * first, then the home screen's resident button opens ResidentIdEntry. A PIN that matches no one
 * must show the "no member found" dialog. A known PIN must open MemberDetail with the resident's
 * name and unit. The call button must then start a dial intent for the resident's mobile number.
 */
package com.cymevo.visitor.residentid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACMemberDataSource;
import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.core.StaffAttendanceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
public class ResidentIdEntryTest {
    /**
     * Indexed by digit, so KEYS[d - '0'] gives the key for that character; for '4', '4' - '0' = 4
     * gives R.id.four.
     */
    static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};

    @Test
    public void pinFindsTheResidentAndCallsThem() throws Exception {
        Application app = StaffAttendanceTest.signedInWithStaff(null);
        // The lookup below can only succeed once the background sync has stored exactly one member
        // with this PIN, so the test polls for that first.
        TestSupport.waitFor(() -> ACMemberDataSource.getInstanceDataSource(app).getMemberByPinNumber("441101").getCount() == 1);
        com.cymevo.visitor.HomeScreen home = Robolectric.buildActivity(com.cymevo.visitor.HomeScreen.class).setup().get();
        home.findViewById(R.id.btn_resident_id).performClick();
        // The entry screen is built from the intent the home button actually started, not from a
        // fresh one.
        ResidentIdEntry entry = Robolectric.buildActivity(ResidentIdEntry.class, TestSupport.started(home, ResidentIdEntry.class)).setup().get();
        // Six presses of an unknown PIN; the next line expects these to have already produced the
        // no-match dialog.
        for (char d : "999999".toCharArray()) entry.findViewById(KEYS[d - '0']).performClick();
        assertEquals(app.getString(R.string.no_member_found_label), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
        for (char d : "441101".toCharArray()) entry.findViewById(KEYS[d - '0']).performClick();
        // Typing the known PIN must have started MemberDetail; the intent it started is reused to
        // build that screen.
        Intent found = TestSupport.started(entry, MemberDetail.class);

        MemberDetail detail = Robolectric.buildActivity(MemberDetail.class, found).setup().get();
        assertEquals("Asha Rao", ((TextView) detail.findViewById(R.id.member_name)).getText().toString());
        RecyclerView units = detail.findViewById(R.id.units_view);
        // The unit list fills asynchronously, so the wait covers the adapter existing, reporting
        // one item, and that item being laid out as a child view.
        TestSupport.waitFor(() -> units.getAdapter() != null && units.getAdapter().getItemCount() == 1 && units.getChildCount() == 1);
        assertEquals("Block A - A-101", ((TextView) units.getChildAt(0).findViewById(R.id.unit_name_txt)).getText().toString());
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        // Registers a handler for ACTION_DIAL on this exact tel: URI so the package manager can
        // resolve the intent the call button builds.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "9876500001", null)), dialer);
        detail.findViewById(R.id.mob_num_call_view).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        while (!Intent.ACTION_DIAL.equals(call.getAction())) call = shadowOf(detail).getNextStartedActivity();
        assertEquals("tel:9876500001", call.getDataString());
    }
}
