/*
 * Shows the settings screen and keeps MainService in step with the show-notification preference.
 * The fragment is added only when the activity is first created. Each creation, recreations
 * included, starts MainService with the show or hide action taken from that preference. The
 * options menu has a single contact item, and choosing it builds the contact email.
 */
package com.EvdeRix.floatlock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Launcher activity: shows the settings screen and starts MainService with the notification
 * action the show-notification preference asks for.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a fresh start, because after a recreation the fragment manager
        // restores MainFragment itself, and a second replace would swap it for a blank one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new MainFragment()).commit();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset preference falls back to the boolean resource default, so a first launch
        // already picks a definite action.
        boolean showNotification = sp.getBoolean(getString(R.string.preference_show_notification_key),
                getResources().getBoolean(R.bool.preference_show_notification_default));
        Intent mainService = new Intent(this, MainService.class);
        mainService.setAction(showNotification ? Constants.ACTION__SHOW_NOTIFICATION : Constants.ACTION__HIDE_NOTIFICATION);
        // startService on a service that is already running is not an error in Android; it
        // delivers the new action to onStartCommand again.
        startService(mainService);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.string_contact);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The contact item is the menu's only one.
        Contact.buildContactEmail(this);
        return true;
    }
}
