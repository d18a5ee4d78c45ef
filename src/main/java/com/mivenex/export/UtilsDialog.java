/*
 * Shows a single waiting dialog and message alerts on whichever activity is on top. Each call
 * builds a Runnable and hands it to ui(), which posts it to that activity's UI thread. The static
 * _waiting is shared by show, set-text and hide, and it is only read or written inside those
 * posted runnables.
 */
package com.mivenex.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;

/** The waiting dialog and alerts, shown on the top activity's UI thread. */
public class UtilsDialog {
	static ProgressDialog _waiting;

	/**
	 * If there is no top activity, the runnable is dropped and nothing is shown.
	 */
	static void ui(Runnable r) {
		Activity act = ConfigActivity.topActivity();
		if (act != null) act.runOnUiThread(r);
	}

	public static void showWaiting() {
		ui(new Runnable() {
			public void run() {
				Activity act = ConfigActivity.topActivity();
				// Only one waiting dialog at a time; a second showWaiting while one is up does
				// nothing. A dialog cancelled with back is no longer showing, so the next call
				// builds a fresh one.
				if (_waiting != null && _waiting.isShowing()) return;
				_waiting = new ProgressDialog(act);
				_waiting.setMessage(Lang.get("lang.tips.wait"));
				_waiting.setCancelable(true);
				_waiting.show();
			}
		});
	}

	/** New text for the waiting dialog while it shows. */
	public static void setWaitingText(final String text) {
		ui(new Runnable() {
			public void run() {
				if (_waiting != null && _waiting.isShowing()) _waiting.setMessage(text);
			}
		});
	}

	public static void hideWaiting() {
		ui(new Runnable() {
			public void run() {
				// The reference is cleared even when nothing was showing, so the next showWaiting
				// always starts with a new dialog.
				if (_waiting != null) _waiting.dismiss();
				_waiting = null;
			}
		});
	}

	public static void showAlert(final String langKey, final DialogInterface.OnClickListener listener) {
		ui(new Runnable() {
			public void run() {
				new AlertDialog.Builder(ConfigActivity.topActivity())
						.setMessage(Lang.get(langKey))
						.setPositiveButton(Lang.get("lang.common.keys.ok"), listener)
						.show();
			}
		});
	}
}
