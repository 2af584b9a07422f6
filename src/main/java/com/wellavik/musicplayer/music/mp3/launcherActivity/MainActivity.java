/*
 * The main screen of the player: it hosts seven library tabs in a ViewPager, a side drawer of
 * tools and settings, and a stack of detail fragments laid over the tabs. Drawer items either
 * start another activity or open one of the small preference dialogs defined here, most of which
 * save a switch state through Preferences. A Handler-driven sleep timer counts seconds in
 * timerRemaining and pauses playback through the application object when it reaches zero. Back
 * presses unwind in order: detail fragments first, then the directory tab's path, then the drawer,
 * then the activity. On resume the background shows a stored image, or a blurred copy of the
 * wallpaper built by an AsyncTask.
 */
package com.wellavik.musicplayer.music.mp3.launcherActivity;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.DialogSoglacho.FeedbackView;
import com.wellavik.musicplayer.music.mp3.DialogSoglacho.RatingDialogBuilder;
import com.wellavik.musicplayer.music.mp3.activities.AlbumDetailFragment;
import com.wellavik.musicplayer.music.mp3.edge.billing.BillingManager;
import com.wellavik.musicplayer.music.mp3.edge.model.BitmapBlur;
import com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.VisualizerEffect;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.equalizer.EqualizerActivity;
import com.wellavik.musicplayer.music.mp3.folder.DirectoryFragment;
import com.wellavik.musicplayer.music.mp3.fragments.ArtistDetailFragment;
import com.wellavik.musicplayer.music.mp3.listeners.RefreshListener;
import com.wellavik.musicplayer.music.mp3.playList.PlaylistDetailFragment;
import com.wellavik.musicplayer.music.mp3.search.SearchActivity;
import com.wellavik.musicplayer.music.mp3.setting.SettingsAppearanceFragment;
import com.wellavik.musicplayer.music.mp3.setting.SettingsMusicLibraryFragment;
import com.wellavik.musicplayer.music.mp3.songCutter.activities.RecordActivity;
import com.wellavik.musicplayer.music.mp3.songCutter.activities.RingdroidSelectActivity;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

