/*
 * Runs a six-digit ID entry screen with an on-screen keypad, where each digit sits in its own
 * one-character text field and a stored member is looked up as soon as all six are filled. A
 * keypad tap writes its digit into the focused field, or into the next field if the focused one
 * already holds a digit. A TextWatcher on every field then moves focus forward and, whenever the
 * joined ID reaches six characters, calls entryExit. entryExit queries local member data, opens
 * MemberDetail on a match or shows an alert otherwise, and on every path clears all six fields so
 * entry restarts at the first one. The back button clears the focused field and steps focus back
 * one field, and the Toolbar's up arrow returns to HomeScreen.
 */
package com.cymevo.visitor.residentid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACMemberDataSource;
import com.cymevo.visitor.ACRUMemberDataSource;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Holds the six digit fields as shared state: the keypad listeners, the watchers, getStaffId,
 * entryExit and clearText all read and write the same field references, so onCreate must bind
 * every field before any listener can fire.
 */
public class ResidentIdEntry extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * The six one-character digit fields, from first to last. getStaffId joins them in this order,
     * so this order is the order of the resulting ID.
     */
    TextInputEditText staff_id_1st_char,staff_id_2nd_char,staff_id_3rd_char,staff_id_4th_char,staff_id_5th_char,
            staff_id_6th_char;
    /**
     * Keypad keys for the digits one to zero; onCreate wires each of them to write its own digit.
     * error_msg is looked up in onCreate along with them.
     */
    TextView one,two,three,four,five,six,seven,eight,nine,zero,error_msg;
    ImageButton back_btn;
    /**
     * Set to this activity in onCreate. entryExit uses it to reach the data sources and casts it
     * back to Activity to give the alert dialogs a host.
     */
    Context mContext;
    TextInputLayout first_char_layout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resident_id_entry_layout);

        mContext = this;
        toolbar = findViewById(R.id.toolbar);
        // The toolbar is installed as the support action bar before getSupportActionBar is used,
        // so the title and up-arrow settings below apply to this toolbar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.resident_id_dashboard_label);
        // Showing the home-as-up button makes a tap on the arrow arrive in onOptionsItemSelected
        // as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        first_char_layout = findViewById(R.id.first_char_layout);
        error_msg = findViewById(R.id.error_msg);
        one = findViewById(R.id.one);
        two = findViewById(R.id.two);
        three = findViewById(R.id.three);
        four = findViewById(R.id.four);
        five = findViewById(R.id.five);
        six = findViewById(R.id.six);
        seven = findViewById(R.id.seven);
        eight = findViewById(R.id.eight);
        nine = findViewById(R.id.nine);
        zero = findViewById(R.id.zero);
        back_btn = findViewById(R.id.back_btn);

        staff_id_1st_char = findViewById(R.id.enter_id_1st_char);
        staff_id_2nd_char = findViewById(R.id.enter_id_2nd_char);
        staff_id_3rd_char = findViewById(R.id.enter_id_3rd_char);
        staff_id_4th_char = findViewById(R.id.enter_id_4th_char);
        staff_id_5th_char = findViewById(R.id.enter_id_5th_char);
        staff_id_6th_char = findViewById(R.id.enter_id_6th_char);
        // Each field gets its own watcher instance holding a reference to that field, so
        // afterTextChanged can switch on the field's view id to choose the next field.
        staff_id_1st_char.addTextChangedListener(new CustomTextWatcher(staff_id_1st_char));
        staff_id_2nd_char.addTextChangedListener(new CustomTextWatcher(staff_id_2nd_char));
        staff_id_3rd_char.addTextChangedListener(new CustomTextWatcher(staff_id_3rd_char));
        staff_id_4th_char.addTextChangedListener(new CustomTextWatcher(staff_id_4th_char));
        staff_id_5th_char.addTextChangedListener(new CustomTextWatcher(staff_id_5th_char));
        staff_id_6th_char.addTextChangedListener(new CustomTextWatcher(staff_id_6th_char));
        // Writes the digit 1 by testing the fields in order for focus. An empty focused field
        // takes the digit itself, while a focused field that already holds one character passes
        // the digit to the next field, replacing that field's text. Example: field 1 is focused
        // and empty, tap 1, field 1 becomes "1", its watcher moves focus to field 2, and the next
        // tap hits field 2's empty branch.
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch tests focus first and then length. Since only one view holds focus,
                // the first branch whose focus test passes is chosen by that field's length alone,
                // 0 or 1.
                if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 0){
                    staff_id_1st_char.setText("1");
                }else if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 1){
                    // Reached when focus sits on a filled field, for example after the back button
                    // has moved focus back onto it. Setting the 2nd field fires its watcher, which
                    // at once moves focus on to the 3rd field.
                    staff_id_2nd_char.setText("1");
                    // Puts the cursor after the single character in the field just written.
                    // Setting the selection does not move focus, which the watcher has already
                    // handed on.
                    staff_id_2nd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 0){
                    staff_id_2nd_char.setText("1");
                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 1){
                    staff_id_3rd_char.setText("1");
                    // Reads the 2nd field's length, which in this branch is 1, so the cursor still
                    // lands at 1, just after the one character now in the 3rd field.
                    staff_id_3rd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 0){
                    staff_id_3rd_char.setText("1");
                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 1){
                    staff_id_4th_char.setText("1");
                    staff_id_4th_char.setSelection(staff_id_4th_char.getText().toString().length());

                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 0){
                    staff_id_4th_char.setText("1");
                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 1){
                    staff_id_5th_char.setText("1");
                    staff_id_5th_char.setSelection(staff_id_5th_char.getText().toString().length());

                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 0){
                    staff_id_5th_char.setText("1");
                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 1){
                    // The 6th field's watcher has no next field to focus, so after this write the
                    // focus step to the 6th field is done explicitly on the following line.
                    staff_id_6th_char.setText("1");
                    staff_id_6th_char.requestFocus();
                    staff_id_6th_char.setSelection(staff_id_6th_char.getText().toString().length());

                }else if (staff_id_6th_char.hasFocus() && staff_id_6th_char.getText().toString().length() == 0){
                    // The 6th field has no branch for an already filled state. While it holds a
                    // digit, further keypad taps on it change nothing until the back button clears
                    // it.
                    staff_id_6th_char.setText("1");
                }
            }
        });
        // Same field-order routing for the digit 2. Example: if focus is on field 3 while it holds
        // a digit, tapping 2 writes "2" into field 4, replacing whatever was there, and field 4's
        // watcher then moves focus to field 5.
        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 0){
                    staff_id_1st_char.setText("2");
                }else if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 1){
                    staff_id_2nd_char.setText("2");
                    staff_id_2nd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 0){
                    staff_id_2nd_char.setText("2");
                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 1){
                    staff_id_3rd_char.setText("2");
                    staff_id_3rd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 0){
                    staff_id_3rd_char.setText("2");
                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 1){
                    staff_id_4th_char.setText("2");
                    staff_id_4th_char.setSelection(staff_id_4th_char.getText().toString().length());

                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 0){
                    staff_id_4th_char.setText("2");
                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 1){
                    staff_id_5th_char.setText("2");
                    staff_id_5th_char.setSelection(staff_id_5th_char.getText().toString().length());

                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 0){
                    staff_id_5th_char.setText("2");
                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 1){
                    staff_id_6th_char.setText("2");
                    staff_id_6th_char.requestFocus();
                    staff_id_6th_char.setSelection(staff_id_6th_char.getText().toString().length());

                }else if (staff_id_6th_char.hasFocus() && staff_id_6th_char.getText().toString().length() == 0){
                    staff_id_6th_char.setText("2");
                }
            }
        });
        // Same routing for the digit 3. As with every key, a tap while none of the six digit
        // fields has focus matches no branch and is dropped.
        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 0){
                    staff_id_1st_char.setText("3");
                }else if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 1){
                    staff_id_2nd_char.setText("3");
                    staff_id_2nd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 0){
                    staff_id_2nd_char.setText("3");
                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 1){
                    staff_id_3rd_char.setText("3");
                    staff_id_3rd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 0){
                    staff_id_3rd_char.setText("3");
                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 1){
                    staff_id_4th_char.setText("3");
                    staff_id_4th_char.setSelection(staff_id_4th_char.getText().toString().length());

                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 0){
                    staff_id_4th_char.setText("3");
                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 1){
                    staff_id_5th_char.setText("3");
                    staff_id_5th_char.setSelection(staff_id_5th_char.getText().toString().length());

                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 0){
                    staff_id_5th_char.setText("3");
                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 1){
                    staff_id_6th_char.setText("3");
                    staff_id_6th_char.requestFocus();
                    staff_id_6th_char.setSelection(staff_id_6th_char.getText().toString().length());

                }else if (staff_id_6th_char.hasFocus() && staff_id_6th_char.getText().toString().length() == 0){
                    staff_id_6th_char.setText("3");
                }
            }
        });
        // Same routing for the digit 4. When field 4 is the focused filled field, the digit goes
        // to field 5, and field 5's watcher moves focus on to field 6.
        four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 0){
                    staff_id_1st_char.setText("4");
                }else if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 1){
                    staff_id_2nd_char.setText("4");
                    staff_id_2nd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 0){
                    staff_id_2nd_char.setText("4");
                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 1){
                    staff_id_3rd_char.setText("4");
                    staff_id_3rd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 0){
                    staff_id_3rd_char.setText("4");
                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 1){
                    staff_id_4th_char.setText("4");
                    staff_id_4th_char.setSelection(staff_id_4th_char.getText().toString().length());

                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 0){
                    staff_id_4th_char.setText("4");
                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 1){
                    staff_id_5th_char.setText("4");
                    staff_id_5th_char.setSelection(staff_id_5th_char.getText().toString().length());

                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 0){
                    staff_id_5th_char.setText("4");
                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 1){
                    staff_id_6th_char.setText("4");
                    staff_id_6th_char.requestFocus();
                    staff_id_6th_char.setSelection(staff_id_6th_char.getText().toString().length());

                }else if (staff_id_6th_char.hasFocus() && staff_id_6th_char.getText().toString().length() == 0){
                    staff_id_6th_char.setText("4");
                }
            }
        });
        // Same routing for the digit 5. A write into any field can be the one that completes the
        // ID, so a lookup may start from inside this click through the watcher.
        five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 0){
                    staff_id_1st_char.setText("5");
                }else if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 1){
                    staff_id_2nd_char.setText("5");
                    staff_id_2nd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 0){
                    staff_id_2nd_char.setText("5");
                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 1){
                    staff_id_3rd_char.setText("5");
                    staff_id_3rd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 0){
                    staff_id_3rd_char.setText("5");
                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 1){
                    staff_id_4th_char.setText("5");
                    staff_id_4th_char.setSelection(staff_id_4th_char.getText().toString().length());

                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 0){
                    staff_id_4th_char.setText("5");
                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 1){
                    staff_id_5th_char.setText("5");
                    staff_id_5th_char.setSelection(staff_id_5th_char.getText().toString().length());

                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 0){
                    staff_id_5th_char.setText("5");
                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 1){
                    staff_id_6th_char.setText("5");
                    staff_id_6th_char.requestFocus();
                    staff_id_6th_char.setSelection(staff_id_6th_char.getText().toString().length());

                }else if (staff_id_6th_char.hasFocus() && staff_id_6th_char.getText().toString().length() == 0){
                    staff_id_6th_char.setText("5");
                }
            }
        });
        // Same routing for the digit 6. Each branch writes through setText, never by inserting at
        // the cursor, so a target field always ends up with exactly this one character.
        six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 0){
                    staff_id_1st_char.setText("6");
                }else if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 1){
                    staff_id_2nd_char.setText("6");
                    staff_id_2nd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 0){
                    staff_id_2nd_char.setText("6");
                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 1){
                    staff_id_3rd_char.setText("6");
                    staff_id_3rd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 0){
                    staff_id_3rd_char.setText("6");
                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 1){
                    staff_id_4th_char.setText("6");
                    staff_id_4th_char.setSelection(staff_id_4th_char.getText().toString().length());

                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 0){
                    staff_id_4th_char.setText("6");
                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 1){
                    staff_id_5th_char.setText("6");
                    staff_id_5th_char.setSelection(staff_id_5th_char.getText().toString().length());

                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 0){
                    staff_id_5th_char.setText("6");
                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 1){
                    staff_id_6th_char.setText("6");
                    staff_id_6th_char.requestFocus();
                    staff_id_6th_char.setSelection(staff_id_6th_char.getText().toString().length());

                }else if (staff_id_6th_char.hasFocus() && staff_id_6th_char.getText().toString().length() == 0){
                    staff_id_6th_char.setText("6");
                }
            }
        });
        // Same routing for the digit 7. The branch chain has eleven cases: two per field for
        // fields 1 to 5, and only the empty case for field 6.
        seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 0){
                    staff_id_1st_char.setText("7");
                }else if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 1){
                    staff_id_2nd_char.setText("7");
                    staff_id_2nd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 0){
                    staff_id_2nd_char.setText("7");
                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 1){
                    staff_id_3rd_char.setText("7");
                    staff_id_3rd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 0){
                    staff_id_3rd_char.setText("7");
                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 1){
                    staff_id_4th_char.setText("7");
                    staff_id_4th_char.setSelection(staff_id_4th_char.getText().toString().length());

                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 0){
                    staff_id_4th_char.setText("7");
                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 1){
                    staff_id_5th_char.setText("7");
                    staff_id_5th_char.setSelection(staff_id_5th_char.getText().toString().length());

                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 0){
                    staff_id_5th_char.setText("7");
                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 1){
                    staff_id_6th_char.setText("7");
                    staff_id_6th_char.requestFocus();
                    staff_id_6th_char.setSelection(staff_id_6th_char.getText().toString().length());

                }else if (staff_id_6th_char.hasFocus() && staff_id_6th_char.getText().toString().length() == 0){
                    staff_id_6th_char.setText("7");
                }
            }
        });
        // Same routing for the digit 8. Any change to the branch shape has to be made in all ten
        // key handlers, or different digits would land in different fields from the same state.
        eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 0){
                    staff_id_1st_char.setText("8");
                }else if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 1){
                    staff_id_2nd_char.setText("8");
                    staff_id_2nd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 0){
                    staff_id_2nd_char.setText("8");
                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 1){
                    staff_id_3rd_char.setText("8");
                    staff_id_3rd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 0){
                    staff_id_3rd_char.setText("8");
                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 1){
                    staff_id_4th_char.setText("8");
                    staff_id_4th_char.setSelection(staff_id_4th_char.getText().toString().length());

                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 0){
                    staff_id_4th_char.setText("8");
                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 1){
                    staff_id_5th_char.setText("8");
                    staff_id_5th_char.setSelection(staff_id_5th_char.getText().toString().length());

                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 0){
                    staff_id_5th_char.setText("8");
                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 1){
                    staff_id_6th_char.setText("8");
                    staff_id_6th_char.requestFocus();
                    staff_id_6th_char.setSelection(staff_id_6th_char.getText().toString().length());

                }else if (staff_id_6th_char.hasFocus() && staff_id_6th_char.getText().toString().length() == 0){
                    staff_id_6th_char.setText("8");
                }
            }
        });
        // Writes the character "0". The ID stays a string throughout, so a leading zero is kept:
        // entering 0,1,2,3,4,5 yields "012345", six characters, which triggers the lookup.
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 0){
                    staff_id_1st_char.setText("0");
                }else if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 1){
                    staff_id_2nd_char.setText("0");
                    staff_id_2nd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 0){
                    staff_id_2nd_char.setText("0");
                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 1){
                    staff_id_3rd_char.setText("0");
                    staff_id_3rd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 0){
                    staff_id_3rd_char.setText("0");
                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 1){
                    staff_id_4th_char.setText("0");
                    staff_id_4th_char.setSelection(staff_id_4th_char.getText().toString().length());

                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 0){
                    staff_id_4th_char.setText("0");
                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 1){
                    staff_id_5th_char.setText("0");
                    staff_id_5th_char.setSelection(staff_id_5th_char.getText().toString().length());

                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 0){
                    staff_id_5th_char.setText("0");
                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 1){
                    staff_id_6th_char.setText("0");
                    staff_id_6th_char.requestFocus();
                    staff_id_6th_char.setSelection(staff_id_6th_char.getText().toString().length());

                }else if (staff_id_6th_char.hasFocus() && staff_id_6th_char.getText().toString().length() == 0){
                    staff_id_6th_char.setText("0");
                }
            }
        });
        // Same routing for the digit 9. Like the other keys it writes only through setText, so
        // every entry passes through the fields' watchers, where the focus step and the six-digit
        // lookup happen.
        nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 0){
                    staff_id_1st_char.setText("9");
                }else if (staff_id_1st_char.hasFocus() && staff_id_1st_char.getText().toString().length() == 1){
                    staff_id_2nd_char.setText("9");
                    staff_id_2nd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 0){
                    staff_id_2nd_char.setText("9");
                }else if (staff_id_2nd_char.hasFocus() && staff_id_2nd_char.getText().toString().length() == 1){
                    staff_id_3rd_char.setText("9");
                    staff_id_3rd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 0){
                    staff_id_3rd_char.setText("9");
                }else if (staff_id_3rd_char.hasFocus() && staff_id_3rd_char.getText().toString().length() == 1){
                    staff_id_4th_char.setText("9");
                    staff_id_4th_char.setSelection(staff_id_4th_char.getText().toString().length());

                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 0){
                    staff_id_4th_char.setText("9");
                }else if (staff_id_4th_char.hasFocus() && staff_id_4th_char.getText().toString().length() == 1){
                    staff_id_5th_char.setText("9");
                    staff_id_5th_char.setSelection(staff_id_5th_char.getText().toString().length());

                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 0){
                    staff_id_5th_char.setText("9");
                }else if (staff_id_5th_char.hasFocus() && staff_id_5th_char.getText().toString().length() == 1){
                    staff_id_6th_char.setText("9");
                    staff_id_6th_char.requestFocus();
                    staff_id_6th_char.setSelection(staff_id_6th_char.getText().toString().length());

                }else if (staff_id_6th_char.hasFocus() && staff_id_6th_char.getText().toString().length() == 0){
                    staff_id_6th_char.setText("9");
                }
            }
        });
        // Clears the focused field and moves focus to the previous field, with the cursor after
        // its character. On field 1 it only clears. Clearing fires the watcher with an empty
        // string, which moves no focus and leaves the ID below six characters, so no lookup runs.
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staff_id_1st_char.hasFocus()){
                    staff_id_1st_char.setText("");
                }else if (staff_id_2nd_char.hasFocus()){
                    staff_id_2nd_char.setText("");
                    staff_id_1st_char.requestFocus();
                    // The previous field keeps its digit, so the next keypad tap takes that
                    // field's one-character branch and writes into the field just cleared. The
                    // cursor is placed after the kept digit.
                    staff_id_1st_char.setSelection(staff_id_1st_char.getText().toString().length());

                }else if (staff_id_3rd_char.hasFocus()){
                    staff_id_3rd_char.setText("");
                    staff_id_2nd_char.requestFocus();
                    staff_id_2nd_char.setSelection(staff_id_2nd_char.getText().toString().length());

                }else if (staff_id_4th_char.hasFocus()){
                    staff_id_4th_char.setText("");
                    staff_id_3rd_char.requestFocus();
                    staff_id_3rd_char.setSelection(staff_id_3rd_char.getText().toString().length());

                }else if (staff_id_5th_char.hasFocus()){
                    staff_id_5th_char.setText("");
                    staff_id_4th_char.requestFocus();
                    staff_id_4th_char.setSelection(staff_id_4th_char.getText().toString().length());

                }else if (staff_id_6th_char.hasFocus()){
                    staff_id_6th_char.setText("");
                    staff_id_5th_char.requestFocus();
                    staff_id_5th_char.setSelection(staff_id_5th_char.getText().toString().length());

                }

            }
        });
    }

    /**
     * Handles only the up arrow. It starts HomeScreen with FLAG_ACTIVITY_CLEAR_TOP, which, when a
     * HomeScreen is already in this task, clears the activities above it, this one included. Every
     * other item returns false without calling super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()){
            case android.R.id.home:
                Intent i = new Intent(this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
        }
        return false;
    }

    /**
     * Joins the six fields in order after trimming each one. With one character per field, the
     * length equals the number of filled fields: fields 4, 2, empty, 7, empty, empty give "427",
     * length 3. Empty fields simply drop out, so a length of 6 needs all six fields filled.
     */
    private String getStaffId(){
        String staff_id = staff_id_1st_char.getText().toString().trim() + staff_id_2nd_char.getText().toString().trim() +
                staff_id_3rd_char.getText().toString().trim() + staff_id_4th_char.getText().toString().trim() +
                staff_id_5th_char.getText().toString().trim() + staff_id_6th_char.getText().toString().trim();
        return staff_id;
    }

    // Moves focus to the next digit field and looks up the member once all six digits are in.
    private class CustomTextWatcher implements TextWatcher {

        /**
         * The field this watcher is attached to. afterTextChanged switches on its id to decide
         * which field receives focus next.
         */
        private View view;
        /**
         * The ID built by the latest afterTextChanged call. It is overwritten on every text change
         * and read only within that same call.
         */
        String id;
        public CustomTextWatcher(EditText view){
            this.view = view;
        }

        /**
         * Required by TextWatcher. All the work happens in afterTextChanged, once the field's text
         * is already updated.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // The trimmed length decides the focus step. Exactly one character moves focus to the
            // next field, while an empty field, left by the back button or clearText, keeps focus
            // where it is.
            String  string = s.toString().trim();
            switch(view.getId()){

                // Every case then rebuilds the full ID, so the lookup fires from whichever field
                // receives the last missing digit, not only from the 6th. Example: with fields 2
                // to 6 filled, typing into field 1 gives a six-character ID here.
                case R.id.enter_id_1st_char:
                    if (string.length() == 1){
                        staff_id_2nd_char.requestFocus();
                    }
                    // Rebuilt on every change, including clears, so the length check always
                    // reflects all six fields at this moment.
                    id = getStaffId();
                    if (id.length() == 6){
                        entryExit(id);
                    }
                    break;

                case R.id.enter_id_2nd_char:
                    if (string.length() == 1){
                        staff_id_3rd_char.requestFocus();
                    }
                    id = getStaffId();
                    if (id.length() == 6){
                        entryExit(id);
                    }

                    break;

                case R.id.enter_id_3rd_char:
                    if (string.length() == 1){
                        staff_id_4th_char.requestFocus();
                    }
                    id = getStaffId();
                    if (id.length() == 6){
                        entryExit(id);
                    }

                    break;

                case R.id.enter_id_4th_char:
                    if (string.length() == 1){
                        staff_id_5th_char.requestFocus();
                    }
                    id = getStaffId();
                    if (id.length() == 6){
                        entryExit(id);
                    }

                    break;

                case R.id.enter_id_5th_char:
                    if (string.length() == 1){
                        staff_id_6th_char.requestFocus();
                    }
                    id = getStaffId();
                    if (id.length() == 6){
                        entryExit(id);
                    }

                    break;

                // The 6th field has no next field, so it only moves the cursor to the end of its
                // text before the same six-character check.
                case R.id.enter_id_6th_char:
                    staff_id_6th_char.setSelection(string.length());
                    id = getStaffId();
                    if (id.length() == 6){
                        entryExit(id);
                    }

                    break;
            }
        }

    }

    /**
     * Looks up the pin in the local member store. If no members are stored and ACHelper reports
     * that the sync service is not running, it shows a synchronization alert. If the pin matches
     * and the RU member store has rows, it opens MemberDetail. If the pin matches but that store
     * is empty, it shows a synchronization alert. If the pin is not found, it shows a
     * no-member-found alert. Every branch ends in clearText.
     */
    private void entryExit(String pin) {

        ACMemberDataSource dataSource = ACMemberDataSource.getInstanceDataSource(mContext);
        // Both cursors are opened before any branching, so the closing lines at the end of the
        // method can close them on every path.
        Cursor memberCursor = dataSource.getMemberByPinNumber(pin);
        Cursor memberCur = dataSource.getmembers();
        // When no members are stored but the sync service is running, this test fails and the pin
        // lookup below decides the outcome instead.
        if (memberCur.getCount() == 0 && !new ACHelper().isDataSyncServiceRunning(mContext)) {
            AcNotification acNotification = new AcNotification();
            String title = mContext.getString(R.string.alert_header);
            String message = getString(R.string.synchronization_msg);
            String buttonLabel = "";
            acNotification.alertDialog(title, message, buttonLabel, (Activity) mContext);
            // Resets all six fields and returns focus to field 1, ready for the next attempt after
            // the alert.
            clearText();
        } else {
            if (memberCursor.getCount() > 0) {
                // This second store is queried only once the pin has matched, and only its row
                // count is used, to choose between showing the member and asking for
                // synchronization.
                ACRUMemberDataSource ruMemberDataSource = ACRUMemberDataSource.getInstanceDataSource(mContext);
                Cursor count = ruMemberDataSource.getRuMember();
                if (count.getCount() > 0) {

                    String mMemberName = memberCursor.getString(memberCursor.getColumnIndex("full_name"));
                    // Nullable columns become empty strings, so these three extras are never null.
                    // full_name and user_id are read without a null check.
                    String mContactNum = (memberCursor.isNull(memberCursor.getColumnIndex("mobile_number")) ? "" : memberCursor.getString(memberCursor.getColumnIndex("mobile_number")));
                    String userId = memberCursor.getString(memberCursor.getColumnIndex("user_id"));
                    String profilePic = (memberCursor.isNull(memberCursor.getColumnIndex("profile_image")) ? "" : memberCursor.getString(memberCursor.getColumnIndex("profile_image")));
                    String profile_pic_full_path = (memberCursor.isNull(memberCursor.getColumnIndex("profile_image_full_path")) ? "" : memberCursor.getString(memberCursor.getColumnIndex("profile_image_full_path")));

                    // The member values travel as string extras under the keys member_name,
                    // mob_num, user_id, profile_pic and profile_pic_full_path. Any reader of them
                    // has to use the same key names.
                    mContext.startActivity(new Intent(mContext, MemberDetail.class).putExtra("member_name", mMemberName).putExtra("mob_num", mContactNum).putExtra("user_id", userId).putExtra("profile_pic", profilePic).putExtra("profile_pic_full_path", profile_pic_full_path));
                    // The fields are cleared right after MemberDetail is started, so this screen
                    // shows an empty ID when the user comes back to it.
                    clearText();
                } else {
                    AcNotification acNotification = new AcNotification();
                    String title = mContext.getString(R.string.alert_header);
                    String message = getString(R.string.synchronization_msg);
                    String buttonLabel = "";
                    acNotification.alertDialog(title, message, buttonLabel, (Activity) mContext);
                    clearText();
                }
                // Closed inside the match branch because this cursor is opened only there.
                count.close();
            } else {
                // The pin matched no member row, so the alert uses the no-member-found message
                // instead of the synchronization message.
                AcNotification acNotification = new AcNotification();
                String title = mContext.getString(R.string.alert_header);
                String message = getString(R.string.no_member_found_label);
                String buttonLabel = "";
                acNotification.alertDialog(title, message, buttonLabel, (Activity) mContext);
                clearText();
            }
        }
        // Closed after all branches have finished. Every value handed to MemberDetail was already
        // copied into a string before this point.
        memberCursor.close();
        memberCur.close();

    }

    /**
     * Scans the running services for one whose class name equals the given fully qualified name.
     * Integer.MAX_VALUE puts no practical cap on how many entries are returned. From Android 8 on,
     * getRunningServices reports only the calling app's own services, which still covers a service
     * running in this app.
     */
    private boolean isDataSyncServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.cymevo.visitor.DataSyncService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears field 1 first, which drops the joined ID below six characters at once. The watchers
     * fired by the five clears that follow therefore never reach entryExit again. Focus then
     * returns to field 1, so the next keypad tap takes its empty-field branch.
     */
    private void clearText(){
        staff_id_1st_char.setText("");
        staff_id_2nd_char.setText("");
        staff_id_3rd_char.setText("");
        staff_id_4th_char.setText("");
        staff_id_5th_char.setText("");
        staff_id_6th_char.setText("");
        staff_id_1st_char.requestFocus();
    }

}
