/*
 * Collects a four-digit PIN twice from masked numeric fields, validates it, and stores it against
 * the user name and password passed in the launching intent's extras. On each submit click the
 * checks run in a fixed order. A PIN is saved only when both entries match and
 * ACCredentialDatasource.verifyPIN returns 0. The is_alternate_pin_create extra picks the path: an
 * alternate PIN goes back to HomeScreen, while a first PIN opens AttendanceDeviceList for a
 * result, and this screen finishes when that result arrives. Both paths also record the PIN in the
 * Login preferences under security_pin_in_use.
 */
package com.cymevo.visitor;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cymevo.visitor.attendance.AttendanceDeviceList;
import com.cymevo.visitor.auth.ACCredentialDatasource;

public class CreateSecurityPin extends Activity {

    private EditText enterPin_Et, confirmPin_Et;
    private Button submitPin;
    private String user_name, password;
    /**
     * Read once from the extras in onCreate. It defaults to false when the extra is absent, which
     * selects the first-PIN path.
     */
    private boolean is_alternate_pin_create;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_pin);

        Bundle extras = getIntent().getExtras();
        user_name = extras.getString("user_name");
        password = extras.getString("password");
        is_alternate_pin_create = extras.getBoolean("is_alternate_pin_create", false);

        // One shared filter caps both fields at 4 characters, so a PIN that passes the later
        // "shorter than 4" checks has exactly 4 characters.
        InputFilter[] FilterList = new InputFilter[1];
        FilterList[0] = new InputFilter.LengthFilter(4); // 4 is Digits length
        // required

        this.enterPin_Et = (EditText) findViewById(R.id.create_pin_enter_pin_edittext);
        this.confirmPin_Et = (EditText) findViewById(R.id.create_pin_confirm_pin_edittext);

        this.enterPin_Et.setFilters(FilterList);
        this.confirmPin_Et.setFilters(FilterList);

        // Both fields get number-only input with password masking, so the confirm field behaves
        // the same as the first.
        this.enterPin_Et.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.enterPin_Et.setTransformationMethod(PasswordTransformationMethod.getInstance());

        this.confirmPin_Et.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.confirmPin_Et.setTransformationMethod(PasswordTransformationMethod.getInstance());

        this.submitPin = (Button) findViewById(R.id.create_pin_submit_button);
        this.submitPin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String enteredPin = enterPin_Et.getText().toString();
                String confirmPin = confirmPin_Et.getText().toString();

                // The checks stop at the first failure and show one toast each, in this order:
                // empty first PIN; first PIN shorter than 4 (for example 12 gives length 2 and the
                // digits toast); confirm PIN shorter than 4; then a mismatch.
                if (enteredPin.length() == 0) {
                    Toast.makeText(CreateSecurityPin.this, R.string.enter_security_pin_label, Toast.LENGTH_SHORT)
                            .show();
                } else if (enteredPin.length() < 4) {
                    Toast.makeText(CreateSecurityPin.this, R.string.security_pin_in_digits_label, Toast.LENGTH_SHORT)
                            .show();
                } else if (confirmPin.length() < 4) {
                    Toast.makeText(CreateSecurityPin.this, R.string.confirm_entered_pin_label, Toast.LENGTH_SHORT)
                            .show();
                } else if (enteredPin.equals(confirmPin)) {

                    ACCredentialDatasource dataSource = ACCredentialDatasource.getInstanceDataSource(CreateSecurityPin.this);
                    // Any result other than 0 shows the multiple_pin_valid_msg toast, and nothing
                    // is stored.
                    int result = dataSource.verifyPIN(enteredPin);
                    if (result == 0) {

                        // Hides the soft keyboard before the screen is left.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);

                        // commit writes the preference synchronously, so security_pin_in_use is
                        // saved before the next activity starts.
                        SharedPreferences.Editor editor = getSharedPreferences("Login", MODE_PRIVATE).edit();
                        if (is_alternate_pin_create == true) {
                            dataSource.createAlternatePIN(user_name, password, enteredPin);
                            editor.putString("security_pin_in_use", enteredPin);
                            editor.commit();
                            // CLEAR_TOP reuses an existing HomeScreen in the task and removes the
                            // activities above it, including this one.
                            Intent i = new Intent(CreateSecurityPin.this, HomeScreen.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        } else {
                            dataSource.setSecurityPin(user_name, password, enteredPin);
                            editor.putString("security_pin_in_use", enteredPin);
                            editor.commit();
                            // Request code 18 is matched in onActivityResult, which finishes this
                            // screen once the device list returns.
                            startActivityForResult(
                                    new Intent(CreateSecurityPin.this, AttendanceDeviceList.class)
                                            .putExtra("is_from_login", true), 18);
                        }
                    } else
                        Toast.makeText(CreateSecurityPin.this, R.string.multiple_pin_valid_msg, Toast.LENGTH_SHORT)
                                .show();
                } else {
                    Toast.makeText(CreateSecurityPin.this, R.string.miss_match_pin_label, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code closes the screen; only the request code is checked.
        if (requestCode == 18) {
            finish();
        }
    }
}
