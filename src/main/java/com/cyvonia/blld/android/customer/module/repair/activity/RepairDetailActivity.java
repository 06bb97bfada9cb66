/*
 * Displays one repair record. onCreate builds the fixed rows and then calls query(id), which runs
 * RepairDetailTask with baffleLayer shown. repairDetailHandler hides the overlay, stores the
 * returned RepairBean and calls setData. setData fills the rows, inserts one row per device, shows
 * the media grid, adds the process track list and, if allowed, the edit and contact buttons. The
 * contact button finds a customer-service user id through GetCustomerServiceTask, or a simulated
 * one in test mode, and ServiceHandler then opens ChatActivity. Appraisal results come back
 * through onActivityResult, which updates the bean and the top track view.
 */
package com.cyvonia.blld.android.customer.module.repair.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.chat.task.GetCustomerServiceTask;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.module.login.util.ActivityCollector;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.repair.adapter.TrackAdapter;
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.customer.module.repair.task.RepairDetailTask;
import com.cyvonia.blld.android.customer.module.repair.view.TopTrackView;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.FormDoubleBtnView;
import com.cyvonia.blld.android.customer.widget.FormEnterView;
import com.cyvonia.blld.android.customer.widget.FormPicVideoView;
import com.cyvonia.blld.android.customer.widget.FormTextView;
import com.cyvonia.blld.android.customer.widget.NestListView;
import com.ysbing.ypermission.PermissionManager;

import java.util.Date;
import java.util.List;

public class RepairDetailActivity extends NavigationBaseActivity implements JsonConst, ConstantField {

    /**
     * Matched in onActivityResult to copy appraisal results into repairBean.
     */
    public final static int REQUESTCODE_FOR_APPRAISE = 9703;

    /**
     * Read from the "from" extra with a default of 0; the value 1 keeps setData from adding the
     * edit and contact buttons.
     */
    private int from;

    private BLApp app;
    private LayoutProportion lp;

    private TopTrackView topTrackView;

    private FormTextView codeView;
    private FormTextView nameView;
    private FormTextView timeView;
    private FormTextView companyView;
    private FormTextView booknumberView;
    private FormTextView projectView;
    private FormPicVideoView picVideoView;
    private FormTextView descView;
    private FormDoubleBtnView doubleBtnView;

    private NestListView nestListView;

    /**
     * Null until repairDetailHandler receives code 0; setData, the button listeners and
     * onActivityResult all read this field.
     */
    private RepairBean repairBean;
    private TrackAdapter trackAdapter;

