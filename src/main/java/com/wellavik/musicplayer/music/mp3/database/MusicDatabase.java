/*
 * A single shared helper owns six tables created in onCreate. The four song-shaped tables share
 * SONG_COLUMNS, are written through songValues and are read back through querySongs. Favourite
 * songs and play history keep one row per songId, and other favourites keep one row per title. The
 * queue is rewritten whole in a transaction and read back in insertion order. updateGenre recounts
 * a genre from the media store, and LoadSongsTask loads songs on a background thread and passes
 * them to an adapter.
 */
package com.wellavik.musicplayer.music.mp3.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.songs.SongAdapter;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.oppomp3.grid.FavoriteEntry;

import java.util.ArrayList;

/**
 * The app's own library: favourite songs and entries, the saved queue, play history and the
 * artist and genre tables built by MediaLibraryUtils.buildLibrary.
 */
public class MusicDatabase extends SQLiteOpenHelper {

    /**
     * These column names must match the keys in songValues and the lookups in querySongs,
     * including "tackNo".
     */
    private static final String SONG_COLUMNS = "songId INTEGER, songTitle TEXT, songAlbum TEXT, albumId INTEGER, songArtist TEXT, "
            + "artistId INTEGER, songPath TEXT, tackNo INTEGER, songDuration INTEGER";
    /**
     * One instance is shared across the app. It is built from the application context so it does
     * not keep an Activity alive.
     */
    private static MusicDatabase instance;

