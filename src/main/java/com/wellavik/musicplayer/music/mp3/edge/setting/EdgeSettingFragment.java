/*
 * Builds the music player's settings and tools screen. onCreateView inflates the layout, registers
 * a receiver for two UI actions, seeds edge defaults on first use, binds two switches and the
 * clickable rows, then applies the theme. The edge switch stores "SERVICE_ON" and starts or stops
 * MainService, asking for overlay permission first when needed. The notification switch stores
 * "NOTI_SERVICE" and either starts MainService with that action or broadcasts it. Row clicks open
 * dialogs or launch activities through intentLauncher, whose context is set in onResume. The sleep
 * timer dialog sends seconds to MainService and mirrors the countdown on screen with a Handler
 * runnable that shares remainingSeconds.
 */
package com.wellavik.musicplayer.music.mp3.edge.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.edge.ads.InterstitialAdHelper;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.permission.OverlayPermission;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.edge.service.MainService;
import com.wellavik.musicplayer.music.mp3.equalizer.EqualizerActivity;
import com.wellavik.musicplayer.music.mp3.setting.SettingActivity;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.songCutter.activities.RecordActivity;
import com.wellavik.musicplayer.music.mp3.songCutter.activities.RingdroidSelectActivity;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.wellavik.musicplayer.music.oppomp3.scanMusic.ScanMusicLibrary;
import com.wellavik.musicplayer.ss.slc.RoundedCornerBlackLinearLayout;
import com.wellavik.musicplayer.ss.slc.RoundedCornerLinearLayout;

public class EdgeSettingFragment extends Fragment implements View.OnClickListener {
    /**
     * Both switches mirror the string prefs "SERVICE_ON" and "NOTI_SERVICE". They are set from
     * those prefs in loadSwitchStates and again by SettingUpdateReceiver.
     */
    public SwitchCompat edgeServiceSwitch;
    public SwitchCompat notiServiceSwitch;
    View rootView;
    ScrollView mainScrollView;
    ImageView fullScrollButton;
    RelativeLayout edgeSettingLayout;
    RelativeLayout eqLayout;
    RelativeLayout sleepLayout;
    RelativeLayout libLayout;
    RelativeLayout settingLayout;
    RelativeLayout songCutLayout;
    RelativeLayout recordLayout;
    RelativeLayout fadeLayout;
    RelativeLayout lockLayout;
    RelativeLayout proLayout;
    RelativeLayout policyLayout;
    RelativeLayout feedbackLayout;
    RelativeLayout rateLayout;
    RelativeLayout shareLayout;
    RelativeLayout problemLayout;
    /**
     * The application object, cast in onCreateView. countdownRunnable reaches the music service
     * through it only when isInitialized() reports true.
     */
    Common appContext;
    RoundedCornerLinearLayout roundedCornerLayout;
    RoundedCornerBlackLinearLayout roundedCornerBlackLayout;
    /**
     * Every activity launched from onClick goes through this helper rather than startActivity. Its
     * context is refreshed in onResume.
     */
    private InterstitialAdHelper intentLauncher = new InterstitialAdHelper();
    /**
     * Created in onCreateView, so countdownRunnable and the sleep timer methods rely on the view
     * having been created first.
     */
    private Handler handler;
    /**
     * Seconds left in the on-screen countdown. It is set from the seek bar as minutes times 60, or
     * copied from MainService.timerSecondsLeft, and drops by one per tick.
     */
    private int remainingSeconds;
    /**
     * Assigned only when the running-timer dialog is built and null before that, which is why the
     * runnable checks it.
     */
    private TextView timerTextView;
    private View backgroundView;
    /**
     * Kept in a field so onDestroyView unregisters the same instance that onCreateView registered.
     */
    BroadcastReceiver updateReceiver;

