/*
 * Keeps log events in the log_events table until they are sent, grouped by endpoint. Each
 * operation passes its SQL work as a callback to DatabaseManager. insert caps the table at 600
 * rows by removing the lowest id first. getEndpoints lists the distinct endpoints, getEvents
 * returns up to 10 rows of one endpoint in id order, and delete removes one row by id.
 * SendEventsTask uses the read side in that order: endpoints, then a batch for each endpoint, then
 * deletion of each sent row.
 */
package jp.lorlevik.fluctsdk.logstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.database.DatabaseManager;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;

/**
 * ログイベントを蓄積するためのクラス。
 * <p>
 * !!==== 注意 ====!!! このクラス以下のクラスは必ずしもスレッドセーフではないので取り扱いには注意が必要。
 */
public class LogEventStore {

    private static final String TAG = "a";

    /**
     * Runs every query and write of this class. Each method hands it an anonymous callback that
     * receives the SQLiteDatabase.
     */
    private final DatabaseManager databaseManager;

    public LogEventStore(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * イベントを挿入する。
     * イベントの保存が上限を超えている場合は、古いイベントから削除される。
     *
     * @param event 挿入するイベント
     */
    public void insert(final LogEvent event) {
        databaseManager.executeWrite(new DatabaseManager.LongQuery() {
            @Override
            public long execute(SQLiteDatabase db) {
                // The cap is checked before inserting, and only one row is trimmed per insert.
                // Example: with 600 rows stored, the count test passes, trimOldest leaves 599, and
                // the insert brings the table back to 600.
                final long COUNT_MAXIMUM = 600;
                if (count() >= COUNT_MAXIMUM) {
                    LogEventStore.this.trimOldest(db);
                }
                ContentValues values = new ContentValues();
                values.put("log_event", event.getJsonString());
                values.put("endpoint", event.getEndpoint());
                // created_at is left to the column's default, the current timestamp.
                // Returns the new row id, or -1 if SQLite rejects the row, for example when a NOT
                // NULL column gets null.
                long insertedRowId = db.insert("log_events", null, values);
                LorlevikInternalLog.d(TAG, "inserted " + event + ", " + event.getJsonString());
                return insertedRowId;
            }
        });
    }

    /**
     * Counts all rows of log_events across every endpoint, using DatabaseUtils.queryNumEntries.
     */
    public long count() {
        return databaseManager.executeWrite(new DatabaseManager.LongQuery() {
            @Override
            public long execute(SQLiteDatabase db) {
                return DatabaseUtils.queryNumEntries(db, "log_events");
            }
        });
    }

    /**
     * Finds the smallest _id: the query sorts ascending and longForQuery reads the first column of
     * the first row. That id is narrowed to int and removed through delete, which is a separate
     * DatabaseManager write. Within this class, insert is the only caller, and only once count
     * reports 600 or more rows.
     */
    @VisibleForTesting
    void trimOldest(SQLiteDatabase db) {
        String oldestRowQuery =
                String.format("SELECT %s FROM %s ORDER BY %s",
                        BaseColumns._ID, "log_events", BaseColumns._ID);
        delete((int) DatabaseUtils.longForQuery(db, oldestRowQuery, null));
    }

    /**
     * @return 蓄積されているイベントのエンドポイントを取得する。
     */
    List<String> getEndpoints() {
        // Grouping by endpoint makes the query return each distinct endpoint once. The query
        // requests no ordering.
        return databaseManager.executeQuery(new DatabaseManager.ListQuery<String>() {
            @Override
            public List<String> execute(SQLiteDatabase db) {
                String[] columns = {"endpoint"};
                List<String> results = new ArrayList<>();
                Cursor cursor =
                        db.query("log_events",
                                columns,
                                null,
                                null,
                                "endpoint",
                                null,
                                null,
                                null);
                // A null cursor yields an empty list instead of an exception.
                if (cursor == null) {
                    return results;
                }
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop body
                // never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String endpoint = cursor.getString(0);
                    results.add(endpoint);
                    cursor.moveToNext();
                }
                cursor.close();
                return results;
            }
        });
    }

    List<StoredEvent> getEvents(String endpoint) {
        // Each call reads at most 10 events. SendEventsTask calls this once per endpoint per run,
        // so rows beyond the tenth wait for a later run.
        final int LIMIT_COUNT = 10;
        return getEvents(endpoint, LIMIT_COUNT);
    }

    private List<StoredEvent> getEvents(final String endpoint, final int limit) {
        return databaseManager.executeQuery(new DatabaseManager.ListQuery<StoredEvent>() {
            @Override
            public List<StoredEvent> execute(SQLiteDatabase db) {
                // The column order here fixes the indexes 0, 1 and 2 read in the loop below.
                String[] columns = {BaseColumns._ID, "endpoint", "log_event"};
                String selection = "endpoint = ?";
                String[] selectionArgs = {endpoint};
                // Ascending ids return the oldest rows first, so together with the limit the batch
                // is the endpoint's 10 oldest events.
                String orderBy = BaseColumns._ID + " ASC";
                String limitParam = String.valueOf(limit);
                List<StoredEvent> results = new ArrayList<>();
                Cursor cursor = db.query("log_events",
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        orderBy,
                        limitParam);
                if (cursor == null) {
                    return results;
                }
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(0);
                    String endpoint = cursor.getString(1);
                    String json = cursor.getString(2);
                    StoredEvent event = new StoredEvent(id, endpoint, json);
                    results.add(event);
                    cursor.moveToNext();
                }
                cursor.close();
                return results;
            }
        });
    }

    /**
     * DBから指定のイベントを削除する。
     *
     * @return 削除したレコードの件数
     */
    long delete(final int id) {
        // Returns the number of rows removed: 1 for an existing id and 0 when no row has it.
        return databaseManager.executeWrite(new DatabaseManager.LongQuery() {
            @Override
            public long execute(SQLiteDatabase db) {
                String whereClause = BaseColumns._ID + " = ?";
                String[] whereArgs = {String.valueOf(id)};
                return db.delete("log_events", whereClause, whereArgs);
            }
        });
    }

    /**
     * One row read back from log_events: its id, used by delete, its endpoint, and the stored
     * event JSON that SendEventsTask joins into a request body.
     */
    static class StoredEvent {
        final int id;
        final String endpoint;
        final String json;

        StoredEvent(int id, String endpoint, String json) {
            this.id = id;
            this.endpoint = endpoint;
            this.json = json;
        }
    }
}
