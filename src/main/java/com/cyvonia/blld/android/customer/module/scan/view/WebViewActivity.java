package com.cyvonia.blld.android.customer.module.scan.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.video.view.ScrollWebView;

/**
 * 扫码结果页：扫到的不是设备码时打开。extra "webData" 为扫到的文字，
 * 是 http(s) 网址时打开网页，否则直接显示文字
 */
public class WebViewActivity extends BaseWatcherActivity {

	public static final String WEB_DATA = "webData";

	private RelativeLayout titleLayout;
	private RelativeLayout backLayout;
	private ImageView backIcon;
	private TextView title;
	private ProgressBar progressBar;
	private ScrollWebView webView;
	private ScrollView textScroll;
	private TextView contentTv;
	private String webData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_web);
		webData = getIntent().getStringExtra(WEB_DATA);
		initView();
		initEvent();
		showData();
	}

	private void initView() {
		LayoutProportion lp = BLApp.getInstance().getProportion();
		titleLayout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
		backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);
		backIcon = (ImageView) findViewById(R.id.navigation_back_icon);
		title = (TextView) findViewById(R.id.navigation_title);
		progressBar = (ProgressBar) findViewById(R.id.web_progress);
		webView = (ScrollWebView) findViewById(R.id.web_view);
		textScroll = (ScrollView) findViewById(R.id.web_text_scroll);
		contentTv = (TextView) findViewById(R.id.web_text);
		// The title bar and back icon sizes come from the app-wide proportion values, overriding
		// the layout file.
		titleLayout.getLayoutParams().height = lp.titleH;
		backIcon.getLayoutParams().height = lp.title_backH;
		backIcon.getLayoutParams().width = lp.title_backW;
		title.setText("扫描结果");
	}

	private void initEvent() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goback();
			}
		});
	}

	private void showData() {
		// A missing extra is treated as empty text and ends in the not-recognised message.
		String data = webData == null ? "" : webData.trim();
		String lower = data.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			textScroll.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			// Settings and clients are set before loadUrl so the first page already uses them.
			initWeb();
			webView.loadUrl(data);
		} else {
			webView.setVisibility(View.GONE);
			// Only the web chrome client drives the progress bar, so it is hidden for plain text.
			progressBar.setVisibility(View.GONE);
			textScroll.setVisibility(View.VISIBLE);
			contentTv.setText(StringUtil.isEmpty(data) ? "未识别到内容" : data);
		}
	}

	private void initWeb() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		// With a client set, links open inside this page rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar hides when loading reaches 100 and shows again when a new page starts
				// loading.
				progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				// An empty page title keeps the title already shown.
				if (StringUtil.isNotEmpty(pageTitle)) {
					title.setText(pageTitle);
				}
			}
		});
	}

	/**
	 * 网页可后退时先后退，否则关闭
	 */
	private void goback() {
		// The visibility check keeps plain-text mode from stepping through the hidden web view's
		// history.
		if (webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
			webView.goBack();
			return;
		}
		finish();
		// Applied right after finish so the slide-out animation plays.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goback();
			// Returning true consumes the back key so the default close does not run as well.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The web view exists in both modes, because only its visibility changes, so it is
		// destroyed here before the base teardown.
		webView.destroy();
		super.onDestroy();
	}
}
