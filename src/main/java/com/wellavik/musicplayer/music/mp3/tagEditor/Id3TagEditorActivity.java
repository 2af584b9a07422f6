/*
 * Loads the tags of the file named by the SONG_PATH extra into six text fields and writes them
 * back with jaudiotagger when the user saves. A successful save updates the media store row, asks
 * the scanner to reread the file, rebuilds the artist and genre tables, and finishes with
 * RESULT_OK. If the direct write fails and the file is not writable, the save goes through a
 * document tree the user granted instead. That tree's URI is kept in the tag_editor preferences,
 * so later saves reuse it.
 */
package com.wellavik.musicplayer.music.mp3.tagEditor;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellavik.musicplayer.music.mp3.dialog.GrantPermissionDialog;
import com.wellavik.musicplayer.music.mp3.listeners.PlaybackListener;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Edits title, artist, album, genre, year and track of the file at SONG_PATH. A file the app may
 * not write is saved through a storage-access tree granted with GrantPermissionDialog (request 29).
 */
public class Id3TagEditorActivity extends AppCompatActivity {

    /**
     * Index i of KEYS pairs with fields[i], and onSaved reads title, artist, album, year and track
     * by positions 0, 1, 2, 4 and 5, so both arrays must keep this order.
     */
    private static final FieldKey[] KEYS = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM,
            FieldKey.GENRE, FieldKey.YEAR, FieldKey.TRACK};
    private EditText[] fields;
    private String songPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_editor);
        songPath = getIntent().getStringExtra("SONG_PATH");
        // Without an ALBUM_ID extra the id is 0, and the cover is requested from the album art URI
        // for 0.
        long albumId = getIntent().getLongExtra("ALBUM_ID", 0);
        fields = new EditText[]{findViewById(R.id.tag_title), findViewById(R.id.tag_artist),
                findViewById(R.id.tag_album), findViewById(R.id.tag_genre),
                findViewById(R.id.tag_year), findViewById(R.id.tag_track)};
        ImageLoader.getInstance().displayImage(MediaUris.getAlbumArtUri(albumId).toString(), (ImageView) findViewById(R.id.tag_cover));
        try {
            // getTagOrCreateAndSetDefault supplies an empty tag for a file that has none, so every
            // field is filled the same way.
            Tag tag = AudioFileIO.read(new File(songPath)).getTagOrCreateAndSetDefault();
            for (int i = 0; i < KEYS.length; i++) {
                fields[i].setText(tag.getFirst(KEYS[i]));
            }
        } catch (Exception e) {
            // A failed read leaves the fields as the layout sets them, and the save and cancel
            // buttons are still wired below.
            e.printStackTrace();
            Toast.makeText(this, R.string.tag_read_failed, Toast.LENGTH_SHORT).show();
        }
        findViewById(R.id.tag_save).setOnClickListener(v -> save());
        findViewById(R.id.tag_cancel).setOnClickListener(v -> finish());
    }

    private void writeTags(File file) throws Exception {
        AudioFile audioFile = AudioFileIO.read(file);
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        for (int i = 0; i < KEYS.length; i++) {
            String value = fields[i].getText().toString().trim();
            // Clearing a field removes that frame from the tag rather than storing an empty value.
            if (value.isEmpty()) tag.deleteField(KEYS[i]);
            else tag.setField(KEYS[i], value);
        }
        // commit writes the changed tag into the file; until then only the in-memory AudioFile has
        // changed.
        audioFile.commit();
    }

    private void save() {
        // The title must not be blank; the other fields may be.
        if (fields[0].getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.tag_title_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(songPath);
        try {
            writeTags(file);
            onSaved();
        } catch (Exception e) {
            e.printStackTrace();
            // If the file is writable, the failure had some other cause than permission, so the
            // save stops with a toast.
            if (file.canWrite()) {
                Toast.makeText(this, R.string.tag_save_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // No write access to the file itself: go through a granted document tree.
            String tree = getSharedPreferences("tag_editor", MODE_PRIVATE).getString("tree_uri", null);
            // Without a stored tree the dialog asks for one, and onActivityResult retries the save
            // when request 29 comes back granted.
            if (tree == null) {
                new GrantPermissionDialog(this).show(getSupportFragmentManager(), "GrantPermissionDialog");
            } else {
                saveThroughTree(Uri.parse(tree));
            }
        }
    }

    /**
     * Writes the tags into a copy in the cache and copies it over the file's document in the tree,
     * found by the path below the storage volume.
     */
    private void saveThroughTree(Uri tree) {
        try {
            DocumentFile document = DocumentFile.fromTreeUri(this, tree);
            // For /storage/1234-ABCD/Music/a.mp3 the parts are "", storage, 1234-ABCD, Music and
            // a.mp3, so the walk from index 3 finds Music and then a.mp3 below the tree root.
            String[] parts = songPath.split("/");
            for (int i = 3; i < parts.length; i++) {
                document = document.findFile(parts[i]);
            }
            // jaudiotagger needs a File, so the tags are written into a copy in the app's cache
            // under the song's own name, which keeps the extension it uses to pick the format.
            File temp = new File(getCacheDir(), new File(songPath).getName());
            copy(new FileInputStream(songPath), new FileOutputStream(temp));
            writeTags(temp);
            // Mode rwt truncates the document, so a copy shorter than the old file leaves no old
            // bytes at its end.
            copy(new FileInputStream(temp), getContentResolver().openOutputStream(document.getUri(), "rwt"));
            temp.delete();
            onSaved();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.tag_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }

    /**
     * Brings the media library in line with the new tags and answers RESULT_OK so the list reloads.
     */
    private void onSaved() {
        ContentValues values = new ContentValues();
        // Genre is not written to the media store row; only title, artist, album, year and track
        // go into it.
        values.put(MediaStore.Audio.Media.TITLE, fields[0].getText().toString().trim());
        values.put(MediaStore.Audio.Media.ARTIST, fields[1].getText().toString().trim());
        values.put(MediaStore.Audio.Media.ALBUM, fields[2].getText().toString().trim());
        try {
            // Year and track are stored only if they parse as whole numbers. An empty field or a
            // track such as 3/12 is skipped, so that column keeps its old value.
            values.put(MediaStore.Audio.Media.YEAR, Integer.parseInt(fields[4].getText().toString().trim()));
        } catch (NumberFormatException ignored) {
        }
        try {
            values.put(MediaStore.Audio.Media.TRACK, Integer.parseInt(fields[5].getText().toString().trim()));
        } catch (NumberFormatException ignored) {
        }
        // The row is matched by its DATA path, which is the same path the tags were written to.
        getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.DATA + "=?", new String[]{songPath});
        MediaScannerConnection.scanFile(this, new String[]{songPath}, null, null);
        // The rebuild runs on this thread, and the empty listener discards its progress calls.
        MediaLibraryUtils.buildLibrary(this, new PlaybackListener() {
            @Override
            public void onPositionChanged(int position) {
            }

            @Override
            public void onSeekRequested(int position) {
            }
        });
        Toast.makeText(this, R.string.tag_saved, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 29 && resultCode == RESULT_OK && data != null) {
            Uri tree = data.getData();
            // Taking the persistable grant keeps access to the tree after restarts, so the stored
            // URI stays usable for later saves.
            getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // These are the same preference file and key that save() reads.
            getSharedPreferences("tag_editor", MODE_PRIVATE).edit().putString("tree_uri", tree.toString()).apply();
            saveThroughTree(tree);
        }
    }
}
