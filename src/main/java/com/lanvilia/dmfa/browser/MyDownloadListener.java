/*
 * Download listener that turns a web view download request into a call to the fragment's download
 * dialog. It takes a file name from the fragment's getFileNameFromUrl and, for attachments,
 * replaces it with the Content-Disposition filename. It then adds the page URL and the stored HTTP
 * credentials of the visible web view.
 */
package com.lanvilia.dmfa.browser;

import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;

import com.lanvilia.dmfa.main.structs.VisibleScreenTypes;

final class MyDownloadListener implements DownloadListener {
    final BrowserFragment browserFragment;

    MyDownloadListener(BrowserFragment browserFragment) {
        this.browserFragment= browserFragment;
    }
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if(null==contentDisposition) contentDisposition=""; // no header: the name comes from the url
        String parentdirname="Unknown";
        String fname="";
        String auth=".", pageUrl="";
        String[] up;

        if((null!=mimetype) && (mimetype.indexOf("/")>0)) {
            parentdirname = mimetype.substring(0, mimetype.indexOf("/"));
        }

        // Baseline name, kept unless the attachment branch below succeeds.
        fname= browserFragment.getFileNameFromUrl(url, contentDisposition, mimetype);

        // CD:attachment;filename="..."
        if (contentDisposition.contains("attachment")) {
            try {
                // The start skips the 10 characters of filename=" and the end is the last quote:
                // for attachment; filename="clip.mp4" this yields clip.mp4. A header with no quote
                // gives an end of -1, substring throws, and the catch below keeps the baseline
                // name.
                fname=contentDisposition.substring(contentDisposition.indexOf("filename")+10, contentDisposition.lastIndexOf("\""));
                // The raw name is appended to the url as a "#/" suffix before the clean-up below,
                // so the url carries the uncleaned form.
                url+="#/"+fname;
                // Brackets and spaces are removed and hyphens become underscores: my clip
                // (1)-a.mp4 becomes myclip1_a.mp4.
                fname=fname.replace("(","");
                fname=fname.replace(")","");
                fname=fname.replace(" ","");
                fname=fname.replace("_","_");
                fname=fname.replace("-","_");
                // Drops any leading path: ../a.mp4 becomes a.mp4. A name with no slash or
                // backslash starts at index 0 and stays whole.
                fname=fname.substring(Math.max(fname.lastIndexOf('/'), fname.lastIndexOf('\\'))+1);
                if(fname.equals("..") || fname.equals(".")) {
                    fname="";
                }
            } catch (Exception e) {
                // After a failure the name from getFileNameFromUrl stands, and if the substring
                // threw, the url is unchanged too.
                e.printStackTrace();
            }
        }

        // The credentials and page URL follow the same visible-web-view rule as the video-catch
        // task: a stored pair becomes "user:pass", otherwise auth stays ".".
        if (browserFragment.visibleViewId==VisibleScreenTypes.webView1) {
            CookieSyncManager.createInstance(browserFragment.mwv1.getContext());
            up= browserFragment.mwv1.getHttpAuthUsernamePassword(browserFragment.mwv1AuthHost, browserFragment.mwv1AuthRealm);
            if(null!=up && up.length>=2) { auth=up[0]+":"+up[1]; }
            pageUrl= browserFragment.mwv1UrlString;
        } else if(browserFragment.visibleViewId==VisibleScreenTypes.webView2) {
            CookieSyncManager.createInstance(browserFragment.mwv2.getContext());
            up= browserFragment.mwv2.getHttpAuthUsernamePassword(browserFragment.mwv2AuthHost, browserFragment.mwv2AuthRealm);
            if(null!=up && up.length>=2) { auth=up[0]+":"+up[1];
            }
            pageUrl= browserFragment.mwv2UrlString;
        } else if (browserFragment.visibleViewId==VisibleScreenTypes.webView3) {
            CookieSyncManager.createInstance(browserFragment.mwv3.getContext());
            up= browserFragment.mwv3.getHttpAuthUsernamePassword(browserFragment.mwv3AuthHost, browserFragment.mwv3AuthRealm);
            if(null!=up && up.length>=2) { auth=up[0]+":"+up[1]; }
            pageUrl= browserFragment.mwv3UrlString;
        } else if(browserFragment.visibleViewId==VisibleScreenTypes.webView4) {
            CookieSyncManager.createInstance(browserFragment.mwv4.getContext());
            up= browserFragment.mwv4.getHttpAuthUsernamePassword(browserFragment.mwv4AuthHost, browserFragment.mwv4AuthRealm);
            if(null!=up && up.length>=2) { auth=up[0]+":"+up[1]; }
            pageUrl= browserFragment.mwv4UrlString;
        } else if(browserFragment.visibleViewId==VisibleScreenTypes.webView5) {
            CookieSyncManager.createInstance(browserFragment.mwv5.getContext());
            up= browserFragment.mwv5.getHttpAuthUsernamePassword(browserFragment.mwv5AuthHost, browserFragment.mwv5AuthRealm);
            if(null!=up && up.length>=2) { auth=up[0]+":"+up[1]; }
            pageUrl= browserFragment.mwv5UrlString;
        } else {
            // When no known web view is visible, the download url itself stands as the page URL,
            // including any "#/" suffix added above.
            pageUrl= url;
        }
        browserFragment.showDownloadDialogWithParameters(url, fname, pageUrl, auth);
    }
}
