package com.wellavik.musicplayer.music.mp3.edge.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseUtil {

    /**
     * Updates the rows matching whereClause, or inserts values when none matches. Returns the new
     * row id, 0 after an update, or -1 on failure.
     */
    public static int insertOrUpdate(SQLiteDatabase db, String table, String whereClause, String[] whereArgs,
                                     ContentValues values, String nullColumnHack) {
        try {
            if (db.update(table, values, whereClause, whereArgs) > 0) {
                return 0;
            }
            return (int) db.insert(table, nullColumnHack, values);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
