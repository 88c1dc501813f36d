/*
 * A WebView whose three constructors all pass through init, so every instance gets the same
 * settings whether it is created in code or inflated from a layout. init turns on JavaScript, DOM
 * storage, databases, app cache, geolocation and zoom. It also points the database, geolocation
 * and cache paths at folders under the app's private files directory.
 */
package com.lanvilia.dmfa.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MyWebView extends WebView {

	public MyWebView(Context context) {
		super(context);
		init(context);
	}
	
	public MyWebView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}
	
	public MyWebView(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		init(context);
	}
	
	/**
	 * Suppresses lint's NewApi check for the settings calls below; the one explicit version guard
	 * surrounds setPluginState.
	 */
	@SuppressLint("NewApi")
	private void init(Context context) {
		WebSettings settings = getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setGeolocationEnabled(true);
		settings.setGeolocationDatabasePath(context.getFilesDir().getPath()+"/databases/");
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setLightTouchEnabled(true);
		settings.setSupportMultipleWindows(false);
		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		settings.setDatabasePath(context.getFilesDir().getPath()+"/databases/");
		settings.setAppCachePath(context.getFilesDir().getPath()+"/cache/");
		// 8 * 1024 * 1024 is 8388608 bytes, an 8 MiB limit for the app cache.
		settings.setAppCacheMaxSize(8 * 1024 * 1024);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setAllowFileAccess(true);
		// Plugins are switched on only for SDK levels 8 through 16.
		if(Build.VERSION.SDK_INT>=8 && Build.VERSION.SDK_INT<17){
			settings.setPluginState(WebSettings.PluginState.ON);
		}
	}

	@Override
	public void loadUrl(String url) {
		// Passes the URL unchanged to WebView.loadUrl.
		super.loadUrl(url);
	}

}
