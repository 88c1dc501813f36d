package com.lanvilia.dmfa.downloadmanager;

import static com.lanvilia.dmfa.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStatus;
import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.LauncherModelActions;
import com.lanvilia.dmfa.main.structs.ObserverData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The multi-part download engine, against a file server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest extends DownloadAppTest {
	/** Starts a download the way the download dialog's result does. */
	private DownloadItem download(String name, int parts) {
		// The part count is stored as a string preference and read when the download starts, so it
		// has to be applied before the download is sent. Clearing the recorded ranges lets each
		// call count only its own requests.
		AD.applyPrefs(appData.appPrefs.edit().putString("pref_download_parallel_download_part_count", "" + parts));
		server.ranges.clear();
		activity.sendToActivity(link(server.url(name), name), "startNewDownload");
		// New downloads go on top of the list, so index 0 is the one just started.
		return appData.dItems.get(0);
	}

	@Test
	public void arrivesWholeInEachPartCountAndAsOneStreamWithTheHeaders() throws Exception {
		for (int parts : new int[] {1, 2, 4, 8}) {
			DownloadItem item = download("parts" + parts + ".bin", parts);
			assertArrivedWhole(item);
			// Above one part, a range probe comes before the parts: 4 parts make 5 requests. A
			// single part makes just one request.
			assertEquals(parts == 1 ? 1 : parts + 1, server.ranges.size());
		}
		assertLinkHeadersSent();

		// a part whose connection drops is fetched once more
		server.drops.set(1);
		assertArrivedWhole(download("dropped.bin", 4));
		// 4 parts make 5 requests, and the dropped part is requested once more: 6.
		assertEquals(6, server.ranges.size());

		// a server without Range support answers the probe with the whole file
		server.acceptRanges = false;
		assertArrivedWhole(download("whole.bin", 4));
		// The probe's whole-file answer is taken as the download itself, so no part requests
		// follow.
		assertEquals(1, server.ranges.size());
	}

	@Test
	public void aFileOfOneOrTwoBytesArrivesWhole() throws Exception {
		// the range probe is answered with one byte, "bytes 0-0/1"
		server.body = new byte[] {7};
		// Four parts are asked for a one-byte file, so the engine has to fall back rather than
		// split it.
		assertArrivedWhole(download("one.bin", 4));
		// the probe is answered with the whole file, two bytes, without a range
		server.acceptRanges = false;
		server.body = new byte[] {7, 8};
		assertArrivedWhole(download("two.bin", 4));
	}

	private String rowText() {
		TextView row = (TextView) activity.findViewById(R.id.downloadSizeLabel);
		return row == null ? "" : row.getText().toString();
	}

	@Test
	public void completionShowsOnTheScreenWithToastBeepAndThumbnail() throws Exception {
		List<Object> events = Collections.synchronizedList(new ArrayList<>());
		ApplicationModel.getInstance(activity).addObserver((model, data) -> events.add(data));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Each created player reports 500 ms, so idling one second further down lets the beep run
		// to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Seeded random pixels give a decodable PNG for the thumbnail, with the same bytes on
		// every run.
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(3);
		for (int x = 0; x < 120; x++)
			for (int y = 0; y < 120; y++)
				image.setRGB(x, y, random.nextInt());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		server.body = png.toByteArray();
		// The downloads screen is opened first so the row's label can be read.
		activity.findViewById(R.id.downloaderNavigator).performClick();
		AppDriver.idle();

		server.gate = new CountDownLatch(1);
		DownloadItem item = download("picture.png", 1);
		// The gate holds the body, so the row can be seen in its Downloading state before the file
		// completes.
		waitFor(() -> item.getProgressPercentage() > 0 && rowText().equals("Downloading (" + item.progress + ")"));
		server.gate.countDown();
		assertArrivedWhole(item);
		AppDriver.idle();
		assertEquals("Finished (" + item.progress + ")", rowText());
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_download_finished_text);
		assertEquals("picture.png", toast.getText().toString());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // released once the beep ends
		waitFor(() -> events.stream().anyMatch(data -> ((ObserverData) data).mAction == LauncherModelActions.fileThumbImageUpdate
				&& item.sdCardPath.equals(((ObserverData) data).mString)));

		// Auto-open is off until it is set below, so the first download opens nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// no beep, and the dialog's auto-open opens the file
		AD.applyPrefs(appData.appPrefs.edit().putBoolean("pref_download_is_completed_sound_enabled", false)
				.putBoolean("pref_download_dialog_auto_open", true));
		DownloadItem quiet = assertArrivedWhole(download("quiet.png", 1));
		AppDriver.idle();
		// Still only the first player exists, because the second download makes no beep.
		assertEquals(1, players.size());
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(quiet.sdCardPath)), open.getData());
	}

	@Test
	public void pausedPartsAreSavedAndResumeWhereTheyStopped() throws Exception {
		server.gate = new CountDownLatch(1);
		DownloadItem item = download("paused.bin", 2);
		// Wait until the probe and both parts have been requested, and part 0 has finished (status
		// 1). Part 1 is still held by the gate.
		waitFor(() -> server.ranges.size() == 3 && item.downloadedStatus.size() == 2 && item.downloadedStatus.get(0) == 1);
		item.stopDownload();
		// The gate is cleared before it is released, so the resumed download is not held again.
		CountDownLatch gate = server.gate;
		server.gate = null;
		gate.countDown();
		// Status 2 marks a part that was stopped. The helpers in DownloadManagerFragmentTest use 0
		// for running and 1 for finished.
		waitFor(() -> item.downloadedStatus.get(1) == 2);
		assertTrue(item.paused);

		// the list is written and read back as after a restart of the app
		appData.writePrefs();
		appData.dItems = null;
		ApplicationModel.getInstance(activity).readDownloadFromPrefs();
		DownloadItem read = appData.dItems.get(0);
		// The serialized form must survive a write and read unchanged, or resumed items would lose
		// parts or headers.
		assertEquals(item.Serialize(), read.Serialize());
		assertEquals("http://127.0.0.1/page.html", read.referer);

		// the held part continues from where it stopped, also after its connection drops once
		long stoppedAt = read.downloadedSizes.get(1);
		server.ranges.clear();
		server.drops.set(1);
		read.startDownload();
		assertArrivedWhole(read);
		assertEquals("bytes=0-1", server.ranges.get(0));
		// Part 1 starts at byte 50000 and resumes past the bytes it already holds, up to the last
		// byte, 100003.
		assertEquals("bytes=" + (50000 + stoppedAt) + "-100003", server.ranges.get(1));
		// The requests are the probe, the resumed part, and its repeat after the drop. The
		// finished part 0 is not fetched again.
		assertEquals(3, server.ranges.size());
		assertEquals("http://127.0.0.1/page.html", server.lastHeaders.getFirst("Referer"));
	}

	@Test
	public void errorsStopTheItemAndTheMobileNetworkSettingIsHonoured() throws Exception {
		server.status = 500;
		DownloadItem failed = download("error.bin", 4);
		waitFor(() -> failed.paused);
		// A server error pauses the item but leaves its status at initialized.
		assertEquals(DownloadStatus.initialized, failed.status);

		server.status = 0;
		server.drops.set(1);
		DownloadItem dropped = download("dropped.bin", 1);
		waitFor(() -> dropped.paused);
		assertFalse(dropped.completed);
		assertEquals("48.8/48.8KB", dropped.progress);
		// resumed with another part count, it starts over in parts
		AD.applyPrefs(appData.appPrefs.edit().putString("pref_download_parallel_download_part_count", "4"));
		dropped.startDownload();
		assertArrivedWhole(dropped);

		AD.applyPrefs(appData.appPrefs.edit().putBoolean("pref_download_is_mobile_network_enabled", false));
		server.ranges.clear();
		DownloadItem waiting = download("waiting.bin", 4);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_opencellnetwork)));
		assertEquals(DownloadStatus.initialized, waiting.status);
		// While the item waits for Wi-Fi, no request reaches the server.
		assertTrue(server.ranges.isEmpty());
	}
}
