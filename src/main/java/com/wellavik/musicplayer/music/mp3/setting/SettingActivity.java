/*
 * Shows the settings screen as a list of preference headers, with AppCompat features added through
 * an AppCompatDelegate that is created on first use. Lifecycle callbacks and content-view calls
 * are forwarded to that delegate, so a support Toolbar can sit on top of a framework
 * PreferenceActivity. After creation, a toolbar and a separator view are inserted above the
 * preference list, and the toolbar's navigation button runs the same back handling as the Back
 * key. When a notification extra is present on the intent, onCreate offers to stop the matching
 * art download service. Back then brings MainActivity forward before this activity finishes.
 */
package com.wellavik.musicplayer.music.mp3.setting;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.launcherActivity.MainActivity;
import com.wellavik.musicplayer.music.mp3.services.AlbumsArtDownloadService;
import com.wellavik.musicplayer.music.mp3.services.ArtistArtDownloadService;

import java.util.List;

public class SettingActivity extends PreferenceActivity {
    Toolbar toolbar;
    Fragment attachedFragment;

    private Context activityContext;
    private AppCompatDelegate delegate;

    /**
     * Every forwarded call goes through this getter, so one delegate instance serves the whole
     * lifecycle even if an override runs before onCreate; create(this, null) registers no
     * AppCompat callback.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    private static void dismissAlbumArtDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    /**
     * Positive button of the album-art dialog: stops the download service with an explicit
     * component intent, then closes the dialog.
     */
    private void stopAlbumArtService(DialogInterface dialog, int which) {
        Intent stopIntent = new Intent(getApplicationContext(), AlbumsArtDownloadService.class);
        stopService(stopIntent);
        dialog.dismiss();
    }

    private static void dismissArtistArtDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Same as the album variant but for the artist art service, used by the artist-art dialog.
     */
    private void stopArtistArtService(DialogInterface dialog, int which) {
        Intent stopIntent = new Intent(getApplicationContext(),ArtistArtDownloadService.class);
        stopService(stopIntent);
        dialog.dismiss();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().addContentView(view, layoutParams);
    }
    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    protected boolean isValidFragment(String fragmentName){
        return true;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        this.attachedFragment = fragment;
    }

    /**
     * If the artist-art or album-art notification opened this screen, MainActivity may not be
     * underneath it. So MainActivity is brought forward or started before this activity finishes.
     * REORDER_TO_FRONT moves an existing instance in the task to the front instead of stacking a
     * new one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Either notification flag counts; a plain launch skips straight to finish().
        if (getIntent() != null && (getIntent().getBooleanExtra("LAUNCHED_FROM_NOTIFICATION", false)
                || getIntent().getBooleanExtra("LAUNCHED_FROM_ALBUMS_NOTIFICATION", false))) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivity(intent);

        }
        this.finish();
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // The header list shown on this screen comes entirely from R.xml.pref_settings.
        loadHeadersFromResource(R.xml.pref_settings, target);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        // The artist flag is tested first, so if an intent carried both extras only the artist
        // dialog would appear.
        if (getIntent() != null && getIntent().getBooleanExtra("LAUNCHED_FROM_NOTIFICATION",
                false)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.downloading_artist_arts);
            builder.setMessage(R.string.artist_art_dialog_desc);
            builder.setPositiveButton(R.string.stop, (dialog, which) -> stopArtistArtService(dialog, which));
            // Cancel only closes the dialog; the download service keeps running.
            builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dismissArtistArtDialog(dialogInterface, i));
            builder.create().show();
        } else if(getIntent() != null && getIntent().getBooleanExtra("LAUNCHED_FROM_ALBUMS_NOTIFICATION",
                false)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.downloading_album_arts);
            builder.setMessage(R.string.album_art_dialog_desc);
            builder.setPositiveButton(R.string.stop, (dialog, which) -> stopAlbumArtService(dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dismissAlbumArtDialog(dialogInterface, i));
            builder.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);

        // Insert a toolbar and a separator view above the preference list
        final LinearLayout parent = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // Both views are inflated without attaching so that addView can place them explicitly:
        // toolbar at index 0, separator at 1, and the existing list content below them.
        this.toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, parent, false);
        View view = LayoutInflater.from(this).inflate(R.layout.view, parent, false);
        parent.addView(toolbar, 0);
        parent.addView(view, 1);

        // Routing navigation through onBackPressed means the notification case also reopens
        // MainActivity from the toolbar arrow.
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the delegate's title in step with the activity title whenever the framework
        // changes it.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(final int R_layout_layout) {
        // All three setContentView overloads go to the delegate, so AppCompat builds the content
        // layout rather than the plain activity.
        getDelegate().setContentView(R_layout_layout);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().setContentView(view, layoutParams);
    }
}
