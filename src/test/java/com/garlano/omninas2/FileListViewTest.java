/*
 * Drives the file list screen through its real UI under Robolectric. Each test lays out files on
 * disk, opens the tabs, and clicks rows, buttons and menu entries. It then checks the rows,
 * toasts, dialogs, started intents and the files left behind. The folder returned by
 * Fixture.signedIn is what the NAS tab lists, and tab 1 lists the device under LOCAL_ROOT. Results
 * that arrive later are polled with Fixture.waitFor. The static helpers wrap the row, Edit menu
 * and prompt steps the tests share.
 */
package com.garlano.omninas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.ProgressDialogA;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.garlano.omninas2.struct.ASFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealWidgets.RealTabHost.class, RealWidgets.RealTabSpec.class, RealWidgets.RealTabActivity.class })
public class FileListViewTest {
	// The device folder the local tab opens in; files written here show as its rows.
	static final File LOCAL_ROOT = new File("/sdcard/shuttle/OMNINAS/Download");

	@Before
	public void emptyTheDevice() throws Exception {
		// The whole shuttle tree is wiped before each test, so device files from one test never
		// show as rows in the next.
		Fixture.deleteTree(new File("/sdcard/shuttle"));
	}

	static void check(ASFileListView list, int position) {
		// The row is built from the adapter rather than found in the list, so this works without a
		// laid-out list.
		View row = list.getListAdapter().getView(position, null, list.getListView());
		((CheckBox) row.findViewById(R.id.row_checkbox)).performClick();
	}

