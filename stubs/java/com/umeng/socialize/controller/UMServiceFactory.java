// Stand-in for the vendor's social share SDK (not served by any registry): hands out share services.
package com.umeng.socialize.controller;

import java.util.HashMap;

/**
 * Share service factory stand-in: one service per descriptor.
 */
public class UMServiceFactory {
	private static final HashMap<String, UMSocialService> services = new HashMap<String, UMSocialService>();

	public static synchronized UMSocialService getUMSocialService(String descriptor) {
		UMSocialService service = services.get(descriptor);
		if (service == null) {
			service = new UMSocialService();
			services.put(descriptor, service);
		}
		return service;
	}
}
