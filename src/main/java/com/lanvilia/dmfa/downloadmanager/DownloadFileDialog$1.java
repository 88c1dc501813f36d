package com.lanvilia.dmfa.downloadmanager;

import android.widget.CompoundButton;

class DownloadFileDialog$1 implements android.widget.CompoundButton.OnCheckedChangeListener
{
    
    DownloadFileDialog$1(DownloadFileDialog downloadfiledialog)
    {
        dialog = downloadfiledialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        dialog.writeAutoOpenPrefsFromCheckbox();
    }

    final DownloadFileDialog dialog;
}
