/*
 * Runs main under Robolectric against the in-memory calendar provider that Phone registers, and
 * checks its two modes: with nothing added, pressing the button writes every game as an event,
 * with an optional reminder, into the chosen calendar; once games are added, the next start shows
 * the remove label, locks the spinners to that calendar, and pressing deletes the events. Each
 * test registers the provider through Phone.calendars before starting main, because the calendar
 * spinner is filled from the provider during setup. Dialogs are read back through ShadowDialog,
 * and Phone.press waits for the background work to end before any assertion runs.
 */
package pl.mirorix.football2012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import com.android.calendar.CalendarProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * setup() takes main through create, start and resume, so the spinners and button label are
	 * already filled when the test looks at them.
	 */
	private main start() {
		return Robolectric.buildActivity(main.class).setup().get();
	}

	private String text(main activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the most recently shown dialog, which must be an AlertDialog or the cast fails.
	 */
	private String message() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private CharSequence title() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle();
	}

	/** Adds every game to the calendar at position cal, with the reminder at position rem. */
	private main add(int cal, int rem) throws Exception {
		// Selections are made after setup, so they index into the lists main loaded at creation,
		// counting from zero.
		main activity = start();
		((Spinner) activity.findViewById(R.id.spnCalendars)).setSelection(cal);
		((Spinner) activity.findViewById(R.id.spnReminder)).setSelection(rem);
		Phone.press(activity);
		return activity;
	}

	@Test
	public void startListsSelectedCalendarsAndReminders() {
		Phone.calendars("Home", "Work");
		// This calendar is inserted directly with selected=0, so the expected count of 2 shows
		// that main lists only selected calendars.
		ContentValues hidden = new ContentValues();
		hidden.put("name", "Hidden");
		hidden.put("selected", 0);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Uri.parse(Phone.CALENDAR + "/calendars"), hidden);

		main activity = start();
		Spinner cals = (Spinner) activity.findViewById(R.id.spnCalendars);
		assertEquals(2, cals.getCount());
		// The test expects column 1 of each spinner row cursor to hold the calendar name.
		assertEquals("Work", ((Cursor) cals.getItemAtPosition(1)).getString(1));
		// Position 0 of these seven choices must mean no reminder, as
		// addWithoutReminderSetsNoAlarm checks.
		assertEquals(7, ((Spinner) activity.findViewById(R.id.spnReminder)).getCount());
		assertEquals(activity.getString(R.string.addButton), text(activity, R.id.btnAdd));
	}

	@Test
	public void addPutsEveryGameIntoThePickedCalendarWithItsReminder() throws Exception {
		Phone.calendars("Home", "Work");
		// Position 1 is Work, whose row id is 2 because AUTOINCREMENT gave Home 1; reminder
		// position 2 must map to 30 minutes.
		main activity = add(1, 2);

		assertEquals(0, Phone.query("/events", "calendar_id = ?", "1").getCount());
		Cursor events = Phone.query("/events", "calendar_id = ?", "2");
		assertEquals(31, events.getCount());
		events.moveToFirst();
		assertEquals("Poland vs Greece", events.getString(events.getColumnIndex("title")));
		long start = 1339171200000L; // 2012-06-08 16:00:00 UTC
		assertEquals(start, events.getLong(events.getColumnIndex("dtstart")));
		// Each event must last exactly two hours: 1339171200000 + 7200000 = 1339178400000.
		assertEquals(start + 2 * 3600000L, events.getLong(events.getColumnIndex("dtend")));
		assertEquals("Group A", events.getString(events.getColumnIndex("description")));
		assertEquals("Warsaw", events.getString(events.getColumnIndex("eventLocation")));
		assertEquals(1, events.getInt(events.getColumnIndex("hasAlarm")));
		// Column 0 is _id, because the projection is null and _id is the first column the events
		// table declares.
		Cursor reminder = Phone.query("/reminders", "event_id = ?", events.getString(0));
		assertTrue(reminder.moveToFirst());
		assertEquals(30, reminder.getInt(reminder.getColumnIndex("minutes")));

		assertEquals(activity.getString(R.string.finishAdding), message());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addWithoutReminderSetsNoAlarm() throws Exception {
		Phone.calendars("Home");
		add(0, 0);

		// With a single calendar, all 31 events must carry hasAlarm 0, and the reminders table
		// must stay empty.
		assertEquals(31, Phone.query("/events", "hasAlarm = ?", "0").getCount());
		assertEquals(0, Phone.query("/reminders", null).getCount());
	}

	@Test
	public void nextStartRemovesWhatWasAdded() throws Exception {
		Phone.calendars("Home", "Work");
		// Adding to Work with reminder position 1 leaves main in removing mode for its next start.
		add(1, 1);

		main activity = start();
		assertEquals(activity.getString(R.string.removeButton), text(activity, R.id.btnAdd));
		Spinner cals = (Spinner) activity.findViewById(R.id.spnCalendars);
		// In remove mode, only the calendar that holds the games is listed, and both spinners
		// refuse clicks, so the target can't change.
		assertEquals(1, cals.getCount());
		assertEquals("Work", ((Cursor) cals.getItemAtPosition(0)).getString(1));
		assertFalse(cals.isClickable());
		assertFalse(activity.findViewById(R.id.spnReminder).isClickable());

		// Pressing now deletes every event, and a further start must show the add label again.
		Phone.press(activity);
		assertEquals(0, Phone.query("/events", null).getCount());
		assertEquals(activity.getString(R.string.finishRemoving), message());
		assertEquals(activity.getString(R.string.addButton), text(start(), R.id.btnAdd));
	}

	@Test
	public void pressWithoutCalendarShowsError() throws Exception {
		// Registers the provider with no calendars, so main has none to select.
		Phone.calendars();
		Phone.press(start());

		boolean shown = false;
		// Several dialogs can be shown during one press, so the whole list is searched for the
		// error title instead of only the latest dialog.
		for (Dialog d : ShadowDialog.getShownDialogs())
			shown |= "Error setting working calendar".equals(shadowOf((AlertDialog) d).getTitle());
		assertTrue(shown);
	}

	/** The phone's calendar when it takes no new events and deletes none. */
	public static class Locked extends CalendarProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only paths under /events fail on insert, so Phone.calendars can still add calendar
			// rows to this provider.
			if (uri.getPath().startsWith("/events"))
				throw new IllegalStateException("Calendar is locked");
			return super.insert(uri, values);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new IllegalStateException("Calendar is locked");
		}
	}

	@Test
	public void calendarErrorsAreShownInsteadOfTheFinishMessage() throws Exception {
		Phone.calendars(Locked.class, "Home");
		main activity = add(0, 0);
		// The exception's own message must reach the dialog unchanged, and the activity must stay
		// open after a failure.
		assertEquals("Error adding event", title());
		assertEquals("Calendar is locked", message());
		assertFalse(activity.isFinishing());

		Phone.calendars("Home");
		add(0, 0);
		// Registering Locked builds a new provider with its own empty database and one Home
		// calendar; main is still expected to try deleting, and Locked.delete throws whatever the
		// selection.
		Phone.calendars(Locked.class, "Home");
		Phone.press(start());
		assertEquals("Error deleting calendar event", title());
	}

	@Test
	public void menuOpensHelpAndAbout() {
		Phone.calendars("Home");
		main activity = start();
		// RoboMenu lets the test hand main a menu to fill without a real window; exactly two items
		// are expected.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(2, menu.size());

		activity.onOptionsItemSelected(menu.findItem(R.id.help));
		// getNextStartedActivity removes the intent it returns, so each check sees the intent from
		// the selection just before it.
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(help.class.getName(), help.getComponent().getClassName());
		activity.onOptionsItemSelected(menu.findItem(R.id.about));
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(about.class.getName(), about.getComponent().getClassName());
	}

	@Test
	public void configurationChangeKeepsPortrait() {
		Phone.calendars("Home");
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		// Copies the current configuration so only the orientation differs.
		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// controller.get() is read again after the change, because the activity may have been
		// recreated; portrait must still be requested.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
	}
}
