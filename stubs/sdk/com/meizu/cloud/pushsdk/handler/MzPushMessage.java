/*
 * Stand-in for the Meizu push SDK's notification message (served by no registry here): the
 * self-defined content the server attached.
 */
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
	private final String selfDefineContentString;

	public MzPushMessage(String selfDefineContentString) {
		this.selfDefineContentString = selfDefineContentString;
	}

	public String getSelfDefineContentString() {
		return selfDefineContentString;
	}
}
