/*
 * Opens a camera in the constructor, then drives it from the SurfaceHolder callbacks.
 * surfaceCreated starts the preview; surfaceChanged stops it, turns it to portrait and restarts
 * it; surfaceDestroyed stops it. onMeasure sizes the view to the preview's turned aspect ratio
 * within the parent. If Camera.open fails, mCamera stays null and every callback skips the camera
 * work.
 */
package cn.teldanor.socialsec.client.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.teldanor.socialsec.client.utils.UIUtils;

import java.io.IOException;

/**
 * Portrait camera preview surface: opens the given camera and previews on its surface. The
 * activity that creates it releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * How the view is sized inside its parent.
	 */
	public static enum LayoutMode {
		/** As large as fits in the parent, keeping the preview's aspect ratio. */
		FitToParent
	}

	/**
	 * Null when opening failed; exposed through getmCamera so the owner can set callbacks and
	 * release it.
	 */
	private Camera mCamera;

	/**
	 * The camera's current preview size, read once; null when opening failed.
	 */
	private Camera.Size mPreviewSize;

	private LayoutMode mLayoutMode;

	/**
	 * Whether the surface exists right now, set and cleared by the holder callbacks.
	 */
	private boolean surfaceCreated = false;

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public CameraPreview(Activity activity, int cameraId, LayoutMode mode) {
		super(activity);
		mLayoutMode = mode;
		try {
			// Exceptions are only logged, so a caller must check getmCamera for null.
			mCamera = Camera.open(cameraId);
			mPreviewSize = mCamera.getParameters().getPreviewSize();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// 旧设备需要设置推送缓冲区类型
		if (!UIUtils.hasHoneycomb()) {
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	public Camera getmCamera() {
		return mCamera;
	}

	public boolean isSurfaceCreated() {
		return surfaceCreated;
	}

	/**
	 * Stops the preview. The camera itself is left for the activity to release.
	 */
	public void stop() {
		if (mCamera == null) {
			return;
		}
		try {
			// stopPreview can throw, for example once the camera is released; the error is only
			// logged.
			mCamera.stopPreview();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceCreated = true;
		if (mCamera != null) {
			startPreview(holder);
		}
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			// The display surface is attached before the preview starts; errors from either call
			// are logged and the preview simply stays off.
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null || holder.getSurface() == null) {
			return;
		}
		// The preview is stopped before it is turned and started again.
		stop();
		try {
			// Fixed at 90 degrees for portrait; the camera's own mounting angle is not read.
			mCamera.setDisplayOrientation(90);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreated = false;
		// The activity may have released the camera already, so stopPreview can throw here.
		stop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Falls back to the default measure when the preview size is unknown or the parent gives
		// no space.
		if (mLayoutMode != LayoutMode.FitToParent || mPreviewSize == null
				|| parentWidth == 0 || parentHeight == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// The preview is shown turned 90 degrees, so its width runs along the view's height.
		int previewWidth = mPreviewSize.height;
		int previewHeight = mPreviewSize.width;
		int width = parentWidth;
		// Example: a 640x480 preview becomes 480 wide and 640 high. A 1080x1920 parent gives
		// 1080x1440, while a 1080x1200 parent fails the check below and gives 900x1200.
		int height = parentWidth * previewHeight / previewWidth;
		if (height > parentHeight) {
			height = parentHeight;
			width = parentHeight * previewWidth / previewHeight;
		}
		setMeasuredDimension(width, height);
	}
}
