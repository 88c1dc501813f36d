/*
 * A music player screen that lists the playlist held in the shared appData and plays its entries
 * one at a time through a single MediaPlayer. The action-bar menu, string commands from the
 * activity (sendToFragment) and media-button broadcasts all lead to the same steps: change
 * appData.playListPos, then call initPlaylist, which prepares that entry in playThis and redraws
 * the rows. playerMode, shuffleMode, repeatMode, playListPos and playerIsActive live in appData
 * and are read again whenever the menu is rebuilt. onCreateView must bind the views before any of
 * this can run, so files that arrive earlier are held back with playAtStart.
 */
package com.lanvilia.dmfa.musicplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.filemanager.structs.FileTypes;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.common.MyFragment;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;
import com.lanvilia.dmfa.main.structs.LauncherModelActions;
import com.lanvilia.dmfa.main.structs.ModelStates;
import com.lanvilia.dmfa.main.structs.ObserverData;
import com.lanvilia.dmfa.main.structs.PublishingNetworks;
import com.lanvilia.dmfa.musicplayer.structs.PlayModeTypes;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Observable;
import java.util.Random;

public class MusicPlayerFragment extends MyFragment {
	/**
	 * Holds one inflated row per playlist entry; every rebuild clears it and appends the rows
	 * again from index 0.
	 */
	private LinearLayout playerListView;

	// Players Resources
	private TextView playerCurrentTimePos, playerLastTimePos;

	private SeekBar playerSeekBar;

	/**
	 * One player for the fragment's whole life: playThis resets it for each new track, and
	 * onDetach releases it.
	 */
	MediaPlayer musicPlayer = new MediaPlayer();
	/**
	 * Set true by playThis when the chosen file exists, and false by refreshPlaylist after a
	 * reset. playMusic uses it to choose between a fresh prepare and a plain resume.
	 * updateProgressBarLevel does nothing while it is false.
	 */
	boolean isMusicPlayerActive = false;

	/**
	 * Set by sendToFragment when files arrive before playerListView exists; initMusicPlayer reads
	 * it once and clears it.
	 */
	private boolean playAtStart = false;

	/**
	 * Cleared to 0 by every next or previous action, just before the new track is prepared.
	 */
	int playedCount;

	/**
	 * Created and registered in onAttach, unregistered in onDetach.
	 */
	private RemoteControlReciever remoteControlReciever;

	private String fileExt(String url) {
		String ext = "none";

		if (url != null) {
			// The query is removed first so that dots inside it are not counted. The test is > 0,
			// so a "?" at index 0 is left in place.
			if (url.indexOf("?") > 0) {
				url = url.substring(0, url.indexOf("?"));
			}

			if (url.lastIndexOf(".") == -1) {
				ext = "none";
			}
			else {
				if (url.lastIndexOf(".") != -1) {
					ext = url.substring(url.lastIndexOf("."));

					// Text after a percent escape or a slash is dropped, so "a.mp3%20b" gives
					// ".mp3".
					if (ext.indexOf("%") > -1) {
						ext = ext.substring(0, ext.indexOf("%"));
					}
					if (ext.indexOf("/") > -1) {
						ext = ext.substring(0, ext.indexOf("/"));
					}

					ext = ext.toLowerCase(Locale.getDefault());
				}
			}
		}
		return ext;
	}

	/**
	 * Sorts a path into a FileTypes category. The MIME type found for its extension decides audio,
	 * video or image; ".ts", ".apk" and ".zip" are matched on the extension itself. Anything else
	 * is "other".
	 */
	private FileTypes getMimeTypeCategory(String url) {
		FileTypes fileTypeResult = FileTypes.other;
		String mimeType=null, mimeCategory="none", ext="none";
		MimeTypeMap mime = MimeTypeMap.getSingleton();

		if (url != null) {
			ext = fileExt(url);
		}

		if (ext != null) {
			// MimeTypeMap takes the extension without its dot, so the leading "." is stripped
			// here.
			mimeType = mime.getMimeTypeFromExtension(ext.substring(1));
		}

		if (mimeType != null) {
			// Keeps only the top-level type, e.g. "audio/mpeg" becomes "audio".
			mimeCategory = mimeType.substring(0, mimeType.indexOf("/"));
		}

		if (mimeCategory.equalsIgnoreCase("audio")) {
			fileTypeResult = FileTypes.music;
		}
		else if (mimeCategory.equalsIgnoreCase("video")
				|| (ext!=null && ext.equalsIgnoreCase(".ts"))) {
			fileTypeResult = FileTypes.video;
		}
		else if (mimeCategory.equalsIgnoreCase("image")) {
			fileTypeResult = FileTypes.image;
		}
		else if (ext!=null && ext.equalsIgnoreCase(".apk")) {
			fileTypeResult = FileTypes.apk;
		}
		else if (ext!=null && ext.equalsIgnoreCase(".zip")) {
			fileTypeResult = FileTypes.zip;
		}
		else {
			fileTypeResult = FileTypes.other;
		}

		return fileTypeResult;
	}

