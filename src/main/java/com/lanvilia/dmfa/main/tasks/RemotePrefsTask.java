/*
 * Fetches remote configuration on a background thread and merges it into the app's shared
 * preferences. doInBackground builds a separator-joined payload from the app version, publishing
 * type, four caller arguments and the installation id. It encrypts the payload with Crypt and
 * sends it as a URL-encoded data parameter in an HTTP GET. The decrypted reply is parsed as JSON,
 * and each recognised key present in it is staged into one preferences editor, which is then
 * handed to AD.applyPrefs. Search-engine icons are then loaded from a thumbnail cache or
 * downloaded, a home page update may be started, and onPostExecute notifies the ApplicationModel.
 */
package com.lanvilia.dmfa.main.tasks;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.lanvilia.dmfa.browser.homepage.tasks.HomePageUpdaterTask;
import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.common.BitmapOperations;
import com.lanvilia.dmfa.main.common.Crypt;
import com.lanvilia.dmfa.main.common.Installation;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers must pass at least four strings to execute, because params[0] to params[3] are read
 * before any try block and a shorter array throws before a request is made.
 */
public class RemotePrefsTask extends AsyncTask<String, Long, Long> {

	private ApplicationModel appModel;
	/**
	 * Raw response body, kept apart from the decrypted text so the error-literal check can be made
	 * on both forms.
	 */
	private String httpTextCrypted = "";
	/**
	 * Starts empty, so the equality checks below still work when decryption is skipped.
	 */
	private String httpText = "";
	
	public RemotePrefsTask (ApplicationModel am) {
		appModel = am;
	}
	
