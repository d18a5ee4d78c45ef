package com.mivenex.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;

/**
 * The main page. Its tick (each second) runs the BLE command's checkThread while a link is up,
 * and every fifth tick checks the server line and the Bluetooth link.
 */
public abstract class MainActivity extends ConfigActivity {
	public static MainActivity _mainAct;
	public View _main;
	long _tick = 0;
	final Handler _h = new Handler(Looper.getMainLooper());

	public abstract Class getMainClass();

	public abstract int getIcon();

	@Override
	protected String pageName() {
		return "main";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so _mainAct already names this page while ConfigActivity
		// builds it.
		_mainAct = this;
		super.onCreate(savedInstanceState);
		// _layout exists only once super.onCreate has built the page, so this must come after it.
		_main = _layout.getRootView();
		_h.postDelayed(tick, 1000);
	}

	final Runnable tick = new Runnable() {
		public void run() {
			_tick++;
			if (BluetoothControl.isConnected()) BLESend.checkThread();
			// Every fifth one-second tick, so roughly every five seconds.
			if (_tick % 5 == 0) {
				SendTcpStatus.checkConnect(_tick);
				if (UtilsField.login() > 0 && !BluetoothControl.isConnected()) BluetoothControl.connect();
			}
			// The tick re-posts itself, and only the removeCallbacks in onDestroy stops the loop.
			_h.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onDestroy() {
		_h.removeCallbacks(tick);
		super.onDestroy();
		// Cleared only if no newer main page has taken its place.
		if (_mainAct == this) _mainAct = null;
	}
}
