/*
 * When the full-screen video dialog is dismissed, this calls the owning chrome client's
 * onHideCustomView.
 */
package com.lanvilia.dmfa.browser;

import android.content.DialogInterface;

class VideoDismissListener implements DialogInterface.OnDismissListener{
	final TabWebChromeClient owner;

	VideoDismissListener(TabWebChromeClient owner){
		this.owner = owner;
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		this.owner.onHideCustomView();
	}
}
