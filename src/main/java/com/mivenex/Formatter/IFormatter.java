package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/** Turns a row's stored value into the value it shows. */
public interface IFormatter {
	String format(TreeNode node, String value);
}
