/*
 * Checks the my tab: the profile fields and avatar of the user, the three management rows that
 * start mini programs with the session's arguments, and the about and settings entries. It also
 * checks that those rows are gone when the user's config lacks their bits.
 */
package com.cyvonia.blld.android.customer.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.module.set.activity.AboutActivity;
import com.cyvonia.blld.android.customer.module.set.activity.SetActivity;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import org.json.JSONObject;
import org.junit.Test;

import io.dcloud.feature.sdk.DCUniMPSDK;
import standin.host.Host;

public class MyTest extends MainScreenBase {

	@Test
	public void myShowsTheUserAndStartsTheManagementMiniPrograms() throws Exception {
		addUser(4095);
		// A blue picture is stored and its id is put on the user row under the db lock. The face
		// view can then be checked by colour once it loads, with the wait allowing up to 5000 ms.
		String avatar = storePicture("fat1", Color.BLUE);
		synchronized (backend.db) {
			backend.db.find("users", "userid", USER).put("headfileid", avatar);
		}
		Host host = launchAs(USER);
		host.click(tab(host.top(CBLActivity.class), 2));
		assertEquals("赵敏", ((TextView) view(host, R.id.user_name)).getText().toString());
		assertEquals("北坡水务有限公司", ((TextView) view(host, R.id.user_company)).getText().toString());
		assertEquals("设备科长", ((TextView) view(host, R.id.user_post)).getText().toString());
		host.until(() -> shows(view(host, R.id.user_face), Color.BLUE), 5000);

		// Each row pairs the function name passed to the mini program with the app id it must
		// start, in the same order as ids.
		String[][] rows = {{"staff", "__UNI__7185DB2"}, {"role", "__UNI__1FADBBC"}, {"projectconfig", "__UNI__9904FE3"}};
		int[] ids = {R.id.staff_mgr_lay, R.id.role_per_lay, R.id.proj_set_lay};
		for (int i = 0; i < ids.length; i++) {
			// The last started app is cleared before each click, so a null afterwards proves that
			// this click started nothing.
			DCUniMPSDK.getInstance().lastStartedApp = null;
			host.click(view(host, ids[i]));
			DCUniMPSDK.StartedApp started = DCUniMPSDK.getInstance().lastStartedApp;
			assertNotNull(started);
			assertEquals(rows[i][1], started.appid);
			JSONObject arguments = started.arguments;
			assertEquals(rows[i][0], arguments.getString("function"));
			// Every start carries the server url, the current token, client type 1 and the user's
			// name as watermark text.
			assertEquals(RequestURL.url, arguments.getString("url"));
			assertEquals(HttpJson.getToken(), arguments.getString("token"));
			assertEquals(1, arguments.getInt("clienttype"));
			assertEquals("赵敏", arguments.getString("watermarktext"));
		}

		host.click(view(host, R.id.about_lay));
		host.top(AboutActivity.class);
		host.back();
		host.click(view(host, R.id.setting_lay));
		host.top(SetActivity.class);
	}

	@Test
	public void managementRowsNeedTheirBits() {
		// 511 sets bits 0 to 8, leaving clear the bits 9 to 11 that 4095 adds; with them clear,
		// all three management rows are gone.
		addUser(511);
		Host host = launchAs(USER);
		host.click(tab(host.top(CBLActivity.class), 2));
		for (int id : new int[] {R.id.staff_mgr_lay, R.id.role_per_lay, R.id.proj_set_lay}) {
			assertEquals(View.GONE, view(host, id).getVisibility());
		}
	}
}
