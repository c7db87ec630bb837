/*
 * Keeps internet radio stations in one SQLite table whose name and url columns are each UNIQUE, so
 * the database itself refuses duplicates and addSite only reports the refusal. SQLiteOpenHelper
 * creates the table on first open, and each method gets the database from the helper when it is
 * called, so no separate open step is needed.
 */
package com.pelravia.rawplay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The internet radio stations. A name or a URL stands in the table once.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "netradio.db";
	private static final String TABLE_SITES = "sites";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_URL = "url";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_SITES + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
				+ KEY_NAME + " TEXT UNIQUE, " + KEY_URL + " TEXT UNIQUE)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every stored station rather than migrating the rows.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SITES);
		onCreate(db);
	}

	/** False when the station's name or URL is there already. */
	public boolean addSite(netRadioSite site) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, site.getName());
		values.put(KEY_URL, site.getURL());
		// SQLiteDatabase.insert returns -1 instead of throwing when a UNIQUE constraint fails, so
		// a repeated name or URL yields false.
		return getWritableDatabase().insert(TABLE_SITES, null, values) != -1;
	}

	/** Every station in the order they were added, or null when there is none. */
	public List<netRadioSite> getAllsites() {
		List<netRadioSite> sites = new ArrayList<netRadioSite>();
		// The projection order makes column 0 the name and column 1 the url in the loop below.
		Cursor cursor = getReadableDatabase().query(TABLE_SITES, new String[] { KEY_NAME, KEY_URL },
				null, null, null, null, KEY_ID);
		while (cursor.moveToNext())
			sites.add(new netRadioSite(cursor.getString(0), cursor.getString(1)));
		cursor.close();
		return sites.isEmpty() ? null : sites;
	}

	/** False when no station has that name. */
	public boolean deleteSite(String name) {
		// The name is bound as an argument, so a name with a quote such as Rock's matches
		// literally; because names are unique, at most one row is removed.
		return getWritableDatabase().delete(TABLE_SITES, KEY_NAME + " = ?", new String[] { name }) > 0;
	}
}
