/*
 * Shows the contact form, fills the phone field from the entity it receives, and on the confirm
 * button validates both fields before writing them back and returning; the action bar's home and
 * item 1 close the screen without a result.
 */
package cn.teldanor.socialsec.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.ToastHelper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

/**
 * Edits the phone and email of the EzidEntity passed as "ezid_entity". On success it returns the
 * entity with ACTIVITY_RET_CODE_SUCCESS and input type 1002.
 */
public class UpdateContact extends SherlockActivity implements View.OnClickListener {
	private EditText personPhoneText;
	private EditText personEmailText;
	private EzidEntity ezidEntity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.EzidTheme);
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_contact);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("更新联系方式");
		
		
		
		this.findViewById(R.id.confirmInfoButton).setOnClickListener(this);
		
		personPhoneText = (EditText) findViewById(R.id.personPhoneText);
		personEmailText = (EditText) findViewById(R.id.personEmailText);
		// The caller must supply this extra: the next line calls a method on it, so a missing
		// entity throws NullPointerException. Only the phone is prefilled; the email field starts
		// empty.
		ezidEntity = (EzidEntity) getIntent().getSerializableExtra("ezid_entity");
		
		if(ezidEntity.getMobileNum() != null)
			personPhoneText.setText(ezidEntity.getMobileNum());

	}
	@Override
	public void onClick(View v) {	
		if(checkInput()){
			ezidEntity.setMobileNum(personPhoneText.getText().toString());
			ezidEntity.setEmail(personEmailText.getText().toString());
		
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("ezid_entity", ezidEntity);
			bundle.putInt("user_info_input_type", 1002);
			intent.putExtras(bundle);
			setResult(Constants.ACTIVITY_RET_CODE_SUCCESS, intent);
			finish();
		}
	}

	/**
	 * Both trimmed fields must be non-empty, and the phone is checked first, so a blank phone
	 * shows only its toast and the email is not examined. Example: a phone of " " trims to "" and
	 * fails. onClick then stores the untrimmed text.
	 */
	private boolean checkInput() {
		boolean result = false;
		
		// 校验手机号码
		String phoneNumber = personPhoneText.getText().toString().trim();
		if(phoneNumber == null || "".equals(phoneNumber)){
			ToastHelper.showToast(this, "手机号码不能为空，请填写您的联系手机");
		}else{			
			// 校验电子邮箱
			String email = personEmailText.getText().toString().trim();
			if(email == null || "".equals(email)){
				ToastHelper.showToast(this, "电子邮箱不能为空，请填写您的电子邮箱");
			}else{
				result = true;
			}
		}

		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Closing here calls no setResult, so the caller receives the default RESULT_CANCELED.
		case 1:
			finish();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume so the analytics session of this screen is closed.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
