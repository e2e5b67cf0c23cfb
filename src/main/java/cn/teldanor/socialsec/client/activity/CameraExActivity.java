/*
 * Runs an identity capture screen that takes one still photo and then one short video, and hands
 * both files to a confirmation screen. The camera preview is built in onResume, detached in
 * onPause, and its camera released in onStop or when the front and back cameras are swapped;
 * mCameraId keeps the chosen camera across these cycles. The shutter autofocuses when it can, and
 * the picture callback rotates the photo, mirrors it for the front camera and saves it as a JPEG.
 * It then starts the system video recorder, whose result is copied into the app's own video file
 * and sent with the photo to RecordConfirm, whose result leads to UploadSuccess or PersonList. A
 * MediaRecorder path on the preview camera shares the recording flags and the beep and vibration
 * cue, with a Timer task that posts a stop message to the main-thread handler.
 */
package cn.teldanor.socialsec.client.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.camera.CameraHelper;
import cn.teldanor.socialsec.client.camera.CameraPreview;
import cn.teldanor.socialsec.client.camera.CameraPreview.LayoutMode;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.FileUtils;
import cn.teldanor.socialsec.client.utils.ToastHelper;
import cn.teldanor.socialsec.client.utils.UIUtils;
import cn.teldanor.socialsec.client.utils.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraExActivity extends Activity {

	/**
	 * Index of the camera that CameraPreview is built with and CamcorderProfile is queried for;
	 * the switch button swaps it.
	 */
	private static final int BACK_CAMERA = 0;
	private static final int FRONT_CAMERA = 1;
	/**
	 * Shared by every instance of this activity: -1 means the check has not run yet, so
	 * CameraHelper.checkCameraStatus runs once and later screens reuse its result.
	 */
	public static int cameraStatus = -1;
	private int mCameraId = BACK_CAMERA;
	/**
	 * Message codes for handler; the Timer task posts COMPLETE_RECORDING from its own thread.
	 */
	private static final int COMPLETE_RECORDING = 2;
	private static final int FAILED_TO_START_RECORDING = 3;

	private Camera mCamera;
	private CameraPreview mPreview;
	private RelativeLayout mLayout;
	private ImageView shutterBtn;
	private ImageView switchCamera;
	private CancelRecordVideoTask task;
	private boolean vibrate;
	private boolean playBeep;
	private MediaPlayer mediaPlayer;

	private EzidEntity userInfo;
	private File videoOutoutFile;

	/**
	 * Guards onPictureTaken so a second callback for the same shot is ignored; each shutter press
	 * resets it.
	 */
	private boolean isPictureTaken = false;
	private boolean isVideoRecording = false;
	/**
	 * Set when the in-app recording has finished; onResume then keeps the shutter hidden.
	 */
	private boolean completeRecording = false;

	private String picTakenPath;
	/**
	 * Size of the saved JPEG right after writing, compared later by isValidatePic.
	 */
	private long takenPictureSize;
	private String videoTakenPath;

	private boolean picConfirmed = false;
	MediaRecorder mMediaRecorder;
	/**
	 * Filled from the camera parameters when the photo is taken and read by setDesiredVideoSize.
	 */
	List<Size> supportVideoSizes;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Daemon timer, so its thread does not keep the process alive.
	 */
	private Timer tEndingRecord = new Timer(true);
	private static final long VIBRATE_DURATION = 200L;
	private static final float BEEP_VOLUME = 0.10f;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag and the no-title request come before setContentView, which
		// requestWindowFeature requires.
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_activity);
		mLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		switchCamera = (ImageView) findViewById(R.id.camera_switch);
		// The result is cached in the static field, so only the first screen runs the check.
		if (cameraStatus == -1) {
			cameraStatus = CameraHelper.checkCameraStatus(this);
		}
		// With no camera, a toast is shown and finish is requested; the rest of onCreate still
		// runs and sets up the listeners.
		if (cameraStatus == Constants.NO_AVAILABLE_CAMERA) {
			ToastHelper.showToast(this, R.string.no_available_camera);
			this.finish();
		} else if (cameraStatus == Constants.BOTH_FRONT_REAR_CAMERA) {
			switchCamera.setVisibility(View.VISIBLE);
			switchCamera.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Toggles between the two ids and rebuilds the preview on the new camera.
					if (mCameraId == BACK_CAMERA) {
						mCameraId = FRONT_CAMERA;
					} else {
						mCameraId = BACK_CAMERA;
					}
					swtichCamera(mCameraId);
				}
			});
		} else {
			// Any other status without a front camera falls through to the back camera.
			if (cameraStatus == Constants.ONLY_FRONT_CAMERA) {
				switchCamera.setVisibility(View.GONE);
				mCameraId = FRONT_CAMERA;
			} else {
				switchCamera.setVisibility(View.GONE);
				mCameraId = BACK_CAMERA;
			}
		}
		// The entity from the caller supplies the passport id used to name the output files and is
		// passed on to RecordConfirm.
		userInfo = (EzidEntity) getIntent().getSerializableExtra("ezid_entity");
		shutterBtn = (ImageView) findViewById(R.id.take_pic_btn);
		// Stays unclickable until onResume enables it after a 500 ms delay.
		shutterBtn.setClickable(false);
		shutterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons are locked for the capture; onStart and onResume unlock them again
				// when the screen returns.
				switchCamera.setClickable(false);
				shutterBtn.setClickable(false);
				applyRecShutterAnim();
				// Cleared so that the next onPictureTaken call is handled.
				isPictureTaken = false;
				// Autofocus runs first only once the preview surface exists; the picture is taken
				// in its callback whether focusing succeeded or not.
				if (mPreview.isSurfaceCreated()) {
					mPreview.getmCamera().autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							mPreview.getmCamera().takePicture(null, null, mPicture);
						}
					});
				} else {
					mPreview.getmCamera().takePicture(null, null, mPicture);
				}
			}
		});
	}

	/**
	 * Keeps the photo path and its size at save time for isValidatePic and the confirm screen.
	 */
	private void doPicCaptured(String picTakenPath) {
		this.picTakenPath = picTakenPath;
		takenPictureSize = FileUtils.getFileSize(this.picTakenPath);
	}

	@Override
	protected void onDestroy() {
		// The beep player holds native resources, so it is released once the screen is destroyed.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Unlocks the camera switch after returning from another activity, such as the system
		// video recorder.
		switchCamera.setClickable(true);
		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the in-app recorder runs, key events skip the default Activity key handling.
		if (isVideoRecording) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void doVideoRecorded(String videoTakenPath) {
		this.videoTakenPath = videoTakenPath;
	}

	@SuppressLint("NewApi")
	private boolean initAndStartRecording() {
		// Returns true only when prepare and start both succeed; the beep and vibration play just
		// before start.
		boolean started = false;
		if (prepareVideoRecorder()) {
			playBeepSoundAndVibrate();
			try {
				mMediaRecorder.start();
				started = true;
			} catch (RuntimeException e) {
				releaseMediaRecorder();
			}
		} else {
			// A failed prepare is reported with a toast; releasing here also covers the case where
			// no profile could be set.
			ToastHelper.showToast(this, R.string.video_capturing);
			releaseMediaRecorder();
		}

		return started;
	}

	/**
	 * Dialog whose only button dismisses it and finishes the activity; shown when recording fails
	 * to start.
	 */
	private void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("该手机无法支持所需要的视频录制,请重启手机后再试.若问题任然无法解决,请更换手机再次认证.");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}

	private void stopRecording() {
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid data was recorded; it is
			// ignored so the recorder is still released and the camera locked back.
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
		}
		releaseMediaRecorder();
		mCamera.lock();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume because onPause tears down the preview; the preview is rebuilt
		// with the current mCameraId.
		if (Utils.checkCameraHardware(this)) {
			createCameraPreview();
			adjustUserProfileLayout();
		} else {
			ToastHelper.showToast(this, R.string.no_available_camera);
			finish();
		}
		// After an in-app recording has completed, the shutter stays hidden; otherwise it is shown
		// and made clickable 500 ms later.
		if (completeRecording) {
			shutterBtn.setClickable(true);
			shutterBtn.setVisibility(View.GONE);
		} else {
			shutterBtn.setVisibility(View.VISIBLE);
			shutterBtn.postDelayed(new Runnable() {

				@Override
				public void run() {
					shutterBtn.setClickable(true);
				}
			}, 500L);
		}
		// The beep is off in silent and vibrate ringer modes, while vibration stays on in every
		// mode.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		shutterBtn.setClickable(false);
		// An active recording is stopped before the preview goes away, since the recorder was
		// given the preview surface and its camera.
		if (isVideoRecording) {
			try {
				// The flag is cleared first so the Timer task no longer posts COMPLETE_RECORDING;
				// failures while stopping are ignored.
				isVideoRecording = false;
				stopRecording();
				stopRecShutterAnim();
			} catch (Exception e) {
			}
		}
		// The preview is detached here and rebuilt in onResume; the camera itself is released
		// later, in onStop.
		mPreview.stop();
		mLayout.removeView(mPreview);
		mPreview = null;
		MobclickAgent.onPause(this);
	}

	/**
	 * Same teardown as onPause, plus releasing the current camera before a new CameraPreview is
	 * built for the given id.
	 */
	private void swtichCamera(int cameraId) {
		mPreview.stop();
		mLayout.removeView(mPreview);
		mPreview = null;
		releaseCamera();
		createCameraPreview(cameraId);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releases the camera taken from the preview while this screen is hidden; releaseCamera
		// ignores a camera that is already gone.
		releaseCamera();
	}

	/**
	 * Index 0 puts the preview beneath the other children of the root layout; mCamera comes from
	 * the preview, so recording and release use the same camera.
	 */
	private void createCameraPreview() {
		mPreview = new CameraPreview(this, mCameraId, LayoutMode.FitToParent);
		RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mLayout.addView(mPreview, 0, previewLayoutParams);
		mCamera = mPreview.getmCamera();
	}

	/**
	 * Same as createCameraPreview() but with an explicit id, used by the camera switch.
	 */
	private void createCameraPreview(int cameraId) {
		mPreview = new CameraPreview(this, cameraId, LayoutMode.FitToParent);
		RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mLayout.addView(mPreview, 0, previewLayoutParams);
		mCamera = mPreview.getmCamera();
	}

	private PictureCallback mPicture = new PictureCallback() {

		@SuppressLint("NewApi")
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (!isPictureTaken) {

				// This boolean is to avoid the onPictureTaken is call more than
				// once
				isPictureTaken = true;
				// The image file is named from the passport id; a null file is reported with the
				// storage toast.
				File pictureFile = Utils.getOutputMediaFile(Constants.MEDIA_TYPE_IMAGE, userInfo.getPassportId());
				if (pictureFile == null) {
					ToastHelper.showToast(CameraExActivity.this, R.string.sdcard_exception);
				} else {
					try {
						// Cached for setDesiredVideoSize; any failure is ignored and leaves the
						// previous value in place.
						supportVideoSizes = camera.getParameters().getSupportedVideoSizes();
					} catch (Throwable e) {
					}
					try {
						// Only after the JPEG is written are the path and size recorded and the
						// system video recorder launched.
						processAndSavePic(data, camera, pictureFile);
						doPicCaptured(pictureFile.getAbsolutePath());
						startVideoTakenActivityForResult();
					} catch (FileNotFoundException e) {
						ToastHelper.showToast(CameraExActivity.this, R.string.sdcard_exception);
					} catch (IOException e) {
						ToastHelper.showToast(CameraExActivity.this, R.string.picture_taken_exception);
					} catch (IllegalStateException illegalexception) {
						illegalexception.printStackTrace();
					}
				}
			}
		}

		private void processAndSavePic(byte[] data, Camera camera, File pictureFile) throws FileNotFoundException,
				IOException {
			// Decoding uses a 16 KB temporary buffer and downsamples large pictures, which shrinks
			// the decoded bitmap.
			Options opt = new Options();
			opt.inTempStorage = new byte[16 * 1024];
			Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPictureSize();
			int height = size.height;
			int width = size.width;
			// Integer division runs before the float conversion, so the count is truncated:
			// 2592x1944 gives 5038848 / 1024000 = 4, so sample size 2 (half of each side);
			// 3264x2448 gives 7, so sample size 4; 3 or below keeps full size.
			float mb = (width * height) / 1024000;
			if (mb > 4f) {
				opt.inSampleSize = 4;
			} else if (mb > 3f) {
				opt.inSampleSize = 2;
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
			Matrix matrix = new Matrix();
			// The back camera frame is turned 90 degrees; the front frame is turned 270 degrees
			// and then flipped left to right, because postConcat applies the mirror after the
			// rotation.
			if (mCameraId == BACK_CAMERA) {
				matrix.preRotate(90);
			} else {
				matrix.preRotate(270);
				Matrix matrixMirrorY = new Matrix();
				// Row-major 3x3 matrix that negates x, which mirrors the image horizontally.
				float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
				matrixMirrorY.setValues(mirrorY);
				matrix.postConcat(matrixMirrorY);
			}
			// Filtering is on for the transform; the source bitmap is recycled right away, before
			// the JPEG is written.
			Bitmap processedbitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
					true);
			bitmap.recycle();
			// The file is opened only to write the JPEG, and closed even when writing fails.
			FileOutputStream fos = new FileOutputStream(pictureFile);
			try {
				// Quality 100 is the highest the JPEG encoder accepts.
				processedbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
			processedbitmap.recycle();
		}
	};

	/**
	 * The system recorder is limited to 5 seconds and 4 * 1024 * 1024 = 4194304 bytes. The
	 * recording comes back in onActivityResult.
	 */
	private void startVideoTakenActivityForResult() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 5);
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 4 * 1024 * 1024);
		startActivityForResult(intent, Constants.EXT_VIDEO_TAKEN_CODE);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private int getRecordingTime() {
		// Returns 4000 unless the camera lacks a 480p profile but has 720p, which gives 3000;
		// before Honeycomb, the profile checks are skipped.
		int recordingTime = 4000;
		if (UIUtils.hasHoneycomb()) {

			boolean has720p = CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_720P);
			boolean has480p = CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_480P);
			boolean hasCIF = CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_CIF);

			if (has480p) {
				recordingTime = 4000;
			} else {
				if (has720p) {
					recordingTime = 3000;
				}
			}
		}
		return recordingTime;
	}

	/**
	 * Runs on the Timer thread and only posts to handler, so stopping the recorder and the UI work
	 * happen on the main thread; nothing is posted once recording has ended.
	 */
	class CancelRecordVideoTask extends TimerTask {

		@Override
		public void run() {
			if (isVideoRecording) {
				handler.sendEmptyMessage(COMPLETE_RECORDING);
			}
		}

	}

	@SuppressLint("NewApi")
	private boolean prepareVideoRecorder() {
		boolean success = false;
		mMediaRecorder = new MediaRecorder();
		// The camera must be unlocked before MediaRecorder.setCamera; releaseMediaRecorder and
		// stopRecording lock it back.
		mCamera.unlock();
		// Step 1: Unlock and set camera to MediaRecorder
		mMediaRecorder.setCamera(mCamera);

		// Step 2: Set sources

		/*
		 * When set to CAMCORDER, if the device has more than one microphone
		 * and/or more, it will use the microphone that's most appropriate for
		 * video recording (e.g. if the device has a front- & back-facing camera
		 * and a microphone on both sides, then it will choose the microphone
		 * that's on the same side as the active camera being used)
		 */
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		// Sources are set before setProfile, which fills in formats, encoders and frame size, as
		// the MediaRecorder call order requires.
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Step 3: Set a CamcorderProfile
		if (initDesiredRecordingProfile()) {
			// Called after setProfile so the chosen size replaces the profile's frame size.
			setDesiredVideoSize();
			// The video file is named from the passport id in the same way as the photo.
			videoOutoutFile = Utils.getOutputMediaFile(Constants.MEDIA_TYPE_VIDEO, userInfo.getPassportId());
			// Step 4: Set output file
			mMediaRecorder.setOutputFile(videoOutoutFile.toString());
			// Step 5: Set the preview output
			mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

			if (mCameraId == BACK_CAMERA) {
				// The video is turned as the photo is: 90 degrees for the back camera, 270 for the
				// front camera.
				mMediaRecorder.setOrientationHint(90);
			} else {
				mMediaRecorder.setOrientationHint(270);
			}
			// Step 6: Prepare configured MediaRecorder
			success = true;
			// success is set before prepare and cleared on either failure, after which the
			// recorder has been released and the camera locked back.
			try {
				mMediaRecorder.prepare();
			} catch (IllegalStateException e) {
				Log.d("test", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
				releaseMediaRecorder();
				success = false;
			} catch (IOException e) {
				Log.d("test", "IOException preparing MediaRecorder: " + e.getMessage());
				releaseMediaRecorder();
				success = false;
			}
		}
		// Returns false when no profile could be set; the recorder is then left for the caller to
		// release.
		return success;
	}

	@SuppressLint("NewApi")
	private boolean initDesiredRecordingProfile() {
		// Below Froyo, no profile is set and true is returned. Otherwise QUALITY_LOW is the
		// starting point, replaced on Honeycomb and later by the first of 480p, 720p or CIF the
		// camera has, so a camera with both 480p and 720p records at 480p.
		if (UIUtils.hasFroyo()) {

			CamcorderProfile profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_LOW);

			if (UIUtils.hasHoneycomb()) {
				boolean has720p = CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_720P);
				boolean has480p = CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_480P);
				boolean hasCIF = CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_CIF);

				if (has480p) {
					profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_480P);
				} else if (has720p) {
					profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_720P);
				} else if (hasCIF) {
					profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_CIF);
				}

				if (profile == null) {
					profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_LOW);
				}
			}
			// If no profile was found, QUALITY_HIGH is the last try; failing that, a toast is
			// shown and false is returned.
			if (profile != null) {
				mMediaRecorder.setProfile(profile);
			} else {
				profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH);
				if (profile == null) {
					ToastHelper.showToast(this, R.string.video_capture_initial_failure);
					return false;
				}
				mMediaRecorder.setProfile(profile);
			}
		}
		return true;
	}

	@SuppressLint("NewApi")
	private void setDesiredVideoSize() {
		// Picks the narrowest size in the list from CameraHelper.find43RatioList, stopping at the
		// first width of 640 or less: widths 1280, 800, 640, 320 select 1280, then 800, then 640,
		// and stop there. 100000 is a start value above any real width.
		List<Size> ezidVideoSizes = CameraHelper.find43RatioList(supportVideoSizes);
		int narrowestWidth = 100000;
		Size ezidVideoSize = null;
		for (Camera.Size size : ezidVideoSizes) {
			if (size.width < narrowestWidth) {
				ezidVideoSize = size;
				narrowestWidth = size.width;
				if (narrowestWidth <= 640) {
					break;
				}
			}
		}
		// With no size picked, the profile's own frame size stays.
		if (ezidVideoSize != null) {
			mMediaRecorder.setVideoSize(ezidVideoSize.width, ezidVideoSize.height);
		}

	}

	/**
	 * Does nothing when no recorder exists; otherwise clears and frees it and locks the camera
	 * back to this app.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			mCamera.lock(); // lock camera for later use
		}
	}

	/**
	 * The field is nulled, so a later call, for example from onStop after a switch, does nothing.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	/**
	 * Sends the photo and the in-app recording to RecordConfirm; the keys ending in uri carry
	 * absolute file paths, and the sizes are read again at this point.
	 */
	private void onFinishVideoRecorded() {
		shutterBtn.setClickable(false);
		stopRecShutterAnim();
		Intent i = new Intent(CameraExActivity.this, RecordConfirm.class);
		i.putExtra("ezid_entity", userInfo);
		i.putExtra("pic_taken_uri", picTakenPath);
		i.putExtra("video_taken_uri", videoTakenPath);
		i.putExtra("pic_taken_size", FileUtils.getFileSize(picTakenPath));
		i.putExtra("video_taken_size", FileUtils.getFileSize(videoTakenPath));
		startActivityForResult(i, Constants.ACTIVITY_REQ_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Success on the confirm screen goes to the success page. Any other result goes to the
		// person list. Both paths close this screen.
		if (requestCode == Constants.ACTIVITY_REQ_CODE) {
			if (resultCode == Constants.ACTIVITY_RET_CODE_SUCCESS) {
				Intent i = new Intent(this, UploadSuccess.class);
				startActivity(i);
				finish();
			} else {
				Intent i = new Intent(this, PersonList.class);
				startActivity(i);
				finish();
			}
		} else if (requestCode == Constants.EXT_VIDEO_TAKEN_CODE && resultCode == RESULT_OK) {
			// The captured video is copied into this app's own video file before confirmation. A
			// cancelled recording or a failed copy keeps this screen open for another capture.
			File videoFile = Utils.getOutputMediaFile(Constants.MEDIA_TYPE_VIDEO, userInfo.getPassportId());
			// A null data intent also ends here, since the exception it causes is caught inside
			// the copy.
			if (!copyVideoFileFromUri(data, videoFile)) {
				return;
			}
			doVideoRecorded(videoFile.getAbsolutePath());
			// Same extras as onFinishVideoRecorded, so RecordConfirm gets the same inputs from
			// either recording path.
			Intent i = new Intent(CameraExActivity.this, RecordConfirm.class);
			i.putExtra("ezid_entity", userInfo);
			i.putExtra("pic_taken_uri", picTakenPath);
			i.putExtra("video_taken_uri", videoTakenPath);
			i.putExtra("pic_taken_size", FileUtils.getFileSize(picTakenPath));
			i.putExtra("video_taken_size", FileUtils.getFileSize(videoTakenPath));
			startActivityForResult(i, Constants.ACTIVITY_REQ_CODE);
		}
	}

	/**
	 * Streams the recorded video's content URI into videoFile 1 KB at a time; any exception gives
	 * false, and both streams are closed in finally whatever happened.
	 */
	private boolean copyVideoFileFromUri(Intent data, File videoFile) {
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			fos = new FileOutputStream(videoFile);
			is = this.getContentResolver().openInputStream(data.getData());
			int len = 0;
			byte[] buf = new byte[1024];
			// read returns -1 at the end of the stream, which ends the loop.
			while ((len = is.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void applyRecShutterAnim() {
		// Switches the shutter to its animated drawable and starts it when the resource is an
		// AnimationDrawable.
		shutterBtn.setImageResource(R.drawable.shutter_anim);
		Drawable shutterDrawable = shutterBtn.getDrawable();
		if (shutterDrawable instanceof AnimationDrawable) {
			((AnimationDrawable) shutterDrawable).start();
		}
	}

	private void stopRecShutterAnim() {
		// Stops the animation before swapping back to the still button image.
		Drawable shutterDrawable = shutterBtn.getDrawable();
		if (shutterDrawable instanceof AnimationDrawable) {
			((AnimationDrawable) shutterDrawable).stop();
		}
		shutterBtn.setImageResource(R.drawable.image_take_video_button);
	}

	private boolean isValidatePic() {
		// True when the photo file still has the size recorded at save time; a file whose size
		// changed gives false.
		long currPicSize = FileUtils.getFileSize(picTakenPath);
		return currPicSize == takenPictureSize;
	}

	/**
	 * Created on the main thread along with the activity, so messages from the Timer task are
	 * handled there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case COMPLETE_RECORDING:
				// If stopping fails, a toast is shown and finish is requested, but the flags are
				// still updated and the confirm screen is still started below.
				try {
					stopRecording();
					doVideoRecorded(videoOutoutFile.getAbsolutePath());

					switchCamera.setClickable(true);
				} catch (Exception e) {
					ToastHelper.showToast(CameraExActivity.this, R.string.video_capture_exeption);
					CameraExActivity.this.finish();
				}

				isVideoRecording = false;
				completeRecording = true;
				onFinishVideoRecorded();
				break;
			// Clears the recording flag and shows the dialog that closes the screen.
			case FAILED_TO_START_RECORDING:
				ToastHelper.showToast(CameraExActivity.this, R.string.video_capture_exeption);
				isVideoRecording = false;
				showErrorDialog();
				break;
			default:
				break;
			}
		}
	};

	private void initBeepSound() {
		// Built once and reused; it stays null when the ringer is not normal or loading fails, and
		// playBeepSoundAndVibrate then skips the sound.
		if (playBeep && mediaPlayer == null) {
			// Play the beep on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
				file.close();
				// Plays at a tenth of full volume on both channels.
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		// Errors from the player are ignored so the vibration of VIBRATE_DURATION, 200 ms, still
		// happens.
		try {
			if (playBeep && mediaPlayer != null) {
				mediaPlayer.start();
			}
		} catch (Throwable th) {

		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final OnCompletionListener beepListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			try {
				mediaPlayer.seekTo(0);
			} catch (Throwable th) {

			}

		}
	};

	/**
	 * Sizes a 200 x 300 dp box. On a 4:3 screen (height / width within 0.01 of 1.33), it is
	 * centered. Otherwise it is centered horizontally, with a top margin of half the space left in
	 * a 4:3 area of the screen width, less 10: width 1080 gives an area of 1440, and if 300 dp is
	 * 900 px, the margin is (1440 - 900) / 2 - 10 = 260.
	 */
	private void adjustUserProfileLayout() {
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(Utils.DPtoPX(200, this),
				Utils.DPtoPX(300, this));
		int actualHeight = Utils.getActualScreenHeight(this);
		int actualWidth = Utils.getActualScreenWidth(this);
		float actualResolution = (float) actualHeight / actualWidth;
		if (Math.abs(actualResolution - 1.33) <= 0.01) {
			imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		} else {
			int profileSize = Utils.DPtoPX(300, this);
			int areaHeight = actualWidth * 4 / 3;
			int marginVal = (areaHeight - profileSize) / 2 - 10;
			imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			imageLayoutParams.setMargins(0, marginVal, 0, 0);

		}
	}
}
