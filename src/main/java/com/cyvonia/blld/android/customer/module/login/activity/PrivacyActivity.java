/*
 * Shows a privacy agreement page in a full-screen WebView and, once the user agrees, submits the
 * confirmation and moves on to the next screen. onCreate reads four values from the launching
 * Intent: the page address, the forced-password flag, the hide-bottom flag and a notification
 * type. A covering baffle layer is shown while the page loads and while the confirmation task
 * runs. The WebView callbacks hide that layer and set isLoadFinish, and that flag gates the agree
 * button. The task reports back through confirmHandler, which opens either the password-change
 * screen or the main screen and then finishes this page.
 */
package com.cyvonia.blld.android.customer.module.login.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.login.task.AgreementConfirmTask;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.BaffleView;

/**
 * 
 * 隐私协议全屏页面
 * 
 */

public class PrivacyActivity extends BaseWatcherActivity implements ConstantField {
	public static final String PRIVACY_URL = "privacy_url";// 隐私协议网页地址
	public static final String FORCE_MODIFY_PWD = "force_modify_pwd";// 是否强制修改密码
	public static final String HIDE_BOTTOM = "hide_bottom";// 是否隐藏协议确认按钮
	public RelativeLayout titleLayout;
	public RelativeLayout backLayout;
	public LinearLayout bottomLayout;
	private BLApp app;
	private LayoutProportion lp;
	private RelativeLayout baffleLay;
	private TextView btnAgree, btnAbort;
	private WebView webView;// 隐私协议
	private boolean isLoadFinish;
	private String privacyUrl;// 网页地址
	private boolean forceModifyPwd;// 是否强制修改密码，默认为否
	private boolean hideBottom;// 底部提示确认按钮

	private int redirectType;// 通知跳转类型

	/**
	 * Receives the result of AgreementConfirmTask: what 0 means the agreement was confirmed, and
	 * 101 carries an error text in obj. The baffle is hidden first for every message, so it never
	 * stays up after the task answers.
	 */
	private Handler confirmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			baffleLay.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:// 确认返回
				// forceModifyPwd picks the next screen, and redirectType is passed on in both
				// branches so the notification type reaches whichever screen follows.
				if (forceModifyPwd) {
					// 强制修改密码
					Intent intent = new Intent(PrivacyActivity.this, ForceModifyPwdActivity.class);
					intent.putExtra("notification", redirectType);
					startActivity(intent);
				} else {
					// 隐私协议确认完成，直接进入主页
					Intent intent = new Intent(PrivacyActivity.this, CBLActivity.class);
					intent.putExtra("from_splash", true);
					intent.putExtra("notification", redirectType);
					startActivity(intent);
				}
				// Finishing after startActivity drops the agreement page from the back stack, so
				// pressing back on the next screen does not return here.
				finish();
				break;
			case 101:
				T.showLong(PrivacyActivity.this, (String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		app = (BLApp) getApplication();
		lp = app.getProportion();
		privacyUrl = getIntent().getStringExtra(PRIVACY_URL);
		forceModifyPwd = getIntent().getBooleanExtra(FORCE_MODIFY_PWD, false);
		hideBottom = getIntent().getBooleanExtra(HIDE_BOTTOM, false);
		// Defaults to 0 when the launching Intent carries no notification type.
		redirectType = getIntent().getIntExtra("notification", 0);

		// Order matters here. initView must run first because loadUrl shows baffleLay and
		// initEvent attaches listeners to the views it looks up. initWeb must come before loadUrl
		// so the WebViewClient callbacks are in place before the page starts loading.
		initView();
		initWeb();
		loadUrl();
		initEvent();
	}

	private void initView() {
		titleLayout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
		backLayout = findViewById(R.id.navigation_back_layout);
		bottomLayout = (LinearLayout) findViewById(R.id.dialog_agreemen_bottom);
		webView = (WebView) findViewById(R.id.agreement_webview);
		btnAbort = (TextView) findViewById(R.id.agreement_button_abort);
		btnAgree = (TextView) findViewById(R.id.agreement_button_agree);
		baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
		// 过度打马赛克
		BaffleView mPBar = new BaffleView(this);
		baffleLay.addView(mPBar, Helper.fillparent);
		titleLayout.getLayoutParams().height = lp.titleH;
		// With hideBottom set, the agree and abort bar is hidden and the address from the Intent
		// is replaced by a fixed agreement address, so the page can only be read and left by the
		// back control.
		if (hideBottom) {
			bottomLayout.setVisibility(View.GONE);
			privacyUrl = "https://privacy-host.example/agreement.html";
		}
	}

	/**
	 * 初始化事件函数
	 */
	private void initEvent() {
		btnAbort.setOnClickListener(new AbortClickListener());
		btnAgree.setOnClickListener(new ConfirmClickListener());
		backLayout.setOnClickListener(new AbortClickListener());
	}

	/**
	 * 初始化webview控件
	 */
	@SuppressWarnings("deprecation")
	private void initWeb() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);// 将图片调整到适合webview的大小
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(true);
		// LOAD_NO_CACHE fetches the page from the network each time, so an updated agreement is
		// shown instead of a stored copy.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load rather than proceeding with it.
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// A failed load also clears the baffle and sets isLoadFinish, so the agree button
				// submits in that case too.
				baffleLay.setVisibility(View.GONE);
				isLoadFinish = true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				baffleLay.setVisibility(View.GONE);
				isLoadFinish = true;
			}
		});
	}

	private void loadUrl() {
		// With a null or empty address nothing loads and isLoadFinish stays false, so every press
		// of agree only shows the wait message.
		if (StringUtil.isNotEmpty(privacyUrl)) {
			baffleLay.setVisibility(View.VISIBLE);
			webView.loadUrl(privacyUrl);
		}
	}

	/**
	 * 
	 * 放弃按钮侦听器
	 * 
	 */
	private class AbortClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// Abort and the back area both just close this page without sending any confirmation.
			finish();
		}
	}

	/**
	 * 
	 * 同意按钮侦听器
	 * 
	 */
	private class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// Submission is allowed only after the page has finished or failed; before that a
			// short toast asks the user to try again.
			if (isLoadFinish) {
				// 提交同意协议
				baffleLay.setVisibility(View.VISIBLE);
				// The baffle stays visible until confirmHandler receives the task's message and
				// hides it.
				new AgreementConfirmTask(PrivacyActivity.this, confirmHandler, null).exe();
			} else {
				T.showShort(BLApp.getInstance(), "隐私协议未加载完成，请稍候再试");
			}
		}
	}

}
