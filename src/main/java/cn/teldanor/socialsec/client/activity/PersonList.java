/*
 * Lists the identity-verification tasks stored for one account type and runs batch uploads of them
 * through a bound UploadService. The activity queries the tasks content provider into a cursor
 * that EntityListAdapter reads row by row. The adapter's notifyDataSetChanged requeries that
 * cursor, so every refresh goes back to the provider. The UploadListener callbacks turn upload
 * events into Messages for the handler, which updates provider rows, deletes files and refreshes
 * the list. Batch state lives in static fields shared by every instance, and ProgressBarManager
 * sends progress to the row wheels of the task being uploaded.
 */
package cn.teldanor.socialsec.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.camera.CameraHelper;
import cn.teldanor.socialsec.client.data.EzidDataProvider;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.data.TaskInfo;
import cn.teldanor.socialsec.client.net.UploadListener;
import cn.teldanor.socialsec.client.net.UploadService;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.EZUtils;
import cn.teldanor.socialsec.client.utils.FileUtils;
import cn.teldanor.socialsec.client.utils.ToastHelper;
import cn.teldanor.socialsec.client.utils.UIUtils;
import cn.teldanor.socialsec.client.utils.Utils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.todddavies.components.progressbar.ProgressWheel;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 认证人员列表界面。显示认证人员列表，并与上传服务UploadService进行关联
 */