    /**
     * synchronized, so two threads cannot each create a helper.
     */
    public static synchronized MusicDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MusicDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public MusicDatabase(Context context) {
        // Version 1; onUpgrade runs only when this number is raised.
        super(context, "MusicDatabase.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // songId as the primary key gives one row per song. A plain insert of a duplicate fails,
        // while CONFLICT_REPLACE overwrites the existing row.
        db.execSQL("CREATE TABLE FavoritesTable (" + SONG_COLUMNS + ", PRIMARY KEY (songId))");
        // The AUTOINCREMENT _id records insertion order, which getSavedQueue sorts by.
        db.execSQL("CREATE TABLE QueueTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SONG_COLUMNS + ")");
        db.execSQL("CREATE TABLE PlayedTable (" + SONG_COLUMNS + ", playCount INTEGER, lastPlayed INTEGER, PRIMARY KEY (songId))");
        db.execSQL("CREATE TABLE FavoriteItemsTable (title TEXT PRIMARY KEY, callFromClass TEXT, adapterValue TEXT, "
                + "imageUri TEXT, subTitle TEXT, artist TEXT, typeLabel TEXT)");
        db.execSQL("CREATE TABLE ArtistTable (artistId INTEGER PRIMARY KEY, artistName TEXT, artistAlbumArt TEXT, "
                + "noOfTracksByArtist INTEGER, noOfAlbumsByArtist INTEGER)");
        db.execSQL("CREATE TABLE GenresTable (genreId INTEGER PRIMARY KEY, genreName TEXT, genreAlbumArt TEXT, "
                + "noOfAlbumsInGenre INTEGER, NO_OF_SONG_IN_GENRE INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        // Used for reads as well. The first call opens the file and runs onCreate if the tables do
        // not exist yet.
        return getWritableDatabase();
    }

    private static ContentValues songValues(Song song) {
        ContentValues values = new ContentValues();
        values.put("songId", song.songId);
        values.put("songTitle", song.title);
        values.put("songAlbum", song.album);
        values.put("albumId", song.albumId);
        values.put("songArtist", song.artist);
        values.put("artistId", song.artistId);
        values.put("songPath", song.path);
        values.put("tackNo", song.trackNumber);
        values.put("songDuration", song.duration);
        return values;
    }

    private ArrayList<Song> querySongs(String sql, String[] args) {
        ArrayList<Song> songs = new ArrayList<>();
        // Columns are found by name, so SELECT * from any song table works and extra columns such
        // as playCount are ignored.
        Cursor c = getDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            songs.add(new Song(c.getLong(c.getColumnIndex("songId")),
                    c.getString(c.getColumnIndex("songTitle")),
                    c.getString(c.getColumnIndex("songAlbum")),
                    c.getLong(c.getColumnIndex("albumId")),
                    c.getString(c.getColumnIndex("songArtist")),
                    c.getLong(c.getColumnIndex("artistId")),
                    c.getString(c.getColumnIndex("songPath")),
                    c.getInt(c.getColumnIndex("tackNo")),
                    c.getLong(c.getColumnIndex("songDuration"))));
        }
        c.close();
        return songs;
    }

    private boolean exists(String sql, String arg) {
        Cursor c = getDatabase().rawQuery(sql, new String[]{arg});
        // moveToFirst returns true when at least one row matched.
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    // Favourite songs (playlist -2)

    public boolean isFavorite(long songId) {
        return exists("SELECT songId FROM FavoritesTable WHERE songId=?", String.valueOf(songId));
    }

    public void toggleFavorite(Song song) {
        if (isFavorite(song.songId)) {
            getDatabase().delete("FavoritesTable", "songId=?", new String[]{String.valueOf(song.songId)});
        } else {
            // A plain insert, whereas addToPlaylist replaces, so re-adding a song already present
            // rewrites its stored fields.
            getDatabase().insert("FavoritesTable", null, songValues(song));
        }
    }

    public void addToPlaylist(Song song) {
        getDatabase().insertWithOnConflict("FavoritesTable", null, songValues(song), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addFavoriteSongs(ArrayList<Song> songs) {
        for (Song song : songs) {
            addToPlaylist(song);
        }
    }

    public ArrayList<Song> getFavoriteSongs() {
        String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");
        // The sort column comes from preferences, defaults to "songTitle", and is always
        // ascending.
        return querySongs("SELECT * FROM FavoritesTable ORDER BY " + sortOrder + " ASC", null);
    }

    public boolean containsSong(long songId) {
        return isFavorite(songId);
    }

    public void removeSong(long songId) {
        getDatabase().delete("FavoritesTable", "songId=?", new String[]{String.valueOf(songId)});
    }

    // Favourite albums, artists and genres, keyed by their title

    public boolean isFavorite(String title) {
        return exists("SELECT title FROM FavoriteItemsTable WHERE title=?", title);
    }

    public void addFavorite(FavoriteEntry entry) {
        ContentValues values = new ContentValues();
        values.put("title", entry.title);
        values.put("callFromClass", entry.callFromClass);
        values.put("adapterValue", entry.adapterValue);
        values.put("imageUri", entry.imageUri);
        values.put("subTitle", entry.subTitle);
        values.put("artist", entry.artist);
        values.put("typeLabel", entry.typeLabel);
        // Saving an entry whose title already exists overwrites the old row.
        getDatabase().insertWithOnConflict("FavoriteItemsTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeFavorite(FavoriteEntry entry) {
        getDatabase().delete("FavoriteItemsTable", "title=?", new String[]{entry.title});
    }

    public void toggleFavorite(FavoriteEntry entry) {
        if (isFavorite(entry.title)) {
            removeFavorite(entry);
        } else {
            addFavorite(entry);
        }
    }

    public ArrayList<FavoriteEntry> getFavoriteItems() {
        ArrayList<FavoriteEntry> entries = new ArrayList<>();
        Cursor c = getDatabase().rawQuery("SELECT * FROM FavoriteItemsTable", null);
        while (c.moveToNext()) {
            // Columns are read by position, which follows the CREATE TABLE order: title,
            // callFromClass, adapterValue, imageUri, subTitle, artist, typeLabel.
            entries.add(new FavoriteEntry(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6)));
        }
        c.close();
        return entries;
    }

    // The saved queue; its position is Preferences CURRENT_SONG_POSITION

    public void saveQueue(ArrayList<Song> songs) {
        SQLiteDatabase db = getDatabase();
        // The delete and the inserts commit together at endTransaction. An empty list leaves an
        // empty queue.
        db.beginTransaction();
        db.delete("QueueTable", null, null);
        for (Song song : songs) {
            db.insert("QueueTable", null, songValues(song));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public ArrayList<Song> getSavedQueue() {
        return querySongs("SELECT * FROM QueueTable ORDER BY _id", null);
    }

    // Play history: each played song once, with its play count and last play time

    public void addPlayedSong(Song song) {
        SQLiteDatabase db = getDatabase();
        String[] args = {String.valueOf(song.songId)};
        ContentValues values = songValues(song);
        // lastPlayed is set on both branches, so the recent list reflects this play.
        values.put("lastPlayed", System.currentTimeMillis());
        if (exists("SELECT songId FROM PlayedTable WHERE songId=?", args[0])) {
            // update rewrites the song fields and lastPlayed. playCount is not in values, so a
            // separate statement increments it, for example from 3 to 4.
            db.update("PlayedTable", values, "songId=?", args);
            db.execSQL("UPDATE PlayedTable SET playCount = playCount + 1 WHERE songId=?", args);
        } else {
            // A new history row starts at 1.
            values.put("playCount", 1);
            db.insert("PlayedTable", null, values);
        }
    }

    public ArrayList<Song> getRecentlyPlayed() {
        return querySongs("SELECT * FROM PlayedTable ORDER BY lastPlayed DESC", null);
    }

    public ArrayList<Song> getMostPlayed() {
        // Ties in playCount go to the more recently played song.
        return querySongs("SELECT * FROM PlayedTable ORDER BY playCount DESC, lastPlayed DESC", null);
    }

    public void removeEntry(long duration) {
        // Deletes every history row whose songDuration equals the given value.
        getDatabase().delete("PlayedTable", "songDuration=?", new String[]{String.valueOf(duration)});
    }

    // Genres: recounts one genre from the media store, dropping it once it has no songs

    public void updateGenre(String genreId) {
        if (genreId == null) {
            return;
        }
        // Queries the genre's members on the "external" volume, asking only for album ids.
        // Long.parseLong throws NumberFormatException for a non-numeric id.
        Cursor c = Common.getAppContext().getContentResolver().query(
                MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(genreId)),
                new String[]{MediaStore.Audio.Media.ALBUM_ID}, null, null, null);
        ArrayList<Long> albums = new ArrayList<>();
        int songCount = 0;
        while (c != null && c.moveToNext()) {
            songCount++;
            // Each row is one song, and albums keeps the distinct album ids. Rows with albums 5, 5
            // and 7 give 3 songs and 2 albums.
            if (!albums.contains(c.getLong(0))) {
                albums.add(c.getLong(0));
            }
        }
        if (c != null) {
            c.close();
        }
        // No songs, including a null cursor, deletes the genre row. Otherwise only the two counts
        // are updated, and the update changes nothing if no row has that genreId.
        if (songCount == 0) {
            getDatabase().delete("GenresTable", "genreId=?", new String[]{genreId});
        } else {
            ContentValues values = new ContentValues();
            values.put("noOfAlbumsInGenre", albums.size());
            values.put("NO_OF_SONG_IN_GENRE", songCount);
            getDatabase().update("GenresTable", values, "genreId=?", new String[]{genreId});
        }
    }

    /**
     * Loads the library's songs off the main thread into a SongFragment's adapter.
     */
    public class LoadSongsTask extends AsyncTask<Void, Void, ArrayList<Song>> {

        private SongAdapter adapter;

        public LoadSongsTask(SongAdapter adapter, String type) {
            this.adapter = adapter;
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... params) {
            // The constructor's type argument is not passed on; this call always uses "SONGS" with
            // an empty selection.
            return MediaLibraryUtils.getSongs("SONGS", "");
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            // onPostExecute runs on the main thread, so the adapter can touch its views.
            adapter.setSongs(songs);
        }
    }
}
