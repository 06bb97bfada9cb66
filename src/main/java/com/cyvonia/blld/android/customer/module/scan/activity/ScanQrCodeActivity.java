/*
 * Runs a full-screen camera scanner for QR, bar, DataMatrix and PDF417 codes through the MPScanner
 * SDK and sends the decoded text to the next screen. onCreate builds the views, registers the SDK
 * listeners, then checks the camera permission. A grant opens the camera, and the SDK's onStart
 * callback sets the crop region and zoom before the ray animation runs. The flags
 * isPermissionGranted, isScanning, isPaused and isFirstStart are shared by the lifecycle methods
 * and the SDK callbacks to decide when to stop and restart the camera. Text starting with the
 * device prefix goes to the device, repair or purchase flow or back to the caller, and any other
 * text opens a web view.
 */
package com.cyvonia.blld.android.customer.module.scan.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.alipay.android.phone.scancode.export.adapter.MPRecognizeType;
import com.alipay.android.phone.scancode.export.adapter.MPScanError;
import com.alipay.android.phone.scancode.export.adapter.MPScanResult;
import com.alipay.android.phone.scancode.export.adapter.MPScanner;
import com.alipay.android.phone.scancode.export.listener.MPImageGrayListener;
import com.alipay.android.phone.scancode.export.listener.MPScanListener;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.scansdk.ui.APTextureView;
import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.module.purchase.activity.EditPurchaseActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.EditRepairActivity;
import com.cyvonia.blld.android.customer.module.scan.view.FinderView;
import com.cyvonia.blld.android.customer.module.scan.view.RayView;
import com.cyvonia.blld.android.customer.module.scan.view.WebViewActivity;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.BaffleView;

