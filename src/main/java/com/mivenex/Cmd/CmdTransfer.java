package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsNotification;

/** Pushes that concern notices and waiting commands. */
public class CmdTransfer {
	/** A non-status push that has a text becomes a notification. */
	public static void checkNotify(TreeNode msg) {
		if (!msg.get("body.text").isEmpty()) UtilsNotification.send(msg.node("body"));
	}

	/** A status push whose noti_code is its device's last command ends that command's slot. */
	public static void checkResp(TreeNode msg) {
		String code = msg.get("body.noti_code");
		TreeNode dev = UtilsField.getDevice(msg.get("body.tid"));
		// Pushes with no code, for an unknown device, or naming another command are ignored.
		if (code.isEmpty() || dev == null || !code.equals(dev.get("last_wcmd"))) return;
		int slot = CmdHelper.slotOf(code);
		// Ends the newest waiting slot of that code. If none is waiting, nothing happens.
		if (slot >= 0) UtilsMsg.response(slot, 0, "000000");
	}
}