import java.util.ArrayList;
import java.util.Objects;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        HmsPickerDialogFragment.HmsPickerDialogHandlerV2,
        RefreshListener {
    final int
            requestCode = 3846;

    /**
     * Adapter over the seven tab fragments; the sort handlers look pages up in it by title and
     * call reload() on them.
     */
    public MainPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    // Counts the sleep timer down once a second and pauses playback when it reaches zero.
    private Runnable
            timerTask = new Runnable() {
        @Override
        public void run() {
            timerRemaining--;
            if (timerText != null) {
                timerText.setText(MediaUris.formatTime(context, timerRemaining));
            }
            timerHandler.postDelayed(this, 1000);
            if (timerRemaining == 0) {
                if (app.isInitialized()) {
                    app.getPlaybackController().pause();
                }
                Toast.makeText(context, R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                timerHandler.removeCallbacks(this);
            }
        }
    };
    /**
     * Overlay view whose alpha onResume sets from the stored percentage, or to 0.5 when loading
     * the background fails.
     */
    View
            floatBackground;
    DrawerLayout
            drawerLayout;
    AlertDialog
            guideDialog;
    RelativeLayout
            mainParent;
    private Context
            context;
    private Common
            app;
    /**
     * Detail fragments added on top of the tabs by addFragment, newest last; onBackPressed removes
     * them from the end one per press.
     */
    private ArrayList<Fragment>
            fragmentStack;
    private AppBarLayout
            appBarLayout;
    /**
     * The menu last passed to onPrepareOptionsMenu, kept so refreshToolbar can rebuild it outside
     * the framework callback.
     */
    private Menu
            optionsMenu;
    private TabLayout
            tabLayout;
    private Resources
            resources;
    private Toolbar
            toolbar;
    private ImageView
            backgroundImage;
    /**
     * Created in onCreate on the main thread, so timerTask runs there and can touch views
     * directly.
     */
    private Handler
            timerHandler;
    /**
     * Seconds left on the sleep timer; zero or less means no timer, which decides whether
     * showSleepTimerDialog shows the countdown or the picker.
     */
    private int
            timerRemaining;
    /**
     * Countdown label inside the most recent timer dialog; it stays null until that dialog is
     * first shown, and timerTask skips the update while it is null.
     */
    private TextView
            timerText;

    /**
     * Negative-button handler for the running-timer dialog; the timer keeps counting because
     * nothing is removed from the handler.
     */
    private static void onDialogIgnored(DialogInterface dialogInterface, int n) {
    }

    /**
     * Rebuilds the options menu for the current tab and keeps the home icon and logo hidden in the
     * action bar.
     */
    private void refreshToolbar(View view) {
        onPrepareOptionsMenu(optionsMenu);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
    }

    /**
     * Sends the typed feedback by mail to every address in the feedback_mail string, which holds
     * them separated by ';'. Any failure while reading the views or starting the chooser is
     * printed, and the dialog is dismissed either way.
     */
    private void submitFeedback(View feedbackView, DialogInterface dialogInterface, int n) {
        try {
            CheckBox checkBox = feedbackView.findViewById(R.id.attach_log);
            EditText editText = feedbackView.findViewById(R.id.feedback_content);

            sendEmail(getString(R.string.feedback_mail).split(";"), getString(R.string.feedback_subject), getString(R.string.feedback_title), editText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialogInterface.dismiss();
    }

    /**
     * Stores the switch position as the fade-volume setting when Ok is pressed; closing the dialog
     * any other way leaves the setting unchanged.
     */
    private static void onFadeEffectConfirmed(Switch switchView, DialogInterface dialogInterface, int n) {
        if (switchView.isChecked()) {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, true);
        } else {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false);
        }
        dialogInterface.dismiss();
    }

    // Opens the tab chosen as startup screen in the settings.
    private void restoreStartupScreen(String[] tabLabels) {
        // The stored value is compared case-insensitively with the tab titles; with no stored
        // value "EDGE" matches position 0, and a value that matches nothing leaves the pager on
        // its first page.
        String defaultPage = PreferenceManager.getDefaultSharedPreferences(Common.getAppContext()).getString("preference_key_startup_screen", "EDGE");
        for (int tabPosition = 0; tabPosition < tabLabels.length; tabPosition++) {
            if (tabLabels[tabPosition].equalsIgnoreCase(defaultPage)) {
                viewPager.setCurrentItem(tabPosition);
                break;
            }
        }
    }

    /**
     * Cancels the pending tick and zeroes the count, so the next call to showSleepTimerDialog
     * offers the picker again.
     */
    private void onTimerStopClicked(DialogInterface dialogInterface, int n) {
        timerHandler.removeCallbacks(timerTask);
        timerRemaining = 0;
    }

    /**
     * Turning the lock-screen option on only sticks when the ThemePrefs flag SERVICE_ON reads
     * "true"; otherwise the setting is written as false and a long toast explains what is needed.
     * Turning the switch off always writes false.
     */
    private void onLockScreenConfirmed(Switch switchView, DialogInterface dialogInterface, int n) {
        if (switchView.isChecked()) {

            if (!ThemePrefs.getString(this, "SERVICE_ON").equalsIgnoreCase("true")) {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false);
                Toast.makeText(this, getResources().getString(R.string.lock_need_guide), Toast.LENGTH_LONG).show();
            } else {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, true);
            }
        } else {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false);
        }
        dialogInterface.dismiss();
    }

    private static void onDismissClicked(DialogInterface dialogInterface, int n) {
        dialogInterface.dismiss();
    }

    /**
     * A fresh BillingManager is built, set up and connected on each press; if verifyProAccess
     * reports the "soglacho_prover" item as owned, only a toast is shown, otherwise the purchase
     * flow for that item starts.
     */
    private void onRemoveAdsConfirmed(DialogInterface removeInterface, int n) {
        BillingManager billing = new BillingManager(this);

        billing.setup(this);
        billing.connectService();

        if (!billing.verifyProAccess("soglacho_prover")) {
            billing.purchase("soglacho_prover");
        } else {
            Toast.makeText(this, "You are Pro version", Toast.LENGTH_LONG).show();
        }
        removeInterface.dismiss();
    }

    private static void onProblemDismissed(DialogInterface dialogInterface, int n) {
        dialogInterface.dismiss();
    }

    /**
     * Pressing Ok clears SORRY_USER, so showSorryDialog stops appearing on later launches.
     */
    private static void onSorryConfirmed(DialogInterface dialog, int which) {
        Preferences.getInstance().putBoolean(Preferences.PrefKey.SORRY_USER, false);
        dialog.dismiss();
    }

    private static void onCancelClicked(DialogInterface dialog, int n) {
        dialog.dismiss();
    }

    /**
     * The array order fixes each tab's position, and the same titles are matched literally by
     * onPrepareOptionsMenu and the sort handlers, so renaming or reordering one entry has to be
     * done in all of them.
     */
    private String[] createTabNames() {
        String[] tabNames = new String[]{"EDGE", "SONGS", "ALBUMS", "ARTISTS", "PLAYLISTS", "GENRES", "DIRECTORY"};
        MediaLibraryUtils.saveTitles(tabNames);
        return tabNames;
    }

    // Counts launches and offers the rating dialog on every second one.
    private void maybeShowRating() {
        if (!ThemePrefs.getString(this, "SHOW_NEVER").equalsIgnoreCase("true")) {
            int launchCount = ThemePrefs.getInt(this, "lunch_count");
            // A stored negative count is treated as zero before it is incremented.
            if (launchCount < 0) {
                launchCount = 0;
            }
            launchCount += 1;
            ThemePrefs.putInt(this, "lunch_count", launchCount);
            // Example: launches 1 and 3 only store the count; launches 2 and 4 also call
            // showRatingDialogDelayed, which builds the dialog with forceShow false.
            if (launchCount % 2 == 0) {
                showRatingDialogDelayed();
            }
        }
    }

    /**
     * Starts the launcher's home screen, leaving this activity in the background instead of
     * finishing it.
     */
    private void goHome() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Shown from onCreate only when the "soglacho_prover" flag is not "true" and SORRY_USER is
     * still at its default of true; pressing Ok clears that preference.
     */
    private void showSorryDialog() {
        if (!ThemePrefs.getString(this, "soglacho_prover").equalsIgnoreCase("true")) {
            if (Preferences.getInstance().getBoolean(Preferences.PrefKey.SORRY_USER, true)) {
                View sorryView = View.inflate(this, R.layout.sorry_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("Ok", (dialog, which) -> onSorryConfirmed(dialog, which));
                builder.setView(sorryView);
                builder.create();
                builder.show();
            }
        }
    }

    /**
     * Shown only while FIST_USER_GUIDE is true, which is its default; the dialog is kept in
     * guideDialog because the custom Ok button inside the inflated layout has to dismiss it and
     * clear the flag.
     */
    private void showUserGuide() {
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.FIST_USER_GUIDE, true)) {
            View guideView = View.inflate(this, R.layout.user_guide_dialog, null);
            Button okButton = guideView.findViewById(R.id.ok_guide);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    guideDialog.dismiss();
                    Preferences.getInstance().putBoolean(Preferences.PrefKey.FIST_USER_GUIDE, false);
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(guideView);
            guideDialog = builder.create();
            // A transparent window background lets the inflated layout draw its own shape;
            // requireNonNull throws if the dialog has no window.
            Objects.requireNonNull(guideDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

            guideDialog.show();
        }
    }

    /**
     * Static help dialog with a single Ok button that only dismisses it.
     */
    private void showCommonProblems() {
        View problemView = View.inflate(this, R.layout.common_problem_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Ok", (dialog, which) -> onProblemDismissed(dialog, which));
        builder.setView(problemView);
        builder.create();
        builder.show();
    }

    /**
     * Reuses the sorry_dialog layout; the negative button carries the "Remove Ads" action and the
     * positive button only closes the dialog.
     */
    private void showRemoveAdsDialog() {
        View adsView = View.inflate(this, R.layout.sorry_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton("Remove Ads", (dialog, which) -> onRemoveAdsConfirmed(dialog, which));
        builder.setPositiveButton("No", (dialog, which) -> onDismissClicked(dialog, which));
        builder.setView(adsView);
        builder.create();
        builder.show();
    }

    /**
     * The switch starts from the stored SHOW_ON_LOCK value, default false, and is written back
     * only through onLockScreenConfirmed.
     */
    private void showLockScreenDialog() {
        View lockScreenView = View.inflate(this, R.layout.lock_screen_dialog, null);

        Switch lockScreenSwitch = lockScreenView.findViewById(R.id.button_lock_screen);
        lockScreenSwitch.setChecked(Preferences.getInstance().getBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Ok", (dialog, which) -> onLockScreenConfirmed(lockScreenSwitch, dialog, which));
        builder.setView(lockScreenView);
        builder.create();
        builder.show();
    }

    /**
     * The switch starts from FADE_VOLUME_EFFECT, default false, and Ok writes its state back.
     */
    private void showFadeVolumeDialog() {
        View fadeEffectView = View.inflate(this, R.layout.fade_volume_dialog, null);

        Switch fadeSwitch = fadeEffectView.findViewById(R.id.button_fade_effect);
        fadeSwitch.setChecked(Preferences.getInstance().getBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Ok", (dialog, which) -> onFadeEffectConfirmed(fadeSwitch, dialog, which));
        builder.setView(fadeEffectView);
        builder.create();
        builder.show();
    }

    /**
     * Callback from the hours-minutes-seconds picker opened by showSleepTimerDialog; reference and
     * isNegative are not used.
     */
    @Override
    public void onDialogHmsSet(int reference, boolean isNegative, int hours, int minutes, int seconds) {
        // Example: 0 h 5 min 30 s gives 330. The first post runs timerTask at once and takes it to
        // 329, then one tick per second follows, so playback pauses about 329 seconds after the
        // timer is set.
        timerRemaining = hours * 3600 + minutes * 60 + seconds;

        Toast.makeText(context, R.string.pause_timer_is_set, Toast.LENGTH_SHORT).show();
        timerHandler.post(timerTask);
    }

    /**
     * The addresses go in EXTRA_EMAIL as an array, and the chooser title is the one passed as
     * title; the mail body is content.
     */
    public void sendEmail(String[] emailAddress, String subject, String title, String content) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("text/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(emailIntent, title));
    }

    /**
     * Every branch returns true, so the drawer always treats the item as handled. Items that set
     * intent break out to the shared startActivity call below; dialog items return early, and
     * nav_skin and unknown ids do nothing.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.nav_equalizer:
                intent = new Intent(this, EqualizerActivity.class);
                break;
            case R.id.nav_library:
                intent = new Intent(this, SettingsMusicLibraryFragment.class);
                break;
            case R.id.nav_sleep:
                showSleepTimerDialog();
                return true;
            case R.id.nav_setting_appearance:
                intent = new Intent(this, SettingsAppearanceFragment.class);
                break;
            case R.id.nav_song_cutter:
                intent = new Intent(this, RingdroidSelectActivity.class);
                break;
            case R.id.nav_record:
                intent = new Intent(this, RecordActivity.class);
                break;
            // Feedback, rating and policy items open their own UI in place and return before the
            // shared startActivity.
            case R.id.nav_send:
                showFeedbackDialog();
                return true;
            case R.id.nav_rate:
                showRatingDialog();
                return true;
            case R.id.nav_policy:
                openPrivacyPolicy();
                return true;
            case R.id.nav_skin:
                return true;
            case R.id.nav_effect:
                intent = new Intent(this, VisualizerEffect.class);
                break;
            // Donation builds and connects its own BillingManager before handing it to
            // DisplayUtils.startDonation, the same setup sequence onRemoveAdsConfirmed uses.
            case R.id.nav_donate:
                BillingManager billing = new BillingManager(this);
                billing.setup(this);
                billing.connectService();
                DisplayUtils.startDonation(billing, this);
                return true;
            case R.id.nav_common_problem:
                showCommonProblems();
                return true;
            case R.id.nav_volume_fade_effect:
                showFadeVolumeDialog();
                return true;
            case R.id.nav_show_lock_screen:
                showLockScreenDialog();
                return true;
            case R.id.nav_remove_ads:
                showRemoveAdsDialog();
                return true;
            // Builds a plain-text share of the store link and reaches the shared startActivity
            // like the activity items.
            case R.id.nav_share:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.musicapp");
                break;
            default:
                return true;
        }
        startActivity(intent);
        return true;
    }

    /**
     * The fragment is added inside main_parent above the pager and pushed onto fragmentStack so
     * that a back press can close it. commit() runs asynchronously, while the list entry is added
     * at once.
     */
    public void addFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_parent, fragment);
        transaction.commit();
        fragmentStack.add(fragment);
    }

    /**
     * An ACTION_VIEW start fails when no app can open the link; the exception is printed and
     * nothing else happens.
     */
    public void openPrivacyPolicy() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
    }

    /**
     * FeedbackView supplies the message field and the attach-log checkbox that submitFeedback
     * reads back.
     */
    public void showFeedbackDialog() {
        try {
            View feedbackView = new FeedbackView(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_feedback);
            builder.setTitle(R.string.feedback_subject);
            builder.setView(feedbackView);
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> submitFeedback(feedbackView, dialog, which));
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rating dialog with forceShow true for explicit requests from the drawer and menu; the
     * automatic launch path uses showRatingDialogDelayed instead. The threshold value is passed
     * through to the builder unchanged.
     */
    public void showRatingDialog() {
        try {
            new RatingDialogBuilder.Builder(this)
                    .setThreshold(4.0f)
                    .setListener(new RatingDialogListener())
                    .setForceShow(true)
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int actionId, Intent intent) {
        super.onActivityResult(requestCode, actionId, intent);
    }

    @Override
    public void onBackPressed() {
        try {
            // The newest detail fragment is handled first: the three detail types get close(), and
            // any fragment is then dropped from the list, so one press removes exactly one entry.
            if (fragmentStack.size() > 0) {
                Fragment fragment = fragmentStack.get(fragmentStack.size() - 1);
                if (fragment instanceof AlbumDetailFragment) {
                    AlbumDetailFragment albumDetailFragment = (AlbumDetailFragment) fragment;
                    albumDetailFragment.close();
                }
                if (fragment instanceof PlaylistDetailFragment) {
                    PlaylistDetailFragment playlistDetailFragment = (PlaylistDetailFragment) fragment;
                    playlistDetailFragment.close();
                }
                if (fragment instanceof ArtistDetailFragment) {
                    ArtistDetailFragment artistDetailFragment = (ArtistDetailFragment) fragment;
                    artistDetailFragment.close();
                }
                // Removal from the list happens even for fragment types that have no close() call
                // here.
                fragmentStack.remove(fragment);
                return;
            }
            if (pagerAdapter.getFragment(viewPager.getCurrentItem()) instanceof DirectoryFragment) {
                DirectoryFragment directoryFragment = (DirectoryFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
                // At the root "/" the back press sends the user to the home screen; below it the
                // directory view moves up one level, and the press ends there.
                if (directoryFragment.getCurrentPath().equals("/")) {
                    // After going home, control falls through to the drawer check below, so the
                    // drawer is closed or the activity's normal back handling also runs.
                    goHome();
                } else {
                    directoryFragment.navigateUp();
                    return;
                }
            }

            // Fetched again here rather than taken from the field, so it works even if onCreate
            // failed before the field was set.
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                maybeShowRating();
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    /**
     * Each configuration change closes the drawer, leaving the scaled-down content shown only
     * while the drawer is open.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme follows the stored mode as on the main screen, before the views are inflated.
        int mode = ThemePrefs.getInt(this, "THEME_COLOR_MODE");
        if (mode == 2) setTheme(R.style.AppThemeDay);
        else if (mode == 1 || mode == 3) setTheme(R.style.AppTheme2);
        // setTheme has to come before super.onCreate and setContentView to affect the inflated
        // views; mode 2 picks the day theme, 1 or 3 the alternative one, and other values keep the
        // manifest theme.
        super.onCreate(bundle);
        setTitle(R.string.app_name_label);

        // The application object is cast to Common, which timerTask uses to reach the playback
        // controller.
        app = (Common) getApplicationContext();
        timerHandler = new Handler();

        setContentView(R.layout.activity_main_transparent);

        // The window goes fullscreen and the default action bar is hidden before the toolbar is
        // installed as the support action bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        backgroundImage = findViewById(R.id.bg_pro);
        floatBackground = findViewById(R.id.float_bg);
        mainParent = findViewById(R.id.main_parent);

        context = this;
        // fragmentStack must exist before any addFragment or onBackPressed call.
        fragmentStack = new ArrayList<>();
        tabLayout = findViewById(R.id.id_tabs);
        viewPager = findViewById(R.id.view_pager);

        // The pager is given its adapter before restoreStartupScreen, because setCurrentItem needs
        // the pages to exist.
        String[] tabLabels = createTabNames();
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), tabLabels, this);

        viewPager.setAdapter(pagerAdapter);
        restoreStartupScreen(tabLabels);
        // A limit of 7 keeps the six pages next to any tab alive, so every tab's fragment stays in
        // memory while the activity lives.
        viewPager.setOffscreenPageLimit(7);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager runs first so the tabs exist before MediaUris styles them.
        MediaUris.setupTabLayout(context, tabLayout);
        MediaUris.setupActivity(this);

        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.id_toolbar_container);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The drawer toggle listener set below replaces this one on the same toolbar.
        toolbar.setNavigationOnClickListener(view -> refreshToolbar(view));

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        try {
            NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        DrawerArrowDrawable toggle = new DrawerArrowDrawable(this);
        toolbar.setNavigationIcon(toggle);
        // Toggles the drawer from the toolbar button, opening it when closed and closing it when
        // open.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                } else {
                    drawerLayout.openDrawer(navigationView);
                }
            }
        });

        // A transparent scrim keeps the shrunken content fully visible beside the open drawer.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        // Shrinks the main content and moves it aside while the drawer slides open.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // slideOffset runs from 0 (closed) to 1 (open), so the content scales from 1.0
                // down to 0.7.
                float slideFactor = 0.3f;
                float scaleFactor = 1 - slideFactor * slideOffset;
                mainParent.setScaleX(scaleFactor);
                mainParent.setScaleY(scaleFactor);

                // Scaling happens around the view's centre, which pulls its left edge in by 0.15
                // of its width at full open; subtracting half the shrink puts that edge on the
                // drawer's right edge. Example: drawer 300 px, content 1000 px, open: 300 − 150 =
                // 150 px shift, and the left edge lands at 150 + 150 = 300.
                float transitionPositionX = drawerView.getWidth() * slideOffset - mainParent.getWidth() * (slideFactor * slideOffset) / 2;
                mainParent.setTranslationX(transitionPositionX);
            }
        });

        toolbar.setNavigationIcon(R.drawable.ic_nav);

        // The floating button sends a broadcast with the action "ACTION_SHUFF_ALL" and does
        // nothing else here.
        ImageView shuffAllButton = findViewById(R.id.shuff_all_float_button);
        shuffAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shuffleIntent = new Intent();
                shuffleIntent.setAction("ACTION_SHUFF_ALL");
                sendBroadcast(shuffleIntent);
            }
        });

        // Last step of setup, so the dialog appears over the fully built screen.
        showSorryDialog();
    }

    /**
     * All cases except search end at super.onOptionsItemSelected, whose result is returned. Each
     * sort case stores the new order or direction, reloads the tab titled for that list, and calls
     * invalidateOptionsMenu so onPrepareOptionsMenu redraws the check marks. Exceptions from any
     * case are printed, and the call still reaches super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        try {
            switch (menuItem.getItemId()) {
                case R.id.item_setting:
                    // Shows the one-time guide and opens the drawer together.
                    showUserGuide();
                    drawerLayout.openDrawer(Gravity.START);
                    break;

                case R.id.item_search:
                    startActivity(new Intent(this, SearchActivity.class));
                    return true;

                case R.id.item_rate:
                    showRatingDialog();
                    break;

                case R.id.item_feedback:
                    showFeedbackDialog();
                    break;

                case R.id.album_sort_type:
                    // The direction flips between " ASC" and " DESC", both with a leading space;
                    // since the default is " ASC", the first press stores " DESC".
                    if (Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                        Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_TYPE, " DESC");
                    } else {
                        Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_TYPE, " ASC");
                    }

                    // Scans all seven positions by title, so the right page is found wherever
                    // "ALBUMS" sits in the tab order.
                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("ALBUMS")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;

                case R.id.album_sort_name:
                    // Each album order case stores one of "album", "minyear", "numsongs",
                    // "album_key" or "artist"; onPrepareOptionsMenu maps the same strings back to
                    // menu items.
                    Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "album");

                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("ALBUMS")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;

                case R.id.album_sort_year:
                    Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "minyear");

                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("ALBUMS")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;

                case R.id.album_sort_no_of_songs:
                    Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "numsongs");

                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("ALBUMS")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;

                case R.id.album_sort_default:
                    Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "album_key");

                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("ALBUMS")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;

                case R.id.album_sort_artist:
                    Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "artist");

                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("ALBUMS")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;

                case R.id.artist_sort_type:
                    // Same direction toggle as the album case, on ARTIST_SORT_TYPE, reloading the
                    // "ARTISTS" page.
                    if (Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                        Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_TYPE, " DESC");
                    } else {
                        Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC");
                    }
                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("ARTISTS")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;

                case R.id.artist_sort_name:
                    // Artist order values are "artistName", "noOfAlbumsByArtist" and
                    // "noOfTracksByArtist"; onPrepareOptionsMenu checks them case-insensitively.
                    Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName");
                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("ARTISTS")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;

                case R.id.artist_sort_no_of_albums:
                    Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_ORDER, "noOfAlbumsByArtist");
                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("ARTISTS")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;

                case R.id.artist_sort_no_of_songs:
                    Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_ORDER, "noOfTracksByArtist");
                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("ARTISTS")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;

                case R.id.genre_sort_no_of_albums:
                    // Genre order values are "noOfAlbumsInGenre" and "genreName", with the
                    // direction toggled on GENRE_SORT_TYPE.
                    Preferences.getInstance().putString(Preferences.PrefKey.GENRE_SORT_ORDER, "noOfAlbumsInGenre");
                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("GENRES")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;

                case R.id.genre_sort_type:
                    if (Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                        Preferences.getInstance().putString(Preferences.PrefKey.GENRE_SORT_TYPE, " DESC");
                    } else {
                        Preferences.getInstance().putString(Preferences.PrefKey.GENRE_SORT_TYPE, " ASC");
                    }
                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("GENRES")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;

                case R.id.genre_sort_name:
                    Preferences.getInstance().putString(Preferences.PrefKey.GENRE_SORT_ORDER, "genreName");
                    for (int tabPosition = 0; tabPosition < 7; tabPosition++) {
                        if (pagerAdapter.getTabTitle(tabPosition).equals("GENRES")) {
                            pagerAdapter.getFragment(tabPosition).reload();
                        }
                    }
                    invalidateOptionsMenu();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPointerCaptureChanged(boolean b) {
    }

    /**
     * Rebuilds the whole menu on every call from the current tab's title, then marks the stored
     * sort direction and order as checked. Any failure, such as a missing tab, leaves the menu
     * empty but still returns the super result.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops repeated calls from stacking copies of the menu.
        menu.clear();
        optionsMenu = menu;

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // The menu follows the page shown in the pager, so changing tabs needs a later call to
            // update it.
            TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());
            if (tab.getText().equals("EDGE")) {
                getMenuInflater().inflate(R.menu.menu_edge, menu);
            } else if (tab.getText().equals("SONGS")) {
                getMenuInflater().inflate(R.menu.menu_song, menu);
            } else if (tab.getText().equals("ALBUMS")) {
                getMenuInflater().inflate(R.menu.menu_album, menu);

                // The direction item is checked for ascending and unchecked for descending.
                if (Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                    menu.findItem(R.id.album_sort_type).setChecked(true);
                } else {
                    menu.findItem(R.id.album_sort_type).setChecked(false);
                }

                // An order string that matches none of the five albums values leaves every order
                // item unchecked.
                String sortType = Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_ORDER, "album_key");
                if (sortType.equalsIgnoreCase("album_key")) {
                    menu.findItem(R.id.album_sort_default).setChecked(true);
                } else if (sortType.equalsIgnoreCase("album")) {
                    menu.findItem(R.id.album_sort_name).setChecked(true);
                } else if (sortType.equalsIgnoreCase("numsongs")) {
                    menu.findItem(R.id.album_sort_no_of_songs).setChecked(true);
                } else if (sortType.equalsIgnoreCase("minyear")) {
                    menu.findItem(R.id.album_sort_year).setChecked(true);
                } else if (sortType.equalsIgnoreCase("artist")) {
                    menu.findItem(R.id.album_sort_artist).setChecked(true);
                }
            } else if (tab.getText().equals("ARTISTS")) {
                getMenuInflater().inflate(R.menu.menu_artist, menu);

                if (Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                    menu.findItem(R.id.artist_sort_type).setChecked(true);
                } else {
                    menu.findItem(R.id.artist_sort_type).setChecked(false);
                }

                String sortType = Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName");
                if (sortType.equalsIgnoreCase("artistName")) {
                    menu.findItem(R.id.artist_sort_name).setChecked(true);
                } else if (sortType.equalsIgnoreCase("noOfAlbumsByArtist")) {
                    menu.findItem(R.id.artist_sort_no_of_albums).setChecked(true);
                } else if (sortType.equalsIgnoreCase("noOfTracksByArtist")) {
                    menu.findItem(R.id.artist_sort_no_of_songs).setChecked(true);
                }
            } else if (tab.getText().equals("PLAYLISTS")) {
                getMenuInflater().inflate(R.menu.menu_playlists, menu);
            } else if (tab.getText().equals("GENRES")) {
                getMenuInflater().inflate(R.menu.menu_genre, menu);

                if (Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                    menu.findItem(R.id.genre_sort_type).setChecked(true);
                } else {
                    menu.findItem(R.id.genre_sort_type).setChecked(false);
                }

                String sortType = Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_ORDER, "genreName");
                if (sortType.equalsIgnoreCase("genreName")) {
                    menu.findItem(R.id.genre_sort_name).setChecked(true);
                } else if (sortType.equalsIgnoreCase("noOfAlbumsInGenre")) {
                    menu.findItem(R.id.genre_sort_no_of_albums).setChecked(true);
                }
            } else {
                if (tab.getText().equals("DIRECTORY")) {
                    getMenuInflater().inflate(R.menu.menu_directory, menu);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Background order for the flagged ("soglacho_prover" = "true") case: a stored resource id,
     * then a stored URI, then stored bitmap bytes, and the blurred wallpaper only when none of
     * these exists. Without the flag the blurred wallpaper is always used.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            if (ThemePrefs.getString(this, "soglacho_prover").equalsIgnoreCase("true")) {
                // A positive stored int is used directly as a drawable resource id.
                if (ThemePrefs.getInt(getApplicationContext(), "IMAGE_MUSIC_LAYOUT") > 0) {
                    backgroundImage.setImageResource(ThemePrefs.getInt(getApplicationContext(), "IMAGE_MUSIC_LAYOUT"));
                } else if (!ThemePrefs.getString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_URI").equalsIgnoreCase("")) {
                    Uri imageUri = Uri.parse(ThemePrefs.getString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_URI"));
                    backgroundImage.setImageURI(imageUri);
                } else if (ThemePrefs.getImageData(this, "IMAGE_MUSIC_LAYOUT_BITMAP") == null) {
                    new WallpaperBlurTask().execute();
                    return;
                } else {
                    backgroundImage.setImageBitmap(DisplayUtils.decodeBitmap(ThemePrefs.getImageData(this, "IMAGE_MUSIC_LAYOUT_BITMAP")));
                }
                // ALPHA_MUSIC_LAYOUT is a percentage; for example 40 becomes an alpha of 0.4.
                floatBackground.setAlpha(((float) ThemePrefs.getInt(this, "ALPHA_MUSIC_LAYOUT")) / 100);
            } else {
                new WallpaperBlurTask().execute();
            }
        } catch (Exception e) {
            // Any failure while choosing the background falls back to a half-transparent overlay.
            floatBackground.setAlpha(0.5f);
            e.printStackTrace();
        }
    }

    /**
     * Same builder as showRatingDialog with forceShow false; it is reached from maybeShowRating on
     * every second launch.
     */
    public void showRatingDialogDelayed() {
        try {
            new RatingDialogBuilder.Builder(this)
                    .setThreshold(4.0f)
                    .setListener(new RatingDialogListener())
                    .setForceShow(false)
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A running timer (more than 0 s left) gets a countdown dialog with Stop; otherwise the time
     * picker opens, and its result comes back through onDialogHmsSet.
     */
    public void showSleepTimerDialog() {
        if (timerRemaining > 0) {
            View timerView = getLayoutInflater().inflate(R.layout.dialog_timer, null);

            LinearLayout setTimeLayout = timerView.findViewById(R.id.settime_layout);
            // The shared dialog_timer layout is switched to countdown mode by hiding the input and
            // service sections and showing the count.
            setTimeLayout.setVisibility(View.GONE);

            LinearLayout countTimerLayout = timerView.findViewById(R.id.time_count_layout);
            countTimerLayout.setVisibility(View.VISIBLE);

            LinearLayout lockScreenLayout = timerView.findViewById(R.id.button_on_service);
            lockScreenLayout.setVisibility(View.GONE);

            // Storing the label lets timerTask update this dialog each second until the timer
            // stops.
            timerText = timerView.findViewById(R.id.text_view_timer_dialog);
            new AlertDialog.Builder(this)
                    .setView(timerView)
                    .setPositiveButton(R.string.stop, (dialog, which) -> onTimerStopClicked(dialog, which))
                    .setNegativeButton(android.R.string.no, (dialog, which) -> onDialogIgnored(dialog, which))
                    .show();
        } else {
            // The picker is shown through the support fragment manager, and this activity receives
            // the chosen time as its HmsPickerDialogHandlerV2.
            new HmsPickerBuilder()
                    .setFragmentManager(getSupportFragmentManager())
                    .setStyleResId(R.style.MyCustomBetterPickerTheme)
                    .show();
        }
    }

    /**
     * Listener handed to both rating builders; it adds nothing to the builder's listener type.
     */
    class RatingDialogListener implements RatingDialogBuilder.Builder.Listener {

    }

    // Shows a blurred copy of the device wallpaper as the background.
    public class WallpaperBlurTask extends AsyncTask<Void, Void, Drawable> {
        /**
         * Passed as the radius and scale arguments of BitmapBlur.blur.
         */
        private int blurRadius = 20;
        private float blurScale = 0.1f;

        /**
         * Runs on the AsyncTask worker thread through doInBackground, so the wallpaper read and
         * the blur stay off the UI thread.
         */
        protected Drawable runInBackground(Void... params) {
            return loadWallpaperBlur();
        }

        /**
         * Runs on the UI thread from onPostExecute; a null result, from a failure or a missing
         * wallpaper, shows the bundled default background.
         */
        protected void showBlurredWallpaper(Drawable result) {
            super.onPostExecute(result);
            if (result != null) {
                backgroundImage.setImageDrawable(result);
            } else {
                backgroundImage.setImageResource(R.drawable.default_background);
            }
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            showBlurredWallpaper(result);
        }

        private Drawable loadWallpaperBlur() {
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                Drawable drawable = wallpaperManager.getDrawable();

                if (drawable == null) {
                    return drawable;
                }
                // A wallpaper that is not a BitmapDrawable throws ClassCastException here, which
                // the catch below turns into null and so into the default background.
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap == null) {
                    return drawable;
                }
                // When blurring returns null the unblurred wallpaper drawable is shown instead.
                Bitmap blurredBitmap = BitmapBlur.blur(bitmap, blurScale, blurRadius);
                if (blurredBitmap != null) {
                    return new BitmapDrawable(resources, blurredBitmap);
                }
                return drawable;
            } catch (Throwable throwable) {
                return null;
            }
        }
    }
}
