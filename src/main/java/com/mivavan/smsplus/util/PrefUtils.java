/*
 * Typed reads and writes on the app's default SharedPreferences, keyed either by a string or by a
 * string resource id that is first resolved to the key. String-key methods check for a null
 * context and then return the default or skip the write. The resource-id overloads resolve the key
 * through the context before delegating, so they need a non-null context. Setters use commit, so
 * each one blocks until the value is written.
 */
package com.mivavan.smsplus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {

	public static boolean getBoolean(Context context, String key,
			boolean defaultValue) {
		if (context == null)
			return defaultValue;
		// A key stored under another type makes the SharedPreferences getter throw
		// ClassCastException instead of returning the default.
		return getPreferenceManager(context).getBoolean(key, defaultValue);
	}

	public static boolean getBoolean(Context context, int keyResId,
			boolean defaultValue) {
		// Resolves the resource id to its string, then takes the same path as the string-key
		// overload.
		String key = context.getResources().getString(keyResId);
		return getBoolean(context, key, defaultValue);
	}

	public static float getFloat(Context context, int keyResId,
			float defaultValue) {
		String key = context.getResources().getString(keyResId);
		return getFloat(context, key, defaultValue);
	}

	public static float getFloat(Context context, String key, float defaultValue) {
		if (context != null) {
			return getPreferenceManager(context).getFloat(key, defaultValue);
		}
		return defaultValue;
	}

	public static int getInt(Context context, String key, int defaultValue) {
		if (context == null)
			return defaultValue;
		return getPreferenceManager(context).getInt(key, defaultValue);
	}

	public static long getLong(Context context, String key, long defaultValue) {
		if (context == null)
			return defaultValue;
		return getPreferenceManager(context).getLong(key, defaultValue);
	}

	/**
	 * Every helper here reads and writes this one default preferences file for the package.
	 */
	private static SharedPreferences getPreferenceManager(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(Context context, int keyResId,
			String defaultValue) {
		String key = context.getResources().getString(keyResId);
		return getString(context, key, defaultValue);
	}

	public static String getString(Context context, String key,
			String defaultValue) {
		if (context == null)
			return defaultValue;
		return getPreferenceManager(context).getString(key, defaultValue);
	}

	public static void setBoolean(Context context, int idResId, boolean value) {
		// context.getString performs the same lookup as getResources().getString in the getters.
		setBoolean(context, context.getString(idResId), value);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		if (context != null) {
			// commit writes on the calling thread before returning, and its boolean result is
			// dropped.
			getPreferenceManager(context).edit().putBoolean(key, value).commit();
		}
	}

	public static void setFloat(Context context, int idResId, float value) {
		setFloat(context, context.getString(idResId), value);
	}

	public static void setFloat(Context context, String key, float value) {
		if (context != null) {
			getPreferenceManager(context).edit().putFloat(key, value).commit();
		}
	}

	public static void setInt(Context context, String key, int value) {
		if (context != null)
			getPreferenceManager(context).edit().putInt(key, value).commit();
	}

	public static void setLong(Context context, String key, long value) {
		if (context != null)
			getPreferenceManager(context).edit().putLong(key, value).commit();
	}

	public static void setString(Context context, String key, String value) {
		if (context != null) {
			getPreferenceManager(context).edit().putString(key, value).commit();
		}
	}

}
