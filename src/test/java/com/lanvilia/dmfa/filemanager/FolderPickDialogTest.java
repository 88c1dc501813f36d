package com.lanvilia.dmfa.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.options.GeneralPrefs;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The folder pick dialog as settings opens it. */
@RunWith(RobolectricTestRunner.class)
public class FolderPickDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FolderPickDialog dialog;

	/**
	 * Collects the shown row names as a sorted set, so assertions ignore row order. Folder names
	 * carry a trailing slash, e.g. "a/".
	 */
	private TreeSet<String> rows() {
		TreeSet<String> names = new TreeSet<String>();
		LinearLayout list = (LinearLayout) dialog.findViewById(R.id.filesItemListLayout);
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileNameLabel)).getText().toString());
		return names;
	}

	/**
	 * Matches on "/" + name so that "a" cannot match a path ending in "ba". Fails the test when no
	 * row matches.
	 */
	private FilesLayout row(String name) {
		LinearLayout list = (LinearLayout) dialog.findViewById(R.id.filesItemListLayout);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((FilesLayout) list.getChildAt(i)).absolutePath.endsWith("/" + name))
				return (FilesLayout) list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	private String shownPath() {
		return ((TextView) dialog.findViewById(R.id.folderPathText)).getText().toString();
	}

	@Test
	public void settingsPickBrowsesFoldersStoresThePickAndShowsIt() throws Exception {
		FileManagerFragmentTest.freshModel();
		File root = tmp.newFolder("dl");
		new File(root, "a/inner").mkdirs();
		new File(root, "b").mkdirs();
		// This plain file is never listed: the expected rows below hold folders only.
		new File(root, "file.txt").createNewFile();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The dialog opens on the folder stored under this key, so the key is committed before
		// settings is reached.
		prefs.edit().putString("pref_download_root_download_folder", root.getAbsolutePath()).commit();

		MainActivity activity = AppDriver.start();
		activity.findViewById(R.id.bottom_menu_settings).performClick();
		GeneralPrefs settings = Robolectric.buildActivity(GeneralPrefs.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		Preference folderPref = settings.findPreference("pref_download_root_download_folder");
		folderPref.getOnPreferenceClickListener().onPreferenceClick(folderPref);
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		// Settings must ask for the pick as a result under this request code.
		assertEquals(10006, pick.requestCode);
		dialog = Robolectric.buildActivity(FolderPickDialog.class, pick.intent).setup().get();
		assertEquals(root.getAbsolutePath(), shownPath());
		assertEquals(new TreeSet<String>(Arrays.asList("a/", "b/")), rows());

		row("a").rootView.performClick();
		assertEquals(new File(root, "a").getAbsolutePath(), shownPath());
		assertEquals(new TreeSet<String>(Arrays.asList("inner/")), rows());
		// After menu item 402 the dialog is expected to show the root again, one level up from
		// "a".
		shadowOf(dialog).clickMenuItem(402);
		assertEquals(root.getAbsolutePath(), shownPath());
		row("b").rootView.performClick();
		// After "b" is opened, menu item 401 is also expected to bring the shown path back to the
		// root.
		shadowOf(dialog).clickMenuItem(401);
		assertEquals(root.getAbsolutePath(), shownPath());

		row("a").rootView.performClick();
		// Ticking the row's check box, not tapping the row, picks the folder. It stores the path,
		// sets RESULT_OK and finishes the dialog.
		row("inner").checkBox.performClick();
		String picked = new File(root, "a/inner").getAbsolutePath();
		assertEquals(picked, prefs.getString("pref_download_root_download_folder", null));
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertTrue(dialog.isFinishing());
		// The result is passed back to settings by hand. The summary is checked only after
		// settings has received it.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, null);
		assertEquals(picked, folderPref.getSummary());
	}
}
