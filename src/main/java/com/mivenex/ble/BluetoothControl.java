/*
 * Holds one BLE GATT link to the current device's btmac, in static state. connect opens it. The
 * callback then discovers services, turns on notifications for the configured notify
 * characteristic and picks the write characteristic, and only after that marks the link connected
 * and tells BLESend. Notified bytes go to BLESend as hex, and writes go out through sendCfg or
 * sendCfgAscii. An RSSI reading can call BLESend.sendBleUnlock. disconnect clears everything and
 * tells BLESend when a ready link was lost.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The GATT link to the current device's btmac. The service and characteristic UUIDs come from the
 * config's application.ble; notified bytes go to BLESend as upper-case hex.
 */
public class BluetoothControl {
	/**
	 * This is the standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it turns notifications on at the device.
	 */
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * This is the live connection, and null means no link. Callbacks from any other gatt object
	 * are ignored.
	 */
	static BluetoothGatt _gatt;
	static BluetoothGattCharacteristic _write;
	/**
	 * connect sets this to CONNECTING, but it becomes CONNECTED only after service discovery, so
	 * isConnected means ready to write.
	 */
	static int _state = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * This is a wall-clock time; connect does nothing before it.
	 */
	static long _connAfter = 0;

	static BluetoothDevice device() {
		TreeNode dev = UtilsField.curdev();
		BluetoothManager bm = (BluetoothManager) MyApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
		// Returns null when there is no current device, no adapter, or a btmac that is not a valid
		// address.
		if (dev == null || ad == null || !BluetoothAdapter.checkBluetoothAddress(dev.get("btmac"))) return null;
		return ad.getRemoteDevice(dev.get("btmac"));
	}

	static UUID uuid(String key) {
		// UUID.fromString throws on text that is not a UUID.
		return UUID.fromString(UtilsApp.gsAppCfg().get("application.ble." + key));
	}

	/** Connects to the current device, unless a link is there or a delay holds it off. */
	public static synchronized void connect() {
		// Any non-null _gatt, even one still connecting, blocks a second attempt.
		if (_gatt != null || System.currentTimeMillis() < _connAfter) return;
		BluetoothDevice d = device();
		if (d == null) return;
		try {
			_state = BluetoothProfile.STATE_CONNECTING;
			// autoConnect false makes this a direct attempt. The gatt is stored at once, so the
			// callbacks can match against it.
			_gatt = d.connectGatt(MyApplication.getInstance(), false, _callback, BluetoothDevice.TRANSPORT_LE);
		} catch (SecurityException e) {
			// A missing Bluetooth permission drops the attempt and resets the state.
			_state = BluetoothProfile.STATE_DISCONNECTED;
		}
	}

	/** Holds the next connect off for ms. */
	public static void setConnDelay(long ms) {
		_connAfter = System.currentTimeMillis() + ms;
	}

	public static void disconnect() {
		BluetoothGatt g;
		// The fields are cleared under the lock, so a concurrent connect sees null and can start
		// over; closing runs outside the lock.
		synchronized (BluetoothControl.class) {
			g = _gatt;
			_gatt = null;
			_write = null;
		}
		boolean was = _state == BluetoothProfile.STATE_CONNECTED;
		_state = BluetoothProfile.STATE_DISCONNECTED;
		if (g != null) {
			try {
				g.disconnect();
				g.close();
			} catch (SecurityException e) {
			}
		}
		// BLESend hears only when a ready link was lost; a failed attempt is not reported.
		if (was) BLESend.setConnect(false);
	}

	public static int connState() {
		return _state;
	}

	public static boolean isConnected() {
		return _state == BluetoothProfile.STATE_CONNECTED;
	}

	/** Writes the bytes of a hex string. */
	public static void sendCfg(String hex) {
		if (hex == null || hex.length() < 2) return;
		// A trailing odd digit is ignored: "ABC" writes the single byte 0xAB.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		write(b);
	}

	/** Writes a text's bytes. */
	public static void sendCfgAscii(String text) {
		write(text.getBytes(StandardCharsets.US_ASCII));
	}

	static void write(byte[] b) {
		BluetoothGatt g = _gatt;
		BluetoothGattCharacteristic c = _write;
		// The write is dropped when there is no link or no write characteristic.
		if (g == null || c == null) return;
		try {
			g.writeCharacteristic(c, b, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		} catch (SecurityException e) {
		}
	}

	/** Asks the link's RSSI; the answer is kept and may unlock the car (keyless entry). */
	public static void onReadRemoteRssi() {
		BluetoothGatt g = _gatt;
		try {
			if (g != null) g.readRemoteRssi();
		} catch (SecurityException e) {
		}
	}

	static final BluetoothGattCallback _callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (gatt != _gatt) return;
			try {
				// This is a link-level connection only; readiness waits for onServicesDiscovered.
				if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
				else if (newState == BluetoothProfile.STATE_DISCONNECTED) disconnect();
			} catch (SecurityException e) {
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService s = gatt.getService(uuid("service"));
			// When the gatt is stale or the configured service is absent, the state stays at
			// CONNECTING.
			if (gatt != _gatt || s == null) return;
			try {
				BluetoothGattCharacteristic n = s.getCharacteristic(uuid("notify"));
				if (n != null) {
					gatt.setCharacteristicNotification(n, true);
					BluetoothGattDescriptor d = n.getDescriptor(CCCD);
					if (d != null) gatt.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				}
			} catch (SecurityException e) {
			}
			// If the write UUID is not found, _write stays null; the link is still marked
			// connected, but writes are dropped.
			_write = s.getCharacteristic(uuid("write"));
			_state = BluetoothProfile.STATE_CONNECTED;
			BLESend.setConnect(true);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
			StringBuilder sb = new StringBuilder();
			// Each byte becomes two upper-case hex digits, so {0x1A, 0xFF} becomes "1AFF".
			for (byte b : value) sb.append(String.format("%02X", b & 0xff));
			BLESend.onRecvice(sb.toString());
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// The RSSI is kept as a positive number, as rssi_unlock is: 70 stands for -70 dBm.
			int absRssi = Math.abs(rssi);
			UtilsApp.gsIbeacon().setRssi(absRssi);
			TreeNode dev = UtilsField.curdev();
			int limit = dev == null ? 0 : dev.getInt("rssi_unlock");
			// An rssi_unlock of 0, or none, turns this off. With a limit of 65 or -65, a reading
			// of -60 dBm gives 60 <= 65 and sends the unlock, while -70 dBm does not.
			if (limit != 0 && absRssi <= Math.abs(limit)) BLESend.sendBleUnlock();
		}
	};

	public boolean isBound(String tid) {
		BluetoothDevice d = device();
		try {
			// False when there is no current device, or when permission is missing.
			return d != null && d.getBondState() == BluetoothDevice.BOND_BONDED;
		} catch (SecurityException e) {
			return false;
		}
	}

	public void createBond() {
		BluetoothDevice d = device();
		try {
			if (d != null) d.createBond();
		} catch (SecurityException e) {
		}
	}
}
