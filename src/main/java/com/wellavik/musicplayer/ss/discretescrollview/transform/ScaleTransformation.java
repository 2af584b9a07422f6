/*
 * Sets an item's X and Y scale on a straight line in the absolute position, and the nested Builder
 * fills the two end values in on one shared instance. With the defaults, scale falls 0.2 for each
 * whole step away from zero.
 */
package com.wellavik.musicplayer.ss.discretescrollview.transform;

import android.view.View;

/**
 * Scales the centred item to maxScale and items one place away to minScale.
 */
public class ScaleTransformation implements DiscreteScrollItemTransformer {
    private float maxScale = 1f;
    private float minScale = 0.8f;

    @Override
    public void transformItem(View item, float position) {
        // There is no clamp, so the line carries on past one step: with 1 and 0.8, position 0.5
        // gives 0.9, and position -2 gives 1 - 0.2 * 2 = 0.6.
        float scale = maxScale - (maxScale - minScale) * Math.abs(position);
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        /**
         * Every setter and build() work on this one object, so a setter called after build() still
         * changes the transformation already handed out.
         */
        private final ScaleTransformation transformation = new ScaleTransformation();

        public Builder setMaxScale(float scale) {
            transformation.maxScale = scale;
            return this;
        }

        public Builder setMinScale(float scale) {
            transformation.minScale = scale;
            return this;
        }

        public ScaleTransformation build() {
            return transformation;
        }
    }
}