	// The Edit item is picked by position: in these tests, 0 copies, 1 cuts, 2 pastes, 3 deletes
	// and 4 renames.
	static void edit(ASFileListView list, int item) {
		list.findViewById(R.id.buttonEdit).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	static void answer(String text) {
		// The latest alert must have an EditText as its view. Idling the main looper afterwards
		// lets the confirmed change land before the caller asserts, as newFolderOnTheNas relies
		// on.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForToast(String text) {
		Fixture.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Waits for a shown alert with this title and, unless null, this message.
	 */
	static void waitForAlert(String title, String message) {
		// All shown dialogs are searched, not just the latest, so a dialog opened after the alert
		// cannot hide the match. Title and message are compared as strings.
		Fixture.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog && dialog.isShowing()
				&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
				&& (message == null || message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))));
	}

	static ASFileListView localTab(ASNasTabView tabs) {
		// Tab 1 is the device side; its adapter is set later, so the helper waits for it.
		tabs.getTabHost().setCurrentTab(1);
		ASFileListView list = Fixture.list(tabs);
		Fixture.waitFor(() -> list.getListAdapter() != null);
		return list;
	}

	@Test
	public void browseTheNas() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "b.txt"), "b");
		Fixture.write(new File(root, "Z/inner.txt"), "i");
		Fixture.write(new File(root, "a.txt"), "a");
		ASNasTabView tabs = Fixture.tabs();
		ASFileListView list = Fixture.list(tabs);
		// Rows come in name order, though b.txt was written first.
		assertEquals(Arrays.asList("Z", "a.txt", "b.txt"), Fixture.rows(list));
		shadowOf(list.getListView()).performItemClick(0);
		Fixture.waitFor(() -> Fixture.rows(list).equals(Arrays.asList("inner.txt")));
		// The title shows the NAS path of the opened folder.
		assertEquals("/Z", tabs.getTitle().toString());
		list.findViewById(R.id.buttonParentDirectory).performClick();
		Fixture.waitFor(() -> Fixture.rows(list).size() == 3);
	}

	@Test
	public void browseTheDevice() throws Exception {
		Fixture.signedIn();
		Fixture.write(new File(LOCAL_ROOT, "photos/p.jpg"), "p");
		Fixture.write(new File(LOCAL_ROOT, "doc.txt"), "d");
		ASFileListView list = localTab(Fixture.tabs());
		// photos is listed before doc.txt although d sorts first, so folders come ahead of files.
		assertEquals(Arrays.asList("photos", "doc.txt"), Fixture.rows(list));
		shadowOf(list.getListView()).performItemClick(0);
		Fixture.waitFor(() -> Fixture.rows(list).equals(Arrays.asList("p.jpg")));
		// Back goes up one folder here instead of closing the screen.
		list.onBackPressed();
		Fixture.waitFor(() -> Fixture.rows(list).size() == 2);
	}

	@Test
	public void nasErrorIsShownAndTheRowsLeftStillWork() throws Exception {
		File root = Fixture.signedIn();
		new File(root, "gone").mkdir();
		Fixture.write(new File(root, "here/inner.txt"), "i");
		ASFileListView list = Fixture.list(Fixture.tabs());
		// gone is removed after the list shows it, so opening its row fails on the NAS side.
		new File(root, "gone").delete();
		shadowOf(list.getListView()).performItemClick(0);
		// The error alert must appear with no progress dialog still showing, so a failed open
		// leaves no spinner behind.
		Fixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error 201: No such folder")
				&& ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
		// Select still finds both rows, so the failed open left the list as it was.
		list.findViewById(R.id.buttonSelect).performClick();
		assertEquals(2, list.mFileOperator.getSelectFilesCount());
		shadowOf(list.getListView()).performItemClick(1);
		Fixture.waitFor(() -> Fixture.rows(list).equals(Arrays.asList("inner.txt")));
		list.onBackPressed();
		// Back from here lists only here, since gone no longer exists.
		Fixture.waitFor(() -> Fixture.rows(list).equals(Arrays.asList("here")));
	}

	@Test
	public void selectButtonSelectsAllOrClears() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "a.txt"), "a");
		Fixture.write(new File(root, "b.txt"), "b");
		ASFileListView list = Fixture.list(Fixture.tabs());
		ImageButton select = list.findViewById(R.id.buttonSelect);
		// With any row checked, the Select button shows the unselect image and a click clears the
		// selection. With none checked, it shows select and a click checks every row.
		check(list, 0);
		Fixture.waitFor(() -> shadowOf(select.getDrawable()).getCreatedFromResId() == R.drawable.unselect);
		assertEquals(1, list.mFileOperator.getSelectFilesCount());
		select.performClick();
		assertEquals(0, list.mFileOperator.getSelectFilesCount());
		assertEquals(R.drawable.select, shadowOf(select.getDrawable()).getCreatedFromResId());
		select.performClick();
		assertEquals(2, list.mFileOperator.getSelectFilesCount());
	}

	@Test
	public void newFolderOnTheNas() throws Exception {
		File root = Fixture.signedIn();
		ASFileListView list = Fixture.list(Fixture.tabs());
		list.findViewById(R.id.buttonNewDirectory).performClick();
		// The prompt's answer becomes the new folder, both on disk and as the only row.
		answer("music");
		assertTrue(new File(root, "music").isDirectory());
		assertEquals(Arrays.asList("music"), Fixture.rows(list));
	}

	@Test
	public void newFolderOnTheDeviceAndWhereItCannotBeWritten() throws Exception {
		Fixture.signedIn();
		ASFileListView list = localTab(Fixture.tabs());
		list.findViewById(R.id.buttonNewDirectory).performClick();
		answer("made");
		assertTrue(new File(LOCAL_ROOT, "made").isDirectory());

		// With the current path set to a folder that does not exist, the button answers at once
		// with a toast that ends the path with a slash.
		list.mFileOperator.setCurrentPath("/no/such/folder");
		list.findViewById(R.id.buttonNewDirectory).performClick();
		assertEquals("Cannot write into /no/such/folder/.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copyAndCutPasteOnTheNas() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "a.txt"), "a");
		Fixture.write(new File(root, "b.txt"), "b");
		new File(root, "Z").mkdir();
		ASFileListView list = Fixture.list(Fixture.tabs());
		// Copy with nothing checked only asks for a selection.
		edit(list, 0);
		waitForToast("Please select the files to Copy.");
		// Row 1 is a.txt, as the rows are Z, a.txt and b.txt.
		check(list, 1);
		edit(list, 0);
		waitForToast("Copy: the files are ready to paste.");
		shadowOf(list.getListView()).performItemClick(0);
		Fixture.waitFor(() -> Fixture.rows(list).isEmpty());
		// Pasting inside Z copies a.txt there, while the original stays in the root.
		edit(list, 2);
		Fixture.waitFor(() -> Fixture.rows(list).equals(Arrays.asList("a.txt")));
		assertTrue(new File(root, "a.txt").exists());

		list.onBackPressed();
		Fixture.waitFor(() -> Fixture.rows(list).size() == 3);
		check(list, 2);
		// Row 2, b.txt, is cut and then pasted in Z: it leaves the root and arrives with its
		// content.
		edit(list, 1);
		shadowOf(list.getListView()).performItemClick(0);
		Fixture.waitFor(() -> Fixture.rows(list).size() == 1);
		edit(list, 2);
		Fixture.waitFor(() -> Fixture.rows(list).size() == 2);
		assertFalse(new File(root, "b.txt").exists());
		assertEquals("b", new String(Files.readAllBytes(new File(root, "Z/b.txt").toPath())));
	}

	@Test
	public void pasteMessagesOnTheDevice() throws Exception {
		Fixture.signedIn();
		Fixture.write(new File(LOCAL_ROOT, "D/x.txt"), "x");
		Fixture.write(new File(LOCAL_ROOT, "f.txt"), "f");
		ASFileListView list = localTab(Fixture.tabs());
		// Paste with nothing copied asks for files to Copy; the rows are D and f.txt.
		edit(list, 2);
		waitForToast("Please select the files to Copy.");
		check(list, 1);
		edit(list, 0);
		edit(list, 2);
		waitForToast("The file is already in this folder.");
		list.mFileOperator.clearSelectedFiles();
		check(list, 0);
		edit(list, 0);
		shadowOf(list.getListView()).performItemClick(0);
		Fixture.waitFor(() -> Fixture.rows(list).equals(Arrays.asList("x.txt")));
		edit(list, 2);
		waitForToast("A folder cannot be pasted into itself.");

		// A fresh temporary folder outside LOCAL_ROOT is the paste target of the cut below.
		File otherVolume = Files.createTempDirectory("card").toFile();
		list.onBackPressed();
		Fixture.waitFor(() -> Fixture.rows(list).size() == 2);
		list.mFileOperator.clearSelectedFiles();
		check(list, 1);
		edit(list, 1);
		list.mFileOperator.setCurrentPath(otherVolume.getPath());
		edit(list, 2);
		waitForAlert("Paste failed", "Cannot write into " + otherVolume + "/.");
		// The failed paste leaves the cut file where it was.
		assertTrue(new File(LOCAL_ROOT, "f.txt").exists());
	}

	@Test
	public void deleteOnTheNasUnlessAFileCannotBeWritten() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "Z/inner.txt"), "i");
		Fixture.write(new File(root, "a.txt"), "a");
		Fixture.write(new File(root, "locked.txt"), "l");
		Files.setPosixFilePermissions(new File(root, "locked.txt").toPath(), PosixFilePermissions.fromString("r--r--r--"));
		ASFileListView list = Fixture.list(Fixture.tabs());
		// Rows are Z, a.txt and locked.txt. Checking a.txt together with the read-only file makes
		// the whole delete refuse, so a.txt survives as well.
		check(list, 1);
		check(list, 2);
		edit(list, 3);
		waitForToast("No permission to change: locked.txt");
		assertTrue(new File(root, "a.txt").exists());

		// Select clears the earlier checks before Z and a.txt are checked.
		list.findViewById(R.id.buttonSelect).performClick();
		check(list, 0);
		check(list, 1);
		edit(list, 3);
		Fixture.waitFor(() -> Fixture.rows(list).equals(Arrays.asList("locked.txt")));
		// The folder goes together with the file inside it.
		assertFalse(new File(root, "Z").exists());
		assertFalse(new File(root, "a.txt").exists());
	}

	@Test
	public void renameOnTheNas() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "a.txt"), "a");
		Fixture.write(new File(root, "b.txt"), "b");
		ASFileListView list = Fixture.list(Fixture.tabs());
		edit(list, 4);
		assertEquals("Please select the file to rename.", ShadowToast.getTextOfLatestToast());
		check(list, 0);
		check(list, 1);
		// Two checked rows are refused, since rename takes exactly one.
		edit(list, 4);
		assertEquals("Select only one file or folder to rename.", ShadowToast.getTextOfLatestToast());
		// Select clears both checks, so only a.txt is checked next.
		list.findViewById(R.id.buttonSelect).performClick();
		check(list, 0);
		edit(list, 4);
		answer("c.txt");
		// Rows are re-sorted after the rename: b.txt now precedes c.txt.
		Fixture.waitFor(() -> Fixture.rows(list).equals(Arrays.asList("b.txt", "c.txt")));
		assertTrue(new File(root, "c.txt").exists());
	}

	@Test
	public void renameOnTheDeviceRefusesANameInUse() throws Exception {
		Fixture.signedIn();
		Fixture.write(new File(LOCAL_ROOT, "a.txt"), "a");
		Fixture.write(new File(LOCAL_ROOT, "b.txt"), "b");
		ASFileListView list = localTab(Fixture.tabs());
		check(list, 0);
		edit(list, 4);
		answer("b.txt");
		assertEquals("The name b.txt is already in use.", ShadowToast.getTextOfLatestToast());
		// a.txt stays checked after the refusal, so the second rename needs no new check.
		edit(list, 4);
		answer("c.txt");
		Fixture.waitFor(() -> new File(LOCAL_ROOT, "c.txt").exists());
	}

	@Test
	public void downloadWithProgressKeepingAnExistingFileUnlessOverrideIsOn() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "Z/inner.txt"), "inner");
		Fixture.write(new File(root, "a.txt"), "from nas");
		Fixture.write(new File(LOCAL_ROOT, "a.txt"), "mine");
		// bundle is a device folder that the local tab is opened into below.
		new File(LOCAL_ROOT, "bundle").mkdir();
		ASNasTabView tabs = Fixture.tabs();
		ASFileListView local = localTab(tabs);
		// Row 0 is bundle, as folders come first; the download still lands in LOCAL_ROOT, not
		// there.
		shadowOf(local.getListView()).performItemClick(0);
		Fixture.waitFor(() -> Fixture.rows(local).isEmpty());
		tabs.getTabHost().setCurrentTab(0);
		ASFileListView list = Fixture.list(tabs);
		// Select checks every NAS row before the transport button starts the download.
		list.findViewById(R.id.buttonSelect).performClick();
		list.findViewById(R.id.buttonTransport).performClick();
		// The download is done once Z/inner.txt exists and the list file download_list.xml has
		// been removed.
		Fixture.waitFor(() -> new File(LOCAL_ROOT, "Z/inner.txt").exists() && !list.getFileStreamPath("download_list.xml").exists());
		// With override off, the existing a.txt keeps its device content.
		assertEquals("mine", new String(Files.readAllBytes(new File(LOCAL_ROOT, "a.txt").toPath())));
		ProgressDialogA progress = (ProgressDialogA) ShadowDialog.getLatestDialog();
		// The bar max is the bytes of both files, 5 for inner plus 8 for from nas, with divisor 1.
		// a.txt counts even though it was skipped.
		assertEquals(13, progress.getMax());
		assertFalse(progress.isShowing());

		// With FILE_OVERRIDE on, the same download replaces a.txt, which shows when its length
		// reaches 8.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("FILE_OVERRIDE", true).commit();
		list.findViewById(R.id.buttonTransport).performClick();
		Fixture.waitFor(() -> new File(LOCAL_ROOT, "a.txt").length() == "from nas".length());

		// Deleting a.txt from the NAS makes the next download end in a Download failed alert.
		new File(root, "a.txt").delete();
		list.findViewById(R.id.buttonTransport).performClick();
		waitForAlert("Download failed", null);
	}

	@Test
	public void uploadIntoTheNasFolderKeepingAnExistingFile() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "up/song.mp3"), "kept");
		Fixture.write(new File(LOCAL_ROOT, "D/x.txt"), "x");
		Fixture.write(new File(LOCAL_ROOT, "song.mp3"), "music");
		Fixture.write(new File(LOCAL_ROOT, "empty.txt"), "");
		ASNasTabView tabs = Fixture.tabs();
		shadowOf(Fixture.list(tabs).getListView()).performItemClick(0);
		// Opening up on the NAS tab makes /up/ the NAS folder that uploads go into.
		Fixture.waitFor(() -> "/up/".equals(ASDirector.getSharedInstance().getNasCurrentPath()));
		ASFileListView list = localTab(tabs);
		list.findViewById(R.id.buttonSelect).performClick();
		list.findViewById(R.id.buttonTransport).performClick();
		// empty.txt is refused by name, while the other files still go up.
		waitForAlert("Upload failed", LOCAL_ROOT + "/empty.txt is empty and cannot be uploaded.");
		assertTrue(new File(root, "up/D/x.txt").exists());
		// No transfer progress is left showing after the failure.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialogA && dialog.isShowing()));
		// The NAS copy of song.mp3 keeps its content, as override is off.
		assertEquals("kept", new String(Files.readAllBytes(new File(root, "up/song.mp3").toPath())));
		assertFalse(new File(root, "up/empty.txt").exists());
	}

	@Test
	public void anInterruptedDownloadIsOfferedAgain() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "a.txt"), "again");
		// A download list left in the app's files folder describes one file, a.txt of 5 bytes at
		// /a.txt, as a stopped download would.
		Fixture.write(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "download_list.xml"),
				"<DownloadList><File><Name>a.txt</Name><FullPath>/a.txt</FullPath><IsDirectory>no</IsDirectory>"
						+ "<CanRead>yes</CanRead><CanWrite>yes</CanWrite><FileSize>5</FileSize></File></DownloadList>");
		Fixture.tabs();
		// The device folder is removed after the screen opens, so the resumed download has to make
		// it again.
		Fixture.deleteTree(LOCAL_ROOT);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Resume download", shadowOf(offer).getTitle().toString());
		// Accepting the offer downloads a.txt with its NAS content.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixture.waitFor(() -> new File(LOCAL_ROOT, "a.txt").exists());
		assertEquals("again", new String(Files.readAllBytes(new File(LOCAL_ROOT, "a.txt").toPath())));
	}

	static MenuItem contextItem(int id, int position) {
		// A menu item whose menu info names the row; the id picks the action, with 0 for mail, 1
		// for Facebook and 2 for log out, as the tests below use them.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	static List<String> contextMenu(ASFileListView list, int position) {
		// Builds the long-press menu for a row and returns its titles in order.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void openAFileByItsType() throws Exception {
		File root = Fixture.signedIn();
		for (String name : new String[] { "clip.mp4", "data.qqq", "notes.txt", "pic.jpg", "secret.txt", "song.mp3" }) {
			Fixture.write(new File(root, name), name);
		}
		// secret.txt has every permission removed, so it cannot be read.
		Files.setPosixFilePermissions(new File(root, "secret.txt").toPath(), PosixFilePermissions.fromString("---------"));
		ASFileListView list = Fixture.list(Fixture.tabs());
		// Rows sort to clip.mp4, data.qqq, notes.txt, pic.jpg, secret.txt and song.mp3, so
		// position 3 is the picture.
		shadowOf(list.getListView()).performItemClick(3);
		Intent images = Fixture.nextStarted();
		assertEquals(ASImageView.class.getName(), images.getComponent().getClassName());
		assertEquals("pic.jpg", ((ArrayList<ASFile>) images.getSerializableExtra("images")).get(0).getName());
		shadowOf(list.getListView()).performItemClick(0);
		Intent video = Fixture.nextStarted();
		assertEquals(ASVideoView.class.getName(), video.getComponent().getClassName());
		assertEquals("clip.mp4", ((ArrayList<ASFile>) video.getSerializableExtra("videos")).get(0).getName());
		shadowOf(list.getListView()).performItemClick(5);
		assertEquals("song.mp3", ((ArrayList<ASFile>) Fixture.nextStarted().getSerializableExtra("videos")).get(0).getName());

		shadowOf(list.getListView()).performItemClick(2);
		// A text file is opened through ACTION_VIEW with type text/plain on a local copy holding
		// its content; that intent comes later, so it is awaited.
		Fixture.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent view = Fixture.nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("notes.txt", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));

		// An unknown extension and an unreadable file both end in a toast.
		shadowOf(list.getListView()).performItemClick(1);
		assertEquals("The format of data.qqq is not supported.", ShadowToast.getTextOfLatestToast());
		shadowOf(list.getListView()).performItemClick(4);
		assertEquals("Cannot read secret.txt.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareByMail() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "report.txt"), "report");
		ASFileListView list = Fixture.list(Fixture.tabs());
		// Item 0 on row 0 sends the file with ACTION_SEND, its stream pointing at a local copy.
		list.onContextItemSelected(contextItem(0, 0));
		Fixture.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent mail = Fixture.nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("report", new String(Files.readAllBytes(new File(stream.getPath()).toPath())));
	}

	@Test
	public void facebookSignInIsNotAvailable() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "a.txt"), "a");
		Fixture.write(new File(root, "p.jpg"), "p");
		ASFileListView list = Fixture.list(Fixture.tabs());
		// Only the picture offers Facebook sharing.
		assertEquals(Arrays.asList("Share by mail"), contextMenu(list, 0));
		assertEquals(Arrays.asList("Share by mail", "Share on Facebook"), contextMenu(list, 1));
		// With no saved Facebook session, the share ends with Sign-in failed.
		list.onContextItemSelected(contextItem(1, 1));
		waitForToast("Sign-in failed.");
	}

	@Test
	public void facebookPostAndLogOut() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "p.jpg"), "picture");
		// A token saved under the keys SessionStore reads, with no expiry, is enough for the post
		// to go through.
		RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", 0).edit()
				.putString("access_token", "token").commit();
		ASFileListView list = Fixture.list(Fixture.tabs());
		list.onContextItemSelected(contextItem(1, 0));
		waitForToast("Photo posted.");
		assertTrue(contextMenu(list, 0).contains("Log out of Facebook"));
		// After log out, the menu no longer offers it.
		list.onContextItemSelected(contextItem(2, 0));
		assertFalse(contextMenu(list, 0).contains("Log out of Facebook"));
	}

	@Test
	public void cameraPhotoIsUploadedIntoTheNasFolder() throws Exception {
		File root = Fixture.signedIn();
		Robolectric.buildContentProvider(Fixture.MediaProvider.class).create(MediaStore.AUTHORITY);
		ASFileListView list = Fixture.list(Fixture.tabs());
		list.findViewById(R.id.buttonOpenCamera).performClick();
		Dialog spinner = ShadowDialog.getLatestDialog();
		// A spinner shows from the camera press until the capture is handled.
		assertTrue(spinner.isShowing());
		Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the photo to the capture's output path, as the camera would.
		Fixture.write(new File(output.getPath()), "photo");
		list.onActivityResult(ASFileListView.CAMERA_IMAGE_REQUEST_CODE, Activity.RESULT_OK, null);
		// The photo goes up under its own file name into the NAS root, and the spinner closes.
		Fixture.waitFor(() -> new File(root, new File(output.getPath()).getName()).exists() && !spinner.isShowing());

		list.findViewById(R.id.buttonOpenCamera).performLongClick();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		// A cancelled video hides the spinner and uploads nothing: the root still holds just the
		// photo.
		list.onActivityResult(ASFileListView.CAMERA_VIDEO_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertFalse(spinner.isShowing());
		assertEquals(1, root.list().length);

		// The screen is made anew while the camera is in front, and the capture still goes up.
		ActivityController<ASFileListView> screen = Robolectric.buildActivity(ASFileListView.class).setup();
		screen.get().findViewById(R.id.buttonOpenCamera).performClick();
		Uri again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Fixture.write(new File(again.getPath()), "again");
		// The activity is rebuilt between capture and result, and the new one still uploads what
		// was captured.
		screen.recreate();
		screen.get().onActivityResult(ASFileListView.CAMERA_IMAGE_REQUEST_CODE, Activity.RESULT_OK, null);
		File uploaded = new File(root, new File(again.getPath()).getName());
		Fixture.waitFor(() -> uploaded.length() == "again".length());

		// The folder for the pictures cannot be made: the camera does not open.
		File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "omninas");
		Fixture.deleteTree(pictures);
		// A link to a path that does not exist occupies the folder's place, so the folder cannot
		// be created.
		Files.createSymbolicLink(pictures.toPath(), new File("/proc/none").toPath());
		screen.get().findViewById(R.id.buttonOpenCamera).performClick();
		assertEquals("The storage is not available.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		pictures.delete();
	}
}
