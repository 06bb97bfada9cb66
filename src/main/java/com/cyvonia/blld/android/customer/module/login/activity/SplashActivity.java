/*
 * Shows the splash screen for at least SPLASH_SHOW_TIME milliseconds and then routes the user
 * onward. When the launching intent has an action, the stored token is checked at once. Otherwise
 * a worker thread polls BLApp for a notification click until the one-second window closes; it then
 * either finishes the activity or hands control back to the main thread to run the same check.
 * With no token the user goes to LoginActivity; with one, MobileTask queries the server and
 * mobileHandler picks LoginActivity, PrivacyActivity or CBLActivity from the reply. Each
 * navigation is delayed so the splash fills what remains of the window, and the activity then
 * finishes.
 */
package com.cyvonia.blld.android.customer.module.login.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.RetCode;
import com.cyvonia.blld.android.customer.config.PropertiesConfig;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.login.bean.MobileRoot;
import com.cyvonia.blld.android.customer.module.login.task.MobileTask;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.util.Properties;

public class SplashActivity extends Activity implements ConstantField {
    public static final int FORRESULT_PERMISSION = 1024;
    private final int SPLASH_SHOW_TIME = 1000;// 显示时长
    private long startTime = 0l;

    public static final int STARTLOGIN = 9797;
    /**
     * Cleared on the main thread once SPLASH_SHOW_TIME has passed and read by the
     * CheckIsClickNotice thread, hence volatile; while it is true that thread keeps polling.
     */
    private volatile boolean isCanCheckClick = true;//在主页时检查是否点击推送
    private String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private BLApp app;
    private LayoutProportion lp;

    private ImageView logo;
    private RelativeLayout topLay;

    private RequestURL requestUrl;

