package com.EvdeRix.floatlock.BroadcastListeners;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;

import com.EvdeRix.floatlock.OrientationService;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction(); 
		// SCREEN_ON & SCREEN AWAKE executes many times, although only woke up once. USER_PRESENT not executing many times.
		if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)){ 
	        Handler handler = new Handler();
	        // User needs a few seconds to adjust orientation, rather than relying on orientation events that will be received soon and could be glitched.
	        handler.postDelayed(startServiceRunnable(context), 5000);
	        // But we don't lay back, if user pressed any button to unlock or check if it's locked without unlocking, we get auto-rotate instantly 
	        // and telling user device is locked. When accelerometer event will be received, we do a second check to make sure the locked symbol is showing correctly.
	        startService(context);
		} else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			stopService(context);
		}
	}

	
	
    private Runnable startServiceRunnable(final Context context) {
	    return new java.lang.Runnable() {
	        @Override
	        public void run() {
	        	startService(context);
	        }
	    };
	}
	
	private void startService(Context context) {
		Intent serviceIntent = new Intent(context, OrientationService.class);
		context.startService(serviceIntent);
	}
	private void stopService(Context context) {
		Intent serviceIntent = new Intent(context, OrientationService.class);
	    context.stopService(serviceIntent);
	}
	
	/**
	 * KITKAT_WATCH is API 20, where DisplayManager gives per-display state; older versions fall
	 * back to PowerManager.
	 */
	public static boolean isScreenOn(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? isScreenOnApi20(context) : isScreenOnApiLess20(context);
	}

	
	
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private static boolean isScreenOnApi20(Context context){
		// The screen counts as on when any display is not STATE_OFF, which includes doze and
		// unknown states.
		boolean screenOn = false;
		DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		for (Display display : dm.getDisplays()) {
		    if (display.getState() != Display.STATE_OFF) {
		       screenOn = true;
		       break;
		    }
		}
		return screenOn;
	}
	
	
	private static boolean isScreenOnApiLess20(Context context){
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
	}
}
