package com.garlano.omninas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void serverScreenOpens() {
		ASSelectServerView activity = Robolectric.buildActivity(ASSelectServerView.class).create().get();
		assertNotNull(activity.findViewById(R.id.wanListView));
		assertEquals(0, ((ListView) activity.findViewById(R.id.lanListView)).getCount());
	}
}
