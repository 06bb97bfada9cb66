/*
 * Shows one purchase intent record, looked up by the "id" intent extra, as a vertical form of rows
 * inside body. initView adds the fixed rows, and query then starts PurchaseDetailTask; its reply
 * comes back to purchaseDetailHandler, which stores the bean and calls setData. setData fills the
 * rows, inserts a device and count pair for each device, appends the process list, and may add the
 * contact-after-sales button. That button gets a customer service user id through ServiceHandler
 * and opens ChatActivity. Device rows ask for location permission before opening
 * DeviceDetailActivity, and baffleLayer is shown while a request is pending.
 */
package com.cyvonia.blld.android.customer.module.purchase.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairDetailActivity;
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
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.customer.module.purchase.task.PurchaseDetailTask;
import com.cyvonia.blld.android.customer.module.repair.adapter.TrackAdapter;
import com.cyvonia.blld.android.customer.module.repair.view.TopTrackView;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.FormBtnView;
import com.cyvonia.blld.android.customer.widget.FormDoubleBtnView;
import com.cyvonia.blld.android.customer.widget.FormEnterView;
import com.cyvonia.blld.android.customer.widget.FormTextView;
import com.cyvonia.blld.android.customer.widget.NestListView;
import com.ysbing.ypermission.PermissionManager;

import java.util.Date;
import java.util.List;

public class PurchaseDetailActivity extends NavigationBaseActivity implements JsonConst, ConstantField {
    private BLApp app;
    private TopTrackView topTrackView;
    private FormTextView codeView;
    private FormTextView nameView;
    private FormTextView timeView;
    private FormTextView companyView;
    private FormTextView booknumberView;
    private FormTextView projectView;
    private FormTextView remarkView;
    private FormTextView contactView;
    private FormTextView phoneView;
    private FormBtnView btnView;
    private FormDoubleBtnView doubleBtnView;
    private TrackAdapter trackAdapter;
    private NestListView nestListView;

    /**
     * Set only when purchaseDetailHandler receives a success message; setData, onActivityResult
     * and the contact button listener all read it.
     */
    private PurchaseBean purchaseBean;

    private LayoutProportion lp;
    /**
     * Label width shared by every form row, including the device rows built later in setData.
     */
    private int titleWidth;

    /**
     * Taken from the "from" intent extra, defaulting to 0; a value of 1 stops setData from adding
     * the contact button.
     */
    private int from;

    /**
     * Both location permissions are requested together each time a device row is clicked.
     */
    private String[] locperms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityCollector.addActivity(this);

        app = BLApp.getInstance();
        lp = app.getProportion();

        String requestid = getIntent().getStringExtra("id");
        from = getIntent().getIntExtra("from", 0);

        // Views must exist before initEvent attaches listeners to them, and before query's reply
        // makes setData insert rows by index into body.
        initTitle();
        initView();
        initEvent();

