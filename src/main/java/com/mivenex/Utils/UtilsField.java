package com.mivenex.Utils;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.export.UtilsVar;

/**
 * The session (runtime: ssk, login, tid, account) and the device list, each device with its
 * status under "lloc".
 */
public class UtilsField {
	/**
	 * In-memory state. restore() fills both trees from preferences, and saveDevs() writes only the
	 * devices back.
	 */
	static final TreeNode _runtime = new TreeNode();
	static final TreeNode _devices = new TreeNode();

	public static TreeNode runtime() {
		return _runtime;
	}

	public static TreeNode devices() {
		return _devices;
	}

	public static String ssk() {
		return _runtime.get("ssk");
	}

	public static String tid() {
		return _runtime.get("tid");
	}

	public static int login() {
		// 0 when login is missing or not a number.
		return _runtime.getInt("login");
	}

	public static void setLogin2(int login) {
		_runtime.set("login", "" + login);
	}

	/** Status comes over Bluetooth alone when the config says so. */
	public static boolean bleMode() {
		// Only exactly "1" turns this on. Empty or any other text means off.
		return UtilsApp.gsAppCfg().get("application.sys.blemode").equals("1");
	}

	/** Drops the session and the devices; the saved account stays for the next sign-in. */
	public static void clear() {
		// Only these three runtime keys are erased, so the account and any other keys remain.
		_runtime.erase("ssk");
		_runtime.erase("tid");
		_runtime.erase("login");
		_devices.clear();
		// The emptied device list is saved at once, so a restart does not bring the devices back.
		saveDevs();
	}

	/** Restores the saved session and devices. */
	public static void restore() {
		// Cleared first because getLogin and getDevs merge into the tree rather than replace it.
		_runtime.clear();
		_devices.clear();
		SpUtil.getInstance().getLogin(_runtime);
		SpUtil.getInstance().getDevs(_devices);
	}

	public static TreeNode getDevice(String tid) {
		// Linear search on each child's tid, where the first match wins if tids repeat. An empty
		// tid matches nothing.
		if (tid == null || tid.isEmpty()) return null;
		for (String key : _devices.enumerator(-1)) {
			TreeNode dev = _devices.node(key);
			if (dev.get("tid").equals(tid)) return dev;
		}
		return null;
	}

	public static TreeNode curdev() {
		return getDevice(tid());
	}

	public static String getTid(TreeNode node) {
		return node.get("tid");
	}

	public static String btkey(String tid) {
		// A null tid means the current device. An empty string matches no device and gives "".
		TreeNode dev = tid == null ? curdev() : getDevice(tid);
		return dev == null ? "" : dev.get("btkey");
	}

	public static String roleid() {
		TreeNode dev = curdev();
		return dev == null ? "" : dev.get("roleid");
	}

	public static boolean isBlePke() {
		TreeNode dev = curdev();
		return dev != null && dev.get("btpke").equals("1");
	}

	public static boolean isShake() {
		return UtilsVar.getString("shake").equals("1");
	}

	public static void setRetCode(TreeNode node, String code) {
		node.set("sys_head.ret_code", code);
	}

	public static void saveDevs() {
		SpUtil.getInstance().setDevs(_devices);
	}

	public static void setBtOnline(String tid, boolean online) {
		TreeNode dev = getDevice(tid);
		if (dev != null) dev.set("btol", online ? "1" : "0");
		// The page update is sent even when no device has this tid.
		sendUpdate(0, null);
	}

	/** The current device's Bluetooth flag follows the link's validity. */
	public static void updateBtSt() {
		setBtOnline(tid(), BLESend.isValid());
	}

	/**
	 * The status bits of lloc.vst: byte 0 bit 0 lockst, bit 1 dorst, bit 2 trunk, bit 3 wndst;
	 * byte 1 bit 0 acc, bit 1 eng; carst 3 with the engine on, else 2 locked, else 1.
	 */
	public static void parseVstStatus(TreeNode node) {
		String vst = node.get("vst");
		// vst must be exactly 16 characters, of which only the first two bytes are read. A wrong
		// length or non-hex text leaves node unchanged.
		if (vst.length() != 16) return;
		int b0, b1;
		try {
			b0 = Integer.parseInt(vst.substring(0, 2), 16);
			b1 = Integer.parseInt(vst.substring(2, 4), 16);
		} catch (NumberFormatException e) {
			return;
		}
		node.set("lockst", bit(b0, 0));
		node.set("dorst", bit(b0, 1));
		node.set("trunk", bit(b0, 2));
		node.set("wndst", bit(b0, 3));
		node.set("acc", bit(b1, 0));
		node.set("eng", bit(b1, 1));
		// Example: vst "0102…" gives b0 = 1 and b1 = 2, so lockst is 1, eng is 1, acc is 0 and
		// carst is 3, because the engine bit outranks the lock bit.
		node.set("carst", (b1 & 2) != 0 ? "3" : (b0 & 1) != 0 ? "2" : "1");
	}

	static String bit(int b, int n) {
		// "1" when bit n of b is set. Bit 0 is the lowest.
		return ((b >> n) & 1) == 1 ? "1" : "0";
	}

	/** A server status: its vst is parsed into the status fields. */
	public static void parseStatus(TreeNode rsp) {
		parseVstStatus(rsp);
	}

	/** Copies a status into lloc of the device with its tid and refreshes the page. */
	public static void updateDevStatus(TreeNode rsp) {
		TreeNode dev = getDevice(rsp.get("tid"));
		// A status whose tid matches no device is dropped.
		if (dev == null) return;
		// copy merges, so fields that are empty in rsp keep the device's last values.
		dev.node("lloc").copy(rsp);
		sendUpdate(0, null);
	}

	public static void sendUpdate(int mode, TreeNode node) {
		ControllerHelper.sendUpdate(mode, node);
	}
}
