/*
 * Collects a person's name, ID card number and validation code, checks them on the device, then
 * looks the person up on the server and passes the result to a confirmation screen. onClick runs
 * inputValid, which trims the three inputs and stores them in the name, idCard and valCode fields.
 * UserInfoManualUpdater reads those fields off the UI thread and stores the server's answer in
 * entity, which its onPostExecute inspects on the UI thread. A successful confirmation comes back
 * through onActivityResult, which opens one of two introduction screens and closes this form.
 */
package cn.teldanor.socialsec.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.net.DataReader;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.IdcardUtils;
import cn.teldanor.socialsec.client.utils.ToastHelper;
import cn.teldanor.socialsec.client.utils.UIUtils;
import cn.teldanor.socialsec.client.utils.Utils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

public class ManualInput extends SherlockActivity implements View.OnClickListener {

	/**
	 * Server lookup result, written by the background task and read in its onPostExecute; null
	 * there means no usable response arrived.
	 */
	private EzidEntity entity;
	/**
	 * Replaced by a new reader each time an UserInfoManualUpdater is constructed.
	 */
	private DataReader dReader;

	private EditText personNameText;
	private EditText personIdcardText;
	private EditText personValidateCodeText;
	private Button confirmInfoButton;

	/**
	 * These three are set only by inputValid and are read later by doInBackground, so they must be
	 * filled before the task is executed.
	 */
	private String name;
	private String idCard;
	private String valCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and the progress window feature are set before super.onCreate and
		// setContentView, because window features must be requested before the content view is
		// installed.
		setTheme(R.style.EzidTheme);
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manual_input);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		this.setTitle("输入个人信息");

		personNameText = (EditText) findViewById(R.id.personNameText);
		personIdcardText = (EditText) findViewById(R.id.personIdcardText);
		personValidateCodeText = (EditText) findViewById(R.id.personValidateCodeText);
		confirmInfoButton = (Button) findViewById(R.id.confirmInfoButton);
		// Only the confirm button is registered with this listener, so onClick does not check
		// which view was clicked.
		confirmInfoButton.setOnClickListener(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		// The button is blocked for 500 ms on every click, whether or not validation passes.
		confirmInfoButton.setClickable(false);
		// Re-enables the button after a short delay to avoid repeated clicks.
		confirmInfoButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				confirmInfoButton.setClickable(true);
			}
		}, 500);

		// inputValid stops at the first failing field and shows one toast for it, so a click with
		// both name and ID card empty only reports the name.
		if (inputValid()) {
			new UserInfoManualUpdater().execute();
		}
	}

	/**
	 * Checks run in order: name, ID card presence, ID card format through
	 * IdcardUtils.validateCard, then validation code. When an earlier check fails, the fields for
	 * the later inputs keep their previous values, which is harmless because the task only runs
	 * after a true result.
	 */
	private boolean inputValid() {
		// Checks person name.
		name = personNameText.getText().toString().trim();
		if (name == null || "".equals(name)) {
			ToastHelper.showToast(this, R.string.input_user_name);
			return false;
		}

		// Checks person idcard.
		idCard = personIdcardText.getText().toString().trim();
		if (idCard == null || "".equals(idCard)) {
			ToastHelper.showToast(this, R.string.input_id_card_id);
			return false;
		}
		if (!IdcardUtils.validateCard(idCard)) {
			ToastHelper.showToast(this, R.string.id_card_format_error);
			return false;
		}

		// Checks validation code.
		valCode = personValidateCodeText.getText().toString().trim();
		if (valCode == null || "".equals(valCode)) {
			ToastHelper.showToast(this, R.string.input_validation_code);
			return false;
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Creates menu item: Scan input.
		MenuItem scanInputMenuItem = menu.add(1, Menu.FIRST + 101,
				Menu.FIRST + 1, R.string.menu_text_scan_input);
		scanInputMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code matches the startActivityForResult call in onPostExecute. Only success
		// is handled; any other result leaves this form open.
		if (requestCode == Constants.ACTIVITY_REQ_CODE && resultCode == Constants.ACTIVITY_RET_CODE_SUCCESS) {
			// The confirmation screen returns the entity under the same "ezid_entity" key this
			// activity used to send it.
			EzidEntity confirmed = (EzidEntity) data.getSerializableExtra("ezid_entity");
			// First-time users go to the passport introduction and others to the record
			// introduction; both branches finish this form so Back does not return to it.
			if (confirmed.isFirstTime()) {
				Intent intent = new Intent(ManualInput.this, RecordPassportIntroduce.class);
				intent.putExtra("ezid_entity", confirmed);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(ManualInput.this, RecordIntroduce.class);
				intent.putExtra("ezid_entity", confirmed);
				startActivity(intent);
				finish();
			}
		}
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
			// 切换输入方式
			case Menu.FIRST + 101:
				// The scan screen replaces this form instead of stacking on top of it.
				Intent intent = new Intent(this, QcodeScan.class);
				startActivity(intent);
				finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}

	private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle("提示");
		builder.setNegativeButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	class UserInfoManualUpdater extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on the UI thread when the task is created, giving each lookup its own reader.
		 */
		public UserInfoManualUpdater() {
			dReader = new DataReader();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setSupportProgressBarIndeterminateVisibility(false);

			// Outcomes are chosen as follows: no entity means a network or server message, picked
			// by checking connectivity; status "false" shows the server's message; status "true"
			// with a ready cert status opens confirmation; any other case shows the cert message.
			// For example, status "true" with a cert status that isReadyStatus rejects reaches the
			// final else branch.
			if (entity != null) {
				if ("false".equalsIgnoreCase(entity.getStatus())) {
					showAlertDialog(entity.getMessage());
				} else {
					if ("true".equalsIgnoreCase(entity.getStatus())
							&& Utils.isReadyStatus(entity.getCertStatus())) {
						Intent intent = new Intent(ManualInput.this, ConfirmPersonInfo.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("ezid_entity", entity);
						bundle.putInt("user_info_input_type", 1002);
						intent.putExtras(bundle);
						// The result of this launch comes back through onActivityResult under the
						// same request code.
						startActivityForResult(intent, Constants.ACTIVITY_REQ_CODE);
					} else {
						showAlertDialog(entity.getCertMessage());
					}
				}
			} else {
				if (!UIUtils.isNetworkAvailable(ManualInput.this)) {
					showAlertDialog(getString(R.string.network_unavailable));
				} else {
					showAlertDialog(getString(R.string.server_no_response));
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and reads the fields inputValid set before execute was
			// called.
			entity = dReader.getUserInfoByManual(name, idCard, valCode);
			return null;
		}
	}
}
