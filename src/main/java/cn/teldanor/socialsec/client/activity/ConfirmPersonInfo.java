/*
 * Displays a looked-up person on a confirmation screen and hands the entity back to the caller
 * once it is confirmed. onCreate wires the views, reads the serialized entity from the intent and
 * fills the views through showPersonInfo. The same method runs again when UpdateContact returns an
 * edited entity, so the field ezidEntity is always the copy that the confirm button sends back.
 * The caller must start this screen for a result and read "ezid_entity" from the returned intent,
 * as QcodeScan does.
 */
package cn.teldanor.socialsec.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.net.DataReader;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.IdcardUtils;
import cn.teldanor.socialsec.client.view.MLRoundedImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows the person passed as "ezid_entity" for confirmation. The contact details can be updated
 * through UpdateContact; confirming returns ACTIVITY_RET_CODE_SUCCESS with the (updated) entity.
 */
public class ConfirmPersonInfo extends SherlockActivity implements View.OnClickListener {

	/**
	 * The entity being confirmed; it is replaced wholesale by the one UpdateContact returns.
	 */
	private EzidEntity ezidEntity;

	private MLRoundedImageView photoImage;
	private TextView personNameText;
	private TextView personIdcardText;
	private TextView personSuText;
	private TextView personPhoneText;
	private TextView personEmailText;

	/**
	 * ImageLoader is a process-wide singleton, so onCreate initialises it only on first use.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.EzidTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_person_info);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		setTitle(R.string.confirm_person_info_title);

		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}

		photoImage = (MLRoundedImageView) findViewById(R.id.personPhotoImage);
		personNameText = (TextView) findViewById(R.id.personNameText);
		personIdcardText = (TextView) findViewById(R.id.personIdcardText);
		personSuText = (TextView) findViewById(R.id.personSuText);
		personPhoneText = (TextView) findViewById(R.id.personPhoneText);
		personEmailText = (TextView) findViewById(R.id.personEmailText);
		findViewById(R.id.updateContactButton).setOnClickListener(this);
		findViewById(R.id.confirmInfoButton).setOnClickListener(this);

		// Expected to be present, since showPersonInfo reads it without a null check.
		ezidEntity = (EzidEntity) getIntent().getSerializableExtra("ezid_entity");
		showPersonInfo();
	}

	private void showPersonInfo() {
		personNameText.setText(ezidEntity.getName());
		// The passport number is shown only in masked form.
		personIdcardText.setText(IdcardUtils.getMaskDisplayString(ezidEntity.getPassportId()));
		personSuText.setText(ezidEntity.getDepartment());
		personPhoneText.setText(ezidEntity.getMobileNum());
		personEmailText.setText(ezidEntity.getEmail());
		// The portal names the photo by a token; without one no photo is shown.
		if (ezidEntity.getPhoto() != null && !ezidEntity.getPhoto().isEmpty()) {
			imageLoader.displayImage(DataReader.getImageURL(ezidEntity.getPhoto()), photoImage);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.updateContactButton) {
			Intent intent = new Intent(this, UpdateContact.class);
			intent.putExtra("ezid_entity", ezidEntity);
			// The request code lets onActivityResult pick out this reply among others.
			startActivityForResult(intent, Constants.ACTIVITY_REQ_CODE);
		} else if (v.getId() == R.id.confirmInfoButton) {
			Intent intent = new Intent();
			intent.putExtra("ezid_entity", ezidEntity);
			// The entity goes back in the result intent, carrying any contact changes made through
			// UpdateContact.
			setResult(Constants.ACTIVITY_RET_CODE_SUCCESS, intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// UpdateContact returns success with the entity holding the new phone and email.
		if (requestCode == Constants.ACTIVITY_REQ_CODE && resultCode == Constants.ACTIVITY_RET_CODE_SUCCESS) {
			ezidEntity = (EzidEntity) data.getSerializableExtra("ezid_entity");
			showPersonInfo();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Finishing without setResult leaves the caller without the success code, so the
			// caller treats this as a cancel.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics session is paused and resumed together with the screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
