/*
 * Adds every match from the bundled XML schedule to a device calendar chosen in a spinner, or
 * removes the added events again. onCreate checks whether the SQLite table t_events has rows. If
 * it does, the one button becomes "remove", and the spinners are locked and dimmed on the calendar
 * used before. A click shows a progress dialog, stores the selected calendar in calId and starts a
 * thread on run(). That thread either creates the table and parses the schedule, or deletes every
 * stored event and its row. The handler then dismisses the dialog and shows a finished dialog
 * unless the worker already showed an error.
 */
package pl.mirorix.football2012;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class main extends Activity implements Runnable {

    /**
     * One row per event added: its encoded provider path and the id of the calendar it went into.
     */
    private static final String TABLE_EVENT = "t_events";
    private static final String DATABASE_NAME = "Football2012.db";
    private static final String TAG = "Football2012";
    
    //Pre 2.2 URI
    final String BASE_CALENDAR_URI_PRE_2_2 = "content://calendar";
    //2.2 URI
    final String BASE_CALENDAR_URI_2_2 = "content://com.android.calendar";

	private Button addButton;
	private Spinner remSpinner;
	private TextView txtReminder;
	private Spinner calSpinner;

	private SQLiteDatabase myDB = null;
	private ProgressDialog pd;

	/**
	 * Set on the UI thread by setWorkingCalendar before the worker starts. The worker reads it
	 * both when inserting events and when choosing rows to remove.
	 */
	private long calId = 0;
	/**
	 * Chooses the branch in run() and which finished dialog the handler shows.
	 */
	private boolean isAdding = false;
	private boolean dbexists = false;
	/**
	 * Set by ShowAlert when it is called off the UI thread. handleMessage reads it and resets it.
	 */
	private boolean failed = false;
	
    /* Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        Log.d(TAG, "Football 2012");
                
        //open db
        dbexists = CheckIfDbExists();
        
        //Setting buttons
        addButton = findViewById(R.id.btnAdd);
        txtReminder = findViewById(R.id.txtReminder);
        
        //Setting spinners
        remSpinner = findViewById(R.id.spnReminder);
        remSpinner.setAdapter(getReminders()); 
        
        addButton.setOnClickListener(mAddButtonListener);
        
		//Populate the Calendar type spinner
		calSpinner = findViewById(R.id.spnCalendars);
		// Once events exist, this adapter lists only the stored calendar, so a later removal
		// targets the calendar the events went into.
		calSpinner.setAdapter(getCalendarCursor());
		calSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int itemPosition, long id) {
			}
			@Override
			public void
			onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		        
		//Prepare reminder and calendar type
        if(dbexists) {
        	addButton.setText(R.string.removeButton);
        	remSpinner.setClickable(false);
        	calSpinner.setClickable(false);
                	
    		// Equal start and end alpha with fill-after holds the views at 70% opacity as a sign
    		// that they are fixed.
    		AlphaAnimation alphaReminder = new AlphaAnimation(0.7f, 0.7f);
    		AlphaAnimation alphaCalendar = new AlphaAnimation(0.7f, 0.7f);
    		alphaReminder.setFillAfter(true);
    		alphaCalendar.setFillAfter(true);	                    
        	txtReminder.startAnimation(alphaReminder);
        	remSpinner.startAnimation(alphaReminder);
        	calSpinner.startAnimation(alphaCalendar);
        }
        
    }
    
    private SpinnerAdapter getReminders() {
    	// The order of R.array.reminder must match the cases in getReminderType. ArrayAdapter item
    	// ids equal their positions.
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.reminder, android.R.layout.simple_spinner_item);
    	
    	adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    	
    	return adapter;
    }
    
	@Override
	public void run() {
		// This runs off the UI thread. Adding errors are caught and shown, so the message below is
		// still sent and the progress dialog is dismissed.
		if(isAdding) {
			try {            		
				StartAdding();
			} catch (Exception e) {
				e.printStackTrace(); 
				ShowAlert(e.getMessage(), "Error adding events");
			}
		} else {
			RemoveEventData();
		}
        
        //report finish and hide pd
        handler.sendEmptyMessage(0);
	}
	
    protected void StartAdding() throws Exception {        
    	// The table must exist before AddCalendarEntriesAlt saves each event path.
    	CreateDb();

		AddCalendarEntriesAlt();
    }
	
	/**
	 * Without stored events it lists calendars with selected=1; otherwise only the row whose _id
	 * is the stored calendar id. It returns null when the query gives no cursor or throws.
	 */
	private SimpleCursorAdapter getCalendarCursor() {
		Cursor cursor = null;
		
		Uri calendars = Uri.parse(getCalendarPath() + "/calendars");
		String where = "selected=1";
		if(dbexists)
			where = "_id=" + getEventCalId();
			
		try {
			cursor = managedQuery(calendars, null, where, null, null); 
			
			if(cursor != null) {
				
				String[] columns = {"_id", "name", "url"};
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(getBaseContext(), 
				android.R.layout.simple_spinner_item, cursor, columns, 
				new int[] {android.R.id.primary, android.R.id.text1, 
						   android.R.id.text2});
				
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				return adapter;
			}
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the calendarId of the first stored row, or null on any exception.
	 */
	private String getEventCalId() {
		String id = null;
		Cursor c;
		try {
			myDB = openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
			
			//Getting first entry
			c = myDB.rawQuery("SELECT calendarId FROM t_events LIMIT 1;", null);
			c.moveToFirst();
			myDB.close();
			
			if(c == null) {
				c.close();
				return null;
			}
						
			id = c.getString(0);
			c.close();
			return id;
			
		} catch (Exception e) {
		}
		return null;
	}
    
    private String getCalendarPath() {
    	String path;
		// API level 7 (2.1) and below use the older calendar authority; later levels use
		// com.android.calendar.
		if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.ECLAIR_MR1) {
			path = BASE_CALENDAR_URI_PRE_2_2;
		} else {
			path = BASE_CALENDAR_URI_2_2;
		}
		
		return path;
    }
    
    /**
     * Re-queries with the same filter as the spinner and takes the row at the spinner's position,
     * so both queries must return rows in the same order. On failure calId keeps its previous
     * value and an alert is shown.
     */
    private void setWorkingCalendar() {
    	try {
            int item = calSpinner.getSelectedItemPosition();
            SimpleCursorAdapter cals = getCalendarCursor();
    		Cursor cursor = (Cursor) cals.getItem(item);
    		calId = cursor.getLong(cursor.getColumnIndex("_id"));
    		cursor.close();
		} catch (Exception e) {
			ShowAlert(e.getMessage(), "Error setting working calendar");
		}
    }
    
    /**
     * A single Game is reused across the document: child tags fill it, the closing game tag
     * inserts it and nulls it, and the next game start tag makes a new one. A game tag must
     * therefore come before its child tags. A missing or non-numeric id or date attribute makes
     * parseInt throw, which ends the whole run in run()'s catch.
     */
    public void AddCalendarEntriesAlt() throws Exception {
		int eventType;
		XmlResourceParser xrp = getResources().getXml(R.xml.schedule);
		Game game = new Game();
		
		// getEventType reads the current event, and next() at the bottom moves on, so every event
		// is seen exactly once.
		while((eventType = xrp.getEventType()) != XmlResourceParser.END_DOCUMENT) {

			if(eventType == XmlResourceParser.START_TAG) {
				String s = xrp.getName();					
				if(s.equals("game")) {
					if(game == null)
						game = new Game();
					
					int gId = Integer.parseInt(
							xrp.getAttributeValue(null, "id"));
					game.setGameId(gId);
					
				} else if(s.equals("teams")) {
					game.setHome(getResources().getString(
							xrp.getAttributeResourceValue(null, "home", 0)));
					game.setAway(getResources().getString(
							xrp.getAttributeResourceValue(null, "away", 0)));
					
				} else if(s.equals("group")) {   						
					game.setGroup(getResources().getString(
							xrp.getAttributeResourceValue(null, "name", 0)));
					
				} else if(s.equals("date")) {
					int year = Integer.parseInt(xrp.getAttributeValue(null, "year"));
					int mth = Integer.parseInt(xrp.getAttributeValue(null, "month"));
					int day = Integer.parseInt(xrp.getAttributeValue(null, "day"));
					int hr = Integer.parseInt(xrp.getAttributeValue(null, "hour"));
					int min = Integer.parseInt(xrp.getAttributeValue(null, "minutes"));
					game.setDate(year, mth, day, hr, min);
					
				} else if(s.equals("location")) {	
					game.setLocation(getResources().getString(
							xrp.getAttributeResourceValue(null, "stadium", 0)));
				}
							
			} else if(eventType == XmlResourceParser.END_TAG) {
				if(xrp.getName().equals("game")) {
					// AddEventToCalendar returns null when the insert failed, and nothing is saved
					// for that match.
					Uri event = AddEventToCalendar(game);
					game = null;
					
					// Only events that were really inserted are recorded, so a removal only
					// targets events that exist.
					if(event != null)
						SaveEventPathToDb(event);
				}
			}
				
			xrp.next();
		}
		xrp.close();
	}
    
    /**
     * Inserts one event titled "home vs away" into calId. Returns null if anything fails, after
     * showing the error.
     */
    private Uri AddEventToCalendar(Game g) {
    	
    	Log.d(TAG, "Adding event to calendar");
    	
    	Uri newevent;
		ContentResolver cr = getContentResolver();
		Cursor cursor;
		
		Uri calendars = Uri.parse(getCalendarPath() + "/calendars");
		cursor = cr.query(calendars, new String[]{"_id", "displayname"},
												null, null, null);
		cursor.moveToFirst();
		cursor.close();
		// Spinner position 0 means no reminder. Any other position sets hasAlarm and adds a
		// reminder row.
		boolean reminder = false;
		String[] reminderDuration = getReminderType();
		if(remSpinner.getSelectedItemId() != 0)
			reminder = true;
		
		try {
			String vs = g.getHome() + " " + getResources().getString(R.string.vs) + " " + g.getAway();
			
			//Filling event
		    ContentValues values = new ContentValues();
		    values.put("calendar_id", calId);
		    values.put("title", vs);
		    // A timed event, so dtstart and dtend are the millisecond instants from Game.setDate.
		    values.put("allDay", 0);
		    values.put("dtstart", g.getStDate());
		    values.put("dtend", g.getEnDate());
		    values.put("description", g.getGroup());
		    values.put("eventLocation", g.getLocation());
		    
		    int isAlarm = 0;
		    if(reminder)
		    	isAlarm = 1;
		    	    
		    values.put("hasAlarm", isAlarm);
		    
			newevent = cr.insert(Uri.parse(getCalendarPath() + "/events"), 
					values);
			
			//if remind me is selected, add entry in reminder table
			if(isAlarm == 1) {
				// The returned URI ends in the new event's row id; for example ".../events/42"
				// gives 42.
				long id = Long.parseLong(newevent.getLastPathSegment());
				
				ContentValues reminderValues = new ContentValues();
				reminderValues.put("event_id", id);
				reminderValues.put("method", 1);
				// minutes is default
				reminderValues.put(reminderDuration[0], Integer.parseInt(reminderDuration[1]));
				
				cr.insert(Uri.parse(getCalendarPath() + "/reminders"), 
						reminderValues);
			}				
			return newevent;
		} catch (Exception e) {
			ShowAlert(e.getMessage(), "Error adding event");
		}
		return null;
	}
	
    /**
     * Maps the reminder spinner position to {column, minutes}: position 1 gives 15, then 30, 60,
     * 180, 720 and 1440 minutes. Position 0 gives "none", which is never used because hasAlarm
     * stays 0.
     */
    private String[] getReminderType() {
    	String[] rem = new String[] { "minutes", "" };
    	switch((int)remSpinner.getSelectedItemId()) {
    	case 0: rem[0] = "none";
    			rem[1] = "none"; break;
    	case 1: rem[1] = "15"; break;
    	case 2: rem[1] = "30"; break;
    	case 3: rem[1] = "60"; break;
    	case 4: rem[1] = "180"; break;
    	case 5: rem[1] = "720"; break;
    	case 6: rem[1] = "1440"; break;
    	}
    	
    	return rem;
    }
    
	private void ShowFinished() {
		AlertDialog.Builder msgBuilder = new AlertDialog.Builder(this);
		// Not cancellable. Close finishes the activity, so the next launch reads the table again
		// and opens in the other mode.
		msgBuilder.setTitle(getResources().getString(R.string.app_name));
		msgBuilder.setCancelable(false);
		msgBuilder.setMessage(getResources().getString(R.string.finishAdding));
		AlertDialog alert = msgBuilder.create();
		alert.setButton("Close", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				finish();
				}
			}
		);
		alert.show();
	}
	
	private void ShowFinishedRemoved() {
		AlertDialog.Builder msgBuilder = new AlertDialog.Builder(this);
		// Same as ShowFinished, with the removal message.
		msgBuilder.setTitle(getResources().getString(R.string.app_name));
		msgBuilder.setCancelable(false);
		msgBuilder.setMessage(getResources().getString(R.string.finishRemoving));
		AlertDialog alert = msgBuilder.create();
		alert.setButton("Close", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				finish();
				}
			}
		);
		alert.show();
	}
	
	/**
	 * Stores the encoded path (for example "/events/42") together with calId. Each call opens and
	 * closes its own connection. An error is shown, and the parsing loop still goes on to the next
	 * game.
	 */
	private void SaveEventPathToDb(Uri evnt) {
		try {
			myDB = openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
		
			//Saving Uri to the db
			ContentValues cv = new ContentValues();
			cv.put("eventpath", evnt.getEncodedPath());
			cv.put("calendarId", calId);
			myDB.insertOrThrow(TABLE_EVENT, null, cv);
			
		
			myDB.close();
		} catch(Exception e) {
			ShowAlert(e.getMessage(), "Error");
		}
	}
	
	/**
	 * Takes the rows stored for the current calId. For each one it deletes the calendar event by
	 * its path, then deletes the row by _id. An empty result skips the loop.
	 */
	private void RemoveEventData() {
		try {
			Cursor c;
			myDB = openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
			
			//Getting all entries with this calendarId
			c = myDB.rawQuery("SELECT _id, eventpath, calendarId FROM " + TABLE_EVENT +
					" where calendarId = " + Long.toString(calId), null);
			c.moveToFirst();					
			int idColumn = c.getColumnIndex("_id");
	        int pathColumn = c.getColumnIndex("eventpath");
	        
			myDB.close();
			
			if(c != null && c.getCount() > 0) {
				do {
					//Delete event in the calendar
					DeleteCalendarEvent(c.getString(pathColumn));
					//Remove entry in this loop
					DeleteDbEntry(c.getInt(idColumn));
				} while(c.moveToNext());				
			}
			c.close();
		} catch(Exception e) {
			ShowAlert(e.getMessage(), "Error removing events");
		}
	}
	
	/**
	 * The id is bound as a query argument. The method opens its own connection into myDB.
	 */
	private void DeleteDbEntry(int id) {
		String[] clause = new String[] { Integer.toString(id) };
		
		myDB = openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);		
		try {
			myDB.delete(TABLE_EVENT, "_id = ?", clause);
		
			myDB.close();
		} catch(Exception e) {
			ShowAlert(e.getMessage(), "Error removing from table");
		}
	}
	
	/**
	 * eventPath is the stored path, so the URI becomes base + "/events/42".
	 */
	private void DeleteCalendarEvent(String eventPath) {
		ContentResolver cr = getContentResolver();
		Cursor cursor;
		
		Uri calendars = Uri.parse(getCalendarPath() + "/calendars");
		cursor = cr.query(calendars, new String[]{"_id", "displayname"},
												null, null, null);
		cursor.moveToFirst();
		cursor.close();
		
		try {
			cr.delete(Uri.parse(getCalendarPath() + eventPath), null, null);
		} catch (Exception e) {				
			ShowAlert(e.getMessage(), "Error deleting calendar event");			
		}
	}
			
	private void CreateDb() {
        try {
			myDB = openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);

			//Creating table
			myDB.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EVENT + " (" +
    		"_id integer primary key autoincrement, " +
    		"eventpath text not null, calendarId integer not null);");
			myDB.close();
		} catch(Exception e) {
			ShowAlert(e.getMessage(), "Error");
		}
	}
	
	/**
	 * True only when t_events has at least one row. Any exception, including the missing-table
	 * error on first launch, gives false.
	 */
	private boolean CheckIfDbExists() {
		try {
			Cursor c;
			myDB = openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);			
			//Getting first entry
			c = myDB.rawQuery("SELECT _id FROM " + TABLE_EVENT + ";", null);
			c.moveToFirst();
			myDB.close();
			
			if(c == null) {
				c.close();
				return false;
			} else if(c.getCount() <= 0) {
				c.close();
				return false;
			}
			c.close();
			return true;
			
		} catch(Exception e) {
		}
		return false;
	}
	
	/**
	 * This is created with the activity on the UI thread, so handleMessage can dismiss and show
	 * dialogs. An error that the worker showed takes the place of the finish message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// pd is set by the click listener before the thread starts, so it is not null here.
			pd.dismiss();
			pd = null;
			// Reset so the next run starts without an error flag. The error alert shown earlier
			// replaces the finished dialog.
			if(failed)
				failed = false;
			else if(isAdding)
				ShowFinished();
			else
				ShowFinishedRemoved();
        }
    };

	View.OnClickListener mDeleteButtonListener = new View.OnClickListener() {
		public void onClick(View viewParam){
			try {
				// ProgressDialog.show already displays it. setCancelable(false) keeps Back from
				// closing it while the worker runs.
				pd = ProgressDialog.show(main.this, "", "Please wait...", true);
				pd.setCancelable(false);
				pd.show();
				// Like the add listener, but always removes.
				isAdding = false;
				setWorkingCalendar();
				
	            Thread thread = new Thread(main.this);
	            thread.start();
			} catch (Exception e) {
				e.printStackTrace(); 
				ShowAlert(e.getMessage(), "Error");
			}
		}
	};
	
	View.OnClickListener mAddButtonListener = new View.OnClickListener() {
		public void onClick(View viewParam){
			try {
				pd = ProgressDialog.show(main.this, "", "Please wait...", true);
				pd.setCancelable(false);
				pd.show();
				// With stored events the single button removes them instead of adding.
				if(dbexists)
					isAdding = false;
				else
					isAdding = true;
				
				// calId must be set before start(), so the worker reads the chosen calendar.
				setWorkingCalendar();
				
	            Thread thread = new Thread(main.this);
	            thread.start();
			} catch (Exception e) {
				e.printStackTrace(); 
				ShowAlert(e.getMessage(), "Error");
			}
		}
	};	
	
	public void ShowAlert (final String msg, final String title) {
		// Dialogs are made on the UI thread; from the worker the alert is posted there.
		if(Looper.myLooper() != Looper.getMainLooper()) {
			// failed is written before the worker sends its handler message, so handleMessage sees
			// it. The call then re-posts itself to the UI thread.
			failed = true;
			runOnUiThread(new Runnable() {
				public void run() {
					ShowAlert(msg, title);
				}
			});
			return;
		}
		AlertDialog.Builder msgBuilder = new AlertDialog.Builder(this);
		msgBuilder.setTitle(title);
		msgBuilder.setCancelable(true);
		msgBuilder.setMessage(msg);
		AlertDialog alert = msgBuilder.create();        
		alert.setButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {}
			}
		);
		alert.show();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change locks the activity to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		// Help and about open their own activities. Other items go to the superclass.
		switch(item.getItemId()) {
		case R.id.help:
			Intent i = new Intent(this, help.class);
			startActivity(i);
			break;
		case R.id.about:
			Intent a = new Intent(this, about.class);
			startActivity(a);
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}

    
}
