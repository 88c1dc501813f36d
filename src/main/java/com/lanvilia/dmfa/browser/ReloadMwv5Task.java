/*
 * Runnable for the fifth web view that loads a URL only if the view is not already on it and it is
 * not found in the back/forward history near the current position.
 */
package com.lanvilia.dmfa.browser;

import android.webkit.WebBackForwardList;

class ReloadMwv5Task implements Runnable {
    final MyVideoCatcherJavascript javascript;
    final String url;

    ReloadMwv5Task(MyVideoCatcherJavascript javascript, String url) {
        this.javascript= javascript;
        this.url= url;
    }
    @Override
    public void run() {
        WebBackForwardList lstw5;
        int currentIndex;
        lstw5 = javascript.browserFragment.mwv5.copyBackForwardList();
        currentIndex = lstw5.getCurrentIndex();
        boolean isloaded = false;
        // The history is read from a copy, and slots outside 0 to size-1 are skipped. For
        // currentIndex 3 in a 5-entry list, the slots checked are 0 to 4.
        for (int wi = currentIndex - 5; wi < currentIndex + 5; wi++) {
            if (wi >= 0) {
                if (wi < lstw5.getSize()) {
                    if (lstw5.getItemAtIndex(wi).getUrl().equals(url)) {
                        isloaded = true;
                    }
                }
            }
        }
        // The comparison uses equals on the full URL string, so URLs that differ only in letter
        // case or a trailing slash count as different and still trigger a load.
        if ((!javascript.browserFragment.mwv5.getUrl().equals(url)) && (!isloaded)) {
            javascript.browserFragment.mwv5.loadUrl(url);
        }
    }
}
