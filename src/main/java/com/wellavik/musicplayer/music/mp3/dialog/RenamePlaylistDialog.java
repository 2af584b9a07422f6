/*
 * Shows a text field filled with the current name of the MediaStore playlist whose id comes from
 * the "PLAYLIST_ID" argument, and writes the edited name back to that playlist's row. While the
 * user types, the positive button is disabled for blank text and relabelled overwrite when another
 * playlist already has the typed name. After the update, the optional PlaylistFragment listener
 * has its onResume called directly. onCreateDialog must run before the other methods, because it
 * sets app, nameInput, playlistId and originalName, which they read.
 */
package com.wellavik.musicplayer.music.mp3.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.playList.PlaylistFragment;
import com.wellavik.musicplayer.music.mp3.util.FontUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;

/**
 * Rename Playlist dialog.
 */
public class RenamePlaylistDialog extends android.support.v4.app.DialogFragment {
    /**
     * Listen for play list refresh
     */
    PlaylistFragment listener;

    /**
     * Constructor
     */
    public RenamePlaylistDialog() {
    }

    /**
     * Constructor
     */
    @SuppressLint("ValidFragment")
    public RenamePlaylistDialog(PlaylistFragment listener) {
        // Only this constructor sets listener. When the system re-creates the fragment it uses the
        // no-argument constructor, so listener stays null, which onRenameClicked checks for.
        this.listener = listener;
    }

    /**
     * Main application instance
     */
    private Common app;

    /**
     * Displays playlist name
     */
    private EditText nameInput;

    /**
     * Identifies the playlist to be renamed
     */
    private Long playlistId;

    /**
     * The origin name of the play list
     */
    private String originalName;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getPlaylistName reads app, so it must be assigned before that call. The cast requires
        // the application context to be a Common.
        app = (Common) getActivity().getApplicationContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.create_playlist, null);
        nameInput = view.findViewById(R.id.edit_text_playlist);
        // Together with the visible soft-input mode set in onActivityCreated, this opens the
        // keyboard on the field.
        nameInput.requestFocus();
        nameInput.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(),
                "Futura-Book-Font"));
        // getArguments must not be null. A missing key reads as 0, which then matches no playlist
        // and gives an empty name.
        playlistId = getArguments().getLong("PLAYLIST_ID");
        // originalName is dereferenced just below and in updateRenameButton. A playlistId with no
        // matching row yields an empty name here.
        originalName = getPlaylistName(playlistId);
        nameInput.setText(originalName);
        // Puts the cursor after the last character of the prefilled name.
        nameInput.setSelection(originalName.length());
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not using
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit but not for the setText above, which happens before the
                // watcher is added. Until the first edit, the button keeps its initial enabled
                // rename state.
                updateRenameButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not using
            }
        });
        builder.setView(view);
        builder.setTitle(R.string.rename_playlist);

        builder.setPositiveButton(R.string.rename, (dialog, which) -> RenamePlaylistDialog.this.onRenameClicked(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));

        return builder.create();
    }

    /**
     * Gets the playlist name
     */
    private String getPlaylistName(long id) {
        // Stays empty when the cursor is null or has no rows.
        String result = "";

        // Selects only the NAME column of the row whose _ID equals id.
        Cursor cursor = MediaUris.query(app.getApplicationContext(),
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI
                , new String[]{MediaStore.Audio.Playlists.NAME}
                , MediaStore.Audio.Playlists._ID + "=?"
                , new String[]{String.valueOf(id)}
                , MediaStore.Audio.Playlists.NAME);

        if (cursor != null) {
            // On an empty cursor this leaves it after the last row, so the check below skips the
            // read.
            cursor.moveToFirst();

            // An empty result leaves the name empty.
            if (!cursor.isAfterLast()) {
                result = cursor.getString(0);
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Dismisses the dialog
     */
    private static void onCancelClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Enables the positive button for a non-blank name and labels it rename or overwrite
     */
    private void updateRenameButton() {
        String text = nameInput.getText().toString();

        // Whitespace-only input counts as blank. For example, "  " trims to length 0 and disables
        // the button.
        if (text.trim().length() == 0) {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        } else {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

            // Example: the original is "Road" and a playlist "Gym" exists. Typing "Gym" gives
            // overwrite, and typing "Road" gives rename because it equals originalName. This runs
            // one query on every keystroke.
            if (findPlaylistId(text) >= 0 && !originalName.equals(text)) {
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.overwrite);
            } else {
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.rename);
            }
        }
    }

    /**
     * Renames the playlist
     */
    private void onRenameClicked(DialogInterface dialog, int which) {
        String playlistName = nameInput.getText().toString();

        // The text is not trimmed here. Blank input can only reach this point if the button was
        // enabled, which updateRenameButton prevents.
        if (playlistName != null && playlistName.length() > 0) {
            ContentResolver resolver = getActivity().getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, playlistName);
            // Only the row with this playlistId is updated. A playlist that already has the same
            // name is left as it is. A playlist deleted meanwhile has no row, so no toast.
            if (resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    values,
                    MediaStore.Audio.Playlists._ID + "=?",
                    new String[]{String.valueOf(playlistId)}) > 0) {
                Toast.makeText(getActivity(), R.string.play_list_renamed, Toast.LENGTH_SHORT).show();
            }
            // onResume is called as a plain method, outside the fragment lifecycle.
            if (listener != null) {
                listener.onResume();
            }
            dialog.dismiss();
        }
    }

    /**
     * Gets the playlist id by passing name of playlist
     */
    public int findPlaylistId(String playlistName) {
        // -1 means no playlist has exactly this name. Otherwise the first matching _ID is
        // returned.
        int result = -1;

        ContentResolver resolver = getActivity().getContentResolver();
        // The match is on the exact, full name. Rows are ordered by NAME.
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?", new String[]{playlistName}, MediaStore.Audio.Playlists.NAME);

        if (cursor != null) {
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                result = cursor.getInt(0);
            }

            cursor.close();
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onActivityCreated(Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog is non-null here because onCreateDialog has already run.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }


}
