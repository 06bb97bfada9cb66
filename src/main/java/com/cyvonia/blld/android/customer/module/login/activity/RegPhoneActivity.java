/*
 * Drives the phone-number step of registration: the user enters a number, requests an SMS code,
 * types the code, and moves on to RegInfoActivity once the server accepts the pair. Click
 * listeners check the input and start VerifyCodeTask or ValidataCodeTask, which report back
 * through two main-thread handlers; a baffle overlay is shown while either request runs. After a
 * successful code request a worker thread counts down freezeSeconds, sending one message per
 * second to DisUIHandler, which updates the get-code button and finally re-enables it. The text
 * watchers only restyle the buttons and hide the keyboard; they never block the clicks.
 */
package com.cyvonia.blld.android.customer.module.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.login.task.ValidataCodeTask;
import com.cyvonia.blld.android.customer.module.login.task.VerifyCodeTask;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.BaffleView;

/**
 * 手机号输入页面
 */
public class RegPhoneActivity extends Activity implements ConstantField,JsonConst {

    /**
     * Countdown length in seconds, read once by ChangeRemainSeconds when its thread starts; each
     * successful code request overwrites it with the server's msg.arg1, or with 60 when that is 0.
     */
    private int freezeSeconds = 60;
    /**
     * Set to true by the reset message or when the activity is destroyed, which ends the countdown
     * loop. It is cleared again after each successful code request.
     */
    private volatile boolean isStopChangeSeconds = false;// 重置60秒后可获取显示
    /**
     * Appended to the remaining seconds to form the button text during the countdown, e.g. 59
     * gives "59秒后可获取".
     */
    private final String X_SECOND_LATER_ENBALE = "秒后可获取";// 60秒后可获取
    private final String TOAST_ERROR_PHONENUM = "请输入正确的手机号";


    private BLApp app;
    private EditText etPhone;
    private EditText etCode;

    private TextView tvNext;
    private RelativeLayout baffleLay;//遮挡层布局
    private TextView tvGetcode;//获取验证码

    private LayoutProportion lp;
    /**
     * Created in initView on the main thread, so the messages the countdown thread sends through
     * it are handled on the UI thread, where the views may be touched.
     */
    private Handler disUIhandler;

