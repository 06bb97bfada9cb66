/*
 * Stand-in for the Huawei push message (HMS comes from Huawei's own repository, which is not
 * reachable here): its data payload and, for notification messages, the notification body.
 */
package com.huawei.hms.push;

public class RemoteMessage {
	private final String data;
	private final Notification notification;

	/**
	 * notificationBody null makes a data-only message.
	 */
	public RemoteMessage(String data, String notificationBody) {
		this.data = data;
		this.notification = notificationBody != null ? new Notification(notificationBody) : null;
	}

	public String getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
