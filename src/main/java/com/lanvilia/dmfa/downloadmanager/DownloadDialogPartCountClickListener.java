/*
 * On each click, moves the dialog's parallel part count to its next fixed value, shows it in the
 * part text view and saves it to the app preferences.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.view.View;

import com.lanvilia.dmfa.main.structs.AD;

class DownloadDialogPartCountClickListener
    implements android.view.View.OnClickListener
{

    DownloadDialogPartCountClickListener(DownloadFileDialog dialog)
    {
        this.dialog = dialog;
    }

    // Cycles the part count 1 -> 2 -> 4 -> 8 -> 1 and stores it
    @Override
    public void onClick(View view)
    {
        switch(dialog.partCount)
        {
        case 1:
            dialog.partCount = 2;
            break;
        case 2:
            dialog.partCount = 4;
            break;
        case 4:
            dialog.partCount = 8;
            break;
        case 8:
            dialog.partCount = 1;
            break;
        // A count outside 1, 2, 4 and 8 is left as it is, and is still shown and saved.
        default:
            break;
        }
        String partText = "" + String.valueOf(dialog.partCount);
        dialog.txtPart.setText(partText);
        // The count is written as text, e.g. "4", under the parallel part count key in the editor
        // passed to AD.applyPrefs.
        AD.applyPrefs(dialog.appData.appPrefs.edit()
                .putString("pref_download_parallel_download_part_count", dialog.partCount.toString()));
    }

    final DownloadFileDialog dialog;

    
}
