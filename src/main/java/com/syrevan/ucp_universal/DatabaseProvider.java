/*
 * Exposes the unit database through a ContentProvider whose callers send finished SQL. query runs
 * the selection string, insert runs the statement stored under key "0", delete runs its selection
 * argument, and update runs a numbered batch in one transaction. The URI only scopes the change
 * notifications that each write sends. The helper is a static field, created in onCreate, which
 * also rebuilds the database when the stored version is in the range 10 to 14.
 */
package com.syrevan.ucp_universal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DatabaseProvider extends ContentProvider {

	private static UnitDatabaseHelper database = null;
	private static final UriMatcher uriMatcher;

	public static final Uri CONTENT_URI = Uri.parse("content://com.syrevan.ucp");

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.syrevan.ucp", "units", 1);
		uriMatcher.addURI("com.syrevan.ucp", "categories", 10);
	}

	public DatabaseProvider() {
	}

	@Override
	public int delete(Uri uri, String sql, String[] selectionArgs) {
		// The selection parameter is run as a whole statement, and the method always returns 1
		// however many rows changed.
		database.getWritableDatabase().execSQL(sql);
		getContext().getContentResolver().notifyChange(uri, null);
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		database.getWritableDatabase().execSQL(values.getAsString("0"));
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	@Override
	public boolean onCreate() {
		database = new UnitDatabaseHelper(getContext());
		// Reads the first row of the Version table. VersionNumber is parsed from its string form,
		// so a non-numeric value throws NumberFormatException.
		Cursor versionCursor = database.getReadableDatabase().rawQuery("SELECT * FROM Version", null);
		if (versionCursor.moveToFirst()) {
			int databaseVersionNumber = Integer
					.parseInt(versionCursor.getString(versionCursor.getColumnIndexOrThrow("VersionNumber")));
			versionCursor.close();
			// The three nested checks pass only for versions 10 to 14. Version 12 deletes and
			// recreates the database, while 9, 15 or 120 keep it.
			if (databaseVersionNumber < 15) {
				if (databaseVersionNumber >= 10) {
					if (databaseVersionNumber < 100) {
						database.deleteDatabase();
						database = new UnitDatabaseHelper(getContext());
					}
				}
			}
		}
		else {
			versionCursor.close();
		}

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		try {
			// The selection string is run as the complete query. Any RuntimeException, including
			// SQLiteException, makes the caller receive null instead of a cursor.
			cursor = database.getReadableDatabase().rawQuery(selection, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		catch (RuntimeException e) {
			cursor = null;
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase sqldatabase = database.getWritableDatabase();
		// Statements sit under the keys "0" to size-1; size 3 runs the values at "0", "1" and "2"
		// in that order. A missing or zero size returns 0 without touching the database.
		Integer size = values.getAsInteger("size");
		if (size == null || size == 0)
			return 0;
		// The batch commits as a whole. If any statement throws, endTransaction runs without
		// success, which rolls the batch back, and the exception propagates, so no notification is
		// sent.
		sqldatabase.beginTransaction();
		try {
			for (int i = 0; i < size; i++) {
				sqldatabase.execSQL(values.getAsString(Integer.toString(i)));
			}
			sqldatabase.setTransactionSuccessful();
		}
		finally {
			sqldatabase.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return 1;
	}

}
