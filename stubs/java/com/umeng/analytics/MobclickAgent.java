// Stand-in for the vendor's analytics SDK (not served by any registry): records nothing.
package com.umeng.analytics;

import android.content.Context;

/**
 * Analytics agent stand-in: page start and end calls do nothing.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
