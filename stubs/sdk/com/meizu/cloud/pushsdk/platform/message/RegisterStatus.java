/*
 * Stand-in for the Meizu push SDK's registration result (served by no registry here): the push id
 * given to this device.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
	private final String pushId;

	public RegisterStatus(String pushId) {
		this.pushId = pushId;
	}

	public String getPushId() {
		return pushId;
	}
}
