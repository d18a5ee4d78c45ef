/*
 * Each created page takes the next number from a static counter as its vidx, which keys the rows
 * that ViewHelper builds and updates. The page config comes from ControllerHelper.getPage, and an
 * optional JSON "trans" extra is handed to the layout. _top follows the page last created or
 * resumed, so actions and updates elsewhere reach it.
 */
package com.mivenex.Controller;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;

/** Shows one named page (the "page" extra) whose rows ViewHelper builds; the page index is the vidx. */
public class ConfigActivity extends Activity {
	static ConfigActivity _top;
	/**
	 * Never reset, so a vidx is not reused while the process lives.
	 */
	static int _pages = 0;
	public int _vidx;
	protected MyRelativeLayout _layout;

	public static ConfigActivity topActivity() {
		return _top;
	}

	protected String pageName() {
		return getIntent().getStringExtra("page");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before sendUpdate below, which writes to the top page's vidx.
		_top = this;
		_vidx = ++_pages;
		TreeNode cfg = ControllerHelper.getPage(pageName());
		TreeNode trans = new TreeNode();
		String extra = getIntent().getStringExtra("trans");
		// Without the extra the layout gets an empty tree.
		if (extra != null) TreeJson.parse(trans, extra);
		setTitle(Lang.get(cfg, "title"));
		ScrollView scroll = new ScrollView(this);
		_layout = new MyRelativeLayout(this, trans);
		scroll.addView(_layout);
		ViewHelper.build(_vidx, _layout, cfg.node("views"));
		setContentView(scroll);
		ControllerHelper.sendUpdate(0, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		_top = this;
		ViewHelper.viewDidAppear(_vidx);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ViewHelper.viewDidDisappear(_vidx);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewHelper.remove(_vidx);
		// When another page has already become top, destroying this one leaves that page in place.
		if (_top == this) _top = null;
	}
}
