/*
 * Runnable for the second web view that loads the given URL only if neither the current page nor
 * nearby history entries already hold that exact string.
 */
package com.lanvilia.dmfa.browser;

import android.webkit.WebBackForwardList;

class ReloadMwv2Task implements Runnable {
    final MyVideoCatcherJavascript javascript;
    final String url;

    ReloadMwv2Task(MyVideoCatcherJavascript javascript, String url) {
        this.javascript= javascript;
        this.url= url;
    }
    @Override
    public void run() {
        WebBackForwardList lstw2;
        int currentIndex;
        lstw2 = javascript.browserFragment.mwv2.copyBackForwardList();
        currentIndex = lstw2.getCurrentIndex();
        boolean isloaded = false;
        // The window runs from five entries back to four ahead of the current one. For
        // currentIndex 7 in a 20-entry list it checks entries 2 to 11, and a list with fewer
        // entries is simply cut off at its size.
        for (int wi = currentIndex - 5; wi < currentIndex + 5; wi++) {
            if (wi >= 0) {
                if (wi < lstw2.getSize()) {
                    if (lstw2.getItemAtIndex(wi).getUrl().equals(url)) {
                        isloaded = true;
                    }
                }
            }
        }
        // An exact string match on the current URL, or on any entry in the window, suppresses the
        // load.
        if ((!javascript.browserFragment.mwv2.getUrl().equals(url)) && (!isloaded)) {
            javascript.browserFragment.mwv2.loadUrl(url);
        }
    }
}
