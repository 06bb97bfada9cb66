/*
 * Checks the two privacy gates. The first is the first-run dialog on the login screen, whose agree
 * button is enabled only once its web page has reported loaded. The second is the privacy page
 * shown after login to a user who has not yet agreed. Robolectric's web views load nothing, so
 * pageFinished calls the web view client's onPageFinished by hand. The dialog choice is read back
 * from the app's stored config, and the page's agreement from the backend's users table.
 */
package com.cyvonia.blld.android.customer.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.login.activity.LoginActivity;
import com.cyvonia.blld.android.customer.module.login.activity.PrivacyActivity;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.Helper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.host.Host;

/** The first-run privacy dialog on the login screen and the privacy page a user must agree to. */
public class PrivacyTest extends AppTest {

	/** The web view reports its page loaded, as it would on a device. */
	private static void pageFinished(WebView webView) {
		// Calls the client the app set on this web view directly, passing the view's own URL as a
		// real load would.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
	}

	@Test
	public void agreeingToTheFirstRunDialogIsStored() {
		Host host = Host.launch();
		// A fresh launch with nothing agreed shows the dialog over the login screen.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		pageFinished(dialog.findViewById(R.id.dialog_agreemen_webview));
		// The button may be enabled only after the callback has run, so the test waits, with a
		// limit of 10000, until it is.
		host.until(() -> dialog.findViewById(R.id.dialog_agreemen_button_agree).isEnabled(), 10000);
		host.click(dialog.findViewById(R.id.dialog_agreemen_button_agree));
		assertFalse(dialog.isShowing());
		host.top(LoginActivity.class);
		assertTrue(Helper.getPrivacyInConfig(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void abortingTheFirstRunDialogClosesLogin() {
		Host host = Host.launch();
		// Aborting finishes the login screen, so no activity remains and no agreement is stored.
		host.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_abort_button));
		assertTrue(host.activities().isEmpty());
		assertFalse(Helper.getPrivacyInConfig(RuntimeEnvironment.getApplication()));
	}

	/** u3 has not agreed to the server's agreement yet: agreeing is refused until the page is loaded. */
	@Test
	public void privacyPageAgreementIsConfirmedToTheServer() {
		Host host = launchAs("u3");
		PrivacyActivity privacy = host.top(PrivacyActivity.class);
		// Agreeing before the page has loaded is refused with a toast, and the privacy screen
		// stays on top.
		host.click(privacy.findViewById(R.id.agreement_button_agree));
		assertEquals("隐私协议未加载完成，请稍候再试", lastToast());
		host.top(PrivacyActivity.class);
		// Once the page reports loaded, agreeing opens the main screen and the backend records u3
		// as agreed.
		pageFinished(privacy.findViewById(R.id.agreement_webview));
		host.click(privacy.findViewById(R.id.agreement_button_agree));
		host.top(CBLActivity.class);
		assertTrue(backend.db.find("users", "userid", "u3").getBooleanValue("agreed"));
	}
}
