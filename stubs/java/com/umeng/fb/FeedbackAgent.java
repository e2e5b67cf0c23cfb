// Stand-in for the vendor's feedback SDK (not served by any registry): there is nothing to sync.
package com.umeng.fb;

import android.content.Context;

/**
 * Feedback agent stand-in: sync does nothing.
 */
public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}
}
