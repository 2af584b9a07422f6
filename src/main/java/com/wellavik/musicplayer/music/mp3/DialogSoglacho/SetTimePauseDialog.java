/*
 * Overlay view for a sleep timer. The user taps one of ten presets from 5 to 120 minutes; OK then
 * sends MainService a SET_TIME_PAUSE intent carrying the chosen seconds, while Stop sends -1.
 * show() reads MainService.timerSecondsLeft to choose between the countdown panel and the preset
 * picker, so a running timer is shown instead of a new choice. The selection lives in
 * selectedPauseSeconds and persists across show and hide. timerText is public and static, so it
 * points at the countdown label of whichever instance was built last.
 */
package com.wellavik.musicplayer.music.mp3.DialogSoglacho;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.edge.service.MainService;

public class SetTimePauseDialog extends RelativeLayout implements View.OnClickListener {
    /**
     * Reassigned by every initViews call, so with several instances only the newest one's label is
     * reachable here.
     */
    public static TextView timerText;
    View rootView;
    LinearLayout setTimeLayout;
    LinearLayout timeCountLayout;
    private TextView option5Text, option10Text, option15Text, option20Text, option30Text,
            option40Text, option60Text, option80Text, option100Text, option120Text;
    private TextView stopText, noText, cancelText, okText;
    private TextView titleText;
    /**
     * Zero until a preset is tapped, so OK with no preset chosen sends 0; each preset stores its
     * minutes times 60.
     */
    private int selectedPauseSeconds;

    /**
     * All three constructors end in initViews, so the layout is built whether the view is created
     * in code or inflated from XML.
     */
    public SetTimePauseDialog(Context context) {
        super(context);
        initViews();
    }

    public SetTimePauseDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SetTimePauseDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Inflating with this as the root attaches dialog_timer as a child and returns this view
        // itself, so rootView's visibility is that of the whole overlay.
        rootView = inflate(getContext(), R.layout.dialog_timer, this);
        setTimeLayout = rootView.findViewById(R.id.settime_layout);
        timeCountLayout = rootView.findViewById(R.id.time_count_layout);
        timerText = rootView.findViewById(R.id.text_view_timer_dialog);
        titleText = rootView.findViewById(R.id.title_set_time);
        option5Text = rootView.findViewById(R.id.m5);
        option10Text = rootView.findViewById(R.id.m10);
        option15Text = rootView.findViewById(R.id.m15);
        option20Text = rootView.findViewById(R.id.m20);
        option30Text = rootView.findViewById(R.id.m30);
        option40Text = rootView.findViewById(R.id.m40);
        option60Text = rootView.findViewById(R.id.m60);
        option80Text = rootView.findViewById(R.id.m80);
        option100Text = rootView.findViewById(R.id.m100);
        option120Text = rootView.findViewById(R.id.m120);

        stopText = rootView.findViewById(R.id.stop_dialog);
        noText = rootView.findViewById(R.id.no_dialog);
        cancelText = rootView.findViewById(R.id.cancle_dialog);
        okText = rootView.findViewById(R.id.ok_dialog);

