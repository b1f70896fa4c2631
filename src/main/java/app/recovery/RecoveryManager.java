package app.recovery;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import app.money.imaging.Logger;
import app.recovery.db.ApiConfig;
import app.recovery.db.DatabaseNames;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The 4.x app's offline transactions: rows of a per-user database file (DatabaseNames) that are
 * sent to the 4.x server (ApiConfig.hostUrl) in a session opened with the user's credentials.
 */
public final class RecoveryManager {
    private static final String TAG = "RecoveryManager";
    private static RecoveryManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Boolean active = Boolean.FALSE;
    private String userName;
    private String sessionId;

    private RecoveryManager(final Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RecoveryManager getInstance(final Context context) {
        if (instance == null) {
            instance = new RecoveryManager(context);
        }
        return instance;
    }

    public void setActive(final Boolean active) {
        this.active = active;
    }

    /**
     * Sends the InitiateSession request (DF48, DF11 user, DF12 password) on a worker thread. The
     * reply map reaches the handler on the main thread: onResult when the server answered, onError
     * (DF39 "4901") when it could not be reached or the manager is inactive.
     */
    public void startSession(final Map<String, String> input, final ResultHandler handler) {
        userName = input.get("DF11");
        sessionId = null;
        new Thread(() -> {
            HashMap<String, String> reply = Boolean.TRUE.equals(active) ? post(input) : null;
            if (reply != null && "0000".equals(reply.get("DF39"))) {
                sessionId = reply.get("SessionId");
            }
            final HashMap<String, String> result = reply;
            mainHandler.post(() -> {
                if (result != null) {
                    handler.onResult(result);
                } else {
                    HashMap<String, String> error = new HashMap<>();
                    error.put("DF48", input.get("DF48"));
                    error.put("DF39", "4901");
                    handler.onError(error);
                }
            });
        }, TAG).start();
    }

    /**
     * Rows waiting in the session user's 4.x database; 0 when it has none or no such file.
     */
    public int getRecordCount() {
        final SQLiteDatabase db = open();
        if (db == null) {
            return 0;
        }
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + DatabaseNames.TABLE_OFFLINE_TRANSACTIONS, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (RuntimeException e) {
            Logger.logException(TAG, e);
            return 0;
        } finally {
            db.close();
        }
    }

    /**
     * Sends each row as a RecordTransaction request in the open session and deletes the rows the
     * server accepted. Blocks; returns how many rows are left.
     */
    public int uploadRecords() {
        final SQLiteDatabase db = open();
        if (db == null) {
            return 0;
        }
        try (Cursor cursor = db.rawQuery("SELECT rowid, * FROM " + DatabaseNames.TABLE_OFFLINE_TRANSACTIONS, null)) {
            while (cursor.moveToNext()) {
                final Map<String, String> request = new HashMap<>();
                // column 0 is the row id, used only to delete the sent row
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    request.put(cursor.getColumnName(i), cursor.getString(i));
                }
                request.put("DF48", "RecordTransaction");
                request.put("SessionId", sessionId);
                final HashMap<String, String> reply = post(request);
                if (reply != null && "0000".equals(reply.get("DF39"))) {
                    db.delete(DatabaseNames.TABLE_OFFLINE_TRANSACTIONS, "rowid = ?",
                            new String[] {String.valueOf(cursor.getLong(0))});
                }
            }
        } finally {
            db.close();
        }
        return getRecordCount();
    }

    private SQLiteDatabase open() {
        final File file = context.getDatabasePath(DatabaseNames.databaseNameFor(userName));
        return userName != null && file.exists() ? SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE) : null;
    }

    /**
     * One JSON object each way; null when the server can't be reached or answers garbage.
     */
    private HashMap<String, String> post(final Map<String, String> request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ApiConfig.hostUrl).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject(request).toString().getBytes(StandardCharsets.UTF_8));
            }
            final InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            final JSONObject json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            final HashMap<String, String> reply = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                reply.put(key, json.optString(key));
            }
            return reply;
        } catch (Exception e) {
            Logger.logException(TAG, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
