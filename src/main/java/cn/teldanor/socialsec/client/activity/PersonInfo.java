/*
 * Shows one locally stored certification record and refreshes its status from the server. The
 * record is chosen by the row id passed in the "ezid_cert_person_id" extra. Each onResume runs
 * initData, which reads that row through the content provider, fills the views and the photo, and
 * starts PersonInfoUpdateTask only when the row is marked as uploaded. That task fetches the cert
 * status and the event history, plus the user info when no photo could be shown. Its onPostExecute
 * writes the status, message and photo URL back to the same row and updates the status image and
 * the upload button. CertEventListAdapter renders the fetched events as a timeline.
 */
package cn.teldanor.socialsec.client.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.data.EzidDataProvider;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.net.CertEventEntity;
import cn.teldanor.socialsec.client.net.DataReader;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.EZUtils;
import cn.teldanor.socialsec.client.view.MLRoundedImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class PersonInfo extends SherlockActivity implements View.OnClickListener{
	/**
	 * Fetched only when isMissingPhoto is true; its photo URL is then saved to the record's row.
	 */
	public EzidEntity certEntity;
	/**
	 * Latest server status; when null, onPostExecute leaves the row and the status image
	 * unchanged.
	 */
	public EzidEntity certStatusEntity;
	private ImageView certResultImage;
	/**
	 * Copied from the record's row by initData; su, certformId and validateCode are the keys for
	 * every server lookup.
	 */
	private int certformId;
	private int personId;
	private String photoImagePath;
	private String photoImageUrl;
	/**
	 * Set to true only when a photo path exists but its file is gone and there is no URL; nothing
	 * here resets it, so it stays true for this activity instance.
	 */
	private boolean isMissingPhoto = false;
	private String personName;
	private String validateCode;
	private String su;
	private String department;
	private String certStatus;
	private String certStatusMessage;
	private String createTime;
	private String idCardId;
	/**
	 * Shared loader instance; onCreate initialises it with the default configuration only if
	 * nothing has done so yet.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private TextView personNameText;
	private MLRoundedImageView photoImage;
	private TextView personSuText;
	private TextView certStatusTextTitle;
	private TextView certStatusText;
	private TextView personPhoneText;
	private TextView personIdcardText;
	private RelativeLayout certStatusLayout;
	private ListView certEventList;
	/**
	 * Null until an update task finishes; the adapter treats null as an empty list.
	 */
	private List<CertEventEntity> certEvents;
	private CertEventListAdapter certEventListAdapter;
	private Button uploadButton;
	private Cursor cursor;

	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.EzidTheme);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_person_info);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("认证详细信息");

		if(!imageLoader.isInited()){
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}

		// Initiates data.
		Intent startIntent = getIntent();
		// Falls back to 0 when the extra is absent, which makes the query select _id=0.
		personId = startIntent.getIntExtra("ezid_cert_person_id", 0);

		// Initiates views.
		photoImage = (MLRoundedImageView) findViewById(R.id.personPhotoImage);
		personNameText = (TextView) findViewById(R.id.personNameText);
		personSuText = (TextView) findViewById(R.id.personSuText);
		certStatusTextTitle = (TextView) findViewById(R.id.certStatusTextTitle);
		certStatusText = (TextView) findViewById(R.id.certStatusText);
		certStatusLayout = (RelativeLayout) findViewById(R.id.certStatusLayout);
		certEventList = (ListView) findViewById(R.id.certEventList);
		certResultImage = (ImageView) findViewById(R.id.certResultImage);

		// Initiates the upload button.
		uploadButton = (Button) findViewById(R.id.startOtherCertButton);
		uploadButton.setOnClickListener(this);
		// Stays hidden until the update task reports the re-certification status.
		uploadButton.setVisibility(View.GONE);
		certEventListAdapter = new CertEventListAdapter();
		certEventList.setAdapter(certEventListAdapter);

		// 设置分享内容
		EZUtils.initShareContext(PersonInfo.this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.startOtherCertButton) {
			EZUtils.startScanActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading in onResume re-reads the row and refetches the status whenever the screen
		// comes back into view.
		initData();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Creates menu item: Share
		MenuItem share = menu.add(1, Menu.FIRST + 100,
				Menu.FIRST + 1, R.string.menu_text_share);
		share.setIcon(R.drawable.ic_action_share);
		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			case Menu.FIRST:
				this.finish();
				break;
			case Menu.FIRST + 100:
				doShare();
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}

	/**
	 * Opens the share panel.
	 */
	private void doShare() {
		mController.openShare(PersonInfo.this, false);
	}

	private void initData() {
		// Closes any cursor left from an earlier call before a new query replaces it.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		cursor = getContentResolver().query(
				EzidDataProvider.CONTENT_URI_TASKS,
				null,
				"_id=" + personId,
				null,
				"_id DESC");

		// Only the first row is read; if no row matches, the views keep their previous content.
		if (cursor.moveToFirst()) {
			personName = cursor.getString(cursor.getColumnIndex("user_name"));
			photoImagePath = cursor.getString(cursor.getColumnIndex("user_pic_path"));
			photoImageUrl = cursor.getString(cursor.getColumnIndex("user_pic_url"));
			createTime = cursor.getString(cursor.getColumnIndex("create_time"));
			department = cursor.getString(cursor.getColumnIndex("department"));
			certformId = cursor.getInt(cursor.getColumnIndex("certform_id"));
			validateCode = cursor.getString(cursor.getColumnIndex("val_code"));
			su = cursor.getString(cursor.getColumnIndex("location"));
			certStatus = cursor.getString(cursor.getColumnIndex("cert_status"));
			certStatusMessage = cursor.getString(cursor.getColumnIndex("cert_status_message"));
			idCardId = cursor.getString(cursor.getColumnIndex("idcard_id"));

			// When the path column is null, no branch runs, so no photo is shown and no photo
			// lookup is requested.
			if (photoImagePath != null) {
				File picPathFile = new File(photoImagePath);
				if (picPathFile.exists()) {
					Uri url = Uri.fromFile(picPathFile);
					imageLoader.displayImage(url.toString(), photoImage);
				} else if (photoImageUrl != null && !photoImageUrl.isEmpty()) {
					imageLoader.displayImage(photoImageUrl, photoImage);
				} else {
					isMissingPhoto = true;
				}
			}
			personNameText.setText(personName);

			certStatusTextTitle.setText("认证提交时间");
			certStatusText.setText(createTime);

			personSuText.setText(department);

			// Loads the cert status once the record has been uploaded.
			int uploadStatus = cursor.getInt(cursor.getColumnIndex("upload_status"));
			// Only an uploaded record triggers the server fetch, and the local status row is hidden
			// in that case.
			if (uploadStatus == Constants.UPLOAD_SUCCESS) {
				certStatusLayout.setVisibility(View.GONE);
				loadcertStatus();
			}
			// Draws the icon from the locally stored status right away; the update task redraws it
			// if the server returns a status.
			setCertResultImage();
		}

		cursor.close();
	}

	private void loadcertStatus() {
		new PersonInfoUpdateTask().execute();
	}

	private void refreshCertEvents() {
		certEventListAdapter.notifyDataSetChanged();
	}

	private void setCertResultImage() {
		// A null or empty status and the re-certification status show the warning icon, the
		// submitted status shows the in-progress icon, and every other value shows the pass icon.
		if (certStatus == null || certStatus.isEmpty()) {
			certResultImage.setImageResource(R.drawable.image_cert_status_warning);
		} else if (certStatus.equals("重新认证")) {
			certResultImage.setImageResource(R.drawable.image_cert_status_warning);
		} else if (certStatus.equals("已提交")) {
			certResultImage.setImageResource(R.drawable.image_cert_status_process);
		} else {
			certResultImage.setImageResource(R.drawable.image_cert_pass_icon);
		}
	}

	class CertEventListAdapter extends BaseAdapter {

		/**
		 * The newline in the pattern puts the date and the time on two lines of the event row.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm");

		LayoutInflater mInflater;

		public CertEventListAdapter() {
			mInflater = (LayoutInflater) PersonInfo.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return certEvents == null ? 0 : certEvents.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the event; getView reads certEvents directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retView = null;
			ViewHolder vholder = null;
			// A recycled view without a holder tag is treated like a missing view and a new row is
			// inflated.
			if (convertView == null || convertView.getTag() == null) {
				retView = mInflater.inflate(R.layout.list_item_cert_event_view, parent, false);
				vholder = new ViewHolder();
				vholder.nameText = (TextView) retView.findViewById(R.id.nameText);
				vholder.descriptionText = (TextView) retView.findViewById(R.id.descriptionText);
				vholder.datetimeText = (TextView) retView.findViewById(R.id.datetimeText);
				vholder.statusImage = (ImageView) retView.findViewById(R.id.statusImage);
				retView.setTag(vholder);
			} else {
				retView = convertView;
				vholder = (ViewHolder) retView.getTag();
			}

			vholder.nameText.setText(certEvents.get(position).getName());
			vholder.descriptionText.setText(certEvents.get(position).getDescription());
			vholder.datetimeText.setText(formatDatetimeText(certEvents.get(position).getTimeCreated()));

			// Picks the timeline segment for the row. A single event gets start_1. With three
			// events, the rows get start_2, middle and end.
			if (position == 0 && certEvents.size() == 1) {
				vholder.statusImage.setBackgroundResource(R.drawable.bg_cert_event_start_1);
			} else if (position == 0 && certEvents.size() > 1) {
				vholder.statusImage.setBackgroundResource(R.drawable.bg_cert_event_start_2);
			} else if (position == getCount() - 1) {
				vholder.statusImage.setBackgroundResource(R.drawable.bg_cert_event_end);
			} else {
				vholder.statusImage.setBackgroundResource(R.drawable.bg_cert_event_middle);
			}

			return retView;
		}

		private String formatDatetimeText(long timeCreated) {
			// The timestamp is formatted as epoch milliseconds.
			return sdf.format(timeCreated);
		}
	}

	class ViewHolder {
		TextView nameText;
		TextView descriptionText;
		TextView datetimeText;
		ImageView statusImage;
	}

	/**
	 * Runs the status, event and optional photo lookups one after another off the UI thread. It
	 * stores results in fields that onPostExecute reads on the UI thread.
	 */
	class PersonInfoUpdateTask extends AsyncTask<Void, Void, Void> {

		/** The fetched events; the adapter's list is replaced only here, on the UI thread. */
		private List<CertEventEntity> fetchedEvents;

		@Override
		protected void onPostExecute(Void result) {
			setSupportProgressBarIndeterminateVisibility(false);
			// The event list is swapped here on the UI thread, so the adapter never sees it change
			// during a background fetch.
			certEvents = fetchedEvents;
			if(certEvents == null){
				Toast.makeText(PersonInfo.this, "获取认证状态失败，请检查网络连接.", Toast.LENGTH_SHORT).show();
			}else {

				refreshCertEvents();

				if (certStatusEntity != null) {
					// Determine whether the upload button should be visible.
					if (certStatusEntity.getStatus() != null
							&& "重新认证".equals(certStatusEntity.getCertStatus())) {
						uploadButton.setVisibility(View.VISIBLE);
					} else {
						uploadButton.setVisibility(View.GONE);
					}

					// Updates the database of the cert person.
					ContentValues cv = new ContentValues();
					cv.put("cert_status", certStatusEntity.getCertStatus());
					cv.put("cert_status_message", certStatusEntity.getCertMessage());
					// A certEntity from an earlier task in the same activity is reused, because
					// the field is not cleared between runs.
					if (certEntity != null) {
						cv.put("user_pic_url", certEntity.getPhoto());
					}
					// Updates the same _id that initData queried, so the next onResume reads the
					// refreshed status.
					PersonInfo.this.getContentResolver().update(
							EzidDataProvider.CONTENT_URI_TASKS,
							cv,
							"_id=" + personId,
							null
					);
					//更新 现页面数据
					certStatus = certStatusEntity.getCertStatus();
					certStatusMessage = certStatusEntity.getCertMessage();
					setCertResultImage();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			DataReader dReader = new DataReader();
			// Gets certificate status.
			certStatusEntity = dReader.getCertStatus(su, certformId, validateCode);
			// Gets certificate events.
			fetchedEvents = dReader.getCertEvent(su, certformId, validateCode);

			// isMissingPhoto was set by initData on the UI thread before execute was called.
			if (isMissingPhoto) {
				certEntity = dReader.getUserInfoByIdcard(idCardId);
			}

			return null;
		}
	}
}
