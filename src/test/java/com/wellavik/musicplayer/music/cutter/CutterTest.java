/*
 * Robolectric tests walk the song cutter: choosing a song in RingdroidSelectActivity, cutting it
 * in RingdroidEditActivity, saving it, giving it to a contact in ChooseContactActivity, and
 * recording through RecordActivity. Each test works on a copy of the test music in a temporary
 * folder. The copy has MediaStoreStandIn over it, external storage is reported as mounted, storage
 * permissions are granted and the database singleton is reset. One activity leads to the next
 * through the intent the previous one started, and that intent is read from its shadow and used to
 * build the next. Saved cuts are checked both through their media rows and by reading the MP3 with
 * jaudiotagger.
 */
package com.wellavik.musicplayer.music.cutter;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.songCutter.activities.ChooseContactActivity;
import com.wellavik.musicplayer.music.mp3.songCutter.activities.RecordActivity;
import com.wellavik.musicplayer.music.mp3.songCutter.activities.RingdroidEditActivity;
import com.wellavik.musicplayer.music.mp3.songCutter.activities.RingdroidSelectActivity;
import com.wellavik.musicplayer.stubs.ContactsStandIn;
import com.wellavik.musicplayer.stubs.MediaStoreStandIn;

import org.jaudiotagger.audio.AudioFileIO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.wellavik.musicplayer.music.TestUtil.copyMusic;
import static com.wellavik.musicplayer.music.TestUtil.passTime;
import static com.wellavik.musicplayer.music.TestUtil.resetDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The seek bars take milliseconds, so a cut from 1000 to 3000 is expected to come out as about
 * 2000 ms long.
 */