        query(requestid);

        Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
    }

    private void query(String requestid) {
        // The overlay stays visible until purchaseDetailHandler hides it, which it does for every
        // message it receives.
        baffleLayer.setVisibility(View.VISIBLE);
        PurchaseDetailTask task = new PurchaseDetailTask(this, purchaseDetailHandler, null);
        task.exe(requestid);
    }

    private void setData() {
        if (purchaseBean != null) {
            topTrackView.setData(purchaseBean);

            codeView.setContent(purchaseBean.code);
            nameView.setContent(purchaseBean.name);
            // time is treated as epoch milliseconds; zero or a negative value leaves the row blank
            // instead of showing 1970.
            if (purchaseBean.time > 0)
                timeView.setContent(StringUtil.SIMPLE_DATE_TIME.format(new Date(purchaseBean.time)));
            else
                timeView.setContent("");
            projectView.setContent(purchaseBean.project);

            if (purchaseBean.devices!=null&&purchaseBean.devices.size()>0){

                int size = purchaseBean.devices.size();
                for (int i = 0; i < size; i++) {
                    DeviceListBean deviceListBean = purchaseBean.devices.get(i);

                    // Each device gets its own pair of rows, and both click targets carry that
                    // device's id, so they open the same detail screen.
                    FormEnterView deviceView = new FormEnterView(this, "设备", titleWidth);
                    deviceView.setContent(deviceListBean.name);
                    deviceView.setFirstBtnClick(new DeviceDetailListner(deviceListBean.id));
                    deviceView.setClick(new DeviceDetailListner(deviceListBean.id));

                    FormTextView countView = new FormTextView(this, "数量", titleWidth, false, true);
                    countView.setContent(String.valueOf(deviceListBean.count));

                    // device rows go right after the project row
                    body.addView(deviceView, 2*i+5);
                    // If body holds only what initView added, topTrackView, codeView, nameView,
                    // timeView and projectView sit at 0 to 4. The first device then takes 5 and
                    // its count 6, and the second takes 7 and 8, ahead of remarkView. Adding a row
                    // above project in initView shifts every offset.
                    body.addView(countView, 2*i+6);
                }
            }

            remarkView.setContent(purchaseBean.remark);
            contactView.setContent(purchaseBean.contact);
            phoneView.setContent(purchaseBean.phone);

            // The process section is built only when flows is non-empty; otherwise nestListView
            // stays null, which the track click listener checks.
            if (purchaseBean.flows != null && purchaseBean.flows.size() > 0) {
                View divierView = new View(this);
                // A width of -1 means MATCH_PARENT; the 14dp height is converted to pixels, and
                // the same params object is reused for the spacer below the list.
                LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(-1, DensityUtil.dip2px(this, 14f));
                divierView.setLayoutParams(pm);
                body.addView(divierView);

                FormTextView processTitleView = new FormTextView(this, "处理过程", titleWidth, false, false);
                body.addView(processTitleView);
                nestListView = new NestListView(this);
                trackAdapter = new TrackAdapter(this, purchaseBean.flows);
                nestListView.setAdapter(trackAdapter);
                nestListView.setDividerHeight(0);
                body.addView(nestListView);
                View divierView1 = new View(this);
                divierView1.setLayoutParams(pm);
                body.addView(divierView1);
            }

            // btnView is created in initView but attached only here, so its listener exists even
            // when the button is never shown.
            if (purchaseBean.state != 2 && from != 1) {
                body.addView(btnView);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful appraise result is handled: the three fields are copied into the bean,
        // defaulting to true, 0 and null when extras are absent, and the top track view is redrawn
        // from it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RepairDetailActivity.REQUESTCODE_FOR_APPRAISE: {
                    purchaseBean.appraise = data.getBooleanExtra("appraise", true);
                    purchaseBean.satisfaction = data.getIntExtra("satisfaction", 0);
                    purchaseBean.opinion = data.getStringExtra("opinion");
                    topTrackView.setData(purchaseBean);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initEvent() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        btnView.setClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ServiceHandler hides this overlay again after it handles a success or an error
                // reply.
                baffleLayer.setVisibility(View.VISIBLE);
                Conversation conversation = new Conversation();
                conversation.projectId = purchaseBean.projectid;
                conversation.projectName = purchaseBean.project;
                // In test mode the network lookup is skipped, and a success message carrying
                // "test" as the user id goes straight to the handler.
                if (BLApp.isTest) {
                    ServiceHandler serviceHandler = new ServiceHandler(conversation, purchaseBean);
                    Message message = new Message();
                    message.obj = "test";
                    message.what = 0;
                    serviceHandler.sendMessage(message);
                }
                else {
                    // The handler is built with the conversation and bean as they are at click
                    // time, so the chat screen gets those values.
                    GetCustomerServiceTask customerServiceTask = new GetCustomerServiceTask(PurchaseDetailActivity.this, new ServiceHandler(conversation, purchaseBean), null);
                    customerServiceTask.query(purchaseBean.projectid);
                }
            }
        });

        if (doubleBtnView != null) {
            doubleBtnView.setLeftClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            doubleBtnView.setRgihtClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        topTrackView.setTrackClickLitener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls so that the process list sits at the top of the view; nothing happens
                // when there are no flows.
                if (null != nestListView) {
                    scrollView.smoothScrollTo(0, nestListView.getTop());
                }
            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed on its press and finishes the screen; any other key event goes
        // to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            goBack();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    private void goBack() {
        finish();
    }

    private void initTitle() {
        title.setText("申购意向记录");
    }

    private void initView() {
        // The label column is a fifth of the layout width, so a layoutW of 1080 gives 216.
        titleWidth = (int) (lp.layoutW * 0.2);

        topTrackView = new TopTrackView(this, 1);
        codeView = new FormTextView(this, "申购意向单号", titleWidth, false, true);
        nameView = new FormTextView(this, "提交人", titleWidth, false, true);
        timeView = new FormTextView(this, "申购时间", titleWidth, false, true);
        companyView = new FormTextView(this, "客户", titleWidth, false, true);
        booknumberView = new FormTextView(this, "作业令号", titleWidth, false, true);
        projectView = new FormTextView(this, "项目", titleWidth, false, true);
        remarkView = new FormTextView(this, "备注", titleWidth, false, true);
        contactView = new FormTextView(this, "联系人", titleWidth, false, true);
        phoneView = new FormTextView(this, "联系电话", titleWidth, false, true);
        // Unlike the rows below, the button is not added to body here; setData decides whether to
        // add it.
        btnView = new FormBtnView(this, "联系售后");

        // This order fixes the child indexes that setData uses to slot device rows between
        // projectView and remarkView.
        body.addView(topTrackView);
        body.addView(codeView);
        body.addView(nameView);
        body.addView(timeView);
        body.addView(projectView);
        body.addView(remarkView);
        body.addView(contactView);
        body.addView(phoneView);
    }

    /**
     * Receives PurchaseDetailTask replies: what 0 carries the PurchaseBean, and what 101 carries
     * an error text shown as a toast. Any other code only hides the overlay.
     */
    private Handler purchaseDetailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            baffleLayer.setVisibility(View.GONE);

            switch (msg.what) {
                case 0: {
                    purchaseBean = (PurchaseBean) msg.obj;
                    setData();
                    break;
                }
                case 101: {
                    T.show(PurchaseDetailActivity.this, (String) msg.obj);
                    break;
                }
            }
        }
    };

    /**
     * Receives the customer service lookup reply. On what 0 the obj is the user id, which is
     * stored in the conversation before ChatActivity starts with the conversation and bean as
     * extras; what 101 shows the error text.
     */
    private class ServiceHandler extends Handler {

        Conversation cv;
        PurchaseBean purchase;

        public ServiceHandler(Conversation cv, PurchaseBean purchase) {
            this.cv = cv;
            this.purchase = purchase;

        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    cv.userId = (String) msg.obj;
                    Intent intent = new Intent();
                    intent.setClass(PurchaseDetailActivity.this, ChatActivity.class);
                    intent.putExtra("data", cv);
                    intent.putExtra("purchasebean", purchase);
                    startActivity(intent);
                    break;
                case 101:
                    T.show(PurchaseDetailActivity.this, (String) msg.obj);
                    break;
            }

            // Runs after every message code, so the overlay never stays up once a reply arrives.
            baffleLayer.setVisibility(View.GONE);
            super.handleMessage(msg);
        }
    }

    /**
     * Click listener bound to one device id; the permission request uses the application context,
     * while the results use this activity.
     */
    private class DeviceDetailListner implements View.OnClickListener {

        private String deviceid;

        public DeviceDetailListner(String deviceid) {
            this.deviceid = deviceid;
        }

        @Override
        public void onClick(View v) {
            Helper.getPermission(BLApp.getInstance(), locperms, new PermissionManager.PermissionsListener() {
                @Override
                public void onPermissionGranted() {
                    Intent intent = new Intent();
                    intent.setClass(PurchaseDetailActivity.this, DeviceDetailActivity.class);
                    intent.putExtra("deviceid", deviceid);
                    // Tells DeviceDetailActivity to hide its bottom button when it is opened from
                    // this screen.
                    intent.putExtra("hide_bottom_btn", true);
                    startActivity(intent);
                }

                @Override
                public void onPermissionDenied(List<PermissionManager.NoPermission> deniedPermissions) {
                    super.onPermissionDenied(deniedPermissions);
                    // On denial the user is shown a dialog about the missing permissions, and the
                    // detail screen does not open.
                    Helper.showGoSettingDlg(PurchaseDetailActivity.this, deniedPermissions);
                }
            });
        }
    }
}
