/*
 * Checks each STPreference getter against its default, then against a value set through the
 * preference screen. Speed goes from "3" to "7", and each of the three check boxes is flipped.
 * setValue and setChecked persist at once, so the static getters, which take only a context, see
 * the new values without the screen being closed.
 */
package com.garlano.omninas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {
	@Test
	public void eachPreferenceIsSavedAndReadBack() {
		STPreference screen = Robolectric.buildActivity(STPreference.class).setup().get();
		assertEquals("3", STPreference.getSlideShowSpeed(screen));
		assertFalse(STPreference.getFileOverride(screen));
		assertTrue(STPreference.getAutoSearchNas(screen));
		assertFalse(STPreference.getExtAppPlayMultimedia(screen));

		((ListPreference) screen.findPreference("SLIDE_SHOW_SPEED")).setValue("7");
		((CheckBoxPreference) screen.findPreference("FILE_OVERRIDE")).setChecked(true);
		((CheckBoxPreference) screen.findPreference("AUTO_SEARCH_LOCAL_NAS")).setChecked(false);
		((CheckBoxPreference) screen.findPreference("EXT_OPEN_MULTIMEDIA")).setChecked(true);
		// These are the keys the getters read; AUTO_SEARCH_LOCAL_NAS is also what
		// SelectServerViewTest turns off to skip the automatic LAN search.
		assertEquals("7", STPreference.getSlideShowSpeed(screen));
		assertTrue(STPreference.getFileOverride(screen));
		assertFalse(STPreference.getAutoSearchNas(screen));
		assertTrue(STPreference.getExtAppPlayMultimedia(screen));
	}
}
