/*
 * Shows the about screen: the installed version name, a back button, a link to the privacy page
 * and an update check. The navigation bar is sized from the app-wide LayoutProportion, and a
 * watermark is drawn over the container. Tapping check-update shows the baffle overlay and runs
 * CheckUpdateTask with this activity's handler. The handler hides the overlay and either passes
 * the returned VersionBean to updateVersion or shows an error text. updateVersion compares the
 * offered version with the one saved through VersionNameHelper to decide whether to open a
 * CornerDialog that starts UpdateService or saves the version so later checks skip it.
 */
package com.cyvonia.blld.android.customer.module.set.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.camera.util.DeviceUtils;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.dialog.CornerDialog;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.login.activity.PrivacyActivity;
import com.cyvonia.blld.android.customer.module.login.bean.VersionBean;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.module.main.service.UpdateService;
import com.cyvonia.blld.android.customer.module.main.utils.VersionNameHelper;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.set.task.CheckUpdateTask;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.BaffleView;

import java.util.ArrayList;

public class AboutActivity extends BaseWatcherActivity implements ConstantField {

    public RelativeLayout titleLayout;			// 导航栏标题背景
    public RelativeLayout backLayout;			// 导航栏返回按钮布局
    private RelativeLayout checkupdateLay;
    private TextView privacyTv;
    private LayoutProportion lp;
    //水印
    private FrameLayout mContainer;
    private BLApp app;

    /**
     * Overlay holding a BaffleView; it is visible only while an update check is running.
     */
    private RelativeLayout baffleLay;

    /**
     * initSystemBar runs before super.onCreate. lp must be read before initView, which sizes views
     * from it. initView must run before initEvent and the watermark, because they use views that
     * initView looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //设置状态栏颜色
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        app = (BLApp) getApplication();
        lp = app.getProportion();

        initView();
        initEvent();
        //设置水印
        Watermark.getInstance().show(this, mContainer, Helper.getWaterMarkText());
    }

    private void doCheckUpdate(){
        // The overlay stays visible until the handler receives any message, since handleMessage
        // hides it before looking at msg.what.
        baffleLay.setVisibility(View.VISIBLE);
        CheckUpdateTask checkTask = new CheckUpdateTask(this,handler,null);
        checkTask.exe();
    }

    /**
     * Receives the CheckUpdateTask result on the main thread: what 0 carries a VersionBean and
     * what 101 carries an error string. Any other code only hides the overlay.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            baffleLay.setVisibility(View.GONE);
            switch(msg.what){
                case 0:
                    VersionBean versionbean = (VersionBean) msg.obj;
                    updateVersion(versionbean);
                    break;
                case 101:
                    String err = (String) msg.obj;
                    T.showLong(AboutActivity.this,err);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {

        // 导航栏标题背景
        titleLayout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
        backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);

        baffleLay = (RelativeLayout)findViewById(R.id.baffle_lay);
        BaffleView baffleView = new BaffleView(this);
        // The BaffleView fills the overlay layout.
        baffleLay.addView(baffleView,Helper.fillparent);
        // 导航栏左上角返回按钮图标
        ImageView backIcon = (ImageView) findViewById(R.id.navigation_back_icon);

        // Title bar and back icon sizes come from the shared LayoutProportion, so they match other
        // screens.
        titleLayout.getLayoutParams().height = lp.titleH;
        backIcon.getLayoutParams().height = lp.title_backH;
        backIcon.getLayoutParams().width = lp.title_backW;

        mContainer = (FrameLayout) findViewById(R.id.container);

        checkupdateLay = (RelativeLayout)findViewById(R.id.check_update);

        privacyTv = (TextView)findViewById(R.id.privacy_link);

        TextView versionTv = (TextView)findViewById(R.id.about_version_name);
        versionTv.setText(DeviceUtils.getVersionName());
    }

    private void initEvent(){
        backLayout.setOnClickListener(new AbortClickListener());
        checkupdateLay.setOnClickListener(new CheckUpdateListener());
        privacyTv.setOnClickListener(new PrivacyListener());
    }

    private class AbortClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // 关闭当前界面
            AboutActivity.this.finish();
        }
    }

    private class CheckUpdateListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            doCheckUpdate();
        }
    }

    private class PrivacyListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Intent i = new Intent(AboutActivity.this, PrivacyActivity.class);
            // Passes the hide_bottom extra as true for PrivacyActivity to read.
            i.putExtra("hide_bottom",true);
            startActivity(i);
        }
    }

    /**
     * 更新版本
     * @param versionbean 版本信息bean
     */
    private void updateVersion(VersionBean versionbean) {
        // A null bean does nothing. With immediate 2 it only shows the latest-version toast.
        // Otherwise, a dialog is considered only when the offered number differs from the saved
        // one and immediate is below 2.
        if(versionbean != null){
            final int immediate =  versionbean.immediate;
            if(immediate == 2){
                T.show(BLApp.getInstance(), "您已是最新版本");
            }else {
                // versionno is turned into a string so it can be compared with the stored version
                // text from VersionNameHelper.
                String versionno = String.valueOf(versionbean.versionno);
                final String updateUrl = versionbean.updateurl;
                ArrayList<String> desc = versionbean.desc;
                String current = new VersionNameHelper(AboutActivity.this).get("");
                // Example: the saved value is "25" and the server offers 26. The strings differ,
                // so with immediate 1 the dialog opens. Once "26" has been saved, the same offer
                // shows nothing.
                if(!current.equals(versionno)){
                    if(immediate < 2){
                        showDialogMessage(immediate, versionno, updateUrl, desc);
                    }
                }
            }
        }
    }

    /**
     * 显示更新信息dialog
     * @param immediate 更新方式
     * @param versionno 保存本地版本号
     * @param updateUrl 更新完整url
     * @param des 更新说明
     */
    private void showDialogMessage(int immediate, final String versionno, final String updateUrl, ArrayList<String> des) {
        final CornerDialog updateDialog = new CornerDialog(AboutActivity.this);
        updateDialog.setTitle("版本更新");         //设置标题
        // Only immediate 1 builds and shows the dialog. Other values below 2, such as 0, reach
        // this method but show nothing.
        if (immediate == 1) {
            updateDialog.showSelectLay(true);
            // Uses the server's description lines when there are any, otherwise a fixed
            // recommendation text.
            if(des != null && des.size() > 0){
                updateDialog.showDesText(des);
            }else {
                updateDialog.setTextContent("亲~强烈推荐下载更新哦~新版本更稳定~");
            }

            updateDialog.setPositiveButton("立即更新", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While an APK download is already running, a second UpdateService start is
                    // refused with a toast. The dialog is dismissed in both cases.
                    if (BLApp.getInstance().isDownloadingApk) {
                        T.showShort(AboutActivity.this, "正在下载更新，请稍候再试");
                    } else {
                        Intent intent = new Intent(AboutActivity.this, UpdateService.class);
                        // UpdateService reads the download address from the apkurl extra.
                        intent.putExtra("apkurl", updateUrl);
                        startService(intent);
                    }
                    updateDialog.dismiss();
                }
            });

            updateDialog.setNegativeButton("以后再说", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The select box enabled by showSelectLay(true) lets the user skip this
                    // version. Saving versionno makes updateVersion's comparison equal next time,
                    // so no dialog appears for the same number.
                    if(updateDialog.isSelect()){
                        new VersionNameHelper(AboutActivity.this).save(versionno);
                    }
                    updateDialog.dismiss();
                }
            });
            updateDialog.showDialog();
        }
    }
}
