package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.TreeNode;

/** A device's Bluetooth protocol. */
public abstract class IBleCmd {
	/** The keyless-entry command under way, "" when none. */
	public String pkecmd = "";

	/** Told of firmware update frames. */
	public interface OnBleMsg {
		void onBleMsg(String msg);
	}

	/**
	 * Every member below is abstract except sendBleUnlock and setScreen, so a protocol has to
	 * implement all the others.
	 */
	public abstract void sendCmd(CmdRequest request);

	public abstract void setConnect(boolean b);

	public abstract boolean onRecvice(String buf);

	public abstract boolean getResponse(BtMsg msg);

	public abstract void clear();

	public abstract void checkThread();

	public abstract void sendValid();

	public abstract String getValid();

	public abstract boolean isValid();

	public abstract String getCmd(String cmd, TreeNode body);

	public abstract int bleShake();

	public abstract int bleUnLock();

	public abstract int bleLock();

	public abstract void sendFirmInfo(String cmd);

	public abstract void sendFirmUpdate(String cmd);

	public abstract void sendFirmCheck(String cmd);

	public abstract void sendFirm(String cmd);

	public abstract void initFrimUpdate(OnBleMsg msg, int len);

	/** Keyless unlock at a near RSSI; a protocol without it does nothing. */
	public int sendBleUnlock() {
		// Sends nothing and returns 0. A protocol with keyless unlock overrides this.
		return 0;
	}

	/** The phone's screen went on or off; a protocol without a use for it does nothing. */
	public void setScreen(boolean ison) {
	}
}
