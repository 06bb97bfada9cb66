/*
 * Stand-in for the IM client library (net.x52im.mobileimsdk; no registry here serves it). It keeps
 * the library's shape as far as the app uses it (LocalDataSender, the three event interfaces,
 * Protocal) and carries the messages over HTTP to an IM relay that runs in the stand-in backend,
 * on the app's own server setting (RequestURL.url, given by IMClientManager through
 * setServerAddress; http://127.0.0.1:<port> in runs and tests). This class holds the library's
 * state: where the relay is, the registered event listeners, the current login, the main-looper
 * handler every callback runs on, and the worker threads.
 *
 * Wire contract with the relay (POST, JSON body in UTF-8, JSON reply with "retcode", 0 = done):
 *
 *   POST <url>/im/login  {"userid": String, "token": String}
 *        -> {"retcode": 0}; a non-zero retcode (and "msg") when the relay refuses the token.
 *        The library then calls fireAfterSendLogin(0) and ChatBaseEvent.onLoginResponse(retcode).
 *        Relay not reachable: fireAfterSendLogin(CODE_BREAK_CONNECT) only.
 *
 *   POST <url>/im/send   {"fp": String, "from": String, "to": String, "typeu": int,
 *                         "dataContent": String, "token": String}
 *        "fp" is the message's fingerprint (the app passes its message id), "from" the logged-in
 *        user id, "to" the addressee's user id, "dataContent" the app's text as given (the app
 *        sends {"kind":0,"body":{message}} as JSON text), "typeu" the app's value (-1).
 *        -> {"retcode": 0} once the relay has stored the message (history, offline list) and
 *        passed it on to the addressee's poll; the library then calls
 *        MessageQoSEvent.messagesBeReceived(fp). Any other answer or no answer (or no login
 *        accepted at the time of a try): sent again every QOS_RETRY_INTERVAL ms, QOS_TRY_COUNT
 *        tries in all; then MessageQoSEvent.messagesLost.
 *        A retcode 301 also ends the login (see below).
 *
 *   POST <url>/im/poll   {"userid": String, "token": String}
 *        long poll, asked again as soon as it is answered while the login lasts; the relay holds
 *        it until something is there for the user or at most POLL_HOLD ms (then "list": []).
 *        -> {"retcode": 0, "list": [item, ...]}, oldest first; an item is either a message
 *           {"fp": String, "from": String, "to": String, "typeu": int, "dataContent": String}
 *           -> ChatMessageEvent.onRecieveMessage(fp, from, dataContent, typeu), or an error
 *           {"errorcode": int, "errormsg": String} -> ChatMessageEvent.onErrorResponse.
 *        Items handed out in a poll answer count as delivered (the relay does not send them again).
 *        -> a non-zero retcode (301: the relay holds no login for this user/token): the login
 *           ends and ChatMessageEvent.onErrorResponse(retcode, msg) is called (the app logs in
 *           again on 301).
 *        Relay not reachable: ChatBaseEvent.onLinkClose(CODE_BREAK_CONNECT), then /im/login with
 *        the same credentials every RELOGIN_INTERVAL ms; accepted -> onLoginResponse(0) and
 *        polling goes on; refused -> onLoginResponse(retcode) and the login ends.
 *
 *   POST <url>/im/logout {"userid": String, "token": String} -> {"retcode": 0}
 *        sent by release(); the relay forgets the login (messages for the user wait offline).
 *
 * Every callback (fireAfterSendLogin, onPostExecute and the three event interfaces) runs on the
 * main looper.
 */
package net.x52im.mobileimsdk.android;

import android.os.Handler;
import android.os.Looper;

