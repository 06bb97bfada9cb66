/*
 * Builds a repair-request form with a project, device rows, pictures or videos and a fault
 * description, and submits it either as a new request or as an edit of an existing one. onCreate
 * reads intent extras and takes one start path: a QR lookup, a prefilled RepairBean, a single
 * passed-in device, or a fetch by id. Each async task replies through its own Handler, and those
 * handlers hide baffleLayer again. The devices list and the device rows in body are changed
 * together, and every device must share one projectid. Submitting runs check(), which either
 * starts UploadPicService and lets PicUploadReceiver submit once all uploads succeed, or submits
 * at once; submitHandler then closes every activity or opens a chat with after-sales service.
 */
package com.cyvonia.blld.android.customer.module.repair.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.chat.task.GetCustomerServiceTask;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceBindInfo;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.module.device.task.DeviceBindInfoTask;
import com.cyvonia.blld.android.customer.module.login.util.ActivityCollector;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.customer.module.repair.task.RepairDetailTask;
import com.cyvonia.blld.android.customer.module.repair.task.SubmitRepairTask;
import com.cyvonia.blld.android.customer.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.customer.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.service.UploadPicService;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.FormDoubleBtnView;
import com.cyvonia.blld.android.customer.widget.FormEnterView;
import com.cyvonia.blld.android.customer.widget.FormPicVideoView;
import com.cyvonia.blld.android.customer.widget.FormTextView;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 新建或编辑报修单
 */
public class EditRepairActivity extends NavigationBaseActivity implements JsonConst, ConstantField {

