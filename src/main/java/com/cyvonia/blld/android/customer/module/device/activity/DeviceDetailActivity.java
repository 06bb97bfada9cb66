/*
 * Shows one device's detail page. onCreate reads a device id and/or QR code from the launching
 * intent and builds a fixed stack of form rows in the base activity's body. It then starts
 * DeviceInfoTask lookups whose results come back through queryHandler. A success fills the rows
 * through setData and hides sections with no data, while the error and unbind codes replace the
 * body with a message. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * passes download progress to both file lists, and the two bottom buttons open the purchase or
 * repair editor for the loaded device.
 */
package com.cyvonia.blld.android.customer.module.device.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceBindInfo;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceInfo;
import com.cyvonia.blld.android.customer.module.device.task.DeviceInfoTask;
import com.cyvonia.blld.android.customer.module.device.view.DeviceBtnView;
import com.cyvonia.blld.android.customer.module.device.view.MaintenancView;
import com.cyvonia.blld.android.customer.module.device.view.TopTipView;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.purchase.activity.EditPurchaseActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.EditRepairActivity;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.FileView;
import com.cyvonia.blld.android.customer.widget.FormBigTitleView;
import com.cyvonia.blld.android.customer.widget.FormLineView;
import com.cyvonia.blld.android.customer.widget.FormShufflingView;
import com.cyvonia.blld.android.customer.widget.FormTextView;
import com.ysbing.ypermission.PermissionManager;

import java.util.Date;
import java.util.List;

/**
 * 设备明细
 */
