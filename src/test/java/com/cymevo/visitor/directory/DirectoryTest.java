package com.cymevo.visitor.directory;

import static com.cymevo.visitor.TestSupport.nextStarted;
import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACMemberDataSource;
import com.cymevo.visitor.ACVehiclesDataSource;
import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.CreateSecurityPin;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Issue 12: the member directory from the dashboard, as the guard walks it. */
@RunWith(AppRunner.class)
public class DirectoryTest {

    HomeScreen home;

    @Before
    public void signedInAndSynced() throws Exception {
        TestSupport.freshStandIns();
        home = signInWithPin("1357");
    }

    /** Signs in, creates the PIN, and waits until the login sync has stored members and vehicles. */
    static HomeScreen signInWithPin(String pin) throws Exception {
        Intent pinIntent = TestSupport.signIn();
        CreateSecurityPin create = Robolectric.buildActivity(CreateSecurityPin.class, pinIntent).setup().get();
        ((EditText) create.findViewById(R.id.create_pin_enter_pin_edittext)).setText(pin);
        ((EditText) create.findViewById(R.id.create_pin_confirm_pin_edittext)).setText(pin);
        create.findViewById(R.id.create_pin_submit_button).performClick();
        waitFor(() -> ACVehiclesDataSource.getInstanceDataSource(RuntimeEnvironment.getApplication()).searchVehiclesByUnitId("21").getCount() > 0
                && ACMemberDataSource.getInstanceDataSource(RuntimeEnvironment.getApplication()).getUnitMembers("11").getCount() == 2);
        return Robolectric.buildActivity(HomeScreen.class).setup().get();
    }

    static <T extends android.app.Activity> T start(Class<T> cls, Intent i) {
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static List<String> texts(View v, int id) {
        List<String> out = new ArrayList<>();
        collect(v, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    static View rowWith(View list, int id, String text) {
        ViewGroup g = (ViewGroup) list;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (texts(g.getChildAt(i), id).contains(text)) return g.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + texts(list, id));
    }

    @Test
    public void browseBlockUnitAndItsDetail() throws Exception {
        home.findViewById(R.id.btn_member_directory).performClick();
        DirectorySearchCriteria dir = start(DirectorySearchCriteria.class, nextStarted(home));
        RecyclerView blocks = dir.findViewById(R.id.blocks_view);
        waitFor(() -> blocks.getChildCount() == 2);
        rowWith(blocks, R.id.block_name, "Block A").findViewById(R.id.root_view).performClick();

        Intent unitsIntent = nextStarted(dir);
        assertEquals("1", unitsIntent.getStringExtra("blockId"));
        MemDirSelectUnit units = start(MemDirSelectUnit.class, unitsIntent);
        RecyclerView grid = units.findViewById(R.id.units_view);
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals(List.of("A-101", "A-102"), texts(grid, R.id.unit_name));
        rowWith(grid, R.id.unit_name, "A-101").findViewById(R.id.root_view).performClick();

        Intent detailIntent = nextStarted(units);
        assertEquals("11", detailIntent.getStringExtra("ru_id"));
        MemDirUnitDetail detail = start(MemDirUnitDetail.class, detailIntent);
        ListView members = detail.findViewById(R.id.members_list);
        ListView vehicles = detail.findViewById(R.id.vehicles_list);
        waitFor(() -> members.getAdapter() != null && vehicles.getAdapter() != null);
        assertEquals("Block A - A-101", ((TextView) detail.findViewById(R.id.block_unit_txt)).getText().toString());
        assertEquals("Intercom - 1101", ((TextView) detail.findViewById(R.id.intercom_txt)).getText().toString());
        assertEquals(2, members.getAdapter().getCount());
        assertEquals(1, vehicles.getAdapter().getCount());

        detail.findViewById(R.id.btn_send_message).performClick();
        Intent send = nextStarted(detail);
        assertEquals(SendMessageActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("11", send.getStringExtra("ru_id"));
        assertEquals("Block A - A-101", send.getStringExtra("unit_name"));
    }
}
