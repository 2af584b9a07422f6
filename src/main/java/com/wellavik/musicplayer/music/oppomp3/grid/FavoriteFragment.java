/*
 * Shows the favorite items from the app's music database in a grid and lets the on-screen copy
 * react to edit-mode broadcasts. onCreateView builds the RecyclerView with a GridAdapter and a
 * column count from Common.getLayoutType, then styles the background from theme preferences.
 * onResume refills the adapter each time the page returns to the front. A BroadcastReceiver is
 * registered in onCreate and removed in onDestroy; it turns broadcast actions such as select-all,
 * play, queue and remove into GridAdapter calls.
 */
package com.wellavik.musicplayer.music.oppomp3.grid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.ss.slc.RoundedCornerBlackLinearLayout;
import com.wellavik.musicplayer.ss.slc.RoundedCornerLinearLayout;

@SuppressLint("ValidFragment")
public class FavoriteFragment extends Fragment {
	
	public static final String TAG = "c";
	Common app;
	private RecyclerView recyclerView;
	GridAdapter adapter;
	View rootView;
	RoundedCornerLinearLayout roundedLayout;
	RoundedCornerBlackLinearLayout blackRoundedLayout;
	private View bgRoundView;
	Context context;
	/**
	 * Created with the fragment so that registerReceiver and unregisterReceiver both get the same
	 * instance.
	 */
	private BroadcastReceiver editModeReceiver = new EditModeReceiver();
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the database on every resume, so favorites changed elsewhere show up. The
		// fragment lifecycle runs onCreateView before onResume, so adapter is already set here.
		adapter.setItems(app.getMusicDatabase().getFavoriteItems());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
		app = (Common) getContext().getApplicationContext();
		context = getContext();
		recyclerView = rootView.findViewById(R.id.fav_recycle);
		adapter = new GridAdapter(this);
		GridLayoutManager layoutManager = new GridLayoutManager(getContext(),Common.getLayoutType());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		bgRoundView = rootView.findViewById(R.id.bg_round_main);
		roundedLayout = rootView.findViewById(R.id.r_corner);
		blackRoundedLayout = rootView.findViewById(R.id.r_corner_black);

		// Must run after the three views above are looked up, since applyThemeColors writes to
		// them directly.
		applyThemeColors();
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_STOP_EDITMODE");
		filter.addAction("ACTION_CHECK_ALL");
		filter.addAction("EDIT_MODE_PLAY");
		filter.addAction("EDIT_MODE_SHARE");
		filter.addAction("EDIT_MODE_REMOVE");
		filter.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
		// Registered on the context here and unregistered in onDestroy, so the two calls pair
		// across the fragment's lifetime.
		getContext().registerReceiver(editModeReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getContext().unregisterReceiver(editModeReceiver);
	}

	public void resetSelection()
	{
		adapter.enterEditMode();
	}
	
	class EditModeReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every tab page is alive in the pager: only the one on screen acts on edit-mode actions.
			if (!getUserVisibleHint() && intent.getAction().matches("EDIT_MODE_.*|ACTION_CHECK_ALL")) return;
			// ACTION_STOP_EDITMODE is not blocked by the visibility check above, so every
			// registered fragment leaves edit mode when it arrives.
			if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE"))
			{
				if (adapter!=null)
					adapter.exitEditMode();
			}
			else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
				// The extra carries the wanted state: true selects every item, and false clears
				// the selection. False is also the default when the extra is missing.
				boolean isCheckedAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
				adapter.selectAll(isCheckedAll);
			}
			else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
				adapter.playSelected();
			}
			else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
				adapter.addSelectedToQueue();
			}
			else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_REMOVE")) {
				adapter.removeSelectedFavorites();
				// onResume is called directly to re-read the favorites, so the grid drops the
				// removed items.
				onResume();

				// This broadcast also reaches this receiver, which then calls exitEditMode, so a
				// removal ends edit mode in each registered fragment.
				Intent intent1 = new Intent();
				intent1.setAction("ACTION_STOP_EDITMODE");
				FavoriteFragment.this.context.sendBroadcast(intent1);
			}
		}
	}

	public void applyThemeColors() {
		// Mode 1 uses a user-picked color, mode 2 a white style and mode 3 a dark one. Any other
		// value leaves the views unchanged.
		int colorMode = ThemePrefs.getInt(getContext(), "THEME_COLOR_MODE");
		switch (colorMode) {
			case 1:
				int custom = ThemePrefs.getInt(getContext(), "SET_THEME_COLOR");
				int position = ThemePrefs.getInt(context, "SET_THEME_COLOR_A_POS");
				bgRoundView.setBackgroundColor(custom);
				blackRoundedLayout.setVisibility(View.VISIBLE);
				blackRoundedLayout.setRoundedCorners(3);
				roundedLayout.setRoundedCorners(3);
				roundedLayout.setCornerColor(3, custom);
				// Alpha falls as the stored position rises: a position of 55 gives 255 - 55 = 200.
				roundedLayout.setAlpha(255 - position);
				break;

			case  2 :
				bgRoundView.setBackgroundColor(getResources().getColor(R.color.white));
				blackRoundedLayout.setVisibility(View.GONE);
				roundedLayout.setRoundedCorners(3);
				roundedLayout.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
				break;

			case  3 :
				// Mode 3 leaves blackRoundedLayout's visibility as it already was.
				bgRoundView.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
				roundedLayout.setRoundedCorners(3);
				roundedLayout.setCornerColor(3, getResources().getColor(R.color.black));
				break;

		}
	}

}
