/*
 * Shows the home screen of the primary account, its photo, name, department and submission state,
 * plus up to four sub-account photos and a news list. Each resume reloads the primary account from
 * the task content provider into fields, then starts a background task that uses those fields to
 * fetch the remote status and news. That task writes the returned status back to the same row and
 * builds the news rows on the UI thread. A press on the status bar either opens a detail web page
 * or reopens RecordConfirm, depending on the stored upload status, and two back presses within two
 * seconds end the process.
 */
package cn.teldanor.socialsec.client.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.data.EzidDataProvider;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.net.DataReader;
import cn.teldanor.socialsec.client.net.NewsBean;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.EZUtils;
import cn.teldanor.socialsec.client.utils.ToastHelper;
import cn.teldanor.socialsec.client.view.MLRoundedImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that both displays the account data and routes the user to scanning, the person list,
 * the detail page or record confirmation.
 */
public class MainPage extends SherlockActivity implements View.OnClickListener {

	public static int cameraStatus = -1;

	private MLRoundedImageView photoImage;
	private TextView personNameText;// 人员姓名
	private TextView personSuText;// 所属部门
	private TextView certStatusTextTitle;// 认证状态标题
	private TextView certStatusText;// 认证状态内容
	private RelativeLayout certStatusLayout;// 认证状态整条
	private ImageView certResultImage;// 根据上传状态展示不同图片
	private Button startOtherCertButton;// 认证他人
	private String photoImagePath;// 人员头像本地存储路径
	private String photoImageUrl;// 人员头像远程地址
	private String personName;// 人员姓名
	private String certStatus;// 认证状态
	private String createTime;// 认证提交时间
	/**
	 * Row key of the primary account that initData read; onPostExecute uses it to decide which row
	 * gets the fetched status.
	 */
	private int personId;// 数据库table的唯一id
	/**
	 * The form id, service unit and validation code come from the same row and feed both the
	 * status request and the detail page URL.
	 */
	private int certFormId;
	private String serviceUnit;
	private String validateCode;
	private String certStatusMessage;
	/**
	 * Compared with Constants.NOT_UPLOAD for the text shown and with Constants.UPLOAD_SUCCESS for
	 * what a tap on the status bar opens.
	 */
	private int uploadStatus;
	private String idcardNum;

	private String department;

	private LinearLayout newsLayout;
	private LayoutInflater inflater;
	private RelativeLayout certListLayout;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Shared by initData and onClick; each path closes it after reading, and initData also closes
	 * any cursor still left open before it queries.
	 */
	private Cursor cursor;

	/**
	 * A daemon timer, so its thread does not keep the process alive; it only clears the back-press
	 * flag.
	 */
	private Timer tExit = new Timer(true);
	/**
	 * Static, so the flag is shared by every MainPage instance and outlives a single activity
	 * object.
	 */
	private static boolean hasTask = false;
	CancelTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be in place before super.onCreate and setContentView create the views.
		this.setTheme(R.style.EzidTheme);
		// Window features must be requested before setContentView; this feature is what lets
		// PersonInfoUpdateTask toggle the action bar spinner.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_page);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("社保认证海外版");

		photoImage = (MLRoundedImageView) findViewById(R.id.personPhotoImage);
		personNameText = (TextView) findViewById(R.id.personNameText);
		personSuText = (TextView) findViewById(R.id.personSuText);
		certStatusTextTitle = (TextView) findViewById(R.id.certStatusTextTitle);
		certStatusText = (TextView) findViewById(R.id.certStatusText);
		certStatusLayout = (RelativeLayout) findViewById(R.id.certStatusLayout);
		certResultImage = (ImageView) findViewById(R.id.certResultImage);

		startOtherCertButton = (Button) findViewById(R.id.startOtherCertButton);
		startOtherCertButton.setOnClickListener(this);

		certListLayout = (RelativeLayout) findViewById(R.id.certListLayout);
		findViewById(R.id.certPersonListLayout).setOnClickListener(this);
		// certStatusLayout is looked up a second time here to attach the listener; onClick tells
		// the three targets apart by view id.
		findViewById(R.id.certStatusLayout).setOnClickListener(this);

