/*
 * Runs one download of owner.url in the background, either copying it as a single stream or
 * splitting it into PartDownloaderTask range requests. It treats the run as a resume when
 * owner.downloadedSizes already holds exactly parallelDownloadParts entries. On a first run, one
 * part streams straight to disk, while more parts first send a two-byte Range probe whose reply
 * chooses between a full copy and the split. When split, this task only launches the parts, then
 * polls every 10 ms until owner.completed, restarting parts whose owner.downloadedStatus reads 2.
 * The owner's size and status lists are the shared state that parts write and the UI callbacks
 * read.
 */
package com.lanvilia.dmfa.downloadmanager.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.lanvilia.dmfa.downloadmanager.DownloadItem;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStatus;
import com.lanvilia.dmfa.main.common.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The result is the byte total reached by the single-stream paths; progress values are Long but
 * onProgressUpdate reads the owner instead of them.
 */
public class FirstDownloaderTask extends AsyncTask<String, Long, Long> {

    /**
     * The download being served; its url, headers, folder, file name and per-part size and status
     * lists are read and written throughout.
     */
    private DownloadItem owner;
    /**
     * Part tasks started here; the resume branch appends restarted parts, while the fresh split
     * branch replaces the entry at the part's index.
     */
    public ArrayList<PartDownloaderTask> pdts = new ArrayList<PartDownloaderTask>();
	/**
	 * Bytes returned by the latest read; -1 ends each copy loop.
	 */
	private long count = 0;
	private String targetPath;
	/**
	 * Bytes written by the single-stream paths; on resume it starts from part 0's stored size, and
	 * it is the value doInBackground returns.
	 */
	private long total = 0;
	private URLConnection conexion;
	/**
	 * Default of 1024, replaced in the constructor; it sizes every read buffer and is passed on to
	 * each part.
	 */
	private int bufferSize = Integer.parseInt("1024");
	/**
	 * Set only by the catch block; onPostExecute uses it to choose the stopped status over the
	 * finished one.
	 */
	private boolean isInterupted = false;
	/**
	 * Number of byte ranges to split into; a value of 1 skips the range probe on a first run.
	 */
	private int parallelDownloadParts;
	
	public FirstDownloaderTask(DownloadItem downloadItem, int bufferSize, int parallelDownloadParts) {
		this.owner = downloadItem;
		this.bufferSize = bufferSize;
		this.parallelDownloadParts = parallelDownloadParts;
	}
	
