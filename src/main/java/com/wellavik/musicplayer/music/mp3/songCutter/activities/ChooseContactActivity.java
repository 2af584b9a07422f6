/*
 * Shows every contact by display name and, on a tap, writes the sound URI passed under
 * RingdroidKeys.KEY_URI into that contact's custom ringtone column, then closes. The list appears
 * only once both contact permissions are held, either at start or after the runtime request is
 * granted; a refusal closes the activity with a message. The listView field is shared by onCreate
 * and showContacts, so it must be found before either path fills it.
 */
package com.wellavik.musicplayer.music.mp3.songCutter.activities;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.songCutter.Ringdroid.RingdroidKeys;

/**
 * Lists the contacts; the one tapped gets the sound of RingdroidKeys.KEY_URI as its ringtone.
 */
public class ChooseContactActivity extends AppCompatActivity {
    /**
     * Request code that onRequestPermissionsResult matches to tell this request from any other.
     */
    private static final int REQUEST_CONTACTS = 47;
    /**
     * Reading is needed to list the contacts and writing to store the ringtone, so onCreate checks
     * both and requests both together.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact);
        listView = findViewById(R.id.contact_list);
        if (ContextCompat.checkSelfPermission(this, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
            showContacts();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CONTACTS) {
            return;
        }
        // One refused permission of the two is enough to leave, since the list needs reading and
        // assign needs writing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.permission_refused, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        showContacts();
    }

    private void showContacts() {
        // The projection keeps _ID because a cursor adapter needs that column, and it makes the
        // click id below the contact's own id; rows come sorted by display name.
        Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null, Contacts.DISPLAY_NAME);
        listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
        // The row layout is a single TextView, so the tapped view itself holds the name shown in
        // the confirmation.
        listView.setOnItemClickListener((parent, view, position, id) -> assign(id, ((TextView) view).getText()));
    }

    private void assign(long contactId, CharSequence name) {
        ContentValues values = new ContentValues();
        values.put(Contacts.CUSTOM_RINGTONE, getIntent().getStringExtra(RingdroidKeys.KEY_URI));
        getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), values, null, null);
        Toast.makeText(this, getString(R.string.contact_ringtone_set, name), Toast.LENGTH_SHORT).show();
        finish();
    }
}
