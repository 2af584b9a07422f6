/*
 * Builder collects the threshold, force and cancel options, build hands them to a
 * RatingDialogBuilder, and show decides whether to display the dialog. The stored SHOW_NEVER flag
 * is shared between show, which reads it, and the "never" and submit buttons, which write it.
 * onRated runs only from the submit button and chooses the intent to launch by comparing the
 * picked star count with the threshold.
 */
package com.wellavik.musicplayer.music.mp3.DialogSoglacho;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;

/**
 * Star rating dialog. A rating at or above the threshold opens the app's store page, a lower one
 * an email to the feedback address. Rating or "never" stores SHOW_NEVER="true" in the theme store;
 * after that only a forced dialog is shown.
 */
public class RatingDialogBuilder {

    private final Builder builder;

    private RatingDialogBuilder(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        final Context context = builder.context;
        // equalsIgnoreCase means "TRUE" also suppresses the dialog. When forceShow is set, the
        // stored flag is not read at all.
        if (!builder.forceShow && ThemePrefs.getString(context, "SHOW_NEVER").equalsIgnoreCase("true")) {
            return;
        }
        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        // A step size of 1 limits ratings to whole stars, so the comparison with the threshold is
        // between whole numbers such as 4.0 and 4.
        ratingBar.setStepSize(1f);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(ratingBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setView(frame)
                .setCancelable(builder.cancelable)
                .setPositiveButton(R.string.rate_submit, (dialog, which) -> onRated(ratingBar.getRating()))
                .setNeutralButton(R.string.rate_never, (dialog, which) -> ThemePrefs.putString(context, "SHOW_NEVER", "true"))
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }

    private void onRated(float rating) {
        Context context = builder.context;
        // The flag is stored before the activity starts, so the dialog stays suppressed even if no
        // app can handle the intent.
        ThemePrefs.putString(context, "SHOW_NEVER", "true");
        Intent intent;
        if (rating >= builder.threshold) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        } else {
            // Only the text before the first ';' of feedback_mail becomes the address; for
            // example, "a;b" gives "a".
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_mail).split(";")[0]));
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        }
        // NEW_TASK lets startActivity work when the builder's context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class Builder {
        private final Context context;
        /**
         * With the default of 4, ratings of 4 and 5 open the store page, and 0 to 3 open the
         * email.
         */
        private float threshold = 4f;
        private boolean forceShow;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setListener(Listener listener) {
            return this;
        }

        public Builder setForceShow(boolean forceShow) {
            this.forceShow = forceShow;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public RatingDialogBuilder build() {
            return new RatingDialogBuilder(this);
        }

        public interface Listener {
        }
    }
}
