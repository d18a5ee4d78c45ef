package com.mivenex.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered tree of string values addressed by dotted paths ("lloc.lockst").
 */
public class TreeNode {
	/**
	 * "" stands for no value, so get() cannot tell a missing node from an empty one.
	 */
	String _value = "";
	/**
	 * Insertion order is kept, and enumerator, toJson and ViewHelper.build all follow it.
	 */
	final Map<String, TreeNode> _child = new LinkedHashMap<String, TreeNode>();

	/**
	 * A read-only walk that never creates nodes and returns null at the first missing key. Keys
	 * are split on '.', so a single key cannot hold a dot.
	 */
	TreeNode find(String path) {
		TreeNode n = this;
		if (path == null || path.isEmpty()) return n;
		for (String k : path.split("\\.")) {
			n = n._child.get(k);
			if (n == null) return null;
		}
		return n;
	}

	/** The value at path, "" when there is none. */
	public String get(String path) {
		TreeNode n = find(path);
		return n == null ? "" : n._value;
	}

	/** The value at path, def when it is empty or missing. */
	public String get(String path, String def) {
		String v = get(path);
		return v.isEmpty() ? def : v;
	}

	/**
	 * Blank, missing, non-numeric or out-of-range text gives 0, so a stored "0" looks the same as
	 * no value.
	 */
	public int getInt(String path) {
		try {
			return Integer.parseInt(get(path).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public long getLong(String path) {
		try {
			return Long.parseLong(get(path).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public float getFloat(String path) {
		try {
			return Float.parseFloat(get(path).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean has(String path) {
		// True for a node that exists, even when its value is empty.
		return find(path) != null;
	}

	/** The node at path, created with its parents when missing. */
	public synchronized TreeNode node(String path) {
		TreeNode n = this;
		if (path == null || path.isEmpty()) return n;
		// Each missing step is created, so "a.b.c" on an empty tree adds three nodes. An empty
		// segment, as in "a..b", becomes a child named "".
		for (String k : path.split("\\.")) {
			TreeNode c = n._child.get(k);
			if (c == null) {
				c = new TreeNode();
				n._child.put(k, c);
			}
			n = c;
		}
		return n;
	}

	public void set(String path, String value) {
		// null is stored as "".
		node(path)._value = value == null ? "" : value;
	}

	/** Child keys in their order; count limits them, -1 for all. */
	public synchronized List<String> enumerator(int count) {
		// Works on a copy of the keys, so callers may change the tree while they walk the list. A
		// limited result is a view of that copy.
		List<String> keys = new ArrayList<String>(_child.keySet());
		if (count >= 0 && count < keys.size()) return keys.subList(0, count);
		return keys;
	}

	public synchronized void clear() {
		_value = "";
		_child.clear();
	}

	/** Deep copy of src's values and children into this node, over what it holds. */
	public synchronized void copy(TreeNode src) {
		// This is a merge, not a replace. An empty value in src keeps this node's value, and
		// children found only here stay.
		if (src == null || src == this) return;
		if (!src._value.isEmpty()) _value = src._value;
		for (String k : src.enumerator(-1)) node(k).copy(src._child.get(k));
	}

	public synchronized void erase(String path) {
		// With no dot, i is -1, so substring(i + 1) is the whole path and the key is removed from
		// this node. A missing parent is ignored.
		int i = path.lastIndexOf('.');
		TreeNode p = i < 0 ? this : find(path.substring(0, i));
		if (p != null) p._child.remove(path.substring(i + 1));
	}
}
