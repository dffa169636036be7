/*
 * Walks a play list through its life. Two lists are made, audio files are added from the file
 * listing, and one list's entries are reordered and removed. That list is then played in order and
 * shuffled, and finally erased. List names are kept per server in the "play_list" preferences
 * under the server name, joined by "::".
 */
package com.garlano.omninas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.garlano.omninas2.struct.ASFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealWidgets.RealTabHost.class, RealWidgets.RealTabSpec.class, RealWidgets.RealTabActivity.class })
public class PlayListTest {
	static List<String> names(Intent intent) {
		List<String> names = new ArrayList<String>();
		// Unchecked cast: EXTRA_VIDEOS must hold an ArrayList of ASFile; a missing extra gives
		// null and the loop throws NullPointerException.
		for (ASFile file : (ArrayList<ASFile>) intent.getSerializableExtra(Constants.EXTRA_VIDEOS)) {
			names.add(file.getName());
		}
		return names;
	}

	static List<String> rows(ListView view) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getCount(); i++) {
			// Every row must be a String, or the cast throws.
			rows.add((String) view.getItemAtPosition(i));
		}
		return rows;
	}

	@Test
	public void makeFillOpenAndEraseALIst() throws Exception {
		File root = Fixture.signedIn();
		// Three audio files and one text file, so a selection can hold a file the play list must
		// refuse.
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3", "d.txt" }) {
			Fixture.write(new File(root, name), name);
		}
		ASFileListView files = Fixture.list(Fixture.tabs());
		files.findViewById(R.id.buttonOpenPlayList).performClick();
		STPlayListView lists = Robolectric.buildActivity(STPlayListView.class, Fixture.nextStarted()).setup().get();
		lists.findViewById(R.id.imgBtnAddPlayList).performClick();
		FileListViewTest.answer("Road");
		lists.findViewById(R.id.imgBtnAddPlayList).performClick();
		FileListViewTest.answer("Empty");
		// Names join in creation order under the server name "home".
		assertEquals("Road::Empty", lists.getSharedPreferences("play_list", 0).getString("home", null));

		FileListViewTest.check(files, 3);
		FileListViewTest.edit(files, 5);
		// The selection made here is refused with this toast, and nothing is added.
		assertEquals("Only readable audio files can be added to a play list.", ShadowToast.getTextOfLatestToast());
		files.findViewById(R.id.buttonSelect).performClick();
		files.findViewById(R.id.buttonSelect).performClick();
		// Dropping the fourth selected file leaves the files the Road list later shows: a.mp3,
		// b.mp3 and c.mp3.
		files.mFileOperator.removeSelectFile(files.mFileOperator.getSelectFiles().get(3));
		FileListViewTest.edit(files, 5);
		STPlayListView pick = Robolectric.buildActivity(STPlayListView.class, Fixture.nextStarted()).setup().get();
		// Opened by the edit action as a picker: clicking row 0, Road, adds the selection and
		// finishes the picker.
		shadowOf((ListView) pick.findViewById(R.id.lstPlayList)).performItemClick(0);
		assertTrue(pick.isFinishing());

		ListView listRows = lists.findViewById(R.id.lstPlayList);
		shadowOf(listRows).performItemClick(0);
		STPlayListFileView road = Robolectric.buildActivity(STPlayListFileView.class, Fixture.nextStarted()).setup().get();
		ListView entries = road.findViewById(R.id.lstPlayListFile);
		assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), rows(entries));
		// Context item (0, 2) followed by a click on row 0 moves c.mp3 to the top: [a, b, c]
		// becomes [c, a, b].
		road.onContextItemSelected(FileListViewTest.contextItem(0, 2));
		shadowOf(entries).performItemClick(0);
		assertEquals(Arrays.asList("c.mp3", "a.mp3", "b.mp3"), rows(entries));
		// Context item (1, 1) removes row 1, a.mp3: [c, a, b] becomes [c, b].
		road.onContextItemSelected(FileListViewTest.contextItem(1, 1));
		assertEquals(Arrays.asList("c.mp3", "b.mp3"), rows(entries));

		// A new screen from the same intent still shows the edited order when played, so the edits
		// were stored.
		road = Robolectric.buildActivity(STPlayListFileView.class, road.getIntent()).setup().get();
		road.findViewById(R.id.imgBtnSequence).performClick();
		Intent play = Fixture.nextStarted();
		assertEquals(ASVideoView.class.getName(), play.getComponent().getClassName());
		assertEquals(Arrays.asList("c.mp3", "b.mp3"), names(play));
		road.findViewById(R.id.imgBtnShuffle).performClick();
		// Compared as sets, since the shuffled order varies.
		assertEquals(new HashSet<String>(Arrays.asList("c.mp3", "b.mp3")), new HashSet<String>(names(Fixture.nextStarted())));

		lists.findViewById(R.id.imgBtnPlayPlayList).performClick();
		// Row 1, Empty, gives a toast instead of starting playback.
		shadowOf(listRows).performItemClick(1);
		assertEquals("The play list is empty.", ShadowToast.getTextOfLatestToast());
		lists.findViewById(R.id.imgBtnPlayPlayList).performClick();
		shadowOf(listRows).performItemClick(0);
		assertEquals(Arrays.asList("c.mp3", "b.mp3"), names(Fixture.nextStarted()));

		// Context item (0, 0) erases row 0, Road: it leaves the list view, the stored names and
		// the operator's file list for server "home".
		lists.onContextItemSelected(FileListViewTest.contextItem(0, 0));
		assertEquals(Arrays.asList("Empty"), rows(listRows));
		assertEquals("Empty", lists.getSharedPreferences("play_list", 0).getString("home", null));
		assertTrue(files.mFileOperator.getMusicFileList("home", "Road").isEmpty());
	}
}
