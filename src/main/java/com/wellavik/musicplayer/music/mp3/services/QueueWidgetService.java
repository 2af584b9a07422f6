/*
 * Builds the rows of the queue widget's list. The host asks onGetViewFactory for a factory. The
 * factory takes a copy of MusicService's queue on each onDataSetChanged and answers getCount and
 * getViewAt from that copy. When the service is not initialized, the copy is empty and the list
 * shows no rows.
 */
package com.wellavik.musicplayer.music.mp3.services;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.models.Song;

import java.util.ArrayList;

/**
 * Feeds the queue widget's list. Each row's fill-in intent carries its INDEX, which
 * NotificationBroadcastReceiver plays.
 */
public class QueueWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Uses the application context because the factory lives as long as the widget collection
        // does.
        return new QueueFactory(getApplicationContext());
    }

    static class QueueFactory implements RemoteViewsFactory {
        private Context context;
        private ArrayList<Song> songs = new ArrayList<>();

        QueueFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            Common app = (Common) context.getApplicationContext();
            // Copying the queue means changes in the service between refreshes do not shift the
            // rows while the host reads them. Rows change only on the next onDataSetChanged.
            songs = app.isInitialized() ? new ArrayList<>(app.getMusicService().getQueue()) : new ArrayList<Song>();
        }

        @Override
        public void onDestroy() {
            songs.clear();
        }

        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.queue_widget_item);
            row.setTextViewText(R.id.queue_song_title, songs.get(position).title);
            row.setTextViewText(R.id.song_artist, songs.get(position).artist);
            Intent fillIn = new Intent();
            // The position indexes the copy, so it matches the service queue as of the last
            // refresh.
            fillIn.putExtra("INDEX", position);
            row.setOnClickFillInIntent(R.id.queue_widget_row, fillIn);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions and are reported as unstable, since any refresh can reorder
            // the queue.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
