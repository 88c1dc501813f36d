package com.lanvilia.dmfa.downloadmanager.structs;

import com.lanvilia.dmfa.filemanager.structs.FileTypes;

/**
 * This class contains the main information of a downloaded object.
 */
public class DownloadStartData {

    /**
     * Simple constructor for the class.
     */
	public DownloadStartData() {
		
	}

	
	/** The remote url of the object. */
	public String url = null;
	
	/** Simple name of the downloaded file. */
	public String fileName = null;
	
	/** The type of the downloaded object. */
	public FileTypes fileType = null;
	
	/** Cookie session for browsing a resource. */
	public String cookie = null;
	
	/** Auth request. */
	public String auth = null;
	
	/** The last visited page, sent as referer when downloading the url. */
	public String referer = null;
	
	/** Requested user agent of the url resource. */
	public String userAgent =  null;
	
	/** Size of the remote resource. */
	public long fileSize = 0;
	
	/** Source point of the DownloadStartData. */
	public DownloadStartDataType type = DownloadStartDataType.none;
	
	/** Flag used to mark if this resource was not seen yet. */
	public boolean unseen = true;
	
	/**
	 * String concatenation prints a null field as "null", so an entry without a file name shows as
	 * "null (" followed by the url and ")".
	 */
	@Override
	public String toString() {
		return fileName+" ("+url+")";
	}
	

}
