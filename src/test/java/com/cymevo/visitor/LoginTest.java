package com.cymevo.visitor;

import static com.cymevo.visitor.TestSupport.nextStarted;
import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.cymevo.visitor.attendance.AttendanceDeviceList;
import com.cymevo.visitor.attendance.BlockList;
import com.cymevo.visitor.auth.ACCredentialDatasource;
import com.cymevo.visitor.auth.ACVisitorAuthorization;
import com.cymevo.visitor.auth.ACVisitorLogin;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Sign-in from the launcher: the form, the server's answers, the PIN and the gate's device, on to the dashboard. */
@RunWith(AppRunner.class)
public class LoginTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the sign-in writes, read here for comm_id, is_app_enabled and
     * attendance_device_id.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Login", Context.MODE_PRIVATE);

    @Before
    public void standIns() throws Exception {
        TestSupport.freshStandIns();
        new ACHelper().clearDB(app);
    }

    @Test
    public void signInStoresTheCommunityAndAsksForAPin() throws Exception {
        Intent pin = TestSupport.signIn();
        assertEquals(TestSupport.GATE_USER, pin.getStringExtra("user_name"));
        // A successful sign-in records the community in preferences as well as the credentials in
        // the local store.
        assertNotNull(prefs.getString("comm_id", null));
        assertEquals(TestSupport.GATE_USER, new ACVisitorLogin(app).getCredentials().getUserID());
        // the login's first sync, beside the periodic one
        assertEquals(2, WorkManager.getInstance(app).getWorkInfosByTag(AutoSyncWorker.class.getName()).get().size());
    }

    @Test
    public void accountLinksOpenTheServersPages() {
        Login login = form();
        // paths and links are parallel arrays: index 0 is the create-account link, index 1 the
        // forgot-password link.
        String[] paths = {"m_create_account_url", "m_forgot_pwd_url"};
        int[] links = {R.id.create_account_txt, R.id.forgot_pwd_txt};
        for (int i = 0; i < links.length; i++) {
            TextView link = login.findViewById(links[i]);
            ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link);
            Intent browser = nextStarted(login);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The page opened is base_url joined with the path stored under that key in the url
            // resource bundle.
            assertEquals(app.getString(R.string.base_url) + ResourceBundle.getBundle("com.cymevo.visitor.url").getString(paths[i]),
                    browser.getDataString());
        }
    }

    @Test
    public void pinAndGateDeviceLeadToTheDashboard() throws Exception {
        Intent next = choosePinAndDevice(TestSupport.signIn());
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("1", prefs.getString("attendance_device_id", null));
        // verifyPIN answers 1 for the PIN just created, so the PIN was saved locally.
        assertEquals(1, ACCredentialDatasource.getInstanceDataSource(app).verifyPIN(TestSupport.PIN));
        assertEquals(2, ACBlocksDataSource.getInstanceDataSource(app).getBlocks().getCount());
    }

    @Test
    public void blockLevelAttendanceOpensTheBlockListFirst() throws Exception {
        Intent next = choosePinAndDevice(signIn(form(), "gate@lakeview.test", "lake1234"));
        // For this account the device list leads to BlockList instead of the dashboard.
        assertEquals(BlockList.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void formIsCheckedBeforeAnyRequest() throws Exception {
        // These checks happen before any request, so the toast is already shown when fill returns
        // and toastAfter is told not to wait.
        Login login = form();
        assertEquals(app.getString(R.string.incompleteCredentials), toastAfter(login, "", "x", false));
        // A user id that is not an email address is refused with its own message.
        assertEquals(app.getString(R.string.invalid_email_id), toastAfter(login, "gate", "x", false));
    }

    @Test
    public void refusedLoginsGiveTheirMessages() throws Exception {
        Login login = form();
        assertEquals(app.getString(R.string.loginFailed), toastAfter(login, TestSupport.GATE_USER, "wrong", true));
        assertEquals(app.getString(R.string.noMemberRole), toastAfter(login, "asha@greenmeadows.test", "asha1234", true));
        assertEquals(app.getString(R.string.noCommunity), toastAfter(login, "left@greenmeadows.test", "left1234", true));
        assertEquals(app.getString(R.string.tcAcceptanceRequired), toastAfter(login, "new@greenmeadows.test", "new12345", true));
        assertEquals(app.getString(R.string.app_not_enable_msg), toastAfter(login, "gate@hillcrest.test", "hill1234", true));
        // The disabled-app answer is also remembered in preferences as "0".
        assertEquals("0", prefs.getString("is_app_enabled", null));
    }

    @Test
    public void aCommunityWithoutStaffEntrySettingsSignsIn() throws Exception {
        AutoSyncWorkerTest.standIn("office", "kind", "communities", "key", "comm_id", "comm_id", "202", "staff_entry_metadata", "");
        assertNotNull(signIn(form(), "gate@lakeview.test", "lake1234"));
    }

    @Test
    public void aBrokenBlockFailsTheSignInAndTheNextOneWorks() throws Exception {
        AutoSyncWorkerTest.standIn("office", "kind", "blocks", "key", "b_id", "b_id", "9");
        Login login = form();
        assertEquals(app.getString(R.string.systemErrorMessage), toastAfter(login, TestSupport.GATE_USER, TestSupport.GATE_PASSWORD, true));
        // Marks the same block removed; the same form then signs in normally.
        AutoSyncWorkerTest.standIn("office", "kind", "blocks", "key", "b_id", "b_id", "9", "remove", "1");
        assertNotNull(signIn(login, TestSupport.GATE_USER, TestSupport.GATE_PASSWORD));
        FutureTask<Integer> blocks = new FutureTask<>(() -> ACBlocksDataSource.getInstanceDataSource(app).getBlocks().getCount());
        new Thread(blocks).start(); // as a screen reads them, from another thread than the sign-in's
        // Only the two good blocks remain; the 30-second bound turns a hang into a failure instead
        // of a stuck run.
        assertEquals(2, (int) blocks.get(30, TimeUnit.SECONDS));
    }

    @Test
    public void barredAccountWipesTheLocalData() throws Exception {
        // A prior sign-in puts credentials and blocks on the device, so the wipe has something to
        // remove.
        TestSupport.signIn();
        Login login = form();
        assertEquals(app.getString(R.string.access_denied_msg), toastAfter(login, "barred@greenmeadows.test", "barred12", true));
        assertNull(new ACVisitorLogin(app).getCredentials());
        // Both the stored credentials and the blocks are gone after the barred answer.
        assertEquals(0, ACBlocksDataSource.getInstanceDataSource(app).getBlocks().getCount());
    }

    @Test
    public void thirdFailureAsksForTheCaptcha() throws Exception {
        Login login = form();
        toastAfter(login, TestSupport.GATE_USER, "wrong", true);
        toastAfter(login, TestSupport.GATE_USER, "wrong", true);
        // The third refusal in a row switches the form to captcha mode instead of showing the
        // plain failure message.
        assertEquals(app.getString(R.string.enterCaptcha), toastAfter(login, TestSupport.GATE_USER, "wrong", true));
        EditText captcha = login.findViewById(R.id.captcha);
        assertEquals(View.VISIBLE, captcha.getVisibility());
        assertNotNull(((ImageView) login.findViewById(R.id.img)).getDrawable());
        // The password field is emptied when the captcha appears.
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
        // With captcha mode on and the captcha field empty, the form refuses locally, so no
        // request is made and no wait is needed.
        assertEquals(app.getString(R.string.enterCaptcha), toastAfter(login, TestSupport.GATE_USER, TestSupport.GATE_PASSWORD, false));
        JSONArray shown = TestSupport.store("captchas");
        captcha.setText(shown.getJSONObject(0).getString("text"));
        assertNotNull(signIn(login, TestSupport.GATE_USER, TestSupport.GATE_PASSWORD));
    }

    @Test
    public void anotherCommunityAsksBeforeSwitching() throws Exception {
        TestSupport.signIn();
        Login login = form();
        fill(login, "gate@lakeview.test", "lake1234");
        // A sign-in to a different community while one is stored asks first, and the dialog
        // appears only after the server answers.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining keeps the current community "101" and the earlier user's credentials.
        assertEquals("101", ACVisitorAuthorization.getAuthorization().getCurrentCommId());
        assertEquals(TestSupport.GATE_USER, new ACVisitorLogin(app).getCredentials().getUserID());

        // Resetting drops the first dialog, so the next wait sees only the new one.
        ShadowAlertDialog.reset();
        fill(login, "gate@lakeview.test", "lake1234");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting switches asynchronously, so the test waits until both the new comm_id and
        // fresh credentials are stored.
        waitFor(() -> "202".equals(prefs.getString("comm_id", null)) && new ACVisitorLogin(app).getCredentials() != null);
        assertEquals("gate@lakeview.test", new ACVisitorLogin(app).getCredentials().getUserID());
    }

    /** The launcher's form, with no one signed in. */
    private static Login form() {
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    private static void fill(Login login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_id)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Does not wait; callers decide whether to wait for a toast or a started screen.
        login.findViewById(R.id.btn_signin).performClick();
    }

    /** Taps sign in and returns the next toast; when a request is made, waits for its answer. */
    private static String toastAfter(Login login, String user, String password, boolean request) throws Exception {
        // Counting toasts before the tap lets the wait notice a new toast even when its text
        // matches the previous one, as with the repeated loginFailed answers in the captcha test.
        int before = ShadowToast.shownToastCount();
        fill(login, user, password);
        if (request) waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Signs in through the given form and returns the CreateSecurityPin intent. */
    private static Intent signIn(Login login, String user, String password) throws Exception {
        fill(login, user, password);
        // The intent that started CreateSecurityPin from this form; the PIN and device steps
        // continue from it.
        return TestSupport.started(login, CreateSecurityPin.class);
    }

    /** Creates the PIN and taps the first gate device; returns the screen the device list opens. */
    private static Intent choosePinAndDevice(Intent pinIntent) throws Exception {
        // The sign-in's intent is passed on so the PIN screen gets the user name it carries.
        CreateSecurityPin pin = Robolectric.buildActivity(CreateSecurityPin.class, pinIntent).setup().get();
        ((EditText) pin.findViewById(R.id.create_pin_enter_pin_edittext)).setText(TestSupport.PIN);
        ((EditText) pin.findViewById(R.id.create_pin_confirm_pin_edittext)).setText(TestSupport.PIN);
        pin.findViewById(R.id.create_pin_submit_button).performClick();
        Intent devicesIntent = nextStarted(pin);
        // The extra marks the device list as part of sign-in, which decides where it goes once a
        // device is chosen.
        assertTrue(devicesIntent.getBooleanExtra("is_from_login", false));
        AttendanceDeviceList devices = Robolectric.buildActivity(AttendanceDeviceList.class, devicesIntent).setup().get();
        ListView list = devices.findViewById(R.id.attendance_device_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Tapping row 0 chooses the first device; its id "1" is what
        // pinAndGateDeviceLeadToTheDashboard checks.
        list.getAdapter().getView(0, null, list).findViewById(R.id.layout_root).performClick();
        return nextStarted(devices);
    }
}
