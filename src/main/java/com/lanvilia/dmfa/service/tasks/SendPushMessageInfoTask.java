/*
 * Sends one status report about a push message in the background. doInBackground joins the message
 * database ID, installation ID and action type with the separator, then encrypts and URL-encodes
 * the result. It appends this as the data parameter to the configured page and issues a GET. The
 * reply is read and not used, and the task returns null, so callers learn nothing about success.
 */
package com.lanvilia.dmfa.service.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.common.Crypt;
import com.lanvilia.dmfa.main.common.Installation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendPushMessageInfoTask extends AsyncTask<String, Void, Long>{
	//Variables
	private Context sender;
	private int message_db_id;
	private String action_type;
	SharedPreferences prefs;
	
	//Methods
	
	public SendPushMessageInfoTask(
			Context sender,
			int message_db_id,
			String action_type)
	{
		this.sender = sender;
		this.message_db_id = message_db_id;
		this.action_type = action_type;
	}
	
	/**
	 * Unlike the controller's copy, read errors are printed and swallowed, and the lines read so
	 * far are returned.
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
	
	@SuppressLint("NewApi")
	@Override
	protected Long doInBackground(String... params) {
		ApplicationModel appModel = ApplicationModel.getInstance(sender);
		prefs = PreferenceManager.getDefaultSharedPreferences(sender);
		String uniqueInstallationID = Installation.id(prefs);
		
		String pushMessageInfoPage = prefs.getString(
				"pref_app_send_push_message_info_page", 
				"http://push.example/php/service.php?cmd=pmi");

		// Example: database ID 42 gives "42#pdvs#" + installation ID + "#pdvs#" + action type,
		// before encryption.
		String data = "";
		
		data = data + String.valueOf(message_db_id);
		data = data + "#pdvs#" + uniqueInstallationID;
		data = data + "#pdvs#" + action_type;
		
		String sending_data = ""; 
		sending_data = Crypt.encrypt(data);
		try {
			sending_data = URLEncoder.encode(sending_data, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String targetURL = pushMessageInfoPage + "&data=" + sending_data;
		
		// Created before the try so the shutdown after the catch runs after both success and
		// failure.
		HttpClient httpclient = new DefaultHttpClient();
		HttpEntity entity = null;
		String httpText = "";
		try {
			HttpGet httpGet = new HttpGet(targetURL);
			HttpResponse response = httpclient.execute(httpGet);
			entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				// The body is read to end of stream before the stream is closed.
				httpText = convertStreamToString(instream);
				instream.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		// Null is returned on every path, and onPostExecute only calls super.
		return null;
	}
	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		
	}
}
