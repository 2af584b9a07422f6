/*
 * Builds Song lists from media store queries and rebuilds the app's ArtistTable and GenresTable
 * from them. getSongs picks a URI, selection and sort order for a category and hands them to
 * querySongs, which turns cursor rows into Songs and can drop songs in folders marked hide.
 * buildLibrary reads every music row without that filter, groups the rows by artist, counts each
 * genre through its member query, and replaces both tables inside one transaction. The
 * FIRST_LAUNCH flag it clears is what shouldScanOnLaunch checks first.
 */
package com.wellavik.musicplayer.music.mp3.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.listeners.PlaybackListener;
import com.wellavik.musicplayer.music.mp3.models.Album;
import com.wellavik.musicplayer.music.mp3.models.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads songs from the device media store and builds the app's artist and genre tables.
 */
public class MediaLibraryUtils {

    /**
     * Column 0 is read as the song id. Playlist queries replace it with the member AUDIO_ID
     * column, so the other columns must keep their names.
     */
    private static final String[] SONG_PROJECTION = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DURATION};
    /**
     * Keeps only rows flagged as music that also have a non-empty title.
     */
    private static final String MUSIC = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''";

    /** Scans on the first launch (or after a rebuild request), then every N-th launch as set. */
    public static boolean shouldScanOnLaunch() {
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.FIRST_LAUNCH, true)) {
            return true;
        }
        // The scan frequency is stored as a string with a default of 5. With frequency 5, launch
        // counts 10 and 15 trigger a scan, while 7 does not.
        int frequency = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(Common.getAppContext())
                .getString("preference_key_scan_frequency", "5"));
        return Preferences.getInstance().getInt(Preferences.PrefKey.LAUNCH_COUNT, 0) % frequency == 0;
    }

    /**
     * Rebuilds ArtistTable and GenresTable from the media store. The listener gets the number of
     * steps (songs plus genres) through onSeekRequested, then each finished step.
     */
    public static Boolean buildLibrary(Context context, PlaybackListener listener) {
        // Hidden folders are not skipped here, so the artist counts include every music file.
        ArrayList<Song> songs = querySongs(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_PROJECTION, MUSIC, null, null, false);
        Cursor genres = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null, null);
        int genreCount = genres == null ? 0 : genres.getCount();
        // The total step count is one per song plus one per genre row. For example, 120 songs and
        // 8 genres gives 128 steps.
        listener.onSeekRequested(songs.size() + genreCount);
        int done = 0;

        // LinkedHashMap keeps artists in the order their first song arrived, which is also the
        // order the rows are inserted.
        LinkedHashMap<Long, ContentValues> artists = new LinkedHashMap<>();
        LinkedHashMap<Long, ArrayList<Long>> artistAlbums = new LinkedHashMap<>();
        for (Song song : songs) {
            ContentValues artist = artists.get(song.artistId);
            if (artist == null) {
                artist = new ContentValues();
                artist.put("artistId", song.artistId);
                artist.put("artistName", song.artist);
                // An artist's picture is the album art of the first song met for that artist.
                artist.put("artistAlbumArt", MediaUris.getAlbumArtUri(song.albumId).toString());
                artist.put("noOfTracksByArtist", 0);
                artists.put(song.artistId, artist);
                artistAlbums.put(song.artistId, new ArrayList<Long>());
            }
            artist.put("noOfTracksByArtist", artist.getAsInteger("noOfTracksByArtist") + 1);
            // Each album id is added only once per artist, so noOfAlbumsByArtist counts distinct
            // albums.
            if (!artistAlbums.get(song.artistId).contains(song.albumId)) {
                artistAlbums.get(song.artistId).add(song.albumId);
            }
            listener.onPositionChanged(++done);
        }

        SQLiteDatabase db = MusicDatabase.getInstance(context).getDatabase();
        // Both deletes and all inserts sit in one transaction, so readers see either the old
        // tables or the complete new ones.
        db.beginTransaction();
        db.delete("ArtistTable", null, null);
        db.delete("GenresTable", null, null);
        for (ContentValues artist : artists.values()) {
            artist.put("noOfAlbumsByArtist", artistAlbums.get(artist.getAsLong("artistId")).size());
            db.insert("ArtistTable", null, artist);
        }
        while (genres != null && genres.moveToNext()) {
            // The genre id selects the Genres.Members URI. Hidden folders count here too, matching
            // the artist totals.
            ArrayList<Song> members = getSongs("GENRES", genres.getString(0), false);
            // A genre without member songs gets no row, but it still advances the progress count.
            if (!members.isEmpty()) {
                ArrayList<Long> albums = new ArrayList<>();
                for (Song song : members) {
                    if (!albums.contains(song.albumId)) {
                        albums.add(song.albumId);
                    }
                }
                ContentValues genre = new ContentValues();
                genre.put("genreId", genres.getLong(0));
                genre.put("genreName", genres.getString(1));
                // The genre picture is the album art of its first member song.
                genre.put("genreAlbumArt", MediaUris.getAlbumArtUri(members.get(0).albumId).toString());
                genre.put("noOfAlbumsInGenre", albums.size());
                genre.put("NO_OF_SONG_IN_GENRE", members.size());
                db.insert("GenresTable", null, genre);
            }
            listener.onPositionChanged(++done);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        if (genres != null) {
            genres.close();
        }
        // Clearing FIRST_LAUNCH means later launches scan only at the set frequency.
        Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, false);
        return true;
    }

    /**
     * Songs of a category: "SONGS", "ALBUMS" / "ARTIST" / "GENRES" (id of the album, artist or
     * genre) or "PLAYLISTS" (-1 recently added, -2 favourites, -3 most played, -4 recently played,
     * else a device playlist). Songs in hidden folders are left out.
     */
    public static ArrayList<Song> getSongs(String category, String id) {
        return getSongs(category, id, true);
    }

    private static ArrayList<Song> getSongs(String category, String id, boolean skipHidden) {
        // The projection is cloned because the playlist branch overwrites column 0, and the shared
        // SONG_PROJECTION must stay as it is.
        String[] projection = SONG_PROJECTION.clone();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] args = null;
        String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
        if (category.equalsIgnoreCase("SONGS")) {
            selection = MUSIC;
            // The stored column and direction are joined into one ORDER BY clause, such as
            // title_key plus " ASC".
            sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY)
                    + Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
        } else if (category.equalsIgnoreCase("ALBUMS")) {
            selection = MUSIC + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
            args = new String[]{id};
        } else if (category.equalsIgnoreCase("ARTIST")) {
            selection = MUSIC + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
            args = new String[]{id};
        } else if (category.equalsIgnoreCase("GENRES")) {
            // The genre members URI gets no selection, so the MUSIC filter is not applied to
            // genres.
            uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(id));
        } else if (id.equals("-1")) {
            int weeks = Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1);
            selection = MediaStore.Audio.Media.DATE_ADDED + ">? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
            // DATE_ADDED is in seconds. For 2 weeks, the cutoff is now in seconds minus 1209600.
            args = new String[]{String.valueOf(System.currentTimeMillis() / 1000 - weeks * 604800L)};
            sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
        } else if (id.equals("-2")) {
            // The favourite, most played and recently played lists come from the app database and
            // skip the hidden-folder filter.
            return MusicDatabase.getInstance(Common.getAppContext()).getFavoriteSongs();
        } else if (id.equals("-3")) {
            return MusicDatabase.getInstance(Common.getAppContext()).getMostPlayed();
        } else if (id.equals("-4")) {
            return MusicDatabase.getInstance(Common.getAppContext()).getRecentlyPlayed();
        } else {
            // Playlist member rows carry their own _ID, so AUDIO_ID is read as the song id, and
            // rows follow PLAY_ORDER.
            projection[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id));
            sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        }
        return querySongs(uri, projection, selection, args, sortOrder, skipHidden);
    }

    private static ArrayList<Song> querySongs(Uri uri, String[] projection, String selection, String[] args,
                                              String sortOrder, boolean skipHidden) {
        ArrayList<Song> songs = new ArrayList<>();
        // A null cursor yields an empty list rather than an error.
        Cursor c = Common.getAppContext().getContentResolver().query(uri, projection, selection, args, sortOrder);
        if (c == null) {
            return songs;
        }
        while (c.moveToNext()) {
            Song song = new Song(c.getLong(c.getColumnIndex(projection[0])),
                    c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                    c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                    c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                    c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                    c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                    c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)),
                    c.getInt(c.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                    c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION)));
            // A song is dropped when its parent folder's stored value equals "hide", ignoring
            // case, and only when skipHidden is set.
            if (!skipHidden || !Preferences.getInstance().getFolderValue(new File(song.path).getParent()).equalsIgnoreCase("hide")) {
                songs.add(song);
            }
        }
        c.close();
        return songs;
    }

    /** The albums of a category's songs, in the order they first occur. */
    public static ArrayList<Album> getAlbums(String category, String id) {
        ArrayList<Album> albums = new ArrayList<>();
        ArrayList<Long> seen = new ArrayList<>();
        for (Song song : getSongs(category, id)) {
            // The seen list keeps one Album per album id, in the order songs list them.
            if (!seen.contains(song.albumId)) {
                seen.add(song.albumId);
                albums.add(new Album(song.albumId, song.album, song.artist, MediaUris.getAlbumArtUri(song.albumId).toString()));
            }
        }
        return albums;
    }

    public static boolean allSongsHidden(String category, String id) {
        // The result is true whenever no visible song is left, including a category that has no
        // songs at all.
        return getSongs(category, id).isEmpty();
    }

    public static Song getFirstPlaylistSong(String playlistId) {
        ArrayList<Song> songs = getSongs("PLAYLISTS", playlistId);
        // Returns null for an empty or fully hidden playlist.
        return songs.isEmpty() ? null : songs.get(0);
    }

    public static String getGenreIdForAudio(String audioId) {
        Cursor c = Common.getAppContext().getContentResolver().query(
                MediaStore.Audio.Genres.getContentUriForAudioId("external", Integer.parseInt(audioId)),
                new String[]{MediaStore.Audio.Genres._ID}, null, null, null);
        String genreId = null;
        if (c != null) {
            if (c.moveToFirst()) {
                genreId = c.getString(0);
            }
            c.close();
        }
        return genreId;
    }

    /** Stores the tab titles as a JSON array under TITLES. */
    public static void saveTitles(String[] titles) {
        // Gson turns the array into a JSON array string stored under TITLES.
        Preferences.getInstance().putString(Preferences.PrefKey.TITLES, new Gson().toJson(titles));
    }
}
