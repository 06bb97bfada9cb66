/*
 * Lets a user reset a forgotten password by phone number, SMS code and a new password entered
 * twice. On start it asks for a service phone and shows it as a tappable link in the tip text.
 * Each request runs through a task whose reply comes back to its own Handler, and a full-screen
 * waiting layer covers the form until that reply arrives. After a code is sent, a background
 * thread counts down and posts one label per second to disUIhandler, which locks the send button;
 * the volatile stop flag is the state the thread and UI thread share. A successful reset clears
 * the stored token and goes back to LoginActivity.
 */
package com.cyvonia.blld.android.customer.module.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.login.task.ForgetPwdTask;
import com.cyvonia.blld.android.customer.module.login.task.GetServicePhoneTask;
import com.cyvonia.blld.android.customer.module.login.task.VerifyCodeTask;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.BaffleView;
import com.cyvonia.blld.android.customer.widget.PhoneClickSpan;

/**
 * 忘记密码页
 */
public class ForgetPwdActivity extends Activity implements ConstantField {

    private BLApp app;
    private LayoutProportion lp;
    private EditText etPhone;
    private EditText etCode;
    private EditText etPwd;
    private EditText etConfirmPwd;
    private TextView tvConfirm;
    private RelativeLayout baffleLay;
    private TextView tvGetCode;
    private TextView tvTip;

    /**
     * Freeze length in seconds for the send-code button. A verify-code reply with a nonzero arg1
     * overrides it, and a zero arg1 restores 60. The countdown reads it once, when it starts.
     */
    private int freezeSeconds = 60;
    /**
     * Stops the countdown thread at its next loop check. The reset message and onDestroy set it
     * true, and each new send clears it.
     */
    private volatile boolean isStopChangeSeconds = false;
    /**
     * 发送验证码按钮冻结时的显示文本的格式
     */
    private final String X_SECOND_LATER_ENBALE = "秒后可获取";
    private final String TOAST_ERROR_PHONENUM = "请输入正确的手机号";
    /**
     * The clickable phone span starts at index 22, which is the character count of this prefix, so
     * changing this text means changing that offset too.
     */
    private final String BEFORE_TIP = "如果是单位管理员，请联系晨光能源售后服务电话";
    private final String AFTER_TIP = "，进行重置密码";

