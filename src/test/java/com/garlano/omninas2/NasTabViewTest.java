/*
 * Checks that ASNasTabView, over a signed-in NAS, builds two tabs. Choosing a tab must point
 * ASDirector's shared mFileOperator at that tab's operator, and the window title must follow that
 * operator's current path.
 */
package com.garlano.omninas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealWidgets.RealTabHost.class, RealWidgets.RealTabSpec.class, RealWidgets.RealTabActivity.class })
public class NasTabViewTest {
	@Test
	public void tabsSwitchTheCurrentOperator() throws Exception {
		File root = Fixture.signedIn();
		Fixture.write(new File(root, "a.txt"), "a");
		Fixture.childActivities();
		ASNasTabView tabs = Robolectric.buildActivity(ASNasTabView.class).setup().get();
		assertEquals(2, tabs.getTabHost().getTabWidget().getTabCount());
		assertEquals("/", tabs.getTitle().toString());
		ASDirector director = ASDirector.getSharedInstance();
		assertSame(director.mNasFileOperator, director.mFileOperator);

		tabs.getTabHost().setCurrentTab(1);
		// An already-true condition still idles the main looper 20 ms once, which runs the work
		// the tab change posted.
		Fixture.waitFor(() -> true);
		assertSame(director.mLoaclFileOperator, director.mFileOperator);
		assertEquals(director.mLoaclFileOperator.getCurrentPath(), tabs.getTitle().toString());
	}
}
