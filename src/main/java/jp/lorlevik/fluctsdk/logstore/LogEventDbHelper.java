/*
 * Opens the SQLite database at schema version 2 and defines the log_events table, with one row per
 * event holding its endpoint, its JSON text and its creation time. Any version change, upgrade or
 * downgrade, drops the table and creates it again. Stored events are therefore discarded rather
 * than migrated.
 */
package jp.lorlevik.fluctsdk.logstore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogEventDbHelper extends SQLiteOpenHelper {
    public LogEventDbHelper(Context context) {
        super(context, "lorlevikSDK.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE log_events (" +
                        "_id INTEGER PRIMARY KEY, " +
                        "endpoint TEXT NOT NULL, " +
                        "log_event TEXT NOT NULL, " +
                        "created_at DATETIME DEFAULT CURRENT_TIMESTAMP);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAndRecreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAndRecreate(db);
    }

    private void dropAndRecreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS log_events");
        // onCreate runs after the drop so the table exists again with the current schema.
        onCreate(db);
    }
}
