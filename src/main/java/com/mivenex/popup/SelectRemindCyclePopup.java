/*
 * Builds the popup as a white vertical list of seven day check boxes, followed by "every day",
 * "once" and OK buttons. Every button reports its code and a state string to the single listener.
 * The popup does not dismiss itself when a button is clicked.
 */
package com.mivenex.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.mivenex.Utils.Lang;

/**
 * Picks the days a reminder repeats on: seven day boxes and OK answer
 * obtainMessage(0, mask) (bit 0 is day 1); "every day" answers -1, "once" -2.
 */
public class SelectRemindCyclePopup extends PopupWindow {
	public interface SelectRemindCyclePopupOnClickListener {
		void obtainMessage(int what, String state);
	}

	SelectRemindCyclePopupOnClickListener _listener;
	final CheckBox[] _days = new CheckBox[7];

	public SelectRemindCyclePopup(Context ctx) {
		super(ctx);
		LinearLayout box = new LinearLayout(ctx);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(Color.WHITE);
		for (int i = 0; i < 7; i++) {
			_days[i] = new CheckBox(ctx);
			_days[i].setText(Lang.get("lang.device.schedule.w" + (i + 1)));
			_days[i].setTextColor(Color.BLACK);
			box.addView(_days[i]);
		}
		box.addView(button(ctx, "lang.device.schedule.wall", -1));
		box.addView(button(ctx, "lang.device.schedule.one", -2));
		box.addView(button(ctx, "lang.common.keys.ok", 0));
		setContentView(box);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setFocusable(true);
	}

	Button button(Context ctx, String label, final int what) {
		Button b = new Button(ctx);
		b.setText(Lang.get(label));
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int mask = 0;
				// Day i sets bit i. For example, the first and third boxes checked give 1 | 4 = 5.
				for (int i = 0; i < 7; i++) if (_days[i].isChecked()) mask |= 1 << i;
				// Only OK (code 0) sends the mask as a decimal string; the other two buttons send
				// "". With no listener set, a click does nothing.
				if (_listener != null) _listener.obtainMessage(what, what == 0 ? "" + mask : "");
			}
		});
		return b;
	}

	public void showPopup(View parent) {
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	public void setOnSelectRemindCyclePopupListener(SelectRemindCyclePopupOnClickListener listener) {
		_listener = listener;
	}
}
