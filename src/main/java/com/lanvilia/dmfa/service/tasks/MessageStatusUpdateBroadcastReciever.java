/*
 * Reports that the user dismissed a push notification. When the delete broadcast arrives, it reads
 * the stored database ID of the last notified message, starts a notificationDeleted report through
 * SendPushMessageInfoTask, and then unregisters itself, so each registered instance reports at
 * most once.
 */
package com.lanvilia.dmfa.service.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.structs.ADDef;
import com.lanvilia.dmfa.service.structs.PushMessageInfoTypes;

public class MessageStatusUpdateBroadcastReciever extends BroadcastReceiver {
	/**
	 * Uses the thread-pool executor on HONEYCOMB and later and execute otherwise; errors are
	 * printed and swallowed.
	 */
	private void sendPushMessageInfo(
			Context sender,
			int message_db_id,
			String action_type){
		try{
			SendPushMessageInfoTask task = new SendPushMessageInfoTask(
					sender,
					message_db_id,
					action_type);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null);
	         }
			else{
	        	 task.execute(new String[]{null});
	         }
		}
		catch(Exception e){
			e.printStackTrace();
		}
    }
	
    @Override
    public void onReceive(Context sender, Intent intent) {
    	ApplicationModel appModel = ApplicationModel.getInstance(sender);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sender);
        // If no notified ID was ever stored, the ADDef default is reported.
        sendPushMessageInfo(
				sender,
				prefs.getInt("pref_push_message_natoficated_database_id", ADDef.DEFLT_PUSH_MESSAGE_NOTIFICATED_DATABASE_ID), 
				PushMessageInfoTypes.notificationDeleted);
        sender.unregisterReceiver(this);
    }
}
