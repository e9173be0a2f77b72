package com.bradalin.inspire.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue of unsent items, kept in the app's SQLite database so that it survives a restart.
 */
public class ACDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "ACDbHelper";
    private static final String DATABASE_NAME = "bradalin_inspire.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_EVENTS = "events";
    private final Context mContext;

    public ACDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the item and returns how many items are stored.
     */
    public synchronized int addObject(ACDbObject object) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", object.getName());
        values.put("data", object.getJsonObject().toString());
        db.insert(TABLE_EVENTS, null, values);
        return getCount();
    }

    public synchronized int getCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_EVENTS);
    }

    /**
     * The oldest items, at most limit of them, with the id of the last one; null when none is stored.
     */
    public synchronized ACDbMsg getMsg(int limit) {
        List<ACDbObject> objects = new ArrayList<>();
        String lastId = null;
        try (Cursor cursor = getReadableDatabase().query(TABLE_EVENTS, new String[]{"_id", "name", "data"},
                null, null, null, null, "_id", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                lastId = cursor.getString(0);
                try {
                    objects.add(new ACDbObject(cursor.getString(1), new JSONObject(cursor.getString(2))));
                } catch (JSONException e) {
                    Log.e(TAG, "Dropping an unreadable item " + lastId, e);
                }
            }
        }
        return lastId == null ? null : new ACDbMsg(lastId, objects);
    }

    public synchronized void deleteUpTo(String lastId) {
        getWritableDatabase().delete(TABLE_EVENTS, "_id <= ?", new String[]{lastId});
    }

    /**
     * Deletes the database file when it has grown past limit bytes; the next write creates it anew.
     */
    public synchronized void emptyIfLargerThan(long limit) {
        long size = mContext.getDatabasePath(DATABASE_NAME).length();
        if (size > limit) {
            Log.w(TAG, "Database of " + size + " bytes is over the limit of " + limit + " bytes, emptying it");
            close();
            mContext.deleteDatabase(DATABASE_NAME);
        }
    }
}
