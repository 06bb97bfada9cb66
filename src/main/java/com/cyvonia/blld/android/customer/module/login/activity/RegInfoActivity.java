/*
 * Collects name, organisation, position and password to complete a registration that began with a
 * phone number and code passed in the Intent. The register button validates the fields and calls
 * doRegister, which runs RegisterExperienceTask. registerHandler receives that result and, on
 * success, runs MobileTask; mobileHandler then chooses the next screen from that task's result.
 * The activity adds itself to ActivityCollector on create and removes itself on destroy, so
 * finishall in mobileHandler closes it together with the other collected screens. The baffle layer
 * covers the screen while each task is running.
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
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.login.bean.MobileRoot;
import com.cyvonia.blld.android.customer.module.login.task.MobileTask;
import com.cyvonia.blld.android.customer.module.login.task.RegisterExperienceTask;
import com.cyvonia.blld.android.customer.module.login.util.ActivityCollector;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.BaffleView;

/**
 * 个人信息完善界面
 * 
 */

public class RegInfoActivity extends Activity implements ConstantField, JsonConst {
	private RelativeLayout baffleLay;
	private EditText etName;
	private EditText etCompany;
	private EditText etPost;
	private EditText etPwd;
	private EditText etConfirmPwd;
	private TextView tvRegister;// 提交注册

	private LayoutProportion lp;
	private BLApp app;

	private String phone;
	private String code;
	private String name;// 姓名
	private String company;// 单位
	private String post;// 职位
	private String pwd;

	/**
	 * what 0 means registration succeeded, and 101 carries a failure text in obj. The baffle is
	 * hidden first and then shown again on success, because the MobileTask query follows straight
	 * away.
	 */
	private Handler registerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			baffleLay.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				baffleLay.setVisibility(View.VISIBLE);
				// 注册成功，检查隐私协议及是否强制修改密码
				MobileTask task = new MobileTask(RegInfoActivity.this, mobileHandler, null);
				task.query();
				break;
			case 101:
				// 注册失败，给出提示信息
				T.showLong(RegInfoActivity.this, (String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Order of checks: a privacy agreement to confirm comes first, then a forced password change,
	 * then the main screen. Each clears every collected activity, the login screen below included.
	 */
	private Handler mobileHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			baffleLay.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				// 有隐私协议优先显示
				MobileRoot root = (MobileRoot) msg.obj;
				// A non-empty privacy address goes to PrivacyActivity first, and isforcealterpwd
				// is handed to it so that the password change can follow the agreement.
				if (StringUtil.isNotEmpty(root.privacyurl)) {
					// 有需要确认的隐私协议
					Intent intent = new Intent(RegInfoActivity.this, PrivacyActivity.class);
					intent.putExtra(PrivacyActivity.PRIVACY_URL, root.privacyurl);
					intent.putExtra(PrivacyActivity.FORCE_MODIFY_PWD, root.isforcealterpwd);
					startActivity(intent);
					ActivityCollector.finishall();
				} else if (root.isforcealterpwd) {
					// 无隐私协议，强制密码判断
					Intent intent = new Intent(RegInfoActivity.this, ForceModifyPwdActivity.class);
					startActivity(intent);
					ActivityCollector.finishall();
				} else {
					// 无需提示
					Intent intent = new Intent(RegInfoActivity.this, CBLActivity.class);
					intent.putExtra("from_splash", true);
					startActivity(intent);
					ActivityCollector.finishall();
				}
				break;
			case 101:
				T.showLong(BLApp.getInstance(), (String) msg.obj);
				break;
			default:
				break;
			}
			// Returning true marks the message as handled, so the Handler's own handleMessage is
			// not called afterwards.
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_info);
		app = (BLApp) getApplication();
		lp = app.getProportion();
		ActivityCollector.addActivity(this);

		// phone and code come from the previous registration step and are sent unchanged together
		// with the new fields.
		phone = getIntent().getStringExtra("phone");
		code = getIntent().getStringExtra("code");

		initView();
		initEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the activity on destroy keeps ActivityCollector from holding an activity that
		// is already destroyed.
		ActivityCollector.removeActivity(this);
	}

	private void initView() {
		ImageView bg_bottomImg = (ImageView) findViewById(R.id.bg_bottom);
		ViewGroup.LayoutParams bottomLayoutParams = bg_bottomImg.getLayoutParams();
		bottomLayoutParams.height = lp.bg_bottomH;

		etName = (EditText) findViewById(R.id.edt_name);
		etCompany = (EditText) findViewById(R.id.edt_company);
		etPost = (EditText) findViewById(R.id.edt_post);
		etPwd = (EditText) findViewById(R.id.edt_pwd);
		etConfirmPwd = (EditText) findViewById(R.id.edt_confirm_pwd);
		tvRegister = (TextView) findViewById(R.id.btn_register);

		baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
		// 过度打马赛克
		BaffleView mPBar = new BaffleView(this);
		baffleLay.addView(mPBar, Helper.fillparent);
	}

	/**
	 * 初始化事件函数
	 */
	private void initEvent() {
		tvRegister.setOnClickListener(new RegisterClickListener());
	}

	/**
	 * 
	 * 提交注册
	 * 
	 */
	private void doRegister() {
		baffleLay.setVisibility(View.VISIBLE);
		HttpJson.setToekn("");
		// The six values are the fields filled by RegisterClickListener just before this call.
		new RegisterExperienceTask(this, registerHandler, null).exe(phone, code, name, company, post, pwd);

	}

	/**
	 * 注册按钮侦听器
	 * 
	 */
	private class RegisterClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// The keyboard is hidden for each of the five fields, since any one of them may hold
			// focus when the button is pressed.
			Helper.hideInputMethod(RegInfoActivity.this, etName);
			Helper.hideInputMethod(RegInfoActivity.this, etCompany);
			Helper.hideInputMethod(RegInfoActivity.this, etPost);
			Helper.hideInputMethod(RegInfoActivity.this, etPwd);
			Helper.hideInputMethod(RegInfoActivity.this, etConfirmPwd);
			// Values are trimmed, so a field containing only spaces counts as empty. They are
			// stored in fields because doRegister reads them from there.
			name = etName.getText().toString().trim();
			company = etCompany.getText().toString().trim();
			post = etPost.getText().toString().trim();
			pwd = etPwd.getText().toString().trim();
			String confirmPwd = etConfirmPwd.getText().toString().trim();
			// Checks run in field order, and only the first failing check shows its prompt;
			// nothing is sent until all of them pass. The passwords are compared after trimming,
			// so "abc " and "abc" count as matching.
			if (StringUtil.isEmpty(name)) {
				T.showShort(RegInfoActivity.this, "请输入姓名");
			} else if (StringUtil.isEmpty(company)) {
				T.showShort(RegInfoActivity.this, "请输入单位名称");
			} else if (StringUtil.isEmpty(post)) {
				T.showShort(RegInfoActivity.this, "请输入职位");
			} else if (StringUtil.isEmpty(pwd)) {
				T.showShort(RegInfoActivity.this, "请输入登录密码");
			} else if (StringUtil.isEmpty(confirmPwd)) {
				T.showShort(RegInfoActivity.this, "请输入确认登录密码");
			} else if (!pwd.equals(confirmPwd)) {
				T.showShort(RegInfoActivity.this, "两次密码输入不一致，请重新输入");
			} else {
				doRegister();
			}

		}
	}
}
