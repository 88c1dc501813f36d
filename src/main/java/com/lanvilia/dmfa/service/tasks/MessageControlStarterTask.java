/*
 * Starts the push-message controller from an AsyncTask, so the controller's work runs off the main
 * thread; the task returns null and adds nothing after it finishes.
 */
package com.lanvilia.dmfa.service.tasks;

import android.os.AsyncTask;

import com.lanvilia.dmfa.service.PushService;

public class MessageControlStarterTask extends AsyncTask<String, Long, Long> {

	private PushService sender;
	
	public MessageControlStarterTask(PushService sender) {
		this.sender = sender;
	}
	
	@Override
	protected Long doInBackground(String... params) {
		MessageControllerThread messageControllerThread = new MessageControllerThread(sender);
		
		// run() is called directly, not through start(), so the controller executes on this task's
		// worker thread and doInBackground returns only after run() returns.
		messageControllerThread.run();
		
		return null;
	}
    
    
    @Override
    protected void onPostExecute(final Long result) {
        super.onPostExecute(result);
    }
}
