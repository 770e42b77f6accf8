/*
 * Keeps a list of recently opened files in a SQLite table named Hisrories, one row per path with a
 * display name and an integer Number that sets the order. Each public method opens its own
 * DatabaseHelper and closes it before returning, so no connection is held between calls. Positions
 * given to removeEntry and moveEntry index the list from getAllEntries, which sorts by Number
 * ascending. saveEntry appends a new path after the highest Number, or updates name and path in
 * place when the path is already stored. moveEntry rewrites every Number as 0..n-1 after a
 * reorder.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近開いたファイルのデータベースです。
 */
public class HistoryDatabase {
    /**
     * Plain row holder: id mirrors the _id primary key and number the Number sort key.
     */
    public static class HistoryEntry {
        public long id;
        public String name;
        public String path;
        public int number;
    }

    /**
     * Schema version 1; onUpgrade does nothing, so raising DATABASE_VERSION would leave the
     * existing table as it is.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private final static String DATABASE_NAME = "history.db";
        private final static int DATABASE_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Hisrories ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "Name TEXT ,"
                    + "Path TEXT ,"
                    + "Number INTEGER "
                    + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // do nothing
        }
    }

    private Context context;

    public HistoryDatabase(Context context) {
        this.context = context;
    }

    /**
     * Writes the Number of one row; moveEntry calls it once per entry, and each call opens and
     * closes its own helper.
     */
    private void updateNumber(long id, int number) {
        SQLiteOpenHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Number", number);
        try {
            db.update("Hisrories", values, "_id = " + id, null);
        } finally {
            helper.close();
        }
    }

    /**
     * getAllEntries sorts by Number ascending, so the last element holds the highest Number; an
     * empty table yields 0, so the first insert gets Number 1.
     */
    private int getLastNumber() {
        List<HistoryEntry> entries = getAllEntries();
        if (entries.size() == 0) {
            return 0;
        } else {
            return entries.get(entries.size() - 1).number;
        }
    }

    /**
     * Builds a SQL string literal by doubling embedded single quotes, e.g. O'Neil becomes
     * 'O''Neil'.
     */
    private String quote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /**
     * データベースの全情報を削除します。
     */
    public void clearHistory() {
        SQLiteOpenHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        try {
            db.delete("Hisrories", null, null);
        } finally {
            helper.close();
        }
    }

    /**
     * 履歴情報から情報を削除します。
     *
     * @param position 位置
     * @return 成功時に真
     */
    public boolean removeEntry(int position) {
        // 削除対象のidを取得
        List<HistoryEntry> entries = getAllEntries();
        // Accepts only 0..size-1; on an empty table size-1 is -1, so every position fails.
        if (position < 0 || position > entries.size() - 1) {
            return false;
        }
        long id = entries.get(position).id;

        SQLiteOpenHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        try {
            // The id goes in as a quoted text literal, which SQLite converts to a number when
            // comparing it with the integer _id column.
            db.delete("Hisrories", "_id = " + quote(String.valueOf(id)), null);
        } catch (Exception e) {
            return false;
        } finally {
            helper.close();
        }

        return true;
    }

    /**
     * 履歴情報の順序を変更します。
     *
     * @param fromPosition 現在の位置
     * @param toPosition 変更後の位置
     * @return 成功時に真
     */
    public boolean moveEntry(int fromPosition, int toPosition) {
        List<HistoryEntry> entries = getAllEntries();
        int size = entries.size();

        // Equal positions succeed without touching the database, even when both are out of range,
        // because this check runs before the bounds check.
        if (fromPosition == toPosition) {
            return true;
        } else if (fromPosition < 0 || toPosition < 0
                || size <= fromPosition || size <= toPosition) {
            return false;
        }

        // Reorders in memory, e.g. moving 0 to 2 on [A,B,C] gives [B,C,A]; the loop then stores
        // Numbers 0,1,2, so B sorts first.
        entries.add(toPosition, entries.remove(fromPosition));

        for (int i = 0; i < entries.size(); i++) {
            updateNumber(entries.get(i).id, i);
        }

        return true;
    }

    /**
     * 指定したパスをデータベースに追加・更新します。
     *
     * @param path パス
     */
    public boolean addEntryByPath(String path) {
        HistoryEntry entry = new HistoryEntry();
        // The display name is derived from the path through FileUtils; the path itself is the key
        // that saveEntry matches on.
        entry.name = FileUtils.getBaseName(FileUtils.getFileName(path));
        entry.path = path;

        return saveEntry(entry);
    }

    /**
     * 履歴を保存します。
     * すでに同じパスが登録されている場合は更新します。
     *
     * @param entry 履歴
     */
    public boolean saveEntry(HistoryEntry entry) {
        // Whether a row with the same path exists decides between insert and update.
        HistoryEntry previousEntry = findEntryByPath(entry.path);
        boolean saved;
        if (previousEntry == null) {
            SQLiteOpenHelper helper = new DatabaseHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();

            // New rows go after the current highest Number, e.g. Numbers 0,1,2 give 3, so the new
            // entry lists last.
            int number = getLastNumber() + 1;

            ContentValues values = new ContentValues();
            values.put("Name", entry.name);
            values.put("Path", entry.path);
            values.put("Number", number);
            try {
                // insert returns -1 on failure, which becomes false.
                saved = db.insert("Hisrories", null, values) != -1;
            } finally {
                helper.close();
            }
        } else {
            SQLiteOpenHelper helper = new DatabaseHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();

            // Number is left out of the update, so saving a path that is already stored keeps its
            // place in the order.
            ContentValues values = new ContentValues();
            values.put("Name", entry.name);
            values.put("Path", entry.path);
            try {
                // update returns the number of affected rows; any match counts as saved.
                saved = db.update("Hisrories", values, "_id = " + previousEntry.id, null) > 0;
            } finally {
                helper.close();
            }
        }
        return saved;
    }

    /**
     * すべての履歴を取得します。
     * 番号の昇順に並びます。
     *
     * @return すべての履歴を含むリスト
     */
    public List<HistoryEntry> getAllEntries() {
        Cursor cursor;
        SQLiteOpenHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        try {
            cursor = db.query("Hisrories", new String[] {
                    "_id", "Name", "Path", "Number"}, null, null, null, null, "Number ASC");
        } catch (Exception e) {
            helper.close();
            cursor = null;
        }

        List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
        while (cursor.moveToNext()) {
            HistoryEntry entry = new HistoryEntry();
            entry.id = cursor.getLong(0);
            entry.name = cursor.getString(1);
            entry.path = cursor.getString(2);
            entry.number = cursor.getInt(3);
            entries.add(entry);
        }

        // The cursor is closed before the helper that owns its database.
        cursor.close();
        helper.close();

        return entries;
    }

    /**
     * 指定したパスに一致する情報を取得します。
     *
     * @param path パス
     * @return 履歴、無ければnull
     */
    public HistoryEntry findEntryByPath(String path) {
        Cursor cursor;
        SQLiteOpenHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        try {
            cursor = db.query("Hisrories", new String[] {
                    "_id", "Name", "Path", "Number"
            }, "Path = " + quote(path), null, null, null, null);
        } catch (Exception e) {
            helper.close();
            return null;
        }

        HistoryEntry entry = null;

        // If several rows share the path, the loop keeps the last one read.
        while (cursor.moveToNext()) {
            entry = new HistoryEntry();
            entry.id = cursor.getLong(0);
            entry.name = cursor.getString(1);
            entry.path = cursor.getString(2);
            entry.number = cursor.getInt(3);
        }

        cursor.close();
        helper.close();

        return entry;
    }
}
