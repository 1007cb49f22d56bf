/*
 * Runs VisitorHostStatusChangeComp.updateVisitorHost off the main thread as an AsyncTask, and
 * onProgressUpdate can also send a host-status broadcast.
 */
package com.cymevo.visitor.entry;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cymevo.visitor.gcm.FCMMessageReceiver;

import java.util.ArrayList;

public class VisitorHostStatusChange extends AsyncTask<String, String, String> {

    Context mContext;
    String guid, gate_pass_id;

    ArrayList<VisitorHostDB> visitorHosts;

    public VisitorHostStatusChange(Context context, String gate_pass_id, String guid, ArrayList<VisitorHostDB> visitorHosts) {

        this.mContext = context;
        this.guid = guid;
        this.gate_pass_id = gate_pass_id;
        this.visitorHosts = visitorHosts;
    }

    @Override
    protected String doInBackground(String... params) {
        // The result is always null; all follow-up work, including broadcasts and pass issuance,
        // happens inside updateVisitorHost.
        new VisitorHostStatusChangeComp(mContext, gate_pass_id, guid, visitorHosts).updateVisitorHost();
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);

        // Expects progress[0] to be a number, progress[1] a host ID and progress[2] a status; a
        // non-numeric first value throws NumberFormatException, and only 1 sends a broadcast with
        // the same extras updateVisitorHost uses.
        if((Integer.parseInt(progress[0]) == 1)){

            Bundle bundle = new Bundle();
            bundle.putString("host_id", progress[1]);
            bundle.putString("host_status", progress[2]);
            bundle.putString("notify_choice", "1001");
            bundle.putString("gate_pass_id", gate_pass_id);
            bundle.putString("guid", guid);

            Intent intent = new Intent();
            intent.setAction(FCMMessageReceiver.MEM_APPR_BROADCST_ACTION);
            intent.putExtras(bundle);
            mContext.getApplicationContext().sendBroadcast(intent);
        }
    }
}
