/*
 * Checks that the users table rejects a second row with the same code, and that an upgrade from
 * version 2 to 3 leaves the table empty and usable.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class UsersDbTest {

    private static ContentValues user(String code, String name) {
        ContentValues v = new ContentValues();
        v.put(UsersDb.KEY_CODE, code);
        v.put(UsersDb.KEY_NAME, name);
        return v;
    }

    @Test
    public void codeIsUniqueAndAnUpgradeEmptiesTheTable() {
        SQLiteDatabase db = new UsersHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert(UsersDb.SQLITE_TABLE, null, user("12", "Ann"));
        // insert returns -1 when the unique code conflicts, and the first row stays.
        assertEquals(-1, db.insert(UsersDb.SQLITE_TABLE, null, user("12", "Bob")));
        assertEquals(1, db.query(UsersDb.SQLITE_TABLE, null, null, null, null, null, null).getCount());

        UsersDb.onUpgrade(db, 2, 3);
        assertEquals(0, db.query(UsersDb.SQLITE_TABLE, null, null, null, null, null, null).getCount());
        // The same code is accepted again after the upgrade.
        db.insert(UsersDb.SQLITE_TABLE, null, user("12", "Bob"));
        assertEquals(1, db.query(UsersDb.SQLITE_TABLE, null, null, null, null, null, null).getCount());
    }
}
