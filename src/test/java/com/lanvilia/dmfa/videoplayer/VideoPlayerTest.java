package com.lanvilia.dmfa.videoplayer;

import static com.lanvilia.dmfa.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.widget.VideoView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.downloadmanager.DownloadFileDialog;
import com.lanvilia.dmfa.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The video player: a handed video plays full screen and comes back into the video screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	@Before
	public void newProcess() throws Exception {
		AppDriver.newProcess();
	}

	/** The FullscreenVideoPlayer MainActivity started for result 10007, with its video playing. */
	static FullscreenVideoPlayer fullscreen(MainActivity activity, String path, int seek) {
		// Takes the next started-for-result intent, so call this once per start.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10007, started.requestCode);
		assertEquals(FullscreenVideoPlayer.class.getName(), started.intent.getComponent().getClassName());
		// -1 as default tells a missing seek extra from a seek of 0.
		assertEquals(seek, started.intent.getIntExtra("seek", -1));
		// Builds the player from the very intent MainActivity started.
		FullscreenVideoPlayer player = Robolectric.buildActivity(FullscreenVideoPlayer.class, started.intent).setup().get();
		VideoView view = (VideoView) player.findViewById(R.id.myFullVideoView);
		assertEquals(path, shadowOf(view).getVideoPath());
		assertTrue(view.isPlaying());
		return player;
	}

	/** Back from full screen: its result reaches MainActivity. */
	static void back(MainActivity activity, FullscreenVideoPlayer player) {
		player.onBackPressed();
		// Robolectric doesn't route a finished activity's result back, so it is handed over here
		// with the player's intent.
		shadowOf(activity).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		idle();
	}

	static VideoView videoScreenView(MainActivity activity) {
		return (VideoView) AppDriver.screen(activity, "video").getView().findViewById(R.id.videoPlayerView);
	}

	@Test
	public void aHandedVideoPlaysFullscreenAndComesBackAtTheSamePosition() throws Exception {
		MainActivity activity = AppDriver.start();
		File video = new File(activity.getFilesDir(), "v.mp4");
		video.createNewFile();
		activity.sendToActivity(video.getAbsolutePath(), "startVideoAtFullscreenPlayer"); // as the file manager's Watch
		FullscreenVideoPlayer player = fullscreen(activity, video.getAbsolutePath(), 0);
		((VideoView) player.findViewById(R.id.myFullVideoView)).seekTo(7000);
		back(activity, player);

		assertTrue(AppDriver.screen(activity, "video").isVisible());
		activity.findViewById(R.id.videoPlayerNavigator).performClick(); // closes the drawer of the first start
		AppDriver.settle((DrawerLayout) activity.findViewById(R.id.drawer_layout));
		VideoView view = videoScreenView(activity);
		assertEquals(video.getAbsolutePath(), shadowOf(view).getVideoPath());
		assertTrue(view.isPlaying());
		assertEquals(7000, view.getCurrentPosition());

		// Menu 601 goes full screen again, from the current 7000 ms.
		AppDriver.clickMenuItem(activity, 601);
		fullscreen(activity, video.getAbsolutePath(), 7000);
	}

	@Test
	public void anotherVideoHandedToTheOpenPlayerPlaysThereAndComesBack() throws Exception {
		MainActivity activity = AppDriver.start();
		File video = new File(activity.getFilesDir(), "v.mp4");
		File other = new File(activity.getFilesDir(), "w.mp4");
		video.createNewFile();
		other.createNewFile();
		activity.sendToActivity(video.getAbsolutePath(), "startVideoAtFullscreenPlayer");
		FullscreenVideoPlayer player = fullscreen(activity, video.getAbsolutePath(), 0);
		activity.sendToActivity(other.getAbsolutePath(), "startVideoAtFullscreenPlayer");
		player.onNewIntent(shadowOf(activity).getNextStartedActivityForResult().intent); // singleTop: the open player takes it
		VideoView view = (VideoView) player.findViewById(R.id.myFullVideoView);
		assertEquals(other.getAbsolutePath(), shadowOf(view).getVideoPath());
		assertTrue(view.isPlaying());

		back(activity, player);
		assertEquals(other.getAbsolutePath(), shadowOf(videoScreenView(activity)).getVideoPath());
	}

	@Test
	public void aStreamedUrlFromTheDownloadDialogsWatchPlaysAsAUrl() throws Exception {
		// Port 0 takes any free port. With no context registered, every request gets 404; the
		// server only gives the URL a listening port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		try {
			ActivityController<MainActivity> controller = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
			DownloadFileDialog dialog = Robolectric.buildActivity(DownloadFileDialog.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
			dialog.findViewById(R.id.downloadDialogWatchButton).performClick();
			// The intent started by the dialog's Watch reaches the running MainActivity as a new
			// intent.
			controller.newIntent(shadowOf(dialog).getNextStartedActivity());
			idle();

			back(controller.get(), fullscreen(controller.get(), url, 0));
			assertEquals(url, shadowOf(videoScreenView(controller.get())).getVideoPath());
			assertTrue(videoScreenView(controller.get()).isPlaying());
		} finally {
			// In finally, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
