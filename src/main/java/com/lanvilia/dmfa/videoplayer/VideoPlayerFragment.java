/*
 * Shows videos inside a fragment's VideoView and can hand the same video to FullscreenVideoPlayer.
 * sendToFragment either starts the fullscreen activity straight away or queues a path in
 * openVideoPath. openVideo plays a queued path, which is consumed at once, or initViews plays it
 * later if the view does not exist yet. The fullscreen menu item passes the current path and
 * position out, and onActivityResult resumes inline play from the position that comes back. A
 * start command also sets requireFullscreenAd, so the next hideCalled sends the activity one
 * "showFullscreenAd" request.
 */
package com.lanvilia.dmfa.videoplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.common.MyFragment;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ResultCodes;
import com.lanvilia.dmfa.musicplayer.structs.PlayModeTypes;

import java.util.Observable;

public class VideoPlayerFragment extends MyFragment
{
	VideoView myVideoView;
	LinearLayout rootView;
	/**
	 * Path reused by the fullscreen menu item; it must be longer than 5 characters for that item
	 * to act.
	 */
	String lastPlayedVideoPath;
	/**
	 * Pending path; non-null means a video is waiting for openVideo to play it.
	 */
	String openVideoPath = null;
	/**
	 * Position in milliseconds applied by the next openVideo; only onActivityResult changes it.
	 */
	int seekTo = 0;
	private boolean requireFullscreenAd = false;
	
	public VideoPlayerFragment()
	{
		super();
	}
	
	/**
	 * Runs from onCreateView, so a path queued before the view existed is played as soon as the
	 * layout is inflated.
	 */
	private void initViews()
	{
		myVideoView = (VideoView) rootView.findViewById(R.id.videoPlayerView);
		if (openVideoPath != null)
		{
			openVideo();
		}
	}
	
	private void openVideo()
	{
		if (openVideoPath != null)
		{
			myVideoView = (VideoView) rootView.findViewById(R.id.videoPlayerView);
			
			myVideoView.setVideoPath(openVideoPath);
			
			myVideoView.setMediaController(new MediaController(appData.appContext)); // This allows me
																																								// to use the
																																								// controller
			myVideoView.requestFocus(); // This allows me to get the focus
			MediaController mc = new MediaController(appData.appContext);
			mc.setAnchorView(myVideoView); // This allows me to set the anchor view
			mc.setMediaPlayer(myVideoView); // This allows me to set the myVideoView
			
			myVideoView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override public boolean onTouch(View v, MotionEvent event)
				{
					return false;
				}
			});
			myVideoView.setMediaController(mc); // Finally I set the view in which I will display my video
			myVideoView.start();
			myVideoView.seekTo(seekTo);
			lastPlayedVideoPath = openVideoPath;
			// Clearing the pending path makes a repeated call do nothing until a new path is
			// queued.
			openVideoPath = null;
		}
	}
	
	@Override public void hideCalled()
	{
		super.hideCalled();
		if (requireFullscreenAd == true)
		{
			requireFullscreenAd = false;
			// The activity is looked up again here because myCallback may still be null when the
			// fragment is hidden.
			if (myCallback == null)
			{
				myCallback = (MainActivity) this.getActivity();
			}
			if (myCallback != null)
			{
				myCallback.sendToActivity(null, "showFullscreenAd");
			}
		}
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case ResultCodes.VIDEOPLAYBACK_RESULTCODE:
			{
				if (resultCode == Activity.RESULT_CANCELED)
				{
					// A cancelled result clears the path, so the fullscreen item stays inactive
					// until another video is started.
					lastPlayedVideoPath = null;
				}
				// Only the Back route of FullscreenVideoPlayer returns data, so reaching the end
				// of the video there does not restart it here.
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					lastPlayedVideoPath = data.getDataString();
					openVideoPath = lastPlayedVideoPath;
					seekTo = data.getIntExtra("seek", 0);
					openVideo();
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setSubtitle((CharSequence) null);
		actionBar.setTitle(R.string.tab_text_video);
		MenuItem pauseItem;
		MenuItem fullscreenItem;
		
		// Group 600, item id 601, order 601; onOptionsItemSelected matches the id 601.
		fullscreenItem = menu.add(600, 601, 601, R.string.menu_fullscreen);
		fullscreenItem.setIcon(R.drawable.fullscreen_on_second);
		MenuItemCompat.setShowAsAction(fullscreenItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		// The Pause item (id 502) is added only while appData.playerMode is player_playing.
		if (appData.playerMode == PlayModeTypes.player_playing)
		{
			pauseItem = menu.add(500, 502, 502, "Pause");
			pauseItem.setIcon(R.drawable.pause_music_second);
			MenuItemCompat.setShowAsAction(pauseItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
	
	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	 final Bundle savedInstanceState)
	{
		rootView = (LinearLayout) inflater.inflate(R.layout.video_player_fragment, container, false);
		setHasOptionsMenu(true);
		if (appData == null)
		{
			appData = AD.getInstance(getActivity().getBaseContext());
		}
		initViews();
		return rootView;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == 601)
		{
			MediaController fullscreenMediaController = new MediaController(appData.appContext);
			// For example, "/a.mp4" (6 characters) passes this check, while null, "" or "a.mp4" (5
			// characters) leave the item without effect.
			if (lastPlayedVideoPath != null && lastPlayedVideoPath.length() > 5)
			{
				Intent openFile = new Intent(appData.appContext, FullscreenVideoPlayer.class);
				openFile.putExtra("videoPath", lastPlayedVideoPath);
				openFile.putExtra("seek", myVideoView.getCurrentPosition());
				// The inline view is paused after its position is read, so the two players do not
				// play at once.
				myVideoView.pause();
				mActivity.startActivityForResult(openFile, ResultCodes.VIDEOPLAYBACK_RESULTCODE);
			}
		}
		else if (item.getItemId() == 502)
		{
			if (myCallback == null)
			{
				myCallback = (MainActivity) this.getActivity();
			}
			if (myCallback != null)
			{
				myCallback.sendToActivity(null, "musicPlayerRemoteMediaPause");
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override public void onResume()
	{
		// The "fragmentLoadedVideo" notice is sent on every resume while initialized is still
		// false.
		if (initialized == false)
		{
			if (myCallback == null)
			{
				myCallback = (MainActivity) this.getActivity();
			}
			if (myCallback != null)
			{
				myCallback.sendToActivity(null, "fragmentLoadedVideo");
			}
		}
		super.onResume();
	}
	
	@Override public Object sendToFragment(Object newData, String dataState)
	{
		// A null state is ignored, and every call returns null.
		if (dataState != null)
		{
			if (dataState.equals("startVideoAtFullscreenPlayer") == true)
			{
				requireFullscreenAd = true;
				Intent openFile = new Intent(appData.appContext, FullscreenVideoPlayer.class);
				openFile.putExtra("videoPath", (String) newData);
				openFile.putExtra("seek", 0);
				mActivity.startActivityForResult(openFile, ResultCodes.VIDEOPLAYBACK_RESULTCODE);
			}
			else
			if (dataState.equals("startVideoAtVideoPlayer") == true)
			{
				requireFullscreenAd = true;
				// With no view yet, the path is only queued; onCreateView later plays it through
				// initViews.
				if (rootView == null)
				{
					openVideoPath = (String) newData;
				}
				else
				{
					openVideoPath = (String) newData;
					openVideo();
				}
			}
		}
		return null;
	}
	
	/**
	 * Observer notifications are ignored.
	 */
	@Override public void update(Observable observable, Object data)
	{}
}
