/*
 * Sets up the shared ground the tests in this package stand on. nasRoot makes a fresh temp folder,
 * publishes its path in the nas.root system property and starts NasServer once. signedIn then
 * fills ASDirector as a LAN sign-in would, and tabs builds ASNasTabView and waits for its first
 * listing. Background work is waited on by waitFor, which steps Robolectric's main looper and
 * sleeps in real time, or by await on worker threads. childActivities reaches hidden framework
 * members by reflection so that a TabActivity's tabs really start.
 */
package com.garlano.omninas2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import com.garlano.omninas2.struct.ASFile;

import stub.NasServer;

/**
 * The NAS replacement (account admin/secret, Internet name "home" on port 8080, LAN name "home"),
 * a fresh folder for it to serve, and waiting on the app's threads.
 */
public final class Fixture {
	/**
	 * Credentials handed to NasServer.startOnce and copied into ASDirector by signedIn; tests also
	 * type them into the sign-in dialog.
	 */
	public static final String USER = "admin";
	public static final String PASSWORD = "secret";

	/**
	 * A new empty folder served by the NAS replacement, which is started once per JVM.
	 */
	public static File nasRoot() throws IOException {
		File root = Files.createTempDirectory("nas").toFile();
		// The folder reaches NasServer only through this property, so it is set before startOnce;
		// tests read it back with System.getProperty("nas.root") when they did not keep the File.
		System.setProperty("nas.root", root.getPath());
		// The server name "home" and port 8080 given here are what the Internet sign-in test later
		// expects to find in mWebBase.
		NasServer.startOnce(USER, PASSWORD, "home", 8080, "127.0.0.1");
		return root;
	}

	/**
	 * The state a LAN sign-in to the NAS replacement leaves behind, on a device with storage.
	 */
	public static File signedIn() throws IOException {
		File root = nasRoot();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ASDirector director = ASDirector.getSharedInstance();
		director.mHost = "127.0.0.1";
		director.mServerName = "home";
		director.mAccount = USER;
		director.mDecryptPassword = PASSWORD;
		// mDecryptPassword holds the plain password and mPassword the form
		// ASSelectServerView.encrypt returns for "md5", so code reading either field sees a
		// signed-in account.
		director.mPassword = new ASSelectServerView().encrypt(PASSWORD, "md5");
		director.mWebBase = "http://127.0.0.1:80/";
		director.resetCancelState();
		return root;
	}

	/**
	 * The Wi-Fi address the LAN search starts JmDNS on: loopback, never a real interface.
	 */
	public static void wifiOnLoopback() throws IOException {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The app's WifiManager.getConnectionInfo now returns this loopback address, so the LAN
		// search looks where NasServer was started.
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * Lets Robolectric start the activities of a TabActivity's tabs (LocalActivityManager), as a
	 * device does: its ActivityThread gets a system context, and its package manager an answer to
	 * the SDK sandbox question that launching asks.
	 */
	public static void childActivities() throws Exception {
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		// currentActivityThread and mSystemContext are hidden, hence reflection; the field is set
		// to the application's base context.
		Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
		Field systemContext = thread.getClass().getDeclaredField("mSystemContext");
		systemContext.setAccessible(true);
		systemContext.set(thread, base);
		Object packageManager = base.getPackageManager();
		// mPM is the package manager's handle to the package service; the original object is kept
		// so the proxy can forward to it.
		Field binder = packageManager.getClass().getDeclaredField("mPM");
		binder.setAccessible(true);
		Object robolectric = binder.get(packageManager);
		Class<?> type = Class.forName("android.content.pm.IPackageManager");
		// The proxy answers getSdkSandboxPackageName itself and passes every other call, with its
		// arguments, to the kept object.
		binder.set(packageManager, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("getSdkSandboxPackageName")) {
				return "";
			}
			try {
				return method.invoke(robolectric, args);
			} catch (InvocationTargetException e) {
				// Method.invoke wraps whatever the target throws; rethrowing the cause lets
				// callers see the package manager's own exception instead of an
				// InvocationTargetException or UndeclaredThrowableException.
				throw e.getCause();
			}
		}));
	}

	/**
	 * The server screen's tabs after a sign-in, with the NAS tab's listing loaded.
	 */
	public static ASNasTabView tabs() throws Exception {
		// Must come before setup, which is when the tab activities are launched.
		childActivities();
		ASNasTabView tabs = Robolectric.buildActivity(ASNasTabView.class).setup().get();
		// Polled because the listing arrives later; list(tabs) is re-read each round, and if no
		// adapter appears within 10 seconds the test fails.
		waitFor(() -> list(tabs).getListAdapter() != null);
		return tabs;
	}

	/**
	 * The list screen of the current tab.
	 */
	public static ASFileListView list(ASNasTabView tabs) {
		// The cast throws ClassCastException if the current tab holds another activity type.
		return (ASFileListView) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * The names a list screen shows, in order.
	 */
	public static List<String> rows(ASFileListView list) {
		List<String> names = new ArrayList<String>();
		// Items are read through the adapter, not the ListView, so rows not yet laid out still
		// count; every item must be an ASFile.
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			names.add(((ASFile) list.getListAdapter().getItem(i)).getName());
		}
		return names;
	}

	/**
	 * Runs the main looper, its clock going with the real one, until the condition holds, for up to
	 * 10 seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time. Each round advances the looper's virtual clock by 20
		// ms, checks the condition, then sleeps 20 ms so other threads progress. A condition that
		// is already true therefore still gets one 20 ms idle.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// fail throws AssertionError, so a timeout fails the calling test instead of returning.
		fail("timed out");
	}

	/**
	 * Waits on the latch for up to 10 seconds, from a worker thread of a test.
	 */
	public static void await(CountDownLatch latch) {
		try {
			// The boolean result is not checked: a timeout returns normally after 10 seconds, just
			// as a count-down does.
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Rewrapped as unchecked so callers such as doInBackground need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The next activity the app started, its intent passed through a Parcel as a device does.
	 */
	public static Intent nextStarted() {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call yields
		// the next one; with none queued it is null and writeToParcel throws NullPointerException.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Parcel parcel = Parcel.obtain();
		// A round trip through a Parcel turns every extra into its parcelled form, so an extra
		// that cannot be parcelled fails here as on a device; setDataPosition(0) rewinds before
		// reading.
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/**
	 * The device's media provider, as far as a capture intent with a file: output asks it: the
	 * file is scanned and keeps its own URI.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Whatever method is asked, the answer puts a file: URI made from arg, taken as a path,
		 * under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Only call has behavior; onCreate returns true so the provider counts as started, and the
		 * data methods answer null or 0.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Depth first: listFiles returns null for a plain file or an unreadable folder, which ends the
	 * recursion. Failed deletes are ignored, so an undeletable file stays silently, and so does
	 * every folder above it.
	 */
	public static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	public static void write(File file, String text) throws IOException {
		// Missing parent folders are created, such as photos/ under the cache folder in the menu
		// test; the file must have a parent or this throws NullPointerException.
		file.getParentFile().mkdirs();
		// Files.write creates or truncates the file, and getBytes uses the platform default
		// charset.
		Files.write(file.toPath(), text.getBytes());
	}
}
