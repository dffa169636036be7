/*
 * Empty Robolectric shadow classes, listed by tests in @Config(shadows = ...), that replace the
 * default shadows of TabHost, TabHost.TabSpec, TabActivity and AbsSpinner.
 */
package com.garlano.omninas2;

import android.app.TabActivity;
import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric fakes some widgets with shadows that act unlike a device: TabHost and TabActivity
 * never start a tab's activity (see also Fixture.childActivities()), and AbsSpinner.setSelection
 * tells its listener at once instead of at the next layout. These empty shadows take their place so
 * the framework's own code runs.
 */
final class RealWidgets {
	/**
	 * Each extends the shadow of its class's parent type, so behavior shadowed for the parent
	 * still applies while nothing of the class itself is replaced.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(AbsSpinner.class)
	public static class RealAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}
}
