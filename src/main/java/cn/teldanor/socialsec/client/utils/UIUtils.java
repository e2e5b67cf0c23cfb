package cn.teldanor.socialsec.client.utils;

import android.content.Context;
import android.os.Build;

/**
 * Platform version and network checks used by the screens.
 */
public class UIUtils {

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= 8;
	}

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= 9;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= 11;
	}

	public static boolean isNetworkAvailable(Context context) {
		return Utils.isNetworkConnected(context);
	}
}
