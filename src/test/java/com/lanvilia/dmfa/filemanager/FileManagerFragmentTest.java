package com.lanvilia.dmfa.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.LauncherModelActions;
import com.lanvilia.dmfa.main.structs.ObserverData;
import com.lanvilia.dmfa.musicplayer.structs.PlaylistItem;
import com.lanvilia.dmfa.videoplayer.FullscreenVideoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The file manager screen on files the test makes in the download folder. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private MainActivity activity;
	private FileManagerFragment files;

	/** AD and ApplicationModel are process singletons; each test's app gets its own. */
	static void freshModel() {
		AppDriver.newProcess();
	}

	@Before
	public void setUp() throws Exception {
		freshModel();
		root = tmp.newFolder("dl");
	}

	/** Makes the files (and folders, ending in '/'), starts the app with the test's download folder, opens the file manager. */
	private void openFiles(String... paths) throws Exception {
		for (String path : paths) {
			File file = new File(root, path);
			// A folder path such as "empty/" gives the File "empty", so its parent is the root and
			// mkdirs() below makes the folder itself.
			file.getParentFile().mkdirs();
			if (path.endsWith("/"))
				file.mkdirs();
			else
				new FileOutputStream(file).close();
		}
		activity = AppDriver.start();
		AD ad = AD.getInstance(activity);
		// The download folder is set before the file manager opens, so it starts there.
		AD.applyPrefs(ad.appPrefs.edit().putString("pref_download_root_download_folder", root.getAbsolutePath()));
		activity.findViewById(R.id.fileManagerNavigator).performClick();
		AppDriver.idle();
		files = (FileManagerFragment) AppDriver.screen(activity, "files");
	}

	private LinearLayout list() {
		return (LinearLayout) files.getView().findViewById(R.id.filesItemListLayout);
	}

	private List<String> rows() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getChildCount(); i++)
			names.add(((TextView) list().getChildAt(i).findViewById(R.id.fileNameLabel)).getText().toString());
		return names;
	}

	private String shownPath() {
		return ((TextView) files.getView().findViewById(R.id.folderPathText)).getText().toString();
	}

	private FilesLayout row(String name) {
		for (int i = 0; i < list().getChildCount(); i++)
			if (((FilesLayout) list().getChildAt(i)).absolutePath.endsWith("/" + name))
				return (FilesLayout) list().getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	/** Ticks (or unticks) the rows' check boxes as a user would. */
	private void tick(String... names) {
		for (String name : names)
			row(name).checkBox.performClick();
		AppDriver.idle();
	}

	private ActionMode mode() {
		// This is read by field name, so renaming the fragment's field breaks every action test.
		return ReflectionHelpers.getField(files, "myActMode");
	}

	private TreeSet<Integer> modeItems() {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		Menu menu = mode().getMenu();
		for (int i = 0; i < menu.size(); i++)
			ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	/** Clicks an item of the action mode through its callback. */
	private void act(int itemId) {
		ActionMode mode = mode();
		// The callback is called directly instead of through a click in the action bar.
		files.myFragmentActionModeCallback.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
		AppDriver.idle();
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	private void menu(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		AppDriver.idle();
	}

	@Test
	public void browsesFoldersGoesUpAndHomeAndShowsTheEmptyText() throws Exception {
		openFiles("b.txt", "a.txt", "sub/inner.txt", "empty/");
		assertEquals(root.getAbsolutePath(), shownPath());
		// Folders come first, with a trailing '/', then files, each sorted by name.
		assertEquals(Arrays.asList("empty/", "sub/", "a.txt", "b.txt"), rows());

		row("sub").rootView.performClick();
		AppDriver.idle();
		assertEquals(new File(root, "sub").getAbsolutePath(), shownPath());
		assertEquals(Arrays.asList("inner.txt"), rows());

		// 402 goes up one folder and 401 goes home. Going up from the download folder reaches its
		// parent too.
		menu(402);
		assertEquals(root.getAbsolutePath(), shownPath());
		row("empty").rootView.performClick();
		AppDriver.idle();
		assertEquals(0, list().getChildCount());
		assertEquals(View.VISIBLE, files.getView().findViewById(R.id.filesListEmptyText).getVisibility());

		menu(402);
		menu(402);
		assertEquals(root.getParent(), shownPath());
		menu(401);
		assertEquals(root.getAbsolutePath(), shownPath());
		assertEquals(View.GONE, files.getView().findViewById(R.id.filesListEmptyText).getVisibility());
	}

	@Test
	public void scrollingToTheEndShowsTheNextPageAndKeepsTheSelection() throws Exception {
		String[] names = new String[35];
		for (int i = 0; i < names.length; i++)
			names[i] = String.format("f%02d.txt", i);
		openFiles(names);
		// The first page holds 30 rows; scrolling to the bottom adds the other 5.
		assertEquals(30, list().getChildCount());
		tick("f00.txt");

		MyScrollView scroll = (MyScrollView) files.getView().findViewById(R.id.fileItemListScrollView);
		scroll.scrollTo(0, list().getBottom());
		AppDriver.idle();
		assertEquals(35, list().getChildCount());
		assertTrue(row("f00.txt").checkBox.isChecked());
		// The title counts the ticked rows against all 35 files, not against the rows shown.
		assertEquals("1/35", mode().getTitle().toString());
	}

	@Test
	public void imageAndVideoRowsGetTheirThumbnails() throws Exception {
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(new File(root, "pic.png"));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		DataSource clip = DataSource.toDataSource(new File(root, "clip.mp4").getAbsolutePath());
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// 1000000 microseconds is one second, halfway through the 2000 ms clip.
		ShadowMediaMetadataRetriever.addFrame(clip, 1000000, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		openFiles("clip.mp4", "pic.png");

		for (final String name : new String[] {"clip.mp4", "pic.png"}) {
			// A drawable not made from a resource id reports -1, so the type icon has been
			// replaced by a thumbnail.
			AppDriver.waitFor(() -> shadowOf(((ImageView) row(name).findViewById(R.id.fileTypeImage)).getDrawable())
					.getCreatedFromResId() == -1);
		}
	}

	@Test
	public void eachSelectionGetsTheActionModeOfItsTypes() throws Exception {
		// Nine entries in all, hence the "n/9" titles below.
		openFiles("d1/", "d2/", "app.apk", "clip.mp4", "notes.txt", "pack.zip", "pic.png", "song.mp3", "tune.mp3");
		Object[][] cases = {
				{new String[] {"d1"}, new Integer[] {403, 419, 420, 421, 422}},
				{new String[] {"app.apk"}, new Integer[] {403, 404, 409, 414, 416, 417}},
				{new String[] {"song.mp3"}, new Integer[] {403, 405, 409, 410, 411, 412, 414, 416, 417, 418}},
				{new String[] {"clip.mp4"}, new Integer[] {403, 406, 409, 414, 416, 417}},
				{new String[] {"pic.png"}, new Integer[] {403, 407, 409, 413, 414, 416, 417}},
				{new String[] {"pack.zip"}, new Integer[] {403, 409, 415, 416, 417}},
				{new String[] {"notes.txt"}, new Integer[] {403, 408, 409, 414, 416, 417}},
				{new String[] {"notes.txt", "pic.png"}, new Integer[] {403, 409, 414, 417}},
				{new String[] {"song.mp3", "tune.mp3"}, new Integer[] {403, 414, 417, 418}},
				{new String[] {"d1", "d2"}, new Integer[] {403, 417, 421}},
				{new String[] {"d1", "pic.png"}, new Integer[] {403, 417}}};
		for (Object[] selection : cases) {
			String[] names = (String[]) selection[0];
			tick(names);
			assertEquals(Arrays.toString(names), new TreeSet<Integer>(Arrays.asList((Integer[]) selection[1])), modeItems());
			assertEquals(names.length + "/9", mode().getTitle().toString());
			// Ticking the same names again clears the selection before the next case.
			tick(names);
		}
	}

	private Intent started(int requestCode) {
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		return next.intent;
	}

	@Test
	public void openInstallViewAndWallpaperHandTheFileToOtherApps() throws Exception {
		openFiles("app.apk", "notes.txt", "pic.png", "song.mp3");
		String[][] cases = {{"app.apk", "404", "application/vnd.android.package-archive"}, {"pic.png", "407", "image/png"},
				{"notes.txt", "408", "text/plain"}, {"song.mp3", "405", "audio/mpeg"}};
		for (String[] c : cases) {
			tick(c[0]);
			act(Integer.parseInt(c[1]));
			// Open, install and view all use request code 10003.
			Intent view = started(10003);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.fromFile(new File(root, c[0])), view.getData());
			assertEquals(c[2], view.getType());
		}

		tick("pic.png");
		act(413);
		Intent chooser = started(10008);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent attach = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals(Uri.fromFile(new File(root, "pic.png")), attach.getData());
		assertEquals("image/png", attach.getType());
	}

	@Test
	public void shareSendsOneOrSeveralFiles() throws Exception {
		openFiles("notes.txt", "pic.png");
		tick("notes.txt");
		act(409);
		Intent one = started(10009);
		assertEquals(Intent.ACTION_SEND, one.getAction());
		assertEquals(Uri.fromFile(new File(root, "notes.txt")), one.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("text/plain", one.getType());

		tick("notes.txt", "pic.png");
		act(409);
		Intent several = started(10009);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(new File(root, "notes.txt")), Uri.fromFile(new File(root, "pic.png"))),
				several.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareOfSeveralFilesOfAnUnknownTypeSendsThemAsFiles() throws Exception {
		openFiles("data.qqq", "notes.txt");
		tick("data.qqq", "notes.txt");
		act(409);
		assertEquals("file/*", started(10009).getType());
	}

	@Test
	public void playGoesToTheMusicPlaylistAndWatchToTheVideoPlayer() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		openFiles("clip.mp4", "song.mp3", "tune.mp3");
		tick("song.mp3", "tune.mp3");
		act(418);
		assertTrue(AppDriver.screen(activity, "music").isVisible());
		ArrayList<PlaylistItem> playlist = AD.getInstance(activity).playlist;
		// The playlist holds the ticked songs in the reverse of the order they were ticked.
		assertEquals(new File(root, "tune.mp3").getAbsolutePath(), playlist.get(0).filePath);
		assertEquals(new File(root, "song.mp3").getAbsolutePath(), playlist.get(1).filePath);
		assertEquals(0, AD.getInstance(activity).playListPos);

		// Playing music switched to the music screen, so the file manager is opened again first.
		activity.findViewById(R.id.fileManagerNavigator).performClick();
		AppDriver.idle();
		tick("clip.mp4");
		act(406);
		Intent watch = started(10007);
		assertEquals(FullscreenVideoPlayer.class.getName(), watch.getComponent().getClassName());
		assertEquals(new File(root, "clip.mp4").getAbsolutePath(), watch.getStringExtra("videoPath"));
	}

	@Test
	public void deleteRemovesFilesAndFoldersWithTheirContent() throws Exception {
		openFiles("a.txt", "b.txt", "full/x.txt", "d1/y.txt", "d2/z/w.txt");
		tick("a.txt");
		act(417);
		confirm();
		assertEquals(activity.getString(R.string.toast_delete) + "a.txt", ShadowToast.getTextOfLatestToast());
		// A single folder gets its own delete item, 419. Several folders, or folders mixed with
		// files, use 417.
		tick("full");
		act(419);
		confirm();
		tick("d1", "d2");
		act(417);
		confirm();
		assertEquals(Arrays.asList("b.txt"), Arrays.asList(root.list()));
		assertEquals(Arrays.asList("b.txt"), rows());
	}

	@Test
	public void renameRenamesAFileAndAFolder() throws Exception {
		openFiles("a.txt", "d/x.txt");
		String[][] cases = {{"a.txt", "416", "c.txt"}, {"d", "420", "e"}};
		for (String[] c : cases) {
			tick(c[0]);
			act(Integer.parseInt(c[1]));
			((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(c[2]);
			confirm();
		}
		assertEquals(new TreeSet<String>(Arrays.asList("c.txt", "e")), new TreeSet<String>(Arrays.asList(root.list())));
		assertTrue(new File(root, "e/x.txt").exists());
		assertEquals(Arrays.asList("e/", "c.txt"), rows());
	}

	private String zipName;

	/** The entries of the zip the action makes. */
	private TreeSet<String> zipped(int itemId, String... names) throws Exception {
		// The zip is the one name that was not in the folder before. If there are several new
		// names, zipName keeps the last one listed.
		List<String> before = Arrays.asList(root.list());
		ShadowToast.reset();
		tick(names);
		act(itemId);
		// Zipping ends with a toast, so the old toast is cleared first and the test waits for a
		// new one.
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		TreeSet<String> entries = new TreeSet<String>();
		for (String name : root.list())
			if (!before.contains(name)) {
				ZipFile zip = new ZipFile(new File(root, name));
				for (ZipEntry entry : Collections.list(zip.entries()))
					entries.add(entry.getName());
				zip.close();
				zipName = name;
			}
		return entries;
	}

	@Test
	public void zipPacksFilesAndFoldersAndUnzipUnpacksNextToTheZip() throws Exception {
		openFiles("a.txt", "b.txt", "dir/c.txt", "dir/deep/d.txt", "other/e.txt");
		assertEquals(new TreeSet<String>(Arrays.asList("a.txt", "b.txt")), zipped(414, "a.txt", "b.txt"));
		String filesZip = zipName;
		// Folder zips are flat: "dir/deep/d.txt" is stored as "d.txt".
		assertEquals(new TreeSet<String>(Arrays.asList("c.txt", "d.txt")), zipped(421, "dir"));
		assertEquals(new TreeSet<String>(Arrays.asList("c.txt", "d.txt", "e.txt")), zipped(421, "dir", "other"));

		ShadowToast.reset();
		menu(401);
		tick(filesZip);
		act(415);
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The zip is unpacked into a folder named by the zip's name up to its first dot, e.g.
		// "flat.zip" into "flat".
		File unpacked = new File(root, filesZip.substring(0, filesZip.indexOf('.')));
		assertEquals(new TreeSet<String>(Arrays.asList("a.txt", "b.txt")), new TreeSet<String>(Arrays.asList(unpacked.list())));
	}

	@Test
	public void unzipMakesTheFoldersThatTheZipHasNoEntriesFor() throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "flat.zip")));
		for (String name : new String[] {"sub/x.txt", "y.txt"})
			zip.putNextEntry(new ZipEntry(name));
		zip.close();
		openFiles();
		ShadowToast.reset();
		tick("flat.zip");
		act(415);
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(new File(root, "flat/sub/x.txt").isFile());
		assertTrue(new File(root, "flat/y.txt").isFile());
	}

	@Test
	public void zipNamesThePackByTheDateAndAFailedZipOrUnzipIsReportedAsFailed() throws Exception {
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(whole)) {
			zip.putNextEntry(new ZipEntry("big.txt"));
			for (int i = 0; i < 2000; i++)
				zip.write(("line " + i * i + "\n").getBytes());
		}
		try (FileOutputStream cut = new FileOutputStream(new File(root, "cut.zip"))) {
			// Only the first half is written, so the zip is cut off in the middle of its entry.
			cut.write(whole.toByteArray(), 0, whole.size() / 2);
		}
		// The entry name is written in ISO-8859-1 rather than UTF-8, and unzipping it is expected
		// to fail.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "latin.zip")), StandardCharsets.ISO_8859_1)) {
			zip.putNextEntry(new ZipEntry("caf\u00e9.txt"));
		}
		openFiles("a.txt", "dir/x.txt", "dir/sub/x.txt");
		zipped(414, "a.txt");
		Calendar now = Calendar.getInstance();
		// The parts of the date are not zero-padded, and the month is given one added because
		// Calendar counts months from 0.
		assertTrue(zipName, zipName.startsWith("ZipPack_" + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) + 1)
				+ now.get(Calendar.DAY_OF_MONTH) + "_" + now.get(Calendar.HOUR_OF_DAY)));

		List<String> before = Arrays.asList(root.list());
		// Flattened, the two "x.txt" files in "dir" collide, so the zip fails and no new file is
		// left behind.
		zipped(421, "dir");
		assertEquals(activity.getString(R.string.file_zip) + " : " + activity.getString(R.string.toast_failed),
				ShadowToast.getTextOfLatestToast());
		assertEquals(new TreeSet<String>(before), new TreeSet<String>(Arrays.asList(root.list())));
		for (String name : new String[] {"cut.zip", "latin.zip"}) {
			ShadowToast.reset();
			tick(name);
			act(415);
			AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(activity.getString(R.string.file_unzip) + " : " + activity.getString(R.string.toast_failed),
					ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aFolderUsedAsDownloadFolderBecomesHome() throws Exception {
		openFiles("sub/x.txt", "y.txt");
		tick("sub");
		act(422);
		assertEquals(new File(root, "sub").getAbsolutePath(),
				AD.getInstance(activity).appPrefs.getString("pref_download_root_download_folder", null));
		menu(401);
		assertEquals(new File(root, "sub").getAbsolutePath(), shownPath());
		assertEquals(Arrays.asList("x.txt"), rows());
	}

	private void waitForSearch() throws Exception {
		AppDriver.waitFor(() -> files.getView().findViewById(R.id.filesListSearchProgress).getVisibility() == View.GONE);
	}

	@Test
	public void searchSuggestsMatchingFilesAndFindsThem() throws Exception {
		final AtomicBoolean loaded = new AtomicBoolean();
		ApplicationModel.getInstance(RuntimeEnvironment.getApplication()).addObserver((model, data) -> {
			if (((ObserverData) data).mAction == LauncherModelActions.mainActivityDatasLoaded)
				loaded.set(true);
		});
		openFiles("pic.png", "notes.txt", "sub/inner_pic.jpg", "sub/other.txt");
		// MainActivity makes the menu anew once its data is loaded, so item 423 must be clicked on
		// the new menu.
		AppDriver.waitFor(loaded::get); // then MainActivity makes the menu anew
		AppDriver.idle();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_id);
		toolbar.getMenu().performIdentifierAction(423, 0);
		AppDriver.idle();
		final AutoCompleteTextView search = files.searchFileText;
		assertTrue(search.isAttachedToWindow());

		search.setText("pic");
		// Suggestions come only from the shown folder, so "sub/inner_pic.jpg" is not among them.
		AppDriver.waitFor(() -> search.getAdapter().getCount() == 1);
		assertTrue(search.isPopupShowing());
		assertEquals("pic.png", ((File) search.getAdapter().getItem(0)).getName());
		search.setText("zzz");
		AppDriver.waitFor(() -> search.getAdapter().getCount() == 0);

		search.setText("pic");
		AppDriver.waitFor(() -> search.isPopupShowing() && search.getAdapter().getCount() == 1);
		AppDriver.idle();
		((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).performItemClick(0);
		waitForSearch();
		assertEquals(Arrays.asList("pic.png"), rows());

		// Searching on the editor action ignores case and also looks in subfolders.
		search.setText("PIC");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForSearch();
		assertEquals(new TreeSet<String>(Arrays.asList("pic.png", "inner_pic.jpg")), new TreeSet<String>(rows()));
		// An empty search keeps the results of the previous one.
		search.setText("");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForSearch();
		assertEquals(new TreeSet<String>(Arrays.asList("pic.png", "inner_pic.jpg")), new TreeSet<String>(rows()));
	}
}
