package com.lanvilia.dmfa.musicplayer;

import static com.lanvilia.dmfa.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.musicplayer.structs.PlayModeTypes;
import com.lanvilia.dmfa.musicplayer.structs.PlaylistItem;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The music player: playlist, menu, play modes, progress, remote keys; songs of 60 s. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	AD appData;

	@Before
	public void startWithTheDrawerClosed() throws Exception {
		// Every source reports 60000 ms and no preparation delay, so one song lasts 60 s of fake
		// time.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AppDriver.newProcess();
		controller = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		activity = controller.get();
		appData = AD.getInstance(activity);
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// Settled before and after closing, so no later click meets the drawer mid-slide.
		AppDriver.settle(drawer);
		drawer.closeDrawer(GravityCompat.START);
		AppDriver.settle(drawer);
	}

	@After
	public void stop() throws Exception {
		controller.pause().stop().destroy(); // ends the progress task
		// A new process, so a restart done by hand starts from the stored data only.
		AppDriver.newProcess();
	}

	/** As the file manager and the downloads screen do: files on top of the playlist, then "addFilesToPlaylist". */
	MusicPlayerFragment addToPlaylist(String... names) throws Exception {
		// Walks the names backwards, inserting at 0, so they end up on top in the given order:
		// ("a", "b") gives a at 0 and b at 1.
		for (int i = names.length - 1; i >= 0; i--) {
			File file = new File(activity.getFilesDir(), names[i]);
			file.createNewFile();
			PlaylistItem item = new PlaylistItem();
			item.filePath = file.getAbsolutePath();
			appData.playlist.add(0, item);
		}
		// Position 0, so the first given name plays.
		appData.playListPos = 0;
		appData.writePrefs();
		activity.sendToActivity(null, "addFilesToPlaylist");
		idle();
		return (MusicPlayerFragment) AppDriver.screen(activity, "music");
	}

	void menu(int id) {
		AppDriver.clickMenuItem(activity, id);
	}

	void play(long ms) {
		// Play time is the main looper's fake clock; 60000 ms is one song.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void playSongs(int count) {
		for (int i = 0; i < count; i++)
			play(60000);
	}

	ViewGroup rows(MusicPlayerFragment player) {
		return (ViewGroup) player.getView().findViewById(R.id.playerPlayList);
	}

	String rowName(MusicPlayerFragment player, int row) {
		// Child 1 of a row is its name; child 2 is its delete button.
		return ((TextView) ((ViewGroup) rows(player).getChildAt(row)).getChildAt(1)).getText().toString();
	}

	String playing() {
		CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
		// Null when no song title is shown.
		return subtitle == null ? null : subtitle.toString();
	}

	@Test
	public void addedFilesShowThePlayerAndPlayTheFirst() throws Exception {
		MusicPlayerFragment player = addToPlaylist("a.mp3", "b.mp3");
		assertTrue(player.isVisible());
		assertEquals(2, rows(player).getChildCount());
		assertEquals("b.mp3", rowName(player, 1));
		assertTrue(player.musicPlayer.isPlaying());
		assertEquals("a.mp3", playing());
		assertEquals(1, appData.appPrefs.getInt("pref_music_played_music_count", 0));
	}

	@Test
	public void menuPlaysPausesAndStepsThroughThePlaylist() throws Exception {
		MusicPlayerFragment player = addToPlaylist("a.mp3", "b.mp3", "c.mp3");
		menu(502);
		assertFalse(player.musicPlayer.isPlaying());
		menu(501);
		assertTrue(player.musicPlayer.isPlaying());

		menu(506); // shuffle off
		menu(503);
		assertEquals("b.mp3", playing());
		// 504 steps back: from b to a, then from a it wraps to the last song, c.
		menu(504);
		menu(504);
		assertEquals("c.mp3", playing());
		assertTrue(player.musicPlayer.isPlaying());

		menu(505); // shuffle on: next is another song
		menu(503);
		assertNotEquals("c.mp3", playing());
	}

	@Test
	public void endOfSongPlaysTheNextLoopingWithRepeatAndStoppingWithout() throws Exception {
		MusicPlayerFragment player = addToPlaylist("a.mp3", "b.mp3", "c.mp3");
		menu(506); // shuffle off, repeat is on
		playSongs(1);
		assertEquals("b.mp3", playing());
		// b to c, then c loops back to a.
		playSongs(2);
		assertEquals("a.mp3", playing());

		menu(508); // repeat off: the rest of the list, then stop
		// From a, two songs reach c. The next end of a song stops the player.
		playSongs(2);
		assertEquals("c.mp3", playing());
		playSongs(1);
		assertFalse(player.musicPlayer.isPlaying());
	}

	@Test
	public void shuffleAndRepeatItemsOfferTheOtherModeOnceTapped() throws Exception {
		addToPlaylist("a.mp3");
		menu(506); // each item gives way to its opposite, with no other action between
		menu(505);
		menu(508);
		menu(507);
	}

	@Test
	public void seekBarMovesThePlayer() throws Exception {
		MusicPlayerFragment player = addToPlaylist("a.mp3");
		SeekBar bar = (SeekBar) player.getView().findViewById(R.id.playerSeekBar);
		// Progress counts seconds against a maximum of 60, so 30 means 30000 ms.
		bar.setProgress(30);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
		assertEquals(30000, player.musicPlayer.getCurrentPosition());
	}

	@Test
	public void progressBarAndTimesFollowThePlayer() throws Exception {
		MusicPlayerFragment player = addToPlaylist("a.mp3");
		SeekBar bar = (SeekBar) player.getView().findViewById(R.id.playerSeekBar);
		play(5000);
		// Waits, because the progress task updates the bar on its own schedule.
		AppDriver.waitFor(() -> bar.getProgress() >= 5);
		assertEquals(60, bar.getMax());
		assertEquals("01:00", ((TextView) player.getView().findViewById(R.id.playerLastTimePos)).getText().toString());
		// The current time comes from the same seconds: 5 gives "00:05".
		assertEquals(String.format("00:%02d", bar.getProgress()),
				((TextView) player.getView().findViewById(R.id.playerCurrentTimePos)).getText().toString());
	}

	@Test
	public void deleteButtonsRemoveItemsAndTheCurrentOneGivesWay() throws Exception {
		MusicPlayerFragment player = addToPlaylist("a.mp3", "b.mp3", "c.mp3");
		((ViewGroup) rows(player).getChildAt(1)).getChildAt(2).performClick();
		idle();
		assertEquals(2, appData.playlist.size());
		assertEquals("c.mp3", rowName(player, 1));
		assertEquals("a.mp3", playing());

		// Tapping a row plays it. Deleting the current song, c, then plays the one left, a.
		rows(player).getChildAt(1).performClick();
		idle();
		assertEquals("c.mp3", playing());
		((ViewGroup) rows(player).getChildAt(1)).getChildAt(2).performClick();
		idle();
		assertEquals(1, rows(player).getChildCount());
		assertEquals("a.mp3", playing());
		assertTrue(player.musicPlayer.isPlaying());
	}

	@Test
	public void playlistIsKeptAcrossARestart() throws Exception {
		MusicPlayerFragment player = addToPlaylist("a.mp3", "b.mp3", "c.mp3");
		((ViewGroup) rows(player).getChildAt(1)).getChildAt(2).performClick();
		idle();
		// The @After and @Before methods called by hand act as an app restart. The playlist must
		// come back from storage.
		stop();
		startWithTheDrawerClosed();

		activity.findViewById(R.id.musicPlayerNavigator).performClick();
		idle();
		player = (MusicPlayerFragment) AppDriver.screen(activity, "music");
		assertEquals(2, rows(player).getChildCount());
		assertEquals("a.mp3", rowName(player, 0));
		assertEquals("c.mp3", rowName(player, 1));
	}

	void press(int keyCode) {
		// Both down and up are sent. Each press must move the player one step only.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
			activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		idle();
	}

	@Test
	public void remoteKeysReachThePlayerOncePerPress() throws Exception {
		MusicPlayerFragment player = addToPlaylist("a.mp3", "b.mp3", "c.mp3");
		menu(506); // shuffle off
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("b.mp3", playing());
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("a.mp3", playing());
		press(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertFalse(player.musicPlayer.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(player.musicPlayer.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); // a headset's one button
		assertFalse(player.musicPlayer.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(player.musicPlayer.isPlaying());
	}

	@Test
	public void aSongGoneFromDiskOrAnEmptyPlaylistLeavesThePlayerPaused() throws Exception {
		addToPlaylist("a.mp3", "b.mp3");
		stop();
		startWithTheDrawerClosed();
		// Deleted after the restart, so the stored playlist names a file that is gone.
		new File(activity.getFilesDir(), "a.mp3").delete();
		activity.findViewById(R.id.musicPlayerNavigator).performClick();
		idle();
		MusicPlayerFragment player = (MusicPlayerFragment) AppDriver.screen(activity, "music");
		menu(501); // a.mp3 leaves the playlist, nothing plays: Play is offered again
		assertEquals(1, appData.playlist.size());
		menu(501);
		assertEquals("b.mp3", playing());
		assertTrue(player.musicPlayer.isPlaying());

		((ViewGroup) rows(player).getChildAt(0)).getChildAt(2).performClick();
		idle();
		// Next on an empty playlist leaves the player paused.
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(PlayModeTypes.player_paused, appData.playerMode);
	}
}
