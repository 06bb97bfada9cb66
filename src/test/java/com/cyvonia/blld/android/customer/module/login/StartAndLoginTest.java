/*
 * Checks where a launch lands and how the login form behaves. The splash routes by the token saved
 * in the app's properties. With no token it goes to login. With one the backend knows it goes to
 * the main screen. With one the backend no longer knows it goes to login and clears the token in
 * memory. The login tests type into the form and check what it saves, what the backend answers,
 * and which inputs are stopped before any request.
 */
package com.cyvonia.blld.android.customer.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.config.PropertiesConfig;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.login.activity.LoginActivity;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

import standin.host.Host;

/** The splash's routing by the saved token, and the login form. */
public class StartAndLoginTest extends AppTest {

	@Test
	public void startWithoutTokenShowsLogin() {
		Host host = Host.launch();
		host.top(LoginActivity.class);
	}

	@Test
	public void startWithAKnownTokenShowsTheMainScreen() {
		// With u1's token known to the backend, the splash skips login, and the current user is
		// loaded under u1's name.
		Host host = launchAs("u1");
		host.top(CBLActivity.class);
		assertEquals("张伟", BLApp.getInstance().getSelfUser().name);
	}

	@Test
	public void startWithATokenTheServerNoLongerKnowsShowsLogin() {
		// Saves a token that has no row in the backend, so the splash has to reject it.
		new PropertiesConfig().saveProperty(RuntimeEnvironment.getApplication(), "token", "gone");
		Host host = Host.launch();
		host.top(LoginActivity.class);
		// After the rejection the token reads as an empty string, not null.
		assertEquals("", HttpJson.getToken());
	}

	@Test
	public void loginWithPhoneAndPassword() {
		Host host = Host.launch();
		type(host, R.id.edt_phone, "13800000001");
		type(host, R.id.edt_pwd, "abc123");
		host.click(view(host, R.id.btn_submit));
		host.top(CBLActivity.class);
		// A login saves the token, the user's feature config and the user bean in the app's
		// properties. The token must map back to u1 in the backend.
		Properties saved = new PropertiesConfig().loadConfig(RuntimeEnvironment.getApplication());
		assertEquals("u1", backend.db.userByToken(saved.getProperty("token")).getString("userid"));
		assertEquals("4095", saved.getProperty("systemconfig"));
		assertTrue(saved.getProperty("userbean").contains("张伟"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		Host host = Host.launch();
		type(host, R.id.edt_phone, "13800000001");
		type(host, R.id.edt_pwd, "wrong");
		host.click(view(host, R.id.btn_submit));
		host.top(LoginActivity.class);
		assertEquals("用户名或密码错误", lastToast());
	}

	/** Each rule answers with the app's own message; a request would have ended on the server's. */
	@Test
	public void incompleteFormIsNotSent() {
		Host host = Host.launch();
		// The rules are hit in order: an empty name, then a name containing @, then an empty
		// password. Each is answered with a toast before anything is sent.
		host.click(view(host, R.id.btn_submit));
		assertEquals("请输入用户名或手机号", lastToast());
		type(host, R.id.edt_phone, "zhang@wei");
		type(host, R.id.edt_pwd, "abc123");
		host.click(view(host, R.id.btn_submit));
		assertEquals("用户名中不可包含@", lastToast());
		type(host, R.id.edt_phone, "13800000001");
		type(host, R.id.edt_pwd, "");
		host.click(view(host, R.id.btn_submit));
		assertEquals("请输入密码", lastToast());
		host.top(LoginActivity.class);
		// An empty tokens table shows that no login request reached the backend.
		assertTrue(backend.db.table("tokens").isEmpty());
	}
}
