/*
 * Reports that a push notification was dismissed: the delete broadcast carries no message data, so
 * it reads the stored notified database id and sends a notificationDeleted report through the
 * controller. It then unregisters itself, so a later notification must register it again.
 */
package com.lanvilia.dmfa.service.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.structs.ADDef;
import com.lanvilia.dmfa.service.structs.PushMessageInfoTypes;

class NotificationDeletedReceiver extends BroadcastReceiver {
	final MessageControllerTask controller;
	
	NotificationDeletedReceiver(MessageControllerTask controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The instance returned is discarded.
		ApplicationModel.getInstance(controller.sender);
		// Replaces the controller's shared prefs field, which doInBackground also reads.
		controller.prefs = PreferenceManager.getDefaultSharedPreferences(controller.sender);


		// If no notification id was ever stored, the default notified id is reported.
		controller.sendPushMessageInfo(controller.prefs.getInt("pref_push_message_natoficated_database_id", ADDef.DEFLT_PUSH_MESSAGE_NOTIFICATED_DATABASE_ID), PushMessageInfoTypes.notificationDeleted);

		context.unregisterReceiver(this);
	}		
}