    // Counts the sleep timer down once per second and pauses playback when it reaches zero
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // The decrement comes before the display, and handler.post runs the first tick at
            // once. So a start of 300 seconds shows 299 straight away.
            remainingSeconds--;
            if (timerTextView != null) timerTextView.setText(MediaUris.formatTime(getContext(), remainingSeconds));
            // The repost is queued before the zero check on purpose. At zero, or below it for a
            // timer set to 0 minutes, removeCallbacks then cancels this same repost, so the
            // countdown stops; swapping the two lines would keep it ticking past zero.
            handler.postDelayed(this, 1000);
            if (remainingSeconds <= 0) {
                // The pause is skipped while the application reports the music service as not
                // initialised, but the toast still shows.
                if (appContext.isInitialized()) {
                    appContext.getMusicService().pause();
                }
                Toast.makeText(getContext(),
                        R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(this);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception while building the view is printed and swallowed, so rootView can be
        // returned with only the steps before the failure done.
        try {
            updateReceiver = new SettingUpdateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_UPDATE_SETTING_UI");
            filter.addAction("ACTION_RESTART_APP");
            // The two action strings added to the filter must match the ones SettingUpdateReceiver
            // compares against.
            getActivity().registerReceiver(updateReceiver, filter);
            rootView = inflater.inflate(R.layout.setting_edge_service_transparent, container, false);
            appContext = (Common) getContext().getApplicationContext();
            handler = new Handler();
            notiServiceSwitch = rootView.findViewById(R.id.noti_btn_switch);
            // Set before any listener is attached, so this does not run toggleNotiService.
            // loadSwitchStates sets it again from the same pref.
            notiServiceSwitch.setChecked(ThemePrefs.getString(getContext(), "NOTI_SERVICE").equals("true"));
            edgeServiceSwitch = rootView.findViewById(R.id.enable_tools);
            // Runs before the change listeners are attached, so restoring the saved states does
            // not start or stop the service or send broadcasts.
            loadSwitchStates();
            edgeServiceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> toggleEdgeService(buttonView, isChecked));
            notiServiceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> toggleNotiService(buttonView, isChecked));
            mainScrollView = rootView.findViewById(R.id.main_scroll_view);
            fullScrollButton = rootView.findViewById(R.id.full_scroll);
            fullScrollButton.setOnClickListener(this);
            edgeSettingLayout = rootView.findViewById(R.id.edge_setting_layout);
            eqLayout = rootView.findViewById(R.id.eq_layout);
            sleepLayout = rootView.findViewById(R.id.sleep_layout);
            libLayout = rootView.findViewById(R.id.lib_layout);
            settingLayout = rootView.findViewById(R.id.setting_layout);
            songCutLayout = rootView.findViewById(R.id.songcut_layout);
            recordLayout = rootView.findViewById(R.id.record_layout);
            fadeLayout = rootView.findViewById(R.id.fade_layout);
            lockLayout = rootView.findViewById(R.id.lock_layout);
            proLayout = rootView.findViewById(R.id.pro_layout);
            policyLayout = rootView.findViewById(R.id.policy_layout);
            feedbackLayout = rootView.findViewById(R.id.feedback_layout);
            rateLayout = rootView.findViewById(R.id.rate_layout);
            shareLayout = rootView.findViewById(R.id.share_layout);
            problemLayout = rootView.findViewById(R.id.problem_layout);
            edgeSettingLayout.setOnClickListener(this);
            eqLayout.setOnClickListener(this);
            sleepLayout.setOnClickListener(this);
            libLayout.setOnClickListener(this);
            settingLayout.setOnClickListener(this);
            songCutLayout.setOnClickListener(this);
            recordLayout.setOnClickListener(this);
            fadeLayout.setOnClickListener(this);
            lockLayout.setOnClickListener(this);
            proLayout.setOnClickListener(this);
            policyLayout.setOnClickListener(this);
            feedbackLayout.setOnClickListener(this);
            rateLayout.setOnClickListener(this);
            shareLayout.setOnClickListener(this);
            problemLayout.setOnClickListener(this);
            backgroundView = rootView.findViewById(R.id.bg_round_main);
            roundedCornerLayout = rootView.findViewById(R.id.r_corner);
            roundedCornerBlackLayout = rootView.findViewById(R.id.r_corner_black);
            // Runs last because applyIconColor reaches into both switches and every row layout,
            // which must already be looked up.
            applyTheme();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Seeds the edge defaults once, keyed on "fist_time_use" being empty, then copies both saved
     * flags into the switches.
     */
    private void loadSwitchStates() {
        // First launch: store default edge size, position and direction
        if (ThemePrefs.getString(getContext(), "fist_time_use").equalsIgnoreCase("")) {
            ThemePrefs.putString(getContext(), "fist_time_use", "false");
            ThemePrefs.putInt(getContext(), "SET_EDGE_HEIGHT", 100);
            ThemePrefs.putInt(getContext(), "SET_EDGE_WIDTH", 14);
            // The default edge position is a quarter of the screen height. For example, a screen
            // 2400 px tall gives 600.
            ThemePrefs.putInt(getContext(), "SET_EDGE_POS", DisplayUtils.getScreenSize(getContext()).y / 4);
            ThemePrefs.putString(getContext(), "SET_EDGE_DIRECTION", "right");
        }
        // Only "true", in any letter case, turns a switch on. An empty or any other value leaves
        // it off.
        if (ThemePrefs.getString(getContext(), "SERVICE_ON").equalsIgnoreCase("true")) {
            edgeServiceSwitch.setChecked(true);
        } else {
            edgeServiceSwitch.setChecked(false);
        }
        if (ThemePrefs.getString(getContext(), "NOTI_SERVICE").equalsIgnoreCase("true")) {
            notiServiceSwitch.setChecked(true);
        } else {
            notiServiceSwitch.setChecked(false);
        }
    }

    /**
     * Turning on without overlay permission opens the permission flow and flips the switch back
     * off. That fires this method again with isChecked false, so the off branch also runs: it
     * stores "false", stops MainService and unchecks the notification switch.
     */
    private void toggleEdgeService(CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !OverlayPermission.canDrawOverlays(getContext())) {
            requestOverlayPermission();
            edgeServiceSwitch.setChecked(false);
        } else {
            if (!isChecked) {
                // Setting a switch to the state it already has fires no change event, so calls
                // like this one do not re-enter the listener.
                edgeServiceSwitch.setChecked(false);
                ThemePrefs.putString(getActivity(), "SERVICE_ON", "false");
                Intent stopIntent = new Intent(getContext(), MainService.class);
                getActivity().stopService(stopIntent);

                // Unchecking the notification switch here fires toggleNotiService with false,
                // which stores "NOTI_SERVICE" as "false" and sends its broadcast.
                notiServiceSwitch.setChecked(false);
            } else {
                ThemePrefs.putString(getActivity(), "SERVICE_ON", "true");
                edgeServiceSwitch.setChecked(true);
                // If the notification switch was unchecked, this fires toggleNotiService with true
                // first. That starts MainService with the "NOTI_SERVICE" action before the plain
                // start on the next line.
                notiServiceSwitch.setChecked(true);
                getActivity().startService(new Intent(getContext(), MainService.class));

            }
        }
    }

