package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadFileDialog$9
    implements android.view.View.OnClickListener
{

    DownloadFileDialog$9(DownloadFileDialog downloadfiledialog)
    {
        dialog = downloadfiledialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.autoOpenPrefsChanged();
    }

    final DownloadFileDialog dialog;

    
}
