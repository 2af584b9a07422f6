/*
 * Loads a list of songs off the UI thread and feeds it to an AlbumAdapter as it grows. The mode
 * string picks the source. It can be MediaStore audio filtered by album or artist id, a genre or
 * playlist member list, all music, or tracks added within recent weeks. It can also be the
 * favorite, most-played or recently-played lists from the app database. queryTracks walks the
 * cursor, drops songs whose parent folder is marked hidden in Preferences, and publishes a
 * snapshot after each kept song. onProgressUpdate appends one song per snapshot to its own list,
 * and onPostExecute hands over the full result.
 */
package com.wellavik.musicplayer.music.oppomp3.loader;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.util.Log;

import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.oppomp3.adapter.AlbumAdapter;

import java.io.File;
import java.util.ArrayList;

public class MediaLoadTask extends AsyncTask<Void, ArrayList<Song>, ArrayList<Song>> {
	
	/**
	 * Songs already sent to the adapter during progress updates. It grows by one per update and is
	 * only touched on the UI thread.
	 */
	ArrayList<Song>songs;
	String mode;
	String value;
	AlbumAdapter callback;
	/**
	 * 
	 * @param mListener: adapter which will be notified of song retrieval
	 * @param mode : what is type of media being retrieved (e.g. albums, artists etc.)
	 * @param value : id of about which media needs to be retrieved (e.g. ID of Album)
	 */
	public MediaLoadTask(AlbumAdapter mListener,String mode,String value) {
         
		 callback = mListener;
		 this.mode = mode;
		 this.value = value;
		 songs = new ArrayList<Song>();
    }
	/**
	 * For GENRES, and for playlist ids other than -1 to -4, value must parse as a long, or
	 * Long.parseLong throws.
	 */
	private ArrayList<Song> queryTracks(String mode,String value)
	{
		Common app ;
		app = (Common)Common.getAppContext();
		String projection[] = { "_id", "title", "artist", "duration", "_data", "album", "album_id", "track", "artist_id"};
		String selection = null;
		String sortOrder = null;
		Uri audioUri = null;
		String[] whereVal = null;
        
		// ALBUMS and ARTIST pass value as the bound argument for the single ? rather than joining
		// it into the selection text.
		if (mode.equalsIgnoreCase("ALBUMS"))
		{
			selection = "is_music=1 AND title != ''"+" AND album_id=?";
			audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			sortOrder = MediaStore.Audio.AudioColumns.TITLE_KEY;
			whereVal = new String[]{value};
		}
		
	    else if (mode.equalsIgnoreCase("ARTIST"))
	    {
	     	selection = "is_music=1 AND title != ''"+" AND artist_id=?";
	    	audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	    	sortOrder = MediaStore.Audio.AudioColumns.TITLE_KEY;
	    	whereVal = new String[]{value};
	    }
	    else if (mode.equalsIgnoreCase("GENRES"))
	    {
	    	// Genre members need no selection, because the genre id in the URI does the filtering.
	    	audioUri = Genres.Members.getContentUri("external", Long.parseLong(value));
	    	sortOrder = MediaStore.Audio.AudioColumns.TITLE_KEY;
	    }
//	    ************************************************** PLAYLIST ********************
	    else if (mode.equalsIgnoreCase("PLAYLISTS"))
	    {
	    	// Negative values name built-in lists: -1 recently added, -2 favorites, -3 most played
	    	// and -4 recently played. The lists -2 to -4 return early and never query MediaStore.
	    	if (value.equalsIgnoreCase("-1"))
	    	{	//*********** FOR RECENTLY ADDED	
	    		int preferValue = Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS,1) ;
	    		// Weeks times seconds per week: a stored value of 2 gives 2*604800 = 1209600.
	    		// DATE_ADDED is in seconds, so the cutoff is the current time divided by 1000
	    		// minus 1209600.
	    		int weekInSecond = preferValue*60*60*24*7 ;
	    		
				 selection = MediaStore.MediaColumns.DATE_ADDED + ">"+
						 (System.currentTimeMillis()/1000 - weekInSecond) + 
						 " AND is_music=1";
				 audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				 sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC";
	    	
	    	} 
	    	else if (value.equalsIgnoreCase("-2"))
	    	{
	    		return app.getMusicDatabase().getFavoriteSongs();
	    	}
	    	else if (value.equalsIgnoreCase("-3"))
	    	{
	    		return app.getMusicDatabase().getMostPlayed();
	    	}
	    	else if (value.equalsIgnoreCase("-4"))
	    	{
	    		return app.getMusicDatabase().getRecentlyPlayed();
	    	}
	    	else
	    	{
	    		//************* FOR CUSTOM PLAYLIST
	    		projection[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
	    		// Playlist member rows give the song id in AUDIO_ID, which replaced _id in the
	    		// projection just above.
	    		audioUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(value));
	    	}
	    }
	    
