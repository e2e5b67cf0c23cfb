/*
 * Stateless static helpers called from activities. startScanActivity opens QcodeScan in its
 * default certification mode, checkDeviceStatus puts a warning in front of work that needs
 * external storage, and initShareContext sets the Umeng share text.
 */
package cn.teldanor.socialsec.client.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import cn.teldanor.socialsec.client.activity.QcodeScan;
import cn.teldanor.socialsec.client.oversea.R;

import com.umeng.socialize.controller.UMServiceFactory;

/**
 * Helpers shared by the screens: open the scanner, check the device, set the share text.
 */
public class EZUtils {

	public static void startScanActivity(Activity activity) {
		// No "scan_mode" extra is added, so QcodeScan uses SCAN_BARCODE_FOR_CERT.
		Intent intent = new Intent(activity, QcodeScan.class);
		activity.startActivity(intent);
	}

	/**
	 * False with a warning dialog when the external storage is missing, otherwise true.
	 */
	public static boolean checkDeviceStatus(Activity activity) {
		if (!Utils.isSDAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// Non-cancelable, so the user must press the button, and pressing it closes the dialog
			// by itself.
			builder.setMessage(R.string.sdcard_unavailable)
					.setCancelable(false)
					.setPositiveButton(R.string.got_it,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			builder.show();
			// Returns at once; the dialog stays on screen while the caller goes on.
			return false;
		}
		return true;
	}

	public static void initShareContext(Activity activity) {
		// The share text comes from a string resource and is set on the service registered under
		// "com.umeng.share".
		UMServiceFactory.getUMSocialService("com.umeng.share").setShareContent(
				activity.getString(R.string.share_content));
	}
}
