/*
 * Checks that uploading a decided pass still works when sign-in left no community directory in the
 * Login preferences: the directory entry is removed, an approved pass is stored, and the pass sync
 * is started. The test polls the pass row until its sync_status reads yes, then requires a pass
 * number on it.
 */
package com.cymevo.visitor.core;

import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;

import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The pass upload fetches the community directory when the sign-in left none. */
@RunWith(AppRunner.class)
public class PassSyncCommunityDirTest {
    @Test
    public void passUploadDownloadsTheCommunityDirectoryWhenNoneIsStored() throws Exception {
        TestSupport.freshStandIns();
        TestSupport.signIn();
        Context app = RuntimeEnvironment.getApplication();
        // Removing community_dir after sign-in creates the state under test; commit writes
        // synchronously, so the sync below sees it gone.
        app.getSharedPreferences("Login", 0).edit().remove("community_dir").commit();
        String guid = TestSupport.storeDecidedPass("Dev Anand", "11", null, "", "approved");

        new PassSyncCheck(app).startPassSyncService();
        ACVisitorDataSource ds = ACVisitorDataSource.getInstanceDataSource(app);
        // Each poll reopens and closes the cursor; the upload is done once sync_status reads yes.
        waitFor(() -> {
            Cursor c = ds.getVisByGuid(guid);
            boolean synced = "yes".equals(c.getString(c.getColumnIndex("sync_status")));
            c.close();
            return synced;
        });
        Cursor c = ds.getVisByGuid(guid);
        // A non-null pass_number shows the upload completed and stored the number returned for the
        // pass.
        assertNotNull("the stand-in numbered the uploaded pass", c.getString(c.getColumnIndex("pass_number")));
        c.close();
    }
}
