/*
 * Overlay with a seek bar bound to the music stream volume. The bar starts at the stream's current
 * level, on a scale up to the stream's maximum, and each progress change is written straight back
 * to the AudioManager. The OK label can be hidden through the boolean constructor; OK and a tap on
 * the backdrop both dismiss the overlay.
 */
package com.wellavik.musicplayer.music.mp3.DialogSoglacho;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;

public class VolumDialog extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    View volumeView;
    AudioManager audioManager;
    boolean showOkButton = true;

    public VolumDialog(Context context) {
        super(context);
        initViews();
    }

    public VolumDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VolumDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * The field is assigned before initViews runs, so it decides whether OK is shown; the other
     * constructors keep the default of true.
     */
    public VolumDialog(Context context, boolean showOkButton) {
        super(context);
        this.showOkButton = showOkButton;
        initViews();
    }

    private void initViews() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int currentAudioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeView = inflate(getContext(), R.layout.sv_volume_dialog, this);

        SeekBar volumeSeekbar = volumeView.findViewById(R.id.volume_seekbar_sv);
        TextView okText = volumeView.findViewById(R.id.text_ok_volum);

        if (!showOkButton) {
            okText.setVisibility(View.GONE);
        }

        okText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeView.setVisibility(View.INVISIBLE);
            }
        });

        // The max is set before the progress, so the current volume is placed on the stream's own
        // scale rather than on the bar's default scale.
        volumeSeekbar.setMax(maxVolume);
        volumeSeekbar.setProgress(currentAudioVolume);
        // The listener is attached after the initial setProgress, so opening the overlay does not
        // itself write a volume.
        volumeSeekbar.setOnSeekBarChangeListener(this);
        volumeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeView.setVisibility(View.GONE);
            }
        });
    }

    public void show() {
        volumeView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        volumeView.setVisibility(View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Flags 0 set the volume without showing the system volume panel or playing a sound;
        // progress already lies between 0 and the stream maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
