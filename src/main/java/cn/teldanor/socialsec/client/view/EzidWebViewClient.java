package cn.teldanor.socialsec.client.view;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.teldanor.socialsec.client.activity.QcodeScan;

public class EzidWebViewClient extends WebViewClient {

    private Activity activity;

    public EzidWebViewClient(Activity act) {
        this.activity = act;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if ((url != null && url.endsWith("/gift/complete")) || "ezid://exit".equals(url)) {
            activity.finish();
        } else if (url != null && url.equals("ezid://startCert")) {
            Intent i = new Intent(activity, QcodeScan.class);
            activity.startActivity(i);
            activity.finish();
        } else {
            view.loadUrl(url);
        }
        // Returning true tells WebView this client handled every URL itself, so WebView never runs
        // its default loading.
        return true;
    }

}
