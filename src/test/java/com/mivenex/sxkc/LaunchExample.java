/*
 * Launches the app as the launcher would, without TestSupport set-up, and leaves a screenshot and
 * a text dump of the main page for a person to look at; it asserts nothing.
 */
package com.mivenex.sxkc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mivenex.sxkc.wxapi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of a start: Robolectric makes the application and the launcher activity from
 * the manifest, runs the main looper a few seconds, saves target/screen.png and prints the rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xxhdpi")
public class LaunchExample {
	@Test
	public void launch() throws Exception {
		// Built without reset or sign-in, so the page shows whatever state start-up alone
		// produces.
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		View root = act.getWindow().getDecorView();
		int w = act.getResources().getDisplayMetrics().widthPixels, h = act.getResources().getDisplayMetrics().heightPixels;
		// Measured and laid out at exactly the display size before drawing; for example, 400dp at
		// xxhdpi's density of 3 gives 1200 pixels of width.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		// NATIVE graphics mode makes this draw real pixels; the PNG goes to target/, which must
		// already exist.
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Page: " + act.getTitle());
		print(act._main);
	}

	/**
	 * Walks the tree depth first and prints only leaves. CompoundButton is tested before Button,
	 * and EditText before TextView, because each is a subclass of the later type. The window title
	 * is skipped, and leaves that are not text views print nothing.
	 */
	static void print(View v) {
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		} else if (v instanceof CompoundButton) {
			System.out.println("    [" + (((CompoundButton) v).isChecked() ? "on" : "off") + "]");
		} else if (v instanceof Button) {
			System.out.println("    (" + ((Button) v).getText() + ")");
		} else if (v instanceof EditText) {
			System.out.println("    [" + ((EditText) v).getText() + "]");
		} else if (v instanceof TextView && v.getId() != android.R.id.title) {
			System.out.println("  " + ((TextView) v).getText());
		}
	}
}
