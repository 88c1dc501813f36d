/*
 * Runnable that gathers what is needed to queue a caught video for download and hands it to the
 * fragment's addDownloadStartDataTolist. It first clears the fragment's menu item list and asks
 * the activity to rebuild its options menu, then derives a file name from the fragment's
 * instantVideoUrl. The page URL and credentials come from whichever of the five web views is
 * visible. If none matches, the page URL stays the video URL and auth stays ".".
 */
package com.lanvilia.dmfa.browser;

import android.webkit.CookieSyncManager;

import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.structs.VisibleScreenTypes;

/**
 * Holds only the bridge object, and every value it uses is read from that object's browserFragment
 * when run executes, not when the task is built.
 */
class AddDownloadStartTask implements Runnable {
    final MyVideoCatcherJavascript javascript;

    AddDownloadStartTask(MyVideoCatcherJavascript javascript) {
        this.javascript= javascript;
    }

    @Override
    public void run() {
        javascript.browserFragment.menuItemList.clear();
        javascript.browserFragment.mActivity.supportInvalidateOptionsMenu();
        String[] up;
        String fname= MainActivity.getFileNameFromUrl(javascript.browserFragment.instantVideoUrl);
        // Defaults kept when nothing below replaces them: auth remains "." unless a stored
        // username and password are found, and the page URL is the video URL itself.
        String auth=".", pageUrl=javascript.browserFragment.instantVideoUrl;
        if (javascript.browserFragment.visibleViewId==VisibleScreenTypes.webView1) {
            CookieSyncManager.createInstance(javascript.browserFragment.mwv1.getContext());
            // getHttpAuthUsernamePassword gives a username/password pair or null for the web
            // view's saved host and realm, and only an array of at least two entries becomes
            // "user:pass"; for example {"u","p"} gives "u:p". Each branch repeats this with its
            // own web view's host, realm and URL fields.
            up= javascript.browserFragment.mwv1.getHttpAuthUsernamePassword(javascript.browserFragment.mwv1AuthHost, javascript.browserFragment.mwv1AuthRealm);
            if(null!=up && up.length>=2) { auth=up[0]+":"+up[1]; }
            pageUrl= javascript.browserFragment.mwv1UrlString;
        } else if(javascript.browserFragment.visibleViewId==VisibleScreenTypes.webView2) {
            CookieSyncManager.createInstance(javascript.browserFragment.mwv2.getContext());
            up= javascript.browserFragment.mwv2.getHttpAuthUsernamePassword(javascript.browserFragment.mwv2AuthHost, javascript.browserFragment.mwv2AuthRealm);
            if(null!=up && up.length>=2) { auth=up[0]+":"+up[1]; }
            pageUrl= javascript.browserFragment.mwv2UrlString;
        } else if (javascript.browserFragment.visibleViewId==VisibleScreenTypes.webView3) {
            CookieSyncManager.createInstance(javascript.browserFragment.mwv3.getContext());
            up= javascript.browserFragment.mwv3.getHttpAuthUsernamePassword(javascript.browserFragment.mwv3AuthHost, javascript.browserFragment.mwv3AuthRealm);
            if(null!=up && up.length>=2) { auth=up[0]+":"+up[1]; }
            pageUrl= javascript.browserFragment.mwv3UrlString;
        } else if(javascript.browserFragment.visibleViewId==VisibleScreenTypes.webView4) {
            CookieSyncManager.createInstance(javascript.browserFragment.mwv4.getContext());
            up= javascript.browserFragment.mwv4.getHttpAuthUsernamePassword(javascript.browserFragment.mwv4AuthHost, javascript.browserFragment.mwv4AuthRealm);
            if(null!=up && up.length>=2) { auth=up[0]+":"+up[1]; }
            pageUrl= javascript.browserFragment.mwv4UrlString;
        } else if(javascript.browserFragment.visibleViewId==VisibleScreenTypes.webView5) {
            CookieSyncManager.createInstance(javascript.browserFragment.mwv5.getContext());
            up= javascript.browserFragment.mwv5.getHttpAuthUsernamePassword(javascript.browserFragment.mwv5AuthHost, javascript.browserFragment.mwv5AuthRealm);
            if(null!=up && up.length>=2) { auth=up[0]+":"+up[1]; }
            pageUrl= javascript.browserFragment.mwv5UrlString;
        }

        // The video URL is passed unchanged, even when a visible web view supplied a different
        // page URL.
        javascript.browserFragment.addDownloadStartDataTolist(javascript.browserFragment.instantVideoUrl, fname, pageUrl, auth);
    }

}
