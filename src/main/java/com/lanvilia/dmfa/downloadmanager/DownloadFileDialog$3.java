package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadFileDialog$3
    implements android.view.View.OnClickListener
{

    DownloadFileDialog$3(DownloadFileDialog downloadfiledialog)
    {
        dialog = downloadfiledialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.downloadFile();
    }

    final DownloadFileDialog dialog;

    
}
