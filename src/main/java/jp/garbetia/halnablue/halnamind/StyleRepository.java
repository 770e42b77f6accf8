/*
 * Keeps text styles in the SQLite table Style, whose database file is copied from an app asset
 * when no readable database exists at the target path, and offers read, insert, update, delete,
 * reorder and reset on it. The constructor resolves the asset path, derives the database name and
 * path from it, then builds the helper, which puts the file in place. Reads use the helper's
 * read-only openDatabase, and writes use getWritableDatabase. moveStyle reorders by rewriting row
 * contents through update, so ids stay fixed.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StyleRepository {

    private Context context;
    private StyleDbHelper helper;
    private final String assetPath;
    private final String databaseName;
    private final String databasePath;

    public StyleRepository(Context context) {
        this.context = context;
        assetPath = this.context.getString(R.string.styleHandler_assetpath);
        // The database file takes the asset's file name, so reset and the copy both target the
        // same path.
        databaseName = FileUtils.getFileName(assetPath);
        databasePath = this.context.getDatabasePath(databaseName)
                .getAbsolutePath();
        initDatabase();
    }

    private TextStyle readStyle(Cursor cursor) {
        TextStyle style = new TextStyle();
        style.text = cursor.getString(cursor.getColumnIndex("Name"));
        style.backgroundColor = cursor.getInt(cursor
                .getColumnIndex("BackgroundColor"));
        style.fontColor = cursor
                .getInt(cursor.getColumnIndex("FontColor"));
        style.frameColor = cursor.getInt(cursor
                .getColumnIndex("FrameColor"));
        style.textSize = cursor.getFloat(cursor.getColumnIndex("FontSize"));
        // id carries the row's _id, which update and moveStyle use as the key.
        style.id = cursor.getInt(cursor.getColumnIndex("_id"));
        return style;
    }

    private String quote(int id) {
        // Turns 7 into '7' for the WHERE clauses of deleteById and getById.
        return "'" + String.valueOf(id) + "'";
    }

    private void initDatabase() {
        helper = new StyleDbHelper(context, databaseName, null, 1);
        // The helper's constructor has already run this check, so here it normally finds the file
        // present and does nothing.
        helper.ensureDatabase();
    }

    private ContentValues toValues(TextStyle style) {
        ContentValues values = new ContentValues();
        values.put("Name", style.text);
        values.put("BackgroundColor", style.backgroundColor);
        values.put("FontColor", style.fontColor);
        values.put("FrameColor", style.frameColor);
        values.put("FontSize", style.textSize);
        return values;
    }

    public List<TextStyle> getAll() {
        // The connection is kept in the helper's database field, so helper.close can also close
        // it.
        SQLiteDatabase db = helper.openDatabase();
        List<TextStyle> list = new ArrayList<TextStyle>();
        Cursor cursor = null;
        try {
            // Rows come back in _id order, and that order defines the indexes moveStyle works
            // with.
            cursor = db.query("Style", null, null, null, null, null,
                    "_id ASC");
            while (cursor.moveToNext()) {
                list.add(readStyle(cursor));
            }
        } catch (SQLException e) {
            // On an SQL error the rows read so far are returned, possibly none.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return list;
    }

    public void deleteById(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.delete("Style", "_id = " + quote(id), null);
        } finally {
            db.close();
        }
    }

    /**
     * Rows keep their _id and only their contents move: the moved style is written into the
     * target's row, and each row in between into the row before (or after) it. With ids 1,2,3
     * holding A,B,C, moving 0 to 2 writes A to 3, B to 1 and C to 2, giving B,C,A.
     */
    public void moveStyle(int fromIndex, int toIndex) {
        // Both lists are read before any write, so rows overwritten early are still available
        // here. ids keeps each row's own _id, as the loops rewrite the ids held in list.
        List<TextStyle> list = getAll();
        List<TextStyle> ids = getAll();
        int size = list.size();
        // An empty table or any out-of-range index changes nothing; equal indexes match neither
        // branch below.
        if (fromIndex < 0 || toIndex < 0 || fromIndex >= size
                || toIndex >= size) {
            return;
        }
        TextStyle style;
        if (fromIndex < toIndex) {
            style = list.get(fromIndex);
            style.id = list.get(toIndex).id;
            update(style);
            fromIndex++;
            while (fromIndex <= toIndex) {
                style = list.get(fromIndex);
                style.id = ids.get(fromIndex - 1).id;
                update(style);
                fromIndex++;
            }
        } else if (toIndex < fromIndex) {
            // With ids 1,2,3 holding A,B,C, moving 2 to 0 writes C to 1, B to 3 and A to 2, giving
            // C,A,B.
            style = list.get(fromIndex);
            style.id = list.get(toIndex).id;
            update(style);
            fromIndex--;
            while (toIndex <= fromIndex) {
                style = list.get(fromIndex);
                style.id = ids.get(fromIndex + 1).id;
                update(style);
                fromIndex--;
            }
        }
    }

    public boolean insert(TextStyle style) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = toValues(style);
        try {
            // No _id is put in the values, so SQLite assigns the new row's id.
            db.insert("Style", null, values);
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            db.close();
        }
    }

    public TextStyle getById(int id) {
        SQLiteDatabase db = helper.openDatabase();
        Cursor cursor;
        try {
            // Null columns select every column; only the first matching row is read below.
            cursor = db.query("Style", null, "_id = " + quote(id), null,
                    null, null, null);
        } catch (Exception e) {
            // A failed query gives null, the same result as no matching row.
            db.close();
            return null;
        }
        TextStyle style = null;
        if (cursor.moveToNext()) {
            style = readStyle(cursor);
        }
        cursor.close();
        db.close();
        return style;
    }

    public TextStyle findMatching(TextStyle style) {
        List<TextStyle> list = getAll();
        for (int i = 0; i < list.size(); i++) {
            // Returns the first row, in _id order, for which sameStyleAs is true.
            if (list.get(i).sameStyleAs(style)) {
                return list.get(i);
            }
        }
        return null;
    }

    public void reset() {
        // Closing the helper first also closes the read-only connection it holds; initDatabase
        // then copies the asset again, so all user changes are lost.
        helper.close();
        new File(databasePath).delete();
        initDatabase();
    }

    public boolean update(TextStyle style) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // getById opens its own read-only connection, so the row is checked before writing; when
        // it is absent nothing is written and false is returned.
        TextStyle old = getById(style.id);
        ContentValues values = toValues(style);
        if (old != null) {
            try {
                db.update("Style", values,
                        "_id = " + old.id, null);
                return true;
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
        return false;
    }

    private class StyleDbHelper extends SQLiteOpenHelper {
        private final Context context;

        public StyleDbHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.context = context;
            ensureDatabase();
            // Opening a readable database makes SQLiteOpenHelper compare versions against the file
            // just put in place, running onUpgrade if the stored version is lower.
            getReadableDatabase().close();
        }

        private boolean databaseExists() {
            SQLiteDatabase db = null;
            try {
                // Any failure to open, such as a missing file, counts as no database.
                db = SQLiteDatabase.openDatabase(databasePath, null,
                        SQLiteDatabase.OPEN_READONLY);
            } catch (Exception e) {
                // do nothing
            }
            if (db != null) {
                db.close();
            }
            return db != null;
        }

        // Copies the bundled database file from the assets.
        private void copyFromAssets() throws IOException {
            InputStream is = context.getAssets().open(assetPath);
            OutputStream os = new FileOutputStream(databasePath);
            byte[] buf = new byte[1024];
            int readCount;
            // read returns -1 at end of stream, which ends the loop.
            while ((readCount = is.read(buf)) > 0) {
                os.write(buf, 0, readCount);
            }
            os.flush();
            os.close();
            is.close();
        }

        public void ensureDatabase() {
            if (!databaseExists()) {
                // Opening a readable database first creates the database file and its directory,
                // with onCreate adding nothing; the copy then overwrites that file.
                getReadableDatabase().close();
                try {
                    copyFromAssets();
                } catch (IOException e) {
                    // The IOException becomes an Error, so it escapes the helper's constructor and
                    // the repository's.
                    throw new Error("Error copying database");
                }
            }
        }

        /**
         * Holds the most recent connection from openDatabase; each call replaces it, and close
         * closes only this one.
         */
        private SQLiteDatabase database;

        public SQLiteDatabase openDatabase() {
            database = SQLiteDatabase.openDatabase(databasePath, null,
                    SQLiteDatabase.OPEN_READONLY);
            return database;
        }

        @Override
        public synchronized void close() {
            if (database != null) {
                database.close();
            }
            super.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            // On a version upgrade the stored file is deleted and the asset copied again,
            // discarding stored changes.
            new File(databasePath).delete();
            try {
                copyFromAssets();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }

    }

}
