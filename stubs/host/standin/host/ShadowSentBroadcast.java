/*
 * Stand-in for part of the host: sending a broadcast. On a device the intent is parcelled when it
 * is sent, so its receivers get the extras as they were then; Robolectric hands them the sender's
 * own Intent later, on the main looper, so a sender that reuses one Intent (putExtra, send, putExtra,
 * send) has every receiver see its last extras. This shadow of ContextImpl sends a parcelled copy,
 * as the device does.
 */
package standin.host;

import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowSentBroadcast extends ShadowContextImpl {

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent) {
		super.sendBroadcast(sent(intent));
	}

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent, String receiverPermission) {
		super.sendBroadcast(sent(intent), receiverPermission);
	}

	/** The intent as its receivers get it: parcelled at the time of sending, read with the app's classes. */
	private static Intent sent(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			copy.setExtrasClassLoader(ShadowSentBroadcast.class.getClassLoader());
			return copy;
		} finally {
			parcel.recycle();
		}
	}
}
