package com.wellavik.musicplayer.music;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Small helpers the test classes share. */
public final class TestUtil {
    /** The test music folder (4 tagged MP3s, one in live/). */
    public static final File MUSIC = new File("src/test/resources/music").getAbsoluteFile();

    private TestUtil() {
    }

    /** The app keeps one MusicDatabase per process; each test gets a fresh one. */
    public static void resetDatabase() {
        ReflectionHelpers.setStaticField(MusicDatabase.class, "instance", null);
    }

    /** Copies the test music folder into to (for tests that change files) and returns to. */
    public static File copyMusic(File to) throws IOException {
        copy(MUSIC, to);
        return to;
    }

    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        for (File f : from.listFiles()) {
            if (f.isDirectory()) copy(f, new File(to, f.getName()));
            else Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Runs the main looper on through ms of clock time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets millis of clock time pass in 100 ms steps, giving background threads real time between them. */
    public static void passTime(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 100; i++) step();
    }

    /** Passes time in the same steps until the condition holds (at most 500 steps); tells whether it holds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) step();
        return condition.getAsBoolean();
    }

    private static void step() throws InterruptedException {
        idle(100);
        Thread.sleep(20);
    }

    /** The texts of the TextViews under view (itself included), in tree order; visibleOnly skips hidden branches. */
    public static List<String> texts(View view, boolean visibleOnly) {
        List<String> out = new ArrayList<>();
        collect(view, visibleOnly, out);
        return out;
    }

    private static void collect(View view, boolean visibleOnly, List<String> out) {
        if (visibleOnly && view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), visibleOnly, out);
        }
    }
}
