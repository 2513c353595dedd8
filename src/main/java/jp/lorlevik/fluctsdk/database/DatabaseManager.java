/*
 * Runs a caller-supplied query against a SQLite database obtained from the helper. When no open
 * database is held, each execute method opens a writable one, runs the query and closes it again,
 * so the result is computed before the connection closes.
 */
package jp.lorlevik.fluctsdk.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class DatabaseManager {
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public DatabaseManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public long executeWrite(LongQuery query) {
        long result;
        if (needsOpen()) {
            database = helper.getWritableDatabase();
            result = query.execute(database);
            database.close();
        } else {
            result = query.execute(database);
        }
        return result;
    }

    public <T> List<T> executeQuery(ListQuery<T> query) {
        List<T> result;
        if (needsOpen()) {
            database = helper.getWritableDatabase();
            result = query.execute(database);
            database.close();
        } else {
            result = query.execute(database);
        }
        return result;
    }

    private boolean needsOpen() {
        return database == null || !database.isOpen();
    }

    public interface LongQuery {
        long execute(SQLiteDatabase database);
    }

    /**
     * Implementations must build the full List inside execute, since the database may be closed
     * right after it returns.
     */
    public interface ListQuery<T> {
        List<T> execute(SQLiteDatabase database);
    }
}
