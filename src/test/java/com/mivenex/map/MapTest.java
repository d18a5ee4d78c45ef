/*
 * Checks the map page and the update row. The main page's map row starts a ConfigActivity for page
 * map, whose map centres on the device's lat/lng, follows updates and starts navigation with the
 * current position. The update row reaches the Bugly upgrade check.
 */
package com.mivenex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.TestSupport;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.CreatorAbsMapView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.sxkc.wxapi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void mapRowOpensTheCarOnTheMapAndNavigates() throws Exception {
		// The position is set before the main page starts, so the map opens on it.
		TreeNode dev = TestSupport.signIn("BT201");
		dev.set("lloc.lat", "39.9");
		dev.set("lloc.lng", "116.4");
		MainActivity main = TestSupport.startMain();
		((Button) TestSupport.field(TestSupport.row(main._vidx, "lang.map.row"), "_button")).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals("map", next.getStringExtra("page"));
		// Builds the started activity from the captured intent, since Robolectric only records the
		// start.
		ConfigActivity map = Robolectric.buildActivity(ConfigActivity.class, next).setup().get();
		TestSupport.idle();
		assertEquals("Map", map.getTitle().toString());
		// open throws if the marker image is missing from the assets, which fails the test.
		map.getAssets().open("marker_default2d.png").close();
		CreatorAbsMapView row = (CreatorAbsMapView) ViewHelper.rows(map._vidx).get(0);
		// Reads the camera target through the row's GaodeMapImp; coordinates are compared within
		// 1e-5 degrees.
		MapView view = ((GaodeMapImp) TestSupport.field(row, "_map"))._view;
		LatLng at = view.getMap().getCameraPosition().target;
		assertEquals(39.9, at.latitude, 1e-5);
		assertEquals(116.4, at.longitude, 1e-5);
		dev.set("lloc.lat", "31.2");
		// updateField pushes the new latitude into the open page, and the camera follows.
		ViewHelper.updateField(map._vidx, dev);
		assertEquals(31.2, view.getMap().getCameraPosition().target.latitude, 1e-5);

		((Button) TestSupport.field(TestSupport.row(map._vidx, "lang.map.navi"), "_button")).performClick();
		// The navigation intent uses the androidamap scheme, with lat and lon taken from the
		// updated position.
		Uri uri = shadowOf(map).getNextStartedActivity().getData();
		assertEquals("androidamap", uri.getScheme());
		assertEquals("31.2", uri.getQueryParameter("lat"));
		assertEquals("116.4", uri.getQueryParameter("lon"));
	}

	/** Bugly cannot start here, so its check shows in what it prints while it fails. */
	@Test
	public void updateRowAsksBugly() throws Exception {
		MainActivity main = TestSupport.startMain();
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
		java.io.PrintStream saved = System.err;
		// System.err is swapped so the stack trace printed when Bugly fails can be searched;
		// finally restores it even if the click throws.
		System.setErr(new java.io.PrintStream(err, true));
		try {
			((Button) TestSupport.field(TestSupport.row(main._vidx, "lang.usr.update.row"), "_button")).performClick();
		} finally {
			System.setErr(saved);
		}
		assertTrue(err.toString().contains("at com.tencent.bugly.beta.Beta.checkUpgrade("));
		assertTrue(err.toString().contains("at com.mivenex.Cmd.ActionMngCheckUpdate.execute("));
	}
}
