package com.garlano.omninas2;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric fakes TabHost and TabActivity with shadows that never start a tab's activity; these
 * empty shadows take their place so the framework's own code runs, as on a device. Used with
 * Fixture.childActivities().
 */
final class RealTabs {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}
}
