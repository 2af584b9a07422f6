/*
 * Reads every audio playlist from MediaStore's external content on a background thread, sorted by
 * name, as NumberLabel pairs of playlist id and name. On the main thread the result goes to the
 * PlaylistFragment given to the constructor, if any, and then to PlayListTab.updateList.
 */
package com.wellavik.musicplayer.music.mp3.playList;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.wellavik.musicplayer.music.mp3.edge.service.tabs.PlayListTab;
import com.wellavik.musicplayer.music.mp3.models.NumberLabel;

import java.util.ArrayList;

public class LoadPlaylistsTask extends AsyncTask<Void, Void, ArrayList<NumberLabel>> {

    /**
     * Stays null with the Context constructor, so only PlayListTab gets the result.
     */
    private PlaylistFragment callback = null;
    private ArrayList<NumberLabel> playlists;
    private Cursor cursor;
    private Context context;

    public LoadPlaylistsTask(Context context) {
        this.context = context;
        this.playlists = new ArrayList<>();
    }

    public LoadPlaylistsTask(PlaylistFragment playlistFragment) {
        this.context =playlistFragment.getContext();
        this.callback = playlistFragment;
        this.playlists = new ArrayList<>();
    }

    @Override
    protected ArrayList<NumberLabel> doInBackground(Void... params) {
        return queryPlaylists(params);
    }

    @Override
    protected void onPostExecute(ArrayList<NumberLabel> numberLabels) {
        onPlaylistsLoaded(numberLabels);
    }

    /**
     * Fills the playlists field and returns it. Any exception is caught and printed, and whatever
     * rows were collected before it are returned, possibly none.
     */
    protected ArrayList<NumberLabel> queryPlaylists(Void... params) {
        try {
            String[] playlistColumns = new String[]{
                    BaseColumns._ID,
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.NAME,
                    MediaStore.Audio.Playlists.DATA,
            };

            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI ,
                    playlistColumns, null, null, MediaStore.Audio.Playlists.NAME);


            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Column 1 is the playlist id and column 2 its name, in the order of
                    // playlistColumns.
                    NumberLabel playlist = new NumberLabel(cursor.getLong(1), cursor.getString(2));
                    playlists.add(playlist);
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return playlists;
    }


    /**
     * Called from onPostExecute on the main thread, so both receivers can update views.
     */
    protected void onPlaylistsLoaded(ArrayList<NumberLabel> playlists) {
        super.onPostExecute(playlists);

        if (callback != null)callback.setPlaylists(playlists);

        PlayListTab.updateList(playlists);

    }
}
