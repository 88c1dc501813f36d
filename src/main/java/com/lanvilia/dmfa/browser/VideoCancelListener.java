/*
 * When the full-screen video dialog is cancelled, this calls the owning chrome client's
 * onHideCustomView.
 */
package com.lanvilia.dmfa.browser;

import android.content.DialogInterface;

class VideoCancelListener implements DialogInterface.OnCancelListener{
	final TabWebChromeClient owner;

	VideoCancelListener(TabWebChromeClient owner){
		this.owner = owner;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		this.owner.onHideCustomView();
	}
}
