// Stand-in for the vendor's update SDK (not served by any registry): never finds an update.
package com.umeng.update;

import android.content.Context;

/**
 * Update agent stand-in: stores the Wi-Fi setting; an update check finds nothing.
 */
public class UmengUpdateAgent {
	private static boolean updateOnlyWifi = true;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	/** Finds no update: does nothing. */
	public static void update(Context context) {
	}
}