        //set up on click
        stopText.setOnClickListener(this);
        noText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);

        // Every preset shares this listener; onClick tells them apart by view id.
        option5Text.setOnClickListener(this);
        option10Text.setOnClickListener(this);
        option15Text.setOnClickListener(this);
        option20Text.setOnClickListener(this);
        option30Text.setOnClickListener(this);
        option40Text.setOnClickListener(this);
        option60Text.setOnClickListener(this);
        option80Text.setOnClickListener(this);
        option100Text.setOnClickListener(this);
        option120Text.setOnClickListener(this);

        // A tap on the backdrop hides the overlay; taps on the buttons and presets are consumed by
        // their own listeners and never reach it.
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Clears all ten highlights, so after a tap only the chosen preset stays pink.
     */
    private void resetBackgroundColors() {
        option5Text.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        option10Text.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        option15Text.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        option20Text.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        option30Text.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        option40Text.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        option60Text.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        option80Text.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        option100Text.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        option120Text.setBackgroundColor(getContext().getResources().getColor(R.color.white));
    }

    public void show() {
        rootView.setVisibility(View.VISIBLE);
        // A positive timerSecondsLeft means a countdown is running, so the remaining-time panel
        // replaces the picker; at zero or below, the picker is offered.
        if (MainService.timerSecondsLeft > 0) {
            timeCountLayout.setVisibility(View.VISIBLE);
            setTimeLayout.setVisibility(View.INVISIBLE);
        } else {
            timeCountLayout.setVisibility(View.INVISIBLE);
            setTimeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE removes the overlay from layout, whereas the buttons in onClick only make it INVISIBLE,
     * which keeps its space.
     */
    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Cancel and No share one branch: they hide the overlay and send nothing to the
            // service.
            case R.id.cancle_dialog:
            case R.id.no_dialog:
                rootView.setVisibility(View.INVISIBLE);
                break;
            case R.id.stop_dialog:
                rootView.setVisibility(View.INVISIBLE);
                intent = new Intent(getContext(), MainService.class);
                intent.setAction("SET_TIME_PAUSE");
                // -1 in INTENT_SET_TIME is the Stop button's value, as opposed to the positive
                // number of seconds that OK sends.
                intent.putExtra("INTENT_SET_TIME", -1);
                getContext().startService(intent);
                break;
            case R.id.ok_dialog:
                rootView.setVisibility(View.INVISIBLE);
                intent = new Intent(getContext(), MainService.class);
                intent.setAction("SET_TIME_PAUSE");
                // Sends whatever preset was tapped last, even one tapped during an earlier
                // showing, since nothing resets the field.
                intent.putExtra("INTENT_SET_TIME", selectedPauseSeconds);
                getContext().startService(intent);
                break;
            // Each preset case follows the same steps: reset the highlights, mark this option
            // pink, store minutes × 60 as seconds, and write the choice into the title. For 5
            // minutes that gives 300 and a title of the set_time_pause text, " 5 ", then the
            // time_min text.
            case R.id.m5:
                resetBackgroundColors();
                option5Text.setBackgroundColor(getContext().getResources().getColor(R.color
                        .pink));
                selectedPauseSeconds = 300;
                titleText.setText(getContext().getResources().getString
                        (R.string.set_time_pause) + " 5 " + getContext().getResources().getString
                        (R.string.time_min));
                break;
            case R.id.m10:
                resetBackgroundColors();
                option10Text.setBackgroundColor(getContext().getResources().getColor(R.color
                        .pink));
                selectedPauseSeconds = 600;
                titleText.setText(getContext().getResources().getString
                        (R.string.set_time_pause) + " 10 " + getContext().getResources().getString
                        (R.string.time_min));
                break;
            case R.id.m15:
                resetBackgroundColors();
                option15Text.setBackgroundColor(getContext().getResources().getColor(R.color
                        .pink));
                selectedPauseSeconds = 900;
                titleText.setText(getContext().getResources().getString
                        (R.string.set_time_pause) + " 15 " + getContext().getResources().getString
                        (R.string.time_min));
                break;
            case R.id.m20:
                resetBackgroundColors();
                option20Text.setBackgroundColor(getContext().getResources().getColor(R.color
                        .pink));
                selectedPauseSeconds = 1200;
                titleText.setText(getContext().getResources().getString
                        (R.string.set_time_pause) + " 20 " + getContext().getResources().getString
                        (R.string.time_min));
                break;
            case R.id.m30:
                resetBackgroundColors();
                option30Text.setBackgroundColor(getContext().getResources().getColor(R.color
                        .pink));
                selectedPauseSeconds = 1800;
                titleText.setText(getContext().getResources().getString
                        (R.string.set_time_pause) + " 30 " + getContext().getResources().getString
                        (R.string.time_min));
                break;
            case R.id.m40:
                resetBackgroundColors();
                option40Text.setBackgroundColor(getContext().getResources().getColor(R.color
                        .pink));
                // 40 minutes × 60 = 2400 seconds.
                selectedPauseSeconds = 2400;
                titleText.setText(getContext().getResources().getString
                        (R.string.set_time_pause) + " 40 " + getContext().getResources().getString
                        (R.string.time_min));
                break;
            case R.id.m60:
                resetBackgroundColors();
                option60Text.setBackgroundColor(getContext().getResources().getColor(R.color
                        .pink));
                selectedPauseSeconds = 3600;
                titleText.setText(getContext().getResources().getString
                        (R.string.set_time_pause) + " 60 " + getContext().getResources().getString
                        (R.string.time_min));
                break;
            case R.id.m80:
                resetBackgroundColors();
                option80Text.setBackgroundColor(getContext().getResources().getColor(R.color
                        .pink));
                // 80 minutes × 60 = 4800 seconds.
                selectedPauseSeconds = 4800;
                titleText.setText(getContext().getResources().getString
                        (R.string.set_time_pause) + " 80 " + getContext().getResources().getString
                        (R.string.time_min));
                break;
            case R.id.m100:
                resetBackgroundColors();
                option100Text.setBackgroundColor(getContext().getResources().getColor(R.color
                        .pink));
                selectedPauseSeconds = 6000;
                titleText.setText(getContext().getResources().getString
                        (R.string.set_time_pause) + " 100 " + getContext().getResources().getString
                        (R.string.time_min));
                break;
            case R.id.m120:
                resetBackgroundColors();
                option120Text.setBackgroundColor(getContext().getResources().getColor(R.color
                        .pink));
                // 120 minutes × 60 = 7200 seconds, the longest preset.
                selectedPauseSeconds = 7200;
                titleText.setText(getContext().getResources().getString
                        (R.string.set_time_pause) + " 120 " + getContext().getResources()
                        .getString(R.string.time_min));
                break;
        }
    }
}
