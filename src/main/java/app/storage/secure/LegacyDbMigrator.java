/*
 * Moves a legacy database to its new name and carries its configuration values into the new
 * database. migrateIfNeeded opens the old file through LegacyDbHelper and reads the configuration
 * rows. It XORs each value with xorWithKey, decrypts it with decryptSha1 and deserializes it. The
 * rows are grouped by config_type and property_id. Next it renames the old file to the name that
 * ShopDatabase.hashKey gives and deletes its journal. If any values were read, it replaces the
 * configuration table of the given ShopDatabase with them.
 */
package app.storage.secure;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.money.imaging.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LegacyDbMigrator {
	/**
	 * Reads the old file, named from sha1Base64 of the config key; its cipher uses that key as
	 * appId, with null secret and seed.
	 */
	public static class LegacyDbHelper extends SQLiteOpenHelper {
		public final DeviceCipher cipher;
		public static final String TAG = LegacyDbHelper.class.getSimpleName();

		/**
		 * Once onCreate runs, both accessors return null from then on.
		 */
		public boolean created = false;

		public static File getDbFile(Context context, String configKey) {
			return context.getDatabasePath(ShopDatabase.databaseFileName(DeviceCipher.sha1Base64(configKey)));
		}
		public static File getJournalFile(Context context, String configKey) {
			return context.getDatabasePath(ShopDatabase.databaseFileName(DeviceCipher.sha1Base64(configKey)) + "-journal");
		}

		@Override
		public synchronized SQLiteDatabase getReadableDatabase() {
			if (created) return null;
			return super.getReadableDatabase();
		}

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			if (created) return null;
			return super.getWritableDatabase();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			created = true;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int a, int b) {}

		public LegacyDbHelper(Context context, String key) {
			super(context, ShopDatabase.databaseFileName(DeviceCipher.sha1Base64(key)), null, 4);
			cipher = new DeviceCipher(context, key, null, null);
		}
	}
	public static boolean migrateIfNeeded(Context context, String configKey, ShopDatabase future) {
		Logger.log("d", "Entering migrateIfNeeded", Logger.LogLevel.DEBUG);
		// The old file must both exist and be readable; otherwise nothing is touched and false is
		// returned.
		if (LegacyDbHelper.getDbFile(context, configKey).exists() &&
		    LegacyDbHelper.getDbFile(context, configKey).canRead()) {
			LegacyDbHelper oldDb = new LegacyDbHelper(context, configKey);
			SQLiteDatabase db = oldDb.getReadableDatabase();
			HashMap<Integer, Map<Integer, Serializable>> configuration = null;
			if (db != null) {
				Cursor cu = null;
				try {
					// A failing query leaves cu null, so no values are read, but the file is still
					// renamed below.
					cu = ShopDatabase.queryConfiguration(db);
				} catch (Exception e) {
					Logger.log(LegacyDbHelper.TAG, "configuration table doesn't exist", Logger.LogLevel.DEBUG);
				}
				if (cu != null) {
					int currentRecordId = -1;
					Map<Integer, Serializable> innerTable = null;
					configuration = new HashMap<Integer, Map<Integer, Serializable>>();
					if (cu.moveToFirst()) {
						do {
							int recordId = cu.getInt(cu.getColumnIndex("config_type"));
							// A new inner map starts whenever config_type differs from the row
							// before, so rows must come ordered by type; a type seen again later
							// replaces its earlier map.
							if (innerTable == null || currentRecordId != recordId) {
								innerTable = new HashMap<Integer, Serializable>();
								configuration.put(recordId, innerTable);

							}
							ObjectInputStream ois;
							try {
								byte[] data = cu.getBlob(cu.getColumnIndex("property_value"));
								try {
									// If decryption throws, data keeps the raw column value and
									// deserialization is still tried on it.
									data = oldDb.cipher.decryptSha1(
										DeviceCipher.xorWithKey(data));
								} catch (Exception e) {
									Logger.logException(LegacyDbHelper.TAG, e);
								}
								ByteArrayInputStream bais =
									new ByteArrayInputStream(data);
								ois = new ObjectInputStream(bais);
								innerTable.put(
									cu.getInt(cu.getColumnIndex("property_id")),
									(Serializable) ois.readObject());
							} catch (IOException | ClassNotFoundException e) {
								// A row that fails to deserialize is skipped while the loop goes
								// on.
								Logger.logException(LegacyDbHelper.TAG, e);
							}
							currentRecordId = recordId;
						} while (cu.moveToNext());
					}
					if (cu != null && !cu.isClosed()) cu.close();
				}
				db.close();
			} else {
				Logger.log(LegacyDbHelper.TAG, "getReadableDatabase failed", Logger.LogLevel.DEBUG);
			}
			oldDb.close();
			// Target name comes from ShopDatabase.hashKey instead of sha1Base64, so after the
			// rename the old-name check fails and the migration does not run again.
			File dbFile = context.getDatabasePath(ShopDatabase.databaseFileName(ShopDatabase.hashKey(configKey)));
			Logger.log(LegacyDbHelper.TAG, "renaming from: " + LegacyDbHelper.getDbFile(context, configKey).getAbsolutePath() + " to: " + dbFile.getAbsolutePath(), Logger.LogLevel.DEBUG);
			LegacyDbHelper.getDbFile(context, configKey).renameTo(dbFile);
			Logger.log(LegacyDbHelper.TAG, "removeJournal for " + LegacyDbHelper.getJournalFile(context, configKey).getAbsolutePath(), Logger.LogLevel.DEBUG);
			LegacyDbHelper.getJournalFile(context, configKey).delete();
			String wifimacConf = "loading encrypted config values failed";
			if (configuration != null && configuration.size() > 0) {
				boolean success = false;
				SQLiteDatabase sdb = future.getWritableDatabase();
				if (sdb != null) {
					// Existing configuration rows are deleted before the old values are written,
					// so the new table holds only the migrated entries.
					sdb.delete("configuration", null, null);
					success = future.writeConfigurationValues(new HashMap<Integer, Map<Integer, ? extends Serializable>>(configuration));
				}
				wifimacConf = "applying old config values " + (success? "success" : "failure");
			}
			Logger.log("d", wifimacConf, Logger.LogLevel.DEBUG);
			// Returns true whenever the old file was found, whether reading, renaming or writing
			// succeeded or not.
			return true;
		}
		Logger.log("d", "migration not needed", Logger.LogLevel.DEBUG);
		return false;
	}
}
