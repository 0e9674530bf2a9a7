package pl.mirorix.football2012;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import com.android.calendar.CalendarProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: Robolectric plays the phone and CalendarProvider its calendar.
 * mvn -q test -Dtest=Phone -Dcalendars=Home,Work [-Dpresses=N]
 * adds the named calendars (selected), launches main and prints its screen. With -Dpresses=N it
 * presses main's button N times, each on a new start of main, and prints the finish message and
 * the events in each calendar after each press.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	public static final String CALENDAR = "content://com.android.calendar";

	/** Registers the calendar stand-in and adds one calendar for each name, with selected=1. */
	public static void calendars(String... names) {
		calendars(CalendarProvider.class, names);
	}

	public static void calendars(Class<? extends CalendarProvider> calendar, String... names) {
		Robolectric.setupContentProvider(calendar, "com.android.calendar");
		for (String name : names) {
			ContentValues cal = new ContentValues();
			cal.put("name", name);
			cal.put("displayname", name);
			cal.put("selected", 1);
			RuntimeEnvironment.getApplication().getContentResolver()
					.insert(Uri.parse(CALENDAR + "/calendars"), cal);
		}
	}

	/** Presses main's button and waits until its worker has finished and the handler has run. */
	public static void press(main activity) throws InterruptedException {
		activity.findViewById(R.id.btnAdd).performClick();
		Dialog progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				progress = d;
		for (int t = 0; progress.isShowing() && t < 6000; t++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static Cursor query(String path, String where, String... args) {
		return RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse(CALENDAR + path), null, where, args, null);
	}

	@Test
	public void start() throws Exception {
		calendars(System.getProperty("calendars", "Home").split(","));
		for (int press = 0; ; press++) {
			main activity = Robolectric.buildActivity(main.class).setup().get();
			print(activity.findViewById(android.R.id.content));
			if (press == Integer.getInteger("presses", 0))
				break;
			press(activity);
			AlertDialog finished = (AlertDialog) ShadowDialog.getLatestDialog();
			System.out.println("Dialog: " + shadowOf(finished).getMessage());
			Cursor cals = query("/calendars", null);
			while (cals.moveToNext()) {
				Cursor events = query("/events", "calendar_id = ?", cals.getString(0));
				System.out.println("Events in " + cals.getString(1) + ": " + events.getCount());
			}
			finished.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			System.out.println();
		}
	}

	private static void print(View view) {
		if (view instanceof Spinner) {
			SpinnerAdapter entries = ((Spinner) view).getAdapter();
			for (int i = 0; i < entries.getCount(); i++)
				System.out.println("  - " + ((TextView) entries.getView(i, null, (Spinner) view)).getText());
		} else if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
