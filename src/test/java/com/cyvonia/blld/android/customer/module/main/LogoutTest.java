/*
 * Logs u1 out from the last bottom tab and checks that the session ends on every side. Only the
 * login screen remains, the saved token is empty, and the backend no longer maps the old token to
 * any user.
 */
package com.cyvonia.blld.android.customer.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.config.PropertiesConfig;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.base.AbstractActivityGroup;
import com.cyvonia.blld.android.customer.module.login.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.host.Host;

public class LogoutTest extends AppTest {

	@Test
	public void logoutFromMyEndsTheSession() {
		Host host = launchAs("u1");
		// The token is read before logout so that its server-side removal can be checked
		// afterwards.
		String token = HttpJson.getToken();
		// The last child of the bottom bar is the tab that holds the logout entry.
		host.click(AbstractActivityGroup.bottomLay.getChildAt(AbstractActivityGroup.bottomLay.getChildCount() - 1));
		host.click(view(host, R.id.logout));
		// Logout asks for confirmation in a dialog, and its positive button carries it out.
		host.click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
		host.top(LoginActivity.class);
		assertEquals(1, host.activities().size());
		assertEquals("", new PropertiesConfig().loadConfig(RuntimeEnvironment.getApplication()).getProperty("token"));
		assertNull(backend.db.userByToken(token));
	}
}
