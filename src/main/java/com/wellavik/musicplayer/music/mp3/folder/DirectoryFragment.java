/*
 * Lists the folder at currentPath on external storage, sub-folders first and then audio files
 * recognised by extension, and plays or queues the library songs found under a chosen folder.
 * refresh rebuilds the parallel paths and types lists, whose indexes match the FolderAdapter rows.
 * The click handlers read those lists by position, so they rely on the listing refresh built last.
 * Songs come from a MediaStore query on the file path, covering one folder or a whole subtree, and
 * go to the app's playback controller or to the queue. A second list shows the song folders saved
 * in preferences, reloaded when ACTION_UPDATE_SONG_PATH arrives while the fragment is started.
 */
package com.wellavik.musicplayer.music.mp3.folder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.launcherActivity.MainPagerAdapter;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder tab: browses the storage folders and their audio files (FolderAdapter), and lists the
 * library's song folders with a hide/show switch (HideFolderAdapter).
 */
public class DirectoryFragment extends Fragment implements MainPagerAdapter.TabPage {
    /**
     * Compared against the lower-cased file name, so "Track.MP3" counts as audio. Files with any
     * other ending are not listed.
     */
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".aac", ".wav", ".ogg", ".flac", ".wma", ".amr", ".opus", ".mid"};
    /**
     * Browsing starts at the root of external storage.
     */
    private String currentPath = Environment.getExternalStorageDirectory().getPath();
    private FolderAdapter adapter;
    private HideFolderAdapter hideFolderAdapter;
    /**
     * Parallel to types and to the adapter rows: index i holds the full path of row i.
     */
    private ArrayList<String> paths = new ArrayList<>();
    /**
     * 0 marks a folder row and 3 an audio file row. onItemClick and onFileOverflowClick branch on
     * exactly these values.
     */
    private ArrayList<Integer> types = new ArrayList<>();
    /**
     * Reloads the hide/show list each time the song folders are saved again.
     */
    private BroadcastReceiver songPathReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadSongFolders();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_directory, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FolderAdapter(this, getContext());
        recyclerView.setAdapter(adapter);
        RecyclerView hideList = rootView.findViewById(R.id.hide_folder_list);
        hideList.setLayoutManager(new LinearLayoutManager(getContext()));
        hideFolderAdapter = new HideFolderAdapter(getContext(), this);
        hideList.setAdapter(hideFolderAdapter);
        // Both lists are filled only after their adapters exist, which is why loading happens here
        // and not earlier.
        refresh();
        loadSongFolders();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the calls stay paired and updates
        // arrive only while the fragment is started.
        getContext().registerReceiver(songPathReceiver, new IntentFilter("ACTION_UPDATE_SONG_PATH"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(songPathReceiver);
    }

    /** The folders SongFragment stored after its last scan. */
    private void loadSongFolders() {
        ArrayList<String> folders = new ArrayList<>();
        // The count is stored under NUM_SONG_PATH itself, and each folder under that key's text
        // with its index appended. A count of 2 reads the entries ending in 0 and 1.
        int count = Preferences.getInstance().getInt(Preferences.PrefKey.NUM_SONG_PATH, 0);
        for (int i = 0; i < count; i++) {
            folders.add(Preferences.getInstance().getValue(Preferences.PrefKey.NUM_SONG_PATH + String.valueOf(i)));
        }
        hideFolderAdapter.setPaths(folders);
    }

    @Override
    public void reload() {
        refresh();
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    /** Lists the current folder: sub-folders first, then audio files, each by name. */
    public void refresh() {
        // reload can arrive before onCreateView has made the adapter; nothing is listed in that
        // case.
        if (adapter == null) return;
        ArrayList<String> names = new ArrayList<>(), subTexts = new ArrayList<>();
        // New lists replace the old ones, so row positions never mix with the previous folder's.
        paths = new ArrayList<>();
        types = new ArrayList<>();
        File[] children = new File(currentPath).listFiles();
        // listFiles returns null for a missing or unreadable folder, and that case shows an empty
        // list.
        if (children == null) children = new File[0];
        // Files sort by their path name, so entries keep that order within each group.
        Arrays.sort(children);
        // Pass 0 collects folders and pass 1 collects audio files, so every folder row comes
        // before every file row.
        for (int pass = 0; pass < 2; pass++) {
            for (File child : children) {
                // Hidden entries are skipped in both passes.
                if (child.isHidden()) continue;
                if (pass == 0 && child.isDirectory()) {
                    names.add(child.getName());
                    subTexts.add(child.getPath());
                    types.add(0);
                    paths.add(child.getPath());
                } else if (pass == 1 && child.isFile() && isAudio(child.getName())) {
                    names.add(child.getName());
                    // File rows show their size as sub-text, while folder rows show their full
                    // path.
                    subTexts.add(Formatter.formatFileSize(getContext(), child.length()));
                    types.add(3);
                    paths.add(child.getPath());
                }
            }
        }
        adapter.setData(names, types, subTexts, paths);
    }

    private boolean isAudio(String name) {
        for (String extension : AUDIO_EXTENSIONS) {
            if (name.toLowerCase().endsWith(extension)) return true;
        }
        return false;
    }

    public void navigateUp() {
        File parent = new File(currentPath).getParentFile();
        // getParentFile returns null at the file-system root, and navigation then stays where it
        // is.
        if (parent != null) {
            currentPath = parent.getPath();
            refresh();
        }
    }

    public void onUpFolderClick() {
        navigateUp();
    }

    public void onItemClick(int position) {
        // A folder row opens that folder. A file row plays the whole current folder, starting at
        // the tapped file.
        if (types.get(position) == 0) {
            currentPath = paths.get(position);
            refresh();
        } else if (types.get(position) == 3) {
            playFrom(folderSongs(currentPath, false), paths.get(position));
        }
    }

    public void onFileOverflowClick(View v, int fileIndex) {
        // fileIndex counts files only, so it is shifted by the row of the first file. With 2
        // folders listed, file index 1 is row 3.
        int firstFile = types.indexOf(3);
        final String path = paths.get(firstFile + fileIndex);
        showActions(v, folderSongs(currentPath, false), path);
    }

    public void onFolderOverflowClick(View v, int position) {
        // Folder actions cover every library song in the folder's whole subtree. startPath is
        // null, so playback starts at the first song.
        showActions(v, folderSongs(paths.get(position), true), null);
    }

    private void showActions(View anchor, final ArrayList<Song> songs, final String startPath) {
        PopupMenu popup = new PopupMenu(getContext(), anchor);
        popup.getMenu().add(0, 0, 0, R.string.opt_play);
        popup.getMenu().add(0, 1, 1, R.string.opt_add_to_queue);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item 0 plays the songs. Any other item queues them, but only when there is at
                // least one.
                if (item.getItemId() == 0) playFrom(songs, startPath);
                else if (songs.size() > 0) MediaUris.addToQueue(getContext(), songs);
                return true;
            }
        });
        popup.show();
    }

    private void playFrom(ArrayList<Song> songs, String startPath) {
        int start = 0;
        // The loop has no break, so if paths repeat, the last match wins. If no path matches,
        // playback starts at index 0.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).path.equals(startPath)) start = i;
        }
        // An empty list plays nothing.
        if (songs.size() > 0)
            ((Common) getContext().getApplicationContext()).getPlaybackController().playFrom(songs, start);
    }

    /** The library's songs in a folder (and its sub-folders when recursive), by path. */
    private ArrayList<Song> folderSongs(String folder, boolean recursive) {
        ArrayList<Song> songs = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DURATION};
        // LIKE with folder + "/%" matches paths at any depth under the folder, and the results are
        // sorted by path.
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{folder + "/%"}, MediaStore.Audio.Media.DATA);
        if (cursor == null) return songs;
        while (cursor.moveToNext()) {
            // Index 6 is DATA in the projection's order. The Song constructor below reads the
            // other columns by the same order.
            String path = cursor.getString(6);
            // In a non-recursive query, songs in deeper sub-folders are dropped, so only the
            // folder's direct children remain.
            if (!recursive && !folder.equals(new File(path).getParent())) continue;
            songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                    cursor.getString(4), cursor.getLong(5), path, cursor.getInt(7), cursor.getLong(8)));
        }
        cursor.close();
        return songs;
    }
}
