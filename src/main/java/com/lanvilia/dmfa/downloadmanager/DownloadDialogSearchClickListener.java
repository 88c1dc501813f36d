/*
 * Passes each click on the attached view to the dialog's searchYoutubeVideo method, which carries
 * out the search.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

class DownloadDialogSearchClickListener
    implements android.view.View.OnClickListener
{

    DownloadDialogSearchClickListener(DownloadFileDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.searchYoutubeVideo();
    }

    final DownloadFileDialog dialog;

    
}
