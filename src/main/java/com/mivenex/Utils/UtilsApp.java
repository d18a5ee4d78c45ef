package com.mivenex.Utils;

import com.mivenex.ble.BluetoothControl;

/**
 * The app's shared state: the config, the swap area, the RSSI readings and the Bluetooth control.
 */
public class UtilsApp {
	/**
	 * Process-wide objects, created when the class loads and never replaced.
	 */
	static final TreeNode _cfg = new TreeNode();
	static final TreeNode _swap = new TreeNode();
	static final Ibeacon _ibeacon = new Ibeacon();
	static final BluetoothControl _btctrl = new BluetoothControl();

	public static TreeNode gsAppCfg() {
		return _cfg;
	}

	public static TreeNode gsSwap() {
		return _swap;
	}

	public static Ibeacon gsIbeacon() {
		return _ibeacon;
	}

	public static BluetoothControl gsBtCtrl() {
		return _btctrl;
	}

	/**
	 * RSSI of the phone's link (rssi, positive: 70 for -70 dBm) and as the host reports it
	 * (hostRssi); -1 until read.
	 */
	public static class Ibeacon {
		/**
		 * -1 means not yet read. BluetoothControl stores Math.abs of each reading, so real values
		 * are positive.
		 */
		int _rssi = -1;
		int _hostRssi = -1;

		public int getRssi() {
			return _rssi;
		}

		public void setRssi(int rssi) {
			_rssi = rssi;
		}

		public int getHostRssi() {
			return _hostRssi;
		}

		public void setHostRssi(int rssi) {
			_hostRssi = rssi;
		}
	}
}
