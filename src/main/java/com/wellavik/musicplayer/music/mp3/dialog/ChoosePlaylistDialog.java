/*
 * Shows a dialog that adds a set of song ids to a playlist. The ids come from the constructor's
 * songs or, when present, from the "PLAYLIST_IDS" argument. The OK button creates a playlist in
 * MediaStore from the trimmed name in the text box and passes its new id to addSongs. When there
 * are songs, the existing playlists are also listed by name, and tapping one passes its id to
 * addSongs instead. addSongs appends the members after the playlist's current ones and broadcasts
 * "UPDATE_PLAYLIST".
 */
package com.wellavik.musicplayer.music.mp3.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;

import java.util.ArrayList;

/**
 * Adds songs (the given list, or the song ids in "PLAYLIST_IDS") to a picked playlist, or to a
 * new playlist named in the text box. With no songs it only creates the playlist.
 */
public class ChoosePlaylistDialog extends DialogFragment {

    /**
     * Starts empty, so with neither constructor songs nor arguments the playlist list is left out
     * and addSongs inserts no rows.
     */
    private long[] songIds = new long[0];

    public ChoosePlaylistDialog() {
    }

    /**
     * Ids given here exist only in this instance; only the "PLAYLIST_IDS" argument survives the
     * fragment being rebuilt through the empty constructor.
     */
    @SuppressLint("ValidFragment")
    public ChoosePlaylistDialog(Context context, ArrayList<Song> songs) {
        songIds = MediaUris.getSongIds(songs);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An argument array replaces any ids set by the constructor.
        if (getArguments() != null && getArguments().getLongArray("PLAYLIST_IDS") != null) {
            songIds = getArguments().getLongArray("PLAYLIST_IDS");
        }
        final ContentResolver resolver = getActivity().getContentResolver();
        View view = getActivity().getLayoutInflater().inflate(R.layout.create_playlist, null);
        final EditText nameInput = view.findViewById(R.id.edit_text_playlist);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_playlist)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String name = nameInput.getText().toString().trim();
                    // A blank or whitespace-only name creates nothing, and the dialog just closes.
                    if (name.length() > 0) {
                        ContentValues values = new ContentValues(1);
                        values.put(MediaStore.Audio.Playlists.NAME, name);
                        Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                        // The insert can return null; no playlist id means no members are added.
                        if (uri != null) {
                            addSongs(resolver, ContentUris.parseId(uri));
                        }
                    }
                });

        // Without songs there is nothing to add to an existing playlist, so only the create path
        // is offered.
        if (songIds.length > 0) {
            final ArrayList<Long> ids = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                    null, null, MediaStore.Audio.Playlists.NAME);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                    names.add(cursor.getString(1));
                }
                cursor.close();
            }
            // ids and names are filled in the same cursor order, so the tapped index `which` picks
            // the matching id.
            builder.setItems(names.toArray(new String[0]), (dialog, which) -> addSongs(resolver, ids.get(which)));
        }
        return builder.create();
    }

    /**
     * Appends the songs after the playlist's current members, then tells the playlist lists.
     */
    private void addSongs(ContentResolver resolver, long playlistId) {
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Stays 0 if the members query returns null, so numbering then starts at 1.
        int base = 0;
        Cursor cursor = resolver.query(membersUri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        if (cursor != null) {
            base = cursor.getCount();
            cursor.close();
        }
        ContentValues[] rows = new ContentValues[songIds.length];
        for (int i = 0; i < songIds.length; i++) {
            rows[i] = new ContentValues(2);
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songIds[i]);
            // Play order continues after the existing count: with 3 members already and 2 songs
            // added, the new rows get 4 and 5.
            rows[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i + 1);
        }
        resolver.bulkInsert(membersUri, rows);
        getActivity().sendBroadcast(new Intent("UPDATE_PLAYLIST"));
    }
}
