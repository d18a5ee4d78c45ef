package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsMsg;
import com.tencent.bugly.beta.Beta;

/** The "updchk" action: asks Bugly for a newer version. */
public class ActionMngCheckUpdate implements IAction {
	@Override
	public void execute(int slot, TreeNode action, TreeNode fields) {
		Beta.checkUpgrade();
		// The slot ends at once with success, without waiting for the check's outcome.
		UtilsMsg.response(slot, 0, "000000");
	}
}
