/*
 * Empty FileProvider subclass; all of its behaviour is FileProvider's own.
 */
package com.wellavik.musicplayer.music.mp3;

import android.annotation.SuppressLint;
import android.support.v4.content.FileProvider;

@SuppressLint("Registered")
public class GenericFileProvider extends FileProvider {
}