    /**
     * What codes for DisUIHandler: 0 shows the remaining seconds and disables the button, 1
     * restores it.
     */
    private final int MSG_CHANGE_SENDPHONE_BTN_TEXT = 0;
    private final int MSG_RESET_SENDPHONE_BTN_TEXT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_phone);
        app = (BLApp) getApplication();
        lp = app.getProportion();
        // initView must run before initEvent, because the listeners are attached to the views it
        // looks up.
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        // Ends the countdown loop at its next check and drops queued messages, so DisUIHandler
        // does not update the views of a destroyed activity.
        isStopChangeSeconds = true;
        if (disUIhandler != null) {
            disUIhandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void initView() {
        ImageView bg_bottom = (ImageView) findViewById(R.id.bg_bottom);
        bg_bottom.getLayoutParams().height = lp.bg_bottomH;

        etPhone = (EditText) findViewById(R.id.edt_phone);
        etCode = (EditText) findViewById(R.id.edt_code);

        tvNext = (TextView) findViewById(R.id.btn_next);
        tvGetcode = (TextView) findViewById(R.id.tv_get_code);
        baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
        // The overlay added here stays hidden until a request starts and is hidden again by each
        // result handler.
        BaffleView mBaffleView = new BaffleView(this);
        baffleLay.addView(mBaffleView, Helper.fillparent);

        disUIhandler = new DisUIHandler();
    }

	private void initEvent() {
        // 手机号输入框
		etPhone.addTextChangedListener(new EdtPhoneOnChangeListener());
        // 验证码输入框
        etCode.addTextChangedListener(new EdtGetVerifyOnChangeListener());
        // 获取验证码按钮
        tvGetcode.setOnClickListener(new GetCodeClickListener());

        tvNext.setOnClickListener(new SubmitClickListener());
	}


    /**
     * 向服务器请求验证码
     */
    private void doGetVerifycode(String phone) {
        // Shown before the task starts; verifyCodeHandler hides it whatever the result.
        baffleLay.setVisibility(View.VISIBLE);
        VerifyCodeTask task = new VerifyCodeTask(this, verifyCodeHandler, null);
        task.exe(phone, "experience");
    }

    /**
     * 验证验证码是否正确
     * @param phone
     * @param code
     */
    private void doValidataVerifycode(String phone,String code) {
        baffleLay.setVisibility(View.VISIBLE);
        ValidataCodeTask task = new ValidataCodeTask(this, validataCodeHandler, null);
        task.exe(phone, code);
    }

    /**
     * 获取验证码handler
     */
    private Handler verifyCodeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Hidden first, so the overlay clears on success, on failure and on any unknown what
            // code alike.
            baffleLay.setVisibility(View.GONE);

            switch (msg.what) {
                // What 0 is success: obj, when non-empty, is written into the code field, and arg1
                // gives the countdown length.
                case 0:
                    String sessionID = (String) msg.obj;
                    if (StringUtil.isNotEmpty(sessionID)) {
                        etCode.setText(sessionID);
                    }

                    tvNext.setBackgroundResource(R.drawable.btn_yellow_x);
                    int seconds = msg.arg1;
                    // A zero arg1 falls back to 60, e.g. arg1 45 gives a 45-second wait and arg1 0
                    // gives 60.
                    if (seconds == 0) {
                        seconds = 60;
                    }
                    // 向服务端请求成功,计时器倒计时显示,自动解冻
                    freezeSeconds = seconds;
                    // Cleared before the thread starts; a flag left true by the last reset would
                    // otherwise end the new loop at once.
                    isStopChangeSeconds = false;
                    new Thread(new ChangeRemainSeconds()).start();
                    break;

                case 101://短信发送失败
                    // Obj carries the text shown to the user.
                    T.showLong(RegPhoneActivity.this, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 验证码
     */
    private Handler validataCodeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            baffleLay.setVisibility(View.GONE);

            switch (msg.what) {
                case 0:
                    //验证成功 跳页面到注册页面
                    Intent regintent = new Intent(RegPhoneActivity.this,RegInfoActivity.class);
                    // Phone and code are read again from the fields rather than taken from the
                    // request, so they are whatever the fields hold when the reply arrives.
                    regintent.putExtra("phone",etPhone.getText().toString().trim());
                    regintent.putExtra("code",etCode.getText().toString().trim());
                    startActivity(regintent);
                    // Finishing removes this screen, so going back from RegInfoActivity does not
                    // return here.
                    finish();
                    break;
                case 101://验证失败
                    T.showLong(RegPhoneActivity.this, (String) msg.obj);
                    break;
                default:
                    break;
            }
            
        }
    };


    /**
     * 获取验证码的点击事件
     */
    private class GetCodeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String strPhoneNumber = etPhone.getText().toString().trim();//取光标前面的手机号
            // Focus moves to the code field before the check, so it moves even when the number is
            // rejected.
            etCode.requestFocus();
            // An empty number, or one that fails Helper.isMobileNO, gets a toast and no request.
            if (!StringUtil.isNotEmpty(strPhoneNumber) || !Helper.isMobileNO(strPhoneNumber)) {
                T.showShort(RegPhoneActivity.this, TOAST_ERROR_PHONENUM);
            }else {
                doGetVerifycode(strPhoneNumber);
            }
        }
    }


    /**
     * 下一步按钮的点击事件，校验手机号和验证码
     */
    private class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 隐藏键盘
            Helper.hideInputMethod(RegPhoneActivity.this, etPhone);
            Helper.hideInputMethod(RegPhoneActivity.this, etCode);
            String strPhoneNumber = etPhone.getText().toString().trim();

            // Checks run in order: empty number, number format, then empty code; ValidataCodeTask
            // starts only when all three pass.
            if (StringUtil.isEmpty(strPhoneNumber)) {
                T.showShort(RegPhoneActivity.this,"请填写手机号码");
            }else {
                if (Helper.isMobileNO(strPhoneNumber)) {
                    // 手机号码非空时，验证手机号合法性
                    String vertifyCode = etCode.getText().toString().trim();
                    if (vertifyCode.length() == 0) {
                        T.showShort(RegPhoneActivity.this,"请填写验证码");
                    }else {
                        doValidataVerifycode(strPhoneNumber,vertifyCode);
                    }
                }else {
                    T.showShort(RegPhoneActivity.this,TOAST_ERROR_PHONENUM);
                }
            }
        }

    }


    /**
     * EditText文本改变的监听事件，当手机号合法时，确定按钮和获取验证码按钮背景常亮。
     *
     */
    private class EdtPhoneOnChangeListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            String strPhoneNumber = arg0.toString();
            // Both buttons get the light background unless the text passes Helper.isMobileNO; only
            // the background changes, and the clicks stay enabled.
            if (!StringUtil.isNotEmpty(strPhoneNumber)) {
                tvGetcode.setBackgroundResource(R.drawable.btn_lightyellow_n);
                tvNext.setBackgroundResource(R.drawable.btn_lightyellow_n);
            } else {
                if (Helper.isMobileNO(strPhoneNumber)) {
                    tvGetcode.setBackgroundResource(R.drawable.btn_yellow_x);
                    tvNext.setBackgroundResource(R.drawable.btn_yellow_x);
                } else {
                    // The toast appears only when exactly 11 characters fail the check, so shorter
                    // input raises none while the user types.
                    if (strPhoneNumber.length() == 11) {
                        T.showShort(RegPhoneActivity.this,TOAST_ERROR_PHONENUM);
                    }
                    tvGetcode.setBackgroundResource(R.drawable.btn_lightyellow_n);
                    tvNext.setBackgroundResource(R.drawable.btn_lightyellow_n);
                }
            }
        }
    }


    /**
     * EditText文本改变的监听事件，当验证码非空时，确定按钮背黄。
     *
     */
    private class EdtGetVerifyOnChangeListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            String strPhoneVerify = arg0.toString();
            if (!StringUtil.isNotEmpty(strPhoneVerify)) {
                tvNext.setBackgroundResource(R.drawable.btn_lightyellow_n);
            } else {
                // At 6 characters the keyboard is hidden; any non-empty code still turns the next
                // button yellow.
                if (strPhoneVerify.length() == 6) {
                    // 隐藏键盘
                    Helper.hideInputMethod(RegPhoneActivity.this, etPhone);
                    Helper.hideInputMethod(RegPhoneActivity.this, etCode);
                }
                tvNext.setBackgroundResource(R.drawable.btn_yellow_x);
            }
        }
    }


    /**
     * 获取验证码，60秒后可点击再次获取
     */
    private class ChangeRemainSeconds implements Runnable {
        public void run() {
            // Copies freezeSeconds once, so later changes do not affect a running loop; with 60 it
            // sends the texts for 60 down to 0, 61 messages about a second apart, and then the
            // reset message.
            int secondsTmp = freezeSeconds;
            while (secondsTmp >= 0 && !isStopChangeSeconds) {
                Message msg = new Message();
                msg.what = MSG_CHANGE_SENDPHONE_BTN_TEXT;
                msg.obj = secondsTmp + X_SECOND_LATER_ENBALE;
                disUIhandler.sendMessage(msg);
                secondsTmp--;
                try {
                    // An interrupted sleep is ignored and the loop goes on counting.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    // 吞掉了
                }
            }
            // Sent both after a full count and after an early stop by the flag.
            Message msg = new Message();
            msg.what = MSG_RESET_SENDPHONE_BTN_TEXT;
            disUIhandler.sendMessage(msg);
        }
    }

    private class DisUIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHANGE_SENDPHONE_BTN_TEXT: {
                    // Clicks are disabled on every tick, which keeps a second request from
                    // starting while the countdown runs.
                    tvGetcode.setClickable(false);
                    tvGetcode.setBackgroundResource(R.drawable.btn_lightyellow_n);
                    tvGetcode.setText((String) msg.obj);
                    break;
                }
                case MSG_RESET_SENDPHONE_BTN_TEXT: {
                    tvGetcode.setBackgroundResource(R.drawable.btn_yellow_x);
                    tvGetcode.setClickable(true);
                    tvGetcode.setText("获取验证码");
                    isStopChangeSeconds = true;
                    break;
                }
                default:
                    break;
            }
        }
    }


}
