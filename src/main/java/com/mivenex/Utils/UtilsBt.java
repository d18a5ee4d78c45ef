package com.mivenex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Bluetooth values kept on the phone, such as a device's BLE password. */
public class UtilsBt {
	static SharedPreferences sp() {
		return MyApplication.getInstance().getSharedPreferences("bt", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key reads as "", the same as a stored empty value.
	 */
	public static String getString(String key) {
		return sp().getString(key, "");
	}

	public static void setString(String key, String value) {
		// apply() writes to disk in the background, and a read made at once already sees the new
		// value.
		sp().edit().putString(key, value).apply();
	}
}