    /**
     * Read from the launching intent's notification extra, 0 when absent, and passed on to the
     * screens started from mobileHandler.
     */
    private int redirectType;//跳转类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 去掉Activity上面的状态栏
        setContentView(R.layout.activity_splash);
        app = (BLApp) getApplication();
        lp = app.getProportion();
        requestUrl = app.getRequestUrl();
        redirectType = getIntent().getIntExtra("notification",0);
        initLayout();
        tryVerify();
    }

    private void tryVerify() {
        // Recorded before any work, so the later delays cover only what remains of the one-second
        // window.
        this.startTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isCanCheckClick = false;
            }
        }, SPLASH_SHOW_TIME);

        // An intent with an action skips the notification polling and checks the token directly.
        if (getIntent().getAction()!=null) {
            verifyUser();
        } else {
            new Thread(new CheckIsClickNotice()).start();
        }
    }

    /**
     * 初始化布局
     */
    private void initLayout() {
        topLay = (RelativeLayout) findViewById(R.id.topLay);
        logo = (ImageView) findViewById(R.id.splash_logo);
        ImageView bg_bottom = (ImageView) findViewById(R.id.bg_bottom);

        logo.getLayoutParams().height = lp.splashLogoH;
        logo.getLayoutParams().width = lp.splashLogoH;

        // The header height is 22% of the screen height, e.g. 2000 px gives 440 px.
        topLay.getLayoutParams().height = (int) (lp.screenH * 0.22);
        bg_bottom.getLayoutParams().height = lp.bg_bottomH;
    }


    /**
     * 本地有token时查询用户信息，否则去登录
     */
    private void verifyUser() {
            PropertiesConfig mConfig = new PropertiesConfig();//读取配置文件
            Properties props = mConfig.loadConfig(this);

            String token = null;
            // A missing key leaves token null.
            if (props.containsKey("token")) {//配置文件中存在token这个key
                token = props.getProperty("token", "");
            }

            if (StringUtil.isEmpty(token)) {
                gotoLogin();
            } else {
                // The result of the query arrives on mobileHandler.
                MobileTask updateTask = new MobileTask(this, mobileHandler, null);
                updateTask.query();
            }
    }

    private Handler mobileHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    long endTime = System.currentTimeMillis();// 获取结束时间
                    // Remaining display time: with startTime 300 ms ago this is 700 ms; past one
                    // second it goes negative and is clamped to 0 below.
                    long waiteTime = SPLASH_SHOW_TIME - (endTime - startTime);// 实际等待时间

                    waiteTime = waiteTime < 0 ? 0 : waiteTime;
                    final MobileRoot mobileRoot = (MobileRoot) msg.obj;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A forced password change wins over the privacy URL and always leads
                            // to LoginActivity; otherwise a non-empty privacyurl leads to
                            // PrivacyActivity and an empty one to CBLActivity.
                            if (StringUtil.isNotEmpty(mobileRoot.privacyurl)) {
                                if (mobileRoot.isforcealterpwd){
                                    Intent toIntent = new Intent(SplashActivity.this, LoginActivity.class);
                                    toIntent.putExtra("notification",redirectType);
                                    startActivity(toIntent);
                                }else {
                                    Intent toIntent = new Intent(SplashActivity.this, PrivacyActivity.class);
                                    toIntent.putExtra("privacy_url", mobileRoot.privacyurl);
                                    toIntent.putExtra("force_modify_pwd", mobileRoot.isforcealterpwd);
                                    toIntent.putExtra("notification",redirectType);
                                    startActivity(toIntent);
                                }
                            } else {
                                if (mobileRoot.isforcealterpwd){
                                    Intent toIntent = new Intent(SplashActivity.this, LoginActivity.class);
                                    toIntent.putExtra("notification",redirectType);
                                    startActivity(toIntent);
                                } else {
                                    Intent toIntent = new Intent(SplashActivity.this, CBLActivity.class);
                                    toIntent.putExtra("from_splash", true);
                                    toIntent.putExtra("notification", redirectType);
                                    startActivity(toIntent);
                                }
                            }
                            SplashActivity.this.finish();
                        }
                    }, waiteTime);// 设置显示时长
                    break;
                case 101:
                    // An invalid token goes to login; any other failure shows obj as a toast
                    // through the application context, and the splash then starts no other screen.
                    if (msg.arg1 == RetCode.INVALID_TOKEN) {//token不存在需要去登录TOKEN_INVALID
                        gotoLogin();
                        break;
                    } else {
                        T.showLong(BLApp.getInstance(), (String) msg.obj);
                    }
                    break;

                default:
                    break;
            }
            // Returning true marks the message handled, so the handler's own handleMessage is not
            // called.
            return true;
        }
    });

    private void gotoLogin() {

        long endTime = System.currentTimeMillis();// 获取结束时间
        // Same remaining-time calculation as in mobileHandler, so login also appears no earlier
        // than one second after tryVerify.
        long waiteTime = SPLASH_SHOW_TIME - (endTime - startTime);// 实际等待时间

        waiteTime = waiteTime < 0 ? 0 : waiteTime;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent toIntent = new Intent(SplashActivity.this, LoginActivity.class);
                startActivity(toIntent);
                SplashActivity.this.finish();
            }
        }, waiteTime);// 设置显示时长
    }

    private class CheckIsClickNotice implements Runnable {
        public void run() {

            // Loops without pausing until the window closes or BLApp reports a notification click.
            while (true) {
                if (!isCanCheckClick) {
                    break;
                }

                if (BLApp.getInstance().getIsClickNotice()) {
                    // A click ends the splash with no navigation and no token check.
                    SplashActivity.this.finish();
                    return;
                }
            }
            // Hands over to the main thread, where intentHandler runs verifyUser; the what value
            // is not inspected there.
            intentHandler.sendEmptyMessage(STARTLOGIN);
        }
    }

    /**
     * Created with the field initializers on the main thread, so verifyUser and the task it starts
     * run on that thread.
     */
    private Handler intentHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            verifyUser();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
