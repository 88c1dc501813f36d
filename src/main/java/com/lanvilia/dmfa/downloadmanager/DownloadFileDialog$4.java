package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadFileDialog$4
    implements android.view.View.OnClickListener
{

    DownloadFileDialog$4(DownloadFileDialog downloadfiledialog)
    {
        dialog = downloadfiledialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.browseUrl();
    }

    final DownloadFileDialog dialog;

    
}
