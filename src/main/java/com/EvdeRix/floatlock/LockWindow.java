package com.EvdeRix.floatlock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * A StandOut floating window that shows a toggle button, mirrors the system auto-rotate setting,
 * and flips it when tapped. Window id 0 is the normal symbol and id 1 is the move symbol. A long
 * press swaps between them, stepping mState through NORMAL, MOVEABLE and MOVING. After a drag,
 * onMoveFinished saves the position for the current orientation in SharedPreferences, and
 * getParams reads it back to place the window. The static entry points share one static handler
 * and timeout, so the most recent call decides when window 0 auto-hides.
 */
public class LockWindow extends StandOutWindow {

    private enum State {
        NORMAL,
        MOVEABLE,
        MOVING
    }

    /**
     * NORMAL means a tap toggles the rotation lock. MOVEABLE allows a drag to start. MOVING lasts
     * from onMoveStarted until 200 ms after the drag ends.
     */
    State mState;
    Handler mMoveFinishedHandler = null;
    SharedPreferences sp = null;

    /**
     * Integer.MAX_VALUE until a position has been saved, and getParams passes that value through
     * unchanged; comparing these with an int unboxes them, so the comparison is by value.
     */
    Integer mLastPortraitLocationX;
    Integer mLastPortraitLocationY;
    Integer mLastLandscapeLocationX;
    Integer mLastLandscapeLocationY;
    int mOpacityPercent;
    String mOpacityKey;
    int mOpacityDefaultPercent;
    String mTimeoutKey;
    String portraitLocationXKey;
    String portraitLocationYKey;
    String landscapeLocationXKey;
    String landscapeLocationYKey;

    public LockWindow() {
        super();
        mState = State.NORMAL;
    }

    /**
     * One handler for the whole process, created on first use; clearing it before each post means
     * at most one pending hide exists.
     */
    static Handler mHideHandler = null;
    static int DEFAULT_TIMEOUT_MS;
    /**
     * Holds 3000 ms until the first onStartCommand reads the preference; being static, later
     * static calls use the last value read.
     */
    static int mTimeoutMs = 3*1000;

