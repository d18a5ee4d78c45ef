/*
 * Start registers a new listener on the default accelerometer at UI rate, and registers nothing
 * when the sensor service or accelerometer is absent. Each reading whose vector length exceeds the
 * limit, coming more than a second after the previous shake, calls bleShake; weaker readings, and
 * any within that second, are ignored.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.mivenex.ble.BLESend;

/** Listens to the accelerometer while the app runs; a shake goes to the BLE command's bleShake. */
public class Shake implements SensorEventListener {
	/**
	 * 2.5 × 9.81 ≈ 24.5 m/s²; a phone at rest reads about 9.81, so only a sharp jolt passes.
	 */
	static final float LIMIT = 2.5f * SensorManager.GRAVITY_EARTH;
	long _last = 0;

	public static void start(Context ctx) {
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (s != null) sm.registerListener(new Shake(), s, SensorManager.SENSOR_DELAY_UI);
	}

	public static boolean isScreenOn() {
		PowerManager pm = (PowerManager) MyApplication.getInstance().getSystemService(Context.POWER_SERVICE);
		// False when there is no power service.
		return pm != null && pm.isInteractive();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		long now = System.currentTimeMillis();
		// One shake a second at most.
		if (Math.sqrt(x * x + y * y + z * z) > LIMIT && now - _last > 1000) {
			_last = now;
			BLESend.bleShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
