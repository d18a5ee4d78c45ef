package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/** A way of sending command codes, known by its type(). */
public interface ICommand {
	/**
	 * slot -1 means no slot to end. CmdHelper passes pType 0.
	 */
	int send(String cmd, TreeNode cfg, TreeNode wcmd, int pType, int slot);

	void setDelegate(IAction.Delegate call);

	void onRequestCompleted(int error, String msg);

	String type();
}
