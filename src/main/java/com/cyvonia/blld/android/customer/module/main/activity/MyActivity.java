package com.cyvonia.blld.android.customer.module.main.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.dialog.CornerDialog;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.chat.task.GetLocalProjectListTask;
import com.cyvonia.blld.android.customer.module.chat.task.GetNoReadCountTask;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.customer.module.main.task.FunctionRedDotTask;
import com.cyvonia.blld.android.customer.module.main.task.LogoutTask;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.customer.module.set.activity.AboutActivity;
import com.cyvonia.blld.android.customer.module.set.activity.SetActivity;
import com.cyvonia.blld.android.customer.module.set.utils.HeadUtils;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.picture.utils.ImageWorker;
import com.cyvonia.blld.android.customer.picture.view.CircleTextImageView;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.ysbing.ypermission.PermissionManager;

import io.dcloud.feature.sdk.DCUniMPSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyActivity extends BaseWatcherActivity {
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private UserBean self;                    //用户对象
    private HeadUtils headUtils;
    private LocalAvatarChangeReceiver localAvatarChangeReceiver;
    private CircleTextImageView faceImg;        //头像
    private FrameLayout mContainer;

    private TextView tvName, tvCompany, tvPost;
    private TextView tvLogout;
    private RelativeLayout personInfoLay, setLay, staffMgrLay, rolePerLay, projSetLay, aboutLay;
    private View staffMgrLine, rolePerLine, projSetLine;
    private final int STAFF_MGR = 0;
    private final int ROLE_PERMISSION = 1;
    private final int PROJ_SET = 2;
    private ImageWorker mImageWorker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        self = BLApp.getInstance().getSelfUser();
        setContentView(R.layout.activity_my);

        initView();
        initEvent();
        initData();
        initUniEnv();


        Watermark.getInstance().show(this, mContainer, Helper.getWaterMarkText());
    }

    private void initUniEnv() {
        DCUniMPSDK.getInstance().setUniMPOnCloseCallBack(new DCUniMPSDK.IUniMPOnCloseCallBack() {
            @Override
            public void onClose(String appid) {

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (self != null) {
            initAvatar(self.headerfileid);
        }
        FunctionConfigUtil.restoreConfig(this);
        showViewByConfig();
        reqRedDot();
        getAllNoReadCount();
    }

    private void reqRedDot() {
        ArrayList<Integer> redDotFuncs = FunctionConfigUtil.getRedDotFuncs();
        FunctionRedDotTask functionRedDotTask = new FunctionRedDotTask(this, null, null);
        functionRedDotTask.exe(redDotFuncs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (headUtils != null && headUtils.getFileReceiver() != null) {
            try {
                unregisterReceiver(headUtils.getFileReceiver());
            } catch (Throwable e) {
            }
        }
        if (localAvatarChangeReceiver != null) {
            try {
                unregisterReceiver(localAvatarChangeReceiver);
            } catch (Throwable e) {
            }
        }
    }

    private void initView() {
        LayoutProportion proportion = BLApp.getInstance().getProportion();

        faceImg = (CircleTextImageView) findViewById(R.id.user_face);
        tvName = (TextView) findViewById(R.id.user_name);
        tvCompany = (TextView) findViewById(R.id.user_company);
        tvPost = (TextView) findViewById(R.id.user_post);
        tvLogout = (TextView) findViewById(R.id.logout);
        setLay = (RelativeLayout) findViewById(R.id.setting_lay);
        staffMgrLay = (RelativeLayout) findViewById(R.id.staff_mgr_lay);
        rolePerLay = (RelativeLayout) findViewById(R.id.role_per_lay);
        projSetLay = (RelativeLayout) findViewById(R.id.proj_set_lay);
        aboutLay = (RelativeLayout) findViewById(R.id.about_lay);

        staffMgrLine = findViewById(R.id.staff_mgr_line);
        rolePerLine = findViewById(R.id.role_per_line);
        projSetLine = findViewById(R.id.proj_set_line);

        mContainer = (FrameLayout) findViewById(R.id.function_container);
        personInfoLay = (RelativeLayout) findViewById(R.id.person_info_bg);
        // 个人信息背景高度按 738:440 的宽高比随屏幕宽度缩放
        ViewGroup.LayoutParams infoLayLayoutParams = personInfoLay.getLayoutParams();
        infoLayLayoutParams.height = proportion.screenW * 440 / 738;
    }

    private void initEvent() {
        personInfoLay.setOnClickListener(new SetClickListener());
        setLay.setOnClickListener(new SetClickListener());
        staffMgrLay.setOnClickListener(new MgrClickListener(STAFF_MGR));
        rolePerLay.setOnClickListener(new MgrClickListener(ROLE_PERMISSION));
        projSetLay.setOnClickListener(new MgrClickListener(PROJ_SET));
        aboutLay.setOnClickListener(new AboutClickListener());
        tvLogout.setOnClickListener(new LogoutListener());
    }

    private void showViewByConfig() {
        if (BLApp.isStaffMgr) {
            staffMgrLay.setVisibility(View.VISIBLE);
            staffMgrLine.setVisibility(View.VISIBLE);
        } else {
            staffMgrLay.setVisibility(View.GONE);
            staffMgrLine.setVisibility(View.GONE);
        }

        if (BLApp.isRolePer) {
            rolePerLay.setVisibility(View.VISIBLE);
            rolePerLine.setVisibility(View.VISIBLE);
        } else {
            rolePerLay.setVisibility(View.GONE);
            rolePerLine.setVisibility(View.GONE);
        }

        if (BLApp.isProjSet) {
            projSetLay.setVisibility(View.VISIBLE);
            projSetLine.setVisibility(View.VISIBLE);
        } else {
            projSetLay.setVisibility(View.GONE);
            projSetLine.setVisibility(View.GONE);
        }
    }

    private class LogoutListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final CornerDialog cornerDialog = new CornerDialog(MyActivity.this);
            cornerDialog.setTitle("提示");
            cornerDialog.setTextContent("是否确认退出？");
            cornerDialog.setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cornerDialog.dismiss();
                }
            });
            cornerDialog.setPositiveButton("确认", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cornerDialog.dismiss();
                    LogoutTask logoutTask = new LogoutTask(MyActivity.this, null, null);
                    logoutTask.exe();
                    HttpJson.setToekn("");
                    Intent intent = new Intent(MyActivity.this, CBLActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("from_splash", true);
                    startActivity(intent);
                }
            });
            cornerDialog.showDialog();
        }
    }

    private class AboutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MyActivity.this, AboutActivity.class);
            startActivity(intent);
        }
    }

    private void initData() {
        faceImg.setImageResource(R.drawable.default_avatar);
        mImageWorker = BLApp.getInstance().getAvatarImageWorkerObj();
        mImageWorker.restore();
        mImageWorker.setIsThumb(true);
        mImageWorker.setLoadingImage(R.drawable.default_avatar);
        headUtils = new HeadUtils(MyActivity.this, faceImg, self, mImageWorker);
        if (self != null) {
            tvName.setText(self.name);
            tvCompany.setText(self.tenant);
            tvPost.setText(self.post);
        }
        IntentFilter filter = new IntentFilter(
                "pic_update_progress_filter");
        registerReceiver(headUtils.getFileReceiver(), filter);
        IntentFilter avatarFilter = new IntentFilter(
                "local_avatar_change_intent_filter");
        localAvatarChangeReceiver = new LocalAvatarChangeReceiver();
        registerReceiver(localAvatarChangeReceiver, avatarFilter);
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {

            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
                super.onPermissionDenied(noPermissions);
                Helper.showGoSettingDlg(MyActivity.this, noPermissions);
            }
        });
    }

    /**
     * 初始化头像
     */
    private void initAvatar(String picid) {
        if (StringUtil.isNotEmpty(picid)) {
            mImageWorker.loadImage(0, ImageUtils.buildPicInfo(picid), faceImg, null,
                    "small", null);
        }
    }

    private class LocalAvatarChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String path = intent
                    .getStringExtra("path");

            if (FileUtils.fileExist(path)) {
                Bitmap headCache = BitmapFactory.decodeFile(path);
                faceImg.setImageBitmap(headUtils
                        .GetRoundedCornerBitmap(headCache));
            }
        }
    }

    private class SetClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MyActivity.this, SetActivity.class);
            startActivity(intent);
        }
    }

    private class MgrClickListener implements View.OnClickListener {
        private int function;

        public MgrClickListener(int functionId) {
            function = functionId;
        }

        @Override
        public void onClick(View view) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", RequestURL.url);
                jsonObject.put("token", HttpJson.getToken());
                jsonObject.put("clienttype", 1);
                jsonObject.put("watermarktext", Helper.getWaterMarkText());
                switch (function) {
                    case STAFF_MGR:
                        jsonObject.put("function", "staff");
                        DCUniMPSDK.getInstance().startApp(MyActivity.this, "__UNI__7185DB2", jsonObject);
                        break;
                    case ROLE_PERMISSION:
                        jsonObject.put("function", "role");
                        DCUniMPSDK.getInstance().startApp(MyActivity.this, "__UNI__1FADBBC", jsonObject);
                        break;
                    case PROJ_SET:
                        jsonObject.put("function", "projectconfig");
                        DCUniMPSDK.getInstance().startApp(MyActivity.this, "__UNI__9904FE3", jsonObject);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getAllNoReadCount() {
        GetLocalProjectListTask getLocalProjectListTask = new GetLocalProjectListTask(getProjectHandler);
        getLocalProjectListTask.exe();
    }

    private Handler getProjectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                ArrayList<ProjectBean> mAllProjectBeenList = (ArrayList<ProjectBean>) msg.obj;
                ArrayList<String> projIdList = new ArrayList<>();
                for (ProjectBean pb : mAllProjectBeenList) {
                    if (StringUtil.isNotEmpty(pb.id)) {
                        projIdList.add(pb.id);
                    }
                }
                if (projIdList.size() > 0) {
                    GetNoReadCountTask getNoReadCountTask = new GetNoReadCountTask(getNoReadCountHandler);
                    getNoReadCountTask.getNoReadCount(projIdList);
                }
            }
        }
    };

    private Handler getNoReadCountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                HashMap<String, Integer> mNoReadCountMap = (HashMap<String, Integer>) msg.obj;
                if (mNoReadCountMap != null && mNoReadCountMap.size() > 0) {
                    int mine_chat_read_count = 0;
                    for (Map.Entry<String, Integer> entry : mNoReadCountMap.entrySet()) {
                        mine_chat_read_count += entry.getValue().intValue();
                    }
                    BLApp.getInstance().getRedDotMap().put(3, mine_chat_read_count);
                    CBLActivity.changeShowRedDot();
                    Intent intent = new Intent("update_reddot");
                    sendBroadcast(intent);
                }
            }
        }
    };
}
