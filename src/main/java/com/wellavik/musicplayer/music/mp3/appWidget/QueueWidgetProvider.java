/*
 * Keeps every home-screen queue widget in step with playback: any broadcast to this provider
 * rebuilds all of its widget instances, and the custom toggle action first flips play/pause.
 * onReceive sets the shared app field that onUpdate reads, so onUpdate depends on being reached
 * through onReceive. Each widget gets the current song's art, title and artist, buttons whose
 * broadcasts go to NotificationBroadcastReceiver or back to this provider, and a list filled
 * through QueueWidgetService.
 */
package com.wellavik.musicplayer.music.mp3.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.broadcastReceivers.NotificationBroadcastReceiver;
import com.wellavik.musicplayer.music.mp3.services.QueueWidgetService;
import com.wellavik.musicplayer.music.oppomp3.now.NowActivity;

public class QueueWidgetProvider extends AppWidgetProvider {
    private Common app;
    private int[] widgetIds;

    @Override
    public void onReceive(Context context, Intent intent) {
        // This action comes from the play button's pending intent built below. Failures are only
        // printed, and the code then falls through to the refresh so the play/pause icon matches
        // the new state.
        if ("use_custom_class".equals(intent.getAction())) {
            try {
                app = (Common) context.getApplicationContext();
                app.getPlaybackController().togglePlayPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        app = (Common) context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Ids are looked up for every instance of this provider rather than taken from the
        // incoming intent, so all widgets are redrawn on any broadcast.
        widgetIds = appWidgetManager.getAppWidgetIds(new
                ComponentName(context.getPackageName(), QueueWidgetProvider.class.getName()));
        onUpdate(context, appWidgetManager, widgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int widgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.queue_widget_layout);
            // Until the application reports itself initialized, nothing is pushed, and each widget
            // keeps whatever it last showed.
            if (app.isInitialized()) {
                // A song without album art shows the launcher icon instead.
                if (app.getMusicService().getCurrentSong().getAlbumArt() != null) {
                    views.setImageViewBitmap(R.id.widget_album_art,
                            app.getMusicService().getCurrentSong().getAlbumArt());
                } else {
                    views.setImageViewResource(R.id.widget_album_art, R.mipmap.ic_launcher);
                }
                views.setTextViewText(R.id.songName5,
                        app.getMusicService().getCurrentSong().getTitle());
                views.setTextViewText(R.id.artistName,
                        app.getMusicService().getCurrentSong().getArtist());
                Intent intent = new Intent();
                intent.setAction("com.example.audioplayer.edgemusic.action.PAUSE");
                intent.putExtra("isfromSmallWidget", true);
                views.setOnClickPendingIntent(R.id.notification_expanded_base_play,
                        PendingIntent.getBroadcast(context.getApplicationContext(),
                                0, intent, 0));
                Intent toggleIntent = new Intent(context,
                        QueueWidgetProvider.class);
                toggleIntent.setAction("use_custom_class");
                views.setOnClickPendingIntent(R.id.notification_expanded_base_play,
                        PendingIntent.getBroadcast(context, 0, toggleIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                Intent previousIntent = new Intent(context, NotificationBroadcastReceiver.class);
                previousIntent.setAction("com.example.audioplayer.edgemusic.action.PREVIOUS");
                views.setOnClickPendingIntent(R.id.notification_expanded_base_previous,
                        PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                                previousIntent, 0));
                Intent nextIntent = new Intent(context, NotificationBroadcastReceiver.class);
                nextIntent.setAction("com.example.audioplayer.edgemusic.action.NEXT");
                views.setOnClickPendingIntent(R.id.notification_expanded_base_next,
                        PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                                nextIntent, 0));
                // Tapping the album art opens NowActivity, flagged as launched from the
                // notification.
                Intent openIntent = new Intent(context, NowActivity.class);
                openIntent.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
                views.setOnClickPendingIntent(R.id.widget_album_art,
                        PendingIntent.getActivity(context, 0, openIntent, 0));
                // Shows the pause drawable while the player is playing and the play drawable
                // otherwise, so the button reflects the action a tap will take.
                if (app.isInitialized() && app.getMusicService().getMediaPlayer().isPlaying())
                    views.setImageViewResource(R.id.notification_expanded_base_play,
                            R.drawable.music_pause);
                else
                    views.setImageViewResource(R.id.notification_expanded_base_play,
                            R.drawable.music_play);
                Intent intentStop = new Intent(context, NotificationBroadcastReceiver.class);
                intentStop.setAction("com.example.audioplayer.edgemusic.action.STOP");
                // Clicks on list items merge their fill-in intent into this STOP broadcast.
                // NotificationBroadcastReceiver checks for an INDEX extra before the action, so a
                // fill-in carrying INDEX plays that song instead of stopping the service.
                views.setPendingIntentTemplate(R.id.listview,
                        PendingIntent.getBroadcast(app.getApplicationContext(), 0,
                                intentStop, 0));

                Intent serviceIntent = new Intent(app.getApplicationContext(),
                        QueueWidgetService.class);
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        widgetIds[i]);
                // Intent equality ignores extras, so encoding the intent, widget id included, into
                // its own data URI keeps the adapter intent distinct for each widget.
                serviceIntent.setData(Uri.parse(serviceIntent.toUri(
                        Intent.URI_INTENT_SCHEME)));
                Common.getAppContext().sendBroadcast(serviceIntent);
                views.setRemoteAdapter(R.id.listview, serviceIntent);
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.listview);
                try {
                    // A failure to push one widget is discarded, and the loop carries on with the
                    // next id.
                    appWidgetManager.updateAppWidget(widgetId, views);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
