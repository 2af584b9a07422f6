/*
 * Records microphone sound to a time-stamped file and, on stop, registers it in the media store
 * and hands its URI and path back to the caller. One button toggles between startRecording and
 * stopRecording according to whether a recorder exists, so a null recorder is the idle state every
 * path must restore. While recording, a handler repeats the ticker each second to show the time
 * elapsed since startedAt. The microphone permission is asked at creation and checked again before
 * each recording; a refusal closes the screen.
 */
package com.wellavik.musicplayer.music.mp3.songCutter.activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records from the microphone into an AAC (ADTS) file under Music/Recordings and adds it to the
 * media store. Started for a result, it answers RESULT_OK with the content URI and FILE_PATH.
 */
public class RecordActivity extends AppCompatActivity {
    private static final int REQUEST_RECORD_AUDIO = 46;

    private MediaRecorder recorder;
    private File file;
    private long startedAt;
    private TextView timeText;
    private Button recordButton;
    private final Handler handler = new Handler();
    /**
     * Redraws the elapsed time, converted from milliseconds to whole seconds, and posts itself
     * again one second later; removing its callbacks is the only way it stops.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            timeText.setText(MediaUris.formatTime(RecordActivity.this, (SystemClock.elapsedRealtime() - startedAt) / 1000));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        timeText = findViewById(R.id.record_time);
        recordButton = findViewById(R.id.record_button);
        recordButton.setOnClickListener(v -> {
            if (recorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
        });
        if (!hasPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, counts as a refusal as well.
        if (requestCode == REQUEST_RECORD_AUDIO && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, R.string.permission_refused, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void startRecording() {
        // The button stays usable without the permission, so a tap asks again instead of
        // recording.
        if (!hasPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Recordings");
        folder.mkdirs();
        // Locale.US keeps the digits ASCII, and the time part uses dots rather than colons inside
        // the file name.
        file = new File(folder, "Recording " + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(new Date()) + ".aac");
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then format, then encoder and output file, then
        // prepare and start; a failure at any step releases it and clears recorder so the next tap
        // starts fresh.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            Toast.makeText(this, R.string.record_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Timing starts only after start() succeeded, so the shown time and the stored duration
        // leave out setup.
        startedAt = SystemClock.elapsedRealtime();
        handler.post(ticker);
        recordButton.setText(R.string.record_stop);
    }

    private void stopRecording() {
        handler.removeCallbacks(ticker);
        recordButton.setText(R.string.record_start);
        // The duration is taken before stop() and kept in milliseconds, the unit of the media
        // store's DURATION column.
        long duration = SystemClock.elapsedRealtime() - startedAt;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any sound was captured
            file.delete();
            Toast.makeText(this, R.string.record_failed, Toast.LENGTH_LONG).show();
            return;
        } finally {
            // The finally block runs even after the return in the catch, so each stop leaves
            // recorder null and the button ready to start again.
            recorder.release();
            recorder = null;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The title is the file name with only a trailing ".aac" removed.
        values.put(MediaStore.MediaColumns.TITLE, file.getName().replaceFirst("\\.aac$", ""));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/aac");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.record_artist));
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        Toast.makeText(this, R.string.record_saved, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK, new Intent().setData(uri).putExtra("FILE_PATH", file.getAbsolutePath()));
        // getCallingActivity is null unless the screen was started for a result; opened directly,
        // it stays open for another recording.
        if (getCallingActivity() != null) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(ticker);
        // A recording still running when the screen goes away is released here and never added to
        // the media store.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
