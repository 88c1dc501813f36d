/*
 * Closes the download dialog by calling its finish method on each click of the attached view.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadDialogCloseClickListener
    implements android.view.View.OnClickListener
{

    DownloadDialogCloseClickListener(DownloadFileDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.finish();
    }

    final DownloadFileDialog dialog;

    
}
