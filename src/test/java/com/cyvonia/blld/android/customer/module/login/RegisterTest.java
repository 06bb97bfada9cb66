/*
 * Walks through registration, starting from the login screen. requestCode opens the phone page and
 * asks for a code. After that, the tests either complete the details page or run into the phone
 * page's refusals. A successful registration lands on the main screen already logged in. The token
 * is then cleared and the app relaunched, to prove that the new phone and password log in.
 */
package com.cyvonia.blld.android.customer.module.login;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.login.activity.RegInfoActivity;
import com.cyvonia.blld.android.customer.module.login.activity.RegPhoneActivity;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;

import org.junit.Test;

import standin.host.Host;

/** Registration: phone and code, then the user's details. */
public class RegisterTest extends AppTest {

	/** From the login screen to the phone page, with a code requested for the phone. */
	private static Host requestCode(String phone) {
		// A launch without a saved token starts on the login screen, where the register link is.
		Host host = Host.launch();
		host.click(view(host, R.id.tv_register));
		host.top(RegPhoneActivity.class);
		type(host, R.id.edt_phone, phone);
		host.click(view(host, R.id.tv_get_code));
		return host;
	}

	@Test
	public void registeredUserIsLoggedInAndCanLogInAgain() {
		Host host = requestCode("13900000009");
		// The code the backend issued for this phone must already be in the code field, so the
		// test never types it.
		assertEquals(backend.db.find("codes", "phone", "13900000009").getString("code"),
				((TextView) view(host, R.id.edt_code)).getText().toString());
		host.click(view(host, R.id.btn_next));
		host.top(RegInfoActivity.class);
		type(host, R.id.edt_name, "赵敏");
		type(host, R.id.edt_company, "西城机械厂");
		type(host, R.id.edt_post, "设备员");
		type(host, R.id.edt_pwd, "pass99");
		type(host, R.id.edt_confirm_pwd, "pass99");
		host.click(view(host, R.id.btn_register));
		host.top(CBLActivity.class);
		// Registration leaves only the main screen; the login and registration screens have been
		// finished.
		assertEquals(1, host.activities().size());
		assertEquals("赵敏", BLApp.getInstance().getSelfUser().name);

		// With the token emptied, the relaunch lands on the login form that the typing below
		// needs.
		HttpJson.setToekn("");
		host = Host.launch();
		type(host, R.id.edt_phone, "13900000009");
		type(host, R.id.edt_pwd, "pass99");
		host.click(view(host, R.id.btn_submit));
		host.top(CBLActivity.class);
	}

	@Test
	public void codeIsRefusedForARegisteredPhoneAndWhenWrong() {
		Host host = requestCode("13800000001");
		// A phone already registered to a seeded user is refused as soon as a code is asked for.
		assertEquals("该手机号已注册", lastToast());
		type(host, R.id.edt_phone, "13900000009");
		host.click(view(host, R.id.tv_get_code));
		String sent = backend.db.find("codes", "phone", "13900000009").getString("code");
		// Picks a code sure to differ from the one sent: 111111 if the sent code happens to be
		// 000000, and 000000 otherwise.
		type(host, R.id.edt_code, sent.equals("000000") ? "111111" : "000000");
		host.click(view(host, R.id.btn_next));
		// A wrong code keeps the user on the phone step and shows an error toast.
		host.top(RegPhoneActivity.class);
		assertEquals("验证码错误", lastToast());
	}
}
