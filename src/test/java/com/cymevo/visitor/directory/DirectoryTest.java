/*
 * Walks the member directory as a guard would: blocks, then units, then a unit's members and
 * vehicles, plus vehicle search, messages to a unit, and the lists kept per security PIN. Each
 * test starts from reset data and a login under PIN 1357, and waits until the login sync has
 * stored the expected members and vehicles. Screens are opened from the intent the previous screen
 * started, and rows are found by collecting text views by id across the view tree. sendMessage
 * drives the send screen and then reads back the messages logged under the PIN, for the message
 * tests and the PIN-list test.
 */
package com.cymevo.visitor.directory;

import static com.cymevo.visitor.TestSupport.nextStarted;
import static com.cymevo.visitor.TestSupport.started;
import static com.cymevo.visitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACMemberDataSource;
import com.cymevo.visitor.ACVehiclesDataSource;
import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.CreateSecurityPin;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.TestSupport;
import com.cymevo.visitor.message.ACMessageDataSource;
import com.cymevo.visitor.message.Message;
import com.cymevo.visitor.message.MessageByPinList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The member directory from the dashboard, as the guard walks it. */
@RunWith(AppRunner.class)
public class DirectoryTest {

    /**
     * The dashboard, opened after sign-in in setup and used by the tests as their starting screen.
     */
    HomeScreen home;

    @Before
    public void signedInAndSynced() throws Exception {
        TestSupport.freshStandIns();
        home = signInWithPin("1357");
    }

    /** Signs in, creates the PIN, and waits until the login sync has stored members and vehicles. */
    static HomeScreen signInWithPin(String pin) throws Exception {
        // signIn returns the intent for the create-PIN screen, which is built with that intent so
        // it sees the sign-in extras.
        Intent pinIntent = TestSupport.signIn();
        CreateSecurityPin create = Robolectric.buildActivity(CreateSecurityPin.class, pinIntent).setup().get();
        ((EditText) create.findViewById(R.id.create_pin_enter_pin_edittext)).setText(pin);
        ((EditText) create.findViewById(R.id.create_pin_confirm_pin_edittext)).setText(pin);
        create.findViewById(R.id.create_pin_submit_button).performClick();
        // Waits for a vehicle in unit 21 and for exactly two members in unit 11. The create-PIN
        // submit returns before the sync's data is stored.
        waitFor(() -> ACVehiclesDataSource.getInstanceDataSource(RuntimeEnvironment.getApplication()).searchVehiclesByUnitId("21").getCount() > 0
                && ACMemberDataSource.getInstanceDataSource(RuntimeEnvironment.getApplication()).getUnitMembers("11").getCount() == 2);
        return Robolectric.buildActivity(HomeScreen.class).setup().get();
    }

    static <T extends android.app.Activity> T start(Class<T> cls, Intent i) {
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * Gathers, depth-first in view order, the text of every TextView carrying the id under the
     * view, including the view itself.
     */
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

    /**
     * Checks only the list's direct children and returns the first that contains the text anywhere
     * beneath it. On no match it fails, listing every text found under that id.
     */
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
        // The grid holds the directory's two blocks.
        waitFor(() -> blocks.getChildCount() == 2);
        rowWith(blocks, R.id.block_name, "Block A").findViewById(R.id.root_view).performClick();

        Intent unitsIntent = nextStarted(dir);
        assertEquals("1", unitsIntent.getStringExtra("blockId"));
        MemDirSelectUnit units = start(MemDirSelectUnit.class, unitsIntent);
        RecyclerView grid = units.findViewById(R.id.units_view);
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals(List.of("A-101", "A-102"), texts(grid, R.id.unit_name));
        // A query of "102" leaves only A-102, so the grid filters unit names by substring.
        searchOf(units).setQuery("102", false);
        waitFor(() -> texts(grid, R.id.unit_name).equals(List.of("A-102")));
        // Clearing the query has to bring back both units before a row can be picked.
        searchOf(units).setQuery("", false);
        waitFor(() -> grid.getChildCount() == 2);
        rowWith(grid, R.id.unit_name, "A-101").findViewById(R.id.root_view).performClick();

        Intent detailIntent = nextStarted(units);
        assertEquals("11", detailIntent.getStringExtra("ru_id"));
        MemDirUnitDetail detail = start(MemDirUnitDetail.class, detailIntent);
        ListView members = detail.findViewById(R.id.members_list);
        ListView vehicles = detail.findViewById(R.id.vehicles_list);
        // The detail screen sets its adapters after loading the unit, so the header and rows are
        // read only once both exist.
        waitFor(() -> members.getAdapter() != null && vehicles.getAdapter() != null);
        assertEquals("Block A - A-101", ((TextView) detail.findViewById(R.id.block_unit_txt)).getText().toString());
        assertEquals("Intercom - 1101", ((TextView) detail.findViewById(R.id.intercom_txt)).getText().toString());
        waitFor(() -> members.getChildCount() == 2 && vehicles.getChildCount() == 1);
        assertEquals("9876500001", rowWith(members, R.id.member_name, "Asha Rao").<TextView>findViewById(R.id.member_mobile_number_txt).getText().toString());
        assertEquals(List.of("Honda City"), texts(vehicles, R.id.veh_brand_model_txt));
        // Clicking a member's name opens a dialog that shows that person's name.
        rowWith(members, R.id.member_name, "Asha Rao").findViewById(R.id.member_name).performClick();
        assertEquals(List.of("Asha Rao"), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.person_name));

