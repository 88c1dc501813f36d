/*
 * Starts the download through the dialog's downloadFile method whenever the attached view is
 * clicked; the clicked view itself is not read.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadDialogDownloadClickListener
    implements android.view.View.OnClickListener
{

    DownloadDialogDownloadClickListener(DownloadFileDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.downloadFile();
    }

    final DownloadFileDialog dialog;

    
}
