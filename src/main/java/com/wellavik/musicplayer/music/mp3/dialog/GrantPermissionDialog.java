package com.wellavik.musicplayer.music.mp3.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.tagEditor.Id3TagEditorActivity;
import com.wellavik.musicplayer.music.mp3.util.FontUtils;

/**
 * Grant permission dialog.
 */
@SuppressLint("ValidFragment")
public class GrantPermissionDialog extends android.support.v4.app.DialogFragment {
    /**
     * At most one of activity or fragment is set, depending on which constructor was used; neither
     * is once the system has re-created the dialog.
     */
    private Activity activity;

    private Fragment fragment;

    /**
     * Used by the system to re-create the dialog, e.g. after a rotation.
     */
    public GrantPermissionDialog() {
    }

    /**
     * Constructor.
     */
    public GrantPermissionDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Constructor.
     */
    public GrantPermissionDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.ask_for_permission_dailog, null);
        TextView line1 = view.findViewById(R.id.text_line_number_1);
        TextView line2 = view.findViewById(R.id.text_line_number_2);
        TextView line3 = view.findViewById(R.id.text_line_number_3);
        TextView line4 = view.findViewById(R.id.text_line_number_4);
        TextView line5 = view.findViewById(R.id.text_line_number_5);
        TextView line6 = view.findViewById(R.id.text_line_number_6);
        TextView line7 = view.findViewById(R.id.text_line_number_7);
        line1.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(),
                "Futura-Condensed-Font"));
        line2.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(),
                "Futura-Bold-Font"));
        line3.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(),
                "Futura-Condensed-Font"));
        line4.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(),
                "Futura-Condensed-Font"));
        line5.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(),
                "Futura-Condensed-Font"));
        line6.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(),
                "Futura-Bold-Font"));
        line7.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(),
                "Futura-Condensed-Font"));
        builder.setView(view);
        builder.setTitle(R.string.grant_permission);
        builder.setNegativeButton(R.string.no, (dialog, which) -> onDenyClicked(dialog, which));
        builder.setPositiveButton(R.string.yes, (dialog, which) -> onGrantClicked(dialog, which));

        return builder.create();
    }

    /**
     * Triggered if user clicks on Grant button
     */
    private void onGrantClicked(DialogInterface dialog, int which) {
        // Asks the user to pick a document tree. The result comes back with request code 29, so
        // the host's onActivityResult has to check for that code.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // The fragment takes precedence. Otherwise the activity the dialog is attached to asks,
        // which is the one given to the Activity constructor or, after a re-creation, its new
        // instance.
        if (fragment == null) {
            getActivity().startActivityForResult(intent, 29);
        } else {
            fragment.startActivityForResult(intent, 29);
        }

        dialog.dismiss();
    }

    /**
     * Triggered if user clicks on Deny button
     */
    private void onDenyClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Only when the host is Id3TagEditorActivity does denying also finish the host. Other
        // hosts stay open.
        if (getActivity() instanceof Id3TagEditorActivity) {
            getActivity().finish();
        }
    }

}
