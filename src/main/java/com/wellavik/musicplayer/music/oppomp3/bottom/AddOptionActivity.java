/*
 * Shows a full-screen list of add options for the songs passed in the launching intent, over a
 * blurred copy of an album's art. onCreate reads the song list and attaches BottomAddAdapter. Each
 * onResume refreshes the background and re-queries MediaStore for playlists, which then replace
 * the adapter's items on the main thread. When the app is initialized, the background comes from
 * the music service's current song; otherwise it comes from the saved queue at the stored
 * position. Either way, the blur is only redone when the album id differs from lastAlbumId.
 */
package com.wellavik.musicplayer.music.oppomp3.bottom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.edge.model.BitmapBlur;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.models.NumberLabel;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.models.SongList;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

import java.io.IOException;
import java.util.ArrayList;

public class AddOptionActivity extends AppCompatActivity {
    private Common application;
    private ImageView backgroundView;
    /**
     * The album id whose art was last chosen for the background. It starts at 0, and
     * updateBackground compares against it to avoid blurring the same album again.
     */
    private long lastAlbumId;
    private ArrayList<Song> items;
    private ArrayList<Song> songQueue;
    private Bitmap background;
    private Song currentSong;

    private RecyclerView addList;
    private BottomAddAdapter optionAdapter;
    private Handler uiHandler;

    final int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // FLAG_LAYOUT_NO_LIMITS lets the window draw under the system bars, which is why the list
        // gets a bottom margin equal to the navigation bar height below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                             WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        setContentView(R.layout.activity_add_bottom);
        application = (Common) getApplicationContext();
        uiHandler = new Handler();
        backgroundView = findViewById(R.id.img_bg);
        addList = findViewById(R.id.list_add_item);

        int navHeight = DisplayUtils.getNavigationBarHeight(this);
        // Only a positive height changes the list's margins; otherwise the layout's own margins
        // stay.
        if (navHeight > 0) {
            ((RelativeLayout.LayoutParams) addList.getLayoutParams())
                    .setMargins(0, 0, 0, navHeight);
        }

        try {
            // The extra must be a SongList. If it is missing or of another type, the exception is
            // logged, items stays null, and the adapter is built with null.
            items = ((SongList) getIntent().getSerializableExtra("BOTTOM_ADD_DATA")).getSongs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        optionAdapter = new BottomAddAdapter(this, items);
        addList.setAdapter(optionAdapter);
        addList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both steps run on every resume, so the background follows song changes made while away
        // and the playlists are re-read each time.
        updateBackground();
        new PlaylistQueryTask(this).execute();
    }

    // Shows the blurred album art of the current song as background
    @SuppressLint("StaticFieldLeak")
    private void updateBackground() {
        // An initialized app supplies the current song from the music service; otherwise the saved
        // queue in the database is used.
        if (application.isInitialized()) {
            currentSong = application.getMusicService().getCurrentSong();
            if (currentSong != null && lastAlbumId != currentSong.albumId) {
                // lastAlbumId is recorded before the bitmap is read, so if that read fails, later
                // calls for the same album still skip the blur.
                lastAlbumId = currentSong.albumId;
                new AsyncTask<Void, Void, Bitmap>() {
                    int radius = 3;
                    float scale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Uri albumUri = MediaUris.getAlbumArtUri(
                                currentSong.albumId);
                        try {
                            // Loading and blurring run off the main thread. A failed read returns
                            // null, and onPostExecute then keeps the existing background.
                            return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(
                                    getApplicationContext().getContentResolver(), albumUri), scale,
                                                            radius);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            background = result;
                            backgroundView.setImageBitmap(result);
                        }
                    }
                }.execute();
            }
        } else {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    int radius = 3;
                    float scale = 0.04f;
                    int songPos;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            // The database read and the preference lookup also run in the
                            // background. Any exception, such as an empty queue or a stored
                            // position past its end, is logged and yields null.
                            songQueue = application.getMusicDatabase().getSavedQueue();
                            songPos = Preferences.getInstance()
                                    .getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            // The blur is skipped when the album matches lastAlbumId; for example,
                            // two queued songs from one album keep the same background.
                            if (lastAlbumId != songQueue.get(songPos)
                                    .albumId) {
                                lastAlbumId = songQueue.get(songPos)
                                        .albumId;
                                Uri albumUri = MediaUris.getAlbumArtUri(
                                        songQueue.get(songPos)
                                                .albumId);
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(
                                        getApplicationContext().getContentResolver(), albumUri),
                                                                scale, radius);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            background = result;
                            backgroundView.setImageBitmap(result);
                        }
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    class PlaylistQueryTask extends AsyncTask<Void, Void, ArrayList<NumberLabel>> {

        /**
         * Supplies the content resolver for the playlist query; onResume passes the activity
         * itself.
         */
        private Context context;
        private Cursor cursor;

        private ArrayList<NumberLabel> playlists;

        PlaylistQueryTask(Context context) {
            this.context = context;
            playlists = new ArrayList<>();
        }

        @Override
        protected ArrayList<NumberLabel> doInBackground(Void... params) {
            try {
                // Rows are read by position in this array, with index 1 as the id and index 2 as
                // the name, so reordering the entries changes what each NumberLabel gets.
                String[] columns = new String[] {
                        MediaStore.Audio.Playlists._ID,
                        MediaStore.Audio.Playlists._ID,
                        MediaStore.Audio.Playlists.NAME,
                        MediaStore.Audio.Playlists.DATA
                };
                // Rows come back sorted by playlist name. A null cursor or an empty result leaves
                // the list empty, and that empty list is still returned.
                cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                                            columns, null, null,
                                                            MediaStore.Audio.Playlists.NAME);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            NumberLabel p = new NumberLabel(
                                    cursor.getLong(1), cursor.getString(2));
                            playlists.add(p);
                        } while (cursor.moveToNext());
                    }
                }

                // The cursor is closed once every row is copied. If reading throws, the exception
                // is logged and the playlists collected so far are returned.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return playlists;
        }

        @Override
        protected void onPostExecute(ArrayList<NumberLabel> result) {
            super.onPostExecute(result);
            // Runs on the main thread and replaces the adapter's items each time the task
            // completes, which happens once per resume.
            optionAdapter.setItems(result);
        }
    }
}