	/**
	 * Builds folder/name and rejects a name whose canonical form leaves the folder, such as one
	 * with ../ in it; the IOException reaches the catch in doInBackground and the task ends
	 * stopped.
	 */
	private static String targetPathIn(File folder, String name) throws IOException {
		String path = folder+"/"+name;
		String base = new File(folder+"/").getCanonicalPath();
		// The trailing separator stops a sibling such as /dl2/x from passing a prefix test against
		// /dl.
		if(!base.endsWith(File.separator))
			base += File.separator;
		if(!new File(path).getCanonicalPath().startsWith(base))
			throw new IOException("File name points outside the download folder: "+name);
		return path;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected Long doInBackground(String... params) {
		
		// Cleared at each run so that an earlier failure does not mark this run stopped.
		isInterupted=false;
		InputStream input = null;
		RandomAccessFile output = null;
		try  {

			URL url = new URL(owner.url);
			
			// A resume is taken only when the stored per-part list matches the current part count.
			// After a single-stream copy the list holds one entry, so a later run with more parts
			// starts fresh.
			if(owner.downloadedSizes!=null && owner.downloadedSizes.size()!=0 && owner.downloadedSizes.size()==parallelDownloadParts) {	//If paused one
				// Seeds the returned total with what part 0 had already written.
				total = owner.downloadedSizes.get(0);
				//download the file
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
				// Asks for just the first two bytes. A server that honours ranges answers with
				// Content-Range and a two-byte body, which is how range support is detected.
				conexion.setRequestProperty("Range", "bytes=0-1");
				conexion.connect();
				
				// getting file length
				owner.fileSize = conexion.getContentLength();
				String contentRange = conexion.getHeaderField("Content-Range");
				conexion.getHeaderField("Accept-Ranges");
				
				// Ranges are used only when the reply starts with bytes 0-1/ and the body length
				// is 2; any other reply falls back to a full copy.
				if(contentRange!=null && contentRange.toLowerCase(Locale.getDefault()).startsWith("bytes 0-1/") && owner.fileSize==2) {
					// Takes the full size from after the slash, e.g. bytes 0-1/5000 gives 5000.
					owner.fileSize = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/')+1));
					// the parts open their own connections: the probe's is done
					if(conexion instanceof HttpURLConnection)
						((HttpURLConnection)conexion).disconnect();
					
					// Relaunches each unfinished part with its stored byte count, so it continues
					// where it stopped.
					for(int i=0;i<parallelDownloadParts;i++) {
						// A part whose status is 1 is skipped as done.
						if(owner.downloadedStatus.get(i)==1)
							continue;
						
						// Each part gets fileSize/parts bytes, widened by i on both sides and
						// clamped to the file. For 1000 bytes in 4 parts the ranges are 0-250,
						// 249-501, 498-752 and 747-1000, so neighbours overlap by a few bytes.
						long startSize = i*(owner.fileSize / parallelDownloadParts)-i;
						long endSize = i*(owner.fileSize / parallelDownloadParts)+owner.fileSize / parallelDownloadParts+i;
						if(startSize<0)
							startSize = 0;
						if(endSize>owner.fileSize)
							endSize = owner.fileSize;
						// Marked running before launch so the polling loop below does not restart
						// it.
						owner.downloadedStatus.set(i, Integer.valueOf(0));
						PartDownloaderTask pdt = new PartDownloaderTask(owner, i, bufferSize, owner.downloadedSizes.get(i), startSize, endSize);
						// From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the
						// pool executor is what lets the parts run in parallel.
						if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							pdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							pdt.execute();
						pdts.add(pdt);
					}
					
					// Keeps this task alive until owner.completed turns true, so onPostExecute
					// does not run while parts are still being supervised.
					while(true) {
						if(owner.completed==true)
							break;
						// restart the parts that got interrupted
				        for(int i=0; i<owner.downloadedStatus.size(); i++) {
				        	// Status 2 marks a stopped part; it is restarted with the same range
				        	// from its stored byte count.
				        	if(owner.downloadedStatus.get(i)==2) {
					        	long startSize = i*(owner.fileSize / parallelDownloadParts)-i;
								long endSize = i*(owner.fileSize / parallelDownloadParts)+owner.fileSize / parallelDownloadParts+i;
								if(startSize<0)
									startSize = 0;
								if(endSize>owner.fileSize)
									endSize = owner.fileSize;
								PartDownloaderTask pdt = new PartDownloaderTask(owner, i, bufferSize, owner.downloadedSizes.get(i), startSize, endSize);
								if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									pdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								else
									pdt.execute();
								pdts.add(pdt);
								// Reset to running so the next poll does not start the part a
								// second time.
								owner.downloadedStatus.set(i, 0);
				        	}
				        }
				        // A 10 ms pause between polls. publishProgress(0L) only triggers a
				        // refresh, since onProgressUpdate ignores its argument and reads the
				        // owner's totals.
				        Thread.sleep(10);
						publishProgress(0L);
					}
				} else {	//Partial download not supported, download the whole file again
					// The probe reply cannot feed the parts, so its connection is closed and the
					// whole file is fetched again from byte 0 without a Range header.
					if(conexion instanceof HttpURLConnection)
						((HttpURLConnection)conexion).disconnect();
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
					conexion.connect();
					
					// getting file length
					owner.fileSize = conexion.getContentLength();
					
					// input stream to read file - with 8k buffer
					input = new BufferedInputStream(conexion.getInputStream());

					// Output stream to write file
					File SDCardRoot = new File(owner.parentFolder);
					if(!SDCardRoot.exists()) {
						SDCardRoot.mkdirs();
					}
					// Throws if the name escapes the folder, which ends the run as stopped.
					targetPath = targetPathIn(SDCardRoot, owner.fileName);
					output = new RandomAccessFile(targetPath, "rw");
					// Writes from the start of the file because the whole body is fetched again.
					output.seek(0);

					byte data[] = new byte[bufferSize];

					owner.sdCardPath = targetPath;
					total = 0;
					// Collapses the bookkeeping to a single part so that progress and later
					// resumes see a single-stream download.
					owner.downloadedSizes.clear();
					owner.downloadedSizes.add(Long.valueOf(total));
					owner.downloadedStatus.clear();
					owner.downloadedStatus.add(0);

					// Copies until end of stream and keeps part 0's size current for progress and
					// resume.
					while ((count = input.read(data)) != -1) {
						total += count;

						// writing data to file
						output.write(data, 0, (int) count);

						// updating progressbar value
						owner.downloadedSizes.set(0, total);
						publishProgress(total);

						// allow canceling
						if (isCancelled()) {
							// A cancelled run returns null; AsyncTask then calls onCancelled
							// instead of onPostExecute, so neither finished nor stopped is set
							// here.
							input.close();
							output.close();
							return null;
						}
					}
					// Checked after the loop so that a cancel that lands on the final read is
					// still honoured.
					if (isCancelled()) {
						input.close();
						output.close();
						return null;
					}
					owner.finishTime = System.currentTimeMillis();
					// Reports part 0 to the owner as complete.
					owner.setCompleted(0);

					// closing streams
					input.close();
					output.close();
				}
				
			} else {
				
				// On a first run with one part there is no probe; the body is streamed straight
				// into the file.
				if(parallelDownloadParts==1) {
					//download the file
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
					conexion.connect();
					
					// getting file length
					owner.fileSize = conexion.getContentLength();
					
					// input stream to read file - with 8k buffer
					input = new BufferedInputStream(conexion.getInputStream());

					// Output stream to write file
					File SDCardRoot = new File(owner.parentFolder);
					if(!SDCardRoot.exists()) {
						SDCardRoot.mkdirs();
					}
					targetPath = targetPathIn(SDCardRoot, owner.fileName);
					output = new RandomAccessFile(targetPath, "rw");
					output.seek(0);

					byte data[] = new byte[bufferSize];

					owner.sdCardPath = targetPath;
					total = 0;
					owner.downloadedSizes.clear();
					owner.downloadedSizes.add(0,Long.valueOf(0));
					owner.downloadedStatus.clear();
					owner.downloadedStatus.add(0,0);
						
					while ((count = input.read(data)) != -1) {
						total += count;
						// writing data to file
						output.write(data,0,(int)count);

						// updating progressbar value
						owner.downloadedSizes.set(0, total);
						publishProgress(total);

						// allow canceling
						if (isCancelled()) {
							input.close();
							output.close();
							return null;
						}
					}
					if (isCancelled()) {
						input.close();
						output.close();
						return null;
					}
					owner.finishTime = System.currentTimeMillis();
					owner.setCompleted(0);

					// closing streams
					input.close();
					output.close();
				} else if(parallelDownloadParts>1) {	//If not paused yet multiple parts download is needed
					// check whether the file can be downloaded in multiple parts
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
					conexion.setRequestProperty("Range", "bytes=0-1");
					conexion.connect();
					
					// getting file length
					owner.fileSize = conexion.getContentLength();
					String contentRange = conexion.getHeaderField("Content-Range");
					conexion.getHeaderField("Accept-Ranges");
					
					// A server that ignores Range sends the whole body with no Content-Range, so
					// this response is read to the end as the full download without a second
					// request.
					if(contentRange == null && owner.fileSize>2) {
						//No partial download available
						// input stream to read file - with 8k buffer
						input = new BufferedInputStream(conexion.getInputStream());
						byte data[] = new byte[bufferSize];

						// Output stream to write file
						File SDCardRoot = new File(owner.parentFolder);
						if(!SDCardRoot.exists()) {
							SDCardRoot.mkdirs();
						}
						targetPath = targetPathIn(SDCardRoot, owner.fileName);
						output = new RandomAccessFile(targetPath, "rw");
						output.seek(0);
						total = 0;
						owner.sdCardPath = targetPath;
						owner.downloadedSizes.clear();
						owner.downloadedSizes.add(Long.valueOf(total));
						owner.downloadedStatus.clear();
						owner.downloadedStatus.add(0);

						while ((count = input.read(data)) != -1) {
							total += count;

							// writing data to file
							output.write(data, 0, (int) count);

							// updating progressbar value
							owner.downloadedSizes.set(0, total);
							publishProgress(total);

							// allow canceling
							if (isCancelled()) {
								input.close();
								output.close();
								return null;
							}
						}
						if (isCancelled()) {
							input.close();
							output.close();
							return null;
						}
						owner.finishTime = System.currentTimeMillis();
						owner.setCompleted(0);
						

						// closing streams
						input.close();
						output.close();
					} else if(!(contentRange != null && contentRange.toLowerCase(Locale.getDefault()).startsWith("bytes 0-1/") && owner.fileSize==2)) {	//If got partial download error
						//No partial download available (no range in the answer), or a range answer the parts cannot use: download the whole file again
						if(conexion instanceof HttpURLConnection)
							((HttpURLConnection)conexion).disconnect();
						// Reached when Content-Range is present but not in the bytes 0-1/ form
						// with a two-byte body, or when it is absent with a length of 2 or less. A
						// plain request then fetches the whole file.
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
						conexion.connect();
						
						// getting file length
						owner.fileSize = conexion.getContentLength();
						
						// input stream to read file - with 8k buffer
						input = new BufferedInputStream(conexion.getInputStream());
						byte data[] = new byte[bufferSize];

						// Output stream to write file
						File SDCardRoot = new File(owner.parentFolder);
						if(!SDCardRoot.exists()) {
							SDCardRoot.mkdirs();
						}
						targetPath = targetPathIn(SDCardRoot, owner.fileName);
						output = new RandomAccessFile(targetPath, "rw");
						output.seek(0);
						total = 0;
						owner.sdCardPath = targetPath;
						owner.downloadedSizes.clear();
						owner.downloadedSizes.add(Long.valueOf(total));
						owner.downloadedStatus.clear();
						owner.downloadedStatus.add(0);

						while ((count = input.read(data)) != -1) {
							total += count;

							// writing data to file
							output.write(data, 0, (int) count);

							// updating progressbar value
							owner.downloadedSizes.set(0, total);
							publishProgress(total);

							// allow canceling
							if (isCancelled()) {
								input.close();
								output.close();
								return null;
							}
						}
						if (isCancelled()) {
							input.close();
							output.close();
							return null;
						}
						owner.finishTime = System.currentTimeMillis();
						owner.setCompleted(0);

						// closing streams
						input.close();
						output.close();
					} else {	//If partial download is possible
						// The full size is parsed from after the slash of Content-Range, as on
						// resume.
						owner.fileSize = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/')+1));
						// the parts open their own connections: the probe's is done
						if(conexion instanceof HttpURLConnection)
							((HttpURLConnection)conexion).disconnect();
						// Fresh per-part lists get one zero size and status 0 for each part,
						// indexed by part id.
						owner.downloadedSizes.clear();
						owner.downloadedStatus.clear();
						for(int i=0;i<parallelDownloadParts;i++) {
							owner.downloadedSizes.add(Long.valueOf(0));
							owner.downloadedStatus.add(0);
						}
						
						for(int i=0;i<parallelDownloadParts;i++) {
							long startSize = i*(owner.fileSize / parallelDownloadParts)-i;
							long endSize = i*(owner.fileSize / parallelDownloadParts)+owner.fileSize /  parallelDownloadParts+i;
							if(startSize<0)
								startSize = 0;
							if(endSize>owner.fileSize)
								endSize = owner.fileSize;
							
							// New parts start with nothing downloaded.
							PartDownloaderTask pdt = new PartDownloaderTask(owner, i, bufferSize, 0, startSize, endSize);
							if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								pdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							else
								pdt.execute();
							pdts.add(pdt);
						}
						
						File SDCardRoot = new File(owner.parentFolder);
						if(!SDCardRoot.exists()) {
							SDCardRoot.mkdirs();
						}
						// Checks the file name before polling; each part opens and writes the file
						// itself.
						targetPath = targetPathIn(SDCardRoot, owner.fileName);

						while(true) {
							if(owner.completed==true)
								break;
							// restart the parts that got interrupted
					        for(int i=0; i<owner.downloadedStatus.size(); i++) {
					        	if(owner.downloadedStatus.get(i)==2) {
						        	long startSize = i*(owner.fileSize / parallelDownloadParts)-i;
									long endSize = i*(owner.fileSize / parallelDownloadParts)+owner.fileSize / parallelDownloadParts+i;
									if(startSize<0)
										startSize = 0;
									if(endSize>owner.fileSize)
										endSize = owner.fileSize;
									PartDownloaderTask pdt = new PartDownloaderTask(owner, i, bufferSize, owner.downloadedSizes.get(i), startSize, endSize);
									if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
										pdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									else
										pdt.execute();
									// Replaces the stopped task at this index instead of
									// appending, so pdts keeps one entry per part.
									pdts.set(i, pdt);
									owner.downloadedStatus.set(i, 0);
					        	}
					        }
							Thread.sleep(10);
							publishProgress(0L);
						}

					}
					
				}
				
			}
			
		} catch (Exception e) {
			// Any failure lands here, including a rejected file name or a parse error. The run is
			// marked interrupted so that onPostExecute sets the stopped status.
			e.printStackTrace();
			isInterupted = true;
			try {
				if(output!=null)
					output.close();
				if(input!=null)
					input.close();
			} catch (IOException ex) {
			}
			// Pushes a last size refresh before returning.
			publishProgress(total);
		}
		return total;
		
	}
	
	/**
	 * Runs on the UI thread after a normal or failed run but not after cancellation. A run without
	 * failure is shown as finished with its final size; otherwise it is shown as stopped.
	 */
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);