    // 更改获取验证码按钮的UI
    private Handler disUIhandler;
    /**
     * Codes for disUIhandler: 0 carries a countdown label in obj, and 1 restores the button and
     * stops the countdown.
     */
    private final int MSG_CHANGE_SENDPHONE_BTN_TEXT = 0;
    private final int MSG_RESET_SENDPHONE_BTN_TEXT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgetpwd);

        app = (BLApp) getApplication();
        lp = app.getProportion();

        // initView must run before initEvent, because the listeners attach to the views it looks
        // up. It must also run before getServicePhone, which shows baffleLay.
        initView();
        initEvent();
        getServicePhone();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the countdown thread leave its loop at its next check. Removing queued messages
        // drops label updates already waiting for this page.
        isStopChangeSeconds = true;
        disUIhandler.removeCallbacksAndMessages(null);

    }

    private void initView() {
        ImageView bottom = findViewById(R.id.bg_bottom);
        bottom.getLayoutParams().height = lp.bg_bottomH;
        etPhone = findViewById(R.id.edt_phone);
        etCode = findViewById(R.id.edt_code);
        etPwd = findViewById(R.id.edt_pwd);
        etConfirmPwd = findViewById(R.id.edt_confirm_pwd);
        tvConfirm = findViewById(R.id.btn_confirm);
        tvGetCode = findViewById(R.id.tv_get_code);
        tvTip = findViewById(R.id.tv_tip);
        baffleLay = findViewById(R.id.baffle_lay);
        // BaffleView fills baffleLay. The layer is shown while each request runs and hidden by the
        // matching reply handler.
        BaffleView b = new BaffleView(this);
        baffleLay.addView(b, Helper.fillparent);

        // Created here on the main thread, so messages posted from the countdown thread are
        // handled on the UI thread.
        disUIhandler = new DisUIHandler();
    }

    private void initEvent() {
        etPhone.addTextChangedListener(new EdtPhoneOnChangeListener());
        tvGetCode.setOnClickListener(new GetCodeClickListener());
        tvConfirm.setOnClickListener(new SubmitClickListener());
    }

    private class SubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {

            Helper.hideInputMethod(ForgetPwdActivity.this, etPhone);
            Helper.hideInputMethod(ForgetPwdActivity.this, etCode);
            Helper.hideInputMethod(ForgetPwdActivity.this, etPwd);
            Helper.hideInputMethod(ForgetPwdActivity.this, etConfirmPwd);

            // Checks run in field order and stop at the first failure with a single toast: empty
            // phone, invalid phone, empty code, empty password, empty confirmation, then mismatch.
            // Both passwords are trimmed before comparing, so " abc" and "abc" count as equal.
            String phone = etPhone.getText().toString().trim();
            if (StringUtil.isEmpty(phone)) {
                T.showShort(ForgetPwdActivity.this, "请填写手机号码");
                return;
            }
            if (!Helper.isMobileNO(phone)) {

                T.showShort(ForgetPwdActivity.this,
                    TOAST_ERROR_PHONENUM);
                return;
            }

            String code = etCode.getText().toString().trim();
            if (code.length() == 0) {
                T.showShort(ForgetPwdActivity.this, "请填写验证码");
                return;
            }

            String pwd = etPwd.getText().toString().trim();
            String confirmPwd = etConfirmPwd.getText().toString().trim();

            if (StringUtil.isEmpty(pwd)) {
                T.showShort(ForgetPwdActivity.this, "请输入登录密码");
                return;
            }
            if (StringUtil.isEmpty(confirmPwd)) {
                T.showShort(ForgetPwdActivity.this, "请输入确认登录密码");
                return;
            }
            if (!pwd.equals(confirmPwd)) {
                T.showShort(ForgetPwdActivity.this, "两次密码输入不一致，请重新输入");
                return;
            }

            doForgetPwd(phone, code, pwd);
        }
    }

    private class GetCodeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            String phone = etPhone.getText().toString().trim();

            // 焦点移到验证码输入框
            etCode.requestFocus();

            // Focus has already moved to the code field even if this check rejects the number. The
            // request only goes out for a non-empty number that isMobileNO accepts.
            if (StringUtil.isEmpty(phone) || !Helper.isMobileNO(phone)) {
                T.showShort(ForgetPwdActivity.this, TOAST_ERROR_PHONENUM);
                return;
            }

            doGetVerifycode(phone);
        }

    }

    private void getServicePhone() {
        baffleLay.setVisibility(View.VISIBLE);
        // The reply arrives in getPhoneHandler, which hides the layer again.
        new GetServicePhoneTask(this, getPhoneHandler, null).exe();
    }

    private void doGetVerifycode(String phone) {
        baffleLay.setVisibility(View.VISIBLE);
        // The reply goes to verifyCodeHandler, which starts the countdown on success.
        new VerifyCodeTask(this, verifyCodeHandler, null).exe(phone, "forgetpwd");
    }

    private void doForgetPwd(String phone, String code, String newpwd) {
        baffleLay.setVisibility(View.VISIBLE);
        // The reply goes to forgetPwdHandler, which returns to the login page on success.
        new ForgetPwdTask(this, forgetPwdHandler, null).exe(phone, code, newpwd);
    }

    /**
     * 输入手机号后改变验证码按钮的状态
     */
    private class EdtPhoneOnChangeListener implements TextWatcher {

        public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        }

        public void afterTextChanged(Editable s) {
            // Only the background changes here, not clickability. For example, typing the eleventh
            // digit of a number that isMobileNO rejects shows one toast and keeps the dim look.
            // Shorter input stays dim with no toast.
            String phone = s.toString();
            if (StringUtil.isEmpty(phone)) {
                tvGetCode.setBackgroundResource(R.drawable.btn_lightyellow_n);
            } else {
                if (Helper.isMobileNO(phone)) {
                    tvGetCode.setBackgroundResource(R.drawable.btn_yellow_x);
                } else {
                    if (phone.length() == 11) {
                        T.showShort(ForgetPwdActivity.this,
                            TOAST_ERROR_PHONENUM);
                    }
                    tvGetCode.setBackgroundResource(R.drawable.btn_lightyellow_n);
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        }

    }

    private class DisUIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_CHANGE_SENDPHONE_BTN_TEXT:
                    // Clicks stay off for the whole countdown, so no second code can be requested
                    // until the reset message arrives.
                    tvGetCode.setClickable(false);
                    tvGetCode.setBackgroundResource(R.drawable.btn_lightyellow_n);
                    tvGetCode.setText((String) msg.obj);
                    break;
                case MSG_RESET_SENDPHONE_BTN_TEXT:
                    tvGetCode.setBackgroundResource(R.drawable.btn_yellow_x);
                    tvGetCode.setClickable(true);
                    tvGetCode.setText("获取验证码");
                    // Also set here so that any loop still running stops at its next check.
                    isStopChangeSeconds = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 在子线程中倒计时，通过disUIhandler更新获取验证码按钮
     */
    private class ChangeRemainSeconds implements Runnable {
        public void run() {
            // Counts from freezeSeconds down to 0 inclusive, posting one label per second. With 60
            // it posts 61 labels, "60秒后可获取" through "0秒后可获取", and about a second later the reset.
            // The stop flag can end the loop early, and the reset is still posted after it.
            for (int leftSeconds = freezeSeconds ; !isStopChangeSeconds &&
                    (leftSeconds >= 0) ; leftSeconds--) {
                // Labels go through disUIhandler because views may only be changed on the UI
                // thread.
                Message msg = new Message();
                msg.what = MSG_CHANGE_SENDPHONE_BTN_TEXT;
                String str = String.valueOf(leftSeconds) +
                    X_SECOND_LATER_ENBALE;
                msg.obj = str;
                disUIhandler.sendMessage(msg);
                try {
                    // An interruption only shortens this tick; the loop goes on.
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
            }
            Message msg = new Message();
            msg.what = MSG_RESET_SENDPHONE_BTN_TEXT;
            disUIhandler.sendMessage(msg);
        }
    }

    private Handler getPhoneHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Every reply hides the waiting layer first, whatever its result.
            baffleLay.setVisibility(View.GONE);
            switch (message.what) {
                case 0:
                    String phone = (String) message.obj;
                    if (StringUtil.isNotEmpty(phone)) {
                        // Worked case: a 10-character phone gives a span covering indexes 22 to
                        // 32, which is exactly the number between the prefix and AFTER_TIP.
                        String result = BEFORE_TIP + phone + AFTER_TIP;
                        SpannableString s = new SpannableString(result);
                        int start = 22;
                        int end = start + phone.length();

                        PhoneClickSpan clickSpan = new PhoneClickSpan(ForgetPwdActivity.this, "#ED9F01", phone);
                        s.setSpan(clickSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                        // LinkMovementMethod makes the TextView pass taps on to the span.
                        tvTip.setMovementMethod(LinkMovementMethod.getInstance());
                        tvTip.setText(s);
                    }
                    break;
                // Code 101 carries an error text in obj, which is shown as a long toast.
                case 101:
                    T.showLong(ForgetPwdActivity.this, (String) message.obj);
                default:
                    break;
            }
        }
    };

    private Handler verifyCodeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            baffleLay.setVisibility(View.GONE);
            switch (message.what) {
                case 0:
                    String code = (String) message.obj;
                    // A code sent back in the reply is filled in for the user. An empty one leaves
                    // the field as it is.
                    if (StringUtil.isNotEmpty(code)) {
                        etCode.setText(code);
                    }
                    // An arg1 of 0 means the reply gave no wait time, so the default of 60 is
                    // used.
                    freezeSeconds = message.arg1 == 0 ? 60 : message.arg1;
                    // Cleared before the thread starts, because an earlier reset or stop left it
                    // true.
                    isStopChangeSeconds = false;
                    new Thread(new ChangeRemainSeconds()).start();
                    break;
                case 101:
                    T.showLong(ForgetPwdActivity.this, (String) message.obj);
                default:
                    break;
            }
        }
    };

    private Handler forgetPwdHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            baffleLay.setVisibility(View.GONE);
            switch (message.what) {
                case 0:
                    T.showLong(BLApp.getInstance(), "修改密码成功，请重新登录");
                    // The stored token is emptied to match the prompt to log in again with the new
                    // password.
                    HttpJson.setToekn("");

                    Intent intent = new Intent(ForgetPwdActivity.this, LoginActivity.class);
                    startActivity(intent);
                    // Finishing removes this page, so pressing back from LoginActivity does not
                    // come back here.
                    finish();
                    break;
                case 101:
                    T.showLong(ForgetPwdActivity.this, (String) message.obj);
                default:
                    break;
            }
        }
    };

}
