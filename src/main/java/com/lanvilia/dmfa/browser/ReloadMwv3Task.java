/*
 * Runnable for the third web view that skips loading a URL already present as the current page or
 * within a few steps of it in the back/forward list, and otherwise loads it.
 */
package com.lanvilia.dmfa.browser;

import android.webkit.WebBackForwardList;

class ReloadMwv3Task implements Runnable {
    final MyVideoCatcherJavascript javascript;
    final String url;

    ReloadMwv3Task(MyVideoCatcherJavascript javascript, String url) {
        this.javascript= javascript;
        this.url= url;
    }
    @Override
    public void run() {
        WebBackForwardList lstw3;
        int currentIndex;
        lstw3 = javascript.browserFragment.mwv3.copyBackForwardList();
        currentIndex = lstw3.getCurrentIndex();
        boolean isloaded = false;
        // The bounds checks keep the window inside the list. Near the start, with currentIndex 1,
        // slots -4 to -1 are skipped and slots 0 to 5 are tested as far as they exist.
        for (int wi = currentIndex - 5; wi < currentIndex + 5; wi++) {
            if (wi >= 0) {
                if (wi < lstw3.getSize()) {
                    if (lstw3.getItemAtIndex(wi).getUrl().equals(url)) {
                        isloaded = true;
                    }
                }
            }
        }
        // The loop does not stop at the first match, but the result is the same: any hit blocks
        // the load.
        if ((!javascript.browserFragment.mwv3.getUrl().equals(url)) && (!isloaded)) {
            javascript.browserFragment.mwv3.loadUrl(url);
        }
    }
}
