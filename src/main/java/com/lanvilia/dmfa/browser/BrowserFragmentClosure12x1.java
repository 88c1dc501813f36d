package com.lanvilia.dmfa.browser;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class BrowserFragmentClosure12x1 extends WebViewClient {
	final BrowserFragmentClosure12 owner;

	BrowserFragmentClosure12x1(BrowserFragmentClosure12 owner) {
		this.owner = owner;
	}

	// the popup window is off-screen: open its page in a free tab instead
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		owner.fragment.openWebPageOnAvailableTab(url);
		return true;
	}
}