import net.x52im.mobileimsdk.android.core.RelayLink;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.android.event.MessageQoSEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ClientCoreSDK {

	/** Done: the packet went to the relay. */
	public static final int CODE_OK = 0;
	/** init() has not run (or no relay address is set). */
	public static final int CODE_NOT_INIT = 201;
	/** The relay could not be reached. */
	public static final int CODE_BREAK_CONNECT = 202;

	/** How often a message waiting for its acknowledgement is sent again, in ms. */
	public static final int QOS_RETRY_INTERVAL = 3000;
	/** How many times a message is sent before it counts as lost. */
	public static final int QOS_TRY_COUNT = 3;
	/** How long the relay may hold a poll before it answers with an empty list, in ms. */
	public static final int POLL_HOLD = 25000;
	/** Pause between logins after the link was lost, in ms. */
	public static final int RELOGIN_INTERVAL = 5000;

	/**
	 * Where the relay is. Read at every request, so a changed server setting counts at once.
	 */
	public interface ServerAddress {
		String get();
	}

	private static ClientCoreSDK instance = null;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ExecutorService executor;
	private boolean initialized = false;
	private ServerAddress serverAddress;

	private ChatBaseEvent chatBaseEvent;
	private ChatMessageEvent chatMessageEvent;
	private MessageQoSEvent messageQoSEvent;

	private String currentLoginUserId;
	private String currentLoginToken;
	private boolean loginHasInit = false;
	/** Counts logins and their ends; the poll loop of an older login stops. */
	private int loginGeneration = 0;
	/** Counts release() calls; a message still waiting from before one is dropped. */
	private int releaseCount = 0;

	public static synchronized ClientCoreSDK getInstance() {
		if (instance == null) {
			instance = new ClientCoreSDK();
		}
		return instance;
	}

	private ClientCoreSDK() {
	}

	/**
	 * Makes the library ready to send; nothing goes to the relay before a login.
	 */
	public synchronized void init() {
		if (!initialized) {
			executor = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "mobileimsdk-standin");
					t.setDaemon(true);
					return t;
				}
			});
			initialized = true;
		}
	}

	/**
	 * Ends the current login: logs out at the relay, stops polling and drops the packets still
	 * waiting for an acknowledgement. The listeners stay registered, so a later login works.
	 */
	public void release() {
		final String userId;
		final String token;
		final boolean wasLoggedIn;
		synchronized (this) {
			userId = currentLoginUserId;
			token = currentLoginToken;
			wasLoggedIn = loginHasInit;
			currentLoginUserId = null;
			currentLoginToken = null;
			loginHasInit = false;
			loginGeneration++;
			releaseCount++;
		}
		if (wasLoggedIn && initialized) {
			execute(new Runnable() {
				@Override
				public void run() {
					RelayLink.logout(userId, token);
				}
			});
		}
	}

	public void setServerAddress(ServerAddress serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * The relay's base URL, or null when none is set.
	 */
	public String getServerUrl() {
		return serverAddress == null ? null : serverAddress.get();
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setChatBaseEvent(ChatBaseEvent chatBaseEvent) {
		this.chatBaseEvent = chatBaseEvent;
	}

	public ChatBaseEvent getChatBaseEvent() {
		return chatBaseEvent;
	}

	public void setChatMessageEvent(ChatMessageEvent chatMessageEvent) {
		this.chatMessageEvent = chatMessageEvent;
	}

	public ChatMessageEvent getChatMessageEvent() {
		return chatMessageEvent;
	}

	public void setMessageQoSEvent(MessageQoSEvent messageQoSEvent) {
		this.messageQoSEvent = messageQoSEvent;
	}

	public MessageQoSEvent getMessageQoSEvent() {
		return messageQoSEvent;
	}

	/**
	 * Records a login the relay accepted and returns its generation.
	 */
	public synchronized int loginAccepted(String userId, String token) {
		currentLoginUserId = userId;
		currentLoginToken = token;
		loginHasInit = true;
		return ++loginGeneration;
	}

	/**
	 * Ends the login of the given generation (the relay refused it). True when it was still the
	 * current one.
	 */
	public synchronized boolean loginEnded(int generation) {
		if (generation == loginGeneration && loginHasInit) {
			loginHasInit = false;
			loginGeneration++;
			return true;
		}
		return false;
	}

	public synchronized boolean isLoginHasInit() {
		return loginHasInit;
	}

	public synchronized int getLoginGeneration() {
		return loginGeneration;
	}

	public synchronized int getReleaseCount() {
		return releaseCount;
	}

	public synchronized String getCurrentLoginUserId() {
		return currentLoginUserId;
	}

	public synchronized String getCurrentLoginToken() {
		return currentLoginToken;
	}

	/**
	 * Runs the task on one of the library's worker threads.
	 */
	public void execute(Runnable task) {
		executor.execute(task);
	}

	/**
	 * Runs the callback on the main looper.
	 */
	public void runOnMain(Runnable callback) {
		mainHandler.post(callback);
	}
}
