/*
 * Passes each click of the attached view to the dialog's watchVideo method; the listener only
 * holds the dialog reference.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadDialogWatchClickListener
    implements android.view.View.OnClickListener
{

    DownloadDialogWatchClickListener(DownloadFileDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.watchVideo();
    }

    final DownloadFileDialog dialog;

    
}
