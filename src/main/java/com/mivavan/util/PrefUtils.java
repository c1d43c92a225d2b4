/*
 * Static wrappers over the context's default SharedPreferences for reading and writing booleans,
 * floats, ints, longs and strings, and for removing keys. The overloads that take an int turn a
 * string resource id into the key and then delegate to the String-key versions. The String-key
 * getters return the supplied default when the context is null, and the String-key setters then do
 * nothing. Every write goes through commit(), so it completes synchronously on the calling thread.
 */
package com.mivavan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {
	
	public static void clearPref(Context context, String key) {
		// Removing a key that is absent leaves the preferences unchanged; the write is still
		// committed synchronously.
		getPreferenceManager(context).edit().remove(key).commit();
	}
	
	/**
	 * The key is resolved from the context's resources before delegating, so the context must be
	 * non-null for this overload.
	 */
	public static boolean getBoolean(Context context, int resKey, boolean defValue){
		return getBoolean(context, context.getResources().getString(resKey), defValue);
	}
	
	public static boolean getBoolean(Context context, String key, boolean defValue){
		if (context != null) {
			// SharedPreferences throws ClassCastException if the key holds a value of another
			// type.
			return getPreferenceManager(context).getBoolean(key, defValue);
		} else {
			return defValue;
		}
	}
	
	public static float getFloat(Context context, int resKey, float defValue){
		return getFloat(context, context.getResources().getString(resKey), defValue);
	}
	
	public static float getFloat(Context context, String key, float defValue){
		if (context != null) {
			return getPreferenceManager(context).getFloat(key, defValue);
		} else {
			return defValue;			
		}
	}
	
	public static int getInt(Context context, String key, int defValue){
		if (context != null) {
			return getPreferenceManager(context).getInt(key, defValue);
		} else {
			return defValue;
		}
	}
	
	public static long getLong(Context context, String key, long defValue){
		if (context != null) {
			return getPreferenceManager(context).getLong(key, defValue);
		} else {
			return defValue;
		}
	}
	
	/**
	 * Every accessor obtains the package's default preferences file through here.
	 */
	private static SharedPreferences getPreferenceManager(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static String getString(Context context, int resKey, String defValue){
		// As with the other resource-id overloads, the context is dereferenced before the
		// delegate's null check.
		return getString(context, context.getResources().getString(resKey), defValue);
	}
	
	public static String getString(Context context, String key, String defValue){
		if (context != null) {
			return getPreferenceManager(context).getString(key, defValue);
		} else {
			return defValue;
		}
	}
	
	public static void setBoolean(Context context, int keyRes, boolean value){
		setBoolean(context, context.getString(keyRes), value);
	}
	
	public static void setBoolean(Context context, String key, boolean value){
		if (context != null) {
			// commit() returns whether the write succeeded; that result is discarded here and in
			// every other setter.
			getPreferenceManager(context).edit().putBoolean(key, value).commit();
		}
	}
	
	public static void setFloat(Context context, int keyRes, float value){
		setFloat(context, context.getString(keyRes), value);
	}
	
	public static void setFloat(Context context, String key, float value){
		if (context != null) {
			getPreferenceManager(context).edit().putFloat(key, value).commit();
		}
	}
	
	public static void setInt(Context context, String key, int value){
		if (context != null) {
			getPreferenceManager(context).edit().putInt(key, value).commit();
		}
	}
	
	public static void setLong(Context context, String key, long value){
		if (context != null) {
			getPreferenceManager(context).edit().putLong(key, value).commit();
		}
	}
	
	public static void setString(Context context, String key, String value){
		if (context != null) {
			getPreferenceManager(context).edit().putString(key, value).commit();
		}
	}

}
