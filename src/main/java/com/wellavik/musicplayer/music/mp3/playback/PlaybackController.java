/*
 * Turns UI playback commands into MusicService calls reached through the Common application
 * object. Each command first records a numeric code in pendingAction. If the service is already
 * running, the command acts at once; otherwise it starts the service, and onServiceConnected
 * replays the stored code. queue and startPosition hold the arguments for that replay, so only the
 * last command issued before the connection is carried out. Shuffle mode, current song position
 * and seek offset are read from and written to Preferences.
 */
package com.wellavik.musicplayer.music.mp3.playback;

import android.content.Context;
import android.content.Intent;

import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.equalizer.EqualizerActivity;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.nowPlaying.NowPlayingActivity;
import com.wellavik.musicplayer.music.mp3.services.MusicService;

import java.util.ArrayList;

public class PlaybackController implements MusicService.ServiceCallback {
	private ArrayList<Song> queue;
	// Action code replayed in onServiceConnected when the service had to be started first
	private int pendingAction = 0;
	private Context context;
	private Common common;
	private Song currentSong;
	/**
	 * Index playFrom starts at, kept so the deferred replay uses the same index.
	 */
	private int startPosition;

	public PlaybackController(Context cxt) {
		context = cxt;
		// The application object must be Common, or this cast throws ClassCastException.
		common = (Common) context.getApplicationContext();
	}

	/**
	 * Only starts the service; the recorded pendingAction is carried out later, when
	 * onServiceConnected is called.
	 */
	private void startMusicService() {
		Intent intent = new Intent(context, MusicService.class);
		context.startService(intent);
	}

	/**
	 * With a running service play() continues from its current state; otherwise code 230 clears
	 * the stored seek offset and plays the song at the stored CURRENT_SONG_POSITION.
	 */
	public void restore() {
		pendingAction = 230;
		if (!common.isInitialized()) {
			startMusicService();
		} else {
			common.getMusicService().play();
		}
	}

	public void playAll(ArrayList<Song> mQueue) {
		// NEED_COUNT is set to false and the seek offset to 0 before either path runs.
		Preferences.getInstance()
				.set(Preferences.PrefKey.NEED_COUNT, false);
		queue = mQueue;
		Preferences.getInstance()
				.set(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);

		pendingAction = 931;
		if (!common.isInitialized()) {
			startMusicService();
		} else {
			// The queue is replaced and shuffle turned off before playSongAt(0), so index 0 refers
			// to the first song of the new list.
			common.getMusicService().setQueue(queue);
			common.getMusicService().disableShuffle();
			common.getMusicService().playSongAt(0);
		}
	}

	public void skipNext() {
		pendingAction = 235;
		if (!common.isInitialized()) {
			startMusicService();
		} else {
			common.getMusicService().skipNext();
		}
	}

	public void skipPrevious() {
		pendingAction = 234;
		if (!common.isInitialized()) {
			startMusicService();
		} else {
			common.getMusicService().skipPrevious();
		}
	}

	public void pause() {
		pendingAction = 236;
		if (!common.isInitialized()) {
			startMusicService();
		} else {
			common.getMusicService().pause();
		}
	}

	public void resume() {
		pendingAction = 238;
		if (!common.isInitialized()) {
			startMusicService();
		} else {
			common.getMusicService().play();
		}
	}

	/**
	 * With no running service this counts as resume, which starts the service and, through code
	 * 238, plays the stored position.
	 */
	public void togglePlayPause() {
		if (common.isInitialized() && common.getMusicService().isPlaying()) {
			pause();
		} else {
			resume();
		}
	}

