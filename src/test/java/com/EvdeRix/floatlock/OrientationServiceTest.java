/*
 * Robolectric tests of OrientationService. They cover accelerometer readings while the rotation is
 * locked, the auto-rotate setting observer, configuration changes that move the symbol to its
 * saved place, and the screen and phone-call broadcasts that stop and later restart the service.
 * Sensor events go through the shadow sensor manager, and broadcasts are run on the main looper.
 * After each step, ServiceHost delivers the resulting service starts and stops, so the assertions
 * see their effect on running services and floating windows.
 */
package com.EvdeRix.floatlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class OrientationServiceTest {

    private final ServiceHost host = new ServiceHost();
    private final Application context = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        // Both fields are static and would carry over between tests. Each test starts from a 3000
        // ms symbol timeout and -1 as the last configuration orientation.
        LockWindow.mTimeoutMs = 3 * 1000;
        OrientationService.mLastConfigurationOrientation = -1;
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // Adds an accelerometer to the shadow sensor manager, and hold() sends its events to
        // whatever listeners are registered on it.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private void startOrientationService() throws Exception {
        context.startService(new Intent(context, OrientationService.class));
        host.deliver();
    }

    /** Holds the phone so that gravity pulls along (x, y) in its own axes. */
    private void hold(float x, float y) throws Exception {
        // z is 0, so all of gravity's 9.8 lies in the screen plane and the x to y split alone sets
        // the direction of the turn.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0))
                .setValues(new float[]{x, y, 0}).setTimestamp(1).build());
        // Delivers any service start the reading caused, such as the one that shows the symbol.
        host.deliver();
    }

    private void broadcast(Intent intent) throws Exception {
        context.sendBroadcast(intent);
        // The broadcast is dispatched on the main looper, so idling runs the receivers before
        // their recorded starts and stops are delivered.
        shadowOf(Looper.getMainLooper()).idle();
        host.deliver();
    }

    @Test
    public void lockedRotationShowsSymbolWhenTurnedToAnotherOrientation() throws Exception {
        startOrientationService();
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // While restricted input mode is on, turning the phone sideways shows no symbol.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        hold(-9.8f, 0);   // turned onto its side (90 degrees)
        assertEquals(0, ServiceHost.windows().size());

        shadowOf(keyguard).setinRestrictedInputMode(false);
        hold(0, 9.8f);    // back upright: the locked orientation
        hold(6.9f, 6.9f); // tilted between bands
        assertEquals(0, ServiceHost.windows().size());

        // A clear turn to another orientation, with restricted input mode off, brings the symbol
        // up.
        hold(9.8f, 0);    // turned onto its other side (270 degrees)
        assertEquals(1, ServiceHost.windows().size());
    }

    private void setAutoRotate(int value) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, value);
        // Announces the change on the setting's URI and idles the main looper, so a registered
        // ContentObserver sees it.
        context.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoRotateSwitchedOffLocksCurrentRotationUntilServiceIsDestroyed() throws Exception {
        setAutoRotate(1);
        startOrientationService();
        // The display turns to 90 degrees while auto-rotate is still on, so switching auto-rotate
        // off then locks that rotation.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        setAutoRotate(0);
        hold(0, 9.8f);    // back upright, away from the rotation just locked
        // Upright is now a different orientation from the locked 90 degrees, so the symbol shows.
        assertEquals(1, ServiceHost.windows().size());

        context.stopService(new Intent(context, OrientationService.class));
        host.deliver();
        // Destroying the service must leave no observer on ACCELEROMETER_ROTATION.
        assertTrue(shadowOf(context.getContentResolver()).getContentObservers(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).isEmpty());
    }

    @Test
    public void unlockedRotationRefreshesSymbolAtSavedPlace() throws Exception {
        // Auto-rotate is on and a landscape place of (10, 20) is saved.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.preference_landscape_symbol_location_x_key), 10)
                .putInt(context.getString(R.string.preference_landscape_symbol_location_y_key), 20).commit();
        startOrientationService();
        LockWindow.showLockSymbol(context);
        host.deliver();
        // In the starting orientation the symbol sits elsewhere than the landscape x of 10.
        assertTrue(ServiceHost.windows().get(0).getLayoutParams().x > 10);

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The test calls onConfigurationChanged on the running service itself after turning the
        // display, and the symbol then moves to the saved landscape place.
        host.get(OrientationService.class).onConfigurationChanged(new Configuration());
        host.deliver();
        assertEquals(10, ServiceHost.windows().get(0).getLayoutParams().x);
        assertEquals(20, ServiceHost.windows().get(0).getLayoutParams().y);
    }

    @Test
    public void screenOffStopsAndUserPresentStartsOrientationService() throws Exception {
        // MainService is started first with the hide action. The screen broadcasts below are
        // expected to act through it or through services it starts.
        context.startService(new Intent(context, MainService.class).setAction(Constants.ACTION__HIDE_NOTIFICATION));
        host.deliver();
        LockWindow.showLockSymbol(context);
        host.deliver();

        // Turning the screen off stops OrientationService and closes the symbol.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(host.running.containsKey(OrientationService.class));
        assertEquals(0, ServiceHost.windows().size());

        // User present starts the service again. After a later stop it returns only after 5000 ms:
        // it is absent at 4900 ms and present at 5000 ms.
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(host.running.containsKey(OrientationService.class));
        context.stopService(new Intent(context, OrientationService.class));
        host.idleFor(4900);
        assertFalse(host.running.containsKey(OrientationService.class));
        host.idleFor(100);
        assertTrue(host.running.containsKey(OrientationService.class));
    }

    @Test
    public void callsStopOrientationServiceUntilFiveSecondsAfterHangUp() throws Exception {
        startOrientationService();
        Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        // A ringing call stops OrientationService.
        broadcast(phoneState.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(host.running.containsKey(OrientationService.class));

        // The intent is reused, and putExtra replaces EXTRA_STATE. After IDLE the service stays
        // stopped for 4900 ms and is running again at 5000 ms.
        broadcast(phoneState.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        host.idleFor(4900);
        assertFalse(host.running.containsKey(OrientationService.class));
        host.idleFor(100);
        assertTrue(host.running.containsKey(OrientationService.class));
    }
}
