package com.elronix.softphonelib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Serves the Users table of {@link UsersHelper} to the users lists and details through
 * CONTENT_URI, the only URI it answers. The engine fills the table through insert, bulkInsert, update and delete; each
 * change notifies CONTENT_URI so open loaders reload.
 */
public class UsersProvider extends ContentProvider {

	public static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".UsersProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/users");

	private UsersHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new UsersHelper(getContext());
		return true;
	}

	/**
	 * Selection, arguments and sort order are passed to SQLite as given; an empty selection
	 * returns every row.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(UsersDb.SQLITE_TABLE);
		Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".users";
	}

	/**
	 * A row whose code is already stored is rejected by UNIQUE(code); null comes back then.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = dbHelper.getWritableDatabase().insert(UsersDb.SQLITE_TABLE, null, values);
		if (id == -1)
			return null;
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
	}

	/**
	 * All rows go in one transaction, so the lists reload once for the whole set.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				if (db.insert(UsersDb.SQLITE_TABLE, null, value) != -1)
					count++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().update(UsersDb.SQLITE_TABLE, values, selection,
				selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(UsersDb.SQLITE_TABLE, selection,
				selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}
}
