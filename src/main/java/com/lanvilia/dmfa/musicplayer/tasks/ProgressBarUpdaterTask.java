/*
 * A background loop that, about once a second until cancelled or interrupted, calls
 * publishProgress so that ApplicationModel.progressBarUpdate runs on the UI thread.
 */
package com.lanvilia.dmfa.musicplayer.tasks;

import android.os.AsyncTask;

import com.lanvilia.dmfa.main.ApplicationModel;

public class ProgressBarUpdaterTask extends AsyncTask<Void, Void, Void> {
	ApplicationModel aModel;

	public ProgressBarUpdaterTask(ApplicationModel aModel) {
		this.aModel = aModel;
	}

	@Override
	protected Void doInBackground(Void... params) {
		while (!isCancelled()) {
			publishProgress();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt, such as cancel(true) delivers during the sleep, ends the loop.
				break;
			}
		}
		return null;
	}

	// runs on the UI thread
	@Override
	protected void onProgressUpdate(Void... values) {
		aModel.progressBarUpdate();
	}

}
