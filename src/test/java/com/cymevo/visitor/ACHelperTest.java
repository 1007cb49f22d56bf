/*
 * Robolectric tests, run through AppRunner, that pin the behaviour of ACHelper's static and
 * instance helpers and of CheckConnection against the app's real Application context.
 * restoreLocale undoes locale changes after each test. clearDBWipesCredentialsAndLocalTables fills
 * the login store and two local tables before checking that clearDB empties them.
 */
package com.cymevo.visitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cymevo.visitor.auth.ACVisitorLogin;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.models.VisitorOrg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The rules of ACHelper that uploads, encrypted images, visit durations, the language menu and
 * sign-out rest on, and CheckConnection's answer, which every server call checks first.
 */
@RunWith(AppRunner.class)
public class ACHelperTest {

    /**
     * Captured when the test instance is created, before any test changes it, so restoreLocale can
     * put it back.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    // Upload names: "<unique part>___<file name>", split again on "___".
    @Test
    public void digestIsHexMd5() throws Exception {
        // The well-known MD5 of "abc": the digest comes back as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ACHelper.getDigestMessage("abc"));
    }

    @Test
    public void encodedStampIsNameSafeAndPerSecond() {
        String first = ACHelper.getEncodedString("20240101_101010");
        // Splitting the joined name on "___" must return exactly the stamp and the file name. The
        // stamp may contain only letters, digits, "_" and "-", and stamps one second apart must
        // differ.
        String uploadName = first + "___" + "img_1.jpg";
        assertArrayEquals(new String[]{first, "img_1.jpg"}, uploadName.split("___"));
        assertTrue(first.matches("[A-Za-z0-9_-]+"));
        assertNotEquals(first, ACHelper.getEncodedString("20240101_101011"));
    }

    // Encrypted images are written and read back with the device key in the app's own cipher setup.
    @Test
    public void cryptKeyIsAStableAesKeyPerDevice() throws Exception {
        ACHelper helper = new ACHelper();
        byte[] plain = "image bytes".getBytes();
        Cipher enc = Cipher.getInstance("AES");
        // The key string's bytes are used directly as AES key material, so getCrypKey must yield a
        // string whose byte length is a valid AES key length. Encrypting and then decrypting with
        // two separate calls proves that the same argument gives back the same key.
        enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(helper.getCrypKey(null).getBytes(), "AES/CBC/PKCS5Padding"));
        Cipher dec = Cipher.getInstance("AES");
        dec.init(Cipher.DECRYPT_MODE, new SecretKeySpec(helper.getCrypKey(null).getBytes(), "AES/CBC/PKCS5Padding"));
        assertArrayEquals(plain, dec.doFinal(enc.doFinal(plain)));
        assertNotEquals(helper.getCrypKey("device-a"), helper.getCrypKey("device-b"));
    }

    // Overstay: entry time plus the expected duration in the pass's unit.
    @Test
    public void expectedDurationFollowsItsUnit() {
        ACHelper helper = new ACHelper();
        // 2 "Hours" gives 7,200,000 ms, 30 "Mins" gives 1,800,000 ms and 1 "days" gives 86,400,000
        // ms; the unit strings here differ in capitalisation.
        assertEquals(2 * 3600_000L, helper.getExpDurInMillis("Hours", 2));
        assertEquals(30 * 60_000L, helper.getExpDurInMillis("Mins", 30));
        assertEquals(86_400_000L, helper.getExpDurInMillis("days", 1));
    }

    @Test
    public void setLocaleSwitchesLanguageAndSavesItOnlyWhenAsked() {
        // With true, the language code "hi" is applied and also saved under "language" in the
        // "Login" preferences, as the name "hindi" rather than the code.
        ACHelper.setLocale("hi", app, true);
        assertEquals("hi", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("hindi", app.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("language", null));

        // With false, the configuration switches to "mr" but the saved "hindi" stays, so start-up,
        // which applies the saved language, would return to Hindi.
        ACHelper.setLocale("mr", app, false);
        assertEquals("mr", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("hindi", app.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("language", null));
    }

    @Test
    public void clearDBWipesCredentialsAndLocalTables() {
        ACVisitorLogin login = new ACVisitorLogin(app);
        login.saveCredential("guard@example.com", "secret", "1234");
        ACBlocksDataSource.getInstanceDataSource(app).insertBlock("1", "A");
        VisitorOrg org = new VisitorOrg();
        org.setOrg_id("7");
        org.setOrg_name("Courier");
        org.setPurpose_of_visit("Delivery");
        org.setOrg_logo("");
        ACVisitorDataSource.getInstanceDataSource(app).insertVisitorOrg(org);

        // Runs after all three stores hold a row, so each empty result below shows that clearDB
        // reached that store.
        new ACHelper().clearDB(app);

        assertFalse(login.hasCachedCredentials());
        assertEquals(0, ACBlocksDataSource.getInstanceDataSource(app).getBlocks().getCount());
        assertEquals(0, ACVisitorDataSource.getInstanceDataSource(app).getVisitorOrgs().getCount());
    }

    @Test
    public void checkConnectionFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network counts as connected.
        assertTrue(new CheckConnection().isConnected(app));

        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(new CheckConnection().isConnected(app));

        // Having no active network at all must also read as offline rather than throwing.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(new CheckConnection().isConnected(app));
    }
}
