/*
 * Validates mainland ID numbers and masks them for display. An 18-character number needs a digit
 * body, a birth date at characters 6 to 13 and a matching MOD 11-2 check character. A 15-character
 * number needs all digits and a birth date at characters 6 to 11 in the 1900s. Both length cases
 * share isValidDate, which rejects impossible dates and dates after today.
 */
package cn.teldanor.socialsec.client.utils;

import java.util.Calendar;

/**
 * Checks and masks mainland ID card numbers.
 */
public class IdcardUtils {

	// ISO 7064 MOD 11-2 weights of the first 17 digits
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7,
			9, 10, 5, 8, 4, 2 };

	// check character by (weighted sum mod 11)
	private static final String CHECK_CHARS = "10X98765432";

	/**
	 * True for an 18-character number (17 digits, valid birth date, right check character) or an
	 * old 15-digit number with a valid birth date.
	 */
	public static boolean validateCard(String card) {
		if (card == null) {
			return false;
		}
		if (card.length() == 18) {
			String body = card.substring(0, 17);
			// Digits are checked before isValidDate because Integer.parseInt there throws on a
			// non-digit character.
			if (!isDigits(body)) {
				return false;
			}
			if (!isValidDate(card.substring(6, 14))) {
				return false;
			}
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (body.charAt(i) - '0') * WEIGHTS[i];
			}
			// With a weighted sum of 208, 208 % 11 = 10 picks '2', the last character of
			// CHECK_CHARS.
			char expected = CHECK_CHARS.charAt(sum % 11);
			// Upper-casing lets a trailing lowercase 'x' match the 'X' that CHECK_CHARS holds for
			// a remainder of 2.
			return Character.toUpperCase(card.charAt(17)) == expected;
		} else if (card.length() == 15) {
			// Older numbers carry a two-digit year, so "19" is prefixed to build the yyyyMMdd that
			// isValidDate expects.
			return isDigits(card) && isValidDate("19" + card.substring(6, 12));
		}
		return false;
	}

	/**
	 * The number with its middle hidden by '*': first 3 and last 4 characters shown when longer
	 * than 7, otherwise only the first and last. "" for null.
	 */
	public static String getMaskDisplayString(String card) {
		if (card == null) {
			return "";
		}
		int len = card.length();
		int head;
		int tail;
		// An 18-character number keeps "310" and "4242" around 11 stars. A 7-character one keeps
		// its first and last character around 5 stars.
		if (len > 7) {
			head = 3;
			tail = 4;
		} else if (len > 2) {
			head = 1;
			tail = 1;
		} else {
			// A string of length 0, 1 or 2 has nothing to hide between head and tail, so it is
			// returned unchanged.
			return card;
		}
		StringBuilder sb = new StringBuilder(card.substring(0, head));
		for (int i = head; i < len - tail; i++) {
			sb.append('*');
		}
		sb.append(card.substring(len - tail));
		return sb.toString();
	}

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * yyyyMMdd (digits only) is a real date from 1900 on, not after today.
	 */
	private static boolean isValidDate(String yyyyMMdd) {
		int year = Integer.parseInt(yyyyMMdd.substring(0, 4));
		int month = Integer.parseInt(yyyyMMdd.substring(4, 6));
		int day = Integer.parseInt(yyyyMMdd.substring(6, 8));
		if (year < 1900 || month < 1 || month > 12 || day < 1) {
			return false;
		}
		Calendar cal = Calendar.getInstance();
		// clear wipes the current time fields, so getActualMaximum sees only the given year and
		// month. For February 1952 that gives 29, and day 30 fails.
		cal.clear();
		cal.set(year, month - 1, 1);
		if (day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.YEAR) * 10000
				+ (now.get(Calendar.MONTH) + 1) * 100
				+ now.get(Calendar.DAY_OF_MONTH);
		// Both dates become yyyyMMdd integers, so a plain comparison orders them. For example,
		// 20990101 is greater than any present date and fails.
		return year * 10000 + month * 100 + day <= today;
	}
}
