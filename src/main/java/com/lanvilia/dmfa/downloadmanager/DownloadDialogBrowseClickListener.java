/*
 * On each click, asks the download dialog to open its URL through browseUrl; the listener holds
 * only the dialog.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadDialogBrowseClickListener
    implements android.view.View.OnClickListener
{

    DownloadDialogBrowseClickListener(DownloadFileDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.browseUrl();
    }

    final DownloadFileDialog dialog;

    
}
