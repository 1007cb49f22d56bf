/*
 * Exercises the security PIN screens after each test signs in with TestSupport.PIN already stored.
 * Tests build CreateSecurityPin, VerifyPin or Login directly, fill the PIN fields, and tap the
 * submit button through click. click returns the new toast's text, or null when the tap showed
 * none. Results are read from started intents, activity results and the local PIN store, where
 * verifyPIN answering 1 marks a PIN as valid.
 */
package com.cymevo.visitor;

import static com.cymevo.visitor.TestSupport.PIN;
import static com.cymevo.visitor.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.cymevo.visitor.auth.ACCredentialDatasource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The security PIN: creating it (and an alternate one), unlocking with it, forgetting it. */
@RunWith(AppRunner.class)
public class PinTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInWithPin() throws Exception {
        TestSupport.freshStandIns();
        TestSupport.signInWithPin();
    }

    @Test
    public void newPinMustBeFourDigitsTwiceAndUnused() {
        // Built with the user name and password extras that sign-in passes on.
        CreateSecurityPin create = Robolectric.buildActivity(CreateSecurityPin.class, new Intent(app, CreateSecurityPin.class)
                .putExtra("user_name", TestSupport.GATE_USER).putExtra("password", TestSupport.GATE_PASSWORD)).setup().get();
        // Each pair checks one rule in turn: empty entry, a PIN that is too short, a confirmation
        // that is too short, two PINs that differ, and reuse of the PIN already stored.
        assertEquals(app.getString(R.string.enter_security_pin_label), createToast(create, "", ""));
        assertEquals(app.getString(R.string.security_pin_in_digits_label), createToast(create, "12", "12"));
        assertEquals(app.getString(R.string.confirm_entered_pin_label), createToast(create, "1234", "12"));
        assertEquals(app.getString(R.string.miss_match_pin_label), createToast(create, "1234", "4321"));
        assertEquals(app.getString(R.string.multiple_pin_valid_msg), createToast(create, PIN, PIN));
        // None of the refused entries starts a screen.
        assertEquals(null, nextStarted(create));
    }

    @Test
    public void pinUnlocksTheDashboard() {
        VerifyPin verify = Robolectric.buildActivity(VerifyPin.class).setup().get();
        assertEquals(app.getString(R.string.enter_verification_pin_label), verifyToast(verify, ""));
        assertEquals(app.getString(R.string.incorrect_pin_label), verifyToast(verify, "1111"));
        // The toast, if any, is ignored; success is judged by the screen started.
        verifyToast(verify, PIN);
        ShadowActivity.IntentForResult home = shadowOf(verify).getNextStartedActivityForResult();
        assertEquals(HomeScreen.class.getName(), home.intent.getComponent().getClassName());
        // The dashboard is started for a result, with request code 19.
        assertEquals(19, home.requestCode);
        // The PIN that unlocked is remembered in preferences as the one in use.
        assertEquals(PIN, app.getSharedPreferences("Login", 0).getString("security_pin_in_use", null));
    }

    @Test
    public void alternatePinOpensTheDashboardToo() {
        VerifyPin verify = Robolectric.buildActivity(VerifyPin.class).setup().get();
        // This button opens PIN creation in alternate mode, not as part of sign-in.
        verify.findViewById(R.id.btn_create_pin).performClick();
        Intent createIntent = nextStarted(verify);
        assertTrue(createIntent.getBooleanExtra("is_alternate_pin_create", false));
        CreateSecurityPin create = Robolectric.buildActivity(CreateSecurityPin.class, createIntent).setup().get();
        createToast(create, "1357", "1357");
        // In alternate mode the new PIN goes straight to the dashboard, with no device list in
        // between.
        Intent home = nextStarted(create);
        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        ACCredentialDatasource pins = ACCredentialDatasource.getInstanceDataSource(app);
        assertEquals(1, pins.verifyPIN("1357"));
        // Both PINs verify afterwards, so the alternate PIN is added beside the first and does not
        // replace it.
        assertEquals(1, pins.verifyPIN(PIN));
    }

    @Test
    public void forgotPinLeavesTheFormWhileBackQuits() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // With a PIN already stored, the launcher's Login goes to VerifyPin instead of staying on
        // the form.
        Intent verifyIntent = TestSupport.started(login, VerifyPin.class);
        VerifyPin verify = Robolectric.buildActivity(VerifyPin.class, verifyIntent).setup().get();
        verify.findViewById(R.id.verify_pin_forgot_pin_button).performClick();
        // Forgot PIN finishes VerifyPin with RESULT_OK rather than opening anything itself.
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertTrue(verify.isFinishing());
        shadowOf(login).receiveResult(verifyIntent, Activity.RESULT_OK, null);
        // An OK result keeps Login open, leaving the user on the sign-in form.
        assertFalse(login.isFinishing());
        shadowOf(login).receiveResult(verifyIntent, Activity.RESULT_CANCELED, null);
        // A cancelled result, as from back, finishes Login as well.
        assertTrue(login.isFinishing());
    }

    private static String createToast(CreateSecurityPin create, String pin, String confirm) {
        ((EditText) create.findViewById(R.id.create_pin_enter_pin_edittext)).setText(pin);
        ((EditText) create.findViewById(R.id.create_pin_confirm_pin_edittext)).setText(confirm);
        return click(create, R.id.create_pin_submit_button);
    }

    private static String verifyToast(VerifyPin verify, String pin) {
        ((EditText) verify.findViewById(R.id.verify_pin_edittext)).setText(pin);
        return click(verify, R.id.verify_pin_submit_button);
    }

    private static String click(Activity a, int button) {
        int before = ShadowToast.shownToastCount();
        a.findViewById(button).performClick();
        // Comparing counts keeps an older toast's text from being returned for a tap that showed
        // none.
        return ShadowToast.shownToastCount() > before ? ShadowToast.getTextOfLatestToast() : null;
    }
}
