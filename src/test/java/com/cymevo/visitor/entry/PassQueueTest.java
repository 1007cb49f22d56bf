package com.cymevo.visitor.entry;

import static com.cymevo.visitor.entry.EntrySteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class PassQueueTest {
    @Before
    public void gate() throws Exception {
        signedInAndSynced();
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** The inside tab's list after the queue loads it, laid out so its rows exist. */
    private static RecyclerView insideList(VisitorPassQueue queue, int rows) throws Exception {
        RecyclerView list = page(queue, 0).getView().findViewById(R.id.visitor_list);
        until(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getAdapter().getItemCount() == rows;
        });
        return list;
    }

    /** An approved visitor is inside; the exit button, with no material pass on the server, records the exit after the guard confirms. */
    @Test
    public void exitWithoutMaterialPassIsRecorded() throws Exception {
        String id = submittedWalkIn("9000000005");
        decideAndPush(id, "approved");
        until(() -> "approved".equals(pass("9000000005", "pass_status")));
        VisitorPassQueue queue = Robolectric.buildActivity(VisitorPassQueue.class).setup().get();
        RecyclerView list = insideList(queue, 1);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_vis_record_exit).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        until(() -> pass("9000000005", "out_date_time") != null);
    }

    /** A visitor carrying goods out under a material pass goes to the gate pass screen instead. */
    @Test
    public void exitWithMaterialPassOpensTheGatePass() throws Exception {
        submittedWalkIn("9000000007"); // still waiting: not inside
        String id = submittedWalkIn("9000000006");
        decideAndPush(id, "approved");
        until(() -> "approved".equals(pass("9000000006", "pass_status")));
        assertEquals("1003", id); // seed.json's visitor material pass names the stand-in's second pass
        VisitorPassQueue queue = Robolectric.buildActivity(VisitorPassQueue.class).setup().get();
        RecyclerView list = insideList(queue, 1);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_vis_record_exit).performClick();
        Intent[] gatePass = new Intent[1];
        until(() -> (gatePass[0] = started(queue, "ViewGatePass")) != null);
        assertEquals("mp503", gatePass[0].getStringExtra("enc_material_pass_id"));
        assertNull(pass("9000000006", "out_date_time"));
    }
}
