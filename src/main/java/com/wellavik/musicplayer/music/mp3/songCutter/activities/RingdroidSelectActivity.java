/*
 * Shows a song list for the song cutter and cross-fades a blurred artwork background behind it.
 * onCreate first checks the external storage state and stops early with an error dialog if storage
 * is unusable. Otherwise it builds the toolbar, the RecyclerView with its adapter and fast
 * scroller, and starts one background artwork load. The songs list is shared with SongListAdapter,
 * and onResume, search changes and the storage permission result refill it in place. Permission
 * results for request codes 45, 46 and 47 lead on to reloading songs, starting a recording, or
 * choosing a contact.
 */
package com.wellavik.musicplayer.music.mp3.songCutter.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.edge.ads.InterstitialAdHelper;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.edge.model.BitmapBlur;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.songCutter.Ringdroid.RingdroidKeys;
import com.wellavik.musicplayer.music.mp3.songCutter.Ringdroid.SongLoader;
import com.wellavik.musicplayer.music.mp3.songCutter.Views.FastScroller;
import com.wellavik.musicplayer.music.mp3.songCutter.adapters.SongListAdapter;
import com.wellavik.musicplayer.music.mp3.songCutter.models.SongItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the songs on the device for the song cutter, over a blurred
 * artwork background taken from the current song.
 */
