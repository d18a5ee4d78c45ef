/*
 * Converts JSON text into TreeNode trees and back, recursively. parse reads one value, and fill
 * walks objects by key and arrays by index, creating child nodes. toObject rebuilds a JSONObject
 * from the children, so after a round trip arrays come back as objects keyed "0", "1", and numbers
 * or booleans come back as strings.
 */
package com.mivenex.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON text to and from TreeNode. Arrays become children keyed "0", "1", ...; every scalar is
 * kept as its text.
 */
public class TreeJson {
	/**
	 * Returns false on malformed text; anything fill wrote before the failure stays in node.
	 */
	public static boolean parse(TreeNode node, String json) {
		try {
			fill(node, new JSONTokener(json).nextValue());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void fill(TreeNode node, Object v) throws Exception {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			JSONArray names = o.names();
			for (int i = 0; names != null && i < names.length(); i++)
				fill(node.node(names.getString(i)), o.get(names.getString(i)));
		} else if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++)
				fill(node.node("" + i), a.get(i));
		} else if (v != null && v != JSONObject.NULL) {
			node._value = v.toString();
		}
	}

	public static String toJson(TreeNode node) {
		return toObject(node).toString();
	}

	static Object toObject(TreeNode node) {
		// A node without children is written as its plain string. A node with children becomes an
		// object, so its own value is not written.
		if (node._child.isEmpty()) return node._value;
		JSONObject o = new JSONObject();
		try {
			for (String k : node.enumerator(-1))
				o.put(k, toObject(node._child.get(k)));
		} catch (Exception e) {
		}
		return o;
	}
}
