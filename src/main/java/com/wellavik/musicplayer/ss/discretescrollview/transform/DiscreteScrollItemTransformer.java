/*
 * Declares the single callback that adjusts a view from a float position.
 */
package com.wellavik.musicplayer.ss.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
