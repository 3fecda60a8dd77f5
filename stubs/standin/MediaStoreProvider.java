/*
 * Keeps one images table in an in-memory SQLite database, and query ignores the uri, so any path
 * reads that table.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks: the images
 * table behind MediaStore.Images.Media.EXTERNAL_CONTENT_URI, kept in SQLite. It is the host's
 * part, registered by the host (Robolectric.setupContentProvider), not by the app's manifest.
 */
public class MediaStoreProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
						+ " bucket_display_name TEXT, date_added INTEGER, mime_type TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return helper.getReadableDatabase().query("images", projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	/** Fills the album (the folder that holds the file) and the time added when not given. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		String data = row.getAsString(MediaStore.Images.Media.DATA);
		if (!row.containsKey(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) && data != null) {
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new File(data).getParentFile().getName());
		}
		if (!row.containsKey(MediaStore.Images.Media.DATE_ADDED)) {
			row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		}
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert("images", null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes no rows, unlike the media store.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Removes no rows, unlike the media store.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/image";
	}
}
