/*
 * Loads a whole audio file into memory, walks its MPEG or ADTS frame headers to list each frame's
 * byte range and start time, and lets two seek bars in milliseconds pick a part. Saving copies the
 * raw bytes of the frames whose start falls in that part into a new file, so cuts land on frame
 * edges and nothing is re-encoded. The file comes from FILE_PATH, or from RecordActivity's result
 * when FILE_PATH is "record". The saved file gets a media store row flagged by the chosen type,
 * and a ringtone can then become the default or a contact's.
 */
package com.wellavik.musicplayer.music.mp3.songCutter.activities;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.songCutter.Ringdroid.RingdroidKeys;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Cuts a part of an MP3 (MPEG audio) or ADTS AAC file frame by frame, without decoding, and saves
 * it in the media store as a ringtone, alarm, notification or music file, answering RESULT_OK with
 * its content URI. Opened with FILE_PATH (and AUDIO_ID), or with FILE_PATH "record" to record the
 * sound first.
 */
public class RingdroidEditActivity extends AppCompatActivity {
    private static final int REQUEST_RECORD = 2;
    /**
     * Sample rates indexed by the 4-bit ADTS rate field; an index past the end gives rate 0, which
     * rejects the frame.
     */
    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    // kbps: MPEG-1 layers I, II, III; MPEG-2/2.5 layer I; MPEG-2/2.5 layers II and III
    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

    /**
     * After a recording this is replaced by the recorded file's path.
     */
    private String path;
    /**
     * The whole file; frames point into it and save writes slices of it.
     */
    private byte[] data;
    /**
     * Set from each accepted frame, it picks the extension and MIME type on save.
     */
    private boolean adts;
    /**
     * Sum of all frame durations in ms; save uses it as the end of the final frame.
     */
    private double length;
    // offset and size of each audio frame, and its start time in ms
    private final ArrayList<int[]> frames = new ArrayList<>();
    /**
     * Parallel to frames: entry i is the start time of frame i.
     */
    private final ArrayList<Double> frameTimes = new ArrayList<>();

