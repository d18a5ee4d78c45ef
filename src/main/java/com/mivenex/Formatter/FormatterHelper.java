package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/** A row's value lives at its format.field, else at its field. */
public class FormatterHelper {
	static String field(TreeNode node) {
		// format.field wins. With neither set, the field is empty.
		return node.get("format.field", node.get("field"));
	}

	public static String get(TreeNode node, TreeNode src) {
		return src == null ? "" : src.get(field(node));
	}

	public static void set(TreeNode node, TreeNode target, String value) {
		// A row with no field writes nothing.
		if (!field(node).isEmpty()) target.set(field(node), value);
	}
}
