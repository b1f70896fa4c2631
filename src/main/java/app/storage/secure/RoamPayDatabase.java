package app.storage.secure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * SQLite Helper Class
 * 
 * This class prevents the creation of empty databases
 */
public class RoamPayDatabase extends SQLiteOpenHelper {

	public boolean ready = false;

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#getReadableDatabase()

	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		// ready is set by onCreate. After a fresh database is created, later calls return null
		// instead of an empty database.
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



	/**
	 * The version passed to super is 40. onUpgrade does nothing, so a version change alters no
	 * schema.
	 */
	public static final String DATABASE_NAME = "roampay.db";
	public static final int DATABASE_VERSION = 40;

	public RoamPayDatabase(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Checks whether the database file exists and is readable.
	 */
	public static boolean isDatabasePresent(Context context) {
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		return dbFile.exists() && dbFile.canRead(); 
	}

}