public class RingdroidSelectActivity extends AppCompatActivity
        implements SearchView.OnQueryTextListener {

    /**
     * Application object, cast to Common in onCreate; loadArtwork uses it to reach the music
     * service or, failing that, the music database.
     */
    private Common app;

    private Toolbar toolbar;
    /**
     * Two background views that toggleArtwork alternates between; subBackground's visibility and
     * fade animations decide which artwork the user sees.
     */
    private ImageView mainBackground, subBackground;

    private Button allowButton;
    private LinearLayout permissionLayout;

    private SearchView searchView;
    /**
     * Saved queue read by loadArtwork's fallback task when the music service is not initialized.
     */
    private ArrayList<Song> songList;
    /**
     * Song index that chooseContact receives once request code 47 grants READ_CONTACTS.
     */
    int pendingIndex;

    private Context context;

    /**
     * Same list instance the adapter was built with; it is cleared and refilled in place, then
     * passed to setItems, so the adapter never holds a stale copy.
     */
    private ArrayList<SongItem> songs;
    private SongListAdapter adapter;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;

    private Song currentSong;
    /**
     * Id of the song whose artwork was last requested; it starts at 0, and a load is skipped when
     * the song id equals it, so an unchanged song is not blurred again.
     */
    private long lastSongId;

    private Bitmap artwork;
    private Handler handler;

    /**
     * Toolbar navigation behaves like the back key, so the interstitial load in onBackPressed runs
     * for it too.
     */
    private void onNavigationClick(View v) {
        onBackPressed();
    }

    /**
     * Dialog cannot be cancelled, so the only way out is OK, which finishes the activity; onCreate
     * uses it when external storage is read-only, shared or not mounted.
     */
    private void showErrorDialog(CharSequence reason){

        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(reason)
                .setPositiveButton(R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    private Uri internalUriAt(int position) {
        long id = Long.parseLong(songs.get(position).id);
        return ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id);
    }

    private Uri externalUriAt(int position) {
        long id = Long.parseLong(songs.get(position).id);
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * Picks the content URI from storageType, compared ignoring case; any value that is neither
     * the internal nor the external key falls back to the internal URI. Always returns true.
     */
    private boolean chooseContact(int index) {
        Intent intent = new Intent(this, ChooseContactActivity.class);
        if(songs.get(index).storageType.equalsIgnoreCase(RingdroidKeys.STORAGE_INTERNAL)) {
            intent.putExtra(RingdroidKeys.KEY_URI, String.valueOf(internalUriAt(index)));
        } else {
            if(songs.get(index).storageType.equalsIgnoreCase(RingdroidKeys.STORAGE_EXTERNAL)) {
                intent.putExtra(RingdroidKeys.KEY_URI, String.valueOf(externalUriAt(index)));
            } else {
                intent.putExtra(RingdroidKeys.KEY_URI, String.valueOf(internalUriAt(index)));
            }
        }
        startActivity(intent);
        return true;
    }

    /**
     * Passes the song's path and id as string extras under FILE_PATH and AUDIO_ID; the Intent is
     * built from the application context stored in onCreate.
     */
    private void openEditor(int index) {
        Intent intent = new Intent(context, RingdroidEditActivity.class);
        intent.putExtra("FILE_PATH", songs.get(index).path);
        intent.putExtra("AUDIO_ID", songs.get(index).id);
        startActivity(intent);
    }

    /**
     * A null query asks SongLoader for the unfiltered list; clearing and refilling the shared list
     * keeps the adapter pointed at the same instance.
     */
    private void reloadSongs() {
        songs.clear();
        songs.addAll(SongLoader.loadSongs(getApplicationContext(), false, null));
        adapter.setItems(songs);
    }

    /**
     * Two paths: with the music service initialized, the current song's artwork is used; otherwise
     * a background task reads the saved queue and the stored position. Both paths end on the UI
     * thread by setting artwork and calling toggleArtwork.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadArtwork() {
        if(app.isInitialized()) {
            currentSong = app.getMusicService().getCurrentSong();
            if(currentSong != null) {
                if(lastSongId != currentSong.id) {
                    lastSongId = currentSong.id;

                    new AsyncTask<Void, Void, Bitmap>() {

                        // Passed unchanged to BitmapBlur.blur for this load.
                        int iterations = 3;
                        float scale = 0.04f;

                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            // Blurring runs off the UI thread; an IOException while reading the
                            // artwork leaves the result null, which the runnables draw as a plain
                            // colour.
                            Uri uri = MediaUris.getArtworkUri(currentSong.id);

                            try {
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri), scale, iterations);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap o) {
                            super.onPostExecute(o);
                            // onPostExecute runs on the UI thread, so the artwork field and the
                            // view changes in toggleArtwork are only touched there.
                            artwork = o;
                            toggleArtwork();
                        }
                    }.execute();
                }
            }

        } else {
            // Fallback when the service is not initialized: queue and position are read inside
            // doInBackground, so database and preference access stay off the UI thread.
            try {
                new AsyncTask<Void, Void, Bitmap>() {

                    int iterations = 3;
                    float scale = 0.04f;
                    int songPosition;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            // Any exception is caught below, including an out-of-range position,
                            // for example position 5 in a 3-song queue, which ends as a null
                            // bitmap.
                            songList = app.getMusicDatabase().getSavedQueue();
                            songPosition = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            // Here lastSongId is read and written on the background thread, unlike
                            // the service branch, which updates it before starting its task.
                            if(lastSongId != songList.get(songPosition).id) {
                                lastSongId = songList.get(songPosition).id;

                                Uri uri = MediaUris.getArtworkUri(songList.get(songPosition).id);
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri), scale, iterations);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Null when the song is unchanged or anything failed; onPostExecute still
                        // stores it and toggles, so the background shows the plain colour.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap o) {
                        super.onPostExecute(o);
                        artwork = o;
                        toggleArtwork();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The editor receives the literal "record" instead of a file path; request code 1 is what
     * onActivityResult matches.
     */
    private void startRecording() {
        try {
            Intent intent = new Intent(this, RingdroidEditActivity.class);
            intent.putExtra("FILE_PATH", "record");
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    /**
     * Returning false leaves submit to SearchView's default handling; filtering already happens on
     * every text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Each keystroke reloads through SongLoader with the query, synchronously on the UI
        // thread, and refills the shared list.
        songs.clear();
        songs.addAll(SongLoader.loadSongs(getApplicationContext(), false, query));
        adapter.setItems(songs);
        return false;
    }

    /**
     * position indexes the songs list, the same list the adapter displays.
     */
    public void onSongClick(int position) {
        openEditor(position);
    }

    /**
     * Which background was last targeted; toggleArtwork flips it, so the first call goes to
     * subArtRunnable.
     */
    private boolean showingMain = true;
    /**
     * True until the first runnable runs; the first non-null artwork is then shown on
     * subBackground without a fade.
     */
    private boolean firstFrame = true;

    /**
     * removeCallbacks before post keeps at most one pending run of each runnable, so quick
     * successive toggles do not stack up animations.
     */
    public void toggleArtwork() {
        if (showingMain) {
            showingMain = false;
            handler.removeCallbacks(subArtRunnable);
            handler.post(subArtRunnable);
        } else {
            showingMain = true;
            handler.removeCallbacks(mainArtRunnable);
            handler.post(mainArtRunnable);
        }
    }

    /**
     * Null artwork: plain colour, image cleared, then fade in. First non-null frame: set the image
     * and show it at once, returning before the animation. Later frames: clear any colour filter,
     * set the image, then fade in.
     */
    Runnable subArtRunnable = new Runnable() {
        @Override
        public void run() {
            if(artwork == null){
                firstFrame = false;
                subBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                subBackground.setImageResource(0);

            } else {

                if (firstFrame) {
                    firstFrame = false;
                    subBackground.setImageBitmap(artwork);
                    subBackground.setVisibility(View.VISIBLE);
                    return ;
                } else {
                    subBackground.clearColorFilter();
                    subBackground.setImageBitmap(artwork);
                }
            }

            subBackground.setVisibility(View.VISIBLE);
            Animation animationIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            subBackground.startAnimation(animationIn);
        }
    };

    /**
     * Updates mainBackground with the artwork or the plain colour, then fades subBackground out
     * and hides it when the animation ends, leaving mainBackground in view.
     */
    Runnable mainArtRunnable = new Runnable() {
        @Override
        public void run() {
            Animation animationOut;
            if(artwork == null){
                firstFrame = false;
                mainBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                mainBackground.setImageResource(0);

                animationOut  = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            } else {

                mainBackground.clearColorFilter();
                mainBackground.setImageBitmap(artwork);

                animationOut  = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            // Both branches assign animationOut, so it is never null here.
            subBackground.startAnimation(animationOut);
        }
    };

    /**
     * Copies the editor's OK result and its data onto this activity's result; other request codes
     * and non-OK results are ignored, and the activity is not finished here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 1 is the editor started from startRecording.
        if (requestCode != 1){
            return;
        }

        if (resultCode != Activity.RESULT_OK){
            return;
        }

        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void onBackPressed() {
        // The ad load is started before super finishes the activity.
        interstitialAd.loadAd();
        super.onBackPressed();
    }

    /**
     * Preloaded in onCreate, loaded again when leaving through back or the toolbar.
     */
    private InterstitialAdHelper interstitialAd = new InterstitialAdHelper();

    /**
     * Immersive, stable layout and light navigation bar flags, applied to the decor view in
     * onCreate.
     */
    final int systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    /**
     * Order matters: window flags, then the storage check, which returns before setContentView,
     * leaving every view field null, which onResume checks for. Then views, adapter, listeners, ad
     * preload, the artwork load, and the list's bottom margin.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars, which is why the
        // list later gets a bottom margin.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

        context = getApplicationContext();

        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            // Show error message and exit
            showErrorDialog(getResources().getText(R.string.sdcard_readonly));
            return;

        } else if (status.equals(Environment.MEDIA_SHARED)) {
            // Show error message and exit
            showErrorDialog(getResources().getText(R.string.sdcard_shared));
            return;

        } else if (! status.equals(Environment.MEDIA_MOUNTED)) {
            // Show error message and exit
            showErrorDialog(getResources().getText(R.string.no_sdcard));
            return;
        }

        setContentView(R.layout.media_select);

        permissionLayout = findViewById(R.id.permission_message_layout);
        allowButton = findViewById(R.id.button_allow);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setTitle("Song cutter");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation arrow is enabled by setDisplayHomeAsUpEnabled above; its clicks go to
        // onNavigationClick.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        mainBackground = findViewById(R.id.bg_main);
        subBackground = findViewById(R.id.bg_sub);
        // Throws ClassCastException if the application class is not Common.
        app = (Common) getApplicationContext();

        handler = new Handler();

        songs = new ArrayList<>();

        recyclerView = findViewById(R.id.recycler_view);
        fastScroller = findViewById(R.id.fast_scroller);
        // The fast scroller is bound to the same RecyclerView whose visibility onResume toggles
        // alongside it.
        fastScroller.setRecyclerView(recyclerView);

        // The adapter gets the same songs list that reloadSongs and onQueryTextChange refill.
        adapter = new SongListAdapter(this, songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);

        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return value is ignored; a later grant is picked up in
                // onRequestPermissionsResult or the next onResume.
                SongLoader.hasStoragePermission(RingdroidSelectActivity.this, true);
            }
        });

        interstitialAd.preload(this);

        loadArtwork();

        // The list's bottom margin equals the navigation bar height, so its last rows stay clear
        // of the bar the window now extends under.
        int navigationBarHeight = DisplayUtils.getNavigationBarHeight(this);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, navigationBarHeight);
        recyclerView.setLayoutParams(layoutParams);

    }

    /**
     * The search item is shown only with storage permission; invalidateOptionsMenu after a grant
     * reruns this method. setIconified(false) keeps the field expanded, and clearFocus keeps the
     * keyboard from opening on entry.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_options, menu);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        if(SongLoader.hasStoragePermission(this, false)) {
            menu.findItem(R.id.menu_search).setVisible(true);
        } else {
            menu.findItem(R.id.menu_search).setVisible(false);
        }

        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.clearFocus();

        // attach listener
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Record does not start directly: it asks for RECORD_AUDIO with code 46, and
        // startRecording runs only from the grant result. Other items return false for default
        // handling.
        switch (item.getItemId()) {
            case R.id.menu_record:
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 46);
                return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case first stores GRANTED for its own permission, then overwrites it with the
        // reported results. Example: code 46 with permissions [RECORD_AUDIO] and grantResults
        // [PERMISSION_DENIED, -1] stores -1, so no recording starts. An empty grantResults, as on
        // a cancelled request, skips the case entirely.
        Map<String, Integer> perms = new HashMap<>();

        switch (requestCode) {
            // Storage grant: reload the list, show the list views and hide the permission message,
            // then rebuild the menu so search appears.
            case 45:
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                if(grantResults.length > 0){
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if(perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                        //get data from storage and reload adapter
                        reloadSongs();

                        fastScroller.setVisibility(View.VISIBLE);
                        permissionLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        invalidateOptionsMenu();
                    }
                }
                break;

            case 46:
                perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                if(grantResults.length > 0){
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if(perms.get(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
                        startRecording();
                    }
                }
                break;

            // Contacts grant: opens the contact chooser for the song at pendingIndex.
            case 47:
                perms.put(android.Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                if(grantResults.length > 0){
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if(perms.get(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
                        chooseContact(pendingIndex);
                    }
                }
                break;
        }
    }

    /**
     * Runs after every pause, so a permission granted in system settings is picked up and the list
     * is reloaded each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onCreate stops before building the views when storage is unavailable
        if (recyclerView == null) {
            return;
        }
        if(SongLoader.hasStoragePermission(this, false)) {
            //check storage permission and load songs
            reloadSongs();
            // Access may have been granted in the system settings since the last pause.
            fastScroller.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
        } else {
            // Without permission only the message layout is visible; the menu is not invalidated
            // here, so search stays as onCreateOptionsMenu last set it.
            fastScroller.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
}
