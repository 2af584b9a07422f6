/*
 * A plain holder of the display fields for one favourite entry; every field is public and mutable,
 * and the constructor sets them all in the order they are declared.
 */
package com.wellavik.musicplayer.music.oppomp3.grid;

public class FavoriteEntry {

    public String title;
    public String callFromClass;
    public String adapterValue;
    public String imageUri;
    public String subTitle;
    public String artist;
    public String typeLabel;

    public FavoriteEntry(String title, String callFromClass, String adapterValue, String imageUri,
                         String subTitle, String artist, String typeLabel) {
        this.title = title;
        this.callFromClass = callFromClass;
        this.adapterValue = adapterValue;
        this.imageUri = imageUri;
        this.subTitle = subTitle;
        this.artist = artist;
        this.typeLabel = typeLabel;
    }
}
