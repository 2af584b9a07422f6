/*
 * Robolectric tests of search and the tag editor, run on a per-test copy of the test MP3s so that
 * tag writes change real files without touching MUSIC. Search results update as soon as the query
 * text is set. texts lays a view out before collecting its text, so RecyclerView rows are bound.
 * Editors are built from the intent the song list sends. The tests check the file's tags read back
 * with jaudiotagger, the result code, the song list, search results and database rows, and what is
 * refused or left unchanged.
 */
package com.wellavik.musicplayer.music.nowplaying;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.TestUtil;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.dialog.GrantPermissionDialog;
import com.wellavik.musicplayer.music.mp3.listeners.PlaybackListener;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.search.SearchActivity;
import com.wellavik.musicplayer.music.mp3.songs.SongFragment;
import com.wellavik.musicplayer.music.mp3.tagEditor.Id3TagEditorActivity;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.oppomp3.ActivityCommon;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.wellavik.musicplayer.stubs.MediaStoreStandIn;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static com.wellavik.musicplayer.music.TestUtil.copyMusic;
import static com.wellavik.musicplayer.music.TestUtil.passTime;
import static com.wellavik.musicplayer.music.TestUtil.resetDatabase;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search over the library and the tag editor, on a copy of the test MP3s. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndTagEditorTest {
    /**
     * A fresh folder for each test, removed afterwards, so edits never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Common app;
    private File music;

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        // The copy is installed as the media library, so every song path points into the temporary
        // folder.
        music = copyMusic(tmp.newFolder("music"));
        MediaStoreStandIn.install(music);
        app = (Common) RuntimeEnvironment.getApplication();
    }

    private static List<String> texts(View root) {
        // A RecyclerView binds rows only during layout. An exact 480x2000 size gives room for
        // every row before the text is collected.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
        return TestUtil.texts(root, true);
    }

    private SearchActivity searchFor(SearchActivity screen, String query) {
        ((EditText) screen.findViewById(R.id.search_query)).setText(query);
        return screen;
    }

    private Song song(String title) {
        // Reads the library on each call, so a lookup after an edit shows whether the library
        // changed. An AssertionError naming the title is thrown when no song has it.
        for (Song s : MediaLibraryUtils.getSongs("SONGS", "")) if (s.title.equals(title)) return s;
        throw new AssertionError(title);
    }

    @Test
    public void searchForAnArtistListsItAndOpensThePageWithItsSongs() throws Exception {
        // The library is built before searching, and the callbacks of the listener it is given are
        // ignored.
        MediaLibraryUtils.buildLibrary(app, new PlaybackListener() {
            public void onPositionChanged(int position) {
            }

            public void onSeekRequested(int position) {
            }
        });
        SearchActivity screen = searchFor(Robolectric.buildActivity(SearchActivity.class).setup().get(), "tides");
        RecyclerView results = (RecyclerView) screen.findViewById(R.id.search_results);
        List<String> shown = texts(results);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.title_artist)));
        assertTrue(shown.toString(), shown.contains("The Tides"));
        assertFalse(shown.toString(), shown.contains("Ana Vale"));
        // Two items for "tides": the artist header and The Tides. Ana Vale must not match.
        assertEquals(2, results.getAdapter().getItemCount());

        // a row tapped once new results are set, before the list is laid out again, does nothing
        View row = results.findViewHolderForAdapterPosition(1).itemView;
        searchFor(screen, "tide");
        row.performClick();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        texts(results);
        results.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityCommon.class.getName(), page.getComponent().getClassName());
        Activity artist = Robolectric.buildActivity(ActivityCommon.class, page).setup().get();
        // Lets the artist page load its songs before its text is read.
        passTime(1000);
        shown = texts(artist.findViewById(R.id.frame_layout));
        assertTrue(shown.toString(), shown.contains("Blue Harbor"));
        assertTrue(shown.toString(), shown.contains("Last Call"));
        assertFalse(shown.toString(), shown.contains("Morning Light"));
    }

    @Test
    public void emptyOrUnmatchedSearchShowsTheEmptyText() {
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View empty = screen.findViewById(R.id.search_empty);
        RecyclerView results = (RecyclerView) screen.findViewById(R.id.search_results);
        assertEquals(View.VISIBLE, empty.getVisibility());
        searchFor(screen, "night");
        assertEquals(View.GONE, empty.getVisibility());
        searchFor(screen, "  ");
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, results.getAdapter().getItemCount());
        searchFor(screen, "zzz");
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, results.getAdapter().getItemCount());
    }

    /**
     * SONG_PATH points at the file to edit. ALBUM_ID comes from the same song.
     */
    private Id3TagEditorActivity editor(Song song) {
        // The intent the song list sends for result 3565
        Intent intent = new Intent(app, Id3TagEditorActivity.class).putExtra("SONG_PATH", song.path).putExtra("ALBUM_ID", song.albumId);
        return Robolectric.buildActivity(Id3TagEditorActivity.class, intent).setup().get();
    }

    @Test
    public void tagEditIsWrittenToTheFileAndShownInTheList() throws Exception {
        SSmusicActivity main = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        passTime(1000);
        SongFragment list = null;
        // The last SongFragment in the manager is used. Without one, the next line fails on a null
        // list.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof SongFragment) list = (SongFragment) f;
        assertTrue(texts(list.getView()).contains("Morning Light"));

        Song song = song("Morning Light");
        Id3TagEditorActivity editor = editor(song);
        assertEquals("Morning Light", ((EditText) editor.findViewById(R.id.tag_title)).getText().toString());
        assertEquals("Ana Vale", ((EditText) editor.findViewById(R.id.tag_artist)).getText().toString());
        ((EditText) editor.findViewById(R.id.tag_title)).setText("Morning Glory");
        ((EditText) editor.findViewById(R.id.tag_year)).setText("2021");
        editor.findViewById(R.id.tag_save).performClick();
        // A successful save finishes with RESULT_OK. The tags are read back from the file to show
        // that they were written.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Morning Glory", AudioFileIO.read(new File(song.path)).getTag().getFirst(FieldKey.TITLE));
        assertEquals("2021", AudioFileIO.read(new File(song.path)).getTag().getFirst(FieldKey.YEAR));

        // The editor was built on its own, so its result is handed to the list by hand with the
        // request code it would use.
        list.onActivityResult(3565, Activity.RESULT_OK, null);
        passTime(1000);
        List<String> shown = texts(list.getView());
        assertTrue(shown.toString(), shown.contains("Morning Glory"));
        assertFalse(shown.toString(), shown.contains("Morning Light"));
    }

    @Test
    public void artistEditShowsTheNewArtistInSearchWithoutARestart() {
        // "wolves" matches nothing yet. The same screen must show the new artist after the edit,
        // with no restart.
        SearchActivity screen = searchFor(Robolectric.buildActivity(SearchActivity.class).setup().get(), "wolves");
        RecyclerView results = (RecyclerView) screen.findViewById(R.id.search_results);
        assertEquals(0, results.getAdapter().getItemCount());
        Id3TagEditorActivity editor = editor(song("Blue Harbor"));
        ((EditText) editor.findViewById(R.id.tag_artist)).setText("Sea Wolves");
        ((EditText) editor.findViewById(R.id.tag_genre)).setText("Blues");
        editor.findViewById(R.id.tag_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        List<String> shown = texts(searchFor(screen, "wolves").findViewById(R.id.search_results));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.title_artist)));
        assertTrue(shown.toString(), shown.contains("Sea Wolves"));
        // the media scan files the song under its new artist and genre; The Tides keep their other song
        SQLiteDatabase db = MusicDatabase.getInstance(app).getDatabase();
        // The media scan must leave both artists: Sea Wolves with the edited song, and The Tides
        // with Last Call. Blues must count one song.
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM ArtistTable WHERE artistName IN ('Sea Wolves', 'The Tides')", null));
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT NO_OF_SONG_IN_GENRE FROM GenresTable WHERE genreName='Blues'", null));
    }

    @Test
    public void emptyTitleIsRefusedAndLeavesFileAndLibrary() throws Exception {
        Song song = song("Morning Light");
        Id3TagEditorActivity editor = editor(song);
        ((EditText) editor.findViewById(R.id.tag_title)).setText("");
        ((EditText) editor.findViewById(R.id.tag_artist)).setText("Sea Wolves");
        editor.findViewById(R.id.tag_save).performClick();
        // An empty title is refused: the editor stays open and shows a toast. Neither the title
        // nor the artist, which was also changed, reaches the file or the library.
        assertFalse(editor.isFinishing());
        assertEquals(app.getString(R.string.tag_title_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Morning Light", AudioFileIO.read(new File(song.path)).getTag().getFirst(FieldKey.TITLE));
        assertEquals("Ana Vale", song("Morning Light").artist);
    }

    @Test
    public void theGrantDialogOutlivesARotationAndAsksTheNewEditorForTheTree() {
        Song song = song("Night Drive");
        Intent intent = new Intent(app, Id3TagEditorActivity.class).putExtra("SONG_PATH", song.path).putExtra("ALBUM_ID", song.albumId);
        ActivityController<Id3TagEditorActivity> editor = Robolectric.buildActivity(Id3TagEditorActivity.class, intent).setup();
        // The dialog is shown on the first editor. After recreate, the fragment manager restores
        // it by tag on the new editor.
        new GrantPermissionDialog(editor.get()).show(editor.get().getSupportFragmentManager(), "GrantPermissionDialog");
        shadowOf(Looper.getMainLooper()).idle();
        editor.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) editor.get().getSupportFragmentManager().findFragmentByTag("GrantPermissionDialog");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must start the activity for result from the recreated editor, with
        // request code 29.
        assertEquals(29, shadowOf(editor.get()).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void tagEditOnAFileThatCannotBeWrittenLeavesItAndSaysSo() throws Exception {
        Song song = song("Night Drive");
        Id3TagEditorActivity editor = editor(song);
        // The file turns into something that is no MP3 while the editor is open: its tags cannot be written.
        byte[] junk = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        // The file is overwritten with eight bytes, so it is no longer an MP3. The save must fail,
        // leave these bytes as they are, show tag_save_failed and keep the old title in the
        // library.
        try (FileOutputStream out = new FileOutputStream(song.path)) {
            out.write(junk);
        }
        ((EditText) editor.findViewById(R.id.tag_title)).setText("Day Drive");
        editor.findViewById(R.id.tag_save).performClick();
        assertFalse(editor.isFinishing());
        assertEquals(app.getString(R.string.tag_save_failed), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(junk, Files.readAllBytes(new File(song.path).toPath()));
        assertEquals("Night Drive", song("Night Drive").title);
    }
}
