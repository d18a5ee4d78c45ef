/*
 * Builds a navigation link from the current device's last location (lloc lat and lng) and hands it
 * to the map app whose package the intent names; without a device both coordinates are empty. When
 * no activity takes the intent, a toast says so. The slot ends with 000000 also when the app is
 * missing.
 */
package com.mivenex.Cmd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsField;

/** The "navi" action: the Gaode app navigates to the current device's position. */
public class ActionMapNavi implements IAction {
	@Override
	public void execute(int slot, TreeNode action, TreeNode fields) {
		TreeNode dev = UtilsField.curdev();
		// An empty node stands in when no device is chosen, so the lookups below give empty
		// strings instead of failing.
		TreeNode lloc = dev == null ? new TreeNode() : dev.node("lloc");
		Uri uri = Uri.parse("androidamap://navi?sourceApplication=" + Lang.get("lang.app.name")
				+ "&lat=" + lloc.get("lat") + "&lon=" + lloc.get("lng") + "&dev=0&style=2");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage("com.autonavi.minimap");
		try {
			ConfigActivity.topActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ConfigActivity.topActivity(), Lang.get("lang.map.noapp"), Toast.LENGTH_SHORT).show();
		}
		UtilsMsg.response(slot, 0, "000000");
	}
}
