/*
 * Handles WebView chrome events for the fragment's five tab web views; each view's
 * VisibleScreenTypes tag identifies which tab raised the event. It draws the load progress bar for
 * the visible tab and refreshes favicon and title. For full-screen video, a URL it can recover is
 * sent to an external player or to the fragment's download dialog; otherwise the player view is
 * shown in a full-screen Dialog. onShowCustomView and onHideCustomView share state through
 * fragment.onCustom, fragment.webFullScreenVideoDialog and cvCallBack, and the dialog's listeners
 * call back into onHideCustomView. Popup windows and file-chooser requests are also served here.
 */
package com.lanvilia.dmfa.browser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.main.structs.ResultCodes;
import com.lanvilia.dmfa.main.structs.VisibleScreenTypes;

import java.lang.reflect.Field;

class TabWebChromeClient extends MyWebChromeClient {
	final BrowserFragment fragment;
	/**
	 * Callback from the latest onShowCustomView, through which onHideCustomView tells the page
	 * full screen has ended; null before the first show.
	 */
	CustomViewCallback cvCallBack = null;


	TabWebChromeClient(BrowserFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	
	@Override
	public void onHideCustomView() {
        // Acts only while onCustom is true; once the first call clears it, later calls from the
        // dialog's cancel and dismiss listeners return without acting.
        if(this.fragment.onCustom){
        	// Restores portrait, undoing the landscape set in onShowCustomView.
        	fragment.mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	
        	this.fragment.webFullScreenVideoDialog.cancel();
            
            super.onHideCustomView();
            
 			if(this.cvCallBack != null){
 				this.cvCallBack.onCustomViewHidden();
 			}
 			this.fragment.onCustom = false;
         }
    }
	
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Only the tab whose tag equals fragment.visibleViewId moves the bar; background tabs
		// still reach the superclass below.
		if(((VisibleScreenTypes)view.getTag()) == this.fragment.visibleViewId){// display progress on the visible web view
			int parentW = fragment.rootView.getMeasuredWidth();
			float progres = (float)newProgress/100f;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fragment.progressbar.getLayoutParams();
			lp.leftMargin = 0;
			// The bar's width grows with progress and its right margin takes the rest: with a root
			// width of 1080 and newProgress 40, progres is 0.4, width 432 and right margin 648.
			// setMargins overwrites the leftMargin set just above.
			lp.setMargins(0, 0, (int)((parentW)-(progres*parentW)), 0);
			lp.width =  (int)(progres * parentW);
			fragment.progressbar.setLayoutParams(lp);
			fragment.progressbar.setVisibility(View.VISIBLE);
		}
		super.onProgressChanged(view, newProgress);
	}
	
	
	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		// The tag picks which tab to refresh, visible or not; a tag outside webView1 to webView5
		// only reaches the superclass.
		VisibleScreenTypes visible = (VisibleScreenTypes) view.getTag();
		if(visible == VisibleScreenTypes.webView1){
			this.fragment.setFaviconAndTitleFromWebView(VisibleScreenTypes.webView1);
		}
		if(visible == VisibleScreenTypes.webView2){
			this.fragment.setFaviconAndTitleFromWebView(VisibleScreenTypes.webView2);
		}
		if(visible == VisibleScreenTypes.webView3){
			this.fragment.setFaviconAndTitleFromWebView(VisibleScreenTypes.webView3);
		}
		if(visible == VisibleScreenTypes.webView4){
			this.fragment.setFaviconAndTitleFromWebView(VisibleScreenTypes.webView4);
		}
		if(visible == VisibleScreenTypes.webView5){
			this.fragment.setFaviconAndTitleFromWebView(VisibleScreenTypes.webView5);
		}
		super.onReceivedIcon(view, icon);
	}
	
	
	@Override
	public void onReceivedTitle(WebView view, String title) {
		// Same dispatch as onReceivedIcon, chained with else-if.
		VisibleScreenTypes visible = (VisibleScreenTypes) view.getTag();
		if(visible == VisibleScreenTypes.webView1){
			this.fragment.setFaviconAndTitleFromWebView(VisibleScreenTypes.webView1);
		}else if(visible == VisibleScreenTypes.webView2){
			this.fragment.setFaviconAndTitleFromWebView(VisibleScreenTypes.webView2);
		}else if(visible == VisibleScreenTypes.webView3){
			this.fragment.setFaviconAndTitleFromWebView(VisibleScreenTypes.webView3);
		}else if(visible == VisibleScreenTypes.webView4){
			this.fragment.setFaviconAndTitleFromWebView(VisibleScreenTypes.webView4);
		}else if(visible == VisibleScreenTypes.webView5){
			this.fragment.setFaviconAndTitleFromWebView(VisibleScreenTypes.webView5);
		}
		super.onReceivedTitle(view, title);
	}
	
	
	@Override
    public void onShowCustomView(View view, CustomViewCallback cvCallBack) {
		this.cvCallBack = cvCallBack;
		// Only a FrameLayout custom view is handled; for any other view, the method ends with only
		// cvCallBack stored.
		if(view instanceof FrameLayout){
			View focusedChild = ((FrameLayout)view).getFocusedChild();
			// The focused child picks the path: VideoView goes to an external player, SurfaceView
			// goes to download or the dialog, and anything else goes straight to the dialog.
			if (focusedChild instanceof VideoView){
				Uri videoUri = null;
				VideoView vv = (VideoView) focusedChild;
				((VideoView) focusedChild).pause();
				try{
					// The VideoView source sits in the private field mUri, read by reflection; on
					// any failure videoUri stays null.
					Field vvField = VideoView.class.getDeclaredField("mUri");
					vvField.setAccessible(true);
					videoUri = (Uri) vvField.get(vv);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(videoUri != null){
					this.fragment.openFileIntent(videoUri.getPath());
					Intent ii = new Intent(Intent.ACTION_VIEW);
					ii.setDataAndType(videoUri, "video/*");
					this.fragment.startActivity(ii);
				} else {
					cvCallBack.onCustomViewHidden(); // nothing to show: the page leaves full screen
				}
			} else if(focusedChild instanceof SurfaceView){
				Uri videoUri = null;
				String cn = null;
				try {
					// read the video Uri from the enclosing player's private field
					Class<?> cls = null;
					// Reaches the enclosing player through the synthetic this$0 field, then reads
					// mUri declared on that player's superclass; every failure is swallowed.
					cls = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView"); 
					Field refViva = cls.getDeclaredField("this$0");
					refViva.setAccessible(true);
					Object refViv = refViva.get(focusedChild);
					Class<?> cls2 = refViva.getType();
					Class<?> supcls2 = cls2.getSuperclass();
					Field mUri2 = supcls2.getDeclaredField("mUri");
					mUri2.setAccessible(true);
					videoUri = (Uri) mUri2.get(refViv);
					// cn is set only when the whole chain succeeded, so it tells the next block
					// whether to try the texture-view class.
					cn = "android.webkit.HTML5VideoFullScreen$VideoSurfaceView";
				}
				catch (Exception ex){
				}
				if(cn == null){
					try {
						// fall back to the texture view variant
						Class<?> cls = Class.forName("android.webkit.HTML5VideoFullScreen$VideoTextureView");
						Field refViva = cls.getDeclaredField("this$0");
						refViva.setAccessible(true); 
						Object refViv = refViva.get(focusedChild);		
						Class<?> cls2 = refViva.getType();
						Class<?> supcls2 = cls2.getSuperclass();
						Field mUri2 = supcls2.getDeclaredField("mUri");
						mUri2.setAccessible(true);
						videoUri = (Uri) mUri2.get(refViv);
					} catch (Exception e2) {

					}
				}
				// A recovered Uri goes to the fragment's download dialog instead of full-screen
				// playback.
				if(videoUri != null){
					String fn = videoUri.toString();
					String vn = "";
					if(this.fragment.visibleViewId == VisibleScreenTypes.webView1){
						vn = this.fragment.mwv1.getTitle();
					}else if(this.fragment.visibleViewId == VisibleScreenTypes.webView2){
						vn = this.fragment.mwv2.getTitle();
					}else if(this.fragment.visibleViewId == VisibleScreenTypes.webView3){
						vn = this.fragment.mwv3.getTitle();
					}else if(this.fragment.visibleViewId == VisibleScreenTypes.webView4){
						vn = this.fragment.mwv4.getTitle();
					}else if(this.fragment.visibleViewId == VisibleScreenTypes.webView5){
						vn = this.fragment.mwv5.getTitle();
					}
					// The visible tab's title becomes the file name with every non-alphanumeric
					// run removed, so " My Clip #2 " gives "MyClip2.mp4"; with no title, the Uri
					// host is used without an extension.
					if(vn != null){
						vn = vn.trim().replaceAll("[^A-Za-z0-9]+", "");
						vn += ".mp4";
					}else{
						vn = videoUri.getHost();
					}
					// auth stays "." unless the matching tab has stored credentials for its last
					// auth host and realm, in which case it becomes "user:password". refUrl starts
					// as the video URL and becomes the tab's current page URL when a tab matches.
					String auth = ".";
					String refUrl = videoUri.toString();
					if (this.fragment.visibleViewId == VisibleScreenTypes.webView1) {
						// The cookie sync manager is created before reading the tab's stored HTTP
						// auth credentials.
						CookieSyncManager.createInstance(this.fragment.mwv1.getContext());
						String[] hu = this.fragment.mwv1.getHttpAuthUsernamePassword(this.fragment.mwv1AuthHost, this.fragment.mwv1AuthRealm);
						if (hu != null && hu.length >= 2) {
							auth = hu[0] + ":" + hu[1];
						}
						refUrl = this.fragment.mwv1UrlString;
					} else if (this.fragment.visibleViewId == VisibleScreenTypes.webView2) {
						CookieSyncManager.createInstance(this.fragment.mwv2.getContext());
						String[] hu = this.fragment.mwv2.getHttpAuthUsernamePassword(this.fragment.mwv2AuthHost, this.fragment.mwv2AuthRealm);
						if (hu != null && hu.length >= 2) {
							auth = hu[0] + ":" + hu[1];
						}
						refUrl = this.fragment.mwv2UrlString;
					} else if (this.fragment.visibleViewId == VisibleScreenTypes.webView3) {
						CookieSyncManager.createInstance(this.fragment.mwv3.getContext());
						String[] hu = this.fragment.mwv3.getHttpAuthUsernamePassword(this.fragment.mwv3AuthHost, this.fragment.mwv3AuthRealm);
						if (hu != null && hu.length >= 2) {
							auth = hu[0] + ":" + hu[1];
						}
						refUrl = this.fragment.mwv3UrlString;
					} else if (this.fragment.visibleViewId == VisibleScreenTypes.webView4) {
						CookieSyncManager.createInstance(this.fragment.mwv4.getContext());
						String[] hu = this.fragment.mwv4.getHttpAuthUsernamePassword(this.fragment.mwv4AuthHost, this.fragment.mwv4AuthRealm);
						if (hu != null && hu.length >= 2) {
							auth = hu[0] + ":" + hu[1];
						}
						refUrl = this.fragment.mwv4UrlString;
					} else if (this.fragment.visibleViewId == VisibleScreenTypes.webView5) {
						CookieSyncManager.createInstance(this.fragment.mwv5.getContext());
						String[] hu = this.fragment.mwv5.getHttpAuthUsernamePassword(this.fragment.mwv5AuthHost, this.fragment.mwv5AuthRealm);
						if (hu != null && hu.length >= 2) {
							auth = hu[0] + ":" + hu[1];
						}
						refUrl = this.fragment.mwv5UrlString;
					} 
					// offer the video for download
					this.fragment.showDownloadDialogWithParameters(videoUri.toString(), vn, refUrl, auth);
				}else{
					// With no Uri, the player view itself is shown full screen, unless the
					// activity is finishing, in which case nothing is shown.
					if (!this.fragment.getActivity().isFinishing()){
						LayoutInflater mInflater;
						try {
							mInflater =
									(LayoutInflater) this.fragment.appData.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							FrameLayout vulayout = (FrameLayout) mInflater.inflate(R.layout.fullscreen_frame_layout, null, false);
							// Clearing the inflated layout leaves the player view as its only
							// child.
							vulayout.removeAllViews();
							FrameLayout.LayoutParams paramsFrameLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
							vulayout.addView(view, paramsFrameLayout);
							// This landscape request is undone by the portrait call in
							// onHideCustomView.
							this.fragment.mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

							vulayout.setVisibility(View.VISIBLE);
							vulayout.bringToFront();
							view.setVisibility(View.VISIBLE);

							this.fragment.webFullScreenVideoDialog = new Dialog(this.fragment.appData.mActivity, this.fragment.appData.getSelectedApplicationTheme_Fullscreen());
							this.fragment.webFullScreenVideoDialog.setTitle(this.fragment.appData.appRes.getString(R.string.app_name));
							this.fragment.webFullScreenVideoDialog.setContentView(vulayout, paramsFrameLayout);
							this.fragment.webFullScreenVideoDialog.show();
							// Cancel and dismiss both route to onHideCustomView, so closing the
							// dialog by any means leaves full-screen mode.
							this.fragment.webFullScreenVideoDialog.setOnCancelListener(new VideoCancelListener(this));
							this.fragment.webFullScreenVideoDialog.setOnDismissListener(new VideoDismissListener(this));

							// Set only after the dialog is showing; if an exception is thrown
							// before this line, onCustom stays false and onHideCustomView remains
							// a no-op.
							this.fragment.onCustom = true;
							super.onShowCustomView(view, cvCallBack);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}else{
				// Same full-screen dialog as the SurfaceView fallback, but wired to the View
				// listener pair.
				if (!this.fragment.getActivity().isFinishing()){
					LayoutInflater mInflater;
					try {
						mInflater =
								(LayoutInflater) this.fragment.appData.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						FrameLayout vulayout = (FrameLayout) mInflater.inflate(R.layout.fullscreen_frame_layout, null, false);
						vulayout.removeAllViews();
						FrameLayout.LayoutParams paramsFrameLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
						vulayout.addView(view, paramsFrameLayout);
						this.fragment.mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

						vulayout.setVisibility(View.VISIBLE);
						vulayout.bringToFront();
						view.setVisibility(View.VISIBLE);

						this.fragment.webFullScreenVideoDialog = new Dialog(this.fragment.appData.mActivity, this.fragment.appData.getSelectedApplicationTheme_Fullscreen());
						this.fragment.webFullScreenVideoDialog.setTitle(this.fragment.appData.appRes.getString(R.string.app_name));
						this.fragment.webFullScreenVideoDialog.setContentView(vulayout, paramsFrameLayout);
						this.fragment.webFullScreenVideoDialog.show();
						this.fragment.webFullScreenVideoDialog.setOnCancelListener(new ViewCancelListener(this));
						this.fragment.webFullScreenVideoDialog.setOnDismissListener(new ViewDismissListener(this));

						this.fragment.onCustom = true;
						super.onShowCustomView(view, cvCallBack);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		boolean created = false;
		// A window is created only for a non-dialog request from a user gesture; otherwise,
		// returning false tells the WebView no window was opened.
		if(!isDialog && isUserGesture){
			WebView newWebView = new WebView(this.fragment.appData.mActivity);
			// The new WebView is not placed in any layout here; the popup's loading goes through
			// PopupWebViewClient.
			newWebView.setWebViewClient(new PopupWebViewClient(this));
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			// Sending the message after setWebView lets the originating WebView attach the new
			// window.
			resultMsg.sendToTarget();
			created = true;
		}
		return created;
	}
	
	
	public void openFileChooser(ValueCallback uploadMsg) {
		// The callback is stored on the fragment so the activity result carrying
		// FILECHOOSER_RESULTCODE can complete it.
		this.fragment.mUploadMessage = uploadMsg;

		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		// Only images are offered, whatever type the page requested.
		i.setType("image/*");

		this.fragment.mActivity.startActivityForResult(
				Intent.createChooser(i, "Image Chooser"),
				ResultCodes.FILECHOOSER_RESULTCODE);

	}

 
	/**
	 * acceptType is not used; delegates to the one-argument chooser.
	 */
	public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
		openFileChooser(uploadMsg);
	}

 
	/**
	 * acceptType and capture are not used; opens the same image chooser.
	 */
	@Override
	public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {         
		openFileChooser(uploadMsg);
	}
}
