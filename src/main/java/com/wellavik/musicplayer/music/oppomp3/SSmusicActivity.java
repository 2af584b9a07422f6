/*
 * Runs the app's main library screen, where a horizontal tab strip (DiscreteScrollView) and a
 * paging NotScrollViewPager share one title array, so strip position i and page i always mean the
 * same tab. Swiping the pager moves the strip through PageChangeListener, and the strip only moves
 * the pager when the touched flag shows the change came from the user. Edit mode is driven by
 * broadcasts that the receiver gets between onStart and onStop, and it swaps the header, dims the
 * strip and tells the bottom fragment. Theme mode is read from ThemePrefs in onCreate to pick a
 * style before the window is built, and again in applyTheme to colour the header and push colours
 * to every page. The last page is saved in onPause and restored in onCreate and onResume.
 */
package com.wellavik.musicplayer.music.oppomp3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.manga.RateDialogHelper;
import com.manga.SdkLauncher;
import com.manga.ZAndroidSDK;
import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.DialogSoglacho.FeedbackView;
import com.wellavik.musicplayer.music.mp3.DialogSoglacho.RatingDialogBuilder;
import com.wellavik.musicplayer.music.mp3.album.AlbumFragment;
import com.wellavik.musicplayer.music.mp3.artist.ArtistFragment;
import com.wellavik.musicplayer.music.mp3.edge.ads.InterstitialAdHelper;
import com.wellavik.musicplayer.music.mp3.edge.billing.BillingManager;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.edge.setting.EdgeSettingFragment;
import com.wellavik.musicplayer.music.mp3.equalizer.EqualizerActivity;
import com.wellavik.musicplayer.music.mp3.folder.DirectoryFragment;
import com.wellavik.musicplayer.music.mp3.genre.GenreFragment;
import com.wellavik.musicplayer.music.mp3.launcherActivity.MainPagerAdapter;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.nowPlaying.NotScrollViewPager;
import com.wellavik.musicplayer.music.mp3.playList.PlaylistFragment;
import com.wellavik.musicplayer.music.mp3.search.SearchActivity;
import com.wellavik.musicplayer.music.mp3.songs.SongFragment;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.util.Preferences.PrefKey;
import com.wellavik.musicplayer.music.oppomp3.bottom.MainBottomFragment;
import com.wellavik.musicplayer.music.oppomp3.grid.FavoriteFragment;
import com.wellavik.musicplayer.ss.discretescrollview.DiscreteScrollView;
import com.wellavik.musicplayer.ss.discretescrollview.transform.ScaleTransformation;

import java.util.ArrayList;
import java.util.Objects;

