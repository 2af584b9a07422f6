/*
 * Supplies a horizontal RecyclerView with one tab per title string, colored by a mode number set
 * through setMode. Position 0 shows a favorite icon and no text; every other position shows its
 * title. Each holder handles its own touches: a press reports onTabDown at once, and a short
 * release with little movement scrolls the strip to that tab and reports onTabSelected. The scroll
 * uses the RecyclerView captured in onAttachedToRecyclerView, so the adapter must be attached
 * before any tap.
 */
package com.wellavik.musicplayer.music.oppomp3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;

public class TabStripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * 0 leaves the layout's colors, 1 and 3 tint icon and text white, and 2 tints them black.
     */
    private int tabMode;
    private String[] tabTitles;
    private Context context;
    /**
     * Captured when the adapter is attached; holders use it to scroll to the tapped tab.
     */
    private RecyclerView recyclerView;
    private TabClickListener tabListener;
    private TabViewHolder currentHolder;

    public TabStripAdapter(String[] tabTitles, Context context, TabClickListener tabListener) {
        this.tabTitles = tabTitles;
        this.context = context;
        this.tabListener = tabListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 report type 1 and the rest type 2, but onCreateViewHolder inflates the
        // same layout for both types.
        if (position == 0 || position == 1) {
            return 1;
        }
        return 2;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.main_item_tabtrip_1, parent, false);
        return new TabViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        currentHolder = (TabViewHolder) holder;

        switch (tabMode) {
            case 0:
                break;
            case 1:
            case 3:
                currentHolder.iconView.setColorFilter(context.getResources().getColor(R.color.white));
                currentHolder.titleView.setTextColor(context.getResources().getColor(R.color.white));
                break;
            case 2://Ban ngay
                currentHolder.iconView.setColorFilter(context.getResources().getColor(R.color.black));
                currentHolder.titleView.setTextColor(context.getResources().getColor(R.color.black));
                break;
        }

        // tabTitles[0] is never displayed, because position 0 always shows the favorite icon with
        // empty text.
        if (position == 0) {
            currentHolder.iconView.setVisibility(View.VISIBLE);
            currentHolder.iconView.setImageResource(R.drawable.main_favorite);
            currentHolder.titleView.setText("");
        } else {
            currentHolder.iconView.setVisibility(View.GONE);
            currentHolder.titleView.setText(tabTitles[position]);
        }
    }

    @Override
    public int getItemCount() {
        return tabTitles.length;
    }

    public void setMode(int tabMode) {
        this.tabMode = tabMode;
        // Rebinds every tab so the new colors apply at once.
        notifyDataSetChanged();
    }

    /**
     * onTabDown fires on every press; onTabSelected fires only when the release qualifies as a
     * tap.
     */
    public interface TabClickListener {
        void onTabDown();

        void onTabSelected(int position);
    }

    class TabViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        private long downTime;
        private long upTime;
        private float downX;
        private float downY;
        private float upX;
        private float upY;

        private ImageView iconView;
        private TextView titleView;
        private RelativeLayout container;

        @SuppressLint("ClickableViewAccessibility")
        public TabViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.title_tab);
            container = view.findViewById(R.id.container1);
            iconView = view.findViewById(R.id.item_12);

            container.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    downX = event.getX();
                    downY = event.getY();
                    if (tabListener != null) {
                        tabListener.onTabDown();
                    }
                    // Returning true claims the gesture, so the later UP or CANCEL events come to
                    // this listener.
                    return true;
                case MotionEvent.ACTION_CANCEL:
                // CANCEL is handled like UP. For example, a press at (10,10) released 150 ms later
                // at (25,12) selects the tab, while 20 px of movement on either axis, or 200 ms or
                // more, does not.
                case MotionEvent.ACTION_UP:
                    upTime = System.currentTimeMillis();
                    upX = event.getX();
                    upY = event.getY();
                    // Treat a short touch with little movement as a tap
                    if (upTime - downTime < 200 && Math.abs(downX - upX) < 20
                            && Math.abs(downY - upY) < 20) {
                        recyclerView.smoothScrollToPosition(getAdapterPosition());
                        if (tabListener != null) {
                            tabListener.onTabSelected(getAdapterPosition());
                        }
                    }
                    return true;
            }
            // Other actions, such as MOVE, are not consumed.
            return false;
        }
    }
}
