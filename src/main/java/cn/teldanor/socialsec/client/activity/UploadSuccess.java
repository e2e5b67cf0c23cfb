/*
 * Shows the upload-finished screen: one button closes it, the other opens the Umeng share board.
 * isShareEnable is set when a share starts and cleared when it completes, so Back dismisses the
 * board during a share instead of leaving the screen. Results from single sign-on logins are
 * forwarded to the matching handler.
 */
package cn.teldanor.socialsec.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.EZUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

public class UploadSuccess extends Activity {
	private Button finishButton;
	private Button shareButton;

    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    protected boolean isShareEnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_success);
		finishButton = (Button) findViewById(R.id.finishButton);
		finishButton.setOnClickListener(finishButtonListern);
		shareButton = (Button) findViewById(R.id.shareButton);
		shareButton.setOnClickListener(shareButtonListern);
		// The share context is set up here, before the share button can be tapped.
		EZUtils.initShareContext(this);
	}

	private View.OnClickListener finishButtonListern = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener shareButtonListern = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	    	mController.openShare(UploadSuccess.this, snsPostListener);

		}
	};
	


    /**
     * The share board's callbacks set isShareEnable around each share, which onKeyDown reads.
     */
    private SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {

        @Override
        public void onStart() {
            isShareEnable = true;
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
            isShareEnable = false;
        }

    };

    /** 使用SSO授权必须添加如下代码 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes that map to a sign-on handler are forwarded; other results get no
        // share handling.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if(ssoHandler != null){
           ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // While a share is in progress Back only dismisses the board and the event counts as
        // handled; otherwise the default Back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShareEnable){
        	mController.dismissShareBoard();
        } else {
        	result = super.onKeyDown(keyCode, event);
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