	    // ***************** GET ALL SONG
	    else if (mode.equalsIgnoreCase("SONGS"))
	    {
	    	selection = "is_music=1 AND title != ''";
			audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// Sort column and direction are read from preferences and concatenated. With the
			// defaults this gives TITLE_KEY followed by " ASC".
			sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.AudioColumns.TITLE_KEY)+Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC"); 
	    }
	    
		ArrayList<Song>tracks = new ArrayList<Song>();
		Cursor c = Common.getAppContext().getContentResolver().query(audioUri, projection, selection, whereVal, sortOrder);
	    int songIdColumn = c.getColumnIndex(Audio.Media._ID) ;
	    
	    // Playlist cursors other than recently added hold the song id in AUDIO_ID rather than _id,
	    // so the id column is looked up again.
	    if (!value.equalsIgnoreCase("-1"))
	    	if (mode.equalsIgnoreCase("PLAYLISTS"))
	    		songIdColumn = c.getColumnIndex(Playlists.Members.AUDIO_ID);

	    if (c != null && c.moveToFirst()) 
	    {
	    	do
	    	{		
	    		Song track = new Song(c.getLong(songIdColumn), c.getString(c.getColumnIndex(Media.TITLE)), c.getString(c.getColumnIndex(Media.ALBUM)), c.getLong(c.getColumnIndex(Media.ALBUM_ID)),c.getString(c.getColumnIndex(Media.ARTIST)),c.getLong(c.getColumnIndex(Media.ARTIST_ID)),c.getString(c.getColumnIndex(Media.DATA)),c.getInt(c.getColumnIndex(Media.TRACK)),c.getLong(c.getColumnIndex(Media.DURATION)));
            	File mFile = new File(track.path);
            	String fileParentName = mFile.getParent();
    			boolean isHideFolder = false;
    			// A parent folder marked "hide" removes the song from the results; any other
    			// stored value keeps it.
    			String folderValue = Preferences.getInstance().getFolderValue(fileParentName);
    			if (folderValue.equalsIgnoreCase("hide"))
    			{
    				isHideFolder = true;
    			}
    			if(!isHideFolder)
    			{
            		tracks.add(track);
            		// A copy, since tracks keeps growing here while the UI thread reads it.
            		publishProgress(new ArrayList<Song>(tracks));
    			}
    		}
	    	while (c.moveToNext())  ;
	    } 
	    
	    if (c != null)
	    {
	    	// Closes the cursor once all rows are read.
	    	c.close();
	    	c = null;
	    }
	    return tracks;
	}
	
 
	@Override
	protected ArrayList<Song> doInBackground(Void... params) {
		return queryTracks(mode, value);
	}

	@Override
	protected void onPostExecute(ArrayList<Song> tracks) {
		// Runs on the UI thread with the complete list, after the progress updates.
		callback.updateSongs(tracks);
	}
	
	@Override
	protected void onProgressUpdate(ArrayList<Song>... songs) {
         super.onProgressUpdate(songs);
         
         try
         {
        	 // Each snapshot is one song longer than the last, so the element at this list's
        	 // current size is the newly kept song. For example, with 3 songs stored, snapshot
        	 // index 3 is appended.
        	 this.songs.add(songs[0].get(this.songs.size()));
             callback.updateSongs(this.songs);	 
         }
         catch (Exception e)
         {
        	 // Any exception from the append or the adapter update is only logged, so loading
        	 // continues.
        	 Log.d("onProgressUpdate","  update fail  ");
         }
          
     }


}
