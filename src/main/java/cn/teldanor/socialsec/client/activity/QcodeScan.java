/*
 * Runs a live camera preview, decodes each frame as a QR code and looks the code up on the portal
 * in a background task. onResume builds a CameraPreview and registers this activity for preview
 * frames; onPause tears both down and releases the camera. A decoded frame sets isCodeFound,
 * records the code's location and starts UserInfoQcodeUpdater. Its onPostExecute either shows a
 * dialog that clears isCodeFound to resume scanning, saves a primary account and opens MainPage,
 * or opens ConfirmPersonInfo for a result. onActivityResult then sends a confirmed person on to
 * RecordPassportIntroduce or RecordIntroduce.
 */
package cn.teldanor.socialsec.client.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.camera.CameraPreview;
import cn.teldanor.socialsec.client.data.EzidDataProvider;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.net.DataReader;
import cn.teldanor.socialsec.client.net.LocationContext;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.ToastHelper;
import cn.teldanor.socialsec.client.utils.UIUtils;
import cn.teldanor.socialsec.client.utils.Utils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.analytics.MobclickAgent;

/**
 * QR-code lookup. Preview frames are decoded as QR codes; the code is looked up on the portal and
 * handled like ManualInput's lookup. In Relogin's mode ("scan_mode" 100) the person found is
 * stored as the primary account and the home page opens.
 */
public class QcodeScan extends SherlockActivity implements Camera.PreviewCallback {

	/**
	 * Camera id passed to Camera.open through CameraPreview.
	 */
	private static final int BACK_CAMERA = 0;

	private RelativeLayout mLayout;
	private CameraPreview mPreview;
	private Camera mCamera;
	/**
	 * SCAN_BARCODE_FOR_CERT unless the starter passes "scan_mode"; only SCAN_BARCODE_FOR_RELOGIN
	 * changes how a found person is handled.
	 */
	private int scanMode;
	/**
	 * Location derived from the last decoded code; it is copied onto the entity once the lookup
	 * succeeds.
	 */
	private String location;
	/**
	 * Written by the background task, then read in onPostExecute and savePrimaryAccount.
	 */
	private EzidEntity entity;
	/**
	 * One reader is reused for every frame, so it is reset after each decode attempt.
	 */
	private QRCodeReader reader = new QRCodeReader();

