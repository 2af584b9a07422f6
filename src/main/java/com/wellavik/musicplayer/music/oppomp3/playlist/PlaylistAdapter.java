/*
 * Lists playlists as labeled rows in a RecyclerView and opens the chosen one through the hosting
 * activity. Each NumberLabel supplies a row title and a number. A tap on the row or its image
 * packs the title, the PlaylistFragment class name and the number as a string into an intent. That
 * intent goes to SSmusicActivity.handleIntent. The first four rows get fixed images, and getLabel
 * returns the first character of a label for the LabelProvider interface.
 */
package com.wellavik.musicplayer.music.oppomp3.playlist;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.models.NumberLabel;
import com.wellavik.musicplayer.music.mp3.playList.PlaylistFragment;
import com.wellavik.musicplayer.music.mp3.util.LabelProvider;
import com.wellavik.musicplayer.music.oppomp3.ActivityCommon;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LabelProvider
{
	private ArrayList<NumberLabel> items;
	private PlaylistFragment fragment = null;
	Context context;
	
	public PlaylistAdapter(PlaylistFragment fragment,ArrayList<NumberLabel>items)
    {
		   this.fragment = fragment;
    	   // Holds the application context; the activity is reached through fragment instead.
    	   this.context = fragment.getContext().getApplicationContext();
           this.items = items;
    }
	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return items==null?0:items.size();
	}
	
    public PlaylistViewHolder createHolder(ViewGroup parent, int viewType) 
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.default_playlist_item, parent, false);
        return new PlaylistViewHolder(view);
    }
    
    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView titleView,subTitleView;
        private ImageView imageView;
     
        public PlaylistViewHolder(View itemView) 
        {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.title);
            this.subTitleView = itemView.findViewById(R.id.sub_title);
            this.imageView = itemView.findViewById(R.id.def_image);
            // Both the image and the whole row use the same onClick.
            this.imageView.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }
        
		@Override
		public void onClick(View v) 
		{
        	Intent intent = new Intent(PlaylistAdapter.this.context, ActivityCommon.class);
        	// The intent is built on the application context, and starting an activity from a
        	// non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.putExtra("TITLE_FRAGMENT", PlaylistAdapter.this.items.get(getAdapterPosition()).label);
        	intent.putExtra("CALL_FROM_CLASS", PlaylistFragment.class.getSimpleName());
        	// The number is sent as a String, so 5 becomes "5". The intent is then passed to the
        	// host's handleIntent rather than started, which requires the fragment to sit in an
        	// SSmusicActivity, or the cast throws.
        	intent.putExtra("ADAPTER_VALUE", String.valueOf(PlaylistAdapter.this.items.get(getAdapterPosition()).number));

        	((SSmusicActivity)PlaylistAdapter.this.fragment.getContext()).handleIntent(intent);
		}
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) 
    {
        bindItem((PlaylistViewHolder)holder, position);
    }

    public void bindItem(PlaylistViewHolder holder, int position) 
    {
        holder.titleView.setText(items.get(position).label);
        
        // Images are chosen by row position, not by the item's number, so they follow list order:
        // rows 0 to 3 each get their own drawable.
        if(position==0)
        {
        	holder.imageView.setImageResource(R.drawable.cover_default);
        }
        else if(position==1)
        {
        	holder.imageView.setImageResource(R.drawable.cover_placeholder);
        }
        else if(position==2)
        {
        	holder.imageView.setImageResource(R.drawable.ic_recently_played);
        }
        else if(position==3)
        {
        	holder.imageView.setImageResource(R.drawable.favorite_on);
        }
    }
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		return createHolder(parent, viewType);
	}
	@Override
	public String getLabel(int position) 
	{
        String name;
		
		// An empty list gives "-"; otherwise the label's first character is returned, so "Rock"
		// gives "R".
		if (items.size() > 0)
			name = String.valueOf(items.get(position).label.charAt(0)) ;
		else
			name = "-" ;
		return name; 
	}
}
