// Stand-in for the device's contacts (ContactsContract, authority "com.android.contacts"), which Robolectric lacks:
// the contacts table with display names and custom ringtones.
package com.wellavik.musicplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class ContactsStandIn extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
        MATCHER.addURI("com.android.contacts", "contacts/#", CONTACT_ID);
    }

    private SQLiteDatabase db;

    /** Registers the stand-in holding one contact per name. */
    public static ContactsStandIn install(String... names) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts";
        ContactsStandIn provider = Robolectric.buildContentProvider(ContactsStandIn.class).create(info).get();
        for (String name : names) {
            ContentValues v = new ContentValues();
            v.put("display_name", name);
            provider.db.insert("contacts", null, v);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, custom_ringtone TEXT)");
        return true;
    }

    private static String where(Uri uri, String selection) {
        return MATCHER.match(uri) == CONTACT_ID ? "_id=" + ContentUris.parseId(uri) : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return MATCHER.match(uri) < 0 ? null : db.query("contacts", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return MATCHER.match(uri) < 0 ? 0 : db.update("contacts", values, where(uri, selection), args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A row is added for any URI, while the device's provider refuses inserts into the
        // contacts table, which it builds from raw contacts.
        return ContentUris.withAppendedId(uri, db.insert("contacts", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("contacts", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, where the contacts provider answers with its contact MIME types.
        return null;
    }
}
