/*
 * Checks start-up. A signed-in BT201 device gets the main page with 14 rows, a listen request to
 * the server and a BLE GATT after five seconds of looper time. Bugly starts only with an app id
 * and sets its upgrade listener just once.
 */
package com.mivenex.sxkc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivenex.TestSupport;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.sxkc.wxapi.AppApplication;
import com.mivenex.sxkc.wxapi.MainActivity;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.bugly.beta.Beta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void startShowsTheMainPageAndTicks() throws Exception {
		try (TestSupport.Line line = new TestSupport.Line()) {
			TestSupport.signIn("BT201");
			MainActivity act = TestSupport.startMain();
			assertEquals("Car Remote", act.getTitle().toString());
			assertEquals(14, ViewHelper.rows(act._vidx).size());
			assertTrue(act._main.isAttachedToWindow());
			// Advances the main looper by five seconds of virtual time so delayed and periodic
			// work runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			// Listen request 202110 carries 1 for the signed-in device's number.
			assertEquals("1", line.take("202110").get("body.listen.86000000001"));
			assertNotNull(TestSupport.getStatic("com.mivenex.ble.BluetoothControl", "_gatt"));
		}
	}

	@Test
	public void buglyStartsOnceAndOnlyWithAnAppid() {
		AppApplication app = (AppApplication) MyApplication.getInstance();
		assertNull(Bugly.applicationContext);
		assertNull(Beta.upgradeStateListener);
		// Setting the app id alone does not start Bugly on the running application.
		UtilsApp.gsAppCfg().set("application.third.bugly.android", "0123456789");
		app.initBugly();
		assertNull(Bugly.applicationContext);

		TestSupport.startMain();
		// A new AppApplication, created after the main page has started, does start it, with the
		// configured id and channel sxkc.
		AppApplication fresh = new AppApplication();
		fresh.initBugly();
		assertNotNull(Bugly.applicationContext);
		assertEquals("0123456789", CrashReport.getAppID());
		assertEquals("sxkc", CrashReport.getAppChannel());
		// The upgrade list holds com.mivenex.Activity.MainActivity, not the wxapi activity used
		// elsewhere.
		assertTrue(Beta.canShowUpgradeActs.contains(com.mivenex.Activity.MainActivity.class));
		Beta.upgradeStateListener.onDownloadCompleted(false);
		assertEquals("Update downloaded", ShadowToast.getTextOfLatestToast());
		Beta.upgradeStateListener.onUpgradeSuccess(false);
		assertEquals("Update installed", ShadowToast.getTextOfLatestToast());
		// With the listener cleared, another call leaves it unset.
		Beta.upgradeStateListener = null;
		fresh.initBugly();
		assertNull(Beta.upgradeStateListener);
	}
}
