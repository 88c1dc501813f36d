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
            up= javascript.b.mwv1.getHttpAuthUsernamePassword(javascript.b.hostwmv1, javascript.b.realmwmv1);
            if(null!=up && up.length>=2) { htmlCookieString=up[0]+":"+up[1]; }
            pageUrl= javascript.b.mwv1UrlString;
        } else if(javascript.b.visibleViewId==VisibleScreenTypes.webView2) {
            CookieSyncManager.createInstance(javascript.b.mwv2.getContext());
            up= javascript.b.mwv2.getHttpAuthUsernamePassword(javascript.b.hostwmv2, javascript.b.realmwmv2);
            if(null!=up && up.length>=2) { htmlCookieString=up[0]+":"+up[1]; }
            pageUrl= javascript.b.mwv2UrlString;
        } else if (javascript.b.visibleViewId==VisibleScreenTypes.webView3) {
            CookieSyncManager.createInstance(javascript.b.mwv3.getContext());
            up= javascript.b.mwv3.getHttpAuthUsernamePassword(javascript.b.hostwmv3, javascript.b.realmwmv3);
            if(null!=up && up.length>=2) { htmlCookieString=up[0]+":"+up[1]; }
            pageUrl= javascript.b.mwv3UrlString;
        } else if(javascript.b.visibleViewId==VisibleScreenTypes.webView4) {
            CookieSyncManager.createInstance(javascript.b.mwv4.getContext());
            up= javascript.b.mwv4.getHttpAuthUsernamePassword(javascript.b.hostwmv4, javascript.b.realmwmv4);
            if(null!=up && up.length>=2) { htmlCookieString=up[0]+":"+up[1]; }
            pageUrl= javascript.b.mwv4UrlString;
        } else if(javascript.b.visibleViewId==VisibleScreenTypes.webView5) {
            CookieSyncManager.createInstance(javascript.b.mwv5.getContext());
            up= javascript.b.mwv5.getHttpAuthUsernamePassword(javascript.b.hostwmv5, javascript.b.realmwmv5);
            if(null!=up && up.length>=2) { htmlCookieString=up[0]+":"+up[1]; }
            pageUrl= javascript.b.mwv5UrlString;
        }
        String catchedUrl= javascript.b.instantVideoUrl;

        javascript.b.addDownloadStartDataTolist(catchedUrl, fname, pageUrl, htmlCookieString);
    }

}
