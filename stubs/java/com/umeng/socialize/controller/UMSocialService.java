// Stand-in for the vendor's social share SDK (not served by any registry): the share board opens
// nothing real; only its listener is told about opening and closing.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Share service stand-in: keeps the share text and the open board's listener.
 */
public class UMSocialService {
	private String shareContent;
	private SocializeListeners.SnsPostListener boardListener;
	private final SocializeConfig config = new SocializeConfig();

	UMSocialService() {
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	/** Opens the share board stand-in: nothing is shown. */
	public void openShare(Activity activity, boolean forceLogin) {
	}

	/** Opens the share board stand-in and tells the listener it started. */
	public void openShare(Activity activity, SocializeListeners.SnsPostListener listener) {
		boardListener = listener;
		if (listener != null) {
			listener.onStart();
		}
	}

	/** Closes an open board: its listener is told the share completed, then forgotten. */
	public void dismissShareBoard() {
		SocializeListeners.SnsPostListener listener = boardListener;
		boardListener = null;
		if (listener != null) {
			// Reports a completed share (code 200, no platform) on dismissal; the real board calls
			// onComplete only after a post finishes.
			listener.onComplete(null, 200, null);
		}
	}

	public SocializeConfig getConfig() {
		return config;
	}
}
