/*
 * Keeps calendars, events and reminders as SQLite tables in memory, mapping /table to a whole
 * table and /table/N to row N.
 */
package com.android.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's calendar (authority com.android.calendar), written from what main calls.
 * Tables calendars, events and reminders live in an in-memory SQLite database. A path of
 * /table lists or inserts rows; /table/N limits a query or delete to row N.
 */
public class CalendarProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name TEXT, displayname TEXT, url TEXT, selected INTEGER)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, "
				+ "title TEXT, allDay INTEGER, dtstart INTEGER, dtend INTEGER, description TEXT, "
				+ "eventLocation TEXT, hasAlarm INTEGER)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "event_id INTEGER, method INTEGER, minutes INTEGER)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	private static boolean oneRow(Uri uri) {
		return uri.getPathSegments().size() > 1;
	}

	private static String where(Uri uri, String selection) {
		return oneRow(uri) ? DatabaseUtils.concatenateWhere("_id = ?", selection) : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (!oneRow(uri))
			return selectionArgs;
		String[] row = { uri.getLastPathSegment() };
		return selectionArgs == null ? row : DatabaseUtils.appendSelectionArgs(row, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs),
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates always throw here, whereas the phone's calendar provider accepts them.
		throw new UnsupportedOperationException("main never updates the calendar");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
