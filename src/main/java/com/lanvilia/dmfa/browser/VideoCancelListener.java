package com.lanvilia.dmfa.browser;

import android.content.DialogInterface;

class VideoCancelListener implements DialogInterface.OnCancelListener{
	final BrowserFragmentClosure12 owner;

	VideoCancelListener(BrowserFragmentClosure12 owner){
		this.owner = owner;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		this.owner.onHideCustomView();
	}
}
