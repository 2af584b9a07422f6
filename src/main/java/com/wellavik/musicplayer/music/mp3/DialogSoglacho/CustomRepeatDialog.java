/*
 * Dialog that lets the user pick repeat-one, repeat-all or A-B repeat, together with a repeat
 * count. onCreateDialog swaps a placeholder SeekBar for a RangeSeekBar that spans 0 to the current
 * track's duration. It seeds the range either from the service's stored A-B bounds or from the
 * whole track. Slider moves keep rangeStart, rangeEnd and the two time labels in step. On confirm,
 * the mode (2 one, 1 all, 3 A-B) and the count go to Preferences, the A-B bounds go to the
 * MusicService, and an ACTION_REPEAT intent is sent to that service.
 */
package com.wellavik.musicplayer.music.mp3.DialogSoglacho;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.Views.RangeSeekBar;
import com.wellavik.musicplayer.music.mp3.services.MusicService;
import com.wellavik.musicplayer.music.mp3.util.FontUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.oppomp3.now.NowActivity;

public class CustomRepeatDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Selected A-B bounds, in the same milliseconds as MediaPlayer.getDuration; the slider updates
     * them and confirm reads them.
     */
    private int rangeStart;
    private int rangeEnd;
    private int duration;
    private TextView startTimeText;
    private TextView endTimeText;
    private RadioButton oneRadio;
    private RadioButton allRadio;
    private RadioButton abRadio;
    private SeekBar placeholderSeekBar;
    private RangeSeekBar<Integer> rangeSeekBar;
    private ViewGroup container;
    private EditText repeatCountInput;
    private RelativeLayout oneLayout;
    private RelativeLayout allLayout;
    private RelativeLayout abLayout;
    private RelativeLayout abDetailLayout;
    private Common app;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast assumes the application object is Common; its music service supplies the
        // duration and repeat bounds used below.
        app = ((Common) getActivity().getApplicationContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.custom_repeat);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_custom_repeat, null);

        placeholderSeekBar = dialogLayout.findViewById(R.id
                .repeat_song_range_placeholder_seekbar);
        oneLayout = dialogLayout.findViewById(R.id.rp_one_layout);
        allLayout = dialogLayout.findViewById(R.id.rp_all_layout);
        abLayout = dialogLayout.findViewById(R.id.rp_ab_layout);
        abDetailLayout = dialogLayout.findViewById(R.id.rp_ab_detail_layout);

        oneLayout.setOnClickListener(this);
        allLayout.setOnClickListener(this);
        abLayout.setOnClickListener(this);

        oneRadio = dialogLayout.findViewById(R.id.radio_rp_one);
        allRadio = dialogLayout.findViewById(R.id.radio_rp_all);
        abRadio = dialogLayout.findViewById(R.id.radio_rp_ab);
        repeatCountInput = dialogLayout.findViewById(R.id.number_time_repeat);
        startTimeText = dialogLayout
                .findViewById(R.id.repeat_song_range_A_time);
        endTimeText = dialogLayout
                .findViewById(R.id.repeat_song_range_B_time);
        // The placeholder's layout params are captured before it is removed, so the RangeSeekBar
        // added to the same parent takes its exact place in the RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) placeholderSeekBar
                .getLayoutParams();
        container = (ViewGroup) placeholderSeekBar.getParent();
        container.removeView(placeholderSeekBar);

        startTimeText.setTypeface(FontUtils.getTypeface(getActivity()
                .getApplicationContext(), "Futura-Condensed-Font"));
        endTimeText.setTypeface(FontUtils.getTypeface(getActivity()
                .getApplicationContext(), "Futura-Condensed-Font"));

        // The slider's upper bound is fixed at the duration read here, when the dialog opens.
        duration = app.getMusicService()
                .getMediaPlayer()
                .getDuration();
        rangeSeekBar = new RangeSeekBar<Integer>(0, duration, getActivity()
                .getApplicationContext());
        rangeSeekBar.setLayoutParams(layoutParams);
        container.addView(rangeSeekBar);

        // Mode 3 is the A-B mode written by onRepeatConfirmed, so an existing range is restored.
        // In any other mode the range covers the whole track, e.g. 0 to 215000 for a 3:35 track.
        if (Preferences.getInstance()
                .getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 3) {
            startTimeText.setText(MediaUris.formatDuration(app.getMusicService()
                    .getRepeatStart()));
            endTimeText.setText(MediaUris.formatDuration(app.getMusicService()
                    .getRepeatEnd()));
            rangeStart = app.getMusicService()
                    .getRepeatStart();
            rangeEnd = app.getMusicService()
                    .getRepeatEnd();
            rangeSeekBar.setSelectedMinValue(rangeStart);
            rangeSeekBar.setSelectedMaxValue(rangeEnd);
        } else {
            startTimeText.setText("0:00");
            endTimeText.setText(MediaUris.formatDuration(duration));
            rangeStart = 0;
            rangeEnd = duration;
        }

        // This listener is what keeps rangeStart and rangeEnd current; without it, confirm would
        // send the initial range.
        rangeSeekBar.setOnRangeSeekBarChangeListener((rangeSeekBar, minValue, maxValue) -> {
            onRangeChanged(rangeSeekBar, minValue, maxValue);
        });
        startTimeText.setText(MediaUris.formatDuration(rangeStart));
        endTimeText.setText(MediaUris.formatDuration(rangeEnd));

        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
            onRepeatConfirmed(dialogInterface, i);
        });
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            dismiss(dialogInterface, i);
        });
        return builder.create();
    }

    private void onRangeChanged(RangeSeekBar rangeSeekBar, Integer
            minValue, Integer maxValue) {
        rangeStart = minValue;
        rangeEnd = maxValue;
        startTimeText.setText(MediaUris.formatDuration(minValue));
        endTimeText.setText(MediaUris.formatDuration(maxValue));
    }

    /**
     * Checks run in order: a type must be chosen, then the count field must be neither empty nor
     * exactly "0", then it must parse as an int. Text like "abc" fails the parse, is logged, and
     * the method returns without writing anything.
     */
    private void onRepeatConfirmed(DialogInterface dialog, int which) {
        if (abRadio.isChecked() || allRadio.isChecked() || oneRadio.isChecked()) {
            if (!repeatCountInput.getText().toString().equalsIgnoreCase("") && !repeatCountInput
                    .getText().toString().equalsIgnoreCase("0")) {
                int repeatCount;
                try {
                    repeatCount = Integer.valueOf(repeatCountInput.getText().toString());
                } catch (NumberFormatException e) {
                    Log.d("LOG_AHIHI", e.getMessage());
                    return;
                }
                // Count and NEED_COUNT are stored before the mode, for every mode and not only
                // A-B.
                Preferences.getInstance()
                        .putInt(Preferences.PrefKey.REPEAT_COUNT, repeatCount);
                Preferences.getInstance()
                        .putBoolean(Preferences.PrefKey.NEED_COUNT, true);
                if (oneRadio.isChecked()) {
                    Preferences.getInstance()
                            .putInt(Preferences.PrefKey.REPEAT_MODE, 2);
                } else if (allRadio.isChecked()) {
                    Preferences.getInstance()
                            .putInt(Preferences.PrefKey.REPEAT_MODE, 1);
                } else if (abRadio.isChecked()) {
                    Preferences.getInstance()
                            .putInt(Preferences.PrefKey.REPEAT_MODE, 3);
                    // Only the A-B choice pushes bounds to the service; the one and all modes
                    // leave its stored range untouched.
                    app.getMusicService()
                            .setRepeatRange(rangeStart, rangeEnd);
                }
                // The intent is started only after the mode, count and range have been stored.
                Intent intent = new Intent(getContext(), MusicService.class);
                intent.setAction("ACTION_REPEAT");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startService(intent);
                // Only NowActivity refreshes its repeat label here; other host activities are left
                // as they are.
                if (getActivity() instanceof NowActivity) {
                    ((NowActivity) getActivity()).updateRepeatLabel();
                }
                dismiss();
            } else {
                Toast.makeText(getContext(), "Please set repeat time !", Toast
                        .LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), "Please choose repeat type !", Toast
                    .LENGTH_LONG).show();
        }
    }

    /**
     * Backs the Cancel button; it closes the dialog without touching preferences or the service.
     */
    private static void dismiss(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The three rows act as one radio group because each branch sets every button explicitly. Only
     * the A-B row shows the range controls, and the other two hide them again.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rp_one_layout:
                oneRadio.setChecked(true);
                allRadio.setChecked(false);
                abRadio.setChecked(false);
                abDetailLayout.setVisibility(View.GONE);
                break;
            case R.id.rp_all_layout:
                oneRadio.setChecked(false);
                allRadio.setChecked(true);
                abRadio.setChecked(false);
                abDetailLayout.setVisibility(View.GONE);
                break;
            case R.id.rp_ab_layout:
                oneRadio.setChecked(false);
                allRadio.setChecked(false);
                abRadio.setChecked(true);
                abDetailLayout.setVisibility(View.VISIBLE);
                break;
        }
    }
}
