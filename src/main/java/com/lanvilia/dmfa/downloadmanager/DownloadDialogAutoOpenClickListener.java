/*
 * Forwards every click on the attached view to the download dialog's autoOpenPrefsChanged,
 * whichever view was clicked.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadDialogAutoOpenClickListener
    implements android.view.View.OnClickListener
{

    DownloadDialogAutoOpenClickListener(DownloadFileDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.autoOpenPrefsChanged();
    }

    final DownloadFileDialog dialog;

    
}
