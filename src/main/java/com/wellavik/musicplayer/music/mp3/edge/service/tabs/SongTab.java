/*
 * Lists the device's music tracks inside a view that can be placed in a layout, adding rows one at
 * a time while MediaStore is being read. Construction inflates the layout, attaches the fast
 * scroller and an EdgeSongAdapter, and starts LoadSongsTask. The task queries external audio on a
 * background thread and publishes the growing list after every row. On the UI thread, each update
 * appends one song to loadedSongs and passes that list to the adapter. The songs field is created
 * but not filled by this code.
 */
package com.wellavik.musicplayer.music.mp3.edge.service.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.Views.FastScrollerSong;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.songs.EdgeSongAdapter;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

import java.util.ArrayList;

public class SongTab extends RelativeLayout {

    View contentView;

    private RecyclerView recyclerView;
    private EdgeSongAdapter adapter;
    private FastScrollerSong fastScroller;

    private ArrayList<Song> songs;
    private ArrayList<Song> loadedSongs;

    private Common app;
    private io.reactivex.disposables.CompositeDisposable disposables;
    Context context;

    public SongTab(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SongTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SongTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * The fast scroller is looked up before the RecyclerView and is bound to it only after the
     * layout manager is set. The adapter is attached before loadSongs, because progress updates
     * use it right away.
     */
    private void init() {
        contentView = inflate(context, R.layout.fragment_album_layout_sv, this);

        disposables = new io.reactivex.disposables.CompositeDisposable();
        app = ((Common) context.getApplicationContext());

        songs = new ArrayList<>();
        loadedSongs = new ArrayList<>();

        fastScroller = contentView.findViewById(R.id.fast_scroller);

        recyclerView = contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        fastScroller.setRecyclerView(recyclerView);

        adapter = new EdgeSongAdapter(context, true);

        recyclerView.setAdapter(adapter);

        loadSongs();
    }


    /**
     * Each call runs a new task. Its constructor clears loadedSongs first, so the index logic in
     * updateProgress starts again from zero.
     */
    public void loadSongs() {
        new LoadSongsTask().execute(new Void[0]);
    }

    @SuppressLint("StaticFieldLeak")
    class LoadSongsTask extends AsyncTask {

        LoadSongsTask() {
            loadedSongs.clear();
        }

        private ArrayList<Song> querySongs() {
            Common app = (Common) Common.getAppContext();

            // Only these nine columns are fetched, and each one is read back by name when a Song
            // is built below.
            String songProjection[] = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.TRACK,
                    MediaStore.Audio.Media.ARTIST_ID
            };

            Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            // With the defaults, the sort order is TITLE_KEY followed by " ASC". The leading space
            // in the type string keeps the two parts apart.
            String songSortOrder =
                    Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY) +
                    Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");

            ArrayList<Song> songList = new ArrayList<Song>();

            // The selection keeps only rows flagged as music that have a title. Sorting is done by
            // the content provider using the saved preference.
            Cursor songCursor = Common.getAppContext().getContentResolver().query(
                    songUri,
                    songProjection,
                    MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''",
                    null,
                    songSortOrder
            );

            int idColumn = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);

            // When there are no matching rows, nothing is published and the adapter keeps its
            // previous contents. The cursor is closed whether or not any rows came back.
            if (songCursor != null && songCursor.moveToFirst()) {
                do {
                    Song currentSong = new Song(
                            songCursor.getLong(idColumn),
                            songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                            songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                            songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                            songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),

                            songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                            songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                            songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION))

                    );
                    songList.add(currentSong);

                    // Publishes a copy of the whole growing list on every row.
                    publishProgress(new ArrayList[]{new ArrayList<>(songList)});

                } while (songCursor.moveToNext());
            }
            if (songCursor != null)
                songCursor.close();

            return songList;
        }

        /**
         * The result of querySongs is ignored, so songs reach the UI only through progress
         * updates. Exceptions are printed and null is returned.
         */
        protected Void runInBackground(Void... aVoid) {
            try {
                Log.d("taskissue", "event doInBackground");

                querySongs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @SafeVarargs
        protected final void updateProgress(ArrayList<Song>... values) {
            super.onProgressUpdate(values);
            try {
                // adds the next song from the growing background list
                loadedSongs.add(values[0].get(loadedSongs.size()));
                adapter.setSongs(loadedSongs);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }

        }

        @Override
        protected Object doInBackground(Object... objects) {
            return runInBackground((Void[]) objects);
        }

        @Override
        protected void onProgressUpdate(Object... values) {

            updateProgress((ArrayList<Song>[]) values);
        }
    }
}
