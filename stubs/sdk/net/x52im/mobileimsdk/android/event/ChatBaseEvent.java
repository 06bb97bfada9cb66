/*
 * Stand-in for the IM client library's ChatBaseEvent (the library is not served by any registry
 * here). Written from the app's ChatBaseEventImpl: the login answer and the loss of the link to the
 * IM relay. Both run on the main looper.
 */
package net.x52im.mobileimsdk.android.event;

public interface ChatBaseEvent {

	/**
	 * The relay's answer to a login: 0 accepted, any other value refused (the relay's retcode).
	 * Also called with 0 after the library logged in again on its own once a lost link came back.
	 */
	void onLoginResponse(int errorCode);

	/**
	 * The link to the relay was lost (the relay can't be reached); the library keeps trying to log
	 * in again with the last credentials.
	 */
	void onLinkClose(int errorCode);
}
