/*
 * Polls a push-message server in a loop. Each run gathers app and device details and usage
 * counters from shared preferences, joins them with a separator, encrypts and URL-encodes them,
 * and sends them in a GET request when the network rules allow. A decrypted JSON reply is checked
 * against the stored message ID, the message type, the installed packages and the notifications
 * setting. Its fields are then written to preferences, and if the message counts as new a
 * notification is posted and a delete receiver registered; each outcome is reported through
 * SendPushMessageInfoTask. Finally run schedules a fresh instance with an incremented request
 * counter on a shared Timer, and interrupt stops that chain by cancelling the timer.
 */
package com.lanvilia.dmfa.service.tasks;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.ads.GooglePlayServicesChecker;
import com.lanvilia.dmfa.main.common.Crypt;
import com.lanvilia.dmfa.main.common.Installation;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;
import com.lanvilia.dmfa.service.PushService;
import com.lanvilia.dmfa.service.structs.PushMessageInfoTypes;
import com.lanvilia.dmfa.service.structs.PushMessageTypes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Only the first instance is started as a real thread; each later instance is a plain object whose
 * run is called on the shared timer's thread.
 */
public class MessageControllerThread extends Thread {
	//Variables
	private PushService sender;
	/**
	 * Holds the last raw or decrypted server reply of this instance.
	 */
	private String httpText = "";
	/**
	 * Used both for the delete PendingIntent and for the receiver's IntentFilter, so the two must
	 * stay equal or dismissals are not reported.
	 */
	private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
	/**
	 * A new receiver is registered for each posted notification; it unregisters itself after its
	 * first broadcast.
	 */
	public MessageStatusUpdateBroadcastReciever receiver; 
	SharedPreferences prefs;
	/**
	 * Zero for the first poll, and each scheduled successor gets one more; it is sent as the last
	 * payload field.
	 */
	public long requestCounter = 0;  
	/**
	 * Created lazily by the first run that reaches scheduling and handed to every successor;
	 * volatile because interrupt may read it from another thread.
	 */
	private volatile Timer timer; // one timer thread runs all the following polls
	
	//Methods
	public MessageControllerThread(PushService sender) {
		this.sender = sender;
	}
	
	/**
	 * Returns false only when the URL splits on the separator into at least two parts, the type
	 * equals installNewApp, and an installed package has exactly the first part as its name; any
	 * other input counts as new. Example: "pkg.a#pdvs#App" with pkg.a installed gives false.
	 */
	private boolean controlInstallNewApp(String msgtype, String msgurl){
		boolean isNewApp = true;
		if(msgurl.contains("#pdvs#")){
			String[] tmpStr = msgurl.split("#pdvs#");
			if(tmpStr.length >= 2){
				String tmp_PACKAGE_NAME = tmpStr[0];
				String tmp_AppName = tmpStr[1];
				if(msgtype.equals(PushMessageTypes.installNewApp)){
					List<ApplicationInfo> packages = sender.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
					isNewApp = true;
					for(int i=0; i<packages.size(); i++){
						if(packages.get(i).packageName.equals(tmp_PACKAGE_NAME)){
							isNewApp = false;
						}
					}
				}
			}
		}
		return isNewApp;
	}
	
	/**
	 * Starts a report without waiting for it. On HONEYCOMB and later the thread-pool executor lets
	 * reports run in parallel, and older versions use execute. Any exception is printed and
	 * swallowed, so a report never aborts a poll.
	 */
	private void sendPushMessageInfo(
			int message_db_id,
			String action_type){
		try{
			SendPushMessageInfoTask task = new SendPushMessageInfoTask(
					sender,
					message_db_id,
					action_type);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null);
	         }
			else{
	        	 task.execute(new String[]{null});
	         }
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the stream as UTF-8 line by line and appends "\n" after every line, so a non-empty
	 * result ends with a newline. A null stream gives "". The stream is closed in finally, and
	 * read errors are rethrown after printing.
	 */
	public String convertStreamToString(InputStream is) throws IOException{
		if (is != null) {
	          StringBuilder sb = new StringBuilder();
	          String line;
	          try {
	              BufferedReader reader = 
	                      new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
	              while ((line = reader.readLine()) != null) {
	                  sb.append(line).append("\n");
	              }
	          } 
	          catch (Exception e) {
	        	  e.printStackTrace();
	        	  throw e;
	          }
	          finally {   
	              is.close();
	          }
	          return sb.toString();
	      } 
	      else {        
	          return "";
	      }
	}
	
