package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadFileDialog$7
    implements android.view.View.OnClickListener
{

    DownloadFileDialog$7(DownloadFileDialog downloadfiledialog)
    {
        dialog = downloadfiledialog;
    }

    @Override
    public void onClick(View view)
    {
        // Clicks are ignored
    }

    final DownloadFileDialog dialog;

    
}
