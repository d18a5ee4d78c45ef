/*
 * Wraps a command code and optional body into one server request line, stamped with the saved
 * session key and device id.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class CmdBuilder {
	/** One request line: {"sys_head":{"code","ssk","tid"},"body":wcmd}. */
	public static String getTcp(String cmd, TreeNode wcmd) {
		TreeNode t = new TreeNode();
		t.set("sys_head.code", cmd);
		t.set("sys_head.ssk", UtilsField.ssk());
		t.set("sys_head.tid", UtilsField.tid());
		// A null body leaves out the "body" key.
		if (wcmd != null) t.node("body").copy(wcmd);
		return TreeJson.toJson(t);
	}
}
