/*
 * Caches typefaces by name in a static map, so a font from assets/fonts/NAME.ttf is created on the
 * first request and the same Typeface is returned afterwards.
 */
package com.wellavik.musicplayer.music.mp3.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Fonts from assets/fonts/NAME.ttf, loaded once each.
 */
public class FontUtils {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface getTypeface(Context context, String name) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            cache.put(name, typeface);
        }
        return typeface;
    }
}
