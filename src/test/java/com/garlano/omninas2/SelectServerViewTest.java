package com.garlano.omninas2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectServerViewTest {
	@Test
	public void lanSearchListsTheNas() throws Exception {
		Fixture.nasRoot();
		Fixture.wifiOnLoopback();
		ASSelectServerView activity = Robolectric.buildActivity(ASSelectServerView.class).setup().get();
		ListView lan = activity.findViewById(R.id.lanListView);
		Fixture.waitFor(() -> lan.getCount() == 1);
		assertEquals("home", lan.getItemAtPosition(0));
	}

	@Test
	public void lanSignInOpensTheTabs() throws Exception {
		Fixture.nasRoot();
		Fixture.wifiOnLoopback();
		ASSelectServerView activity = Robolectric.buildActivity(ASSelectServerView.class).setup().get();
		ListView lan = activity.findViewById(R.id.lanListView);
		Fixture.waitFor(() -> lan.getCount() == 1);
		shadowOf(lan).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.username_edit)).setText(Fixture.USER);
		((EditText) dialog.findViewById(R.id.password_edit)).setText(Fixture.PASSWORD);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixture.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ASNasTabView.class.getName(), started.getComponent().getClassName());
		assertEquals(Fixture.USER, activity.getSharedPreferences("account_info", 0).getString("127.0.0.1_user", null));
	}
}
