package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: contacts and their phone numbers in an in-memory SQLite database. It answers
 * phone_lookup/NUMBER, contacts and data/phones, and inserts into contacts (display_name,
 * starred) and data/phones (contact_id, data1). Tests and the start register it with
 * Robolectric.setupContentProvider; the app's manifest does not name it.
 */
public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPathSegments().get(0);
		if (path.equals("phone_lookup")) {
			// The number must match the stored one exactly, unlike Android's phone lookup, which
			// compares numbers loosely across formatting.
			return db.query("contacts JOIN phones ON contacts._id = phones.contact_id", projection,
					"data1 = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
		}
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0).equals("contacts") ? "contacts" : "phones";
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Deletes nothing and reports 0 rows, unlike Android's provider; update does the same.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
