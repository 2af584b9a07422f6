/*
 * Supplies one NowPlayingFragment per queue entry to a pager and passes the page index in the
 * "POSITION" argument. The page count comes from the music service's queue when the app is
 * initialized, and otherwise from the activity's songs list.
 */
package com.wellavik.musicplayer.music.mp3.nowPlaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.wellavik.musicplayer.music.mp3.Common;

public class NowPlayingPagerAdapter extends FragmentStatePagerAdapter {
    private NowPlayingActivity activity;
    private Common app;
    Fragment currentFragment;
    public NowPlayingPagerAdapter(NowPlayingActivity activity, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
        app = (Common) Common.getAppContext();
    }


    @Override
    public Fragment getItem(int position) {
        // currentFragment holds the most recently created page. Because the pager also builds
        // neighbouring pages ahead of time, that need not be the page on screen.
        currentFragment = new NowPlayingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("POSITION", position);
        currentFragment.setArguments(bundle);
        return currentFragment;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

    }


    @Override
    public int getCount() {
        //returns the number of pages we have depending on the songlist size
        try {
            if (app.isInitialized()) {
                return app.getMusicService().getQueue().size();
            } else
                return activity.songs.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }
}
