/*
 * Robolectric tests of the launcher. They check that the settings screen holds its four main
 * preferences and that launching leaves MainService and OrientationService running. They show that
 * the show-notification checkbox switches MainService's foreground notification, whose tap brings
 * up the symbol. They also show that the single contact menu item writes an info file to external
 * storage and offers it as an email attachment through a chooser.
 */
package com.EvdeRix.floatlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ServiceHost host = new ServiceHost();
    private MainActivity activity;
    private MainFragment fragment;

    @Before
    public void start() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        fragment = (MainFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Delivers the starts made in onCreate, so host.running holds the services before each
        // test begins.
        host.deliver();
    }

    @Test
    public void startShowsSettingsAndRunsServices() {
        for (int key : new int[]{R.string.preference_show_notification_key, R.string.preference_opacity_key,
                R.string.preference_timeout_key, R.string.preference_show_symbol_key}) {
            assertNotNull(fragment.findPreference(activity.getString(key)));
        }
        // MainActivity itself starts only MainService. OrientationService therefore comes from a
        // start made during delivery, which deliver keeps draining until no start is left.
        assertTrue(host.running.containsKey(MainService.class));
        assertTrue(host.running.containsKey(OrientationService.class));
    }

    @Test
    public void showNotificationPreferenceDrivesForegroundNotification() throws Exception {
        CheckBoxPreference showNotification = (CheckBoxPreference) fragment.findPreference(
                activity.getString(R.string.preference_show_notification_key));
        ShadowService mainService = shadowOf(host.get(MainService.class));

        // Unchecking is expected to leave the foreground state and remove the notification. The
        // check comes after deliver because the resulting service start is only recorded until
        // then.
        showNotification.setChecked(false);
        host.deliver();
        assertTrue(mainService.isForegroundStopped());
        assertTrue(mainService.getNotificationShouldRemoved());

        showNotification.setChecked(true);
        host.deliver();
        assertFalse(mainService.isForegroundStopped());
        Notification notification = mainService.getLastForegroundNotification();
        assertEquals("FloatLock running", notification.extras.getString(Notification.EXTRA_TITLE));

        // Tapping the notification brings up the floating symbol, seen as one window after
        // delivery.
        notification.contentIntent.send();
        host.deliver();
        assertEquals(1, ServiceHost.windows().size());
    }

    @Test
    public void contactMenuItemSendsInfoFileByEmail() throws Exception {
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The menu has one item, titled with the Contact string that onCreateOptionsMenu adds.
        assertEquals(1, menu.size());
        assertEquals("Contact", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));

        File info = new File(Environment.getExternalStorageDirectory(), "FloatLock/log/info.txt");
        String text = new String(Files.readAllBytes(info.toPath()));
        // The fixed header lines carry the SDK level, model and versions. The installer value and
        // creation time vary, so only their labels are checked.
        assertTrue(text.startsWith("Android version: " + Build.VERSION.SDK_INT + "\nDevice: " + Build.MODEL
                + "\nApp Version: 1.0\nCode Version: 1\nInstaller: "));
        assertTrue(text.contains("\nCreated on: "));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Contact", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The email intent travels inside the chooser as EXTRA_INTENT, with the info file as its
        // first attached stream.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("FloatLock (1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        List<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(info), attachments.get(0));
    }
}
