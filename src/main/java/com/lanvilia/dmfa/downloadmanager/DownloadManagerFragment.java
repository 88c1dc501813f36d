/*
 * Shows the download list as one row view per entry of appData.dItems and runs the actions a user
 * picks on the checked rows. Checking rows fills selectedDownloadIndexes, and decideActionMode
 * reads the state and file type of the checked items to pick a menu type. startActionModeType
 * turns that type into menu ids in actModeItemList before it starts the action mode, and
 * onMyFragmentCreateActionMode builds the menu from that list. onMyFragmentActionItemClicked sends
 * each id to a file or download operation and then clears the selection. update applies observer
 * notifications to single rows by index, so downsLayouts must stay in the same order as
 * appData.dItems.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStatus;
import com.lanvilia.dmfa.filemanager.structs.FileTypes;
import com.lanvilia.dmfa.filemanager.tools.ZipPacker;
import com.lanvilia.dmfa.filemanager.tools.ZipUnpacker;
import com.lanvilia.dmfa.main.MainActivity;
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
import java.util.Locale;
import java.util.Observable;

public class DownloadManagerFragment extends MyFragment {

    /**
     * Inflated downloads layout; the row container and the empty-list text are looked up from it
     * each time the list is rebuilt.
     */
    private View rootView;

    private long lastNotificateTime = 0;

	private EditText downloadNewEditText;

	/**
	 * True when every download is checked; it is worked out again after each check change and
	 * flipped by the select-all action.
	 */
	private boolean downsSelectedAll = false;
	/**
	 * Positions in appData.dItems of the checked rows, in the order they were checked; every bulk
	 * action loops over it, so it must be kept in step with the list.
	 */
	private ArrayList<Integer> selectedDownloadIndexes = new ArrayList<Integer>();
	/**
	 * The running contextual action mode, or null; it is finished whenever the selection becomes
	 * empty.
	 */
	private ActionMode myActMode;
	/**
	 * Row views in the same order as appData.dItems, so index i of one list matches index i of the
	 * other; adaptDownloadLayouts builds a fresh list each time.
	 */
	private ArrayList downsLayouts;
	/**
	 * Menu ids for the current action mode, filled by startActionModeType before the mode starts
	 * and read when its menu is created.
	 */
	ArrayList actModeItemList;

	private boolean isPaused = false;	

