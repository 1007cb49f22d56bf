package com.cymevo.visitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.StandIns;

/** Shared steps of the tests: the stand-ins, waiting for the app's background work, signing in. */
public final class TestSupport {
    public static final String GATE_USER = "gate@greenmeadows.test";
    public static final String GATE_PASSWORD = "gate1234";

    private TestSupport() { }

    /** Starts the backend and S3 stand-ins afresh from the seed data. */
    public static void freshStandIns() throws Exception {
        StandIns.stop();
        StandIns.start();
    }

    /** Runs the main looper and waits (up to 20 s) until the condition holds: AsyncTasks run on real threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The next activity the given one started, or null. */
    public static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Signs in as the seed's gate user through the launcher, as a guard does: fills the form, taps
     * sign in and waits for the login task to hand over to CreateSecurityPin. Returns that intent.
     */
    public static Intent signIn() throws Exception {
        // The credential store outlives a test: left signed in, Login would skip the form.
        new com.cymevo.visitor.auth.ACVisitorLogin(org.robolectric.RuntimeEnvironment.getApplication()).clear();
        ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
        Login login = c.get();
        ((EditText) login.findViewById(R.id.login_id)).setText(GATE_USER);
        ((EditText) login.findViewById(R.id.password)).setText(GATE_PASSWORD);
        login.findViewById(R.id.btn_signin).performClick();
        final Intent[] pin = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = nextStarted(login)) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().endsWith("CreateSecurityPin")) pin[0] = i;
            }
            return pin[0] != null;
        });
        return pin[0];
    }

    /** Waits until the app's background sync (AutoSyncWorker, e.g. the one signing in starts) has run and none runs. */
    public static void syncDone() throws Exception {
        waitFor(() -> {
            java.util.List<androidx.work.WorkInfo> runs = androidx.work.WorkManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag(AutoSyncWorker.class.getName()).get();
            return runs.stream().anyMatch(w -> w.getState().isFinished())
                    && runs.stream().noneMatch(w -> w.getState() == androidx.work.WorkInfo.State.RUNNING);
        });
    }
}
