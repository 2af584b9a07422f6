// Stand-in for the outside ad SDK's launch call: shows nothing.
package com.manga;

import android.app.Activity;

public class SdkLauncher {
    public static void launch(Activity activity) {
    }
}
