/*
 * Lets the user change their password by typing the current password and a new one twice, checking
 * the input locally and handing it to ModifyPwdTask, which replies through modifyPwdHandler.
 * onCreate has to read the layout proportions before initView and run initView before initEvent
 * and the watermark, because those steps use the proportions and the views found there. A valid
 * submit goes to doModifyPwd, which shows the blocking overlay; the handler hides it again when
 * the reply comes in.
 */
package com.cyvonia.blld.android.customer.module.set.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.login.task.ModifyPwdTask;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.BaffleView;

public class ModifyPwdActivity extends BaseWatcherActivity implements
		ConstantField {
	// 标题布局
	public RelativeLayout titleLayout;
	// 返回按钮布局
	public RelativeLayout backLayout;
	// 适配框
	private LayoutProportion lp;
	// 应用
	private BLApp app;
	// container
	private FrameLayout mContainer;

	private EditText etOriPwd, etNewPwd, etConfirmPwd;
	// 确认修改按钮
	private TextView tvSubmit;
	// 遮挡布局
	private RelativeLayout baffleLay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypwd);
		// The proportion values must be read before initView, which sizes the title bar and back
		// icon from lp; calling initView first would throw a NullPointerException.
		app = (BLApp) getApplication();
		// 设置屏幕适配
		lp = app.getProportion();
		// 初始化view
		initView();
		// 初始化事件
		initEvent();

		// mContainer is only assigned in initView, so this call has to stay after it.
		Watermark.getInstance().show(this, mContainer,
				Helper.getWaterMarkText());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The overlay shown here is only hidden by modifyPwdHandler. Note that exe takes the new
	 * password first and the original second, the reverse of this method's parameters.
	 */
	private void doModifyPwd(String oriPwd, String newPwd) {
		baffleLay.setVisibility(View.VISIBLE);
		new ModifyPwdTask(this, modifyPwdHandler, null).exe(newPwd, oriPwd);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds it, here the main
	 * thread during activity construction, so the view changes below run on the UI thread.
	 */
	private Handler modifyPwdHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The overlay is hidden for every reply code, including codes not handled below, which
			// then leave the screen open with no message.
			baffleLay.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				T.showShort(ModifyPwdActivity.this, "修改密码成功");
				// Success closes this screen and returns to the one that opened it.
				finish();
				break;
			case 101:
				// For code 101, msg.obj must be a String, or this cast throws.
				T.showLong(ModifyPwdActivity.this, (String) msg.obj);
				break;
			}
		}
	};

	private void initView() {
		titleLayout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
		backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);
		baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
		BaffleView baffleView = new BaffleView(this);
		baffleLay.addView(baffleView, Helper.fillparent);

		ImageView nav_back_icon = (ImageView) findViewById(R.id.navigation_back_icon);
		titleLayout.getLayoutParams().height = lp.titleH;
		nav_back_icon.getLayoutParams().height = lp.title_backH;
		nav_back_icon.getLayoutParams().width = lp.title_backW;

		mContainer = (FrameLayout) findViewById(R.id.container);

		etOriPwd = (EditText) findViewById(R.id.ori_pwd_et);
		etNewPwd = (EditText) findViewById(R.id.new_pwd_et);
		etConfirmPwd = (EditText) findViewById(R.id.confirm_pwd_et);
		tvSubmit = (TextView) findViewById(R.id.submit);
	}

	private void initEvent() {
		backLayout.setOnClickListener(new AbortClickListener());
		tvSubmit.setOnClickListener(new ModifyPwdListener());
	}

	private class AbortClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}

	}

	private class ModifyPwdListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Input is trimmed, so a field holding only spaces counts as empty, and leading or
			// trailing spaces never reach the task.
			String oriPwd = etOriPwd.getText().toString().trim();
			String newPwd = etNewPwd.getText().toString().trim();
			String confirmPwd = etConfirmPwd.getText().toString().trim();

			// Checks run in order and stop at the first failure, so only one toast appears; for
			// example, a blank original password with mismatched new entries shows only the
			// original-password message.
			if (StringUtil.isEmpty(oriPwd)) {
				T.showShort(ModifyPwdActivity.this, "原密码不能为空");
				return;
			}
			if (StringUtil.isEmpty(newPwd)) {
				T.showShort(ModifyPwdActivity.this, "新密码不能为空");
				return;
			}
			if (StringUtil.isEmpty(confirmPwd)) {
				T.showShort(ModifyPwdActivity.this, "确认密码不能为空");
				return;
			}
			// The comparison runs on trimmed text, so "abc " and "abc" count as matching.
			if (!newPwd.equals(confirmPwd)) {
				T.showShort(ModifyPwdActivity.this, "两次密码输入不一致，请重新输入");
				return;
			}
			doModifyPwd(oriPwd, newPwd);
		}
	}
}