public class DeviceDetailActivity extends NavigationBaseActivity implements
        JsonConst, ConstantField {

    /**
     * Screen proportions from the app instance; initView uses its layoutW to size the label column
     * of every FormTextView.
     */
    private LayoutProportion lp;
    private BLApp app;

    /**
     * Set from the "qrcode" intent extra, then overwritten in setData with the code of the device
     * that was actually loaded.
     */
    private String qrcode;
    private FormTextView
            projectCodeTv,                  //项目令号
            projectTv,                      //项目名称
            companyTv,                      //客户
            prodLineTv,                     //生产线
            qrcodeTv,                       //二维码编码
            locationTv,                     //设备位置
            deviceMediaTitleTv,             //设备图片
            locNumberTv,                    //位号
            workshopTv,                     //工段
            maintenDateTv,                  //预计保养日期
            modelTv,                        //规格型号
            tecParamTv,                     //技术参数
            brandTv,                        //品牌
            textureTv,                      //喷涂材质
            thicknessTv,                    //喷涂厚度
            maintenCycleTv;

    private FormLineView
            projectLine,            //项目信息 线
            docLine,                //技术资料 线
            spotLine,               //现场信息 线
            maintenancLine,         //维护信息 : 线
            purchaseLine;           //项目申购 技术资料 线

    private FormBigTitleView
            xcTitle,                    //现场信息
            docTitle,                   //技术文档
            maintenancTitle,            //维保信息
            purchaseTitle,              //项目申购技术资料
            baseDataTitle;              //基本信息



    private FormShufflingView
        deviceShufflingView,            //设备图片
        xcShufflingView;                //现场图片

    private MaintenancView maintenancView;
    private FileView fileView , purchaseFileView;
    private DeviceBtnView btnView;
    private TopTipView topTipView;
    /**
     * Stays null until queryHandler receives code 0, so the bottom buttons check it before
     * building a DeviceBindInfo.
     */
    private DeviceInfo info;
    private String deviceId;
    /**
     * Must be read before initView runs, because initView decides once whether btnView is added to
     * bottomLay; it defaults to false when the extra is absent.
     */
    private boolean hideBottomBtn;

    //监听下载进度
    private UpdataFileReceiver fileReceiver;

    /**
     * Intent extra key read by onCreate; a caller sets it to true to open the page without the
     * purchase and repair buttons.
     */
    public static final String HIDE_BOTTOM_BTN = "hide_bottom_btn";

    /**
     * Storage permissions requested in onCreate, presumably for the file views' downloads; a
     * denial only triggers the settings dialog and does not stop the page from loading.
     */
    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: initView creates btnView and the form rows, initEvent attaches
        // listeners to btnView, and query may deliver results that setData writes into those rows,
        // so the three calls cannot be reordered.
        super.onCreate(savedInstanceState);
        app = BLApp.getInstance();
        lp = app.getProportion();
        deviceId = getIntent().getStringExtra("deviceid");
        qrcode = getIntent().getStringExtra("qrcode");
        hideBottomBtn = getIntent().getBooleanExtra(HIDE_BOTTOM_BTN, false);
        initView();
        initEvent();
        query();
        //注册广播
        IntentFilter filter = new IntentFilter("file_download_progress_intent_filter");
        fileReceiver = new UpdataFileReceiver();
        registerReceiver(fileReceiver , filter);

        Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
        // Granting needs no action, and the page works the same either way; on denial the missing
        // permissions are passed to a dialog that leads the user to system settings.
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener(){
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
                super.onPermissionDenied(noPermissions);
                Helper.showGoSettingDlg(DeviceDetailActivity.this,noPermissions);
            }


        });
    }

    /**
     * Both buttons do nothing until a device has loaded, then copy the same four identifying
     * fields into a fresh DeviceBindInfo passed under "device_bind_info"; only the target activity
     * differs.
     */
    private void initEvent() {
        btnView.setLeftBtnClicK(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceDetailActivity.this.info == null) {
                    return;
                }
                // The local name shadows the field, which is why the source values are read
                // through DeviceDetailActivity.this.info.
                DeviceBindInfo info = new DeviceBindInfo();
                info.deviceId = DeviceDetailActivity.this.info.deviceId;
                info.device = DeviceDetailActivity.this.info.device;
                info.projectid = DeviceDetailActivity.this.info.projectid;
                info.project = DeviceDetailActivity.this.info.project;
                Intent intent = new Intent(DeviceDetailActivity.this, EditPurchaseActivity.class);
                intent.putExtra("device_bind_info",info);
                startActivity(intent);

            }
        });
        btnView.setRightBtnClicK(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceDetailActivity.this.info == null) {
                    return;
                }
                DeviceBindInfo info = new DeviceBindInfo();
                info.deviceId = DeviceDetailActivity.this.info.deviceId;
                info.device = DeviceDetailActivity.this.info.device;
                info.projectid = DeviceDetailActivity.this.info.projectid;
                info.project = DeviceDetailActivity.this.info.project;
                Intent intent = new Intent(DeviceDetailActivity.this, EditRepairActivity.class);
                intent.putExtra("device_bind_info",info);
                startActivity(intent);
            }
        });
    }

    /**
     * The two lookups are independent: with both a device id and a QR code, two tasks run and both
     * post to queryHandler, so the later success overwrites info. The overlay is hidden on the
     * first message, even if the second task is still pending; with neither value the overlay
     * never appears and nothing loads.
     */
    private void query() {
        if (StringUtil.isNotEmpty(deviceId)) {
            baffleLayer.setVisibility(View.VISIBLE);
            DeviceInfoTask task = new DeviceInfoTask(this, queryHandler,null);
            task.queryById(deviceId);
        }
        if (StringUtil.isNotEmpty(qrcode)) {
            baffleLayer.setVisibility(View.VISIBLE);
            DeviceInfoTask task = new DeviceInfoTask(this, queryHandler,null);
            task.query(qrcode);
        }
    }

    /**
     * Created during field initialisation, on the thread constructing the activity, so messages
     * are handled there. Code 0 carries a DeviceInfo, 101 an error string, and 10000 the message
     * shown for an unbound device.
     */
    private Handler queryHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    info = (DeviceInfo) msg.obj;
                    setData(info);
                    break;
                case 101:
                    String errorMsg = (String) msg.obj;
                    T.show(DeviceDetailActivity.this, errorMsg);
                    // Removing every body child discards the rows built in initView, so a later
                    // success message would fill views that are no longer on screen.
                    body.removeAllViews();
                    btnView.setVisibility(View.GONE);
                    title.setText("返回");
                    nodataLay.setVisibility(View.VISIBLE);
                    break;
                case 10000:
                    body.removeAllViews();
                    btnView.setVisibility(View.GONE);
                    title.setText("返回");
                    String msgObj = (String) msg.obj;
                    addUnBindView(msgObj);
                    break;
            }
            // Runs after every message, including codes the switch does not handle, so the overlay
            // shown by query never stays up once any result arrives.
            baffleLayer.setVisibility(View.GONE);
        }
    };

    /**
     * Pushes each DeviceInfo field into its row and then calls setVisible, which depends on these
     * same fields. The title bar switches from its default to the device name.
     */
    private void setData(DeviceInfo info) {
        topTipView.setData(info);
        projectCodeTv.setContent(info.projectcode);
        projectTv.setContent(info.project);
        prodLineTv.setContent(info.prodLine);
        qrcodeTv.setContent(info.qrcode);
        qrcode = info.qrcode;
        qrcodeTv.adaptiveText();
        locationTv.setContent(info.location);
        deviceShufflingView.setList(info.media);
        locNumberTv.setContent(info.locNumber);
        workshopTv.setContent(info.workshop);
        // maintaindate is treated as epoch milliseconds: for example 86400000 formats as one day
        // after the epoch, while 0 or a negative value clears the row instead of showing the epoch
        // date.
        if (info.maintaindate > 0) {
            maintenDateTv.setContent(StringUtil.SIMPLE_DATE.format(new Date(info.maintaindate)));
        } else {
            maintenDateTv.setContent(null);
        }
        xcShufflingView.setList(info.spotmedia);

        maintenancView.setData(info);

        fileView.setFiles(info.documents);
        purchaseFileView.setFiles(info.purchases);

        modelTv.setContent(info.model);
        tecParamTv.setContent(info.techparam);
        brandTv.setContent(info.brand);
        textureTv.setContent(info.texture);
        thicknessTv.setContent(info.thickness);
        maintenCycleTv.setContent(info.maintaincycle);
        title.setText(info.device);
        setVisible(info);
    }

    /**
     * Only hides and never shows again, relying on every section being visible as built by
     * initView. For the on-site and base-info groups only the title and line views are hidden,
     * while their rows stay in the body.
     */
    private void setVisible(DeviceInfo info) {
        //当  位号/工段/预计保养日期/现场图片 都为空时, 隐藏 现场信息
        if (StringUtil.isNull(info.locNumber)
                && StringUtil.isNull(info.workshop)
                && info.maintaindate <= 0
                && (info.spotmedia == null || info.spotmedia.size() <= 0)) {
            // On-site info counts as empty only when all four parts are empty; one non-blank
            // position number or a single spot photo keeps the header.
            xcTitle.setVisibility(View.GONE);
            spotLine.setVisibility(View.GONE);
        }
        //当 文档列表为空时, 隐藏 技术资料
        if (info.documents == null || info.documents.size() <= 0) {
            docTitle.setVisibility(View.GONE);
            docLine.setVisibility(View.GONE);
        }
        //当 项目申购文档列表为空时, 技术文档和线都不显示
        if (info.purchases == null || info.purchases.size() <= 0) {
            purchaseTitle.setVisibility(View.GONE);
            purchaseLine.setVisibility(View.GONE);
        }
        //当品牌 规格 技术参数 喷涂材质 喷涂厚度 维保周期(天) 都为空时 隐藏 基本信息
        if (StringUtil.isNull(info.brand)
                && StringUtil.isNull(info.model)
                && StringUtil.isNull(info.techparam)
                && StringUtil.isNull(info.texture)
                && StringUtil.isNull(info.thickness)
                && StringUtil.isNull(info.maintaincycle)) {
            baseDataTitle.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        // Unregistering is guarded because fileReceiver is assigned only after initView, initEvent
        // and query have run in onCreate.
        super.onDestroy();
        if (fileReceiver != null) {
            unregisterReceiver(fileReceiver);
        }
    }

    private void initView() {
        // The label column is a quarter of the layout width; with layoutW 1080 every label gets
        // 270 pixels.
        int titleWidth = (int) (lp.layoutW * 0.25);
        topTipView = new TopTipView(this);
        projectCodeTv = new FormTextView(this, "项目令号", titleWidth, true);
        projectTv = new FormTextView(this, "项目名称", titleWidth, true);
        companyTv = new FormTextView(this, "客户", titleWidth, true);
        prodLineTv = new FormTextView(this, "生产线", titleWidth, true);
        qrcodeTv = new FormTextView(this, "二维码编码", titleWidth, true);
        locationTv = new FormTextView(this, "设备位置", titleWidth, true);
        deviceMediaTitleTv = new FormTextView(this, "设备图片", titleWidth, true);
        deviceShufflingView = new FormShufflingView(this);
        locNumberTv = new FormTextView(this, "位号", titleWidth, true);
        workshopTv = new FormTextView(this, "工段", titleWidth, true);
        maintenDateTv = new FormTextView(this, "预计保养日期", titleWidth, true);
        xcShufflingView = new FormShufflingView(this);
        maintenancView = new MaintenancView(this);
        fileView = new FileView(this);
        purchaseFileView = new FileView(this);
        modelTv = new FormTextView(this, "规格型号", titleWidth, true);
        tecParamTv = new FormTextView(this, "技术参数", titleWidth, true);
        brandTv = new FormTextView(this, "品牌", titleWidth, true);
        textureTv = new FormTextView(this, "喷涂材质", titleWidth, true);
        thicknessTv = new FormTextView(this, "喷涂厚度", titleWidth, true);
        maintenCycleTv = new FormTextView(this, "维保周期(天)", titleWidth, true);
        btnView = new DeviceBtnView(this, "申购意向", "报修");


        // The order of addView calls below is the on-screen order; each section ends with a
        // FormLineView separator, which setVisible hides alongside its title.
        topLay.addView(topTipView);
        body.addView(projectCodeTv);
        body.addView(projectTv);
        body.addView(prodLineTv);

        projectLine = new FormLineView(this);
        body.addView(projectLine);

        body.addView(qrcodeTv);
        body.addView(locationTv);
        body.addView(deviceMediaTitleTv);
        body.addView(deviceShufflingView);

        FormLineView splitLine = new FormLineView(this);
        body.addView(splitLine);

        xcTitle = new FormBigTitleView(this, "现场信息");
        body.addView(xcTitle);

        body.addView(locNumberTv);
        body.addView(workshopTv);
        body.addView(maintenDateTv);
        body.addView(xcShufflingView);

        spotLine = new FormLineView(this);
        body.addView(spotLine);

        //维保信息
        maintenancTitle = new FormBigTitleView(this, "维护信息");
        body.addView(maintenancTitle);
        body.addView(maintenancView);
        maintenancLine = new FormLineView(this);
        body.addView(maintenancLine);

        //技术资料
        docTitle = new FormBigTitleView(this, "技术资料");
        body.addView(docTitle);
        body.addView(fileView);
        docLine = new FormLineView(this);
        body.addView(docLine);

        //项目申购技术资料
        purchaseTitle = new FormBigTitleView(this, "项目申购技术资料");
        body.addView(purchaseTitle);
        body.addView(purchaseFileView);
        purchaseLine = new FormLineView(this);
        body.addView(purchaseLine);

        //基本信息
        baseDataTitle = new FormBigTitleView(this, "基本信息");
        body.addView(baseDataTitle);

        body.addView(modelTv);
        body.addView(tecParamTv);
        body.addView(brandTv);
        body.addView(textureTv);
        body.addView(thicknessTv);
        body.addView(maintenCycleTv);

        // When hidden, btnView is still created and has listeners, but it is never attached, so
        // the handler's later setVisibility calls on it have no visible effect.
        if (!hideBottomBtn) {
            bottomLay.addView(btnView);
        }
    }

    /**
     * Inflating with a null parent means layout parameters declared on the XML root are not
     * applied when the view is added to body.
     */
    private void addUnBindView(String msg){
        RelativeLayout unbindView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.unbind_view,null);
        TextView tv = (TextView)unbindView.findViewById(R.id.unbind_tv);
        tv.setText(msg);
        body.addView(unbindView);
    }

    /**
     * Each broadcast carries one FileBean under "extra_file_bean", and the same object is passed
     * to both file views, which are left to match it against their own lists.
     */
    private class UpdataFileReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            FileBean file = (FileBean) intent.getSerializableExtra("extra_file_bean");
            if(fileView != null){
                fileView.updataFile(file);
            }
            if(purchaseFileView != null){
                purchaseFileView.updataFile(file);
            }
        }
    }
}
