/*
 * Holds the state of a single download and drives it: it saves and loads itself as a delimited
 * string, starts, restarts and stops a FirstDownloaderTask whose pdts list holds
 * PartDownloaderTask objects, and reports changes to ApplicationModel. Per-part progress lives in
 * the parallel lists downloadedSizes and downloadedStatus, which setCompleted and setInterupted
 * update by part index and the progress getters sum. Status goes from initialized to downloading
 * on start, and back to initialized with paused set on stop. startDownload acts only from
 * initialized. When mobile data is disabled in preferences, both start paths first require Wi-Fi.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStatus;
import com.lanvilia.dmfa.downloadmanager.tasks.FirstDownloaderTask;
import com.lanvilia.dmfa.downloadmanager.tasks.PartDownloaderTask;
import com.lanvilia.dmfa.downloadmanager.tasks.SendDownloadInfoTask;
import com.lanvilia.dmfa.filemanager.structs.FileTypes;
import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.structs.ADDef;

import java.io.File;
import java.util.ArrayList;

public class DownloadItem
{
    public String url;
    public String fileName;
    public String sdCardPath;
    public FileTypes fileType;
    public DownloadStatus status;
    public String progress;
    public long fileSize;
    public boolean downloadCompleted;
    public boolean completed;
    public boolean paused;
    public String cookie;
    public String userAgent;
    public String auth;
    public String referer;
    /**
     * Milliseconds since the epoch, set by setStatus when the status becomes finished or read back
     * by Deserialize; it stays 0 otherwise.
     */
    public long finishTime;
    public long remainingTime;
    /**
     * Entry i is the byte count fetched for part i, paired with entry i of downloadedStatus; their
     * sum gives getTotalDownloadSize.
     */
    public ArrayList<Long> downloadedSizes;
    /**
     * Entry i is the state code of part i: setCompleted writes 1 and setInterupted writes 2, and
     * the item counts as complete only when every entry is 1.
     */
    public ArrayList<Integer> downloadedStatus;
    public String parentFolder;

    public ApplicationModel aModel;
    /**
     * Kept so the stop, restart and stop-notification paths can cancel the running task and every
     * part task in its pdts list.
     */
    private FirstDownloaderTask firstDownloader;
	
    public DownloadItem(ApplicationModel aModel)
    {
        url = "";
        fileName = "";
        sdCardPath = "";
        fileType = FileTypes.other;
        status = DownloadStatus.awake;
        progress = "";
        fileSize = 0;
        downloadCompleted = false;
        completed = false;
        paused = false;
        cookie = "";
        userAgent = "";
        auth = "";
        // referer must not be null, because both start paths call referer.equals before defaulting
        // it to the URL.
        referer = "";
        remainingTime = 0;
        downloadedSizes = new ArrayList();
        downloadedStatus = new ArrayList();
		this.aModel = aModel;
    }

    public static ArrayList MassDeSerialize(String serializedData, ApplicationModel aModel)
    {
        ArrayList downloadItems = new ArrayList();
        // Null or empty input gives an empty list rather than one blank item, since splitting an
        // empty string yields a single empty element.
        if (serializedData == null || serializedData.equals("")) { return downloadItems; }
        String[] downloadItemDatas = serializedData.split("#dils#");
        for (int i = 0; i < downloadItemDatas.length; i++)
        {
            DownloadItem dItem = new DownloadItem(aModel);
            dItem.Deserialize(downloadItemDatas[i]);
            downloadItems.add(dItem);
        }
        return downloadItems;
    }

    public static String MassSerialize(ArrayList downloadItems)
    {
        String ret = "";
        for (int i = 0; i < downloadItems.size(); i++)
        {
            ret += ((DownloadItem)downloadItems.get(i)).Serialize();
            // The separator goes only between items, so three items give a#dils#b#dils#c and an
            // empty list gives an empty string.
            if (i + 1 < downloadItems.size()) { ret += "#dils#"; }
        }
        return ret;
    }

    private void sendDownloadInfo()
    {
        try
        {
            SendDownloadInfoTask tSend = new SendDownloadInfoTask(aModel, fileName, url, fileType.toString(), Long.toString(fileSize));
            // From API 11, plain execute runs AsyncTasks one at a time on a serial executor, so
            // the thread pool lets this task run alongside the download tasks.
            if (android.os.Build.VERSION.SDK_INT >= 11) { tSend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null); }
            else { tSend.execute(new String[]{(String)null}); }
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    public void Deserialize(String data)
    {
        // Fields are positional, and split drops trailing empty strings, so the closing #divs#
        // written by Serialize adds no element.
        String[] datas = data.split("#divs#");
        int downloadedSizesIndex = 0;
        // With fewer than 14 fields every value keeps its constructor default and
        // downloadedSizesIndex stays 0, which also skips the referer read below.
        if (datas.length >= 14)
        {
            url = datas[0];
            fileName = datas[1];
            sdCardPath = datas[2];
            // valueOf throws IllegalArgumentException for a name not in the enum, and nothing in
            // this method catches it.
            fileType = FileTypes.valueOf(datas[3]);
            status = DownloadStatus.valueOf(datas[4]);
            fileSize = Long.parseLong(datas[5]);
            progress = datas[6];
            finishTime = Long.parseLong(datas[7]);
            completed = Boolean.parseBoolean(datas[8]);
            paused = Boolean.parseBoolean(datas[9]);
            cookie = datas[10];
            userAgent = datas[11];
            auth = datas[12];
            downloadedSizesIndex = 13;
        }
        // Example with two parts: fields 0 to 12, count 2 at 13, size and status pairs at 14–15
        // and 16–17, referer at 18, for a length of 19.
        if (datas.length > 14)
        {
            int downloadedPartCount = Integer.parseInt(datas[13]);
            downloadedSizes = new ArrayList();
            downloadedStatus = new ArrayList();
            for (int i = 0; i < downloadedPartCount; i++)
            {
                downloadedSizes.add(Long.parseLong(datas[14 + i * 2]));
                downloadedStatus.add(Integer.parseInt(datas[15 + i * 2]));
                // Records the last status slot so that the referer is read from the slot after it.
                downloadedSizesIndex = 15 + i * 2;
            }
        }
        // With zero parts the index stays 13 and the referer is read from 14. An empty referer was
        // written as a trailing empty element, which split discards, so referer then keeps its
        // current value.
        if (downloadedSizesIndex > 0 && datas.length > downloadedSizesIndex + 1)
        {
            referer = datas[downloadedSizesIndex + 1];
        }
    }

    public String Serialize()
    {
        // Empty values are written as a dot so that split keeps their slot; the dot is assigned to
        // the field itself, and Deserialize reads it back as a dot.
        if (cookie == null || cookie.length() < 1) { cookie = "."; }
        if (userAgent == null || userAgent.length() < 1) { userAgent = "."; }
        if (auth == null || auth.length() < 1) { auth = "."; }
        String ret = "";
        ret += url + "#divs#";
        ret += fileName + "#divs#";
        ret += sdCardPath + "#divs#";
        ret += fileType + "#divs#";
        ret += status + "#divs#";
        ret += fileSize + "#divs#";
        ret += progress + "#divs#";
        ret += finishTime + "#divs#";
        ret += completed + "#divs#";
        ret += paused + "#divs#";
        ret += cookie + "#divs#";
        ret += userAgent + "#divs#";
        ret += auth + "#divs#";
        // The part count comes before the pairs so that Deserialize knows how many size and status
        // slots to read before the referer.
        ret += downloadedSizes.size() + "#divs#";
        for (int i = 0; i < downloadedSizes.size(); i++)
        {
            ret += downloadedSizes.get(i) + "#divs#";
            ret += downloadedStatus.get(i) + "#divs#";
        }
        ret += referer + "#divs#";
        return ret;
    }

    public String getProgress()
    {
        return progress;
    }

    public int getProgressPart(int index)
    {
        int ret = 0;
        // Each part is measured against the whole fileSize, so a part holding 250 bytes of a
        // 1000-byte file reports 25; a size of 0 returns 0 instead of dividing.
        if ((downloadedSizes.get(index) > 0) & fileSize > 0) { ret = (int)((downloadedSizes.get(index) * 100) / fileSize); }
        return ret;
    }
	
	public int getProgressPercentage()
    {
        int ret = 0;
		// Sum of all parts over fileSize: parts of 300 and 200 bytes in a 1000-byte file give 50;
		// a fileSize of 0 gives 0.
		if (getTotalDownloadSize() > 0 & fileSize > 0) { ret = (int)((getTotalDownloadSize() * 100) / fileSize); }
        return ret;
    }

    public DownloadStatus getStatus()
    {
        return status;
    }

    public long getTotalDownloadSize()
    {
        long ret = 0;
        for (int i = 0; i < downloadedSizes.size(); i++)
        {
            ret = ret + downloadedSizes.get(i);
        }
        return ret;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    public boolean isPaused()
    {
        return paused;
    }
	
	@SuppressLint("NewApi") public void restartDownload()
    {
        // Cancels tasks only if the item is downloading; the file already written at sdCardPath is
        // then deleted so the new run starts empty.
        stopDownload();
        File downloadedFile = new File(sdCardPath);
        if (downloadedFile.exists()) { downloadedFile.delete(); }
        // With mobile data disallowed, the restart goes ahead only if Wi-Fi is connected or
        // connecting.
        if (!aModel.appData.appPrefs.getBoolean("pref_download_is_mobile_network_enabled", ADDef.DEFLT_DOWNLOAD_IS_MOBILE_NETWORK_ENABLED))
        {
            ConnectivityManager manager = (ConnectivityManager)aModel.appData.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State myStatus = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (!(myStatus == NetworkInfo.State.CONNECTED || myStatus == NetworkInfo.State.CONNECTING))
            {
                status = DownloadStatus.initialized;
                // the file is gone: a later start downloads it from the beginning
                completed = false;
                downloadedSizes = new ArrayList();
                downloadedStatus = new ArrayList();
                Toast.makeText(aModel.appData.appContext, aModel.appData.appRes.getString(R.string.toast_opencellnetwork), Toast.LENGTH_LONG).show();
                return;
            }
        }
        status = DownloadStatus.downloading;
        if (android.os.Build.VERSION.SDK_INT >= 8) { parentFolder = aModel.appData.appPrefs.getString("pref_download_root_download_folder", aModel.appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO); }
        else { parentFolder = aModel.appData.appPrefs.getString("pref_download_root_download_folder", ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_); }
        try
        {
            completed = false;
            paused = false;
            // stopDownload has already cancelled the tasks if the status was downloading; this
            // covers a task still live under another status, and isCancelled skips one that is
            // already cancelled.
            if (this.firstDownloader != null && !this.firstDownloader.isCancelled())
            {
                if (firstDownloader.pdts != null && firstDownloader.pdts.size() > 0)
                {
                    for (int i = 0; i < firstDownloader.pdts.size(); i++)
                    {
                        PartDownloaderTask partDownloader = firstDownloader.pdts.get(i);
                        partDownloader.cancel(true);
                    }
                }
                firstDownloader.cancel(true);
            }
            // Clearing both lists drops all part progress, so a restart never resumes from earlier
            // parts.
            downloadedSizes = new ArrayList();
            downloadedStatus = new ArrayList();
            // replaceFirst takes a regex and replaces the first match anywhere in the string, not
            // only at the start; these patterns contain no special characters.
            url = url.replaceFirst("vd://", "http://");
            url = url.replaceFirst("fddm://", "http://");
            url = url.replaceFirst("dmfa://", "http://");
            url = url.replaceFirst("cb://", "http://");
            if (referer.equals("")) { referer = url; }
            // Buffer size and part count come from string preferences with defaults 1024 and 4; a
            // non-numeric value throws NumberFormatException, which the catch below turns back
            // into initialized.
            firstDownloader = new FirstDownloaderTask(this, Integer.parseInt(aModel.appData.appPrefs.getString("pref_download_download_buffer_size", "1024")), Integer.parseInt(aModel.appData.appPrefs.getString("pref_download_parallel_download_part_count", "4")));
            if (Build.VERSION.SDK_INT >= 11) { firstDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null); }
            else { firstDownloader.execute(new String[]{(String)null}); }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            status = DownloadStatus.initialized;
        }
    }

    /**
     * Synchronized so that the write and the full scan for one part do not interleave with another
     * call; e.g. statuses [1,0,1] with index 1 become [1,1,1] and the method returns true, and an
     * index past the list throws.
     */
    public synchronized boolean setCompleted(int index)
    {
        boolean isAllCompleted = true;
        // part status 1 = completed
        downloadedStatus.set(index, 1);
        for (int i = 0; i < downloadedStatus.size(); i++)
        {
            if (downloadedStatus.get(i) != 1)
            {
                isAllCompleted = false;
            }
        }
        completed = isAllCompleted;
        return isAllCompleted;
    }

    /**
     * Unlike setCompleted this is not synchronized, and it ignores an index beyond the list
     * instead of throwing.
     */
    public void setInterupted(int index)
    {
        // part status 2 = interrupted
        if (downloadedStatus != null && downloadedStatus.size() > index) { downloadedStatus.set(index, 2); }
        completed = false;
    }

    public void setStatus(DownloadStatus status)
    {
        this.status = status;
        if (this.status == DownloadStatus.finished)
        {
            finishTime = System.currentTimeMillis();
        }
    }
	
	@SuppressLint("NewApi") public void startDownload()
    {
        // Items that are downloading or in any other status are left alone, so a second call does
        // not launch another task; unlike restartDownload, the part lists are kept as they are.
        if (status == DownloadStatus.initialized)
        {
            if (!aModel.appData.appPrefs.getBoolean("pref_download_is_mobile_network_enabled", ADDef.DEFLT_DOWNLOAD_IS_MOBILE_NETWORK_ENABLED))
            {
                ConnectivityManager manager = (ConnectivityManager)aModel.appData.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo.State myStatus = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                if (!(myStatus == NetworkInfo.State.CONNECTED || myStatus == NetworkInfo.State.CONNECTING))
                {
                    // Left at initialized so that a later call repeats the Wi-Fi check.
                    status = DownloadStatus.initialized;
                    Toast.makeText(aModel.appData.appContext, aModel.appData.appRes.getString(R.string.toast_opencellnetwork), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            status = DownloadStatus.downloading;
            paused = false;
            if (android.os.Build.VERSION.SDK_INT >= 8) { parentFolder = aModel.appData.appPrefs.getString("pref_download_root_download_folder", aModel.appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO); }
            else { parentFolder = aModel.appData.appPrefs.getString("pref_download_root_download_folder", ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_); }
            try
            {
                if (referer.equals("")) { referer = url; }
                firstDownloader = new FirstDownloaderTask(this, Integer.parseInt(aModel.appData.appPrefs.getString("pref_download_download_buffer_size", "1024")), Integer.parseInt(aModel.appData.appPrefs.getString("pref_download_parallel_download_part_count", "4")));
                if (Build.VERSION.SDK_INT >= 11)
                {
                    firstDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null);
                }
                else
                {
                    firstDownloader.execute((String[])null);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                status = DownloadStatus.initialized;
            }
        }
    }

    public void stopDownload()
    {
        // Other statuses change nothing here and do not refresh the view.
        if (status == DownloadStatus.downloading)
        {
            if (firstDownloader != null)
            {
                if (firstDownloader.pdts != null && firstDownloader.pdts.size() > 0)
                {
                    for (int i = 0; i < firstDownloader.pdts.size(); i++)
                    {
                        PartDownloaderTask partDownloader = firstDownloader.pdts.get(i);
                        partDownloader.cancel(true);
                    }
                }
                firstDownloader.cancel(true);
            }
            // Returning to initialized with paused set puts the item in the state that
            // startDownload accepts.
            status = DownloadStatus.initialized;
            paused = true;
            updateView();
        }
    }
	
	public void updateView()
    {
        aModel.updateDItem(this);
    }

    public void updateViewFinished()
    {
        aModel.updateFinishedDItem(this);
        // Only files larger than 500000 bytes are reported, through SendDownloadInfoTask with
        // name, URL, type and size.
        if (fileSize > 500000) { sendDownloadInfo(); }
    }
	
	public void updateViewStopped()
    {
        // Only an item marked stoped has its tasks cancelled and is reset to initialized and
        // paused; the model is notified in every case.
        if (status == DownloadStatus.stoped)
        {
            if (firstDownloader != null)
            {
                if (firstDownloader.pdts != null && firstDownloader.pdts.size() > 0)
                {
                    for (int i = 0; i < firstDownloader.pdts.size(); i++)
                    {
                        PartDownloaderTask partDownloader = firstDownloader.pdts.get(i);
                        partDownloader.cancel(true);
                    }
                }
                firstDownloader.cancel(true);
            }
            status = DownloadStatus.initialized;
            paused = true;
        }
        aModel.updateStoppedDItem(this);
    }
}
