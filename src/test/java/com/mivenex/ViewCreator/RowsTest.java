/*
 * Checks the page row widgets (text field, switch, valid button, repeat) on the main page and on a
 * page built from JSON. Probe is registered as the "probe" action type and records each run, which
 * lets the tests see when and with what fields an action runs. open writes a views array into page
 * "t" and starts a ConfigActivity on it.
 */
package com.mivenex.ViewCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.TestSupport;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsVar;
import com.mivenex.sxkc.wxapi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RowsTest {
	/** An action that records its runs and ends with the action's "ret" (000000 by default). */
	public static class Probe implements IAction {
		/**
		 * Static, so it is cleared in setUp before each test.
		 */
		static final List<TreeNode> runs = new ArrayList<TreeNode>();

		@Override
		public void execute(int slot, TreeNode action, TreeNode fields) {
			TreeNode run = new TreeNode();
			// A run holds the page fields, plus the action itself under "action".
			run.copy(fields);
			run.node("action").copy(action);
			runs.add(run);
			TreeNode ret = new TreeNode();
			ret.set("sys_head.ret_code", action.get("ret", "000000"));
			// The answer goes back through the slot the action was given, which ends that command
			// with the chosen ret code.
			CmdHelper.sendMessage(slot, 0, ret);
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		Probe.runs.clear();
		CmdHelper.actions().put("probe", Probe.class);
		UtilsApp.gsAppCfg().set("actions.probeon.type", "probe");
		// A named action "probeon" that rows can refer to by name; its tag tells its runs apart
		// from inline actions.
		UtilsApp.gsAppCfg().set("actions.probeon.tag", "named");
	}

	static ActivityController<ConfigActivity> open(String views) {
		// Single quotes become double quotes before parsing.
		TreeJson.parse(UtilsApp.gsAppCfg().node("pages.t.views"), views.replace('\'', '"'));
		ActivityController<ConfigActivity> c = Robolectric.buildActivity(ConfigActivity.class, new Intent().putExtra("page", "t")).setup();
		TestSupport.idle();
		return c;
	}

	static TreeNode fields(int vidx) {
		TreeNode f = new TreeNode();
		// Reads the page's current field values, the same way a submit would.
		ViewHelper.setField(vidx, f);
		return f;
	}

	@Test
	public void textFieldSavesReloadsBindsAndFiresOnChange() {
		MainActivity main = TestSupport.startMain();
		CreatorTextField user = TestSupport.row(main._vidx, "user");
		user._text.setText("driver");
		assertEquals("driver", fields(main._vidx).get("user"));
		// Typing also autosaves under "field." plus the field name, and a restarted main page
		// shows the saved text.
		assertEquals("driver", UtilsVar.getString("field.user"));
		MainActivity again = TestSupport.startMain();
		assertEquals("driver", ((CreatorTextField) TestSupport.row(again._vidx, "user"))._text.getText().toString());

		UtilsVar.setString("nick", "joe");
		ActivityController<ConfigActivity> c = open("[{'type':'textfield','field':'pw','input':'password'},{'type':'textfield','field':'mail','input':'email'},"
				+ "{'type':'textfield','field':'nick','bind':'nick'},{'type':'textfield','field':'car','action':{'type':'probe'}},{'type':'textfield','field':'pin','input':'password','mode':'number'}]");
		int vidx = c.get()._vidx;
		CreatorTextField pw = TestSupport.row(vidx, "pw"), mail = TestSupport.row(vidx, "mail"), nick = TestSupport.row(vidx, "nick"), car = TestSupport.row(vidx, "car");
		pw._text.setText("12345");
		mail._text.setText("ab");
		// The expectations: a 5-digit password comes back as typed, while a 6-digit one is
		// encoded. A mail without "@" is left out of the fields.
		assertEquals("12345", fields(vidx).get("pw"));
		assertFalse(fields(vidx).has("mail"));
		pw._text.setText("123456");
		mail._text.setText("a@b");
		assertEquals(Password.encode("123456"), fields(vidx).get("pw"));
		assertTrue(((CreatorTextField) TestSupport.row(vidx, "pin"))._text.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
		assertEquals("a@b", fields(vidx).get("mail"));

		assertEquals("joe", nick._text.getText().toString());
		nick._text.setText("ann");
		// A bound field loads its bind key on start and writes it back on pause.
		c.pause();
		assertEquals("ann", UtilsVar.getString("nick"));

		car._text.setText("x");
		assertEquals(0, Probe.runs.size());
		TreeNode v = new TreeNode();
		v.set("car", "x");
		// Setting the value through updateField and then typing the same text again runs nothing.
		// Only a different value runs the action once, and the run carries the new value.
		car.updateField(v);
		car._text.setText("x");
		assertEquals(0, Probe.runs.size());
		car._text.setText("y");
		assertEquals(1, Probe.runs.size());
		assertEquals("y", Probe.runs.get(0).get("car"));
	}

	@Test
	public void switchShowsWritesBindsGroupsAndRestores() {
		TestSupport.signIn("BT201").set("lloc.lockst", "1");
		MainActivity main = TestSupport.startMain();
		CreatorListSwitch lock = TestSupport.row(main._vidx, "lockst");
		assertTrue(lock._switch.isChecked());
		// With gsUpdate set, the programmatic change is expected to write "0" into both
		// lloc.lockst and lockst.
		lock.gsUpdate = true;
		lock._switch.setChecked(false);
		lock.gsUpdate = false;
		assertEquals("0", fields(main._vidx).get("lloc.lockst"));
		assertEquals("0", fields(main._vidx).get("lockst"));
		CreatorListSwitch shake = TestSupport.row(main._vidx, "shake");
		shake._switch.setChecked(true);
		assertEquals("1", UtilsVar.getString("shake"));

		ActivityController<ConfigActivity> c = open("[{'type':'listswitch','field':'a','grpid':'mode','grpval':'a'},{'type':'listswitch','field':'b','grpid':'mode','grpval':'b'},"
				+ "{'type':'listswitch','field':'quiet','bind':'quiet','autosave':'0'},"
				+ "{'type':'listswitch','field':'p','actionon':'probeon','actionoff':{'type':'probe','tag':'sub'}},"
				+ "{'type':'listswitch','field':'r','restore':'1','actionon':{'type':'probe','ret':'EC0009'}}]");
		int vidx = c.get()._vidx;
		CreatorListSwitch a = TestSupport.row(vidx, "a"), b = TestSupport.row(vidx, "b");
		a._switch.setChecked(true);
		b._switch.setChecked(true);
		// Switches in one group exclude each other: turning b on turns a off, and the group field
		// takes b's grpval.
		assertFalse(a._switch.isChecked());
		assertEquals("b", fields(vidx).get("mode"));
		((CreatorListSwitch) TestSupport.row(vidx, "quiet"))._switch.setChecked(true);
		// autosave 0 keeps a bound switch from writing its value.
		assertEquals("", UtilsVar.getString("quiet"));

		CreatorListSwitch p = TestSupport.row(vidx, "p");
		p._switch.setChecked(true);
		p._switch.setChecked(false);
		// actionon given by name resolves to the named action, while actionoff given inline runs
		// as written.
		assertEquals("named", Probe.runs.get(0).get("action.tag"));
		assertEquals("sub", Probe.runs.get(1).get("action.tag"));
		CreatorListSwitch r = TestSupport.row(vidx, "r");
		r._switch.setChecked(true);
		TestSupport.idle();
		// With restore set, the EC0009 answer puts the switch back off after the looper runs. That
		// is the third Probe run in this test.
		assertFalse(r._switch.isChecked());
		assertEquals(3, Probe.runs.size());
	}

	@Test
	public void validRowSendsAndReadsRssi() throws Exception {
		try (TestSupport.Line line = new TestSupport.Line()) {
			ActivityController<MainActivity> c = Robolectric.buildActivity(com.mivenex.sxkc.wxapi.MainActivity.class).setup();
			int vidx = c.get()._vidx;
			UtilsApp.gsIbeacon().setRssi(61);
			CreatorListValid phone = TestSupport.row(vidx, "rssi_unlock");
			phone._button.performClick();
			// The phone's RSSI reading is shown at once.
			assertEquals("61", phone._text.getText().toString());

			CreatorListValid host = TestSupport.row(vidx, "rssi_lock");
			host._button.performClick();
			// The host reading starts a polling task; with the host RSSI at -1 after about a
			// second, the text stays empty.
			assertTrue(TestSupport.field(host, "task") != null);
			Thread.sleep(1100);
			TestSupport.idle();
			assertEquals("", host._text.getText().toString());
			UtilsApp.gsIbeacon().setHostRssi(-65);
			// A host RSSI of -65 is expected to show as "65" and stop the task, after which a
			// 303463 request is sent.
			TestSupport.waitFor(() -> host._text.getText().toString().equals("65"));
			assertNull(TestSupport.field(host, "task"));
			line.take("303463");
			line.send("{'sys_head':{'txncode':'303463','ret_code':'000000'},'body':{}}");
			// The success answer returns the row's _flag to 0.
			TestSupport.waitFor(() -> host._flag == 0);

			UtilsApp.gsIbeacon().setHostRssi(-1);
			host._button.performClick();
			assertTrue(TestSupport.field(host, "task") != null);
			Thread.sleep(1100);
			UtilsApp.gsIbeacon().setHostRssi(-70);
			c.pause();
			// Pausing cancels the polling task, so the later -70 reading is never shown and the
			// text stays "65".
			assertNull(TestSupport.field(host, "task"));
			TestSupport.idle();
			assertEquals("65", host._text.getText().toString());
		}
	}

	@Test
	public void repeatRowStoresTheChosenDays() {
		MainActivity main = TestSupport.startMain();
		CreatorListRepeat rep = TestSupport.row(main._vidx, "repeat");
		assertEquals("Every day", rep._text.getText().toString());
		ViewGroup box = choose(rep);
		// Popup children 0–6 are the day boxes, 7 is "every day", 8 is "once" and 9 is OK. Mon and
		// Wed (bits 0 and 2) give the mask 5.
		box.getChildAt(0).performClick();
		box.getChildAt(2).performClick();
		box.getChildAt(9).performClick();
		assertEquals("5", fields(main._vidx).get("repeat"));
		assertEquals("Mon,Wed", rep._text.getText().toString());
		choose(rep).getChildAt(8).performClick();
		// The row is expected to store "once" as -1 and "every day" as 127, which has all seven
		// bits set.
		assertEquals("-1", fields(main._vidx).get("repeat"));
		assertEquals("Once", rep._text.getText().toString());
		choose(rep).getChildAt(7).performClick();
		assertEquals("127", fields(main._vidx).get("repeat"));
		assertEquals("Every day", rep._text.getText().toString());
	}

	static ViewGroup choose(CreatorListRepeat rep) {
		rep._layout.performClick();
		// The popup is not a view on the page, so it is found as the latest popup window of the
		// application.
		PopupWindow pop = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return (ViewGroup) pop.getContentView();
	}
}
