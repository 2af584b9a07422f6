/*
 * Feeds a RecyclerView with a directory listing held as four parallel lists (names, types,
 * subtitles, paths) that setData fills, putting an extra type-5 row at index 0. getItemViewType
 * turns type 5 into view type 1, an up-folder row titled from the fragment's current path, and
 * every other type into view type 0, a folder or file row. Taps are passed to the
 * DirectoryFragment: row taps by adapter position, up-row taps to onUpFolderClick, and overflow
 * taps by position or, for type-3 entries, by file index.
 */
package com.wellavik.musicplayer.music.mp3.folder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;

import java.io.File;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private DirectoryFragment listener;
    /**
     * Parallel lists where index i of each describes the same row; setData keeps them aligned by
     * inserting at index 0 in all four.
     */
    private List<String> folderNames, folderSubTexts, folderPaths;
    private List<Integer> folderTypes;
    private Common app;
    private Context context;

    public FolderAdapter(DirectoryFragment listener, Context context) {
        this.listener = listener;
        this.context = context;
        this.app = (Common) context.getApplicationContext();
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title, subTitle, rightSubTitle;
        private ImageView icon, overflowIcon;

        public FolderViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.listViewLeftIcon);
            title = itemView.findViewById(R.id.listViewTitleText);
            subTitle = itemView.findViewById(R.id.listViewSubText);
            rightSubTitle = itemView.findViewById(R.id.listViewRightSubText);
            // INVISIBLE rather than GONE, so the right-hand text still takes up its space in the
            // row layout.
            rightSubTitle.setVisibility(View.INVISIBLE);
            overflowIcon = itemView.findViewById(R.id.listViewOverflow);
            overflowIcon.setOnClickListener(this);
            overflowIcon.setVisibility(View.GONE);
            overflowIcon.setOnClickListener(this);

            itemView.setOnClickListener(this);

            // The cast holds because the row was inflated against the RecyclerView parent, which
            // gives it RecyclerView.LayoutParams; the row height is then fixed at 72dp converted
            // to pixels.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.height = (int) app.dpToPixels(72.0f, context);
            itemView.setLayoutParams(params);

            // Shrinks the icon to 55% of its size around its centre without changing its layout
            // bounds.
            icon.setScaleX(0.55f);
            icon.setScaleY(0.55f);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.listViewOverflow && listener != null) {
                // Type 3 marks a file. Example: with types [5, 0, 3, 0, 3], tapping the overflow
                // at position 4 counts only position 2 and passes 1.
                if (folderTypes.get(getAdapterPosition()) == 3) {
                    // Index of this file among the file entries above it
                    int fileCount = 0;
                    for (int i = 0; i < getAdapterPosition(); i++) {
                        if (folderTypes.get(i) == 3)
                            fileCount++;
                    }
                    listener.onFileOverflowClick(v, fileCount);
                } else {
                    listener.onFolderOverflowClick(v, getAdapterPosition());
                }
            } else {
                // Passes the raw adapter position, which counts the extra row at index 0, so the
                // first real entry arrives as 1.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }

    public class UpFolderViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView icon;

        public UpFolderViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.listViewLeftIcon);
            title = itemView.findViewById(R.id.listViewTitleText);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onUpFolderClick();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Before any setData call the list is empty; afterwards the count includes the extra first
        // row.
        return folderPaths == null ? 0 : folderPaths.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0: {
                FolderViewHolder folderHolder = (FolderViewHolder) holder;
                folderHolder.title.setText(folderNames.get(position));
                folderHolder.subTitle.setText(folderSubTexts.get(position));
                // Type 0 shows the folder icon, type 3 the mp3 icon, and any other type the
                // default icon.
                if (folderTypes.get(position) == 0)
                    folderHolder.icon.setImageResource(R.drawable.icon_folderblue);
                else if(folderTypes.get(position) == 3)
                    folderHolder.icon.setImageResource(R.drawable.icon_mp3);
                else
                    folderHolder.icon.setImageResource(R.drawable.icon_default);
            }
            break;

            case 1: {
                UpFolderViewHolder folderHolder = (UpFolderViewHolder) holder;
                // Title is "...." followed by the last segment of the current path; for
                // "/sdcard/Music" it shows "....Music".
                folderHolder.title.setText("...." + new File(listener.getCurrentPath()).getName());
                folderHolder.icon.setImageResource(R.drawable.icon_folderblue);
            }
            break;
        }
    }

    /**
     * The lists are kept by reference and changed in place, so the caller's own lists also gain
     * the inserted first element.
     */
    public void setData(List<String> names, List<Integer> types, List<String> subTexts, List<String> paths) {
        folderNames = names;
        folderTypes = types;
        folderSubTexts = subTexts;
        folderPaths = paths;

        // Extra first row, shown as the "up folder" entry (type 5)
        folderNames.add(0, "ad");
        folderTypes.add(0, 5);
        folderSubTexts.add(0, "ad");
        folderPaths.add(0, "aa");

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only type 5 maps to the up-folder layout; every other type uses the standard folder row.
        if(folderTypes.get(position) == 5){
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0: {
                View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.folder_view_layout_pro, parent, false);
                return new FolderViewHolder(v);
            }

            case 1:
                return new UpFolderViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.folder_view_up_pro, parent, false));
        }
        // Reached only for view types other than 0 and 1, which getItemViewType never returns.
        return null;
    }
}
