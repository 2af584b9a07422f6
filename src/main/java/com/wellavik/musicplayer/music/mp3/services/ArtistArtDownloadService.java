/*
 * Runs one background pass per service instance over every row of ArtistTable: for each artist it
 * makes a blocking Last.fm request, downloads the chosen image into the app's external
 * "artist_art" folder and writes the resulting file URI back into that row. The worker thread
 * shows an indeterminate notification before the pass, cancels it afterwards and then stops the
 * service. onDestroy runs on the main thread and sets the volatile stopped flag. The loop checks
 * that flag before each row, so a stop takes effect only after the artist in progress is finished.
 */
package com.wellavik.musicplayer.music.mp3.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.network.LastFmApi;
import com.wellavik.musicplayer.music.mp3.network.RetrofitClient;
import com.wellavik.musicplayer.music.mp3.network.model.ArtistInfoResponse;
import com.wellavik.musicplayer.music.mp3.setting.SettingActivity;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks Last.fm for an image of every artist in ArtistTable, saves it and stores its file URI as
 * the artist's artistAlbumArt. Artists without an image are skipped. stopService ends the run.
 */
public class ArtistArtDownloadService extends Service {
    /**
     * Written by onDestroy on the main thread and read by the worker thread, so it must be
     * volatile for the loop to see the change.
     */
    protected volatile boolean stopped;
    private Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start requests while a pass is running reuse the existing thread, so only one pass
        // runs per service instance.
        if (worker == null) {
            worker = new Thread(() -> {
                showProgress(true);
                downloadAll();
                showProgress(false);
                // Runs only after the notification is cancelled, so the service goes down with no
                // progress notification left behind.
                stopSelf();
            });
            worker.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Returns the number of images stored. */
    public int downloadAll() {
        LastFmApi api = RetrofitClient.getService().create(LastFmApi.class);
        Cursor cursor = MusicDatabase.getInstance(this).getDatabase().rawQuery("SELECT artistId, artistName FROM ArtistTable", null);
        int stored = 0;
        // The stop flag is tested before each row, so a stop finishes the current artist and then
        // leaves the loop.
        while (!stopped && cursor.moveToNext()) {
            try {
                // This is a synchronous Retrofit call, made on the worker thread. If the response
                // is unsuccessful, body() gives null and the artist is skipped.
                ArtistInfoResponse info = api.getArtistInfo(cursor.getString(1)).execute().body();
                // Last.fm lists the sizes from small to mega; the last non-empty one is kept.
                String url = null;
                if (info != null && info.artist != null && info.artist.images != null)
                    for (ArtistInfoResponse.ArtistImage image : info.artist.images)
                        if (image.text != null && !image.text.isEmpty()) url = image.text;
                // The file is named after artistId, so artist 42 goes to artist_art/42.jpg. Each
                // run overwrites any earlier file for the same artist.
                File file = new File(getExternalFilesDir("artist_art"), cursor.getLong(0) + ".jpg");
                // The row is only updated when a URL was found and the download succeeded.
                // Otherwise the stored artistAlbumArt stays as it was.
                if (url != null && saveImage(url, file)) {
                    ContentValues values = new ContentValues();
                    values.put("artistAlbumArt", "file://" + file.getAbsolutePath());
                    MusicDatabase.getInstance(this).getDatabase().update("ArtistTable", values, "artistId = ?",
                            new String[]{String.valueOf(cursor.getLong(0))});
                    stored++;
                }
            } catch (Exception e) {
                // A failure for one artist is logged and the loop moves on to the next row.
                e.printStackTrace();
            }
        }
        cursor.close();
        return stored;
    }

    /**
     * Reuses the OkHttp client behind Retrofit's call factory. It returns false for a non-2xx
     * response and throws on network or file errors, which downloadAll catches for each row.
     */
    static boolean saveImage(String url, File file) throws Exception {
        OkHttpClient client = (OkHttpClient) RetrofitClient.getService().callFactory();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return false;
            // Creates the artist_art folder if it does not exist yet.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The whole body is read into memory and then written in one go.
                out.write(response.body().bytes());
            }
            return true;
        }
    }

    protected void showProgress(boolean running) {
        postNotification(running, 4101, R.string.downloading_artist_arts, "LAUNCHED_FROM_NOTIFICATION");
    }

    /**
     * When running is false, only the notification with this id is cancelled. Otherwise the
     * channel is created on Android O and later, and an indeterminate progress notification is
     * posted. Tapping it opens SettingActivity with the given extra set to true. The id also
     * serves as the PendingIntent request code.
     */
    protected void postNotification(boolean running, int id, int title, String extra) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (!running) {
            manager.cancel(id);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("art-download", getString(title), NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(this, SettingActivity.class).putExtra(extra, true);
        manager.notify(id, new NotificationCompat.Builder(this, "art-download")
                .setSmallIcon(R.drawable.noti_icon)
                .setContentTitle(getString(title))
                .setProgress(0, 0, true)
                .setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
