/*
 * Defines the SQLite schema for a Users table and static create and upgrade routines that build it
 * or drop and rebuild it.
 */
package com.elronix.softphonelib;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UsersDb
{
	private static final String LOG_TAG = "UsersDb";
	public static final String SQLITE_TABLE = "Users";
	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CODE = "code";
	public static final String KEY_NAME = "name";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_PHOTO = "photo";
	public static final String KEY_TYPE = "type";
	public static final String KEY_FAV = "fav";

	/**
	 * Columns other than _id have no declared type, so SQLite stores values as given; UNIQUE on
	 * code rejects a second row with the same code, and IF NOT EXISTS makes a repeated create
	 * harmless.
	 */
	private static final String DATABASE_CREATE =
	        "CREATE TABLE if not exists " + SQLITE_TABLE + " (" +
	                KEY_ROWID +" integer PRIMARY KEY autoincrement," +
	                KEY_CODE + "," +
	                KEY_NAME + "," +
	                KEY_NUMBER + "," +
	                KEY_PHOTO + "," +
	                KEY_TYPE + "," +
	                KEY_FAV + ", UNIQUE (" + KEY_CODE +")" +
	        ");";
	 
	 public static void onCreate(SQLiteDatabase db) 
	 {
		 Log.w(LOG_TAG, DATABASE_CREATE);
		 db.execSQL(DATABASE_CREATE);
	 }

	 public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	 {
		 Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
		 + newVersion + ", which will destroy all old data");
		 // Any version change drops the table and every row in it, then recreates it empty.
		 db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE);
		 onCreate(db);
	 }

}
