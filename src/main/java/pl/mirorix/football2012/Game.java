/*
 * Holds one match from the schedule (id, home and away team names, group, stadium) plus its start
 * and end instants in epoch milliseconds. The parser in main fills an instance one tag at a time
 * through the setters. setDate reads the given wall-clock time in the CET zone and stores the
 * start and an end two hours later. main reads the getters when it builds a calendar event.
 */
package pl.mirorix.football2012;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Game {
	
	static SimpleDateFormat FORMATTER =
			new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");

	private Integer gameId;
	private String home;
	private String away;
	private String group;
	private String location;
	/**
	 * Start instant in milliseconds since the epoch. Only setDate writes it, so it stays 0 until
	 * setDate is called; endate follows the same rule.
	 */
	private long stdate;
	private long endate;
	
	public Game() {		
	}
	
	public Integer getGameId() {
		return gameId;
	}
	public void setGameId(Integer gId) {
		gameId = gId;
	}
	public String getHome() {
		return home;
	}
	public void setHome(String h) {
		home = h;
	}
	public String getAway() {
		return away;
	}
	public void setAway(String a) {
		away = a;
	}	
	public String getGroup() {
		return group;
	}
	public void setGroup(String g) {
		group = g;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String l) {
		location = l;
	}
	
	public long getStDate() {
		return stdate;
	}
	/**
	 * month is 1-based, as in the schedule XML. The switch maps 1..12 to the calendar's 0-based
	 * months, and any other value leaves mnth at 0 (January). Example: setDate(2012, 6, 8, 18, 0)
	 * gives 8 June 18:00 CET as stdate and 20:00 CET as endate.
	 */
	public void setDate(int year, int month, int day, int hours, int mins) {
		GregorianCalendar gcStart = new GregorianCalendar();
		// clear() zeroes every field, so seconds and milliseconds are 0 and stdate falls on the
		// exact minute.
		gcStart.clear();
		int mnth = 0;
		switch (month) {
		case 1: mnth = 0; break;
		case 2: mnth = 1; break;
		case 3: mnth = 2; break;
		case 4: mnth = 3; break;
		case 5: mnth = 4; break;
		case 6: mnth = 5; break;
		case 7: mnth = 6; break;
		case 8: mnth = 7; break;
		case 9: mnth = 8; break;
		case 10: mnth = 9; break;
		case 11: mnth = 10; break;
		case 12: mnth = 11; break;
		}
		// The zone is set before the fields, so the numbers are read as CET wall-clock time,
		// whatever the device zone is.
		gcStart.setTimeZone(TimeZone.getTimeZone("CET"));
		gcStart.set(year, mnth, day, hours, mins);
		
		//Passing the date to the default timezone on the device
		if(!gcStart.getTimeZone().hasSameRules(TimeZone.getDefault())) {
			GregorianCalendar thisCal = new GregorianCalendar();
			thisCal.setTimeZone(TimeZone.getDefault());
			thisCal.setTimeInMillis(gcStart.getTimeInMillis());
		}
		stdate = gcStart.getTimeInMillis();
		// Adding on the calendar rather than to the long rolls over to the next day correctly for
		// late kick-offs.
		gcStart.add(GregorianCalendar.HOUR_OF_DAY, 2);
		endate = gcStart.getTimeInMillis();
	}
	public long getEnDate() {
		return endate;
	}
	
	/**
	 * Clones the game object.
	 * @return new object of this Game
	 */
	public Game copy() {
		Game copy = new Game();
		
		// Each of the seven fields is copied. Integer and String are immutable, so the copy and
		// the original share no mutable state.
		copy.gameId = this.gameId;
		copy.home = this.home;
		copy.away = this.away;
		copy.location = this.location;
		copy.stdate = this.stdate;
		copy.endate = this.endate;
		copy.group = this.group;
		
		return copy;
	}
}
