/*
 * Keeps named string values in the app's private "var" shared preferences, read back with an empty
 * default.
 */
package com.mivenex.export;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivenex.Utils.MyApplication;

/** Named values the pages save and load (initsave, initload, bind). */
public class UtilsVar {
	static SharedPreferences sp() {
		return MyApplication.getInstance().getSharedPreferences("var", Context.MODE_PRIVATE);
	}

	public static String getString(String key) {
		// A key that was never stored reads as "", not null.
		return sp().getString(key, "");
	}

	public static void setString(String key, String value) {
		sp().edit().putString(key, value).apply();
	}
}
