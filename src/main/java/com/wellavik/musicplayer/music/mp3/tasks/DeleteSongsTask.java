/*
 * Deletes the files of a list of songs, removes their records from the music database, and reports
 * progress and the result on the main thread. onPreExecute shows a non-cancelable progress dialog.
 * doInBackground publishes a deleting message for each file, which updateProgressMessage writes
 * into that dialog. onPostExecute hands the Boolean to onDeleteFinished, which dismisses the
 * dialog, shows a toast, tells the listener and then, in both outcomes, sends UPDATE_LIST_DATA to
 * MainService.
 */
package com.wellavik.musicplayer.music.mp3.tasks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.edge.service.MainService;
import com.wellavik.musicplayer.music.mp3.listeners.SongDeleteListener;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.FileUtils;
import com.wellavik.musicplayer.music.mp3.util.Logger;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;

import java.io.File;
import java.util.ArrayList;

public class DeleteSongsTask extends AsyncTask<ArrayList<Song>, String, Boolean> {

    private Activity activity;
    private Common app;
    private ArrayList<Song> songs;
    private ProgressDialog progressDialog;
    private SongDeleteListener listener;

    public DeleteSongsTask(Activity activity) {
        this.activity = activity;
        app = (Common) activity.getApplicationContext();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected Boolean doInBackground(ArrayList<Song>... params) {

        // Only the first argument given to execute is used; it is kept in a field so
        // onDeleteFinished can build its message.
        songs = params[0];

        try {

            for (int i = 0; i < songs.size(); i++) {

                File file = new File(songs.get(i).path);
                publishProgress(Common.getAppContext().getString(R.string.deleting) + " " + file.getName());

                long songId = songs.get(i).songId;

                // The genre id is read before the file and the database rows are removed, then
                // passed to updateGenre once they are gone.
                String genreId = MediaLibraryUtils.getGenreIdForAudio(String.valueOf(songId));

                long duration = songs.get(i).duration;

                FileUtils.deleteFile(file);

                // The song row is removed only when present, while removeEntry and updateGenre run
                // for each song reached.
                if (app.getMusicDatabase().containsSong(songId)) {
                    app.getMusicDatabase().removeSong(Long.valueOf(songId));
                }
                app.getMusicDatabase().removeEntry(duration);
                app.getMusicDatabase().updateGenre(genreId);

            }

            return true;
        } catch (Exception e) {

            // Any exception stops the loop, so songs already handled stay deleted, later ones are
            // left as they were, and false is returned.
            Logger.log(e.getMessage());

            return false;
        }
    }

    public void setListener(SongDeleteListener listener) {
        this.listener = listener;
    }

    protected void onDeleteFinished(Boolean deleted) {
        super.onPostExecute(deleted);

        progressDialog.dismiss();

        if (deleted) {

            try {

                String message;

                // Two or more songs give a count from the Ntracks plural resource, and one song
                // gives its file name. An empty list makes doInBackground return true;
                // songs.get(0) then throws here and the catch absorbs it, so there is no toast and
                // no listener call.
                if (songs.size() > 1) {
                    message = MediaUris.getPluralString(activity, R.plurals.Ntracks, songs.size()) + " " + activity.getString(R.string.deleted);
                } else {
                    message = new File(songs.get(0).path).getName() + " " + activity.getString(R.string.deleted);
                }

                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

                if (listener != null) {
                    listener.onSongDeleted();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // The listener is also told on failure, so callers refresh either way.
            if (listener != null) {
                listener.onSongDeleted();
            }
        }

        // Runs in both outcomes, even when the success branch threw.
        Intent intent = new Intent(activity, MainService.class);
        intent.setAction("UPDATE_LIST_DATA");
        activity.startService(intent);
    }

    protected void updateProgressMessage(String... parameters) {
        super.onProgressUpdate(parameters);
        progressDialog.setMessage(parameters[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        onDeleteFinished(aBoolean);
    }

    @Override
    protected void onProgressUpdate(String[] values) {
        updateProgressMessage(values);
    }
}
