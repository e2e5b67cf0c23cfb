/*
 * Two stateless static helpers used when choosing a camera and a capture size. checkCameraStatus
 * returns one of the Constants camera-status codes, and find43RatioList filters a size list down
 * to the entries that are exactly 4:3.
 */
package cn.teldanor.socialsec.client.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.utils.UIUtils;
import cn.teldanor.socialsec.client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static camera helpers shared by the capture screens: which cameras the device has, and the 4:3
 * sizes of a size list.
 */
public class CameraHelper {

	/**
	 * 0: 无摄像头, 1: 只有后置, 2: 只有前置, 3: 前后都有
	 */
	@SuppressLint("NewApi")
	public static int checkCameraStatus(Context context) {
		int cameraStatus = Constants.NO_AVAILABLE_CAMERA;
		// Camera.getNumberOfCameras needs Gingerbread; on older systems any camera hardware is
		// taken to be a rear camera.
		if (UIUtils.hasGingerbread()) {
			int numCameras = Camera.getNumberOfCameras();
			if (numCameras == 1) {
				// With exactly one camera, the front-camera feature tells which one it is.
				boolean supportFrontCam = context.getPackageManager()
						.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
				if (supportFrontCam) {
					cameraStatus = Constants.ONLY_FRONT_CAMERA;
				} else {
					cameraStatus = Constants.ONLY_REAR_CAMERA;
				}
			} else if (numCameras > 1) {
				cameraStatus = Constants.BOTH_FRONT_REAR_CAMERA;
			}
		} else {
			if (Utils.checkCameraHardware(context)) {
				cameraStatus = Constants.ONLY_REAR_CAMERA;
			}
		}
		return cameraStatus;
	}

	/**
	 * The sizes whose width:height is exactly 4:3, in list order. An empty list for null.
	 */
	public static List<Camera.Size> find43RatioList(List<Camera.Size> sizes) {
		List<Camera.Size> ratio43List = new ArrayList<Camera.Size>();
		if (sizes == null) {
			return ratio43List;
		}
		for (Camera.Size size : sizes) {
			// Cross-multiplying keeps the test in integers: 640x480 gives 1920 == 1920 and passes,
			// while 1280x720 gives 3840 against 2880 and fails.
			if (size.width * 3 == size.height * 4) {
				ratio43List.add(size);
			}
		}
		return ratio43List;
	}
}
