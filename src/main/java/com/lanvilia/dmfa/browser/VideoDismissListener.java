package com.lanvilia.dmfa.browser;

import android.content.DialogInterface;

class VideoDismissListener implements DialogInterface.OnDismissListener{
	final BrowserFragmentClosure12 owner;

	VideoDismissListener(BrowserFragmentClosure12 owner){
		this.owner = owner;
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		this.owner.onHideCustomView();
	}
}
