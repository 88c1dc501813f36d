/*
 * Central model for a download manager, browser and music player that keeps the shared data held
 * in AD and tells its observers about changes. The constructor copies the bundled home-page files
 * to disk and loads each stored list from the preferences into AD. Background tasks for
 * thumbnails, start-up and player progress are started here and report back through methods that
 * build an ObserverData with a state, an action and an index, string or number, then call
 * setChanged and notifyObservers. Download events find the item's index in appData.dItems, and
 * observers use that index.
 */
package com.lanvilia.dmfa.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.browser.homepage.structs.HomePageLocalSource;
import com.lanvilia.dmfa.browser.structs.BookmarkSites;
import com.lanvilia.dmfa.browser.structs.SearchEngineSites;
import com.lanvilia.dmfa.browser.structs.VisitedSites;
import com.lanvilia.dmfa.downloadmanager.DownloadItem;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStartData;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStatus;
import com.lanvilia.dmfa.filemanager.tasks.FileThumbImageUpdater;
import com.lanvilia.dmfa.main.options.OptionsCommander;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;
import com.lanvilia.dmfa.main.structs.LauncherModelActions;
import com.lanvilia.dmfa.main.structs.ModelStates;
import com.lanvilia.dmfa.main.structs.ObserverData;
import com.lanvilia.dmfa.main.tasks.ApplicationInitializerTask;
import com.lanvilia.dmfa.musicplayer.structs.PlaylistItem;
import com.lanvilia.dmfa.musicplayer.tasks.ProgressBarUpdaterTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;

public class ApplicationModel extends Observable{
	private static ApplicationModel singletonObject;

	public ProgressBarUpdaterTask progressUpdater;
	public FileThumbImageUpdater fileThumbUpdater;
	public AD appData;

	/**
	 * Order matters: appContext is set before the home-page copy and the preference reads, which
	 * rely on appRes, folderPathHomePages and appPrefs in AD. Each drawable list starts with the
	 * launcher icon as entry zero.
	 */
	public ApplicationModel(Context context){

		appData = AD.getInstance(context);
		appData.appContext = context;
		copyLocalHomePages();
		dataFileReader();

		appData.searchEngineDrawables = new ArrayList<>();
		appData.bookmarkIconDrawables = new ArrayList<>();

		appData.searchEngineDrawables.add(appData.appRes.getDrawable(R.drawable.ic_launcher));
		appData.bookmarkIconDrawables.add(appData.appRes.getDrawable(R.drawable.ic_launcher));
	}

	/**
	 * Builds the model lazily from the first context it is given. Later calls return the same
	 * object, and their context is not used.
	 */
	public static ApplicationModel getInstance(Context context){
		if(singletonObject==null){
			singletonObject = new ApplicationModel(context);
		}
		return singletonObject;
	}

	public static String getDomain(String downloadUrl){
		String retStr = "none";
		if(downloadUrl!=null){
			try{
				int domBegin = downloadUrl.indexOf('/');
				int domEnd = downloadUrl.indexOf('/', domBegin + 2);
				if(domEnd > 0){
					retStr = downloadUrl.substring(domBegin + 2, domEnd)!=null ? downloadUrl.substring(domBegin + 2, domEnd) : "none";
				}else{
					retStr = downloadUrl.substring(domBegin + 2)!=null ? downloadUrl.substring(domBegin + 2) : "none";				
				}
			}catch(Exception e){
				retStr = "none";
				e.printStackTrace();
			}
		}
		return retStr;
	}

	/**
	 * Returns the last dot and what follows it, lower-cased, after cutting off the query and
	 * anything from a '%' or '/'. For example, "x.com/a.MP3?x=1" becomes "x.com/a.MP3", then
	 * ".MP3", then ".mp3". With no dot, or with a null url, it returns "none".
	 */
	private String fileExt(String url) {
		if (url == null) {
			return "none";
		}
		if (url.indexOf("?")>0) {
			url = url.substring(0,url.indexOf("?"));}
		if (url.lastIndexOf(".") == -1) {
			return "none";
		} else {
			String ext = url.substring(url.lastIndexOf("."));
			if (ext.indexOf("%")>-1) {
				ext = ext.substring(0,ext.indexOf("%"));}
			if (ext.indexOf("/")>-1) {
				ext = ext.substring(0,ext.indexOf("/"));}
			return ext.toLowerCase(Locale.getDefault());
		}
	}

	public static String getDomainHash(String downloadDomain, String dbseparator){
		String retStr = dbseparator+"123456789"+dbseparator;
		if(downloadDomain!=null){
			retStr = dbseparator+downloadDomain.replaceAll("[^a-zA-Z0-9]","")+dbseparator;
		}
		return retStr;
	}

