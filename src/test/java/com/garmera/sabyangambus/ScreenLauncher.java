/*
 * Opens one screen the way the launcher does, with an ACTION_MAIN, CATEGORY_LAUNCHER intent, after
 * starting the audio host on port 8557 and a SystemHost that settles services and the main looper.
 * It then prints the action bar title and an indented tree of the visible texts and image buttons.
 * Finally it lays the window out at 480 by 800 and writes it to target/<screen>.png; the host is
 * stopped even when a step throws.
 */
package com.garmera.sabyangambus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmera.sabyangambus.host.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens one screen as the launcher would, with the audio host running and SystemHost
 * playing the system's part, then prints what the screen shows and saves a PNG of its window.
 * Not a test: surefire leaves it out unless asked for, as the README's start commands do:
 * mvn -q test -Dtest=ScreenLauncher -Dscreen=Audio557471
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
	@Test
	public void open() throws Exception {
		// The screen property names a class in the app package; an unknown name fails in
		// Class.forName, and a class that is not an Activity fails in asSubclass.
		String screen = System.getProperty("screen", "Audio557471");
		AudioHost host = AudioHost.start(8557);
		try {
			SystemHost system = new SystemHost(RuntimeEnvironment.getApplication());
			Class<? extends Activity> screenClass =
					Class.forName("com.garmera.sabyangambus." + screen).asSubclass(Activity.class);
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), screenClass);
			Activity activity = Robolectric.buildActivity(screenClass, launch).setup().get();
			system.settle();
			System.out.println("== " + screen + ": " + activity.getActionBar().getTitle());
			View root = activity.getWindow().getDecorView();
			print(root, "");
			// Exact specs plus layout give the decor view the same 480 by 800 size as the bitmap
			// it is drawn into.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved target/" + screen + ".png");
		} finally {
			host.stop();
		}
	}

	/**
	 * Walks the view tree depth first, indenting two spaces a level; an invisible view is skipped
	 * together with all its children.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids in the app's own package (top byte 0x7f) are looked up by name; framework ids
		// and generated ids print with an empty name.
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + id + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageButton) {
			// An ImageButton has no text, so it prints as its bracketed id, with the disabled
			// state added when it is off.
			System.out.println(indent + "[" + id + (view.isEnabled() ? "" : ", disabled") + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
