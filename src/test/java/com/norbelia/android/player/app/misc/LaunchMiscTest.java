/*
 * Checks that settings saved through the preferences screen come back into IndexStatus's static
 * fields. Also checks that a feedback send that fails leaves the feedback screen open and usable.
 */
package com.norbelia.android.player.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.norbelia.android.player.R;
import com.norbelia.android.player.index.IndexStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchMiscTest {
	@Test
	public void theSettingsScreenWritesWhatIndexStatusReads() {
		// The values go in through the preference widgets, so they are stored the way the screen
		// stores them: the list entries as the strings "1" and "30", the checkbox as a boolean.
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		((ListPreference) prefs.findPreference(IndexStatus.KEY_DISPLAY_LAYOUT)).setValue("1");
		((CheckBoxPreference) prefs.findPreference(IndexStatus.KEY_HIDE_SMALL_FILES)).setChecked(false);
		((ListPreference) prefs.findPreference(IndexStatus.KEY_UPDATE_CHECK_DAYS)).setValue("30");
		try {
			IndexStatus.reloadPrefs();
			IndexStatus.saveChangedPrefs();
			IndexStatus.loadPrefs();
			assertEquals(1, IndexStatus.displayLayout);
			assertFalse(IndexStatus.hideSmallFiles);
			assertEquals(30, IndexStatus.updateCheckDays);
		} finally {
			// These are statics, so they are put back to 0, true and 7 even when an assertion
			// fails, and later tests do not inherit this test's values.
			IndexStatus.displayLayout = 0;
			IndexStatus.hideSmallFiles = true;
			IndexStatus.updateCheckDays = 7;
		}
	}

	@Test
	public void feedbackThatCannotBeSentStaysOnScreen() throws Exception {
		// no mail server listens on this machine
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.findViewById(R.id.feedback_send).performClick();
		assertFalse(feedback.findViewById(R.id.feedback_send).isEnabled());
		String failed = feedback.getString(R.string.tp_notify_mail_failed);
		// Waits up to 200 rounds of 50 ms (10 s). Each round idles the main looper so that a toast
		// posted after the background send fails gets shown.
		for (int i = 0; i < 200 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		// After the failure, the button is enabled again and the activity stays open.
		assertTrue(feedback.findViewById(R.id.feedback_send).isEnabled());
		assertFalse(feedback.isFinishing());
	}
}
