/*
 * A background service that starts a MessageControllerTask on the thread pool when created and
 * cancels it with interruption when destroyed. START_STICKY asks the system to recreate the
 * service after it is killed, and binding is not offered.
 */
package com.lanvilia.dmfa.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.lanvilia.dmfa.service.tasks.MessageControllerTask;

public class PushService extends Service {
	private MessageControllerTask messageControllerTask;

	@Override
	public void onCreate() {
		super.onCreate();
		messageControllerTask = new MessageControllerTask(this);
		messageControllerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		messageControllerTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
