/*
 * Stand-in for the IM client library's ChatMessageEvent (not served by any registry here). Written
 * from the app's ChatMessageEventImpl: data pushed by the IM relay and the relay's error answers.
 * Both run on the main looper.
 */
package net.x52im.mobileimsdk.android.event;

public interface ChatMessageEvent {

	/**
	 * One message passed on by the relay: its fingerprint, the sender's user id, the data the
	 * sender gave to SendCommonDataAsync, and the sender's typeu.
	 */
	void onRecieveMessage(String fingerPrint, String fromUserId, String dataContent, int typeu);

	/**
	 * An error the relay answered with; 301 means the relay holds no login for this user (log in
	 * again).
	 */
	void onErrorResponse(int errorCode, String errorMsg);
}
