/*
 * Fetches album covers from Last.fm for every album in the MediaStore and registers each saved
 * file as that album's art. downloadAll walks the albums with one cursor and makes one API request
 * per album. It checks the inherited stopped flag before each album, so a stop request ends the
 * loop at the next one. A cover is saved through the inherited saveImage into the app's external
 * album_art folder, and then the album's art entry is replaced. The method returns the number of
 * covers stored, and showProgress reports through the inherited postNotification.
 */
package com.wellavik.musicplayer.music.mp3.services;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.network.LastFmApi;
import com.wellavik.musicplayer.music.mp3.network.RetrofitClient;
import com.wellavik.musicplayer.music.mp3.network.model.AlbumInfoResponse;

import java.io.File;

/**
 * Asks Last.fm for the cover of every album in the media library, saves it and registers it as the
 * album's art (content://media/external/audio/albumart/<id>, which the album views read).
 */
public class AlbumsArtDownloadService extends ArtistArtDownloadService {

    @Override
    public int downloadAll() {
        LastFmApi api = RetrofitClient.getService().create(LastFmApi.class);
        Uri artUri = Uri.parse("content://media/external/audio/albumart");
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST}, null, null, null);
        int stored = 0;
        // Ends early once stopped is set. A null cursor skips the loop entirely and stores
        // nothing.
        while (!stopped && cursor != null && cursor.moveToNext()) {
            try {
                // The album title and artist come from columns 1 and 2 of the projection. The
                // request runs synchronously on the calling thread.
                AlbumInfoResponse info = api.getAlbumInfo(cursor.getString(1), cursor.getString(2)).execute().body();
                String url = null;
                // Every image is checked and each non-empty URL overwrites the previous one, so
                // the last usable image in the list is the one downloaded.
                if (info != null && info.album != null && info.album.images != null)
                    for (AlbumInfoResponse.AlbumImage image : info.album.images)
                        if (image.text != null && !image.text.isEmpty()) url = image.text;
                long albumId = cursor.getLong(0);
                // The file is named by album id, so a later run overwrites the same file.
                File file = new File(getExternalFilesDir("album_art"), albumId + ".jpg");
                if (url != null && saveImage(url, file)) {
                    // The old art entry is deleted first, so once the insert succeeds the album
                    // has one entry pointing at the new file.
                    getContentResolver().delete(ContentUris.withAppendedId(artUri, albumId), null, null);
                    ContentValues values = new ContentValues();
                    values.put("album_id", albumId);
                    values.put("_data", file.getAbsolutePath());
                    getContentResolver().insert(artUri, values);
                    stored++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null) cursor.close();
        return stored;
    }

    @Override
    protected void showProgress(boolean running) {
        postNotification(running, 4102, R.string.downloading_album_arts, "LAUNCHED_FROM_ALBUMS_NOTIFICATION");
    }
}
