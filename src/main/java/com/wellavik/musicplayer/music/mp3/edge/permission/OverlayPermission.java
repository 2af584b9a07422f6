/*
 * Checks for, and opens the settings screen for, permission to draw over other apps.
 */
package com.wellavik.musicplayer.music.mp3.edge.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class OverlayPermission {

    public static boolean canDrawOverlays(Context context) {
        // The version check keeps Settings.canDrawOverlays from being called before API 23, where
        // it doesn't exist.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static Intent getPermissionIntent(Context context, String packageName) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
    }
}
