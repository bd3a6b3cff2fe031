/*
 * Robolectric tests of the floating lock symbol that the show-symbol preference brings up. They
 * cover its size, opacity, timeout and notification tap, rotation locking by click, and move mode
 * with its stored location for each orientation. Each test drives MainActivity's settings fragment
 * and lets ServiceHost turn recorded service starts into real onStartCommand calls. Time passes
 * through host.idleFor, which idles the main looper and then delivers pending starts. The order is
 * therefore always: act, then deliver or idle, then assert.
 */
package com.EvdeRix.floatlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import wei.mark.standout.StandOutWindow.StandOutLayoutParams;
import wei.mark.standout.ui.Window;

@RunWith(RobolectricTestRunner.class)
public class LockWindowTest {

    private final ServiceHost host = new ServiceHost();
    private MainActivity activity;
    private MainFragment fragment;
    private SharedPreferences sp;
    private ContentResolver resolver;

    @Before
    public void start() throws Exception {
        // mTimeoutMs is a static field, so each test resets it here. 3000 ms is the total that the
        // 2900 + 100 ms split in the timeout test relies on.
        LockWindow.mTimeoutMs = 3 * 1000;
        activity = Robolectric.setupActivity(MainActivity.class);
        fragment = (MainFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        resolver = activity.getContentResolver();
        // Runs the service starts that MainActivity.onCreate recorded, so the services are live
        // before any test step.
        host.deliver();
    }

    private ToggleButton clickShowSymbol() throws Exception {
        // Clicks the preference as a user would. Its effect on the symbol window is seen only once
        // host.deliver() runs the service starts it recorded.
        fragment.findPreference(activity.getString(R.string.preference_show_symbol_key))
                .performClick(fragment.getPreferenceScreen());
        host.deliver();
        return symbol();
    }

    private ToggleButton symbol() {
        // Fails unless exactly one floating window is up, so every caller also checks that the
        // symbol is the only window.
        assertEquals(1, ServiceHost.windows().size());
        return (ToggleButton) ServiceHost.windows().get(0).findViewById(R.id.lockButton);
    }

    private static void touch(Window window, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain gives raw coordinates equal to x and y here, and those are what a
        // drag on Window measures.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void showSymbolPreferenceShowsSymbolUntilTimeout() throws Exception {
        clickShowSymbol();
        StandOutLayoutParams params = ServiceHost.windows().get(0).getLayoutParams();
        int size = (int) activity.getResources().getDimension(R.dimen.lock_symbol_size_dp);
        assertEquals(size, params.width);
        assertEquals(size, params.height);
        // An alpha of 0.7 means an opacity of 70 percent, since StandOutLayoutParams sets alpha to
        // opacityPercent / 100.
        assertEquals(0.7f, params.alpha, 0.001f);

        // With the 3000 ms timeout, the symbol is still up after 2900 ms and gone after 3000 ms.
        host.idleFor(2900);
        assertEquals(1, ServiceHost.windows().size());
        host.idleFor(100);
        assertEquals(0, ServiceHost.windows().size());

        clickShowSymbol();
        // Tapping the foreground notification is expected to take the symbol down.
        Notification notification = shadowOf(host.get(LockWindow.class)).getLastForegroundNotification();
        notification.contentIntent.send();
        host.deliver();
        assertEquals(0, ServiceHost.windows().size());
    }

    @Test
    public void clickTogglesRotationLock() throws Exception {
        // Auto-rotate is on and the display is at 90 degrees, so the symbol first shows unchecked,
        // which means unlocked.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ToggleButton symbol = clickShowSymbol();
        assertFalse(symbol.isChecked());

        // A click turns auto-rotate off and pins USER_ROTATION to the current 90 degrees. The
        // window then closes within another 100 ms.
        symbol.performClick();
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Surface.ROTATION_90, Settings.System.getInt(resolver, Settings.System.USER_ROTATION));
        assertTrue(symbol.isChecked());
        host.idleFor(100);
        assertEquals(0, ServiceHost.windows().size());

        // When shown again while the rotation is locked, the symbol comes up checked, and a second
        // click turns auto-rotate back on.
        symbol = clickShowSymbol();
        assertTrue(symbol.isChecked());
        symbol.performClick();
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void moveModeSavesDraggedLocationPerOrientation() throws Exception {
        // A long click enters move mode, shown by the toast and the Move label. Idling 5000 ms,
        // past the 3000 ms timeout, shows that the symbol stays up while in move mode.
        clickShowSymbol().performLongClick();
        assertEquals(activity.getString(R.string.string_long_click_to_set_location), ShadowToast.getTextOfLatestToast());
        ToggleButton symbol = symbol();
        assertEquals("Move", symbol.getText().toString());
        host.idleFor(5000);
        Window window = ServiceHost.windows().get(0);

        // Down at raw (20, 20) and up at (-30, -80) is a drag of (-50, -100). That is about 112
        // px, past the touch slop. The window follows it and the new place is stored under the
        // portrait keys.
        int x = window.getLayoutParams().x, y = window.getLayoutParams().y;
        touch(window, MotionEvent.ACTION_DOWN, 20, 20);
        touch(window, MotionEvent.ACTION_MOVE, -30, -80);
        touch(window, MotionEvent.ACTION_UP, -30, -80);
        assertEquals(x - 50, window.getLayoutParams().x);
        assertEquals(y - 100, window.getLayoutParams().y);
        assertEquals(x - 50, sp.getInt(activity.getString(R.string.preference_portrait_symbol_location_x_key), -1));
        assertEquals(y - 100, sp.getInt(activity.getString(R.string.preference_portrait_symbol_location_y_key), -1));

        // After a turn to 270 degrees, a drag of (+40, 0) is stored under the landscape keys as x
        // - 10, that is (x - 50) + 40, with y - 100 unchanged.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        host.idleFor(200);
        touch(window, MotionEvent.ACTION_DOWN, 20, 20);
        touch(window, MotionEvent.ACTION_MOVE, 60, 20);
        touch(window, MotionEvent.ACTION_UP, 60, 20);
        assertEquals(x - 10, sp.getInt(activity.getString(R.string.preference_landscape_symbol_location_x_key), -1));
        assertEquals(y - 100, sp.getInt(activity.getString(R.string.preference_landscape_symbol_location_y_key), -1));

        // In move mode a click neither toggles the button nor writes ACCELEROMETER_ROTATION, which
        // stays at the -1 default because it was never set.
        boolean checked = symbol.isChecked();
        symbol.performClick();
        assertEquals(checked, symbol.isChecked());
        assertEquals(-1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, -1));

        host.idleFor(200);
        // A second long click leaves move mode, shown by the location-set toast and the label
        // going back to Locked.
        symbol.performLongClick();
        assertEquals(activity.getString(R.string.string_location_set), ShadowToast.getTextOfLatestToast());
        assertEquals("Locked", symbol().getText().toString());
    }

    @Test
    public void changedOpacityAndTimeoutApplyToNextShow() throws Exception {
        // Opacity 40 gives an alpha of 0.4 on the next show, and a timeout value of 1 is expected
        // to close the symbol within 1000 ms.
        sp.edit().putInt(activity.getString(R.string.preference_opacity_key), 40)
                .putInt(activity.getString(R.string.preference_timeout_key), 1).commit();
        // Delivers any service start recorded since setup, so none of them is left pending when
        // the symbol is shown.
        host.deliver();

        clickShowSymbol();
        assertEquals(0.4f, ServiceHost.windows().get(0).getLayoutParams().alpha, 0.001f);
        host.idleFor(1000);
        assertEquals(0, ServiceHost.windows().size());
    }
}
