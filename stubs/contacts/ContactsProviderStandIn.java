/*
 * Stand-in for the device's contacts provider (the `com.android.contacts` authority of
 * ContactsContract), which belongs to the phone and not to this app. It answers only what the app
 * asks: Contacts (starred, name filter), Data rows by lookup key (the name and phone rows), a
 * phone row as the contact picker hands it back, PhoneLookup by number, and the photo files behind PHOTO_URI and PHOTO_THUMBNAIL_URI.
 *
 * The contacts come from stubs/contacts/contacts.txt (its header gives the format; the system
 * property contacts.data names another file), loaded into an in-memory SQLite database when the
 * provider is created; photos are image files in the same folder. The default path is relative
 * to the working directory, the repository root.
 *
 * Register it under the authority as the device has it, e.g. under Robolectric:
 *     Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContactsProviderStandIn extends ContentProvider {

	private File dir;

	private static final int CONTACTS = 1;
	private static final int DATA = 2;
	private static final int PHONE_LOOKUP = 3;
	private static final int THUMBNAIL = 4;
	private static final int DISPLAY_PHOTO = 5;
	private static final int PHONE = 6;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
		matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", THUMBNAIL);
		matcher.addURI(ContactsContract.AUTHORITY, "display_photo/#", DISPLAY_PHOTO);
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONE);
	}

	/**
	 * Like the device's provider, a number matches on its last 7 digits (all of them when it has
	 * fewer), so "+31 6 1234 5678" and "0612345678" are the same number.
	 */
	private static final int MIN_MATCH = 7;

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		StringBuilder dataCols = new StringBuilder();
		for (int i = 1; i <= 15; i++)
			dataCols.append(", data").append(i).append(" TEXT");
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
				+ " starred INTEGER, photo TEXT, photo_uri TEXT, photo_thumb_uri TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT"
				+ dataCols + ", min_match TEXT)");
		db.execSQL("CREATE VIEW view_data AS SELECT data.*, lookup, display_name, starred, photo_uri,"
				+ " photo_thumb_uri FROM data JOIN contacts ON contacts._id = data.contact_id");
		File file = new File(System.getProperty("contacts.data", "stubs/contacts/contacts.txt"));
		dir = file.getParentFile();
		try {
			load(file);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private void load(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			ContentValues v = new ContentValues();
			if (f[0].equals("contact")) {
				v.put("lookup", f[1]);
				v.put("starred", Integer.parseInt(f[2]));
				v.put("display_name", f[4]);
				long id = db.insert("contacts", null, v);
				if (!f[3].equals("-")) {
					v.clear();
					v.put("photo", f[3]);
					v.put("photo_uri", Uri.withAppendedPath(ContactsContract.DisplayPhoto.CONTENT_URI, "" + id).toString());
					v.put("photo_thumb_uri", Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id + "/photo").toString());
					db.update("contacts", v, "_id = ?", new String[] { "" + id });
				}
				v.clear();
				v.put("contact_id", id);
				v.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
				v.put("data1", f[4]);
				db.insert("data", null, v);
			} else if (f[0].equals("phone")) {
				v.put("contact_id", contactId(f[1]));
				v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
				v.put("data1", f[3]);
				v.put("data2", f[2]);
				if (f.length > 4)
					v.put("data3", f[4]);
				v.put("min_match", minMatch(f[3]));
				db.insert("data", null, v);
			}
		}
	}

	private long contactId(String lookup) {
		try (Cursor c = db.query("contacts", new String[] { "_id" }, "lookup = ?", new String[] { lookup }, null, null, null)) {
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	/** null for a number without digits, which then matches nothing. */
	static String minMatch(String number) {
		String digits = number.replaceAll("[^0-9]", "");
		if (digits.length() == 0)
			return null;
		return digits.length() > MIN_MATCH ? digits.substring(digits.length() - MIN_MATCH) : digits;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (matcher.match(uri)) {
			case CONTACTS:
				qb.setTables("contacts");
				break;
			case DATA:
				qb.setTables("view_data");
				break;
			case PHONE:
				qb.setTables("view_data");
				selection = "_id = ?";
				selectionArgs = new String[] { uri.getLastPathSegment() };
				break;
			case PHONE_LOOKUP:
				qb.setTables("contacts");
				selection = "_id IN (SELECT contact_id FROM data WHERE mimetype = ? AND min_match = ?)";
				selectionArgs = new String[] { Phone.CONTENT_ITEM_TYPE, minMatch(uri.getLastPathSegment()) };
				if (selectionArgs[1] == null)
					selectionArgs[1] = "";
				break;
			default:
				throw new IllegalArgumentException("Unknown contacts URI " + uri);
		}
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int what = matcher.match(uri);
		if (what != THUMBNAIL && what != DISPLAY_PHOTO)
			throw new FileNotFoundException(uri.toString());
		String id = what == THUMBNAIL ? uri.getPathSegments().get(1) : uri.getLastPathSegment();
		String photo = null;
		try (Cursor c = db.query("contacts", new String[] { "photo" }, "_id = ?", new String[] { id }, null, null, null)) {
			if (c.moveToFirst())
				photo = c.getString(0);
		}
		if (photo == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(dir, photo), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	// The app never writes to the device's contacts; new contacts go through the device's own
	// insert screen.

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