public class PersonList extends SherlockActivity implements
		UploadListener {

	private static final int REMOVE_COMPLETE = 0x065;

	/**
	 * Camera check result kept for the whole process; -1 means not yet checked, so onCreate probes
	 * the camera only when the first instance is created.
	 */
	public static int cameraStatus = -1;

	private int index = -1;

	private int top = 0;

	/**
	 * Static so the flag outlives this activity: a recreated list still knows a batch is running,
	 * blocks row clicks and shows the cancel title. Set true when the user confirms an upload, and
	 * false on cancel or when the queue reports empty.
	 */
	public static volatile boolean isBatchUploading = false; //是否在批量上传中

	/**
	 * Set by onUploadStart; getView compares its passport id with each row's idcard_id to choose
	 * the row that shows the progress wheel. Cleared here only when the user cancels.
	 */
	public static volatile TaskInfo currentUploadTask = null; // 当前正在上传的任务

	// 由CancelTask复位
	private static boolean hasTask = false;

	private ListView entityListView; // 认证任务列表

	/**
	 * Null until onServiceConnected runs, and again after a disconnect or onDestroy. startUpload
	 * and the cancel dialog call it without a check, so they rely on the service having connected.
	 */
	private UploadService.UploadServiceBinder binder; // 上传服务的绑定代理

	/**
	 * Replaced on every initTasksCursor call and closed in onStop. The adapter and the item click
	 * listener both read it and move its position as they go.
	 */
	private Cursor cursor; // 认证任务查询客户端
	
	private Menu menu;
	
	private EntityListAdapter adapter;

	CancelTask task;

	public PersonList() {
	}

	/**
	 * Sets up the window, binds the upload service, warns about a missing network or camera, then
	 * loads the task cursor. The theme and the progress window feature must come before
	 * super.onCreate and setContentView, because Android rejects window features requested after
	 * the content is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTheme(R.style.EzidTheme);
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cert_person_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		// 加载缓存
		if (!imageLoader.isInited()) {
			// The image loader is a process-wide singleton, so only the first instance initialises
			// it and later instances skip this.
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}

		getSupportActionBar().setTitle("其他认证信息");

		entityListView = (ListView) this.findViewById(R.id.entity_list);

		// 与上传服务UploadService进行绑定，以便发送上传请求
		bindService(new Intent(this, UploadService.class), serviceConn,
				Context.BIND_AUTO_CREATE);

		// 网络连接情况检测
		if (!Utils.isNetworkConnected(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.network_unavailable_warning)
					.setCancelable(false)
					.setPositiveButton(R.string.got_it,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			builder.show();
		}

		// SDcard存储...
		EZUtils.checkDeviceStatus(this);

		// 设备拍照设备情况检测
		if(cameraStatus == -1) {
			// Probed once; the result stays in the static field for later instances.
			cameraStatus = CameraHelper.checkCameraStatus(this);
		}
		
		// The camera warnings use the same dialog pattern as the network warning, whose button
		// only closes the dialog.
		if (cameraStatus == Constants.NO_AVAILABLE_CAMERA) { // 没有可用摄像头
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_available_camera_warning)
					.setCancelable(false)
					.setPositiveButton(R.string.got_it,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			builder.show();
		} else if (cameraStatus == Constants.ONLY_FRONT_CAMERA) { // 只有前置摄像头
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.only_front_camera_warning)
					.setCancelable(false)
					.setPositiveButton(R.string.got_it,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			builder.show();
		}

		UmengUpdateAgent.update(this);

		agent = new FeedbackAgent(this);
		agent.sync();

		// If no tasks exist for this account type, initTasksCursor finishes the activity here,
		// before it becomes visible.
		initTasksCursor();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items are in group 1; upload has order 1 and delete order 2, so upload appears
		// first, and both are always shown as actions.
		MenuItem item = menu.add(1, MENU_DELETE_ACTION_ID,
				2, R.string.delete_action_bar_txt);
		item.setTitle(R.string.delete_action_bar_txt).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(1, MENU_UPLOAD_ACTION_ID,
				1, R.string.batch_upload_upload_txt);
		item.setTitle(R.string.batch_upload_upload_txt).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		this.menu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Needs the menu stored by onCreateOptionsMenu. The upload item's title switches between the
	 * upload and cancel strings according to isBatchUploading.
	 */
	private void refreshMenuText() {
		MenuItem uploadItem = menu.findItem(MENU_UPLOAD_ACTION_ID);
		if(isBatchUploading) {
			uploadItem.setTitle(R.string.batch_upload_cancel_txt);
		} else {
			uploadItem.setTitle(R.string.batch_upload_upload_txt);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_DELETE_ACTION_ID:
			AlertDialog.Builder removeDialogBuilder = new AlertDialog.Builder(this);
			removeDialogBuilder.setMessage(R.string.remove_all_uploaded_task_title)
					.setCancelable(false)
					.setNegativeButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									new RemoveTasks().execute();
								}
							})
					.setPositiveButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			removeDialogBuilder.show();

			break;
		case MENU_UPLOAD_ACTION_ID:
			// The network check applies only to starting a batch; a running batch can be cancelled
			// offline.
			if(!isBatchUploading && !UIUtils.isNetworkAvailable(PersonList.this)) {
				ToastHelper.showToast(this, R.string.network_unavailable);
			} else {
				if(isBatchUploading) {
					// 取消任务...
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.batch_upload_dialog_cancel_title)
							.setCancelable(false)
							.setNegativeButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											// Stops the service's batch, then clears the shared
											// state here rather than waiting for a callback. Once
											// the flag is false, onNoMoreUploadTask ignores the
											// queue-empty notice.
											binder.stopBatchUpload(); //停止批量上传
											isBatchUploading = false;
											currentUploadTask = null;
											menu.findItem(MENU_UPLOAD_ACTION_ID).setTitle(R.string.batch_upload_upload_txt);
										}
									})
							.setPositiveButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					builder.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.batch_upload_dialog_upload_title)
							.setCancelable(false)
							.setNegativeButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											// The flag is raised before startUpload runs. If no
											// pending task exists, the MESG_NO_TASK_NEED_TO_UPLOAD
											// message resets it through doUploadQueueEmpty and the
											// title returns to upload.
											isBatchUploading = !isBatchUploading;
											refreshMenuText();
											startUpload(); // 开始按条件批量上传...
										}
									})
							.setPositiveButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					builder.show();
				}
			}
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * 初始化查询当前账号下任务的客户端对象
	 */
	private void initTasksCursor() {
		// Closes the previous cursor before replacing it, so each refresh leaves one cursor open.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		} 
		// Selects only rows whose primery_account matches Constants.OTHER_ACCOUNT_TYPE, newest _id
		// first. A row's list position is its cursor position.
		cursor = getContentResolver().query(
				EzidDataProvider.CONTENT_URI_TASKS, null, "primery_account=" + Constants.OTHER_ACCOUNT_TYPE,
				null, "_id DESC");
		// An empty result ends the activity. This can also happen during a later refresh, for
		// example after the delete task removes the last rows.
		if (cursor.getCount() == 0) {
			finish();
		}
	}
	
	@Override
	protected void onStop() {
		// Closes the cursor when the activity is hidden; onStart queries a new one before the list
		// is shown again.
		super.onStop();
		//内存优化...
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Saves the first visible row and its pixel offset, because onStart installs a new
			// adapter, which resets the scroll, and onResume restores this position. Example: row
			// 12 scrolled 40 px above the top gives index 12 and top -40.
			index = entityListView.getFirstVisiblePosition();
			View v = entityListView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		MobclickAgent.onPause(PersonList.this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// -1 means no position has been saved yet, as on first launch.
		if (index != -1) {
			entityListView.setSelectionFromTop(index, top);
		}

		// Requeries the cursor so rows changed while the activity was paused show up.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		MobclickAgent.onResume(PersonList.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (binder != null) {
			binder.removeUploadCompleteListener(this);
			binder = null;
		}
		if (serviceConn != null) {
			unbindService(serviceConn);
			serviceConn = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		setSupportProgressBarIndeterminateVisibility(false);
		// Requeries because onStop closed the previous cursor, then binds a fresh adapter to the
		// list.
		initTasksCursor();
		adapter = new EntityListAdapter(PersonList.this);
		entityListView.setAdapter(adapter);
		
		entityListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int pos, long arg3) {
						// While a batch upload runs, a row click only shows a notice.
						if (isBatchUploading) {
							Toast.makeText(PersonList.this, "正在上传认证信息，请稍候...",
									Toast.LENGTH_SHORT).show();
						} else {
							// The click position maps directly to the cursor row, because the
							// adapter serves rows in cursor order.
							if(cursor.getCount() == 0) {
								return;
							}
							cursor.moveToPosition(pos);
							int statusCode = cursor.getInt(cursor
									.getColumnIndex("upload_status"));
							// Uploaded tasks open PersonInfo by database _id. Any other status
							// opens RecordConfirm with the task rebuilt from its columns.
							if (statusCode == Constants.UPLOAD_SUCCESS) { // 上传成功，返回结果明细
								int personId = cursor
										.getInt(cursor
												.getColumnIndex("_id"));
								Intent intent = new Intent();
								intent.putExtra("ezid_cert_person_id", personId);
								intent.setClass(PersonList.this, PersonInfo.class);
								startActivity(intent);
							} else {
								//对于未上传或上传失败状态的信息继续返回确认界面
								EzidEntity userInfo = new EzidEntity();
								// idcard_id fills the passport id and location fills the service
								// unit. The photo, video and zip paths, md5 and size go as
								// separate extras.
								userInfo.setCertFormId(cursor
										.getLong(cursor
												.getColumnIndex("certform_id")));
								userInfo.setDepartment(cursor
										.getString(cursor
												.getColumnIndex("department")));
								userInfo.setPassportId(cursor
										.getString(cursor
												.getColumnIndex("idcard_id")));
								userInfo.setValidationCode(cursor
										.getString(cursor
												.getColumnIndex("val_code")));
								userInfo.setSocialSecId(cursor
										.getString(cursor
												.getColumnIndex("social_sec_id")));
								userInfo.setMobileNum(cursor
										.getString(cursor
												.getColumnIndex("user_phone")));
								userInfo.setServiceUnit(cursor
										.getString(cursor
												.getColumnIndex("location")));
								userInfo.setName(cursor
										.getString(cursor
												.getColumnIndex("user_name")));
								
								String picTakenUri = cursor.getString(cursor
												.getColumnIndex("user_pic_path"));
								String videoTakenUri = cursor.getString(cursor
												.getColumnIndex("user_video_path"));
								String zipFilePath = cursor.getString(cursor
												.getColumnIndex("zip_pack_path"));
								String md5 = cursor.getString(cursor
												.getColumnIndex("zip_pack_md5"));
								String size = cursor.getString(cursor
												.getColumnIndex("zip_pack_size"));
								Intent intent = new Intent();
								intent.putExtra("ezid_entity", userInfo);
								intent.putExtra("pic_taken_uri", picTakenUri);
								intent.putExtra("video_taken_uri", videoTakenUri);
								intent.putExtra("zip_file_path", zipFilePath);
								intent.putExtra("zip_file_md5", md5);
								intent.putExtra("zip_file_size", size);
								intent.putExtra("delete_enalbe", true);
								intent.setClass(PersonList.this,
										RecordConfirm.class);
								startActivity(intent);
							}
						}
					}
				});
	}

	/**
	 * Kept in a field so onDestroy unbinds the same connection; onDestroy then nulls it so
	 * unbinding happens only once.
	 */
	private ServiceConnection serviceConn = new UploadServiceConnection();

	private class UploadServiceConnection implements
			ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Registers this activity as the upload listener on connect; onDestroy removes it
			// before unbinding.
			binder = (UploadService.UploadServiceBinder) service;
			binder.addUploadCompleteListener(PersonList.this); // 注册上传监听接口
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	}

	/**
	 * 打开二维码扫描界面
	 */
	private void startNewTask() {
		// Opens the scan screen in wizard mode 1 and waits for a result with request code 1.
		Intent intent = new Intent();
		intent.setClass(this, QcodeScan.class);
		intent.putExtra("task_wizard_launch_mode", 1);
		startActivityForResult(intent, 1);
	}

	/**
	 * 刷新页面数据
	 */
	private void doRefresh() {
		// Goes through the adapter's notifyDataSetChanged, which requeries the cursor before
		// redrawing.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 上传队列为空时，结束批量上传状态并刷新菜单文字
	 */
	private void doUploadQueueEmpty() {
		isBatchUploading = false;
		refreshMenuText();
	}

	/**
	 * 上传进度进行时提醒更新
	 */
	@Override
	public void onUploadProgress(int progress) {
		// Called directly rather than through the handler; the wheels redraw with postInvalidate,
		// which may be called off the UI thread.
		progressBarMgr.updateCurrentProgress(progress);
	}

	// -------------------------------显示当前上传的界面开始--------------------------------
	/**
	 * 上传成功..
	 */
	@Override
	public void onUploadComplete(TaskInfo tInfo) {
		// A null task is reported as MESG_UPLOAD_EXCEPTION. Otherwise the task goes serialised in
		// the bundle, so the handler can mark its rows and delete its files.
		Message msg = new Message();
		if (tInfo != null) {
			msg.what = MESG_UPLOAD_SUCCESS;
			Bundle bd = new Bundle();
			bd.putSerializable("task_info", tInfo);
			msg.setData(bd);
		} else {
			msg.what = MESG_UPLOAD_EXCEPTION;
		}
		handler.sendMessage(msg);
	}

	/**
	 * 上传开始
	 */
	@Override
	public void onUploadStart(TaskInfo tInfo) {
		if (tInfo != null) {
			// The current task and the progress target are set before the start message. The
			// refresh that follows then draws the wheel on this task's row, and progress updates
			// reach that row.
			currentUploadTask = tInfo;
			progressBarMgr.setCurrentProgressBar(tInfo.getUserEntity()
					.getPassportId());
			handler.sendEmptyMessage(MESG_UPLOAD_START);
		}
	}

	/**
	 * 上传失败...
	 */
	@Override
	public void onUploadFailed(TaskInfo tInfo, String errMsg) {
		Message msg = new Message();
		if (tInfo != null) {
			msg.what = MESG_UPLOAD_FAILED;
			Bundle bd = new Bundle();
			bd.putString("id_card_id", tInfo.getUserEntity().getPassportId());
			bd.putString("user_name", tInfo.getUserEntity().getName());
			bd.putString("error_msg", errMsg);
			msg.setData(bd);
		} else {
			msg.what = MESG_UPLOAD_EXCEPTION;
		}
		handler.sendMessage(msg);
	}
	
	/**
	 * 没有更多待上传的任务
	 */
	@Override
	public void onNoMoreUploadTask() {
		// Ignored when no batch is marked running, as after a user cancel.
		if(isBatchUploading) {
			handler.sendEmptyMessage(MESG_NO_MORE_UPLOAD_TASK);
		}
	}
	
	private void startUpload() {
		// Checks the provider for any row with upload_status=1, whatever its primery_account. If
		// there is none, it shows a notice and posts the empty-queue message so the flag set by
		// the dialog is cleared.
		if (!isUnUploadTaskAvail()) {
			ToastHelper.showToast(PersonList.this, R.string.no_unupload_task);
			handler.sendEmptyMessage(MESG_NO_TASK_NEED_TO_UPLOAD);
		} else {
			//启动batchUpload...后台任务会按照一定的逻辑进行上传...
			binder.startBatchUpload();
		}
	}

	ProgressBarManager progressBarMgr = new ProgressBarManager();

	/**
	 * Maps each idcard_id to the wheels that rows for it have registered, so progress for the task
	 * being uploaded reaches every wheel registered for that task.
	 */
	public class ProgressBarManager {

		List<ProgressWheel> currentUploadBar; // 当前正在上传的任务进度条。

		String idCardId; // 正在上传的任务对应的ID卡号码

		/**
		 * Keyed by idcard_id. getView adds wheels only for NOT_UPLOAD rows, and entries stay until
		 * removeProgressBar or clear.
		 */
		HashMap<String, List<ProgressWheel>> cache = new HashMap<String, List<ProgressWheel>>();

		public void addProgressBar(String idCardId, ProgressWheel pb) {
			// A wheel is stored once per id; adding the same wheel for the same id again is
			// skipped.
			if (!cache.containsKey(idCardId)) {
				List<ProgressWheel> pbList = new ArrayList<ProgressWheel>();
				pbList.add(pb);
				cache.put(idCardId, pbList);
			} else {
				List<ProgressWheel> pbList = cache.get(idCardId);
				if (!pbList.contains(pb)) {
					pbList.add(pb);
				}
				cache.put(idCardId, pbList);
			}
		}

		public void removeProgressBar(String idCardId) {
			cache.remove(idCardId);
		}

		public void setCurrentProgressBar(String idCardId) {
			this.idCardId = idCardId;
		}

		/**
		 * Looks up the wheels of the id last passed to setCurrentProgressBar; if that id has no
		 * entry, nothing is drawn.
		 */
		public void updateCurrentProgress(int current) {
			currentUploadBar = cache.get(idCardId);

			if (currentUploadBar != null) {
				for (ProgressWheel pb : currentUploadBar) {
					// current is measured in degrees of the wheel. The label is current / 3.6
					// truncated, so 180 shows 50% and 359 shows 99%.
					pb.setProgress(current);
					// 进度以360度计，换算为百分比
					int progress = (int) (current / 3.6);
					pb.setText(progress + "%");
					pb.postInvalidate();
				}
			}
		}

		public void clear() {
			cache.clear();
		}

	}

	// ------------------------------显示当前上传的界面结束--------------------------------
	class EntityListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Activity activity;

		public EntityListAdapter(Activity activity) {
			mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.activity = activity;
		}

		@Override
		public void notifyDataSetChanged() {
			// Every notify requeries before redrawing, so getCount and getView see fresh rows. It
			// can also finish the activity if no rows remain.
			PersonList.this.initTasksCursor(); // 重新查询一次
			super.notifyDataSetChanged();
			// Clears the list background on every refresh.
			entityListView.setBackgroundDrawable(null);
		}

		@Override
		public int getCount() {
			if (cursor == null || cursor.getCount() == 0) {
				return 0;
			} else {
				return cursor.getCount();
			}
		}

		/**
		 * Returns the position itself; getView reads row data from the cursor, not through
		 * getItem.
		 */
		@Override
		public Object getItem(int position) {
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

			// A recycled row is reused only if it carries a ViewHolder. Otherwise a new row is
			// inflated and its views are looked up once.
			if (convertView != null && convertView.getTag() != null) {
				retView = convertView;
				vholder = (ViewHolder) retView.getTag();
			} else {
				retView = mInflater.inflate(R.layout.task_item_view, parent,
						false);
				vholder = new ViewHolder();
				vholder.userPic = (ImageView) retView
						.findViewById(R.id.task_desc_image);
				vholder.userNameText = (TextView) retView
						.findViewById(R.id.user_name);
				vholder.createTimeText = (TextView) retView
						.findViewById(R.id.task_create_time);
				vholder.status = (TextView) retView
						.findViewById(R.id.status_text);
				vholder.status_text_layout = (RelativeLayout) retView.findViewById(R.id.status_text_layout);
				
				vholder.progressBar = (ProgressWheel) retView
						.findViewById(R.id.progress_bar);

				retView.setTag(vholder);
			}

			// A closed cursor, as between onStop and onStart, leaves the row's contents unchanged.
			if (cursor != null && !cursor.isClosed()) {
				cursor.moveToPosition(position);

				String createTime = cursor
						.getString(cursor
								.getColumnIndex("create_time"));
				String idCardId = cursor
						.getString(cursor
								.getColumnIndex("idcard_id"));
				String userName = cursor
						.getString(cursor
								.getColumnIndex("user_name"));
				String picPath = cursor
						.getString(cursor
								.getColumnIndex("user_pic_path"));

				// A recycled row first drops the photo that it showed, so a row without a picture
				// file shows none.
				imageLoader.displayImage(null, vholder.userPic);
				// 拿到Path的图片，设置用户的图片Bitmap
				if (picPath != null) {
					File picPathFile = new File(picPath);
					if (picPathFile.exists()) {
						Uri url = Uri.fromFile(picPathFile);
						/**
						 * 使用UIL缓存，并不需要加...
						 */
						imageLoader.displayImage(url.toString(), vholder.userPic);
					}
				}

				// The status picks the display: NOT_UPLOAD may show the wheel, while
				// INFO_NOT_COMPLETE and UPLOAD_SUCCESS show text.
				int status = cursor
						.getInt(cursor
								.getColumnIndex("upload_status"));

				// 显示用户的姓名
				vholder.userNameText.setText(userName);
				vholder.createTimeText.setText(createTime);
				switch (status) {
				case Constants.NOT_UPLOAD: // 上传未完成

					progressBarMgr.addProgressBar(idCardId, vholder.progressBar); // 添加当前的progressBtn

					// During a batch, the wheel replaces the red not-uploaded label only on the
					// row whose idcard_id equals the current task's passport id. Every other
					// unsent row shows the label.
					if (isBatchUploading
							&& currentUploadTask != null
							&& idCardId.equals(currentUploadTask.getUserEntity()
									.getPassportId())) {
						vholder.progressBar.setVisibility(View.VISIBLE);
						vholder.status.setVisibility(View.INVISIBLE);
						vholder.status_text_layout
								.setBackgroundResource(R.color.transparent);
					} else {
						vholder.progressBar.setVisibility(View.GONE);
						vholder.status.setVisibility(View.VISIBLE);
						vholder.status
								.setText(R.string.didnot_upload);
						vholder.status_text_layout
								.setBackgroundResource(R.color.ezid_red);
					}
					break;

				case Constants.INFO_NOT_COMPLETE: // 不完整
					vholder.progressBar.setVisibility(View.GONE);
					vholder.status.setVisibility(View.VISIBLE);
					vholder.status.setText(R.string.info_incomplete);
					break;

				case Constants.UPLOAD_SUCCESS: // 成功
					vholder.progressBar.setVisibility(View.GONE);
					vholder.status.setVisibility(View.VISIBLE);
					vholder.status.setText(R.string.upload_success);
					vholder.status_text_layout.setBackgroundResource(R.color.bg_cert_item_list);
					break;

				}
			}
			return retView;
		}

	}
	
	/**
	 * Deletes the files and records of uploaded tasks off the UI thread behind a spinner that
	 * cannot be cancelled, then refreshes the list.
	 */
	class RemoveTasks extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pd;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(PersonList.this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("任务批量删除中...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread; onPreExecute and onPostExecute run on the UI thread, so the
			// dialog is shown and dismissed there.
			removeUploadedItems();
			return null;
		}

		private void removeUploadedItems() {
			// 删除录像任务...
			Cursor c = getContentResolver().query(EzidDataProvider.CONTENT_URI_TASKS,
					null,
					"upload_status=3 and primery_account=0", null, null);
			// Files are removed before the rows, because the paths are read from the rows about to
			// be deleted.
			while (c != null && c.moveToNext()) {
				// 删除zip文件同时删除文件夹内容...
				String picPath = c
						.getString(c
								.getColumnIndex("user_pic_path"));
				String zipPath = c
						.getString(c
								.getColumnIndex("zip_pack_path"));
				// The photo's parent folder is deleted whole, along with the zip. The delete below
				// uses the same selection, so the rows whose files were removed are the ones
				// deleted.
				String videoPicFolder = FileUtils.getFolderName(picPath);
				FileUtils.deleteFile(videoPicFolder);
				FileUtils.deleteFile(zipPath);
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}

			// 再删除对应的任务记录...
			getContentResolver().delete(EzidDataProvider.CONTENT_URI_TASKS,
					"upload_status=3 and primery_account=0", null);
		}

	}
	
	/**
	 * Returns true if at least one row matches upload_status=1; only the first row is read.
	 */
	private boolean isUnUploadTaskAvail() {
		boolean retVal = false;
		Cursor c = getContentResolver().query(EzidDataProvider.CONTENT_URI_TASKS,
				null,
				"upload_status=1", null, null);

		if (c != null && c.moveToNext()) {
			retVal = true;
		}

		if (c != null && !c.isClosed()) {
			c.close();
		}

		return retVal;
	}

	class CancelTask extends TimerTask {
		@Override
		public void run() {
			hasTask = false;
		}
	}

	// 图片加载器
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private final int MENU_DELETE_ACTION_ID = 0X0001;
	private final int MENU_UPLOAD_ACTION_ID = 0X0002;
	private final int MENU_SHOW_HELP_ACTION_ID = 0X0003;

	private static final int MESG_UPLOAD_START = 0X0005;
	private static final int MESG_UPLOAD_FAILED = 0X0006;
	private static final int MESG_UPLOAD_SUCCESS = 0X0007;
	private static final int MESG_NO_MORE_UPLOAD_TASK = 0X0008;
	private static final int MESG_NO_TASK_NEED_TO_UPLOAD = 0X0009;
	private static final int MESG_UPLOAD_EXCEPTION = 0X000a;

	/**
	 * Created as a field during construction, so it binds to the main thread's looper. Listener
	 * callbacks post here so that views and the provider are handled on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MESG_UPLOAD_SUCCESS: // 上传成功...
				doUploadSuccess(msg);
				break;
			case MESG_UPLOAD_FAILED:
				// 上传失败
				doUploadFail(msg);
				break;
			case MESG_NO_TASK_NEED_TO_UPLOAD:
			case MESG_NO_MORE_UPLOAD_TASK:
				doUploadQueueEmpty();
				break;
			case MESG_UPLOAD_EXCEPTION:
				ToastHelper.showToastLong(PersonList.this, R.string.task_upload_fail_msg_2);
				break;
			}

			// Every message ends with a refresh, including MESG_UPLOAD_START, which has no case,
			// so the list redraws with the new state.
			doRefresh();
		}

		private void doUploadFail(Message msg) {
			Bundle bundle = msg.getData();
			String errMsg = bundle.getString("error_msg");
			String name = bundle.getString("user_name");
			// Refreshes before the toast, and handleMessage refreshes again after this returns.
			// The toast shows the user's name, the failure text, then the service's error message.
			doRefresh();
			ToastHelper.showToastLong(PersonList.this,name + " " + getResources().getString(R.string.task_upload_fail_msg) + errMsg);
		}

		// Marks the task's rows as uploaded, then removes its zip and video. The photo is kept;
		// the delete action removes its folder later.
		private void doUploadSuccess(Message msg) {
			TaskInfo tInfo = (TaskInfo) msg.getData().getSerializable(
					"task_info");
			ContentValues cv = new ContentValues();
			cv.put("upload_status", Constants.UPLOAD_SUCCESS);
			// sqlEscapeString quotes the id, and every row with this idcard_id is marked as
			// uploaded.
			getContentResolver().update(EzidDataProvider.CONTENT_URI_TASKS, cv,
					"idcard_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(tInfo.getUserEntity().getPassportId())), null);
			
			//上传成功后删除文件
			FileUtils.deleteFile(tInfo.getZipFilePath());
			FileUtils.deleteFile(tInfo.getVideoPath());
		}
	};

	private Timer tExit = new Timer(true);

	// 用于意见反馈的服务
	private FeedbackAgent agent;

	/**
	 * viewHolder模式，避免重新load view
	 */
	class ViewHolder {
		/**
		 * Holds a row's views so getView looks them up only when the row is inflated.
		 */
		RelativeLayout status_text_layout;
		ImageView userPic;
		TextView userNameText;
		TextView createTimeText;
		TextView status;
		ProgressWheel progressBar;
	}

}
