/*
 * Cancelling the full-screen dialog for a non-video custom view calls the owner's
 * onHideCustomView.
 */
package com.lanvilia.dmfa.browser;

import android.content.DialogInterface;

class ViewCancelListener implements DialogInterface.OnCancelListener{
	final TabWebChromeClient owner;

	ViewCancelListener(TabWebChromeClient owner){
		this.owner = owner;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		this.owner.onHideCustomView();
	}
}
