package com.EvdeRix.floatlock.BroadcastListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.EvdeRix.floatlock.OrientationService;

/**
 * Stops the orientation service during a call and restarts it after the call ends.
 */
public class CallsBroadcastReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// If call is ringing or off hook.
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr) || 
				TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
			stopService(context);
		}
		//If call is idle, phone hung.
		if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr)) {
			// The handler binds to the looper of the receiving thread, which is the main thread
			// for manifest receivers.
			Handler handler = new Handler();
			// User needs a few seconds to adjust orientation, rather than relying on orientation events that will be received soon and could be glitched.
			handler.postDelayed(runServiceRunnable(context), 5000);
		}
	}
	Runnable runServiceRunnable(final Context context) {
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
}
