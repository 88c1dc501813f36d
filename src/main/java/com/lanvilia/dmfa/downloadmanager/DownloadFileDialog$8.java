package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadFileDialog$8
    implements android.view.View.OnClickListener
{

    DownloadFileDialog$8(DownloadFileDialog downloadfiledialog)
    {
        dialog = downloadfiledialog;
    }

    // Toggles the options panel
    @Override
    public void onClick(View view)
    {
        if(dialog.lytOptions.getVisibility() != View.VISIBLE)
            dialog.lytOptions.setVisibility(View.VISIBLE);
        else
            dialog.lytOptions.setVisibility(View.GONE);
    }

    final DownloadFileDialog dialog;

    
}
