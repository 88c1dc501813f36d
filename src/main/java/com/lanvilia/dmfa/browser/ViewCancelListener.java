package com.lanvilia.dmfa.browser;

import android.content.DialogInterface;

class ViewCancelListener implements DialogInterface.OnCancelListener{
	final BrowserFragmentClosure12 owner;

	ViewCancelListener(BrowserFragmentClosure12 owner){
		this.owner = owner;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		this.owner.onHideCustomView();
	}
}
