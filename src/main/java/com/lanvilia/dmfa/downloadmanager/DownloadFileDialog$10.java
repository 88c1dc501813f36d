package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadFileDialog$10
    implements android.view.View.OnClickListener
{

    DownloadFileDialog$10(DownloadFileDialog downloadfiledialog)
    {
        dialog = downloadfiledialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.startFolderPickIntent();
    }

    final DownloadFileDialog dialog;

    
}
