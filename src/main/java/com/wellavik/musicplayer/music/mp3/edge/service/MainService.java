/*
 * Runs a foreground service that keeps three system overlay windows on screen and drives a music
 * panel from them: a small edge handle, a full-screen panel root and a full-screen background.
 * onStartCommand without an action posts the notification and, if overlays are allowed, adds the
 * handle, root and background in that order. A touch on the handle either hides the root and
 * background again or slides the panel in from the configured side. Action intents and broadcasts
 * then update the panel, a lock-screen overlay and a sleep timer that pauses playback at zero.
 * Views and layout params sit in static fields, so later calls and other classes reuse the same
 * windows, and configuration changes tear them down and rebuild them.
 */
package com.wellavik.musicplayer.music.mp3.edge.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.DialogSoglacho.SetTimePauseDialog;
import com.wellavik.musicplayer.music.mp3.edge.model.BitmapBlur;
import com.wellavik.musicplayer.music.mp3.edge.permission.OverlayPermission;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.util.Preferences.PrefKey;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;

import java.io.File;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class MainService extends Service {
    /**
     * Static, so addSwipeView can re-add the already inflated handle instead of inflating it
     * again; its touch listener was set when it was first inflated.
     */
    public static View swipeView;
    public static SwipeServiceView swipeContainer;
    public static WindowManager windowManager;
    public static boolean running;
    /**
     * Layout params of the handle window. handleAction changes gravity on this same object and
     * passes it back to updateViewLayout.
     */
    public static WindowManager.LayoutParams edgeParams;
    static WindowManager.LayoutParams rootParams;
    static WindowManager.LayoutParams backgroundParams;
    /**
     * Seconds left on the sleep timer. A SET_TIME_PAUSE intent sets it and timerRunnable
     * decrements it; -1 means no timer.
     */
    public static int timerSecondsLeft;
    public static View backgroundView;
    public static View rootView;
    BroadcastReceiver receiver;
    ServiceViewPager viewPager;
    NotificationChannel channel;
    NotificationManager notificationManager;
    /**
     * The same id is passed to startForeground on both API branches, so a later call replaces the
     * notification instead of adding a second one.
     */
    int notificationId = 1337;
    FrameLayout backgroundLayout;
    View lockScreenView;
    LockScreenView lockView;
    private Handler handler;
    private Common app;
    /**
     * Filled on each ACTION_DOWN from a percent preference divided by 100, so a stored 80 gives
     * 0.8.
     */
    float panelAlpha;
    float backgroundOpacity;
    /**
     * Wall-clock time of ACTION_DOWN; onEdgeTouch compares it with upTime to tell a tap or long
     * press from a swipe.
     */
    long downTime;
    private Resources resources;
    float downX;
    /**
     * Ticks once per second on the main-thread handler. It decrements before showing the value, so
     * a start of 60 shows 59 on the immediate first run and reaches 0 about 59 s later. A start
     * of 0 goes below 0 on the first run, which ends the chain as 0 does.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            timerSecondsLeft--;
            // The next tick is queued before the zero check; at zero, the removeCallbacks later in
            // this same run drops that queued tick.
            handler.postDelayed(this, 1000);
            // The label is updated only while the dialog has one set.
            if (SetTimePauseDialog.timerText != null) {
                SetTimePauseDialog.timerText.setText(MediaUris.formatTime(getApplicationContext(), timerSecondsLeft));
            }
            try {
                if (timerSecondsLeft <= 0) {
                    // Pauses and shows the toast only if the music service is up and actually
                    // playing; a timer that runs out while paused just stops.
                    if (app.isInitialized() && app.getMusicService().isPlaying()) {
                        app.getPlaybackController().pause();
                        Toast.makeText(getApplicationContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                    }
                    handler.removeCallbacks(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    float downY;
    long upTime;
    float upX;
    float upY;

    /**
     * Builds params for the handle window. Size comes from dp preferences converted to pixels, and
     * the type is TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before it. The window
     * is not focusable, so keys keep going to the app below. Gravity pins it to the top-right or
     * top-left corner, and x and y are offsets from that corner: x=0, y=300 puts the handle flush
     * with the edge, 300 px down.
     */
    public static WindowManager.LayoutParams createEdgeParams(Context c, int x, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = DisplayUtils.dpToPx(c, ThemePrefs.getInt(c, "SET_EDGE_HEIGHT"));
        params.width = DisplayUtils.dpToPx(c, ThemePrefs.getInt(c, "SET_EDGE_WIDTH"));
        params.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // Lets the window receive ACTION_OUTSIDE events for touches elsewhere on screen.
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.y = y;
        params.x = x;
        // Any value other than "right", in any case, selects the left side.
        params.gravity = ThemePrefs.getString(c, "SET_EDGE_DIRECTION").equalsIgnoreCase("right") ? Gravity.END | Gravity.TOP : Gravity.START | Gravity.TOP;
        return params;
    }

    /**
     * Dispatches on the intent action, compared case-insensitively, to window and panel updates;
     * an action that matches none does nothing. Every branch sits in one try, so an exception is
     * printed and dropped. For example, an action that arrives before any window was added finds
     * viewPager null and changes nothing.
     */
    private void handleAction(Intent intent) {
        try {
            if (intent.getAction().equalsIgnoreCase("ACTION_RIGHT")) {
                viewPager.setRightSide(true);
                swipeContainer.leftHandle.setVisibility(View.GONE);
                swipeContainer.rightHandle.setVisibility(View.VISIBLE);
                // Moves the handle by changing gravity on the shared params and reapplying them;
                // updateViewLayout requires swipeView to be attached to the window manager.
                edgeParams.gravity = Gravity.TOP | Gravity.END;
                windowManager.updateViewLayout(swipeView, edgeParams);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_LEFT")) {
                viewPager.setRightSide(false);
                swipeContainer.leftHandle.setVisibility(View.VISIBLE);
                swipeContainer.rightHandle.setVisibility(View.GONE);
                edgeParams.gravity = Gravity.TOP | Gravity.START;
                windowManager.updateViewLayout(swipeView, edgeParams);
            } else if (intent.getAction().equalsIgnoreCase("UP_DATE_SV_UI")) {
                viewPager.updateUi();

            } else if (intent.getAction().equalsIgnoreCase("NOTI_SERVICE")) {
                startForegroundNotification();

            } else if (intent.getAction().equalsIgnoreCase("OPEN_ACTIVITY")) {
                viewPager.openActivity();

            } else if (intent.getAction().equalsIgnoreCase("UI_SWIPE")) {

            } else if (intent.getAction().equalsIgnoreCase("UPDATE_FAVORITE_UI")) {
                viewPager.updateFavorite(intent.getBooleanExtra("is_love", false));

            } else if (intent.getAction().equalsIgnoreCase("SET_TIME_PAUSE")) {
                // A missing extra yields -1, which cancels the timer.
                timerSecondsLeft = intent.getIntExtra("INTENT_SET_TIME", -1);
                if (timerSecondsLeft != -1) {
                    // Removing first keeps a single tick chain alive; posting again without it
                    // would run two chains and count down two seconds per second.
                    handler.removeCallbacks(timerRunnable);
                    handler.post(timerRunnable);
                } else {
                    handler.removeCallbacks(timerRunnable);
                }
                // Runs for both setting and cancelling the timer.
                app.getMusicService().updateSleepTimer();
            } else if (intent.getAction().equalsIgnoreCase("UPDATE_LIST_DATA")) {
                viewPager.updateListData();

            } else if (intent.getAction().equalsIgnoreCase("HIDE_LOCK")) {
                // Only the window is removed; lockScreenView and lockView are kept, so
                // showLockScreen re-adds the same view next time.
                backgroundView.setVisibility(View.GONE);
                windowManager.removeView(lockScreenView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the panel. It hides the handle, puts the root window into immersive mode, shows the
     * panel and animates it in: from the right edge when fromRight is true, otherwise from the
     * left. It then lets the pager react to being shown.
     */
    private void slidePanel(boolean fromRight) {

        // refreshViews reads this visibility to tell whether the panel is open.
        swipeView.setVisibility(View.INVISIBLE);
        hideSystemUi();
        ServiceViewPager.panel.setVisibility(View.VISIBLE);// slide edge panel

        if (!fromRight) {
            slideOutViewPager();
        } else {
            slideInViewPager();
        }
        viewPager.onPanelShown();
    }

    /**
     * Handles touches on the handle. ACTION_DOWN shows the root and background at full opacity and
     * records time, position and the two opacity preferences. ACTION_UP decides from elapsed time
     * and movement whether to hide them again or open the panel. Every path returns true,
     * including after an exception, so the listener keeps receiving the gesture up to ACTION_UP.
     */
    private boolean onEdgeTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    backgroundView.setVisibility(View.VISIBLE);
                    rootView.setVisibility(View.VISIBLE);
                    rootView.setAlpha(1f);

                    viewPager.resetPanel();
                    ServiceViewPager.dimView.setAlpha(0);
                    downTime = System.currentTimeMillis();
                    downX = event.getX();
                    downY = event.getY();
                    Log.d("aaa", "t1 " + downTime + "x1 = " + downX + " y1= " + downY);
                    // Percent preference turned into a fraction: 70 becomes 0.7.
                    panelAlpha = Preferences.getInstance().getIntValue(PrefKey.FLOAT_ALPHA) / 100f;

                    backgroundOpacity = Preferences.getInstance().getIntValue(PrefKey.BG_OPA) / 100f;
                    break;

                case MotionEvent.ACTION_UP:
                    upTime = System.currentTimeMillis();
                    upX = event.getX();
                    upY = event.getY();
                    // Counts as a tap when shorter than 100 ms and moved under 5 px on both axes.
                    // Down at (10,10) and up 80 ms later at (40,12) is a swipe, because dx is 30.
                    if (upTime - downTime < 100 && (Math.abs(upX - downX) < 5 && Math.abs(upY - downY) < 5)) {
                        rootView.setVisibility(View.INVISIBLE);
                        backgroundView.setVisibility(View.INVISIBLE);
                    } else {
                        // A press longer than 100 ms that moved under 5 px horizontally also
                        // closes, e.g. down at x=10 and up 300 ms later at x=12. Everything else
                        // opens the panel, including a press of exactly 100 ms, or one under 100
                        // ms that moved 5 px or more vertically only.
                        if (upTime - downTime > 100 && Math.abs(upX - downX) < 5) {
                            rootView.setVisibility(View.INVISIBLE);
                            backgroundView.setVisibility(View.INVISIBLE);
                        } else {
                            // The panel slides in from the side the handle is on.
                            if (ThemePrefs.getString(getApplicationContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                                slidePanel(true);
                            } else {
                                slidePanel(false);
                            }

                        }

                    }
                    break;

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Full display size in pixels, including areas under the system bars, because getRealSize is
     * used. The animations use its width as the off-screen start and end position of the panel.
     */
    public static Point getRealScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Rebuilds the overlay windows after a configuration change. If the handle is visible (panel
     * closed), only the root and background are replaced. Otherwise the panel was open, so all
     * three are removed, the handle is re-added visible and the new root hidden, which closes the
     * panel. The background is always re-added afterwards.
     */
    private void refreshViews() {
        try {
            if (swipeView.getVisibility() == View.VISIBLE) {
                windowManager.removeViewImmediate(rootView);
                windowManager.removeViewImmediate(backgroundView);

                // The root was just detached, so addRootView inflates a new one and viewPager now
                // points into it.
                addRootView();

            } else {
                windowManager.removeViewImmediate(rootView);
                windowManager.removeViewImmediate(swipeView);
                windowManager.removeViewImmediate(backgroundView);

                addSwipeView();
                swipeView.setVisibility(View.VISIBLE);

                addRootView();
                rootView.setVisibility(View.INVISIBLE);
            }

            addBackgroundView();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure here, such as removing a view that is not attached, hands over to
            // restartService.
            restartService();
        }

        // The wallpaper blur runs unless this preference equals "true"; its result is applied in
        // onPostExecute.
        if (!ThemePrefs.getString(getApplicationContext(), "soglacho_prover").equalsIgnoreCase("true")) {
            new WallpaperBlurTask().execute();
        }
    }

    /**
     * Reads the current song on a pool thread and applies it to the pager and lock view on the
     * main thread. The task's fields carry the values between the two threads. When reading fails
     * they keep their defaults: a missing file leaves title and artist empty, so the pager shows "
     * - ".
     */
    @SuppressLint("StaticFieldLeak")
    private void updateNowPlaying() {
        new AsyncTask<Void, Void, Void>() {

            String albumArtUri;

            String title = "", artist = "";
            boolean isFavorite, isPlaying;
            int songIndex;
            ArrayList<Song> songs;

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs on the thread pool so that reading the tag from the audio file stays off
                // the main thread. Before the music service is initialized, it uses the saved
                // queue and the saved position, defaulting to 0.
                isPlaying = app.isInitialized() && app.getMusicService().getMediaPlayer().isPlaying();
                songs = app.isInitialized() ? app.getMusicService().getQueue() : app.getMusicDatabase().getSavedQueue();
                songIndex = app.isInitialized() ? app.getMusicService().getCurrentSongIndex() : Preferences.getInstance().getInt(PrefKey.CURRENT_SONG_POSITION, 0);

                try {
                    // get throws if songIndex is outside the queue; the catch then leaves all the
                    // defaults in place.
                    albumArtUri = MediaUris.getAlbumArtUri(songs.get(songIndex).albumId).toString();
                    Tag tag = AudioFileIO.read(new File(songs.get(songIndex).path)).getTagOrCreateAndSetDefault();
                    title = tag.getFirst(FieldKey.TITLE);
                    artist = tag.getFirst(FieldKey.ARTIST);
                    // With an empty tag title, the title, artist and the favorite check all come
                    // from the music service's current song rather than from songs.get(songIndex).
                    if (title.equalsIgnoreCase("")) {
                        title = app.getMusicService().getCurrentSong().title;
                        artist = app.getMusicService().getCurrentSong().artist;
                    }
                    isFavorite = app.getMusicDatabase().isFavorite(app.getMusicService().getCurrentSong().id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void input) {
                super.onPostExecute(input);

                try {
                    // Joined as "title - artist", for example "Song - Band".
                    viewPager.updateSongInfo(isPlaying, title + " - " + artist, isFavorite);
                    viewPager.setAlbumArt(albumArtUri);
                    // lockView is null until showLockScreen has inflated it; the exception this
                    // raises is caught after the pager calls above have already run.
                    lockView.updateNowPlaying(albumArtUri, isPlaying, title, artist, isFavorite);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the service in the foreground. The notification has collapsed and expanded custom
     * layouts, and the expanded one has a stop button that sends "stop_service" to
     * NotificationIntentService. Tapping the notification opens SSmusicActivity. From Android O
     * on, the channel must exist before startForeground posts the notification; creating it again
     * with the same id does not add a second channel.
     */
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, SSmusicActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_expain);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        Intent stopServiceIntent = new Intent(this, NotificationIntentService.class);
        stopServiceIntent.setAction("stop_service");
        PendingIntent pending = PendingIntent.getService(this, 0, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        expandedView.setOnClickPendingIntent(R.id.stop_button, pending);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "notify-channel")
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Doing some work...")
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCustomContentView(contentView)
                    .setCustomBigContentView(expandedView)

                    .setContentIntent(pendingIntent)
                    .build();

            // Its id must match the "notify-channel" id given to the builder above. Building the
            // notification before the channel exists is allowed; only posting it needs the
            // channel.
            channel = new NotificationChannel("notify-channel", "test-channel",
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription("ahihi");

            notificationManager =
                    (NotificationManager) getSystemService
                            (NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            startForeground(notificationId, notification);

        } else {
            Notification notification = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Doing some work...")
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCustomContentView(contentView)
                    .setCustomBigContentView(expandedView)
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(notificationId, notification);
        }

    }

    /**
     * Clears running and, only on Android O or later and only when the NOTI_SERVICE preference is
     * "false", removes the three windows, unregisters the receiver and schedules a new start of
     * this service 2 s later. The scheduled intent carries no action, so onStartCommand runs its
     * full setup branch.
     */
    private void restartService() {
        try {
            Log.d("MainService", "restartService");
            running = false;
            if (ThemePrefs.getString(getApplicationContext(), "NOTI_SERVICE").equalsIgnoreCase("false")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    try {
                        windowManager.removeViewImmediate(rootView);
                        windowManager.removeViewImmediate(swipeView);
                        windowManager.removeViewImmediate(backgroundView);
                        unregisterReceiver(receiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent service = new Intent(getApplicationContext(), MainService.class);
                    PendingIntent pi = PendingIntent.getService(getApplicationContext(), 1, service, PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // ELAPSED_REALTIME_WAKEUP measures from boot, including sleep time, and wakes
                    // the device when due; FLAG_ONE_SHOT lets the pending intent fire only once.
                    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, pi);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call only inflates and adds the lock view. Later calls re-add the kept view, then
     * reload song info and start the clock. If the view is still attached, addView throws, and
     * onReceive's catch takes the exception.
     */
    private void showLockScreen() {
        if (lockScreenView != null) {
            windowManager.addView(lockScreenView, createLockParams());
            lockView.loadSongInfo();
            lockView.startClock();

        } else {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            lockScreenView = inflater.inflate(R.layout.service_lockscreen, null);
            lockView = lockScreenView.findViewById(R.id.lock_view);
            windowManager.addView(lockScreenView, createLockParams());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addSwipeView() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // x=0 keeps the handle flush with the screen edge; y is the saved position preference.
        edgeParams = createEdgeParams(getApplicationContext(), 0, ThemePrefs.getInt(getApplicationContext(), "SET_EDGE_POS"));

        if (swipeView != null) {
            try {
                // Fails if the reused view is still attached; the error is caught, so the
                // visibility and handle-side setup below still run.
                windowManager.addView(swipeView, edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

            swipeView.setVisibility(View.VISIBLE);
            // Undoes any offset or fade left on the reused view, within 30 ms.
            swipeView.animate()
                    .translationX(0)
                    .alpha(1)
                    .setDuration(30);
            if (ThemePrefs.getString(getApplicationContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                swipeContainer.rightHandle.setVisibility(View.VISIBLE);
                swipeContainer.leftHandle.setVisibility(View.GONE);
            } else {
                swipeContainer.rightHandle.setVisibility(View.GONE);
                swipeContainer.leftHandle.setVisibility(View.VISIBLE);
            }

            return;
        }
        swipeView = inflater.inflate(R.layout.swipe_service, null);
        swipeContainer = swipeView.findViewById(R.id.swipe_container);
        setSwipeTouchListener();
        windowManager.addView(swipeView, edgeParams);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setSwipeTouchListener() {
        swipeContainer.setOnTouchListener((v, event) -> onEdgeTouch(v, event));
    }

    /**
     * setX sets translationX to the screen width minus the panel's layout left, so with left 0 on
     * a 1080 px screen the panel starts at translationX 1080, just past the right edge. It then
     * decelerates to translationX 0, its layout position, over 400 ms.
     */
    private void slideInViewPager() {
        ServiceViewPager.panel.setX(getRealScreenSize(getApplicationContext()).x);

        ServiceViewPager.panel.animate().translationX(0).setDuration(400).setInterpolator(new DecelerateInterpolator());

    }

    /**
     * Used when the handle is on the left. The panel starts at x = -screen width and animates to
     * translationX = panel width - screen width. With a 1080 px screen and a 1080 px wide panel,
     * that ends at 0.
     */
    private void slideOutViewPager() {
        ServiceViewPager.panel.setX(-getRealScreenSize(getApplicationContext()).x);

        ServiceViewPager.panel.animate().translationX(-getRealScreenSize(getApplicationContext()).x + ServiceViewPager.panel.getWidth())
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(400);

    }

    private void addBackgroundView() {

        // A new frame is built on each call. Its dispatchKeyEvent closes the panel on Back or Home
        // and never calls super, so child views never receive key events; returning false reports
        // the key as unhandled.
        backgroundLayout = new FrameLayout(getApplicationContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back or home closes the panel
                if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) || (event.getKeyCode() == KeyEvent.KEYCODE_HOME)) {
                    hideWithDelayedAnimation(getApplicationContext());
                }


                return false;
            }
        };

        // The window params leave the background focusable, and this lets the layout hold focus,
        // so its key override sees Back.
        backgroundLayout.setFocusableInTouchMode(true);
        backgroundParams = createBackgroundParams();
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflating into a parent returns that parent, so backgroundView is backgroundLayout
        // itself, holding the inflated content.
        backgroundView = inflater.inflate(R.layout.service_back_ground, backgroundLayout);

        // Stays hidden until ACTION_DOWN on the handle shows it.
        backgroundView.setVisibility(View.INVISIBLE);
        backgroundView.setFitsSystemWindows(true);
        windowManager.addView(backgroundView, backgroundParams);
    }

    /**
     * Keeps a root that is still attached. A detached one is dropped and a new one inflated, so
     * viewPager always belongs to the root currently in a window.
     */
    private void addRootView() {
        if (rootView != null) {
            if (rootView.isAttachedToWindow()) {
                return;
            }
            rootView = null;
        }
        rootParams = createRootParams();
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

        // No parent is given, so the inflated layout is returned, also when refreshViews calls
        // this after backgroundLayout was built.
        rootView = inflater.inflate(R.layout.service_root, null);

        viewPager = rootView.findViewById(R.id.sv_viewpager);

        rootView.setFitsSystemWindows(true);

        // Hidden until ACTION_DOWN on the handle shows it.
        rootView.setVisibility(View.INVISIBLE);


        windowManager.addView(rootView, rootParams);
    }

    /**
     * Params for the full-screen background window. FLAG_NOT_TOUCHABLE sends every touch to the
     * windows beneath it. From Android O on, apps may use only TYPE_APPLICATION_OVERLAY for such
     * windows, so that type replaces TYPE_SYSTEM_ERROR there. Before Android M it is also marked
     * fullscreen. The system UI flags hide the status and navigation bars and lay the content out
     * under them.
     */
    private WindowManager.LayoutParams createBackgroundParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

        }
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Low profile is added on API 26 only, not on later versions.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            params.systemUiVisibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        return params;
    }

    /**
     * Same shape as the background params, but touchable. FLAG_NOT_TOUCH_MODAL lets touches
     * outside the window go to windows behind it, and FLAG_WATCH_OUTSIDE_TOUCH still reports them
     * here as ACTION_OUTSIDE.
     */
    private WindowManager.LayoutParams createRootParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        return params;
    }

    /**
     * A new LayoutParams starts with no flags, so the |= lines below give the full set. The window
     * type follows the same API split as the handle, and no FLAG_NOT_FOCUSABLE is set, so the lock
     * view can take focus.
     */
    private WindowManager.LayoutParams createLockParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        return params;
    }

    public void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Closes the panel at once, and only if the root is visible. It hides the root and background,
     * clears the wallpaper layer, resets the pager to its first page and brings the handle back.
     * It then moves the panel one screen width toward the handle's side with the default duration,
     * ready for the next slide-in.
     */
    public void hideWithAnimation(Context context) {
        if (rootView.getVisibility() == View.VISIBLE) {
            rootView.setVisibility(View.INVISIBLE);
            backgroundView.setVisibility(View.GONE);
            ServiceViewPager.wallpaperView.setAlpha(0);
            viewPager.resetPanel();
            ServiceViewPager.pager.setCurrentItem(0);
            swipeView.setVisibility(View.VISIBLE);
            swipeView.animate()
                    .translationX(0)
                    .alpha(1)
                    .setDuration(30);
            if (ThemePrefs.getString(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                ServiceViewPager.panel.animate()
                        .translationX(getRealScreenSize(context).x);
            } else {
                ServiceViewPager.panel.animate()
                        .translationX(-getRealScreenSize(context).x);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MainService", "onBind");
        return null;
    }

    /**
     * From KitKat on, immersive sticky mode lets a swipe show the bars briefly before they hide
     * again. Older versions have no immersive flag, so navigation is hidden directly.
     */
    public void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } else {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        }
    }

    /**
     * Fades the root out over 500 ms, then after 510 ms, just past the fade, hides it and resets
     * the panel as hideWithAnimation does. The Handler binds to the calling thread's looper; the
     * key handler calls this on the main thread.
     */
    synchronized void hideWithDelayedAnimation(Context context) {
        if (rootView.getVisibility() == View.VISIBLE) {
            rootView.animate().alpha(0).setDuration(500);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeView.setAlpha(0);
                    swipeView.setVisibility(View.VISIBLE);
                    swipeView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(400);

                    rootView.setVisibility(View.INVISIBLE);
                    // Opacity is restored while the root is invisible, so it is not transparent
                    // when it is next shown.
                    rootView.setAlpha(1f);
                    backgroundView.setVisibility(View.GONE);
                    ServiceViewPager.wallpaperView.setAlpha(0);
                    ServiceViewPager.pager.setCurrentItem(0);

                    if (ThemePrefs.getString(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                        ServiceViewPager.panel.animate()
                                .translationX(getRealScreenSize(context).x);
                    } else {
                        ServiceViewPager.panel.animate()
                                .translationX(-getRealScreenSize(context).x);
                    }

                }
            }, 510);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the screen size and the edge offsets, so the windows are removed and
        // added again.
        refreshViews();
    }

    /**
     * Registers the receiver before any window exists; ActionReceiver ignores every broadcast
     * until viewPager is set. The handler is bound to the main thread and drives the sleep timer.
     * The cast requires the application object to be a Common.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MainService", "onCreate");
        receiver = new ActionReceiver();
        app = (Common) getApplicationContext();
        handler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        filter.addAction("CUSTOM_ACTION_CHANGE_THEME");
        filter.addAction("CUSTOM_ACTION_CHANGE_OPACITY");
        filter.addAction("NOTI_SERVICE");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        Log.d("MainService", "onDestroy");
        // All three removals and stopForeground share one try, so a failure on the first one skips
        // the rest; unregistering has its own try, so it is always attempted.
        try {
            windowManager.removeViewImmediate(swipeView);
            windowManager.removeViewImmediate(rootView);
            windowManager.removeViewImmediate(backgroundView);
            stopForegroundNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * An intent with an action is only dispatched and returns START_NOT_STICKY. Without one (the
     * first start, the alarm from restartService, or a sticky restart with a null intent), the
     * service goes foreground and adds its windows. START_STICKY is returned even if that setup
     * threw.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("MainService", "onStartCommand");
        try {
            if (intent != null && intent.getAction() != null) {
                handleAction(intent);
                return START_NOT_STICKY;
            } else {
                // Runs before the permission check, so the notification shows even when no overlay
                // can be drawn.
                startForegroundNotification();
                // Without the draw-over-apps grant the system refuses overlay windows, so none is added.
                if (!OverlayPermission.canDrawOverlays(this)) {
                    return START_NOT_STICKY;
                }
                windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
                addSwipeView();
                addRootView();
                addBackgroundView();

                // Records in preferences that the service and its notification are on, then
                // broadcasts ACTION_UPDATE_SETTING_UI so receivers of that action can refresh.
                ThemePrefs.putString(getApplicationContext(), "SERVICE_ON", "true");
                ThemePrefs.putString(getApplicationContext(), "NOTI_SERVICE", "true");
                getApplicationContext().sendBroadcast(new Intent("ACTION_UPDATE_SETTING_UI"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return START_STICKY;
    }

    @Override
    @SuppressLint("ShowToast")
    public void onTaskRemoved(Intent rootIntent) {

        // When the app's task is swiped away, restartService applies its own conditions to decide
        // whether to schedule a restart.
        restartService();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Blurs the system wallpaper off the main thread and shows it on the panel's wallpaper view.
     * blurScale and blurRadius are passed unchanged to BitmapBlur.blur.
     */
    class WallpaperBlurTask extends AsyncTask<Void, Void, Drawable> {

        private int blurRadius = 3;
        private float blurScale = 0.02f;

        @Override
        protected Drawable doInBackground(Void... voids) {
            return buildBlurredWallpaper();
        }

        @Override
        protected void onPostExecute(Drawable blurredWallpaper) {
            super.onPostExecute(blurredWallpaper);
            // The views may have been rebuilt or removed while the blur ran, so each one is
            // checked before use.
            if (blurredWallpaper != null && ServiceViewPager.wallpaperView != null && viewPager != null) {
                ServiceViewPager.wallpaperView.setImageDrawable(blurredWallpaper);

            }
        }


        private Drawable buildBlurredWallpaper() {
            try {
                Drawable old = WallpaperManager.getInstance(getApplicationContext()).getDrawable();
                if (old == null) {
                    return null;
                }
                // The cast throws if the wallpaper is not a BitmapDrawable; the Throwable catch
                // then returns null, and the view keeps its old image.
                Bitmap bitmap = ((BitmapDrawable) old).getBitmap();
                if (bitmap == null) {
                    // Without a bitmap or a blur result, the unblurred wallpaper is returned and
                    // shown instead.
                    return old;
                }
                Bitmap blurredBitmap = BitmapBlur.blur(bitmap, blurScale, blurRadius);
                if (blurredBitmap == null) {
                    return old;
                }
                return new BitmapDrawable(resources, blurredBitmap);
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /**
     * Handles the broadcasts registered in onCreate, in this order: a PLAY_PAUSE extra syncs the
     * play button, screen-off closes the panel, update extras reload the song, and the remaining
     * actions apply theme, opacity or notification changes. Exceptions are printed and dropped.
     */
    class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (viewPager != null) {
                    String action = intent.getAction();
                    if (intent.hasExtra("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                        if (app.isInitialized()) {
                            if (app.getMusicService().getMediaPlayer().isPlaying()) {
                                viewPager.setPlaying(true, null);
                            } else {
                                viewPager.setPlaying(false, null);
                            }
                        }

                    } else {
                        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                            // On screen off, the panel closes. If the show-on-lock preference is
                            // set, the background and lock overlay are shown, and the wallpaper
                            // blur is refreshed.
                            hideWithAnimation(getApplicationContext());
                            if (Preferences.getInstance().getBoolean(PrefKey.SHOW_ON_LOCK, false)) {
                                backgroundView.setVisibility(View.VISIBLE);
                                showLockScreen();
                            }
                            if (!ThemePrefs.getString(getApplicationContext(), "soglacho_prover").equalsIgnoreCase("true")) {
                                new WallpaperBlurTask().execute();
                            }

                        } else if (intent.hasExtra("JUST_UPDATE_UI") || intent.hasExtra("UP_DATE_NOWACTIVITY_UI")) {
                            updateNowPlaying();
                            viewPager.refreshNowPlaying();
                        } else {
                            if (intent.getAction().equals("CUSTOM_ACTION_CHANGE_THEME")) {
                                viewPager.applyTheme(intent.getStringExtra("new_theme"));
                            } else if ("NOTI_SERVICE".equalsIgnoreCase(action)) {
                                // This broadcast takes the service out of the foreground and
                                // removes its notification.
                                stopForegroundNotification();
                            } else if ("CUSTOM_ACTION_CHANGE_OPACITY".equalsIgnoreCase(action)) {
                                // A missing extra falls back to 90.
                                viewPager.applyOpacity(intent.getIntExtra("new_opa", 90));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
