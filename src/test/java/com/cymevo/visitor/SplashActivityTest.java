/*
 * Builds SplashActivity through its lifecycle and checks that its content frame holds a layout
 * view.
 */
package com.cymevo.visitor;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class SplashActivityTest {
    @Test
    public void splashShowsItsLayout() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // android.R.id.content is the frame that setContentView fills, so its first child is the
        // screen's layout.
        View content = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(content);
    }
}