        detail.findViewById(R.id.btn_send_message).performClick();
        Intent send = nextStarted(detail);
        assertEquals(SendMessageActivity.class.getName(), send.getComponent().getClassName());
        // The send screen gets the unit id and the header label, which sendMessage passes in the
        // same way.
        assertEquals("11", send.getStringExtra("ru_id"));
        assertEquals("Block A - A-101", send.getStringExtra("unit_name"));
    }

    @Test
    public void aRecycledMemberRowShowsItsOwnMembersRelationship() throws Exception {
        MemDirUnitDetail detail = start(MemDirUnitDetail.class, new Intent().putExtra("ru_id", "11"));
        ListView members = detail.findViewById(R.id.members_list);
        waitFor(() -> members.getChildCount() == 2);
        // Scrolling hands the owner's row to the other member, Vikram Rao of the family.
        View owner = rowWith(members, R.id.member_name, "Asha Rao");
        // Passes the owner's row as the recycled view for the other position (1 minus its index: 0
        // becomes 1, 1 becomes 0). Reusing the view must not leave the owner's relation icon
        // behind.
        View row = members.getAdapter().getView(1 - members.indexOfChild(owner), owner, members);
        assertEquals("Vikram Rao", ((TextView) row.findViewById(R.id.member_name)).getText().toString());
        assertNull(((ImageView) row.findViewById(R.id.member_relation_view)).getDrawable());
    }

    @Test
    public void searchVehicleByNumberAndBySticker() throws Exception {
        home.findViewById(R.id.btn_member_directory).performClick();
        DirectorySearchCriteria dir = start(DirectorySearchCriteria.class, started(home, DirectorySearchCriteria.class));
        waitFor(() -> dir.findViewById(R.id.veh_search_reg_txt) != null);
        // Each entry is a query, the unit expected and the vehicle number expected. The spaces and
        // lower case in " ka01 " check trimming and case-insensitive matching, and "S-42" searches
        // by sticker number.
        String[][] searches = {{" ka01 ", "Block A - A-101", "KA01AB1234"}, {"S-42", "Block B - B-201", "KA02CD5678"}};
        for (String[] s : searches) {
            ((EditText) dir.findViewById(R.id.veh_search_reg_txt)).setText(s[0]);
            dir.findViewById(R.id.btn_submit).performClick();
            // Each search starts a new list screen, opened from the intent that was just started.
            MemDirVehList list = start(MemDirVehList.class, started(dir, MemDirVehList.class));
            ListView rows = list.findViewById(R.id.vehicle_list);
            waitFor(() -> rows.getChildCount() == 1);
            assertEquals(List.of(s[1]), texts(rows, R.id.unit_name_txt));
            assertEquals(List.of(s[2]), texts(rows, R.id.veh_num_txt));
        }
    }

    /** Sends a message to a unit's residents from the unit's detail; returns the messages logged under the PIN. */
    List<String> sendMessage(boolean template, String typed) throws Exception {
        SendMessageActivity send = start(SendMessageActivity.class,
                new Intent().putExtra("ru_id", "11").putExtra("unit_name", "Block A - A-101"));
        EditText text = send.findViewById(R.id.message_txt);
        // A template fills the message field from a dialog that lists two templates. Otherwise the
        // typed text is padded with spaces, which the logged text must not keep.
        if (template) {
            send.findViewById(R.id.btn_msg_templates).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.device_list) != null);
            ListView templates = ShadowDialog.getLatestDialog().findViewById(R.id.device_list);
            waitFor(() -> templates.getChildCount() == 2);
            rowWith(templates, R.id.template_msg, "Your visitor is waiting at the gate.").findViewById(R.id.layout_root).performClick();
        } else {
            text.setText("  " + typed + "  ");
        }
        send.findViewById(R.id.btn_send_message).performClick();
        // Waits for the showing dialog that is not the progress dialog: the one shown once the
        // send is over.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        List<String> sent = new ArrayList<>();
        Cursor c = ACMessageDataSource.getInstanceDataSource(send).getMessagesByPIN("1357");
        // The cursor is read without moveToFirst, so this relies on it already being on its first
        // row. The count check skips reading an empty cursor. Each entry looks like "11:text" for
        // unit 11.
        while (c.getCount() > 0 && !c.isAfterLast()) {
            sent.add(c.getString(0) + ":" + c.getString(1));
            c.moveToNext();
        }
        c.close();
        return sent;
    }

    @Test
    public void typedMessageIsSentAndLoggedUnderThePin() throws Exception {
        assertTrue(sendMessage(false, "Lift B is under repair today").contains("11:Lift B is under repair today"));
    }

    @Test
    public void templateMessageIsSentAndLoggedUnderThePin() throws Exception {
        List<String> sent = sendMessage(true, null);
        assertTrue(sent.toString(), sent.contains("11:Your visitor is waiting at the gate."));
    }

    @Test
    public void pinEntriesListVisitorsAndMessagesOfThePin() throws Exception {
        // The nanoTime tag makes this run's names unique, so searching for it ignores rows left by
        // other tests.
        String tag = Long.toString(System.nanoTime());
        TestSupport.storeDecidedPass("Ravi " + tag, "11", "P-2001", "", "approved");
        TestSupport.storeDecidedPass("Kiran " + tag, "21", "P-2002", "", "rejected");
        // The pass still in process is expected to be left out of the visitor list, unlike the
        // approved and rejected ones.
        TestSupport.storeDecidedPass("Waiting " + tag, "21", "P-2003", "", "in process");
        sendMessage(false, "Lift " + tag);
        // A message inserted straight into the store under the same PIN, with no send screen, is
        // listed as well.
        ACMessageDataSource.getInstanceDataSource(home).insertMessage(new Message("99", "Parcel " + tag, "1357", "2026-01-01 10:00:00"));

        home.findViewById(R.id.btn_pin_entries).performClick();
        SecurityPinList pins = start(SecurityPinList.class, started(home, SecurityPinList.class));
        RecyclerView rows = pins.findViewById(R.id.pins_list);
        // The list holds one row: PIN 1357, under which everything above was stored.
        waitFor(() -> rows.getChildCount() == 1);
        View row = rowWith(rows, R.id.pin_txt, "1357");

        row.findViewById(R.id.btn_visitor_pin).performClick();
        VisitorsByPinList visitors = start(VisitorsByPinList.class, started(pins, VisitorsByPinList.class));
        RecyclerView visitorRows = visitors.findViewById(R.id.pins_list);
        SearchView visitorSearch = searchOf(visitors);
        // Waits until rows have loaded, so the query that follows filters a filled list.
        waitFor(() -> visitorRows.getChildCount() > 1);
        visitorSearch.setQuery(tag, false);
        // Sorted because the test does not fix the order of the two matches.
        waitFor(() -> sorted(texts(visitorRows, R.id.name_txt)).equals(List.of("Kiran " + tag, "Ravi " + tag)));

        row.findViewById(R.id.btn_message_pin).performClick();
        MessageByPinList messages = start(MessageByPinList.class, started(pins, MessageByPinList.class));
        RecyclerView messageRows = messages.findViewById(R.id.pins_list);
        SearchView search = searchOf(messages);
        waitFor(() -> messageRows.getChildCount() > 1);
        // The lower-case query finds the message, so the search ignores case.
        search.setQuery("lift " + tag, false);
        waitFor(() -> texts(messageRows, R.id.visit_date_time_txt).equals(List.of("Lift " + tag)));
        // A sent message's row shows the unit label that sendMessage passed in.
        assertEquals(List.of("Block A - A-101"), texts(messageRows, R.id.name_txt));
        search.setQuery("parcel " + tag, false);
        waitFor(() -> texts(messageRows, R.id.visit_date_time_txt).equals(List.of("Parcel " + tag)));
    }

    /**
     * The search view is the action view of the toolbar's search menu item; it fails if the screen
     * has no such toolbar item.
     */
    static SearchView searchOf(android.app.Activity a) {
        return (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.btn_search_exp_vis).getActionView();
    }

    /**
     * Sorts a copy, leaving the caller's list unchanged.
     */
    static List<String> sorted(List<String> l) {
        List<String> out = new ArrayList<>(l);
        java.util.Collections.sort(out);
        return out;
    }
}
