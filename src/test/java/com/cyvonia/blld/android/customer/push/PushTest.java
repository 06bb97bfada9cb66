package com.cyvonia.blld.android.customer.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.main.MainScreenBase;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.module.main.activity.ProdLineActivity;
import com.cyvonia.blld.android.customer.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairDetailActivity;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cn.jpush.android.api.NotificationMessage;
import standin.host.Host;

public class PushTest extends MainScreenBase {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the user's stored push id while holding the db's monitor, as the backend does while a
	 * request handler runs, so it never sees a half-written row.
	 */
	private JSONObject uploaded() {
		synchronized (backend.db) {
			return backend.db.find("users", "userid", USER).getJSONObject("pushid");
		}
	}

	/**
	 * The upload path replaces the user's `pushid` object on every call. Each assertion therefore
	 * sees only the latest receiver's brand and id, and the receivers must be driven one at a time
	 * with a settle in between.
	 */
	@Test
	public void eachReceiverUploadsItsPushIdWithItsBrand() {
		addUser(4095);
		Host host = launchAs(USER);
		// The Huawei receiver is a service, so it is built and created through Robolectric before
		// its token callback is called. The other receivers are constructed directly.
		Robolectric.buildService(HWPushMessageReceiver.class).create().get().onNewToken("hw-token-7");
		host.settle();
		assertEquals("{\"brand\":\"hw\",\"deviceid\":\"hw-token-7\"}", uploaded().toJSONString());
		new JGPushMessageReceiver().onRegister(app, "jg-reg-7");
		host.settle();
		assertEquals("{\"brand\":\"jg\",\"deviceid\":\"jg-reg-7\"}", uploaded().toJSONString());
		// Only the first element of the argument list, "mi-reg-7", is asserted as the device id.
		new MiPushMessageReceiver().onReceiveRegisterResult(app,
				new MiPushCommandMessage("register", Arrays.asList("mi-reg-7"), 0, null));
		host.settle();
		assertEquals("{\"brand\":\"mi\",\"deviceid\":\"mi-reg-7\"}", uploaded().toJSONString());
		new MZPushMessageReceiver().onRegisterStatus(app, new RegisterStatus("mz-push-7"));
		host.settle();
		assertEquals("{\"brand\":\"mz\",\"deviceid\":\"mz-push-7\"}", uploaded().toJSONString());
	}

	/** The main screen got the notification type and its function tab opened the screen named. */
	private static <T extends Activity> T opened(Host host, Class<T> screen, int notification) {
		// This asserts that the named screen is on top. The main screen is taken to be the last
		// `CBLActivity` in the host's list, and its intent must carry the notification type given
		// here.
		T top = host.top(screen);
		CBLActivity main = null;
		for (Activity activity : host.activities()) {
			if (activity instanceof CBLActivity) {
				main = (CBLActivity) activity;
			}
		}
		assertEquals(notification, main.getIntent().getIntExtra("notification", 0));
		assertTrue(current(main) instanceof ProdLineActivity);
		return top;
	}

	/** JPush, Xiaomi and Meizu clicks reach the running app; the Huawei and OPPO bridges start it. */
	@Test
	public void notificationClickOpensTheScreenItNames() {
		// A repair and a purchase are seeded so that the ids in the payloads ("rt1", "st1") name
		// bills that exist.
		addUser(4095);
		addBill("repairs", "rt1", 1, false);
		addBill("purchases", "st1", 2, false);
		Host host = launchAs(USER);

		// The payload's `type` chooses the screen, and `id` is handed on as the detail screen's
		// "id" extra. For example, type 3 with "rt1" opens `RepairDetailActivity` with id "rt1".
		new JGPushMessageReceiver().onNotifyMessageOpened(app, new NotificationMessage("{\"type\":3,\"id\":\"rt1\"}"));
		host.settle();
		assertEquals("rt1", opened(host, RepairDetailActivity.class, 3).getIntent().getStringExtra("id"));
		// Going back returns to the main screen, so the next click starts from the same state.
		host.back();
		new MiPushMessageReceiver().onNotificationMessageClicked(app, new MiPushMessage("{\"type\":6,\"id\":\"st1\"}"));
		host.settle();
		assertEquals("st1", opened(host, PurchaseDetailActivity.class, 6).getIntent().getStringExtra("id"));
		host.back();
		// Type 2 carries no id and opens the message list.
		new MZPushMessageReceiver().onNotificationClicked(app, new MzPushMessage("{\"type\":2}"));
		host.settle();
		opened(host, MessageFragmentActivity.class, 2);

		// A chat payload (type 7) names a project and the other party. The checks below expect
		// them in the `Conversation` extra as `projectId` and `userId`.
		String data = "{\"type\":7,\"id\":\"pt\",\"userid\":\"cs1\",\"usertype\":\"staff\"}";
		// The JSON payload rides in the `url` query parameter of the URI. It is not URL-encoded,
		// so its characters reach `Uri.parse` as they are.
		Host huawei = Host.open(new Intent(app, HWPushBridgeActivity.class)
				.setData(Uri.parse("blldpush://" + app.getPackageName() + "/notice?url=" + data)));
		ChatActivity chat = opened(huawei, ChatActivity.class, 7);
		Conversation conversation = (Conversation) chat.getIntent().getSerializableExtra("data");
		assertEquals("pt", conversation.projectId);
		assertEquals("cs1", conversation.userId);
		assertTrue(chat.getIntent().getBooleanExtra("ispush", false));

		// OPPO's bridge reads `type` and `id` as intent extras instead of a URI. `type` is a
		// string here, and "5" is expected to reach the main screen as the int 5.
		Host oppo = Host.open(new Intent(app, OPPOPushBridgeActivity.class).putExtra("type", "5").putExtra("id", "rt1"));
		assertEquals("rt1", opened(oppo, RepairDetailActivity.class, 5).getIntent().getStringExtra("id"));
	}
}
