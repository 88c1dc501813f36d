package com.lanvilia.dmfa.downloadmanager;

import static com.lanvilia.dmfa.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStartData;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStatus;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.structs.AD;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

/** Starts the app with its download folder in a temporary folder, next to a file server on 127.0.0.1. */
public abstract class DownloadAppTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	protected FileServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected AD appData;

	@Before
	public void start() throws Exception {
		server = new FileServer();
		controller = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		activity = controller.get();
		appData = AD.getInstance(activity);
		// The download list appears asynchronously, so the test waits for it before changing
		// prefs.
		waitFor(() -> appData.dItems != null);
		// Downloads land in the rule's temporary folder, which is removed after each test.
		AD.applyPrefs(appData.appPrefs.edit().putString("pref_download_root_download_folder", folder.getRoot().getPath()));
	}

	@After
	public void stop() {
		// Closing the server after each test frees its port.
		server.close();
	}

	/** A link as the browser hands it on: with its cookie, user agent, page and login. */
	protected static DownloadStartData link(String url, String name) {
		DownloadStartData data = new DownloadStartData();
		data.url = url;
		data.fileName = name;
		// The file type is taken from the URL, as the browser does.
		data.fileType = MainActivity.getFileTypeFromUrl(url);
		data.cookie = "session=7";
		data.userAgent = "TestAgent/1";
		data.auth = "user:pw";
		// assertLinkHeadersSent expects these exact values on the request.
		data.referer = "http://127.0.0.1/page.html";
		return data;
	}

	protected DownloadItem assertArrivedWhole(DownloadItem item) throws Exception {
		// Waits for the finished status, then compares every byte with the server's body, so a
		// shortened file fails the check.
		waitFor(() -> item.status == DownloadStatus.finished);
		assertTrue(item.completed);
		assertArrayEquals(server.body, Files.readAllBytes(new File(item.sdCardPath).toPath()));
		return item;
	}

	protected void assertLinkHeadersSent() {
		assertEquals("session=7", server.lastHeaders.getFirst("Cookie"));
		assertEquals("TestAgent/1", server.lastHeaders.getFirst("User-Agent"));
		assertEquals("http://127.0.0.1/page.html", server.lastHeaders.getFirst("Referer"));
		assertEquals("Basic dXNlcjpwdw==", server.lastHeaders.getFirst("Authorization"));
	}
}
