/*
 * Keeps categories in a local SQLite table keyed by id and type, reached through one app-wide
 * helper. save writes a row, overwriting any row with the same key, and getAll reads every row
 * back as SavedCategory objects, newest first.
 */
package io.valralor.android.controllers.saved;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.valralor.android.controllers.saved.model.SavedCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Categories opened by QR scans, one row per id and type, shown by {@link MyCategoriesFragment}.
 */
public class DBSavedCategories extends SQLiteOpenHelper {

    private static final String DB_NAME = "saved_categories.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "saved_categories";
    /**
     * getAll reads columns by position (0 id, 1 type, 2 type_name, 3 url, 4 featured_image, 5
     * title), so this order and getAll must change together.
     */
    private static final String[] COLUMNS = {"id", "type", "type_name", "url", "featured_image", "title"};

    private static DBSavedCategories instance;

    private DBSavedCategories(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls still create only one helper.
     */
    public static synchronized DBSavedCategories getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the shared helper from holding on to an activity.
            instance = new DBSavedCategories(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A composite key: one id under two types makes two separate rows.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT NOT NULL, type INTEGER NOT NULL, type_name TEXT, url TEXT, "
                + "featured_image TEXT, title TEXT, PRIMARY KEY (id, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a category, replacing the one with the same id and type.
     *
     * @return false when the row could not be written
     */
    public boolean save(String id, int type, String typeName, String url, String featuredImage, String title) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("type", type);
        values.put("type_name", typeName);
        values.put("url", url);
        values.put("featured_image", featuredImage);
        values.put("title", title);
        try {
            // CONFLICT_REPLACE deletes the old row and inserts a new one, so a re-saved category
            // gets a new rowid and moves to the front of getAll. Both a -1 result and any thrown
            // exception become false.
            return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every saved category, the latest saved first.
     */
    public List<SavedCategory> getAll() {
        List<SavedCategory> list = new ArrayList<>();
        // rowid DESC lists the newest rows first, and the cursor closes when the block ends. An
        // empty table gives an empty list.
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "rowid DESC")) {
            while (cursor.moveToNext()) {
                SavedCategory category = new SavedCategory();
                category.id = cursor.getString(0);
                category.type = cursor.getInt(1);
                category.typeName = cursor.getString(2);
                category.url = cursor.getString(3);
                category.featuredImage = cursor.getString(4);
                category.title = cursor.getString(5);
                list.add(category);
            }
        }
        return list;
    }
}
