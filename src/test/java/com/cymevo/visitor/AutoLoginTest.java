/*
 * Checks what Login does at start-up for a guard with saved credentials and a PIN: online it
 * refreshes the login and asks for the PIN, offline it asks at once, a rejected password keeps the
 * form, and an ended server session forces the PIN and a new sign-in. Tests follow the chain by
 * building each activity from the intent the previous one started, with the extras
 * authentication_required, login_required and pin_verified marking each step. signedInWithPin
 * resets through TestSupport and stores the credentials and PIN before every test.
 */
package com.cymevo.visitor;

import static com.cymevo.visitor.TestSupport.nextStarted;
import static com.cymevo.visitor.TestSupport.started;
import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import androidx.work.WorkManager;

import com.cymevo.visitor.auth.ACCredentialDatasource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/** Starting again with saved credentials and PIN, and the forced sign-in when the server's session has ended. */
@RunWith(AppRunner.class)
public class AutoLoginTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preferences Login writes cname and are_cached_cred_valid into.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Login", Context.MODE_PRIVATE);

    @Before
    public void signedInWithPin() throws Exception {
        TestSupport.freshStandIns();
        TestSupport.signInWithPin();
    }

    @Test
    public void onlineStartRefreshesTheLoginThenAsksForThePin() throws Exception {
        // Removing cname first shows that the online start fetched it again.
        prefs.edit().remove("cname").commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        started(login, VerifyPin.class);
        // Scans every activity started for a result and keeps the last SplashActivity one; if none
        // was started, splash stays null and the requestCode check fails with a
        // NullPointerException.
        ShadowActivity.IntentForResult r, splash = null;
        while ((r = shadowOf(login).getNextStartedActivityForResult()) != null) {
            if (r.intent.getComponent().getClassName().equals(SplashActivity.class.getName())) splash = r;
        }
        assertEquals(15, splash.requestCode);
        assertEquals("Green Meadows", prefs.getString("cname", null));
    }

    @Test
    public void offlineStartAsksForThePinAtOnce() throws Exception {
        TestSupport.offline();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        started(login, VerifyPin.class);
        // Offline, Login hands over to VerifyPin without making the verifypass view visible.
        assertEquals(View.GONE, login.findViewById(R.id.verifypass).getVisibility());
    }

    @Test
    public void changedPasswordKeepsTheFormAndMarksTheCredentials() throws Exception {
        // Replaces the saved password with one the server rejects, keeping the user and PIN, so
        // the start-up sign-in fails.
        ACCredentialDatasource.getInstanceDataSource(app).saveCredentials(TestSupport.GATE_USER, "old-password", TestSupport.PIN);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The flag defaults to true when missing, so this only passes once it was written false;
        // the toast comes with it after the background sign-in returns.
        waitFor(() -> !prefs.getBoolean("are_cached_cred_valid", true) && ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.invalid_cred_relogin_label), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.verifypass).getVisibility());
        Intent i;
        while ((i = nextStarted(login)) != null) assertFalse(i.getComponent().getClassName().endsWith("VerifyPin"));
    }

    @Test
    public void endedSessionAsksForThePinAndSignsInAgain() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        loginSyncDone(); // else its service calls sign in again silently first
        TestSupport.freshStandIns(); // the server forgets every session
        // Any action that needs the server now meets an unknown session; HomeScreen must answer by
        // starting Login with authentication_required.
        home.findViewById(R.id.btn_attendance_device).performClick();
        Intent loginIntent = started(home, Login.class);
        assertTrue(loginIntent.getBooleanExtra("authentication_required", false));

        Login login = Robolectric.buildActivity(Login.class, loginIntent).setup().get();
        // Login forwards to VerifyPin with login_required, and the right PIN then starts Login
        // again with pin_verified.
        Intent verifyIntent = nextStarted(login);
        assertTrue(verifyIntent.getBooleanExtra("login_required", false));
        VerifyPin verify = Robolectric.buildActivity(VerifyPin.class, verifyIntent).setup().get();
        ((EditText) verify.findViewById(R.id.verify_pin_edittext)).setText(TestSupport.PIN);
        verify.findViewById(R.id.verify_pin_submit_button).performClick();
        Intent again = nextStarted(verify);
        assertTrue(again.getBooleanExtra("pin_verified", false));

        // The second Login passes pin_verified on to VerifyPin, which skips the prompt and goes
        // straight to HomeScreen.
        Login relogin = Robolectric.buildActivity(Login.class, again).setup().get();
        Intent verified = started(relogin, VerifyPin.class);
        assertTrue(verified.getBooleanExtra("pin_verified", false));
        VerifyPin skip = Robolectric.buildActivity(VerifyPin.class, verified).setup().get();
        assertEquals(HomeScreen.class.getName(), nextStarted(skip).getComponent().getClassName());
    }

    /** Waits until the sync queued at sign-in has run: its worker and the AsyncTasks it queued. */
    private void loginSyncDone() throws Exception {
        WorkManager work = WorkManager.getInstance(app);
        // The periodic DataSync entry never finishes, so it is left out by id; every other request
        // tagged with the worker must have reached a finished state.
        UUID periodic = work.getWorkInfosForUniqueWork("DataSync").get().get(0).getId();
        waitFor(() -> work.getWorkInfosByTag(AutoSyncWorker.class.getName()).get().stream()
                .allMatch(w -> w.getId().equals(periodic) || w.getState().isFinished()));
        // The serial executor runs one task after another in order, so once this latch reaches
        // zero every AsyncTask queued before it has completed.
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        waitFor(() -> queued.getCount() == 0);
    }
}
