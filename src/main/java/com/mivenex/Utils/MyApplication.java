/*
 * The instance is set before anything else, so helpers that call getInstance() work during
 * startup. The config is cleared and parsed again before the session is restored and the
 * registries are filled, so both read the asset's values. The init hooks are empty here, and a
 * subclass fills them.
 */
package com.mivenex.Utils;

import android.app.Application;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.ViewCreator.ViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * The framework's application: loads assets/app.json, restores the session, fills the row, action
 * and page registries (the framework's own entries first, then the app's) and starts Bugly.
 */
public abstract class MyApplication extends Application {
	public static MyApplication mInstance;
	protected boolean initbugly = false;

	public static MyApplication getInstance() {
		return mInstance;
	}

	public abstract String distribute();

	public abstract String packName();

	public abstract String wxappid();

	@Override
	public void onCreate() {
		super.onCreate();
		// Distribute, MediaUtil and Shake.isScreenOn reach the context through this field.
		mInstance = this;
		UtilsApp.gsAppCfg().clear();
		// A missing or unreadable app.json yields "{}", so start-up goes on with an empty config.
		TreeJson.parse(UtilsApp.gsAppCfg(), readAsset("app.json"));
		UtilsField.restore();
		initViewCreateor(ViewHelper.creators());
		initAction(CmdHelper.actions());
		initController(ControllerHelper.creators());
		Shake.start(this);
		initBugly();
	}

	String readAsset(String name) {
		try (InputStream in = getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies 4 KB at a time until read reports the end of the asset.
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "{}";
		}
	}

	/**
	 * Empty hooks; a subclass overrides them to add its own row, action and page entries to the
	 * maps passed in.
	 */
	public void initViewCreateor(Map<String, Class> maps) {
	}

	public void initAction(TreeMap<String, Class> maps) {
	}

	public void initController(TreeMap<String, ControllerHelper.CfgCreator> maps) {
	}

	public void initBugly() {
	}
}
