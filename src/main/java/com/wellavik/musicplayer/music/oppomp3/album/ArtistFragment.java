/*
 * Builds an artist screen from a ViewPager with tabs: page 0 lists the artist's tracks and page 1
 * shows a grid of the artist's albums, both filtered with type "ARTIST" and artistId. The inner
 * pager adapter builds each page through setupListPage or setupGridPage, which store the page view
 * and its adapter in fields. applyTheme recolours the rounded-corner backgrounds from a saved
 * theme mode and relies on the views looked up in onCreateView. A receiver registered from onStart
 * to onStop refreshes the track list when the now-playing UI update arrives.
 */
package com.wellavik.musicplayer.music.oppomp3.album;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.oppomp3.adapter.AlbumAdapter;
import com.wellavik.musicplayer.music.oppomp3.loader.MediaLoadTask;
import com.wellavik.musicplayer.ss.slc.RoundedCornerBlackLinearLayout;
import com.wellavik.musicplayer.ss.slc.RoundedCornerLinearLayout;

/**
 * Shows one artist in two tabs, a track list and an album grid, both filtered by the artist id
 * held in artistId.
 */
public class ArtistFragment extends Fragment {

    /**
     * Backs the track list on page 0 and is replaced each time that page is instantiated; the
     * receiver refreshes whichever instance is current.
     */
    private AlbumAdapter artistAdapter;
    private RecyclerView listRecyclerView;
    private RecyclerView gridRecyclerView;
    private AlbumGridAdapter gridAdapter;

    /**
     * Each field holds the container from the most recent instantiateItem call for its page, and
     * that container also serves as the pager's key object for the page.
     */
    RelativeLayout listPage;
    RelativeLayout gridPage;

    /**
     * Used as the filter value, with type "ARTIST", by both MediaLoadTask and
     * MediaLibraryUtils.getAlbums.
     */
    private String artistId;

    public ArtistFragment() {
        //default Constructor
    }

    /**
     * A fragment the system recreates goes through the no-argument constructor, in which case
     * artistId stays null.
     */
    @SuppressLint("ValidFragment")
    public ArtistFragment(String artistId){
        this.artistId=artistId;
    }