	/**
	 * Attaches the seek-bar, prepared and completion listeners to the player, then draws one row
	 * per entry. If files were queued before the view existed (playAtStart), it starts playback
	 * once and clears the flag.
	 */
	@SuppressLint("NewApi")
	private void initMusicPlayer() {
		playerSeekBar.setOnSeekBarChangeListener(new PlayerSeekBarChangeListener(this));

		musicPlayer.setOnPreparedListener(new PlayerPreparedListener(this));

		musicPlayer.setOnCompletionListener(new PlayerCompletionListener(this));

		playerListView.removeAllViews();
		if (appData!=null) {
			if (appData.playlist!=null && appData.playlist.size()>0) {
				for (int i = 0; i< appData.playlist.size(); i++) {
					// Inflating with playerListView as the root appends the new row to the
					// container.
					LinearLayout.inflate(appData.appContext, R.layout.playlist_item_layout, playerListView);

					LinearLayout playlistItem = (LinearLayout)playerListView.findViewById(R.id.playlistItem);
					// findViewById returns the first match, so each looked-up view is renamed to
					// unique_id. Without this, the next loop pass would find this row again
					// instead of the new one. The tag keeps the row's playlist index for the click
					// listener.
					playlistItem.setId(R.id.unique_id);
					playlistItem.setTag(i);
					playlistItem.setOnClickListener(new PlaylistItemClickListener(this));

					ImageView playlistItemIconImageView = (ImageView) playerListView.findViewById(R.id.playlistItemIconImageView);
					playlistItemIconImageView.setId(R.id.unique_id);
					if (getMimeTypeCategory(appData.playlist.get(i).filePath) == FileTypes.video) {
						playlistItemIconImageView.setImageResource(R.drawable.video_file_prime);
					}
					else if (getMimeTypeCategory(appData.playlist.get(i).filePath) == FileTypes.music) {
						playlistItemIconImageView.setImageResource(R.drawable.music_file_prime);
					}
					else {
						playlistItemIconImageView.setImageResource(R.drawable.open_prime);
					}

					// A failure here is only logged: the row keeps the layout's default text and
					// is not highlighted.
					try {
						File currentMusicFile = new File(appData.playlist.get(i).filePath);
						TextView playlistItemFileNameTextView = (TextView) playerListView.findViewById(R.id.playlistItemTextView);
						playlistItemFileNameTextView.setId(R.id.unique_id);
						playlistItemFileNameTextView.setText(currentMusicFile.getName());

						// Only the row at playListPos gets the selected background.
						if (i==appData.playListPos) {
							playlistItem.setBackgroundResource(R.color.c_ld_music_item_selected_background);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Videos get no extra handling here
					if (getMimeTypeCategory(appData.playlist.get(i).filePath) == FileTypes.video &&
							Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
					}

					// Delete button listener
					ImageButton playlistItemDeleteBtn = (ImageButton) playerListView.findViewById(R.id.playlistItemDeleteBtn);
					playlistItemDeleteBtn.setId(R.id.unique_id);
					// The tag gives the delete listener the index of the entry this row stands
					// for.
					playlistItemDeleteBtn.setTag(i);
					playlistItemDeleteBtn.setOnClickListener(new PlaylistItemDeleteClickListener(this));
				}
			}
		}

		if (playAtStart) {
			initPlaylist();

			playAtStart = false;
		}
	}

	/**
	 * Prepares the entry at playListPos first, then redraws every row so the highlight follows the
	 * new position. playThis can remove entries, so the rows are built only afterwards, from the
	 * final list. Needs appData and playerListView to be set already.
	 */
	@SuppressLint("NewApi")
	final void initPlaylist() {
		playThis();

		playerListView.removeAllViews();
		for (int i = 0; i< appData.playlist.size(); i++) {
			LinearLayout.inflate(appData.appContext, R.layout.playlist_item_layout, playerListView);

			final LinearLayout playlistItem = (LinearLayout)playerListView.findViewById(R.id.playlistItem);
			playlistItem.setId(R.id.unique_id);
			playlistItem.setTag(i);
			playlistItem.setOnClickListener(new PlaylistItemClickListener(this));

			ImageView playlistItemIconImageView = (ImageView) playerListView.findViewById(R.id.playlistItemIconImageView);
			playlistItemIconImageView.setId(R.id.unique_id);
			if (getMimeTypeCategory(appData.playlist.get(i).filePath) == FileTypes.video) {
				playlistItemIconImageView.setImageResource(R.drawable.video_file_prime);
			}
			else if (getMimeTypeCategory(appData.playlist.get(i).filePath) == FileTypes.music) {
				playlistItemIconImageView.setImageResource(R.drawable.music_file_prime);
			}
			else {
				playlistItemIconImageView.setImageResource(R.drawable.open_prime);
			}

			File currentMusicFile = new File(appData.playlist.get(i).filePath);
			TextView playlistItemFileNameTextView = (TextView) playerListView.findViewById(R.id.playlistItemTextView);
			playlistItemFileNameTextView.setId(R.id.unique_id);
			playlistItemFileNameTextView.setText(currentMusicFile.getName());

			if (i== appData.playListPos) {
				playlistItem.setBackgroundResource(R.color.c_ld_music_item_selected_background);
			}

			// Videos get no extra handling here
			if (getMimeTypeCategory(appData.playlist.get(i).filePath) == FileTypes.video &&
					Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
			}

			// Delete button listener
			ImageButton playlistItemDeleteBtn = (ImageButton) playerListView.findViewById(R.id.playlistItemDeleteBtn);
			playlistItemDeleteBtn.setId(R.id.unique_id);
			playlistItemDeleteBtn.setTag(i);
			playlistItemDeleteBtn.setOnClickListener(new PlaylistItemDeleteClickListener(this));
		}
	}

	/**
	 * The player is paused only when the list has entries. The mode becomes paused in every case,
	 * and the menu is rebuilt so Play replaces Pause.
	 */
	private void pauseMusic() {
		if (appData.playlist.size()>0 && musicPlayer!=null) {
			musicPlayer.pause();
		}
		appData.playerMode = PlayModeTypes.player_paused;
		mActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * If no file has been prepared yet, playback starts from scratch through initPlaylist.
	 * Otherwise the prepared player resumes with start(), and the activity is asked to start the
	 * progress updater unless appData.playerIsActive says it already runs.
	 */
	final void playMusic() {
		if (appData.playlist.size()>0 && musicPlayer!=null) {
			if (!isMusicPlayerActive) {
				initPlaylist(); // playThis() marks the player active once a file is being prepared
			}
			else {
				if (!appData.playerIsActive)
					myCallback.sendToActivity(null, "startPlayerProgressBarUpdater");

				musicPlayer.start();
			}
		}
		// The mode follows the flag after the attempt. For example, an empty playlist never sets
		// the flag, so the menu stays on Play.
		appData.playerMode = isMusicPlayerActive ? PlayModeTypes.player_playing : PlayModeTypes.player_paused;
		mActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * Prepares the entry at playListPos without starting it; prepareAsync only prepares, so
	 * playback does not begin inside this method. A missing file, or any exception such as a
	 * failing setDataSource, removes that entry. If the mode is still playing, removeFromPlayList
	 * calls initPlaylist again, so missing files in a row are dropped one by one. A position past
	 * the end resets the player and sets the mode to paused.
	 */
	private void playThis() {
		try {
			if (appData.playlist.size()>appData.playListPos) {
				File file = new File(appData.playlist.get(appData.playListPos).filePath);

				if (file.exists()) {
					isMusicPlayerActive = true;

					if (musicPlayer != null) {
						// MediaPlayer accepts setDataSource only in its idle state, which reset()
						// returns it to from any earlier track.
						musicPlayer.reset();
					}

					musicPlayer.setDataSource(appData.appContext, Uri.fromFile(file));
					musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					musicPlayer.prepareAsync();

					// A running total kept in preferences, raised by one for each file handed to
					// the player.
					int musicPlayedCount = appData.appPrefs.getInt("pref_music_played_music_count", ADDef.DEFLT_MUSIC_PLAYED_MUSIC_COUNT);
					musicPlayedCount++;
					AD.applyPrefs(appData.appPrefs.edit().putInt("pref_music_played_music_count", musicPlayedCount));

					if (!appData.playerIsActive)
						myCallback.sendToActivity(null, "startPlayerProgressBarUpdater");

					appData.playerMode = PlayModeTypes.player_playing;
					getActionBar().setSubtitle(file.getName());
					mActivity.supportInvalidateOptionsMenu();
				} else {
					removeFromPlayList(appData.playListPos);
				}
			} else {
				// With nothing left to play, the subtitle with the old file name is cleared.
				if (appData.playlist.size() == 0) {
					getActionBar().setSubtitle(null);
					getActivity().supportInvalidateOptionsMenu();
				}
				musicPlayer.reset();

				appData.playerMode = PlayModeTypes.player_paused;
				mActivity.supportInvalidateOptionsMenu();
			}
		} catch (Exception e) {
			e.printStackTrace();

			removeFromPlayList(appData.playListPos);
		}
	}

	/**
	 * Removes the entry at adapterPosition, ignoring an index out of range, and keeps playListPos
	 * on a valid track. The subtitle and menu are then redrawn from the result.
	 */
	final void removeFromPlayList(Integer adapterPosition) {
		// The cast makes List.remove(int) remove by index. Passed as an Integer, it would call
		// remove(Object) and search for an equal element instead.
		if (adapterPosition>-1 && adapterPosition<appData.playlist.size())
			appData.playlist.remove((int) adapterPosition);

		// When the current entry goes, the position stays, so the next entry slides into it;
		// modulo wraps past the end. Example: 3 items with pos 2 removed leaves size 2, and 2 % 2
		// = 0. While playing, that entry starts at once. Otherwise the rows are only redrawn, and
		// refreshPlaylist resets the player.
		if (adapterPosition==appData.playListPos && appData.playlist.size() > 0) {
			appData.playListPos = appData.playListPos % appData.playlist.size(); // the last item gives way to the first
			if (appData.playerMode == PlayModeTypes.player_playing) {
				initPlaylist();
			} else {
				refreshPlaylist();
			}
		}
		else {
			// An earlier entry was removed, so the position is lowered to stay on the same track:
			// pos 3, remove 1 gives pos 2. Removing the last remaining entry also ends up here,
			// and refreshPlaylist resets the player because the list is empty.
			if (appData.playListPos>adapterPosition)
				appData.playListPos--;
			refreshPlaylist();
		}

		if (appData.playListPos >= 0 && appData.playListPos < appData.playlist.size()){
			if (appData.playerMode == PlayModeTypes.player_playing) {
				File file = new File(appData.playlist.get(appData.playListPos).filePath);
				getActionBar().setSubtitle(file.getName());

				getActivity().supportInvalidateOptionsMenu();
			}
			else {
				getActionBar().setSubtitle(null);
				getActivity().supportInvalidateOptionsMenu();
			}
		}
		else {
			getActionBar().setSubtitle(null);
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Registers the media-button receiver on the host activity; onDetach must unregister it with
	 * the same object.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		remoteControlReciever = new RemoteControlReciever(this);
		activity.registerReceiver(remoteControlReciever, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
	}

	/**
	 * Rebuilt on each supportInvalidateOptionsMenu call. Play or Pause is shown depending on
	 * playerMode. The shuffle and repeat items offer the opposite of the current setting. Ids 501
	 * to 508 are handled in onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Clears items left from an earlier build so that each call lists only the current set.
		menu.clear();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setTitle(R.string.tab_text_player);

		if (appData.playlist.size()>0) {
			if (appData.playerMode == PlayModeTypes.player_playing) {
				MenuItem pause = menu.add(500, 502, 502, "Pause");
				pause.setIcon(R.drawable.pause_music_second);
				MenuItemCompat.setShowAsAction(pause, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			else {
				MenuItem play = menu.add(500, 501, 501, "Play");
				play.setIcon(R.drawable.play_music_second);
				MenuItemCompat.setShowAsAction(play, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				// Reads the entry at playListPos, so when the list is not empty that position has
				// to be in range.
				File file = new File(appData.playlist.get(appData.playListPos).filePath);
				if (file.exists()) {
					getActionBar().setSubtitle(file.getName());
				}
			}

			MenuItem next = menu.add(500, 503, 503, "Next");
			next.setIcon(R.drawable.next_music_second);
			MenuItemCompat.setShowAsAction(next, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			MenuItem prev = menu.add(500, 504, 504, "Previous");
			MenuItemCompat.setShowAsAction(prev, MenuItem.SHOW_AS_ACTION_NEVER);
		}
		else {
			getActionBar().setSubtitle(null);
		}

		if (appData.shuffleMode == PlayModeTypes.shuffle_on) {
			MenuItemCompat.setShowAsAction(menu.add(500, 506, 506, "Shuffle Off"), MenuItem.SHOW_AS_ACTION_NEVER);
		}
		else {
			MenuItemCompat.setShowAsAction(menu.add(500, 505, 505, "Shuffle On"), MenuItem.SHOW_AS_ACTION_NEVER);
		}

		if (appData.repeatMode == PlayModeTypes.repeat_on) {
			MenuItemCompat.setShowAsAction(menu.add(500, 508, 508, "Repeat Off"), MenuItem.SHOW_AS_ACTION_NEVER);
		}
		else {
			MenuItemCompat.setShowAsAction(menu.add(500, 507, 507, "Repeat On"), MenuItem.SHOW_AS_ACTION_NEVER);
		}

		// Pref menu item
		MenuItemCompat.setShowAsAction(menu.add(100, 901, 901, R.string.menu_settings), MenuItem.SHOW_AS_ACTION_NEVER);

		// Publishing
		if (appData != null && appData.appPrefs.getString("pref_app_publishing_network", ADDef.DEFLT_APP_PUBLISHING_NETWORK).equals(PublishingNetworks.google)) { // AKA - if it is Google Play Store version.
			// Rate this app item
			MenuItemCompat.setShowAsAction(menu.add(100, 902, 902, R.string.menu_rate_app), MenuItem.SHOW_AS_ACTION_NEVER);
		}


		// Publishing
		if (appData != null && appData.appPrefs.getString("pref_app_publishing_network", ADDef.DEFLT_APP_PUBLISHING_NETWORK).equals(PublishingNetworks.google)) { // AKA - if it is Google Play Store version
			// No Remove Ads menu when the publishing min API level is 7
			if (appData.appPrefs.getInt("pref_app_publishing_min_api_level", ADDef.DEFLT_APP_PUBLISHING_MIN_API_LEVEL) != Build.VERSION_CODES.ECLAIR_MR1) {
				// Show Remove Ads menu only if remove_ads is not purchased
				if (!appData.appPrefs.getBoolean("pref_iap_is_remove_ads_purchased", ADDef.DEFLT_IAP_IS_REMOVE_ADS_PURCHASED)) {
					// Remove ads menu item
					MenuItemCompat.setShowAsAction(menu.add(100, 909, 909, R.string.menu_remove_ads), MenuItem.SHOW_AS_ACTION_NEVER);
				}
			}
		}

		super.onCreateOptionsMenu(menu, menuInflater);
	}

	/**
	 * appData is fetched from AD only if it is still null. The list container and seek bar must be
	 * bound before initMusicPlayer, which uses both.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.player_layout, container, false);

		if (appData==null) { // Take application data
			appData = AD.getInstance(getActivity().getBaseContext());
		}

		playerListView = (LinearLayout) view.findViewById(R.id.playerPlayList);

		playerCurrentTimePos = (TextView) view.findViewById(R.id.playerCurrentTimePos);
		playerLastTimePos = (TextView) view.findViewById(R.id.playerLastTimePos);

		playerSeekBar = (SeekBar) view.findViewById(R.id.playerSeekBar);

		initMusicPlayer();

		setHasOptionsMenu(true);

//		This line makes the volume buttons work on every part of the player
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		return view;
	}

	/**
	 * Stops the player if it is sounding, releases it and clears playerIsActive; any exception is
	 * only logged. The broadcast receiver is then unregistered.
	 */
	@Override
	public void onDetach() {
		try {
			if (musicPlayer != null) {
				if (musicPlayer.isPlaying()) {
					musicPlayer.stop();
				}
				musicPlayer.release();
				appData.playerIsActive = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mActivity.unregisterReceiver(remoteControlReciever);

		super.onDetach();
	}

	/**
	 * Next (503) and previous (504) pick a new playListPos, then prepare it with initPlaylist. In
	 * shuffle mode, Random is seeded with the current time; its value is made positive and reduced
	 * modulo the list size, then moved on by one if it repeats the current index. Example: size 5,
	 * pos 2, random 17 gives 17 % 5 = 2, which is bumped to 3. With one entry, the bump wraps back
	 * to 0, so the same track replays.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 505) {
			appData.shuffleMode = PlayModeTypes.shuffle_on;
			mActivity.supportInvalidateOptionsMenu();
		}
		else if (item.getItemId() == 506) {
			appData.shuffleMode = PlayModeTypes.shuffle_off;
			mActivity.supportInvalidateOptionsMenu();
		}
		else if (item.getItemId() == 507) {
			appData.repeatMode = PlayModeTypes.repeat_on;
			mActivity.supportInvalidateOptionsMenu();
		}
		else if (item.getItemId() == 508) {
			appData.repeatMode = PlayModeTypes.repeat_off;
			mActivity.supportInvalidateOptionsMenu();
		}
		else if (item.getItemId() == 501) {
			playMusic();
		}
		else if (item.getItemId() == 502) {
			pauseMusic();
		}
		else if (item.getItemId() == 503) {
			if (appData.playlist.size()>0 && musicPlayer!=null) {
				if (appData.shuffleMode == PlayModeTypes.shuffle_on) {
					int nextPos = new Random(Calendar.getInstance().getTimeInMillis()).nextInt();
					if (nextPos<0)
						nextPos *= -1;
					nextPos = nextPos % appData.playlist.size();
					if (nextPos == appData.playListPos) { // Avoid same position selection
						nextPos++;
						nextPos = nextPos % appData.playlist.size();
					}
					appData.playListPos = nextPos;
				}
				else {
					// Sequential next wraps through the modulo below: pos 4 of 5 becomes 5, then
					// 0.
					appData.playListPos++;
				}
				if (appData.playListPos<0)
					appData.playListPos *= -1;
				appData.playListPos = appData.playListPos % appData.playlist.size();


				playedCount = 0;
				initPlaylist();
			}
			appData.playerMode = PlayModeTypes.player_playing;
			mActivity.supportInvalidateOptionsMenu();
		}
		else if (item.getItemId() == 504) {
			if (appData.playlist.size()>0 && musicPlayer!=null) {
				if (appData.shuffleMode == PlayModeTypes.shuffle_on) {
					int nextPos = new Random(Calendar.getInstance().getTimeInMillis()).nextInt();
					if (nextPos<0)
						nextPos *= -1;
					nextPos = nextPos % appData.playlist.size();
					if (nextPos == appData.playListPos) { // Avoid same position selection
						nextPos++;
						nextPos = nextPos % appData.playlist.size();
					}
					appData.playListPos = nextPos;
				}
				else {
					// Sequential previous wraps from the first entry to the last.
					if (appData.playListPos == 0)
						appData.playListPos = appData.playlist.size()-1;
					else
						appData.playListPos--;
				}
				if (appData.playListPos<0)
					appData.playListPos *= -1;
				appData.playListPos = appData.playListPos % appData.playlist.size();


				playedCount = 0;
				initPlaylist();
			}
			appData.playerMode = PlayModeTypes.player_playing;
			mActivity.supportInvalidateOptionsMenu();
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * On first creation the activity is told that this fragment is loaded. After a rotation,
	 * myCallback is already set, so it is not replaced. While playing, the progress updater is
	 * asked to restart unless appData.playerIsActive says it runs.
	 */
	@Override
	public void onResume() {
		if (!initialized) {
			if (myCallback==null) // Have to check before, because on rotation callback is not null
				myCallback = (MainActivity) getActivity();
			if (myCallback!=null)
				myCallback.sendToActivity(null, "fragmentLoadedMusic");
		}

		if (musicPlayer!=null && appData!=null && appData.playerMode == PlayModeTypes.player_playing) {
			if (myCallback==null) // Just to be sure that it is not null before calling sendToActivity()
				myCallback = (MainActivity) getActivity();
			if (!appData.playerIsActive && myCallback!=null)
				myCallback.sendToActivity(null, "startPlayerProgressBarUpdater");
		}

		super.onResume();
	}

	/**
	 * Unless a track is playing in a non-empty list, the player is reset and marked inactive. The
	 * next playMusic call then prepares playListPos afresh. The rows are then redrawn, with a
	 * generic file label for an entry that is null.
	 */
	@SuppressLint("NewApi")
	public void refreshPlaylist() {
		if (musicPlayer!=null) {
			if (appData.playerMode != PlayModeTypes.player_playing || appData.playlist.size()==0) {
				if (musicPlayer != null) {
					musicPlayer.reset();
					appData.playerMode = PlayModeTypes.player_paused;
					isMusicPlayerActive = false;
				}
			}
		}

		playerListView.removeAllViews();
		for (int i = 0; i< appData.playlist.size(); i++) {
			LinearLayout.inflate(appData.appContext, R.layout.playlist_item_layout, playerListView);

			LinearLayout playlistItem = (LinearLayout)playerListView.findViewById(R.id.playlistItem);
			playlistItem.setId(R.id.unique_id);
			playlistItem.setTag(i);
			playlistItem.setOnClickListener(new PlaylistItemClickListener(this));

			ImageView playlistItemIconImageView = (ImageView) playerListView.findViewById(R.id.playlistItemIconImageView);
			playlistItemIconImageView.setId(R.id.unique_id);
			if (getMimeTypeCategory(appData.playlist.get(i).filePath) == FileTypes.video) {
				playlistItemIconImageView.setImageResource(R.drawable.video_file_prime);
			}
			else if (getMimeTypeCategory(appData.playlist.get(i).filePath) == FileTypes.music) {
				playlistItemIconImageView.setImageResource(R.drawable.music_file_prime);
			}
			else {
				playlistItemIconImageView.setImageResource(R.drawable.open_prime);
			}

			TextView playlistItemFileNameTextView = (TextView) playerListView.findViewById(R.id.playlistItemTextView);
			playlistItemFileNameTextView.setId(R.id.unique_id);
			if (appData.playlist.get(i)!=null) {
				playlistItemFileNameTextView.setText(new File(appData.playlist.get(i).filePath).getName());
			}
			else {
				playlistItemFileNameTextView.setText(appData.appRes.getString(R.string.file));
			}
			if (i== appData.playListPos) {
				playlistItem.setBackgroundResource(R.color.c_ld_music_item_selected_background);
			}

			// Videos get no extra handling here
			if (getMimeTypeCategory(appData.playlist.get(i).filePath) == FileTypes.video &&
					Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
			}

			// Delete button listener
			ImageButton playlistItemDeleteBtn = (ImageButton) playerListView.findViewById(R.id.playlistItemDeleteBtn);
			playlistItemDeleteBtn.setId(R.id.unique_id);
			playlistItemDeleteBtn.setTag(i);
			playlistItemDeleteBtn.setOnClickListener(new PlaylistItemDeleteClickListener(this));

		}

		if (appData.playlist.size()<=0) {
			getActionBar().setSubtitle(null);
		}
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Handles string commands from the activity and always returns null. "addFilesToPlaylist"
	 * plays now if the view exists, or else defers through playAtStart. The remote next and
	 * previous commands pick positions just as the menu's Next and Previous do.
	 */
	@Override
	public Object sendToFragment(Object obj, String value) {
		if (value!=null) {
			if (value.equals("addFilesToPlaylist")) {
				if (playerListView != null) {
					initPlaylist();
				}
				else {
					playAtStart = true; // When layout is ready it will be forced to play
				}
			}

			// Music player remote control action controls
			else if (value.equals("musicPlayerRemoteMediaPlay")) {
				playMusic();
			}
			else if (value.equals("musicPlayerRemoteMediaPause")) {
				pauseMusic();
			}
			else if (value.equals("musicPlayerRemoteMediaNext")) {
				if (appData.playlist.size()>0 && musicPlayer!=null) {
					if (appData.shuffleMode == PlayModeTypes.shuffle_on) {
						int nextPos = new Random(Calendar.getInstance().getTimeInMillis()).nextInt();
						if (nextPos<0)
							nextPos *= -1;
						nextPos = nextPos % appData.playlist.size();
						if (nextPos == appData.playListPos) { // Avoid same position selection
							nextPos++;
							nextPos = nextPos % appData.playlist.size();
						}
						appData.playListPos = nextPos;
					}
					else {
						appData.playListPos++;
					}
					if (appData.playListPos<0)
						appData.playListPos *= -1;
					appData.playListPos = appData.playListPos % appData.playlist.size();


					playedCount = 0;
					initPlaylist();
				}
				appData.playerMode = PlayModeTypes.player_playing;
				mActivity.supportInvalidateOptionsMenu();
			}
			else if (value.equals("musicPlayerRemoteMediaPrev")) {
				if (appData.playlist.size()>0 && musicPlayer!=null) {
					if (appData.shuffleMode == PlayModeTypes.shuffle_on) {
						int nextPos = new Random(Calendar.getInstance().getTimeInMillis()).nextInt();
						if (nextPos<0)
							nextPos *= -1;
						nextPos = nextPos % appData.playlist.size();
						if (nextPos == appData.playListPos) { // Avoid same position selection
							nextPos++;
							nextPos = nextPos % appData.playlist.size();
						}
						appData.playListPos = nextPos;
					}
					else {
						if (appData.playListPos == 0)
							appData.playListPos = appData.playlist.size()-1;
						else
							appData.playListPos--;
					}
					if (appData.playListPos<0)
						appData.playListPos *= -1;
					appData.playListPos = appData.playListPos % appData.playlist.size();


					playedCount = 0;
					initPlaylist();
				}
				appData.playerMode = PlayModeTypes.player_playing;
				mActivity.supportInvalidateOptionsMenu();
			}
		}

		return null;
	}

	/**
	 * Observer callback: only music-player events are acted on, with a progress tick redrawing the
	 * time display and a clear-list event redrawing the rows.
	 */
	@Override
	public void update(Observable observable, Object data) {
		ObserverData odata = (ObserverData) data;

		if (odata.mState==ModelStates.musicplayer) {
			if (odata.mAction==LauncherModelActions.musicPlayerProgressUpdate) {
				updateProgressBarLevel();
			}
			if (odata.mAction== LauncherModelActions.musicPlayerClearList) {
				refreshPlaylist();
			}
		}
	}

	/**
	 * Shows duration and position in whole seconds on the seek bar and as mm:ss text. Values
	 * outside 0 to 20,000,000 ms count as zero, and the position is capped at the duration.
	 * Example: 245,300 ms long at 61,900 ms shows "01:01" of "04:05". Minutes are not folded into
	 * hours, so 3,700 s shows "61:40".
	 */
	public void updateProgressBarLevel() {
		if (isMusicPlayerActive) {
			if (musicPlayer!=null) {
				try {
					if (musicPlayer != null) {
						final int len;
						final int pos;
						int length = musicPlayer.getDuration();
						int posit = musicPlayer.getCurrentPosition();
						// Out-of-range values are treated as zero
						if (length<20000000 && posit<20000000 && length>=0 && posit>=0) {
							len = length;
							pos = posit;
						}
						else {
							len = 0;
							pos = 0;
						}

						final int posSec = len<pos ? len/1000 : pos/1000;
						final int lenSec = len/1000;
						playerSeekBar.setMax(lenSec);
						playerSeekBar.setProgress(posSec);

						String seconds;
						if ((lenSec%60) < 10) {
							seconds = "0" + (lenSec%60);
						}
						else {
							seconds = (lenSec%60) + "";
						}

						String minutes;
						if ((lenSec/60) < 10) {
							minutes = "0" + (lenSec/60);
						}
						else {
							minutes = (lenSec/60) + "";
						}

						String posSeconds;
						if ((posSec%60) < 10) {
							posSeconds = "0" + (posSec%60);
						}
						else {
							posSeconds = (posSec%60) + "";
						}

						String posMinutes;
						if ((posSec/60) < 10) {
							posMinutes = "0" + (posSec/60);
						}
						else {
							posMinutes = (posSec/60) + "";
						}

						playerLastTimePos.setText(minutes + ":" + seconds);
						playerCurrentTimePos.setText(posMinutes + ":" + posSeconds);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Turns media-button broadcasts into player actions on the fragment it was built with, reading
	 * and writing that fragment's appData directly.
	 */
	public static class RemoteControlReciever extends BroadcastReceiver {

		final MusicPlayerFragment fragment;

		public RemoteControlReciever(MusicPlayerFragment fragment) {
			super();
			this.fragment = fragment;
		}

		/**
		 * Only key-down events count, so each press acts once. PLAY_PAUSE plays unless the mode is
		 * playing, and pauses otherwise. Next and previous pick positions as the menu does, but
		 * set the mode to playing only when the list is not empty.
		 */
		public void onReceive(Context context, Intent intent) {
			if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				return;
			}
			// The extra is used without a null check, so each media-button intent has to carry a
			// KeyEvent.
			KeyEvent keyEvent = (KeyEvent) intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
				return; // one press sends a down and an up event
			}
			if (KeyEvent.KEYCODE_MEDIA_PLAY == keyEvent.getKeyCode() || (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyEvent.getKeyCode()
					&& fragment.appData.playerMode != PlayModeTypes.player_playing)) {
				fragment.playMusic();
			}
			else if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyEvent.getKeyCode() || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyEvent.getKeyCode()) {
				// The same steps as pauseMusic, written out here: pause only when entries exist,
				// then mark the mode paused and rebuild the menu.
				if(fragment.appData.playlist.size() > 0){
					if( fragment.musicPlayer != null ) fragment.musicPlayer.pause();
				}
				fragment.appData.playerMode = PlayModeTypes.player_paused;
				fragment.mActivity.supportInvalidateOptionsMenu();
			}
			else if (KeyEvent.KEYCODE_MEDIA_NEXT == keyEvent.getKeyCode()) {
				if(fragment.appData.playlist.size() > 0 && fragment.musicPlayer != null){
					if(fragment.appData.shuffleMode == PlayModeTypes.shuffle_on){
						int randint = new Random(Calendar.getInstance().getTimeInMillis()).nextInt();
						if(randint < 0) randint = randint * -1;
						randint = randint % fragment.appData.playlist.size();
						if(randint == fragment.appData.playListPos){
							randint++;
							randint = randint % fragment.appData.playlist.size();
						}
						fragment.appData.playListPos = randint;
					}else{
						fragment.appData.playListPos++;
					}
					if(fragment.appData.playListPos < 0){
						fragment.appData.playListPos =  (fragment.appData.playListPos * -1);
					}
					fragment.appData.playListPos = fragment.appData.playListPos % fragment.appData.playlist.size();
					fragment.playedCount = 0;
					fragment.initPlaylist();
					fragment.appData.playerMode = PlayModeTypes.player_playing;
				}
				fragment.mActivity.supportInvalidateOptionsMenu();
			}
			else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyEvent.getKeyCode()) {
				if(fragment.appData.playlist.size() > 0 && fragment.musicPlayer != null){
					if(fragment.appData.shuffleMode == PlayModeTypes.shuffle_on){
						int randint = new Random(Calendar.getInstance().getTimeInMillis()).nextInt();
						if(randint < 0) randint = randint * -1;
						randint = randint % fragment.appData.playlist.size();
						if(randint == fragment.appData.playListPos){
							randint++;
							randint = randint % fragment.appData.playlist.size();
						}
						fragment.appData.playListPos = randint;
					}else{
						if(fragment.appData.playListPos == 0){
							fragment.appData.playListPos = fragment.appData.playlist.size() - 1;
						}else{
							fragment.appData.playListPos--;
						}
					}
					if(fragment.appData.playListPos < 0){
						fragment.appData.playListPos =  (fragment.appData.playListPos * -1);
					}
					fragment.appData.playListPos = fragment.appData.playListPos % fragment.appData.playlist.size();
					fragment.playedCount = 0;
					fragment.initPlaylist();
					fragment.appData.playerMode = PlayModeTypes.player_playing;
				}
				fragment.mActivity.supportInvalidateOptionsMenu();
			}
		}
	}
}
