/*
 * Loads a web page in a JavaScript-enabled WebView titled from "extra_title". The address comes
 * from "extra_url": a relative path gets a fixed base address prefixed, then {su}, {certFormId},
 * {validationCode}, {department} and {idcardNum} are replaced by the matching intent extras.
 */
package cn.teldanor.socialsec.client.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.view.EzidWebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

public class WebpageViewer extends SherlockActivity {

	private WebView webview;
	private String url;
	private long certFormId;
	private String validationCode;
	private String department;
	private String idcardNum;
	private String serviceUnit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.EzidTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_gift);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		setTitle(getIntent().getStringExtra("extra_title"));

		// Read as an int with default 0 and widened to long, so a missing id puts 0 into
		// {certFormId}.
		certFormId = getIntent().getIntExtra("extra_cert_form_id", 0);
		validationCode = getIntent().getStringExtra("extra_validate_code");
		department = getIntent().getStringExtra("extra_department");
		idcardNum = getIntent().getStringExtra("extra_idcard_num");
		serviceUnit = getIntent().getStringExtra("extra_service_unit");

		// 占位符的值需先读取，再拼接URL
		generateUrl(getIntent().getStringExtra("extra_url"));

		webview = (WebView) findViewById(R.id.webView1);
		webview.setWebViewClient(new EzidWebViewClient(this));

		WebSettings settings = webview.getSettings();
		// JavaScript is enabled before loadUrl so the first page can run scripts.
		settings.setJavaScriptEnabled(true);
		webview.loadUrl(url);

	}

	/**
	 * 拼接URL中的必要字段
	 * 
	 * @param srcUrl
	 */
	private void generateUrl(String srcUrl) {
		// extra_url must be present, since startsWith is called on it. Anything starting with
		// "http" covers both http and https and stays unprefixed. Example: "/gift?id={certFormId}"
		// with id 12 becomes the base plus "/gift?id=12". A placeholder whose extra is null stays
		// in the URL as literal text.
		url = srcUrl;
		if (!url.startsWith("http"))
			url = "https://portal.example/socialsec-cert-mobile" + url;
		if (serviceUnit != null)
			url = url.replace("{su}", serviceUnit);
		url = url.replace("{certFormId}", Long.toString(certFormId));
		if (validationCode != null)
			url = url.replace("{validationCode}", validationCode);

		if (department != null) {
			url = url.replace("{department}", department);
		}

		if (idcardNum != null) {
			url = url.replace("{idcardNum}", idcardNum);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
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
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
