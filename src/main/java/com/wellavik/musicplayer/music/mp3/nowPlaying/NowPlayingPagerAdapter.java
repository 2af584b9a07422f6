package com.wellavik.musicplayer.music.mp3.nowPlaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.j;
import android.support.v4.app.n;
import android.view.ViewGroup;

import com.wellavik.musicplayer.music.mp3.Common;

/**
 * Creates one NowPlayingFragment per queue entry. Each fragment gets its page index under
 * "POSITION".
 */
public class NowPlayingPagerAdapter extends n {
    private NowPlayingActivity activity;
    private Common app;
    Fragment currentFragment;
    public NowPlayingPagerAdapter(NowPlayingActivity activity, j fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
        app = (Common) Common.getAppContext();
    }


    @Override
    public Fragment a(int position) {
        // Holds the most recently created page, which need not be the one on screen.
        currentFragment = new NowPlayingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("POSITION", position);
        currentFragment.g(bundle);
        return currentFragment;
    }


    @Override
    public void a(ViewGroup container, int position, Object object) {
        super.a(container, position, object);

    }


    @Override
    public int b() {
        //returns the number of pages we have depending on the songlist size
        try {
            // The page count follows the service queue once it is initialized, otherwise the
            // activity's songList. A null list gives 0 pages.
            if (app.isInitialized()) {
                return app.getMusicService().getSongList().size();
            } else
                return activity.songList.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }
}
