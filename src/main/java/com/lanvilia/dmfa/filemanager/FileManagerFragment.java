/*
 * Shows a folder on the device's storage as a paged list of rows, lets the user move between
 * folders or search by name, and runs actions on checked rows through a contextual action mode.
 * Each navigation path lists a folder with MyFileNameFilter, sorts folders ahead of files by
 * case-insensitive name, refills currentFiles and then calls adaptFilesLayouts, which builds rows
 * 30 at a time. Row tags, selectedFileIndexes and currentFiles all use one index space, so
 * currentFiles must not be reordered while rows or selections exist. Checking a row goes through
 * decideActionMode and startActionModeType, which choose menu item IDs that the action-mode
 * callbacks turn into menu entries and then handle.
 */
package com.lanvilia.dmfa.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.filemanager.structs.FileTypes;
import com.lanvilia.dmfa.filemanager.tools.ZipPacker;
import com.lanvilia.dmfa.filemanager.tools.ZipUnpacker;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.common.MyFileNameFilter;
import com.lanvilia.dmfa.main.common.MyFragment;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;
import com.lanvilia.dmfa.main.structs.ActionModTypes;
import com.lanvilia.dmfa.main.structs.LauncherModelActions;
import com.lanvilia.dmfa.main.structs.ModelStates;
import com.lanvilia.dmfa.main.structs.ObserverData;
import com.lanvilia.dmfa.main.structs.PublishingNetworks;
import com.lanvilia.dmfa.main.structs.ResultCodes;
import com.lanvilia.dmfa.musicplayer.structs.PlayModeTypes;
import com.lanvilia.dmfa.musicplayer.structs.PlaylistItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Observable;

/**
 * Fragment that keeps the current folder, its listing, the built rows and the checked indexes in
 * step. Nearly every action reads the selection through selectedIndexAt, so each one relies on
 * selectedFileIndexes holding valid positions in currentFiles.
 */
public class FileManagerFragment extends MyFragment{

	/**
	 * Folder whose listing is in currentFiles; the path header, the parent-folder menu item and
	 * recursive search all start from it.
	 */
	File currentFolder;
	/**
	 * Raw list of File objects in display order. A row's tag and every value in
	 * selectedFileIndexes is a position in this list, so it is cleared and refilled as a whole
	 * rather than edited in place, except while search results are appended.
	 */
	ArrayList currentFiles;
	/**
	 * Integer menu item IDs picked by startActionModeType and read back by
	 * onMyFragmentCreateActionMode to build the action-mode menu.
	 */
	ArrayList actModeItemList;
	View rootView;
	/**
	 * Root download folder, reread from the "pref_download_root_download_folder" preference before
	 * each use; the Home button returns here.
	 */
	private String rootFolderPath = ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_;
	private TextView filesFolderPathText;

	/**
	 * Number of rows already built for folderShowed. It grows by 30 per page and is clamped to
	 * currentFiles.size().
	 */
	private Integer filesShowed = 0;
	private ArrayList filesLayouts;
	/**
	 * Absolute path of the folder whose rows are on screen; when currentFolder differs from it,
	 * adaptFilesLayouts discards the old rows and starts again from row 0.
	 */
	private String folderShowed = "";
	private boolean filesSelectedAll = false;
	/**
	 * Checked positions in currentFiles, in the order they were checked, as boxed Integers. Index
	 * 0 is the item that single-item actions operate on.
	 */
	private ArrayList selectedFileIndexes = new ArrayList();
	private Bundle savedIntanceState;
	private ActionMode myActMode;

	/**
	 * Set only while startActionModeType starts a new action mode, so a destroy callback arriving
	 * during that switch does not clear the selection.
	 */
	private boolean dontDestroy = false;
	AutoCompleteTextView searchFileText;
	String fileNameFilter;

