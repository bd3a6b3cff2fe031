/*
 * Runs the launch under Robolectric and reports the resulting state. The settings titles are
 * printed with any stored values, followed by the services ServiceHost holds. The activity's decor
 * view is drawn into a bitmap and saved as a PNG.
 */
package com.EvdeRix.floatlock;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;

/**
 * The start, with Robolectric as the host: launches the launcher activity, runs the services it
 * starts, prints the settings screen and the running services, and writes target/start.png.
 * Run by: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ServiceHost host = new ServiceHost();
        host.deliver();
        // Idles the main looper so work posted during startup runs before the screen is read and
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        MainFragment fragment = (MainFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Map<String, ?> values = PreferenceManager.getDefaultSharedPreferences(activity).getAll();
        System.out.println("Settings:");
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            // Preferences that were never written have no entry in getAll(), so their line shows
            // the title alone.
            Object value = values.get(preference.getKey());
            System.out.println("  " + preference.getTitle() + (value == null ? "" : ": " + value));
        }
        System.out.println("Running services:");
        for (Class<?> service : host.running.keySet()) {
            System.out.println("  " + service.getSimpleName());
        }

        View screenView = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so this relies on setupActivity
        // having laid out the decor view. NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
        screenView.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality of 100 has no effect. FileOutputStream fails if the
        // target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }
}
