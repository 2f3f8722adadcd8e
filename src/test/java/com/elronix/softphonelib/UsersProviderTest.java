package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class UsersProviderTest {

    private static ContentValues user(String code, String name, String fav) {
        ContentValues v = new ContentValues();
        v.put(UsersDb.KEY_CODE, code);
        v.put(UsersDb.KEY_NAME, name);
        v.put(UsersDb.KEY_NUMBER, "2" + code);
        v.put(UsersDb.KEY_FAV, fav);
        return v;
    }

    private static String names(Cursor c) {
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(c.getColumnIndexOrThrow("name"))).append(' ');
        c.close();
        return sb.toString().trim();
    }

    /** The engine fills the table; the users list reads it back, favourites first, then filtered. */
    @Test
    public void usersListIsSortedFilteredAndNotified() {
        Robolectric.buildContentProvider(UsersProvider.class).create(UsersProvider.AUTHORITY);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        final boolean[] changed = { false };
        cr.registerContentObserver(UsersProvider.CONTENT_URI, false, new ContentObserver(null) {
            @Override public void onChange(boolean selfChange) { changed[0] = true; }
        });

        assertEquals(3, cr.bulkInsert(UsersProvider.CONTENT_URI, new ContentValues[] {
                user("11", "bob", "0"), user("12", "Joanna", "0"), user("13", "Ann", "1") }));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed[0]);

        String[] projection = { "_id", "code", "name", "number", "photo" };
        String sort = "fav DESC, name COLLATE NOCASE ASC";
        assertEquals("Ann bob Joanna",
                names(cr.query(UsersProvider.CONTENT_URI, projection, "", null, sort)));
        assertEquals("Ann Joanna", names(cr.query(UsersProvider.CONTENT_URI, projection,
                "name LIKE ?", new String[] { "%ann%" }, sort)));

        ContentValues fav = new ContentValues();
        fav.put(UsersDb.KEY_FAV, "1");
        assertEquals(1, cr.update(UsersProvider.CONTENT_URI, fav, "code = ?", new String[] { "12" }));
        assertEquals("Ann Joanna bob",
                names(cr.query(UsersProvider.CONTENT_URI, projection, "", null, sort)));
    }
}
