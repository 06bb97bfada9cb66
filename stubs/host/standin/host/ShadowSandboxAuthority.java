/*
 * Stand-in for part of the host: at sdk 35 LocalActivityManager (the main screen's tab host) asks
 * SdkSandboxActivityAuthority whether an intent is an SDK sandbox activity, which Robolectric's
 * system context can't answer. This shadow answers no, as a device without SDK sandboxes does.
 */
package standin.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false, minSdk = 34)
public class ShadowSandboxAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
