/*
 * Long-press handler for the second web view, built the same way as the first one's. Links and
 * images under the finger put their hit-test extra on the fragment, open the long-press action
 * mode, title the action bar with it and show it in a toast. The video-catcher script is injected
 * on every long press, not only on those targets.
 */
package com.lanvilia.dmfa.browser;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.lanvilia.dmfa.main.structs.ActionModTypes;

class Mwv2LongClickListener implements View.OnLongClickListener {
    final BrowserFragment browserFragment;

    Mwv2LongClickListener(BrowserFragment browserFragment) {
        this.browserFragment= browserFragment;
    }

    @Override
    public boolean onLongClick(View v) {
        String extra;
        WebView.HitTestResult result= browserFragment.mwv2.getHitTestResult();
        if((result.getType()==WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) || (result.getType()==WebView.HitTestResult.IMAGE_TYPE)
                || (result.getType()==WebView.HitTestResult.SRC_ANCHOR_TYPE)) {
            browserFragment.longClickHtrResult = result.getExtra();
            browserFragment.startActionModeType(ActionModTypes.browLongPressMenu);
            browserFragment.getActionBar().setTitle(browserFragment.longClickHtrResult);
            // Cut-off rule for the toast: above 100 characters only characters 0 to 98 are kept,
            // so a 120-character image URL shows 99 characters and a 100-character one shows in
            // full.
            if(browserFragment.longClickHtrResult.length()>100) {
                extra= browserFragment.longClickHtrResult.substring(0, 99);
            } else {
                extra= browserFragment.longClickHtrResult;
            }
            Toast.makeText(browserFragment.appData.appContext, extra, Toast.LENGTH_SHORT).show();
        }
        // The preference value overrides the inline script. The default reports video sources that
        // are not the page address to Android.interceptPlay, and matching embed iframes to
        // Android.interceptBrowse.
        browserFragment.mwv2.loadUrl(browserFragment.appData.appPrefs.getString("pref_browser_video_catcher_javascript",
                "javascript:if(document.getElementsByTagName(\"video\")[0]!==null){var vds=document.getElementsByTagName(\"video\");if(typeof vds!==\"undefined\"&&vds.length!==0){for(var iv=0;iv<vds.length;iv++){if(vds[iv].src!==null&&vds[iv].src!==\"\"){var source=vds[iv].src;if(source!==document.location.href&&source!==null&&source!==\"\"){Android.interceptPlay(source)}}else{if(typeof vds[iv]!==undefined&&vds[iv].getElementsByTagName(\"source\")!==\"undefined\"&&vds[iv].getElementsByTagName(\"source\").length!==0&&vds[iv].getElementsByTagName(\"source\")[0]!==null&&vds[iv].getElementsByTagName(\"source\")[0].src!==null){var innerSource=vds[iv].getElementsByTagName(\"source\")[0].src;if(innerSource!=document.location.href&&innerSource!==null&&innerSource!==\"\"){Android.interceptPlay(innerSource)}}}}}}if(typeof document.getElementsByTagName(\"iframe\")!==\"undefined\"&&document.getElementsByTagName(\"iframe\").length!==0){var ifrms=document.getElementsByTagName(\"iframe\");for(var f=0;f<ifrms.length;f++){if(ifrms[f].src.match(\"dailymotion.com/embed/video/\")!==null||ifrms[f].src.match(\"sozcu.web.tv/embed/\")!==null||ifrms[f].src.match(\"blip.tv/players/\")!==null||ifrms[f].src.match(\"phanfare.com/embed/\")!==null){Android.interceptBrowse(ifrms[f].src)}}}"));
        // false is returned, so the long click is reported as unconsumed.
        return false;
    }
}
