/*
 * Makes the user set a new password before reaching CBLActivity. onCreate keeps the "notification"
 * extra and wires the confirm button. A click checks both fields, makes baffleLay visible and runs
 * ModifyPwdTask with modifyPwdHandler. The handler hides baffleLay on every reply and passes the
 * code 101 error text to T.showLong. On code 0 it opens CBLActivity with from_splash set and the
 * saved notification value, then closes this screen.
 */
package com.cyvonia.blld.android.customer.module.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.login.task.ModifyPwdTask;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.BaffleView;

public class ForceModifyPwdActivity extends Activity implements ConstantField {

	// framework
	private BLApp app;
	private LayoutProportion lp;
	
	// data
	private int redirectType;

	// widget
	private RelativeLayout baffleLay;

	private EditText etPwd;
	private EditText etConfirmPwd;
	
	private TextView tvConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 初始化状态栏
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_force_modifypwd);

		app = (BLApp) this.getApplication();
		lp = app.getProportion();

		// data
		Intent intent = getIntent();
		// This defaults to 0 when the extra is absent and is only handed on to CBLActivity after a
		// successful change.
		redirectType = intent.getIntExtra("notification", 0);
		
		initView();
		initEvent();
	}

	/**
	 * 修改密码
	 * @param newPwd
	 */
	private void doModifyPwd(String newPwd) {
		// baffleLay stays visible until modifyPwdHandler receives a message. newPwd arrives
		// trimmed and already matched against the confirmation.
		baffleLay.setVisibility(View.VISIBLE);
		ModifyPwdTask task = new ModifyPwdTask(ForceModifyPwdActivity.this, modifyPwdHandler, null);
		task.exe(newPwd);
	}

	private void initView() {
		ImageView bgBottom = (ImageView) findViewById(R.id.bg_bottom);
		ViewGroup.LayoutParams layoutParams = bgBottom.getLayoutParams();
		// The bottom background image takes its height from lp.bg_bottomH.
		layoutParams.height = lp.bg_bottomH;

		// content widget
		etPwd = (EditText) findViewById(R.id.edt_pwd);
		etConfirmPwd = (EditText) findViewById(R.id.edt_confirm_pwd);
		tvConfirm = (TextView) findViewById(R.id.btn_confirm);

		baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
		BaffleView baffleView = new BaffleView(this);
		// The BaffleView is added once here; doModifyPwd and the handler only toggle baffleLay's
		// visibility.
		baffleLay.addView(baffleView, Helper.fillparent);
	}

	private void initEvent() {
		tvConfirm.setOnClickListener(new ConfirmClickListener());
	}

	private class ConfirmClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Helper.hideInputMethod(ForceModifyPwdActivity.this, etPwd);
			Helper.hideInputMethod(ForceModifyPwdActivity.this, etConfirmPwd);

			// Both entries are trimmed, so surrounding spaces are not part of the password and a
			// spaces-only entry becomes an empty string before the checks.
			String pwd = etPwd.getText().toString().trim();
			String confirmPwd = etConfirmPwd.getText().toString().trim();

			// The checks run in order (new password, confirmation, then equality), and the first
			// failure returns before any request starts.
			if (StringUtil.isEmpty(pwd)) {
				T.showShort(ForceModifyPwdActivity.this, "请输入登录密码");
				return;
			}
			if (StringUtil.isEmpty(confirmPwd)) {
				T.showShort(ForceModifyPwdActivity.this, "请输入确认登录密码");
				return;
			}
			if (!pwd.equals(confirmPwd)) {
				T.showShort(ForceModifyPwdActivity.this, "两次密码输入不一致，请重新输入");
				return;
			}
			
			doModifyPwd(pwd);
		}
	}

	/**
	 * 修改密码
	 */
	private Handler modifyPwdHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// baffleLay is hidden first for every reply, including codes other than 101 and 0,
			// which do nothing further.
			baffleLay.setVisibility(View.GONE);

			// The Handler was created with no Looper argument during activity construction, so
			// these messages are handled on the thread that built the activity.
			switch (msg.what) {
			case 101:
				String errorMsg = (String) msg.obj;
				T.showLong(ForceModifyPwdActivity.this, errorMsg);
				break;
			case 0:
				Intent intent = new Intent(ForceModifyPwdActivity.this, CBLActivity.class);
				intent.putExtra("from_splash", true);
				intent.putExtra("notification", redirectType);
				startActivity(intent);
				// Finishing after the start removes this screen from the back stack, so Back from
				// CBLActivity does not return to the forced change.
				finish();
				break;
			}
		}
	};

}
