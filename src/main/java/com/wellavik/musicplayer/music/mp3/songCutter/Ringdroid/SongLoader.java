package com.wellavik.musicplayer.music.mp3.songCutter.Ringdroid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.songCutter.models.SongItem;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Finds the sounds on the device for the song cutter and the song pickers.
 */
public class SongLoader {

    /** True if storage may be read; otherwise asks for it (request 45) when requestIfMissing is set. */
    public static boolean hasStoragePermission(Activity activity, boolean requestIfMissing) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (requestIfMissing) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 45);
        }
        return false;
    }

    /**
     * Every sound of the external media store, and of the internal one when includeInternal is set,
     * whose title, artist or album contains the query (all of them for a null or empty query).
     */
    public static ArrayList<SongItem> loadSongs(Context context, boolean includeInternal, String query) {
        ArrayList<SongItem> items = new ArrayList<>();
        addSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, RingdroidKeys.STORAGE_EXTERNAL, query, items);
        if (includeInternal) {
            addSongs(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, RingdroidKeys.STORAGE_INTERNAL, query, items);
        }
        return items;
    }

    private static void addSongs(Context context, Uri uri, String storageType, String query, ArrayList<SongItem> items) {
        String selection = null;
        String[] args = null;
        if (query != null && !query.isEmpty()) {
            selection = MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.ARTIST + " LIKE ? OR "
                    + MediaStore.Audio.Media.ALBUM + " LIKE ?";
            String like = "%" + query + "%";
            args = new String[]{like, like, like};
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                selection, args, MediaStore.Audio.Media.TITLE_KEY);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            items.add(new SongItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), storageType));
        }
        cursor.close();
    }

    /** The library's songs whose title or artist contains the query, ignoring case. */
    public static ArrayList<Song> searchSongs(String query) {
        ArrayList<Song> found = new ArrayList<>();
        String needle = query == null ? "" : query.toLowerCase(Locale.getDefault());
        for (Song song : MediaLibraryUtils.getSongs("SONGS", "")) {
            if (contains(song.title, needle) || contains(song.artist, needle)) {
                found.add(song);
            }
        }
        return found;
    }

    private static boolean contains(String text, String needle) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(needle);
    }
}
