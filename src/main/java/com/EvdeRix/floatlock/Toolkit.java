/*
 * Static helpers that convert between pixels and density-independent units using the system
 * display density, read integer and string resources, and read this package's version name and
 * version code. Both version readers return an empty string when the package lookup fails.
 */
package com.EvdeRix.floatlock;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

class Toolkit {
	static final String TAG = Toolkit.class.getName();
	//pxToDp
	public static int pxToDp(float px) {
	    // Rounds half up. For example, 45 px at density 2.0 gives 22.5 + 0.5 = 23.0, which floors
	    // to 23.
	    return (int) Math.floor((px / getDensity()) + 0.5f);
	}
	//mdpiDpToDeviceDpi
	public static float mdpiToDeviceDpi(float px) {
	    // Unlike the other two conversions, this one scales without rounding.
	    return px*getDensity();
	}
	
	//dpToPx
	static int dpToPx(int dp) {
        // For example, 10 dp at density 1.5 gives 15 + 0.5 = 15.5, which floors to 15.
        return (int) Math.floor((dp * getDensity()) + 0.5f);
	}
	private static float getDensity() {
		// Uses the system display metrics rather than a Context, so these helpers need no Context
		// argument.
		return Resources.getSystem().getDisplayMetrics().density;
	}
	
	protected static String getResStr(Context c, int ID) {
		return c.getString(ID); //=res/values/strings - String.xml
	}
	
	protected static int getResInt(Context c, int ID) {
		return c.getResources().getInteger(ID); //=res/values/ints - Integers.xml
	}
	
	//Get App Version (friendly name)
	static String getAppVersion(Context c){
		String versionName = "";
		try {
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			if (pInfo != null) {
				versionName = pInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}
	
	//Get Version Code (1,2,3)
	static String getCodeVersion(Context c) {
		String codeName = "";
		try {
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			if (pInfo != null) {
				// The int is boxed only so it can be turned into text. For example, 3 becomes "3".
				Integer codeNum =pInfo.versionCode;
				codeName = codeNum.toString();
			}		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return codeName;
	}
}
