package com.mivenex.Cmd;

import android.app.Activity;
import android.content.Intent;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsMsg;

/** The "page" action: opens the page named by the action's "page". */
public class ActionPage implements IAction {
	@Override
	public void execute(int slot, TreeNode action, TreeNode fields) {
		Activity top = ConfigActivity.topActivity();
		// Needs a shown page, because top is used as it is. An empty page name still opens a page.
		top.startActivity(new Intent(top, ConfigActivity.class).putExtra("page", action.get("page")));
		UtilsMsg.response(slot, 0, "000000");
	}
}
