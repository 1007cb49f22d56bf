/*
 * Drives the dashboard's options menu under Robolectric and checks what each item leaves behind:
 * WorkManager entries for refresh, cleared credentials, tables and push registrations for
 * sign-out, the default Locale and saved language for the language popup, the About dialog's text,
 * stored feedback, and the printer's saved address and status. Before every test, dashboard()
 * resets through TestSupport, signs in and builds a new HomeScreen, so each click goes to a
 * freshly created activity. Tests that change Locale.getDefault() depend on restoreLocale() to put
 * back the value captured when the test object was built. Checks on work that runs off the test
 * thread poll with waitFor instead of asserting at once.
 */
package com.cymevo.visitor;

import static com.cymevo.visitor.TestSupport.nextStarted;
import static com.cymevo.visitor.TestSupport.started;
import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cymevo.visitor.auth.ACVisitorLogin;
import com.cymevo.visitor.gcm.GCMRegistrationIntentService;
import com.cymevo.visitor.print.Act_BTDiscovery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The menu of every signed-in screen (on the dashboard): refresh, sign out, language, About, Feedback, printer Settings. */
@RunWith(AppRunner.class)
public class ACVisitorMenuActivityTest {
    /**
     * JUnit 4 builds a new instance of this class for each test, so these fields are taken afresh
     * every time.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same "Login" preferences the app writes registration_id, comm_id, language and
     * printer_device_mac_id into.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Login", Context.MODE_PRIVATE);
    /**
     * Captured at construction, before any test runs, so restoreLocale can undo the language
     * test's Locale.setDefault calls.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private HomeScreen home;

    @Before
    public void dashboard() throws Exception {
        // The reset comes before signIn and the dashboard is built last, so HomeScreen starts with
        // saved credentials; setup() runs create, start and resume so the menu is ready for
        // clickMenuItem.
        TestSupport.freshStandIns();
        TestSupport.signIn();
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
    }

    @After
    public void restoreLocale() {
        // Locale.setDefault is JVM-wide, so without this the last language picked would carry into
        // later tests.
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void refreshQueuesAManualSync() throws Exception {
        WorkManager work = WorkManager.getInstance(app);
        // WorkManager tags each request with its worker's class name, so this counts every sync
        // request queued so far, including any from sign-in; one refresh must add exactly one.
        int before = work.getWorkInfosByTag(AutoSyncWorker.class.getName()).get().size();
        shadowOf(home).clickMenuItem(R.id.refresh);
        assertEquals(before + 1, work.getWorkInfosByTag(AutoSyncWorker.class.getName()).get().size());
    }

    @Test
    public void refreshIsRefusedWhileTheSyncRuns() throws Exception {
        WorkManager work = WorkManager.getInstance(app);
        ACSyncStateDataSource syncState = ACSyncStateDataSource.getInstanceDataSource(app);
        // Holding the monitor for the whole block keeps the worker RUNNING while refresh is tried;
        // leaving the block lets it go on.
        synchronized (syncState) { // holds the periodic sync at its first step
            // the periodic sync comes due now (its delay runs on the wall clock, which the host can't advance)
            work.enqueueUniquePeriodicWork("DataSync", ExistingPeriodicWorkPolicy.REPLACE,
                    new PeriodicWorkRequest.Builder(AutoSyncWorker.class, 15, TimeUnit.MINUTES).build());
            // Enqueueing alone leaves the work ENQUEUED, so this polls until the worker has really
            // started.
            waitFor(() -> work.getWorkInfosForUniqueWork("DataSync").get().get(0).getState() == WorkInfo.State.RUNNING);
            int before = work.getWorkInfosByTag(AutoSyncWorker.class.getName()).get().size();
            shadowOf(home).clickMenuItem(R.id.refresh);
            // The refusal shows only as a toast: the tag count stays at before, so no second sync
            // was queued.
            assertEquals(app.getString(R.string.sync_already_running), ShadowToast.getTextOfLatestToast());
            assertEquals(before, work.getWorkInfosByTag(AutoSyncWorker.class.getName()).get().size());
        }
    }

    @Test
    public void signOutEndsTheSessionAndWipesTheDevice() throws Exception {
        // Gives the registration service a token to register; the store check then confirms one
        // record exists before sign-out.
        prefs.edit().putString("registration_id", "token-2").commit();
        // handleIntent runs the service's work on this thread, so the registration is finished
        // before the assertion.
        Robolectric.buildIntentService(GCMRegistrationIntentService.class,
                new Intent(app, GCMRegistrationIntentService.class)).create().handleIntent();
        assertEquals(1, TestSupport.store("push_registrations").length());
        shadowOf(home).clickMenuItem(R.id.logout);
        // CLEAR_TASK with NEW_TASK replaces the whole task with Login, so Back cannot return to
        // the dashboard.
        Intent login = started(home, Login.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        // Sign-out must undo four things: the push registration, the saved credentials, the blocks
        // table and comm_id.
        assertEquals(0, TestSupport.store("push_registrations").length());
        assertNull(new ACVisitorLogin(app).getCredentials());
        assertEquals(0, ACBlocksDataSource.getInstanceDataSource(app).getBlocks().getCount());
        assertNull(prefs.getString("comm_id", null));
    }

    @Test
    public void signOutWithoutNetworkStaysSignedIn() throws Exception {
        // Offline, logout must clear nothing; its toast appears asynchronously, hence the wait.
        TestSupport.offline();
        shadowOf(home).clickMenuItem(R.id.logout);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.noNetworkConnection), ShadowToast.getTextOfLatestToast());
        assertNotNull(new ACVisitorLogin(app).getCredentials());
        // No activity was started, so the guard stays on the dashboard.
        assertNull(nextStarted(home));
    }

    @Test
    public void languageMenuOffersTheEightLanguages() {
        // Clicking the home item opens the language popup, read back as the latest PopupMenu.
        shadowOf(home).clickMenuItem(R.id.home);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The three arrays are parallel: item i must set Locale language codes[i] and save
        // names[i] under "language", e.g. i = 1 clicks hindi_menu_item_id and expects "hi" and
        // "hindi".
        int[] items = {R.id.english_menu_item_id, R.id.hindi_menu_item_id, R.id.marathi_menu_item_id, R.id.gujarati_menu_item_id,
                R.id.tamil_menu_item_id, R.id.telugu_menu_item_id, R.id.bengali_menu_item_id, R.id.oriya_menu_item_id};
        String[] codes = {"en", "hi", "mr", "gu", "ta", "te", "bn", "or"};
        String[] names = {"english", "hindi", "marathi", "gujarati", "tamil", "telugu", "bengali", "oriya"};
        for (int i = 0; i < items.length; i++) {
            // The popup's listener is called directly with each item, so one popup serves all
            // eight picks and each is checked right after it.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[i]));
            assertEquals(codes[i], Locale.getDefault().getLanguage());
            assertEquals(names[i], prefs.getString("language", null));
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        shadowOf(home).clickMenuItem(R.id.About);
        TextView text = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text);
        // Only the end of the message is compared: it must close with the version-code label, a
        // space and 103.
        assertTrue(text.getText().toString().endsWith(app.getString(R.string.app_version_code_label) + " 103"));
    }

    @Test
    public void feedbackIsSentToTheServer() throws Exception {
        shadowOf(home).clickMenuItem(R.id.feedback);
        // Building Feedback from the intent HomeScreen started gives it the extras it would get on
        // a device.
        Feedback feedback = Robolectric.buildActivity(Feedback.class, nextStarted(home)).setup().get();
        ((EditText) feedback.findViewById(R.id.EditTextFeedbackBody)).setText("The gate tablet works well");
        feedback.findViewById(R.id.ButtonSendFeedback).performClick();
        // After sending, Feedback returns to HomeScreen with only CLEAR_TOP, and the server's
        // first feedback record holds the body under feedback_desc.
        Intent back = started(feedback, HomeScreen.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        assertEquals("The gate tablet works well", TestSupport.store("feedback").getJSONObject(0).getString("feedback_desc"));
    }

    @Test
    public void settingsPairAndConnectThePrinter() throws Exception {
        // Both runtime Bluetooth permissions are granted up front so Settings can go on to
        // discovery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(home).clickMenuItem(R.id.settings);
        Settings settings = Robolectric.buildActivity(Settings.class, nextStarted(home)).setup().get();
        settings.findViewById(R.id.btn_config_printer).performClick();
        // The intent is kept because receiveResult must later be given the same intent Settings
        // started for its result.
        Intent discoveryIntent = started(settings, Act_BTDiscovery.class);

        Act_BTDiscovery discovery = Robolectric.buildActivity(Act_BTDiscovery.class, discoveryIntent).setup().get();
        // The same address must later appear in printer_device_mac_id.
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Gate printer");
        // An ACTION_FOUND broadcast carrying the device stands for a discovery hit; the list
        // should then hold exactly that one row.
        discovery.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        ListView devices = discovery.findViewById(R.id.device_list);
        waitFor(() -> devices.getAdapter().getCount() == 1);
        // Tapping the row makes the discovery screen finish with RESULT_OK and an intent naming
        // the chosen device.
        shadowOf(devices).performItemClick(0);
        Intent chosen = shadowOf(discovery).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());

        // The result is handed back to Settings as onActivityResult would get it; the device is
        // then marked bonded and the bond change broadcast so Settings can save and connect.
        shadowOf(settings).receiveResult(discoveryIntent, Activity.RESULT_OK, chosen);
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        settings.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        // Saving the address and showing the connected label happen later, so each is polled.
        waitFor(() -> "00:11:22:33:44:55".equals(prefs.getString("printer_device_mac_id", null)));
        waitFor(() -> app.getString(R.string.connected_label).equals(
                ((TextView) settings.findViewById(R.id.printer_status_value)).getText().toString()));
    }
}
