package com.mivenex.Cmd;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.export.UtilsDialog;

import java.util.Map;
import java.util.TreeMap;

/**
 * Runs a row's action: a registered action class by its type, or a command code, sent over
 * Bluetooth while the link is valid and else through the "cmdtcp" command. Each run holds a slot
 * until sendMessage ends it.
 */
public class CmdHelper {
	static final TreeMap<String, Class> _actions = new TreeMap<String, Class>();
	static final Map<String, ICommand> _commands = new TreeMap<String, ICommand>();
	static final Map<Integer, Slot> _slots = new TreeMap<Integer, Slot>();
	static int _slotseq = 0;

	static {
		// These are the framework's own entries. MyApplication.initAction runs later and may add
		// to or replace them.
		_actions.put("login", SendAction.class);
		_actions.put("page", ActionPage.class);
		ICommand tcp = new SendTcpStatus();
		// viewAction looks this up as "cmdtcp", so that must be this command's type().
		_commands.put(tcp.type(), tcp);
	}

	static class Slot {
		IAction.Delegate delegate;
		int vidx;
		String code;
	}

	public static TreeMap<String, Class> actions() {
		return _actions;
	}

	/** Runs the config's actions.NAME. */
	public static void ctrlAction(Object widget, String name, int vidx, Object trans) {
		viewAction(vidx, widget, UtilsApp.gsAppCfg().node("actions." + name), null, trans);
	}

	public static void viewAction(int vidx, Object widget, TreeNode node, IAction.Delegate delegate, Object trans) {
		TreeNode act = node;
		// An empty action value means an inline action node. A name points to the config's
		// actions.NAME.
		if (node.has("action"))
			act = node.get("action").isEmpty() ? node.node("action") : UtilsApp.gsAppCfg().node("actions." + node.get("action"));
		final TreeNode fields = new TreeNode();
		ViewHelper.setField(vidx, fields);
		// beginExecute runs here. The other delegate calls come from sendMessage once the slot
		// ends.
		if (delegate != null) delegate.beginExecute(vidx, fields);
		final int slot;
		synchronized (_slots) {
			// Slot numbers start at 1 and are never reused, so the -1 from slotOf never names a
			// slot.
			slot = ++_slotseq;
			Slot s = new Slot();
			s.delegate = delegate;
			s.vidx = vidx;
			s.code = act.get("code");
			_slots.put(slot, s);
		}
		Class cls = _actions.get(act.get("type"));
		// A registered class gets a new instance on every run and must end the slot itself.
		if (cls != null) {
			try {
				((IAction) cls.getDeclaredConstructor().newInstance()).execute(slot, act, fields);
			} catch (Exception e) {
				// Any failure to create or run the class ends the slot with EC0001.
				UtilsMsg.response(slot, 0, "EC0001");
			}
			return;
		}
		final String code = act.get("code");
		// A code shorter than three chars ends the slot with EC0002, and nothing is sent.
		if (code.length() < 3) {
			UtilsMsg.response(slot, 0, "EC0002");
			return;
		}
		// The command's keys: the page's fields, then the action's own values.
		final TreeNode keys = new TreeNode();
		keys.copy(fields);
		keys.copy(act);
		// code and type describe the action, not the command, so they are not sent as keys.
		keys.erase("code");
		keys.erase("type");
		final TreeNode cfg = act;
		UtilsDialog.showWaiting();
		if (BLESend.isValid()) {
			CmdRequest req = new CmdRequest();
			req._trcd = code;
			req._keys = keys;
			req._slot = slot;
			// Bluetooth gets 10000 ms from now to carry out the command.
			req._expire = System.currentTimeMillis() + 10000;
			// Re-sends over the server line only while the command's slot still waits.
			req._hb = new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					synchronized (_slots) {
						if (!_slots.containsKey(slot)) return;
					}
					_commands.get("cmdtcp").send(code, cfg, keys, 0, slot);
				}
			};
			BLESend.send(req);
		} else {
			_commands.get("cmdtcp").send(code, cfg, keys, 0, slot);
		}
	}

	/** An alert with a return code's text: lang.ret.CODE, else the code. */
	public static void alertCode(String code) {
		String key = "lang.ret." + code;
		// Passes the lang key when a text exists for it, else the bare code.
		UtilsDialog.showAlert(Lang.get(key).equals(key) ? code : key, null);
	}

	/** The newest waiting slot of a command code, -1 when none waits. */
	public static int slotOf(String code) {
		synchronized (_slots) {
			int found = -1;
			for (Map.Entry<Integer, Slot> e : _slots.entrySet())
				if (e.getValue().code.equals(code)) found = e.getKey();
			return found;
		}
	}

	/**
	 * Ends a slot: ret_code 000000 calls finishExecute, anything else exceptinExecute and an
	 * alert with the code's text (lang.ret.CODE, else the code).
	 */
	public static void sendMessage(final int slot, int mode, final TreeNode ret) {
		final Slot s;
		synchronized (_slots) {
			// Removal under the lock ends a slot only once. Later calls find null and return.
			s = _slots.remove(slot);
		}
		Activity act = ConfigActivity.topActivity();
		// With no page shown, the slot is still removed, but its delegate is never told.
		if (s == null || act == null) return;
		act.runOnUiThread(new Runnable() {
			public void run() {
				String code = ret.get("sys_head.ret_code");
				// The waiting dialog closes on every ending, success or not.
				UtilsDialog.hideWaiting();
				if (code.equals("000000")) {
					// A device's answer (req_rsp) carries its settings, such as btpke, in body.
					TreeNode dev = UtilsField.curdev();
					if (dev != null && ret.get("req_rsp").equals("1") && ret.has("body")) {
						dev.copy(ret.node("body"));
						UtilsField.saveDevs();
						ControllerHelper.sendUpdate(0, null);
					}
					if (s.delegate != null) s.delegate.finishExecute(s.vidx, ret);
				} else {
					if (s.delegate != null) s.delegate.exceptinExecute(s.vidx, ret);
					alertCode(code);
				}
				// endExecute always follows finishExecute or exceptinExecute.
				if (s.delegate != null) s.delegate.endExecute(s.vidx, ret);
			}
		});
	}
}
