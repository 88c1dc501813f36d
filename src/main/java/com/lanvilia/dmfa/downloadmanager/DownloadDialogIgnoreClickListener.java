/*
 * Click listener whose onClick takes no action, so a view given it does nothing when tapped; it
 * keeps the dialog it was built with.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadDialogIgnoreClickListener
    implements android.view.View.OnClickListener
{

    DownloadDialogIgnoreClickListener(DownloadFileDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        // Clicks are ignored
    }

    final DownloadFileDialog dialog;

    
}
