/*
 * Sends one GET request in the background that reports a downloaded file's name, URL, type and
 * size, together with the stored publishing type. The constructor captures the four file values.
 * doInBackground reads the target page and the publishing type from the application preferences
 * and joins all five values with the #pdvs# separator. It then passes the text through
 * Crypt.encrypt, URL-encodes it and appends it as the data parameter. The response body is read
 * into httpText through convertStreamToString, and the task always returns null.
 */
package com.lanvilia.dmfa.downloadmanager.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.common.Crypt;
import com.lanvilia.dmfa.main.structs.ADDef;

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

/**
 * This task sends the download file info to the server. Current publishing type,
 * download file name, url, type and size are included, encrypted.
 */
public class SendDownloadInfoTask extends AsyncTask<String, Integer, Long> {
	/**
	 * Supplies the preference store read in doInBackground, so it must be non-null before the task
	 * runs.
	 */
	private ApplicationModel appModel = null;
	
	private String httpTextCrypted = "";
	/**
	 * Holds the body of the server response, and stays empty when no entity came back or the
	 * request failed.
	 */
	private String httpText = "";
	
	/**
	 * File name to send info
	 */
	private String fileName = "";
	/**
	 * file url to send info
	 */
	private String fileUrl = "";
	/**
	 * file type to send info
	 */
	private String fileType = "";
	/**
	 * File size to send info
	 */
	private String fileSize = "";
	
	/**
	 * Values are stored as given and later joined by string concatenation, so a null argument
	 * appears as the text null in the payload.
	 */
	public SendDownloadInfoTask(ApplicationModel appMdl, String fileNameStr, String fileUrlStr, String fileTypeStr, String fileSizeStr) {
		this.appModel = appMdl;
		this.fileName = fileNameStr;
		this.fileUrl = fileUrlStr;
		this.fileType = fileTypeStr;
		this.fileSize = fileSizeStr;
	}
	
	/**
	 * Reads the stream line by line and appends a newline after each line, so a non-empty result
	 * always ends with a newline and CRLF endings become LF. A null stream yields an empty string.
	 * A read error is printed and the text read so far is returned, and the stream is closed in
	 * the finally block either way.
	 */
	public String convertStreamToString(InputStream is) throws IOException{
		String result = "";
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"), 8192);
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				is.close();
			}

			result = sb.toString();
		}
		return result;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected Long doInBackground(String... param) {
		// Both values fall back to built-in defaults when the preferences hold no entry.
		String sendInfoServerPage = appModel.appData.appPrefs.getString("pref_app_send_download_info_page", "http://stats.example/php/info.php?cmd=di");
		String additionalParam = ""+appModel.appData.appPrefs.getString("pref_app_publishing_type", ADDef.DEFLT_APP_PUBLISHING_TYPE);

		String serverRequestUrl = "";
				
		// With publishing type P, name a.zip, url U, type zip and size 1024, the plain payload is
		// P#pdvs#a.zip#pdvs#U#pdvs#zip#pdvs#1024, five fields in a fixed order.
		additionalParam += "#pdvs#"+fileName;
		additionalParam += "#pdvs#"+fileUrl;
		additionalParam += "#pdvs#"+fileType;
		additionalParam += "#pdvs#"+fileSize;
		
		
		additionalParam = Crypt.encrypt(additionalParam);
		
		try {
			// Encoding is needed because the encrypted text goes into a query string; if UTF-8
			// were unsupported, the unencoded text would be sent instead.
			additionalParam = URLEncoder.encode(additionalParam, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The data is joined with an ampersand, so the configured page must already carry a query
		// part, as the default one does.
		serverRequestUrl = sendInfoServerPage + "&data="+additionalParam;
		
		HttpClient client = new DefaultHttpClient();
		HttpGet getReq = null;
		// A network or reading failure is only printed, and the connection manager is still shut
		// down below.
		try{
			getReq = new HttpGet(serverRequestUrl);
			HttpResponse response = client.execute(getReq);
			HttpEntity entity = response.getEntity();
			if(entity != null)
			{
				InputStream iStream = entity.getContent();
				httpText = convertStreamToString(iStream);
				iStream.close();
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		// Each task creates its own client, so shutting it down here releases only this request's
		// connections.
		client.getConnectionManager().shutdown();
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
	}
}