    /**权限list*/
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Camera plus location permissions, requested in initEvent before the QR scanner is opened.
     */
    private String[] perms = {Manifest.permission.CAMERA,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Location permissions, requested by DeviceDetailListner before a device's detail page is
     * opened.
     */
    private String[] locperms = {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
    /**app*/
    private BLApp app;
    /**传递进来的报修单*/
    private RepairBean repairBean;
    /**传递进来的扫码内容*/
    private String qrcode;

    /**
     * Supplies layoutW, from which initView derives titleWidth.
     */
    private LayoutProportion layoutProportion;
    /**
     * Id of the repair being edited. It comes from the "id" extra or from repairBean in setData,
     * and is passed as the first argument to SubmitRepairTask; it stays null when neither extra
     * was given.
     */
    private String repairBeanId;
    /**是否传递过来的扫码*/
    private boolean isFromScan;
    /**标题宽度*/
    private int titleWidth;
    /**添加设备扫描请求码*/
    private final int SCAN_ADD_DEVICE = 9700;
    /**
     * Request code for picking a device from DeviceListAcitivty; the result is handled in
     * onActivityResult.
     */
    private final int CHOOSE_ADD_DEVICE = 9701;
    /**传递进来的设备信息*/
    public static final String DEVICE_BIND_INFO = "device_bind_info";
    /**
     * Extra key under which a RepairBean is passed in to prefill the form.
     */
    public static final String REPAIR_BEAN = "repair_bean";
    /**项目选中的设备集合*/
    private ArrayList<DeviceBindInfo> devices = new ArrayList<>();
    /**项目*/
    private String projectid;
    /**图片选择，拍照等操作控件、弹窗*/
    private FormPicVideoView picVideoView;
    /**
     * Device passed in under DEVICE_BIND_INFO. submitHandler also reads it to fill the chat
     * conversation's projectName.
     */
    private DeviceBindInfo deviceBindInfo;

    /**上传的图片信息*/
    private ArrayList<PicInfo> pics = new ArrayList<>();
    /**是否需要提交完成去聊天*/
    private boolean isSendChat;
    /**
     * Set true by check() and by the receiver before submitting, and cleared by submitHandler or
     * by an upload failure; while it is true, goBack ignores back presses.
     */
    private boolean isUploading = false; //是否上传图片过程中

    /**
     * Shows the current project's name; RemoveDeviceListener clears it when the last device is
     * removed.
     */
    private FormTextView projectTv;
    private FormEnterView addDeviceView;
    private FormTextView descEt;
    /**提交、提交并联系售后按钮*/
    private FormDoubleBtnView doubleBtnView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen so that ActivityCollector.finishall() can close it after a
        // successful submission.
        ActivityCollector.addActivity(this);
        app = BLApp.getInstance();
        layoutProportion = app.getProportion();

        // Extras that decide the title and which start path below runs.
        isFromScan = getIntent().getBooleanExtra("isfromscan", false);
        qrcode = getIntent().getStringExtra("qrcode");
        repairBean = (RepairBean) getIntent().getSerializableExtra(REPAIR_BEAN);
        deviceBindInfo = (DeviceBindInfo) getIntent().getSerializableExtra(DEVICE_BIND_INFO);
        repairBeanId = getIntent().getStringExtra("id");

        initTitle();
        initView();
        initEvent();
        Watermark.getInstance().show(this, container, Helper.getWaterMarkText());

        // Registered before any start path runs, so progress broadcasts from UploadPicService
        // reach this screen; onDestroy unregisters it.
        IntentFilter picupdate = new IntentFilter("pic_update_progress_filter");
        registerReceiver(PicUploadReceiver, picupdate);

        // The scan path takes precedence and returns early, so a RepairBean, device or id passed
        // alongside it is ignored.
        if(isFromScan && StringUtil.isNotEmpty(qrcode)) {
            getScanDevice();
            return;
        }

        // Only one of these applies, in this order: a full bean, then a single device, then a
        // lookup by id.
        if(repairBean != null) {
            setData();
        } else if(deviceBindInfo != null) {
            checkAddDevice(deviceBindInfo);
        } else if(StringUtil.isNotEmpty(repairBeanId)) {
            queryRepairById();
        }
    }

    /**
     * Shows the overlay; repairDetailHandler hides it and, on success, stores the bean and calls
     * setData.
     */
    private void queryRepairById() {
        baffleLayer.setVisibility(View.VISIBLE);
        new RepairDetailTask(this, repairDetailHandler, null).exe(repairBeanId);
    }

    /**
     * Copies the bean into the form. Devices are rebuilt as DeviceBindInfo objects holding only id
     * and name, so they match what addDevice stores.
     */
    private void setData() {
        repairBeanId = repairBean.id;
        projectid = repairBean.projectid;
        projectTv.setContent(repairBean.project);
        if(repairBean.devices != null && repairBean.devices.size() > 0) {
            int size = repairBean.devices.size();
            for (int i = 0; i < size; i++) {
                DeviceListBean listBean = repairBean.devices.get(i);
                DeviceBindInfo info = new DeviceBindInfo();
                info.deviceId = listBean.id;
                info.device = listBean.name;
                devices.add(info);
                FormEnterView deviceView = new FormEnterView(this, "设备", titleWidth, R.drawable.remove);
                deviceView.showSecondBtn(true);
                deviceView.setContent(listBean.name);
                deviceView.setSecondClick(new RemoveDeviceListener(info, deviceView));
                deviceView.setFirstBtnClick(new DeviceDetailListner(listBean.id));
                deviceView.setClick(new DeviceDetailListner(listBean.id));
                // The list grows before the insert, so index devices.size() puts each new row
                // after the earlier ones. If body holds only initView's rows, the first device
                // lands at 1 and the second at 2, both ahead of the add-device row.
                body.addView(deviceView, devices.size());
            }
        }
        descEt.setContent(repairBean.desc);
        picVideoView.setGridView(repairBean.media, true);
        // Storage access is requested after the existing media is shown. Granting does nothing
        // more, and a denial opens the go-to-settings dialog.
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> deniedPermissionList) {
                super.onPermissionDenied(deniedPermissionList);
                Helper.showGoSettingDlg(EditRepairActivity.this, deniedPermissionList);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(PicUploadReceiver);
    }

    /**
     * Starts a lookup of the device bound to qrcode; queryHandler receives the result and hides
     * the overlay.
     */
    private void getScanDevice() {
        if(StringUtil.isNotEmpty(qrcode)) {
            baffleLayer.setVisibility(View.VISIBLE);
            new DeviceBindInfoTask(this, queryHandler, null).query(qrcode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is dropped before data is read.
        if(resultCode != RESULT_OK) return;
        switch (requestCode) {
            case SCAN_ADD_DEVICE:
                // A fresh scan overwrites qrcode and reuses the same lookup that onCreate uses.
                qrcode = data.getStringExtra("qrcode");
                if(StringUtil.isNotEmpty(qrcode)) {
                    getScanDevice();
                }
                break;
            case CHOOSE_ADD_DEVICE: // 选择添加设备
                DeviceListBean bean = (DeviceListBean) data.getSerializableExtra("device");
                if(bean != null) {
                    // The first device sets the project. Later devices must carry the same
                    // projectid or they are refused with a toast; checkAddDevice applies the same
                    // rule.
                    if(StringUtil.isEmpty(projectid)) {
                        projectid = bean.projectid;
                        projectTv.setContent(bean.project);
                        addDevice(bean);
                    } else if(projectid.equals(bean.projectid)) {
                        addDevice(bean);
                    } else {
                        T.show(this, "设备不属于同一个项目，请重新选择");
                    }
                }
                break;
            // Camera result: type 0 (also the default when the extra is missing) is a photo and is
            // signalled to picVideoView's handler; any other type carries the recorded video as a
            // PicInfo.
            case 3023://拍照回调
                int type=data.getIntExtra("type",0);
                if(type==0){
                    picVideoView.getNotifyChangePhoto().sendEmptyMessage(3023);
                }else {
                    //视频拍摄回调
                    PicInfo picInfo = (PicInfo) data.getSerializableExtra("picinfo");
                    if(picInfo!=null){
                        picVideoView.takeVideoBack(picInfo);

                    }
                }

                break;
            case 3024://图片预览回调
                // The preview returns the possibly edited list, which is forwarded to
                // picVideoView's handler as what 3024.
                List<PicInfo> serializableExtra = (List<PicInfo>) data.getSerializableExtra("list");
                Message message=new Message();
                message.what=3024;
                message.obj=serializableExtra;
                picVideoView.getNotifyChangePhoto().sendMessage(message);
                break;
            case 3025:
                // 图片选择回调
                if(null != data){
                    // The overlay is shown while the chosen paths are passed to picVideoView's
                    // handler as what 3025.
                    baffleLayer.setVisibility(View.VISIBLE);
                    ArrayList<String> obj = (ArrayList<String>)data.getSerializableExtra(PhotoActivity.PATHS);
                    Message message2=new Message();
                    message2.what=3025;
                    message2.obj = obj;
                    picVideoView.getNotifyChangePhoto().sendMessage(message2);
                }else {
                    Toast.makeText(this,"获取图片失败",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Same one-project rule as the CHOOSE_ADD_DEVICE branch, applied to a device found by QR code
     * or passed in.
     */
    private void checkAddDevice(DeviceBindInfo deviceBindInfo) {
        if(StringUtil.isEmpty(projectid)) {
            projectid = deviceBindInfo.projectid;
            projectTv.setContent(deviceBindInfo.project);
            addDevice(deviceBindInfo);
        } else if(projectid.equals(deviceBindInfo.projectid)) {
            addDevice(deviceBindInfo);
        } else {
            T.show(this, "设备不属于同一个项目，请重新选择");
        }
    }

    /**
     * Refuses an empty deviceId and a device already in the list. contains relies on
     * DeviceBindInfo.equals, then a removable row is added whose first button and body both open
     * the detail page.
     */
    private void addDevice(DeviceBindInfo info) {
        if(StringUtil.isEmpty(info.deviceId)) {
            T.show(this, "设备id为空");
            return;
        }
        if(devices.contains(info)) {
            T.show(this, "扫描了重复的设备，请重新扫描");
            return;
        }
        devices.add(info);
        FormEnterView deviceView = new FormEnterView(this, "设备", titleWidth, R.drawable.remove);
        deviceView.showSecondBtn(true);
        deviceView.setContent(info.device);
        deviceView.setFirstBtnClick(new DeviceDetailListner(info.deviceId));
        deviceView.setClick(new DeviceDetailListner(info.deviceId));
        deviceView.setSecondClick(new RemoveDeviceListener(info, deviceView));
        body.addView(deviceView, devices.size());
    }

    /**
     * Converts a picked list entry into a DeviceBindInfo so both add paths store the same type.
     * The duplicate check compares a newly built object, so it depends on DeviceBindInfo.equals.
     */
    private void addDevice(DeviceListBean bean) {
        if(StringUtil.isEmpty(bean.id)) {
            T.show(this, "设备id为空");
            return;
        }
        DeviceBindInfo devicebean = new DeviceBindInfo();
        devicebean.deviceId = bean.id;
        devicebean.device = bean.name;
        if(devices.contains(devicebean)) {
            T.show(this, "选择了重复的设备，请重新选择");
            return;
        }
        devices.add(devicebean);
        FormEnterView deviceView = new FormEnterView(this, "设备", titleWidth, R.drawable.remove);
        deviceView.showSecondBtn(true);
        deviceView.setContent(bean.name);
        deviceView.setFirstBtnClick(new DeviceDetailListner(bean.id));
        deviceView.setClick(new DeviceDetailListner(bean.id));
        deviceView.setSecondClick(new RemoveDeviceListener(devicebean, deviceView));
        body.addView(deviceView, devices.size());
    }

    /**
     * what 0 carries the fetched RepairBean and what 101 an error text; the overlay is hidden
     * first in both cases.
     */
    private Handler repairDetailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            baffleLayer.setVisibility(View.GONE);
            switch (msg.what) {
                case 0: //成功返回
                    repairBean = (RepairBean) msg.obj;
                    setData();
                    break;
                case 101:
                    T.show(EditRepairActivity.this, (String)msg.obj);
                    break;
            }
        }
    };

    /**
     * what 0 carries the bound device, while what 101 and 10000 carry a message; the overlay is
     * hidden after any reply.
     */
    private Handler queryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    T.show(EditRepairActivity.this, (String)msg.obj);
                    break;
                case 0: //成功返回
                    DeviceBindInfo deviceBindInfo = (DeviceBindInfo) msg.obj;
                    checkAddDevice(deviceBindInfo);
                    break;
                case 10000:
                    T.show(EditRepairActivity.this, (String)msg.obj);
                    break;

            }
            baffleLayer.setVisibility(View.GONE);
        }
    };

    /**
     * Every reply ends the upload state and hides the overlay, so the form can be left or
     * resubmitted.
     */
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isUploading = false;
            baffleLayer.setVisibility(View.GONE);
            switch (msg.what) {
                case 101: //失败返回
                    T.show(EditRepairActivity.this, (String)msg.obj);
                    break;
                case 0: //成功返回
                    T.show(EditRepairActivity.this, "提交报修成功");
                    // Submit-and-contact: lists are refreshed by broadcast, then a service user is
                    // looked up for the project before the chat opens.
                    if(isSendChat) {
                        sendBroadcast(new Intent("refresh_fragment_intent_filter"));
                        final Bundle obj = (Bundle) msg.obj;
                        // A success without a result bundle stops here and the screen stays open.
                        if(obj == null) break;
                        final RepairBean repairBean = getBill(obj);
                        Conversation cv = new Conversation();
                        cv.projectId = projectid;
                        if (EditRepairActivity.this.repairBean != null) {
                            cv.projectName = EditRepairActivity.this.repairBean.project;
                        }
                        // When both a passed-in bean and a device exist, the device's project name
                        // wins because it is assigned last.
                        if (EditRepairActivity.this.deviceBindInfo != null) {
                            cv.projectName = EditRepairActivity.this.deviceBindInfo.project;
                        }
                        /**测试开关*/
                        if (BLApp.isTest) {
                            ServiceHandler serviceHandler = new ServiceHandler(cv, repairBean);
                            Message testmeg = new Message();
                            testmeg.obj = "test";
                            testmeg.what = 0;
                            serviceHandler.sendMessage(testmeg);
                        } else {
                            new GetCustomerServiceTask(EditRepairActivity.this, new ServiceHandler(cv, repairBean), null).query(projectid);
                        }
                    } else {
                        // Plain submit: lists are told to refresh, then every registered activity
                        // is closed.
                        Intent intent = new Intent("refresh_fragment_intent_filter");
                        sendBroadcast(intent);
                        ActivityCollector.finishall();
                    }
                    break;
            }
        }
    };

