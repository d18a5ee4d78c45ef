package com.mivenex.ViewCreator;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * A row of a page: create() builds it into the page and returns the height used; setField and
 * updateField move its value to and from a tree. The helpers lay a list row out.
 */
public abstract class IViewCreator {
	/**
	 * Set by create(). The helpers below read _parent and _node, so they work only after that.
	 */
	public int _vidx;
	public Object _trans;
	public TreeNode _node;
	public MyRelativeLayout _parent;
	public Rect _prect;
	public View _widget;
	/** The row's inner margin. */
	public float ih;

	public abstract void changeLang(TreeNode node);

	public abstract int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate);

	public abstract boolean setField(TreeNode target);

	public abstract boolean updateField(TreeNode target);

	public abstract String getLabel();

	public abstract boolean verify();

	public void viewDidAppear() {
	}

	public void viewDidDisappear() {
	}

	public void saveField() {
	}

	public void onDestroy() {
	}

	/**
	 * Uses the parent's context, so _parent must already be set.
	 */
	int dp(float v) {
		return DensityUtil.dip2px(_parent.getContext(), v);
	}

	public void initSizeFlat() {
		// Resets ih. Call it before addListIcon and the layout helpers, which read ih and advance
		// it.
		ih = dp(12);
	}

	public void styleLabel(TextView label) {
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		label.setTextColor(Color.rgb(0x21, 0x21, 0x21));
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	}

	public void styleFieldLabel(TextView text) {
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		text.setTextColor(Color.rgb(0x42, 0x42, 0x42));
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	}

	public void styleListBackground(RelativeLayout layout, Rect rect) {
		layout.setBackgroundColor(Color.WHITE);
	}

	public void styleSeparator(RelativeLayout layout, Rect rect) {
		View line = new View(layout.getContext());
		line.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(rect.width(), 1);
		// The 1 px line sits on the row's last pixel row.
		p.topMargin = rect.height() - 1;
		layout.addView(line, p);
	}

	/** The drawable named by the row's "icon", at the left. */
	public void addListIcon(RelativeLayout layout, Rect rect) {
		String icon = _node.get("icon");
		// getIdentifier gives 0 for an unknown name, and an empty icon skips the lookup. Either
		// way no icon is added and ih stays as it was.
		int id = icon.isEmpty() ? 0 : layout.getResources().getIdentifier(icon, "drawable", layout.getContext().getPackageName());
		if (id == 0) return;
		ImageView iv = new ImageView(layout.getContext());
		iv.setImageResource(id);
		// The icon is half the row's height and centred vertically.
		int size = rect.height() / 2;
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(size, size);
		p.leftMargin = (int) ih;
		p.topMargin = (rect.height() - size) / 2;
		layout.addView(iv, p);
		// ih becomes the left edge for the next element. Example: ih 36 and an 84 px icon give 36
		// + 84 + 36 = 156, so the label starts 36 px after the icon.
		ih += size + ih;
	}

	/** A "›" at the right of a row whose "arrow" is 1. */
	public void addListArrow(RelativeLayout layout, Rect rect) {
		if (!_node.get("arrow").equals("1")) return;
		TextView arrow = new TextView(layout.getContext());
		arrow.setText("›");
		arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		arrow.setTextColor(Color.GRAY);
		arrow.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(dp(24), rect.height());
		// The 24 dp box ends 4 dp inside the row's right edge.
		p.leftMargin = rect.width() - dp(28);
		layout.addView(arrow, p);
	}

	/** The label from the left margin to rate of the row's width. */
	public void setListLabelLayoutParams(RelativeLayout layout, TextView label, Rect rect, float rate) {
		// Never negative. Example: a 1080 px row with rate 0.35 and ih 156 gives 378 - 156 = 222
		// px.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) Math.max(0, rect.width() * rate - ih), rect.height());
		p.leftMargin = (int) ih;
		layout.addView(label, p);
	}

	/** The value from rate of the row's width to the right margin. */
	public void setListTextLayoutParams(RelativeLayout layout, TextView text, Rect rect, float rate) {
		int left = (int) (rect.width() * rate);
		// 32 dp is left free on the right, so the text ends 4 dp before the arrow's box, which
		// starts 28 dp from the edge.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(Math.max(0, rect.width() - left - dp(32)), rect.height());
		p.leftMargin = left;
		layout.addView(text, p);
	}

	/** The value after the label and a button at the right, buttonWidth row heights wide. */
	public void setListTextBottomLayout(RelativeLayout layout, TextView text, Button button, Rect rect, float rate, float buttonWidth) {
		// buttonWidth counts row heights, scaled by 0.8. Example: a 168 px row with buttonWidth 2
		// gives 268 px.
		int bw = (int) (rect.height() * buttonWidth * 0.8f);
		int left = (int) (rect.width() * rate);
		// The text ends 16 dp before the button's width from the right, and the button ends 8 dp
		// from the edge, so 8 dp lies between them.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(Math.max(0, rect.width() - left - bw - dp(16)), rect.height());
		p.leftMargin = left;
		layout.addView(text, p);
		// The button is inset by ih above and below, so its height depends on ih at the time of
		// the call.
		RelativeLayout.LayoutParams b = new RelativeLayout.LayoutParams(bw, (int) (rect.height() - 2 * ih));
		b.leftMargin = rect.width() - bw - dp(8);
		b.topMargin = (int) ih;
		layout.addView(button, b);
	}

	public void styleSmallButton(Button button) {
		// Overwrites ih with 8 dp. Layout helpers called after this use it as their margin, and
		// the button inset uses it too.
		ih = dp(8);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		button.setTextColor(Color.WHITE);
		button.setBackgroundColor(Color.rgb(0x19, 0x76, 0xD2));
		button.setPadding(0, 0, 0, 0);
		button.setAllCaps(false);
	}
}
