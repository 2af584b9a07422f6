/*
 * Makes every setRoundedCorners call go through setCornerColor, so the corner flags are set and
 * the paint is switched to black while its alpha is kept.
 */
package com.wellavik.musicplayer.ss.slc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * RoundedCornerLinearLayout whose corners are always black.
 */
public class RoundedCornerBlackLinearLayout extends RoundedCornerLinearLayout {

    public RoundedCornerBlackLinearLayout(Context context) {
        this(context, null);
    }

    public RoundedCornerBlackLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setRoundedCorners(int corners) {
        // Routing through setCornerColor rather than the parent's setRoundedCorners also puts the
        // colour back to black after any earlier setCornerColor call, and it keeps the alpha set
        // through setAlpha.
        setCornerColor(corners, Color.BLACK);
    }
}
