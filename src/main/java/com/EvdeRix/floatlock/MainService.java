package com.EvdeRix.floatlock;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.EvdeRix.floatlock.BroadcastListeners.UserPresentBroadcastReceiver;

/**
 * A sticky background service. onStartCommand maps the SHOW and HIDE actions to entering or
 * leaving the foreground with an ongoing notification. On every start, including a restart with a
 * null intent, it also launches OrientationService when the screen is on. From onCreate to
 * onDestroy it keeps a UserPresentBroadcastReceiver registered for screen-off broadcasts. Tapping
 * the notification sends LockWindow's show intent for window 0 through a service PendingIntent.
 */
public class MainService extends Service {

    private static final int NOTIFICATION_ID = 1;

    private UserPresentBroadcastReceiver mUserPresentBroadcastReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system may restart the service with a null intent; then only the
        // screen check below runs.
        if (intent != null) {
            String action = intent.getAction();

            if (Constants.ACTION__SHOW_NOTIFICATION.equals(action)) {
                showNotification();
            }
            else if (Constants.ACTION__HIDE_NOTIFICATION.equals(action)) {
                hideNotification();
            }
            else {
                // An intent without an action also lands here and logs "null".
                Log.w(Toolkit.TAG, "Unknown action for startCommand: " + action);
            }
        }

        // Checked on every start, whatever the action was.
        if (UserPresentBroadcastReceiver.isScreenOn(this))
        {
            Intent orientationServiceIntent = new Intent(this, OrientationService.class);
            startService(orientationServiceIntent);
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        mUserPresentBroadcastReceiver = new UserPresentBroadcastReceiver();
        // Only screen-off broadcasts reach the receiver.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mUserPresentBroadcastReceiver, intentFilter);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as the
        // service.
        unregisterReceiver(mUserPresentBroadcastReceiver);
        super.onDestroy();
    }

    private void hideNotification() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    private void showNotification() {

        Notification n = getPersistentNotification();
        // FLAG_NO_CLEAR keeps the notification when the user clears all notifications.
        n.flags |= Notification.FLAG_NO_CLEAR;

        // The same id is used for each show, so showing again replaces the notification instead of
        // adding a second one.
        startForeground(getClass().hashCode() + 1, n);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @NonNull
    private Notification getPersistentNotificationJB() {

        Intent intent = getPersistentNotificationIntent();
        PendingIntent pendingIntent = null;
        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
            // extras. A tap starts LockWindow's service with the show intent.
            pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        int icon = getAppIcon();
        String title = getPersistentNotificationTitle();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setOngoing(true)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setContentTitle(title);

        // PRIORITY_MIN gives the notification the lowest rank in the shade.
        mBuilder.setPriority(Notification.PRIORITY_MIN);

        return mBuilder.build();
    }

    @NonNull
    private Notification getPersistentNotification() {
        // Jelly Bean and later get the ongoing, minimum-priority form; older versions get one with
        // a text line and a timestamp.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                ? getPersistentNotificationJB() : getPersistentNotificationPreJB();
    }

    @NonNull
    public Notification getPersistentNotificationPreJB() {
        int icon = getAppIcon();
        long when = System.currentTimeMillis();
        String contentTitle = getPersistentNotificationTitle();
        String contentText = getString(R.string.string_click_to_show);
        Intent notificationIntent = getPersistentNotificationIntent();
        PendingIntent pending = null;
        if (notificationIntent != null) {
            pending = PendingIntent.getService(this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // Unlike the Jelly Bean form, this one is not marked ongoing and is set to auto-cancel,
        // relying on FLAG_NO_CLEAR from showNotification.
        return builder
                .setContentIntent(pending)
                .setSmallIcon(icon)
                .setAutoCancel(true)
                .setWhen(when)
                .setContentTitle(contentTitle)
                .setContentIntent(pending)
                .setContentText(contentText)
                .build();
    }

    private int getAppIcon() {
        return R.drawable.ic_notification;
    }

    private String getPersistentNotificationTitle() {
        return getString(R.string.app_name)+" running";
    }

    private Intent getPersistentNotificationIntent() {
        // Targets window 0, the normal lock symbol.
        return LockWindow.getShowIntent(this, LockWindow.class, 0);
    }
}
