/*
 * Part of the stand-in for the IM client library (see ClientCoreSDK for the wire contract with the
 * IM relay). This class does the HTTP: one JSON POST to the relay, the login, the logout, and the
 * long-poll loop of a login that hands the relay's messages to ChatMessageEvent and logs in again
 * after the link was lost.
 */
package net.x52im.mobileimsdk.android.core;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RelayLink {

	private static final int CONNECT_TIMEOUT = 5000;
	static final int READ_TIMEOUT = 10000;

	private RelayLink() {
	}

	/**
	 * POSTs the body to the relay's path and returns its JSON answer.
	 */
	static JSONObject post(String path, JSONObject body, int readTimeout) throws IOException, JSONException {
		String base = ClientCoreSDK.getInstance().getServerUrl();
		if (base == null || base.length() == 0) {
			throw new IOException("no IM relay address");
		}
		HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
		try {
			http.setConnectTimeout(CONNECT_TIMEOUT);
			http.setReadTimeout(readTimeout);
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
			http.setFixedLengthStreamingMode(out.length);
			try (OutputStream os = http.getOutputStream()) {
				os.write(out);
			}
			InputStream in = http.getResponseCode() >= 400 ? http.getErrorStream() : http.getInputStream();
			if (in == null) {
				throw new IOException("empty answer, HTTP " + http.getResponseCode());
			}
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream is = in) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = is.read(buffer)) != -1) {
					text.write(buffer, 0, n);
				}
			}
			return new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			http.disconnect();
		}
	}

	/**
	 * Sends the login and returns the relay's retcode (0 = accepted).
	 */
	static int login(String userId, String token) throws IOException, JSONException {
		JSONObject body = new JSONObject();
		body.put("userid", userId);
		body.put("token", token);
		return post("/im/login", body, READ_TIMEOUT).optInt("retcode", -1);
	}

	/**
	 * Tells the relay to forget the login; an unreachable relay is not retried.
	 */
	public static void logout(String userId, String token) {
		try {
			JSONObject body = new JSONObject();
			body.put("userid", userId);
			body.put("token", token);
			post("/im/logout", body, READ_TIMEOUT);
		} catch (Exception e) {
			// the relay drops the login on its own when it can't be told
		}
	}

	/**
	 * Polls the relay for the login of this generation until that login ends.
	 */
	static void startPolling(final int generation) {
		final ClientCoreSDK core = ClientCoreSDK.getInstance();
		core.execute(() -> {
			boolean linkLost = false;
			while (core.getLoginGeneration() == generation) {
				String userId = core.getCurrentLoginUserId();
				String token = core.getCurrentLoginToken();
				try {
					if (linkLost) {
						final int code = login(userId, token);
						if (core.getLoginGeneration() != generation) {
							return;
						}
						linkLost = false;
						if (code != 0) {
							core.loginEnded(generation);
						}
						core.runOnMain(() -> {
							ChatBaseEvent event = core.getChatBaseEvent();
							if (event != null) {
								event.onLoginResponse(code);
							}
						});
						if (code != 0) {
							return;
						}
					}
					JSONObject body = new JSONObject();
					body.put("userid", userId);
					body.put("token", token);
					JSONObject reply = post("/im/poll", body, ClientCoreSDK.POLL_HOLD + READ_TIMEOUT);
					if (core.getLoginGeneration() != generation) {
						return;
					}
					final int retcode = reply.optInt("retcode", -1);
					if (retcode == 0) {
						deliver(reply.optJSONArray("list"));
					} else {
						final String msg = reply.optString("msg");
						if (core.loginEnded(generation)) {
							core.runOnMain(() -> {
								ChatMessageEvent event = core.getChatMessageEvent();
								if (event != null) {
									event.onErrorResponse(retcode, msg);
								}
							});
						}
						return;
					}
				} catch (Exception e) {
					if (core.getLoginGeneration() != generation) {
						return;
					}
					if (!linkLost) {
						linkLost = true;
						core.runOnMain(() -> {
							ChatBaseEvent event = core.getChatBaseEvent();
							if (event != null) {
								event.onLinkClose(ClientCoreSDK.CODE_BREAK_CONNECT);
							}
						});
					}
					try {
						Thread.sleep(ClientCoreSDK.RELOGIN_INTERVAL);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		});
	}

	/**
	 * Hands each item of a poll answer to ChatMessageEvent on the main looper, in order.
	 */
	private static void deliver(JSONArray list) {
		if (list == null) {
			return;
		}
		final ClientCoreSDK core = ClientCoreSDK.getInstance();
		for (int i = 0; i < list.length(); i++) {
			final JSONObject item = list.optJSONObject(i);
			if (item == null) {
				continue;
			}
			core.runOnMain(() -> {
				ChatMessageEvent event = core.getChatMessageEvent();
				if (event == null) {
					return;
				}
				if (item.has("errorcode")) {
					event.onErrorResponse(item.optInt("errorcode"), item.optString("errormsg"));
				} else {
					event.onRecieveMessage(item.optString("fp"), item.optString("from"),
							item.optString("dataContent"), item.optInt("typeu", -1));
				}
			});
		}
	}
}
