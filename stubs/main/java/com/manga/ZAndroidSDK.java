// Stand-in for the outside ad SDK's entry point: no ads are loaded.
package com.manga;

import android.content.Context;

public class ZAndroidSDK {
    public static void init(Context context) {
    }
}
