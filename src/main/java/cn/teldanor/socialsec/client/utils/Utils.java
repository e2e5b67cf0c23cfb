/*
 * Static helpers that the screens and upload tasks share. They convert units and read the screen
 * size, and they probe camera, storage, network and location. All capture and zip paths come from
 * getEzidFolder on external storage: each passport id has its own folder of media files, and its
 * zip sits beside that folder. The last checks decide whether a person's status and a stored task
 * are ready for recording and upload.
 */
package cn.teldanor.socialsec.client.utils;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.data.TaskInfo;

/**
 * General static helpers: device checks, screen sizes, media file paths and task checks.
 */
public class Utils {

	/**
	 * Converts density independent pixels to pixels.
	 */
	public static int DPtoPX(int dp, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// The added 0.5 rounds to the nearest pixel instead of truncating. For example, 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5 rather than 4.
		return (int) (dp * density + 0.5f);
	}

	public static int getActualScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		// getMetrics fills the fresh DisplayMetrics with the default display's current size, so
		// the result follows rotation at the time of the call.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public static int getActualScreenHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * Whether the device has a camera.
	 */
	public static boolean checkCameraHardware(Context context) {
		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Whether the external storage is mounted.
	 */
	public static boolean isSDAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, and that counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/**
	 * The cache folder under the ezid folder on external storage.
	 */
	public static File getCacheDir() {
		return new File(getEzidFolder(), "cache");
	}

	/**
	 * The file for a media type (Constants.MEDIA_TYPE_*) in the folder of the passport id; the
	 * same type always gives the same file. Null when the storage or the folder is unavailable.
	 */
	public static File getOutputMediaFile(int type, String passportId) {
		if (!isSDAvailable()) {
			return null;
		}
		String fileName;
		// The name depends only on type and passport id, so a second capture of the same type
		// overwrites the earlier file. An unknown type returns null before any folder is made.
		switch (type) {
		case Constants.MEDIA_TYPE_IMAGE:
			fileName = "IMG_" + passportId + ".jpg";
			break;
		case Constants.MEDIA_TYPE_VIDEO:
			fileName = "VID_" + passportId + ".mp4";
			break;
		case Constants.MEDIA_TYPE_IMAGE_IDCARD:
			fileName = "IDCARD_" + passportId + ".jpg";
			break;
		case Constants.MEDIA_TYPE_IMAGE_PASSPORT:
			fileName = "PASSPORT_" + passportId + ".jpg";
			break;
		case Constants.MEDIA_TYPE_IMAGE_CERT_PAPER:
			fileName = "CERTPAPER_" + passportId + ".jpg";
			break;
		default:
			return null;
		}
		File mediaStorageDir = new File(getEzidFolder(), passportId);
		// mkdirs runs only when the folder is missing. If it fails, the caller gets null rather
		// than a path it can't write.
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			return null;
		}
		return new File(mediaStorageDir, fileName);
	}

	/**
	 * The zip file of a passport id, beside its media folder. Null when the storage is missing.
	 */
	public static File getOutputZipFileName(String passportId) {
		if (!isSDAvailable()) {
			return null;
		}
		// The zip lives in the parent of the id's media folder, so packing that folder never reads
		// the zip being written.
		return new File(getEzidFolder(), passportId + ".zip");
	}

	/**
	 * Last known location as "lat,lng" (GPS first, then network), "" when none or not permitted.
	 */
	public static String getLocation(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location location = lm
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// GPS is preferred, and the network provider is asked only when GPS has no last fix.
			if (location == null) {
				location = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location == null) {
				return "";
			}
			return location.getLatitude() + "," + location.getLongitude();
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * Whether a person in this cert status may record and upload.
	 */
	public static boolean isReadyStatus(String certStatus) {
		return Constants.CERT_STATUS_READY.equals(certStatus)
				|| Constants.CERT_STATUS_RESUBMIT.equals(certStatus);
	}

	/**
	 * The video file is set, exists and is not empty.
	 */
	public static boolean isVideoValid(TaskInfo taskInfo) {
		String videoPath = taskInfo.getVideoPath();
		if (videoPath == null) {
			return false;
		}
		File videoFile = new File(videoPath);
		return videoFile.exists() && videoFile.length() > 0;
	}

	/**
	 * The task has a person with a passport id, its zip exists and its MD5 is set.
	 */
	public static boolean isTaksInfoValid(TaskInfo taskInfo) {
		// The user entity is checked for null before its passport id is read. The zip's existence
		// and a non-empty MD5 are checked only after that.
		if (taskInfo.getUserEntity() == null
				|| taskInfo.getUserEntity().getPassportId() == null) {
			return false;
		}
		String zipPath = taskInfo.getZipFilePath();
		if (zipPath == null || !new File(zipPath).exists()) {
			return false;
		}
		String md5 = taskInfo.getZipFileMd5();
		return md5 != null && md5.length() > 0;
	}

	/**
	 * The preview stops after takePicture on Android, so it must be started again.
	 */
	public static boolean isNeedToRestartPreview() {
		return true;
	}

	/**
	 * The upload progress is known (CustomMultiPartEntity reports it).
	 */
	public static boolean isShowProgress() {
		return true;
	}

	private static File getEzidFolder() {
		// This folder is the root for every per-id media folder, the zips and the cache folder.
		return new File(Environment.getExternalStorageDirectory(),
				Constants.EZID_FOLDER_NAME);
	}
}
