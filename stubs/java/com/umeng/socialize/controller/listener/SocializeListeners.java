// Stand-in for the vendor's social share SDK (not served by any registry): the share listeners.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

/**
 * Share listener types stand-in.
 */
public class SocializeListeners {

	/** Told when the share board starts and when a share completes. */
	public interface SnsPostListener {
		void onStart();

		void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}
}
