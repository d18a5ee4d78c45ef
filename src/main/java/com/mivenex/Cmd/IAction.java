package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * An action class registered by name; CmdHelper runs it with the slot that its end must be
 * reported to (CmdHelper.sendMessage).
 */
public interface IAction {
	/**
	 * The slot ends at the first report. sendMessage ignores later reports, since it finds the
	 * slot gone.
	 */
	void execute(int slot, TreeNode action, TreeNode fields);

	/** Told when an action starts, succeeds, fails and ends. */
	interface Delegate {
		void beginExecute(int viewidx, TreeNode target);

		void finishExecute(int viewidx, TreeNode target);

		/**
		 * Called for any ret_code other than 000000, before the alert.
		 */
		void exceptinExecute(int viewidx, TreeNode target);

		void endExecute(int viewidx, TreeNode target);
	}
}
