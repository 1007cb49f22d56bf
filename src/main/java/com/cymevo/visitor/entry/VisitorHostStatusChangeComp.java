/*
 * Writes a batch of host updates for one gate pass to the data source, broadcasts each host's
 * status, then issues the pass once no stored host for that guid is still "in process". The guid
 * field is shared across the loop: a host found by ID replaces it with its stored guid, and later
 * hosts without a known ID are written under that value.
 */
package com.cymevo.visitor.entry;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.gcm.FCMMessageReceiver;

import java.util.ArrayList;

public class VisitorHostStatusChangeComp {

    Context mContext;
    String guid, gate_pass_id;

    ArrayList<VisitorHostDB> visitorHosts;

    public VisitorHostStatusChangeComp(Context context, String gate_pass_id, String guid, ArrayList<VisitorHostDB> visitorHosts) {
        this.mContext = context;
        this.guid = guid;
        this.gate_pass_id = gate_pass_id;
        this.visitorHosts = visitorHosts;
    }

    public void updateVisitorHost() {
        ACVisitorDataSource source = ACVisitorDataSource.getInstanceDataSource(mContext);
        boolean host_status = true;

        // An empty list skips all writes and broadcasts, leaving the constructor's guid for the
        // issuance check below.
        for(VisitorHostDB tempHost : visitorHosts){

            if(tempHost.getHost_id() != null &&  source.checkVisitorhostByHostID(tempHost.getHost_id())){

                source.updateVisitorHostDetailsByHostID(tempHost.getHost_id(), tempHost);
                // Example: for hosts [A with a stored host ID, B with only ru_id], A's row
                // supplies guid g, and B is then written and broadcast under g rather than the
                // constructor's guid.
                guid = source.getVisitorhostGuidByHostID(tempHost.getHost_id());
            }else if(tempHost.getRu_id() != null){

                // 0: resident unit host
                source.updateVisitorHostDetails(guid, 0, tempHost.getRu_id(), tempHost);
            }else if(tempHost.getStaff_id() != null){

                // 1: staff host
                source.updateVisitorHostDetails(guid, 1, tempHost.getStaff_id(), tempHost);
            }
            else{
                // -1: other person
                source.updateVisitorHostDetails(guid, -1, tempHost.getOthers_person_name(), tempHost);
            }

            // Sent once per host, after its write, carrying the guid current at that point.
            Bundle bundle = new Bundle();
            bundle.putString("host_id", tempHost.getHost_id());
            bundle.putString("host_status", tempHost.getHost_status());
            bundle.putString("notify_choice", "1001");
            bundle.putString("gate_pass_id", gate_pass_id);
            bundle.putString("guid", guid);

            Intent intent = new Intent();
            intent.setAction(FCMMessageReceiver.MEM_APPR_BROADCST_ACTION);
            intent.putExtras(bundle);
            mContext.getApplicationContext().sendBroadcast(intent);
        }


        // Nothing is checked or issued when guid is null.
        if(guid != null){
            Cursor visitorHosts = source.getVisitorHostDetailsByGuid(guid);
            if(visitorHosts != null && visitorHosts.getCount() > 0) {
                // Reads from the cursor's current row, so it depends on the data source returning
                // the cursor already on its first row.
                while (!visitorHosts.isAfterLast()) {

                    // Any row whose column 12 reads "in process" blocks issuance, while a null
                    // there does not; an empty result leaves host_status true, so the pass is
                    // issued.
                    if (!visitorHosts.isNull(12) && visitorHosts.getString(12).equals("in process")) {
                        host_status = false;
                        break;
                    }
                    visitorHosts.moveToNext();
                }
            }
            visitorHosts.close();

            // Issue the pass once no host is still in process
            if(host_status){
                new RequestPassIssuanceComp(mContext, gate_pass_id, guid).execute();
            }
        }
    }
}
