package com.lanvilia.dmfa.browser;

import android.webkit.JavascriptInterface;

import com.lanvilia.dmfa.main.structs.VisibleScreenTypes;

final class MyVideoCatcherJavascript {
	final BrowserFragment browserFragment;

	MyVideoCatcherJavascript(BrowserFragment browserFragment) {
		this.browserFragment = browserFragment;
	}

	@JavascriptInterface
	public void interceptPlay(String url) {
		// the catcher runs on every touch event: offer a video once (backPress and browserGoClick reset instantVideoUrl)
		if (!url.equals(browserFragment.instantVideoUrl)) {
			// Set before the post, so the same URL reported again before the task runs is dropped.
			browserFragment.instantVideoUrl = url;
			browserFragment.mActivity.runOnUiThread(new AddDownloadStartTask(this));
		}
	}

	@JavascriptInterface
	public void interceptBrowse(String url) {
		// ReloadMwvNTask skips an embed the tab shows or has near in its history
		if (browserFragment.visibleViewId == VisibleScreenTypes.webView1) {
			// The tab is picked when the call arrives. Nothing runs if none of webView1 to
			// webView5 is visible.
			browserFragment.mActivity.runOnUiThread(new ReloadMwv1Task(this, url));
		} else if (browserFragment.visibleViewId == VisibleScreenTypes.webView2) {
			browserFragment.mActivity.runOnUiThread(new ReloadMwv2Task(this, url));
		} else if (browserFragment.visibleViewId == VisibleScreenTypes.webView3) {
			browserFragment.mActivity.runOnUiThread(new ReloadMwv3Task(this, url));
		} else if (browserFragment.visibleViewId == VisibleScreenTypes.webView4) {
			browserFragment.mActivity.runOnUiThread(new ReloadMwv4Task(this, url));
		} else if (browserFragment.visibleViewId == VisibleScreenTypes.webView5) {
			browserFragment.mActivity.runOnUiThread(new ReloadMwv5Task(this, url));
		}
	}
}
