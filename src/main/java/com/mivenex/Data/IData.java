package com.mivenex.Data;

import com.mivenex.Utils.TreeNode;

/** A named source of page data. */
public interface IData {
	TreeNode getData(String path);
}
