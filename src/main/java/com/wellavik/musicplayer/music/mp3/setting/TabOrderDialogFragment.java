/*
 * A dialog for reordering tab titles by dragging. onCreateDialog reads the saved titles from
 * Preferences as a JSON string array into a list that the inner adapter reads and edits. It also
 * attaches an ItemTouchHelper to the RecyclerView. Pressing a row's drag handle calls startDrag,
 * and each reported move swaps two entries and saves the whole array through
 * MediaLibraryUtils.saveTitles at once. On dismissal, the registered DismissListener is called
 * only if some move had different from and to positions.
 */
package com.wellavik.musicplayer.music.mp3.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.util.FontUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.util.itemtouch.ItemTouchAdapter;
import com.wellavik.musicplayer.music.mp3.util.itemtouch.ItemTouchCallback;
import com.wellavik.musicplayer.music.mp3.util.itemtouch.ItemTouchViewHolder;
import com.wellavik.musicplayer.music.mp3.util.itemtouch.OnStartDragListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class TabOrderDialogFragment extends DialogFragment implements OnStartDragListener {
    private ArrayList<String> titles;
    private ItemTouchHelper touchHelper;
    private RecyclerView recyclerView;
    private View rootView;
    private DismissListener dismissListener;
    /**
     * Set by onItemMove and never cleared, so once true it stays true for this fragment instance.
     */
    private boolean orderChanged;

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is assigned in onCreateDialog, so drags can only start after the dialog has
        // been built.
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Optional: when left null, onDismiss just skips the callback.
     */
    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the dialog supplies the container through setView.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_cusotmize_section, null);
        String savedTitles = Preferences.getInstance().getString(Preferences.PrefKey.TITLES);
        // The stored TITLES value must parse as a JSON array of strings. It is copied into an
        // ArrayList so the adapter can swap entries in place.
        String[] currentTitles = new Gson().fromJson(savedTitles, String[].class);

        titles = new ArrayList<>(Arrays.asList(currentTitles));
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        TabListAdapter adapter = new TabListAdapter();
        recyclerView.setAdapter(adapter);

//==================================================item touch helper===============================//
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        builder.setView(rootView);
        // OK only dismisses; there is nothing to commit, because each move has already been saved.
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> dismissDialog(dialogInterface, i));
        builder.setTitle(R.string.arrage_tabs);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Both conditions must hold, so a dialog opened and closed without a real reorder triggers
        // no callback.
        if (dismissListener != null && orderChanged) {
            dismissListener.onDismissed();
        }
    }

    public interface DismissListener {
        void onDismissed();
    }


    class TabListAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

        @Override
        public int getItemCount() {
            return titles.size();
        }

        public TabViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return new TabViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.queue_drawer_list_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindTitle((TabViewHolder) holder, position);
        }

        public void bindTitle(final TabViewHolder holder, final int position) {
            holder.titleView.setText(titles.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Swaps the two entries in the shared list; for example, onItemMove(0, 1) on [A, B, C]
            // gives [B, A, C].
            Collections.swap(titles, fromPosition, toPosition);
            String[] titleArray = new String[titles.size()];
            titles.toArray(titleArray);
            // The full order is written to storage on every move, not only when the dialog closes.
            MediaLibraryUtils.saveTitles(titleArray);
            // Tells the RecyclerView about the move so the row animates to its new slot without a
            // full rebind.
            notifyItemMoved(fromPosition, toPosition);
            // A move onto the same position does not count as a change.
            if (fromPosition != toPosition) {
                orderChanged = true;
            }
            return false;
        }

        @Override
        public void onItemDismiss(int position) {

        }

        public class TabViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
            public TextView titleView;
            public TextView artistView;
            public ImageView dragHandle;
            public CardView cardView;

            public TabViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.queue_song_title);
                artistView = view.findViewById(R.id.song_artist);
                // Rows reuse the queue drawer layout, so the artist line is hidden and only the
                // title is shown, in the bold font.
                titleView.setTypeface(FontUtils.getTypeface(Common.getAppContext(), "Futura-Bold-Font"));
                artistView.setVisibility(View.GONE);
                dragHandle = view.findViewById(R.id.drag_handle);
                cardView = view.findViewById(R.id.background);

                dragHandle.setOnTouchListener((view1, motionEvent) -> handleTouch(view1, motionEvent));
            }

            private boolean handleTouch(View view, MotionEvent event) {
                // Dragging starts as soon as the handle is touched, without a long press;
                // returning false leaves the event unconsumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startDrag(this);
                }
                return false;
            }

            @Override
            public void onItemSelected() {
                // Highlights the row while it is dragged. onItemClear sets it back to fully
                // transparent.
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

    }
}
