package com.wellavik.musicplayer.music.mp3.util;

import java.io.File;

public class FileUtils {

    public static boolean deleteFile(File file) {
        return file.delete();
    }
}
