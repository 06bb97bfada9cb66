/*
 * Part of the stand-in for the IM client library (see ClientCoreSDK for the wire contract with the
 * IM relay). Sends one message to the relay and waits for its acknowledgement: sent again every
 * QOS_RETRY_INTERVAL ms until the relay answers retcode 0 (-> MessageQoSEvent.messagesBeReceived)
 * or QOS_TRY_COUNT tries went unanswered (-> MessageQoSEvent.messagesLost); a try while no login is
 * accepted counts as unanswered. A release() drops the messages still waiting.
 */
package net.x52im.mobileimsdk.android.core;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.android.event.MessageQoSEvent;
import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.json.JSONObject;

import java.util.ArrayList;

class QoS4SendDaemon {

	private QoS4SendDaemon() {
	}

	static void send(final Protocal p) {
		final ClientCoreSDK core = ClientCoreSDK.getInstance();
		final int releases = core.getReleaseCount();
		core.execute(() -> {
			for (int i = 0; i < ClientCoreSDK.QOS_TRY_COUNT; i++) {
				if (i > 0) {
					try {
						Thread.sleep(ClientCoreSDK.QOS_RETRY_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (core.getReleaseCount() != releases) {
					return;
				}
				int generation = core.getLoginGeneration();
				if (!core.isLoginHasInit()) {
					continue;
				}
				try {
					JSONObject body = new JSONObject();
					body.put("fp", p.getFp());
					body.put("from", core.getCurrentLoginUserId());
					body.put("to", p.getTo());
					body.put("typeu", p.getTypeu());
					body.put("dataContent", p.getDataContent());
					body.put("token", core.getCurrentLoginToken());
					JSONObject reply = RelayLink.post("/im/send", body, RelayLink.READ_TIMEOUT);
					final int retcode = reply.optInt("retcode", -1);
					if (retcode == 0) {
						core.runOnMain(() -> {
							MessageQoSEvent event = core.getMessageQoSEvent();
							if (event != null) {
								event.messagesBeReceived(p.getFp());
							}
						});
						return;
					}
					if (retcode == 301 && core.loginEnded(generation)) {
						final String msg = reply.optString("msg");
						core.runOnMain(() -> {
							ChatMessageEvent event = core.getChatMessageEvent();
							if (event != null) {
								event.onErrorResponse(retcode, msg);
							}
						});
					}
				} catch (Exception e) {
					// not acknowledged: sent again after the interval
				}
			}
			if (core.getReleaseCount() != releases) {
				return;
			}
			core.runOnMain(() -> {
				MessageQoSEvent event = core.getMessageQoSEvent();
				if (event != null) {
					ArrayList<Protocal> lost = new ArrayList<>();
					lost.add(p);
					event.messagesLost(lost);
				}
			});
		});
	}
}
