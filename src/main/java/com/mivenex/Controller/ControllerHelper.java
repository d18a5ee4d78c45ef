package com.mivenex.Controller;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.TreeMap;

/**
 * Pages and what is shown on them: a page is the config's pages.NAME, else what the CfgCreator
 * registered under NAME makes; updates go to the page shown.
 */
public class ControllerHelper {
	static final TreeMap<String, CfgCreator> _creators = new TreeMap<String, CfgCreator>();

	/** Makes a page's config in code. */
	public interface CfgCreator {
		TreeNode createCfg(String name);
	}

	public static TreeMap<String, CfgCreator> creators() {
		return _creators;
	}

	public static TreeNode getPage(String name) {
		TreeNode pages = UtilsApp.gsAppCfg().node("pages");
		// A page defined in the config wins over a creator. A created config is kept in the
		// config, so createCfg is not called again for that name unless it returned null.
		if (!pages.has(name) && _creators.containsKey(name)) {
			TreeNode cfg = _creators.get(name).createCfg(name);
			if (cfg != null) pages.node(name).copy(cfg);
		}
		return pages.node(name);
	}

	/** Shows the current device's values on the page shown. */
	public static void sendUpdate(int mode, TreeNode node) {
		// With no page shown, nothing is updated. mode and node are not used.
		final ConfigActivity act = ConfigActivity.topActivity();
		if (act == null) return;
		act.runOnUiThread(new Runnable() {
			public void run() {
				TreeNode dev = UtilsField.curdev();
				// Always shows the current device, whatever node was passed.
				if (dev != null) ViewHelper.updateField(act._vidx, dev);
			}
		});
	}

	/** A pushed message: kept in the swap's "notify" and the page refreshed. */
	public static void onNotify(TreeNode swap, TreeNode msg) {
		TreeNode n = swap.node("notify");
		// The last notice is replaced, not merged.
		n.clear();
		n.copy(msg.node("body"));
		sendUpdate(0, msg);
	}

	/** A trigger whose action is "end" ends its wait. */
	public static void sendTrigger(TreeNode trig) {
		if (trig.get("action").equals("end")) {
			// Clearing the trigger stops it from ending a wait a second time.
			trig.clear();
			UtilsDialog.hideWaiting();
		}
	}

	/** The waiting dialog's text. */
	public static void addLoadingText(String key) {
		UtilsDialog.setWaitingText(Lang.get(key));
	}
}
