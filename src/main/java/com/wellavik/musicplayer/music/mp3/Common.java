/*
 * Application subclass that holds process-wide state: a static application context and a
 * PlaybackController, both created in onCreate, plus a MusicService reference and an initialized
 * flag that other code sets. The static helpers format playback times, read the status bar height
 * and classify the screen from the screen_size resource and the current orientation. Those that go
 * through getAppContext need onCreate to have run first. onCreate also sets up the global
 * ImageLoader to cache images in memory and on disk at their exact scale, and turns its logging
 * off.
 */
package com.wellavik.musicplayer.music.mp3;

import android.content.Context;
import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.L;
import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.playback.PlaybackController;
import com.wellavik.musicplayer.music.mp3.services.MusicService;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

public class Common extends Application {

    /**
     * Null until onCreate assigns it; getAppContext, the screen helpers and getMusicDatabase all
     * read it.
     */
    private static Context appContext;
    public DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    private MusicService musicService;
    private PlaybackController playbackController;
    private boolean initialized = false;

    /**
     * Looks the platform dimension up by name; when the identifier is not found the lookup yields
     * 0 and the method returns 0 pixels.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Splits milliseconds into fields, pads each to two digits, and shows hours only when nonzero.
     * 3725000 gives secF 5, minF 2 and hoursF 1, so "01:02:05"; 125000 gives "02:05". Hours wrap
     * at 24, so whole days are dropped.
     */
    public static String formatTime(int mils) {
        String sec, min, hours;
        int secF, minF, hoursF;
        secF = (mils / 1000) % 60;
        minF = (mils / 60000) % 60;
        hoursF = (mils / 3600000) % 24;
        sec = ((secF < 10) ? "0" : "") + secF;
        min = ((minF < 10) ? "0" : "") + minF;
        hours = ((hoursF < 10) ? "0" : "") + hoursF;
        String time = (hoursF != 0 ? hours + ":" : "") + min + ":" + sec;
        // negative input yields a zero time
        return time.contains("-") ? "00:00" : time;
    }

    /**
     * Returns 1 when the display is wider than it is tall and 0 otherwise, so a square display
     * counts as portrait.
     */
    public static int getOrientation() {
        int orientation;
        if (getAppContext().getResources().getDisplayMetrics().widthPixels > getAppContext().getResources().getDisplayMetrics().heightPixels) {
            orientation = 1;
        } else {
            orientation = 0;
        }
        return orientation;
    }

    // even values for portrait, odd values for landscape, per screen_size bucket
    public static int getScreenSizeType() {
        boolean landscape;
        String screenSize = getAppContext().getResources().getString(R.string.screen_size);
        if (Common.getOrientation() == 1) {
            landscape = true;
        } else {
            landscape = false;
        }
        if (screenSize.equals("regular") && !landscape) {
            return 0;
        }
        if (screenSize.equals("regular") && landscape) {
            return 1;
        }
        if (screenSize.equals("small_tablet") && !landscape) {
            return 2;
        }
        if (screenSize.equals("small_tablet") && landscape) {
            return 3;
        }
        if (screenSize.equals("large_tablet") && !landscape) {
            return 4;
        }
        if (screenSize.equals("large_tablet") && landscape) {
            return 5;
        }
        if (screenSize.equals("xlarge_tablet") && !landscape) {
            return 6;
        }
        if (screenSize.equals("xlarge_tablet") && landscape) {
            return 7;
        }
        // Any other screen_size value falls back to 0, the same as a regular portrait screen.
        return 0;
    }

    /**
     * Only a regular landscape screen (type 1) gets 6; regular portrait and every tablet type get
     * 2.
     */
    public static int getLayoutType() {
        if (getScreenSizeType() == 0) {
            return 2;
        }
        if (getScreenSizeType() == 1) {
            return 6;
        }
        return 2;
    }

    public static boolean isRegularScreen() {
        return getScreenSizeType() == 0;
    }

    /**
     * The config makes displayOptions the default for every load that passes no options of its
     * own; ImageLoader.getInstance() has to be initialized like this before it can display images.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(displayOptions)
                .build();
        ImageLoader.getInstance().init(config);
        L.writeDebugLogs(false);
        L.disableLogging();
        L.writeLogs(false);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi gives 10 × 3 = 30 px.
     */
    public float dpToPixels(float dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * musicService stays null until this is called, and getMusicService returns whatever was set
     * last.
     */
    public void setMusicService(MusicService musicService) {
        this.musicService = musicService;
    }

    public void setInitialized(boolean value) {
        initialized = value;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public MusicService getMusicService() {
        return musicService;
    }

    public MusicDatabase getMusicDatabase() {
        return MusicDatabase.getInstance(appContext);
    }

    public PlaybackController getPlaybackController() {
        return playbackController;
    }

    public Preferences getSettings() {
        return Preferences.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is assigned before the controller is built, so the controller and the static
        // helpers both see a non-null context.
        appContext = getApplicationContext();
        playbackController = new PlaybackController(appContext);
        initImageLoader();
        L.writeDebugLogs(false);
    }
}
