/*
 * Drives the sign-in and lock pages against a local TestSupport.Line server and checks what the
 * app sends and how it reacts to each answer. This covers session subscription, status pushes, a
 * command's error or missing answer, choosing a server per device, and timeout clamping. Each test
 * starts from TestSupport.reset.
 */
package com.mivenex.Cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mivenex.TestSupport;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.sxkc.R;
import com.mivenex.sxkc.wxapi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerLineTest {
	@Before
	public void setUp() throws Exception {
		// Static connection, slot and dialog state otherwise carries over from the previous test.
		TestSupport.reset();
	}

	/**
	 * A 203100 status push. The three format arguments are the vst value, the sdt counter and
	 * extra body fields, which are appended after sdt.
	 */
	static final String STATUS = "{'sys_head':{'code':'203100','ret_code':'000000'},'body':{'tid':'T1','gsmol':'1','vst':'%s','sdt':'%d'%s}}";

	@Test
	public void signInSubscribeAndLockThroughTheServer() throws Exception {
		try (TestSupport.Line line = new TestSupport.Line()) {
			MainActivity act = TestSupport.startMain();
			((EditText) TestSupport.field(TestSupport.row(act._vidx, "user"), "_text")).setText("driver");
			EditText pwd = TestSupport.field(TestSupport.row(act._vidx, "pwd"), "_text");
			assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
			pwd.setText("secret99");
			((Button) TestSupport.field(TestSupport.row(act._vidx, "lang.login.signin"), "_button")).performClick();
			// Clicking sign-in must put a 100100 request on the line carrying the user and the
			// encoded password.
			TreeNode req = line.take("100100");
			assertEquals("driver", req.get("body.user"));
			assertEquals(Password.encode("secret99"), req.get("body.pwd"));
			line.send("{'sys_head':{'txncode':'100100','ret_code':'000000'},'body':{'ssk':'S1','devices':[{'tid':'T1','dtype':'BT201'},{'tid':'T2'}]}}");
			TestSupport.waitFor(() -> UtilsField.login() == 1);
			assertEquals("T1", UtilsField.tid());
			assertEquals("S1", SpUtil.getInstance().getLogin(new TreeNode()).get("ssk"));
			assertEquals("T2", SpUtil.getInstance().getDevs(new TreeNode()).get("1.tid"));

			// After sign-in the app subscribes with the new ssk and listens to the second device
			// as well.
			TreeNode sub = line.take("202110");
			assertEquals("S1", sub.get("sys_head.ssk"));
			assertEquals("1", sub.get("body.listen.T2"));
			CompoundButton lock = TestSupport.field(TestSupport.row(act._vidx, "lockst"), "_switch");
			// The sdt value rises from 100 to 101, and the two pushes are expected to turn the
			// switch on and then off again.
			line.send(String.format(STATUS, "0100000000000000", 100, ""));
			TestSupport.waitFor(lock::isChecked);
			line.send(String.format(STATUS, "0000000000000000", 101, ""));
			TestSupport.waitFor(() -> !lock.isChecked());

			// Turning the switch on sends 303110 for the current tid and shows the waiting dialog
			// until the command ends.
			lock.setChecked(true);
			TreeNode cmd = line.take("303110");
			assertEquals("T1", cmd.get("sys_head.tid"));
			assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			line.send("{'sys_head':{'txncode':'303110','ret_code':'000000'},'body':{}}");
			// The command's own answer, a status that names it in noti_code, and a 301000 text
			// push together are expected to play the lock sound, close the dialog, free the slot
			// (slotOf gives -1) and post one notification carrying the pushed text.
			line.send(String.format(STATUS, "0100000000000000", 102, ",'noti_code':'303110'"));
			line.send("{'sys_head':{'code':'301000','ret_code':'000000'},'body':{'tid':'T1','text':'Car locked'}}");
			TestSupport.waitFor(() -> MediaUtil._played.equals("lock") && !ShadowDialog.getLatestDialog().isShowing());
			assertTrue(lock.isChecked());
			assertEquals(-1, CmdHelper.slotOf("303110"));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			NotificationManager nm = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			TestSupport.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
			assertEquals(R.drawable.icon, shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId());
			assertEquals("Car locked", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		}
	}

	@Test
	public void refusedSignInShowsItsError() throws Exception {
		try (TestSupport.Line line = new TestSupport.Line()) {
			MainActivity act = TestSupport.startMain();
			((EditText) TestSupport.field(TestSupport.row(act._vidx, "user"), "_text")).setText("driver");
			((Button) TestSupport.field(TestSupport.row(act._vidx, "lang.login.signin"), "_button")).performClick();
			line.take("100100");
			// The EC0100 refusal must show its localised text and leave login at 0.
			line.send("{'sys_head':{'txncode':'100100','ret_code':'EC0100'},'body':{}}");
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("Enter your account and password, then sign in", alert());
			assertEquals(0, UtilsField.login());
		}
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void commandEndsOnAnErrorAnswerAndWithoutServer() throws Exception {
		TestSupport.signIn("BT201");
		MainActivity act;
		CompoundButton lock;
		try (TestSupport.Line line = new TestSupport.Line()) {
			act = TestSupport.startMain();
			lock = TestSupport.field(TestSupport.row(act._vidx, "lockst"), "_switch");
			lock.setChecked(true);
			line.take("303110");
			// An error answer turns the switch back off and shows the raw code, because the test
			// expects EC0200 itself.
			line.send("{'sys_head':{'txncode':'303110','ret_code':'EC0200'},'body':{}}");
			TestSupport.waitFor(() -> !lock.isChecked());
			assertEquals("EC0200", alert());
		}
		// Closing the Line ends the connection; a command sent after that fails with the "cannot
		// be reached" alert.
		TestSupport.waitFor(() -> !SendTcpStatus.isConnect());
		lock.setChecked(true);
		TestSupport.waitFor(() -> !lock.isChecked());
		assertEquals("The server cannot be reached", alert());
	}

	@Test
	public void commandAndSignInEndWithoutAnswer() throws Exception {
		try (TestSupport.Line line = new TestSupport.Line()) {
			TestSupport.signIn("BT201");
			MainActivity act = TestSupport.startMain();
			CompoundButton lock = TestSupport.field(TestSupport.row(act._vidx, "lockst"), "_switch");
			lock.setChecked(true);
			line.take("303110");
			// No answer in 8 seconds of main-looper time ends the command, turns the switch off
			// and shows the "did not answer" alert.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
			assertFalse(lock.isChecked());
			assertEquals("The car did not answer", alert());
			((EditText) TestSupport.field(TestSupport.row(act._vidx, "user"), "_text")).setText("driver");
			((Button) TestSupport.field(TestSupport.row(act._vidx, "lang.login.signin"), "_button")).performClick();
			line.take("100100");
			// A sign-in with no answer ends with the server alert, not the car alert.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
			assertEquals("The server cannot be reached", alert());
		}
	}

	@Test
	public void requestForAnotherServerGetsItsOwnLine() throws Exception {
		TestSupport.Line a = new TestSupport.Line();
		// Each Line overwrites the configured port, so a's port is read here, before b replaces
		// it.
		int portA = Server.getPortStatus2();
		try (a; TestSupport.Line b = new TestSupport.Line()) {
			TestSupport.signIn("BT201");
			// Without srvauth, 202110 goes to the configured server, which is now b.
			new SendTcpStatus().send("202110", new TreeNode(), new TreeNode(), 0, -1);
			b.take("202110");
			UtilsField.runtime().set("srvauth.enable", "1");
			UtilsField.runtime().set("srvauth.ip", "127.0.0.1");
			// With srvauth enabled and pointed at a's port, 303110 is expected on a instead of b.
			UtilsField.runtime().set("srvauth.portst2", "" + portA);
			new SendTcpStatus().send("303110", new TreeNode(), new TreeNode(), 0, -1);
			a.take("303110");
		}
	}

	@Test
	public void staleSessionIsDroppedAndSignsInAgain() throws Exception {
		try (TestSupport.Line line = new TestSupport.Line()) {
			TestSupport.signIn("BT201");
			TestSupport.startMain();
			SendTcpStatus.checkConnect(5);
			line.take("202110");
			// EC0101 answering the ssk1 subscription drops the session. The test expects login -1,
			// an empty ssk, no devices, and a fresh 100100 for the stored user.
			line.send("{'sys_head':{'ret_code':'EC0101'},'body':{'ssk':'ssk1'}}");
			TreeNode again = line.take("100100");
			assertEquals("driver", again.get("body.user"));
			assertEquals(-1, UtilsField.login());
			assertEquals("", UtilsField.ssk());
			assertEquals(0, UtilsField.devices().enumerator(-1).size());
			line.send("{'sys_head':{'txncode':'100100','ret_code':'000000'},'body':{'ssk':'S2','devices':[{'tid':'T1'}]}}");
			assertEquals("S2", line.take("202110").get("sys_head.ssk"));
			// With no main activity, a second EC0101 must leave the new S2 session in place. The
			// sleep and idle give the connection thread and the looper time to act before the
			// check.
			com.mivenex.Activity.MainActivity._mainAct = null;
			line.send("{'sys_head':{'ret_code':'EC0101'},'body':{'ssk':'S2'}}");
			TestSupport.waitFor(() -> SendTcpStatus._conn._wait.isEmpty());
			Thread.sleep(200);
			TestSupport.idle();
			assertEquals("S2", UtilsField.ssk());
		}
	}

	@Test
	public void sendPicksTheServerAndClampsTimeouts() throws Exception {
		TestSupport.signIn("BT201");
		ConnTcpStatus saved = SendTcpStatus._conn;
		final List<CmdRequest> sent = new ArrayList<CmdRequest>();
		// Replaces the connection so that each request is recorded rather than sent.
		SendTcpStatus._conn = new ConnTcpStatus() {
			@Override
			public void putRequest(CmdRequest r) {
				sent.add(r);
			}
		};
		try {
			TreeNode rt = UtilsField.runtime();
			rt.set("srvauth.enable", "1");
			rt.set("srvauth.ip", "10.1.1.1");
			rt.set("srvauth.ctrltimeout", "3000");
			rt.set("srvauth.mngtimeout", "3000");
			SendTcpStatus s = new SendTcpStatus();
			s.send("303110", new TreeNode(), new TreeNode(), 0, 1);
			s.send("202110", new TreeNode(), new TreeNode(), 0, 2);
			rt.set("srvauth.ctrltimeout", "90000");
			s.send("303115", new TreeNode(), new TreeNode(), 0, 3);
			assertEquals("10.1.1.1", sent.get(0)._ip);
			// Expected clamps: a control timeout of 3000 becomes 6000 for 303110, a management
			// timeout of 3000 becomes 10000 for 202110, and a control timeout of 90000 becomes
			// 50000 for 303115. Writing commands are also recorded as the device's last_wcmd.
			assertEquals(6000, sent.get(0)._timeout);
			assertEquals(10000, sent.get(1)._timeout);
			assertEquals(50000, sent.get(2)._timeout);
			assertEquals("303115", UtilsField.curdev().get("last_wcmd"));

			TreeNode dev = UtilsField.curdev();
			dev.set("srvauth", "1");
			dev.set("authkey", "0123456789abcdef");
			dev.set("domain", "car.example");
			dev.set("ip", "10.2.2.2");
			dev.set("portcmd", "7000");
			dev.set("portst2", "7002");
			// With srvauth set on the device and a 16-character authkey, the request is expected
			// to use the device's ip, domain and portst2, with an 8000 timeout.
			s.send("303110", new TreeNode(), new TreeNode(), 0, 4);
			assertEquals("10.2.2.2", sent.get(3)._ip);
			assertEquals("car.example", sent.get(3)._domain);
			assertEquals(7002, sent.get(3)._port);
			assertEquals(8000, sent.get(3)._timeout);
			dev.set("authkey", "short");
			// With a shorter authkey the device's server is not used, and the request falls back
			// to srvauth.ip.
			s.send("303110", new TreeNode(), new TreeNode(), 0, 5);
			assertEquals("10.1.1.1", sent.get(4)._ip);
		} finally {
			SendTcpStatus._conn = saved;
		}
	}
}
