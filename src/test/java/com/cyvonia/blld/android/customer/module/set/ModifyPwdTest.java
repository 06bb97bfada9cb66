/*
 * Drives the password change as user u1 and then checks both the toast and the stored user row.
 * The shared helper stops right after the submit tap, so each test names the screen it expects on
 * top. Each test then reads the backend's users table to see whether the password really changed.
 */
package com.cyvonia.blld.android.customer.module.set;

import static org.junit.Assert.assertEquals;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.base.AbstractActivityGroup;
import com.cyvonia.blld.android.customer.module.set.activity.ModifyPwdActivity;
import com.cyvonia.blld.android.customer.module.set.activity.SetActivity;

import org.junit.Test;

import standin.host.Host;

/** The password change from My → Settings, checked by the server against the old password. */
public class ModifyPwdTest extends AppTest {

	/**
	 * Taps the last child of the bottom bar, then the settings and change-password rows. The new
	 * password is typed the same twice, so only the old one can make the server refuse.
	 */
	private Host changePassword(String old) {
		Host host = launchAs("u1");
		host.click(AbstractActivityGroup.bottomLay.getChildAt(AbstractActivityGroup.bottomLay.getChildCount() - 1));
		host.click(view(host, R.id.setting_lay));
		host.click(view(host, R.id.modify_pwd_lay));
		host.top(ModifyPwdActivity.class);
		type(host, R.id.ori_pwd_et, old);
		type(host, R.id.new_pwd_et, "new456");
		type(host, R.id.confirm_pwd_et, "new456");
		host.click(view(host, R.id.submit));
		return host;
	}

	@Test
	public void passwordIsChanged() {
		// abc123 is the stored password that the refusal test expects to stay unchanged, so here
		// the old password is right.
		Host host = changePassword("abc123");
		host.top(SetActivity.class);
		assertEquals("修改密码成功", lastToast());
		assertEquals("new456", backend.db.find("users", "userid", "u1").getString("password"));
	}

	@Test
	public void wrongOldPasswordIsRefused() {
		Host host = changePassword("abc124");
		host.top(ModifyPwdActivity.class);
		assertEquals("原密码错误", lastToast());
		assertEquals("abc123", backend.db.find("users", "userid", "u1").getString("password"));
	}
}
