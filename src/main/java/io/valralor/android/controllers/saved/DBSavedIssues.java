/*
 * Stores saved issue pages and e-books in one SQLite table keyed by id and type, behind a single
 * app-wide helper. save inserts or replaces a row. getAll(type) lists the rows of one type in save
 * order, and getByID finds a row by id alone. Both map cursor rows through read, which depends on
 * the order of COLUMNS.
 */
package io.valralor.android.controllers.saved;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.valralor.android.controllers.saved.model.SavedIssue;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved issue pages (type 2) and e-books (type 3), one row per id and type; see {@link SavedIssue}.
 */
public class DBSavedIssues extends SQLiteOpenHelper {

    /**
     * Values written to the type column; getAll filters on them.
     */
    public static final int TYPE_PAGE = 2;
    public static final int TYPE_EBOOK = 3;

    private static final String DB_NAME = "saved_issues.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "saved_issues";
    /**
     * read takes these by position, 0 id through 6 image, so the two must stay in step.
     */
    private static final String[] COLUMNS = {"id", "type", "title", "issue_id", "url", "extra", "image"};

    private static DBSavedIssues instance;

    private DBSavedIssues(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls share one helper, built on the application
     * context.
     */
    public static synchronized DBSavedIssues getInstance(Context context) {
        if (instance == null) {
            instance = new DBSavedIssues(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The same id may appear once per type.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT NOT NULL, type INTEGER NOT NULL, title TEXT, issue_id TEXT, "
                + "url TEXT, extra TEXT, image TEXT, PRIMARY KEY (id, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a row, replacing the one with the same id and type.
     *
     * @return false when the row could not be written
     */
    public boolean save(String id, int type, String title, String issueId, String url, String extra, String image) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("type", type);
        values.put("title", title);
        values.put("issue_id", issueId);
        values.put("url", url);
        values.put("extra", extra);
        values.put("image", image);
        try {
            // A replaced row is deleted and reinserted with a new rowid, so it moves to the end of
            // getAll. Both -1 and a thrown exception give false.
            return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The saved row with this id, or null.
     */
    public SavedIssue getByID(String id) {
        // Filters on id alone with limit 1. If an id is saved under both types, one of them is
        // returned with no order given; null means no row matched.
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "id = ?", new String[]{id}, null, null, null, "1")) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    /**
     * Every row of the type, in the order they were saved.
     */
    public List<SavedIssue> getAll(int type) {
        List<SavedIssue> list = new ArrayList<>();
        // The type is bound as a string, and the INTEGER column compares it as a number, so 2
        // matches "2". Ordering by rowid gives save order.
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "type = ?", new String[]{String.valueOf(type)}, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                list.add(read(cursor));
            }
        }
        return list;
    }

    /**
     * The cursor must sit on a row whose columns follow COLUMNS.
     */
    private SavedIssue read(Cursor cursor) {
        SavedIssue savedIssue = new SavedIssue();
        savedIssue.id = cursor.getString(0);
        savedIssue.type = cursor.getInt(1);
        savedIssue.title = cursor.getString(2);
        savedIssue.issueId = cursor.getString(3);
        savedIssue.url = cursor.getString(4);
        savedIssue.extra = cursor.getString(5);
        savedIssue.image = cursor.getString(6);
        return savedIssue;
    }
}
