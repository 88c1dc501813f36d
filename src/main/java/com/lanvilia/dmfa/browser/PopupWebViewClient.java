package com.lanvilia.dmfa.browser;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class PopupWebViewClient extends WebViewClient {
	final TabWebChromeClient owner;

	PopupWebViewClient(TabWebChromeClient owner) {
		this.owner = owner;
	}

	// the popup window is off-screen: open its page in a free tab instead
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		owner.fragment.openWebPageOnAvailableTab(url);
		// True keeps the popup web view from loading the URL itself.
		return true;
	}
}
