/*
 * Runs MediaLibraryUtils.buildLibrary on an RxJava io thread as soon as the activity is created,
 * passing itself as the listener whose callbacks drive the progress bar. The outcome is shown on
 * the main thread as a done or failed message. The subscription is held in a CompositeDisposable
 * that is disposed in onDestroy, so a result arriving after the activity has closed is not
 * delivered to its views.
 */
package com.wellavik.musicplayer.music.oppomp3.scanMusic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.listeners.PlaybackListener;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * Rescans the music library as the splash does: the bar's maximum comes from onSeekRequested and
 * its progress from onPositionChanged.
 */
public class ScanMusicLibrary extends AppCompatActivity implements PlaybackListener {
    private ProgressBar progressBar;
    private TextView statusText;
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_music);
        progressBar = findViewById(R.id.scan_progress);
        statusText = findViewById(R.id.scan_status);

        // fromCallable defers the scan until subscribeWith runs; onNext then receives its Boolean
        // result.
        disposables.add(Observable.fromCallable(() -> MediaLibraryUtils.buildLibrary(this, this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean done) {
                        // The count shown is the bar's maximum, the total last passed to
                        // onSeekRequested; the Boolean itself is not inspected.
                        statusText.setText(getString(R.string.scan_done, progressBar.getMax()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An exception thrown inside buildLibrary arrives here instead of crashing
                        // the app.
                        statusText.setText(R.string.scan_failed);
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    @Override
    public void onPositionChanged(int position) {
        progressBar.setProgress(position);
    }

    @Override
    public void onSeekRequested(int position) {
        // Must be called before progress is reported, because setProgress clamps to the current
        // maximum.
        progressBar.setMax(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }
}