    /**
     * Sends the trimmed description and the current pics, so callers must set pics before calling.
     */
    private void doSubmit() {
        new SubmitRepairTask(this, submitHandler, null).exe(repairBeanId, projectid, devices, descEt.getText().trim(), pics);
    }

    /**
     * Validates in order project, devices, then description; a missing project shows the same
     * prompt as missing devices, since picking a device is what sets the project.
     */
    private void check() {
        if(StringUtil.isEmpty(projectid)) {
            T.showLong(this, "请选择设备");
            return;
        }
        if(devices == null || devices.size() <= 0) {
            T.showLong(this, "请选择设备");
            return;
        }
        if(StringUtil.isEmpty(descEt.getText().trim())) {
            T.showLong(this, "请填写故障描述");
            return;
        }
        baffleLayer.setVisibility(View.VISIBLE);
        isUploading = true;
        // Uploads run in UploadPicService only while some new picture or video has not yet
        // succeeded; the receiver then submits. Otherwise the form submits immediately.
        if (picVideoView.getNewPicInfoList().size() > 0
                && !picVideoView.isAllSuccess()) {
            //还有新增的图片没有上传,启动后台服务去传图
            Intent intent = new Intent();
            intent.setClass(this, UploadPicService.class);
            intent.putExtra("files",
                    picVideoView.getNewPicInfoList());
            startService(intent);
        } else {
            //没有新增的图片 直接去提交
            pics = picVideoView.getAllPicVideos();
            doSubmit();
        }
    }

