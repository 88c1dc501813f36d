package com.lanvilia.dmfa.browser;

import android.webkit.CookieSyncManager;

import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.structs.VisibleScreenTypes;

class AddDownloadStartTask implements Runnable {
    final MyVideoCatcherJavascript javascript;

    AddDownloadStartTask(MyVideoCatcherJavascript javascript) {
        this.javascript= javascript;
    }

    @Override
    public void run() {
        javascript.b.menuItemList.clear();
        javascript.b.mActivity.supportInvalidateOptionsMenu();
        String[] up;
        String fname= MainActivity.getFileNameFromUrl(javascript.b.instantVideoUrl);
        String htmlCookieString=".", pageUrl=javascript.b.instantVideoUrl;
        if (javascript.b.visibleViewId==VisibleScreenTypes.webView1) {
            CookieSyncManager.createInstance(javascript.b.mwv1.getContext());
            up= javascript.b.mwv1.getHttpAuthUsernamePassword(javascript.b.mwv1AuthHost, javascript.b.mwv1AuthRealm);
            if(null!=up && up.length>=2) { htmlCookieString=up[0]+":"+up[1]; }
            pageUrl= javascript.b.mwv1UrlString;
        } else if(javascript.b.visibleViewId==VisibleScreenTypes.webView2) {
            CookieSyncManager.createInstance(javascript.b.mwv2.getContext());
            up= javascript.b.mwv2.getHttpAuthUsernamePassword(javascript.b.mwv2AuthHost, javascript.b.mwv2AuthRealm);
            if(null!=up && up.length>=2) { htmlCookieString=up[0]+":"+up[1]; }
            pageUrl= javascript.b.mwv2UrlString;
        } else if (javascript.b.visibleViewId==VisibleScreenTypes.webView3) {
            CookieSyncManager.createInstance(javascript.b.mwv3.getContext());
            up= javascript.b.mwv3.getHttpAuthUsernamePassword(javascript.b.mwv3AuthHost, javascript.b.mwv3AuthRealm);
            if(null!=up && up.length>=2) { htmlCookieString=up[0]+":"+up[1]; }
            pageUrl= javascript.b.mwv3UrlString;
        } else if(javascript.b.visibleViewId==VisibleScreenTypes.webView4) {
            CookieSyncManager.createInstance(javascript.b.mwv4.getContext());
            up= javascript.b.mwv4.getHttpAuthUsernamePassword(javascript.b.mwv4AuthHost, javascript.b.mwv4AuthRealm);
            if(null!=up && up.length>=2) { htmlCookieString=up[0]+":"+up[1]; }
            pageUrl= javascript.b.mwv4UrlString;
        } else if(javascript.b.visibleViewId==VisibleScreenTypes.webView5) {
            CookieSyncManager.createInstance(javascript.b.mwv5.getContext());
            up= javascript.b.mwv5.getHttpAuthUsernamePassword(javascript.b.mwv5AuthHost, javascript.b.mwv5AuthRealm);
            if(null!=up && up.length>=2) { htmlCookieString=up[0]+":"+up[1]; }
            pageUrl= javascript.b.mwv5UrlString;
        }
        String catchedUrl= javascript.b.instantVideoUrl;

        javascript.b.addDownloadStartDataTolist(catchedUrl, fname, pageUrl, htmlCookieString);
    }

}
