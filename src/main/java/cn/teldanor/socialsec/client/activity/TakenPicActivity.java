/*
 * Runs a full-screen camera screen that takes one photo, lets the user confirm or retake it, and
 * on confirm writes a rotated, possibly downsampled JPEG to the path the caller passed as
 * "extra_pic_path" before finishing with ACTIVITY_RET_CODE_SUCCESS. A shutter tap autofocuses when
 * the preview surface exists and then takes the picture. The capture callback stores the bytes and
 * posts MSG_PIC_TAKEN, and the confirm and retake buttons post MSG_PIC_CONFIRM and MSG_PIC_CANCEL,
 * so each step runs through the one handler. The preview view is built in onResume and torn down
 * in onPause, while the camera is released in onStop and on each switch. mCameraId picks both the
 * previewed camera and the rotation applied when saving.
 */
package cn.teldanor.socialsec.client.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.camera.CameraHelper;
import cn.teldanor.socialsec.client.camera.CameraPreview;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.FileUtils;
import cn.teldanor.socialsec.client.utils.ToastHelper;
import cn.teldanor.socialsec.client.utils.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TakenPicActivity extends Activity {
	private static final int FRONT_CAMERA = 1;
	private static final int BACK_CAMERA = 0;
	/**
	 * Shared by all instances: -1 means the camera check has not run yet, so
	 * CameraHelper.checkCameraStatus runs once per process and later screens reuse its result.
	 */
	public static int cameraStatus = -1;

	protected static final int MSG_PIC_TAKEN = 1;

	protected static final int MSG_PIC_CONFIRM = 2;

	protected static final int MSG_PIC_CANCEL = 3;

	/**
	 * picData and picCamera hold the captured JPEG bytes and their camera from the capture
	 * callback until a confirm or retake; doPicCancel clears them.
	 */
	protected byte[] picData;
	private Camera mCamera;

	private CameraPreview mPreview;
	private ImageView shutterBtn;

	private RelativeLayout mLayout;
	private ImageView switchCamera;
	// 当前相机Id
	private int mCameraId = BACK_CAMERA;

	private TextView mTipText;
	private Button retakeButton;
	private Button confirmButton;
	private View confirmLayout;
	private View takePicLayout;
	private ImageView photoImage;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected Camera picCamera;
	protected File pictureFile;
	protected long takenPictureSize;

	 /**
	  * Runs when the camera delivers the JPEG; it only stores the result and posts MSG_PIC_TAKEN,
	  * leaving the layout change to the handler.
	  */
	 private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
	 
	 @Override
	 @SuppressLint("NewApi")
	 public void onPictureTaken(byte[] data, Camera camera) {
	 picData = data;
	 picCamera = camera;
	 handler.sendEmptyMessage(MSG_PIC_TAKEN);
	 
	 }
	 };

	 /**
	  * Created with the activity on the main thread, so capture, confirm and retake all update the
	  * views there.
	  */
	 private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PIC_TAKEN) {
				doPicTaken();
			} else if (msg.what == MSG_PIC_CONFIRM) {
				doPicConfirmed();
			} else if (msg.what == MSG_PIC_CANCEL) {
				doPicCancel();
			}
		}
	};

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置全屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_takenpicture);
		mLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		switchCamera = (ImageView) findViewById(R.id.camera_switch);
		if (cameraStatus == -1) {
			cameraStatus = CameraHelper.checkCameraStatus(TakenPicActivity.this);
		}

		// With no camera the screen finishes; otherwise the status decides whether the switch
		// button shows and which camera id the first preview opens.
		if (cameraStatus == Constants.NO_AVAILABLE_CAMERA) {
			ToastHelper.showToast(TakenPicActivity.this,R.string.no_available_camera);
			finish();
		} else if (cameraStatus == Constants.BOTH_FRONT_REAR_CAMERA) { // 后置和前置都支持
			switchCamera.setVisibility(View.VISIBLE);
			switchCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// 切换前后摄像头
					if (mCameraId == BACK_CAMERA) {
						mCameraId = FRONT_CAMERA;
					} else {
						mCameraId = BACK_CAMERA;
					}
					swtichCamera(mCameraId);
				}
			});
		} else if (cameraStatus == Constants.ONLY_FRONT_CAMERA) { // 只支持前置
			switchCamera.setVisibility(View.GONE);
			mCameraId = FRONT_CAMERA;
		} else { // 只支持后置
			switchCamera.setVisibility(View.GONE);
			mCameraId = BACK_CAMERA;
		}

		mTipText = (TextView) findViewById(R.id.tipText);
		mTipText.setText(getIntent().getStringExtra("extra_taken_pic_tip"));

		shutterBtn = (ImageView) findViewById(R.id.take_pic_btn);
		// Disabled until onResume has built the preview, because the click handler dereferences
		// mPreview.
		shutterBtn.setClickable(false);
		shutterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons stay disabled from the tap until a retake or onStart, so a second
				// capture or a camera switch cannot begin while a picture is pending.
				switchCamera.setClickable(false);
				shutterBtn.setClickable(false);
				// Focus first when the preview surface is ready and shoot from the focus callback
				// whatever its success flag; without a surface the picture is taken at once.
				if (mPreview.isSurfaceCreated()) {
					mPreview.getmCamera().autoFocus(
							new Camera.AutoFocusCallback() {

								@Override
								public void onAutoFocus(boolean success,
										Camera camera) {
									mPreview.getmCamera().takePicture(null,
											null, mPicture);
								}
							});
				} else {
					mPreview.getmCamera().takePicture(null, null, mPicture);
				}
			}
		});

		// 创建confirmLayout的布局
		confirmLayout = findViewById(R.id.confirmLayout);
		confirmLayout.setVisibility(View.GONE);
		takePicLayout = findViewById(R.id.takePicLayout);

		photoImage = (ImageView) findViewById(R.id.photoImage);

		confirmButton = (Button) findViewById(R.id.confirmButton);
		retakeButton = (Button) findViewById(R.id.retakeButton);

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(MSG_PIC_CONFIRM);
			}
		});

		retakeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(MSG_PIC_CANCEL);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		switchCamera.setClickable(true);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Utils.checkCameraHardware(this)) {
			createCameraPreview();
			adjustUserProfileLayout();
			// onPause disabled the shutter.
			shutterBtn.setClickable(true);
		} else {
			ToastHelper.showToast(TakenPicActivity.this, R.string.no_available_camera);
			finish();
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		shutterBtn.setClickable(false);
		// The preview is stopped, detached and dropped here and rebuilt in onResume; the camera
		// itself is released later in onStop.
		mPreview.stop();
		mLayout.removeView(mPreview);
		mPreview = null;
		MobclickAgent.onPause(this);
	}

	/**
	 * 切换摄像头
	 * 
	 * @param cameraId
	 */
	private void swtichCamera(int cameraId) {
		// Order matters: the old preview is stopped and detached and its camera released before
		// the new preview opens the camera with the new id.
		mPreview.stop();
		mLayout.removeView(mPreview);
		mPreview = null;

		releaseCamera();

		createCameraPreview(cameraId);
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseCamera(); // release the camera immediately on stop event
	}

	// 创建预览视频区域
	private void createCameraPreview() {

		// Create our Preview view and set it as the content of our activity.
		mPreview = new CameraPreview(this, mCameraId,
				CameraPreview.LayoutMode.FitToParent);
		RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mLayout.addView(mPreview, 0, previewLayoutParams);
		mCamera = mPreview.getmCamera();
	}
	
	private void createCameraPreview(int cameraId) {

		// Create our Preview view and set it as the content of our activity.
		mPreview = new CameraPreview(this, cameraId,
				CameraPreview.LayoutMode.FitToParent);
		RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mLayout.addView(mPreview, 0, previewLayoutParams);
		mCamera = mPreview.getmCamera();
	}

	/**
	 * 限制拍下来的照片的大小 2 if >3M ; 4 if >4M;
	 * 
	 * @param pictureFile
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void processAndSavePic(byte[] data, Camera camera, File pictureFile)
			throws FileNotFoundException, IOException {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inTempStorage = new byte[16*1024];
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPictureSize();
		int height = size.height;
		int width = size.width;
		// The division is done on ints before the float conversion, so mb is a whole number:
		// 2592x1944 = 5038848 pixels gives 4, which is not above 4, so inSampleSize becomes 2 and
		// each side is halved; 4096x3072 gives 12, so 4. Under 4096000 pixels mb is at most 3 and
		// no sampling is set.
		float mb = (width * height) / 1024000;
		// 限制图片大小
		if (mb > 4.0f)
			opt.inSampleSize = 4;
		else if (mb > 3.0f)
			opt.inSampleSize = 2;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		// 生成旋转图片的matrix
		Matrix matrix = new Matrix();

		// The back camera's image is turned 90 degrees; the front camera's is turned 270 degrees
		// and then mirrored, the matrix {-1,0,0, 0,1,0, 0,0,1} negating x, with postConcat
		// applying the mirror after the rotation.
		if (mCameraId == BACK_CAMERA) {
			matrix.preRotate(90);
		} else {
			matrix.preRotate(270);
			Matrix matrixMirrorY = new Matrix();
			float[] values = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
			matrixMirrorY.setValues(values);
			matrix.postConcat(matrixMirrorY);
		}

		// createBitmap with the matrix returns a rotated, filtered copy, so the decoded original
		// can be recycled right after.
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

	private void releaseCamera() {
		// The null check lets onStop and swtichCamera both call this without releasing the same
		// camera twice.
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	/**
	 * 控制布局
	 */
	private void adjustUserProfileLayout() {

		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
				Utils.DPtoPX(200, this), Utils.DPtoPX(300, this));
		// set picture width and height
		int actualHeight = Utils.getActualScreenHeight(this);
		int actualWidth = Utils.getActualScreenWidth(this);

		float actualResolution = (float) actualHeight / actualWidth;

		if (Math.abs(actualResolution - 1.33) <= 0.01) {
			imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		} else {
			int profileSize = Utils.DPtoPX(300, this);
			int areaHeight = (actualWidth * 4 / 3);
			int marginVal = (areaHeight - profileSize) / 2 - 10;
			imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			imageLayoutParams.setMargins(0, marginVal, 0, 0);
		}
	}

	/**
	 * 处理拍照后的确认的操作
	 */
	private void doPicConfirmed() {
		// The destination path comes from the caller; the bytes held since capture are decoded,
		// with picCamera's picture size choosing the sampling.
		pictureFile = new File(getIntent().getStringExtra("extra_pic_path"));
		try {
			processAndSavePic(picData, picCamera, pictureFile);
			takenPictureSize = FileUtils.getFileSize(pictureFile.getAbsolutePath());
			handler.sendEmptyMessage(0);
			// Success only after the file is written. On any caught error a toast is shown and
			// the screen stays open for another try.
			setResult(Constants.ACTIVITY_RET_CODE_SUCCESS);
			finish();
		} catch (FileNotFoundException e) {
			ToastHelper.showToast(this, R.string.sdcard_exception);
		} catch (IOException e) {
			ToastHelper.showToast(this, R.string.picture_taken_exception);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			ToastHelper.showToast(this, R.string.picture_taken_exception);
		}
	}

	protected void doPicCancel() {
		// Back to the live preview: the held capture is dropped, both buttons re-enabled and the
		// preview restarted, since the camera stops previewing after takePicture.
		picData = null;
		picCamera = null;
		switchCamera.setClickable(true);
		shutterBtn.setClickable(true);
		confirmLayout.setVisibility(View.GONE);
		takePicLayout.setVisibility(View.VISIBLE);
		mPreview.getmCamera().startPreview();
	}

	/**
	 * 处理拍照的操作
	 */
	protected void doPicTaken() {
		// Shows the confirm and retake buttons in place of the shutter area; the captured data
		// stays in picData until one is chosen.
		confirmLayout.setVisibility(View.VISIBLE);
		takePicLayout.setVisibility(View.GONE);
	}

}
