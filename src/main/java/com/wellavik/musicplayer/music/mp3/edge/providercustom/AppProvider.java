/*
 * Exposes one SQLite table of MODULE, KEY and VALUE text rows through a content provider. onCreate
 * opens the database into a static field that query, insert, update and delete all use. The bare
 * cte path and any cte child path match the same code, so every operation addresses the whole
 * table and only the selection narrows rows. Inserts go through DatabaseUtil.insertOrUpdate keyed
 * on MODULE and KEY, and successful writes notify observers of the request uri, which query
 * cursors watch.
 */
package com.wellavik.musicplayer.music.mp3.edge.providercustom;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.wellavik.musicplayer.music.mp3.edge.utils.DatabaseUtil;

import java.util.HashMap;

public class AppProvider extends ContentProvider {

    /**
     * Set in onCreate and shared by every operation here, as well as by any code in the process
     * that reads this public static field.
     */
    public static SQLiteDatabase database;
    // Created a public access content_uri, so anyone who needs to access this database can do it with the help of this uri
    public static final Uri contentUri = Uri.parse("content://com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.AppProvider/cte");

    static final int UNIQUE = 1;
    private static HashMap<String, String> projectionMap;
    static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // Both patterns map to UNIQUE, so a trailing segment such as cte/42 is ignored rather than
        // used to pick a row.
        uriMatcher.addURI("com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.AppProvider", "cte", UNIQUE);
        uriMatcher.addURI("com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.AppProvider", "cte/*",
                UNIQUE);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Raising the version number below runs onUpgrade, which drops the table and all
            // stored rows before recreating it.
            super(context, "tldb1oneui", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ID is assigned automatically; KEY must be present, while VALUE and MODULE may be
            // null.
            db.execSQL(" CREATE TABLE shortcutoneui (ID INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT NOT NULL, VALUE TEXT,MODULE TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS shortcutoneui");
            onCreate(db);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case UNIQUE:
                count = database.delete("shortcutoneui", selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case UNIQUE:
                // Both matched paths report the same directory type.
                return "vnd.android.cursor.dir/cte";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int rowId = 0;
        // Existing rows are matched on MODULE and KEY taken from values, and what happens on a
        // match is left to insertOrUpdate.
        rowId = DatabaseUtil.insertOrUpdate(database, "shortcutoneui", "MODULE = ? AND KEY = ?",
                new String[]{values.getAsString("MODULE"), values.getAsString("KEY")}, values, null);

        // On success the request uri itself is returned, not a uri for a particular row.
        if (rowId >= 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        // Any negative result returns null; -1 and -2 get their own log lines, and any other value
        // gets a generic one.
        if(rowId == -1) {
            Log.d("Uri insert ", "Couldn't update or insert data. Uri: " + uri);
        } else if(rowId == -2) {
            Log.d("Uri insert ", "Data is already inserted, no need to insert here");
        } else {
            Log.d("Uri insert ", "unknown SQLite error");
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        database = dbHelper.getWritableDatabase();
        // Reports startup as failed only if no database handle was obtained.
        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("shortcutoneui");
        switch (uriMatcher.match(uri)) {
            case UNIQUE:
                // projectionMap is never assigned in this class, so no column renaming applies and
                // projection columns are used as given.
                qb.setProjectionMap(projectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Rows come back ordered by KEY when the caller gives a null or empty sort order.
        if (sortOrder == null || sortOrder.isEmpty()) {
            sortOrder = "KEY";
        }

        Cursor c = qb.query(database, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Ties the cursor to the request uri so notifyChange from writes on that uri tells its
        // observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int count = 0;
        switch (uriMatcher.match(uri)) {
            case UNIQUE:
                count = database
                        .update("shortcutoneui", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // As with delete, observers are notified even when zero rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
