/*
 * Shows the artist list inside a view that can be placed in a layout, with rows appearing one by
 * one while the database is read. Construction inflates the layout, wires the fast scroller to the
 * RecyclerView, installs an ArtistGridAdapter and then starts LoadArtistsTask. The task reads
 * ArtistTable on a background thread and publishes a snapshot of the list after every row. On the
 * UI thread, each snapshot adds one more artist to the shared artists list and hands it to the
 * adapter.
 */
package com.wellavik.musicplayer.music.mp3.edge.service.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.Views.FastScrollerSong;
import com.wellavik.musicplayer.music.mp3.artist.ArtistGridAdapter;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.models.Artist;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

import java.util.ArrayList;

public class ArtistTab extends RelativeLayout {

    View contentView;

    private RecyclerView recyclerView;
    private FastScrollerSong fastScroller;

    private ArtistGridAdapter adapter;

    private Common app;
    private io.reactivex.disposables.CompositeDisposable disposables;

    private ArrayList<Artist> artists;

    Context context;

    public ArtistTab(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ArtistTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ArtistTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * The adapter is installed before loadArtists runs, because progress updates call
     * adapter.setArtists as soon as the first row arrives.
     */
    private void init() {
        contentView = inflate(context, R.layout.fragment_album_layout_sv, this);

        disposables = new io.reactivex.disposables.CompositeDisposable();
        app = ((Common) context.getApplicationContext());

        recyclerView = contentView.findViewById(R.id.recyclerView);

        fastScroller = contentView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        artists = new ArrayList<>();

        // A GridLayoutManager with a span count of 1 lays the artists out as a single column.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ArtistGridAdapter(context);
        recyclerView.setAdapter(adapter);

        loadArtists();
    }

    /**
     * Each call starts a fresh task. Its constructor empties artists on the calling thread, so the
     * UI list restarts from zero before the query begins.
     */
    public void loadArtists() {
        new LoadArtistsTask().execute(new Void[0]);
    }


    @SuppressLint("StaticFieldLeak")
    class LoadArtistsTask extends AsyncTask {

        /**
         * Clearing here keeps artists.size() equal to the number of snapshots already applied,
         * which is the index updateProgress reads next.
         */
        LoadArtistsTask() {
            artists.clear();
        }

        /**
         * The list returned by queryArtists is dropped, so rows reach the screen only through
         * progress updates. Any exception is printed and the task still returns null.
         */
        protected Void runInBackground(Void... aVoid) {
            try {
                Log.d("taskissue", "event doInBackground");

                queryArtists();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public ArrayList<Artist> queryArtists() {

            ArrayList<Artist> artistList = new ArrayList<Artist>();

            // With the defaults, the clause reads "SELECT * FROM ArtistTable ORDER BY artistName
            // ASC". The sort type value carries its own leading space, which separates it from the
            // column name.
            String query = "SELECT * FROM ArtistTable ORDER BY " +
                    Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName") +
                    Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC");

            MusicDatabase musicDatabase = MusicDatabase.getInstance(context);
            Cursor cursor = musicDatabase.getDatabase().rawQuery(query, null);

            // An empty or null cursor publishes nothing, so the adapter keeps whatever it last
            // received.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Artist artist = new Artist(
                            cursor.getLong(cursor.getColumnIndex("artistId")),
                            cursor.getString(cursor.getColumnIndex("artistName")),
                            cursor.getString(cursor.getColumnIndex("artistAlbumArt")),
                            cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist")),
                            cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist"))
                    );
                    artistList.add(artist);

                    // Every row publishes a copy of the growing list, not just the new artist.
                    publishProgress(new ArrayList[]{new ArrayList<>(artistList)});

                } while (cursor.moveToNext());

                cursor.close();

            }
            return artistList;
        }

        @SafeVarargs
        protected final void updateProgress(ArrayList<Artist>... values) {
            super.onProgressUpdate(values);
            try {
                // adds the next artist from the growing background list
                artists.add(values[0].get(artists.size()));
                adapter.setArtists(artists);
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

            updateProgress((ArrayList<Artist>[]) values);
        }
    }
}
