/*
 * Filters the music library as the user types and shows the matches in a grid grouped by kind.
 * Each text change calls search with the trimmed query. Songs and albums are matched in memory by
 * a case-insensitive substring of the title; artists and genres are matched with SQL LIKE on the
 * app's ArtistTable and GenresTable. The groups are flattened into one list of header strings and
 * model objects, in the order songs, albums, artists, genres. That list goes to
 * SearchResultAdapter, whose view types also decide the grid's span sizes.
 */
package com.wellavik.musicplayer.music.mp3.search;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.models.Album;
import com.wellavik.musicplayer.music.mp3.models.Artist;
import com.wellavik.musicplayer.music.mp3.models.Genre;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A query box over the library's songs, albums, artists and genres. Results are grouped under a
 * header per kind; an empty query or no match shows the empty text.
 */
public class SearchActivity extends AppCompatActivity {

    private SearchResultAdapter adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        emptyText = findViewById(R.id.search_empty);
        // Common.getLayoutType supplies the grid's column count.
        final int spanCount = Common.getLayoutType();
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        RecyclerView recyclerView = findViewById(R.id.search_results);
        adapter = new SearchResultAdapter(this);
        // Album and genre cards share a row; songs, artists and headers take the full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = adapter.getItemViewType(position);
                // With 3 columns, three items of type 1 or 4 fit in one row, while an item of any
                // other type fills all 3 spans.
                return type == 1 || type == 4 ? 1 : spanCount;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.search_back).setOnClickListener(v -> finish());
        ((EditText) findViewById(R.id.search_query)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Surrounding spaces are removed, so a query of only spaces counts as empty.
                search(s.toString().trim());
            }
        });
        // Runs once with an empty query, so the screen opens showing the empty text.
        search("");
    }

    private void search(String query) {
        List<Object> items = new ArrayList<>();
        // An empty query skips every lookup and leaves items empty.
        if (query.length() > 0) {
            // Both the query and each title are lower-cased in the default locale, which makes the
            // title match case-insensitive.
            String q = query.toLowerCase(Locale.getDefault());
            ArrayList<Object> songs = new ArrayList<>();
            // Fetches the full song list on every search and filters it here. A song with no title
            // never matches.
            for (Song song : MediaLibraryUtils.getSongs("SONGS", "")) {
                if (song.title != null && song.title.toLowerCase(Locale.getDefault()).contains(q)) songs.add(song);
            }
            ArrayList<Object> albums = new ArrayList<>();
            for (Album album : MediaLibraryUtils.getAlbums("SONGS", "")) {
                if (album.title != null && album.title.toLowerCase(Locale.getDefault()).contains(q)) albums.add(album);
            }
            ArrayList<Object> artists = new ArrayList<>();
            ArrayList<Object> genres = new ArrayList<>();
            // The trimmed query is wrapped in % so LIKE matches it anywhere in the name, and it is
            // passed as a bound argument. SQLite's LIKE ignores case only for ASCII letters by
            // default.
            String[] args = new String[]{"%" + query + "%"};
            Cursor cursor = MusicDatabase.getInstance(this).getDatabase()
                    .rawQuery("SELECT * FROM ArtistTable WHERE artistName LIKE ? ORDER BY artistName", args);
            // Column indexes are looked up by name, so the table's column order does not matter
            // here.
            while (cursor.moveToNext()) {
                artists.add(new Artist(cursor.getLong(cursor.getColumnIndex("artistId")),
                        cursor.getString(cursor.getColumnIndex("artistName")),
                        cursor.getString(cursor.getColumnIndex("artistAlbumArt")),
                        cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist")),
                        cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist"))));
            }
            // Each cursor is closed before the variable is reused for the next query.
            cursor.close();
            cursor = MusicDatabase.getInstance(this).getDatabase()
                    .rawQuery("SELECT * FROM GenresTable WHERE genreName LIKE ? ORDER BY genreName", args);
            while (cursor.moveToNext()) {
                genres.add(new Genre(cursor.getLong(cursor.getColumnIndex("genreId")),
                        cursor.getString(cursor.getColumnIndex("genreName")),
                        cursor.getString(cursor.getColumnIndex("genreAlbumArt")),
                        cursor.getInt(cursor.getColumnIndex("noOfAlbumsInGenre")),
                        cursor.getInt(cursor.getColumnIndex("NO_OF_SONG_IN_GENRE"))));
            }
            cursor.close();
            addGroup(items, R.string.title_track, songs);
            addGroup(items, R.string.title_alb, albums);
            addGroup(items, R.string.title_artist, artists);
            addGroup(items, R.string.title_genres, genres);
        }
        // Shown both for an empty query and when no group matched.
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.setItems(items);
    }

    private void addGroup(List<Object> items, int header, List<Object> group) {
        // An empty group adds nothing, not even its header.
        if (!group.isEmpty()) {
            items.add(getString(header));
            items.addAll(group);
        }
    }
}
