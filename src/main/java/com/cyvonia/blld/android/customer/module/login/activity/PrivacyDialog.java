/*
 * A dialog that cannot be cancelled, showing the agreement page in a WebView and recording whether
 * the user accepts it. The constructor builds the views, configures the WebView, sizes the window,
 * attaches listeners and starts loading, in that order, because each step uses views found by
 * initViews. The agree button starts disabled; when the page finishes, a ChangeSeconds thread
 * posts countdown labels to handler, and the last message enables the button. Every way of closing
 * goes through privacyAction, which stores the choice through Helper, dismisses the dialog and
 * notifies the handler given to setHandler.
 */
package com.cyvonia.blld.android.customer.module.login.activity;

import android.app.Dialog;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.utils.Helper;

/**
 * 
 * 隐私协议弹出框
 * 
 */
public class PrivacyDialog extends Dialog {
	private Context mContext;
	private View mView;
	private WebView mWebView;
	private LinearLayout bodyView;
	private Button positiveButton;
	private Button abortButton;
	private ImageView clostIcon;
	private RelativeLayout bafflerLay;

	private Handler callBackHandler;
	private boolean checkType;// 是否需要同意按钮操作

	private final int CHANGE_BTN_TEXT = 0;
	private final int RESET_BTN_TEXT = 1;
	/**
	 * Length of the countdown: with 5, the button shows 5, 4, 3, 2 and 1 about a second apart
	 * before it becomes usable.
	 */
	private int freezeSeconds = 5;// 禁用同意秒数
	/**
	 * Bound to the looper of the thread that constructs the dialog, which lets the background
	 * countdown thread change the button through it. Only RESET_BTN_TEXT re-enables the button;
	 * every message sets the label from obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == RESET_BTN_TEXT) {
				positiveButton.setEnabled(true);
			}
			positiveButton.setText((String) msg.obj);
			super.handleMessage(msg);
		}
	};

	public PrivacyDialog(Context context) {
		super(context, R.style.Dialog);
		this.mContext = context;
		// With outside touches and the back key both turned off, the dialog closes only through
		// the three controls that call privacyAction.
		this.setCanceledOnTouchOutside(false);// 是否对话框外，关闭弹出
		this.setCancelable(false);// 是否过会退键关闭弹出
		initViews();
		initWeb();
		initDialogSize();
		initEvent();
		showUrl();
	}

	private void initViews() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_privacy, null);
		bodyView = (LinearLayout) mView.findViewById(R.id.dialog_agreemen_body_layout);
		mWebView = (WebView) mView.findViewById(R.id.dialog_agreemen_webview);
		positiveButton = (Button) mView.findViewById(R.id.dialog_agreemen_button_agree);
		abortButton = (Button) mView.findViewById(R.id.dialog_abort_button);
		bafflerLay = (RelativeLayout) mView.findViewById(R.id.dialog_agreemen_baffler);
		clostIcon = (ImageView) mView.findViewById(R.id.dialog_agreement_close_icon);

		// 过度打马赛克
		RelativeLayout mPBar = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.baffle_plate, null);
		bafflerLay.addView(mPBar);
		this.setContentView(mView);

		// Stays disabled until the countdown sends RESET_BTN_TEXT, so the user cannot agree before
		// the page has loaded and the wait has passed.
		positiveButton.setEnabled(false);
	}

	private void initEvent() {
		clostIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				privacyAction(false);
			}
		});

		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				privacyAction(true);
			}
		});

		abortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				privacyAction(false);
			}
		});
	}

	/**
	 * The close icon and the abort button pass false, and agree passes true. The callback gets
	 * what 0 for agreement and -1 otherwise. If setHandler was never called, the choice is only
	 * saved and the dialog dismissed.
	 */
	private void privacyAction(boolean isCheck) {
		Helper.setPrivacyInConfig(mContext, isCheck);
		dismiss();
		if (callBackHandler != null) {
			callBackHandler.sendEmptyMessage(isCheck ? 0 : -1);
		}
	}

	/**
	 * 
	 * 初始化弹出框的尺寸
	 * 
	 */
	private void initDialogSize() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int dmHeight = dm.heightPixels;
		WindowManager.LayoutParams wl = this.getWindow().getAttributes();
		// Integer arithmetic: a 1080-pixel-wide screen gives 1080 * 12 / 13 = 996 pixels.
		wl.width = dm.widthPixels * 12 / 13;
		this.getWindow().setAttributes(wl);
		this.getWindow().setGravity(Gravity.CENTER);

		ViewGroup.LayoutParams layoutParams = bodyView.getLayoutParams();
		// For example, a 1920-pixel-high screen gives 1344. The body and the baffle get the same
		// height so that the baffle covers the whole web area while loading.
		int height = (int) (dmHeight * 0.7);// 最大高度默认为屏幕的70%
		layoutParams.height = height;
		ViewGroup.LayoutParams layoutParams2 = bafflerLay.getLayoutParams();
		layoutParams2.height = height;
	}

	/**
	 * 
	 * 初始地址
	 * 
	 */
	private void showUrl() {
		bafflerLay.setVisibility(View.VISIBLE);
		// The address is fixed here; the dialog takes no address from its caller.
		mWebView.loadUrl("https://privacy-host.example/agreement.html");

	}

	public void setHandler(Handler callBackHandler) {
		this.callBackHandler = callBackHandler;
	}

	/**
	 * 初始化webview控件
	 */
	@SuppressWarnings("deprecation")
	private void initWeb() {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);// 将图片调整到适合webview的大小
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// On a load error the baffle is hidden but no countdown starts, so the agree
				// button stays disabled and only the close icon or abort can end the dialog.
				bafflerLay.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				bafflerLay.setVisibility(View.GONE);
				// Each finished page load starts a new countdown thread.
				new Thread(new ChangeSeconds()).start();
			}
		});
	}

	/**
	 * 
	 * 禁用按钮倒数线程
	 * 
	 */
	private class ChangeSeconds implements Runnable {
		@Override
		public void run() {
			// Counts down a local copy, so freezeSeconds itself never changes. With 5 it sends
			// five labels, each followed by a one-second sleep, then the reset message about five
			// seconds after the page finished.
			int sec = freezeSeconds;
			while (sec > 0) {
				Message msg = new Message();
				msg.what = CHANGE_BTN_TEXT;
				msg.obj = "同意(" + String.valueOf(sec) + "秒)";
				handler.sendMessage(msg);
				sec--;
				// An interrupted sleep is ignored and the loop goes on to the next second.
				try {
					Thread.sleep(1000);
				} catch (Exception e) {

				}
			}
			Message msg = new Message();
			msg.what = RESET_BTN_TEXT;
			msg.obj = "同意";
			handler.sendMessage(msg);
		}

	}

}
