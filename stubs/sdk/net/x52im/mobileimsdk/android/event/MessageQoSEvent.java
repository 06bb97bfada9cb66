/*
 * Stand-in for the IM client library's MessageQoSEvent (not served by any registry here). Written
 * from the app's MessageQoSEventImpl: the outcome of each message sent with a fingerprint. Both run
 * on the main looper.
 */
package net.x52im.mobileimsdk.android.event;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import java.util.ArrayList;

public interface MessageQoSEvent {

	/**
	 * Messages the relay did not acknowledge within the library's send timeout (all retries used).
	 */
	void messagesLost(ArrayList<Protocal> lostMessages);

	/**
	 * The relay acknowledged the message with this fingerprint (it has stored and passed it on).
	 */
	void messagesBeReceived(String fingerPrint);
}
