/*
 * Shows the login form, checks the input, and signs in through a chain of two requests. After a
 * successful login, a second request fetches account state, and that result decides the next page:
 * a newer privacy page, a forced password change, or the main screen. The login page then closes.
 * A full-screen waiting layer covers the form across both requests. Register and forgot-password
 * links open their own pages. The page registers itself with ActivityCollector while alive and
 * shows a privacy dialog on first use.
 */
package com.cyvonia.blld.android.customer.module.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.login.bean.MobileRoot;
import com.cyvonia.blld.android.customer.module.login.task.LoginTask;
import com.cyvonia.blld.android.customer.module.login.task.MobileTask;
import com.cyvonia.blld.android.customer.module.login.util.ActivityCollector;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.BaffleView;

public class LoginActivity extends Activity implements ConstantField {
    // 登录页的元素
    private BLApp app;
    private LayoutProportion lp;
    private EditText etUsername; // 用户名或手机号
    private EditText etPwd; // 密码
    private TextView tvForgetPwd;
    private RelativeLayout baffleLay;
    private TextView tvRegister;
    private TextView tvLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        app = (BLApp) getApplication();
        lp = app.getProportion();
        // Registered with ActivityCollector for the life of the page; onDestroy removes it.
        ActivityCollector.addActivity(this);

        initView();
        initEvent();
        // The dialog appears over the form only when getPrivacyInConfig reports no recorded
        // acceptance.
        showPrivacyDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

    private void initView() {
        ImageView bottom = findViewById(R.id.bg_bottom);
        bottom.getLayoutParams().height = lp.bg_bottomH;
        etUsername = findViewById(R.id.edt_phone);
        etPwd = findViewById(R.id.edt_pwd);
        tvRegister = findViewById(R.id.tv_register);
        tvForgetPwd = findViewById(R.id.tv_forgetpwd);
        tvLogin = findViewById(R.id.btn_submit);
        baffleLay = findViewById(R.id.baffle_lay);
        BaffleView b = new BaffleView(this);
        baffleLay.addView(b, Helper.fillparent);
    }

    private void initEvent() {
        tvRegister.setOnClickListener(new RegisterClickListener());
        tvForgetPwd.setOnClickListener(new ForgetPwdClickListener());
        tvLogin.setOnClickListener(new LoginClickListener());
    }

    private class RegisterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(LoginActivity.this,
                RegPhoneActivity.class);
            startActivity(intent);
        }
    }

    private class ForgetPwdClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(LoginActivity.this,
                ForgetPwdActivity.class);
            startActivity(intent);

        }
    }

    private class LoginClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            String username = etUsername.getText().toString().trim();
            if (StringUtil.isEmpty(username)) {
                T.showShort(BLApp.getInstance(), "请输入用户名或手机号");
                return;
            }
            // A name containing "@" is rejected before the password is read. Checks stop at the
            // first failure with a single toast.
            if (username.indexOf("@") != -1) {
                T.showShort(BLApp.getInstance(), "用户名中不可包含@");
                return;
            }
            String pwd = etPwd.getText().toString().trim();
            if (StringUtil.isEmpty(pwd)) {
                T.showShort(BLApp.getInstance(), "请输入密码");
                return;
            }

            // The waiting layer stays up until loginHandler gets the reply.
            baffleLay.setVisibility(View.VISIBLE);
            new LoginTask(BLApp.getInstance(), loginHandler, null).login(username, pwd);
        }
    }

    private Handler loginHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            baffleLay.setVisibility(View.GONE);

            switch (message.what) {
                case 0:
                    // On success the layer is shown again right after being hidden, because the
                    // mobile query follows. The layer goes away for good only in mobileHandler.
                    baffleLay.setVisibility(View.VISIBLE);
                    new MobileTask(LoginActivity.this, mobileHandler, null).query();
                    break;
                case 101:
                    T.showLong(BLApp.getInstance(), (String) message.obj);
                    break;
                default:
                    break;
            }
            // Returning true marks the message as handled.
            return true;
        }
    });

    private Handler mobileHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            baffleLay.setVisibility(View.GONE);
            switch (message.what) {
                case 0:
                    MobileRoot root = (MobileRoot) message.obj;
                    // Routing order: a non-empty privacyurl wins and passes the force-change flag
                    // on to PrivacyActivity. Otherwise isforcealterpwd picks
                    // ForceModifyPwdActivity, and if it is false, CBLActivity opens with
                    // from_splash set to true.
                    if (StringUtil.isNotEmpty(root.privacyurl)) {
                        // 有最新隐私协议，跳转到隐私页
                        Intent intent = new Intent(LoginActivity.this, PrivacyActivity.class);
                        intent.putExtra("privacy_url", root.privacyurl);
                        intent.putExtra("force_modify_pwd", root.isforcealterpwd);
                        startActivity(intent);
                    } else {
                        if (root.isforcealterpwd) {
                            // 没有新的隐私协议，需要强制改密码，跳到强制改密码页
                            Intent intent = new Intent(LoginActivity.this, ForceModifyPwdActivity.class);
                            startActivity(intent);
                        } else {
                            // 跳到首页
                            Intent intent = new Intent(LoginActivity.this, CBLActivity.class);
                            intent.putExtra("from_splash", true);
                            startActivity(intent);
                        }
                    }

                    // The login page is finished on all three success paths, so pressing back does
                    // not return to it.
                    finish();
                    break;
                case 101:
                    T.showLong(BLApp.getInstance(), (String) message.obj);
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    private void showPrivacyDialog() {
        if (!Helper.getPrivacyInConfig(this)) {
            PrivacyDialog dialog = new PrivacyDialog(this);
            dialog.setHandler(privacyCallBack);
            dialog.show();
        }
    }

    private Handler privacyCallBack = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // A -1 from the dialog closes the login page. Any other code leaves it open.
            if (message.what == -1) {
                finish();
            }
        }
    };

}
