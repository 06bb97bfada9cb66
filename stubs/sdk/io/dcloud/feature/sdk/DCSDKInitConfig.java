/*
 * Stand-in for the uni-MP SDK's start-up options (DCloud ships that SDK only as AARs inside its
 * own download, which no registry serves). It keeps the one option the app sets.
 */
package io.dcloud.feature.sdk;

public class DCSDKInitConfig {
	private final boolean capsule;

	private DCSDKInitConfig(boolean capsule) {
		this.capsule = capsule;
	}

	public boolean isCapsule() {
		return capsule;
	}

	public static class Builder {
		private boolean capsule = true;

		/**
		 * Whether a mini program shows the host's capsule button.
		 */
		public Builder setCapsule(boolean capsule) {
			this.capsule = capsule;
			return this;
		}

		public DCSDKInitConfig build() {
			return new DCSDKInitConfig(capsule);
		}
	}
}