		newsLayout = (LinearLayout) findViewById(R.id.newsLayout);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id Menu.FIRST + 99 is the value onOptionsItemSelected matches to open the help
		// dialog.
		menu.add(1, Menu.FIRST + 99, 2, R.string.menu_text_show_help)
				.setIcon(R.drawable.ic_action_help)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST + 99:
			showHelp();
			return true;

		}
		// Returning false for any other id leaves the item unhandled.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Data is loaded only when EZUtils.checkDeviceStatus returns true; otherwise the views
		// keep whatever they showed before.
		if (EZUtils.checkDeviceStatus(this)) {
			initData();

		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Reads the primary account, fills the header, fills the sub-account photos, then starts the
	 * remote update; without a primary account it opens Introduce and closes this screen.
	 */
	private void initData() {
		// 初始化数据
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		cursor = getContentResolver().query(EzidDataProvider.CONTENT_URI_TASKS,
				null, "primery_account=1", null, null); // 主账号
		// With several primary-account rows, moveToLast picks the last row in the provider's
		// default order.
		if (cursor.moveToLast()) {

			personId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			personName = cursor.getString(cursor
					.getColumnIndex("user_name"));
			photoImagePath = cursor
					.getString(cursor
							.getColumnIndex("user_pic_path"));
			photoImageUrl = cursor
					.getString(cursor
							.getColumnIndex("user_pic_url"));
			createTime = cursor
					.getString(cursor
							.getColumnIndex("create_time"));
			department = cursor
					.getString(cursor
							.getColumnIndex("department"));
			certStatus = cursor
					.getString(cursor
							.getColumnIndex("cert_status"));
			certStatusMessage = cursor
					.getString(cursor
							.getColumnIndex("cert_status_message"));
			serviceUnit = cursor
					.getString(cursor
							.getColumnIndex("location"));
			certFormId = cursor.getInt(cursor
					.getColumnIndex("certform_id"));
			validateCode = cursor
					.getString(cursor
							.getColumnIndex("val_code"));
			uploadStatus = cursor
					.getInt(cursor
							.getColumnIndex("upload_status"));
			idcardNum = cursor.getString(cursor
					.getColumnIndex("idcard_id"));
			// A null local path skips the photo entirely, so the remote URL is tried only when a
			// local path exists but its file is gone.
			if (photoImagePath != null) {

				File picPathFile = new File(photoImagePath);
				if (picPathFile.exists()) {

					Uri url = Uri.fromFile(picPathFile);
					imageLoader.displayImage(url.toString(), photoImage);
				} else if (photoImageUrl != null && !photoImageUrl.isEmpty()) {
					// 本地头像不存在时使用远程地址
					imageLoader.displayImage(photoImageUrl, photoImage);
				}
			}

			personNameText.setText(personName);

			personSuText.setText(department);
			// A task not yet uploaded shows the "not yet submitted" prompt. Every other status shows
			// the submission time.
			if (uploadStatus == Constants.NOT_UPLOAD) {
				certStatusTextTitle.setText("您的认证信息尚未提交");
				certStatusText.setText("请提交您的认证信息");
				certResultImage
						.setImageResource(R.drawable.image_cert_status_process);
			} else {
				certStatusTextTitle.setText("认证提交时间");
				certStatusText.setText(createTime);
				certResultImage.setImageResource(R.drawable.image_cert_pass_icon);
			}
			cursor.close();

			cursor = getContentResolver().query(
					EzidDataProvider.CONTENT_URI_TASKS,
					null,
					"primery_account=0", null,
					null); // 子账号
			// A non-empty result shows the sub-account strip; an empty one hides it.
			if (cursor.getCount() > 0) {
				certListLayout.setVisibility(View.VISIBLE);
				// The four blocks fill personPhotoImage1 to 4 in cursor order. With two
				// sub-accounts, blocks one and two load photos, the third moveToNext returns
				// false, and images 3 and 4 are left unchanged.
				if (cursor.moveToFirst()) {// 依次显示最多四个子账号的头像
					String otherPhotoImagePath = cursor
							.getString(cursor
									.getColumnIndex("user_pic_path"));
					MLRoundedImageView photoImageTemp = (MLRoundedImageView) findViewById(R.id.personPhotoImage1);
					if (otherPhotoImagePath != null) {

						File picPathFile = new File(otherPhotoImagePath);
						if (picPathFile.exists()) {
							Uri url = Uri.fromFile(picPathFile);
							imageLoader.displayImage(url.toString(),
									photoImageTemp);
						}
					}

				}
				if (cursor.moveToNext()) {
					String otherPhotoImagePath = cursor
							.getString(cursor
									.getColumnIndex("user_pic_path"));
					MLRoundedImageView photoImageTemp = (MLRoundedImageView) findViewById(R.id.personPhotoImage2);
					if (otherPhotoImagePath != null) {

						File picPathFile = new File(otherPhotoImagePath);
						if (picPathFile.exists()) {
							Uri url = Uri.fromFile(picPathFile);
							imageLoader.displayImage(url.toString(),
									photoImageTemp);
						}
					}

				}
				if (cursor.moveToNext()) {
					String otherPhotoImagePath = cursor
							.getString(cursor
									.getColumnIndex("user_pic_path"));
					MLRoundedImageView photoImageTemp = (MLRoundedImageView) findViewById(R.id.personPhotoImage3);
					if (otherPhotoImagePath != null) {

						File picPathFile = new File(otherPhotoImagePath);
						if (picPathFile.exists()) {
							Uri url = Uri.fromFile(picPathFile);
							imageLoader.displayImage(url.toString(),
									photoImageTemp);
						}
					}

				}
				if (cursor.moveToNext()) {
					String otherPhotoImagePath = cursor
							.getString(cursor
									.getColumnIndex("user_pic_path"));
					MLRoundedImageView photoImageTemp = (MLRoundedImageView) findViewById(R.id.personPhotoImage4);
					if (otherPhotoImagePath != null) {

						File picPathFile = new File(otherPhotoImagePath);
						if (picPathFile.exists()) {
							Uri url = Uri.fromFile(picPathFile);
							imageLoader.displayImage(url.toString(),
									photoImageTemp);
						}
					}

				}
			} else {
				certListLayout.setVisibility(View.GONE);
			}
			cursor.close();

			// Started only after the fields above are set, since doInBackground sends serviceUnit,
			// certFormId, validateCode, department and idcardNum.
			new PersonInfoUpdateTask().execute();

		} else {
			// 没有主账号时转到介绍页
			cursor.close();
			Intent i = new Intent(this, Introduce.class);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.startOtherCertButton) {
			EZUtils.startScanActivity(this);
		} else if (view.getId() == R.id.certPersonListLayout) {
			Intent i = new Intent(this, PersonList.class);
			startActivity(i);
		} else if (view.getId() == R.id.certStatusLayout) {
			// An uploaded task opens the detail web page. Any other status reopens
			// RecordConfirm with the stored photo, video and zip data.
			if (uploadStatus == Constants.UPLOAD_SUCCESS) {
				Intent i = new Intent(this, WebpageViewer.class);
				i.putExtra("extra_title", "认证详细信息");
				i.putExtra(
						"extra_url",
						DataReader.getCertDetailUrl(serviceUnit, certFormId,
								validateCode));
				i.putExtra("extra_department", department);
				i.putExtra("extra_idcard_num", idcardNum);
				i.putExtra("extra_validate_code", validateCode);
				i.putExtra("extra_cert_form_id", certFormId);
				i.putExtra("extra_service_unit", serviceUnit);
				startActivity(i);
			} else {
				// With the "_id DESC" sort order, moveToLast lands on the primary-account row with
				// the smallest _id.
				cursor = getContentResolver().query(
						EzidDataProvider.CONTENT_URI_TASKS,
						null,
						"primery_account=1", null,
						"_id DESC");
				if (cursor.moveToLast()) {
					EzidEntity userInfo = new EzidEntity();
					userInfo.setCertFormId(cursor.getLong(cursor
							.getColumnIndex("certform_id")));
					userInfo.setDepartment(cursor.getString(cursor
							.getColumnIndex("department")));
					userInfo.setPassportId(cursor.getString(cursor
							.getColumnIndex("idcard_id")));
					userInfo.setValidationCode(cursor.getString(cursor
							.getColumnIndex("val_code")));
					userInfo.setSocialSecId(cursor.getString(cursor
							.getColumnIndex("social_sec_id")));
					userInfo.setMobileNum(cursor.getString(cursor
							.getColumnIndex("user_phone")));
					userInfo.setServiceUnit(cursor.getString(cursor
							.getColumnIndex("location")));
					userInfo.setName(cursor.getString(cursor
							.getColumnIndex("user_name")));
					String picPath = cursor
							.getString(cursor
									.getColumnIndex("user_pic_path"));
					String videoPath = cursor
							.getString(cursor
									.getColumnIndex("user_video_path"));
					String zipFilePath = cursor
							.getString(cursor
									.getColumnIndex("zip_pack_path"));
					String zipFileMd5 = cursor
							.getString(cursor
									.getColumnIndex("zip_pack_md5"));
					String zipFileSize = cursor
							.getString(cursor
									.getColumnIndex("zip_pack_size"));

					Intent intent = new Intent();
					intent.putExtra("ezid_entity", userInfo);
					intent.putExtra("pic_taken_uri", picPath);
					intent.putExtra("video_taken_uri", videoPath);
					// These flags and file extras are read by RecordConfirm; the values come
					// straight from the row and may be null.
					intent.putExtra("delete_enalbe", true);
					intent.putExtra("zip_enable", false);
					intent.putExtra("zip_file_path",
							zipFilePath);
					intent.putExtra("zip_file_md5", zipFileMd5);
					intent.putExtra("zip_file_size",
							zipFileSize);
					intent.setClass(this, RecordConfirm.class);
					startActivity(intent);
				}
				cursor.close();

			}
		}
	}

	/**
	 * Clears the old rows first, so reloading on every resume does not stack duplicate news
	 * entries.
	 */
	private void inflaterNewsView(List<NewsBean> newsBeans) {
		newsLayout.removeAllViews();
		// newsBean is final so each row's click listener opens its own item's title and URL.
		for (final NewsBean newsBean : newsBeans) {
			View v = inflater.inflate(R.layout.layout_news, null);
			ImageView newsImage = (ImageView) v.findViewById(R.id.newsImage);
			TextView newsTitile = (TextView) v.findViewById(R.id.newsTitle);
			TextView newsDescription = (TextView) v
					.findViewById(R.id.newsDescription);
			newsTitile.setText(newsBean.getTitle());
			newsDescription.setText(newsBean.getDescription());
			// A null or empty image URL hides the image view, so the row shows only its text.
			if (newsBean.getImage() != null
					&& !newsBean.getImage().isEmpty()) {
				imageLoader.displayImage(newsBean.getImage(), newsImage);
				newsImage.setVisibility(View.VISIBLE);
			} else {
				newsImage.setVisibility(View.GONE);
			}

			newsLayout.addView(v);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(MainPage.this, WebpageViewer.class);
					i.putExtra("extra_title", newsBean.getTitle());
					i.putExtra("extra_url", newsBean.getUrl());
					i.putExtra("extra_department", department);
					i.putExtra("extra_idcard_num", idcardNum);
					i.putExtra("extra_validate_code", validateCode);
					i.putExtra("extra_cert_form_id", certFormId);
					i.putExtra("extra_service_unit", serviceUnit);
					startActivity(i);
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for the back key consumes it, which stops the default finish; other keys
		// go to the superclass.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 两秒内再次按返回键退出
			if (!hasTask) {
				hasTask = true;
				ToastHelper.showToast(this, R.string.back_again_to_exit_txt);
				task = new CancelTask();
				tExit.schedule(task, 2000);
			} else {
				onExit();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * Clears the image memory cache, finishes the activity, then kills the whole process, which
	 * also ends any other activity still open.
	 */
	private void onExit() {
		if (imageLoader != null) {
			try {
				// A failure while clearing the cache is printed and ignored, so exit still goes
				// ahead.
				imageLoader.clearMemoryCache();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		MainPage.this.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Runs on the timer thread and only resets the static flag, reopening the two-second
	 * back-press window.
	 */
	class CancelTask extends TimerTask {
		@Override
		public void run() {
			MainPage.hasTask = false;
		}
	}

	/**
	 * A modal dialog that cannot be cancelled with back; its only button has an empty handler and
	 * just closes it.
	 */
	private void showHelp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("若您在使用过程中有任何疑问，请发送电子邮件到service@mail.example")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Fetches status and news off the UI thread into fields, then applies both on the UI thread in
	 * onPostExecute.
	 */
	class PersonInfoUpdateTask extends AsyncTask<Void, Void, Void> {
		private EzidEntity entity;
		private List<NewsBean> newsBeans;

		@Override
		protected void onPostExecute(Void result) {
			setSupportProgressBarIndeterminateVisibility(false);
			// The row is updated only when the server returned an entity with a non-null status; a
			// null result leaves the stored status as it was.
			if (entity != null && null != entity.getCertStatus()) {
				ContentValues cv = new ContentValues();
				cv.put("cert_status",
						entity.getCertStatus());
				cv.put("cert_status_message",
						entity.getCertMessage());
				// Writes status and message to the row with _id equal to personId, the primary
				// account that initData last loaded.
				getContentResolver().update(
						EzidDataProvider.CONTENT_URI_TASKS,
						cv,
						"_id="
								+ personId, null);

				certStatus = entity.getCertStatus();
			}
			// A null news list leaves the current news rows in place.
			if (newsBeans != null) {
				inflaterNewsView(newsBeans);
			}
		}

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Both requests run in sequence on the background thread; the second starts only after
			// the first returns.
			DataReader dReader = new DataReader();
			entity = dReader.getCertStatus(serviceUnit, certFormId,
					validateCode);
			newsBeans = dReader.getNews(serviceUnit, department, idcardNum);
			return null;
		}

	}
}
