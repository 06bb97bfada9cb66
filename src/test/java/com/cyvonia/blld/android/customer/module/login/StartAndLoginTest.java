package com.cyvonia.blld.android.customer.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.login.activity.LoginActivity;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;

import org.junit.Test;

import standin.host.Host;

public class StartAndLoginTest extends AppTest {

	@Test
	public void startWithoutTokenShowsLogin() {
		Host host = Host.launch();
		host.top(LoginActivity.class);
	}

	@Test
	public void loginWithPhoneAndPassword() {
		Host host = Host.launch();
		type(host, R.id.edt_phone, "13800000001");
		type(host, R.id.edt_pwd, "abc123");
		host.click(view(host, R.id.btn_submit));
		host.top(CBLActivity.class);
		assertEquals("张伟", BLApp.getInstance().getSelfUser().name);
		assertNotEquals("", HttpJson.getToken());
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
}
