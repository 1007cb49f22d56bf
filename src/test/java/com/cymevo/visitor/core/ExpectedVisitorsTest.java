/*
 * Drives the expected-visitor screens under Robolectric and checks that deleting an entry removes
 * it locally and on the server. signIn resets shared test state, empties the local
 * expected-visitor table, then signs in and waits for the sync, so each list holds only synced
 * rows. tab switches the pager and finds a fragment by its exp_vis_type argument. list waits for
 * that fragment's list and lays it out so its rows exist as views. stored counts local rows for a
 * guid, which is how both tests see a deletion land.
 */
package com.cymevo.visitor.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.sync.SyncExpectedVisitorsTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Expected visitors by category, their search and delete. */
@RunWith(AppRunner.class)
public class ExpectedVisitorsTest {
    /**
     * Guid of the entry shown on the delivery tab; both tests delete it, then expect a fresh sync
     * to leave zero local rows for it.
     */
    static final String COURIER = "e0000000-0002-4000-8000-000000000002";
    Context ctx;

    @Before
    public void signIn() throws Exception {
        TestSupport.freshStandIns();
        ctx = RuntimeEnvironment.getApplication();
        // Clearing before sign-in means the rows the lists show afterwards can only come from the
        // sync awaited two lines below.
        ACVisitorDataSource.getInstanceDataSource(ctx).clearExpectedVisitorsData();
        TestSupport.signIn();
        TestSupport.syncDone();
    }

    /**
     * Returns 1 while the guid is stored and 0 once deleted; the cursor is closed before returning
     * because waitFor calls this repeatedly.
     */
    int stored(String guid) {
        Cursor c = ACVisitorDataSource.getInstanceDataSource(ctx).getExpectedVisitorByGuid(guid);
        int n = c.getCount();
        c.close();
        return n;
    }

    static ListView list(Fragment tab) throws Exception {
        ListView lv = tab.getView().findViewById(R.id.exp_vis_list);
        // Waiting for either an adapter or a visible no-records label lets an empty tab return
        // too, instead of waiting on an adapter that may never come.
        TestSupport.waitFor(() -> lv.getAdapter() != null || tab.getView().findViewById(R.id.no_records_label).getVisibility() == View.VISIBLE);
        // A ListView only creates row views after measure and layout; without these, getChildAt(0)
        // yields null and the row lookups fail.
        lv.measure(0, 0);
        lv.layout(0, 0, 1000, 4000);
        return lv;
    }

    static Fragment tab(ExpVisCatg catg, int position, String type) {
        ((androidx.viewpager.widget.ViewPager) catg.findViewById(R.id.pager)).setCurrentItem(position);
        // Idling the main looper runs the pager's pending fragment work, so the selected page's
        // fragment is attached before the search below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment f : catg.getSupportFragmentManager().getFragments()) {
            if (type.equals(f.getArguments().getString("exp_vis_type"))) return f;
        }
        throw new AssertionError("no tab " + type);
    }

    @Test
    public void guestAndDeliveryTabsListSearchAndDelete() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.btn_expected_visitor).performClick();
        Intent i = TestSupport.nextStarted(home);
        ExpVisCatg catg = Robolectric.buildActivity(ExpVisCatg.class, i).setup().get();
        // Position 0 holds the visitor tab and position 2 the delivery tab.
        ListView guests = list(tab(catg, 0, "visitor"));
        assertEquals(1, guests.getAdapter().getCount());
        assertEquals("9123400001", ((TextView) guests.getChildAt(0).findViewById(R.id.visitor_phone_txt)).getText().toString());
        ListView lv = list(tab(catg, 2, "delivery"));
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("9123400002", ((TextView) lv.getChildAt(0).findViewById(R.id.visitor_phone_txt)).getText().toString());

        // Search by unit: B-201 matches, A-101 does not.
        ExpVisFrag.ExpectedVisitorAdapter adapter = (ExpVisFrag.ExpectedVisitorAdapter) lv.getAdapter();
        adapter.getFilter().filter("A-101");
        // Filtering is asynchronous, so the count is polled rather than read at once.
        TestSupport.waitFor(() -> adapter.getCount() == 0);
        // Lower-case b-201 still matching the B-201 unit shows the filter ignores case.
        adapter.getFilter().filter("b-201");
        TestSupport.waitFor(() -> adapter.getCount() == 1);

        // Laying out again after filtering makes child 0 the single filtered row.
        lv.layout(0, 0, 1000, 4000);
        lv.getChildAt(0).findViewById(R.id.btn_del_exp_vis).performClick();
        // The delete both removes the local row and starts the next screen, so both are awaited
        // before reading the started intent.
        TestSupport.waitFor(() -> stored(COURIER) == 0 && shadowOf(catg).peekNextStartedActivity() != null);
        Intent next = TestSupport.nextStarted(catg);
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        // The server forgot it too: a new sync brings it back no more.
        new SyncExpectedVisitorsTask(ctx).execute().get();
        assertEquals(0, stored(COURIER));
    }

    @Test
    public void expectedVisitorsListDeletesOnTheServer() throws Exception {
        ExpectedVisitorsList screen = Robolectric.buildActivity(ExpectedVisitorsList.class).setup().get();
        ListView lv = screen.findViewById(R.id.exp_vis_list);
        TestSupport.waitFor(() -> lv.getAdapter() != null);
        lv.measure(0, 0);
        lv.layout(0, 0, 1000, 4000);
        assertEquals(2, lv.getAdapter().getCount());
        // The test fixes no row order, so it picks whichever of positions 0 and 1 holds the
        // courier's guid.
        int courier = ((ExpectedVisitor) lv.getAdapter().getItem(0)).getExp_guid().equals(COURIER) ? 0 : 1;
        lv.getChildAt(courier).findViewById(R.id.btn_del_exp_vis).performClick();
        TestSupport.waitFor(() -> stored(COURIER) == 0);
        new SyncExpectedVisitorsTask(ctx).execute().get();
        assertEquals(0, stored(COURIER));
    }
}
