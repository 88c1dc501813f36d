package com.lanvilia.dmfa.browser;

import android.content.DialogInterface;

class ViewDismissListener implements DialogInterface.OnDismissListener{
	final BrowserFragmentClosure12 owner;

	ViewDismissListener(BrowserFragmentClosure12 owner){
		this.owner = owner;
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		this.owner.onHideCustomView();
	}
}
