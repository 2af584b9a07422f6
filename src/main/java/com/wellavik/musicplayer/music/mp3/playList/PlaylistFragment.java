/*
 * Shows four built-in playlists in a fixed list above a scrollable list of user playlists, with an
 * add button and an edit mode driven by broadcasts. onCreateView inflates the layout, applies
 * theme colours and creates both adapters. Each onResume starts a LoadPlaylistsTask for this
 * fragment, and setPlaylists hands a list to the lower adapter. A receiver, registered in onStart
 * and unregistered in onStop, turns action strings into calls on that adapter and on setEditMode.
 * The receiver and setPlaylists both rely on fields that onCreateView sets, so they need it to
 * have finished without an exception.
 */
package com.wellavik.musicplayer.music.mp3.playList;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.Views.FastScroller;
import com.wellavik.musicplayer.music.mp3.dialog.ChoosePlaylistDialog;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.listeners.RefreshListener;
import com.wellavik.musicplayer.music.mp3.models.NumberLabel;
import com.wellavik.musicplayer.music.mp3.util.ScrollListener;
import com.wellavik.musicplayer.music.mp3.launcherActivity.MainActivity;
import com.wellavik.musicplayer.music.oppomp3.playlist.PlaylistAdapter;
import com.wellavik.musicplayer.music.oppomp3.bottom.BottomAddAdapter;
import com.wellavik.musicplayer.ss.slc.RoundedCornerBlackLinearLayout;
import com.wellavik.musicplayer.ss.slc.RoundedCornerLinearLayout;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {

    /**
     * The last list passed to setPlaylists; it is stored before its size is read, so it can be
     * null.
     */
    private ArrayList<NumberLabel> playlists;
    /**
     * Created in onCreateView; every receiver branch but ACTION_STOP_EDITMODE calls it without a
     * null check.
     */
    private BottomAddAdapter playlistAdapter;
    private RecyclerView recyclerView;
    /**
     * Holds the four built-in entries; it is dimmed together with the add button in edit mode.
     */
    private RecyclerView defaultPlaylistView;
    private FastScroller fastScroller;
    private Context context;
    private Common app;
    /**
     * Set only when the host is MainActivity, and cleared in onDetach.
     */
    private RefreshListener callback;
    private View rootView;
    TextView addPlaylistButton;
    private View backgroundView;
    RoundedCornerLinearLayout roundedLayout;
    RoundedCornerBlackLinearLayout roundedBlackLayout;

    /**
     * Actions are compared case-insensitively, and the first matching branch wins.
     */
    BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every tab page is alive in the pager: only the one on screen acts on edit-mode actions.
            if (!getUserVisibleHint() && intent.getAction().matches("EDIT_MODE_.*|ACTION_CHECK_ALL")) return;
            // ACTION_STOP_EDITMODE and ACTION_CLICK_ON_EDIT_MODE don't match the pattern above, so
            // hidden pages also leave or enter edit mode.
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                if (playlistAdapter != null) {
                    playlistAdapter.exitEditMode();
                }
                setEditMode(false);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                setEditMode(true);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                // A missing extra reads as false, which deselects everything.
                boolean checkAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                playlistAdapter.selectAll(checkAll);
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                playlistAdapter.playSelected();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                playlistAdapter.openAddOption();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                // The share action is handled by adding the selected items to the queue.
                playlistAdapter.addSelectedToQueue();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_REMOVE")) {
                // Removal reloads the list through onResume(). It then broadcasts ACTION_STOP_EDITMODE,
                // which this registered receiver also gets, so edit mode ends.
                playlistAdapter.deleteSelected();
                onResume();
                Intent i = new Intent();
                i.setAction("ACTION_STOP_EDITMODE");
                PlaylistFragment.this.context.sendBroadcast(i);
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_RENAME")) {
                // Rename ends edit mode the same way but does not call onResume().
                playlistAdapter.renameSelected();
                Intent i = new Intent();
                i.setAction("ACTION_STOP_EDITMODE");
                PlaylistFragment.this.context.sendBroadcast(i);
            } else {
                // Every other registered action, such as UPDATE_PLAYLIST, reloads the list through
                // onResume().
                onResume();
            }
        }
    };

    /**
     * Edit mode dims the default list and the add button to 0.3 alpha and shows float_view;
     * leaving it restores full alpha and sets float_view GONE.
     */
    private void setEditMode(boolean enable) {
        // Looked up on each call, so rootView must already be inflated.
        View floatView = rootView.findViewById(R.id.float_view);
        int visibility;
        if (enable) {
            defaultPlaylistView.setAlpha(0.3f);
            addPlaylistButton.setAlpha(0.3f);
            visibility = View.VISIBLE;
        } else {
            defaultPlaylistView.setAlpha(1.0f);
            addPlaylistButton.setAlpha(1.0f);
            visibility = View.GONE;
        }
        floatView.setVisibility(visibility);
    }

    private void setupAddButton() {
        addPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any result other than PERMISSION_GRANTED requests the permission and
                // returns. The dialog opens only on a later click once the permission is held.
                if (ActivityCompat.checkSelfPermission(PlaylistFragment.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(PlaylistFragment.this.getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
                    Toast.makeText(PlaylistFragment.this.getContext(), "Not have WRITE_STORAGE permission. Please try again!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Reached only when the write permission is already held.
                new ChoosePlaylistDialog().show(PlaylistFragment.this.getActivity().getSupportFragmentManager(), "FRAGMENT_TAG");
            }
        });
    }

    private void applyTint(int color) {
    }

    /**
     * Display order is recently added, top played, recently played, favorites, with ids -1, -3, -4
     * and -2, so the ids do not follow the order. Needs the context field to be set.
     */
    private ArrayList<NumberLabel> buildDefaultPlaylists() {
        ArrayList<NumberLabel> playlists = new ArrayList();
        playlists.add(0, new NumberLabel((long) -1, this.context.getString(R.string.recentyl_added)));
        playlists.add(1, new NumberLabel((long) -3, this.context.getString(R.string.top_played)));
        playlists.add(2, new NumberLabel((long) -4, this.context.getString(R.string.recently_played)));
        playlists.add(3, new NumberLabel((long) -2, this.context.getString(R.string.favorites)));
        return playlists;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new LoadPlaylistsTask runs on every onResume() call, including each one made from the
        // receiver.
        new LoadPlaylistsTask(this).execute(new Void[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception is printed, and the view built so far is returned. Fields after the
        // failing step stay null.
        try {
            this.rootView = inflater.inflate(R.layout.fragment_playlist_layout, container, false);
            this.context = getContext();
            setHasOptionsMenu(true);
            // Assumes the application object is a Common; a failed cast ends in the catch below.
            this.app = (Common) this.context.getApplicationContext();
            this.backgroundView = rootView.findViewById(R.id.bg_round_main);

            roundedLayout = rootView.findViewById(R.id.r_corner);
            roundedBlackLayout = rootView.findViewById(R.id.r_corner_black);

            // Must come after the background and rounded layouts are found, because
            // applyThemeColors uses all three.
            applyThemeColors();

            this.addPlaylistButton = this.rootView.findViewById(R.id.add_playlist);
            setupAddButton();
            this.defaultPlaylistView = this.rootView.findViewById(R.id.default_playlist);
            // The built-in list is built once here; onResume does not rebuild it.
            this.defaultPlaylistView.setAdapter(new PlaylistAdapter(this, buildDefaultPlaylists()));
            this.recyclerView = this.rootView.findViewById(R.id.recyclerView);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
            this.fastScroller = this.rootView.findViewById(R.id.fast_scroller);
            this.fastScroller.setRecyclerView(this.recyclerView);
            this.playlistAdapter = new BottomAddAdapter(this);
            this.recyclerView.setAdapter(playlistAdapter);
            // A ScrollListener with no overrides, so only the base class behaviour applies.
            this.recyclerView.addOnScrollListener(new ScrollListener() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            // Assumes MainActivity implements RefreshListener; any other host leaves callback
            // null.
            this.callback = (RefreshListener) context;
        }
    }

    public void setPlaylists(ArrayList<NumberLabel> playlists) {
        try {
            this.playlists = playlists;
            // The adapter gets the list first; only after that does the size check pick the
            // visibility.
            this.playlistAdapter.setItems(playlists);
            this.playlistAdapter.notifyDataSetChanged();
            // An empty list makes the list INVISIBLE, which keeps its space. A null list ends
            // in the catch after the field has been stored.
            if (this.playlists.size() == 0) {
                this.recyclerView.setVisibility(View.INVISIBLE);
            } else {
                this.recyclerView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Modes 1, 2 and 3 each set the background and corner colours and pick a text colour for
     * applyTint. Any other mode returns before applyTint.
     */
    public void applyThemeColors() {
        Resources resources;
        int colorValue;

        int colorMode = ThemePrefs.getInt(getContext(), "THEME_COLOR_MODE");

        switch (colorMode) {
            case 1:
                int themeColor = ThemePrefs.getInt(getContext(), "SET_THEME_COLOR");
                // Reads through the context field, which onCreateView sets before calling this
                // method.
                int alphaPos = ThemePrefs.getInt(context, "SET_THEME_COLOR_A_POS");

                backgroundView.setBackgroundColor(themeColor);

                roundedBlackLayout.setVisibility(View.VISIBLE);
                this.roundedBlackLayout.setRoundedCorners(3);
                this.roundedLayout.setRoundedCorners(3);
                this.roundedLayout.setCornerColor(3, themeColor);
                // A stored position of 55 gives an alpha of 200; 0 gives 255.
                this.roundedLayout.setAlpha(255 - alphaPos);

                resources = getResources();
                colorValue = R.color.white;
                break;
            case 2:
                backgroundView.setBackgroundColor(getResources().getColor(R.color.white));
                // Mode 2 hides the black layout, mode 1 shows it, and mode 3 leaves its visibility
                // as it is.
                roundedBlackLayout.setVisibility(View.GONE);
                this.roundedLayout.setRoundedCorners(3);
                this.roundedLayout.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));

                resources = getResources();
                colorValue = R.color.day_mode_text_color;
                break;
            // The rounded layout gets black corners here, against white corners from the stored
            // theme colour in mode 1.
            case 3:
                backgroundView.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));

                this.roundedLayout.setRoundedCorners(3);
                this.roundedLayout.setCornerColor(3, getResources().getColor(R.color.black));

                resources = getResources();
                colorValue = R.color.white;
                break;
            default:
                return;
        }
        applyTint(resources.getColor(colorValue));
    }

    /**
     * The adapter must exist, so this is valid only after onCreateView.
     */
    public void startEditMode() {
        this.playlistAdapter.enterEditMode();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callback = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_PLAYLIST");
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_ADD");
        filter.addAction("EDIT_MODE_REMOVE");
        filter.addAction("EDIT_MODE_RENAME");
        // This action, like UPDATE_PLAYLIST, falls through to the final branch of the receiver and
        // reloads the list.
        filter.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        // Registered here and unregistered in onStop(). The calls must stay paired, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getContext().registerReceiver(editModeReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every onStop matches an earlier onStart, so the receiver is always registered when this
        // runs.
        getContext().unregisterReceiver(editModeReceiver);
    }
}
