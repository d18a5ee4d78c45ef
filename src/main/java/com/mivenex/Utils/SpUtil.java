/*
 * Saves the login tree and the device list as JSON text, through TreeJson, under "login" and
 * "devs" in the private "sp" preferences, and loads them back. All of it is reached through one
 * lazily created instance, and the Bluetooth key is held in memory only.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The session (login tree), the device list and the Bluetooth key, kept in SharedPreferences. */
public class SpUtil {
	static SpUtil _inst;
	String _btkey = "";

	public static synchronized SpUtil getInstance() {
		if (_inst == null) _inst = new SpUtil();
		return _inst;
	}

	SharedPreferences sp() {
		return MyApplication.getInstance().getSharedPreferences("sp", Context.MODE_PRIVATE);
	}

	/**
	 * Parses the stored text into the given tree, over what it already holds. A missing key reads
	 * as "{}", so into stays as it was, and a parse failure is dropped quietly.
	 */
	TreeNode load(String key, TreeNode into) {
		TreeJson.parse(into, sp().getString(key, "{}"));
		return into;
	}

	public void setLogin(TreeNode login) {
		sp().edit().putString("login", TreeJson.toJson(login)).apply();
	}

	public TreeNode getLogin(TreeNode into) {
		return load("login", into);
	}

	public void setDevs(TreeNode devs) {
		sp().edit().putString("devs", TreeJson.toJson(devs)).apply();
	}

	public TreeNode getDevs(TreeNode into) {
		return load("devs", into);
	}

	public void setBtKey(String key) {
		// null becomes "", so getBtKey never returns null.
		_btkey = key == null ? "" : key;
	}

	public String getBtKey() {
		return _btkey;
	}
}
