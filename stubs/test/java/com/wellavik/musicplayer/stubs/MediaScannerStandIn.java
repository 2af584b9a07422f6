// Stand-in for the device's media scanner: a Robolectric shadow of MediaScannerConnection.scanFile (registered in
// src/test/resources/robolectric.properties) that reads each path again into its row of MediaStoreStandIn.
package com.wellavik.musicplayer.stubs;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) MediaStoreStandIn.scan(path);
    }
}
