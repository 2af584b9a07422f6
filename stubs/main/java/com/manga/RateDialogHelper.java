// Stand-in for the outside SDK's rate prompt: records the answer in "apprater" (dontshowagain / click_later).
package com.manga;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

public class RateDialogHelper {

    /** With exitOnAnswer the activity finishes once the user has answered. */
    public static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor, final boolean exitOnAnswer) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate", (dialog, which) -> answer(activity, editor.putBoolean("dontshowagain", true), exitOnAnswer))
                .setNeutralButton("Later", (dialog, which) -> answer(activity, editor.putBoolean("click_later", true), exitOnAnswer))
                .setNegativeButton("No, thanks", (dialog, which) -> answer(activity, editor.putBoolean("dontshowagain", true), exitOnAnswer))
                .show();
    }

    private static void answer(Activity activity, SharedPreferences.Editor editor, boolean exitOnAnswer) {
        editor.commit();
        if (exitOnAnswer) activity.finish();
    }
}
