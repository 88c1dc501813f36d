/*
 * Shows a full-screen web ad in a dialog. Each getInterstatialView call inflates the popup layout,
 * puts a new transparent, JavaScript-enabled WebView into its banner frame, loads a page set in
 * preferences, and shows the layout in a themed Dialog. The close area dismisses the dialog,
 * dismissal destroys the WebView, and onDestroy dismisses the newest dialog, which is kept in
 * adDialog.
 */
package com.lanvilia.dmfa.main.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.main.structs.AD;

public class InterstatitalWebAdLoader implements IInterstatitalAdLoader {
	AD appData;
	float scale = 1;
	Dialog adDialog;
	
	public InterstatitalWebAdLoader(AD appData) {
		this.appData = appData;
		scale = appData.appRes.getDisplayMetrics().density;
	}
	
	@Override
	public void getInterstatialView() {
		if(!appData.mActivity.isFinishing())
		{
			LayoutInflater inflater = (LayoutInflater) appData.appContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(R.layout.adbanner_fullscreen_popup, null, false);
	        // The layout must hold fullScreenClose as a LinearLayout and fullScreenBanner as a
	        // FrameLayout, or these casts fail.
	        LinearLayout linLayCloseBtn = (LinearLayout)layout.findViewById(R.id.fullScreenClose);
	        FrameLayout adBannerWebView = (FrameLayout)layout.findViewById(R.id.fullScreenBanner);
	        
			final WebView adWebView = new WebView(appData.mActivity);
			// A fully transparent background lets the popup layout show behind the page.
			adWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));
			adWebView.setLayoutParams(new FrameLayout.LayoutParams(
		            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	
		    adWebView.getSettings().setJavaScriptEnabled(true);
		    adWebView.loadUrl(appData.appPrefs.getString("pref_ads_fullscreen_web_url", "http://ads.example/php/alternativefullscreenads.php"));
		    
		    adBannerWebView.addView(adWebView);
		    
		    final Dialog dialog = new Dialog(appData.mActivity, appData.getSelectedApplicationTheme_Dialog());
		    // Only the newest dialog is kept, so an earlier dialog that is still open cannot be
		    // reached from onDestroy.
		    adDialog = dialog;
	        dialog.setTitle(appData.appRes.getString(R.string.app_name));
	        dialog.setContentView(layout);                        
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			    @Override
			    public void onDismiss(DialogInterface d) {
				    // Each dialog destroys its own WebView when dismissed, whether through the
				    // close area, onDestroy or any other dismiss.
				    adWebView.destroy();
			    }
		    });
	        dialog.show();
	        
	        // Close button dismisses the popup
	        linLayCloseBtn.setOnClickListener(new OnClickListener() {

			    @Override
			    public void onClick(View v) {
				    dialog.dismiss();
			    }
		    });
		}
	}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	@Override
	public void onDestroy() {
		// Dismissing here also runs the dismiss listener, which destroys that dialog's WebView.
		if(adDialog != null)
			adDialog.dismiss();
	}

}
