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
		// the catcher runs on every touch event: offer a video once (backPress and browserGoClick reset instantVideoUrl)
		if (!url.equals(b.instantVideoUrl)) {
			b.instantVideoUrl = url;
			b.mActivity.runOnUiThread(new AddDownloadStartTask(this));
		}
	}

	@JavascriptInterface
	public void interceptBrowse(String url) {
		// ReloadMwvNTask skips an embed the tab shows or has near in its history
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
