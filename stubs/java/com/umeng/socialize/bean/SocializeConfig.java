// Stand-in for the vendor's social share SDK (not served by any registry): no SSO handlers.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Share configuration stand-in: no SSO handler is registered.
 */
public class SocializeConfig {

	/** No SSO handler is registered: always null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
