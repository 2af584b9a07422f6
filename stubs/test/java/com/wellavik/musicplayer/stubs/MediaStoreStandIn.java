// Stand-in for the device's media store (authority "media"), which Robolectric lacks: serves the audio, album, artist,
// genre, playlist and album-art URIs from the audio files of one folder (tags and durations read with jaudiotagger),
// and tells Robolectric's ShadowMediaPlayer each file's real duration.
package com.wellavik.musicplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaStoreStandIn extends ContentProvider {
    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ARTISTS = 4, GENRES = 5, GENRE_MEMBERS = 6,
            PLAYLISTS = 7, PLAYLIST_ID = 8, PLAYLIST_MEMBERS = 9, ALBUM_ART = 10, ALBUMS_ID = 11, ARTISTS_ID = 12,
            ALBUM_ARTS = 13;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String volume : new String[]{"external", "internal", "external_primary"}) {
            MATCHER.addURI("media", volume + "/audio/media", AUDIO);
            MATCHER.addURI("media", volume + "/audio/media/#", AUDIO_ID);
            MATCHER.addURI("media", volume + "/audio/albums", ALBUMS);
            MATCHER.addURI("media", volume + "/audio/albums/#", ALBUMS_ID);
            MATCHER.addURI("media", volume + "/audio/artists", ARTISTS);
            MATCHER.addURI("media", volume + "/audio/artists/#", ARTISTS_ID);
            MATCHER.addURI("media", volume + "/audio/genres", GENRES);
            MATCHER.addURI("media", volume + "/audio/genres/#/members", GENRE_MEMBERS);
            MATCHER.addURI("media", volume + "/audio/playlists", PLAYLISTS);
            MATCHER.addURI("media", volume + "/audio/playlists/#", PLAYLIST_ID);
            MATCHER.addURI("media", volume + "/audio/playlists/#/members", PLAYLIST_MEMBERS);
            MATCHER.addURI("media", volume + "/audio/albumart", ALBUM_ARTS);
            MATCHER.addURI("media", volume + "/audio/albumart/#", ALBUM_ART);
        }
    }

    private static File folder;
    private static MediaStoreStandIn installed;
    private SQLiteDatabase db;

    /** Registers the stand-in for the audio files under {@code musicDir} and gives ShadowMediaPlayer their durations. */
    public static MediaStoreStandIn install(File musicDir) {
        folder = musicDir;
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        MediaStoreStandIn provider = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
        installed = provider;
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            if (name.startsWith("content://media/")) {
                Cursor c = provider.query(Uri.parse(name), new String[]{"_data"}, null, null, null);
                name = c.moveToFirst() ? c.getString(0) : name;
                c.close();
            }
            Long duration = (Long) readFile(new File(name))[7];
            return new ShadowMediaPlayer.MediaInfo(duration == null ? 0 : duration.intValue(), 0);
        });
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Every row counts as music, since is_music defaults to 1 and neither loading nor scanning
        // sets it, while the device's media store sets the is_* flags from each file's folder and
        // type.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
                + " title_key TEXT, album TEXT, album_id INTEGER, artist TEXT, artist_id INTEGER, track INTEGER,"
                + " duration INTEGER, year INTEGER, genre TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0,"
                + " composer TEXT, bucket_display_name TEXT)");
        // album_key and artist_key hold the plain names and album_art holds a content URI, where
        // the media store keeps collation keys from MediaStore.Audio.keyFor and a path to a cached
        // image file.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album AS album_key, artist,"
                + " artist_id, MIN(year) AS minyear, MAX(year) AS maxyear, COUNT(*) AS numsongs,"
                + " 'content://media/external/audio/albumart/' || album_id AS album_art FROM audio WHERE is_music=1 GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist AS artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio WHERE is_music=1 GROUP BY artist_id");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
                + " playlist_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        File[] files = folder == null ? null : listAudio(folder);
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; files != null && i < files.length; i++) {
            ContentValues v = valuesOf(files[i]);
            // Added dates are made up: they are one second apart in sorted path order and end one
            // second before now, rather than being the time each file was first scanned.
            v.put("date_added", now - files.length + i);
            insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }
        return true;
    }

    /** The media scanner's work on one file: its row (same _id) takes the file's tags again and is filed under them. */
    static void scan(String path) {
        // Only an existing row with exactly this path is changed, so a path the store does not
        // hold adds nothing, whereas the device's scanner inserts a new row for it.
        installed.db.update("audio", installed.filed(valuesOf(new File(path))), "_data=?", new String[]{path});
    }

    private static ContentValues valuesOf(File file) {
        Object[] t = readFile(file);
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", file.getName());
        v.put("title", (String) t[0]);
        // This is a lowercased title, not the collation key that the media store keeps in
        // title_key.
        v.put("title_key", ((String) t[0]).toLowerCase());
        v.put("album", (String) t[1]);
        v.put("artist", (String) t[2]);
        v.put("track", (Integer) t[3]);
        v.put("year", (Integer) t[4]);
        v.put("genre", (String) t[5]);
        // Every file is given audio/mpeg, including m4a, ogg, flac and wav files, where the media
        // store records each file's own type.
        v.put("mime_type", "audio/mpeg");
        v.put("_size", file.length());
        v.put("date_modified", file.lastModified() / 1000);
        v.put("duration", (Long) t[7]);
        v.put("bucket_display_name", file.getParentFile().getName());
        return v;
    }

    private static File[] listAudio(File dir) {
        java.util.List<File> out = new java.util.ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            java.util.Arrays.sort(children);
            for (File f : children) {
                if (f.isDirectory()) out.addAll(java.util.Arrays.asList(listAudio(f)));
                else if (f.getName().matches("(?i).*\\.(mp3|m4a|ogg|flac|wav)")) out.add(f);
            }
        }
        return out.toArray(new File[0]);
    }

    /** title, album, artist, track, year, genre, artwork bytes, duration in ms (null when unreadable). */
    static Object[] readFile(File file) {
        String name = file.getName().replaceFirst("\\.[^.]*$", "");
        Object[] t = {name, "Unknown album", "Unknown artist", 0, 0, "", null, null};
        try {
            AudioFile audio = AudioFileIO.read(file);
            t[7] = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audio.getTag();
            if (tag != null) {
                t[0] = or(tag.getFirst(FieldKey.TITLE), name);
                t[1] = or(tag.getFirst(FieldKey.ALBUM), (String) t[1]);
                t[2] = or(tag.getFirst(FieldKey.ARTIST), (String) t[2]);
                // Only the track number is kept, so a tag of "3/12" gives 3, while the media
                // store's track column also encodes the disc, such as 2003 for track 3 of disc 2.
                t[3] = number(tag.getFirst(FieldKey.TRACK));
                t[4] = number(tag.getFirst(FieldKey.YEAR));
                t[5] = tag.getFirst(FieldKey.GENRE);
                Artwork art = tag.getFirstArtwork();
                t[6] = art == null ? null : art.getBinaryData();
            }
        } catch (Exception e) {
            // not a readable audio file: listed by its name, as the media store does
        }
        return t;
    }

    private static String or(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.replaceFirst("/.*", "").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The id of other files' rows with this value, else the one that the file's own row keeps to itself, else a new one. */
    private long keyFor(String column, String value, String path) {
        Cursor c = db.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + "=? AND _data<>? UNION ALL SELECT "
                + column + "_id FROM audio WHERE _data=?2 AND " + column + "_id NOT IN (SELECT " + column
                + "_id FROM audio WHERE _data<>?2) LIMIT 1", new String[]{value, path});
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        c = db.rawQuery("SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio", null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
            case AUDIO:
                qb.setTables("audio");
                break;
            case ALBUMS_ID:
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
            case ALBUMS:
                qb.setTables("albums");
                break;
            case ARTISTS_ID:
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
            case ARTISTS:
                qb.setTables("artists");
                break;
            case GENRES:
                qb.setTables("genres");
                break;
            case GENRE_MEMBERS:
                qb.setTables("audio JOIN genres ON audio.genre = genres.name");
                qb.appendWhere("genres._id=" + uri.getPathSegments().get(3));
                return qb.query(db, members(projection, "audio._id AS audio_id", "genres._id AS genre_id"),
                        selection, args, null, null, sortOrder);
            case PLAYLIST_ID:
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
            case PLAYLISTS:
                qb.setTables("playlists");
                break;
            case PLAYLIST_MEMBERS:
                qb.setTables("playlist_members JOIN audio ON playlist_members.audio_id = audio._id");
                qb.appendWhere("playlist_id=" + uri.getPathSegments().get(3));
                return qb.query(db, members(projection, "playlist_members._id AS _id", "audio_id", "playlist_id", "play_order"),
                        selection, args, null, null, sortOrder == null ? "play_order" : sortOrder);
            default:
                return null;
        }
        return qb.query(db, projection, selection, args, null, null, sortOrder);
    }

    /** A member projection: the audio columns asked for, with the member table's own columns under their names. */
    private static String[] members(String[] projection, String... own) {
        String[] all = projection != null ? projection : new String[]{"audio.*"};
        String[] out = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            out[i] = "audio." + all[i] + " AS " + all[i];
            for (String column : own) {
                if (column.endsWith(" " + all[i]) || column.equals(all[i])) out[i] = column;
            }
            if ("audio.*".equals(all[i])) out[i] = all[i];
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI but a single audio row gets null here, where the media store answers with its
        // vnd.android.cursor types, such as vnd.android.cursor.dir/audio for the audio table.
        return MATCHER.match(uri) == AUDIO_ID ? "audio/mpeg" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case AUDIO:
                if (!v.containsKey("title")) v.put("title", new File(v.getAsString("_data")).getName());
                if (!v.containsKey("album")) v.put("album", "Unknown album");
                if (!v.containsKey("artist")) v.put("artist", "Unknown artist");
                if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
                return ContentUris.withAppendedId(uri, db.insert("audio", null, filed(v)));
            case PLAYLISTS:
                if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
                return ContentUris.withAppendedId(uri, db.insert("playlists", null, v));
            case PLAYLIST_MEMBERS:
                v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                return ContentUris.withAppendedId(uri, db.insert("playlist_members", null, v));
            case ALBUM_ARTS:
                db.insertWithOnConflict("album_art", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                return ContentUris.withAppendedId(uri, v.getAsLong("album_id"));
            default:
                return null;
        }
    }

    /** Files a row under its album, artist and genre, as the media store does on insert and scan. */
    private ContentValues filed(ContentValues v) {
        v.put("album_id", keyFor("album", v.getAsString("album"), v.getAsString("_data")));
        v.put("artist_id", keyFor("artist", v.getAsString("artist"), v.getAsString("_data")));
        String genre = v.getAsString("genre");
        if (genre != null && !genre.isEmpty()) {
            ContentValues g = new ContentValues();
            g.put("name", genre);
            db.insertWithOnConflict("genres", null, g, SQLiteDatabase.CONFLICT_IGNORE);
        }
        return v;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                // Only the row is removed, while the device's media store also deletes the audio
                // file itself.
                return db.delete("audio", "_id=" + ContentUris.parseId(uri), null);
            case AUDIO:
                return db.delete("audio", selection, args);
            case PLAYLIST_ID:
                db.delete("playlist_members", "playlist_id=" + ContentUris.parseId(uri), null);
                return db.delete("playlists", "_id=" + ContentUris.parseId(uri), null);
            case PLAYLISTS:
                return db.delete("playlists", selection, args);
            case PLAYLIST_MEMBERS:
                return db.delete("playlist_members", "playlist_id=" + uri.getPathSegments().get(3)
                        + (selection == null ? "" : " AND (" + selection + ")"), args);
            case ALBUM_ART:
                return db.delete("album_art", "album_id=?", new String[]{String.valueOf(ContentUris.parseId(uri))});
            default:
                return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                return db.update("audio", values, "_id=" + ContentUris.parseId(uri), null);
            case AUDIO:
                return db.update("audio", values, selection, args);
            case PLAYLIST_ID:
                return db.update("playlists", values, "_id=" + ContentUris.parseId(uri), null);
            case PLAYLISTS:
                return db.update("playlists", values, selection, args);
            case PLAYLIST_MEMBERS:
                return db.update("playlist_members", values, "playlist_id=" + uri.getPathSegments().get(3)
                        + (selection == null ? "" : " AND (" + selection + ")"), args);
            default:
                return 0;
        }
    }

    /** Album art: the file registered for the album, else the artwork embedded in the first tagged file of the album. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) == ALBUM_ART) {
            Cursor c = db.rawQuery("SELECT _data, 1 FROM album_art WHERE album_id=?1 UNION ALL"
                    + " SELECT _data, 0 FROM audio WHERE album_id=?1", new String[]{String.valueOf(ContentUris.parseId(uri))});
            try {
                while (c.moveToNext()) {
                    if (c.getInt(1) == 1) return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                    byte[] art = (byte[]) readFile(new File(c.getString(0)))[6];
                    if (art == null) continue;
                    File out = new File(getContext().getCacheDir(), "albumart" + ContentUris.parseId(uri));
                    try (FileOutputStream s = new FileOutputStream(out)) {
                        s.write(art);
                    } catch (java.io.IOException e) {
                        throw new FileNotFoundException(e.getMessage());
                    }
                    return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            } finally {
                c.close();
            }
        } else if (MATCHER.match(uri) == AUDIO_ID) {
            Cursor c = query(uri, new String[]{"_data"}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
                }
            } finally {
                c.close();
            }
        }
        throw new FileNotFoundException(uri.toString());
    }
}
