/*
 * Downloads home page files in the background: params[0] holds a serialized list of remote
 * sources, and each is fetched by URL and written under the app's home pages folder at its
 * relative folder and file name. Each source runs in its own try block, so one failure marks the
 * run incomplete while the rest still download. Only if all succeed are the selected home page
 * prefs reloaded and the home page refreshed through the shared ApplicationModel. The task returns
 * null on every path.
 */
package com.lanvilia.dmfa.browser.homepage.tasks;

import android.os.AsyncTask;

import com.lanvilia.dmfa.browser.homepage.structs.HomePageRemoteSource;
import com.lanvilia.dmfa.main.ApplicationModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class HomePageUpdaterTask extends AsyncTask<String, String, Long>{
	ApplicationModel appModel;
	public HomePageUpdaterTask(ApplicationModel appModel) {
		this.appModel = appModel;
	}
	
	@Override
    protected Long doInBackground(String... params) {
		Long result = null;
		try {
			File localSourcesFolder = new File(this.appModel.appData.folderPathHomePages);
			if(!localSourcesFolder.exists())
				localSourcesFolder.mkdirs();
			ArrayList<HomePageRemoteSource> remoteSources = HomePageRemoteSource.MassDeSerialize(params[0]);
			boolean allSaved = true;
			for(int i=0;i<remoteSources.size();i++) {
				File localFile = null;
				BufferedInputStream in = null;
				RandomAccessFile writeStream = null;
				try {
					// Paths are joined as plain strings, so relativeFolder must end with a
					// separator for fileName to land inside it.
					File remoteSourceRelativeFolder = new File(this.appModel.appData.folderPathHomePages + remoteSources.get(i).relativeFolder);
				    localFile = new File(this.appModel.appData.folderPathHomePages + remoteSources.get(i).relativeFolder + remoteSources.get(i).fileName);
					// Both paths are compared after canonical resolution, so a folder like "../x/"
					// makes this source fail and sets allSaved to false.
					if(!isInsideFolder(localSourcesFolder, remoteSourceRelativeFolder) || !isInsideFolder(localSourcesFolder, localFile))
						throw new IOException("Home page file outside of home pages folder: " + localFile.getPath());
					if(!remoteSourceRelativeFolder.exists())
						remoteSourceRelativeFolder.mkdirs();
					URL url = new URL(remoteSources.get(i).remoteUrl);
					URLConnection connection = url.openConnection();
				    connection.connect();
				    in = new BufferedInputStream(connection.getInputStream());
				    // The old file is removed first because RandomAccessFile in "rw" mode does not
				    // truncate, and a shorter download would keep stale trailing bytes.
				    if(localFile.exists())
				    	localFile.delete();
				    if(!localFile.exists())
				    	localFile.createNewFile();
					writeStream = new RandomAccessFile(localFile.getAbsolutePath(), "rw");
					
					writeStream.seek(0);
					byte[] buffer = new byte[1024];
					boolean loop = true;
					while(loop) {
						int readAmount = in.read(buffer);
						// read returns -1 at end of stream; the streams are closed here since the
						// normal path has no finally block.
						if(readAmount == -1) {
							in.close();
							writeStream.close();
							loop = false;
							break;
						}
						writeStream.write(buffer, 0, readAmount);
						// A cancelled task stops at once, without refreshing the home page
						if(this.isCancelled()) {
							in.close();
							writeStream.close();
							return null;
						}
					}
				}
				catch(Exception exIn) {
					exIn.printStackTrace();
					// Any error, such as a malformed URL or a failed connection, lands here and
					// only blocks the final refresh.
					allSaved = false;
					try {
						if(writeStream != null)
							writeStream.close();
						if(in != null) {
							// the old file is gone: a file cut short goes too, and the shipped copy comes back at the next start
							localFile.delete();
							in.close();
						}
					}
					catch(IOException exClose) {
						exClose.printStackTrace();
					}
				}
			}
			// the home page is refreshed only when every file of it was saved whole
			if(allSaved) {
				this.appModel.appData.initSelectedHomePagePrefs();
				this.appModel.refreshHomePage();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;
    }

	/**
	 * Compares canonical paths; the added separator keeps a sibling such as "/pages2" from passing
	 * as inside "/pages", while the folder itself counts as inside.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
}
