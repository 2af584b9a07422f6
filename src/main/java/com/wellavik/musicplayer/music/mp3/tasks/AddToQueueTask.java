/*
 * Inserts one song or a list of songs into the play queue, either at the end or right after the
 * current song, and shows a toast with the outcome. When the application reports it is
 * initialized, the live queue of the music service is changed. Otherwise the queue saved in the
 * music database is loaded, changed the same way and saved back. onPostExecute passes
 * doInBackground's Boolean result to showResultToast.
 */
package com.wellavik.musicplayer.music.mp3.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

import java.util.ArrayList;

public class AddToQueueTask extends AsyncTask<Void, Void, Boolean>{

    private String songTitle;
    private boolean addToEnd = false;
    private ArrayList<Song> songs;
    private Song song;
    private Common app;

    /**
     * Single-song form; the list stays null, and a non-null song selects the single-insert
     * branches.
     */
    public AddToQueueTask(String songTitle, boolean addToEnd, Song song){
        this.addToEnd = addToEnd;
        this.song = song;
        this.songTitle = songTitle;
    }

    /**
     * List form; song stays null, so the addAll branches are taken. songTitle is used only in the
     * toast text.
     */
    public AddToQueueTask(String songTitle, boolean addToEnd, ArrayList<Song> songs) {
        this.addToEnd = addToEnd;
        this.songs = songs;
        this.songTitle = songTitle;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {

            app = (Common) Common.getAppContext().getApplicationContext();

            if(app.isInitialized()) {
                if (addToEnd) {

                    if (song != null) {
                        app.getMusicService().getQueue().add(song);
                    } else {
                        app.getMusicService().getQueue().addAll(songs);
                    }

                } else {

                    if (song != null) {
                        // Inserting at the current index plus one makes the song play next: with
                        // the current song at index 3 it lands at 4 and the later songs shift
                        // along.
                        app.getMusicService().getQueue().add(app.getMusicService().getCurrentSongIndex() + 1, song);
                    } else {
                        app.getMusicService().getQueue().addAll(app.getMusicService().getCurrentSongIndex() + 1, songs);
                    }

                }
            } else {
                // Without an initialized app, the saved queue and the stored CURRENT_SONG_POSITION
                // are used instead of the live queue and index.
                final ArrayList<Song> songArrayList = app.getMusicDatabase().getSavedQueue();
                final int currentPosition = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);

                // Nothing is added to an empty saved queue; false leads to the queue-is-empty
                // toast.
                if(songArrayList.size() == 0){
                    return false;
                }

                if (addToEnd) {

                    if (song != null) {
                        songArrayList.add(song);
                    } else {
                        songArrayList.addAll(songs);
                    }

                } else {

                    if (song != null) {
                        // A stored position past the end of the saved list makes this insert
                        // throw, and the catch turns that into false.
                        songArrayList.add(currentPosition + 1, song);
                    } else {
                        songArrayList.addAll(currentPosition + 1, songs);
                    }

                }

                app.getMusicDatabase().saveQueue(songArrayList);
            }

        } catch (Exception e){
            e.printStackTrace();
            return false;
        }

        // The empty saved queue and a caught exception return false; every other path returns
        // true.
        return true;
    }

    /**
     * Any false result, a caught exception included, shows the queue-is-empty message; true shows
     * the title followed by the added-to-queue or will-be-played-next text.
     */
    protected void showResultToast(Boolean songsAdded){
        super.onPostExecute(songsAdded);

        Toast toast;

        if(songsAdded) {

            String confirm;

            if (addToEnd) {
                confirm = Common.getAppContext().getString(R.string.added_to_queue);
                confirm = songTitle + " " + confirm;
            } else {
                confirm = Common.getAppContext().getString(R.string.will_be_played_next);
                confirm = songTitle + " " + confirm;
            }

            toast = Toast.makeText(Common.getAppContext(), confirm, Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(Common.getAppContext(), R.string.queue_is_empty, Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        showResultToast(aBoolean);
    }
}
