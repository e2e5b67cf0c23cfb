/*
 * Takes one still photo of the person and then records a few seconds of video with the same
 * camera, and passes both files to a confirmation screen. A shutter click optionally autofocuses
 * and calls takePicture. The picture callback saves a rotated JPEG, starts a MediaRecorder on the
 * shared camera, and arms a timer. The timer posts to the main-thread handler, which stops
 * recording and opens RecordConfirm. Flags shared across these steps block repeated captures. The
 * lifecycle rebuilds the preview in onResume, tears it down (stopping any recording) in onPause,
 * and releases the camera in onStop.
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
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.camera.CameraHelper;
import cn.teldanor.socialsec.client.camera.CameraPreview;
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraActivity extends Activity {
	private static final float BEEP_VOLUME = 0.10f;

	private static final long VIBRATE_DURATION = 200L;

	private static final int COMPLETE_RECORDING = 2;

	private static final int BACK_CAMERA = 0;

	private static final int FRONT_CAMERA = 1;

	MediaRecorder mMediaRecorder;

	/**
	 * Filled in the picture callback; setDesiredVideoSize picks a 4:3 recording size from it, and
	 * it stays null until a first successful read.
	 */
	List<Camera.Size> supportVideoSizes;

	private EzidEntity userInfo;

	private File videoOutoutFile;

	private ImageView shutterBtn;

	private TextView mTipText;

	private ImageView switchCamera;

	private int mCameraId = BACK_CAMERA;

	/**
	 * Taken from the current preview. The recorder unlocks it while recording and
	 * releaseMediaRecorder locks it back.
	 */
	private Camera mCamera;

	/**
	 * Reset on each shutter click and set by the first picture callback, so one click saves at
	 * most one photo.
	 */
	private boolean isPictureTaken = false;

	private boolean isVideoRecording = false;

	/**
	 * Once true, onResume hides the shutter instead of offering another capture.
	 */
	private boolean completeRecording = false;

	/**
	 * Daemon timer thread shared by every recording; its tasks post to the handler rather than
	 * touching views.
	 */
	private Timer tEndingRecord = new Timer(true);

	/**
	 * -1 means the hardware check has not run yet in this process.
	 */
	public static int cameraStatus = -1;

	private String picTakenPath;

	private String videoTakenPath;

	/**
	 * Size at capture time, compared later by isValidatePic.
	 */
	private long takenPictureSize;

	private long takenVideoSize;

	private MediaPlayer mediaPlayer;

	private boolean vibrate;

	private boolean playBeep;

	private CancelRecordVideoTask task;

	private static final int FAILED_TO_START_RECORDING = 3;

	private CameraPreview mPreview;
	
	private RelativeLayout mLayout;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
		@Override
		@SuppressLint("NewApi")
		public void onPictureTaken(byte[] data, Camera camera) {
			// The flag is set before any work, so a second delivery for the same click returns
			// here.
			if (isPictureTaken) {
				return;
			}
			isPictureTaken = true;

			// With no output file the method returns without recording, and the buttons stay
			// disabled.
			File pictureFile = Utils.getOutputMediaFile(
					Constants.MEDIA_TYPE_IMAGE, userInfo.getPassportId());
			if (pictureFile == null) {
				ToastHelper.showToast(CameraActivity.this,
						R.string.sdcard_exception);
				return;
			}
			// The call can be missing or fail on older platforms, so any Throwable is swallowed.
			try {
				supportVideoSizes = camera.getParameters()
						.getSupportedVideoSizes();
			} catch (Throwable e) {
				// Leave supportVideoSizes unchanged.
			}

			try {
				processAndSavePic(data, camera, pictureFile);
				doPicCaptured(pictureFile.getAbsolutePath());

				// takePicture stops the preview, and recording needs it running again on devices
				// where Utils says so.
				if (Utils.isNeedToRestartPreview()) {
					mCamera.startPreview();
				}

				// Reports failure if a recording is already running or the recorder could not be
				// prepared or started.
				if (isVideoRecording || !initAndStartRecording()) {
					handler.sendEmptyMessage(FAILED_TO_START_RECORDING);
					return;
				}

				isVideoRecording = true;

				int recordingTime = getRecordingTime();

				// Stops recording after 3000 or 4000 ms, depending on getRecordingTime.
				task = new CancelRecordVideoTask();
				tEndingRecord.schedule(task, recordingTime);
			} catch (FileNotFoundException e) {
				ToastHelper.showToast(CameraActivity.this,
						R.string.sdcard_exception);
			} catch (IOException e) {
				ToastHelper.showToast(CameraActivity.this,
						R.string.picture_taken_exception);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		// Decodes the JPEG, rotates it upright (and mirrors it for the front camera), and writes
		// it back at quality 100.
		private void processAndSavePic(byte[] data, Camera camera,
				File pictureFile) throws FileNotFoundException, IOException {
			BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inTempStorage = new byte[16*1024];
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPictureSize();
			int height = size.height;
			int width = size.width;
			// The division is integer, so the megapixel count truncates: 2592x1944 gives
			// 5038848/1024000 = 4, which is not above 4, so inSampleSize is 2; 3264x2448 gives 7
			// and inSampleSize 4.
			float mb = (width*height)/1024000;
			if (mb>4f){
				opt.inSampleSize=4;
			} else if (mb>3f){
				opt.inSampleSize=2;
			}
			Bitmap bitmap = BitmapFactory
					.decodeByteArray(data, 0, data.length, opt);
			Matrix matrix = new Matrix();
			if (mCameraId == BACK_CAMERA) {
				matrix.preRotate(90);
			} else {
				matrix.preRotate(270);
				Matrix matrixMirrorY = new Matrix();
				// A matrix with -1 as the x scale flips the image left-to-right, so the
				// front-camera photo is not mirrored.
				float[] values = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
				matrixMirrorY.setValues(values);
				matrix.postConcat(matrixMirrorY);
			}
			// With filtering on, the original is recycled at once to free its memory before
			// compressing.
			Bitmap processedbitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			// The file is opened only to write the JPEG, and closed even when writing fails.
			FileOutputStream fos = new FileOutputStream(pictureFile);
			try {
				processedbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
			processedbitmap.recycle();
		}
	};

	/**
	 * Runs on the timer thread and posts completion only while still recording, so a recording
	 * already stopped by onPause is not finished twice.
	 */
	class CancelRecordVideoTask extends TimerTask {

		@Override
		public void run() {
			if (isVideoRecording) {
				handler.sendEmptyMessage(COMPLETE_RECORDING);
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_activity);
		
		mLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		switchCamera = (ImageView) this.findViewById(R.id.camera_switch);
		// cameraStatus is static, so the hardware check runs once per process. Without a camera the
		// activity finishes, and a status that names no front camera uses the back camera.
		if (cameraStatus == -1) {
			cameraStatus = CameraHelper.checkCameraStatus(this);
		}
		if (cameraStatus == Constants.NO_AVAILABLE_CAMERA) {
			ToastHelper.showToast(this, R.string.no_available_camera);
			finish();
		} else if (cameraStatus == Constants.BOTH_FRONT_REAR_CAMERA) {
			switchCamera.setVisibility(View.VISIBLE);
			switchCamera.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Flips between the two ids; swtichCamera then rebuilds the preview for the
					// new one.
					if (mCameraId == BACK_CAMERA) {
						mCameraId = FRONT_CAMERA;
					} else {
						mCameraId = BACK_CAMERA;
					}
					swtichCamera(mCameraId);
				}
			});
		} else if (cameraStatus == Constants.ONLY_FRONT_CAMERA) {
			switchCamera.setVisibility(View.GONE);
			mCameraId = FRONT_CAMERA;
		} else {
			switchCamera.setVisibility(View.GONE);
			mCameraId = BACK_CAMERA;
		}

		this.mTipText = (TextView) findViewById(R.id.tipText);
		userInfo = (EzidEntity) this.getIntent().getSerializableExtra(
				"ezid_entity");

		shutterBtn = (ImageView) findViewById(R.id.take_pic_btn);
		// Both buttons stay disabled until onResume enables them after a delay.
		shutterBtn.setClickable(false);
		switchCamera.setClickable(false);
		shutterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disables both buttons so a capture in progress cannot be restarted or have its
				// camera swapped.
				switchCamera.setClickable(false);
				shutterBtn.setClickable(false);
				applyRecShutterAnim();
				isPictureTaken = false;
				// Autofocus runs only once the surface exists; otherwise the picture is taken
				// without focusing.
				if (mPreview.isSurfaceCreated()) {
					mPreview.getmCamera().autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							mPreview.getmCamera().takePicture(null, null,
									mPicture);
						}
					});
				} else {
					mPreview.getmCamera().takePicture(null, null, mPicture);
				}
			}
		});
	}

	/**
	 * Keeps the path and its size on disk now, so the confirm screen and isValidatePic use the
	 * capture-time size.
	 */
	private void doPicCaptured(String picTakenPath) {
		this.picTakenPath = picTakenPath;
		takenPictureSize = FileUtils.getFileSize(this.picTakenPath);
	}

	@Override
	protected void onDestroy() {
		// Frees the beep player created in initBeepSound.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		switchCamera.setClickable(true);
		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false skips the default key handling, so keys such as Back do nothing while
		// recording.
		if (isVideoRecording) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void doVideoRecorded(String videoTakenPath) {
		this.videoTakenPath = videoTakenPath;
	}

	@SuppressLint("NewApi")
	private boolean initAndStartRecording() {
		boolean started = false;
		if (prepareVideoRecorder()) {
			// Beeps and vibrates just before recording starts to signal the user.
			playBeepSoundAndVibrate();
			try {
				mMediaRecorder.start();
				started = true;
			} catch (RuntimeException e) {
				// start can throw on some devices; releasing also relocks the camera.
				releaseMediaRecorder();
			}
		} else {
			ToastHelper.showToast(this, R.string.video_capturing);
			// Also releases a recorder left unprepared when no profile could be set.
			releaseMediaRecorder();
			started = false;
		}
		return started;
	}

	/**
	 * Shows a dialog asking the user to restart the phone or use another one; its button closes
	 * the activity.
	 */
	private void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("该手机无法支持所需要的视频录制,请重启手机后再试."
				+ "若问题任然无法解决,请更换手机再次认证.");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}

	private void stopRecording() {
		try {
			// stop throws if no valid data was recorded, such as right after start; the recorder
			// is released either way.
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			// Do nothing.
		}
		releaseMediaRecorder();
		mCamera.lock();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The preview is built on every resume because onPause removes it.
		if (Utils.checkCameraHardware(this)) {
			createCameraPreview();
			adjustUserProfileLayout();
		} else {
			ToastHelper.showToast(this, R.string.no_available_camera);
			finish();
		}
		if (completeRecording) {
			shutterBtn.setClickable(true);
			shutterBtn.setVisibility(View.GONE);
			switchCamera.setClickable(true);
		} else {
			shutterBtn.setVisibility(View.VISIBLE);
			// The 500 ms delay keeps a click from reaching the camera before the new preview is
			// ready.
			shutterBtn.postDelayed(new Runnable() {

				@Override
				public void run() {
					shutterBtn.setClickable(true);
					switchCamera.setClickable(true);
				}
			}, 500);

		}

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep is used only when the ringer is in normal mode.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;

		mTipText.setText("点击按钮开始拍摄本人短视频");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		shutterBtn.setClickable(false);
		switchCamera.setClickable(false);
		stopRecShutterAnim();
		if (isVideoRecording) {
			try {
				// Clearing the flag first means a timer task firing later posts nothing.
				isVideoRecording = false;
				stopRecording();
				stopRecShutterAnim();
			} catch (Exception e) {
			}
		}

		// The preview is dropped here and rebuilt in the next onResume.
		mPreview.stop();
		mLayout.removeView(mPreview);
		mPreview = null;

		MobclickAgent.onPause(this);
	}

	/**
	 * The caller sets mCameraId first; the old camera is released before opening the new one.
	 */
	private void swtichCamera(int id) {

		mPreview.stop();
		mLayout.removeView(mPreview);
		mPreview = null;
		
		releaseCamera();
		
		createCameraPreview(id);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Frees the camera for other apps while the activity is hidden.
		releaseCamera();
	}
	
	private void createCameraPreview() {
		mPreview = new CameraPreview(this, mCameraId, CameraPreview.LayoutMode.FitToParent);	
		RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Index 0 places the preview beneath the buttons and text in the layout.
		mLayout.addView(mPreview, 0, previewLayoutParams);
		mCamera = mPreview.getmCamera();
	}

	/**
	 * Same as the no-argument version but opens the given camera id.
	 */
	private void createCameraPreview(int id) {
		mPreview = new CameraPreview(this, id, CameraPreview.LayoutMode.FitToParent);	
		RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mLayout.addView(mPreview, 0, previewLayoutParams);
		mCamera = mPreview.getmCamera();
	}

	/**
	 * Follows the profile order of initDesiredRecordingProfile: 3000 ms only when 720p is
	 * available and 480p is not, otherwise 4000 ms (always 4000 before Honeycomb).
	 */
	@SuppressLint("NewApi")
	private int getRecordingTime() {
		int recordingTime = 4000;
		if (UIUtils.hasHoneycomb()) {
			boolean is720pAvail = CamcorderProfile.hasProfile(mCameraId,
					CamcorderProfile.QUALITY_720P);
			boolean is480pAvail = CamcorderProfile.hasProfile(mCameraId,
					CamcorderProfile.QUALITY_480P);
			boolean iscifAvail = CamcorderProfile.hasProfile(mCameraId,
					CamcorderProfile.QUALITY_CIF);
			if (is480pAvail) {
			} else if (is720pAvail) {
				recordingTime = 3000;
			} else if (iscifAvail) {
			}
		}
		return recordingTime;
	}

	/**
	 * The calls follow the order MediaRecorder requires: camera, sources, profile, size, output
	 * file, preview surface, then prepare. Returns false if no profile can be set or prepare
	 * fails.
	 */
	@SuppressLint("NewApi")
	private boolean prepareVideoRecorder() {

		mMediaRecorder = new MediaRecorder();

		// Step 1: Unlock and set camera to MediaRecorder
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);

		// Step 2: Set sources
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Step 3: Set a CamcorderProfile
		if (!initDesiredRecordingProfile()) {
			return false;
		}

		// Runs after setProfile so the chosen size replaces the profile's own size.
		setDesiredVideoSize();

		// Step 4: Set video file output path
		videoOutoutFile = Utils.getOutputMediaFile(Constants.MEDIA_TYPE_VIDEO,
				userInfo.getPassportId());
		mMediaRecorder.setOutputFile(videoOutoutFile.toString());

		// Step 5: Set the preview output
		mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
		// The orientation hint turns the video as the photo is turned: 90 degrees for the back
		// camera and 270 for the front camera.
		if (mCameraId == BACK_CAMERA) {
			mMediaRecorder.setOrientationHint(90);
		} else {
			mMediaRecorder.setOrientationHint(270);
		}

		// Step 6: Prepare configured MediaRecorder
		try {
			// On failure the recorder is released, which relocks the camera.
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.d("test",
					"IllegalStateException preparing MediaRecorder: "
							+ e.getMessage());
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			Log.d("test",
					"IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	@SuppressLint("NewApi")
	private boolean initDesiredRecordingProfile() {
		if (!UIUtils.hasFroyo()) {
			return true;
		}
		CamcorderProfile profile = CamcorderProfile
				.get(mCameraId, CamcorderProfile.QUALITY_LOW);
		if (UIUtils.hasHoneycomb()) {
			boolean is720pAvail = CamcorderProfile.hasProfile(mCameraId,
					CamcorderProfile.QUALITY_720P);
			boolean is480pAvail = CamcorderProfile.hasProfile(mCameraId,
					CamcorderProfile.QUALITY_480P);
			boolean iscifAvail = CamcorderProfile.hasProfile(mCameraId,
					CamcorderProfile.QUALITY_CIF);
			if (is480pAvail) {
				profile = CamcorderProfile.get(mCameraId,
						CamcorderProfile.QUALITY_480P);
			} else if (is720pAvail) {
				profile = CamcorderProfile.get(mCameraId,
						CamcorderProfile.QUALITY_720P);
			} else if (iscifAvail) {
				profile = CamcorderProfile.get(mCameraId,
						CamcorderProfile.QUALITY_CIF);
			}
			if (profile == null) {
				profile = CamcorderProfile.get(mCameraId,
						CamcorderProfile.QUALITY_LOW);
			}
		}
		if (profile != null) {
			mMediaRecorder.setProfile(profile);
		} else {
			profile = CamcorderProfile.get(mCameraId,
					CamcorderProfile.QUALITY_HIGH);

			if (profile == null) {
				ToastHelper.showToast(CameraActivity.this,
						R.string.video_capture_initial_failure);
				return false;
			}
			mMediaRecorder.setProfile(profile);
		}

		return true;
	}

	@SuppressLint("NewApi")
	private void setDesiredVideoSize() {
		// Starts above any real width so the first 4:3 size is always taken.
		int width = 100000;
		Camera.Size ezidVideoSize = null;
		int maxResolution = 640;
		List<Camera.Size> ratio43List = CameraHelper.find43RatioList(supportVideoSizes);
		for (Camera.Size size : ratio43List) {
			if (size.width < width) {
				width = size.width;
				ezidVideoSize = size;
			}
			// Stops at the first size found at or under 640 wide: widths 1280, 800, 640, 320
			// choose 640 and never look at 320.
			if (width <= maxResolution) {
				break;
			}
		}

		// With no 4:3 size, the profile's own video size is kept.
		if (ezidVideoSize != null) {
			mMediaRecorder.setVideoSize(ezidVideoSize.width, ezidVideoSize.height);
		}
	}

	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
			// The camera was unlocked for the recorder and is locked back so the activity owns it
			// again; the null check makes repeated calls harmless.
			mCamera.lock();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Created on the main thread, so timer and camera callbacks reach the views through it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case COMPLETE_RECORDING:
					try {
						// If stopping fails, a toast is shown and finish is called; the flags and
						// the hand-off below run in both cases.
						stopRecording();
						doVideoRecorded(videoOutoutFile.getAbsolutePath());
						switchCamera.setClickable(true);
					} catch (Exception e) {
						ToastHelper.showToast(CameraActivity.this,
								R.string.video_capture_exeption);
						finish();
					}
					isVideoRecording = false;
					completeRecording = true;
					onFinishVideoRecorded();
					break;
				case FAILED_TO_START_RECORDING:
					ToastHelper.showToast(CameraActivity.this,
							R.string.video_capture_exeption);
					isVideoRecording = false;
					// The dialog's button closes the activity.
					showErrorDialog();
					break;
			}

		}
	};

	private void onFinishVideoRecorded() {
		shutterBtn.setClickable(false);
		stopRecShutterAnim();
		Intent intent = new Intent(this, RecordConfirm.class);
		intent.putExtra("ezid_entity", userInfo);
		intent.putExtra("pic_taken_uri", picTakenPath);
		intent.putExtra("pic_taken_size", takenPictureSize);
		intent.putExtra("video_taken_uri", videoTakenPath);
		// The video size is measured now, while the picture size was stored at capture time.
		intent.putExtra("video_taken_size", FileUtils.getFileSize(videoTakenPath));
		// A successful result goes to UploadSuccess and any other result goes to PersonList, and
		// both finish this activity.
		startActivityForResult(intent, Constants.ACTIVITY_REQ_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Either result leaves this activity, so the user can't take a second capture from it.
		if (requestCode == Constants.ACTIVITY_REQ_CODE) {
			if (resultCode == Constants.ACTIVITY_RET_CODE_SUCCESS) {	
				Intent intent = new Intent(this, UploadSuccess.class);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(this, PersonList.class);
				startActivity(intent);
				finish();
			}
		}
	}


	private void applyRecShutterAnim() {
		shutterBtn.setImageResource(R.drawable.shutter_anim);

		mTipText.setText("拍摄中...");
		Drawable shutterDrawable = shutterBtn.getDrawable();
		// The shutter animation starts only when the resource loads as an AnimationDrawable.
		if (shutterDrawable instanceof AnimationDrawable) {
			((AnimationDrawable) shutterDrawable).start();
		}
	}

	private void stopRecShutterAnim() {
		Drawable shutterDrawable = shutterBtn.getDrawable();
		if (shutterDrawable instanceof AnimationDrawable) {
			((AnimationDrawable) shutterDrawable).stop();
		}
		// Puts back the static shutter image after the animation stops.
		shutterBtn.setImageResource(R.drawable.image_take_video_button);
	}

	private boolean isValidatePic() {
		long currPicSize = FileUtils.getFileSize(picTakenPath);
		// True only when the picture file still has the size recorded at capture.
		return currPicSize == takenPictureSize;
	}

	private void initBeepSound() {
        // Builds the player only once and only when beeping is allowed; on IOException it stays
        // null and no beep plays.
        if (playBeep && (mediaPlayer == null)) {
            // Lets the volume keys adjust the music stream used by the beep.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // Closed after setDataSource, which no longer needs this descriptor.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

	private void playBeepSoundAndVibrate() {
		try {
			// Beep failures are ignored so they can't stop recording from starting.
			if (playBeep && mediaPlayer != null) {
				mediaPlayer.start();
			}
		} catch (Throwable e) {
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			try {
				// Rewinds after each play so the next start plays the beep from the beginning.
				mediaPlayer.seekTo(0);
			} catch (Throwable e) {
			}
		}
	};

	/**
	 * Adjust user profile layout by received screen resolution
	 */
	private void adjustUserProfileLayout() {
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
				Utils.DPtoPX(200, this), Utils.DPtoPX(300, this));
		int actualHeight = Utils.getActualScreenHeight(this);
		int actualWidth = Utils.getActualScreenWidth(this);
		float actualResolution = (float) actualHeight / actualWidth;
		// A height/width ratio within 0.01 of 4:3 centres the image; 1920/1080 = 1.78 takes the
		// other branch.
		if (Math.abs(actualResolution - 1.33) <= 0.01) {
			imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);
		} else {
			int profileSize = Utils.DPtoPX(300, this);
			// The top margin centres a 300 dp image in a 4:3 area: at width 1080 px and 300 dp =
			// 900 px, (1440 - 900) / 2 - 10 = 260 px.
			int adjustMargin = (actualWidth * 4 / 3 - profileSize) / 2 - 10;
			imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			imageLayoutParams.setMargins(0, adjustMargin, 0, 0);
		}
	}
}
