/*
 * Shows or hides the download dialog's options panel on each click by flipping its visibility.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadDialogMoreClickListener
    implements android.view.View.OnClickListener
{

    DownloadDialogMoreClickListener(DownloadFileDialog dialog)
    {
        this.dialog = dialog;
    }

    // Toggles the options panel
    @Override
    public void onClick(View view)
    {
        // Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE; hiding uses GONE, so
        // the panel gives up its layout space.
        if(dialog.lytOptions.getVisibility() != View.VISIBLE)
            dialog.lytOptions.setVisibility(View.VISIBLE);
        else
            dialog.lytOptions.setVisibility(View.GONE);
    }

    final DownloadFileDialog dialog;

    
}
