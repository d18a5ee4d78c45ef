package com.mivenex.Utils;

import android.content.Context;
import android.media.MediaPlayer;

/** Sounds: the config's "media" tree names the raw sound of each code. */
public class MediaUtil {
	/** Name of the last sound started. */
	public static String _played = "";

	public static void onSuccess(String code) {
		String name = UtilsApp.gsAppCfg().get("media." + code);
		// A code with no media entry stays silent.
		if (!name.isEmpty()) onMP(name, MyApplication.getInstance(), 1);
	}

	public static void onError(String code) {
		// The code is not used, so every error plays the same sound.
		onMP(UtilsApp.gsAppCfg().get("media.error"), MyApplication.getInstance(), 1);
	}

	/** The sound of a finished command. */
	public static void onCommand(String trcd) {
		onSuccess(trcd);
	}

	/** Plays res/raw/NAME n times. */
	public static void onMP(String name, Context ctx, final int n) {
		int id = ctx.getResources().getIdentifier(name, "raw", ctx.getPackageName());
		// An unknown sound name plays nothing and leaves _played unchanged.
		if (id == 0) return;
		final MediaPlayer mp = MediaPlayer.create(ctx, id);
		// Set before the null check, so a sound that fails to load still counts as played.
		_played = name;
		if (mp == null) return;
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			int left = n;

			@Override
			public void onCompletion(MediaPlayer p) {
				// Replays until n plays are done, then frees the player. n 1 plays once.
				if (--left > 0) p.start();
				else p.release();
			}
		});
		mp.start();
	}
}
