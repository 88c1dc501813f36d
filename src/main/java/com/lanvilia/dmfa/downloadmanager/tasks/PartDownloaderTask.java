/*
 * Downloads one byte range of owner.url into the shared target file at that range's offset, so
 * several instances can fill one file in parallel. Progress is kept in owner.downloadedSizes at
 * this part's index as bytes done since the range start, and a restarted instance resumes from
 * that value. A finished range calls owner.setCompleted with the part index. A cancel, a file that
 * cannot be opened or any exception calls owner.setInterupted instead, and the coordinating task
 * restarts parts whose status reads 2.
 */
package com.lanvilia.dmfa.downloadmanager.tasks;

import android.os.AsyncTask;

import com.lanvilia.dmfa.downloadmanager.DownloadItem;
import com.lanvilia.dmfa.main.common.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class PartDownloaderTask extends AsyncTask<String, Long, Long> {

    private DownloadItem owner;
	private long count = 0;
	private long startPos = 0;
	private long currPos = 0;
	private long endPos = 0;
	private String targetPath;
	private URLConnection conexion;
	private int downloaderId = 0;
	private int bufferSize = Integer.parseInt("1024");
	private boolean isInterupted = false;
	private long startTime;
	private long downloadSpeed;
	
	public PartDownloaderTask(DownloadItem owner, int downloaderId, int bufferSize, long downloadedSize, long startPosition, long endPosition) {
		this.owner = owner;
		this.downloaderId = downloaderId;
		this.bufferSize = bufferSize;
		this.startPos = startPosition;
		this.endPos = endPosition;
		// Resumes after what is already written; e.g. a start of 249 with 100 bytes done continues
		// at 349.
		this.currPos = startPosition + downloadedSize;
	}
	
	private static String targetPathIn(File folder, String name) throws IOException {
		String path = folder+"/"+name;
		String base = new File(folder+"/").getCanonicalPath();
		if(!base.endsWith(File.separator))
			base += File.separator;
		if(!new File(path).getCanonicalPath().startsWith(base))
			throw new IOException("File name points outside the download folder: "+name);
		return path;
	}
	
	@Override
	protected Long doInBackground(String... params) {
		
		isInterupted=false;
		InputStream input = null;
		RandomAccessFile output = null;
		try  {
			URL url = new URL(owner.url);
			conexion = url.openConnection();
			conexion.setRequestProperty("Accept-Charset","UTF-8");
			if(owner.cookie!=null && owner.cookie.length()>1)
				conexion.setRequestProperty("Cookie", owner.cookie);
			if(owner.userAgent!=null && owner.userAgent.length()>1)
				conexion.setRequestProperty("User-Agent", owner.userAgent);
			if(owner.referer!=null && owner.referer.length()>1)
				conexion.setRequestProperty("Referer", owner.referer);
			if(owner.auth!=null && owner.auth.length()>1)
				conexion.setRequestProperty("Authorization", "Basic "+Base64.encodeToString(owner.auth.getBytes(),0));
			
			// HTTP ranges are inclusive, so bytes=349-501 requests 153 bytes.
			conexion.setRequestProperty("Range", "bytes="+currPos+"-"+endPos);
			conexion.connect();
			// download the file
			
			// input stream to read file - with 8k buffer
			input = new BufferedInputStream(conexion.getInputStream());

			// Output stream to write file
			File SDCardRoot = new File(owner.parentFolder);
			if(!SDCardRoot.exists()) {
				SDCardRoot.mkdirs();
			}
			targetPath = targetPathIn(SDCardRoot, owner.fileName);
			// A file that cannot be opened reports the part as interrupted here instead of through
			// the outer catch.
			try {
				output = new RandomAccessFile(targetPath, "rw");
			} catch (FileNotFoundException e) {
				isInterupted = true;
				input.close();
				owner.setInterupted(downloaderId);
	        	return null;
			}
			// Each part writes at its own offset in the same file through its own handle.
			output.seek(currPos);
			owner.sdCardPath = targetPath;

			byte data[] = new byte[bufferSize];

			startTime=Calendar.getInstance().getTimeInMillis();
			downloadSpeed=0;
			while ((count = input.read(data)) != -1) {
				currPos += count;

				// writing data to file
				output.write(data, 0, (int)count);

				// updating progressbar value
				if(startTime+10<Calendar.getInstance().getTimeInMillis()) {
					owner.downloadedSizes.set(downloaderId, currPos - startPos);
				}

				// allow canceling
				if (isCancelled()) {
					isInterupted = true;
					input.close();
					output.close();
					owner.setInterupted(downloaderId);
		        	return null;
				}
			}
			if (isCancelled()) {
				isInterupted = true;
				input.close();
				output.close();
				owner.setInterupted(downloaderId);
	        	return null;
			}

			// closing streams
			input.close();
			output.close();
			// Reported only after both streams close, so completion follows a fully written range.
			owner.setCompleted(downloaderId);

			return currPos;
			
		} catch (Exception e) {
			// Any failure marks this part interrupted so that it can be restarted from its stored
			// size.
			e.printStackTrace();
			isInterupted = true;
			try {
				if(output!=null)
					output.close();
				if(input!=null)
					input.close();
			} catch (IOException ex) {
			}
			publishProgress(currPos);
			owner.setInterupted(downloaderId);
		}
		
		return currPos;
	}
	
}