	/**
	 * Set once a frame decodes, so later frames are ignored until the lookup has been answered.
	 */
	private boolean isCodeFound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.EzidTheme);
		// Must be requested before super.onCreate and setContentView so the action bar can show
		// the spinner used during the lookup.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qcode_scan);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		setTitle(R.string.scan_title);

		mLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		scanMode = getIntent().getIntExtra("scan_mode", Constants.SCAN_BARCODE_FOR_CERT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Utils.checkCameraHardware(this)) {
			// A new preview is made on every resume because onPause removes and releases the old
			// one.
			mPreview = new CameraPreview(this, BACK_CAMERA, CameraPreview.LayoutMode.FitToParent);
			// Index 0 places the preview behind any views already in the layout.
			mLayout.addView(mPreview, 0, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			mCamera = mPreview.getmCamera();
			mCamera.setPreviewCallback(this);
			// Scanning restarts on return, for example after ConfirmPersonInfo is backed out of.
			isCodeFound = false;
		} else {
			ToastHelper.showToast(this, R.string.no_available_camera);
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is given up whenever the screen leaves the foreground.
		if (mPreview != null) {
			mCamera.setPreviewCallback(null);
			mPreview.stop();
			mLayout.removeView(mPreview);
			mPreview = null;
			mCamera.release();
			mCamera = null;
		}
		MobclickAgent.onPause(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames keep arriving while a lookup or its dialog is pending, and they are dropped here.
		if (isCodeFound || data == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The luminance plane comes first in the preview formats, so it is decoded directly.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			String qcode = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// Set before the lookup starts so that a later frame cannot launch a second task.
			isCodeFound = true;
			location = LocationContext.getInstance().getLocationbyQcodeScan(qcode);
			// The location is recorded as last used as soon as the code decodes, before the portal
			// has answered.
			LocationContext.getInstance().setLastUsedLocation(this, location);
			new UserInfoQcodeUpdater(qcode).execute();
		} catch (ReaderException e) {
			// No QR code in this frame.
		} finally {
			// Clears the reader's state from this frame whether decoding worked or not.
			reader.reset();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem manualInputMenuItem = menu.add(1, Menu.FIRST + 101,
				Menu.FIRST + 1, R.string.menu_text_manual_input);
		// Shown as an action bar button rather than in the overflow menu.
		manualInputMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			// 切换输入方式
			case Menu.FIRST + 101:
				startActivity(new Intent(this, ManualInput.class));
				// The scanner closes so that the manual form replaces it on the back stack.
				finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ConfirmPersonInfo answers success once the person is confirmed.
		if (requestCode == Constants.ACTIVITY_REQ_CODE && resultCode == Constants.ACTIVITY_RET_CODE_SUCCESS) {
			EzidEntity confirmed = (EzidEntity) data.getSerializableExtra("ezid_entity");
			// First-time persons go to the passport recording introduction and others to the
			// regular one; the scanner then closes so that back does not return to it.
			Intent intent = new Intent(this, confirmed.isFirstTime()
					? RecordPassportIntroduce.class : RecordIntroduce.class);
			intent.putExtra("ezid_entity", confirmed);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Stores the person as the primary account that has already been certified.
	 */
	private void savePrimaryAccount() {
		// The column names match those UploadService reads back; the location column holds the
		// service unit.
		ContentValues cv = new ContentValues();
		cv.put("idcard_id", entity.getPassportId());
		cv.put("user_name", entity.getName());
		cv.put("val_code", entity.getValidationCode());
		cv.put("social_sec_id", entity.getSocialSecId());
		cv.put("user_phone", entity.getMobileNum());
		cv.put("location", entity.getServiceUnit());
		cv.put("department", entity.getDepartment());
		cv.put("certform_id", entity.getCertFormId());
		cv.put("cert_status", entity.getCertStatus());
		cv.put("cert_status_message", entity.getCertMessage());
		cv.put("upload_status", Constants.UPLOAD_SUCCESS);
		cv.put("primery_account", Constants.PRIMARY_ACCOUNT_TYPE);
		getContentResolver().insert(EzidDataProvider.CONTENT_URI_TASKS, cv);
	}

	/**
	 * Scanning goes on once the message is dismissed.
	 */
	private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle("提示");
		// Not cancelable, so the button is the only way out and, while the screen stays resumed,
		// the only place isCodeFound is cleared.
		builder.setCancelable(false);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				isCodeFound = false;
			}
		});
		builder.create().show();
	}

	/**
	 * Looks the scanned code up off the UI thread and acts on the answer in onPostExecute.
	 */
	class UserInfoQcodeUpdater extends AsyncTask<Void, Void, Void> {

		private String qcode;

		UserInfoQcodeUpdater(String qcode) {
			this.qcode = qcode;
		}

		@Override
		protected void onPreExecute() {
			// Uses the spinner enabled by the window feature requested in onCreate.
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The result is stored in the activity's field; null stands for no answer.
			entity = new DataReader().getUserInfoByQcode(qcode);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			setSupportProgressBarIndeterminateVisibility(false);
			if (entity == null) {
				// A null entity is blamed on the network when no network is connected, and
				// otherwise on the server.
				showAlertDialog(getString(UIUtils.isNetworkAvailable(QcodeScan.this)
						? R.string.server_no_response : R.string.network_unavailable));
			} else if ("false".equalsIgnoreCase(entity.getStatus())) {
				showAlertDialog(entity.getMessage());
			} else if (scanMode == Constants.SCAN_BARCODE_FOR_RELOGIN
					&& "true".equalsIgnoreCase(entity.getStatus())) {
				entity.setLocation(location);
				// Saved as already uploaded; then the home page opens and the scanner closes.
				savePrimaryAccount();
				startActivity(new Intent(QcodeScan.this, MainPage.class));
				finish();
			} else if ("true".equalsIgnoreCase(entity.getStatus())
					&& Utils.isReadyStatus(entity.getCertStatus())) {
				entity.setLocation(location);
				Intent intent = new Intent(QcodeScan.this, ConfirmPersonInfo.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("ezid_entity", entity);
				// Extra telling the receiver that the data came from a QR scan.
				bundle.putInt("user_info_input_type", Constants.QCODE_INPUT_USER_INFO);
				intent.putExtras(bundle);
				startActivityForResult(intent, Constants.ACTIVITY_REQ_CODE);
			} else {
				// Covers a "true" status whose certification status isn't ready, and any status
				// other than "true" or "false".
				showAlertDialog(entity.getCertMessage());
			}
		}
	}
}
