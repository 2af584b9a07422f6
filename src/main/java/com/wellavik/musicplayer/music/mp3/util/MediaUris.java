/*
 * Gathers helpers that build media store URIs, turn counts and times into text, and start shared
 * song actions such as deleting, sharing, setting a ringtone, queueing and adding to playlists.
 * Most methods are one step: each either builds an Intent or dialog and starts it, or makes a
 * direct content resolver call. The device-playlist append reads the current member count first,
 * so new rows continue the play order.
 */
package com.wellavik.musicplayer.music.mp3.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.dialog.DeleteFilesDialog;
import com.wellavik.musicplayer.music.mp3.dialog.WriteSettingsDialog;
import com.wellavik.musicplayer.music.mp3.equalizer.EqualizerActivity;
import com.wellavik.musicplayer.music.mp3.listeners.SongDeleteListener;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.models.SongList;
import com.wellavik.musicplayer.music.mp3.tasks.AddToQueueTask;
import com.wellavik.musicplayer.music.oppomp3.bottom.AddOptionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Media store URIs, time and count texts, and the song actions shared by the lists.
 */
public class MediaUris {

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    public static Uri getArtworkUri(long songId) {
        return Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
    }

    /** Seconds as "mm:ss", or "hh:mm:ss" from one hour on. */
    public static String formatTime(Context context, long seconds) {
        // Seconds are turned into milliseconds before formatting; the context is not used.
        return Common.formatTime((int) (seconds * 1000));
    }

    public static String formatDuration(int millis) {
        return Common.formatTime(millis);
    }

    public static String getPluralString(Context context, int pluralsId, int count) {
        // count is passed twice: once to pick the plural form and once to fill the number into the
        // text.
        return context.getResources().getQuantityString(pluralsId, count, count);
    }

    public static boolean isBelowMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return context.getContentResolver().query(uri, projection, selection, args, sortOrder);
    }

    public static long[] getSongIds(List<Song> songs) {
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            // The ids keep the list's order, one per song.
            ids[i] = songs.get(i).songId;
        }
        return ids;
    }

    public static void setupTabLayout(Context context, TabLayout tabLayout) {
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
    }

    public static void setupActivity(Activity activity) {
        // Makes the volume keys control the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /** Asks for confirmation, then DeleteSongsTask deletes the files and calls the listener. */
    public static void deleteSongs(Fragment fragment, ArrayList<Song> songs, SongDeleteListener listener) {
        DeleteFilesDialog dialog = new DeleteFilesDialog();
        dialog.setTracks(songs);
        // The listener is handed to the dialog, which calls it after the delete.
        dialog.setCallback(listener);
        dialog.show(fragment.getFragmentManager(), "DELETE_FILES");
    }

    /** Shares the file through GenericFileProvider (authority: package name + ".provider"). */
    public static void shareSong(Activity activity, String path) {
        // The file is shared as a FileProvider content URI, so the receiving app needs no file
        // path access.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open that URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void setAsRingtone(AppCompatActivity activity, long songId) {
        // From Marshmallow on, changing the ringtone needs the write-settings permission, so
        // without it only the dialog is shown.
        if (!isBelowMarshmallow() && !Settings.System.canWrite(activity)) {
            new WriteSettingsDialog().show(activity.getSupportFragmentManager(), "WRITE_SETTINGS");
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
        Toast.makeText(activity, R.string.set_ringtone, Toast.LENGTH_SHORT).show();
    }

    public static void openEqualizer(Context context, Activity activity, int requestCode) {
        Intent intent = new Intent(context, EqualizerActivity.class);
        // With an activity the result returns to it under requestCode. A plain context needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void addToQueue(Context context, ArrayList<Song> songs) {
        new AddToQueueTask(getPluralString(context, R.plurals.Ntracks, songs.size()), true, songs).execute();
    }

    /** Opens the "Add to" screen: new playlist, queue, favourites or a device playlist. */
    public static void addToPlaylist(Context context, ArrayList<Song> songs) {
        Intent intent = new Intent(context, AddOptionActivity.class);
        // The songs travel in a SongList wrapper under BOTTOM_ADD_DATA.
        intent.putExtra("BOTTOM_ADD_DATA", new SongList(songs));
        context.startActivity(intent);
    }

    /** Appends the songs to a device (MediaStore) playlist. */
    public static void addToPlaylist(Context context, long playlistId, ArrayList<Song> songs) {
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cursor = context.getContentResolver().query(membersUri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        int base = 0;
        if (cursor != null) {
            // The existing member count becomes the base for the new play order.
            base = cursor.getCount();
            cursor.close();
        }
        ContentValues[] rows = new ContentValues[songs.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues(2);
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.get(i).songId);
            // With 4 existing members, two new songs get play orders 5 and 6.
            rows[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i + 1);
        }
        context.getContentResolver().bulkInsert(membersUri, rows);
        // The UPDATE_PLAYLIST broadcast lets receivers reload playlists after the insert.
        context.sendBroadcast(new Intent("UPDATE_PLAYLIST"));
    }

    public static void deletePlaylist(Context context, String playlistId) {
        // Deletes the playlist row matched by its _ID.
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{playlistId});
    }
}
