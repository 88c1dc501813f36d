package com.lanvilia.dmfa.main.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Finds the newest file named "<publishing name>_..._.apk" in the download root and under /mnt. It
 * decodes a download URL from that name and starts the download. Afterwards it clears the
 * preference that requested the scan.
 */
public class ExternalFileNameReaderTask extends AsyncTask<String, Long, Long>
{
    private File currentFolder;
    private int subFolderLevel = 0;
    private File foundedFile;
    private ApplicationModel appModel;
    String app_publish_type;

    public ExternalFileNameReaderTask(ApplicationModel _appModel)
    {
        appModel = _appModel;
    }

    @SuppressLint("NewApi")
    @Override
    protected Long doInBackground(String... params)
    {
        // The prefix and every candidate name are lowercased with the same default locale so that
        // they compare alike.
        app_publish_type = ADDef.DEFLT_APP_PUBLISHING_NAME + "_";
        app_publish_type = app_publish_type.toLowerCase(Locale.getDefault());

        String rootFolderPath = "";
        if (Build.VERSION.SDK_INT >= 8 )
        {
            rootFolderPath = appModel.appData.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO;
        }
        else
        {
            rootFolderPath = ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_;
        }

        currentFolder = new File(rootFolderPath);

        File[] files = currentFolder.listFiles();
        files = currentFolder.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                if (filename.toLowerCase(Locale.getDefault()).startsWith(app_publish_type) && filename.toLowerCase(Locale.getDefault()).endsWith("_.apk"))
                {
                    return true;
                }
                return false;
            }
        });

        // listFiles returns null when the folder is missing or cannot be read.
        if(files != null && files.length > 0)
        {
            // The newest lastModified wins. On a tie, the file seen first is kept.
            foundedFile = files[0];
            for(int i = 1; i < files.length; i++)
            {
                if(files[i].lastModified() > foundedFile.lastModified())
                {
                    foundedFile = files[i];
                }
            }
        }
        // Starting at level 1 with a limit of 5, listings reach four levels: /mnt, /mnt/a,
        // /mnt/a/b and /mnt/a/b/c.
        subFolderLevel = 1;
        recursiveFileSearch(new File("/mnt/"));

        publishProgress();
        return null;
    }

    private void recursiveFileSearch(File folder)
    {
        if(subFolderLevel >= 5)
            return;

        if((folder == null || folder.isDirectory() == false))
            return;
        try
        {
            String names[] = folder.list();
            File temp;
            if(names != null && names.length > 0)
            {
                for(int g = 0; g < names.length; g++)
                {
                    temp = new File(folder.getAbsolutePath()+"/"+names[g]);
                    if(temp.exists())
                    {
                        if(temp.getName().toLowerCase(Locale.getDefault()).startsWith(app_publish_type) && temp.getName().toLowerCase(Locale.getDefault()).endsWith("_.apk"))
                        {
                            if(foundedFile != null)
                            {
                                if(temp.lastModified() > foundedFile.lastModified())
                                {
                                    foundedFile = temp;
                                }
                            }
                            else
                            {
                                foundedFile = temp;
                            }
                        }
                        if(temp.isDirectory())
                        {
                            // The increment and decrement around the call keep subFolderLevel
                            // equal to the depth of the folder being listed.
                            ++subFolderLevel;
                            recursiveFileSearch(temp);
                            --subFolderLevel;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // An exception ends the listing of this folder only. The caller continues with its
            // remaining entries.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Long result)
    {
        // A name that matches the pattern but is malformed throws from createPath. The exception
        // is caught so that start-up carries on.
        if(foundedFile != null)
        {
            try
            {
                String link = createPath(foundedFile.getName(), app_publish_type);
                appModel.startFileNameReaderDownload(link);
            }
            catch(IndexOutOfBoundsException | NumberFormatException e)
            {
                e.printStackTrace();
            }
        }
        // The flag is cleared whether or not a file was found, so the scan runs once.
        AD.applyPrefs(appModel.appData.appPrefs.edit().putBoolean("pref_app_external_file_required", false));
        super.onPostExecute(result);
    }

    private static String createPath(String filename, String publish_type)
    {
        int beginIndex = publish_type.length();
        // This strips the trailing "_.apk", which is five characters.
        int finishIndex = 5;
        String _tempName = filename.substring(beginIndex, filename.length() - finishIndex);
        // extract IP part
        String _ip = intIpToStr(Long.parseLong(_tempName.substring(0, _tempName.indexOf("-"))));
        // extract PATH part
        String _path = _tempName.substring(_tempName.indexOf("-")).replace("-", "/");
        // Every separator within the last five characters becomes a dot. With "/files/app/apk",
        // the tail "p/apk" turns into "p.apk".
        String _extension = _path.substring(_path.length() -5);
        _extension = _extension.replace("/", ".");
        _path = _path.substring( 0, _path.length() - 5);
        // final create path
        _path = _path + _extension;
        return "http://"+_ip+_path;
    }

    /**
     * Splits the integer into four octets, with the most significant octet first. For example,
     * 3232235777 becomes 192.168.1.1.
     */
    protected static String intIpToStr(Long _ip)
    {
        long _part1 , _part2, _part3, _part4;
        _part4 = _ip % 256L;
        _part3 = (_ip - _part4) % 65536L / 256L;
        _part2 = (_ip - _part4 - _part3) % 16777216L / 65536L;
        _part1 = (_ip - _part4 - _part3 - _part2) / 16777216L;

        return _part1 + "." + _part2 + "." + _part3 + "." + _part4;
    }
}
