/*
 * Drives the server choice screen. It covers the LAN scan through JmDNS on loopback, adding and
 * removing Internet servers, and signing in both ways against NasServer. It also covers the alerts
 * for no network and an unreachable server, the options menu, and the crash handler. Most tests
 * turn the automatic LAN search off first, so no search runs unless asked for. After a sign-in,
 * the started ASNasTabView is built from the captured intent and must list exactly the served
 * folder.
 */
package com.garlano.omninas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealWidgets.RealTabHost.class, RealWidgets.RealTabSpec.class, RealWidgets.RealTabActivity.class })
public class SelectServerViewTest {
	static ASSelectServerView withoutLanSearch() {
		return screenWithoutLanSearch().get();
	}

	// Committed before setup, because the screen starts a search on its own when created with the
	// preference on, as the LAN sign-in test relies on.
	static ActivityController<ASSelectServerView> screenWithoutLanSearch() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("AUTO_SEARCH_LOCAL_NAS", false).commit();
		return Robolectric.buildActivity(ASSelectServerView.class).setup();
	}

	static void addServer(ASSelectServerView activity, String typed) {
		((EditText) activity.findViewById(R.id.dnsServerNameEditText)).setText(typed);
		activity.findViewById(R.id.addButton).performClick();
	}

	// The latest dialog is taken to be the one the row click opened; the positive button submits
	// the typed account.
	static void signIn(ListView servers, int position, String user, String password) {
		shadowOf(servers).performItemClick(position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.username_edit)).setText(user);
		((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void waitForAlert(String message) {
		// String.valueOf turns a missing message into "null", so an alert without a message never
		// matches.
		Fixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	static long receivers(String action) {
		// Counts receivers registered on the application whose filter includes the action.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(receiver -> receiver.intentFilter.hasAction(action)).count();
	}

	static String started(ASSelectServerView activity) {
		// peek leaves the intent queued, so listsTheServedFolder can still take it afterwards.
		Fixture.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).peekNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * The tabs the sign-in opened list the served folder.
	 */
	static void listsTheServedFolder(ASSelectServerView activity, File root) throws Exception {
		Fixture.childActivities();
		ASNasTabView tabs = Robolectric.buildActivity(ASNasTabView.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		Fixture.waitFor(() -> Fixture.list(tabs).getListAdapter() != null);
		// Both lists must be in the same order; each caller serves a single file, so order cannot
		// differ.
		assertEquals(Arrays.asList(root.list()), Fixture.rows(Fixture.list(tabs)));
	}

	@Test
	public void serverScreenOpensAndRescanListsTheLan() throws Exception {
		Fixture.nasRoot();
		Fixture.wifiOnLoopback();
		ActivityController<ASSelectServerView> screen = screenWithoutLanSearch();
		ASSelectServerView activity = screen.get();
		assertTrue(activity.findViewById(R.id.wanListView).isShown());
		assertTrue(activity.findViewById(R.id.dnsServerNameEditText).isShown());
		assertTrue(activity.findViewById(R.id.addButton).isShown());
		ListView lan = activity.findViewById(R.id.lanListView);
		// With the automatic search off, the LAN list starts empty.
		assertEquals(0, lan.getCount());
		activity.findViewById(R.id.btnRescan).performClick();
		Fixture.waitFor(() -> lan.getCount() == 1);
		assertEquals("home", lan.getItemAtPosition(0));

		// A rescan while the search has not begun, then leaving: the search ends, its lock too.
		CountDownLatch busy = new CountDownLatch(1);
		// execute() runs AsyncTasks one at a time on the serial executor, so while this task waits
		// on busy, any later AsyncTask of the app is held back.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Fixture.await(busy);
				return null;
			}
		}.execute();
		activity.findViewById(R.id.btnRescan).performClick();
		// The latest dialog is the spinner the rescan opened.
		Dialog spinner = ShadowDialog.getLatestDialog();
		screen.pause();
		busy.countDown();
		Fixture.waitFor(() -> !spinner.isShowing());
		// No lock taken from this WifiManager may be left unreleased.
		assertEquals(0, shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}

	@Test
	public void lanSignInSavesTheAccountAndOpensTheTabs() throws Exception {
		Fixture.write(new File(Fixture.nasRoot(), "lan.txt"), "lan");
		Fixture.wifiOnLoopback();
		// The automatic search is left at its default, on, so the LAN list fills without a rescan.
		ASSelectServerView activity = Robolectric.buildActivity(ASSelectServerView.class).setup().get();
		ListView lan = activity.findViewById(R.id.lanListView);
		Fixture.waitFor(() -> lan.getCount() == 1);
		signIn(lan, 0, Fixture.USER, "wrong");
		// A wrong password gives this alert and leaves the screen open for another try.
		waitForAlert("The account or the password is wrong.");
		signIn(lan, 0, Fixture.USER, Fixture.PASSWORD);
		assertEquals(ASNasTabView.class.getName(), started(activity));
		assertEquals("home", ASDirector.getSharedInstance().mServerName);
		// The connection check must have ended before the tabs are built and start loading.
		Fixture.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof ASSelectServerView.ConnectTestThread));
		listsTheServedFolder(activity, new File(System.getProperty("nas.root")));

		// Tapping the server again prefills the account, so the sign-in stored the user and the
		// plain password.
		shadowOf(lan).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Fixture.USER, ((EditText) dialog.findViewById(R.id.username_edit)).getText().toString());
		assertEquals(Fixture.PASSWORD, ((EditText) dialog.findViewById(R.id.password_edit)).getText().toString());
	}

	@Test
	public void internetServersAreAddedRemovedAndKept() {
		ActivityController<ASSelectServerView> screen = screenWithoutLanSearch();
		ASSelectServerView activity = screen.get();
		ListView wan = activity.findViewById(R.id.wanListView);
		addServer(activity, "My-nas_1!");
		// Only lowercase letters, digits and hyphens survive: "My-nas_1!" loses M, _ and ! to
		// become y-nas1, which is then completed with the name service's domain.
		assertEquals("y-nas1.storage-dns.example", wan.getItemAtPosition(0));
		addServer(activity, "y-nas1");
		// The duplicate check uses the reduced name, so "y-nas1" matches the earlier entry.
		assertEquals("This server is already in the list.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		addServer(activity, "");
		assertEquals("Please enter a server name.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		addServer(activity, "other");

		// An account saved under the server's full name plus "_user" lets the removal below show
		// that removing a server also deletes its saved account.
		activity.getSharedPreferences("account_info", 0).edit().putString("other.storage-dns.example_user", "me").commit();
		screen.pause();
		// The receiver is unregistered on pause and registered once on resume; a count of 1 also
		// rules out duplicates.
		assertEquals(0, receivers("com.garlano.omninas.dismissProgressDialog"));
		screen.resume();
		assertEquals(1, receivers("com.garlano.omninas.dismissProgressDialog"));
		wan = activity.findViewById(R.id.wanListView);
		// Both servers are kept across pause and resume.
		assertEquals(2, wan.getCount());
		// The row view is built through the adapter without a recycled view, and its remove button
		// drops that server.
		wan.getAdapter().getView(1, null, wan).findViewById(R.id.removeButton).performClick();
		assertEquals(1, wan.getCount());
		assertNull(activity.getSharedPreferences("account_info", 0).getString("other.storage-dns.example_user", null));
	}

	@Test
	public void internetSignInTakesThePortFromTheNameService() throws Exception {
		File root = Fixture.nasRoot();
		Fixture.write(new File(root, "wan.txt"), "wan");
		ASSelectServerView activity = withoutLanSearch();
		ListView wan = activity.findViewById(R.id.wanListView);
		addServer(activity, "home");
		// "nobody" is unknown to the name service, so its sign-in cannot get a port.
		addServer(activity, "nobody");
		signIn(wan, 1, Fixture.USER, Fixture.PASSWORD);
		waitForAlert("Could not get the port of the server.");
		signIn(wan, 0, Fixture.USER, Fixture.PASSWORD);
		assertEquals(ASNasTabView.class.getName(), started(activity));
		assertEquals("http://home.storage-dns.example:8080/", ASDirector.getSharedInstance().mWebBase);
		listsTheServedFolder(activity, root);
	}

	@Test
	public void noNetworkAndAnUnreachableServerGiveTheirAlerts() throws Exception {
		ASSelectServerView activity = withoutLanSearch();
		ListView wan = activity.findViewById(R.id.wanListView);
		addServer(activity, "home");
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, tapping a server alerts before any connection is tried.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(wan).performItemClick(0);
		assertEquals("Please check your network connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// A base where, as the alert shows, no server answers; ConnectTestThread is an inner
		// class, so it is started through the activity instance.
		ASDirector.getSharedInstance().mWebBase = "http://127.0.0.1:9/";
		activity.new ConnectTestThread().start();
		waitForAlert("Cannot connect to the server.");
	}

	@Test
	public void menu() throws Exception {
		ASSelectServerView activity = withoutLanSearch();
		shadowOf(activity).clickMenuItem(1);
		Intent help = shadowOf(activity).getNextStartedActivity();
		ASHelpView helpView = Robolectric.buildActivity(ASHelpView.class, help).setup().get();
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) helpView.findViewById(R.id.htmlview)).getLastLoadedUrl());

		shadowOf(activity).clickMenuItem(2);
		ASAboutView about = Robolectric.buildActivity(ASAboutView.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The about screen shows the app's version text.
		assertEquals("2.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());

		File cached = new File(activity.getCacheDir(), "photos/a.jpg");
		Fixture.write(cached, "a");
		shadowOf(activity).clickMenuItem(3);
		// Clearing the cache removes nested folders too, leaving the cache folder empty.
		assertEquals(0, activity.getCacheDir().list().length);

		shadowOf(activity).clickMenuItem(4);
		assertEquals(STPreference.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void uncaughtExceptionsAreRecordedAndHandedOn() throws Exception {
		List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = (thread, e) -> handedOn.add(e);
		// The app's handler, installed when the screen is created, must pass crashes on to the
		// handler that was default before it, so a recording handler is installed first.
		Thread.setDefaultUncaughtExceptionHandler(previous);
		ASSelectServerView activity = withoutLanSearch();
		RuntimeException crash = new RuntimeException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, handedOn.get(0));
		// The app writes the crash trace to stack.trace in its files folder; the bytes are decoded
		// with the platform default charset.
		String trace = new String(Files.readAllBytes(activity.getFileStreamPath("stack.trace").toPath()));
		assertTrue(trace.contains("java.lang.RuntimeException: boom"));
	}
}
