package com.cymevo.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class LoginTest {
    @Before
    public void standIns() throws Exception {
        TestSupport.freshStandIns();
    }

    @Test
    public void signInStoresTheCommunityAndAsksForAPin() throws Exception {
        Intent pin = TestSupport.signIn();
        assertEquals(TestSupport.GATE_USER, pin.getStringExtra("user_name"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE);
        assertNotNull(prefs.getString("comm_id", null));
    }
}
