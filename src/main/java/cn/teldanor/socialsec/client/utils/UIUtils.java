/*
 * Answers whether the device runs at least a given Android release, by comparing
 * Build.VERSION.SDK_INT with the release codes. It also answers whether a network is connected.
 */
package cn.teldanor.socialsec.client.utils;

import android.content.Context;
import android.os.Build;

/**
 * Platform version and network checks used by the screens.
 */
public class UIUtils {

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isNetworkAvailable(Context context) {
		// This delegates to Utils, so both helpers give the same answer from the active network.
		return Utils.isNetworkConnected(context);
	}
}
