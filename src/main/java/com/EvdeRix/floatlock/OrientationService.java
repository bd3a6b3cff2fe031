/*
 * Tracks whether the screen's rotation is locked and shows a floating lock symbol when the device
 * is turned away from the locked orientation. onStartCommand reads the auto-rotate setting and
 * fills the shared static state, a content observer keeps that state current when the setting
 * changes, and an orientation sensor listener compares tilt angles with the locked rotation. When
 * the device is not locked, onConfigurationChanged refreshes the symbol after real screen
 * rotations. Both paths skip the symbol while the keyguard is showing. onDestroy undoes the
 * listener, the observer and the window.
 */
package com.EvdeRix.floatlock;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationService extends Service {
	protected static final int ANGLE_THRESHOLD = 8;
	/**
	 * These fields are static, so their values outlive a single service instance for as long as
	 * the process lives. Orientation values use the 0 to 3 rotation codes from getRotation, with
	 * -1 meaning none.
	 */
	protected static boolean  mIsOrientationLocked = false;
	protected static int 	  mLastOrientation = -2;		// Needs to be different than UserRotation (-1)
	protected static int      mLockedInOrientation = -1;
	protected static int	  mLastConfigurationOrientation = -1;	// ONLY USED WHEN ORIENTATION IS NOT LOCKED, WHEN ORIENTATION IS LOCKED - USE mLockedInOrientation.
	Handler mHandler;
	protected OrientationEventListener mOrientationEventListener;
	private IBinder m_binder;
	protected KeyguardManager mKeyguardMngr = null;
	protected SharedPreferences mSharedCutomPrefs = null;
	
	
	/* ############################################################
	 *   		 		Service Overrides
	 * ############################################################
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}
	
	@Override
	public void onCreate() {
		mHandler     = new Handler();
		mSharedCutomPrefs = this.getSharedPreferences("myCustomSharedPrefs", Context.MODE_PRIVATE);
		mKeyguardMngr = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		
		getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
				true, rotationObserver);
		
		final Context service = this;    
		// Angles arrive from 0 to 359, or as unknown. Readings are only acted on while the
		// rotation is locked.
		mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
		    @Override
		    public void onOrientationChanged(final int angle) {
		        if (mIsOrientationLocked) {
		            final int currentOrientation = getOrientationByAngle(angle);
		            
		            if (currentOrientation != -1) {
		            	final boolean showingKeyguard = mKeyguardMngr.inKeyguardRestrictedInputMode();
						// The symbol is shown only for a new orientation that differs from both
						// the locked and the last one. Recording it in mLastOrientation stops
						// repeated sensor readings at the same pose from showing it again.
						final boolean orientationChangedCase = mIsOrientationLocked && (mLockedInOrientation != currentOrientation && (mLastOrientation != currentOrientation));
		                
						if (orientationChangedCase) {
		                    // The orientation is recorded even when the keyguard hides the symbol,
		                    // so it is not shown again for that same pose after unlocking.
		                    mLastOrientation = currentOrientation;
		                    if (!showingKeyguard){
		                        // Orientation was changed!
		                        int delayTime = 0;	// No delay
		                        showSymbol(delayTime,service);
		                    }
		                } else if (mLockedInOrientation != -1 && (mLockedInOrientation == currentOrientation)) {
		                	// Locked Mode on and locked in specific position, but user turned the phone to basic position for a comfortable use!
		                	mLastOrientation = mLockedInOrientation;
		                }
		            }
		        }
		    }
		};
		
	}
	
		
	@Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only used while auto-rotate is on. In the locked case, the sensor listener above handles
        // changes.
        if (!mIsOrientationLocked) {
        	final int currentRotation = getRotation();
        	if (currentRotation != -1) {
            	if (mLastConfigurationOrientation != currentRotation) {
        			final boolean showingKeyguard = mKeyguardMngr.inKeyguardRestrictedInputMode();
        			// This is updated before the keyguard check, so a rotation that happens behind
        			// the lock screen does not trigger a refresh later.
        			mLastConfigurationOrientation = currentRotation;
        			if (!showingKeyguard){
        	        	refreshSymbol(this); //refresh to set correct symbol LockWindow Parameters
                    }
            	}
        	}
        }
    }
	public int getRotation() {
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Maps the Surface rotation constants to the same 0 to 3 codes that getOrientationByAngle
        // produces. Any other value gives -1.
        return (rotation == Surface.ROTATION_0? 0
        		: rotation == Surface.ROTATION_90? 1
        		: rotation == Surface.ROTATION_180? 2
        		: rotation == Surface.ROTATION_270? 3: -1);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    mOrientationEventListener.enable();
	    
	    // Surface rotation constants are 0 to 3, so this matches getRotation's codes. In the
	    // locked branch it is set again.
	    mLastOrientation = (((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation());
	    // A setting value of 1 means auto-rotate is on, so the rotation is not locked. If the
	    // setting is missing, the default of 0 treats the rotation as locked.
	    if (Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
        	mIsOrientationLocked = false;
        } else {
        	mIsOrientationLocked = true;
        	mLockedInOrientation = this.getRotation();
        	mLastOrientation = mLockedInOrientation;
        }
	    
	    // START_STICKY asks the system to restart the service after it is killed, which runs
	    // onStartCommand again to re-read the lock state.
	    return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
	    // Releases what onCreate and showSymbol set up. This stops sensor callbacks and observer
	    // callbacks from arriving after the service is gone.
	    mOrientationEventListener.disable();
	    getContentResolver().unregisterContentObserver(rotationObserver);
	    LockWindow.hide(this, LockWindow.class, 0);
	}
	
	
	/* ############################################################
	 *   		 		Service Methods
	 * ############################################################
	 */
	// Get symbol according to delay
	private void showSymbol(int delay, Context context) {
	    if (delay == 0) { //Immediately
	    	LockWindow.showLockSymbol(context);
	    } else {
	        // Clears every pending runnable on mHandler first, so only the latest delayed show is
	        // left.
	        mHandler.removeCallbacksAndMessages(null);
	        mHandler.postDelayed(showSymbolRunnable(context), delay);
	    }
	}
	
	// Runnable to get symbol delayed
	private Runnable showSymbolRunnable(final Context context) {
	    return new java.lang.Runnable() {
	        @Override
	        public void run() {
	        	LockWindow.showLockSymbol(context);
	        }
	    };
	}
	
	// Refresh symbol immediately, remove all callbacks.
	private void refreshSymbol(Context context) {
		// Cancels any pending delayed show so that it cannot override the refreshed symbol.
		mHandler.removeCallbacksAndMessages(null);
		LockWindow.onOrientationChanged(context);
	}

	private boolean isReversedLandscape(int orientation) {
	    // Readings within ANGLE_THRESHOLD degrees of the target count as a match. For example, 82
	    // to 98 counts as 90.
	    return (orientation >= 90 - ANGLE_THRESHOLD) && (orientation <= 90 + ANGLE_THRESHOLD);
	}
	private boolean isLandscape(int orientation) {
	    return (orientation >= 270 - ANGLE_THRESHOLD) && (orientation <= 270 + ANGLE_THRESHOLD);
	}
	private boolean isPortrait(int orientation) {
	    // Portrait straddles the wrap-around, so both 0 to 8 and 352 to 360 match.
	    return (orientation >= 0 && orientation <= ANGLE_THRESHOLD) ||
	    	   (orientation <= 360 && orientation >= 360 - ANGLE_THRESHOLD);
	}
	
	/**
	 * For example, 265 gives 1 and 95 gives 3, while 45 or 180 gives -1, which the listener
	 * ignores. Upside-down portrait near 180 never maps to 2.
	 */
	private int getOrientationByAngle(int angle) {
		return isPortrait(angle)? 0
				: isLandscape(angle)? 1
				: isReversedLandscape(angle)? 3: -1;
	}
	
	private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
        	// When the setting changes, the current rotation becomes the new reference for all
        	// three fields. This keeps the sensor path and the configuration path from reacting to
        	// the rotation the user just chose.
        	mLockedInOrientation = getRotation();
        	mLastOrientation = mLockedInOrientation;
        	mLastConfigurationOrientation = mLockedInOrientation; //Keep fetching it to know which orientation we changed from, so we don't run the symbol refreshing again.
        	int accelerometerState = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        	// This matches onStartCommand's rule: any value other than 1 means the rotation is
        	// locked.
        	mIsOrientationLocked = !(accelerometerState == 1) ;
        }
    };
}
