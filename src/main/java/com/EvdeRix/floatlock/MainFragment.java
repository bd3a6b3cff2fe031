package com.EvdeRix.floatlock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

/**
 * A settings screen built from R.xml.options. Clicking the show-symbol entry calls
 * LockWindow.showLockSymbol. While resumed, it listens to the default SharedPreferences. A change
 * to the show-notification key sends a SHOW or HIDE action to MainService; a change to any other
 * key restarts LockWindow so it rereads the timeout and opacity.
 */
public class MainFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected String mShowNotificationKey;
    protected String mOpacityKey;
    protected String mTimeoutKey;
    protected String mShowSymbolKey;

    protected Preference showSymbolPreference;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The XML must be loaded before initPreferences, because findPreference looks in the
        // inflated hierarchy; without it showSymbolPreference would be null.
        addPreferencesFromResource(R.xml.options);

        initKeys();
        initPreferences();
    }

    private void initKeys() {
        mShowNotificationKey = getString(R.string.preference_show_notification_key);
        mOpacityKey = getString(R.string.preference_opacity_key);
        mTimeoutKey = getString(R.string.preference_timeout_key);
        mShowSymbolKey = getString(R.string.preference_show_symbol_key);
    }

    private void initPreferences() {
        showSymbolPreference = findPreference(mShowSymbolKey);

        showSymbolPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LockWindow.showLockSymbol(getActivity());
                // Returning false leaves the click to the preference's default handling as well.
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here and unregistered in onPause, so changes are only handled while the
        // screen is visible.
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (mShowNotificationKey.equals(key)) {
            boolean showNotificationDef = getResources().getBoolean(R.bool.preference_show_notification_default);
            boolean showNotification = sp.getBoolean(key, showNotificationDef);
            // For example, turning the option on sends SHOW, and MainService moves into the
            // foreground.
            String action = showNotification ? Constants.ACTION__SHOW_NOTIFICATION : Constants.ACTION__HIDE_NOTIFICATION;
            Context context = getActivity();
            Intent mainService = new Intent(context, MainService.class);
            mainService.setAction(action);
            context.startService(mainService);
        } else {
            // Any other key, including positions LockWindow saves after a drag, triggers this
            // restart.
            LockWindow.update(getActivity());
        }
    }
}
