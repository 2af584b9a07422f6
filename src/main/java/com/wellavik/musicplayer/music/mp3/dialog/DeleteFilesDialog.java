package com.wellavik.musicplayer.music.mp3.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.listeners.SongDeleteListener;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.tasks.DeleteSongsTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Dialog used to delete tracks from user device.
 */
public class DeleteFilesDialog extends android.support.v4.app.DialogFragment {
    /**
     * The callback
     */
    private SongDeleteListener callback;

    /**
     * The tracks to delete
     */
    private ArrayList<Song> tracks;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            tracks = (ArrayList<Song>) savedInstanceState.getSerializable("tracks");
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);

        // Concatenate the names of the selected files so users know which ones are being deleted.
        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.these_files_will_be_deleted_permanently) + "\n \n");

        // Only the file name of each track is listed, not the full path, one per line and each
        // ending in ".". setTracks must be called before the dialog is built, because tracks is
        // read here; a recreated dialog takes them from its saved state.
        for (int i = 0; i < tracks.size(); i += 1) {
            File file = new File(tracks.get(i).path);
            String fileName = file.getName();
            message.append(fileName + ".\n");
        }

        builder.setMessage(message);

        builder.setNegativeButton(R.string.no, (dialog, which) -> DeleteFilesDialog.this.onDeleteCancelled(dialog, which));
        builder.setPositiveButton(R.string.yes, (dialog, which) -> DeleteFilesDialog.this.onDeleteConfirmed(dialog, which));

        return builder.create();
    }

    /**
     * Called when the "User confirms the delete operation"
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // The dialog is dismissed before the task is created, so it closes even if creating or
        // starting the task throws.
        dismiss();

        try {
            DeleteSongsTask task = new DeleteSongsTask(getActivity());
            task.setListener(callback);
            // The whole list is passed as a single task parameter, wrapped in a one-element array.
            // The callback is handed over as set, so it is null if setCallback was never called.
            task.execute(new ArrayList[]{tracks});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called when the "User cancels the delete operation"
     */
    private void onDeleteCancelled(DialogInterface dialog, int which) {
        dismiss();
    }

    public void setCallback(SongDeleteListener listener) {
        callback = listener;
    }

    public void setTracks(ArrayList<Song> songs) {
        tracks = songs;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("tracks", tracks);
    }

}