    //Pager variables
    ViewPager viewPager;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_artist_ss, container, false);
        viewPager= rootView.findViewById(R.id.artist_vp);
        // The pager adapter gets the application context, which it uses to inflate page containers
        // and to resolve tab titles.
        viewPager.setAdapter(new ArtistPagerAdapter(getContext().getApplicationContext()));
        viewPager.setCurrentItem(0);

        TabLayout tabLayout = rootView.findViewById(R.id.sliding_tabs);
        // Creates one tab per page, using the adapter's getCount and getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // These views must be found before applyTheme runs, because it uses them without null
        // checks.
        bgRoundMain = rootView.findViewById(R.id.bg_round_main);
        roundedCorner = rootView.findViewById(R.id.r_corner);
        roundedCornerBlack = rootView.findViewById(R.id.r_corner_black);

        applyTheme();

        return rootView;
    }


    // applyTheme colour
    private View bgRoundMain;
    RoundedCornerLinearLayout roundedCorner;
    RoundedCornerBlackLinearLayout roundedCornerBlack;

    public void applyTheme(){
        // Mode 2 applies fixed white and day colours, mode 3 applies fixed round_fragment_bg and
        // black, and mode 1 applies the saved custom colour; any other value leaves the inflated
        // defaults as they are.
        switch (ThemePrefs.getInt(getContext(), "THEME_COLOR_MODE")) {
            default:
                break;

            case 2:
                // 1. bg_round_main
                bgRoundMain.setBackgroundColor(getResources().getColor(R.color.white));
                roundedCornerBlack.setVisibility(View.GONE);
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main) );
                break;

            case 3:
                // 1. bg_round_main
                bgRoundMain.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
                // Unlike modes 1 and 2, this mode leaves roundedCornerBlack's visibility as the
                // layout set it.
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, getResources().getColor(R.color.black) );

                break;
            case 1:
                // 1. bg_round_main
                int clWhite = ThemePrefs.getInt(getContext(), "SET_THEME_COLOR");
                int clWhiteAl = ThemePrefs.getInt(getContext(), "SET_THEME_COLOR_A_POS");
                bgRoundMain.setBackgroundColor(clWhite);
                roundedCornerBlack.setVisibility(View.VISIBLE);
                roundedCornerBlack.setRoundedCorners(3);
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, clWhite);
                // Passes 255 minus the stored value, so a stored 0 gives 255 and a stored 55 gives
                // 200.
                roundedCorner.setAlpha(255 - clWhiteAl);
                break;
        }
    }

    /**
     * Serves exactly two pages, and each page's view is its own key, so isViewFromObject can use
     * an identity check.
     */
    class ArtistPagerAdapter extends PagerAdapter {
        private Context context;

        ArtistPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return context.getString(R.string.title_track);
            } else {
                return context.getString(R.string.title_alb);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            // A new service_pager container is inflated on every call, so a page that is destroyed
            // and then revisited is rebuilt from scratch.
            RelativeLayout pageView = (RelativeLayout) ((LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.service_pager, container, false);

            // Position 0 builds the track list, and every other position builds the album grid.
            if (pos == 0) {
                setupListPage(pageView);
                ((ViewPager) container).addView(listPage);
                return listPage;
            } else {
                setupGridPage(pageView);
                ((ViewPager) container).addView(gridPage);
                return gridPage;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same container that instantiateItem added and returned.
            container.removeView((RelativeLayout) object);
        }
    }


    //setup listpage
    private void setupListPage(RelativeLayout pageView) {
        // Because the root is non-null, View.inflate attaches artist_page1 to pageView and returns
        // pageView, so listPage is that same container.
        listPage = (RelativeLayout) View.inflate(getContext() , R.layout.artist_page1, pageView);

        listRecyclerView = listPage.findViewById(R.id.recyclerViewArtist);

        RecyclerView.LayoutManager listlayoutManager = new LinearLayoutManager(getContext());
        listRecyclerView.setLayoutManager(listlayoutManager);

        // A fresh adapter is made on every rebuild of the page, so any earlier instance stops
        // receiving refreshes.
        artistAdapter = new AlbumAdapter(getContext());
        listRecyclerView.setAdapter(artistAdapter);

        // The track data is filled in by the load task rather than passed in here.
        new MediaLoadTask(artistAdapter,"ARTIST",artistId).execute(); //filter->selected artist
    }

    //setup gridpage
    private void setupGridPage(RelativeLayout pageView) {
        gridPage = (RelativeLayout) View.inflate(getContext() , R.layout.artist_page2, pageView);

        gridRecyclerView = gridPage.findViewById(R.id.recyclerViewArtist);

        // The number of grid columns comes from Common.getLayoutType().
        RecyclerView.LayoutManager gridlayoutManager = new GridLayoutManager(getContext(), Common.getLayoutType());
        gridRecyclerView.setLayoutManager(gridlayoutManager);

        gridAdapter = new AlbumGridAdapter(this);
        gridRecyclerView.setAdapter(gridAdapter);

        // Unlike the track list, the albums are returned directly by this call and given to the
        // adapter straight away.
        gridAdapter.setAlbums(MediaLibraryUtils.getAlbums("ARTIST",artistId)); //filter->selected artist
    }


    // Broadcast receiver

     BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Of the three actions in the filter, the two edit-mode actions return early, so only
            // the now-playing update reaches the refresh.
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                return;
            }

            if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                return;
            }

            // any other action refreshes the list
            intent.hasExtra("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE");
            // artistAdapter is null until page 0 has been instantiated; page 0 then loads afresh.
            if (artistAdapter != null) {
                artistAdapter.refresh();
            }
        }
    };



    @Override
    public void onStart() {
        super.onStart();
        // The filter must contain each action that onReceive tests for.
        IntentFilter f = new IntentFilter();
        f.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        f.addAction("ACTION_CLICK_ON_EDIT_MODE");
        f.addAction("ACTION_STOP_EDITMODE");

        // Must be paired with the unregister in onStop(). Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getContext().registerReceiver(receiver, f);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, matching the registration in onStart, so the receiver is never
        // unregistered twice.
        getContext().unregisterReceiver(receiver);
    }



}
