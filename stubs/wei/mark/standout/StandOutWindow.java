/*
 * Stand-in for the StandOut floating-window library's StandOutWindow, which no registry here
 * serves. Written from LockWindow's calls: only the members it and its callers use.
 */
package wei.mark.standout;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * A service that keeps floating windows, each under an int id, on the WindowManager.
 */
public abstract class StandOutWindow extends Service {

    static final String ACTION_SHOW = "SHOW";
    static final String ACTION_HIDE = "HIDE";
    static final String ACTION_CLOSE = "CLOSE";
    static final String ACTION_REFRESH = "REFRESH";
    static final String EXTRA_ID = "id";

    private final SparseArray<Window> mWindows = new SparseArray<>();
    private WindowManager mWindowManager;

    public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return getIntent(context, cls, ACTION_SHOW, id);
    }

    public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return getIntent(context, cls, ACTION_CLOSE, id);
    }

    public static Intent getRefreshIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return getIntent(context, cls, ACTION_REFRESH, id);
    }

    public static void hide(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(getIntent(context, cls, ACTION_HIDE, id));
    }

    private static Intent getIntent(Context context, Class<? extends StandOutWindow> cls, String action, int id) {
        return new Intent(context, cls).setAction(action).putExtra(EXTRA_ID, id);
    }

    public abstract String getAppName();

    public abstract int getAppIcon();

    public abstract View createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    public int getFlags(int id) {
        return 0;
    }

    public String getPersistentNotificationMessage(int id) {
        return null;
    }

    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    /**
     * Asked before a hide intent takes window id away; true keeps it up.
     */
    public boolean onHide(int id, Window window) {
        return false;
    }

    /**
     * Asked when a drag starts on a window whose flags hold FLAG_BODY_MOVE_ENABLE; true lets the
     * window follow the finger.
     */
    public boolean onMoveStarted(Window window) {
        return false;
    }

    public boolean onMoveFinished(Window window) {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            int id = intent.getIntExtra(EXTRA_ID, 0);
            if (ACTION_SHOW.equals(action)) {
                show(id);
            } else if (ACTION_HIDE.equals(action)) {
                hide(id, true);
            } else if (ACTION_CLOSE.equals(action)) {
                hide(id, false);
            } else if (ACTION_REFRESH.equals(action)) {
                refresh(id);
            }
        }
        return START_NOT_STICKY;
    }

    public final void show(int id) {
        if (mWindows.get(id) != null) {
            return;
        }
        Window window = new Window(this, id);
        createAndAttachView(id, window);
        StandOutLayoutParams params = getParams(id, window);
        if ((getFlags(id) & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        mWindowManager.addView(window, params);
        mWindows.put(id, window);

        Intent intent = getPersistentNotificationIntent(id);
        PendingIntent tap = intent == null ? null
                : PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(getClass().hashCode(), new NotificationCompat.Builder(this)
                .setSmallIcon(getAppIcon())
                .setContentTitle(getAppName())
                .setContentText(getPersistentNotificationMessage(id))
                .setContentIntent(tap)
                .build());
    }

    /**
     * Takes window id off the screen; with askOnHide, onHide may keep it up.
     */
    public final void hide(int id, boolean askOnHide) {
        Window window = mWindows.get(id);
        if (window == null || (askOnHide && onHide(id, window))) {
            return;
        }
        mWindowManager.removeView(window);
        mWindows.remove(id);
        if (mWindows.size() == 0) {
            stopForeground(true);
        }
    }

    private void refresh(int id) {
        Window window = mWindows.get(id);
        if (window != null) {
            mWindowManager.updateViewLayout(window, getParams(id, window));
        }
    }

    /**
     * Overlay window params placed from the top left at x, y, kept on the screen.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {

        public StandOutLayoutParams(int id, int width, int height, int x, int y, int opacityPercent) {
            super(width, height, TYPE_PHONE, FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            alpha = opacityPercent / 100f;
            moveTo(x, y);
        }

        public void moveTo(int x, int y) {
            Point screen = new Point();
            mWindowManager.getDefaultDisplay().getSize(screen);
            this.x = Math.max(0, Math.min(x, screen.x - width));
            this.y = Math.max(0, Math.min(y, screen.y - height));
        }
    }
}