	public void playFrom(ArrayList<Song> mQueue, int position) {
		Preferences.getInstance()
				.set(Preferences.PrefKey.NEED_COUNT, false);
		queue = mQueue;
		startPosition = position;

		Preferences.getInstance()
				.set(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);

		pendingAction = 231;
		if (!common.isInitialized()) {
			startMusicService();
		} else {
			common.getMusicService().setQueue(queue);
			common.getMusicService().playSongAt(startPosition);
			// Shuffle is enabled only after playback starts, and only when the stored SHUFFLE_MODE
			// is 1; e.g. playFrom(list, 3) with mode 1 plays list index 3, then calls
			// enableShuffle.
			if (Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0)
					== 1) {
				common.getMusicService().enableShuffle();
			}
		}
	}

	/**
	 * Stores SHUFFLE_MODE as 1 on both paths; with a running service this happens after playback
	 * starts.
	 */
	public void playShuffled(ArrayList<Song> mQueue) {
		pendingAction = 229;
		queue = mQueue;
		if (!common.isInitialized()) {
			startMusicService();
		} else {
			common.getMusicService().setQueue(queue);
			common.getMusicService().enableShuffle();
			common.getMusicService().playSongAt(0);

			Preferences.getInstance().set(Preferences.PrefKey.SHUFFLE_MODE,
					1);
		}
	}
	
	public void addToQueue(ArrayList<Song> mQueue) {
		queue = mQueue;
		pendingAction = 228;
		if (!common.isInitialized()) {
			startMusicService();
		} else {
			common.getMusicService().enqueue(queue);
		}
	}

	/**
	 * Does nothing when the service is not running, so stop never starts it; exceptions from the
	 * service are printed and swallowed.
	 */
	public void stop() {
		try {
			if (common.isInitialized()) {
				common.getMusicService().stop();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public void onServiceConnected(MusicService service) {
		common = (Common) context.getApplicationContext();
		common.getMusicService().addCallback(this);

		// Any exception during replay is printed, not rethrown; codes without a case, including
		// the initial 0, do nothing.
		try {
			switch (pendingAction) {
				case 931: // play all
					common.getMusicService().setQueue(queue);
					common.getMusicService().disableShuffle();
					common.getMusicService().playSongAt(0);
					break;
				case 235: // skip next
					common.getMusicService().skipNext();
					break;
				case 234: // skip previous
					common.getMusicService().skipPrevious();
					break;
				case 236: // pause
					common.getMusicService().pause();
					break;
				case 237:
					common.getMusicService().play();
					break;
				case 238: // resume
					// Unlike the running-service path of resume, which calls play(), a freshly
					// started service plays the song at the stored CURRENT_SONG_POSITION,
					// defaulting to 0.
					common.getMusicService().playSongAt(Preferences.getInstance()
							.getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0));
					break;
				case 230: // restore playback
					Preferences.getInstance()
							.set(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
					common.getMusicService().playSongAt(Preferences.getInstance()
							.getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0));
					break;
				case 231: // play from position
					common.getMusicService().setQueue(queue);
					common.getMusicService().playSongAt(startPosition);
					break;
				case 229: // play shuffled
					Preferences.getInstance().set(Preferences.PrefKey.SHUFFLE_MODE, 1);
					common.getMusicService().setQueue(queue);
					common.getMusicService().enableShuffle();
					common.getMusicService().playSongAt(0);
					break;
				case 225: // open equalizer
					context.startActivity(new Intent(context, EqualizerActivity.class));
					break;
				case 226: // enqueue single song
					common.getMusicService().enqueue(currentSong);
					break;
				case 227: // dequeue single song
					common.getMusicService().dequeue(currentSong);
					break;
				case 228: // add list to queue
					common.getMusicService().enqueue(queue);
					break;
				case 233: // remove list from queue
					common.getMusicService().dequeue(queue);
					break;
				case 232: // open now playing screen
					// Opens only when the queue is non-empty; FLAG_ACTIVITY_NEW_TASK is needed
					// because context need not be an Activity.
					if (common.getMusicService().getQueue().size() > 0) {
						Intent intent = new Intent(context, NowPlayingActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
					break;
				default:
					break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

}
