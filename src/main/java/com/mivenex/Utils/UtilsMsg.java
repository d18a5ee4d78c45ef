package com.mivenex.Utils;

import com.mivenex.Cmd.CmdHelper;

public class UtilsMsg {
	/** Ends a command's slot with a bare return code. */
	public static void response(int slot, int mode, String code) {
		// A fresh tree holding only sys_head.ret_code, so the receiver sees no other fields.
		TreeNode ret = new TreeNode();
		UtilsField.setRetCode(ret, code);
		CmdHelper.sendMessage(slot, mode, ret);
	}
}
