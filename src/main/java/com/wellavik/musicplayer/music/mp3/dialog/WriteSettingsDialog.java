/*
 * Explains that setting a ringtone needs the system write-settings permission, and on OK opens the
 * system page where that permission is managed for this app. Cancel only closes the dialog.
 */
package com.wellavik.musicplayer.music.mp3.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;

/**
 * Write settings dialog.
 */
public class WriteSettingsDialog extends android.support.v4.app.DialogFragment {

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_ringtone);
        builder.setMessage(R.string.write_settings_desc);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onOkClicked(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));

        return builder.create();
    }

    /**
     * Opens the setting page
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The "package:" URI points the settings page at this app's own entry instead of the full
        // list.
        settingsIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        getActivity().startActivity(settingsIntent);
        // No result is awaited: the dialog only launches the page and closes.
        dismiss();
    }

    /**
     * closes the dialog
     */
    private void onCancelClicked(DialogInterface dialog, int which) {
        dismiss();
    }
}
