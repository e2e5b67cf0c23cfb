/*
 * Shows a toast right away, for a short or long duration, from either a string resource id or a
 * literal text. The int and String overloads pick the matching Toast.makeText form.
 */
package cn.teldanor.socialsec.client.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short and long toasts from a string resource or a text.
 */
public class ToastHelper {

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static void showToastLong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