		if(isInterupted==false) {
			float fs = owner.fileSize;
			// getContentLength gives -1 when the length is unknown, so the bytes actually written
			// are shown instead.
			if(fs<0)
				fs = owner.getTotalDownloadSize();
			String szUnit="B";
			// Divides by 1024 up to three times; e.g. 1,572,864 bytes becomes 1536 KB, then 1.5
			// MB.
			if(fs>1024)
			{
				fs = fs/1024;
				szUnit="KB";
			}
			if(fs>1024)
			{
				fs = fs/1024;
				szUnit="MB";
			}
			if(fs>1024)
			{
				fs = fs/1024;
				szUnit="GB";
			}

			//Round the cell value with single decimal point numbers
			owner.progress = (((int)(fs * 10f)) / 10f)+szUnit;
			owner.updateView();
			
			owner.setStatus(DownloadStatus.finished);
			owner.updateViewFinished();
			
		} else {
			owner.setStatus(DownloadStatus.stoped);
			owner.updateViewStopped();
		}
	}
	
	/**
	 * Builds text such as 1.0/3.0MB, downloaded over total. The unit is chosen from the total and
	 * the downloaded figure is scaled with it, so both read in the same unit.
	 */
	protected void onProgressUpdate(Long... progress) {
		float fs = owner.fileSize;
		float rfs = owner.getTotalDownloadSize();
		// When the total is unknown, both figures show the downloaded size.
		if(fs<0) {
			rfs = owner.getTotalDownloadSize();
			fs = owner.getTotalDownloadSize();
		}
		String szUnit="B";
		if(fs>1024)
		{
			fs = fs/1024;
			rfs = rfs/1024;
			szUnit="KB";
		}
		if(fs>1024)
		{
			fs = fs/1024;
			rfs = rfs/1024;
			szUnit="MB";
		}
		if(fs>1024)
		{
			fs = fs/1024;
			rfs = rfs/1024;
			szUnit="GB";
		}

		//Round the cell value with single decimal point numbers 
		float rd = ((int)(fs * 10f))/ 10f;
		float rdp = ((int)(rfs * 10f))/ 10f;
		
		owner.progress = rdp+"/"+rd+szUnit;
		
		owner.updateView();
	}
	
}
