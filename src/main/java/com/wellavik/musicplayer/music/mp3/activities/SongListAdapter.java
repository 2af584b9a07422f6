/*
 * Binds a list of Song objects to RecyclerView rows and turns row taps into playback. Each row is
 * inflated from one layout. The holder constructor looks up its text views and sets their fonts
 * once, and bindSong fills them on every bind. A tap on the overflow icon goes to the supplied
 * listener with the row position. Other taps play the whole list from that row through the
 * application's playback controller, then close open detail fragments when already inside
 * NowPlayingActivity, or open that activity otherwise. getLabel supplies one-character labels
 * taken from song titles.
 */
package com.wellavik.musicplayer.music.mp3.activities;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.fragments.ArtistDetailFragment;
import com.wellavik.musicplayer.music.mp3.listeners.ItemClickListener;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.nowPlaying.NowPlayingActivity;
import com.wellavik.musicplayer.music.mp3.playList.PlaylistDetailFragment;
import com.wellavik.musicplayer.music.mp3.util.FontUtils;
import com.wellavik.musicplayer.music.mp3.util.LabelProvider;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> implements LabelProvider{

    /**
     * The same list is handed to the playback controller when a row is tapped; a null list shows
     * zero rows.
     */
    private ArrayList<Song> songs;
    private FragmentActivity activity;
    private Common app;
    private ItemClickListener listener;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter;
     * it delays back-stack pops after detail fragments close.
     */
    private Handler handler;

    public SongListAdapter(FragmentActivity appCompatActivity, ArrayList<Song> songs, ItemClickListener listener){
        this.activity = appCompatActivity;
        // The application context is cast to Common, so the adapter only works where the
        // Application class is Common.
        this.app = (Common)this.activity.getApplicationContext();
        this.songs = songs;
        this.listener = listener;
        handler = new Handler();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return songs == null ? 0 : songs.size();
    }

    /**
     * Inflated with attachToRoot false so the RecyclerView attaches the row itself; viewType is
     * ignored, so every row uses the same layout.
     */
    public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_view_sub_browser_item, parent, false);
        return new SongViewHolder(v);
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SongViewHolder rc_viewholder, int i) {
        bindSong(rc_viewholder, i);
    }

    public void bindSong(SongViewHolder holder, int position){
        holder.titleText.setText(songs.get(position).title);
        holder.subtitleText.setText(songs.get(position).artist);
        // A track number of zero or below shows as blank text, while 7 shows as "7".
        holder.trackNumberText.setText(songs.get(position).trackNumber > 0 ?
                songs.get(position).trackNumber + "" : "");
        // The duration in ms is shown in seconds; for example, 180000 becomes 180.
        holder.durationText.setText(MediaUris.formatTime(
                activity,
                songs.get(position).duration / 1000)
        );
    }

    public void setSongs(ArrayList<Song> songs){
        // notifyDataSetChanged redraws every row, because no per-item changes are worked out.
        this.songs = songs;
        notifyDataSetChanged();
    }

    @Override
    public String getLabel(int position) {
        try {
            return String.valueOf(songs.get(position).title.charAt(0));
        } catch (Exception e){
            e.printStackTrace();
        }

        return "-";
    }

    /**
     * Non-static inner class, so click handling can reach the adapter's songs, listener, handler
     * and activity.
     */
    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView titleText;
        private TextView subtitleText;
        private TextView durationText;
        private TextView trackNumberText;
        private ImageView overflowButton;

        public SongViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.listViewTitleText);
            subtitleText = itemView.findViewById(R.id.listViewSubText);
            durationText = itemView.findViewById(R.id.listViewRightSubText);
            trackNumberText = itemView.findViewById(R.id.listViewTrackNumber);

            titleText.setTypeface(FontUtils.getTypeface(activity, "Futura-Book-Font"));
            subtitleText.setTypeface(FontUtils.getTypeface(activity, "Futura-Book-Font"));
            durationText.setTypeface(FontUtils.getTypeface(activity, "Futura-Book-Font"));

            overflowButton = itemView.findViewById(R.id.listViewOverflow);
            // The overflow icon is forced visible and shares this holder's click handler with the
            // row itself.
            overflowButton.setVisibility(View.VISIBLE);
            overflowButton.setOnClickListener(this);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // When no listener is set, an overflow tap falls into the else branch and starts
            // playback like a row tap.
            if (v.getId() == R.id.listViewOverflow && listener != null) {
                // getAdapterPosition gives the row's current position and can be
                // RecyclerView.NO_POSITION (-1) while the layout is changing.
                listener.onItemClick(v, getAdapterPosition());
            } else {
                // The whole list goes to the controller with the tapped index, so playback
                // continues through the songs after it.
                app.getPlaybackController().playFrom(songs, getAdapterPosition());

                if (activity instanceof NowPlayingActivity) {

                    // Each matching detail fragment is closed at once and a back-stack pop is
                    // posted 510 ms later; one pop is posted per match, so two open detail
                    // fragments give two pops.
                    List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

                    for (Fragment fragment : fragments) {
                        if (fragment instanceof AlbumDetailFragment) {
                            ((AlbumDetailFragment) fragment).close();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.getSupportFragmentManager().popBackStack();
                                }
                            }, 510);
                        }

                        if (fragment instanceof PlaylistDetailFragment) {
                            ((PlaylistDetailFragment) fragment).close();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.getSupportFragmentManager().popBackStack();
                                }
                            }, 510);
                        }

                        if (fragment instanceof ArtistDetailFragment) {
                            ((ArtistDetailFragment) fragment).close();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.getSupportFragmentManager().popBackStack();
                                }
                            }, 510);
                        }
                    }

                } else {
                        // Outside NowPlayingActivity the tap opens it on top of the current
                        // activity.
                        Intent intent = new Intent(activity, NowPlayingActivity.class);
                        activity.startActivity(intent);
                }
            }
        }
    }
}
