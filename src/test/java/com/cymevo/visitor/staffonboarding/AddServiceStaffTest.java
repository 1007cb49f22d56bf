package com.cymevo.visitor.staffonboarding;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;

import com.cymevo.visitor.ACServiceStaffDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.core.StaffAttendanceTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;

@RunWith(AppRunner.class)
public class AddServiceStaffTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        // Signs in with staff synced before each test; the app it returns is kept for data sources
        // and intents.
        app = StaffAttendanceTest.signedInWithStaff("1");
    }

    /**
     * Opens the field's date picker by tapping it, sets the date and confirms it. Months are
     * zero-based, so (2024, 2, 5) shows as 05/03/2024. The final idle runs callbacks posted by the
     * dialog before the field is read.
     */
    static void pick(android.widget.EditText field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static android.widget.EditText text(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Builds a ServerConnection from the "m_get_ss_info_url" key with "/id" appended and sends it.
     * The ss_profile object is taken from the first entry of service_staff_info in the response
     * data.
     */
    JSONObject profile(String id) throws Exception {
        ServerConnection c = new ServerConnection("m_get_ss_info_url");
        c.setAdditionalURLString("/" + id);
        AppResponseBean r = c.getResponse(app);
        return new JSONObject(r.getAppData()).getJSONArray("service_staff_info").getJSONObject(0).getJSONObject("ss_profile");
    }

    @Test
    public void addStaffWithPhotoAndUnitThenSyncIt() throws Exception {
        AddServiceStaff form = Robolectric.buildActivity(AddServiceStaff.class).setup().get();
        // The role spinner loads its entries asynchronously; the test waits for exactly four, and
        // index 3 is the role later asserted as "Cook".
        TestSupport.waitFor(() -> ((android.widget.Spinner) form.findViewById(R.id.staff_role_type_drop_down)).getAdapter() != null && ((android.widget.Spinner) form.findViewById(R.id.staff_role_type_drop_down)).getAdapter().getCount() == 4);
        ((android.widget.Spinner) form.findViewById(R.id.staff_role_type_drop_down)).setSelection(3);
        android.widget.Spinner gender = form.findViewById(R.id.staff_gender_type_drop_down);
        // Gender index 1 is "Male", as the next line confirms.
        gender.setSelection(1);
        assertEquals("Male", gender.getSelectedItem().toString());
        text(form, R.id.full_name_txt).setText("Ravi Kumar");
        text(form, R.id.contact_number_txt).setText("9700000099");
        pick(text(form, R.id.start_date_txt), 2024, 2, 5);
        // January is month 0, so the date of birth is 01/01/2000 and the profile must report it
        // that way.
        pick(text(form, R.id.dob_txt), 2000, 0, 1);
        assertEquals("05/03/2024", text(form, R.id.start_date_txt).getText().toString());
        form.findViewById(R.id.btn_add_res_units_staff).performClick();
        // The unit picker is started for a result and flagged as opened from this form.
        Intent units = shadowOf(form).getNextStartedActivityForResult().intent;
        assertTrue(units.getBooleanExtra("from_add_staff_page", false));
        HashMap<String, String> chosen = new HashMap<>();
        // Maps unit id "21" to its label and visitor type joined by '@', as the unit picker hands
        // back in "sel_units".
        chosen.put("21", "Block B - B-201@resident");
        shadowOf(form).receiveResult(units, Activity.RESULT_OK, new Intent().putExtra("vis_whom", "resident").putExtra("sel_units", chosen));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        form.findViewById(R.id.btn_camera).performClick();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, TestSupport.photo(app, "ss_new.jpg"));
        form.findViewById(R.id.button_add_new_staff).performClick();

        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> {
            // Stops at the first ServiceStaffDataSyncTask intent; other started services are
            // skipped.
            for (Intent i; started[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (ServiceStaffDataSyncTask.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
            }
            return started[0] != null;
        });
        Intent sync = started[0];
        // startCommand runs the sync service with the intent saving produced.
        Robolectric.buildService(ServiceStaffDataSyncTask.class, sync).create().startCommand(0, 1);
        // At least three staff rows are expected after the sync, the new one among them.
        TestSupport.waitFor(() -> ACServiceStaffDataSource.getInstanceDataSource(app).getServiceStaffMembers().getCount() >= 3);
        Cursor staff = ACServiceStaffDataSource.getInstanceDataSource(app).getServiceStaffMembers();
        String id = null;
        // Column 0 is taken as the staff id and column 1 as the name; the id of the row named
        // "Ravi Kumar" is kept.
        for (; !staff.isAfterLast(); staff.moveToNext()) if ("Ravi Kumar".equals(staff.getString(1))) id = staff.getString(0);
        assertNotNull(id);
        JSONObject p = profile(id);
        assertEquals("Cook", p.getString("service_staff_role_name"));
        assertEquals("Male", p.getString("gender"));
        assertEquals("01/01/2000", p.getString("date_of_birth"));
        assertTrue(p.getString("profile_image").endsWith("___ss_new.jpg"));
        // Drops everything up to the last '/', leaving the uploaded file name.
        String name = p.getString("profile_image").replaceAll(".*/", "");
        File objects = new File(standin.StandIns.dir().toFile(), "objects/" + standin.StandIns.BUCKET + "/user_content/temp");
        assertEquals(1, objects.list((d, n) -> n.equals(name)).length);
        // Copied to a final local so the wait lambda can capture it.
        String ssId = id;
        // The chosen unit reaches the local store separately, so the test waits for one unit row
        // for this staff member.
        TestSupport.waitFor(() -> ACServiceStaffDataSource.getInstanceDataSource(app).getStaffRus(ssId).getCount() == 1);
    }

    @Test
    public void editKeepsDatesAndSavesChanges() throws Exception {
        // Passing "staff_id" opens the form in edit mode for staff 31.
        AddServiceStaff form = Robolectric.buildActivity(AddServiceStaff.class, new Intent().putExtra("staff_id", "31")).setup().get();
        // Waits for both the loaded name and the role spinner's adapter, since saving needs the
        // role list.
        TestSupport.waitFor(() -> "Lakshmi".contentEquals(text(form, R.id.full_name_txt).getText()) && ((android.widget.Spinner) form.findViewById(R.id.staff_role_type_drop_down)).getAdapter() != null);
        assertEquals("01/05/2000", text(form, R.id.dob_txt).getText().toString());
        assertEquals("31/12/2030", text(form, R.id.card_expiry_txt).getText().toString());
        // The Aadhaar field is expected to fill the width of its parent in edit mode.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, form.findViewById(R.id.text_input_aadhar_number).getLayoutParams().width);
        // Two unit views are expected for this staff member.
        assertEquals(2, ((ViewGroup) form.findViewById(R.id.sel_units_layout)).getChildCount());
        text(form, R.id.languages_txt).setText("Kannada, Tamil");
        form.findViewById(R.id.button_add_new_staff).performClick();
        // Saving finishes asynchronously, so the test waits for a dialog carrying the
        // update-success message.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.staff_update_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        JSONObject p = profile("31");
        assertEquals("Kannada, Tamil", p.getString("languages"));
        // Fields not touched in the edit, gender and both dates, must reach the server unchanged.
        assertEquals("Female", p.getString("gender"));
        assertEquals("01/05/2000", p.getString("date_of_birth"));
        assertEquals("31/12/2030", p.getString("expiry_date"));
    }
}
