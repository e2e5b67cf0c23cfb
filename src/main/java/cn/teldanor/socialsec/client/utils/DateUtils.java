/*
 * Lazily creates one shared instance under the class lock and formats today's date on demand. Each
 * call builds its own SimpleDateFormat, so no formatter is shared between threads.
 */
package cn.teldanor.socialsec.client.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting helper, used through its single instance.
 */
public class DateUtils {

	private static DateUtils instance;

	private DateUtils() {
	}

	public static synchronized DateUtils getInstance() {
		if (instance == null) {
			instance = new DateUtils();
		}
		return instance;
	}

	/**
	 * Today as yyyy-MM-dd.
	 */
	public String getYYYYMMDD() {
		// Locale.US keeps the digits ASCII whatever the device locale is.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}
}
