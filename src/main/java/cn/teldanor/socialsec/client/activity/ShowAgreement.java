/*
 * Displays the service agreement page in a WebView under an action bar, closes on the up arrow or
 * item id 1, and reports pause and resume to the analytics agent.
 */
package cn.teldanor.socialsec.client.activity;

import android.os.Bundle;
import android.webkit.WebView;

import cn.teldanor.socialsec.client.oversea.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

public class ShowAgreement extends SherlockActivity {

	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme applies to the window being created.
		setTheme(R.style.EzidTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_agreement);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		setTitle("服务协议");

		webview = (WebView) findViewById(R.id.webView1);
		// loadUrl returns at once and the page loads in the background, so what shows depends on
		// the network.
		webview.loadUrl("https://service.example/cert-mobile/agreement.html");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		// Item id 1 and the home arrow both finish; other ids fall to the superclass and its
		// result is returned.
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
}
