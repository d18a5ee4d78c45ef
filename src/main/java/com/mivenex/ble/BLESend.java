package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/** The current device's Bluetooth protocol by its dtype: "AS…" BleASD01, else BleBt201. */
public class BLESend {
	public static long _tmunlock = 0;
	public static long _tmlock = 0;
	static IBleCmd _cmd;

	public static synchronized IBleCmd cmd() {
		TreeNode dev = UtilsField.curdev();
		// No current device counts as not AS.
		boolean asd = dev != null && dev.get("dtype").startsWith("AS");
		// Rebuilt only when the device kind switches between AS and other, so the protocol object
		// keeps its state across calls otherwise.
		if (_cmd == null || (_cmd instanceof BleASD01) != asd) _cmd = asd ? new BleASD01() : new BleBt201();
		return _cmd;
	}

	public static boolean isValid() {
		// The link state is checked first, so cmd() is not touched while disconnected.
		return BluetoothControl.isConnected() && cmd().isValid();
	}

	/** A valid link to an OBD device (dtype "OB…"). */
	public static boolean isObdConn() {
		TreeNode dev = UtilsField.curdev();
		return dev != null && dev.get("dtype").startsWith("OB") && isValid();
	}

	/** A 303… command is remembered as the device's last_wcmd, as over the server line. */
	public static void send(CmdRequest req) {
		TreeNode dev = UtilsField.curdev();
		// Recorded before sending, so the mark stays even if the send does not go through.
		if (dev != null && req._trcd.startsWith("303")) dev.set("last_wcmd", req._trcd);
		cmd().sendCmd(req);
	}

	public static void setConnect(boolean b) {
		cmd().setConnect(b);
	}

	public static void onRecvice(String hex) {
		cmd().onRecvice(hex);
	}

	public static void checkThread() {
		cmd().checkThread();
	}

	public static void bleShake() {
		cmd().bleShake();
	}

	public static void sendBleUnlock() {
		cmd().sendBleUnlock();
	}

	static void sendCode(String code) {
		CmdRequest req = new CmdRequest();
		req._trcd = code;
		// Each command expires 10 s after it is made.
		req._expire = System.currentTimeMillis() + 10000;
		send(req);
	}

	public static void Lock() {
		sendCode("303110");
	}

	public static void Unlock() {
		sendCode("303115");
	}

	public static void BleForceUnlock() {
		sendCode("303117");
	}
}