    private SeekBar startBar, endBar;
    private TextView startText, endText;
    private EditText nameEdit;
    private RadioGroup typeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringdroid_edit);
        startBar = findViewById(R.id.edit_start);
        endBar = findViewById(R.id.edit_end);
        startText = findViewById(R.id.edit_start_text);
        endText = findViewById(R.id.edit_end_text);
        nameEdit = findViewById(R.id.edit_name);
        typeGroup = findViewById(R.id.edit_type);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showTimes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(listener);
        endBar.setOnSeekBarChangeListener(listener);
        findViewById(R.id.edit_save).setOnClickListener(v -> save());

        path = getIntent().getStringExtra("FILE_PATH");
        // Recording comes first here, and loadFile waits for onActivityResult to supply the
        // recorded path.
        if ("record".equals(path)) {
            startActivityForResult(new Intent(this, RecordActivity.class), REQUEST_RECORD);
        } else {
            loadFile();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != REQUEST_RECORD) {
            return;
        }
        // A cancelled recording or a result without data closes the editor, since there is nothing
        // to cut.
        if (resultCode != RESULT_OK || intent == null) {
            finish();
            return;
        }
        path = intent.getStringExtra("FILE_PATH");
        loadFile();
    }

    private void fail(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    private void loadFile() {
        if (path == null) {
            fail(R.string.cutter_no_song);
            return;
        }
        File file = new File(path);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The file is held in one array sized from its length, and readFully fails on a short
            // read rather than leaving zeros.
            data = new byte[(int) file.length()];
            in.readFully(data);
        } catch (IOException e) {
            fail(R.string.cutter_cannot_read);
            return;
        }
        length = readFrames();
        // The seek bars work in whole milliseconds, so the length is truncated, e.g. 12345.7 ms
        // gives 12345.
        int duration = (int) length;
        if (frames.isEmpty()) {
            fail(R.string.cutter_unsupported);
            return;
        }
        ((TextView) findViewById(R.id.edit_file_name)).setText(file.getName());
        // Only the last extension is cut: "song.remix.mp3" gives "song.remix".
        nameEdit.setText(file.getName().replaceFirst("\\.[^.]*$", ""));
        startBar.setMax(duration);
        endBar.setMax(duration);
        // Start at 0 and end at the full length select the whole file by default.
        endBar.setProgress(duration);
        showTimes();
    }

    /** Finds the audio frames after any ID3v2 tag and returns the length in ms. */
    private double readFrames() {
        // The scan starts right after an ID3v2 tag, or at offset 0 when there is none.
        int pos = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // An ID3v2 size is four bytes of seven bits each and counts the tag after its 10-byte
            // header; bytes 0, 0, 2, 1 give 2 << 7 | 1 = 257, so frames are sought from offset
            // 267.
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        double time = 0;
        // Seven bytes are read as a possible header, so a shorter remainder at the end is not
        // scanned.
        while (pos + 7 < data.length) {
            int b1 = data[pos + 1] & 0xff, b2 = data[pos + 2] & 0xff;
            int size = 0, samples = 0, rate = 0;
            // An ADTS header is 0xFF followed by a byte whose high nibble completes the sync word
            // and whose layer bits are zero; the version and protection bits are ignored.
            boolean adtsFrame = (data[pos] & 0xff) == 0xff && (b1 & 0xf6) == 0xf0;
            if (adtsFrame) {
                rate = (b2 >> 2 & 0xf) < ADTS_RATES.length ? ADTS_RATES[b2 >> 2 & 0xf] : 0;
                // The frame length spans 13 bits over three bytes and includes the header, so it
                // is also the step to the next frame.
                size = (data[pos + 3] & 0x03) << 11 | (data[pos + 4] & 0xff) << 3 | (data[pos + 5] & 0xff) >> 5;
                // One to four raw blocks of 1024 samples each; at 44100 Hz one block lasts 1024 *
                // 1000 / 44100, about 23.2 ms.
                samples = 1024 * ((data[pos + 6] & 0x03) + 1);
            } else if ((data[pos] & 0xff) == 0xff && (b1 & 0xe0) == 0xe0) {
                // version 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5; layer 3 = I, 2 = II, 1 = III
                int version = b1 >> 3 & 3, layer = b1 >> 1 & 3, bitrate = b2 >> 4, rateIndex = b2 >> 2 & 3;
                // Reserved version and layer values, free-format and invalid bitrate indexes, and
                // the reserved rate index all leave size and rate at 0, so the byte is skipped
                // below.
                if (version != 1 && layer != 0 && bitrate != 0 && bitrate != 15 && rateIndex != 3) {
                    // The base rate is halved for MPEG-2 and quartered for MPEG-2.5, e.g. index 0
                    // gives 44100, 22050 or 11025 Hz.
                    rate = new int[]{44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                    samples = layer == 3 ? 384 : layer == 1 && version != 3 ? 576 : 1152;
                    int kbps = BITRATES[version == 3 ? 3 - layer : layer == 3 ? 3 : 4][bitrate];
                    int padding = b2 >> 1 & 1;
                    size = layer == 3 ? (12000 * kbps / rate + padding) * 4 : samples / 8 * 1000 * kbps / rate + padding;
                }
            }
            // the first frame must be followed by another one, so stray sync bytes are not taken for audio
            boolean followed = pos + size == data.length || (pos + size < data.length && (data[pos + size] & 0xff) == 0xff);
            // A rejected position moves on by one byte, so the scan resyncs through junk; once one
            // frame is accepted, later ones need no follower check.
            if (size < 7 || rate == 0 || pos + size > data.length || (frames.isEmpty() && !followed)) {
                pos++;
                continue;
            }
            // a leading Xing/Info/VBRI frame holds the whole file's frame count, not sound
            if (!adtsFrame && frames.isEmpty()) {
                // ISO-8859-1 maps each byte to one char, and at most 40 bytes after the 4-byte
                // header are searched.
                String head = new String(data, pos + 4, Math.min(size - 4, 40), StandardCharsets.ISO_8859_1);
                if (head.contains("Xing") || head.contains("Info") || head.contains("VBRI")) {
                    // The tag frame is skipped whole without timing, so it adds no length and is
                    // never written on save.
                    pos += size;
                    continue;
                }
            }
            // Each accepted frame overwrites this, so the kind of the last frame decides.
            adts = adtsFrame;
            frames.add(new int[]{pos, size});
            // The start is stored before this frame's duration is added, so frame 0 starts at 0.
            frameTimes.add(time);
            time += samples * 1000.0 / rate;
            pos += size;
        }
        return time;
    }

    private void showTimes() {
        startText.setText(getString(R.string.cutter_start, formatTime(startBar.getProgress())));
        endText.setText(getString(R.string.cutter_end, formatTime(endBar.getProgress())));
    }

    private static String formatTime(int ms) {
        // Minutes, then seconds padded to width 4 with one decimal: 65000 ms gives "1:05.0" and
        // 75300 ms gives "1:15.3".
        return String.format(Locale.US, "%d:%04.1f", ms / 60000, ms % 60000 / 1000.0);
    }

    private void save() {
        int start = startBar.getProgress(), end = endBar.getProgress();
        // An empty or reversed range is refused before any file is made.
        if (end <= start) {
            Toast.makeText(this, R.string.cutter_end_before_start, Toast.LENGTH_LONG).show();
            return;
        }
        int type = typeGroup.getCheckedRadioButtonId();
        // With no button checked (-1) or the ringtone button, the ringtones folder is used.
        String directory = type == R.id.type_alarm ? Environment.DIRECTORY_ALARMS
                : type == R.id.type_notification ? Environment.DIRECTORY_NOTIFICATIONS
                : type == R.id.type_music ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_RINGTONES;
        String title = nameEdit.getText().toString().trim();
        if (title.isEmpty()) {
            // A blank name falls back to the source file name without its last extension.
            title = new File(path).getName().replaceFirst("\\.[^.]*$", "");
        }
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        folder.mkdirs();
        // Characters not allowed in file names become underscores, e.g. "a/b:c" gives "a_b_c"; a
        // file already there under that name is overwritten.
        File out = new File(folder, title.replaceAll("[\\\\/:*?\"<>|]", "_") + (adts ? ".aac" : ".mp3"));
        // first stays -1 until a frame is written; last ends as the end time of the last written
        // frame.
        double first = -1, last = 0;
        try (FileOutputStream stream = new FileOutputStream(out)) {
            for (int i = 0; i < frames.size(); i++) {
                double time = frameTimes.get(i);
                // A frame is kept by its start time only, so the last kept frame may run a little
                // past end.
                if (time >= start && time < end) {
                    stream.write(data, frames.get(i)[0], frames.get(i)[1]);
                    first = first < 0 ? time : first;
                    // A frame ends where the next one starts, or at the total length for the final
                    // frame, so last - first is the kept audio's length.
                    last = i + 1 < frames.size() ? frameTimes.get(i + 1) : length;
                }
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.cutter_save_failed, Toast.LENGTH_LONG).show();
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, out.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, adts ? "audio/aac" : "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.cutter_artist));
        // E.g. frames kept from 1018.8 ms up to one ending at 2002.3 ms give Math.round(983.5) =
        // 984 ms.
        values.put(MediaStore.Audio.Media.DURATION, Math.round(last - first));
        // Exactly one of the four flags is true, matching the folder chosen above.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, directory.equals(Environment.DIRECTORY_RINGTONES));
        values.put(MediaStore.Audio.Media.IS_ALARM, directory.equals(Environment.DIRECTORY_ALARMS));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, directory.equals(Environment.DIRECTORY_NOTIFICATIONS));
        values.put(MediaStore.Audio.Media.IS_MUSIC, directory.equals(Environment.DIRECTORY_MUSIC));
        // a cut saved again under its name keeps its row, so a ringtone given before stays on it
        Uri saved = null;
        // Finding the row by file path lets a repeated save update it, so its id and URI stay the
        // same.
        try (Cursor row = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{out.getAbsolutePath()}, null)) {
            if (row != null && row.moveToFirst()) saved = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
        }
        if (saved != null) getContentResolver().update(saved, values, null, null);
        Uri uri = saved != null ? saved : getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // When insert returns null no result is set and the editor stays open.
        if (uri == null) {
            Toast.makeText(this, R.string.cutter_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The result is set before any dialog, so it stands whichever option is picked.
        setResult(RESULT_OK, new Intent().setData(uri).putExtra("FILE_PATH", out.getAbsolutePath()));
        Toast.makeText(this, R.string.cutter_saved, Toast.LENGTH_SHORT).show();
        // Only ringtones get the follow-up dialog; the other types close at once.
        if (!directory.equals(Environment.DIRECTORY_RINGTONES)) {
            finish();
            return;
        }
        // a new ringtone can become the default one or a contact's
        new AlertDialog.Builder(this)
                .setTitle(R.string.cutter_saved)
                .setItems(new CharSequence[]{getString(R.string.cutter_make_default),
                        getString(R.string.cutter_assign_contact), getString(R.string.ok)}, (dialog, which) -> {
                    // Making it the default keeps the editor open; the list dialog closes itself
                    // on any pick.
                    if (which == 0) {
                        MediaUris.setAsRingtone(this, ContentUris.parseId(uri));
                        return;
                    }
                    if (which == 1) {
                        // The picker receives the URI as text and stores it on the chosen contact
                        // while the editor closes behind it.
                        startActivity(new Intent(this, ChooseContactActivity.class).putExtra(RingdroidKeys.KEY_URI, uri.toString()));
                    }
                    finish();
                })
                .show();
    }
}
