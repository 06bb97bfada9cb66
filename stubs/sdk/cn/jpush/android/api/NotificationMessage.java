/*
 * Stand-in for JPush's notification message (the JPush Android SDK is served by no registry here).
 * It carries the one field the app reads: the extras JSON that the server attached.
 */
package cn.jpush.android.api;

public class NotificationMessage {
	public String notificationExtras;

	public NotificationMessage(String notificationExtras) {
		this.notificationExtras = notificationExtras;
	}
}
