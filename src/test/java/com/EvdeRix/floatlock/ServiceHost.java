package com.EvdeRix.floatlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wei.mark.standout.ui.Window;

/**
 * Plays the system's part for services under Robolectric, which only records their starts and
 * stops: one instance per service class, created on its first start.
 */
class ServiceHost {
    /**
     * Keeps services in the order first started, which StartExample prints.
     */
    final Map<Class<?>, Service> running = new LinkedHashMap<>();

    /** Delivers every recorded stop, then every recorded start, until none is left. */
    void deliver() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Stops go first, so a service both stopped and started since the last call ends up as a
        // fresh instance. A stop recorded during the starts waits for the next call.
        while ((intent = application.getNextStoppedService()) != null) {
            Service service = running.remove(Class.forName(intent.getComponent().getClassName()));
            // Null for a service never started here, which is skipped.
            if (service != null) {
                service.onDestroy();
            }
        }
        // The list is polled again on each pass, so services started inside onStartCommand are run
        // too.
        while ((intent = application.getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (!running.containsKey(cls)) {
                // Like the system, create() runs once per instance, and onStartCommand runs for
                // every start.
                running.put(cls, Robolectric.buildService(cls, intent).create().get());
            }
            running.get(cls).onStartCommand(intent, 0, 0);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> cls) {
        return (T) running.get(cls);
    }

    /** Lets ms pass on the main looper, then delivers the services started meanwhile. */
    void idleFor(long ms) throws ClassNotFoundException {
        // Runs the tasks due within ms, such as timeouts and delayed restarts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliver();
    }

    /** The floating windows on the WindowManager. */
    static List<Window> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<Window> windows = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only StandOut windows count; toasts and other views are skipped.
            if (view instanceof Window) {
                windows.add((Window) view);
            }
        }
        return windows;
    }
}
