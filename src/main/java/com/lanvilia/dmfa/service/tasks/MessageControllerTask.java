/*
 * Polls a push-message server in a loop on a background thread until the task is cancelled, and
 * turns qualifying replies into a notification. Each pass reads the refresh rate from shared
 * preferences, waits out any remaining interval, joins device and usage values with "#pdvs#",
 * encrypts and URL-encodes them into the request, then decrypts and parses the JSON reply. Reply
 * fields are written back to preferences, so the stored message id and refresh rate from one pass
 * shape the next request. Outcomes are reported through sendPushMessageInfo, and
 * NotificationDeletedReceiver later reports a dismissed notification through the same method.
 */
package com.lanvilia.dmfa.service.tasks;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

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
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MessageControllerTask extends AsyncTask<String, Long, Long> {

	/**
	 * Context for preferences, the package manager, system services and notifications;
	 * package-private so NotificationDeletedReceiver can reach it.
	 */
	PushService sender;

	public MessageControllerTask(PushService sender) {
		this.sender = sender;
	}

	/**
	 * Assigned at the start of doInBackground and reassigned by NotificationDeletedReceiver, so
	 * both share this field.
	 */
	SharedPreferences prefs;
	private String httpText = "";
	/**
	 * Millisecond timestamp taken just before the previous request.
	 */
	private long lastTime = 0;
	/**
	 * Counts passes for the life of this task and is sent as the last serial field.
	 */
	private long requestCounter = 0;
	/**
	 * The delete PendingIntent and the IntentFilter both use this action, so they must stay equal
	 * or dismissals are never received.
	 */
	private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
	/**
	 * One receiver per task, registered each time a notification is shown; it unregisters itself
	 * after it fires.
	 */
	private final BroadcastReceiver receiver = new NotificationDeletedReceiver(this);

	/**
	 * Returns false only when the type is installNewApp, the URL splits on "#pdvs#" into at least
	 * two parts, and the first part matches an installed package; with "com.x.y#pdvs#Y" and
	 * com.x.y installed the result is false, while any other type or a URL without the separator
	 * gives true.
	 */
	private boolean controlInstallNewApp(String pushMessageType, String pushMessageURL) {
		boolean allowNotification = true;
		
		if (pushMessageURL.contains("#pdvs#")) {
			String[] pushMessageURLParts = pushMessageURL.split("#pdvs#");
			
			// split drops trailing empty strings, so "pkg#pdvs#" yields one part and the
			// notification stays allowed.
			if (pushMessageURLParts.length >= 2) {
				String appPackageName = pushMessageURLParts[0];
				String appName = pushMessageURLParts[1];
				
				if (pushMessageType.equals(PushMessageTypes.installNewApp)) {
					final PackageManager pm = sender.getPackageManager();
					List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
					allowNotification = true;
										
					for (int i = 0; i < applications.size(); i++) {
						
						if (applications.get(i).packageName.equals(appPackageName)) {
							allowNotification = false;
						}
					}
				}
			}
		}
		
		return allowNotification;
	} 


	/**
	 * Starts a SendPushMessageInfoTask without waiting for it; on API 11 and later it goes to the
	 * thread pool rather than the default serial executor, where it would queue behind other
	 * tasks. Exceptions are only printed, so a failed report never stops polling.
	 */
	final void sendPushMessageInfo(int messageID, String messageInfoType) {
		try {
			SendPushMessageInfoTask task = new SendPushMessageInfoTask(sender, messageID, messageInfoType);

			if (Build.VERSION.SDK_INT >= 11) {task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);}
			else {task.execute((String) null);}
		}
		catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Reads UTF-8 lines through an 8 KB buffer and ends every line with "\n", so "a\r\nb" becomes
	 * "a\nb\n"; a null stream gives "". The stream is closed in finally and read errors are
	 * rethrown.
	 */
	public String convertStreamToString(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();

		if (is != null) {
			String line;

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);

				while ((line = reader.readLine()) != null) {sb.append(line).append("\n");}
			} 
			catch (Exception e) {e.printStackTrace(); throw e;} 
			finally {
				is.close();
			}
		}

		return sb.toString();
	}

	@Override protected Long doInBackground(String... params) {
		InputStream iS;
		HttpResponse response;
		boolean pushMessageEnabled;
		long refreshRate;


		ApplicationModel appModel = ApplicationModel.getInstance(sender);
		prefs = PreferenceManager.getDefaultSharedPreferences(sender);
		String deviceID = Installation.id(prefs);
		// Zero makes the first pass's interval check fail, so the first request goes out without
		// waiting.
		lastTime = 0;


		do {
			requestCounter += 1;

			refreshRate = prefs.getLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE);

			// The rate is in seconds; anything below 10 is replaced by the default and persisted,
			// which also keeps the sleeps below from being zero or negative.
			if (refreshRate < 10) {
				refreshRate = ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE;
				AD.applyPrefs(prefs.edit().putLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE));
			}

			if (Calendar.getInstance().getTimeInMillis() < (lastTime + (refreshRate * 1000))) {
				// Example: rate 60 and a request 20000 ms ago give 60000 - 20000 = 40000 ms; the
				// check below rereads the stored rate and skips waits of a full interval or more.
				long waitTime = ((refreshRate * 1000) - (Calendar.getInstance().getTimeInMillis() - lastTime));

				if (waitTime > 0 && waitTime < prefs.getLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE) * 1000) {
					try {Thread.sleep(waitTime);}
					catch (Exception e) {e.printStackTrace();}
				}
			}

			int browsedPageCount = prefs.getInt("pref_browser_browsed_page_count", ADDef.DEFLT_BROWSER_BROWSED_PAGE_COUNT);
			int playedMusicCount = prefs.getInt("pref_music_played_music_count", ADDef.DEFLT_MUSIC_PLAYED_MUSIC_COUNT);

			// Stamped before the request, so the interval is measured from the start of each
			// request.
			lastTime = Calendar.getInstance().getTimeInMillis();

			HttpClient httpClient = new DefaultHttpClient();
			HttpEntity resEntity;
			String myDeviceSerial = "";
			String pushServicePage = prefs.getString("pref_app_push_service_page", "http://push.example/php/service.php?cmd=ps");

			// Fifteen fields in fixed order: version, publishing name, publishing type, stored
			// message id, installation id, device name, serial, refresh rate, download count,
			// browsed pages, played music, open count, last open time, Play Services status,
			// request counter; their positions are set only by this order.
			myDeviceSerial += getVersion();
			myDeviceSerial += ("#pdvs#" + prefs.getString("pref_app_publishing_name", ADDef.DEFLT_APP_PUBLISHING_NAME));
			myDeviceSerial += ("#pdvs#" + prefs.getString("pref_app_publishing_type", ADDef.DEFLT_APP_PUBLISHING_TYPE));
			myDeviceSerial += ("#pdvs#" + prefs.getInt("pref_push_message_id", ADDef.DEFLT_PUSH_MESSAGE_ID));
			myDeviceSerial += ("#pdvs#" + deviceID);
			myDeviceSerial += ("#pdvs#" + getMyDeviceName());
			myDeviceSerial += ("#pdvs#" + getDeviceSerial());
			myDeviceSerial += ("#pdvs#" + prefs.getLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE));
			myDeviceSerial += ("#pdvs#" + prefs.getInt("pref_download_downloaded_item_count", ADDef.DEFLT_DOWNLOAD_DOWNLOADED_ITEM_COUNT));
			myDeviceSerial += ("#pdvs#" + browsedPageCount);
			myDeviceSerial += ("#pdvs#" + playedMusicCount);
			myDeviceSerial += ("#pdvs#" + prefs.getInt("pref_app_open_count", ADDef.DEFLT_APP_OPEN_COUNT));
			myDeviceSerial += ("#pdvs#" + prefs.getLong("pref_app_last_open_time", ADDef.DEFLT_APP_LAST_OPEN_TIME));
			myDeviceSerial += ("#pdvs#" + GooglePlayServicesChecker.getGooglePlayServicesStatus(sender));
			myDeviceSerial += ("#pdvs#" + requestCounter);
			myDeviceSerial = Crypt.encrypt(myDeviceSerial);

			// The encrypted text is URL-encoded for use as a query value; if encoding fails the
			// unencoded text is sent.
			try {myDeviceSerial = URLEncoder.encode(myDeviceSerial, "UTF-8");} 
			catch (UnsupportedEncodingException e) {e.printStackTrace();}

			String serverURL = pushServicePage + "&data_v3=" + myDeviceSerial;

			try {
				NetworkInfo.State mobileNetworkState = null;
				NetworkInfo.State wifiNetworkState = null;
				// A request goes out only when Wi-Fi is connected or connecting, or when the
				// mobile-network preference is on and mobile is connected or connecting; missing
				// network info leaves a state null, which counts as not connected.
				ConnectivityManager connectivityManager = (ConnectivityManager) sender.getSystemService(Context.CONNECTIVITY_SERVICE);

				if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {wifiNetworkState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();}
				if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {mobileNetworkState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();}


				// Check on Mobile/WiFi Network Availabillity
				if ((wifiNetworkState == NetworkInfo.State.CONNECTED || wifiNetworkState == NetworkInfo.State.CONNECTING ||
					appModel.appData.appPrefs.getBoolean("pref_download_is_mobile_network_enabled", ADDef.DEFLT_DOWNLOAD_IS_MOBILE_NETWORK_ENABLED)) &&
					(wifiNetworkState == NetworkInfo.State.CONNECTED || wifiNetworkState == NetworkInfo.State.CONNECTING ||
					mobileNetworkState == NetworkInfo.State.CONNECTED || mobileNetworkState == NetworkInfo.State.CONNECTING)) {


				HttpGet httpGet = new HttpGet(serverURL);
				Log.d("push_debug", serverURL);
				response = httpClient.execute(httpGet);
				resEntity = response.getEntity();

				if (resEntity != null) {
					iS = resEntity.getContent();
					httpText = convertStreamToString(iS);
					Log.d("push_debug", httpText);

					// That exact reply is neither decrypted nor parsed; any other body is
					// decrypted before use.
					if (!httpText.equals("No input file specified.")) {httpText = Crypt.decrypt(httpText);}

					iS.close();

					publishProgress(0L);

					if (!httpText.equals("No input file specified.")) {
						Log.d("push_debug", httpText);
						JSONObject obj = new JSONObject(httpText);
						// Reset for each reply so only a reply that passes every check below shows
						// a notification.
						pushMessageEnabled = false;


						// optString returns "NULL" for a missing key, so a key whose value is the
						// text "NULL" is treated as missing too.
						if (!obj.optString("pref_push_message_id", "NULL").equals("NULL") &&
								!obj.optString("pref_push_message_type", "NULL").equals("NULL") &&
								!obj.optString("pref_push_message_text", "NULL").equals("NULL") &&
								!obj.optString("pref_push_message_url", "NULL").equals("NULL")) {

							SharedPreferences.Editor prefsEditor = prefs.edit();


							// Check Dublicated Push Message ID
							if (prefs.getInt("pref_push_message_id", ADDef.DEFLT_PUSH_MESSAGE_ID) != Integer.parseInt(obj.getString("pref_push_message_id"))) {

								if (!obj.optString("pref_push_message_type", "NULL").equals(PushMessageTypes.none)) {

									if (controlInstallNewApp(obj.optString("pref_push_message_type", "NULL"), obj.optString("pref_push_message_url", "NULL"))) {
										
										if (prefs.getBoolean("pref_push_message_id_enabled", ADDef.DEFLT_PUSH_MESSAGE_IS_ENABLED)) {
											pushMessageEnabled = true;
										}
										else {sendPushMessageInfo(Integer.parseInt(obj.getString("pref_push_message_database_id")), PushMessageInfoTypes.clientDisabledNotifications);}
									}
									else {sendPushMessageInfo(Integer.parseInt(obj.getString("pref_push_message_database_id")), PushMessageInfoTypes.applicationAlreadyInstalled);}
								}
								else {sendPushMessageInfo(Integer.parseInt(obj.getString("pref_push_message_database_id")), PushMessageInfoTypes.noActionRequired);}
							}
							else {sendPushMessageInfo(Integer.parseInt(obj.getString("pref_push_message_database_id")), PushMessageInfoTypes.dublicatedMessageID);}


							// Stored even for rejected or duplicate replies, so the next request
							// carries this id. A missing or non-numeric database id or refresh
							// rate throws here before apply, so nothing from that reply is saved
							// and the pass jumps to the catch.
							prefsEditor.putInt("pref_push_message_database_id", Integer.parseInt(obj.getString("pref_push_message_database_id")));
							prefsEditor.putInt("pref_push_message_id", Integer.parseInt(obj.getString("pref_push_message_id")));
							prefsEditor.putString("pref_push_message_type", obj.getString("pref_push_message_type"));
							prefsEditor.putString("pref_push_message_text", obj.getString("pref_push_message_text"));
							prefsEditor.putString("pref_push_message_url", obj.getString("pref_push_message_url"));
							prefsEditor.putLong("pref_push_message_refresh_rate", Long.parseLong(obj.getString("pref_push_message_refresh_rate")));
							AD.applyPrefs(prefsEditor);
						} 


						// Notifications Push Message
						if (pushMessageEnabled) {
							NotificationCompat.Builder builder;
							Notification notification;
							// Request code and flags are 0 for both PendingIntents.
							PendingIntent notificationPendingIntent = PendingIntent.getActivity(sender, 0, new Intent(sender, MainActivity.class), 0);
							PendingIntent notificationDeletedIntent = PendingIntent.getBroadcast(sender, 0, new Intent(NOTIFICATION_DELETED_ACTION), 0);

							// Registered before notify so a dismissal of this notification is
							// caught.
							sender.registerReceiver(receiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));

							builder = new NotificationCompat.Builder(sender)
							.setContentTitle(sender.getResources().getString(R.string.app_name))
							.setContentText(prefs.getString("pref_push_message_text", "pref_push_message_text"))
							.setContentIntent(notificationPendingIntent)
							.setDeleteIntent(notificationDeletedIntent)
							.setSmallIcon(R.drawable.ic_launcher)
							.extend(new NotificationCompat.WearableExtender().setContentIcon(R.drawable.ic_launcher));

							notification = builder.build();// Builds the notification.

							// Plain assignment replaces every flag build() set, leaving only
							// auto-cancel so a tap removes the notification.
							notification.flags = Notification.FLAG_AUTO_CANCEL;
							// Id 0 is used for every message, so a new notification replaces the
							// one shown before.
							NotificationManagerCompat.from(sender).notify(0, notification);
							sendPushMessageInfo(Integer.parseInt(obj.getString("pref_push_message_database_id")), PushMessageInfoTypes.notificationCreated);
							// Saved so the delete receiver can report which message was dismissed.
							AD.applyPrefs(prefs.edit().putInt("pref_push_message_natoficated_database_id", Integer.parseInt(obj.getString("pref_push_message_database_id"))));
						}
					}
				}
				}
			} 
			catch (Exception e) {e.printStackTrace();}
			// A new client is made each pass, so its connections are shut down here.
			httpClient.getConnectionManager().shutdown();


			// Reread so a refresh rate just stored from the reply takes effect now; a rate of 300
			// sleeps 300000 ms.
			Long pushMessageDataRefreshRate = prefs.getLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE);
			if (pushMessageDataRefreshRate < 10) {
				pushMessageDataRefreshRate = ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE;
				AD.applyPrefs(prefs.edit().putLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE));
			}

			// cancel(true) interrupts this sleep; with cancel(false) the loop ends only after the
			// interval passes.
			try {Thread.sleep(pushMessageDataRefreshRate * 1000);}
			catch (Exception e) {e.printStackTrace();}

		} while (!isCancelled());

		return null;
	}

	/**
	 * Lowercased Build.SERIAL on Gingerbread and later, "NULL" below it.
	 */
	public  String getDeviceSerial() {	
		String myDeviceSerial = "NULL";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {myDeviceSerial = Build.SERIAL.toLowerCase();}

		return myDeviceSerial;
	}

	/**
	 * Joins lowercased manufacturer, brand, model and product with "_" and URL-encodes the result,
	 * so "Acme", "acme", "X 1", "x1" give "acme_acme_x+1_x1"; if encoding throws, spaces become
	 * "_" instead.
	 */
	public String getMyDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String brand = Build.BRAND;
		String model = android.os.Build.MODEL;
		String product = android.os.Build.PRODUCT;
		String myDeviceName = manufacturer.toLowerCase() + "_" + brand.toLowerCase() + "_" + model.toLowerCase() + "_" + product.toLowerCase();

		try {myDeviceName = URLEncoder.encode(myDeviceName, "UTF-8");} 
		catch (Exception e) {myDeviceName = myDeviceName.replace(" ", "_"); e.printStackTrace();}

		return myDeviceName;
	}

	/**
	 * Own package's versionCode, or 431 when the package lookup throws NameNotFoundException.
	 */
	public int getVersion() {
		int version = 431;

		try {version = sender.getPackageManager().getPackageInfo(sender.getPackageName(), 0).versionCode;}
		catch (PackageManager.NameNotFoundException e) {}

		return version;
	}


	@Override
	protected void onPostExecute(final Long result) {
		super.onPostExecute(result);
	}
}
