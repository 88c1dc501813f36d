package com.lanvilia.dmfa.browser;

import android.webkit.JavascriptInterface;

import com.lanvilia.dmfa.main.structs.VisibleScreenTypes;

final class MyVideoCatcherJavascript {
	final BrowserFragment b;

	MyVideoCatcherJavascript(BrowserFragment b) {
		this.b = b;
	}

	@JavascriptInterface
	public void interceptPlay(String url) {
		if (!url.equals(b.instantVideoUrl)) {
			b.instantVideoUrl = url;
			b.mActivity.runOnUiThread(new AddDownloadStartTask(this));
		}
	}

	@JavascriptInterface
	public void interceptBrowse(String url) {
		if (!url.equals(b.iframeLoadUrl)) {
			b.iframeLoadUrl = url;
			if (b.visibleViewId == VisibleScreenTypes.webView1) {
				b.mActivity.runOnUiThread(new ReloadMwv1Task(this, url));
			} else if (b.visibleViewId == VisibleScreenTypes.webView2) {
				b.mActivity.runOnUiThread(new ReloadMwv2Task(this, url));
			} else if (b.visibleViewId == VisibleScreenTypes.webView3) {
				b.mActivity.runOnUiThread(new ReloadMwv3Task(this, url));
			} else if (b.visibleViewId == VisibleScreenTypes.webView4) {
				b.mActivity.runOnUiThread(new ReloadMwv4Task(this, url));
			} else if (b.visibleViewId == VisibleScreenTypes.webView5) {
				b.mActivity.runOnUiThread(new ReloadMwv5Task(this, url));
			}
		}
	}
}
