/*
 * Saves the download dialog's auto-open preference from its checkbox whenever the checked state
 * changes, whatever the new value.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.widget.CompoundButton;

class DownloadDialogAutoOpenCheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
    
    DownloadDialogAutoOpenCheckedChangeListener(DownloadFileDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        dialog.writeAutoOpenPrefsFromCheckbox();
    }

    /**
     * The dialog whose checkbox is read; set once in the constructor.
     */
    final DownloadFileDialog dialog;
}
