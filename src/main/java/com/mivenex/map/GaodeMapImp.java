/*
 * Wraps an AMap 2D MapView: createView builds it, setCenter moves the camera and a single marker,
 * and the lifecycle methods forward to the view. createView must run first, because every other
 * method uses _view.
 */
package com.mivenex.map;

import android.content.Context;
import android.view.View;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

/** The Gaode (AMap) 2D map. */
public class GaodeMapImp implements IMap {
	MapView _view;
	Marker _marker;

	@Override
	public View createView(Context ctx) {
		_view = new MapView(ctx);
		_view.onCreate(null);
		return _view;
	}

	@Override
	public void setCenter(double lat, double lng) {
		LatLng pos = new LatLng(lat, lng);
		// Moves straight to zoom level 16. The first call adds the marker; later calls only move
		// it, so there is never more than one.
		_view.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16));
		if (_marker == null) _marker = _view.getMap().addMarker(new MarkerOptions().position(pos));
		else _marker.setPosition(pos);
	}

	@Override
	public void onResume() {
		_view.onResume();
	}

	@Override
	public void onPause() {
		_view.onPause();
	}

	@Override
	public void onDestroy() {
		_view.onDestroy();
	}
}