	/**
	 * Opens the URL, casts its content to an InputStream and decodes a Drawable from it. Any
	 * failure, such as a malformed URL, a network error or content that is not a stream, is
	 * printed and yields null.
	 */
	public static Drawable ImageLoader(String image_url){  
		Object content = null;
		Drawable drawable = null;
	    URL url=null;
	     try {
	            url = new URL(image_url);
	            content = url.getContent();
	            // Try-with-resources closes the stream even when decoding throws.
	            try (InputStream is = (InputStream) content) {
	            	drawable = Drawable.createFromStream(is, "src");
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    return drawable;
	}
	
	/**
	 * Reads the stream as UTF-8 line by line and appends a newline after every line. For example,
	 * "ab\r\ncd" becomes "ab\ncd\n", so non-empty output always ends with a newline. A null stream
	 * gives "". The stream is closed in finally, and read errors are printed and rethrown.
	 */
	public String convertStreamToString(InputStream is) throws IOException{
		String contents = "";
		if (is != null) {
            StringBuilder builder = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader( is, "UTF-8"), 8192);
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                is.close();
            }
            contents = builder.toString();
        }
		return contents;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected Long doInBackground(String... params) {
		String installID = Installation.id(appModel.appData.appPrefs);
		// Response key pref_app_remote_pref_page can replace this address, so a later run may
		// query a different server.
		String query = appModel.appData.appPrefs.getString("pref_app_remote_pref_page", "http://appserver.example/php/prefs.php?cmd=v2");
		// Payload has eight fields in a fixed order: version, publishing type, params[0] to
		// params[3], the literal "unregistered" and the installation id.
		String data = "" + getVersion();
		data += "#pdvs#" + appModel.appData.appPrefs.getString("pref_app_publishing_type", ADDef.DEFLT_APP_PUBLISHING_TYPE);
		data += "#pdvs#" + params[0];
		data += "#pdvs#" + params[1];
		data += "#pdvs#" + params[2];
		data += "#pdvs#" + params[3];
		data += "#pdvs#unregistered";
		data += "#pdvs#" + installID;
		HttpEntity httpEntity = null;
		// URL-encoding makes the encrypted text usable as a query value. If the encoding call
		// fails, the unencoded text is sent instead.
		String encodedData = Crypt.encrypt(data);
		try {
			encodedData = URLEncoder.encode(encodedData, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		query += "&data=" + encodedData;
		HttpGet httpGet = new HttpGet(query);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = httpclient.execute(httpGet);
	    	httpEntity = httpResponse.getEntity();
	    	if (httpEntity != null) {
		    	InputStream inputStream = httpEntity.getContent();
		    	httpTextCrypted = convertStreamToString(inputStream);
                // A body equal to this literal is not decrypted, so httpText stays empty.
                if (!httpTextCrypted.equals("No input file specified.")) {
					httpText = Crypt.decrypt(httpTextCrypted);
				}
		    	inputStream.close();
	    	// A single progress value of 0 is published once the body has been read, before any
	    	// parsing.
	    	publishProgress((long) 0);
	    	
	    	// The empty branch skips all preference updates when either form of the text equals
	    	// the error literal.
	    	if (httpTextCrypted.equals("No input file specified.") || httpText.equals("No input file specified.")) {
	    		
	    	} else {
	    	
		    	try {
					// A JSONException from parsing or from any getString skips everything below
					// it, including icon loading and home page initialisation.
					JSONObject jsonObject = new JSONObject (httpText);
					
					SharedPreferences.Editor prefsE = appModel.appData.appPrefs.edit();
					boolean updateHomePagesSources = false;
					// Each line follows one pattern: optString with a "NULL" default leaves the
					// preference untouched when the key is absent or its value is literally
					// "NULL". Otherwise getString reads the same value, with numbers and booleans
					// converted to text.
					if (!jsonObject.optString("pref_app_market_url", "NULL").equals("NULL")) prefsE.putString("pref_app_market_url", jsonObject.getString("pref_app_market_url"));
					if (!jsonObject.optString("pref_app_feedback_page_url", "NULL").equals("NULL")) prefsE.putString("pref_app_feedback_page_url", jsonObject.getString("pref_app_feedback_page_url"));
					if (!jsonObject.optString("pref_app_rate_us_page_url", "NULL").equals("NULL")) prefsE.putString("pref_app_rate_us_page_url", jsonObject.getString("pref_app_rate_us_page_url"));
					if (!jsonObject.optString("pref_app_help_page_url", "NULL").equals("NULL")) prefsE.putString("pref_app_help_page_url", jsonObject.getString("pref_app_help_page_url"));
					if (!jsonObject.optString("pref_app_privacy_policy_page_url", "NULL").equals("NULL")) prefsE.putString("pref_app_privacy_policy_page_url", jsonObject.getString("pref_app_privacy_policy_page_url"));
					if (!jsonObject.optString("pref_app_remote_pref_page", "NULL").equals("NULL")) prefsE.putString("pref_app_remote_pref_page", jsonObject.getString("pref_app_remote_pref_page"));
					if (!jsonObject.optString("pref_browser_home_page_web_url", "NULL").equals("NULL")) {
						String tempStr = jsonObject.getString("pref_browser_home_page_web_url");
						prefsE.putString("pref_browser_home_page_web_url", jsonObject.getString("pref_browser_home_page_web_url"));
						// "Default" overrides the put just above in the same editor with the local
						// selected-home-page folder path.
						if (tempStr.equals("Default")) prefsE.putString("pref_browser_home_page_web_url", appModel.appData.folderPathSelectedHomePage);
					}
					if (!jsonObject.optString("pref_browser_selected_home_page_path", "NULL").equals("NULL")) prefsE.putString("pref_browser_selected_home_page_path", jsonObject.getString("pref_browser_selected_home_page_path"));
					if (!jsonObject.optString("pref_browser_user_agent_addition", "NULL").equals("NULL")) prefsE.putString("pref_browser_user_agent_addition", jsonObject.getString("pref_browser_user_agent_addition"));
					if (!jsonObject.optString("pref_browser_video_catcher_javascript", "NULL").equals("NULL")) prefsE.putString("pref_browser_video_catcher_javascript", jsonObject.getString("pref_browser_video_catcher_javascript"));
					if (!jsonObject.optString("pref_browser_local_homepage_sources_list", "NULL").equals("NULL")) prefsE.putString("pref_browser_local_homepage_sources_list", jsonObject.getString("pref_browser_local_homepage_sources_list"));
					// Written only when the server version differs from the stored one, which
					// defaults to "1000" when absent. For example, stored "1000" and server "1001"
					// stages the new value and flags a sources refresh, while server "1000"
					// changes nothing.
					if (!jsonObject.optString("pref_browser_local_homepage_sources_version", "NULL").equals("NULL")) if (!appModel.appData.appPrefs.getString("pref_browser_local_homepage_sources_version", "1000").equals(jsonObject.getString("pref_browser_local_homepage_sources_version"))) {
						prefsE.putString("pref_browser_local_homepage_sources_version", jsonObject.getString("pref_browser_local_homepage_sources_version"));
						updateHomePagesSources = true;
					}
					if (!jsonObject.optString("pref_download_dialog_video_search_site_url", "NULL").equals("NULL")) prefsE.putString("pref_download_dialog_video_search_site_url", jsonObject.getString("pref_download_dialog_video_search_site_url"));
					
					// banner
					if (!jsonObject.optString("pref_ads_banner_selected_network", "NULL").equals("NULL")) prefsE.putString("pref_ads_banner_selected_network", jsonObject.getString("pref_ads_banner_selected_network"));
					if (!jsonObject.optString("prefs_ads_banner_admob_id", "NULL").equals("NULL")) prefsE.putString("prefs_ads_banner_admob_id", jsonObject.getString("prefs_ads_banner_admob_id"));
					if (!jsonObject.optString("prefs_ads_banner_inmobi_id", "NULL").equals("NULL")) prefsE.putString("prefs_ads_banner_inmobi_id", jsonObject.getString("prefs_ads_banner_inmobi_id"));
					if (!jsonObject.optString("pref_ads_banner_web_url", "NULL").equals("NULL")) prefsE.putString("pref_ads_banner_web_url", jsonObject.getString("pref_ads_banner_web_url"));
					
					// fullscreen
					if (!jsonObject.optString("pref_ads_fullscreen_selected_network", "NULL").equals("NULL")) prefsE.putString("pref_ads_fullscreen_selected_network", jsonObject.getString("pref_ads_fullscreen_selected_network"));
					if (!jsonObject.optString("pref_ads_fullscreen_admob_id", "NULL").equals("NULL")) prefsE.putString("pref_ads_fullscreen_admob_id", jsonObject.getString("pref_ads_fullscreen_admob_id"));
					if (!jsonObject.optString("prefs_ads_fullscreen_inmobi_id", "NULL").equals("NULL")) prefsE.putString("prefs_ads_fullscreen_inmobi_id", jsonObject.getString("prefs_ads_fullscreen_inmobi_id"));
					if (!jsonObject.optString("prefs_ads_fullscreen_adcolony_appid", "NULL").equals("NULL")) prefsE.putString("prefs_ads_fullscreen_adcolony_appid", jsonObject.getString("prefs_ads_fullscreen_adcolony_appid"));
					if (!jsonObject.optString("prefs_ads_fullscreen_adcolony_options", "NULL").equals("NULL")) prefsE.putString("prefs_ads_fullscreen_adcolony_options", jsonObject.getString("prefs_ads_fullscreen_adcolony_options"));
					if (!jsonObject.optString("prefs_ads_fullscreen_adcolony_zoneids", "NULL").equals("NULL")) prefsE.putString("prefs_ads_fullscreen_adcolony_zoneids", jsonObject.getString("prefs_ads_fullscreen_adcolony_zoneids"));
					if (!jsonObject.optString("pref_ads_fullscreen_web_url", "NULL").equals("NULL")) prefsE.putString("pref_ads_fullscreen_web_url", jsonObject.getString("pref_ads_fullscreen_web_url"));
					// Stored as an int. A non-numeric value throws NumberFormatException, which
					// only the outer catch handles, so AD.applyPrefs and the steps after it are
					// skipped.
					if (!jsonObject.optString("pref_ads_fullscreen_refresh_rate", "NULL").equals("NULL")) prefsE.putInt("pref_ads_fullscreen_refresh_rate", Integer.parseInt(jsonObject.getString("pref_ads_fullscreen_refresh_rate")));

					// Runs after every put above, so it sees the full set of values staged in this
					// run.
					AD.applyPrefs(prefsE);
					// Index i addresses both searchSites and searchEngineDrawables, so the
					// drawable list must be at least as long as the site list for set(i) to
					// succeed.
					int i = 0;
					while (i<appModel.appData.searchSites.size()) {
						Bitmap tempBMP = null;
						try {
							// Cache file name is the domain hash of the site URL with the "search"
							// tag plus ".png", inside the thumbnail folder.
							File searchIconCheck = new File(appModel.appData.folderPathImageThumbs, ApplicationModel.getDomainHash(appModel.appData.searchSites.get(i).url, "search") + ".png");
							if (searchIconCheck.exists()) {
								tempBMP = BitmapOperations.decodeBitmapThumb(searchIconCheck.getAbsolutePath());
								appModel.appData.searchEngineDrawables.set(i, new BitmapDrawable(appModel.appData.appRes, tempBMP));
								if (tempBMP != null) tempBMP.isRecycled();
								tempBMP = null;
							} else {
								// On a cache miss the icon is downloaded and its bitmap is written
								// to the cache as PNG. The quality value 100 has no effect for the
								// lossless PNG format.
								appModel.appData.searchEngineDrawables.set(i, ImageLoader(appModel.appData.searchSites.get(i).iconUrl));
								tempBMP = ((BitmapDrawable) appModel.appData.searchEngineDrawables.get(i)).getBitmap();
								// This path is built by string concatenation, while the existence
								// check uses File(parent, child), so folderPathImageThumbs must
								// end with a separator for both to name the same file.
								try (FileOutputStream iconOut = new FileOutputStream(appModel.appData.folderPathImageThumbs + ApplicationModel.getDomainHash(appModel.appData.searchSites.get(i).url, "search") + ".png")) {
									tempBMP.compress(Bitmap.CompressFormat.PNG, 100, iconOut);
								}
								if (tempBMP != null) tempBMP.isRecycled();
								tempBMP = null;
							}
						} catch (Exception e) {
							// A failure for one site, such as a null drawable from ImageLoader, is
							// printed and the loop moves on to the next site.
							e.printStackTrace();
						}
						i++;
					}
					if (updateHomePagesSources) {
						// Reads the stored sources list and falls back to a built-in list when the
						// preference is absent.
						String[] sArray = {appModel.appData.appPrefs.getString("pref_browser_local_homepage_sources_list", "index.html#hivs#http://appserver.example/php/home_pages/v1/index.html#hivs#v1/#hils#sprite.png#hivs#http://appserver.example/php/home_pages/v1/images/sprite.png#hivs#v1/images/#hils#trans.png#hivs#http://appserver.example/php/home_pages/v1/images/trans.png#hivs#v1/images/")};
						HomePageUpdaterTask updateHomePages = new HomePageUpdaterTask(appModel);
						// From Honeycomb on, execute() runs tasks serially, and this task still
						// holds that executor, so the thread pool lets the update start without
						// waiting for this task to return.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							updateHomePages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sArray);
						} else {
							updateHomePages.execute(sArray);
						}
					}
					// Called for every successfully parsed response, whether or not any home page
					// preference changed.
					appModel.appData.initSelectedHomePagePrefs();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	    	}
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		// Result is always null. Completion is reported through onPostExecute instead.
		return null;
	}

	@Override
	protected void onPostExecute(Long result) {
		// Runs on the UI thread after doInBackground returns, including after a network failure
		// caught above. It does not run if the parameter indexing threw.
		appModel.remotePrefFinished();
		super.onPostExecute(result);
	}
	
	/**
	 * Returns the installed package's versionCode. The constant 431 is used only when the package
	 * lookup throws NameNotFoundException, which is swallowed.
	 */
	public int getVersion(){
        int version = 431;
        try {
            version = appModel.appData.appContext.getPackageManager().getPackageInfo(appModel.appData.appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }
}