    /**
     * Builds the minimal bill handed to the chat screen. Keys missing from the bundle give null
     * strings and time 0, and the name is the logged-in user's.
     */
    private RepairBean getBill(Bundle bundle) {
        String id = bundle.getString("id");
        String code = bundle.getString("code");
        long time = bundle.getLong("time");
        RepairBean bean = new RepairBean();
        bean.id = id;
        bean.code = code;
        bean.time = time;
        bean.name = app.getSelfUser().name;
        return bean;
    }

    /**
     * Carries the conversation and the bill until the service user id arrives. On what 0 it opens
     * ChatActivity with both, on what 101 it shows the error.
     */
    private class ServiceHandler extends Handler {
        Conversation cv;
        RepairBean repair;
        public ServiceHandler(Conversation reqCv, RepairBean repairBean) {
            cv = reqCv;
            repair = repairBean;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    cv.userId = (String) msg.obj;
                    Intent it = new Intent();
                    it.setClass(EditRepairActivity.this, ChatActivity.class);
                    it.putExtra("data", cv);
                    it.putExtra("repairbean", repair);
                    EditRepairActivity.this.startActivity(it);
                    // The chat is started before the other activities are closed, so the user
                    // lands on it.
                    ActivityCollector.finishall();
                    break;
                case 101:
                    T.show(EditRepairActivity.this, (String) msg.obj);
                    break;
            }
            EditRepairActivity.this.baffleLayer.setVisibility(View.GONE);
            super.handleMessage(msg);
        }

    }

    /**
     * Both submit buttons go through check() and differ only in isSendChat, which submitHandler
     * reads to choose the chat or the plain path.
     */
    private void initEvent() {
        backLayout.setOnClickListener(new View.OnClickListener() { //返回
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        doubleBtnView.setLeftClick(new View.OnClickListener() { // 提交
            @Override
            public void onClick(View v) {
                isSendChat = false;
                check();
            }
        });

        doubleBtnView.setRgihtClick(new View.OnClickListener() { // 提交并联系售后
            @Override
            public void onClick(View v) {
                isSendChat = true;
                check();
            }
        });
        // The row and its first button both open the device picker; the second button opens the
        // scanner.
        addDeviceView.setFirstBtnClick(new ChooseDeviceListener()); // 选择设备
        addDeviceView.setClick(new ChooseDeviceListener()); // 选择设备
        addDeviceView.setSecondClick(new View.OnClickListener() {  // 扫码
            @Override
            public void onClick(View v) {
                // Scanning needs camera and location granted. The scanner is started for a result,
                // so its code reaches the SCAN_ADD_DEVICE branch.
                Helper.getPermission(BLApp.getInstance(), perms, new PermissionManager.PermissionsListener() {
                    @Override
                    public void onPermissionGranted() {
                        Intent intent = new Intent(EditRepairActivity.this,ScanQrCodeActivity.class);
                        intent.putExtra("function", "repair");
                        intent.putExtra("isscanadd", true);
                        startActivityForResult(intent,SCAN_ADD_DEVICE);
                    }

                    @Override
                    public void onPermissionDenied(List<PermissionManager.NoPermission> deniedPermissionList) {
                        super.onPermissionDenied(deniedPermissionList);
                        Helper.showGoSettingDlg(EditRepairActivity.this, deniedPermissionList);
                    }
                });

            }
        });
    }

    /**
     * Opens a device's detail page with its bottom buttons hidden, after location permission is
     * granted.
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
                    intent.setClass(EditRepairActivity.this, DeviceDetailActivity.class);
                    intent.putExtra("deviceid", deviceid);
                    intent.putExtra("hide_bottom_btn", true);
                    startActivity(intent);
                }

                @Override
                public void onPermissionDenied(List<PermissionManager.NoPermission> deniedPermissionList) {
                    super.onPermissionDenied(deniedPermissionList);
                    Helper.showGoSettingDlg(EditRepairActivity.this, deniedPermissionList);
                }
            });

        }
    }

    private class ChooseDeviceListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(EditRepairActivity.this, DeviceListAcitivty.class);
            intent.putExtra("select", true);
            startActivityForResult(intent, CHOOSE_ADD_DEVICE);
        }
    }

    /**
     * Removes both the list entry and its row. When the last device goes, the project is cleared,
     * so the next device may come from any project.
     */
    private class RemoveDeviceListener implements View.OnClickListener {
        private DeviceBindInfo deviceBindInfo;
        private FormEnterView deviceView;
        public RemoveDeviceListener(DeviceBindInfo deviceBindInfo, FormEnterView deviceView) {
            this.deviceBindInfo = deviceBindInfo;
            this.deviceView = deviceView;
        }
        @Override
        public void onClick(View view) {
            devices.remove(deviceBindInfo);
            body.removeView(deviceView);
            if(devices.size() <= 0) {
                projectid = null;
                projectTv.setContent("");
            }
        }
    }

    // 返回键处理
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of back is consumed and routed through goBack; the key-up and other
        // keys go to the default handling.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            goBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The screen cannot be left while an upload or submission is in progress.
     */
    private void goBack() {
        if (isUploading) {
            return;
        }
        finish();
    }

    private void initTitle() {
        if(isFromScan) {
            title.setText("扫码报修");
        } else {
            title.setText("报修");
        }
    }

    private void initView() {
        // Labels take 20% of the layout width, e.g. 216 when layoutW is 1080.
        titleWidth = (int) (layoutProportion.layoutW*0.2);
        projectTv = new FormTextView(this, "项目", titleWidth, false, true);
        addDeviceView = new FormEnterView(this, "增加设备", titleWidth, R.drawable.scan_btn);
        addDeviceView.showSecondBtn(true);
        picVideoView = new FormPicVideoView(this, "repair", "图片视频", titleWidth);
        descEt = new FormTextView(this, "故障描述", "请输入故障描述", titleWidth, true);
        doubleBtnView = new FormDoubleBtnView(this, "提交", "提交并联系售后");
        // Device rows are later inserted by index, between projectTv and addDeviceView, so this
        // order matters.
        body.addView(projectTv);
        body.addView(addDeviceView);
        body.addView(picVideoView);
        body.addView(descEt);
        body.addView(doubleBtnView);
    }

    /**
     * Called for each progress broadcast. It updates the matching picture's status, then either
     * aborts on failure or submits once everything has uploaded.
     */
    private BroadcastReceiver PicUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("progress", 101);
            String id = intent.getStringExtra("id");
            String newid = intent.getStringExtra("newid");
            boolean isvideoThumb = intent.getBooleanExtra("isvideothumb", false);
            if(picVideoView!=null){
                picVideoView.updateStatus(isvideoThumb,id, progress, newid);
            }
            // 101 marks a failure; a broadcast without a progress extra also defaults to 101 and
            // is treated as one.
            if(progress == 101) { // 上传失败
                isUploading = false;
                if(baffleLayer != null) {
                    baffleLayer.setVisibility(View.GONE);
                }
                T.showLong(BLApp.getInstance(), "上传失败，请重新提交");
                return;
            }
            // Submission happens only after every new item reports success, with isUploading set
            // again until submitHandler replies.
            if(picVideoView!=null&&picVideoView.isAllSuccess()) {
                isUploading = true;
                pics = picVideoView.getAllPicVideos();
                doSubmit();
            }
        }
    };
}
