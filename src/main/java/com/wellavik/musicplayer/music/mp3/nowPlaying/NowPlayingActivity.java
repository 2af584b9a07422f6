package com.wellavik.musicplayer.music.mp3.nowPlaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

import java.util.ArrayList;

/**
 * The mp3 now-playing screen: one NowPlayingFragment page per queued song over the bottom bar.
 * Album and artist pages are shown on top of it through showFragment.
 */
public class NowPlayingActivity extends AppCompatActivity {

    public ArrayList<Song> songs;
    private Common app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        app = (Common) getApplicationContext();
        // The live queue when the service runs, otherwise the saved one.
        songs = app.isInitialized() ? app.getMusicService().getQueue() : app.getMusicDatabase().getSavedQueue();
        ViewPager pager = findViewById(R.id.now_playing_pager);
        pager.setAdapter(new NowPlayingPagerAdapter(this, getSupportFragmentManager()));
        pager.setCurrentItem(app.isInitialized() ? app.getMusicService().getCurrentSongIndex()
                : Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0));
    }

    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.now_playing_fragment_container, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }
}
