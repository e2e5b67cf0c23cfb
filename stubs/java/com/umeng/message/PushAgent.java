// Stand-in for the vendor's push SDK (not served by any registry): never registers.
package com.umeng.message;

import android.content.Context;

/**
 * Push agent stand-in: one instance, no registration, so the registration id is null.
 */
public class PushAgent {
	private static PushAgent instance;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	/**
	 * Empty; the Umeng push agent registers the device here.
	 */
	public void enable() {
	}

	public void onAppStart() {
	}

	/** No registration takes place: always null. */
	public String getRegistrationId() {
		return null;
	}
}
