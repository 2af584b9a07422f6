/*
 * Shows a list of folder paths, each with a switch that is off only when the preference stored
 * under that path equals "hide", ignoring case. Tapping a row opens a confirm dialog for the
 * opposite state. OK writes "show" or "hide" under the path key and relaunches the app through the
 * host fragment's activity. Cancel puts the switch back to its earlier state.
 */
package com.wellavik.musicplayer.music.mp3.folder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

import java.util.ArrayList;

public class HideFolderAdapter extends RecyclerView.Adapter {
    /**
     * Each path string is also the preference key for that folder's show/hide value.
     */
    ArrayList<String> paths = new ArrayList<>();
    Context context;
    DirectoryFragment fragment;
    String hideKeyName = "pathsonghide";

    HideFolderAdapter(Context context, DirectoryFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_view_up_pro, parent, false);
        return new FolderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolder((FolderViewHolder) holder, position);
    }

    public void bindFolder(final FolderViewHolder holder, int position) {
        // Any stored value other than "hide" (ignoring case) leaves the switch on, so a folder
        // counts as shown unless it is explicitly hidden.
        holder.title.setText(paths.get(position));
        if (Preferences.getInstance().getString(paths.get(position)).equalsIgnoreCase("hide"))
            holder.toggle.setChecked(false);
        else
            holder.toggle.setChecked(true);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the opposite of the current switch state. A row that is on asks to hide
                // its folder, and a row that is off asks to show it.
                holder.confirmToggle(holder.toggle.isChecked() ? false : true, holder.toggle);
            }
        });
    }

    class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView title;
        Switch toggle;
        View container;
        public FolderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.listViewTitleText);
            container = itemView.findViewById(R.id.item_container);
            toggle = itemView.findViewById(R.id.option);
            toggle.setVisibility(View.VISIBLE);
        }

        /**
         * isChecked is the state being asked for: true means show. Each dialog's Cancel restores
         * the switch to the state before the tap. OK saves the new value under the path at the
         * holder's current adapter position, then restarts the app.
         */
        private void confirmToggle(boolean isChecked, final Switch toggle) {

            if (isChecked) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);

                builderSingle.setMessage("Show tracks on this folder.");

                builderSingle.setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                toggle.setChecked(false);
                            }
                        });
                builderSingle.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read when OK is pressed, so the key is whichever path is
                        // bound to this holder at that moment.
                        Preferences.getInstance().putString(paths.get(getAdapterPosition()), "show");
                        restartApp();
                        dialog.dismiss();
                        toggle.setChecked(true);
                    }
                });

                builderSingle.create();
                builderSingle.show();
            } else {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                builderSingle.setMessage(R.string.hide_track_title);

                builderSingle.setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                toggle.setChecked(true);
                            }
                        });
                builderSingle.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Preferences.getInstance().putString(paths.get(getAdapterPosition()), "hide");
                        restartApp();
                        dialog.dismiss();
                        toggle.setChecked(false);
                    }
                });

                builderSingle.create();
                builderSingle.show();
            }
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Keeps the given list itself rather than a copy and redraws every row.
     */
    public void setPaths(ArrayList<String> paths) {
        this.paths = paths;
        notifyDataSetChanged();
    }

    /**
     * Sets FIRST_LAUNCH to true, then builds this package's launch intent with CLEAR_TOP, NEW_TASK
     * and NO_HISTORY. The host activity is finished before the intent is started from the
     * adapter's context, so the app comes back up as a new launch.
     */
    private void restartApp() {
        Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, true);
        PackageManager pm = fragment.getHostActivity().getBaseContext().getPackageManager();
        Intent restartIntent = pm.getLaunchIntentForPackage((fragment.getHostActivity().getBaseContext().getPackageName()));
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        fragment.getHostActivity().finish();
        context.startActivity(restartIntent);
    }
}
