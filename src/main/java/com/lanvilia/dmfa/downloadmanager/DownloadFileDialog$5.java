package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadFileDialog$5
    implements android.view.View.OnClickListener
{

    DownloadFileDialog$5(DownloadFileDialog downloadfiledialog)
    {
        dialog = downloadfiledialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.searchYoutubeVideo();
    }

    final DownloadFileDialog dialog;

    
}
