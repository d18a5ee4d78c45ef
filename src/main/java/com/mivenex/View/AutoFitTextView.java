/*
 * A one-line TextView that, once fitting is on, lowers its text size on each layout until the text
 * fits between the paddings. It starts from the first size it saw and goes down in 1px steps,
 * stopping at 8px.
 */
package com.mivenex.View;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/** A one-line text that, with setSizeToFit(true), shrinks its text size until the text fits. */
public class AutoFitTextView extends TextView {
	boolean _fit = false;
	float _max = 0;

	public AutoFitTextView(Context context) {
		super(context);
		setSingleLine(true);
	}

	public void setSizeToFit(boolean fit) {
		_fit = fit;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!_fit) return;
		// The first size seen is kept as the ceiling, so shorter text can grow back on a later
		// layout.
		if (_max == 0) _max = getTextSize();
		int room = right - left - getPaddingLeft() - getPaddingRight();
		float size = _max;
		getPaint().setTextSize(size);
		// For example, with a room of 200px and a ceiling of 40px, the size goes 40, 39 and on
		// until the text measures at most 200px. If room is 0 or less, no shrinking is done.
		while (size > 8 && room > 0 && getPaint().measureText(getText().toString()) > room) {
			size -= 1;
			getPaint().setTextSize(size);
		}
		if (size != getTextSize()) setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
