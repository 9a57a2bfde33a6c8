/*
 * Reads and writes one private SharedPreferences file, "UKAGAKAFORANDROID_PREFS". Every write uses
 * commit, so it completes before the method returns, and missing keys read as null, 0 or false.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtil {

	public static SharedPreferences getPrefs(Context context) {

		return context.getSharedPreferences("UKAGAKAFORANDROID_PREFS",
				Context.MODE_PRIVATE);

	}

	public static void putFloat2(Context context, String name, float value) {
		getPrefs(context).edit().putFloat(name, value).commit();
	}

	public static void putLong2(Context context, String name, long value) {
		getPrefs(context).edit().putLong(name, value).commit();
	}

	public static void putString2(Context context, String name, String value) {
		getPrefs(context).edit().putString(name, value).commit();
	}

	public static void putBoolean2(Context context, String name, boolean value) {
		getPrefs(context).edit().putBoolean(name, value).commit();
	}

	/**
	 * Only a String value counts. A key holding another type makes getString throw
	 * ClassCastException.
	 */
	public static boolean contains(Context context, String key) {
		if (getPrefs(context).getString(key, null) == null) {
			return false;
		}
		return true;
	}

	public static String getString2(Context context, String key) {
		return getPrefs(context).getString(key, null);
	}

	public static long getLong2(Context context, String key) {
		// A missing key and a stored 0 both read as 0.
		return getPrefs(context).getLong(key, 0);
	}

	public static float getFloat2(Context context, String key) {
		return getPrefs(context).getFloat(key, 0);
	}

	public static boolean getBoolean2(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}

	public static void remove2(Context context, String key) {
		getPrefs(context).edit().remove(key).commit();
	}

}
