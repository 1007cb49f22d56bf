package com.cymevo.visitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.cymevo.visitor.auth.ACCredentialDatasource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONArray;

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

    /** Runs the main looper and waits (up to 60 s) until the condition holds: AsyncTasks run on real threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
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
     * Signs in as the seed's gate user through the launcher, as a guard does (from no one signed in): fills the form, taps
     * sign in and waits for the login task to hand over to CreateSecurityPin. Returns that intent.
     */
    public static Intent signIn() throws Exception {
        new ACHelper().clearDB(RuntimeEnvironment.getApplication()); // the data sources outlive the test's application
        ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
        Login login = c.get();
        ((EditText) login.findViewById(R.id.login_id)).setText(GATE_USER);
        ((EditText) login.findViewById(R.id.password)).setText(GATE_PASSWORD);
        login.findViewById(R.id.btn_signin).performClick();
        return started(login, CreateSecurityPin.class);
    }

    /** What the backend stand-in holds of a kind (GET /standin/store/KIND), e.g. the feedback it received. */
    public static JSONArray store(String kind) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8089/standin/store/" + kind).openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static final String PIN = "2580";

    /** signIn(), then the security PIN set as CreateSecurityPin sets it: the state auto-login starts from. */
    public static void signInWithPin() throws Exception {
        signIn();
        ACCredentialDatasource.getInstanceDataSource(RuntimeEnvironment.getApplication()).setSecurityPin(GATE_USER, GATE_PASSWORD, PIN);
    }

    /** Waits until the activity has started the given screen and returns that intent. */
    public static Intent started(Activity from, Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = nextStarted(from)) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Takes the device off the network, as the host would. */
    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Stores a pass the hosts of unit ru_id have decided (status), with its pass number (null: not yet
     * uploaded), through the app's data source as the pass flow does, under the PIN in use. Returns its guid.
     */
    public static String storeDecidedPass(String name, String ruId, String passNumber, String vehicle, String status) {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
        String guid = java.util.UUID.randomUUID().toString();
        // As the pass flow stores them: the units as a JSON array text, the person to meet as the unit's name.
        String toMeet = ACUnitsDataSource.getInstanceDataSource(c).getUnitNameById(ruId, true);
        com.cymevo.visitor.core.VisitorPass pass = new com.cymevo.visitor.core.VisitorPass(name, 2, "9000000001", 0, "", "", "", "",
                "", "[\"" + ruId + "\"]", "", guid, now, "9001", now, "9001", now, toMeet, 101, "", vehicle, "", "", "skipped");
        pass.setPass_status(status);
        pass.setManual(0);
        pass.setSecurity_pin_in_use(c.getSharedPreferences("Login", 0).getString("security_pin_in_use", null));
        com.cymevo.visitor.core.ACVisitorDataSource ds = com.cymevo.visitor.core.ACVisitorDataSource.getInstanceDataSource(c);
        ds.insertVisitorPass(pass, null);
        if (passNumber != null) ds.updateSyncStatus(guid, passNumber, 77, null);
        com.cymevo.visitor.models.VisitorHost host = new com.cymevo.visitor.models.VisitorHost();
        host.setGu_id(guid);
        host.setRu_id(ruId);
        host.setHost_status(status);
        host.setIs_pass_host_status_read(0);
        ds.insertVisitorHost(host);
        return guid;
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

