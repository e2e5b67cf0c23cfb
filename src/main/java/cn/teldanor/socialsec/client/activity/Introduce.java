/*
 * Entry screen with two buttons and no back arrow in the action bar. Start certification opens the
 * QR scanner in its default certification mode, and re-login opens Relogin. This screen stays on
 * the back stack, so returning from either one lands here again.
 */
package cn.teldanor.socialsec.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.EZUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * Introduction shown while no primary account is stored. It starts a first certification or a
 * re-login of an account certified before.
 */
public class Introduce extends SherlockActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.EzidTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduce);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		setTitle(R.string.app_name);

		findViewById(R.id.startCertButton).setOnClickListener(this);
		findViewById(R.id.reloginButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.startCertButton) {
			// No "scan_mode" extra is sent, so QcodeScan falls back to SCAN_BARCODE_FOR_CERT.
			EZUtils.startScanActivity(this);
		} else if (v.getId() == R.id.reloginButton) {
			startActivity(new Intent(this, Relogin.class));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume so the analytics session follows the time the screen is in the
		// foreground.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
