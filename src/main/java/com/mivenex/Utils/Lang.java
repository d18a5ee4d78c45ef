package com.mivenex.Utils;

/**
 * Texts of the config's "lang" tree: a key is looked up in the config and stands for itself when
 * the config has no text for it.
 */
public class Lang {
	public static String get(String key) {
		String v = UtilsApp.gsAppCfg().get(key);
		// An empty text counts as missing, so the key itself is returned.
		return v.isEmpty() ? key : v;
	}

	/** The node's value at key, looked up when it is a "lang." key. */
	public static String get(TreeNode node, String key) {
		String v = node.get(key);
		// Only values starting with "lang." are looked up. Others pass through as they are.
		return v.startsWith("lang.") ? get(v) : v;
	}
}
