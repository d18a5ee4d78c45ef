/*
 * The action path stores the typed user and the password's MD5 in the runtime tree and
 * preferences, keeps the slot, then calls login(). login() queues code 100100 with the account
 * node as body on SendTcpStatus's line, and hLogin reads the answer on the main thread. A failure
 * or a ret_code other than 000000 ends with that code; success stores the ssk, the device list and
 * the first device's tid, then starts the line check and Bluetooth and refreshes the page.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.BluetoothControl;

/**
 * Sign-in. As the "login" action it saves the page's account (user, pwd) and signs in;
 * login() signs in with the saved account by code 100100 over the server line.
 */
public class SendAction implements IAction {
	/**
	 * -1 when no action slot waits, so end() shows an alert instead of ending a slot.
	 */
	static int _slot = -1;

	@Override
	public void execute(int slot, TreeNode action, TreeNode fields) {
		String pwd = fields.get("pwd");
		UtilsField.runtime().set("account.user", fields.get("user"));
		// An empty password stays empty; any other is kept only as its hex MD5.
		UtilsField.runtime().set("account.pwd", pwd.isEmpty() ? "" : Password.encode(pwd));
		SpUtil.getInstance().setLogin(UtilsField.runtime());
		_slot = slot;
		login();
	}

	public static void login() {
		TreeNode account = UtilsField.runtime().node("account");
		// Nothing is sent without a saved user; EC0100 ends the slot or becomes an alert.
		if (account.get("user").isEmpty()) {
			end("EC0100");
			return;
		}
		CmdRequest r = new CmdRequest();
		r._req = CmdBuilder.getTcp("100100", account);
		r._ip = Server.getIp();
		r._domain = Server.getDomain();
		r._port = Server.getPortStatus2();
		r._timeout = Server.getTimeout();
		r._h = hLogin;
		SendTcpStatus._conn.putRequest(r);
	}

	static void end(String code) {
		// _slot is cleared before reporting, so a second answer cannot end the same slot again.
		int slot = _slot;
		_slot = -1;
		if (slot >= 0) UtilsMsg.response(slot, 0, code);
		else if (!code.equals("000000")) CmdHelper.alertCode(code);
	}

	static final Handler hLogin = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			CmdRequest r = (CmdRequest) msg.obj;
			TreeNode t = new TreeNode();
			// arg1 -1 comes from a failed send or a dropped line; an answer that does not parse is
			// treated the same way.
			if (msg.arg1 != 0 || !TreeJson.parse(t, r._rsp)) {
				end("EC0003");
				return;
			}
			String code = t.get("sys_head.ret_code");
			if (!code.equals("000000")) {
				end(code);
				return;
			}
			TreeNode rt = UtilsField.runtime();
			rt.set("ssk", t.get("body.ssk"));
			UtilsField.setLogin2(1);
			UtilsField.devices().clear();
			UtilsField.devices().copy(t.node("body.devices"));
			java.util.List<String> keys = UtilsField.devices().enumerator(1);
			// The first listed device becomes the current one; an answer with no devices leaves
			// tid empty.
			rt.set("tid", keys.isEmpty() ? "" : UtilsField.devices().get(keys.get(0) + ".tid"));
			SpUtil.getInstance().setLogin(rt);
			UtilsField.saveDevs();
			SendTcpStatus.checkConnect(0);
			BluetoothControl.connect();
			ControllerHelper.sendUpdate(0, null);
			end("000000");
		}
	};
}
