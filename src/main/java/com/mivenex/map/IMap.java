package com.mivenex.map;

import android.content.Context;
import android.view.View;

/** A map implementation: its view, centred on a position with a marker. */
public interface IMap {
	View createView(Context ctx);

	void setCenter(double lat, double lng);

	/**
	 * The owner forwards its own lifecycle calls to these three.
	 */
	void onResume();

	void onPause();

	void onDestroy();
}
