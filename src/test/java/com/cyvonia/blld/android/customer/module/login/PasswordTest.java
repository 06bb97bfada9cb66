/*
 * Covers the two ways a password gets replaced. One is the forgot-password screen reached from
 * login: it takes a phone, a code and the new password twice, then returns to login. The other is
 * the change the server forces on u2 after login. Each test then checks the outcome through the
 * login form or through the backend's users table. login fills the phone and password fields of
 * the login screen and submits.
 */
package com.cyvonia.blld.android.customer.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.login.activity.ForceModifyPwdActivity;
import com.cyvonia.blld.android.customer.module.login.activity.ForgetPwdActivity;
import com.cyvonia.blld.android.customer.module.login.activity.LoginActivity;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;

import org.junit.Test;

import standin.host.Host;

/** A forgotten password reset by a code, and the password change the server forces. */
public class PasswordTest extends AppTest {

	/**
	 * Expects LoginActivity to be on top, since it types into that screen's phone and password
	 * fields.
	 */
	private static void login(Host host, String phone, String password) {
		type(host, R.id.edt_phone, phone);
		type(host, R.id.edt_pwd, password);
		host.click(view(host, R.id.btn_submit));
	}

	@Test
	public void forgottenPasswordIsReplaced() {
		Host host = Host.launch();
		host.click(view(host, R.id.tv_forgetpwd));
		host.top(ForgetPwdActivity.class);
		// The forgot-password tip must contain the contact number the app shows.
		assertTrue(((TextView) view(host, R.id.tv_tip)).getText().toString().contains("400-800-6000"));
		type(host, R.id.edt_phone, "13800000001");
		// As RegisterTest checks, requesting a code fills the code field, so no code is typed
		// here.
		host.click(view(host, R.id.tv_get_code));
		type(host, R.id.edt_pwd, "new456");
		type(host, R.id.edt_confirm_pwd, "new456");
		host.click(view(host, R.id.btn_confirm));
		host.top(LoginActivity.class);
		// A successful reset returns to the login screen and announces it in a toast.
		assertEquals("修改密码成功，请重新登录", lastToast());

		// The old password must now be refused and the new one accepted.
		login(host, "13800000001", "abc123");
		assertEquals("用户名或密码错误", lastToast());
		login(host, "13800000001", "new456");
		host.top(CBLActivity.class);
		// the reset screen ended on the login screen that opened it: Back leaves the app
		host.back().back();
		assertTrue(host.activities().isEmpty());
	}

	/** u2 must change the password: the splash sends him to login, login to the change. */
	@Test
	public void forcedPasswordChangeNeedsAMatchingConfirmation() {
		// u2 has a saved token, but the forced-change flag still routes the launch to login, so
		// the login is done by hand.
		Host host = launchAs("u2");
		host.top(LoginActivity.class);
		login(host, "13800000002", "abc123");
		host.top(ForceModifyPwdActivity.class);
		type(host, R.id.edt_pwd, "new456");
		type(host, R.id.edt_confirm_pwd, "new457");
		// A confirmation that does not match is rejected with a toast, and the backend's forcepwd
		// flag stays set.
		host.click(view(host, R.id.btn_confirm));
		assertEquals("两次密码输入不一致，请重新输入", lastToast());
		assertTrue(backend.db.find("users", "userid", "u2").getBooleanValue("forcepwd"));

		// Only the confirmation is retyped; the first field still holds new456.
		type(host, R.id.edt_confirm_pwd, "new456");
		host.click(view(host, R.id.btn_confirm));
		host.top(CBLActivity.class);
		// After the change the backend holds the new password and the flag is cleared.
		assertEquals("new456", backend.db.find("users", "userid", "u2").getString("password"));
		assertFalse(backend.db.find("users", "userid", "u2").getBooleanValue("forcepwd"));
	}
}