	/**
	 * Flat list filled by selectRecursive with every selected folder and all of its contents;
	 * packFolderZip hands these paths to ZipPacker.
	 */
	private ArrayList folderZipSelectedList;
	/** Fragment file manager actions BEGIN. */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedIntanceState) {
		// Kept for later use; this method itself only inflates the layout, resolves the root
		// folder, builds the first listing and turns on the options menu.
		this.savedIntanceState = savedIntanceState;
		rootView = inflater.inflate(R.layout.files_layout, container, false);
		if(appData == null) appData = AD.getInstance(getActivity().getBaseContext());
		// Before API 8 the preference default is the ADDef constant; from API 8 on it is the
		// appData default. Either way a stored preference wins.
		if(Build.VERSION.SDK_INT >= 8){
            this.rootFolderPath = appData.appPrefs.getString(
                    "pref_download_root_download_folder",
                    appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
        } else {
            this.rootFolderPath = appData.appPrefs.getString(
                    "pref_download_root_download_folder",
                    ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
        }
		// initViews must come first because fileListAdapterInit ends in adaptFilesLayouts, which
		// writes to filesFolderPathText.
		initViews();
		fileListAdapterInit();
		setHasOptionsMenu(true);
		return rootView;
	}

	/**
	 * Until the inherited initialized flag is set, each resume tells the activity that this
	 * fragment has loaded. The activity reference is cached in myCallback on first use.
	 */
	@Override
	public void onResume() {
		if(!initialized){
			if(myCallback == null) myCallback = (MainActivity)getActivity();
			if(myCallback != null)
				myCallback.sendToActivity(null, "fragmentLoadedFiles");
		}
		super.onResume();
	}

	@Override
	public void hideCalled() {
		super.hideCalled();
		// Ends any open action mode when the fragment is hidden, which through
		// onMyFragmentDestroyActionMode also unchecks every row.
		if(myActMode != null) myActMode.finish();
	}

	@Override
	public Object sendToFragment(Object sendObject, String receiver) {
		return null;
	}

	/**
	 * Observer hook. For fileManager thumbnail updates it refreshes each built row whose path
	 * matches the one in the notification, comparing paths without regard to case.
	 */
	@Override
	public void update(Observable observable, Object observerData) {
		ObserverData data = (ObserverData)observerData;
		if(data.mState == ModelStates.fileManager){
			if(data.mAction == LauncherModelActions.fileThumbImageUpdate){
				// Only rows already built are searched, so an update for a file on a page not yet
				// loaded is ignored; that row gets its thumbnail when it is built.
				for(int i = 0; i < filesLayouts.size(); i++){
					if(((FilesLayout) (filesLayouts.get(i))).absolutePath.equalsIgnoreCase(data.mString)){
						((FilesLayout) (filesLayouts.get(i))).updateThumbImage();
					}
				}
			}
		}
	}

	private void initViews(){
		filesFolderPathText = (TextView)rootView.findViewById(R.id.folderPathText);

		final MyScrollView mscroll = (MyScrollView)rootView.findViewById(R.id.fileItemListScrollView);
		// Paging trigger: each scroll event that reaches the bottom of the list asks
		// adaptFilesLayouts for the next 30 rows without resetting the list.
		mscroll.setOnScroolChangedListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(MyScrollView scrollView, int l, int t, int oldl, int oldt) {
				boolean atEnd = (mActivity.uiHelpers.atEndOfScrollView(mscroll));
				if(atEnd){
					adaptFilesLayouts(false);
				}
			}
		});
	}

	/**
	 * Builds the first listing from the root folder. If listFiles returns null (missing or
	 * unreadable folder), currentFiles stays empty and no rows are built.
	 */
	public void fileListAdapterInit() {
		currentFiles = new ArrayList();
		String[] items = null;

		if(Build.VERSION.SDK_INT >= 8){
            this.rootFolderPath = appData.appPrefs.getString(
                    "pref_download_root_download_folder",
                    appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
        } else {
            this.rootFolderPath = appData.appPrefs.getString(
                    "pref_download_root_download_folder",
                    ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
        }

		//get the list of files in the root directory
		currentFolder = new File(rootFolderPath);
		// MyFileNameFilter decides which entries appear; the same filter is used by every listing
		// and by search.
		File[] files = currentFolder.listFiles(new MyFileNameFilter());

		//nice-ify the content by separating into folders and files, then alphabetize
		if(files != null){
			// Sort order: any folder comes before any file, and within each group names are
			// compared without regard to case, so "b", "A/", "c/" sorts as A/, c/, b.
			if (files.length > 1)
				Arrays.sort(files, new Comparator() {
					public int compare(Object file1, Object file2) {
						File f1 = (File) file1;
						File f2 = (File) file2;
						if (f1.isDirectory() == true && f2.isDirectory() == false) {
							return -1;
						} else if (f1.isDirectory() && f2.isDirectory()) {
							return f1.getName().compareToIgnoreCase(f2.getName());
						} else if (f1.isDirectory() == false && f2.isDirectory())
							return 1;
						else
							return f1.getName().compareToIgnoreCase(f2.getName());
					}
				});
		}
		// The items array built below is filled with "..." for folders and a size string for
		// files; only currentFiles is passed on to the row builder.
		currentFiles.clear();
		//set up the list content
		if(files != null){
			items = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory() == true) {
					items[i] = "...";
				} else {
					items[i] = getFileSize(files[i]);
				}
				currentFiles.add(files[i]);
			}
	        //load the files into a scroll view
			adaptFilesLayouts(true);
		}
	}

	/**
	 * Builds rows for currentFiles in pages of 30. With loadAll, or when the folder on screen has
	 * changed, it first clears the rows and the page counter; otherwise it appends the next page.
	 * It also resets the selection on a full reload and asks the activity to start thumbnail
	 * creation for the folder.
	 */
	public void adaptFilesLayouts(boolean loadAll){
		filesFolderPathText.setText(currentFolder.getAbsolutePath());
		LinearLayout filesLayout = (LinearLayout)rootView.findViewById(R.id.filesItemListLayout);
		TextView filesEmptyText = (TextView)rootView.findViewById(R.id.filesListEmptyText);
		// Comparing against folderShowed lets a scroll-triggered call made after a folder change
		// start from a clean list instead of adding rows from the new folder under the old ones.
		if(loadAll || !folderShowed.equals(currentFolder.getAbsolutePath())){
			folderShowed = currentFolder.getAbsolutePath();
			filesShowed = 0;
			filesLayout.removeAllViews();
			filesLayouts = new ArrayList();
		}
		// Example with 75 entries: the first call builds rows 0–29 and sets filesShowed to 30,
		// later scroll calls build 30–59 and then 60–74, and 90 is clamped to 75. After that this
		// branch is skipped.
		if(currentFiles.size() > 0 && currentFiles.size() > filesShowed){
			filesEmptyText.setVisibility(View.GONE);
			// Each row's checkbox reports its tag, which is this loop index, so a check maps
			// straight to a position in currentFiles.
			for(int i = filesShowed; i < currentFiles.size() && i < (filesShowed + 30); i++){
				String name = ((File) currentFiles.get(i)).getName();
				FilesLayout item = new FilesLayout(mActivity);
				item.checkBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onFileItemCheckChanged((Integer)(((CheckBox)v).getTag()), ((CheckBox)v).isChecked());
					}
				});
				item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				if (((File) currentFiles.get(i)).isDirectory() == true) {
					// Folders and files get the same tags; the click handler checks isDirectory
					// again when a row is tapped.
					item.rootView.setTag(i);
					item.checkBox.setTag(i);
				} else {
					item.rootView.setTag(i);
					item.checkBox.setTag(i);
				}
				item.rootView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only folder rows react to a tap on the row body, by opening that folder.
						// Tapping a file row does nothing here; file actions come from checking
						// it.
						if(((LinearLayout)v).getTag() != null){
							if (((File) currentFiles.get((Integer)((LinearLayout)(v)).getTag())).isDirectory() == true) {
								//changing the folder being observed to match the item clicked
								onFilesDirectoryClicked(((File) currentFiles.get((Integer)((LinearLayout)(v)).getTag())));
								return;
							}
						}
					}
				});
				String name_small = name.toLowerCase(Locale.getDefault());
				FileTypes dft;
				String typeName = "none";
				if(((File) currentFiles.get(i)).isDirectory()){
					dft = FileTypes.folder;
					// For a folder, the size passed in is File.length() and the count is the
					// number of entries from list(), or 0 when the folder cannot be listed.
					item.SetParameters(name, (float)((File) currentFiles.get(i)).length(),dft,
							((File) currentFiles.get(i)).isDirectory(), ((File) currentFiles.get(i)).getAbsolutePath(),
							((File) currentFiles.get(i)).list() != null ? ((File) currentFiles.get(i)).list().length : 0,
							appData.folderPathImageThumbs);
				}else{
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					String type = "none/none";
					// The extension includes its leading dot, so substring(1) strips it before the
					// MIME lookup: "clip.MP4" gives "mp4", which typically maps to video/mp4.
					if(mime != null && fileExtension(name) != null){
						type = mime.getMimeTypeFromExtension(fileExtension(name).substring(1));
					}
					if(type != null){
						// The part before the slash gives the broad type: "audio/mpeg" gives
						// "audio". When the lookup returns null, typeName stays "none".
						typeName = type.substring(0, type.indexOf("/"));
					}
					// Order matters: MIME families are tested first, then ".ts" counts as video,
					// then ".apk" and ".zip" by extension, and anything else is "other". The same
					// order is used in addSearchResult and decideActionMode.
					if(typeName.equalsIgnoreCase("audio")){
						dft = FileTypes.music;
					}else if(typeName.equalsIgnoreCase("video") || (fileExtension(name) != null &&
							fileExtension(name).equalsIgnoreCase(".ts"))){
						dft = FileTypes.video;
					}else if(typeName.equalsIgnoreCase("image")){
						dft = FileTypes.image;
					}else if(fileExtension(name) != null && fileExtension(name).equalsIgnoreCase(".apk")){
						dft = FileTypes.apk;
					}else if(fileExtension(name) != null && fileExtension(name).equalsIgnoreCase(".zip")){
						dft = FileTypes.zip;
					}else{
						dft = FileTypes.other;
					}
					item.SetParameters(name, (float)((File) currentFiles.get(i)).length(),dft,
							((File) currentFiles.get(i)).isDirectory(),
							((File) currentFiles.get(i)).getAbsolutePath(), 0, appData.folderPathImageThumbs);
				}
				filesLayouts.add(item);
				filesLayout.addView(item);
			}
			// Advances by a full page even when fewer rows were built; the clamp below brings the
			// counter back to the list size.
			filesShowed += 30;
			if(filesShowed > currentFiles.size()){
				filesShowed = currentFiles.size();
			}
		}else{
			// The empty text is shown only when nothing has been built, so reaching the end of a
			// non-empty list keeps the rows visible.
			if(filesShowed == 0)
				filesEmptyText.setVisibility(View.VISIBLE);
		}
		// A full reload drops every check, because old indexes would point at different files in
		// the new listing.
		if(loadAll){
			filesSelectedAll = false;
			onFileItemSelectAllCheckedChange();
		}
		if(myCallback == null) myCallback = (MainActivity)getActivity();
		// Sent on every call, including scroll-paging calls, with the folder currently shown.
		if(myCallback != null)
			myCallback.sendToActivity(currentFolder.getAbsolutePath(), "startFileThumbCreation");
	}

	/**
	 * Prepares the screen for a search: shows the progress bar, clears rows and the row list,
	 * shows the empty text until the first hit arrives, and drops any selection.
	 */
	public void startSearchResults(){
		((ProgressBar)rootView.findViewById(R.id.filesListSearchProgress)).setVisibility(View.VISIBLE);
		filesFolderPathText.setText(currentFolder.getAbsolutePath());
		filesLayouts = new ArrayList();
		LinearLayout filesLayout = (LinearLayout)rootView.findViewById(R.id.filesItemListLayout);
		TextView filesEmptyText = (TextView)rootView.findViewById(R.id.filesListEmptyText);
		filesLayout.removeAllViews();
		filesEmptyText.setVisibility(View.VISIBLE);
		filesSelectedAll = false;
		onFileItemSelectAllCheckedChange();
	}

	/**
	 * Called from the search thread, so it posts the progress-bar change to the UI thread. It is
	 * queued after every result post from the same thread, so the bar hides once all results are
	 * on screen.
	 */
	public void finishSearchResults(){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ProgressBar)rootView.findViewById(R.id.filesListSearchProgress)).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Appends one row for a search hit; it must run on the UI thread. It does the same type
	 * detection as adaptFilesLayouts, but adds no paging.
	 */
	public void addSearchResult(File resultFile){
		String name = resultFile.getName();
		LinearLayout filesLayout = (LinearLayout)rootView.findViewById(R.id.filesItemListLayout);
		TextView filesEmptyText = (TextView)rootView.findViewById(R.id.filesListEmptyText);
		filesEmptyText.setVisibility(View.GONE);
		FilesLayout item = new FilesLayout(mActivity);
		item.checkBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onFileItemCheckChanged((Integer)(((CheckBox)v).getTag()), ((CheckBox)v).isChecked());
			}
		});
		item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The caller adds resultFile to currentFiles just before this call, and both lists start
		// empty for a search, so the current child count equals the file's index in currentFiles.
		item.rootView.setTag(filesLayout.getChildCount());
		item.checkBox.setTag(filesLayout.getChildCount());
		item.rootView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(((LinearLayout)v).getTag() != null){
					if (((File) currentFiles.get((Integer)((LinearLayout)(v)).getTag())).isDirectory() == true) {
						//changing the folder being observed to match the item clicked
						onFilesDirectoryClicked(((File) currentFiles.get((Integer)((LinearLayout)(v)).getTag())));
						return;
					}
				}
			}
		});
		FileTypes dft;
		String typeName = "none";
		// Folder hits show their entry count; file hits get a MIME-based type exactly as in
		// adaptFilesLayouts.
		if(resultFile.isDirectory()){
			dft = FileTypes.folder;
			item.SetParameters(name, resultFile != null ? resultFile.length() : 0,dft,
					resultFile != null ? resultFile.isDirectory() : false, resultFile != null ? resultFile.getAbsolutePath() : "",
					resultFile.list() != null ? resultFile.list().length : 0,
					appData.folderPathImageThumbs);
		}else{
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = "none/none";
			if(mime != null && fileExtension(name) != null){
				type = mime.getMimeTypeFromExtension(fileExtension(name).substring(1));
			}
			if(type != null){
				typeName = type.substring(0, type.indexOf("/"));
			}
			if(typeName.equalsIgnoreCase("audio")){
				dft = FileTypes.music;
			}else if(typeName.equalsIgnoreCase("video") || (fileExtension(name) != null &&
					fileExtension(name).equalsIgnoreCase(".ts"))){
				dft = FileTypes.video;
			}else if(typeName.equalsIgnoreCase("image")){
				dft = FileTypes.image;
			}else if(fileExtension(name) != null && fileExtension(name).equalsIgnoreCase(".apk")){
				dft = FileTypes.apk;
			}else if(fileExtension(name) != null && fileExtension(name).equalsIgnoreCase(".zip")){
				dft = FileTypes.zip;
			}else{
				dft = FileTypes.other;
			}
			item.SetParameters(name, resultFile != null ? resultFile.length() : 0,dft,
					resultFile != null ? resultFile.isDirectory() : false,
					resultFile != null ? resultFile.getAbsolutePath() : "", 0, appData.folderPathImageThumbs);
		}
		filesLayouts.add(item);
		filesLayout.addView(item);
	}

	/**
	 * Runs on the background search thread. It walks folderFile depth-first and posts each entry
	 * whose lower-cased name contains fileNameFilter to the UI thread, where it is appended to
	 * currentFiles and shown.
	 */
	final void recursiveFileSearch(File folderFile){
		if(folderFile.isDirectory()){
			File[] files = folderFile.listFiles(new MyFileNameFilter());
			if(files == null){
				//folder could not be listed
				return;
			}
			for(int i = 0; i < files.length; i++){
				// fileNameFilter is already lower-cased by the caller, so this is a
				// case-insensitive substring match: filter "mix" matches "Remix.mp3".
				if(files[i].getName().toLowerCase(Locale.getDefault()).contains(fileNameFilter)){
					final File resultFile = files[i];
					// currentFiles and the view tree are changed only inside this UI-thread
					// runnable, so the background thread never touches them directly.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							currentFiles.add(resultFile);
							addSearchResult(resultFile);
						}
					});
				}
				// Folders are searched recursively whether or not their own name matched, so a
				// matching folder appears as a result and its contents are searched too.
				if(files[i].isDirectory()){
					recursiveFileSearch(files[i]);
				}
			}
		}
	}

	/**
	 * Adds folderFile and, for folders, everything below it to folderZipSelectedList. Children are
	 * added before their parent, so a folder with two files yields file, file, folder.
	 */
	void selectRecursive(File folderFile){
		if(folderFile.isDirectory()){
			File[] files = folderFile.listFiles(new MyFileNameFilter());
			for(int i = 0; files != null && i < files.length; i++){
				selectRecursive(files[i]);
			}
		}
		folderZipSelectedList.add(folderFile);
	}

	/**
	 * Deletes depth-first: java.io.File.delete removes a folder only when it is empty, so children
	 * go first. This listing has no name filter, so filtered-out entries are deleted too.
	 */
	void deleteRecursive(File folderFile){
		if(folderFile.isDirectory()){
			File[] files = folderFile.listFiles();
			for(int i = 0; files != null && i < files.length; i++){
				deleteRecursive(files[i]);
			}
		}
		// The result of delete is not checked; whatever could not be removed shows up again when
		// the listing is refreshed.
		folderFile.delete();
	}

	/**
	 * Relists currentFolder after a rename or delete, with the same sort and a full row reload;
	 * the folder does not change.
	 */
	public void filesUpdateCall(){
		File[] files = currentFolder.listFiles(new MyFileNameFilter());

		//nice-ify the content by separating into folders and files, then alphabetize
		if(files != null){
			if (files.length > 1)
				Arrays.sort(files, new Comparator() {
					public int compare(Object file1, Object file2) {
						File f1 = (File) file1;
						File f2 = (File) file2;
						if (f1.isDirectory() == true && f2.isDirectory() == false) {
							return -1;
						} else if (f1.isDirectory() && f2.isDirectory()) {
							return f1.getName().compareToIgnoreCase(f2.getName());
						} else if (f1.isDirectory() == false && f2.isDirectory())
							return 1;
						else
							return f1.getName().compareToIgnoreCase(f2.getName());
					}
				});
		}
		currentFiles.clear();
		//set up the list content
		String[] items = null;
		if(files != null){
			items = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory() == true) {
					items[i] = "...";
				} else {
					items[i] = getFileSize(files[i]);
				}
				currentFiles.add(files[i]);
			}
	        //load the files into a scroll view
			adaptFilesLayouts(true);
		}
	}

	/**
	 * Moves to the parent folder only when the parent exists and can be listed; otherwise
	 * currentFolder and the rows stay as they are.
	 */
	public void filesUpClick(){
		if(currentFolder != null){
			File parentFolder = currentFolder.getParentFile();
			if(parentFolder !=null){
				File[] files = parentFolder.listFiles(new MyFileNameFilter());
				if(files != null){
					if (files.length > 1)
						Arrays.sort(files, new Comparator() {
							public int compare(Object file1, Object file2) {
								File f1 = (File) file1;
								File f2 = (File) file2;
								if (f1.isDirectory() == true && f2.isDirectory() == false) {
									return -1;
								} else if (f1.isDirectory() && f2.isDirectory()) {
									return f1.getName().compareToIgnoreCase(f2.getName());
								} else if (f1.isDirectory() == false && f2.isDirectory())
									return 1;
								else
									return f1.getName().compareToIgnoreCase(f2.getName());
							}
						});
				}
				//set up the list content
				if(files != null){
					// currentFolder is updated only here, after a successful listing, so a failed
					// listing never leaves the header and the rows out of step.
					currentFolder = parentFolder;
					currentFiles.clear();
					String[] items = new String[files.length];
					for (int i = 0; i < files.length; i++) {
						if (files[i].isDirectory() == true) {
							items[i] = "...";
						} else {
							items[i] = getFileSize(files[i]);
						}
						currentFiles.add(files[i]);
					}
					//load the files into a scroll view
					adaptFilesLayouts(true);
				}
			}
		}
	}

	/**
	 * Returns to the root folder. downloadDirectoriesInit rereads the preference and creates the
	 * folder if needed, so a newly set root folder takes effect here.
	 */
	public void filesHomeClick(){
		downloadDirectoriesInit();
		currentFolder =  new File(rootFolderPath);
		File[] files = currentFolder.listFiles(new MyFileNameFilter());
		if(files != null){
			if (files.length > 1)
				Arrays.sort(files, new Comparator() {
					public int compare(Object file1, Object file2) {
						File f1 = (File) file1;
						File f2 = (File) file2;
						if (f1.isDirectory() == true && f2.isDirectory() == false) {
							return -1;
						} else if (f1.isDirectory() && f2.isDirectory()) {
							return f1.getName().compareToIgnoreCase(f2.getName());
						} else if (f1.isDirectory() == false && f2.isDirectory())
							return 1;
						else
							return f1.getName().compareToIgnoreCase(f2.getName());
					}
				});
		}
		currentFiles.clear();
		//set up the list content
		if(files != null){
			String[] items = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory() == true) {
					items[i] = "...";
				} else {
					items[i] = getFileSize(files[i]);
				}
				currentFiles.add(files[i]);
			}
			//load the files into a scroll view
			adaptFilesLayouts(true);
		}
	}

	/**
	 * Starts a name search below currentFolder. currentFiles is cleared first so the indexes of
	 * the search hits start at 0, matching the row tags set in addSearchResult.
	 */
	public void filesSearchCall(){
		currentFiles.clear();
		startSearchResults();
		// The file-system walk runs on a plain thread so deep folder trees do not block the UI;
		// the results come back through runOnUiThread.
		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				recursiveFileSearch(currentFolder);
				finishSearchResults();
			}
		});
		myThread.start();
	}

	/**
	 * Refreshes rootFolderPath from preferences using the same API-level default rule as
	 * onCreateView, then creates the folder and any missing parents.
	 */
	public void downloadDirectoriesInit() {
		if(Build.VERSION.SDK_INT >= 8){
	            this.rootFolderPath = appData.appPrefs.getString(
	                    "pref_download_root_download_folder",
	                    appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
	        } else {
	        	this.rootFolderPath = appData.appPrefs.getString(
	                    "pref_download_root_download_folder",
	                    ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
	        }

			File homeFolder = new File(rootFolderPath);
			// mkdirs' result is ignored; if creation fails, the later listFiles returns null and
			// no rows are built.
			if(!homeFolder.exists()){
				homeFolder.mkdirs();
			}

	}

	/**
	 * Formats a byte count with one decimal and a unit, stepping up a unit whenever the value is
	 * over 500 of the current unit.
	 */
	private String getFileSize(File file) {
		float fileSize = file.length();
		String sizeStr = "B";

		// Example: 1,572,864 bytes is over 500, so it becomes 1536 KB, which is still over 500, so
		// it becomes 1.5 MB. 600 bytes gives 0.5859 KB, shown as 0.5 KB.
		if (fileSize > 500) {
			fileSize = fileSize / 1024;
			sizeStr = "KB";
			if (fileSize > 500) {
				fileSize = fileSize / 1024;
				sizeStr = "MB";
				if (fileSize > 500) {
					fileSize = fileSize / 1024;
					sizeStr = "GB";
					if(fileSize > 500){
						fileSize = fileSize / 1024;
						sizeStr = "TB";
					}
				}
			}
		}
		// Truncates instead of rounding: 1.59 * 10 = 15.9, the int cast gives 15, and dividing
		// gives 1.5.
		float fileSizeShow = ((int)(fileSize * 10.0F) / 10.0F);
		return fileSizeShow + " " + sizeStr;
	}

	/**
	 * Returns the lower-cased extension with its dot, or the word "none" when there is no dot; it
	 * never returns null.
	 */
	private String fileExtension(String file) {
		String extension = "none";
		if (file != null) {
			// A query part is cut off only when "?" is after position 0: "a.mp3?x=1" becomes
			// "a.mp3".
			if (file.indexOf("?") > 0)
				file = file.substring(0, file.indexOf("?"));
			if (file.lastIndexOf(".") == -1)
				extension = "none";
			else if (file.lastIndexOf(".") != -1) {
				extension = file.substring(file.lastIndexOf("."));
				// Anything after a "%" or a "/" in the extension is dropped: ".mp3%20x" becomes
				// ".mp3".
				if (extension.indexOf("%") > -1)
					extension = extension.substring(0,
							extension.indexOf("%"));
				if (extension.indexOf("/") > -1)
					extension = extension.substring(0,
							extension.indexOf("/"));
				// Example: "Song.MP3" gives ".mp3".
				extension = extension.toLowerCase(Locale.getDefault());
			}
		}
		return extension;
	}

	/**
	 * Tells whether a file counts as video: a MIME type in the video family, or a ".ts" extension
	 * as long as the MIME lookup returned a type at all.
	 */
	final boolean isVideo(File file) {
		boolean isV = false;
		if (file != null) {
			String name = file.getName();
			if (name != null) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				if (mime != null && fileExtension(name) != null) {
					String type = mime
							.getMimeTypeFromExtension(fileExtension(name)
									.substring(1));
					if (type != null && (type.substring(0, type.indexOf("/"))
							.equalsIgnoreCase("video")
							|| (fileExtension(name) != null
							&& fileExtension(name).equalsIgnoreCase(
							".ts")))) {
						isV = true;
					}
				}
			}
		}
		return isV;
	}

	/**
	 * Asks the system to open the file with an app that handles its MIME type; the result is tied
	 * to OPENWITH_RESULTCODE. When no app can handle it, a "not supported" toast is shown.
	 */
	final void openFileIntent(String path){
		File file = new File(path);
		if(file != null){
			try {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				// An extension the MIME map does not know gives a null type, and the intent is
				// then sent with the file URI and no type.
				String type = mime.getMimeTypeFromExtension(fileExtension(file.getAbsolutePath()).substring(1));
				viewIntent.setDataAndType(Uri.fromFile(file), type);
				mActivity.startActivityForResult(viewIntent, ResultCodes.OPENWITH_RESULTCODE);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(mActivity, appData.appRes.getString(R.string.toast_not_supported),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Zips the selected entries by path into the folder that holds the first selected entry. From
	 * API 11 the task runs on the shared thread pool, so it does not queue behind other serial
	 * AsyncTasks; older versions use plain execute.
	 */
	@SuppressLint("NewApi")
	private void packFilesZip(){
		String[] files = new String[selectedFileIndexes.size()];
		for(int i = 0; i < selectedFileIndexes.size(); i ++){
			files[i] = ((File)currentFiles.get(selectedIndexAt(i))).getAbsolutePath();
		}
		// The archive location is the parent of selection index 0; selections here come from one
		// listing, so they share this parent.
		ZipPacker zpt = new ZipPacker(mActivity, ((File)currentFiles.get(selectedIndexAt(0))).getParent());
		if(Build.VERSION.SDK_INT >= 11){
			zpt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
		}else{
			zpt.execute(files);
		}
	}

	@SuppressLint("NewApi")
	private void packFolderZip(){
		// Rebuilt on each call so entries from an earlier folder zip are not included again.
		folderZipSelectedList = new ArrayList();
		folderZipSelectedList.clear();
		for(int i = 0; i < selectedFileIndexes.size(); i ++)
			selectRecursive((File) currentFiles.get(selectedIndexAt(i)));
		String[] files = new String[folderZipSelectedList.size()];
		for(int i = 0; i < folderZipSelectedList.size(); i ++){
			files[i] = ((File)folderZipSelectedList.get(i)).getAbsolutePath();
		}
		ZipPacker zpt = new ZipPacker(mActivity, ((File)currentFiles.get(selectedIndexAt(0))).getParent());
		if(Build.VERSION.SDK_INT >= 11){
			zpt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
		}else{
			zpt.execute(files);
		}
	}

	/**
	 * Unpacks the given archive on a background AsyncTask with the same API 11 executor choice as
	 * the zip methods.
	 */
	@SuppressLint("NewApi")
	private void unPackZipFile(File zipFile){
		ZipUnpacker zpt = new ZipUnpacker(mActivity);
		if(Build.VERSION.SDK_INT >= 11){
			zpt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipFile.getAbsolutePath());
		}else{
			zpt.execute(zipFile.getAbsolutePath());
		}
	}

	/**
	 * Renames within the same parent folder, then relists and saves preferences. The outcome of
	 * renameTo is not checked; the refreshed listing shows what actually happened.
	 */
	final void renameFile(File file, String string) {
		// Slashes and backslashes are removed so the new name cannot point into another folder:
		// "a/b.txt" becomes "ab.txt".
		String name = string.replace("/", "");
		name = name.replace("\\", "");
		File newFile = new File(file.getParent() + "/" + name);
		file.renameTo(newFile);
		filesUpdateCall();
		appData.writePrefs();
	}

	private void renameFolder(File file, String string) {
		String name = string.replace("/", "");
		name = name.replace("\\", "");
		File newFile = new File(file.getParent() + "/" + name
		);
		file.renameTo(newFile);
		filesUpdateCall();
		appData.writePrefs();
	}

	/**
	 * Makes the given folder the root download folder. downloadDirectoriesInit runs first on the
	 * old preference value; rootFolderPath picks up the new path the next time it is read.
	 */
	private void setDownloadMainFolder(File file) {
		downloadDirectoriesInit();
		AD.applyPrefs(appData.appPrefs.edit().putString("pref_download_root_download_folder", file.getAbsolutePath()));
		appData.writePrefs();
	}

	/**
	 * Deletes every selected entry recursively, reports one name or a count in a toast, clears the
	 * selection and relists the folder.
	 */
	final void deleteFromFiles(){
		for (int i = 0; i < selectedFileIndexes.size(); i++) {
			File file = (File)currentFiles.get(selectedIndexAt(i));
			if(file != null && file.exists()){
				deleteRecursive(file);
			}
		}
		// The single-item toast reads the name from currentFiles, which still holds the deleted
		// File object; the relisting happens only at the end.
		if(selectedFileIndexes.size() == 1){
			Toast.makeText(mActivity, appData.appRes.getString(R.string.toast_delete)
					+ ((File)currentFiles.get(selectedIndexAt(0))).getName(), Toast.LENGTH_SHORT).show();
		}else if(selectedFileIndexes.size() > 1){
			Toast.makeText(mActivity, appData.appRes.getString(R.string.toast_delete) + selectedFileIndexes.size() + " "
					+ appData.appRes.getString(R.string.action_menu_title_multiple), Toast.LENGTH_SHORT).show();
		}
		selectedFileIndexes.clear();
		filesSelectedAll = false;
		onFileItemSelectAllCheckedChange();
		appData.writePrefs();
		filesUpdateCall();
	}

	/**
	 * Deletes the folder at selection index 0 for the folder action menu, then does the same
	 * clean-up as deleteFromFiles.
	 */
	final void deleteFromLongPressedFolder(){
		File file = (File)currentFiles.get(selectedIndexAt(0));
		if(file != null){
			if(file.exists()){
				deleteRecursive(file);
			}
		}
		Toast.makeText(mActivity, appData.appRes.getString(R.string.toast_delete) + file.getName() , Toast.LENGTH_SHORT).show();
		selectedFileIndexes.clear();
		filesSelectedAll = false;
		onFileItemSelectAllCheckedChange();
		appData.writePrefs();
		filesUpdateCall();
	}

	/**
	 * Moves each selected existing file to the front of the shared playlist, adding a new item if
	 * its path is not in it yet, and sets the play position to the front.
	 */
	public void addFilesToPlaylist() {
		boolean done;
		int pos = -1;
		ArrayList selectedFiles = new ArrayList();
		for (int i = 0; i < selectedFileIndexes.size(); i++) {
			File file = (File)currentFiles.get(selectedIndexAt(i));
			if(file != null){
				if(file.exists()){
					selectedFiles.add(file);
				}
			}
		}
		for(int i = 0; i < selectedFiles.size(); i ++){
			File selectedFile = (File)selectedFiles.get(i);
			done = false;
			if (appData.playlist != null && selectedFile != null) {
				// Scans the whole playlist; when a path appears more than once, pos ends on the
				// last match.
				for (int top = 0; top < appData.playlist.size(); top++) {
					if (appData.playlist.get(top) != null)
						if (((PlaylistItem)appData.playlist.get(top)).filePath
								.equals(selectedFile.getAbsolutePath())) {
							done = true;
							pos = top;
						}
				}
			}

			// Example: playlist [A, B, C] with C and D selected. C is found at 2 and moved to the
			// front, giving [C, A, B]; D is new and goes to the front, giving [D, C, A, B].
			if (!done) {
				PlaylistItem item = new PlaylistItem();
				item.filePath = selectedFile.getAbsolutePath();
				appData.playlist.add(0, item);
			} else {
				PlaylistItem item = (PlaylistItem)appData.playlist.get(pos);
				appData.playlist.remove(pos);
				appData.playlist.add(0, item);
			}
			//the handled file is now at the top of the playlist
			pos = 0;
		}

		// pos is still -1 only when no selected file existed, and then the play position is left
		// unchanged.
		if (pos != -1) {
			appData.playListPos = pos;
		}
		appData.writePrefs();

		if(myCallback == null)
			myCallback = (MainActivity)getActivity();
		if(myCallback != null)
			myCallback.sendToActivity(null, "addFilesToPlaylist");
	}

	/**
	 * Registers the file in MediaStore as an audio entry flagged for every sound role and makes it
	 * the default notification sound. The alarm and ringtone defaults are moved to the new entry
	 * only when their current title names this file.
	 */
	private void setMusicNotificationFromFiles(File file){
		if(file != null){
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(fileExtension(file.getAbsolutePath()).substring(1));
			ContentValues values = new ContentValues();
			values.put(android.provider.MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(android.provider.MediaStore.MediaColumns.TITLE, file.getName());
			values.put(android.provider.MediaStore.MediaColumns.SIZE, file.length());
			values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, type);
			values.put(android.provider.MediaStore.Audio.Media.ARTIST, appData.appRes.getString(R.string.app_name));
			values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, true);
			values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, true);

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

			Ringtone ringalarm = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_ALARM));
			Ringtone ringnotify = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_NOTIFICATION));
			Ringtone ringringtone = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_RINGTONE));

			String alarmname = "";
			String notifyname = "";
			String ringtonename = "";

			if(ringalarm != null){
				alarmname = ringalarm.getTitle(mActivity);
				// Titles like "Default (bell.ogg)" are cut down to the text between the first "("
				// and the last ")", giving "bell.ogg" to compare with the file name.
				if(alarmname.indexOf("(") != -1 && alarmname.lastIndexOf(")") != -1){
					alarmname = alarmname.substring(alarmname.indexOf("(") + 1, alarmname.lastIndexOf(")"));
				}
			}
			if(ringnotify != null){
				notifyname = ringnotify.getTitle(mActivity);
				if(notifyname.indexOf("(") != -1 && notifyname.lastIndexOf(")") != -1){
					notifyname = notifyname.substring(notifyname.indexOf("(") + 1, notifyname.lastIndexOf(")"));
				}
			}
			if(ringringtone != null){
				ringtonename = ringringtone.getTitle(mActivity);
				if(ringtonename.indexOf("(") != -1 && ringtonename.lastIndexOf(")") != -1){
					ringtonename = ringtonename.substring(ringtonename.indexOf("(") + 1, ringtonename.lastIndexOf(")"));
				}
			}

			boolean isalarm = false;
			boolean isringtone = false;
			// The notification role is always set below, so only the alarm and ringtone need this
			// match check.
			if(alarmname.equals(file.getName())){
				isalarm = true;
			}
			if(ringtonename.equals(file.getName())){
				isringtone = true;
			}
			// Any existing row for this path is deleted before inserting a fresh one, so the file
			// has exactly one MediaStore entry, and the defaults that named it are pointed at the
			// new URI.
			mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
			Uri newUri = mActivity.getContentResolver().insert(uri, values);
			if(isalarm){
				RingtoneManager.setActualDefaultRingtoneUri(mActivity,
						RingtoneManager.TYPE_ALARM, newUri);
			}
			// Writing system default sounds requires the app to hold permission to change system
			// settings.
			RingtoneManager.setActualDefaultRingtoneUri(mActivity,
					RingtoneManager.TYPE_NOTIFICATION, newUri);
			if(isringtone){
				RingtoneManager.setActualDefaultRingtoneUri(mActivity,
						RingtoneManager.TYPE_RINGTONE, newUri);
			}
			Toast.makeText(mActivity, appData.appRes.getString(R.string.toast_notification),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same as setMusicNotificationFromFiles, except the ringtone default is always set, and the
	 * alarm and notification defaults follow only when their title names this file.
	 */
	private void setMusicRingtoneFromFiles(File file){
		if(file != null){
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(fileExtension(file.getAbsolutePath()).substring(1));
			ContentValues values = new ContentValues();
			values.put(android.provider.MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(android.provider.MediaStore.MediaColumns.TITLE, file.getName());
			values.put(android.provider.MediaStore.MediaColumns.SIZE, file.length());
			values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, type);
			values.put(android.provider.MediaStore.Audio.Media.ARTIST, appData.appRes.getString(R.string.app_name));
			values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, true);
			values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, true);

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

			Ringtone ringalarm = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_ALARM));
			Ringtone ringnotify = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_NOTIFICATION));
			Ringtone ringringtone = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_RINGTONE));

			String alarmname = "";
			String notifyname = "";
			String ringtonename = "";

			if(ringalarm != null){
				alarmname = ringalarm.getTitle(mActivity);
				if(alarmname.indexOf("(") != -1 && alarmname.lastIndexOf(")") != -1){
					alarmname = alarmname.substring(alarmname.indexOf("(") + 1, alarmname.lastIndexOf(")"));
				}
			}
			if(ringnotify != null){
				notifyname = ringnotify.getTitle(mActivity);
				if(notifyname.indexOf("(") != -1 && notifyname.lastIndexOf(")") != -1){
					notifyname = notifyname.substring(notifyname.indexOf("(") + 1, notifyname.lastIndexOf(")"));
				}
			}
			if(ringringtone != null){
				ringtonename = ringringtone.getTitle(mActivity);
				if(ringtonename.indexOf("(") != -1 && ringtonename.lastIndexOf(")") != -1){
					ringtonename = ringtonename.substring(ringtonename.indexOf("(") + 1, ringtonename.lastIndexOf(")"));
				}
			}

			boolean isalarm = false;
			boolean isnotify = false;
			if(alarmname.equals(file.getName())){
				isalarm = true;
			}
			if(notifyname.equals(file.getName())){
				isnotify = true;
			}
			mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
			Uri newUri = mActivity.getContentResolver().insert(uri, values);
			if(isalarm){
				RingtoneManager.setActualDefaultRingtoneUri(mActivity,
						RingtoneManager.TYPE_ALARM, newUri);
			}
			if(isnotify){
				RingtoneManager.setActualDefaultRingtoneUri(mActivity,
						RingtoneManager.TYPE_NOTIFICATION, newUri);
			}
			RingtoneManager.setActualDefaultRingtoneUri(mActivity,
					RingtoneManager.TYPE_RINGTONE, newUri);
			Toast.makeText(mActivity, appData.appRes.getString(R.string.toast_ringtone),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same pattern for the alarm role: the alarm default is always set, and the notification and
	 * ringtone defaults are moved only when they already name this file.
	 */
	private void setMusicAlarmFromFiles(File file){
		if(file != null){
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(fileExtension(file.getAbsolutePath()).substring(1));
			ContentValues values = new ContentValues();
			values.put(android.provider.MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(android.provider.MediaStore.MediaColumns.TITLE, file.getName());
			values.put(android.provider.MediaStore.MediaColumns.SIZE, file.length());
			values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, type);
			values.put(android.provider.MediaStore.Audio.Media.ARTIST, appData.appRes.getString(R.string.app_name));
			values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, true);
			values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, true);

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

			Ringtone ringalarm = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_ALARM));
			Ringtone ringnotify = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_NOTIFICATION));
			Ringtone ringringtone = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_RINGTONE));

			String alarmname = "";
			String notifyname = "";
			String ringtonename = "";

			if(ringalarm != null){
				alarmname = ringalarm.getTitle(mActivity);
				if(alarmname.indexOf("(") != -1 && alarmname.lastIndexOf(")") != -1){
					alarmname = alarmname.substring(alarmname.indexOf("(") + 1, alarmname.lastIndexOf(")"));
				}
			}
			if(ringnotify != null){
				notifyname = ringnotify.getTitle(mActivity);
				if(notifyname.indexOf("(") != -1 && notifyname.lastIndexOf(")") != -1){
					notifyname = notifyname.substring(notifyname.indexOf("(") + 1, notifyname.lastIndexOf(")"));
				}
			}
			if(ringringtone != null){
				ringtonename = ringringtone.getTitle(mActivity);
				if(ringtonename.indexOf("(") != -1 && ringtonename.lastIndexOf(")") != -1){
					ringtonename = ringtonename.substring(ringtonename.indexOf("(") + 1, ringtonename.lastIndexOf(")"));
				}
			}

			boolean isnotify = false;
			boolean isringtone = false;
			if(notifyname.equals(file.getName())){
				isnotify = true;
			}
			if(ringtonename.equals(file.getName())){
				isringtone = true;
			}
			mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
			Uri newUri = mActivity.getContentResolver().insert(uri, values);
			RingtoneManager.setActualDefaultRingtoneUri(mActivity,
					RingtoneManager.TYPE_ALARM, newUri);
			if(isnotify){
				RingtoneManager.setActualDefaultRingtoneUri(mActivity,
						RingtoneManager.TYPE_NOTIFICATION, newUri);
			}
			if(isringtone){
				RingtoneManager.setActualDefaultRingtoneUri(mActivity,
						RingtoneManager.TYPE_RINGTONE, newUri);
			}
			Toast.makeText(mActivity, appData.appRes.getString(R.string.toast_alarm),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens a chooser for ACTION_ATTACH_DATA with the image URI and its MIME type, so the user can
	 * pick an app to use the image, for example as a wallpaper.
	 */
	private void setImageWallpaper(String path) {
		final File file = new File(path);
		if (file != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(fileExtension(file.getAbsolutePath()).substring(1));
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			intent.setDataAndType(uri, type);

			// The MIME type is also put in a "mimeType" extra alongside the intent's own type.
			intent.putExtra("mimeType", type);
            mActivity.startActivityForResult(Intent.createChooser(intent, getText(R.string.set_image_as)),
					ResultCodes.SETIMAGE_RESULTCODE);
		}
	}

	/**
	 * Shares the selection: one file goes out as ACTION_SEND with its own MIME type; several go
	 * out as ACTION_SEND_MULTIPLE with a list of URIs and a name list in the text and subject.
	 */
	private void shareFileFromFiles(){
		if(selectedFileIndexes.size() == 1){
			try {
				File file = (File)currentFiles.get(selectedIndexAt(0));
				String message = file.getName();
				String subject = file.getName();

				//Create the share intent
				Intent emailIntent = new Intent();
				emailIntent.setAction(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appData.appRes.getString(R.string.share_text_content) + " "
						+ subject);
				MimeTypeMap mime = MimeTypeMap.getSingleton();

				String type = "file/*";
				if(mime != null && fileExtension(file.getName()) != null){
					type = mime.getMimeTypeFromExtension(fileExtension(file.getName()).substring(1));
				}

				emailIntent.setType(type);
		        mActivity.startActivityForResult(emailIntent, ResultCodes.SHAREFILE_RESULTCODE);

			} catch (Exception e) {
				Toast.makeText(mActivity, appData.appRes.getString(R.string.toast_not_supported), Toast.LENGTH_SHORT).show();
			}
		}else if(selectedFileIndexes.size() > 1){
			//send multiple
			final Intent emailIntent = new Intent();
			emailIntent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);

			ArrayList uris = new ArrayList();
			String message = "";
			String subjectTemp = "";
			MimeTypeMap mime = MimeTypeMap.getSingleton();

			String type = "text/plain";

			for(int i = 0; i < selectedFileIndexes.size(); i++){
				File mFile = (File)currentFiles.get(selectedIndexAt(i));
				uris.add(Uri.fromFile(mFile));
				message = message + mFile.getName() + "\n";
				subjectTemp = subjectTemp + mFile.getName() + "|";
				String fileType = mime.getMimeTypeFromExtension(fileExtension(mFile.getName()).substring(1));
				if(fileType != null && (type.equals("text/plain") || type.equals(fileType))){
					type = fileType;
				}else{
					type = "file/*";
				}
			}
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uris);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appData.appRes.getString(R.string.share_text_content)
					+ subjectTemp);

			emailIntent.setType(type);
	        mActivity.startActivityForResult(emailIntent, ResultCodes.SHAREFILE_RESULTCODE);
		}
	}

	/**
	 * Applies filesSelectedAll to every row and also updates the action mode.
	 */
	public void onFileItemSelectAllCheckedChange(){
		onFileItemSelectAllCheckedChange(true);
	}

	/**
	 * Sets every built row's checkbox and expanded state from filesSelectedAll and rebuilds
	 * selectedFileIndexes. When checkActionMode is true, it opens a fitting action mode or closes
	 * the open one.
	 */
	public void onFileItemSelectAllCheckedChange(boolean checkActionMode){
		Boolean isChecked = filesSelectedAll;
		selectedFileIndexes.clear();
		if(filesLayouts != null){
			for(int i = 0; i < filesLayouts.size(); i++){
				((FilesLayout)(filesLayouts.get(i))).checkBox.setChecked(isChecked);
				if(isChecked){
					((FilesLayout)(filesLayouts.get(i))).SetExpanded();
				}else{
					((FilesLayout)(filesLayouts.get(i))).SetCollapsed();
				}
			}
			if(isChecked){
				// Indexes cover all of currentFiles, including pages not built yet: with 75 files
				// and 30 rows shown, all 75 are selected.
				for(int i = 0; i < currentFiles.size(); i++)
					selectedFileIndexes.add(i);
			}
		}
		// Callers already inside the action-mode teardown pass false, so this call cannot finish
		// or reopen the mode during that teardown.
		if(checkActionMode){
			if(selectedFileIndexes.size() >= 1){
				decideActionMode();
			}else{
				if(myActMode!= null) myActMode.finish();
			}
		}
	}

	/**
	 * Updates the selection for one row's checkbox and refreshes the action mode. filesSelectedAll
	 * becomes true again only when every entry in currentFiles is checked.
	 */
	public void onFileItemCheckChanged(Integer position, Boolean isChecked){
		filesSelectedAll = false;
		if(isChecked){
			selectedFileIndexes.add(position);
			((FilesLayout)(filesLayouts.get(position))).SetExpanded();
		}else{
			// position is a boxed Integer, so remove(Object) takes out that value rather than the
			// item at that index: with [5, 2], removing 2 leaves [5].
			selectedFileIndexes.remove(position);
			((FilesLayout)(filesLayouts.get(position))).SetCollapsed();
		}
		if(selectedFileIndexes.size() == currentFiles.size()){
			filesSelectedAll = true;
		}
		if(selectedFileIndexes.size() >= 1){
			decideActionMode();
		}else{
			if(myActMode!= null) myActMode.finish();
		}
	}

	/**
	 * Opens a folder from a row tap: lists it, sorts it and rebuilds the rows, then refreshes the
	 * options menu so the parent-folder item matches the new folder. currentFolder is set before
	 * listing; when listFiles returns null, currentFiles is cleared but no rows are rebuilt.
	 */
	public void onFilesDirectoryClicked(File file){
		currentFolder = file;

		File[] files = currentFolder.listFiles(new MyFileNameFilter());
		if(files != null){
			if (files.length > 1)
				Arrays.sort(files, new Comparator() {
					public int compare(Object file1, Object file2) {
						File f1 = (File) file1;
						File f2 = (File) file2;
						if (f1.isDirectory() == true && f2.isDirectory() == false) {
							return -1;
						} else if (f1.isDirectory() && f2.isDirectory()) {
							return f1.getName().compareToIgnoreCase(f2.getName());
						} else if (f1.isDirectory() == false && f2.isDirectory())
							return 1;
						else
							return f1.getName().compareToIgnoreCase(f2.getName());
					}
				});
		}
		currentFiles.clear();
		//set up the list content
		if(files != null){
			String[] items = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory() == true) {
					items[i] = "...";
				} else {
					items[i] = getFileSize(files[i]);
				}
				currentFiles.add(files[i]);
			}
	        //load the files into a scroll view
			adaptFilesLayouts(true);
		}

		// Called on every path, so the menu is refreshed even when the folder could not be listed.
		mActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * Chooses the action-mode menu from what is selected: for several items, from whether they are
	 * all audio, all folders, mixed, or files only; for one item, from its folder state or its
	 * type, detected in the same order as the row icons.
	 */
	public void decideActionMode(){
		if(selectedFileIndexes.size() > 1){
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			boolean onlyAudios = true;
			boolean onlyFolders = true;
			boolean containsFolder = false;
			for(int i = 0; i < selectedFileIndexes.size(); i ++){
				File currentFileAt = (File)currentFiles.get(selectedIndexAt(i));
				if(currentFileAt != null){
					if(!currentFileAt.isDirectory()){
						String type = "none/none";
						if(fileExtension(currentFileAt.getAbsolutePath()) != null){
							type = mime.getMimeTypeFromExtension(fileExtension(currentFileAt.getAbsolutePath()).substring(1));
						}
						String typeName = "none";
						if(type != null){
							typeName = type.substring(0, type.indexOf("/"));
						}
						onlyFolders = false;
						if(!typeName.equalsIgnoreCase("audio")){
							onlyAudios = false;
						}
					}else{
						containsFolder = true;
					}
				}
			}
			// Audio-only selections get the playlist menu. Files of other types without folders
			// get the general multi menu; all folders get the folder menu; folders mixed with
			// files get the smallest menu.
			if(onlyAudios && !containsFolder){
				startActionModeType(ActionModTypes.fileMultiMusicMenu);
			}else{
				if(!containsFolder){
					startActionModeType(ActionModTypes.fileMultiMenu);
				}else{
					if(onlyFolders){
						startActionModeType(ActionModTypes.fileMultiFolderMenu);
					}else{
						startActionModeType(ActionModTypes.fileMultiMixedMenu);
					}
				}
			}

		}else{
			// Single or empty selection: index 0 is read, so callers reach here only with at least
			// one checked item.
			if(currentFiles != null){
				if(currentFiles.size() > 0){
					File currentFileAt = (File)currentFiles.get(selectedIndexAt(0));
					if(currentFileAt != null){
						if(currentFileAt.isDirectory()){
							startActionModeType(ActionModTypes.fileFolderMenu);
						}else{
							//possible Files
							String type = "none/none";
							MimeTypeMap mime = MimeTypeMap.getSingleton();
							if(fileExtension(currentFileAt.getAbsolutePath()) != null)
								type = mime.getMimeTypeFromExtension(fileExtension(currentFileAt.getAbsolutePath()).substring(1));
							String typeName = "none";
							if(type != null)
								typeName = type.substring(0, type.indexOf("/"));
							if(typeName.equalsIgnoreCase("audio")){
								//music file
								startActionModeType(ActionModTypes.fileMusicMenu);
							}else if(typeName.equalsIgnoreCase("video") || (fileExtension(currentFileAt.getAbsolutePath()) != null &&
									fileExtension(currentFileAt.getAbsolutePath()).equalsIgnoreCase(".ts"))){
								//video file
								startActionModeType(ActionModTypes.fileVideoMenu);
							}else if(typeName.equalsIgnoreCase("image")){
								//image file
								startActionModeType(ActionModTypes.fileImageMenu);
							}else if(fileExtension(currentFileAt.getAbsolutePath()) != null &&
									fileExtension(currentFileAt.getAbsolutePath()).equalsIgnoreCase(".apk")){
								//apk file
								startActionModeType(ActionModTypes.fileApkMenu);
							}else if(fileExtension(currentFileAt.getAbsolutePath()) != null &&
									fileExtension(currentFileAt.getAbsolutePath()).equalsIgnoreCase(".zip")){
								//zip file
								startActionModeType(ActionModTypes.fileZipMenu);
							}else{
								startActionModeType(ActionModTypes.fileOtherMenu);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Turns a menu kind into a list of item IDs, starts a new support action mode with it, and
	 * titles the mode with a "selected/total" count, such as "2/10".
	 */
	public void startActionModeType(ActionModTypes type){
		// Protects the selection while the new mode replaces any open one; it is cleared once the
		// new mode has started.
		dontDestroy = true;
		ArrayList listType = new ArrayList();
		switch(type){
		case fileFolderMenu:
			listType.add(403);
			listType.add(419);
			listType.add(420);
			listType.add(421);
			listType.add(422);
			break;
		case fileApkMenu:
			// The select-all item is left out when the folder holds just this one entry, since
			// selecting all would change nothing.
			if(currentFiles.size() > 1)
				listType.add(403);
			listType.add(404);
			listType.add(417);
			listType.add(416);
			listType.add(409);
			listType.add(414);
			break;
		case fileMusicMenu:
			if(currentFiles.size() > 1)
				listType.add(403);
			listType.add(405);
			listType.add(417);
			listType.add(416);
			listType.add(409);
			listType.add(418);
			listType.add(410);
			listType.add(412);
			listType.add(411);
			listType.add(414);
			break;
		case fileVideoMenu:
			if(currentFiles.size() > 1)
				listType.add(403);
			listType.add(406);
			listType.add(417);
			listType.add(416);
			listType.add(409);
			listType.add(414);
			break;
		case fileImageMenu:
			if(currentFiles.size() > 1)
				listType.add(403);
			listType.add(407);
			listType.add(417);
			listType.add(416);
			listType.add(409);
			listType.add(413);
			listType.add(414);
			break;
		case fileZipMenu:
			if(currentFiles.size() > 1)
				listType.add(403);
			listType.add(415);
			listType.add(417);
			listType.add(416);
			listType.add(409);
			break;
		case fileOtherMenu:
			if(currentFiles.size() > 1)
				listType.add(403);
			listType.add(408);
			listType.add(417);
			listType.add(416);
			listType.add(409);
			listType.add(414);
			break;
		case fileMultiMenu:
			listType.add(403);
			listType.add(409);
			listType.add(417);
			listType.add(414);
			break;
		case fileMultiMusicMenu:
			listType.add(403);
			listType.add(418);
			listType.add(417);
			listType.add(414);
			break;
		case fileMultiFolderMenu:
			listType.add(403);
			listType.add(417);
			listType.add(421);
			break;
		case fileMultiMixedMenu:
			listType.add(403);
			listType.add(417);
			break;
		default:
			break;
		}
		actModeItemList = listType;
		// onMyFragmentCreateActionMode reads actModeItemList, so the list must be assigned before
		// this call.
		myActMode = mActivity.startSupportActionMode(myFragmentActionModeCallback);
		myActMode.setTitle(selectedFileIndexes.size() + "/" +  currentFiles.size());
		dontDestroy = false;
	}

	/**
	 * Adds one menu item for each ID in actModeItemList, in list order, with the ID as both item
	 * ID and sort order in group 400. Primary actions are always shown; the secondary ones go to
	 * the overflow.
	 */
	@Override
	public boolean onMyFragmentCreateActionMode(ActionMode mode, Menu menu){
		//Files menu
		for(int i = 0; i < actModeItemList.size(); i ++){
			switch((Integer)actModeItemList.get(i)){
			case 404:
				//setup options item
				MenuItem setup = menu.add(400, 404, 404, R.string.file_setup);
				setup.setIcon(R.drawable.apk_file_second);
				MenuItemCompat.setShowAsAction(setup, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				break;
			case 403:
				//selectall options item
				MenuItem selectall = menu.add(400, 403, 403, R.string.downloads_select_all_text);
				selectall.setIcon(R.drawable.select_all_second);
				MenuItemCompat.setShowAsAction(selectall, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				break;
			case 408:
				//open options item
				MenuItem open = menu.add(400, 408, 408, R.string.file_open);
				open.setIcon(R.drawable.open_second);
				MenuItemCompat.setShowAsAction(open, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				break;
			case 405:
				//play options item
				MenuItem play = menu.add(400, 405, 405, R.string.file_play);
				play.setIcon(R.drawable.music_file_second);
				MenuItemCompat.setShowAsAction(play, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				break;
			case 406:
				//watch options item
				MenuItem watch = menu.add(400, 406, 406, R.string.file_watch);
				watch.setIcon(R.drawable.video_file_second);
				MenuItemCompat.setShowAsAction(watch, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				break;
			case 407:
				//view options item
				MenuItem view = menu.add(400, 407, 407, R.string.file_view);
				view.setIcon(R.drawable.image_file_second);
				MenuItemCompat.setShowAsAction(view, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				break;
			case 416:
				//rename options item
				MenuItem rename = menu.add(400, 416, 416, R.string.file_rename);
				MenuItemCompat.setShowAsAction(rename, MenuItem.SHOW_AS_ACTION_NEVER);
				break;
			case 420:
				//folder rename options item
				MenuItem renameFolderItem = menu.add(400, 420, 420, R.string.file_rename);
				MenuItemCompat.setShowAsAction(renameFolderItem, MenuItem.SHOW_AS_ACTION_NEVER);
				break;
			case 417:
				//delete options item
				MenuItem deleteAll = menu.add(400, 417, 417, R.string.file_delete);
				MenuItemCompat.setShowAsAction(deleteAll, MenuItem.SHOW_AS_ACTION_NEVER);
				break;
			case 419:
				//folder delete options item
				MenuItem deleteFolder = menu.add(400, 419, 419, R.string.file_delete);
				deleteFolder.setIcon(R.drawable.delete_second);
				MenuItemCompat.setShowAsAction(deleteFolder, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				break;
			case 409:
				//share options item
				MenuItem share = menu.add(400, 409, 409, R.string.file_share);
				MenuItemCompat.setShowAsAction(share, MenuItem.SHOW_AS_ACTION_NEVER);
				break;
			case 418:
				//add to playlist options item
				MenuItem addPlaylist = menu.add(400, 418, 418, R.string.file_playlist);
				addPlaylist.setIcon(R.drawable.add_to_playlist_second);
				MenuItemCompat.setShowAsAction(addPlaylist, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				break;
			case 410:
				//ringtone options item
				MenuItem ringtone = menu.add(400, 410, 410, R.string.file_ringtone);
				MenuItemCompat.setShowAsAction(ringtone, MenuItem.SHOW_AS_ACTION_NEVER);
				break;
			case 413:
				//wallpaper options item
				MenuItem wallpaper = menu.add(400, 413, 413, R.string.file_wallpaper);
				MenuItemCompat.setShowAsAction(wallpaper, MenuItem.SHOW_AS_ACTION_NEVER);
				break;
			case 412:
				//alarm options item
				MenuItem alarm = menu.add(400, 412, 412, R.string.file_alarm);
				MenuItemCompat.setShowAsAction(alarm, MenuItem.SHOW_AS_ACTION_NEVER);
				break;
			case 411:
				//notification options item
				MenuItem notification = menu.add(400, 411, 411, R.string.file_notification);
				MenuItemCompat.setShowAsAction(notification, MenuItem.SHOW_AS_ACTION_NEVER);
				break;
			case 415:
				//unzip options item
				MenuItem unzip = menu.add(400, 415, 415, R.string.file_unzip);
				unzip.setIcon(R.drawable.file_unzip_second);
				MenuItemCompat.setShowAsAction(unzip, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				break;
			case 414:
				//zip options item
				MenuItem zip = menu.add(400, 414, 414, R.string.file_zip);
				MenuItemCompat.setShowAsAction(zip, MenuItem.SHOW_AS_ACTION_NEVER);
				break;
			case 421:
				//folder zip options item
				MenuItem zipFolder = menu.add(400, 421, 421, R.string.file_zip);
				MenuItemCompat.setShowAsAction(zipFolder, MenuItem.SHOW_AS_ACTION_NEVER);
				break;
			case 422:
				//set folder options item
				MenuItem setfolder = menu.add(400, 422, 422, R.string.set_download_folder);
				MenuItemCompat.setShowAsAction(setfolder, MenuItem.SHOW_AS_ACTION_NEVER);
				break;
			default:
				break;
			}
		}

		return true;
	}

	@Override
	public boolean onMyFragmentActionItemClicked(ActionMode mode, MenuItem item){
		// Runs the chosen action on the current selection. Items that open a dialog or toggle
		// select-all return false at once; the others fall through to the inherited handler.
		switch (item.getItemId()) {
		case 403:
			//selectall options item
			filesSelectedAll = !filesSelectedAll;
			onFileItemSelectAllCheckedChange();
			if(!filesSelectedAll){
				mode.finish();
			}
			return false;
		case 404:
			//setup options item
			openFileIntent(((File)(currentFiles.get(selectedIndexAt(0)))).getAbsolutePath());
			break;
		case 405:
			//play options item
			openFileIntent(((File)(currentFiles.get(selectedIndexAt(0)))).getAbsolutePath());
			break;
		case 406:
			//watch options item
			File playFile = (File)currentFiles.get(selectedIndexAt(0));
			if(myCallback == null) myCallback = (MainActivity)getActivity();
			if(myCallback != null) myCallback.sendToActivity(playFile.getAbsolutePath(), "startVideoAtFullscreenPlayer");
			break;
		case 407:
			//view options item
			openFileIntent(((File)(currentFiles.get(selectedIndexAt(0)))).getAbsolutePath());
			break;
		case 408:
			//open options item
			openFileIntent(((File)(currentFiles.get(selectedIndexAt(0)))).getAbsolutePath());
			break;
		case 409:
			//share options item
			shareFileFromFiles();
			break;
		case 410:
			//ringtone options item
			setMusicRingtoneFromFiles((File)currentFiles.get(selectedIndexAt(0)));
			break;
		case 411:
			//notification options item
			setMusicNotificationFromFiles((File)currentFiles.get(selectedIndexAt(0)));
			break;
		case 412:
			//alarm options item
			setMusicAlarmFromFiles((File)currentFiles.get(selectedIndexAt(0)));
			break;
		case 413:
			//wallpaper options item
			setImageWallpaper(((File)currentFiles.get(selectedIndexAt(0))).getAbsolutePath());
			break;
		case 414:
			//zip options item
			packFilesZip();
			break;
		case 415:
			//unzip options item
			unPackZipFile((File)currentFiles.get(selectedIndexAt(0)));
			break;
		case 416:
			//rename options item
			final File rnFile = (File)currentFiles.get(selectedIndexAt(0));
			AlertDialog rnAlert;
			String rnFilename = rnFile.getName();
			appData.writePrefs();
			String rnTitle = "";
			// Dialog titles are shortened when the name is over 35 characters: a 40-character name
			// shows its first 30 characters plus "...".
			if (rnFilename.length() > 35)
				rnTitle = rnFilename.substring(0, 30) + "...";
			else
				rnTitle = rnFilename;
			if(!getActivity().isFinishing()){
				rnAlert = new AlertDialog.Builder(getActivity()).create();
				rnAlert.setTitle(rnTitle);
				rnAlert.setMessage(appData.appRes.getString(R.string.rename_dialog_title));
				final EditText editText = new EditText(mActivity);
				editText.setText(rnFilename);
				editText.setTag(rnFile);
				rnAlert.setView(editText);
				rnAlert.setButton(AlertDialog.BUTTON_POSITIVE, appData.appRes.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//user confirms. does the file exist (exit if not)?
						if (((File)(editText.getTag())).exists()) {
							renameFile(((File)(editText.getTag())), editText.getText().toString());
							return;
						}
					}
				});
				rnAlert.setButton(AlertDialog.BUTTON_NEGATIVE, appData.appRes.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				rnAlert.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
				);
				rnAlert.show();
				//These lines select all the text up to the file extension (assuming there is one) so they can just type the name
				String rnStr = editText.getText().toString();
				// Selects the name up to the last dot so the extension is kept: "photo.jpg"
				// selects "photo". A name with no dot, or with its only dot first like ".nomedia",
				// is selected whole.
				int rnPos = rnStr.lastIndexOf(".");
				if(rnPos > 0){
					editText.setSelection(0, rnPos);
				} else {
					editText.selectAll();
				}
			}
			return false;
		case 417:
			//delete options item
			if(!getActivity().isFinishing()){
				String delBoxTitle = null;
				String delFilename = ((File)(currentFiles.get(selectedIndexAt(0)))).getName();
				// With several items, the title shows a count instead of the first file's name.
				if(selectedFileIndexes.size() > 1){
					delFilename = selectedFileIndexes.size() + " " + appData.appRes.getString(R.string.action_menu_title_multiple);
				}
				appData.writePrefs();
				if (delFilename.length() > 35)
					delBoxTitle = delFilename.substring(0, 30) + "...";
				else
					delBoxTitle = delFilename;
				//create an alert to warn user
				AlertDialog delAlert = new AlertDialog.Builder(getActivity()).create();
				delAlert.setTitle(appData.appRes.getString(R.string.delete_file_title_text) + delBoxTitle);
				delAlert.setMessage(appData.appRes.getString(R.string.delete_file_warning_text));
				delAlert.setButton(AlertDialog.BUTTON_POSITIVE, appData.appRes.getString(R.string.yes_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteFromFiles();
					}
				});
				delAlert.setButton(AlertDialog.BUTTON_NEGATIVE, appData.appRes.getString(R.string.no_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				delAlert.show();
			}
			return false;
		case 418:
			//playlist options item
			addFilesToPlaylist();
			// Clears checks without the action-mode check because the mode is finished on the next
			// line.
			onFileItemSelectAllCheckedChange(false);
			mode.finish();
			break;
		case 419:
			//folder delete options item
			String delFolderName = ((File)(currentFiles.get(selectedIndexAt(0)))).getName();
			appData.writePrefs();
			if (delFolderName.length() > 35)
				delFolderName = delFolderName.substring(0, 30) + "...";
			//create an alert to warn user
			if(!getActivity().isFinishing()){
				AlertDialog folderDelAlert = new AlertDialog.Builder(getActivity()).create();
				folderDelAlert.setTitle(appData.appRes.getString(R.string.delete_file_title_text) + delFolderName);
				folderDelAlert.setMessage(appData.appRes.getString(R.string.delete_file_warning_text));
				folderDelAlert.setButton(AlertDialog.BUTTON_POSITIVE, appData.appRes.getString(R.string.yes_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteFromLongPressedFolder();
					}
				});
				folderDelAlert.setButton(AlertDialog.BUTTON_NEGATIVE, appData.appRes.getString(R.string.no_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				folderDelAlert.show();
			}
			return false;
		case 420:
			//folder rename options item
			final File rnFolder = (File)currentFiles.get(selectedIndexAt(0));
			String rnFolderName = rnFolder.getName();
			appData.writePrefs();
			String rnFolderTitle = "";
			if (rnFolderName.length() > 35)
				rnFolderTitle = rnFolderName.substring(0, 30) + "...";
			else
				rnFolderTitle = rnFolderName;
			if(!getActivity().isFinishing()){
				AlertDialog rnFolderAlert = new AlertDialog.Builder(getActivity()).create();
				rnFolderAlert.setTitle(rnFolderTitle);
				rnFolderAlert.setMessage(appData.appRes.getString(R.string.rename_dialog_title));
				final EditText folderEditText = new EditText(mActivity);
				folderEditText.setText(rnFolderName);
				folderEditText.setTag(rnFolder);
				rnFolderAlert.setView(folderEditText);
				rnFolderAlert.setButton(AlertDialog.BUTTON_POSITIVE, appData.appRes.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//user confirms. does the folder exist (exit if not)?
						if (((File)(folderEditText.getTag())).exists()) {
							renameFolder(((File)(folderEditText.getTag())), folderEditText.getText().toString());
						}
					}
				});
				rnFolderAlert.setButton(AlertDialog.BUTTON_NEGATIVE, appData.appRes.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				rnFolderAlert.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
				);
				rnFolderAlert.show();
				//select the text up to the extension, if there is one
				String rnFolderStr = folderEditText.getText().toString();
				int rnFolderPos = rnFolderStr.lastIndexOf(".");
				if(rnFolderPos > 0){
					folderEditText.setSelection(0, rnFolderPos);
				} else {
					folderEditText.selectAll();
				}
			}
			return false;
		case 421:
			//folder zip options item
			packFolderZip();
			break;
		case 422:
			//set folder options item
			setDownloadMainFolder((File)currentFiles.get(selectedIndexAt(0)));
			break;
		default:
			break;
		}
		// Actions that did not return earlier end here and pass the click to the inherited
		// handler.
		return super.onMyFragmentActionItemClicked(mode, item);
	}

	/**
	 * When the action mode closes for any reason other than being replaced by startActionModeType,
	 * every row is unchecked without touching the action mode again.
	 */
	@Override
	public void onMyFragmentDestroyActionMode(ActionMode mode) {
		if(!dontDestroy){
			filesSelectedAll = false;
			onFileItemSelectAllCheckedChange(false);
		}
	}

	/** Fragment file manager actions END. */

	/** Fragment file manager Menu BEGIN. */

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is rebuilt from scratch on every invalidate, so items reflect the current
		// player state and folder.
		menu.clear();
		ActionBar aB = getActionBar();
		aB.setDisplayShowCustomEnabled(false);
		aB.setSubtitle(null);
		aB.setTitle(R.string.tab_text_files);

		if(appData.playerMode == PlayModeTypes.player_playing){
			MenuItem pause = menu.add(500, 502, 502, "Pause");
			pause.setIcon(R.drawable.pause_music_second);
			MenuItemCompat.setShowAsAction(pause, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		MenuItem home = menu.add(400, 401, 401, R.string.files_home_button);
		home.setIcon(R.drawable.home_second);
		MenuItemCompat.setShowAsAction(home, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// The parent-folder item is offered only when the current folder has a parent.
		if(currentFolder.getParentFile() != null){
			//current folder has a parent folder
			MenuItem parentFolder = menu.add(400, 402, 402, R.string.files_parent_folder_button);
			parentFolder.setIcon(R.drawable.parent_folder_second);
			MenuItemCompat.setShowAsAction(parentFolder, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		MenuItem search = menu.add(400, 423, 423, R.string.file_search_file);
		search.setIcon(R.drawable.search_second);
		// The search item expands into an inline text field; its search view is inflated again
		// each time the menu is built.
		MenuItemCompat.setShowAsAction(search, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		searchFileText = (AutoCompleteTextView)
				mActivity.getLayoutInflater().inflate(R.layout.file_search_bar_layout, null);
		searchFileText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchFileText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI);
		searchFileText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		searchFileText.setSelectAllOnFocus(true);
		searchFileText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter key-down and the keyboard's search action both start a search
				// with the lower-cased text; empty text is ignored.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						if(!searchFileText.getText().toString().equals("")){
							fileNameFilter = searchFileText.getText().toString().toLowerCase(Locale.getDefault());
							filesSearchCall();
						}
					}
				} else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if(!searchFileText.getText().toString().equals("")){
						fileNameFilter = searchFileText.getText().toString().toLowerCase(Locale.getDefault());
						filesSearchCall();
					}
				}
				return false;// hide keyboard
			}
		});
		searchFileText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!searchFileText.getText().toString().equals("")){
					searchFileText.showDropDown();
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});
		SuggestFileSearchAdapter suggestionsAdapter = new SuggestFileSearchAdapter(mActivity, R.layout.suggestionsearch_list, currentFiles);
		// AutoCompleteTextView applies a threshold of 1 for any value of 0 or less, so suggestions
		// show from the first typed character.
		searchFileText.setThreshold(0);

		searchFileText.setAdapter(suggestionsAdapter);
		searchFileText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				fileNameFilter = ((android.widget.TextView)v.findViewById(R.id.suggestSearchFileName)).getText().toString().toLowerCase(Locale.getDefault());
				filesSearchCall();
			}
		});
		MenuItemCompat.setActionView(search, searchFileText);
		MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;  // Return true to collapse action view
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;  // Return true to expand action view
			}
		});

		MenuItem settingsItem = menu.add(100, 901, 901, R.string.menu_settings);
		MenuItemCompat.setShowAsAction(settingsItem, MenuItem.SHOW_AS_ACTION_NEVER);
		// The rate item appears only when the publishing-network preference equals the
		// PublishingNetworks.google value.
		if(appData != null
				&& appData.appPrefs.getString("pref_app_publishing_network", ADDef.DEFLT_APP_PUBLISHING_NETWORK).equals(PublishingNetworks.google)){
			MenuItemCompat.setShowAsAction(menu.add(100, 902, 902, R.string.menu_rate_app), MenuItem.SHOW_AS_ACTION_NEVER);
		}

		// The remove-ads item also requires a minimum API level preference other than 7 and that
		// the remove-ads purchase flag is not set.
		if(appData != null
				&& appData.appPrefs.getString("pref_app_publishing_network", ADDef.DEFLT_APP_PUBLISHING_NETWORK).equals(PublishingNetworks.google)
				&& appData.appPrefs.getInt("pref_app_publishing_min_api_level", ADDef.DEFLT_APP_PUBLISHING_MIN_API_LEVEL) != 7
				&& !appData.appPrefs.getBoolean("pref_iap_is_remove_ads_purchased", ADDef.DEFLT_IAP_IS_REMOVE_ADS_PURCHASED)){
			//remove ads menu item
			MenuItemCompat.setShowAsAction(menu.add(100, 909, 909, R.string.menu_remove_ads), MenuItem.SHOW_AS_ACTION_NEVER);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = false;
		switch (item.getItemId()) {
			case 401: //Home
				filesHomeClick();
				mActivity.supportInvalidateOptionsMenu();
				value = true;
				break;
			case 402: //Parent folder
				filesUpClick();
				mActivity.supportInvalidateOptionsMenu();
				value = true;
				break;
			case 423:
				setKeyboardFocus(searchFileText);
				value = true;
				break;
			case 502:
				if(myCallback == null)
					myCallback = (MainActivity)getActivity();
				if(myCallback != null)
					myCallback.sendToActivity(null, "musicPlayerRemoteMediaPause");
				break;
		}
		if(value)
			return value;
		else
			return super.onOptionsItemSelected(item);

	}

	/** Fragment file manager Menu END. */

	public static void setKeyboardFocus(final EditText textEdit){
		// Defers the focus request and soft-keyboard display by 50 ms on the caller's thread, so
		// they run after the current menu click has been handled. The caller must be on a thread
		// with a Looper, such as the UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)textEdit.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				textEdit.requestFocus();
				imm.showSoftInput(textEdit, 0);
			}
		}, (long)50);
	}

	/** Fragment file manager Helper methods BEGIN. */
	private Integer selectedIndexAt(Integer index){
		// Returns the position in currentFiles of the index-th checked item; the boxed index is
		// unboxed for get(int), so index must be below selectedFileIndexes.size().
		return (Integer)selectedFileIndexes.get(index);
	}
	/** Fragment file manager Helper methods END. */

}
