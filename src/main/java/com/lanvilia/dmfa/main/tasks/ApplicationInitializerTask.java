package com.lanvilia.dmfa.main.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Build;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.browser.structs.BookmarkSites;
import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.common.BitmapOperations;
import com.lanvilia.dmfa.main.structs.ADDef;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Start-up work off the UI thread. It rebuilds the bookmark icon list and starts the remote prefs
 * fetch only when a network is up. It also starts the external file scan when the preference asks
 * for it.
 */
public class ApplicationInitializerTask extends AsyncTask<String, Integer, Long>
{
    private ApplicationModel appModel;

    public ApplicationInitializerTask(ApplicationModel _appModel)
    {
        appModel = _appModel;
    }

    @SuppressLint("NewApi")
    @Override
    protected Long doInBackground(String... params)
    {
        File fThumbs = new File(appModel.appData.folderPathImageThumbs);
        fThumbs.mkdirs();
        BookmarkSites bState;
        File iconFile;
        Bitmap bitmap;
        // The icon list is rebuilt on every run, and drawables are appended in bookmark order.
        appModel.appData.bookmarkIconDrawables = new ArrayList<Drawable>();
        // When the preference is unset, the bookmark list deserializes from the single default
        // URL.
        ArrayList<BookmarkSites> bStates = BookmarkSites.MassDeSerialize(appModel.appData.appPrefs.getString("pref_browser_bookmark_site_list", "http://www.google.com"));
        for(int i = 0; i < bStates.size(); i++)
        {
            bState = bStates.get(i);
            // The cached icon name is the domain hash of the bookmark URL, salted with "favicon",
            // plus ".png".
            iconFile = new File(appModel.appData.folderPathImageThumbs, ApplicationModel.getDomainHash(bState.url, "favicon") + ".png");
            if(iconFile.exists())
            {
                bitmap = BitmapOperations.decodeBitmapThumb(iconFile.getAbsolutePath());
                appModel.appData.bookmarkIconDrawables.add(new BitmapDrawable(appModel.appData.appRes, bitmap));
                if( bitmap != null && !bitmap.isRecycled())
                {
                    // This clears only the local reference. The bitmap still backs the drawable
                    // just added, so it must not be recycled here.
                    bitmap = null;
                }
            }
            else
            {
                try
                {
                    appModel.appData.bookmarkIconDrawables.add(appModel.appData.appRes.getDrawable(R.drawable.bookmark_active_prime));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        boolean connectionExists = false;
        State wifiState = null;
        State mobileState = null;
        ConnectivityManager connec = (ConnectivityManager) appModel.appData.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null on devices without that network type, so each state is read
        // only after a null check.
        if(connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
            wifiState = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        if(connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
            mobileState = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        // A network that is still connecting counts as available.
        if(wifiState == State.CONNECTED || wifiState == State.CONNECTING || mobileState == State.CONNECTED || mobileState == State.CONNECTING)
            connectionExists = true;

        if(connectionExists)
        {
            // Run RemotePrefsTask task
            RemotePrefsTask task = new RemotePrefsTask(appModel);
            // From API 11, executeOnExecutor with the thread pool lets the task run beside other
            // AsyncTasks instead of queuing behind them. The four arguments are, in order:
            // downloaded item count, browsed page count, played music count and encoded device
            // name.
            if (Build.VERSION.SDK_INT >= 11)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + appModel.appData.appPrefs.getInt("pref_download_downloaded_item_count", ADDef.DEFLT_DOWNLOAD_DOWNLOADED_ITEM_COUNT),
                        "" + appModel.appData.appPrefs.getInt("pref_browser_browsed_page_count", ADDef.DEFLT_BROWSER_BROWSED_PAGE_COUNT),
                        "" + appModel.appData.appPrefs.getInt("pref_music_played_music_count", ADDef.DEFLT_MUSIC_PLAYED_MUSIC_COUNT),
                        getMyDeviceName());
            else
                task.execute("" + appModel.appData.appPrefs.getInt("pref_download_downloaded_item_count", ADDef.DEFLT_DOWNLOAD_DOWNLOADED_ITEM_COUNT),
                        "" + appModel.appData.appPrefs.getInt("pref_browser_browsed_page_count", ADDef.DEFLT_BROWSER_BROWSED_PAGE_COUNT),
                        "" + appModel.appData.appPrefs.getInt("pref_music_played_music_count", ADDef.DEFLT_MUSIC_PLAYED_MUSIC_COUNT),
                        getMyDeviceName());
        }
        else
        {
            // With no network there is no fetch, and the remote prefs step is reported finished
            // directly.
            appModel.remotePrefFinished();
        }

        if(appModel.appData.appPrefs.getBoolean("pref_app_external_file_required", ADDef.DEFLT_APP_EXTERNAL_FILE_REQUIRED))
        {
            // The scan task takes no arguments, so a null varargs array is passed.
            String[] param = null;
            ExternalFileNameReaderTask externalFileReader = new ExternalFileNameReaderTask(appModel);
            if (Build.VERSION.SDK_INT >= 11)
                externalFileReader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            else
                externalFileReader.execute(param);
        }

        return null;
    }

    /**
     * Returns brand and model joined by "_" and URL-encoded. For example, "Acme_Phone X" becomes
     * "Acme_Phone+X". If encoding fails, spaces become "_" instead.
     */
    public String getMyDeviceName()
    {
        String deviceName = Build.BRAND + "_" + Build.MODEL;
        String encodedName;
        try
        {
            encodedName = URLEncoder.encode(deviceName, "UTF-8");
        }
        catch (Exception e)
        {
            encodedName = deviceName.replace(" ", "_") ;
            e.printStackTrace();
        }
        return encodedName;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Long result)
    {

        super.onPostExecute(result);
    }
}
