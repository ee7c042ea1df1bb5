/*
 * Keeps favorite tracks in a SQLite table, one row per insert, with the title as the lookup key
 * for deleting and for isFavorite. open must be called before any other method, because db is set
 * only there; close releases the helper's database. The explicit flag is stored as the integer 1
 * or 0.
 */
package nl.telsarex.androidMusicAppHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The favorite tracks, kept in a SQLite table keyed by the track's title.
 */
public class FavoritesDBAdapter {

	private static final String DATABASE_NAME = "favorites.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "favorites";
	/**
	 * title is NOT NULL but not UNIQUE, so inserting the same title twice makes two rows, and
	 * deleteRecord then removes both.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, artist TEXT,"
			+ " track_title TEXT, cover_art_s TEXT, cover_art_m TEXT, cover_art_L TEXT,"
			+ " preview TEXT, release TEXT, explicit INTEGER)";

	private final DatabaseHelper helper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public FavoritesDBAdapter(Context context) {
		helper = new DatabaseHelper(context);
	}

	public FavoritesDBAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	public long insertRecord(String title, String artist, String trackTitle, String coverS,
			String coverM, String coverL, String preview, String release, boolean explicit) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("artist", artist);
		values.put("track_title", trackTitle);
		values.put("cover_art_s", coverS);
		values.put("cover_art_m", coverM);
		values.put("cover_art_L", coverL);
		values.put("preview", preview);
		values.put("release", release);
		values.put("explicit", explicit ? 1 : 0);
		// Returns the new row id, or -1 if SQLite rejects the insert (for example a null title).
		return db.insert(TABLE, null, values);
	}

	public boolean deleteRecord(String title) {
		return db.delete(TABLE, "title = ?", new String[] { title }) > 0;
	}

	public boolean isFavorite(String title) {
		Cursor c = db.query(TABLE, new String[] { "_id" }, "title = ?", new String[] { title },
				null, null, null);
		// Only the count matters; the cursor is closed before returning so it is not leaked.
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	public Cursor getAllRecords() {
		// Ordered by _id, which is insertion order. The caller owns the returned cursor and must
		// close it.
		return db.query(TABLE, null, null, null, null, null, "_id");
	}
}