	public void applyOptions(){
		appData.writePrefs();
	}

	// the home page shipped in res/raw goes where the home-page path points; files already there (HomePageUpdaterTask) stay
	private void copyLocalHomePages(){
		// The string lists three entries separated by "#hils#". Each entry holds a file name, a
		// raw resource id and a relative folder, separated by "#hivs#".
		ArrayList<HomePageLocalSource> localSources = HomePageLocalSource.MassDeserialize(
				"index.html#hivs#" + R.raw.home_pages_v1_index + "#hivs#v1/#hils#"
				+ "sprite.png#hivs#" + R.raw.home_pages_v1_images_sprite + "#hivs#v1/images/#hils#"
				+ "trans.png#hivs#" + R.raw.home_pages_v1_images_trans + "#hivs#v1/images/");
		for(HomePageLocalSource localSource : localSources){
			File localFile = new File(appData.folderPathHomePages + localSource.relativeFolder + localSource.fileName);
			if(!localFile.exists()){
				try{
					// The image files go into a subfolder, so the parent folders must exist before
					// the stream is opened.
					localFile.getParentFile().mkdirs();
					try(InputStream in = appData.appRes.openRawResource(localSource.rawId); FileOutputStream out = new FileOutputStream(localFile)){
						byte[] buffer = new byte[1024];
						for(int read = in.read(buffer); read != -1; read = in.read(buffer))
							out.write(buffer, 0, read);
					}
				}catch(IOException e){
					e.printStackTrace();
					localFile.delete(); // a part-written page would be kept as complete at every later start
				}
			}
		}
	}

	/**
	 * The reads for visited sites, downloads, playlist and bookmarks only load when their list in
	 * AD is still null, so calling this again keeps the lists already in memory.
	 */
	public void dataFileReader(){
		readVisitedSitesFromPrefs();
		readDownloadFromPrefs();
		readPlaylistFromPrefs();
		readBookmarksFromPrefs();
		readSearchSitesFromPrefs();
	}

