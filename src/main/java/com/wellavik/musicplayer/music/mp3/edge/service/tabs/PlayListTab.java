/*
 * Shows the playlists in a scrolling list inside a view that can be placed in a layout.
 * Construction inflates the shared layout, attaches a fast scroller and a PlayListAdapter, and
 * starts a LoadPlaylistsTask. New playlist data enters through the static updateList method.
 */
package com.wellavik.musicplayer.music.mp3.edge.service.tabs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Views.FastScrollerSong;
import com.wellavik.musicplayer.music.mp3.models.NumberLabel;
import com.wellavik.musicplayer.music.mp3.playList.LoadPlaylistsTask;
import com.wellavik.musicplayer.music.mp3.playList.PlayListAdapter;

import java.util.ArrayList;

public class PlayListTab extends RelativeLayout {

    View contentView;

    private RecyclerView recyclerView;
    private FastScrollerSong fastScroller;
    /**
     * The field is static, so it always points at the adapter of the most recently initialised
     * tab.
     */
    private static PlayListAdapter adapter;

    Context context;

    public PlayListTab(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PlayListTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PlayListTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        contentView = inflate(context, R.layout.fragment_album_layout_sv, this);

        recyclerView = contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        fastScroller = contentView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        adapter = new PlayListAdapter(context);
        recyclerView.setAdapter(adapter);

        // The task receives only a Context; results reach this view through the static updateList.
        new LoadPlaylistsTask(context).execute(new Void[0]);
    }

    /**
     * Called without a tab instance. If no tab has been created yet, adapter is null, and the
     * resulting exception is caught and printed.
     */
    public static void updateList(ArrayList<NumberLabel> playlists) {
        try{
            adapter.setPlaylists(playlists);
        }catch (Exception e){
            e.printStackTrace();
        }


    }
}