/////////////////////////////////////////////// Functions ///////////////////////////////////////////////////////
	
	private void initViews() {

		
	}
	
	/**
	 * Rebuilds every row when anything is missing or when the row count and item count differ, so
	 * later lookups by index in update cannot go past the end of downsLayouts.
	 */
	public void checkDownloadLayouts() {
		if(appData == null || appData.dItems == null || downsLayouts == null || appData.dItems.size() != downsLayouts.size()) {
			adaptDownloadLayouts();
		}	
	}	
	
	/**
	 * Treated as a call from the action mode, so besides setting the checkboxes it also starts a
	 * matching menu or ends the mode.
	 */
	public void onDownloadSelectAllCheckedChange() {
		onDownloadSelectAllCheckedChange(true);
	}

	/**
	 * With callFromActMode false the select-all flag is cleared first, so every box is unchecked,
	 * every row collapses and the selection empties while the action mode is left alone; the
	 * action handlers use this form to reset after they run.
	 */
	public void onDownloadSelectAllCheckedChange(boolean callFromActMode) {

		if(!callFromActMode) downsSelectedAll = false;
		if(downsLayouts != null) {
			// The flag is read once so that every row and the index list get the same state.
			Boolean checkedState = downsSelectedAll;
			// The selection is rebuilt from nothing, so select-all can never leave duplicate
			// indexes behind.
			selectedDownloadIndexes.clear();
			for(int i=0; i < downsLayouts.size(); i++) {

				((DownloadsLayout) downsLayouts.get(i)).checkBox.setChecked(checkedState);
				
				if(checkedState) {
					((DownloadsLayout) downsLayouts.get(i)).SetExpanded();
				} else {
					((DownloadsLayout) downsLayouts.get(i)).SetCollapsed();
				}
				
			}
			
			// Only select-all adds indexes, and it adds every position; with three downloads the
			// selection becomes [0, 1, 2].
			if(checkedState) {
				for(int j=0; j < appData.dItems.size(); j++) {
					selectedDownloadIndexes.add(j);
				}				
			}			
		}
		
		// A non-empty selection rebuilds the menu to fit it; an empty one ends the action mode.
		if(callFromActMode) {
		
			if(selectedDownloadIndexes.size() >= 1) {
				decideActionMode();
			} else {
				if(myActMode != null) {
					myActMode.finish();
				}
			}			
			
		}
		
	}
	
	/**
	 * Works the select-all flag and the menu out again without changing the selection; it runs
	 * when a download finishes, because a checked item that has just completed needs a file menu
	 * instead of a download menu.
	 */
	public void onDownloadItemRefresh () {
		
		downsSelectedAll = false;
		
		if(selectedDownloadIndexes.size() == appData.dItems.size()) {
			downsSelectedAll = true;
		}		
		
		if(selectedDownloadIndexes.size() >= 1) {
			decideActionMode();
		} else {
			if(myActMode != null) {
				myActMode.finish();
			}
		}		
		
	}
	
	/**
	 * Handles one row checkbox: the row expands when checked and collapses when unchecked, and the
	 * selection is then matched to the new state.
	 */
	public void onDownloadItemCheckChanged(Integer pos, Boolean newState) {
		
		downsSelectedAll = false;
		// Unboxes the Boolean argument.
		if(newState == true) {
			
			selectedDownloadIndexes.add(pos);
			((DownloadsLayout) downsLayouts.get(pos)).SetExpanded();
			
		} else {
			
			((DownloadsLayout) downsLayouts.get(pos)).SetCollapsed();
			// pos is an Integer, so this calls remove(Object) and deletes the stored value rather
			// than the element at that position; with a selection of [2, 0], unchecking row 0
			// leaves [2].
			selectedDownloadIndexes.remove(pos);
			
		}
		
		// When every item is checked one at a time, for example 3 of 3, the flag is set so the
		// select-all toggle next turns selection off.
		if(selectedDownloadIndexes.size() == appData.dItems.size()) {
			downsSelectedAll = true;
		}

		// Each change recomputes the menu, because the mix of states among the checked items
		// decides which actions are offered.
		if(selectedDownloadIndexes.size() >= 1) {
			decideActionMode();
		} else {
			if(myActMode != null) {
				myActMode.finish();
			}
		}
		
	}	
	
	/**
	 * Starts each checked download, in selection order.
	 */
	private void resumeDownloads() {
		
		for(int i=0; i < selectedDownloadIndexes.size(); i++) {
			
			appData.dItems.get( selectedDownloadIndexes.get(i) ).startDownload();
			
		}


	}

	/**
	 * Stops each checked download.
	 */
	private void pauseDownloads() {
		
		for(int i=0; i < selectedDownloadIndexes.size(); i++) {
			
			appData.dItems.get( selectedDownloadIndexes.get(i)).stopDownload();
			
		}
		
	}	

	/**
	 * Restarts each checked download from the beginning, as the DownloadItem restart call does.
	 */
	private void restartDownloads() {
		
		for(int i=0; i < selectedDownloadIndexes.size(); i++) {
			
			appData.dItems.get(selectedDownloadIndexes.get(i)).restartDownload();
			
		}		
		
	}	
	
	private void shareFilesFromDownloads() {
		
		String content = "";
		String subject = " ";
		for(int i=0; i < selectedDownloadIndexes.size(); i++) {
			
			content = content + appData.dItems.get(selectedDownloadIndexes.get(i)).fileName + "\n\n";
			subject = subject + appData.dItems.get(selectedDownloadIndexes.get(i)).fileName + ", ";
		}
		
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, content + " ( " + appData.appRes.getString(R.string.share_text_title) + " " + appData.appPrefs.getString("pref_app_market_url", "market://details?id=com.example.dm.browser") + " )");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,  appData.appRes.getString(R.string.share_text_content) + subject);
		shareIntent.setType("text/plain");
		mActivity.startActivityForResult(shareIntent, ResultCodes.SHAREFILE_RESULTCODE);
		
	}
	
	/**
	 * Shares the checked files. One file is sent as a single stream with a MIME type taken from
	 * its extension, and any failure shows a toast. Several files go out as ACTION_SEND_MULTIPLE
	 * with a generic type. An empty selection sends nothing.
	 */
	private void shareFileFromDownloads() {
		
		if(selectedDownloadIndexes.size() == 1) {
		
			try {
	
				// Builds the file from the stored path on storage, not from the display name.
				File file = new File(appData.dItems.get( selectedDownloadIndexes.get(0)).sdCardPath);
				
				String ourType = null,
					content = file.getName(),
					subject = file.getName();
		 
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
				shareIntent.putExtra(Intent.EXTRA_TEXT, content);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,  appData.appRes.getString(R.string.share_text_content) + " " + subject);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
		 
				if (mime != null && mime.getMimeTypeFromExtension(fileExt(file.getName()).substring(1)) != null) {
					ourType = mime.getMimeTypeFromExtension(fileExt(file.getName()).substring(1));
				} else {
					ourType = "file/*";
				}
				shareIntent.setType(ourType);
				// Started for a result so the activity gets back the share result code.
				mActivity.startActivityForResult(shareIntent, ResultCodes.SHAREFILE_RESULTCODE);
		
			} catch(Exception e) {
				Toast.makeText(mActivity, appData.appRes.getString(R.string.toast_not_supported), Toast.LENGTH_SHORT).show();
			}
		
		} else if(selectedDownloadIndexes.size() > 1) {
			
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			
			ArrayList<Uri> fileUris = new ArrayList<Uri>();

			MimeTypeMap.getSingleton();
        	String content = "" , subject = "";
			// Every checked item adds one URI and one line of text, so the URI list and the text
			// follow the same order.
			for(int n=0; n < selectedDownloadIndexes.size(); n++) {
			
				File file = new File(appData.dItems.get( selectedDownloadIndexes.get(n)).sdCardPath);
				fileUris.add(Uri.fromFile(file));
				content = content + file.getName() + "\n";
				// Names in the subject are joined with "|", for example "a.mp3|b.mp3|".
				subject = subject + file.getName() + "|";
				
			}
        		
			shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris);
			shareIntent.putExtra(Intent.EXTRA_TEXT, content);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,  appData.appRes.getString(R.string.share_text_content) + subject);
			
			shareIntent.setType("file/*");
			mActivity.startActivityForResult(shareIntent, ResultCodes.SHAREFILE_RESULTCODE);
			
		}
			
		
	}	
	
	/**
	 * Packs the checked files that still exist into an archive in the background. Files missing
	 * from storage are skipped, so 3 checked items with one deleted give an array of 2 paths. The
	 * target folder comes from the download-root preference, and its default depends on the API
	 * level.
	 */
	@SuppressLint("NewApi")
	private void packDownloadsZip() {
		
		
		ArrayList filePaths = new ArrayList();
		
		for(int l=0; l < selectedDownloadIndexes.size(); l++) {
			File filePos = new File(appData.dItems.get( selectedDownloadIndexes.get(l)).sdCardPath);
			
			if(filePos.exists()) {
				filePaths.add(appData.dItems.get( selectedDownloadIndexes.get(l)).sdCardPath);
			}			
		}
		
		// ZipPacker takes its inputs as AsyncTask varargs, so the list is copied into a String
		// array.
		String[] files = new String[filePaths.size()];
		for(int i=0; i < filePaths.size(); i++) {
			files[i] = (String) filePaths.get(i);
		}
		
		String unpackFolderRoot;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	unpackFolderRoot = appData.appPrefs.getString("pref_download_root_download_folder", appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO);
        } else {
        	unpackFolderRoot = appData.appPrefs.getString("pref_download_root_download_folder", ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_);
        }
		
		ZipPacker zipPacker = new ZipPacker(appData.appContext, unpackFolderRoot);
		
        // From API 11 the task runs on the thread pool executor, so it runs alongside other
        // AsyncTasks instead of waiting behind them in the serial queue.
        if(Build.VERSION.SDK_INT >= 11) {       
        	zipPacker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
        			files);       	        	
        } else {          
        	zipPacker.execute(files);
        }		
		

	}	
	
	/**
	 * Unpacks one archive in the background; its absolute path is the only task parameter, and the
	 * executor is chosen the same way as for packing.
	 */
	@SuppressLint("NewApi")
	private void unPackZipFile(File file) {

		ZipUnpacker zipUnpacker = new ZipUnpacker(mActivity);
		
		String[] location = new String[] { file.getAbsolutePath() };
        if(Build.VERSION.SDK_INT >= 11) {       
        	zipUnpacker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
        			location);       	        	
        } else {          
        	zipUnpacker.execute(location);
        }				
		

	}	


	@TargetApi(16)
	private void downloadNotificate(String fileName, String processText, FileTypes fType) {
		return;
	}

	@TargetApi(16)
	private void downloadFinishNotificate(String fileName, String processText, FileTypes fType) {
		return;
	}	
	
	/**
	 * Renames a download's file in its own folder and then points every list entry that used the
	 * old path at the new one. A refused or failed rename returns before any list entry or
	 * preference changes.
	 */
	final void renameFile(File actFile, String newFileName) {
		
		
		String fileName = newFileName; 
		// Both kinds of slash are removed so the new name cannot lead into another folder;
		// "x/y.txt" becomes "xy.txt".
		fileName = fileName.replace("/", "");
		fileName = fileName.replace("\\", "");
		
		
		File newFile = new File(actFile.getParent() + "/" + fileName);
		// a taken name is refused: the rename would replace that file (a change of case only is the same file)
		if((newFile.exists() && !fileName.equalsIgnoreCase(actFile.getName())) || !actFile.renameTo(newFile)) {
			return ;
		}
		
		// actFile still holds the old path after renameTo, so this finds the entries that pointed
		// at the file before the rename; every match is updated, not only the first.
		for(int f=0; f < appData.dItems.size(); f++) {
			if((appData.dItems.get(f).sdCardPath).equals(actFile.getAbsolutePath())) {
				appData.dItems.get(f).sdCardPath = actFile.getParent() + "/" + fileName;
				appData.dItems.get(f).fileName = fileName;
			}
		}
		
		// Rows are rebuilt so they show the new name, and the list is then saved.
		adaptDownloadLayouts();
		appData.writePrefs();
		return ;

		
	}
	
	/**
	 * Stops each checked download that has not completed, deletes its file from storage if
	 * present, shows a toast, and then drops the entries from the list. The toast must come before
	 * the removal, because afterwards the stored indexes no longer match the list.
	 */
	final void deleteFromDownloads() {
		
		for(int i=0; i < selectedDownloadIndexes.size(); i++) {	
			
			DownloadItem mDItem = appData.dItems.get( selectedDownloadIndexes.get(i) );
			// Stopped first so a running transfer is not still writing the file that is about to
			// be deleted.
			if(!mDItem.isCompleted()) mDItem.stopDownload();

			File delDownFile = new File(mDItem.sdCardPath);
			
			if(delDownFile != null) {

				if(delDownFile.exists()) { 
					delDownFile.delete();
				} 
				
			}
			
		}

		if(selectedDownloadIndexes.size() == 1) {
			// One item names its file; several items give a count, for example "3 " plus the
			// multiple-items text.
			Toast.makeText(appData.appContext, appData.appRes.getString(R.string.toast_delete) + appData.dItems.get(selectedDownloadIndexes.get(0)).fileName, Toast.LENGTH_SHORT).show();
		} else if(selectedDownloadIndexes.size() > 1) {
			Toast.makeText(appData.appContext, appData.appRes.getString(R.string.toast_delete) + selectedDownloadIndexes.size() + " " + appData.appRes.getString(R.string.action_menu_title_multiple), Toast.LENGTH_SHORT).show();
		}

		// Removal comes after the deletes and the toast, which still need the selection; the call
		// after it resets the checkboxes.
		removeFromDownloads();
		onDownloadSelectAllCheckedChange(false);	

	}	
	
	/**
	 * Drops the checked entries from the list and the screen without touching their files.
	 */
	private void removeFromDownloads() {
		
		
		// The selected items are collected as objects first, because each removal shifts later
		// positions. With [A, B, C] and a selection of [0, 2], removing A moves C to position 1,
		// so the stored 2 would miss it, but a search for C still finds it.
		ArrayList<DownloadItem> removedItems = new ArrayList<DownloadItem>();
		for(int i=0; i < selectedDownloadIndexes.size(); i++) {	
			
			removedItems.add( appData.dItems.get( selectedDownloadIndexes.get(i) ) );
			
		}
		
		for(int i=0; i < removedItems.size(); i++) {	
			
			for(int j=0; j < appData.dItems.size(); j++) {
				
				// Matches by identity, and the item, its view in the container and its row are
				// removed at the same position so the three lists stay lined up.
				if( appData.dItems.get(j) == removedItems.get(i) ) {
					
					appData.dItems.get(j).stopDownload();
					appData.dItems.remove(j);
					((LinearLayout) rootView.findViewById(R.id.downloadListLayoutParent)).removeViewAt(j);
					downsLayouts.remove(j);
					
				}
				
			}
			
		}		

		// The rows are rebuilt anyway, then the selection is cleared; with the flag false, the
		// select-all call unchecks every box and, since the selection is empty, ends the action
		// mode, and the shorter list is saved.
		adaptDownloadLayouts();
		selectedDownloadIndexes.clear();
		downsSelectedAll = false;
		onDownloadSelectAllCheckedChange();
		appData.writePrefs();

	}

	/**
	 * Hides the keyboard using the window token of the focused view; when nothing has focus it
	 * does nothing.
	 */
	final void hideSoftKeyboard() {
		
	    InputMethodManager imm = (InputMethodManager) appData.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if(getActivity().getCurrentFocus() != null)
	        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

	}	

	public static void setKeyboardFocus(final EditText text) {

		// shows the soft keyboard for the given field after a short delay
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				text.requestFocus();
				InputMethodManager imm = (InputMethodManager) text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 50L);

	}
	
	/**
	 * Returns the lowercase extension with its dot; callers drop the dot with substring(1) before
	 * a MIME lookup. Example: "song.MP3?x=1" gives ".mp3".
	 */
	private String fileExt(String url) {
	    // "." when there is no extension: the empty name after it has no MIME type
	    String ext = ".";
	    if (url != null) {
		    // A query string is cut off first, but only when "?" is past the first character.
		    if (url.indexOf("?")>0) {
		        url = url.substring(0,url.indexOf("?"));
		    }

		    if (url.lastIndexOf(".") == -1) {
		    	ext = ".";
		    } else { 
		        ext = url.substring(url.lastIndexOf("."));
		        // Stops at a percent escape, so ".mp3%20x" gives ".mp3".
		        if (ext.indexOf("%") > -1) {
		            ext = ext.substring(0, ext.indexOf("%"));
		        }
		        // A dot in a folder name gives text running into the next path part, which is cut
		        // at the slash; "/dl/v1.2/readme" gives ".2".
		        if (ext.indexOf("/") > -1) {
		            ext = ext.substring(0, ext.indexOf("/"));
		        }
	        	ext = ext.toLowerCase(Locale.getDefault());
		    }
	    }
	    
	    return ext;
	}	
	
	/**
	 * Opens the file in whatever app handles its MIME type. When no activity can handle the
	 * intent, a toast is shown instead. An unknown extension passes a null type.
	 */
	final void openFileIntent(String filePathStr) {
		
		File file = new File(filePathStr);
		
		if(file != null) {
			try {
		        Intent openIntent = new Intent(Intent.ACTION_VIEW);
		        
		        String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(file.getAbsolutePath()).substring(1));

		        openIntent.setDataAndType(Uri.fromFile(file), mimeType);
		        mActivity.startActivityForResult(openIntent, ResultCodes.OPENWITH_RESULTCODE);
			} catch (ActivityNotFoundException anfe) {
				anfe.printStackTrace();
				Toast.makeText(appData.appContext, appData.appRes.getString(R.string.toast_not_supported), Toast.LENGTH_SHORT).show();
			}
		}
		
	}	

	/**
	 * Offers the image to apps that accept attached data through a chooser; the MIME type is sent
	 * both as the intent type and as a "mimeType" extra.
	 */
	private void setImageWallpaper(String filePathStr) {
		
		File file = new File(filePathStr);
		
		if(file != null) {

	        String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(file.getAbsolutePath()).substring(1));
			
	        Uri filePath = Uri.fromFile(file);

	        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
	        intent.setDataAndType(filePath, mimeType);
	        intent.putExtra("mimeType", mimeType);
	        mActivity.startActivityForResult(Intent.createChooser(intent, getText(R.string.set_image_as)), ResultCodes.SETIMAGE_RESULTCODE);   	        
	        
		}
		
	}	
	
	/**
	 * Makes the file the default alarm sound. Its media store row is deleted and inserted again
	 * with every sound flag set, which gives a new URI. Because that deletes the row other
	 * defaults may point to, the notification and ringtone defaults are moved to the new URI when
	 * their titles show they were already this file.
	 */
	private void setMusicAlarmFromFiles(File selFile) {

		if(selFile != null) {

	        String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(selFile.getAbsolutePath()).substring(1));
		        
	        ContentValues content = new ContentValues();
	        content.put(MediaStore.MediaColumns.DATA, selFile.getAbsolutePath());
	        content.put(MediaStore.MediaColumns.TITLE, selFile.getName());
	        content.put(MediaStore.MediaColumns.SIZE, selFile.length());
	        content.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
	        content.put(MediaStore.Audio.Media.ARTIST, appData.appRes.getString(R.string.app_name));
	        content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
	        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
	        content.put(MediaStore.Audio.Media.IS_ALARM, true);
	        content.put(MediaStore.Audio.Media.IS_MUSIC, true);
	        Uri uri = MediaStore.Audio.Media.getContentUriForPath(selFile.getAbsolutePath());
	        
			// Current default tones are read before the row is replaced, to find out which of them
			// already use this file.
			Ringtone alarmTone = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			Ringtone notifTone = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			Ringtone ringTone = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			String alarmToneTitle = "",
				notifToneTitle = "",
				ringToneTitle = "";
			
			if(alarmTone != null ) {
				alarmToneTitle = alarmTone.getTitle(mActivity);
				// The title is cut to the text between the first "(" and the last ")", so "Default
				// (Alarm (2).ogg)" gives "Alarm (2).ogg", which is then compared with the file
				// name.
				if(alarmToneTitle.indexOf("(") != -1 && alarmToneTitle.lastIndexOf(")") != -1) {
					alarmToneTitle = alarmToneTitle.substring(alarmToneTitle.indexOf("(") + 1, alarmToneTitle.lastIndexOf(")"));
				}
				
			}

			if(notifTone != null ) {
				notifToneTitle = notifTone.getTitle(mActivity);
				if(notifToneTitle.indexOf("(") != -1 && notifToneTitle.lastIndexOf(")") != -1) {
					notifToneTitle = notifToneTitle.substring(notifToneTitle.indexOf("(") + 1, notifToneTitle.lastIndexOf(")"));
				}
				
			}	

			if(ringTone != null ) {
				ringToneTitle = ringTone.getTitle(mActivity);
				if(ringToneTitle.indexOf("(") != -1 && ringToneTitle.lastIndexOf(")") != -1) {
					ringToneTitle = ringToneTitle.substring(ringToneTitle.indexOf("(") + 1, ringToneTitle.lastIndexOf(")"));
				}
				
			}				

		    boolean oldIsAlarm = false, oldIsNotification = false, oldIsRingtone = false;
			if(alarmToneTitle.equals(selFile.getName())) {
				oldIsAlarm = true;
			} 

			if(notifToneTitle.equals(selFile.getName())) {
				oldIsNotification = true;
			} 

			if(ringToneTitle.equals(selFile.getName())) {
				oldIsRingtone = true;
			}			
		 
	        // The old row for this path is removed first, so the insert makes one new entry
	        // instead of a duplicate.
	        mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { selFile.getAbsolutePath() });
	        Uri newUri = mActivity.getContentResolver().insert(uri, content);
	         
	        // The alarm default is always set to the new row; the other two only when they already
	        // used this file.
	        RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_ALARM, newUri);
	        if(oldIsNotification) {
	        	RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_NOTIFICATION, newUri);
	        }

	        if(oldIsRingtone) {
	        	RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE, newUri);		        	
	        }

	        
	        Toast.makeText(mActivity, appData.appRes.getString(R.string.toast_alarm), Toast.LENGTH_SHORT).show();        
	        
		}		


			
	}		

	/**
	 * Same as the alarm version, but here the notification default is always set, and the alarm
	 * and ringtone defaults follow the new URI only if they already used this file.
	 */
	private void setMusicNotificationFromFiles(File selFile) {
		
		if(selFile != null) {

	        String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(selFile.getAbsolutePath()).substring(1));
		        
	        ContentValues content = new ContentValues();
	        content.put(MediaStore.MediaColumns.DATA, selFile.getAbsolutePath());
	        content.put(MediaStore.MediaColumns.TITLE, selFile.getName());
	        content.put(MediaStore.MediaColumns.SIZE, selFile.length());
	        content.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
	        content.put(MediaStore.Audio.Media.ARTIST, appData.appRes.getString(R.string.app_name));
	        content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
	        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
	        content.put(MediaStore.Audio.Media.IS_ALARM, true);
	        content.put(MediaStore.Audio.Media.IS_MUSIC, true);
	        Uri uri = MediaStore.Audio.Media.getContentUriForPath(selFile.getAbsolutePath());
	        
			Ringtone alarmTone = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			Ringtone notifTone = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			Ringtone ringTone = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			String alarmToneTitle = "",
				notifToneTitle = "",
				ringToneTitle = "";
			
			if(alarmTone != null ) {
				alarmToneTitle = alarmTone.getTitle(mActivity);
				// Same title rule as for the alarm: the text inside the outermost parentheses is
				// compared with the file name.
				if(alarmToneTitle.indexOf("(") != -1 && alarmToneTitle.lastIndexOf(")") != -1) {
					alarmToneTitle = alarmToneTitle.substring(alarmToneTitle.indexOf("(") + 1, alarmToneTitle.lastIndexOf(")"));
				}
				
			}

			if(notifTone != null ) {
				notifToneTitle = notifTone.getTitle(mActivity);
				if(notifToneTitle.indexOf("(") != -1 && notifToneTitle.lastIndexOf(")") != -1) {
					notifToneTitle = notifToneTitle.substring(notifToneTitle.indexOf("(") + 1, notifToneTitle.lastIndexOf(")"));
				}
				
			}	

			if(ringTone != null ) {
				ringToneTitle = ringTone.getTitle(mActivity);
				if(ringToneTitle.indexOf("(") != -1 && ringToneTitle.lastIndexOf(")") != -1) {
					ringToneTitle = ringToneTitle.substring(ringToneTitle.indexOf("(") + 1, ringToneTitle.lastIndexOf(")"));
				}
				
			}				

		    boolean oldIsAlarm = false, oldIsNotification = false, oldIsRingtone = false;
			if(alarmToneTitle.equals(selFile.getName())) {
				oldIsAlarm = true;
			} 

			if(notifToneTitle.equals(selFile.getName())) {
				oldIsNotification = true;
			} 

			if(ringToneTitle.equals(selFile.getName())) {
				oldIsRingtone = true;
			}			
		 
	        // Delete then insert gives the file a fresh URI, which the defaults below must be
	        // pointed at.
	        mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { selFile.getAbsolutePath() });
	        Uri newUri = mActivity.getContentResolver().insert(uri, content);
	         
	        if(oldIsAlarm) {
	        	RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_ALARM, newUri);
	        }
	        RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_NOTIFICATION, newUri);

	        if(oldIsRingtone) {
	        	RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE, newUri);		        	
	        }

	        
	        Toast.makeText(mActivity, appData.appRes.getString(R.string.toast_notification), Toast.LENGTH_SHORT).show();        
	        
		}		
		
	}	
	
	/**
	 * Same as the alarm version, but the ringtone default is always set, and the alarm and
	 * notification defaults follow the new URI only if they already used this file.
	 */
	private void setMusicRingtoneFromFiles(File selFile) {

		if(selFile != null) {

	        String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(selFile.getAbsolutePath()).substring(1));
		        
	        ContentValues content = new ContentValues();
	        content.put(MediaStore.MediaColumns.DATA, selFile.getAbsolutePath());
	        content.put(MediaStore.MediaColumns.TITLE, selFile.getName());
	        content.put(MediaStore.MediaColumns.SIZE, selFile.length());
	        content.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
	        content.put(MediaStore.Audio.Media.ARTIST, appData.appRes.getString(R.string.app_name));
	        content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
	        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
	        content.put(MediaStore.Audio.Media.IS_ALARM, true);
	        content.put(MediaStore.Audio.Media.IS_MUSIC, true);
	        Uri uri = MediaStore.Audio.Media.getContentUriForPath(selFile.getAbsolutePath());
	        
			Ringtone alarmTone = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			Ringtone notifTone = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			Ringtone ringTone = RingtoneManager.getRingtone(mActivity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			String alarmToneTitle = "",
				notifToneTitle = "",
				ringToneTitle = "";
			
			if(alarmTone != null ) {
				alarmToneTitle = alarmTone.getTitle(mActivity);
				// Same title rule: only the text inside the outermost parentheses is compared with
				// the file name.
				if(alarmToneTitle.indexOf("(") != -1 && alarmToneTitle.lastIndexOf(")") != -1) {
					alarmToneTitle = alarmToneTitle.substring(alarmToneTitle.indexOf("(") + 1, alarmToneTitle.lastIndexOf(")"));
				}
				
			}

			if(notifTone != null ) {
				notifToneTitle = notifTone.getTitle(mActivity);
				if(notifToneTitle.indexOf("(") != -1 && notifToneTitle.lastIndexOf(")") != -1) {
					notifToneTitle = notifToneTitle.substring(notifToneTitle.indexOf("(") + 1, notifToneTitle.lastIndexOf(")"));
				}
				
			}	

			if(ringTone != null ) {
				ringToneTitle = ringTone.getTitle(mActivity);
				if(ringToneTitle.indexOf("(") != -1 && ringToneTitle.lastIndexOf(")") != -1) {
					ringToneTitle = ringToneTitle.substring(ringToneTitle.indexOf("(") + 1, ringToneTitle.lastIndexOf(")"));
				}
				
			}				

		    boolean oldIsAlarm = false, oldIsNotification = false, oldIsRingtone = false;
			if(alarmToneTitle.equals(selFile.getName())) {
				oldIsAlarm = true;
			} 

			if(notifToneTitle.equals(selFile.getName())) {
				oldIsNotification = true;
			} 

			if(ringToneTitle.equals(selFile.getName())) {
				oldIsRingtone = true;
			}			
		 
	        // Old row removed before the insert, so only one media entry for this path remains.
	        mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { selFile.getAbsolutePath() });
	        Uri newUri = mActivity.getContentResolver().insert(uri, content);
	         
	        if(oldIsAlarm) {
	        	RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_ALARM, newUri);
	        }
	        if(oldIsNotification) {
	        	RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_NOTIFICATION, newUri);
	        }
	        RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE, newUri);

	        
	        Toast.makeText(mActivity, appData.appRes.getString(R.string.toast_ringtone), Toast.LENGTH_SHORT).show();        
	        
		}		

	}			
	

		
	/**
	 * Puts each checked file that still exists at the top of the playlist. A path already in the
	 * playlist is moved to the front, and any other path gets a new item. The files are handled in
	 * selection order, so with [A, B] the playlist starts B, A. The play position is then set to
	 * the top, the playlist is saved, and the activity is told.
	 */
	public void addFilesToPlaylist() {
		
		ArrayList fileList = new ArrayList();
		
		for(int l=0; l < selectedDownloadIndexes.size(); l++) {

			File filePos = new File(appData.dItems.get( selectedDownloadIndexes.get(l)).sdCardPath);
			if(filePos != null && filePos.exists()) {
				fileList.add(filePos);
			}
			
		}
		
		// Stays -1 only when no checked file exists; the play position is then left unchanged.
		int foundAtPos = -1;
		for(int i=0; i < fileList.size(); i++) {
			

			boolean found = false;
			File actFile = (File) fileList.get(i);
			if(appData.playlist != null && actFile != null) {
			
				for(int j=0; j < appData.playlist.size(); j++) {
					
					// When a path appears more than once, the last match wins, and only that entry
					// is moved.
					if(appData.playlist.get(j) != null && appData.playlist.get(j).filePath.equals(actFile.getAbsolutePath())) {
						
						found = true;
						foundAtPos = j;
						
					}
					
				}
			
			}			
			
			if(found == false) {
				
				PlaylistItem playListItem = new PlaylistItem();
				playListItem.filePath = actFile.getAbsolutePath();
				appData.playlist.add(0, playListItem);

			} else {
				
				// The existing item is moved rather than copied, so the path stays in the list
				// only once.
				PlaylistItem currPlayListItem = appData.playlist.get(foundAtPos);
				appData.playlist.remove(foundAtPos);
				appData.playlist.add(0, currPlayListItem);
				
			}

			// the handled file is now at the top of the playlist
			foundAtPos = 0;
			
		}

		// 0 after at least one file was handled, so playback points at the most recently added
		// file.
		if(foundAtPos != -1) {
			appData.playListPos = foundAtPos;
		}
		
		appData.writePrefs();
		
		// The hosting activity is used as the callback when none is set yet.
		if(myCallback == null) myCallback = (MainActivity) getActivity();
        if(myCallback != null) {
        	myCallback.sendToActivity(null, "addFilesToPlaylist");
        }			

        
        return ;
        
	}

	/**
	 * Throws away all rows and builds one per download, in list order, which restores the index
	 * match between downsLayouts and appData.dItems. With no data, or an empty list, only the
	 * empty-list text is shown.
	 */
	public void adaptDownloadLayouts() {
		
		downsLayouts = new ArrayList();
		
		LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.downloadListLayoutParent);
		TextView downloadListEmptyText = (TextView) rootView.findViewById(R.id.downloadListEmptyText);
		mainLayout.removeAllViews();
		
		if(appData != null && appData.dItems != null && appData.dItems.size() > 0) {
			
			downloadListEmptyText.setVisibility(View.GONE);
			
			for(int i=0; i < appData.dItems.size(); i++) {
				
				
				DownloadsLayout actDownsLayout = new DownloadsLayout(appData.appContext);
				
				// The click handler finds the tagged item's position at click time instead of
				// capturing i; when the item is no longer in the list, indexOf gives -1 and the
				// click is ignored.
				actDownsLayout.checkBox.setOnClickListener(new OnClickListener() {
					
			        @Override
			        public void onClick(View v) {
			            
			            int pos = appData.dItems.indexOf(v.getTag());
			            
			            if (pos >= 0) {
			            	onDownloadItemCheckChanged(pos, ( (CheckBox) v).isChecked() ); 
			            }
			            
			        }
			    });				
				
				DownloadItem dItem = appData.dItems.get(i);
				// Finished rows get the file view, with its path and thumbnail folder; other rows
				// get progress, sizes, their position and status.
				if(dItem.getStatus() == DownloadStatus.finished) {
					
				    actDownsLayout.SetParametersFinished(dItem.fileName, dItem.fileType, dItem.getProgress(), dItem.sdCardPath, appData.folderPathImageThumbs, appData.appContext);

				} else {
					
				    actDownsLayout.SetParameters(dItem.fileName, dItem.fileType, dItem.getProgress(), dItem.getProgressPercentage(), dItem.downloadedSizes, dItem.fileSize, i, dItem.getStatus());
				    
				}

			    actDownsLayout.setLayoutParams(new LinearLayout.LayoutParams(
		    			 LinearLayout.LayoutParams.MATCH_PARENT,
		    			 LinearLayout.LayoutParams.WRAP_CONTENT
		    			 )
		    	);

			    // Both views carry the item itself, which the click handlers read back.
			    actDownsLayout.rootView.setTag(dItem);
			    actDownsLayout.checkBox.setTag(dItem);
			    
			    actDownsLayout.rootView.setOnClickListener(new OnClickListener() {
							
			        @Override
			        public void onClick(View v) {
			            
			            DownloadItem actItem = (DownloadItem) v.getTag();

			            // A row click opens the file only after the download has completed; rows
			            // still downloading ignore it.
			            if (actItem != null && actItem.isCompleted()) {
			            	openFileIntent(new File(actItem.sdCardPath).getAbsolutePath());
			            }
			            
			        }
			    });				

			    downsLayouts.add(actDownsLayout);
				mainLayout.addView(actDownsLayout);				
				
			}
			
		} else {
			
			downloadListEmptyText.setVisibility(View.VISIBLE);
			
		}

	}	
	
	/**
	 * Picks a menu type from the selection. One completed item gets a menu for its file type, and
	 * one unfinished item gets the paused or running menu. For several items, flags that start as
	 * true are cleared by each item that does not fit them.
	 */
	private void decideActionMode () {
		
    	if(selectedDownloadIndexes.size() == 1) {

    		if(appData.dItems.get( selectedDownloadIndexes.get(0) ).isCompleted()) {

                if (new File(appData.dItems.get(  selectedDownloadIndexes.get(0) ).sdCardPath) != null) {

                		
                		DownloadItem actItem = appData.dItems.get( selectedDownloadIndexes.get(0) );
                		
                		// Types other than music, video, image, apk and zip share the generic
                		// menu.
                		if (actItem.fileType == FileTypes.music) {

                			startActionModeType(ActionModTypes.downMusicMenu);
                			
                		} else if (actItem.fileType == FileTypes.video) {

                			startActionModeType(ActionModTypes.downVideoMenu);
                			
                		} else if (actItem.fileType == FileTypes.image) {

                			startActionModeType(ActionModTypes.downImageMenu);
                			
                		} else if (actItem.fileType == FileTypes.apk) {

                			startActionModeType(ActionModTypes.downApkMenu);
                			
                		} else if (actItem.fileType == FileTypes.zip) {

                			startActionModeType(ActionModTypes.downZipMenu);
                			
                		} else {
                			
                			startActionModeType(ActionModTypes.downOtherMenu);
                			
                		}
                	
                    
                }    

        		
        	} else {
        		
        		if(appData.dItems.get( selectedDownloadIndexes.get(0) ).isPaused()) {

        			startActionModeType(ActionModTypes.downPausedMenu);
        			
        		} else {    // continues
        			
        			if(appData.dItems.get( selectedDownloadIndexes.get(0) ).getProgressPercentage() == 0) {

            			startActionModeType(ActionModTypes.downContinuesMenu);
            			
        			}
        			
        			startActionModeType(ActionModTypes.downContinuesMenu);
        			
        		}
        		
        	}
				
		} else if(selectedDownloadIndexes.size() > 1) {
			
			// After the loop, completedInList means all items are completed, pausedInList means
			// all are paused, continuesInList means all are running, downloadingInList means none
			// is completed, and onlyMusicInList means all are music files.
			boolean completedInList = true,
					continuesInList = true,
					pausedInList = true,
					downloadingInList = true,
					onlyMusicInList = true;
					
			for(int i=0; i < selectedDownloadIndexes.size(); i++) {

				DownloadItem actDownItem = appData.dItems.get( selectedDownloadIndexes.get(i) );

        		if(actDownItem.isCompleted()) {
        			
        			continuesInList = false;
        			pausedInList = false;
        			downloadingInList = false;
        			
        		} else if(actDownItem.isPaused()) {
        			
        			continuesInList = false;
        			completedInList = false;
        			
        		} else {
        			
        			pausedInList = false;
        			completedInList = false;
        			
        		}
        		
        		if(actDownItem.fileType != FileTypes.music) {
        			onlyMusicInList = false;
        		}
						
				
			}
			
			// Example: one paused and one running item clear completed, paused and continues but
			// keep downloading, giving the mixed-downloading menu. A completed item together with
			// a paused one clears both completed and downloading, giving the mixed menu.
			if(completedInList) {
				if(onlyMusicInList) {
					
        			startActionModeType(ActionModTypes.downMultiFMusicMenu);
					
				} else {
					
        			startActionModeType(ActionModTypes.downMultiFMenu);
					
				}
				
			} else if(downloadingInList) {
				if(continuesInList) {
					
        			startActionModeType(ActionModTypes.downMultiContinuesMenu);
					
				} else if(pausedInList) {
					
        			startActionModeType(ActionModTypes.downMultiPausedMenu);
					
				} else {
					
        			startActionModeType(ActionModTypes.downMultiDownloadingMenu);
					
				}				
				
			} else {
				
    			startActionModeType(ActionModTypes.downMultiMixedMenu);
				
			}
			
			
		}
        
	}
	
	
	/**
	 * Fills actModeItemList with the ids for the chosen menu and then starts the action mode,
	 * which builds its menu from that list. Every menu offers delete, share, restart and remove.
	 * Single-selection menus offer select-all only when there is more than one download, while
	 * multi-selection menus always do. An unknown type adds nothing.
	 */
	public void startActionModeType (ActionModTypes actMenuType) {
		
        actModeItemList = new ArrayList();

        // ids: 302 select all, 303 resume, 304 pause, 305 restart, 306 setup, 307 play, 308 watch,
        // 309 view, 310 open, 311 share, 312 ringtone, 313 notification, 314 alarm, 315 wallpaper,
        // 316 zip, 317 unzip, 318 rename, 319 remove, 320 delete, 321 add to playlist
        switch (actMenuType) {
        
        	case downImageMenu:
        		
                if(appData.dItems.size() > 1) {
                    actModeItemList.add(302);
                }        	

                actModeItemList.add(320);
                actModeItemList.add(311);
                actModeItemList.add(316);
                
                // Restart, remove and rename come after delete, share and zip; rename appears only
                // in the menus for one completed file.
                actModeItemList.add(305);
                actModeItemList.add(319);
                actModeItemList.add(318);

                
    			actModeItemList.add(309);
    			actModeItemList.add(315);        		
        		
        		break;
        	case downMusicMenu:

                if(appData.dItems.size() > 1) {
                    actModeItemList.add(302);
                }        	

                actModeItemList.add(320);
                actModeItemList.add(311);
                actModeItemList.add(316);
                
                actModeItemList.add(305);
                actModeItemList.add(319);
                actModeItemList.add(318);
				
    			// Music files add play, add to playlist and the three system sound actions.
    			actModeItemList.add(307);
    		
                actModeItemList.add(321);

    			actModeItemList.add(312);
    			actModeItemList.add(314);
    			actModeItemList.add(313);


				break;
        	case downVideoMenu:

                if(appData.dItems.size() > 1) {
                    actModeItemList.add(302);
                }        	

                actModeItemList.add(320);
                actModeItemList.add(311);
                actModeItemList.add(316);
                
                actModeItemList.add(305);
                actModeItemList.add(319);
                actModeItemList.add(318);
				
    			actModeItemList.add(308);
    			
        		break;
        	case downZipMenu:

                if(appData.dItems.size() > 1) {
                    actModeItemList.add(302);
                }        	

                actModeItemList.add(320);
                actModeItemList.add(311);
                actModeItemList.add(316);
                
                actModeItemList.add(305);
                actModeItemList.add(319);
                actModeItemList.add(318);

                // Archives offer unzip as well as open.
                actModeItemList.add(317);
    			actModeItemList.add(310);
    			
        		break;
        	case downApkMenu:
        		
                if(appData.dItems.size() > 1) {
                    actModeItemList.add(302);
                }        	

                actModeItemList.add(320);
                actModeItemList.add(311);
                actModeItemList.add(316);
                
                actModeItemList.add(305);
                actModeItemList.add(319);
                actModeItemList.add(318);
				
    			actModeItemList.add(306);
    		
				break;
        	case downOtherMenu:

                if(appData.dItems.size() > 1) {
                    actModeItemList.add(302);
                }        	

                actModeItemList.add(320);
                actModeItemList.add(311);
                actModeItemList.add(316);
                
                actModeItemList.add(305);
                actModeItemList.add(319);
                actModeItemList.add(318);
				
    			actModeItemList.add(310);
    		
        		break;        		        		
        	case downContinuesMenu:

                if(appData.dItems.size() > 1) {
                    actModeItemList.add(302);
                }        	
        		
                actModeItemList.add(320);
                actModeItemList.add(311);
				// A running download offers pause; a paused one, below, offers resume instead.
				actModeItemList.add(304);
                actModeItemList.add(305);
                actModeItemList.add(319);
				
				break;
        	case downPausedMenu:

                if(appData.dItems.size() > 1) {
                    actModeItemList.add(302);
                }        	
                
                actModeItemList.add(320);
                actModeItemList.add(311);
				actModeItemList.add(303);
                actModeItemList.add(305);
                actModeItemList.add(319);
				
				break;								
			case downMultiFMenu:

				actModeItemList.add(302);

                actModeItemList.add(320);
                actModeItemList.add(311);
                actModeItemList.add(316);
                
                actModeItemList.add(305);
                actModeItemList.add(319);
				
				break;        		
			case downMultiFMusicMenu:

				actModeItemList.add(302);

                actModeItemList.add(320);
                actModeItemList.add(311);
                actModeItemList.add(316);
                
                actModeItemList.add(305);
                actModeItemList.add(319);

                actModeItemList.add(321);
				
				break;        				
			case downMultiContinuesMenu:

				actModeItemList.add(302);

                actModeItemList.add(320);
                actModeItemList.add(311);
				actModeItemList.add(304);
                actModeItemList.add(305);
                actModeItemList.add(319);
				
				break;        		
			case downMultiPausedMenu:

				actModeItemList.add(302);

                actModeItemList.add(320);
                actModeItemList.add(311);
				actModeItemList.add(303);
                actModeItemList.add(305);
                actModeItemList.add(319);
				
				break;        				
			case downMultiDownloadingMenu:

				actModeItemList.add(302);

                actModeItemList.add(320);
                actModeItemList.add(311);
				// When the selection mixes paused and running items, both resume and pause are
				// offered.
				actModeItemList.add(303);
				actModeItemList.add(304);
                actModeItemList.add(305);
                actModeItemList.add(319);
				
				break;        				
			case downMultiMixedMenu:

				actModeItemList.add(302);

                actModeItemList.add(320);
                actModeItemList.add(311);
				actModeItemList.add(303);
				actModeItemList.add(304);
                actModeItemList.add(305);
                actModeItemList.add(319);
				
				break;        				
				
			default:
				
				break;
				
			
		}		
		
		// Started only after the list is complete, because the menu is created from it.
		myActMode = mActivity.startSupportActionMode(myFragmentActionModeCallback);
		
		if(myActMode != null) {
			// Title shows checked and total counts, for example "2/5".
			myActMode.setTitle(selectedDownloadIndexes.size() + "/" + appData.dItems.size());
		}

		
	}	

