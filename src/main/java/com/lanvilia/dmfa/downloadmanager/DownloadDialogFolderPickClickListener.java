/*
 * On each click, asks the download dialog to start its folder-pick intent; the listener keeps no
 * state besides the dialog.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadDialogFolderPickClickListener
    implements android.view.View.OnClickListener
{

    DownloadDialogFolderPickClickListener(DownloadFileDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.startFolderPickIntent();
    }

    final DownloadFileDialog dialog;

    
}
