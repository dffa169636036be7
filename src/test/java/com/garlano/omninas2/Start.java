/*
 * Starts the app the way a user would see it. It seeds a NAS root with a music file and a text
 * file, starts the activity the manifest names as launcher, and waits until the LAN list shows an
 * entry. It then lays the window out at 480 by 800 and prints its visible view tree through print.
 * Finally it draws the same frame into a bitmap and writes it as a PNG, using Robolectric's native
 * graphics mode so real pixels are drawn.
 */
package com.garlano.omninas2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, run by the README's start command (not a test): the launcher activity of the
 * manifest comes up beside the NAS replacement; what it shows is printed and saved as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		File root = Fixture.nasRoot();
		Fixture.write(new File(root, "Music/song.mp3"), "ID3");
		Fixture.write(new File(root, "notes.txt"), "hello");
		Fixture.wifiOnLoopback();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the package manager's launch intent, so the run follows whatever
		// the manifest declares rather than naming an activity here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ListView lan = activity.findViewById(R.id.lanListView);
		// Waits until at least one entry shows in the LAN list, so the printout and the screenshot
		// include a found NAS.
		Fixture.waitFor(() -> lan.getCount() > 0);

		View screen = activity.getWindow().getDecorView();
		// Measuring and laying out with exact specs gives the decor view the same 480 by 800 size
		// as the bitmap below, so the drawing fills it.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		System.out.println("== " + launcher.getSimpleName() + " ==");
		print(screen, "");
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 is ignored by the compressor.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// Invisible and gone views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f, the app's own package, are named; for example
		// 0x7f0a0012 >>> 24 gives 0x7f. NO_ID (-1) fails the > 0 test, and framework ids are left
		// unnamed.
		String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" + (view instanceof android.widget.EditText ? " (hint \"" + ((TextView) view).getHint() + "\")" : "") : "";
		// A view with neither a name nor a text is not printed, but its children still are, one
		// indent deeper, so the indentation always follows depth.
		if (!name.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
