/*
 * Static helpers that read and write single keys in the app's private SharedPreferences file named
 * DHotelApplication.PREFS_NAME. The file is looked up through the application context on every
 * call.
 */
package com.weldelio.web.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldelio.web.DHotelApplication;

/**
 * 读写应用的 SharedPreferences (DHotelApplication.PREFS_NAME)
 */
public class Myshared {

	private static SharedPreferences getPreferences() {
		return DHotelApplication.getContext().getSharedPreferences(
				DHotelApplication.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	/**
	 * Each save or remove uses commit, which writes synchronously and blocks the caller until the
	 * write finishes.
	 */
	public static void saveData(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public static void saveData(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public static void saveData(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public static void removeData(String key) {
		getPreferences().edit().remove(key).commit();
	}
}
