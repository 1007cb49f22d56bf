/*
 * Drives the material gate pass screen through a staff member's exit and checks the result on the
 * server. Before each test, signIn resets state, signs in and stores the gate's attendance device
 * id. The test opens ViewGatePass with an exit bundle, returns a camera result with a photo, and
 * confirms the exit. It then requires the pass to be retired, exactly one exit swipe for today,
 * and the photo among the stored objects. The two helper methods query the server through
 * ServerConnection, and TestSupport.waitFor polls them because the work after each click finishes
 * in the background.
 */
package com.cymevo.visitor.gatepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.cymevo.visitor.ACCamera;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import standin.StandIns;

/** Material gate passes at a staff member's exit: view, photo, mark as used. */
@RunWith(AppRunner.class)
public class ViewGatePassTest {
    /**
     * Application context; the preference write and every ServerConnection call in the helpers use
     * it.
     */
    Context ctx;

    /**
     * The reset comes first so that sign-in writes into an empty state. commit() rather than
     * apply() makes the device-id write finish before the test body runs.
     */
    @Before
    public void signIn() throws Exception {
        TestSupport.freshStandIns();
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.signIn();
        // The gate's attendance device, as the device list stores it after sign-in.
        ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("attendance_device_id", "1").commit();
    }

    /**
     * Counts the material_passes array the server returns for one staff id with include_active
     * set. The test expects 1 before the exit and 0 after, which is how it sees the pass being
     * used. A reply without that array throws JSONException.
     */
    int activeMaterialPasses(String staffId) throws Exception {
        ServerConnection list = new ServerConnection("m_admin_get_material_passes_list_url");
        list.addParams("enc_staff_id", staffId);
        list.addParams("include_active", true);
        return new JSONObject(list.getResponse(ctx).getAppData()).getJSONArray("material_passes").length();
    }

    int swipesToday(String staffId) throws Exception {
        // Today in dd/MM/yyyy is used as both start and end, so only swipes dated today are
        // counted.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        ServerConnection swipes = new ServerConnection("m_get_attendance_details_url");
        swipes.addParams("start_date", today);
        swipes.addParams("end_date", today);
        swipes.addParams("staff_id", staffId);
        swipes.addParams("staff_type", "maintenance_staff");
        // A device id of -1 is sent as it stands, so the count is not limited to the device id
        // stored in signIn.
        swipes.addParams("device_id", "-1");
        AppResponseBean r = swipes.getResponse(ctx);
        // A non-200 status returns 0 instead of parsing, so waitFor keeps polling while the swipe
        // is not yet there rather than failing on an error body.
        return r.getStatusCode() == 200 ? new JSONObject(r.getAppData()).getJSONArray("attendance_details").length() : 0;
    }

    @Test
    public void staffExitShowsThePassAndMarksItUsedWithAPhoto() throws Exception {
        // Precondition: staff 71 starts with exactly one active pass, so the final count of 0
        // shows this exit used it.
        assertEquals(1, activeMaterialPasses("71"));
        // As StaffList's exit check starts it for a maintenance staff member's exit.
        Bundle exit = new Bundle();
        exit.putString("staff_id", "71");
        // A random unique_id gives this exit swipe a fresh identifier on every run.
        exit.putString("unique_id", UUID.randomUUID().toString());
        exit.putString("device_id", "1");
        exit.putString("staff_type", "maintenance_staff");
        exit.putString("swipe_status", "OUT");
        // The timestamp is the current time in yyyy-MM-dd HH:mm:ss, so the swipe falls on today
        // and swipesToday can find it.
        exit.putString("swipe_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        HashMap<String, Boolean> passes = new HashMap<>();
        // The pass map holds one entry, mp502 mapped to false, matching the single id passed as
        // enc_material_pass_id.
        passes.put("mp502", false);
        Intent i = new Intent(ctx, ViewGatePass.class).putExtra("enc_material_pass_id", "mp502")
                .putExtra("material_pass_list", passes).putExtra("exit_data", exit).putExtra("gate_pass_type", "staff");
        // setup() runs create, start and resume. The description loads asynchronously, hence the
        // wait for non-empty text before comparing it.
        ViewGatePass screen = Robolectric.buildActivity(ViewGatePass.class, i).setup().get();
        TextView desc = screen.findViewById(R.id.desc_txt);
        TestSupport.waitFor(() -> desc.getText().length() > 0);
        assertEquals("Two ladders returned to the vendor", desc.getText().toString());

        // Mounted storage plus granted camera and storage permissions are arranged before the
        // click, so the take-photo button goes straight on to start the camera.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.btn_material_take_photo).performClick();
        // The camera is started for a result. The test checks that its target is ACCamera and then
        // feeds back RESULT_OK with a photo intent from TestSupport.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ACCamera.class.getName(), camera.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, TestSupport.photo(ctx, "IMG_ladders.jpg"));

        // Confirming the exit finishes the screen. The asserts after the wait read server state,
        // not the screen.
        screen.findViewById(R.id.btn_confirm_exit).performClick();
        TestSupport.waitFor(screen::isFinishing);
        assertEquals(0, activeMaterialPasses("71"));
        // The exit swipe is stored and synced once.
        TestSupport.waitFor(() -> swipesToday("71") == 1);
        // Walks every stored object and requires one under user_content/temp/ whose name ends in
        // ___IMG_ladders.jpg, so the uploaded photo keeps its file name after a prefix.
        // try-with-resources closes the directory stream.
        try (Stream<java.nio.file.Path> s3 = Files.walk(StandIns.dir().resolve("objects"))) {
            assertTrue(s3.anyMatch(p -> p.toString().contains("user_content/temp/") && p.toString().endsWith("___IMG_ladders.jpg")));
        }
    }
}