    /**
     * Set in initView and reused for the rows that setData creates later.
     */
    private int titleWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        app = BLApp.getInstance();
        lp = app.getProportion();
        from = getIntent().getIntExtra("from", 0);
        String id = getIntent().getStringExtra("id");
        initTitle();
        initView();
        initEvent();
        // The query runs last because its reply fills views that initView creates and initEvent
        // wires up.
        query(id);
        Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
    }

    private Handler repairDetailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hidden for every reply before the switch, so a failure also clears the overlay.
            baffleLayer.setVisibility(View.GONE);
            switch (msg.what) {
                //成功
                case 0:
                    // The bean is stored in the field before setData, because setData reads the
                    // field and not the message.
                    repairBean = (RepairBean) msg.obj;
                    setData();
                    break;
                case 101:
                    T.show(RepairDetailActivity.this, (String) msg.obj);
                    break;
            }
        }
    };

    private void query(String id) {
        baffleLayer.setVisibility(View.VISIBLE);
        RepairDetailTask task = new RepairDetailTask(this, repairDetailHandler, null);
        task.exe(id);
    }

    private void setData() {
        // With a null bean the form keeps the empty rows built by initView.
        if (repairBean != null) {
            topTrackView.setData(repairBean);
            codeView.setContent(repairBean.code);
            nameView.setContent(repairBean.name);
            // time is passed to Date as milliseconds; 0 or a negative value shows blank text
            // instead of a formatted date.
            if (repairBean.time > 0) {
                timeView.setContent(StringUtil.SIMPLE_DATE_TIME.format(new Date(repairBean.time)));
            } else {
                timeView.setContent("");
            }
            projectView.setContent(repairBean.project);
            // Device rows are inserted at index 5+i. After initView, body holds topTrackView,
            // code, name, time and project at indexes 0 to 4, so index 5 places the first device
            // before picVideoView. Each later device follows the previous one. With two devices
            // they take indexes 5 and 6, and picVideoView moves to 7. Changing the adds in
            // initView shifts this position.
            if (repairBean.devices != null && repairBean.devices.size() > 0) {
                int count = repairBean.devices.size();
                for (int i = 0; i < count; i++) {
                    DeviceListBean deviceListBean = repairBean.devices.get(i);
                    FormEnterView formEnterView = new FormEnterView(this, "设备", titleWidth);
                    formEnterView.setContent(deviceListBean.name);
                    // The first button and the row itself each get their own listener, and both
                    // open the same device.
                    formEnterView.setFirstBtnClick(new DeviceDetailListner(deviceListBean.id));
                    formEnterView.setClick(new DeviceDetailListner(deviceListBean.id));
                    body.addView(formEnterView, 5 + i);
                }
            }
            picVideoView.setVisibility(View.VISIBLE);
            picVideoView.setGridView(repairBean.media, false);
            // Storage permissions are requested each time data is shown; granting does nothing
            // here, and a denial opens a dialog that points to settings.
            Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
                @Override
                public void onPermissionGranted() {
                }

                @Override
                public void onPermissionDenied(List<PermissionManager.NoPermission> deniedPermList) {
                    super.onPermissionDenied(deniedPermList);
                    Helper.showGoSettingDlg(RepairDetailActivity.this, deniedPermList);
                }
            });
            descView.setContent(repairBean.desc);
            // The process section appears only for a non-empty flows list: a 14dp spacer, a
            // header, the track list and a second spacer that reuses the same layout params.
            if (repairBean.flows != null && repairBean.flows.size() > 0) {
                View view = new View(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtil.dip2px(this, 14));
                view.setLayoutParams(layoutParams);
                body.addView(view);
                FormTextView formTextView = new FormTextView(this, "处理过程", titleWidth, false, false);
                body.addView(formTextView);
                // nestListView is assigned only here, so the track click listener does nothing
                // when a record has no flows.
                nestListView = new NestListView(this);
                trackAdapter = new TrackAdapter(this, repairBean.flows);
                nestListView.setAdapter(trackAdapter);
                nestListView.setDividerHeight(0);
                body.addView(nestListView);
                View view2 = new View(this);
                view2.setLayoutParams(layoutParams);
                body.addView(view2);
            }
            // The buttons are appended after everything else and are left out when state is 2 or
            // from is 1.
            if (repairBean.state != 2 && from != 1) {
                body.addView(doubleBtnView);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves the bean unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUESTCODE_FOR_APPRAISE:
                    // If the extras are missing, appraise defaults to true and satisfaction to 0.
                    repairBean.appraise = data.getBooleanExtra("appraise", true);
                    repairBean.satisfaction = data.getIntExtra("satisfaction", 0);
                    repairBean.opinion = data.getStringExtra("opinion");
                    // The top track view is redrawn from the updated bean.
                    topTrackView.setData(repairBean);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Requested in setData when the record is displayed.
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Requested before DeviceDetailActivity is opened for a device row.
     */
    private String[] locperms = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private void initEvent() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        doubleBtnView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RepairDetailActivity.this, EditRepairActivity.class);
                // The currently loaded bean goes to the edit screen under the key "repair_bean".
                intent.putExtra("repair_bean", repairBean);
                startActivity(intent);
            }
        });
        doubleBtnView.setRgihtClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay stays visible until ServiceHandler handles the reply.
                baffleLayer.setVisibility(View.VISIBLE);
                Conversation conversation = new Conversation();
                conversation.projectId = repairBean.projectid;
                conversation.projectName = repairBean.project;
                // In test mode, a message with code 0 and user id "test" is queued to a new
                // ServiceHandler, and the network query is skipped. It still runs later through
                // the message queue, not inline.
                if (BLApp.isTest) {
                    // 模拟获取到的客服
                    ServiceHandler serviceHandler = new ServiceHandler(conversation, repairBean);
                    Message msg = new Message();
                    msg.obj = "test";
                    msg.what = 0;
                    serviceHandler.sendMessage(msg);
                } else {
                    // 获取客服
                    GetCustomerServiceTask task = new GetCustomerServiceTask(RepairDetailActivity.this,
                            new ServiceHandler(conversation, repairBean), null);
                    // The service is looked up by the project id, and the reply goes to the
                    // ServiceHandler created above.
                    task.query(repairBean.projectid);
                }
            }
        });
        topTrackView.setTrackClickLitener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nestListView != null) {
                    // The body scrolls so the process list sits at the top of the view.
                    scrollView.smoothScrollTo(0, nestListView.getTop());
                }
            }
        });
    }

    /**
     * Holds one device id per row, so every device row opens its own detail screen.
     */
    private class DeviceDetailListner implements View.OnClickListener {

        private String deviceid;

        public DeviceDetailListner(String deviceid) {
            this.deviceid = deviceid;
        }

        @Override
        public void onClick(View v) {
            // Both location permissions must be granted before DeviceDetailActivity is started.
            Helper.getPermission(BLApp.getInstance(), locperms, new PermissionManager.PermissionsListener() {
                @Override
                public void onPermissionGranted() {
                    Intent intent = new Intent();
                    intent.setClass(RepairDetailActivity.this, DeviceDetailActivity.class);
                    intent.putExtra("deviceid", deviceid);
                    // This extra asks the detail screen to hide its bottom button.
                    intent.putExtra("hide_bottom_btn", true);
                    startActivity(intent);
                }

                @Override
                public void onPermissionDenied(List<PermissionManager.NoPermission> deniedPermList) {
                    super.onPermissionDenied(deniedPermList);
                    Helper.showGoSettingDlg(RepairDetailActivity.this, deniedPermList);
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is handled, so one press finishes once; returning true stops the base
        // class from also handling the back key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            goBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void goBack() {
        finish();
    }

    private void initTitle() {
        title.setText("报修记录");
    }

    private void initView() {
        // 20% of lp.layoutW; for example, 1080 gives a label width of 216 for every row.
        titleWidth = (int) (lp.layoutW * 0.2);
        topTrackView = new TopTrackView(this, 0);
        codeView = new FormTextView(this, "报修单号", titleWidth, false, true);
        nameView = new FormTextView(this, "提交人", titleWidth, false, true);
        timeView = new FormTextView(this, "报修时间", titleWidth, false, true);
        companyView = new FormTextView(this, "客户", titleWidth, false, true);
        booknumberView = new FormTextView(this, "作业令号", titleWidth, false, true);
        projectView = new FormTextView(this, "项目", titleWidth, false, true);
        picVideoView = new FormPicVideoView(this, "图片视频", titleWidth);
        descView = new FormTextView(this, "故障描述", titleWidth, false, true);
        // The buttons are created here but added to body only in setData, after the data arrives.
        doubleBtnView = new FormDoubleBtnView(this, "编辑报修单", "联系售后");

        // The order of these adds fixes the indexes that setData relies on when it inserts device
        // rows at 5+i.
        body.addView(topTrackView);
        body.addView(codeView);
        body.addView(nameView);
        body.addView(timeView);
        body.addView(projectView);
        body.addView(picVideoView);
        body.addView(descView);
    }

    /**
     * Created for each contact click and holds the conversation and bean needed to open the chat
     * screen.
     */
    private class ServiceHandler extends Handler {
        Conversation cv;
        RepairBean repair;

        public ServiceHandler(Conversation cv, RepairBean repair) {
            this.cv = cv;
            this.repair = repair;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // For code 0, msg.obj is the customer-service user id, which is stored in the
                    // conversation before it is passed to ChatActivity.
                    cv.userId = (String) msg.obj;
                    Intent intent = new Intent();
                    intent.setClass(RepairDetailActivity.this, ChatActivity.class);
                    intent.putExtra("data", cv);
                    intent.putExtra("repairbean", repair);
                    startActivity(intent);
                    break;
                case 101:
                    T.show(RepairDetailActivity.this, (String) msg.obj);
                    break;
            }
            // Hidden after the switch, so the overlay clears for success, failure and any
            // unhandled code.
            baffleLayer.setVisibility(View.GONE);
            super.handleMessage(msg);
        }
    }
}
