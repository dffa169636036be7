/*
 * Tests the photo viewer end to end. Two PNGs are served, the first list row is clicked, and the
 * intent that click started opens ASImageView. The test waits until the pager page and both
 * gallery thumbnails show decoded images instead of the loading picture. It then drives the slide
 * show and its delay through the options menu, pinches and drags a page with hand-built
 * MotionEvents, and taps to hide the panel. Native graphics mode makes the images really decode
 * and measure.
 */
package com.garlano.omninas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.omninas2.widget.PhotoPager;
import com.garlano.omninas2.widget.TouchImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealWidgets.RealTabHost.class, RealWidgets.RealTabSpec.class, RealWidgets.RealTabActivity.class,
		RealWidgets.RealAbsSpinner.class })
public class ImageViewTest {
	// loaded() tells a decoded image from the placeholder only by width, so this width of 40 must
	// differ from the loading drawable's.
	static void image(File file, String format) throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, 0xff0000);
		ImageIO.write(image, format, file);
	}

	static TouchImageView page(PhotoPager pager, String name) {
		return (TouchImageView) child(pager, name);
	}

	// Returns the first child whose R.id.file_name tag equals name, or null when none does yet;
	// the cast throws if that child is not an ImageView.
	static ImageView child(ViewGroup group, String name) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (name.equals(group.getChildAt(i).getTag(R.id.file_name))) {
				return (ImageView) group.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Whether this process holds the file open.
	 */
	static boolean open(File file) {
		// Each entry in /proc/self/fd links to what that descriptor holds open, so this check
		// works only on Linux. Canonical paths are compared so that links through temp-folder
		// symlinks still match. Descriptors that close between listing and reading throw
		// IOException and are skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath())) {
					return true;
				}
			} catch (IOException gone) {
			}
		}
		return false;
	}

	static boolean loaded(ImageView page, Bitmap loading) {
		// A missing page counts as not loaded.
		return page != null && page.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() != loading.getWidth();
	}

	static void touch(View view, int action, float... xy) {
		// xy holds x,y pairs, one per pointer: four floats give two pointers with ids 0 and 1, and
		// an odd trailing value is dropped.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The event goes straight to onTouchEvent, so touch listeners and parent interception are
		// bypassed; down time and event time are both now.
		view.onTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void viewerWithThumbnailsSlideShowZoomAndPanel() throws Exception {
		File root = Fixture.signedIn();
		image(new File(root, "a.png"), "png");
		image(new File(root, "b.png"), "png");
		ASFileListView list = Fixture.list(Fixture.tabs());
		shadowOf(list.getListView()).performItemClick(0);
		Intent intent = Fixture.nextStarted();
		ActivityController<ASImageView> controller = Robolectric.buildActivity(ASImageView.class, intent).setup();
		ASImageView viewer = controller.get();
		PhotoPager pager = viewer.findViewById(R.id.photo_pager);
		TextView indicator = viewer.findViewById(R.id.indicator);
		Bitmap loading = ((BitmapDrawable) viewer.getResources().getDrawable(R.drawable.loading)).getBitmap();
		// The indicator shows the name and its position out of the folder's count.
		assertEquals("a.png (1/2)", indicator.getText().toString());
		Fixture.waitFor(() -> loaded(page(pager, "a.png"), loading));
		// Showing a.png leaves a copy in the list screen's cache folder.
		File cached = new File(list.getCacheDir(), "a.png");
		assertTrue(cached.exists());
		ViewGroup gallery = viewer.findViewById(R.id.gallery);
		Fixture.waitFor(() -> loaded(child(gallery, "a.png"), loading) && loaded(child(gallery, "b.png"), loading));
		// Neither cached file may stay open once both images are decoded.
		Fixture.waitFor(() -> !open(cached) && !open(new File(list.getCacheDir(), "b.png")));

		// Item id 1 opens the delay choice. Choice 0 ends up stored as slide show speed "2" once
		// the viewer pauses, as the last assert checks.
		RoboMenuItem delay = new RoboMenuItem(1);
		viewer.onOptionsItemSelected(delay);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		RoboMenuItem slideShow = new RoboMenuItem(0);
		viewer.onOptionsItemSelected(slideShow);
		assertEquals("Stop slide show", slideShow.getTitle().toString());
		// waitFor's real-time pacing lets the slide show timer move on to the second photo.
		Fixture.waitFor(() -> indicator.getText().toString().endsWith("(2/2)"));
		viewer.onOptionsItemSelected(slideShow);
		assertEquals("Start slide show", slideShow.getTitle().toString());

		pager.setCurrentItem(0);
		// Runs the posted work of the page change so page a.png is current and laid out before it
		// is touched.
		shadowOf(Looper.getMainLooper()).idle();
		TouchImageView photo = page(pager, "a.png");
		float x = photo.getWidth() / 2f;
		float y = photo.getHeight() / 2f;
		// Fingers start 200 px apart and spread to 300, 500 and 700, a span grown 3.5 times, which
		// must take the scale past 2.
		touch(photo, MotionEvent.ACTION_DOWN, x - 100, y);
		// The pointer index shifted into the action marks the second finger as the one going down.
		touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y);
		for (int half = 150; half <= 350; half += 100) {
			touch(photo, MotionEvent.ACTION_MOVE, x - half, y, x + half, y);
		}
		assertTrue(photo.getScale() > 2f);
		touch(photo, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 350, y, x + 350, y);
		touch(photo, MotionEvent.ACTION_UP, x - 350, y);
		float[] before = new float[9];
		photo.getSupportMatrix().getValues(before);
		touch(photo, MotionEvent.ACTION_DOWN, x, y);
		// A one-finger drag of 30 px right must move the zoomed image. Its x translation stays at
		// or below 0, so the image's left edge is never pulled inside the view.
		touch(photo, MotionEvent.ACTION_MOVE, x + 30, y + 10);
		touch(photo, MotionEvent.ACTION_UP, x + 30, y + 10);
		float[] after = new float[9];
		photo.getSupportMatrix().getValues(after);
		assertTrue(after[Matrix.MTRANS_X] != before[Matrix.MTRANS_X]);
		assertTrue(after[Matrix.MTRANS_X] <= 0f);
		// Back to scale 1 before the tap.
		photo.zoomTo(1f);

		touch(photo, MotionEvent.ACTION_DOWN, x, y);
		// A down and up at one point is a tap; after 500 ms of looper time the indicator must be
		// hidden.
		touch(photo, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, indicator.getVisibility());

		controller.pause();
		assertEquals("2", STPreference.getSlideShowSpeed(viewer));
	}
}
