/*
 * Runs once at launch. It sets first-launch theme defaults, counts launches, plays intro
 * animations, makes sure storage permissions are granted, optionally scans the media library in
 * the background, and then replaces itself with SSmusicActivity after a fixed delay. onCreate
 * calls checkPermissionsAndProceed; if permissions are missing, the request goes out with code 33,
 * and onRequestPermissionsResult resumes by calling launchMainScreen or by showing a dialog. The
 * scan runs on an RxJava io thread and its result is observed on the main thread. Its subscription
 * sits in a CompositeDisposable that onDestroy disposes. Any action on the launching intent is
 * copied onto the intent that opens the main screen.
 */
package com.wellavik.musicplayer.music.mp3.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.listeners.PlaybackListener;
import com.wellavik.musicplayer.music.mp3.util.FontUtils;
import com.wellavik.musicplayer.music.mp3.util.Logger;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements PlaybackListener {

    /**
     * Holds the library-scan subscription so onDestroy can cancel it; it is created in onCreate
     * before any scan can start.
     */
    private CompositeDisposable disposables;
    private ProgressBar progressBar;
    private RelativeLayout progressContainer;
    private TextView appTitle;
    private TextView appTitleLine;
    private TextView appTitleSubline;
    private LinearLayout titleContainer;
    ImageView splashImage;

    Intent launchIntent;
    /**
     * The action from the launching intent, forwarded unchanged to SSmusicActivity; it stays null
     * when there is no intent or no action.
     */
    String launchAction;

    /**
     * Hides the status and navigation bars and lays content out behind them; IMMERSIVE_STICKY lets
     * the bars show briefly on a swipe and then hide again.
     */
    private final int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Opens the system details page for this package, built from a "package" scheme URI, so the
     * user can grant storage access by hand; the activity is not finished here.
     */
    private void goToAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Dismisses the dialog and closes the splash, so the app does not go on without permission.
     */
    private void dismissAndExit(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void goToAppSettingsFromDialog(DialogInterface dialog, int which){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    private void dismissAndExitFromDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Returns true only when read and write storage are both granted already. If either is
     * missing, both are requested together under request code 33, which onRequestPermissionsResult
     * matches, and false tells the caller to wait for that callback.
     */
    private boolean checkStoragePermissions(){

        int readPermissionState
                = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermissionState
                = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> permissionArrayList = new ArrayList<>();

        if(readPermissionState != PackageManager.PERMISSION_GRANTED ||
                writePermissionState != PackageManager.PERMISSION_GRANTED) {

            permissionArrayList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionArrayList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permissionArrayList.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionArrayList.toArray(new String[permissionArrayList.size()]),
                    33);
            return false;
        }

        return true;
    }

    private void launchMainScreen(){

        // Both branches show the title, fade it in and then open the main screen; they differ in
        // whether a scan runs first, in the delay and in the intent flags.
        if(MediaLibraryUtils.shouldScanOnLaunch()){

            progressContainer.setVisibility(View.GONE);
            titleContainer.setVisibility(View.VISIBLE);

            // The title line fades in over 1000 ms and the title starts 500 ms later, so the title
            // finishes at 1500 ms.
            appTitleLine.animate().alpha(1f).setDuration(1000);
            appTitle.animate().alpha(1f).setDuration(1000).setStartDelay(500);

            // fromCallable runs scanLibrary on an io thread and observeOn delivers on the main
            // thread, so the Handler created in onComplete posts to the main looper.
            disposables.add(
                    Observable.fromCallable(this::scanLibrary)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableObserver<Boolean>() {

                                @Override
                                public void onComplete() {

                                    // Scanning done, go to next activity
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // NEW_TASK with CLEAR_TOP and SINGLE_TOP reuses an
                                            // existing SSmusicActivity in the task instead of
                                            // stacking a new one, and finish removes the splash
                                            // from the back stack.
                                            Intent intent = new Intent(getApplicationContext(), SSmusicActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                            if (launchAction != null) {
                                                intent.setAction(launchAction);
                                            }

                                            startActivity(intent);
                                            finish();
                                        }
                                    }, 2000);
                                }

                                // The Boolean returned by scanLibrary is not used; only completion
                                // or failure matters.
                                @Override
                                public void onNext(Boolean aBoolean) {}

                                @Override
                                public void onError(Throwable t) {
                                    // A failed scan is logged and the main screen still opens.
                                    Logger.logError("" + t.getMessage());
                                    onComplete();
                                }
                            })
            );

        } else {

            progressContainer.setVisibility(View.GONE);
            titleContainer.setVisibility(View.VISIBLE);

            appTitleLine.animate().alpha(1f).setDuration(1000);
            appTitle.animate().alpha(1f).setDuration(1000).setStartDelay(500);

            // Go to next activity
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Here CLEAR_TASK takes the place of SINGLE_TOP, so with NEW_TASK the existing
                    // task is cleared and SSmusicActivity becomes its only activity; this launch
                    // waits 2200 ms, 200 ms longer than the one after a scan.
                    Intent intent = new Intent(getApplicationContext(), SSmusicActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    if (launchAction != null) {
                        intent.setAction(launchAction);
                    }

                    startActivity(intent);
                    finish();
                }
            }, 2200);

        }

    }

    /**
     * Runs on the io thread and passes this activity both as the context and as the second
     * argument, which the activity fills as a PlaybackListener.
     */
    private Boolean scanLibrary() {
        return MediaLibraryUtils.buildLibrary(this, this);
    }

    @Override
    public void onPositionChanged(int position) {
        // Sets the bar's current value against the maximum set by onSeekRequested, so a position
        // of 50 against a maximum of 200 fills a quarter of the bar.
        progressBar.setProgress(position);
    }

    @Override
    public void onSeekRequested(int position) {
        progressBar.setMax(position);
    }

    /**
     * Below Marshmallow, storage access is granted at install, so canProceed stays true and the
     * main screen opens at once; otherwise checkStoragePermissions decides.
     */
    public void checkPermissionsAndProceed(){

        boolean canProceed = true;

        // Check for permissions when needed
        if (!MediaUris.isBelowMarshmallow()) {
            canProceed = canProceed && checkStoragePermissions();
        }

        if (canProceed) {
            launchMainScreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        launchIntent = getIntent();

        if (launchIntent != null) {
            launchAction = launchIntent.getAction();
        }

        // The flag defaults to true and is written false right away, so the default theme values
        // are stored only on the first launch.
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.CREATE_DEF_THEME, true)) {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.CREATE_DEF_THEME, false);
            ThemePrefs.putInt(this, "SET_THEME_COLOR", 1392879346);
            ThemePrefs.putInt(this, "THEME_COLOR_MODE", 2);
        }

        setContentView(R.layout.activity_splash_screen);

        // Make this a full screen activity
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

        // Views are looked up only after setContentView, since they exist only once the layout is
        // inflated.
        TextView titleView = findViewById(R.id.building_library_task);
        titleView.setTypeface(FontUtils.getTypeface(getApplicationContext(), "Futura-Condensed-Font"));

        progressBar = findViewById(R.id.building_library_progress);
        progressContainer = findViewById(R.id.progress_elements_container);
        appTitle = findViewById(R.id.title);
        appTitleLine = findViewById(R.id.title_0);
        appTitleSubline = findViewById(R.id.title_1);
        titleContainer = findViewById(R.id.title_container);

        disposables = new CompositeDisposable();

        ((ShimmerLayout) findViewById(R.id.shimmer_text)).startShimmerAnimation();
        splashImage = findViewById(R.id.img_loading);
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        splashImage.startAnimation(fadeIn);
        // The launch count starts at 0 when missing, so the first launch stores 1.
        int launchCount = Preferences.getInstance().getInt(Preferences.PrefKey.LAUNCH_COUNT, 0);
        launchCount++;

        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_COUNT, launchCount);

        // Called last, so every view and the disposables container exist before launchMainScreen
        // uses them.
        checkPermissionsAndProceed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops the scan observer from being called once the activity is gone.
        disposables.dispose();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 33:
                try {
                    // Indexes 0 and 1 follow the read-then-write order used in
                    // checkStoragePermissions; if the results array is shorter, indexing throws
                    // and the catch shows the same dialog.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                            grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                        // All permissions granted
                        launchMainScreen();
                    } else {

                        // The negative button exits the splash and the positive one opens the
                        // app's settings page.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle(R.string.grant_permission);
                        alertDialog.setMessage(R.string.grant_permission_message);
                        alertDialog.setNegativeButton(R.string.no,
                                (dialog, which) -> dismissAndExitFromDialog(dialog, which));
                        alertDialog.setPositiveButton(R.string.open_settings,
                                (dialog, which) -> goToAppSettingsFromDialog(dialog, which));
                        alertDialog.create().show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    // The same dialog as the denied branch, shown when reading the results throws.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(R.string.grant_permission);
                    alertDialog.setMessage(R.string.grant_permission_message);
                    alertDialog.setNegativeButton(R.string.no,
                            (dialog, which) -> dismissAndExit(dialog, which));
                    alertDialog.setPositiveButton(R.string.open_settings,
                            (dialog, which) -> goToAppSettings(dialog, which));
                    alertDialog.create().show();
                }

                break;
        }
    }
}
