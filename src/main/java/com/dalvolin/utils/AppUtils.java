/*
 * Reads and writes strings in the app-private "voyage" preferences, fetching them from the context
 * on every call.
 */
package com.dalvolin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读写"voyage"配置.
 */
public class AppUtils {

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("voyage", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored value, or "" when the key has none.
	 */
	public static String getString(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void putString(Context context, String key, String value) {
		// commit writes synchronously, so a getString right after it sees the new value.
		getPreferences(context).edit().putString(key, value).commit();
	}
}
