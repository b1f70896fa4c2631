/*
 * Opens a SQLite database through SQLiteOpenHelper but returns null from both accessors once
 * onCreate has run. The call that creates a new database file still returns it, and later calls
 * then return null. onUpgrade does nothing, so version changes leave the schema as it is.
 */
package app.storage.secure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class prevents the creation of empty databases
 */
public final class GuardedDbHelper extends SQLiteOpenHelper {

	/**
	 * Set by onCreate; once true, it makes both accessors return null for the rest of this
	 * object's life.
	 */
	public boolean ready = false;

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#getReadableDatabase()

	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		// Checked before super, so the first call that triggers onCreate still returns its
		// database.
		if (ready) return null;
		return super.getReadableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (ready) return null;
		return super.getWritableDatabase();
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase arg0) {
		ready = true;
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		
	}

	public GuardedDbHelper(Context context, String name,
	                SQLiteDatabase.CursorFactory factory, int version){
		// The factory argument is not passed on; null is used instead.
		super(context, name, null, version);

	}


}