	@SuppressLint("NewApi")
	public void fileThumbsCreation(String path){
		// Cancels a thumbnail task that is still running before starting one for the new path, so
		// the old folder's results are not delivered after the new folder's.
		if(fileThumbUpdater!=null && !fileThumbUpdater.isCancelled()) fileThumbUpdater.cancel(true);
		fileThumbUpdater = new FileThumbImageUpdater(this);
		try{
			// From Honeycomb on, the thread pool lets this task run alongside other AsyncTasks
			// instead of waiting behind them on the default serial executor.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
				fileThumbUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);		
			}else{
				fileThumbUpdater.execute(path);		
			}
		}catch (Exception e){
			e.printStackTrace();
		}			

	}

	public String getDownloadDomain(String downloadUrl){
		String retStr = "(none)";
		if(downloadUrl!=null){
			int domBegin = downloadUrl.indexOf('/');
			int domEnd = downloadUrl.indexOf('/', domBegin + 2);
			if(domEnd > 0){
				retStr = "(" + downloadUrl.substring(domBegin + 2, domEnd) + ")";
			}else{
				retStr = "(" + downloadUrl.substring(domBegin + 2) + ")";				
			}
		}
		return retStr;
	}

	@SuppressLint("NewApi")
	public void initializeModelAsync(){
		ApplicationInitializerTask newTask = new ApplicationInitializerTask(this);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			// The two empty strings are only passed on the thread-pool branch; the older branch
			// runs with no parameters.
			newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");		
		}else{
			newTask.execute();		
		}
		
	}

	public void onDestroy(){

		if(progressUpdater!=null) progressUpdater.cancel(true);
		if(fileThumbUpdater!=null) fileThumbUpdater.cancel(true);
	}

	/**
	 * Takes commands until getCurrentCommand returns null. Each branch, including the one for
	 * unknown commands, must call nextCommand or the loop never ends.
	 */
	public void optionsCommanderRequest(OptionsCommander commander){
		ObserverData observedData;
		for (String command = commander.getCurrentCommand(); command != null; command = commander.getCurrentCommand()){
			if(command.equals("DeleteBrowserHistory")){
				appData.visitedSites.clear();
				Toast browserHistoryToast = Toast.makeText(appData.mActivity, appData.appRes.getString(R.string.settings_clearbrowserhistory_toast), Toast.LENGTH_SHORT);  
		        // Clears the background of the toast's message view, which assumes the default
		        // toast layout with android.R.id.message.
		        TextView msgTextView = (TextView)browserHistoryToast.getView().findViewById(android.R.id.message);  
		        msgTextView.setBackgroundColor(Color.TRANSPARENT);  
				browserHistoryToast.show();
				commander.nextCommand();
			}else if(command.equals("DeleteDownloadList")){
				appData.dItems.clear();
				Toast cleardownloadhistoryToast = Toast.makeText(appData.mActivity, appData.appRes.getString(R.string.settings_cleardownloadhistory_toast), Toast.LENGTH_SHORT);  
		        TextView msgTextView = (TextView)cleardownloadhistoryToast.getView().findViewById(android.R.id.message);  
		        msgTextView.setBackgroundColor(Color.TRANSPARENT);  
				cleardownloadhistoryToast.show();
				commander.nextCommand();
			}else if(command.equals("DeletePlayList")){
				// The playlist gets a new empty list instead of being cleared in place, and the
				// music-player observers are told to clear what they show.
				appData.playlist = new ArrayList<PlaylistItem>();
				Toast clearplaylistToast = Toast.makeText(appData.mActivity, appData.appRes.getString(R.string.settings_clearplaylist_toast), Toast.LENGTH_SHORT);  
		        TextView msgTextView = (TextView)clearplaylistToast.getView().findViewById(android.R.id.message);  
		        msgTextView.setBackgroundColor(Color.TRANSPARENT);  
				clearplaylistToast.show();
				commander.nextCommand();

				observedData = new ObserverData();
				observedData.mState = ModelStates.musicplayer;
				observedData.mAction = LauncherModelActions.musicPlayerClearList;		    							
				setChanged();
				notifyObservers(observedData);

			}
			else{
				commander.nextCommand();
			}
		}
	}

	/**
	 * While playerIsActive is true, each call sends a progress update to the music-player
	 * observers. Once it is false, the progress task is cancelled.
	 */
	public void progressBarUpdate(){
		if(appData.playerIsActive==true){			
			ObserverData observedData = new ObserverData();
			observedData.mState = ModelStates.musicplayer;
			observedData.mAction = LauncherModelActions.musicPlayerProgressUpdate;		    							
			setChanged();
			notifyObservers(observedData);
		}else{
			progressUpdater.cancel(true);
		}
	}

	/**
	 * Bookmarks and search sites use a built-in default when the preference is missing. The other
	 * lists default to an empty string.
	 */
	public void readBookmarksFromPrefs(){
		if(appData.bookmarkSites==null){
			appData.bookmarkSites = BookmarkSites.MassDeSerialize(appData.appPrefs.getString("pref_browser_bookmark_site_list","http://www.google.com"));
		}
	}

	public void readDownloadFromPrefs(){
		if(appData.dItems==null){
			appData.dItems = DownloadItem.MassDeSerialize(appData.appPrefs.getString("pref_download_item_list",""), this);
		}
	}

	public void readPlaylistFromPrefs(){
		if(appData.playlist==null){
			appData.playlist = PlaylistItem.MassDeSerialize(appData.appPrefs.getString("pref_music_playlist",""));
		}
	}

	/**
	 * Unlike the other reads, this one always reloads, so remotePrefFinished can pick up a
	 * search-site list that has just been stored.
	 */
	public void readSearchSitesFromPrefs(){
		appData.searchSites = SearchEngineSites.MassDeSerialize(appData.appPrefs.getString("pref_browser_search_site_list","Google#ssvs#https://www.google.com/search?q=#ssvs#http://search-icons.example/php/img/search_google.png"));
	}

	public void readVisitedSitesFromPrefs(){
		if(appData.visitedSites==null){
			appData.visitedSites = VisitedSites.MassDeSerialize(appData.appPrefs.getString("pref_browser_visited_site_list",""));
		}
	}

	public void refreshHomePage(){
		ObserverData observedData = new ObserverData();
		observedData.mState = ModelStates.browser;
		observedData.mAction = LauncherModelActions.homePageUpdated;		    							
		setChanged();
		notifyObservers(observedData);		
	}

	/**
	 * Reloads the search sites, stores the options, tells the main activity that data has loaded
	 * with a value of 50, then writes the preferences a second time.
	 */
	public void remotePrefFinished(){
		readSearchSitesFromPrefs();			
		applyOptions();

		ObserverData observedData = new ObserverData();
		observedData.mState = ModelStates.mainActivity;
		observedData.mAction = LauncherModelActions.mainActivityDatasLoaded;
		observedData.mInteger = 50;		    							
		setChanged();
		notifyObservers(observedData);		

		appData.writePrefs();
	}

	public void startFileNameReaderDownload(String hintStr){
		ObserverData observedData = new ObserverData();
		observedData.mState = ModelStates.mainActivity;
		observedData.mAction = LauncherModelActions.startNewDownloadWithFileNameReader;
		observedData.mString = hintStr;
		setChanged();
		notifyObservers(observedData);
	}

	/**
	 * Copies the request into a new item marked initialized. Inserting it at index 0 moves every
	 * existing item down by one, which changes the positions sent to observers later.
	 */
	public void startNewDownload(DownloadStartData newDStartData){
		DownloadItem dItem = new DownloadItem(this);
		dItem.url = newDStartData.url;
		dItem.fileName = newDStartData.fileName;
		dItem.fileType = newDStartData.fileType;
		dItem.userAgent = newDStartData.userAgent;
		dItem.cookie = newDStartData.cookie;
		dItem.auth = newDStartData.auth;
		dItem.referer = newDStartData.referer;
		dItem.setStatus(DownloadStatus.initialized);
		appData.dItems.add(0, dItem); // add to top											

		dItem.startDownload();
		dItem.updateView(); // the downloads screen lists it, a waiting one too

		// The started-download counter is read, increased by one and written back through
		// AD.applyPrefs.
		int countInt = appData.appPrefs.getInt("pref_download_downloaded_item_count", ADDef.DEFLT_DOWNLOAD_DOWNLOADED_ITEM_COUNT) + 1;

		SharedPreferences.Editor edit;
		edit = appData.appPrefs.edit();
		edit.putInt("pref_download_downloaded_item_count", countInt);
		AD.applyPrefs(edit);
		Toast downloadToast = Toast.makeText(appData.mActivity, appData.appRes.getString(R.string.toast_download_started) + dItem.fileName, Toast.LENGTH_SHORT);
		downloadToast.show();
	}

	@SuppressLint("NewApi")
	public void startPlayerProgress(){
		progressUpdater = new ProgressBarUpdaterTask(this);			
		try{
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
				progressUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
			}else{
				progressUpdater.execute();		
			}
		}catch (Exception e){
			e.printStackTrace();
		}			
		// The flag is set after the task starts. progressBarUpdate cancels the task as soon as it
		// sees the flag false.
		appData.playerIsActive = true;
	}

	/**
	 * Finds the item with equals by a linear scan. For example, in [c, b, a], item a is at
	 * position 2, which is sent as mInteger. If the item is not in the list, no observer is told.
	 */
	public void updateDItem(DownloadItem dItem){

		ObserverData observedData = new ObserverData();
		observedData.mState = ModelStates.downloads;		
		observedData.mAction = LauncherModelActions.downloadUpdate;		

		int dItemPos = 0;
		while(dItemPos < appData.dItems.size() && !appData.dItems.get(dItemPos).equals(dItem)){
			dItemPos = dItemPos + 1;
		}
		if(dItemPos< appData.dItems.size()){
			observedData.mInteger = dItemPos;		    							
			setChanged();
			notifyObservers(observedData);	
		}

	}

	/**
	 * The preferences are written even when the item is no longer in the list.
	 */
	public void updateFinishedDItem(DownloadItem dItem){
		int dItemPos = 0;
		while(dItemPos < appData.dItems.size() && !appData.dItems.get(dItemPos).equals(dItem)){
			dItemPos = dItemPos + 1;
		}
		if(dItemPos< appData.dItems.size()){

			ObserverData observedData = new ObserverData();
			observedData.mState = ModelStates.downloads;
			observedData.mAction = LauncherModelActions.downloadFinished;
			observedData.mInteger = dItemPos;		    							
			setChanged();
			notifyObservers(observedData);		
		}
		appData.writePrefs();
	}

	/**
	 * Sends the same downloadUpdate action as updateDItem, and also stores the list.
	 */
	public void updateStoppedDItem(DownloadItem dItem){
		int dItemPos = 0;
		while(dItemPos < appData.dItems.size() && !appData.dItems.get(dItemPos).equals(dItem)){
			dItemPos = dItemPos + 1;
		}
		if(dItemPos< appData.dItems.size()){
			ObserverData observedData = new ObserverData();
			observedData.mState = ModelStates.downloads;
			observedData.mInteger = dItemPos;		    							
			observedData.mAction = LauncherModelActions.downloadUpdate;		    							
			setChanged();
			notifyObservers(observedData);		
		}
		appData.writePrefs();
	}

	/**
	 * The path goes in mString so the file manager can match the thumbnail to its entry.
	 */
	public void updateThumbImage(String path){
		ObserverData observedData = new ObserverData();
		observedData.mState = ModelStates.fileManager;
		observedData.mAction = LauncherModelActions.fileThumbImageUpdate;
		observedData.mString = path;
		setChanged();
		notifyObservers(observedData);		
	}



}
