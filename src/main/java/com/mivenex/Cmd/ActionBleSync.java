package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * The log of commands carried out over Bluetooth: addCtrl opens an entry, addResponse closes it
 * and, while the server line is up, reports it with the config's actions.device.blesync.
 */
public class ActionBleSync {
	static final TreeNode _log = new TreeNode();
	static int _seq = 0;

	public static synchronized void addCtrl(CmdRequest req) {
		if (req == null) return;
		TreeNode e = _log.node("" + (++_seq));
		e.set("trcd", req._trcd);
		e.set("tid", UtilsField.tid());
		e.set("ctm", "" + System.currentTimeMillis());
	}

	public static void addResponse(String trcd) {
		addResponse(trcd, "");
	}

	public static synchronized void addResponse(String trcd, String ret) {
		TreeNode e = null;
		// If several open entries (no rtm) share the code, the one enumerated last is closed.
		for (String k : _log.enumerator(-1))
			if (_log.get(k + ".trcd").equals(trcd) && _log.get(k + ".rtm").isEmpty()) e = _log.node(k);
		// An answer with no opened entry is still logged, as an entry of its own.
		if (e == null) {
			e = _log.node("" + (++_seq));
			e.set("trcd", trcd);
			e.set("tid", UtilsField.tid());
		}
		e.set("ret", ret);
		e.set("rtm", "" + System.currentTimeMillis());
		TreeNode cfg = UtilsApp.gsAppCfg().node("actions.device.blesync");
		if (SendTcpStatus.isConnect() && !cfg.get("code").isEmpty()) {
			TreeNode body = new TreeNode();
			// The whole log goes out, open entries too, and is then emptied. A later answer to an
			// open entry that was sent starts a new entry.
			body.node("log").copy(_log);
			_log.clear();
			new SendTcpStatus().send(cfg.get("code"), cfg, body, -1, -1);
		}
	}
}
