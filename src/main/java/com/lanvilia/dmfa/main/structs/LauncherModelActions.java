/*
 * Kinds of event carried in ObserverData.mAction.
 */
package com.lanvilia.dmfa.main.structs;

public enum LauncherModelActions
{
	downloadFinished,
	downloadUpdate,
	fileThumbImageUpdate,
	homePageUpdated,
	mainActivityDatasLoaded,
	musicPlayerClearList,
	musicPlayerProgressUpdate,
	startNewDownloadWithFileNameReader
}