public class ScanQrCodeActivity extends BaseWatcherActivity implements JsonConst {
    private final static String TAG = ScanQrCodeActivity.class.getSimpleName();
    private BLApp app;
    private LayoutProportion layoutProportion;
    /**
     * Only text that starts with this exact, case-sensitive prefix is treated as a device code in
     * goByResult; all other text goes to the web view.
     */
    private final String URL_PREFIX = "BLLD-";
    private RelativeLayout backLayout,flashlight_lay;
    private RelativeLayout baffleLayout;
    private ImageView img_flashlight;
    private RayView mRayView;
    /**
     * Read from the "function" extra. Empty means device details, and "repair" and "purchase"
     * select those flows.
     */
    private String function;
    private FinderView finderView;
    private APTextureView mTextureView;
    /**
     * When true, the repair and purchase flows hand the code back to the calling activity with
     * RESULT_OK instead of opening an editor.
     */
    private boolean isScanAdd;
    /**
     * isPaused is checked by SDK callbacks so they skip UI work after onPause; isScanning records
     * whether openCameraAndStartScan succeeded, so onPause only closes a camera that was opened.
     */
    private boolean isPermissionGranted, isScanning, isPaused;
    /**
     * Tracks which flash icon is shown and flips on every tap, independent of the torch state the
     * SDK returns.
     */
    private boolean isShowFlashOn = true;
    private MPScanner mpScanner;
    private static final int REQUEST_CODE_PERMISSION = 1;
    private static final int REQUEST_CODE_PHOTO = 2;
    /**
     * Stays true until the first stopScan, so the onResume right after onCreate does not start a
     * second scan on top of the one started by the permission check.
     */
    private boolean isFirstStart = true;//第一次启动不自动扫描
    /**
     * Computed on the first usable onStart and reused later; it stays null if the camera or
     * preview size could not be read, so the next start tries again.
     */
    private Rect scanRect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_scanqrcode);
        app = BLApp.getInstance();
        layoutProportion = app.getProportion();
        Intent intent=getIntent();
        function=intent.getStringExtra("function");
        isScanAdd=intent.getBooleanExtra("isscanadd", false);
        // Order matters: initUI fills the view fields before initEvent attaches listeners and
        // before SDK callbacks touch mTextureView and mRayView, and the scanner must exist before
        // checkCameraPermission may call startScan.
        initUI();
        initEvent();
        initMPScanner();
        checkCameraPermission();
    }
    private void initMPScanner() {
        mpScanner = new MPScanner(this);
        //设置解析类型
        mpScanner.setRecognizeType(MPRecognizeType.QR_CODE,
                MPRecognizeType.BAR_CODE,
                MPRecognizeType.DM_CODE,
                MPRecognizeType.PDF417_CODE);
        // View work in these callbacks is posted with runOnUiThread so it runs on the main thread
        // whichever thread the SDK calls from.
        mpScanner.setMPScanListener(new MPScanListener() {
            @Override
            public void onConfiguration() {
                // 优先设置预览控件，后面的代码依赖此view执行
                mpScanner.setDisplayView(mTextureView);
            }

            @Override
            public void onStart() {
                // Skipped once onPause has run, so a start arriving in the background neither
                // resizes the preview nor animates.
                if (!isPaused) {
                    // SDK通知可以开始scan了
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted work can run after finish(), so the views are left alone once
                            // the activity is finishing.
                            if (!isFinishing()) {
                                initScanRect();
                                // 扫描框的动画
                                mRayView.startScanAnimation();
                            }
                        }
                    });
                }
            }

            @Override
            public void onSuccess(MPScanResult mpScanResult) {
                // The beep plays first; onScanSuccess then posts navigation to the main thread,
                // where a null result is dropped.
                mpScanner.beep();
                onScanSuccess(mpScanResult);
            }

            @Override
            public void onError(MPScanError mpScanError) {
                // Every SDK error is shown as a camera-open failure toast, unless the activity is
                // paused.
                if (!isPaused) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            T.show(ScanQrCodeActivity.this, getString(R.string.camera_open_error));
                        }
                    });
                }
            }
        });
        //高频查询环境亮度，当前相机环境中的亮度值，与设定值进行比较，若小于设定值则提示客户打开闪光灯
        mpScanner.setMPImageGrayListener(new MPImageGrayListener() {
            @Override
            public void onGetImageGray(int gray) {
                // Gray values below 50 show the hint toast; because the listener is queried at
                // high frequency, the toast can repeat on each dark frame.
                if (gray < 50) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            T.show(ScanQrCodeActivity.this,"光线太暗，请打开手电筒");
                        }
                    });
                }
            }
        });
    }
    private void switchTorch() {
        // 点击闪光灯控制，可实现闪光灯开关功能
        boolean isTorchOpen = mpScanner.switchTorch();
        img_flashlight.setSelected(isTorchOpen);//闪光灯打开或者灭掉切换的图片
    }
    private void initEvent() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goback();
            }
        });
        flashlight_lay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchTorch();
                // The background drawable alternates flash_off and flash_on on each tap without
                // looking at what switchTorch returned.
                if (isShowFlashOn) {
                    isShowFlashOn = false;
                    img_flashlight.setBackgroundResource(R.drawable.flash_off);
                } else {
                    isShowFlashOn = true;
                    img_flashlight.setBackgroundResource(R.drawable.flash_on);
                }
            }
        });
    }
    private void initUI() {
        baffleLayout = (RelativeLayout) findViewById(R.id.baffleLayout);
        BaffleView baffleView = new BaffleView(this);
        baffleLayout.addView(baffleView, Helper.fillparent);
        Helper.waitingOff(baffleLayout);

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
        mTextureView = findViewById(R.id.surface_view);
        finderView = findViewById(R.id.finder_view);
        mRayView = findViewById(R.id.ray_view);
        // RayView is linked to the finder view; its on-screen bounds later define the crop region
        // in getScanRect and the zoom in getCropWidth.
        mRayView.setFinderView(finderView);

        backLayout = (RelativeLayout) findViewById(R.id.back_lay);
        // The album image and layout ids serve as the flashlight button.
        img_flashlight = (ImageView) findViewById(R.id.albumImg);
        flashlight_lay = (RelativeLayout) findViewById(R.id.albumLay);
        ImageView backImg = (ImageView) findViewById(R.id.back_list_img);

        // Title bar and icon sizes come from the app-wide LayoutProportion, with both icons square
        // at the title back height.
        titleLayout.getLayoutParams().height = layoutProportion.titleH;
        backImg.getLayoutParams().height = layoutProportion.title_backH;
        backImg.getLayoutParams().width = layoutProportion.title_backH;
        img_flashlight.getLayoutParams().height=layoutProportion.title_backH;
        img_flashlight.getLayoutParams().width=layoutProportion.title_backH;

    	// The flashlight button is hidden unless the system lists FEATURE_CAMERA_FLASH among its
    	// available features; the loop stops at the first match.
    	FeatureInfo[] features = getPackageManager().getSystemAvailableFeatures();
        boolean b = false;
        for (FeatureInfo info : features) {
            if (PackageManager.FEATURE_CAMERA_FLASH.equals(info.name)) {
                b = true;
            break;
            }
        }
    
    if (!b) {
    flashlight_lay.setVisibility(View.GONE);
    }
    }

    private void goByResult(String result) {
        Intent intent = new Intent();
        // Example: "BLLD-123" with no function opens DeviceDetailActivity with qrcode "BLLD-123";
        // text without the prefix, such as a plain web address, opens WebViewActivity with
        // webData.
        if (result.startsWith(URL_PREFIX)) {
            if (StringUtil.isEmpty(function)) {
               intent.setClass(this, DeviceDetailActivity.class);
               intent.putExtra("qrcode", result);
            }else {
                switch (function) {
                case "repair":
                    // In add mode the code is returned to the caller, and the early return skips
                    // startActivity and the slide animation.
                    if (isScanAdd) {
                        intent.putExtra("qrcode", result);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        return;
                    }
                    // Outside add mode the editors get the code together with isfromscan set to
                    // true.
                    intent.setClass(this, EditRepairActivity.class);
                    intent.putExtra("isfromscan", true);
                    intent.putExtra("qrcode", result);
                    break;
                case "purchase":
                    if (isScanAdd) {
                        intent.putExtra("qrcode", result);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        return;
                    }
                    intent.setClass(this, EditPurchaseActivity.class);
                    intent.putExtra("isfromscan", true);
                    intent.putExtra("qrcode", result);
                    break;
                // Other function values set no target class or extra on the intent that is started
                // below.
                default:
                    break;
                }
            }
        }else {
            intent.setClass(this, WebViewActivity.class);
            intent.putExtra("webData", result);
        }
        // Reached by every path except the add-mode returns; the scanner finishes itself so Back
        // does not lead to the camera again.
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }
    
    /**
     * finish comes first so the right-slide animation applies to closing this screen.
     */
    private void goback() {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it uses the same exit animation as the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Builds an intent for this app's system details page, where camera permission can be granted;
     * NEW_TASK lets it start outside the activity stack.
     */
    private Intent getAppDetailSettingIntent() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        return localIntent;
    }

    @Override
    public void onPause() {
        super.onPause();
        // isPaused is set before stopping so late SDK callbacks see it; the camera is closed only
        // if the last start succeeded.
        isPaused = true;
        if (isScanning) {
            stopScan();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // The first resume follows onCreate, where the permission check already started scanning;
        // later resumes restart the camera closed in onPause, but only once permission was
        // granted.
        if (!isFirstStart) {
            if (isPermissionGranted) {
                startScan();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scanner is created in onCreate, so it is set by the time it is released here.
        mpScanner.release();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return super.onTouchEvent(motionEvent);
    }

    /**
     * If already granted, scanning starts at once; otherwise the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION);
        } else {
            onPermissionGranted();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case REQUEST_CODE_PERMISSION: {
                // Only indexes present in both arrays are read, so an empty result from a
                // dismissed dialog shows nothing and starts nothing.
                int index = Math.min(permissions.length, grantResults.length);
                for (int i = 0; i < index; i++) {
                    if (TextUtils.equals(permissions[i], Manifest.permission.CAMERA)) {
                        // A denial shows a toast and leaves isPermissionGranted false, so onResume
                        // will not try to open the camera.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            T.show(ScanQrCodeActivity.this, getString(R.string.camera_no_permission));
                            return;
                        }
                        onPermissionGranted();
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
    
    private void onPermissionGranted() {
        isPermissionGranted = true;
        startScan();// 请求摄像头权限,自动开始扫描
    }
    private void onScanSuccess(final MPScanResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null result is ignored and no screen is opened.
                if (result != null) {
                    goByResult(result.getText());
                }
            }
        });
    }
    private void startScan() {
        try {
            // If opening the camera throws, isScanning stays false, the error is only logged, and
            // onPause will not call stopScan.
            mpScanner.openCameraAndStartScan();
            isScanning = true;
        } catch (Exception e) {
            isScanning = false;
            LoggerFactory.getTraceLogger().error(TAG, "startScan: Exception " + e.getMessage());
        }
    }
    private void stopScan() {
        // Besides closing the camera, this clears isFirstStart, which lets each later onResume
        // restart scanning.
        mpScanner.closeCameraAndStopScan();
        // 停止扫码动画
        mRayView.stopScanAnimation();
        isScanning = false;
        if (isFirstStart) {
            isFirstStart = false;
        }
    }
    /**
     * 设置扫码区域
     */
    private void initScanRect() {
        // Region and zoom are computed once; later starts only pass the cached rectangle to the
        // scanner again.
        if (scanRect == null) {
            // 获得识别区域方法
            scanRect = getScanRect(mpScanner.getCamera(), mTextureView.getWidth(), mTextureView.getHeight());
            
            // 按识别框宽度放大预览，缩放比例限制在1到1.5之间
            float cropWidth = getCropWidth();
            LoggerFactory.getTraceLogger().debug(TAG, "cropWidth: " + cropWidth);
            if (cropWidth > 0) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                float screenWidth = wm.getDefaultDisplay().getWidth();
                float screenHeight = wm.getDefaultDisplay().getHeight();
                final int timesOfSpace = 1;
                // timesOfSpace is 1, so the scale is screen width over 1.1 times the ray width,
                // clamped to 1..1.5. Example: screen 1080 and ray 600 give cropWidth 660 and about
                // 1.64, clamped to 1.5; a ray of 1000 gives 1100 and 0.98, raised to 1.
                float previewScale = screenWidth / (cropWidth / timesOfSpace);
                if (previewScale < 1) {
                    previewScale = 1;
                }
                if (previewScale > 3 / 2f) {
                    previewScale = 3 / 2f;
                }
                LoggerFactory.getTraceLogger().debug(TAG, "previewScale: " + previewScale);
                Matrix matrix = new Matrix();
                // The zoom pivots on the middle of the screen so the preview grows evenly in every
                // direction.
                matrix.setScale(previewScale, previewScale, screenWidth / 2.0f, screenHeight / 2.0f);
                mTextureView.setTransform(matrix);
            }
        }
        // Called on every start, including when scanRect is still null because the preview size
        // could not be read.
        mpScanner.setScanRegion(scanRect);
    }
    /**
     * 获取显示的宽度，为扫描框宽度的1.1倍
     * @return 宽度
     */
    public float getCropWidth() {
        // Example: a ray view 600 pixels wide gives 660.
        return mRayView.getWidth() * 1.1f;
    }
    /**
     * 获取识别区域方法
     */
    public Rect getScanRect(Camera camera, int surfaceWidth, int surfaceHeight) {
     // Returns null when there is no camera or its preview size cannot be read, leaving the
     // caller's scanRect unset.
     if (camera == null) { return null; }
     int[] location = new int[2];
     mRayView.getLocationOnScreen(location);
     Rect frame = new Rect(location[0], location[1], location[0] + mRayView.getWidth(), location[1] + mRayView.getHeight());
     Camera.Size previewSize;
     try {
     previewSize = camera.getParameters().getPreviewSize();
     if (previewSize == null) {
     return null;
     }
     } catch (Exception e) {
     return null;
     }
     // Preview width and height are swapped because the preview is treated as a quarter turn from
     // the portrait screen; the ratios then convert screen pixels into preview pixels.
     int cameraWidth = previewSize.height;
     int cameraHeight = previewSize.width;
     double widthRatio = cameraWidth / (double) surfaceWidth;
     double heightRatio = cameraHeight / (double) surfaceHeight;
     int paddingX = (int) (mRayView.getWidth() * 0.05);
     int paddingY = (int) (mRayView.getHeight() * 0.05);
     // The rectangle is built rotated: screen top and bottom become preview left and right, screen
     // left and right become top and bottom, each widened by 5% of the ray size.
     Rect result = new Rect((int) ((frame.top - paddingY) * heightRatio),
     (int) ((frame.left - paddingX) * widthRatio),
     (int) ((frame.bottom + paddingY) * heightRatio),
     (int) ((frame.right + paddingX) * widthRatio));
     // Width and height are taken before clamping; right and bottom are then set to these sizes,
     // not to edge coordinates, capped at the preview dimensions.
     int width = result.width();
     int height = result.height();
     // 保证 left top在左上角屏幕内
     // 这里主要保证大于0
     result.left = result.left < 0 ? 0 : result.left;
     result.top = result.top < 0 ? 0 : result.top;
     // 保证 width height 在屏幕内
     // 这里主要考虑较小的值小于预览图
     result.right = width > cameraHeight ? cameraHeight : width;
     result.bottom = height > cameraWidth ? cameraWidth : height;
     Rect result_content = new Rect(result.left, result.top, result.right, result.bottom);
     // 各边界按4对齐
     result_content.left = result.left / 4 * 4;
     result_content.top = result.top / 4 * 4;
     result_content.right = result.right / 4 * 4;
     result_content.bottom = result.bottom / 4 * 4;
     // 右、下边界取两者中较大值，并按差值的一半（对齐到4）前移较短一边的起点
     int max = Math.max(result_content.right, result_content.bottom);
     int iabs = Math.abs(result_content.right - result_content.bottom)/8*4;
     if (result_content.right > result_content.bottom) {
     result_content = new Rect(result_content.left, result_content.top - iabs, max, max);
     } else {
     result_content = new Rect(result_content.left - iabs, result_content.top, max, max);
     }
     return result_content;
        }
}
