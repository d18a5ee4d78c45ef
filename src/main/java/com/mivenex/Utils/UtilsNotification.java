/*
 * Posts a pushed notice as a notification on the "notice" channel. The title comes from "title",
 * falling back to the app name, and the text from "text"; tapping it brings the main activity
 * class forward. Nothing is posted while no main activity is set.
 */
package com.mivenex.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mivenex.Activity.MainActivity;

/** A pushed notice as an Android notification that opens the main activity. */
public class UtilsNotification {
	/**
	 * Bumped before each post, so ids start at 1 and a new notice does not replace an earlier one.
	 */
	static int _id = 0;

	public static void send(TreeNode body) {
		MainActivity act = MainActivity._mainAct;
		if (act == null) return;
		Context ctx = MyApplication.getInstance();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel("notice", Lang.get("lang.app.name"), NotificationManager.IMPORTANCE_DEFAULT));
		// With SINGLE_TOP, an activity already on top is reused instead of a second one being
		// started.
		Intent intent = new Intent(ctx, act.getMainClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification n = new Notification.Builder(ctx, "notice")
				.setSmallIcon(act.getIcon())
				.setContentTitle(body.get("title", Lang.get("lang.app.name")))
				.setContentText(body.get("text"))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE))
				.build();
		nm.notify(++_id, n);
	}
}
