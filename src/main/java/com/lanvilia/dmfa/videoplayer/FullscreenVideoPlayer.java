/*
 * Plays one video file full screen, taking its path from the "videoPath" extra and its start
 * position in milliseconds from the "seek" extra. onCreate and onNewIntent both pass the path
 * through playFileRes, which either loads it into the VideoView or marks the activity as failed
 * with RESULT_CANCELED. Back returns RESULT_OK with the current position and the path as the
 * result data. Reaching the end returns RESULT_OK with no data. Once failed is set, neither path
 * replaces the cancelled result.
 */
package com.lanvilia.dmfa.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.main.structs.AD;

import java.io.File;

public class FullscreenVideoPlayer extends Activity
																					implements MediaPlayer.OnCompletionListener
{
	private boolean appModelCreated = false;
	/**
	 * Set only by playFileRes on a rejected path and never cleared here, so one bad path keeps
	 * RESULT_CANCELED for the rest of this activity.
	 */
	private boolean failed = false;
	private String videofilePath = "";
	private AD appData;
	private VideoView videoView;

	@Override public void onBackPressed ()
	{
		if (!failed)
		{
			Intent intent = new Intent();
			// Sends the playback position in milliseconds back, so the caller can resume at that
			// point.
			intent.putExtra("seek", videoView.getCurrentPosition());
			
			intent.setData(Uri.parse(videofilePath));
			setResult(Activity.RESULT_OK, intent);
		}
		
		super.onBackPressed();
	}
	
	@Override public void onCompletion (MediaPlayer mp)
	{
		// This result carries no Intent, so a caller that needs a path or position gets nothing to
		// resume from.
		if (!failed)
		{setResult(Activity.RESULT_OK);}
		
		finish();
	}
	
	@SuppressWarnings("deprecation")
	@Override public void onCreate (Bundle savedInstanceState)
	{
		if (appData == null)
		{
			appData = AD.getInstance(getBaseContext());
		}
		// The theme has to be applied before super.onCreate and setContentView, or the layout is
		// inflated with the default theme.
		this.setTheme(appData.getSelectedApplicationTheme_Fullscreen());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreen_videoplayer_layout);
		
		int seekPoint = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			videofilePath = extras.getString("videoPath");
			// Bundle.getInt returns 0 when "seek" is absent, so playback then starts from the
			// beginning.
			seekPoint = extras.getInt("seek");
		}
		videoView = (VideoView) findViewById(R.id.myFullVideoView);
		videoView.setOnCompletionListener(this);
		
		if (playFileRes(videofilePath) == true)
		{
			videoView.setMediaController(new MediaController(this)); // This allows me to use the controller
			videoView.requestFocus(); //This allow me to get the focus
			MediaController mc = new MediaController(this); 
			mc.setAnchorView(videoView); // This allows me to set the anchor view
			mc.setMediaPlayer(videoView); // This allows me to set the player
			videoView.setMediaController(mc);// Finally I set the view in which I will display my video
			videoView.start();
			// The seek is issued after start; with no extras the path stays "" and playFileRes
			// rejects it.
			videoView.seekTo(seekPoint);
		}
	}
	
	@Override protected void onDestroy ()
	{
		super.onDestroy();
	}
	
	@SuppressLint ({"NewApi" })
	@SuppressWarnings("deprecation")
 @Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// On LGE devices at API 16 or lower, the menu key press is consumed here and handled
			// on key up instead.
			if (Build.VERSION.SDK_INT <= 16 && Build.MANUFACTURER.compareTo("LGE") == 0)
			{return true;}
		} return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint ({"NewApi" })
	@SuppressWarnings("deprecation")
 @Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (Build.VERSION.SDK_INT <= 16 && Build.MANUFACTURER.compareTo("LGE") == 0)
			{
				openOptionsMenu();return true;
			}
		} return super.onKeyUp(keyCode, event);
	}
	
	@Override protected void onNewIntent (Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes the getIntent call below read the new extras rather than the ones this
		// activity was created with.
		setIntent(intent);
		String videoPath = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			videoPath = extras.getString("videoPath");
		}
		
		if (playFileRes(videoPath) == true)
		{
			// The stored path changes only if the new one is accepted, so Back still reports the
			// last file that loaded; no seek is applied on this path.
			videofilePath = videoPath;
			videoView.start();
		}
	}
	
	@Override protected void onPause()
	{
		super.onPause();
	}
	
	@Override protected void onResume()
	{
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	private boolean playFileRes(String fName)
	{
		boolean ret = true;
		File file = new File(fName);
		// An empty string or a directory is rejected; any other path is handed to the VideoView
		// without checking that the file exists.
		if (fName != null && !fName.equals("") && file != null && !file.isDirectory())
		{
			videoView.setVideoPath(fName);
		}
		else
		{
			setResult(Activity.RESULT_CANCELED);
			failed = true;
			videoView.stopPlayback();
			ret = false;
		}
		return ret;
	}

}
