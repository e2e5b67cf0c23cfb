// Stand-in for the vendor's social share SDK (not served by any registry): the SSO handler type.
package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * SSO login handler stand-in: receives the login activity's result.
 */
public abstract class UMSsoHandler {

	public abstract void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