@RunWith(RobolectricTestRunner.class)
public class CutterTest {
    /**
     * The temporary folder keeps cut and recorded files away from the shared test music folder.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private File music;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The copy is made before the media store is installed so that every media row points into
        // the copy.
        music = copyMusic(temp.newFolder("music"));
        MediaStoreStandIn.install(music);
        resetDatabase();
        // Ringtone paths are checked under the public Ringtones directory, which is reached with
        // external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Laying the list out at 480x1600 gives it bound rows. Without this,
     * findViewHolderForAdapterPosition returns null for every position.
     */
    private static RecyclerView songList(Activity select) {
        RecyclerView list = select.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * This throws if the row at that position is not laid out, because the holder is then null.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.listViewTitleText)).getText().toString();
    }

    /**
     * Counting all audio rows lets a refused save be shown to add none.
     */
    private int songCount() {
        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private RingdroidEditActivity editorFor(String song) throws Exception {
        RingdroidSelectActivity select = Robolectric.buildActivity(RingdroidSelectActivity.class).setup().get();
        // The 300 ms of passed time lets the song list finish loading before it is laid out.
        passTime(300);
        RecyclerView list = songList(select);
        int position = 0;
        while (!title(list, position).equals(song)) position++;
        // A positive width shows the row really took part in layout before the click.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.listViewTitleText).getWidth() > 0);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent edit = shadowOf(select).getNextStartedActivity();
        // The editor gets the path of the copied file, not the one under src/test/resources.
        assertEquals(new File(music, song + ".mp3").getPath(), edit.getStringExtra("FILE_PATH"));
        return Robolectric.buildActivity(RingdroidEditActivity.class, edit).setup().get();
    }

    private static void choose(Activity editor, int startMs, int endMs) {
        ((SeekBar) editor.findViewById(R.id.edit_start)).setProgress(startMs);
        ((SeekBar) editor.findViewById(R.id.edit_end)).setProgress(endMs);
    }

    @Test
    public void twoSecondsCutFromASongBecomeARingtoneGivenToAContact() throws Exception {
        RingdroidEditActivity editor = editorFor("Night Drive");
        // The end bar's max has to exceed 4000 so that both 1000 and 3000 fit; a SeekBar would
        // otherwise clamp the value.
        assertTrue(((SeekBar) editor.findViewById(R.id.edit_end)).getMax() > 4000);
        choose(editor, 1000, 3000);
        ((RadioGroup) editor.findViewById(R.id.edit_type)).check(R.id.type_ringtone);
        editor.findViewById(R.id.edit_save).performClick();

        // A successful save returns RESULT_OK with the new media row's URI as data.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Uri uri = shadowOf(editor).getResultIntent().getData();
        Cursor row = app.getContentResolver().query(uri, new String[]{"_data", "is_ringtone", "is_music", "duration"}, null, null, null);
        assertTrue(row.moveToFirst());
        File ringtone = new File(row.getString(0));
        // The row's flags mark the file as a ringtone and not as music. Its length of 3000 - 1000
        // = 2000 ms is checked with a 150 ms margin in the row and with 0.15 s in the file itself.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), ringtone.getParentFile());
        assertEquals(1, row.getInt(1));
        assertEquals(0, row.getInt(2));
        assertEquals(2000, row.getLong(3), 150);
        assertEquals(2.0, AudioFileIO.read(ringtone).getAudioHeader().getPreciseTrackLength(), 0.15);

        // The contacts are installed in the order Ann then Bob, which puts Bob at item 1 in the
        // list below.
        ContactsStandIn.install("Ann", "Bob");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The dialog shown after the save is used here; its item 1 starts ChooseContactActivity
        // with the cut's URI.
        ListView actions = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(null, 1, 1);
        Intent choose = shadowOf(editor).getNextStartedActivity();
        assertEquals(uri.toString(), choose.getStringExtra("KEY_URI"));
        ChooseContactActivity contacts = Robolectric.buildActivity(ChooseContactActivity.class, choose).setup().get();
        ListView people = contacts.findViewById(R.id.contact_list);
        // The list gets the same manual layout as the song list so that its item 1 exists to be
        // clicked.
        people.measure(0, 0);
        people.layout(0, 0, 480, 1600);
        shadowOf(people).performItemClick(1);
        // Choosing Bob stores the cut's URI as his custom ringtone, and the picker then finishes.
        Cursor bob = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, "display_name=?", new String[]{"Bob"}, null);
        assertTrue(bob.moveToFirst());
        assertEquals(uri.toString(), bob.getString(0));
        assertTrue(contacts.isFinishing());
    }

    @Test
    public void savingACutAgainUnderTheSameNameLeavesOneRowForItsFile() throws Exception {
        // The cut is saved under the fixed name "Zebra Ring" twice: first 1000 to 3000, then 1000
        // to 2000.
        RingdroidEditActivity editor = editorFor("Night Drive");
        ((EditText) editor.findViewById(R.id.edit_name)).setText("Zebra Ring");
        choose(editor, 1000, 3000);
        editor.findViewById(R.id.edit_save).performClick();
        Uri first = shadowOf(editor).getResultIntent().getData();
        choose(editor, 1000, 2000);
        editor.findViewById(R.id.edit_save).performClick();
        // the second save keeps the first one's row, so a ringtone given before stays on it
        assertEquals(first, shadowOf(editor).getResultIntent().getData());
        // With no type chosen, the cut is still expected as "<name>.mp3" in the Ringtones
        // directory.
        String path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Zebra Ring.mp3").getPath();
        Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"duration", "_id"}, "_data=?", new String[]{path}, null);
        // After two saves there is still one row, its duration is the second cut's 2000 - 1000 =
        // 1000 ms within 150 ms, and its id is the first save's.
        assertEquals(1, rows.getCount());
        assertTrue(rows.moveToFirst());
        assertEquals(1000, rows.getLong(0), 150);
        assertEquals(ContentUris.parseId(first), rows.getLong(1));
    }

    @Test
    public void aRecordingIsSavedAndListedByTheCutter() throws Exception {
        // The test grants RECORD_AUDIO up front; the refusal test below leaves it ungranted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<RingdroidSelectActivity> controller = Robolectric.buildActivity(RingdroidSelectActivity.class).setup();
        RingdroidSelectActivity select = controller.get();
        passTime(300);
        // Four songs are listed before recording, against five after.
        assertEquals(4, songList(select).getAdapter().getItemCount());
        shadowOf(select).clickMenuItem(R.id.menu_record);
        // The test hands the grant result to the activity itself, with request code 46, to carry
        // on to the editor.
        select.onRequestPermissionsResult(46, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent edit = shadowOf(select).getNextStartedActivityForResult().intent;
        // The editor is opened with FILE_PATH "record" instead of a file, and it then starts
        // RecordActivity for a result.
        assertEquals("record", edit.getStringExtra("FILE_PATH"));
        RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, edit).setup().get();
        Intent record = shadowOf(editor).getNextStartedActivityForResult().intent;
        RecordActivity recorder = Robolectric.buildActivity(RecordActivity.class, record).setup().get();

        // Two clicks on the same button, 2000 ms apart, start and stop the recording.
        recorder.findViewById(R.id.record_button).performClick();
        passTime(2000);
        recorder.findViewById(R.id.record_button).performClick();
        assertEquals(app.getString(R.string.record_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        String path = shadowOf(recorder).getResultIntent().getStringExtra("FILE_PATH");
        // The returned path lies under a Recordings folder with a "Recording " name, and its media
        // row records about 2000 ms with a 200 ms margin.
        assertTrue(path, path.contains("/Recordings/Recording "));
        Cursor row = app.getContentResolver().query(shadowOf(recorder).getResultIntent().getData(),
                new String[]{"_data", "duration"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(path, row.getString(0));
        assertEquals(2000, row.getLong(1), 200);

        // Pausing and resuming the select screen reloads its list, which now holds five rows.
        controller.pause().resume();
        RecyclerView list = songList(select);
        assertEquals(5, list.getAdapter().getItemCount());
        boolean listed = false;
        // The recording's place in the list is not fixed, so all five rows are searched for its
        // title.
        for (int i = 0; i < 5; i++) listed |= title(list, i).startsWith("Recording ");
        assertTrue(listed);
    }

    @Test
    public void storageAccessGivenOutsideTheCutterShowsItsListOnReturn() throws Exception {
        // Storage access is refused at first, so the permission message shows. It is then granted
        // while the screen is paused, as if from outside the app.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<RingdroidSelectActivity> controller = Robolectric.buildActivity(RingdroidSelectActivity.class).setup();
        RingdroidSelectActivity select = controller.get();
        assertEquals(View.VISIBLE, select.findViewById(R.id.permission_message_layout).getVisibility());
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller.resume();
        // After the resume and 100 ms of passed time, the message is gone and the list, fast
        // scroller and search item are shown, with all four songs.
        passTime(100);
        assertEquals(View.GONE, select.findViewById(R.id.permission_message_layout).getVisibility());
        assertEquals(View.VISIBLE, select.findViewById(R.id.fast_scroller).getVisibility());
        assertEquals(View.VISIBLE, songList(select).getVisibility());
        assertEquals(4, songList(select).getAdapter().getItemCount());
        assertTrue(((Toolbar) select.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void noSongEndBeforeStartAndRefusedMicrophoneAreTurnedDown() throws Exception {
        // An editor started with no song finishes at once with the cutter_no_song toast.
        RingdroidEditActivity empty = Robolectric.buildActivity(RingdroidEditActivity.class).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(app.getString(R.string.cutter_no_song), ShadowToast.getTextOfLatestToast());

        RingdroidEditActivity editor = editorFor("Morning Light");
        int songs = songCount();
        // A start of 2000 after an end of 1000 is refused with a toast, no RESULT_OK, no new media
        // row, and the editor left open.
        choose(editor, 2000, 1000);
        editor.findViewById(R.id.edit_save).performClick();
        assertEquals(app.getString(R.string.cutter_end_before_start), ShadowToast.getTextOfLatestToast());
        assertNotEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(songs, songCount());
        assertTrue(!editor.isFinishing());

        // Without RECORD_AUDIO, the recorder asks for it first; a denial with code 46 gives the
        // permission_refused toast and closes the recorder.
        RecordActivity recorder = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(recorder).getLastRequestedPermission().requestedPermissions[0]);
        recorder.onRequestPermissionsResult(46, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_refused), ShadowToast.getTextOfLatestToast());
        assertTrue(recorder.isFinishing());
    }
}
