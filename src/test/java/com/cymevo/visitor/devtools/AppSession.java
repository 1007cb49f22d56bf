/*
 * Opens the login screen under Robolectric at a fixed phone-sized configuration, with native
 * graphics so drawing produces real pixels. It prints the screen's visible texts and saves its
 * window as a PNG. It sits between StandIns.start and StandIns.stop, and stop runs even when a
 * step throws.
 */
package com.cymevo.visitor.devtools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymevo.visitor.AppRunner;
import com.cymevo.visitor.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandIns;

/** The app's start for StartApp (not a test: surefire's patterns skip it). */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppSession {
    @Test
    public void start() throws Exception {
        StandIns.start();
        try {
            Activity login = Robolectric.buildActivity(Login.class).setup().get();
            View root = login.getWindow().getDecorView();
            System.out.println("First screen: " + login.getClass().getSimpleName());
            printTexts(root);
            // The path comes from the session.png system property, with a default under
            // target/screenshots.
            File png = new File(System.getProperty("session.png", "target/screenshots/login.png"));
            // getAbsoluteFile gives even a bare file name a parent, so mkdirs never runs on null.
            png.getAbsoluteFile().getParentFile().mkdirs();
            // The decor view's size comes from the layout that setup performed; with a zero width
            // or height createBitmap would throw.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            StandIns.stop();
        }
    }

    /**
     * Walks the tree depth-first and skips an invisible view together with its whole subtree. A
     * text view with empty text prints its hint instead, and one with neither prints nothing.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) System.out.println("  " + s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
