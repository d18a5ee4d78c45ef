/*
 * Drives the Bluetooth car link end to end under Robolectric. start() signs in a device of the
 * given type, opens the main page and connects. It then gives the shadow GATT a service with a
 * notify and a write characteristic before reporting the connection as up. Incoming frames enter
 * through feed, which calls the GATT callback and then idles the main looper. Outgoing frames are
 * read back from the latest GATT write, as hex or as ASCII. BT201 frames are checked by decrypting
 * them with AES-ECB, first under KEY and, once validBt201 has run, under RAND; ASD01 frames are
 * plain text.
 */
package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.TestSupport;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.export.UtilsVar;
import com.mivenex.sxkc.wxapi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
	/**
	 * AES-128 key as 32 hex characters, used to decrypt and answer the hand-shake frames in
	 * validBt201.
	 */
	static final String KEY = "000102030405060708090A0B0C0D0E0F";
	/**
	 * Set by start(): the signed-in device node whose fields the tests read, the main activity
	 * whose rows they click, and the GATT whose shadow carries frames both ways.
	 */
	TreeNode dev;
	MainActivity act;
	BluetoothGatt gatt;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	void start(String dtype) {
		dev = TestSupport.signIn(dtype);
		act = TestSupport.startMain();
		BluetoothControl.connect();
		gatt = BluetoothControl._gatt;
		// UUIDs come from the app config keys application.ble.service, application.ble.notify and
		// application.ble.write. The notify characteristic carries the CCCD descriptor so
		// notifications can be switched on by a descriptor write.
		BluetoothGattService s = new BluetoothGattService(uuid("service"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(uuid("notify"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		n.addDescriptor(new BluetoothGattDescriptor(BluetoothControl.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(n);
		s.addCharacteristic(new BluetoothGattCharacteristic(uuid("write"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(gatt).addDiscoverableService(s);
		// Status 0 is GATT_SUCCESS and state 2 is STATE_CONNECTED, so this reports a finished
		// connection to the app's callback; it comes last so the service is already discoverable
		// when the app reacts.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, 2);
	}

	static UUID uuid(String key) {
		// UUID.fromString throws IllegalArgumentException if the config value is not a UUID
		// string.
		return UUID.fromString(UtilsApp.gsAppCfg().get("application.ble." + key));
	}

	void feed(byte[] b) {
		// Uses the three-argument callback with a null characteristic, so the app gets only the
		// value bytes; idling afterwards runs whatever the app posted to the main looper in
		// response.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, null, b);
		TestSupport.idle();
	}

	void feedHex(String hex) {
		feed(bytes(hex));
	}

	String written() {
		// Uppercase two-digit hex per byte, so bytes FF 11 give FF11, the form the prefix checks
		// compare against.
		byte[] b = shadowOf(gatt).getLatestWrittenBytes();
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}

	String text() {
		return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.US_ASCII);
	}

	static String aes(int mode, String key, String hex) throws Exception {
		// ECB without padding, so the hex must encode whole 16-byte blocks or doFinal throws; a
		// 32-hex-character key gives AES-128.
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(bytes(key), "AES"));
		StringBuilder sb = new StringBuilder();
		for (byte x : c.doFinal(bytes(hex))) sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}

	static byte[] bytes(String hex) {
		// Two hex characters per byte; an odd trailing character is dropped, and non-hex text
		// throws NumberFormatException.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** The plain seq + body of the latest written encrypted frame. */
	String sentPlain(String key) throws Exception {
		// Skips the first 6 hex characters (3 header bytes) and decrypts the next 32, one 16-byte
		// block, so the result is 32 hex characters.
		String f = written();
		return aes(Cipher.DECRYPT_MODE, key, f.substring(6, 38));
	}

	/**
	 * Session key the fake car hands out in validBt201; later BT201 frames in both directions use
	 * it in place of KEY.
	 */
	static final String RAND = "A1B2C3D4E5F60718293A4B5C6D7E8F90";

	/** Connects a BleBt201 car and makes its link valid with the session key RAND. */
	void validBt201() throws Exception {
		start("BT201");
		// Waits for the first hand-shake write, which the connection sends on its own. It must
		// carry header FF1133 and, decrypted under KEY, byte 12 after the sequence byte.
		TestSupport.waitFor(() -> written().startsWith("FF11"));
		assertTrue(written().startsWith("FF1133"));
		assertEquals("12", sentPlain(KEY).substring(2, 4));
		assertFalse(BLESend.isValid());
		// The car's answer is RAND encrypted under KEY, between header FF1131 and a trailing 00
		// byte. Only after it does isValid turn true and btol become 1.
		feedHex("FF1131" + aes(Cipher.ENCRYPT_MODE, KEY, RAND) + "00");
		assertTrue(BLESend.isValid());
		assertEquals("1", dev.get("btol"));
	}

	@Test
	public void bt201ValidatesLocksAndTakesStatus() throws Exception {
		validBt201();
		feedHex("FF006907" + "01000000" + "0000000C28320003E8000000");
		IViewCreator lock = TestSupport.row(act._vidx, "lockst");
		((android.widget.CompoundButton) TestSupport.field(lock, "_switch")).setChecked(true);
		// Switching the lock on sends a FF1212 frame with command byte 01 and leaves request
		// 303110 in a pending slot until the car answers.
		String plain = sentPlain(RAND);
		assertTrue(written().startsWith("FF1212"));
		assertEquals("01", plain.substring(2, 4));
		assertTrue(CmdHelper.slotOf("303110") > 0);
		// The answer reuses the request's sequence byte, followed by 15 zero bytes, encrypted
		// under RAND; receiving it clears the 303110 slot to -1.
		feedHex("FF1212" + aes(Cipher.ENCRYPT_MODE, RAND, plain.substring(0, 2) + "00000000000000000000000000000000".substring(2, 32)) + "00");
		assertEquals(-1, CmdHelper.slotOf("303110"));

		// Worked status frame: fields 0C, 28, 32 and 0003E8 read back as 12, 40, 50 and 1000 for
		// volt, speed, fuel and mileage. The same frame sets lockst to 1, plays the lock sound and
		// turns the engine switch on.
		feedHex("FF0069" + "07" + "01010200" + "0000" + "00" + "0C" + "28" + "32" + "0003E8" + "0000" + "00");
		assertEquals("0102000000000000", dev.get("lloc.vst"));
		assertEquals("12", dev.get("lloc.volt"));
		assertEquals("40", dev.get("lloc.speed"));
		assertEquals("50", dev.get("lloc.fuel"));
		assertEquals("1000", dev.get("lloc.mileage"));
		assertEquals("1", dev.get("lloc.lockst"));
		assertEquals("lock", MediaUtil._played);
		assertTrue(((android.widget.CompoundButton) TestSupport.field(TestSupport.row(act._vidx, "eng"), "_switch")).isChecked());
		((BleBt201) BLESend.cmd()).sendTimer();
		assertEquals("000000000000000000000000000000", sentPlain(RAND).substring(2));
	}

	@Test
	public void bt201WritesAndReadsKeylessSettings() throws Exception {
		validBt201();
		((EditText) TestSupport.field(TestSupport.row(act._vidx, "rssi_unlock"), "_text")).setText("70");
		((EditText) TestSupport.field(TestSupport.row(act._vidx, "rssi_lock"), "_text")).setText("80");
		((android.widget.CompoundButton) TestSupport.field(TestSupport.row(act._vidx, "btpke"), "_switch")).setChecked(true);
		// Worked body: after the sequence byte come 01 13 01, then 46 (70) and 50 (80), the unlock
		// and lock values typed above.
		String plain = sentPlain(RAND);
		assertTrue(written().startsWith("FF1211"));
		assertEquals("0113014650", plain.substring(2, 12));
		// The reply echoes the written body; only then do btpke, rssi_unlock and rssi_lock hold
		// the new values on the device.
		feedHex("FF1211" + aes(Cipher.ENCRYPT_MODE, RAND, plain.substring(0, 2) + "000113014650000000000000000000") + "00");
		assertEquals("1", dev.get("btpke"));
		assertEquals("70", dev.get("rssi_unlock"));
		assertEquals("80", dev.get("rssi_lock"));

		// Runs view 10 of the main page, which sends a read whose body starts 01 11.
		CmdHelper.viewAction(act._vidx, null, UtilsApp.gsAppCfg().node("pages.main.views.10"), null, null);
		assertEquals("0111", sentPlain(RAND).substring(2, 6));
		// A FF1210 reply with 3C in the body stores rssi_get as 60 (0x3C), and the following 00
		// sets btpke to 0.
		feedHex("FF1210" + aes(Cipher.ENCRYPT_MODE, RAND, plain.substring(0, 2) + "000111003C00000000000000000000") + "00");
		assertEquals("60", dev.get("rssi_get"));
		assertEquals("0", dev.get("btpke"));
	}

	@Test
	public void bt201ShakesAndUnlocksNearby() throws Exception {
		validBt201();
		// With shake on and the car marked locked, one accelerometer reading of 30 on x makes the
		// app send command byte 02, mark the car unlocked and play the shake sound.
		UtilsVar.setString("shake", "1");
		dev.set("lloc.lockst", "1");
		SensorManager sm = (SensorManager) MyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Shake.start(MyApplication.getInstance());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {30, 0, 9.8f}).build());
		assertEquals("02", sentPlain(RAND).substring(2, 4));
		assertEquals("0", dev.get("lloc.lockst"));
		assertEquals("shake", MediaUtil._played);

		dev.set("btpke", "1");
		dev.set("rssi_unlock", "70");
		// Five RSSI reports about 950 ms apart, the first at -75 and the rest at -60. A report
		// counts as a send only when the latest written bytes change, and each such write must
		// carry command byte 52; three sends are expected in all.
		int sent = 0;
		for (int i = 0; i < 5; i++) {
			String before = written();
			shadowOf(gatt).getGattCallback().onReadRemoteRssi(gatt, i == 0 ? -75 : -60, 0);
			if (!written().equals(before)) {
				sent++;
				assertEquals("52", sentPlain(RAND).substring(2, 4));
			}
			Thread.sleep(950);
		}
		assertEquals(3, sent);
		// The last reading, -60, is kept as the positive value 60.
		assertEquals(60, UtilsApp.gsIbeacon().getRssi());
	}

	@Test
	public void bt201FallsBackToTheServerWithoutAnswer() throws Exception {
		// Opens a fake server line. The lock command goes out over BLE, no answer is fed, and
		// request 303110 must then arrive on the line; try-with-resources closes the line
		// afterwards.
		try (TestSupport.Line line = new TestSupport.Line()) {
			validBt201();
			((android.widget.CompoundButton) TestSupport.field(TestSupport.row(act._vidx, "lockst"), "_switch")).setChecked(true);
			assertTrue(written().startsWith("FF1212"));
			line.take("303110");
		}
	}

	/** Connects a BleASD01 car; the connection sends the hand-shake. */
	void startAsd() {
		start("ASD01");
		assertEquals("*HQ,S2,hand#", text());
	}

	@Test
	public void asd01AnswersTheChallengeAndRunsCommands() throws Exception {
		// Stores the BLE password under the device's key, so the challenge below is answered
		// without asking the user.
		UtilsBt.setString("86000000001_bp", "123456");
		startAsd();
		// The default locale is Arabic only while the challenge is handled. The expected reply has
		// ASCII digits, so the answer must not be formatted with the default locale's digits.
		java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar-EG"));
		feed("*HQRA1B2C3#".getBytes(StandardCharsets.US_ASCII));
		java.util.Locale.setDefault(java.util.Locale.US);
		assertEquals("*HQR221119081605#", text());
		// The car's OK makes the link valid.
		feed("*HQR,OK#".getBytes(StandardCharsets.US_ASCII));
		assertTrue(BLESend.isValid());

		((android.widget.CompoundButton) TestSupport.field(TestSupport.row(act._vidx, "lockst"), "_switch")).setChecked(true);
		// Lock command in text form; echoing it back clears slot 303110 and plays the lock sound.
		assertEquals("*HQ,S2,15,GS#", text());
		feed("*HQ,S2,15,GS#".getBytes(StandardCharsets.US_ASCII));
		assertEquals(-1, CmdHelper.slotOf("303110"));
		assertEquals("lock", MediaUtil._played);

		// Two status frames: the first sets eng 1 and carst 5, the second lockst 0 and carst 1.
		feed("*HQ,V1,D00007AA#".getBytes(StandardCharsets.US_ASCII));
		assertEquals("1", dev.get("lloc.eng"));
		assertEquals("5", dev.get("lloc.carst"));
		feed("*HQ,V1,90000D00#".getBytes(StandardCharsets.US_ASCII));
		assertEquals("0", dev.get("lloc.lockst"));
		assertEquals("1", dev.get("lloc.carst"));

		IViewCreator host = TestSupport.row(act._vidx, "rssi_lock");
		((android.widget.Button) TestSupport.field(host, "_button")).performClick();
		// The rssi_lock row button asks the car for its reading. The reply's -65 is stored as host
		// RSSI, and after more than a second the row's text shows 65, polled through waitFor.
		assertEquals("*HQ,RS,15,cx#", text());
		feed("*HQ,RS,-65,P1,70,S80#".getBytes(StandardCharsets.US_ASCII));
		assertEquals(-65, UtilsApp.gsIbeacon().getHostRssi());
		Thread.sleep(1100);
		TestSupport.waitFor(() -> ((EditText) fieldOf(host, "_text")).getText().toString().equals("65"));
	}

	/**
	 * Wraps the checked exception of TestSupport.field in an AssertionError so the call fits
	 * inside the waitFor lambda.
	 */
	static Object fieldOf(Object o, String name) {
		try {
			return TestSupport.field(o, name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void asd01AsksForThePasswordAndChangesIt() throws Exception {
		// No password is stored, so the challenge opens a dialog with a text field.
		startAsd();
		feed("*HQRA1B2C3#".getBytes(StandardCharsets.US_ASCII));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText in = (EditText) shadowOf(d).getView();
		// Three characters are refused with an error dialog, and nothing is saved.
		in.setText("123");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("The password needs 6 characters", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("", UtilsBt.getString("86000000001_bp"));
		// A second challenge asks again, and six characters are saved under the device key.
		feed("*HQRA1B2C3#".getBytes(StandardCharsets.US_ASCII));
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("123456");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("123456", UtilsBt.getString("86000000001_bp"));
		// With the password saved, a third challenge is answered without a dialog.
		feed("*HQRA1B2C3#".getBytes(StandardCharsets.US_ASCII));
		assertEquals("*HQR221119081605#", text());
		feed("*HQR,OK#".getBytes(StandardCharsets.US_ASCII));

		// A wrong old password shows an error and writes nothing over BLE, so the latest write is
		// still the challenge answer.
		IViewCreator change = TestSupport.row(act._vidx, "new_pwd");
		((EditText) TestSupport.field(TestSupport.row(act._vidx, "paswd"), "_text")).setText("000000");
		((EditText) TestSupport.field(change, "_text")).setText("654321");
		((android.widget.Button) TestSupport.field(change, "_button")).performClick();
		TestSupport.idle();
		assertEquals("The old BLE password is wrong", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("*HQR221119081605#", text());
		java.util.List<String> sent = new java.util.ArrayList<String>();
		// Replaces the server connection with one that records request strings, then forces a
		// thread check with _thtime 0; no request may reach the server.
		TestSupport.setStatic("com.mivenex.Cmd.SendTcpStatus", "_conn", new ConnTcpStatus() {
			public void putRequest(CmdRequest r) {
				sent.add(r._req);
			}
		});
		((BleASD01) BLESend.cmd())._thtime = 0;
		BLESend.checkThread();
		TestSupport.idle();
		assertEquals(0, sent.size());
		((EditText) TestSupport.field(TestSupport.row(act._vidx, "paswd"), "_text")).setText("123456");
		((EditText) TestSupport.field(change, "_text")).setText("6543");
		((android.widget.Button) TestSupport.field(change, "_button")).performClick();
		TestSupport.idle();
		assertEquals("The new BLE password needs 6 digits", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) TestSupport.field(change, "_text")).setText("654321");
		((android.widget.Button) TestSupport.field(change, "_button")).performClick();
		// The change command carries the old password, then the new one.
		assertEquals("*HQM123456654321#", text());
		// The car's confirmation stores the new password on the device, under the device key and
		// in the first saved device, and clears slot 303330.
		feed("*HQ,V6,mm0#".getBytes(StandardCharsets.US_ASCII));
		assertEquals("654321", dev.get("ble_paswd"));
		assertEquals("654321", UtilsBt.getString("86000000001_bp"));
		assertEquals("654321", SpUtil.getInstance().getDevs(new TreeNode()).get("0.ble_paswd"));
		assertEquals(-1, CmdHelper.slotOf("303330"));
	}
}
