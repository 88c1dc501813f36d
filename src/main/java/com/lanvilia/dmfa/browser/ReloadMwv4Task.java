/*
 * Runnable for the fourth web view that compares the target URL with its current URL and with the
 * history entries around the current index, and loads the target only when none of them equals it.
 */
package com.lanvilia.dmfa.browser;

import android.webkit.WebBackForwardList;

class ReloadMwv4Task implements Runnable {
    final MyVideoCatcherJavascript javascript;
    final String url;

    ReloadMwv4Task(MyVideoCatcherJavascript javascript, String url) {
        this.javascript = javascript;
        this.url= url;
    }
    @Override
    public void run() {
        WebBackForwardList lstw4;
        int currentIndex;
        lstw4 = javascript.browserFragment.mwv4.copyBackForwardList();
        currentIndex = lstw4.getCurrentIndex();
        boolean isloaded = false;
        // Ten candidate slots are checked, five below and four above the current index plus the
        // current one itself. With currentIndex 0 only slots 0 to 4 can exist.
        for (int wi = currentIndex - 5; wi < currentIndex + 5; wi++) {
            if (wi >= 0) {
                if (wi < lstw4.getSize()) {
                    if (lstw4.getItemAtIndex(wi).getUrl().equals(url)) {
                        isloaded = true;
                    }
                }
            }
        }
        // Both conditions must hold, the page not already showing the URL and no nearby history
        // match, before loadUrl is called.
        if ((!javascript.browserFragment.mwv4.getUrl().equals(url)) && (!isloaded)) {
            javascript.browserFragment.mwv4.loadUrl(url);
        }
    }
}