    @Override
    public void onCreate() {
        super.onCreate();
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        portraitLocationXKey = getString(R.string.preference_portrait_symbol_location_x_key);
        portraitLocationYKey = getString(R.string.preference_portrait_symbol_location_y_key);
        landscapeLocationXKey = getString(R.string.preference_landscape_symbol_location_x_key);
        landscapeLocationYKey = getString(R.string.preference_landscape_symbol_location_y_key);

        mLastPortraitLocationX = sp.getInt(portraitLocationXKey, Integer.MAX_VALUE);
        mLastPortraitLocationY = sp.getInt(portraitLocationYKey, Integer.MAX_VALUE);
        mLastLandscapeLocationX = sp.getInt(landscapeLocationXKey, Integer.MAX_VALUE);
        mLastLandscapeLocationY = sp.getInt(landscapeLocationYKey, Integer.MAX_VALUE);

        // The resource is in seconds, so for example 5 becomes 5000 ms.
        DEFAULT_TIMEOUT_MS = getResources().getInteger(R.integer.preference_timeout_seconds_default)*1000;
        mTimeoutKey = getString(R.string.preference_timeout_key);

        mOpacityKey = getString(R.string.preference_opacity_key);
        mOpacityDefaultPercent = getResources().getInteger(R.integer.preference_opacity_percentage_default);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The preference is stored in seconds
        mTimeoutMs = sp.getInt(mTimeoutKey, DEFAULT_TIMEOUT_MS/1000)*1000;
        mOpacityPercent = sp.getInt(mOpacityKey,mOpacityDefaultPercent);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts the service without an action so that onStartCommand rereads the timeout and opacity.
     */
    static public void update(Context context) {
        Intent service = new Intent(context, LockWindow.class);
        context.startService(service);
    }

    /**
     * Removes the move symbol and refreshes window 0 so getParams picks the stored position for
     * the new orientation, then restarts the hide timer.
     */
    static public void onOrientationChanged(Context context) {
        hide(context, LockWindow.class, 1);
        context.startService(getRefreshIntent(context, LockWindow.class, 0));

        hideLockSymbol(mTimeoutMs, context);
    }

    static public void showLockSymbol(Context context) {
        context.startService(getShowIntent(context, LockWindow.class, 0));
        hideLockSymbol(mTimeoutMs, context);
    }

    /**
     * Clearing all callbacks first means repeated calls push the hide back instead of stacking,
     * for example two shows 1 s apart hide 1 s later than one show would.
     */
    private static void hideLockSymbol(int delayMs, Context context) {
        if (mHideHandler == null) {
            mHideHandler = new Handler();
        }

        // Remove any existing callbacks to the handler
        mHideHandler.removeCallbacksAndMessages(null);

        mHideHandler.postDelayed(hideRunnable(context), delayMs);
    }

    /**
     * Called on entering move mode so the symbol stays up while it is being placed.
     */
    private void cancelHideRunnables() {
        // Remove any existing callbacks to the handler
        if (mHideHandler != null) {
            mHideHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Until this runs, mState stays MOVING, so onSymbolLongClick ignores long presses and
     * onMoveStarted refuses a new drag.
     */
    private void setMoveFinished(int delayMs) {
        if (mMoveFinishedHandler == null) {
            mMoveFinishedHandler = new Handler();
        }

        // Remove any existing callbacks to the handler
        mMoveFinishedHandler.removeCallbacksAndMessages(null);

        mMoveFinishedHandler.postDelayed(setMoveFinishedRunnable(), delayMs);
    }


    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }

    @Override
    public int getAppIcon() {
        return android.R.drawable.ic_menu_close_clear_cancel;
    }

    @Override
    public View createAndAttachView(int id, FrameLayout frame) {

        int layout = R.layout.layout_lock;

        // Choosing the layout also sets mState, which getFlags and the click listener read.
        switch (id) {
            case 1:
                mState = State.MOVEABLE;
                layout = R.layout.layout_lock_move;
                break;
            default:
                mState = State.NORMAL;
                break;
        }

        // inflate the lock symbol layout into the frame
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layout, frame, true);

        // The inflated layout must contain a ToggleButton with id lockButton; that button becomes
        // the window's view.
        ToggleButton lockSymbol = (ToggleButton)frame.findViewById(R.id.lockButton);

        initLockSymbolView(lockSymbol);

        return lockSymbol;
    }

    private void initLockSymbolView(final ToggleButton lockSymbol) {

        lockSymbol.setOnClickListener(getOnClickListener(lockSymbol));

        lockSymbol.setOnLongClickListener(getOnLongClickListener());

        boolean unlocked = isOrientationUnLocked();
        // Checked means locked, so auto-rotate off shows as checked.
        lockSymbol.setChecked(!unlocked);
    }

    @Override
    public StandOutLayoutParams getParams(int id, Window window) {

        // getDimension returns pixels for the current density, and the cast drops the fraction.
        int sizeInPx = (int)getResources().getDimension(R.dimen.lock_symbol_size_dp);
        int x, y;

        // Portrait and landscape keep separate saved positions, chosen by the current display
        // rotation.
        if (isPortrait()) {
            x = mLastPortraitLocationX;
            y = mLastPortraitLocationY;
        }
        else {
            x = mLastLandscapeLocationX;
            y = mLastLandscapeLocationY;
        }

        return new StandOutLayoutParams(id, sizeInPx, sizeInPx,
                x, y, mOpacityPercent);
    }

    @Override
    public int getFlags(int id) {

        // The window never takes focus; dragging the body is allowed only in MOVEABLE or MOVING.
        int flags = super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;

        if (mState == State.MOVEABLE || mState == State.MOVING) {
            flags |= StandOutFlags.FLAG_BODY_MOVE_ENABLE;
        }

        return flags;
    }

    @Override
    public String getPersistentNotificationMessage(int id) {
        return "Click to close the SimpleWindow";
    }

    @Override
    public Intent getPersistentNotificationIntent(int id) {
        // Tapping the persistent notification closes the window with this id.
        return StandOutWindow.getCloseIntent(this, LockWindow.class, id);
    }

    private Runnable setMoveFinishedRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                mState = State.MOVEABLE;
            }
        };
    }

    private static Runnable hideRunnable(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                // Hides only window 0; the move symbol, window 1, is left alone.
                LockWindow.hide(context, LockWindow.class, 0);
            }
        };
    }

    @Override
    public boolean onHide(int id, Window window) {
        // Any hide returns the state machine to NORMAL.
        mState = State.NORMAL;
        return super.onHide(id, window);
    }

    private View.OnClickListener getOnClickListener(final ToggleButton lockSymbol) {
        final StandOutWindow window = this;
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In NORMAL, toggles the rotation lock and hides the symbol after 100 ms.
                // Otherwise, the ToggleButton has already flipped itself on the click, so flipping
                // it back keeps its look unchanged while in move mode.
                if (mState == State.NORMAL) {
                    doClick();
                    hideLockSymbol(100, window);
                }
                else {
                    lockSymbol.setChecked(!lockSymbol.isChecked());
                }
            }
        };
    }

    private synchronized View.OnLongClickListener getOnLongClickListener() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onSymbolLongClick(v.getContext());
            }
        };
    }

    /**
     * NORMAL becomes MOVEABLE: the hide timer is cancelled and window 1 replaces window 0.
     * MOVEABLE becomes NORMAL: the timer restarts and window 0 returns. In MOVING the method
     * returns false, so the long press is not consumed.
     */
    private synchronized boolean onSymbolLongClick(Context context) {
        boolean result = true;

        switch (mState) {
            case NORMAL:
                cancelHideRunnables();
                mState = State.MOVEABLE;
                switchToMoveSymbol();
                vibrate();
                Toast.makeText(context, R.string.string_long_click_to_set_location, Toast.LENGTH_SHORT).show();
                break;

            case MOVEABLE:
                mState = State.NORMAL;
                hideLockSymbol(mTimeoutMs, context);
                vibrate();
                switchToNormalSymbol();
                Toast.makeText(context, R.string.string_location_set, Toast.LENGTH_SHORT).show();
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    private void switchToMoveSymbol() {
        hide(0, false);
        show(1);
    }

    private void switchToNormalSymbol() {
        hide(1, false);
        show(0);
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A 100 ms buzz confirms each mode change.
        v.vibrate(100);
    }

    private void doClick() {
        // If auto-rotate is on, it is locked at the current rotation; otherwise auto-rotate is
        // switched back on.
        if (isOrientationUnLocked()) {
            lockOrientation(getOrientation());
        }
        else {
            unlockOrientation();
        }
    }

    private int getOrientation() {
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Returns one of the Surface.ROTATION_* constants for the default display.
        return display.getRotation();
    }

    private boolean isPortrait() {
        int orientation = getOrientation();
        // ROTATION_0 and ROTATION_180 count as portrait; 90 and 270 count as landscape.
        return (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180);
    }

    private boolean isOrientationUnLocked(){
        // An absent setting reads as 0, which is treated as locked.
        return (Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
    }

    private void lockOrientation(int orientation) {
        // USER_ROTATION is written before auto-rotate is turned off, so the rotation the system
        // falls back to is the current one.
        Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, orientation);
        Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    private void unlockOrientation() {
        Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    }

    @Override
    public boolean onMoveStarted(Window window) {
        boolean result = false;

        // A drag is accepted, and the state moves to MOVING, only from MOVEABLE.
        if (mState == State.MOVEABLE) {
            mState = State.MOVING;
            result = true;
        }

        return result;
    }

    @Override
    public boolean onMoveFinished(Window window) {

        StandOutLayoutParams params = window.getLayoutParams();

        int orientation = getOrientation();

        // Uses the same rotation test as isPortrait, so the slot saved here is the one getParams
        // later reads.
        if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
            onUpdatePortrait(params);
        }
        else {
            onUpdateLandscape(params);
        }

        // Returns to MOVEABLE 200 ms after the drag ends.
        setMoveFinished(200);

        return true;
    }

    private boolean onUpdatePortrait(StandOutLayoutParams params) {
        boolean result = false;
        // For example, stored (120, 300) and a drop at (120, 310) differ, so both coordinates are
        // written; an unchanged position writes nothing. The method returns false on either path.
        if (mLastPortraitLocationX != params.x || mLastPortraitLocationY != params.y) {
            mLastPortraitLocationX = params.x;
            mLastPortraitLocationY = params.y;

            SharedPreferences.Editor editor = sp.edit();

            editor.putInt(portraitLocationXKey, mLastPortraitLocationX);
            editor.putInt(portraitLocationYKey, mLastPortraitLocationY);

            // apply writes in the background, but the fields are already updated, so the next
            // getParams uses the new spot.
            editor.apply();

            result = false;
        }
        return result;
    }

    private boolean onUpdateLandscape(StandOutLayoutParams params) {
        boolean result = false;
        // Same rule as onUpdatePortrait, using the landscape fields and keys.
        if (mLastLandscapeLocationX != params.x || mLastLandscapeLocationY != params.y) {
            mLastLandscapeLocationX = params.x;
            mLastLandscapeLocationY = params.y;

            SharedPreferences.Editor editor = sp.edit();

            editor.putInt(landscapeLocationXKey, mLastLandscapeLocationX);
            editor.putInt(landscapeLocationYKey, mLastLandscapeLocationY);

            editor.apply();

            result = false;
        }
        return result;
    }
}
