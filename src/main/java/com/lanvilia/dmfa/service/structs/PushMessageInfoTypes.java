/*
 * String codes whose values equal their field names, naming push results such as
 * notificationCreated, dublicatedMessageID or clientDisabledNotifications.
 */
package com.lanvilia.dmfa.service.structs;

public class PushMessageInfoTypes {

	public static final String applicationAlreadyInstalled = "applicationAlreadyInstalled";
	public static final String clientDisabledNotifications = "clientDisabledNotifications";
	public static final String dublicatedMessageID = "dublicatedMessageID";
	public static final String noActionRequired = "noActionRequired";
	public static final String notificationCreated = "notificationCreated";
	public static final String notificationDeleted = "notificationDeleted";

}
