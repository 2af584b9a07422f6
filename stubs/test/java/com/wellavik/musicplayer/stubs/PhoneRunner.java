// Stand-in for a phone: starts the app under Robolectric on a folder of audio files (see README, the start command).
// Arguments (system property run.args): MUSIC_DIR [ACTIVITY_CLASS [key=value extras...]]
package com.wellavik.musicplayer.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric with MediaStoreStandIn installed on the given folder and
 * storage permissions granted, then runs up to five activities in turn, each being the next one
 * the previous activity started. For each activity it advances the main looper clock in 250 ms
 * steps, prints the non-empty texts of visible views, and saves a PNG of the window under
 * target/screens, numbered by the screens counter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PhoneRunner {
    private int screens;

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("run.args", "").trim().split("\\s+");
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install(new File(args[0]).getAbsoluteFile());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent;
        if (args.length > 1) {
            intent = new Intent(app, Class.forName(args[1]));
            for (int i = 2; i < args.length; i++) {
                String[] kv = args[i].split("=", 2);
                intent.putExtra(kv[0], kv[1]);
            }
        } else {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        for (int hops = 0; intent != null && hops < 5; hops++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            passTime(activity);
            show(activity);
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /** Lets the app's clock run (the splash waits 2 s) while its background work finishes. */
    private static void passTime(Activity activity) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
            if (activity.isFinishing() && i > 12) break;
        }
    }

    private void show(Activity activity) throws Exception {
        System.out.println("== screen " + (++screens) + ": " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + screens + "-" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream s = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, s);
        }
        System.out.println("   saved " + out);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
