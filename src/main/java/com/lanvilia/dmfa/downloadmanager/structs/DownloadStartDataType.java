package com.lanvilia.dmfa.downloadmanager.structs;

/**
 * This class contains the list of sources of a downloaded object.
 */
public enum DownloadStartDataType {

	/** No source given. */
	none,
	
	/** The url given at first launch. */
	firstUrl,
	
	/** Read from external preferences. */
	externalPrefsRead,
	
	/** An url clicked in the browser. */
	browserUrlClick,
	
	/** An url caught by the browser. */
	browserUrlCatch,
	
	/** A resource loaded by the browser. */
	browserResourceLoad,
	
	/** A new download added in the downloader. */
	downloaderNew,
	
	/** An url sent from an external app. */
	externalFromApp,
	
}
