/*
 * Stand-in for the IM client library's LocalDataSender (the library is not served by any registry
 * here; see ClientCoreSDK for the wire contract with the IM relay). Written from the app's
 * ChatSendUtil: an asynchronous login and an asynchronous send of one message with a fingerprint
 * (acknowledged through MessageQoSEvent). The result callbacks run on the main looper.
 */
package net.x52im.mobileimsdk.android.core;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.server.protocal.Protocal;

public class LocalDataSender {

	private LocalDataSender() {
	}

	/**
	 * Sends one message to a user. onPostExecute gets 0 when the message was handed to the
	 * acknowledgement queue (the outcome then comes through MessageQoSEvent; while no login is
	 * accepted it waits for one within the queue's tries, then counts as lost), CODE_NOT_INIT when
	 * it could not be.
	 */
	public static abstract class SendCommonDataAsync {

		private final String dataContent;
		private final String toUserId;
		private final String fingerPrint;
		private final int typeu;

		public SendCommonDataAsync(String dataContent, String toUserId, String fingerPrint, int typeu) {
			this.dataContent = dataContent;
			this.toUserId = toUserId;
			this.fingerPrint = fingerPrint;
			this.typeu = typeu;
		}

		public void execute() {
			final ClientCoreSDK core = ClientCoreSDK.getInstance();
			final int code;
			if (!core.isInitialized()) {
				code = ClientCoreSDK.CODE_NOT_INIT;
			} else {
				code = ClientCoreSDK.CODE_OK;
				QoS4SendDaemon.send(new Protocal(dataContent, toUserId, fingerPrint, typeu));
			}
			core.runOnMain(() -> onPostExecute(code));
		}

		protected abstract void onPostExecute(Integer code);
	}

	/**
	 * Logs in at the relay. fireAfterSendLogin gets 0 when the relay answered (its answer then goes
	 * to ChatBaseEvent.onLoginResponse), CODE_NOT_INIT or CODE_BREAK_CONNECT when it did not.
	 */
	public static class SendLoginDataAsync {

		private final String loginUserId;
		private final String loginToken;

		public SendLoginDataAsync(String loginUserId, String loginToken) {
			this.loginUserId = loginUserId;
			this.loginToken = loginToken;
		}

		public void execute() {
			final ClientCoreSDK core = ClientCoreSDK.getInstance();
			if (!core.isInitialized()) {
				core.runOnMain(() -> fireAfterSendLogin(ClientCoreSDK.CODE_NOT_INIT));
				return;
			}
			core.execute(() -> {
				int sendCode;
				int loginCode = -1;
				try {
					loginCode = RelayLink.login(loginUserId, loginToken);
					sendCode = ClientCoreSDK.CODE_OK;
				} catch (Exception e) {
					sendCode = ClientCoreSDK.CODE_BREAK_CONNECT;
				}
				int generation = -1;
				if (sendCode == ClientCoreSDK.CODE_OK && loginCode == 0) {
					generation = core.loginAccepted(loginUserId, loginToken);
				}
				final int sent = sendCode;
				final int answer = loginCode;
				core.runOnMain(() -> {
					fireAfterSendLogin(sent);
					if (sent == ClientCoreSDK.CODE_OK) {
						ChatBaseEvent event = core.getChatBaseEvent();
						if (event != null) {
							event.onLoginResponse(answer);
						}
					}
				});
				if (generation != -1) {
					RelayLink.startPolling(generation);
				}
			});
		}

		/**
		 * Called on the main looper with the result of sending the login.
		 */
		protected void fireAfterSendLogin(int code) {
		}
	}
}
