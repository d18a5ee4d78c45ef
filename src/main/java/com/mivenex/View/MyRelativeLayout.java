package com.mivenex.View;

import android.content.Context;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;

/** A page's row container; trans() holds the values the page was opened with. */
public class MyRelativeLayout extends RelativeLayout {
	/**
	 * Kept as given and shared with every row through trans().
	 */
	final TreeNode _trans;

	public MyRelativeLayout(Context context, TreeNode trans) {
		super(context);
		_trans = trans;
	}

	public TreeNode trans() {
		return _trans;
	}
}