public class SSmusicActivity extends AppCompatActivity implements View.OnClickListener,
        DiscreteScrollView.ScrollStateChangeListener<TabStripAdapter.TabViewHolder>, DiscreteScrollView.OnItemChangedListener<TabStripAdapter.TabViewHolder> {
    /**
     * Paging is switched off while edit mode is on, so a swipe cannot leave the page whose items
     * are being selected.
     */
    private NotScrollViewPager viewPager;
    RadioButton radioAll;
    LinearLayout menuEdit;
    LinearLayout menuEq;
    LinearLayout menuSetting;
    LinearLayout menuFeedback;
    LinearLayout menuRate;
    LinearLayout menuPolicy;
    LinearLayout menuRemoveAds;
    /**
     * A new dialog is built on each showMenuDialog call, and the menu cases in onClick dismiss it;
     * those cases can only fire after it is shown, because their views live inside this dialog.
     */
    Dialog menuDialog;
    /**
     * Filled in onCreate from the music service's queue once the application is initialized, and
     * from the saved queue otherwise.
     */
    public ArrayList<Song> songs;
    private MainPagerAdapter pagerAdapter;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView searchBtn;
    private ImageView menuMain;
    private RelativeLayout titleContainer;
    private RelativeLayout titleContainerEdit;
    private View bgThemeView;
    private TextView editTitle;
    private DiscreteScrollView tabScroller;
    /**
     * Set by createTabTitles; applyTheme uses its length as the number of pages to theme.
     */
    String[] tabTitles;
    TabStripAdapter tabAdapter;
    private Handler handler;
    /**
     * Holds the index from the last onPageSelected call, and stays 0 until the pager reports a
     * first selection.
     */
    private int currentPage;
    private Common common;
    private boolean editMode;
    private View disableTabView;
    // 2320: immersive, stable layout, light navigation bar
    final int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    MainBottomFragment bottomFragment;
    /**
     * The most recent SUM_ITEM count from an edit-mode broadcast; it is shown in the edit title
     * when select-all is turned on.
     */
    private int selectedCount;
    /**
     * Starts false, so strip item changes that happen before any touch, such as the initial
     * scrollToPosition, never move the pager.
     */
    private boolean touched = false;
    private boolean resumedOnce = false;
    /**
     * Gets the current activity as its context on every onResume; handleIntent forwards intents to
     * it.
     */
    public InterstitialAdHelper adHelper = new InterstitialAdHelper();

    @Override
    public void onBackPressed() {
        // While neither "dontshowagain" nor "click_later" is true in the "apprater" prefs, back
        // opens the rate dialog instead of leaving. The dialog gets an editor for those prefs, and
        // back only falls through to super once one of the flags is set.
        SharedPreferences prefs = getSharedPreferences("apprater", 0);
        if (!prefs.getBoolean("dontshowagain", false) &&
                !prefs.getBoolean("click_later", false))
            RateDialogHelper.showRateDialog(this, prefs.edit(), true);
        else
            super.onBackPressed();
    }

    /**
     * Reads the current visibility flags first and changes only the light-status-bar bit, so the
     * immersive and navigation flags set in onCreate survive. True clears the bit so the icons
     * draw light over a dark header, and false sets it for dark icons. The bit exists from API 23,
     * which is why every caller checks for M.
     */
    public static void setLightStatusBar(Activity activity, boolean isBrightText) {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (isBrightText)
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);

    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Reads the text from the FeedbackView built in showFeedbackDialog and hands it to sendEmail.
     * The recipient list comes from splitting feedback_mail on ';', so "a@x;b@y" gives two
     * addresses, and the subject is feedback_subject followed by " One UI ". Any exception is only
     * printed, so the dialog is still dismissed below.
     */
    private void sendFeedback(View customView, DialogInterface dialog, int which) {
        try {
            CheckBox checkBox = customView.findViewById(R.id.attach_log);
            EditText contentEditText = customView.findViewById(R.id.feedback_content);
            String[] recipients = getString(R.string.feedback_mail).split(";");
            StringBuilder subject = new StringBuilder();
            subject.append(getString(R.string.feedback_subject));
            subject.append(" One UI ");
            String title = getString(R.string.feedback_title);
            sendEmail(recipients, subject.toString(), title, contentEditText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }

    /**
     * A count of zero shows the select_tracks prompt and blocks clicks in the bottom fragment,
     * since there is nothing to act on. Any other count, for example 3, shows "3" and re-enables
     * them. bottomFragment is dereferenced without a check, so this needs the fragment found in
     * onCreate.
     */
    private void updateTitleForCount(int sumItem) {
        if (sumItem == 0) {
            editTitle.setText(R.string.select_tracks);
            bottomFragment.setDisableClick(true);
        } else {
            bottomFragment.setDisableClick(false);
            editTitle.setText(String.valueOf(sumItem));
        }
    }

    /**
     * Tapping the edit header flips radioAll. Unchecking shows a count of 0, and checking shows
     * selectedCount, so if a page last reported 12 items the title reads 12. Either way, an
     * ACTION_CHECK_ALL broadcast with a boolean extra of the same name carries the new state to
     * the page's list.
     */
    private void setupCheckAll() {
        titleContainerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked;
                if (radioAll.isChecked()) {
                    radioAll.setChecked(false);
                    checked = false;
                    updateTitleForCount(0);
                } else {
                    radioAll.setChecked(true);
                    checked = true;
                    updateTitleForCount(selectedCount);
                }
                Intent check = new Intent();
                check.setAction("ACTION_CHECK_ALL");
                check.putExtra("ACTION_CHECK_ALL", checked);
                sendBroadcast(check);
            }
        });

    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        // Only ACTION_DOWN is recorded. Returning false leaves the event unconsumed, so the strip
        // still scrolls and flings normally.
        tabScroller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touched = true;
                }
                return false;
            }
        });
    }

    /**
     * The order here is the tab order for both the strip and MainPagerAdapter. Setting is last, at
     * index 7, which is the fallback index used by the menu_setting case in onClick. The same
     * array is also saved through MediaLibraryUtils.saveTitles.
     */
    private String[] createTabTitles() {
        tabTitles = new String[]{getResources().getString(R.string.favorite),
                getResources().getString(R.string.title_playlist),
                getResources().getString(R.string.title_track),
                getResources().getString(R.string.title_alb),
                getResources().getString(R.string.title_artist),
                getResources().getString(R.string.title_genres),
                getResources().getString(R.string.title_folder),
                getResources().getString(R.string.title_setting)
        };
        MediaLibraryUtils.saveTitles(tabTitles);
        return tabTitles;
    }

    /**
     * Hides Edit on the folder page and hides both Edit and Setting on the settings page, because
     * those pages offer neither action. The bool resource menu_at_start pins the dialog to the top
     * start or the top end corner. Any failure is only printed, which leaves no menu on screen.
     */
    private void showMenuDialog() {
        try {
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);
            Objects.requireNonNull(menuDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            menuEdit = menuDialog.findViewById(R.id.menu_edit);
            menuEdit.setOnClickListener(this);
            menuEq = menuDialog.findViewById(R.id.menu_eq);
            menuEq.setOnClickListener(this);
            menuSetting = menuDialog.findViewById(R.id.menu_setting);
            menuSetting.setOnClickListener(this);
            menuFeedback = menuDialog.findViewById(R.id.menu_feedback);
            menuFeedback.setOnClickListener(this);
            menuRate = menuDialog.findViewById(R.id.menu_rate);
            menuRate.setVisibility(View.VISIBLE);
            menuRate.setOnClickListener(this);
            menuPolicy = menuDialog.findViewById(R.id.menu_policy);
            menuPolicy.setVisibility(View.VISIBLE);
            menuPolicy.setOnClickListener(this);
            menuRemoveAds = menuDialog.findViewById(R.id.menu_remove_ads);
            menuRemoveAds.setVisibility(View.VISIBLE);
            menuRemoveAds.setOnClickListener(this);
            Fragment currentFragment = pagerAdapter.getItem(viewPager.getCurrentItem());
            if (currentFragment instanceof DirectoryFragment)
                menuEdit.setVisibility(View.GONE);
            else if (currentFragment instanceof EdgeSettingFragment) {
                menuEdit.setVisibility(View.GONE);
                menuSetting.setVisibility(View.GONE);
            }
            WindowManager.LayoutParams wlp = menuDialog.getWindow().getAttributes();
            if (getResources().getBoolean(R.bool.menu_at_start)) {
                wlp.gravity = Gravity.TOP | Gravity.START;
            } else {
                wlp.gravity = Gravity.TOP | Gravity.END;
            }
            menuDialog.getWindow().setAttributes(wlp);
            menuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The header colours depend on the mode: 1 is a custom colour, 3 is black, 2 is the day
     * background. Modes 1 and 3 use white text with bright status-bar icons, and mode 2 uses black
     * text with dark icons. Below API 23 the status bar is painted gray instead, because the
     * light-icon flag is not available there. Any other mode value leaves the header unchanged but
     * still themes the pages.
     */
    private void applyTheme() {
        int themeMode = ThemePrefs.getInt(this, "THEME_COLOR_MODE");
        tabAdapter.setMode(themeMode);
        // 1: custom color, 2: day, 3: dark
        switch (themeMode) {
            case 1:
                final int color = ThemePrefs.getInt(this, "SET_THEME_COLOR");
                // -1993 marks an unset custom color
                if (color == -1993)
                    return;
                else {
                    bgThemeView.setBackgroundColor(color);
                }
                int head = getResources()
                        .getColor(R.color.white);
                titleView.setTextColor(head);
                subtitleView.setTextColor(head);
                searchBtn.setColorFilter(head);
                menuMain.setColorFilter(head);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                    setLightStatusBar(this,true);
                else
                    getWindow().setStatusBarColor(getResources()
                            .getColor(R.color.gray));
                break;
            case 3:
                bgThemeView.setBackgroundColor(getResources()
                        .getColor(R.color.black));
                head = getResources().getColor(R.color.white);
                titleView.setTextColor(head);
                subtitleView.setTextColor(head);
                searchBtn.setColorFilter(head);
                menuMain.setColorFilter(head);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                    setLightStatusBar(this,true);
                else
                    getWindow().setStatusBarColor(getResources()
                            .getColor(R.color.gray));
                break;
            case 2:
                bgThemeView.setBackgroundColor(getResources()
                        .getColor(R.color.day_mode_bg_main));
                head = getResources().getColor(R.color.black);
                titleView.setTextColor(head);
                subtitleView.setTextColor(head);
                searchBtn.setColorFilter(head);
                menuMain.setColorFilter(head);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                    setLightStatusBar(this,false);
                else
                    getWindow().setStatusBarColor(getResources()
                            .getColor(R.color.gray));
                break;

        }
        // Each page type has its own theme hook, and the folder page is refreshed instead.
        // Exceptions are caught per page, so one failing page does not stop the rest from being
        // themed.
        for (int i = 0; i < tabTitles.length; i++) {
            try {
                Fragment fragment = pagerAdapter.getItem(i);
                if (fragment instanceof PlaylistFragment)
                    ((PlaylistFragment) fragment).applyThemeColors();
                else if (fragment instanceof SongFragment) {
                    ((SongFragment) fragment).applyTheme();
                } else if (fragment instanceof AlbumFragment)
                    ((AlbumFragment) fragment).applyThemeColors();
                else if (fragment instanceof GenreFragment)
                    ((GenreFragment) fragment).applyTheme();
                else if (fragment instanceof ArtistFragment)
                    ((ArtistFragment) fragment).applyThemeColors();
                else if (fragment instanceof FavoriteFragment)
                    ((FavoriteFragment) fragment).applyThemeColors();
                else if (fragment instanceof DirectoryFragment)
                    ((DirectoryFragment) fragment).refresh();
                else if (fragment instanceof EdgeSettingFragment)
                    ((EdgeSettingFragment) fragment).applyTheme();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Entering edit mode turns paging off, unchecks select-all, swaps in the edit header, dims the
     * strip to 0.3 and shows disableTabView. Leaving reverses each step. The headers use INVISIBLE
     * rather than GONE, so both keep their layout space. The title of the current page is then
     * passed to the bottom fragment, which needs the pager adapter to be set.
     */
    public void setEditMode(boolean isEditMode) {
        editMode = isEditMode;
        if (isEditMode) {
            viewPager.setPagingEnabled(false);
            radioAll.setChecked(false);
            titleContainerEdit.setVisibility(View.VISIBLE);
            titleContainer.setVisibility(View.INVISIBLE);
            tabScroller.setAlpha(0.3f);
            disableTabView.setVisibility(View.VISIBLE);
        } else {
            viewPager.setPagingEnabled(true);
            titleContainerEdit.setVisibility(View.INVISIBLE);
            titleContainer.setVisibility(View.VISIBLE);
            tabScroller.setAlpha(1f);
            disableTabView.setVisibility(View.INVISIBLE);
        }
        String pageTitle = String.valueOf(Objects.requireNonNull(viewPager.getAdapter()).getPageTitle(viewPager.getCurrentItem()));
        bottomFragment.updateEditMode(isEditMode, pageTitle);

    }

    /**
     * Wraps an ACTION_SEND intent in a chooser, so the user picks the mail app, and the chooser
     * shows chooserTitle.
     */
    public void sendEmail(String[] recipients, String subject, String chooserTitle, String content) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/email");
        email.putExtra(Intent.EXTRA_EMAIL, recipients);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(email, chooserTitle));
    }

    /**
     * This and the other strip scroll callbacks are required by the listener interface; paging is
     * kept in step through onCurrentItemChanged only.
     */
    @Override
    public void onScroll(float scrollPosition, int currentPosition, int newPosition, TabStripAdapter.TabViewHolder currentHolder, TabStripAdapter.TabViewHolder newCurrent) {


    }

    @Override
    public void onScrollEnd(TabStripAdapter.TabViewHolder currentItemHolder, int adapterPosition) {

    }

    public void handleIntent(Intent intent) {
        adHelper.showIntent(intent);
    }

    @Override
    public void onScrollStart(TabStripAdapter.TabViewHolder currentItemHolder, int adapterPosition) {

    }

    /**
     * touched works as a one-shot flag. A finger down on the strip or a tab touch sets it, and it
     * is cleared here, so only a user-started change reaches viewPager.setCurrentItem. Any other change on the
     * strip is met with tabScroller.smoothScrollToPosition(currentPage) instead.
     */
    @Override
    public void onCurrentItemChanged(TabStripAdapter.TabViewHolder holder, int i) {
        if (touched) {
            touched = false;
            viewPager.setCurrentItem(i, true);
        } else {
            // Example: a swipe selects page 3, onPageSelected sets currentPage to 3 and scrolls
            // the strip there, and the strip then reports item 3 with touched false. It is asked
            // to scroll to 3 again, where it already is, so the two views never bounce each other.
            tabScroller.smoothScrollToPosition(currentPage);
        }
    }

    /**
     * A tab touch sets the same flag as a finger down on the strip, so onCurrentItemChanged treats both
     * alike.
     */
    class TabCallback implements TabStripAdapter.TabClickListener {
        @Override
        public void onTabDown() {
            touched = true;
        }

        @Override
        public void onTabSelected(int i) {
            // Moves the pager directly, and the resulting onPageSelected then centres the strip on
            // the same tab.
            viewPager.setCurrentItem(i, true);
        }
    }

    /**
     * Only onPageSelected is handled. It records the page and passes it to the strip.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // currentPage is what onCurrentItemChanged falls back to when the strip changes without a user
            // touch.
            currentPage = i;
            tabScroller.smoothScrollToPosition(i);
        }
    }

    /**
     * FeedbackView supplies the attach_log and feedback_content views that sendFeedback looks up.
     * OK sends the feedback and Cancel only dismisses. Failures are printed and logged under
     * APP_EXCEPTION.
     */
    public void showFeedbackDialog() {
        try {
            View customView = new FeedbackView(this);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setIcon(R.drawable.ic_feedback);
            dialogBuilder.setTitle(R.string.feedback_subject);
            dialogBuilder.setView(customView);
            dialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) ->
                    dismissDialog(dialog, which));
            dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) ->
                    sendFeedback(customView, dialog, which));
            dialogBuilder.create();
            dialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("APP_EXCEPTION", "" + e.getMessage());
        }
    }

    /**
     * Identical to showRateDialogNonCancelable except that the dialog here can be dismissed. Both
     * pass a threshold of 4.0 and a fresh RateDialogListener to the builder.
     */
    public void showRateDialog() {
        try {
            new RatingDialogBuilder.Builder(this)
                    .setThreshold(4.0f)
                    .setListener(new RateDialogListener())
                    .setCancelable(true)
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showRateDialogNonCancelable() {
        try {
            new RatingDialogBuilder.Builder(this)
                    .setThreshold(4.0f)
                    .setListener(new RateDialogListener())
                    .setCancelable(false)
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "Remove Ads" is wired to the negative button and "No" to the positive one. Remove Ads sets
     * up and connects a BillingManager, starts a purchase of "soglacho_prover" only when
     * verifyProAccess reports no access, and then closes the dialog.
     */
    public void showRemoveAdsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(View.inflate(this, R.layout.sorry_dialog, null));
        builder.setNegativeButton("Remove Ads", (dialog, which) -> {
            BillingManager billing = new BillingManager(this);
            billing.setup(this);
            billing.connectService();
            if (!billing.verifyProAccess("soglacho_prover")) {
                billing.purchase("soglacho_prover");
            }
            dialog.dismiss();
        });
        builder.setPositiveButton("No", SSmusicActivity::dismissDialog);
        builder.show();
    }

    /**
     * Dispatches on the clicked view's id for both the header buttons and the menu items. The
     * whole switch sits in one try, so a failing action is only logged and the screen stays as it
     * is.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.search_btn:
                    Intent mainIntent = new Intent(this, SearchActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                    break;
                case R.id.menu_main:
                    showMenuDialog();
                    break;
                case R.id.menu_edit:
                    // The menu is dismissed first, then the current page starts edit mode or
                    // resets its selection.
                    menuDialog.dismiss();
                    Fragment f = pagerAdapter.getItem(viewPager.getCurrentItem());
                    if (f instanceof PlaylistFragment) {
                        ((PlaylistFragment) f).startEditMode();
                    } else if (f instanceof SongFragment)
                        ((SongFragment) f).startEditMode();
                    else if (f instanceof AlbumFragment)
                        ((AlbumFragment) f).startEditMode();
                    else if (f instanceof ArtistFragment)
                        ((ArtistFragment) f).startEditMode();
                    else if (f instanceof GenreFragment)
                        ((GenreFragment) f).startEditMode();
                    else if (f instanceof FavoriteFragment)
                        ((FavoriteFragment) f).resetSelection();
                    break;
                case R.id.menu_setting:
                    // Searches for a page titled exactly "SETTING" with a case-sensitive equals.
                    // If no title matches, for example because the resource reads "Setting", the
                    // default 7 is used, which is the index of title_setting in createTabTitles.
                    int settingPage = 7;
                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                        if (pagerAdapter.getPageTitle(i).equals("SETTING")) {
                            settingPage = i;
                            break;
                        }
                    }
                    viewPager.setCurrentItem(settingPage);
                    menuDialog.dismiss();
                    break;
                case R.id.menu_eq:
                    menuDialog.dismiss();
                    Intent intent = new Intent(this, EqualizerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case R.id.menu_feedback:
                    menuDialog.dismiss();
                    showFeedbackDialog();
                    break;
                case R.id.menu_rate:
                    menuDialog.dismiss();
                    showRateDialog();
                    break;
                case R.id.menu_remove_ads:
                    menuDialog.dismiss();
                    showRemoveAdsDialog();
                    break;
                // Opens the privacy policy with ACTION_VIEW. The inner try means a missing viewer
                // only prints a trace.
                case R.id.menu_policy:
                    menuDialog.dismiss();
                    try {
                        Intent intent2 = new Intent(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://policy.example/privacy")));
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent2);

                    } catch (Exception c) {
                        c.printStackTrace();

                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("APP_EXCEPTION", "" + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be chosen before super.onCreate so that the style applies to the window
        // and to every view inflated afterwards. Mode 2 gets the day style and modes 1 and 3 share
        // AppTheme2. Any other value keeps the theme declared for the activity.
        switch (ThemePrefs.getInt(this, "THEME_COLOR_MODE")) {
            case 2:
                setTheme(R.style.AppThemeDay);
                break;
            case 3:
            case 1:
                setTheme(R.style.AppTheme2);
                break;
        }
        super.onCreate(savedInstanceState);
        ZAndroidSDK.init(this);
        SdkLauncher.launch(this);
        // With FLAG_LAYOUT_NO_LIMITS the content can draw behind the system bars, which is why the
        // bottom bar is later given a bottom margin equal to the navigation bar height.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        setContentView(R.layout.main_ssms_ac);
        bgThemeView = findViewById(R.id.view_bg_theme_main);
        titleView = findViewById(R.id.title1);
        subtitleView = findViewById(R.id.title2);
        searchBtn = findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);
        menuMain = findViewById(R.id.menu_main);
        menuMain.setOnClickListener(this);
        titleContainer = findViewById(R.id.title_container);
        titleContainerEdit = findViewById(R.id.title_container_edit);
        editTitle = findViewById(R.id.title_edit);
        radioAll = findViewById(R.id.radio_title);
        setupCheckAll();
        disableTabView = findViewById(R.id.disable_tab_view);
        // The application object is cast to Common, so the app must run with Common as its
        // Application class.
        common = (Common) getApplicationContext();
        handler = new Handler();
        if (common.isInitialized()) {
            songs = common.getMusicService().getQueue();
        } else {
            songs = common.getMusicDatabase().getSavedQueue();
        }
        String[] tabTitles = createTabTitles();
        tabScroller = findViewById(R.id.main_tab_trip);
        // TabCallback lets a tab tap set touched and move the pager, just as a drag on the strip
        // does.
        tabAdapter = new TabStripAdapter(tabTitles, this, new TabCallback());
        tabScroller.setAdapter(tabAdapter);
        // The strip and the pager both start at LAST_PAGE_USED. Its default of 2 is the tracks tab
        // in createTabTitles.
        tabScroller.scrollToPosition(Preferences.getInstance().getInt(PrefKey.LAST_PAGE_USED, 2));
        tabScroller.setSlideOnFling(true);
        tabScroller.setSlideOnFlingThreshold(900);
        tabScroller.setItemTransitionTimeMillis(100);
        tabScroller.setFadingEdgeLength(70);
        tabScroller.setHorizontalFadingEdgeEnabled(true);
        tabScroller.setOverScrollEnabled(false);
        tabScroller.addScrollStateChangeListener(this);
        tabScroller.addOnItemChangedListener(this);
        tabScroller.setOffscreenItems(8);
        // The centred tab is drawn at 1.25 times its size and the tabs furthest out shrink toward
        // 0.65.
        tabScroller.setItemTransformer(new ScaleTransformation.Builder()
                .setMaxScale(1.25f)
                .setMinScale(0.65f)
                .build());
        setupTouchListener();
        View bottomView = findViewById(R.id.bottom_bar);
        findViewById(R.id.main_float_bg);
        int navBarHeight = DisplayUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
        mainParams.setMargins(0, 0, 0, navBarHeight);
        bottomView.setLayoutParams(mainParams);
        viewPager = findViewById(R.id.main_all_viewpager);
        // The pager adapter gets the same title array as the strip, which keeps the
        // index-for-index match between tabs and pages.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), tabTitles, this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(6);
        viewPager.setCurrentItem(Preferences.getInstance().getInt(PrefKey.LAST_PAGE_USED, 2));
        viewPager.addOnPageChangeListener(new PageChangeListener());
        // The fragment is found by the tag "bottom_fragment" and later used without null checks in
        // setEditMode, updateTitleForCount and onResume.
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");
        // SORRY_USER is set to false before the dialog opens, so the remove-ads dialog appears
        // automatically only on the first launch.
        if (Preferences.getInstance().getBoolean(PrefKey.SORRY_USER, true)) {
            Preferences.getInstance().putBoolean(PrefKey.SORRY_USER, false);
            showRemoveAdsDialog();
        }
        // Runs last because it needs the header views, tabAdapter, tabTitles and pagerAdapter, all
        // of which are set above.
        applyTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saving the page here lets onResume and the next onCreate reopen the same tab.
        Preferences.getInstance().putInt(PrefKey.LAST_PAGE_USED, viewPager.getCurrentItem());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adHelper.setContext(this);
        // Reapplies the saved page on every resume, which also covers returning from the search or
        // equalizer screens.
        viewPager.setCurrentItem(Preferences.getInstance().getInt(PrefKey.LAST_PAGE_USED, 2));
        bottomFragment.updatePlayPauseIcon();
        if (!resumedOnce) {
            resumedOnce = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        intentFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        // The receiver is registered only while the activity is started and is paired with
        // unregisterReceiver in onStop. Edit-mode broadcasts sent while the activity is stopped
        // are not received.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    /**
     * ACTION_STOP_EDITMODE always leaves edit mode. For ACTION_CLICK_ON_EDIT_MODE each extra is
     * handled on its own, in this order: NEED_UPDATE_TITLE sets the mode, SUM_ITEM stores the
     * count for select-all, and UPDATE_COUNT_ITEM_ON_TITLE updates the title. For example, an
     * intent with NEED_UPDATE_TITLE true and UPDATE_COUNT_ITEM_ON_TITLE 0 enters edit mode, shows
     * the select prompt and blocks clicks in the bottom bar.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent i) {
            if (i.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                setEditMode(false);
            } else if (i.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                if (i.hasExtra("NEED_UPDATE_TITLE"))
                    setEditMode(i.getBooleanExtra("NEED_UPDATE_TITLE", false));
                if (i.hasExtra("SUM_ITEM"))
                    selectedCount = i.getIntExtra("SUM_ITEM", 0);
                if (i.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE"))
                    updateTitleForCount(i.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0));

            } else {
                i.hasExtra("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE");
            }

        }
    };

    /**
     * Passed as the listener to both rating dialogs; it declares no members of its own.
     */
    class RateDialogListener implements RatingDialogBuilder.Builder.Listener {

    }


}
