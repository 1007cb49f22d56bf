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
            // with credentials cached by an earlier test, Login offers the PIN screen at once: wait for this login too
            return pin[0] != null && login.getSharedPreferences("Login", 0).getString("comm_id", null) != null;
        });
        return pin[0];
    }

    /** Opens the dashboard, taps the given button as a guard does and returns the screen it started. */
    public static Intent fromHome(int buttonId) {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        while (nextStarted(home) != null) { }
        home.findViewById(buttonId).performClick();
        return nextStarted(home);
    }

    /** Lays the list out and returns the row view at the given adapter position. */
    public static android.view.View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(20000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the camera screen hands back: a small JPEG written where ACCamera saves, under capturePath. */
    public static Intent photo(android.content.Context a, String name) throws Exception {
        java.io.File dir = new java.io.File(a.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), a.getString(R.string.directory_on_sd_card));
        dir.mkdirs();
        java.io.File f = new java.io.File(dir, name);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, x < 32 ? 0x2E7D32 : 0xFFC107);
        javax.imageio.ImageIO.write(img, "jpg", f);
        return new Intent().putExtra("capturePath", f.getPath());
    }
}

