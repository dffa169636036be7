/*
 * Checks the rules kept by the file operators and the download manager, each on a fresh operator.
 * XML results map to success or to a FileEditError broadcast. Escapes are undone, and parent paths
 * are computed. Play lists and the download list round-trip through storage. Directory walks add
 * onto a given starting count, and the download manager drops duplicates and runs requests one
 * after another. withScreen gives an operator an Activity context, which the broadcast, resource
 * and private-file checks need, and lastBroadcast reads what was sent last.
 */
package com.garlano.omninas2.fileoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import com.garlano.omninas2.ASActionType;
import com.garlano.omninas2.ASFileProcessType;
import com.garlano.omninas2.Fixture;
import com.garlano.omninas2.struct.ASFile;
import com.garlano.omninas2.net.ASDownloadManager;
import com.garlano.omninas2.net.ASDownloadRequest;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on, each through the operator that holds it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperatorRulesTest {
	static <T extends ASFileOperator> T withScreen(T operator) {
		// A built Activity gives the operator string resources, broadcasts and app-private files.
		operator.mContext = Robolectric.buildActivity(Activity.class).create().get();
		return operator;
	}

	static ASFile file(String path, long size) {
		return new ASFile(new File(path).getName(), path, false, true, true, size);
	}

	static List<String> names(List<ASFile> files) {
		List<String> names = new ArrayList<String>();
		for (ASFile f : files) {
			names.add(f.getName());
		}
		return names;
	}

	static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// At least one broadcast must have been sent; with none, the index is -1 and get throws.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void checkXmlResult() throws Exception {
		ASFileOperator operator = withScreen(new ASLocalFileOperator());
		// For Delete, successNO 000 and errorNo 1200 both count as success. errorNo 202 on Rename
		// returns false and broadcasts the message. An errorNo with no matching string resource
		// throws NotFoundException instead of returning false.
		assertTrue(operator.CheckXmlResult("<article><successNO>000</successNO></article>", ASFileProcessType.Delete));
		assertTrue(operator.CheckXmlResult("<article><errorNo>1200</errorNo></article>", ASFileProcessType.Delete));
		assertFalse(operator.CheckXmlResult("<article><errorNo>202</errorNo></article>", ASFileProcessType.Rename));
		Intent error = lastBroadcast();
		assertEquals(ASActionType.FileEditError, error.getSerializableExtra("actionType"));
		assertEquals(ASFileProcessType.Rename, error.getSerializableExtra("processType"));
		assertEquals("A file or folder of that name already exists.", error.getStringExtra("errorMessage"));
		try {
			operator.CheckXmlResult("<article><errorNo>999</errorNo></article>", ASFileProcessType.Rename);
			fail();
		} catch (Resources.NotFoundException expected) {
		}
	}

	@Test
	public void replaceXmlEscapeCharacters() {
		ASFileOperator operator = new ASLocalFileOperator();
		// The expected value shows "&amp;lt;" ending as "<", so "&amp;" is undone before "&lt;".
		assertEquals("a b\"'<c>&", operator.ReplaceXmlEscapeCharacters("a&#160; b&quot;&apos;&amp;lt;c&gt;&amp;"));
	}

	@Test
	public void parents() {
		ASNasFileOperator nas = new ASNasFileOperator();
		// "/a/b" gives "/a", and "/a/" gives "/", so a trailing slash is ignored; the root's
		// parent is "/" itself.
		nas.setCurrentPath("/a/b");
		assertEquals("/a", nas.getParent());
		nas.setCurrentPath("/a/");
		assertEquals("/", nas.getParent());
		nas.setCurrentPath(nas.getRoot());
		assertEquals("/", nas.getParent());
		ASLocalFileOperator local = new ASLocalFileOperator();
		local.setCurrentPath("/sdcard/music");
		assertEquals("/sdcard", local.getParent());

		// A folder path keeps its trailing slash in its parent: "/music/a/" gives "/music/". Root
		// gives "/", and the non-folder entry gives null.
		assertEquals("/music/", new ASFile("a", "/music/a/", true, true, true, 0).getParent());
		assertEquals("/", new ASFile("", "/", true, true, true, 0).getParent());
		assertNull(new ASFile("b", "/music/a", false, true, true, 0).getParent());
	}

	@Test
	public void playListFile() {
		ASFileOperator operator = withScreen(new ASNasFileOperator());
		// The path has &, < and >, so this checks that storage escapes them; all six fields read
		// back unchanged.
		operator.addSelectedFiles(Arrays.asList(new ASFile("a.mp3", "/R&B <live>/a.mp3", false, true, false, 7)));
		operator.addMusicToPlayList("home", "Road");
		ASFile read = operator.getMusicFileList("home", "Road").get(0);
		assertEquals(Arrays.asList("a.mp3", "/R&B <live>/a.mp3", "false", "true", "false", "7"), Arrays.asList(read.getName(),
				read.getFullPath(), "" + read.getIsDirectory(), "" + read.getCanRead(), "" + read.getCanWrite(), "" + read.getFileSize()));
		operator.clearSelectedFiles();
		operator.addSelectedFiles(Arrays.asList(file("/b.mp3", 1), file("/c&d.mp3", 1)));
		// Lists are kept apart by both arguments: "home"/"Road", "home"/"Jazz" and "other"/"Road"
		// each hold their own entries, and adding to "home"/"Road" appends after a.mp3.
		operator.addMusicToPlayList("home", "Road");
		operator.addMusicToPlayList("home", "Jazz");
		operator.addMusicToPlayList("other", "Road");
		assertEquals(Arrays.asList("a.mp3", "b.mp3", "c&d.mp3"), names(operator.getMusicFileList("home", "Road")));
		assertEquals(Arrays.asList("b.mp3", "c&d.mp3"), names(operator.getMusicFileList("home", "Jazz")));
		assertEquals(Arrays.asList("b.mp3", "c&d.mp3"), names(operator.getMusicFileList("other", "Road")));

		// Insertion is counted in the list before removal. Moving 2 to 0 turns [a, b, c&d] into
		// [c&d, a, b]. Moving 0 to 2 then puts c&d before b, giving [a, c&d, b], not at the end.
		operator.musicItemMove("home", "Road", 2, 0);
		assertEquals(Arrays.asList("c&d.mp3", "a.mp3", "b.mp3"), names(operator.getMusicFileList("home", "Road")));
		operator.musicItemMove("home", "Road", 0, 2);
		assertEquals(Arrays.asList("a.mp3", "c&d.mp3", "b.mp3"), names(operator.getMusicFileList("home", "Road")));
		operator.removeMusicFromPlayList("home", "Road", "c&d.mp3");
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), names(operator.getMusicFileList("home", "Road")));
		// A removed list reads back as empty, and the same name under "other" is untouched.
		operator.removePlayListFromServer("home", "Jazz");
		assertTrue(operator.getMusicFileList("home", "Jazz").isEmpty());
		assertEquals(2, operator.getMusicFileList("other", "Road").size());
	}

	@Test
	public void downloadListIsSavedAndReadBack() {
		List<ASFile> resumed = new ArrayList<ASFile>();
		// transport is overridden so that loading hands its list to the test instead of starting
		// transfers.
		ASFileOperator operator = withScreen(new ASNasFileOperator() {
			@Override
			public void transport() {
				resumed.addAll(getSelectFiles());
			}
		});
		operator.addSelectedFiles(Arrays.asList(new ASFile("d", "/d", true, true, false, 0), file("/a & <b>.txt", 12)));
		operator.saveDownloadListToFile();
		operator.clearSelectedFiles();
		operator.loadDownloadListFromFile();
		assertEquals(Arrays.asList("d", "a & <b>.txt"), names(resumed));
		assertTrue(resumed.get(0).getIsDirectory());
		assertFalse(resumed.get(0).getCanWrite());
		assertEquals(12, resumed.get(1).getFileSize());
		// The saved file is deleted once loaded, so the same list is not resumed twice.
		assertFalse(operator.mContext.getFileStreamPath("download_list.xml").exists());
	}

	@Test
	public void localWalksSkipTheDownloadedFolder() throws Exception {
		File sdcard = new File("/sdcard");
		// /sdcard is emptied first so only the three files below are counted.
		for (File child : sdcard.listFiles()) {
			Fixture.deleteTree(child);
		}
		Fixture.write(new File(sdcard, "x"), "1");
		Fixture.write(new File(sdcard, "d/z"), "22");
		Fixture.write(new File(sdcard, "Downloaded/y"), "333");
		ASLocalFileOperator local = new ASLocalFileOperator();
		// The second argument is the starting value: files x and d/z give 2 + 5, sizes 1 + 2 give
		// 3 + 5. Folders are not counted, and Downloaded/y is skipped.
		assertEquals(2 + 5, local.getDirectoryFileCount("/sdcard", 5));
		assertEquals(3 + 5, local.getDirectoryFileSize("/sdcard", 5));
	}

	@Test
	public void nasWalksLeaveOutFilesOf2GiBAndReportErrors() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "a"), "1");
		Fixture.write(new File(root, "d/b"), "22");
		try (RandomAccessFile big = new RandomAccessFile(new File(root, "d/big"), "rw")) {
			// setLength makes a sparse file of 2^31 bytes, one more than Integer.MAX_VALUE, which
			// the walk leaves out.
			big.setLength(2147483648L);
		}
		Fixture.write(new File(root, "d/under"), "");
		new RandomAccessFile(new File(root, "d/under"), "rw").setLength(2147483647L);
		ASNasFileOperator nas = withScreen(new ASNasFileOperator());
		assertEquals(3 + 5, nas.getDirectoryFileCount("/", 5));
		// Counted are a, d/b and d/under at 2147483647 bytes; the sum 2147483647 + 3 + 5 only fits
		// because the size is a long.
		assertEquals(2147483647L + 3 + 5, nas.getDirectoryFileSize("/", 5));
		// A missing folder gives -1 and broadcasts the error, with the path shown with a trailing
		// slash.
		assertEquals(-1, nas.getDirectoryFileCount("/missing", 5));
		assertEquals("Error 201: No such folder: /missing/", lastBroadcast().getStringExtra("errorMessage"));
	}

	@Test
	public void downloadManagerDropsAPathAlreadyQueuedAndRunsOneChain() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		List<String> done = Collections.synchronizedList(new ArrayList<String>());
		// prepareRequest blocks on release so all three requests are queued before any runs;
		// execute2Disk waits on its own latch, then records its path.
		class Request extends ASDownloadRequest {
			CountDownLatch mHold = new CountDownLatch(0);

			Request(String name) {
				mTargetDirectory = "/cache/";
				mFileName = name;
			}

			Request(String name, CountDownLatch hold) {
				this(name);
				mHold = hold;
			}

			@Override
			public boolean prepareRequest() {
				Fixture.await(release);
				return true;
			}

			@Override
			public String execute2Disk() {
				Fixture.await(mHold);
				done.add(getPath());
				return null;
			}
		}
		ASDownloadManager manager = ASDownloadManager.getSharedInstance();
		manager.addRequest(new Request("a.jpg"));
		// The second a.jpg has a path already queued and is dropped, and b.jpg counts as
		// processing while it is only queued.
		manager.addRequest(new Request("a.jpg"));
		manager.addRequest(new Request("b.jpg"));
		assertTrue(manager.isDownloadProcessing("/cache/b.jpg"));
		release.countDown();
		awaitSize(done, 2);
		assertEquals(Arrays.asList("/cache/a.jpg", "/cache/b.jpg"), done);

		// A clear while c runs: c's runner then starts nothing, and d, added after, runs once.
		CountDownLatch cEnds = new CountDownLatch(1);
		CountDownLatch dEnds = new CountDownLatch(1);
		done.clear();
		manager.addRequest(new Request("c.jpg", cEnds));
		// Release is already open, so c's runner gets into execute2Disk and holds there during the
		// clear.
		Thread.sleep(100);
		manager.clearAllRequest();
		manager.addRequest(new Request("d.jpg", dEnds));
		cEnds.countDown();
		awaitSize(done, 1);
		dEnds.countDown();
		awaitSize(done, 2);
		// c still finishes after the clear, and d runs exactly once after it, so the clear did not
		// start a second chain.
		assertEquals(Arrays.asList("/cache/c.jpg", "/cache/d.jpg"), done);
	}

	/**
	 * Waits until the list has this many entries, then a little more for any that should not come.
	 */
	static void awaitSize(List<String> list, int size) throws InterruptedException {
		// Gives up after 10 s without failing; the assertion that follows catches a short list.
		long end = System.currentTimeMillis() + 10000;
		while (list.size() < size && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The extra 300 ms lets an entry that should not come arrive, so the assertion sees it.
		Thread.sleep(300);
	}
}
