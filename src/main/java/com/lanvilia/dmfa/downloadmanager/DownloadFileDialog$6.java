package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadFileDialog$6
    implements android.view.View.OnClickListener
{

    DownloadFileDialog$6(DownloadFileDialog downloadfiledialog)
    {
        dialog = downloadfiledialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.finish();
    }

    final DownloadFileDialog dialog;

    
}