/////////////////////////////////////////////// MyCallbacks /////////////////////////////////////////////////////

	@Override
	public Object sendToFragment(Object aObject, String aString) {
		return null;
	}

	/**
	 * Adds one menu item for each id in actModeItemList, all in group 300. The id is also the sort
	 * order, so the menu is ordered by id and not by list order; delete, 320, comes after remove,
	 * 319. Select all, add to playlist, watch, setup, open and view always show in the bar;
	 * resume, pause and restart show if room allows; the rest go to the overflow menu.
	 */
	@Override
	public boolean onMyFragmentCreateActionMode(ActionMode mode, Menu menu) {

    	for(int i=0; i < actModeItemList.size(); i++) {
    		
    		switch ((Integer) actModeItemList.get(i)) {
			
    		case 302: // select all
				MenuItem add_to_fileAction_compact_item_add_downSelectAll = menu.add(300, 302, 302, R.string.downloads_select_all_text);
        		add_to_fileAction_compact_item_add_downSelectAll.setIcon(R.drawable.select_all_second);
                
                MenuItemCompat.setShowAsAction(add_to_fileAction_compact_item_add_downSelectAll, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                break;
				
    		case 303: // resume
				MenuItem add_to_fileAction_compact_item_add_downResume = menu.add(300, 303, 303, R.string.download_resume);
        		add_to_fileAction_compact_item_add_downResume.setIcon(R.drawable.resume_download_second);
                
                MenuItemCompat.setShowAsAction(add_to_fileAction_compact_item_add_downResume, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                break;

    		case 304: // pause
				MenuItem add_to_fileAction_compact_item_add_downPause = menu.add(300, 304, 304, R.string.download_pause);
        		add_to_fileAction_compact_item_add_downPause.setIcon(R.drawable.pause_download_second);
                
                MenuItemCompat.setShowAsAction(add_to_fileAction_compact_item_add_downPause, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                break;

    		case 305: // restart
				MenuItem add_to_fileAction_compact_item_add_downRestart = menu.add(300, 305, 305, R.string.download_restart);
        		add_to_fileAction_compact_item_add_downRestart.setIcon(R.drawable.restart_second);
                
                MenuItemCompat.setShowAsAction(add_to_fileAction_compact_item_add_downRestart, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                break;
    			
    		case 321: // add to playlist
				MenuItem add_to_fileAction_compact_item_add_downAddToPlaylist = menu.add(300, 321, 321, R.string.file_playlist);
        		add_to_fileAction_compact_item_add_downAddToPlaylist.setIcon(R.drawable.add_to_playlist_second);
                
                MenuItemCompat.setShowAsAction(add_to_fileAction_compact_item_add_downAddToPlaylist, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                break;
    			
    		case 311: // share
				MenuItem add_to_fileAction_compact_item_add_fileShare = menu.add(300, 311, 311, R.string.file_share);
        		
                MenuItemCompat.setShowAsAction(add_to_fileAction_compact_item_add_fileShare, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                break;

    		case 312: // ringtone
				
				MenuItem reaMenuAction_compact_item_add_fileRingtone = menu.add(300, 312, 312, R.string.file_ringtone);
				
        		MenuItemCompat.setShowAsAction(reaMenuAction_compact_item_add_fileRingtone, MenuItemCompat.SHOW_AS_ACTION_NEVER);
    			
    			break;				
				
    		case 314: // alarm
				
				MenuItem fileAlarmPopup_compact_item_add_fileAlarm = menu.add(300, 314, 314, R.string.file_alarm);
				
				MenuItemCompat.setShowAsAction(fileAlarmPopup_compact_item_add_fileAlarm, MenuItemCompat.SHOW_AS_ACTION_NEVER);
    			
    			break;				

    		case 313: // notification
				
				MenuItem fileNotificationPopup_compact_item_add_fileNotification = menu.add(300, 313, 313, R.string.file_notification);
				
				MenuItemCompat.setShowAsAction(fileNotificationPopup_compact_item_add_fileNotification, MenuItemCompat.SHOW_AS_ACTION_NEVER);
    			
    			break;				

    		case 307: // play
				
				MenuItem filePlayAction_compact_item_add_filePlay = menu.add(300, 307, 307, R.string.file_play);
				
        		MenuItemCompat.setShowAsAction(filePlayAction_compact_item_add_filePlay, MenuItemCompat.SHOW_AS_ACTION_NEVER);
    			
    			break;				
				
    		case 308: // watch
				
				MenuItem add_to_fileAction_compact_item_add_fileWatch = menu.add(300, 308, 308, R.string.file_watch);
        		add_to_fileAction_compact_item_add_fileWatch.setIcon(R.drawable.video_file_second);
                
                MenuItemCompat.setShowAsAction(add_to_fileAction_compact_item_add_fileWatch, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                break;

    		case 306: // setup
				MenuItem setup_downloaded_apk_file = menu.add(300, 306, 306, R.string.file_setup);
        		setup_downloaded_apk_file.setIcon(R.drawable.apk_file_second);

                MenuItemCompat.setShowAsAction(setup_downloaded_apk_file, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                break;
    			
    		case 310: // open
				MenuItem add_to_fileAction_compact_item_add_fileOpen = menu.add(300, 310, 310, R.string.file_open);
        		add_to_fileAction_compact_item_add_fileOpen.setIcon(R.drawable.open_second);
                
                MenuItemCompat.setShowAsAction(add_to_fileAction_compact_item_add_fileOpen, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                break;				
				
    		case 316: // zip
				MenuItem file_zip_action_compact_item_add_fileZip = menu.add(300, 316, 316, R.string.file_zip);
        		
                MenuItemCompat.setShowAsAction(file_zip_action_compact_item_add_fileZip, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                break;				

    		case 317: // unzip
				MenuItem file_unzip_action_compact_item_add_fileUnZip = menu.add(300, 317, 317, R.string.file_unzip);
        		
                MenuItemCompat.setShowAsAction(file_unzip_action_compact_item_add_fileUnZip, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                break;	
					
    		case 309: // view
				
				MenuItem add_to_fileAction_compact_item_add_fileView = menu.add(300, 309, 309, R.string.file_view);
        		add_to_fileAction_compact_item_add_fileView.setIcon(R.drawable.image_file_second);
                
                MenuItemCompat.setShowAsAction(add_to_fileAction_compact_item_add_fileView, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                break;
				
    		case 315: // wallpaper
				
				MenuItem fileAction_compact_item_add_fileWallpaper = menu.add(300, 315, 315, R.string.file_wallpaper);

                MenuItemCompat.setShowAsAction(fileAction_compact_item_add_fileWallpaper, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                break;				
				
    		case 318: // rename
				MenuItem file_rename_action_compact_item_add_menuAction_rename = menu.add(300, 318, 318, R.string.file_rename);
               
                MenuItemCompat.setShowAsAction(file_rename_action_compact_item_add_menuAction_rename, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                break;
			
    		case 319: // remove
				MenuItem remove_from_filemanager_popup_compact_item_add_menuPopup_remove = menu.add(300, 319, 319, R.string.file_remove);
                
                MenuItemCompat.setShowAsAction(remove_from_filemanager_popup_compact_item_add_menuPopup_remove, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                break;

    		case 320: // delete
				MenuItem delete_from_downloads_popup_compact_item_add_downloadPopup_delete = menu.add(300, 320, 320, R.string.file_delete);
                
                MenuItemCompat.setShowAsAction(delete_from_downloads_popup_compact_item_add_downloadPopup_delete, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                break;
				
			default:
				break;
			
			}
    		
    	}		
		
        // Returns true so the action mode is created with this menu.
        return true;
	}

	/**
	 * Runs the chosen action on the checked downloads. Most branches then end the mode, reset the
	 * selection and fall through to the superclass. Delete, rename and select-all return false
	 * directly.
	 */
	@Override
	public boolean onMyFragmentActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
	    case 320: // delete

			// The dialog is built only while the activity is not finishing.
			if(!getActivity().isFinishing()) {
        	
				// The title uses the first checked name, or a count such as "3 " plus the
				// multiple-items text when several are checked.
				String selectedFilePathStr = appData.dItems.get( selectedDownloadIndexes.get(0) ).fileName;
				
		    	if(selectedDownloadIndexes.size() > 1) {
		    		selectedFilePathStr = selectedDownloadIndexes.size() + " " + appData.appRes.getString(R.string.action_menu_title_multiple);
		    	}    		
	        	  
			    appData.writePrefs();
			    // Titles over 35 characters keep their first 30 plus "...", so a 40-character name
			    // becomes 33 characters.
			    if(selectedFilePathStr.length() > 35) {
			    	selectedFilePathStr = selectedFilePathStr.substring(0, 30) + "...";
			    }
			    
					
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle(appData.appRes.getString(R.string.delete_file_title_text) + selectedFilePathStr);
				alertDialog.setMessage(appData.appRes.getString(R.string.delete_file_warning_text));
				// Only the yes button deletes; it reads the selection when pressed, so the
				// selection must still hold the checked items at that moment.
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appData.appRes.getString(R.string.yes_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteFromDownloads();
						return;
					}
				}); 
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, appData.appRes.getString(R.string.no_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});	        
							
				alertDialog.show();			
	    	
				// Only the mode ends here; unlike the other branches this one does not reset the
				// selection, which the confirm button still needs.
				mode.finish();
				
			}
	    	
	    	return false;
	    	
	    case 318: // rename

			
				if(!getActivity().isFinishing()) {
			    	
					// The file is captured now and stored in the input's tag, so clearing the
					// selection after the dialog opens does not affect the rename.
					File fileRename = new File(appData.dItems.get( selectedDownloadIndexes.get(0) ).sdCardPath);
					
					String selectedFilePathStr = fileRename.getName(); 
					appData.writePrefs();

				    if(selectedFilePathStr.length() > 35) {
				    	selectedFilePathStr = selectedFilePathStr.substring(0, 30) + "...";
				    }

					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
					alertDialog.setTitle(selectedFilePathStr);
					alertDialog.setMessage(appData.appRes.getString(R.string.rename_dialog_title));
					final EditText renameEditText = new EditText(appData.appContext);
			               
					renameEditText.setText(fileRename.getName());
					renameEditText.setTag(fileRename);
					alertDialog.setView(renameEditText);
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appData.appRes.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// An empty name is ignored and the file keeps its name.
							if(renameEditText.getText().toString() != null && !renameEditText.getText().toString().equals("")) {
								File currFile = (File) renameEditText.getTag();
								if(currFile != null) {
									hideSoftKeyboard();
									renameFile(currFile, renameEditText.getText().toString());
								}
							}
							return;
						}
					}); 
			   
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, appData.appRes.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {       
							hideSoftKeyboard();
						}
					});    
			    
					// Keeps the soft keyboard open for the name field while the dialog shows.
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					alertDialog.show();
			
					// Only the part before the last dot is selected, so typing keeps the
					// extension; "song.mp3" selects "song". A name with no dot, or one starting
					// with a dot, is selected whole.
					int downNewFileNameEndIndex = renameEditText.getText().toString().lastIndexOf(".");
					if(downNewFileNameEndIndex > 0) {
						renameEditText.setSelection(0, downNewFileNameEndIndex);
					} else {
						renameEditText.selectAll();
					}		
					
					
				}
		    
			    mode.finish();
			    onDownloadSelectAllCheckedChange(false);
	    	
	    	return false;	
	    	
	    // Remove drops entries from the list only; unlike delete, the files stay on storage.
	    case 319: // remove
	    	
	    	removeFromDownloads();
	    	
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;
	    	
	    case 302: // select all
	    	
	    	// When the flag turns on, every row is checked and the menu is rebuilt for the whole
	    	// list; when it turns off, the selection empties and the mode ends.
	    	downsSelectedAll = !downsSelectedAll;
	    	onDownloadSelectAllCheckedChange();
	    	
	    	if(!downsSelectedAll) {
	    		
	    		mode.finish();
	    		
	    	}
	    	
	    	return false;
	    	
	    case 303: // resume
	    	
	    	resumeDownloads();
	    	
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;	    	
	    	
	    case 304: // pause
	    	
	    	pauseDownloads();
	    	
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;

	    case 305: // restart
	    	
	    	restartDownloads();
	    	
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;
	    	
	    case 321: // add to playlist
	    	
	    	addFilesToPlaylist();
	    	
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;
	    	
	    // Open, play, watch, setup and view all open the first checked file in its default app,
	    // chosen by MIME type.
	    case 310: // open
	    	
	    	openFileIntent(new File(appData.dItems.get( selectedDownloadIndexes.get(0) ).sdCardPath).getAbsolutePath());
	    
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;

	    case 307: // play
	    	
	    	openFileIntent(new File(appData.dItems.get( selectedDownloadIndexes.get(0) ).sdCardPath).getAbsolutePath());
	    
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;
	    	
	    case 308: // watch
	    	
	    	openFileIntent(new File(appData.dItems.get( selectedDownloadIndexes.get(0) ).sdCardPath).getAbsolutePath());
	    
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;	    	
	    	
	    case 306: // setup
	    	
	    	openFileIntent(new File(appData.dItems.get( selectedDownloadIndexes.get(0) ).sdCardPath).getAbsolutePath());
	    
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;	    	
	    	
	    case 309: // view
	    	
	    	openFileIntent(new File(appData.dItems.get( selectedDownloadIndexes.get(0) ).sdCardPath).getAbsolutePath());
	    
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;	    	
    	
	    // Sharing works from the whole selection, one file or several.
	    case 311: // share
	    	
	    	shareFileFromDownloads();
	    
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;
	    	
	    // The three system sound actions use the first checked file only.
	    case 312: // ringtone
	    	
	    	setMusicRingtoneFromFiles(new File(appData.dItems.get( selectedDownloadIndexes.get(0) ).sdCardPath));
	    
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;

	    case 313: // notification
	    	
	    	setMusicNotificationFromFiles(new File(appData.dItems.get( selectedDownloadIndexes.get(0) ).sdCardPath));
	    
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;	    	

	    case 314: // alarm
	    	
	    	setMusicAlarmFromFiles(new File(appData.dItems.get( selectedDownloadIndexes.get(0) ).sdCardPath));
	    
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;	    	
	    	
	    case 315: // wallpaper
	    	
	    	setImageWallpaper(new File(appData.dItems.get( selectedDownloadIndexes.get(0) ).sdCardPath).getAbsolutePath());
	    
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;	    	
	    	
	    // Packs every checked file that exists, not only the first.
	    case 316: // zip
	    	
	    	packDownloadsZip();
	    
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);
	    	
	    	break;

	    case 317: // unzip
	    	
	    	unPackZipFile(new File(appData.dItems.get( selectedDownloadIndexes.get(0) ).sdCardPath));
	    
		    mode.finish();
		    onDownloadSelectAllCheckedChange(false);

		    
	    	break;	    	
    	
	    default:
	    	break;
	    }

		// Branches that break, instead of returning, also pass the click to the superclass.
		return super.onMyFragmentActionItemClicked(mode, item);
	}	
	

	/**
	 * Rebuilds the options menu from nothing, so items added by other screens do not pile up.
	 * Add-download, and pause while the player is playing, are added only when an action bar
	 * exists. Settings is always added. Rate is added for the google publishing network, and
	 * remove-ads also needs a minimum API preference other than 7 and no ads purchase.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		menu.clear();

		ActionBar actionBar = getActionBar();
		if(actionBar != null) {

			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setSubtitle(null);
			actionBar.setTitle(R.string.tab_text_downloads);

			MenuItem addDownloadItem = menu.add(300, 301, 301, R.string.start_download_title);
			addDownloadItem.setIcon(R.drawable.add_download_second);
			MenuItemCompat.setShowAsAction(addDownloadItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

			if(appData != null && appData.playerMode != null && appData.playerMode == PlayModeTypes.player_playing) {
				MenuItem pauseItem = menu.add(500, 502, 502, "Pause");
				pauseItem.setIcon(R.drawable.pause_music_second);
				MenuItemCompat.setShowAsAction(pauseItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
			}

		}

		MenuItemCompat.setShowAsAction(menu.add(100, 901, 901, R.string.menu_settings), MenuItemCompat.SHOW_AS_ACTION_NEVER);

		if(appData != null && appData.appPrefs.getString("pref_app_publishing_network", ADDef.DEFLT_APP_PUBLISHING_NETWORK).equals(PublishingNetworks.google)) {
			MenuItemCompat.setShowAsAction(menu.add(100, 902, 902, R.string.menu_rate_app), MenuItemCompat.SHOW_AS_ACTION_NEVER);
		}

		if(appData != null && appData.appPrefs.getString("pref_app_publishing_network", ADDef.DEFLT_APP_PUBLISHING_NETWORK).equals(PublishingNetworks.google)
				&& appData.appPrefs.getInt("pref_app_publishing_min_api_level", ADDef.DEFLT_APP_PUBLISHING_MIN_API_LEVEL.intValue()) != 7
				&& !appData.appPrefs.getBoolean("pref_iap_is_remove_ads_purchased", ADDef.DEFLT_IAP_IS_REMOVE_ADS_PURCHASED)) {
			MenuItemCompat.setShowAsAction(menu.add(100, 909, 909, R.string.menu_remove_ads), MenuItemCompat.SHOW_AS_ACTION_NEVER);
		}

		super.onCreateOptionsMenu(menu, inflater);

	}

	/**
	 * 301 opens the new-download dialog and 502 asks the activity to pause the music player; every
	 * item is also passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == 301) {
			
			// appData is fetched again if it was lost, for example after the fragment was
			// recreated.
			if(appData == null) appData = AD.getInstance(getActivity().getBaseContext());
			
			if(appData.appContext != null) {
					
				Intent downLoadFileDialog = new Intent(appData.appContext, DownloadFileDialog.class);
	
		        // The component is named explicitly inside this package, and the flags reuse an
		        // open dialog instead of stacking a new one.
		        downLoadFileDialog.setClassName(appData.appContext.getPackageName(),
		                "com.lanvilia.dmfa.downloadmanager.DownloadFileDialog"
		        );
				
				downLoadFileDialog.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        // Empty url and file name with startNewDownload "true" open the dialog blank, for
		        // a download typed in by the user.
		        downLoadFileDialog.putExtra("url", "");
			    downLoadFileDialog.putExtra("fileName", "");
		        downLoadFileDialog.putExtra("referrer", "");
		        downLoadFileDialog.putExtra("auth", ".");
		        downLoadFileDialog.putExtra("cookie", "");
		        downLoadFileDialog.putExtra("userAgent", appData.getUserAgent());
		        downLoadFileDialog.putExtra("fromApp", "true");
		        downLoadFileDialog.putExtra("startNewDownload", "true");
		        
		        downLoadFileDialog.setData(null);

		        mActivity.startActivityForResult(downLoadFileDialog, ResultCodes.DOWNLOADDIALOG_RESULTCODE);
				
			} 
			
			
		} else if (item.getItemId() == 502) {

	        if(myCallback == null) myCallback = (MainActivity) getActivity();
	        if(myCallback != null) {

	    		myCallback.sendToActivity(null, "musicPlayerRemoteMediaPause");
	    		
	        }
			
		}
		
		return super.onOptionsItemSelected(item);
		
	}

	/**
	 * Inflates the layout, makes sure the shared data exists, builds the rows and turns on this
	 * fragment's options menu. appData must be set before the rows are built, because they are
	 * made from appData.dItems.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.downloads_layout, container,
				false);

        if(appData == null) appData = AD.getInstance(getActivity().getBaseContext());
        
        this.adaptDownloadLayouts();
        
        setHasOptionsMenu(true);
        
        return rootView;
	}

	/**
	 * Handles observer notifications. A download progress event refreshes one row. A finished
	 * event turns the row into its file view, updates the menu, shows a toast with an open link,
	 * may play a sound or open the file, and asks for a thumbnail. A file-manager thumbnail event
	 * refreshes the rows whose path matches.
	 */
	@Override
	public void update(Observable observable, Object data) {

		ObserverData od = (ObserverData) data;

		if(od.mState == ModelStates.downloads) { 
        	
			if(od.mAction == LauncherModelActions.downloadUpdate) {
        		
        		// Done first so the row list matches the item list before an index is used.
        		checkDownloadLayouts();
        		
        		if(downsLayouts != null) {
            		
            		int whichDownloadItem = od.mInteger;

        			// The index must be valid in both lists; with 5 items an index of 5 is
        			// skipped.
        			if(whichDownloadItem < appData.dItems.size() && whichDownloadItem >= 0 && whichDownloadItem < downsLayouts.size()) {
                		DownloadItem actDownLB = appData.dItems.get(whichDownloadItem);
                		((DownloadsLayout) downsLayouts.get(whichDownloadItem)).SetParameters(actDownLB.fileName, actDownLB.fileType, actDownLB.getProgress(), actDownLB.getProgressPercentage(), actDownLB.downloadedSizes, actDownLB.fileSize, whichDownloadItem, actDownLB.getStatus());
            			
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        	
                			downloadNotificate(actDownLB.fileName, actDownLB.getProgress(), actDownLB.fileType);
                        	
                        }                    		
            			
        			}
        			
        		}
        		
        	} else if(od.mAction == LauncherModelActions.downloadFinished) {
        		
        		checkDownloadLayouts();
        		
        		int which = od.mInteger;
        		
        		// Skipped when the lists are missing or the index is past the end of either one.
        		if(appData.dItems != null && downsLayouts != null && which < downsLayouts.size()) {

        			if(which < appData.dItems.size()) {

        				DownloadItem actItem = appData.dItems.get(which);
        				((DownloadsLayout) downsLayouts.get(which)).SetParametersFinished(actItem.fileName, actItem.fileType, actItem.getProgress(), actItem.sdCardPath, appData.folderPathImageThumbs, appData.appContext);
        				
        				// Updates the menu, since a checked item that has just finished now needs
        				// file actions instead of download actions.
        				onDownloadItemRefresh();

        				LayoutInflater inflater = mActivity.getLayoutInflater();
        			    View layout = inflater.inflate(R.layout.download_finished_toast_layout,
        			                               (ViewGroup) mActivity.findViewById(R.id.toast_layout_root));

        			    TextView text = (TextView) layout.findViewById(R.id.toast_download_finished_text);
        			    text.setText(actItem.fileName);

        			    TextView openTextView = (TextView) layout.findViewById(R.id.toast_download_finished_open_text);
        			    // The open link carries its item, so a tap opens that file even after the
        			    // list changes.
        			    openTextView.setTag(actItem);
        			    openTextView.setOnClickListener(new OnClickListener() {

        					@Override
        					public void onClick(View v) {
        			            
        			            openFileIntent(new File( ((DownloadItem) v.getTag()).sdCardPath).getAbsolutePath() );
        			            
        			        }
        			    });    			   
        			    
        			    Toast toast = new Toast(appData.appContext);
        			    // Toast placed at the bottom, 96 pixels up from the edge.
        			    toast.setGravity(Gravity.BOTTOM, 0, 96);
        			    toast.setDuration(Toast.LENGTH_LONG);        			    
        			    toast.setView(layout);
        			    toast.show();
        			    
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        	
                			downloadFinishNotificate(actItem.fileName, actItem.getProgress(), actItem.fileType);
                        	
                        }			    
        			    
						// The completion beep plays only when the preference is on; any failure to
						// create or start the player is logged and ignored.
						if(appData.appPrefs.getBoolean("pref_download_is_completed_sound_enabled", ADDef.DEFLT_DOWNLOAD_IS_COMPLETED_SOUND_ENABLED)) {

					        try {
					        	
					        	MediaPlayer soundPlayer = MediaPlayer.create(appData.appContext, R.raw.beep);
					        	// The player is released when the sound ends, since nothing else
					        	// holds on to it.
					        	soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					        		@Override
					        		public void onCompletion(MediaPlayer mp) {
					        			mp.release();
					        		}
					        	});
					        	soundPlayer.start();
					        	
					        } catch (Exception e) {
					        	e.printStackTrace();
					        }     						
							
						}

						// Opens the finished file at once when the auto-open preference is on.
						if(appData.appPrefs.getBoolean(AD.PREF_DOWNLOAD_DIALOG_AUTO_OPEN, ADDef.DEFLT_DOWNLOAD_DIALOG_AUTO_OPEN)) {
							openFileIntent(new File(actItem.sdCardPath).getAbsolutePath());
						}

				        if(myCallback == null) myCallback = (MainActivity) getActivity();
				        if(myCallback != null) {

				    		// The activity is asked to make a thumbnail for the new file; a later
				    		// thumbnail event then refreshes the row.
				    		myCallback.sendToActivity(actItem.sdCardPath, "startFileThumbCreation");
				    		
				        }        					                				

        			}
        			
        		}
        		
        	}
        	
        } else if(od.mState == ModelStates.fileManager) { 

			if(od.mAction == LauncherModelActions.fileThumbImageUpdate) {

				checkDownloadLayouts();

				// Every row whose path matches the event's path, ignoring case, reloads its
				// thumbnail.
				for(int i=0; i < downsLayouts.size(); i++) {

					if(downsLayouts != null && downsLayouts.get(i) != null && ((DownloadsLayout) downsLayouts.get(i)).absolutePath != null && ((DownloadsLayout) downsLayouts.get(i)).absolutePath.equalsIgnoreCase(od.mString)) {

						((DownloadsLayout) downsLayouts.get(i)).updateThumbImage();
						
					}
					
				}
        		
        		
        	} 
        	
        } 
		
	}

    @Override
    public void onPause() {
        isPaused = true;
        super.onPause();
    }
    
    /**
     * Rows are rebuilt on every resume so the list shows changes made while the fragment was
     * hidden.
     */
    @Override
    public void onResume() {
        isPaused = false;
    	
        this.adaptDownloadLayouts();
        
        // While initialized is false, the activity is told that the downloads screen has loaded.
        if(!initialized) {
        	
	        if(myCallback == null) myCallback = (MainActivity) getActivity();
	        if(myCallback != null) {
	
	    		myCallback.sendToActivity(null, "fragmentLoadedDownloads");
	    		
	        }        	
        	
        }
        
        super.onResume();
        
    }	

}
