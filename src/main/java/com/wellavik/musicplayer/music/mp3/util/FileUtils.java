package com.wellavik.musicplayer.music.mp3.util;

import android.provider.MediaStore;

import com.wellavik.musicplayer.music.mp3.Common;

import java.io.File;

public class FileUtils {

    /** Deletes the file and its media store entry, so the library no longer lists it. */
    public static boolean deleteFile(File file) {
        Common.getAppContext().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
        return file.delete();
    }
}
