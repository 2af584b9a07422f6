/*
 * Supplies the main screen's tab fragments, one per title. Each fragment is cached in fragments,
 * so getItem, getFragment and the pager share the same instance. A title picks its fragment by a
 * fixed English name or by the matching localized string; any other title gets the edge settings
 * page. instantiateItem stores the fragment the pager actually attaches. After the FragmentManager
 * restores state, that can be an existing instance rather than one made by getItem, and storing it
 * keeps the cache pointing at the live pages.
 */
package com.wellavik.musicplayer.music.mp3.launcherActivity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.album.AlbumFragment;
import com.wellavik.musicplayer.music.mp3.artist.ArtistFragment;
import com.wellavik.musicplayer.music.mp3.edge.setting.EdgeSettingFragment;
import com.wellavik.musicplayer.music.mp3.folder.DirectoryFragment;
import com.wellavik.musicplayer.music.mp3.genre.GenreFragment;
import com.wellavik.musicplayer.music.mp3.playList.PlaylistFragment;
import com.wellavik.musicplayer.music.mp3.songs.SongFragment;
import com.wellavik.musicplayer.music.oppomp3.grid.FavoriteFragment;

/**
 * The tab pages, one per title, made once and handed back live on every call.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final String[] titles;
    private final Context context;
    /**
     * Same length as titles. Entries stay null until a page is first asked for.
     */
    private final Fragment[] fragments;

    public MainPagerAdapter(FragmentManager fm, String[] titles, Context context) {
        super(fm);
        this.titles = titles;
        this.context = context;
        this.fragments = new Fragment[titles.length];
    }

    @Override
    public Fragment getItem(int position) {
        if (fragments[position] == null) {
            fragments[position] = create(titles[position]);
        }
        return fragments[position];
    }

    private Fragment create(String title) {
        if (is(title, "SONGS", R.string.title_track)) return new SongFragment();
        if (is(title, "ALBUMS", R.string.title_alb)) return new AlbumFragment();
        if (is(title, "ARTISTS", R.string.title_artist)) return new ArtistFragment();
        if (is(title, "PLAYLISTS", R.string.title_playlist)) return new PlaylistFragment();
        if (is(title, "GENRES", R.string.title_genres)) return new GenreFragment();
        if (is(title, "DIRECTORY", R.string.title_folder)) return new DirectoryFragment();
        if (is(title, "FAVORITE", R.string.favorite)) return new FavoriteFragment();
        // Fallback for any title that matched none of the checks above.
        return new EdgeSettingFragment();
    }

    private boolean is(String title, String name, int titleRes) {
        // Accepts either form, such as "SONGS" or the localized track title.
        return title.equals(name) || title.equals(context.getString(titleRes));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Overwrites the cached entry with whatever instance the pager attached, restored or new.
        fragments[position] = (Fragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public String getTabTitle(int position) {
        return titles[position];
    }

    /** The page at a position if it can reload itself (the sorted tabs and the folder tab), else null. */
    public TabPage getFragment(int position) {
        // Goes through getItem, so asking for a page that has not been shown yet creates it.
        Fragment fragment = getItem(position);
        return fragment instanceof TabPage ? (TabPage) fragment : null;
    }

    /** A tab page that reloads its list, e.g. after its sort order changed. */
    public interface TabPage {
        void reload();
    }
}
