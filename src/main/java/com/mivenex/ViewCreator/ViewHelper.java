package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Row types and the rows of each page (by vidx): builds a page's "views" top to bottom and moves
 * values between its rows and trees. A row's "bind" names the UtilsVar entry it shows and sets.
 */
public class ViewHelper {
	/**
	 * Row type name to class. build skips any type not listed here.
	 */
	static final Map<String, Class> _creators = new TreeMap<String, Class>();
	static final Map<Integer, List<IViewCreator>> _pages = new TreeMap<Integer, List<IViewCreator>>();

	static {
		_creators.put("textfield", CreatorTextField.class);
		_creators.put("listswitch", CreatorListSwitch.class);
		_creators.put("listvalid", CreatorListValid.class);
		_creators.put("listrepeat", CreatorListRepeat.class);
	}

	public static Map<String, Class> creators() {
		return _creators;
	}

	/** Builds the rows; each row is "height" dp high (56 by default) and the page takes their sum. */
	public static int build(int vidx, MyRelativeLayout parent, TreeNode views) {
		List<IViewCreator> rows = new ArrayList<IViewCreator>();
		// Registered before any row is created, so rows(vidx) already sees each row as it is
		// added.
		_pages.put(vidx, rows);
		// Rows take the full screen width, not the parent's width.
		int width = parent.getResources().getDisplayMetrics().widthPixels;
		int top = 0;
		for (String key : views.enumerator(-1)) {
			TreeNode node = views.node(key);
			Class cls = _creators.get(node.get("type"));
			// Unknown types, and classes that cannot be created with no arguments, are skipped and
			// take no height.
			if (cls == null) continue;
			IViewCreator row;
			try {
				row = (IViewCreator) cls.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				continue;
			}
			// A "height" that is present but not a number gives 0 dp.
			int h = DensityUtil.dip2px(parent.getContext(), node.has("height") ? node.getInt("height") : 56);
			rows.add(row);
			// The next row starts where this row's returned height ends, so a row may use more or
			// less than its rect. 0.35 is the label's share of the width.
			top += row.create(vidx, parent, node, new Rect(0, top, width, top + h), 0.35f);
		}
		parent.setMinimumHeight(top);
		return top;
	}

	public static List<IViewCreator> rows(int vidx) {
		List<IViewCreator> rows = _pages.get(vidx);
		// Returns a copy, so callbacks may change the page's list while it is being walked. An
		// unknown vidx gives an empty list.
		return rows == null ? new ArrayList<IViewCreator>() : new ArrayList<IViewCreator>(rows);
	}

	public static boolean hasBind(TreeNode node) {
		return !node.get("bind").isEmpty();
	}

	public static String getBind(TreeNode node) {
		return UtilsVar.getString(node.get("bind"));
	}

	public static void setBind(int vidx, TreeNode node, String value) {
		UtilsVar.setString(node.get("bind"), value);
	}

	public static void setField(int vidx, TreeNode target) {
		for (IViewCreator row : rows(vidx)) row.setField(target);
	}

	public static void updateField(int vidx, TreeNode target) {
		for (IViewCreator row : rows(vidx)) row.updateField(target);
	}

	public static void viewDidAppear(int vidx) {
		for (IViewCreator row : rows(vidx)) row.viewDidAppear();
	}

	/** On pause: each row saves its value and leaves. */
	public static void viewDidDisappear(int vidx) {
		for (IViewCreator row : rows(vidx)) {
			// Each row saves its value before it is told it has left.
			row.saveField();
			row.viewDidDisappear();
		}
	}

	public static void remove(int vidx) {
		// Rows are destroyed before the page's list is dropped.
		for (IViewCreator row : rows(vidx)) row.onDestroy();
		_pages.remove(vidx);
	}
}
