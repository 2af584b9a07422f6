/*
 * Shows the playback queue in a bottom sheet as a list the user can reorder, with an optional
 * cover bitmap as the background. The list is the running music service's queue, or the saved
 * queue when the service is not running. setupDialog builds the view, gives the list to a
 * QueueAdapter, and hands the adapter this fragment as its drag listener, so startDrag reaches the
 * ItemTouchHelper attached to the RecyclerView. The overflow menu either clears the queue and
 * stops playback, or sends the queue's song ids to a ChoosePlaylistDialog.
 */
package com.wellavik.musicplayer.music.mp3.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.Views.FastScroller;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.util.itemtouch.ItemTouchCallback;
import com.wellavik.musicplayer.music.mp3.util.itemtouch.OnStartDragListener;
import com.wellavik.musicplayer.music.oppomp3.adapter.QueueAdapter;
import com.wellavik.musicplayer.music.oppomp3.now.NowActivity;

import java.util.ArrayList;

public class QueueDialog extends BottomSheetDialogFragment implements OnStartDragListener {

    ImageView backgroundImage;
    /**
     * Set only by the one-argument constructor; with the no-argument constructor it stays null and
     * the background keeps its layout image.
     */
    private Bitmap coverBitmap;

    ArrayList<Song> songs;
    private QueueAdapter adapter;
    private FastScroller fastScroller;
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;
    private Common app;
    private ImageButton backButton;
    private ImageButton overflowButton;
    private View contentView;
    private Context context;

    public QueueDialog() {

    }

    /**
     * Lint's ValidFragment check is suppressed because the bitmap is passed through a constructor
     * rather than through arguments.
     */
    @SuppressLint("ValidFragment")
    public QueueDialog(Bitmap newCoverBitmap) {
        coverBitmap = newCoverBitmap;
    }

    private void showOverflowMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.inflate(R.menu.menu_playlist);
        
        popupMenu.setOnMenuItemClickListener(this::onMenuItemSelected);
        // Each title is rebuilt as a span that colours its whole length white, whatever the menu
        // theme; findItem must find both ids in menu_playlist.
        SpannableString spanString = new SpannableString(context.getResources().getString(R.string.save_playlist));
        spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), 0);
        popupMenu.getMenu().findItem(R.id.menu_save).setTitle(spanString);

        SpannableString spanString1 = new SpannableString(context.getResources().getString(R.string.clear_playlist));
        spanString1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString1.length(), 0);
        popupMenu.getMenu().findItem(R.id.menu_clear).setTitle(spanString1);
        
        popupMenu.show();
    }

    private void onBackClicked(View view) {
        dismiss();
    }

    /**
     * The clear steps run in order: empty the queue, reset the index to 0, stop the service, zero
     * the stored position and both seek durations, then finish the host activity. Any exception is
     * printed and swallowed, so later steps are skipped, and the method always returns false.
     */
    private boolean onMenuItemSelected(MenuItem menuItem) {
        try {
            if (menuItem.getItemId() == R.id.menu_clear) {
                app.getMusicService().getQueue().clear();
                app.getMusicService().setCurrentSongIndex(0);
                app.getMusicService().stopSelf();
                Preferences.getInstance().put(Preferences.PrefKey.CURRENT_SONG_POSITION,0);
                Preferences.getInstance().put(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION,0);
                Preferences.getInstance().put(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION,0);
                getActivity().finish();
            } else if (menuItem.getItemId() == R.id.menu_save) {

                final ChoosePlaylistDialog dialog = new ChoosePlaylistDialog();
                Bundle b = new Bundle();
                // Reads the service's queue, not the songs field, so a stopped service raises here
                // and is caught below.
                b.putLongArray("PLAYLIST_IDS",MediaUris.getSongIds(app.getMusicService().getQueue()));
                dialog.setArguments(b);
                dialog.show(getActivity().getSupportFragmentManager(), "FRAGMENT_TAG");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The view is inflated with no parent and attached only by setContentView at the end, so
        // every lookup below runs against the detached view.
        contentView = getActivity().getLayoutInflater().inflate(R.layout.layout_bottomsheet_queue, null);
        // The application context is used both for string resources in the menu and for the layout
        // manager.
        context = getActivity().getApplicationContext();
        backgroundImage = contentView.findViewById(R.id.bg_main);
        setCoverImage(coverBitmap);
        setHasOptionsMenu(true);

        app = ((Common) getActivity().getApplicationContext());
        // Live queue from the service when it is running, otherwise the stored queue
        songs = this.app.isInitialized() ? this.app.getMusicService().getQueue() : this.app.getMusicDatabase().getSavedQueue();

        recyclerView = contentView.findViewById(R.id.recyclerView);
        fastScroller = contentView.findViewById(R.id.fast_scroller);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));


        backButton = contentView.findViewById(R.id.image_back_button);
        overflowButton = contentView.findViewById(R.id.image_button_overflow);

        backButton.setOnClickListener(this::onBackClicked);
        overflowButton.setOnClickListener(this::showOverflowMenu);

        // The adapter shares the same songs list the dialog chose, so reordering in the adapter
        // acts on the live or saved queue directly.
        this.adapter = getActivity().getClass().getSimpleName().equalsIgnoreCase(NowActivity.class.getSimpleName()) ? new QueueAdapter(dialog, getActivity(), songs, this) : new QueueAdapter(dialog, getActivity(), songs, this);
        this.recyclerView.setAdapter(adapter);

        this.itemTouchHelper = new ItemTouchHelper(new ItemTouchCallback(this.adapter, true));
        this.itemTouchHelper.attachToRecyclerView(recyclerView);
        this.fastScroller.setRecyclerView(this.recyclerView);

        // Scroll target example: with no running service and a stored CURRENT_SONG_POSITION of 5,
        // the list scrolls so item 5 is visible; with nothing stored it falls back to 0.
        if (app.isInitialized())
            this.recyclerView.getLayoutManager().scrollToPosition(this.app.getMusicService().getCurrentSongIndex());
        else {
            int pos = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION,0);
            this.recyclerView.getLayoutManager().scrollToPosition(pos);
        }
        dialog.setContentView(contentView);
    }

    /**
     * Needs backgroundImage, which exists only after setupDialog; a null cover is ignored.
     */
    public void setCoverImage(Bitmap cover) {
        if (cover != null){
            backgroundImage.setImageBitmap(cover);
        }

    }

    @Override
    public void startDrag(RecyclerView.ViewHolder holder) {
        // itemTouchHelper is created in setupDialog, so drags can start only after the dialog is
        // set up.
        this.itemTouchHelper.startDrag(holder);
    }

    /**
     * Returns null until setupDialog has run.
     */
    public QueueAdapter getAdapter() {
        return adapter;
    }
}
