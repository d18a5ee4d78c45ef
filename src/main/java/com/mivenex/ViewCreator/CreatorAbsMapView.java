/*
 * Puts a map row on a page. create asks MapUtils for the map type named by "map" (by default
 * "gaode"), places its view at the row's rectangle and centres it on the current device;
 * updateField centres it again from lloc. The page's appear, disappear and destroy calls reach the
 * map as onResume, onPause and onDestroy. The row holds no value, so setField reports success and
 * verify reports false.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

/** A row holding the map named by "map", centred on the current device and following its status. */
public class CreatorAbsMapView extends IViewCreator {
	IMap _map;

	@Override
	public void changeLang(TreeNode node) {
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		_vidx = vidx;
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		_parent = parent;
		_map = MapUtils.newMap(node.get("map", "gaode"));
		// When the map type is unknown, the row takes no height, so the next row starts at the
		// same top.
		if (_map == null) return 0;
		View v = _map.createView(parent.getContext());
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(rect.width(), rect.height());
		p.topMargin = rect.top;
		parent.addView(v, p);
		TreeNode dev = UtilsField.curdev();
		if (dev != null) updateField(dev);
		// ViewHelper.build adds this height to the next row's top.
		return rect.height();
	}

	@Override
	public boolean setField(TreeNode target) {
		return true;
	}

	/** Centres the map on the device's lloc.lat / lloc.lng when it has them. */
	@Override
	public boolean updateField(TreeNode target) {
		if (_map == null || target == null || target.get("lloc.lat").isEmpty()) return false;
		_map.setCenter(Double.parseDouble(target.get("lloc.lat")), Double.parseDouble(target.get("lloc.lng")));
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public void viewDidAppear() {
		if (_map != null) _map.onResume();
	}

	@Override
	public void viewDidDisappear() {
		if (_map != null) _map.onPause();
	}

	@Override
	public void onDestroy() {
		if (_map != null) _map.onDestroy();
	}
}
