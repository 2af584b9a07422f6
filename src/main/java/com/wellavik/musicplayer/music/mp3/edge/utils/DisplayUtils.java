/*
 * Stateless static helpers used across the player: converting dp to pixels, reading screen and
 * navigation-bar sizes, checking for or starting the music service, launching a purchase, and
 * decoding or circle-cropping bitmaps. No fields are kept, so the methods can be called in any
 * order from any component that has a Context.
 */
package com.wellavik.musicplayer.music.mp3.edge.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.WindowManager;

import com.wellavik.musicplayer.music.mp3.edge.billing.BillingManager;
import com.wellavik.musicplayer.music.mp3.edge.service.MainService;

public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        // Scales by the display density and rounds to the nearest pixel, so 8 dp at density 2.75
        // gives 22 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    // 0 when the system defines no navigation bar height.
    public static int getNavigationBarHeight(Context context) {
        // Looks the dimension up by name among the platform's own resources. getIdentifier returns
        // 0 when the dimension is not defined, and the next line turns that into a height of 0.
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the fully qualified class name against every running service the system
        // reports, and returns on the first match.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void startMainService(Context context) {
        context.startService(new Intent(context, MainService.class));
    }

    public static void startDonation(BillingManager billing, Activity activity) {
        billing.purchase("soglacho_prover");
    }

    public static Bitmap decodeBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        // The output is a square whose side is the shorter edge, so a 300×200 bitmap gives a
        // 200×200 result.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was already drawn, so everything
        // outside the circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offset on the longer edge is negative, which centres the source. A 300-wide image
        // starts at x = -50, so its middle 200 columns fill the circle.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }
}
