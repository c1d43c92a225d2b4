/*
 * String helpers for contact names and phone numbers: a first-letter initial, display formatting,
 * a numeric test and a phone-pattern match.
 */
package com.mivavan.smsplus.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

public class NumberUtil {

	/**
	 * Extracts and returns at most one uppercase letter for name contact.
	 */
	public static String extractFirstChar(String name, String defVal) {

		// A null or empty name yields an empty string; for example, "anna" yields "A".
		String charter = "";

		if (name != null && name.length() > 0) {
				try {
					charter = name.substring(0, 1).toUpperCase();
				} catch (Throwable t) {
					charter = name.substring(0, 1);
				}
		}

		return charter;

	}

	public static String formatNumber(String number) {
		// Null and empty numbers are returned unchanged without formatting.
		if (!TextUtils.isEmpty(number)) {
			return PhoneNumberUtils.formatNumber(number);
		}
		return number;
	}

	public static final boolean isNumberic(String s) {

		boolean number;
		try {
			// Accepts any form Double.parseDouble does, so "1e3" and "-2.5" count as numeric.
			Double.parseDouble(s);
			number = true;
		} catch (NumberFormatException e) {
			// s is not numeric
			number = false;
		}

		return number;
	}

	public static final boolean isValidPhoneNumber(CharSequence target) {
		if (target == null || TextUtils.isEmpty(target)) {
			return false;
		} else {
			// The whole input must match Patterns.PHONE, not just a part of it.
			return Patterns.PHONE.matcher(target).matches();
		}
	}

}
