/*
 * Shows a single button that opens QcodeScan in the relogin scan mode, under an action bar whose
 * up arrow closes the screen.
 */
package cn.teldanor.socialsec.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.oversea.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class Relogin extends SherlockActivity implements View.OnClickListener {

	private Button scanBarCodeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies when the window is created.
		setTheme(R.style.EzidTheme);
		super.onCreate(savedInstanceState);
		setTitle("重新登陆");
		ActionBar actionBar = getSupportActionBar();
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		setContentView(R.layout.activity_relogin);

		scanBarCodeButton = (Button) findViewById(R.id.scanBarCodeButton);
		scanBarCodeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(this, QcodeScan.class);
		// This screen finishes so Back does not return to it.
		i.putExtra("scan_mode", Constants.SCAN_BARCODE_FOR_RELOGIN);
		startActivity(i);
		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		// Item id 1 and the home arrow both close the screen; any other id goes to the superclass,
		// whose result is returned.
		switch (item.getItemId()) {
		case 1:
			this.finish();
			break;
		case android.R.id.home:
			this.finish();
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}
}
