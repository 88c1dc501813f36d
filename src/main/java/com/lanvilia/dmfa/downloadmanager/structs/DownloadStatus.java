package com.lanvilia.dmfa.downloadmanager.structs;

/**
 * This class contains the existing possibilities of a download task.
 */
public enum DownloadStatus {

	/** The default idle status of a task. */
	awake,
	
	/** An action during creation of a task, like from URL. */
	initialized,
	
	/** When task gone into preparation. */
	started,
	
	/** During downloading phase. */
	downloading,
	
	/** When a not completed downloading task gone into stopping phase. */
	stoped,
	
	/** Completed task. */
	finished,
	
	/** Deleted or deleting task. */
	deleted,
	
}
