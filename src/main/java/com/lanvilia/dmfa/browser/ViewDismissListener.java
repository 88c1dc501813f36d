/*
 * Dismissing the full-screen dialog for a non-video custom view calls the owner's
 * onHideCustomView.
 */
package com.lanvilia.dmfa.browser;

import android.content.DialogInterface;

class ViewDismissListener implements DialogInterface.OnDismissListener{
	final TabWebChromeClient owner;

	ViewDismissListener(TabWebChromeClient owner){
		this.owner = owner;
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		this.owner.onHideCustomView();
	}
}
