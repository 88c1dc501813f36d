package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadFileDialog$2
    implements android.view.View.OnClickListener
{

    DownloadFileDialog$2(DownloadFileDialog downloadfiledialog)
    {
        dialog = downloadfiledialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.watchVideo();
    }

    final DownloadFileDialog dialog;

    
}
