/*
 * Fixtures shared by the Robolectric tests. reset clears static state between tests, and signIn
 * fills the runtime tree and the first device. startMain, idle and waitFor drive the main looper,
 * while field and row reach private widgets through reflection. Line is a TCP server on a free
 * local port that the app's config is pointed at; it queues every JSON line the app sends and
 * writes answers back.
 */
package com.mivenex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared test fixtures: a signed-in session, the started app, a server line on 127.0.0.1. */
public class TestSupport {
	/** Clears what a previous test left in static state of the framework. */
	public static void reset() throws Exception {
		// Reflection is needed because these statics are package-private or private in their
		// classes.
		setStatic("com.mivenex.export.UtilsDialog", "_waiting", null);
		setStatic("com.mivenex.ble.BluetoothControl", "_gatt", null);
		setStatic("com.mivenex.ble.BluetoothControl", "_state", 0);
		setStatic("com.mivenex.ble.BluetoothControl", "_connAfter", 0L);
		setStatic("com.mivenex.ble.BLESend", "_cmd", null);
		setStatic("com.mivenex.ble.BleBt201", "btmode", 0);
		setStatic("com.mivenex.ble.BleBt201", "btrand", "");
		setStatic("com.mivenex.ble.BleASD01", "btmode", 0);
		setStatic("com.mivenex.Cmd.SendTcpStatus", "_tid", "");
		setStatic("com.mivenex.Cmd.SendTcpStatus", "_ssk", "");
		((java.util.Map) getStatic("com.mivenex.Cmd.SendTcpStatus", "_lsnoti")).clear();
		((java.util.Map) getStatic("com.mivenex.Cmd.CmdHelper", "_slots")).clear();
		((com.mivenex.Cmd.ConnTcpStatus) getStatic("com.mivenex.Cmd.SendTcpStatus", "_conn")).close();
		setStatic("com.mivenex.Cmd.SendTcpStatus", "_conn", new com.mivenex.Cmd.ConnTcpStatus());
		com.mivenex.Utils.MediaUtil._played = "";
		UtilsApp.gsSwap().clear();
		// -1 stands for "no reading" in the RSSI tests, which set real values themselves.
		UtilsApp.gsIbeacon().setRssi(-1);
		UtilsApp.gsIbeacon().setHostRssi(-1);
	}

	public static void setStatic(String cls, String name, Object value) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static Object getStatic(String cls, String name) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** A signed-in session with one car (tid 86000000001) of the given dtype. */
	public static TreeNode signIn(String dtype) {
		TreeNode rt = UtilsField.runtime();
		rt.set("ssk", "ssk1");
		rt.set("login", "1");
		rt.set("tid", "86000000001");
		rt.set("account.user", "driver");
		// Device "0" is the first device; its tid matches the runtime tid, so it becomes the
		// current device.
		TreeNode dev = UtilsField.devices().node("0");
		dev.set("tid", "86000000001");
		dev.set("dtype", dtype);
		dev.set("btmac", "00:11:22:33:44:55");
		dev.set("btkey", "000102030405060708090A0B0C0D0E0F");
		return dev;
	}

	public static com.mivenex.sxkc.wxapi.MainActivity startMain() {
		// setup() runs create, start and resume; idle then lets the posted UI work run.
		com.mivenex.sxkc.wxapi.MainActivity act = Robolectric.buildActivity(com.mivenex.sxkc.wxapi.MainActivity.class).setup().get();
		idle();
		return act;
	}

	/** Runs the main looper 50 ms on. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** A private field of an object, such as a row's widget. */
	public static <T> T field(Object o, String name) throws Exception {
		// Walks up the class chain, so a field declared in a superclass of the row is found as
		// well. The first match wins, and NoSuchFieldException is thrown only when no class in the
		// chain has the field.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Runs the main looper until cond holds, 5 s at most. */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// The limit is wall-clock time. Each round advances the looper by 50 ms and then sleeps 10
		// ms so that background threads can run.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** The row of a page by its field, else by its label or button key. */
	public static <T extends IViewCreator> T row(int vidx, String field) {
		// Rows are searched in page order and the first match is returned. A row matches on its
		// field, its label or its valid key.
		for (IViewCreator row : ViewHelper.rows(vidx))
			if (field.equals(row._node.get("field")) || field.equals(row._node.get("label")) || field.equals(row._node.get("valid"))) return (T) row;
		throw new AssertionError("no row " + field);
	}

	/** A server line on 127.0.0.1 that the app's config points at. */
	public static class Line implements AutoCloseable {
		final ServerSocket _ss;
		final LinkedBlockingQueue<TreeNode> _got = new LinkedBlockingQueue<TreeNode>();
		volatile OutputStream _out;
		volatile Socket _sock;

		public Line() throws Exception {
			// Port 0 lets the system pick a free port. The app's portst2 is then pointed at it, so
			// a Line must be built before the app connects.
			_ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			UtilsApp.gsAppCfg().set("application.server.portst2", "" + _ss.getLocalPort());
			Thread t = new Thread(() -> {
				try {
					while (true) {
						// Accepts one connection at a time; a new one replaces _sock and _out, so
						// send writes to the latest client.
						Socket s = _ss.accept();
						_sock = s;
						_out = s.getOutputStream();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
						for (String l; (l = in.readLine()) != null; ) {
							TreeNode n = new TreeNode();
							// Each line is parsed as one JSON request. Closing the server socket
							// makes accept throw, and the catch then ends the thread.
							TreeJson.parse(n, l);
							_got.add(n);
						}
					}
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
		}

		/** The next request the app sent, with its code. */
		public TreeNode take(String code) throws Exception {
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end) {
				idle();
				TreeNode n = _got.poll(20, TimeUnit.MILLISECONDS);
				if (n != null && n.get("sys_head.code").equals(code)) return n;
			}
			throw new AssertionError("no request " + code);
		}

		public void send(String json) throws Exception {
			// Single quotes become double quotes, and the newline ends the frame. _out is null
			// until the app has connected.
			_out.write((json.replace('\'', '"') + "\n").getBytes(StandardCharsets.UTF_8));
			_out.flush();
		}

		@Override
		public void close() throws Exception {
			_ss.close();
			// Closes the last client as well, so the app sees its connection drop.
			if (_sock != null) _sock.close();
		}
	}
}