    /**
     * Both branches store the pref first. Off sends a broadcast with action "NOTI_SERVICE"; on
     * delivers the same action straight to MainService through startService.
     */
    private void toggleNotiService(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            notiServiceSwitch.setChecked(false);
            ThemePrefs.putString(getContext(), "NOTI_SERVICE", "false");

            Intent intent = new Intent();
            intent.setAction("NOTI_SERVICE");
            getActivity().sendBroadcast(intent);

        } else {
            notiServiceSwitch.setChecked(true);
            ThemePrefs.putString(getContext(), "NOTI_SERVICE", "true");
            Intent intent = new Intent(getContext(), MainService.class);
            intent.setAction("NOTI_SERVICE");
            getActivity().startService(intent);

        }

    }

    /**
     * Opens the policy document in whatever app handles ACTION_VIEW. If starting it throws, the
     * exception is printed and nothing else happens.
     */
    public void openPrivacyPolicy() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/e/DOCUMENT_ID/pub"));
            startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The mode comes from the int pref "THEME_COLOR_MODE". Modes 1, 2 and 3 are handled; any other
     * value leaves the views as inflated.
     */
    public void applyTheme() {
        switch (ThemePrefs.getInt(getContext(), "THEME_COLOR_MODE")) {
            case 2:
                // Day mode: white background, the black corner layout hidden, and corners and
                // icons in the day-mode colours.
                backgroundView.setBackgroundColor(getResources().getColor(R.color.white));
                roundedCornerBlackLayout.setVisibility(View.GONE);
                roundedCornerLayout.setRoundedCorners(3);
                roundedCornerLayout.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
                applyIconColor(getContext().getResources().getColor(R.color.day_mode_text_color));
                break;
            case 3:
                // This mode does not touch roundedCornerBlackLayout's visibility, so it keeps
                // whatever state it had.
                backgroundView.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
                roundedCornerLayout.setRoundedCorners(3);
                roundedCornerLayout.setCornerColor(3, getResources().getColor(R.color.black));
                applyIconColor(getContext().getResources().getColor(R.color.white));
                break;
            case 1:
                int themeColor = ThemePrefs.getInt(getContext(), "SET_THEME_COLOR");
                int themeColorAPos = ThemePrefs.getInt(getContext(), "SET_THEME_COLOR_A_POS");
                backgroundView.setBackgroundColor(themeColor);
                roundedCornerBlackLayout.setVisibility(View.VISIBLE);
                roundedCornerBlackLayout.setRoundedCorners(3);
                roundedCornerLayout.setRoundedCorners(3);
                roundedCornerLayout.setCornerColor(3, themeColor);
                // Alpha is 255 minus the stored position. For example, a "SET_THEME_COLOR_A_POS"
                // of 55 gives alpha 200.
                roundedCornerLayout.setAlpha(255 - themeColorAPos);
                applyIconColor(getContext().getResources().getColor(R.color.white));
                break;
        }

    }

    /**
     * Depends on each row layout holding an ImageView at index 0 and a TextView at index 1.
     * Reordering a row's children in the layout XML would throw ClassCastException here. Icons are
     * tinted with a color filter and labels get a new text color.
     */
    private void applyIconColor(int color) {
        // The two switch rows hold their label beside the switch.
        ((TextView) ((ViewGroup) edgeServiceSwitch.getParent()).getChildAt(0)).setTextColor(color);
        ((TextView) ((ViewGroup) notiServiceSwitch.getParent()).getChildAt(0)).setTextColor(color);
        ((ImageView) edgeSettingLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) edgeSettingLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) eqLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) eqLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) sleepLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) sleepLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) libLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) libLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) settingLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) settingLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) songCutLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) songCutLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) recordLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) recordLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) fadeLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) fadeLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) lockLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) lockLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) proLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) proLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) policyLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) policyLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) feedbackLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) feedbackLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) rateLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) rateLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) shareLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) shareLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) problemLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) problemLayout.getChildAt(1)).setTextColor(color);
    }

    /**
     * Only API level 23 exactly gets the explanation dialog. Every other level goes straight to
     * the intent from OverlayPermission. Both paths start it for a result with request code 1993.
     */
    public void requestOverlayPermission() {

        // Android 6.0 gets an explanation dialog before the permission screen
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(getResources().getString(R.string.request_permission));
                builder.setMessage(getResources().getString(R.string.request_permission_android6));
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = OverlayPermission.getPermissionIntent(getContext(), getActivity().getPackageName());
                        startActivityForResult(intent, 1993);
                        dialog.dismiss();
                    }
                });
                // The dialog from create() is discarded; show() builds and shows its own.
                builder.create();
                builder.show();
            } catch (Exception e) {
            }
        } else {
            Intent intent = OverlayPermission.getPermissionIntent(getContext(), getActivity().getPackageName());
            startActivityForResult(intent, 1993);
        }
    }

    @Override
    public void onClick(View v) {
        // Rows that open a dialog or run an action return directly. Rows that map to an activity
        // break out of the switch with intent set and reach the shared launch at the end. The
        // default return keeps an unassigned intent from being used.
        Intent intent;

        switch (v.getId()) {
            // Casting getActivity() to SSmusicActivity assumes the fragment is hosted by that
            // activity. The rate and feedback rows assume the same.
            case R.id.pro_layout:
                ((SSmusicActivity) getActivity()).showRemoveAdsDialog();
                return;
            case R.id.problem_layout:
                showProblemDialog();
                return;
            case R.id.share_layout:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.setType("text/plain");
                // The shared text is a store listing link built from this app's own package name.
                String shareBody = "https://play.google.com/store/apps/details?id=" + getContext().getPackageName();
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sendIntent);
                return;
            case R.id.rate_layout:
                ((SSmusicActivity) getActivity()).showRateDialog();
                return;
            case R.id.feedback_layout:
                ((SSmusicActivity) getActivity()).showFeedbackDialog();
                return;
            case R.id.policy_layout:
                openPrivacyPolicy();
                return;
            case R.id.edge_setting_layout:
                intent = new Intent(getContext(), EdgeCustomSetting.class);
                break;
            case R.id.eq_layout:
                intent = new Intent(getContext(), EqualizerActivity.class);
                break;
            case R.id.sleep_layout:
                showSleepTimerDialog();
                return;
            case R.id.lib_layout:
                intent = new Intent(getContext(), ScanMusicLibrary.class);
                break;
            case R.id.setting_layout:
                intent = new Intent(getContext(), SettingActivity.class);
                break;
            case R.id.songcut_layout:
                intent = new Intent(getContext(), RingdroidSelectActivity.class);
                break;
            case R.id.record_layout:
                intent = new Intent(getContext(), RecordActivity.class);
                break;
            case R.id.fade_layout:
                showFadeVolumeDialog();
                return;
            case R.id.lock_layout:
                showLockScreenDialog();
                return;
            case R.id.full_scroll:
                mainScrollView.fullScroll(View.FOCUS_DOWN);
                return;
            default:
                return;
        }
        // Every activity row ends here with FLAG_ACTIVITY_NEW_TASK and is handed to
        // intentLauncher.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentLauncher.showIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands intentLauncher the current value of getContext() each time this runs, before any row click
        // launches through it.
        intentLauncher.setContext(getContext());
    }

    /**
     * Chooses a mode from MainService.timerSecondsLeft. Above zero shows the running countdown
     * with Stop and No buttons; zero or less shows the seek bar picker with Ok and Cancel. Both
     * modes share the final setNegativeButton and show call.
     */
    public void showSleepTimerDialog() {
        AlertDialog.Builder builder;
        int id;
        DialogInterface.OnClickListener listener;
        if (MainService.timerSecondsLeft > 0) {
            // A timer is already running: show the remaining time with a stop button
            handler.removeCallbacks(countdownRunnable);
            remainingSeconds = MainService.timerSecondsLeft;
            handler.post(countdownRunnable);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_timer, null);
            (dialogView.findViewById(R.id.settime_layout)).setVisibility(View.GONE);
            (dialogView.findViewById(R.id.time_count_layout)).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.button_on_service).setVisibility(View.GONE);
            timerTextView = dialogView.findViewById(R.id.text_view_timer_dialog);

            builder = (new AlertDialog.Builder(getContext()))
                    .setView(dialogView)
                    .setPositiveButton(R.string.stop, (dialog, id1) -> stopSleepTimer(dialog, id1));
            id = android.R.string.no;
            listener = (dialog, id1) -> doNothing(dialog, id1);
        } else {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_set_timer, null);
            SeekBar seekBar = dialogView.findViewById(R.id.seekbar_set_time_sleep);

            TextView titleText = dialogView.findViewById(R.id.title);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The title follows the seek bar. For example, progress 15 shows "Set time
                    // pause: 15 min". Until the bar moves, the title keeps its layout text.
                    titleText.setText("Set time pause: " + progress + " min");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            builder = (new AlertDialog.Builder(getContext()))
                    .setView(dialogView)
                    .setPositiveButton(R.string.ok, (dialog, id1) -> setSleepTimer(seekBar, dialog, id1));
            id = android.R.string.cancel;
            listener = (dialog, id1) -> cancelDialog(dialog, id1);
        }
        builder
                .setNegativeButton(id, listener)
                .show();
    }

    /**
     * Clears the local countdown and sends "SET_TIME_PAUSE" to MainService with -1 as
     * "INTENT_SET_TIME". The button itself closes the dialog.
     */
    private void stopSleepTimer(DialogInterface dialog, int id) {
        handler.removeCallbacks(countdownRunnable);
        remainingSeconds = 0;
        Intent intent = new Intent(getContext(), MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", -1);
        getContext().startService(intent);
    }

    /**
     * Handler for the No button. The AlertDialog button already dismisses the dialog, so nothing
     * more is done.
     */
    private static void doNothing(DialogInterface dialog, int id2) {
    }

    /**
     * Seek bar minutes become seconds for both the local countdown and the service. For example,
     * 30 gives 1800. With 0, the first tick reaches -1, pauses playback and stops.
     */
    private void setSleepTimer(SeekBar seekBar, DialogInterface dialog, int id) {
        remainingSeconds = seekBar.getProgress() * 60;
        handler.post(countdownRunnable);
        Intent intent = new Intent(getContext(), MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", remainingSeconds);
        getContext().startService(intent);
        dialog.dismiss();
    }

    /**
     * Handler for the Cancel button of the set-timer dialog.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered in onCreateView, which registers it again when the view is created again.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops only the on-screen countdown. The service keeps its own timer, and reopening the
        // dialog resumes from MainService.timerSecondsLeft.
        handler.removeCallbacks(countdownRunnable);
    }

    /**
     * Shows the fixed content of common_problem_dialog with a single Ok button.
     */
    private void showProblemDialog() {
        View view = View.inflate(getContext(), R.layout.common_problem_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton("Ok", (dialog, which) -> dismissDialog(dialog, which));
        builder.setView(view);
        builder.create();
        builder.show();
    }

    /**
     * Shared by the problem dialog's Ok button.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The switch starts from FADE_VOLUME_EFFECT, default false. The value is stored only when Ok
     * is pressed, so closing the dialog any other way leaves the pref as it was.
     */
    private void showFadeVolumeDialog() {
        View view = View.inflate(getContext(), R.layout.fade_volume_dialog, null);
        Switch fadeButton = view.findViewById(R.id.button_fade_effect);
        fadeButton.setChecked(Preferences.getInstance().getBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton(R.string.ok_caps, (dialog, which) -> applyFadeVolume(fadeButton, dialog, which));
        builder.setView(view);
        builder.create();
        builder.show();
    }

    /**
     * Stores the switch state as it is when Ok is pressed.
     */
    private static void applyFadeVolume(Switch fadeButton, DialogInterface dialog, int which) {
        if (fadeButton.isChecked()) {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, true);
        } else {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false);
        }

        dialog.dismiss();
    }

    /**
     * Follows the same pattern as the fade dialog, for SHOW_ON_LOCK.
     */
    private void showLockScreenDialog() {
        View view = View.inflate(getContext(), R.layout.lock_screen_dialog, null);
        final Switch lockButton = view.findViewById(R.id.button_lock_screen);
        lockButton.setChecked(Preferences.getInstance().getBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton(R.string.ok_caps, (dialog, which) -> applyLockScreen(lockButton, dialog, which));
        builder.setView(view);
        builder.create();
        builder.show();
    }

    /**
     * Checking the box while "SERVICE_ON" is not "true" stores false and shows a guide toast
     * instead. The dialog closes in every case.
     */
    private void applyLockScreen(Switch lockButton, DialogInterface dialog, int which) {
        if (lockButton.isChecked()) {
            // Showing on the lock screen needs the edge service to be running
            boolean isServiceRun = ThemePrefs.getString(getContext(), "SERVICE_ON").equalsIgnoreCase("true");
            if (!isServiceRun) {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false);
                Toast.makeText(getContext(), getResources().getString(R.string.lock_need_guide), Toast.LENGTH_LONG).show();
            } else {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, true);
            }
        } else {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false);
        }
        dialog.dismiss();
    }

    /**
     * A non-static inner class, so it can reach the fragment's switches, getContext() and
     * getActivity().
     */
    class SettingUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // A null action matches neither branch, and both comparisons ignore letter case.
                if (action != null && action.equalsIgnoreCase("ACTION_UPDATE_SETTING_UI")) {
                    // When a pref differs from a switch, setChecked fires that switch's listener.
                    // toggleEdgeService or toggleNotiService then runs and starts or stops
                    // MainService to match.
                    if (ThemePrefs.getString(getContext(), "SERVICE_ON").equalsIgnoreCase("true")) {
                        edgeServiceSwitch.setChecked(true);
                    } else {
                        edgeServiceSwitch.setChecked(false);
                    }
                    if (ThemePrefs.getString(getContext(), "NOTI_SERVICE").equalsIgnoreCase("true")) {
                        notiServiceSwitch.setChecked(true);
                    } else {
                        notiServiceSwitch.setChecked(false);
                    }
                } else if (action != null && action.equalsIgnoreCase("ACTION_RESTART_APP")) {
                    // Relaunch the app from its launch intent and close this activity
                    Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, true);
                    Intent restartIntent = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                    // CLEAR_TOP with NEW_TASK clears the activities above the launch activity in
                    // its task. NO_HISTORY keeps the relaunched activity out of the back stack
                    // once the user leaves it.
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // The activity is finished first, and the relaunch goes through the receiver's
                    // context, not through getActivity().
                    getActivity().finish();
                    context.startActivity(restartIntent);
                }

            } catch (Exception e) {

                // Any exception in either branch is printed, and the broadcast is otherwise
                // dropped.
                e.printStackTrace();
            }
        }
    }
}
