/*
 * Each touch on the mwv2 web view injects a video-catching script into the current page. The
 * script reports video and source URLs, plus matching iframe embed URLs, to the page's Android
 * bridge. The script text comes from the "pref_browser_video_catcher_javascript" preference, with
 * a built-in default when the preference is missing.
 */
package com.lanvilia.dmfa.browser;

import android.view.MotionEvent;
import android.view.View;

class Mwv2VideoCatcherTouchListener implements View.OnTouchListener {
	/**
	 * The fragment that owns mwv2 and the appData whose prefs supply the script.
	 */
	final BrowserFragment fragment;

	Mwv2VideoCatcherTouchListener(BrowserFragment fragment){
		this.fragment = fragment;
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Loading a javascript: URL runs the script inside the page mwv2 is showing. The default
		// script sends a video's src, or its first source child's src, to interceptPlay unless it
		// equals the page URL. It sends iframes matching listed embed patterns to interceptBrowse.
		// This happens for down, move and up events alike.
		this.fragment.mwv2.loadUrl(this.fragment.appData.appPrefs.getString("pref_browser_video_catcher_javascript", "javascript:if(document.getElementsByTagName(\"video\")[0]!==null){var vds=document.getElementsByTagName(\"video\");if(typeof vds!==\"undefined\"&&vds.length!==0){for(var iv=0;iv<vds.length;iv++){if(vds[iv].src!==null&&vds[iv].src!==\"\"){var source=vds[iv].src;if(source!==document.location.href&&source!==null&&source!==\"\"){Android.interceptPlay(source)}}else{if(typeof vds[iv]!==undefined&&vds[iv].getElementsByTagName(\"source\")!==\"undefined\"&&vds[iv].getElementsByTagName(\"source\").length!==0&&vds[iv].getElementsByTagName(\"source\")[0]!==null&&vds[iv].getElementsByTagName(\"source\")[0].src!==null){var innerSource=vds[iv].getElementsByTagName(\"source\")[0].src;if(innerSource!=document.location.href&&innerSource!==null&&innerSource!==\"\"){Android.interceptPlay(innerSource)}}}}}}if(typeof document.getElementsByTagName(\"iframe\")!==\"undefined\"&&document.getElementsByTagName(\"iframe\").length!==0){var ifrms=document.getElementsByTagName(\"iframe\");for(var f=0;f<ifrms.length;f++){if(ifrms[f].src.match(\"dailymotion.com/embed/video/\")!==null||ifrms[f].src.match(\"sozcu.web.tv/embed/\")!==null||ifrms[f].src.match(\"blip.tv/players/\")!==null||ifrms[f].src.match(\"phanfare.com/embed/\")!==null){Android.interceptBrowse(ifrms[f].src)}}}"));
		// False keeps normal touch handling, so the page still scrolls and receives clicks.
		return false;
	}
}
