/*
 * Opens the "Users" SQLite database at schema version 3 and hands table creation and upgrades to
 * UsersDb's static methods.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An implementation of {@link SQLiteOpenHelper} that passes its calls to {@link UsersDb}
 */
public class UsersHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * is opened.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "Users";

    UsersHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        UsersDb.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        UsersDb.onUpgrade(db, oldVersion, newVersion);
    }
}
