package com.elronix.softphonelib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens the database holding the speeddials table that SoftPhoneActivity reads and writes. The
 * columns follow allColumns there: _id, name, number, authkey.
 */
public class SpeedDialHelper extends SQLiteOpenHelper {
	private static final String LOG_TAG = "SpeedDialHelper";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "speeddials.db";
	public static final String TABLE_SPEEDDIALS = "speeddials";

	private static final String DATABASE_CREATE =
			"CREATE TABLE if not exists " + TABLE_SPEEDDIALS + " (" +
					"_id integer PRIMARY KEY autoincrement," +
					"name text," +
					"number text," +
					"authkey text" +
			");";

	public SpeedDialHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * A version change drops the stored rows, so the device has to pair again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPEEDDIALS);
		onCreate(db);
	}
}
