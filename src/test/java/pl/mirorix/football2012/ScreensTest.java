/*
 * Launches the help and about screens under Robolectric and checks them through their views and
 * recorded intents: help must show the overview string, and about's link must start a view intent
 * carrying the URL resource, while OK finishes the activity.
 */
package pl.mirorix.football2012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void helpShowsTheHelpText() {
		help activity = Robolectric.setupActivity(help.class);
		assertEquals(activity.getString(R.string.overview),
				((TextView) activity.findViewById(R.id.txtHelpIntro)).getText().toString());
	}

	@Test
	public void aboutLinkOpensTheSiteAndOkCloses() {
		about activity = Robolectric.setupActivity(about.class);
		activity.findViewById(R.id.txtLink).performClick();
		// The recorded intent is taken off Robolectric's queue here, so the OK click below is
		// checked only through isFinishing.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(activity.getString(R.string.aboutURL), browser.getDataString());

		activity.findViewById(R.id.btnOK).performClick();
		assertTrue(activity.isFinishing());
	}
}