	/**
	 * Lowercased Build.SERIAL on GINGERBREAD and later, otherwise the literal "NULL".
	 */
	public String getDeviceSerial(){
	    String serial = "NULL";
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        serial = android.os.Build.SERIAL.toLowerCase();	
	    }
	    return serial;
	}
	
	/**
	 * Example: manufacturer "Acme", brand "Acme", model "X 1", product "x1" give "acme_acme_x
	 * 1_x1", which URL-encodes to "acme_acme_x+1_x1". If encoding throws, spaces are replaced by
	 * underscores instead.
	 */
	public String getMyDeviceName(){
		String deviceManuf = android.os.Build.MANUFACTURER;
		String deviceBrand = android.os.Build.BRAND;
		String deviceModel = android.os.Build.MODEL;
		String deviceProduct = android.os.Build.PRODUCT;	
		String deviceName = 
				deviceManuf.toLowerCase() + 
				"_" + 
				deviceBrand.toLowerCase() + 
				"_" + 
				deviceModel.toLowerCase() + 
				"_" + 
				deviceProduct.toLowerCase();
		String outputStr = "";
		try{
			outputStr = URLEncoder.encode(deviceName, "UTF-8");
		}
		catch(Exception e){
			outputStr = deviceName.replace(" ", "_");
			e.printStackTrace();
		}
		return outputStr;
	}
	
	/**
	 * Falls back to the fixed value when the package manager cannot find this package.
	 */
	public int getVersion(){
		int _return = 431;
		try {
			_return = sender.getPackageManager().getPackageInfo(sender.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			
		} 
		return _return; 
	}
	
	/**
	 * Cancelling the timer also drops any poll already scheduled. Because every instance shares
	 * one timer, calling this on any of them ends the whole chain.
	 */
	@Override
	public void interrupt() {
		super.interrupt();
		if(timer != null)
			timer.cancel();
	}

	/**
	 * Performs one poll and then schedules the next. Failures in the request are caught, so
	 * scheduling still happens.
	 */
	@Override
	public void run() {
		ApplicationModel appModel = ApplicationModel.getInstance(sender);
		prefs = PreferenceManager.getDefaultSharedPreferences(sender);
		
		String uniqueInstallationID = Installation.id(prefs);
		int browsedPageCount = prefs.getInt("pref_browser_browsed_page_count", ADDef.DEFLT_BROWSER_BROWSED_PAGE_COUNT);
		int playedMusicCount = prefs.getInt("pref_music_played_music_count", ADDef.DEFLT_MUSIC_PLAYED_MUSIC_COUNT);
		
		String pushServicePage = 
				prefs.getString(
						"pref_app_push_service_page", 
						"http://push.example/php/service.php?cmd=ps");
		
		// The fields carry no names, only positions. Inserting or reordering one changes the
		// position of every field after it.
		String d = "";
		
		d = d + String.valueOf(getVersion());
		d = d + "#pdvs#" + prefs.getString("pref_app_publishing_name", ADDef.DEFLT_APP_PUBLISHING_NAME);
		d = d + "#pdvs#" + prefs.getString("pref_app_publishing_type", ADDef.DEFLT_APP_PUBLISHING_TYPE);
		d = d + "#pdvs#" + String.valueOf(prefs.getInt("pref_push_message_id", ADDef.DEFLT_PUSH_MESSAGE_ID));
		d = d + "#pdvs#" + uniqueInstallationID;
		d = d + "#pdvs#" + getMyDeviceName();
		d = d + "#pdvs#" + getDeviceSerial();
		d = d + "#pdvs#" + String.valueOf(prefs.getLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE));
		d = d + "#pdvs#" + String.valueOf(prefs.getInt("pref_download_downloaded_item_count", ADDef.DEFLT_DOWNLOAD_DOWNLOADED_ITEM_COUNT));
		d = d + "#pdvs#" + String.valueOf(browsedPageCount);
		d = d + "#pdvs#" + String.valueOf(playedMusicCount);
		d = d + "#pdvs#" + String.valueOf(prefs.getInt("pref_app_open_count", ADDef.DEFLT_APP_OPEN_COUNT));
		d = d + "#pdvs#" + String.valueOf(prefs.getLong("pref_app_last_open_time", ADDef.DEFLT_APP_LAST_OPEN_TIME));
				
		d = d + "#pdvs#" + GooglePlayServicesChecker.getGooglePlayServicesStatus(sender);
		
		d = d + "#pdvs#" + String.valueOf(requestCounter);
		
		String sending_data = ""; 
		// The ciphertext is URL-encoded so it can sit in a query string. If encoding fails, the
		// unencoded ciphertext is sent.
		sending_data = Crypt.encrypt(d);
		try {
			sending_data = URLEncoder.encode(sending_data, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The page is expected to already contain a query string, because the data is appended
		// with "&".
		String targetURL = pushServicePage + "&data_v3=" + sending_data;
		// Stays null unless a request is made, so the shutdown after the catch runs only for a
		// created client.
		HttpClient httpclient = null;
		try{
			
			ConnectivityManager conMan = (ConnectivityManager) sender.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Both start as DISCONNECTED, so a network type for which getNetworkInfo returns null
			// counts as disconnected.
			NetworkInfo.State mobile = NetworkInfo.State.DISCONNECTED;
			NetworkInfo.State wifi = NetworkInfo.State.DISCONNECTED;
			if(conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null){
				wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			}
			if(conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null){
				mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			}
			
			// Read from the application model's preferences, not from the default preferences used
			// elsewhere in run.
			boolean try_to_get_data = appModel.appData.appPrefs.getBoolean
					(
							"pref_download_is_mobile_network_enabled", 
							ADDef.DEFLT_DOWNLOAD_IS_MOBILE_NETWORK_ENABLED
					);
			
			// Wi-Fi is used always; mobile data only when allowed in the settings
			if(((wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) || try_to_get_data == true) && ((wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING || mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING))){
				// Example: Wi-Fi DISCONNECTED, mobile CONNECTED and the setting false fail the
				// first half of the test, so no request is made and only the next poll is
				// scheduled.
				HttpGet httpGet = new HttpGet(targetURL);
			
				httpclient = new DefaultHttpClient();
				HttpResponse response;
				HttpEntity entity = null;
				response = httpclient.execute(httpGet);
				entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					httpText = convertStreamToString(instream); 
					// A reply equal to this literal is neither decrypted nor parsed.
					if(!httpText.equals("No input file specified.")){
						httpText = Crypt.decrypt(httpText);
					}
					instream.close();
					if(!httpText.equals("No input file specified.")){
						// Invalid JSON throws into the outer catch, which ends this poll and still
						// schedules the next one.
						JSONObject obj = new JSONObject(httpText);
						
						// A missing key, or a value of exactly "NULL", makes the whole reply
						// ignored: nothing is stored or reported. pref_push_message_database_id is
						// not checked here, so if it is absent or not an integer, a later
						// getString or parseInt throws into the outer catch.
						if(
							obj.optString("pref_push_message_id", "NULL").equals("NULL") || 
							obj.optString("pref_push_message_type", "NULL").equals("NULL") ||
							obj.optString("pref_push_message_text", "NULL").equals("NULL") ||
							obj.optString("pref_push_message_url", "NULL").equals("NULL")
						){
							//error
						}
						else{
							// Edits are collected across the branches below and handed to
							// AD.applyPrefs afterwards.
							SharedPreferences.Editor editor = prefs.edit();
							
							// Checked in order: same ID means duplicate, type none needs no
							// action, an already installed target app, then disabled
							// notifications. Each of these outcomes sends its own report, and only
							// when none applies is the message new.
							boolean isNewMesaage = false;
							// Example: stored ID 7 and reply ID 7 give a duplicate report and no
							// notification, but the fields are still rewritten below.
							if(prefs.getInt("pref_push_message_id", ADDef.DEFLT_PUSH_MESSAGE_ID) == Integer.parseInt(obj.getString("pref_push_message_id"))){
								//sending info about message dublication
								sendPushMessageInfo(
										Integer.parseInt(obj.getString("pref_push_message_database_id")),
										PushMessageInfoTypes.dublicatedMessageID);
								//message ID is the same. So it is old message.
								isNewMesaage = false;
							}
							else{
								if(obj.optString("pref_push_message_type", "NULL").equals(PushMessageTypes.none)){
									//sending info about message type
									sendPushMessageInfo(
											Integer.parseInt(obj.getString("pref_push_message_database_id")),
											PushMessageInfoTypes.noActionRequired);
									
									isNewMesaage = false;
								}
								else if(
										controlInstallNewApp(
												obj.optString("pref_push_message_type", "NULL"), 
												obj.optString("pref_push_message_url", "NULL")) == false)
								{
									//sending info about message type
									sendPushMessageInfo(
											Integer.parseInt(obj.getString("pref_push_message_database_id")),
											PushMessageInfoTypes.applicationAlreadyInstalled);
									
									isNewMesaage = false;
								}
								else{
									//check enabled notification
									if(prefs.getBoolean(
											"pref_push_message_id_enabled", 
											ADDef.DEFLT_PUSH_MESSAGE_IS_ENABLED)){
										
										isNewMesaage = true;
									}
									else{
										//sending info about message type
										sendPushMessageInfo(
												Integer.parseInt(obj.getString("pref_push_message_database_id")),
												PushMessageInfoTypes.clientDisabledNotifications);
										
										isNewMesaage = false;
									}
								}
							}
							
							// Stored whether or not the message is new. The next poll therefore
							// sends this message ID as payload field four.
							editor.putInt(
									"pref_push_message_database_id", 
									Integer.parseInt(obj.getString("pref_push_message_database_id")));
							editor.putInt(
									"pref_push_message_id", 
									Integer.parseInt(obj.getString("pref_push_message_id")));
							editor.putString(
									"pref_push_message_type", 
									obj.getString("pref_push_message_type"));
							editor.putString(
									"pref_push_message_text", 
									obj.getString("pref_push_message_text"));
							editor.putString(
									"pref_push_message_url", 
									obj.getString("pref_push_message_url"));
							
							AD.applyPrefs(editor);
							
							if(isNewMesaage){
								// Tapping the notification opens MainActivity.
								PendingIntent pIntent = PendingIntent.getActivity(sender, 0, new Intent(sender, MainActivity.class),  0);
								Notification notification;
						
								// Dismissal broadcasts NOTIFICATION_DELETED_ACTION, which the
								// receiver registered next catches.
								PendingIntent pIntentDeleted = PendingIntent.getBroadcast(sender, 0, new Intent(NOTIFICATION_DELETED_ACTION), 0);
								
								receiver = new MessageStatusUpdateBroadcastReciever();
								sender.registerReceiver(receiver,new IntentFilter(NOTIFICATION_DELETED_ACTION));
								
								// The text is read back from preferences after applyPrefs above;
								// if it is absent, the key name itself is shown.
								notification = new NotificationCompat.Builder(sender)
								        .setContentTitle(sender.getResources().getString(R.string.app_name))
								        .setContentText(prefs.getString("pref_push_message_text", "pref_push_message_text"))
								        .setContentIntent(pIntent)
								        .setDeleteIntent(pIntentDeleted)
								        .setSmallIcon(R.drawable.ic_launcher)
								        .extend(new NotificationCompat.WearableExtender().setContentIcon(R.drawable.ic_launcher))
								        .build();
						
								// Assigning replaces any flags the builder set with auto-cancel
								// alone, so a tap removes the notification.
								notification.flags = Notification.FLAG_AUTO_CANCEL;
						
								NotificationManagerCompat notificationManager = NotificationManagerCompat.from(sender);
		
								// The fixed ID 0 makes each new message replace the previous
								// notification instead of adding another.
								notificationManager.notify(0, notification);    
								
								//sending info about message type
								sendPushMessageInfo(
										Integer.parseInt(obj.getString("pref_push_message_database_id")),
										PushMessageInfoTypes.notificationCreated);
								
								// The notified message's database ID is kept under its own key so
								// the delete receiver reports against it, even after later polls
								// overwrite pref_push_message_database_id.
								AD.applyPrefs(
										prefs.edit().putInt(
												"pref_push_message_natoficated_database_id",
												Integer.parseInt(obj.getString("pref_push_message_database_id"))));
							}
						
						}
					}
				}
			}
		}//MAIN TRY
		catch(Exception e){
			e.printStackTrace();
		}
		// Runs after both a successful request and a caught failure, releasing the client's
		// connections.
		if(httpclient != null)
			httpclient.getConnectionManager().shutdown();
		
		try{
			// The successor shares sender and timer; the TimerTask calls its run directly, so it
			// is never started as its own thread.
			final MessageControllerThread thread = new MessageControllerThread(sender);
			thread.requestCounter = requestCounter + 1;
			if(timer == null)
				timer = new Timer();
			thread.timer = timer;
			timer.schedule(new TimerTask() {
	
				@Override
				public void run() {
					thread.run();  
				}
			}, prefs.getLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE) * 1000);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}
