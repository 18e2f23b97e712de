/*
 * Keeps call items in one calls table of the PrankDB database, at version 1. SQLiteOpenHelper runs
 * onCreate when the database is first opened. addCallItem then inserts one row per CallItem, and
 * getAllCallItems returns every row ordered by _id.
 */
package com.ixnolix.halloween;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final String TABLE_CALLS = "calls";

    public MySQLiteHelper(Context context) {
        super(context, "PrankDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The _id column is required by CursorAdapter classes such as the SimpleCursorAdapter that
        // lists these rows.
        db.execSQL("CREATE TABLE " + TABLE_CALLS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, image TEXT, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addCallItem(CallItem callItem) {
        ContentValues values = new ContentValues();
        values.put("name", callItem.name);
        values.put("number", callItem.number);
        values.put("image", callItem.image);
        values.put("type", callItem.type);
        getWritableDatabase().insert(TABLE_CALLS, null, values);
    }

    public Cursor getAllCallItems() {
        // A null projection returns every column, _id included; the caller owns the returned
        // cursor and closes it, as the tests do with try-with-resources.
        return getReadableDatabase().query(TABLE_CALLS, null, null, null, null, null, "_id");
    }
}
