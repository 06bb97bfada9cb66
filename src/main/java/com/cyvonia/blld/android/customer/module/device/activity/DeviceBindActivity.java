/*
 * Screen that links a scanned QR code to a device: it loads the current binding for the code,
 * shows it in a form, and lets the user pick a device and workshop through other activities. On
 * submit, new pictures are first uploaded by UploadPicService, whose progress broadcasts trigger
 * the bind request once all pictures report success. DeviceBindTask, DeviceUnBindTask and
 * DeviceBindInfoTask report back through three Handlers, where what 0 carries the result and 101
 * carries a message to show. The fields id, deviceId, workShopId, pics and isUploading are shared
 * by the handlers, the receiver and the click listeners. After a successful bind, the workshop,
 * location and maintenance date are saved and used to fill empty fields on the next binding.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.config.PropertiesConfig;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceBindInfo;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.module.device.task.DeviceBindInfoTask;
import com.cyvonia.blld.android.customer.module.device.task.DeviceBindTask;
import com.cyvonia.blld.android.customer.module.device.task.DeviceUnBindTask;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;
import com.cyvonia.blld.android.customer.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.customer.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.service.UploadPicService;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.FormBtnView;
import com.cyvonia.blld.android.customer.widget.FormDateTimeView;
import com.cyvonia.blld.android.customer.widget.FormEnterView;
import com.cyvonia.blld.android.customer.widget.FormPicVideoView;
import com.cyvonia.blld.android.customer.widget.FormTextView;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class DeviceBindActivity extends NavigationBaseActivity implements
		JsonConst, ConstantField {
	private FormTextView projectTv;// 项目
	private FormTextView companyTv;// 客户
	private FormTextView prodLineTv;// 生产线
	private FormTextView qrcodeTv;// 二维码
	private FormEnterView deviceNameTv;// 设备名称

	private FormTextView locnumberTv;// 设备位号
	private FormEnterView workshopTv;// 设备工段
	private FormTextView locationTv;// 设备位置

	private FormPicVideoView picVideoView;// 设备图片

	private FormDateTimeView maintenDateTv;// 预计保养日期

	private FormBtnView subimtAndScanBtn, subimtAndOutBtn;// 提交并扫描、提交并退出
	private FormBtnView cancelBtnView;

	private LayoutProportion lp;
	private BLApp app;
	private RelativeLayout content;

	/**
	 * Property name under which save writes the last workshop, location and maintenance date as
	 * one JSON string, and from which initLocData reads them back.
	 */
	private final String key = "BLLD_BIND_INFO";
	/**
	 * Request codes checked in onActivityResult; SELECT_DEVICE is also used when opening the
	 * device detail screen.
	 */
	private final int SELECT_DEVICE = 0;
	private final int SELECT_WORKSHOP = 1;
	
	/** 动态获取权限 */
	private String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
	Manifest.permission.READ_EXTERNAL_STORAGE};

	/**
	 * Binding id taken from the loaded DeviceBindInfo; sent with the bind request and passed to
	 * the unbind task.
	 */
	private String id;

	/**
	 * An empty deviceId makes check refuse to submit; a non-empty one from the server makes
	 * setData show the unbind button.
	 */
	private String deviceId, workShopId;

	/**
	 * Picture list sent with the bind request; replaced from picVideoView just before each submit.
	 */
	private ArrayList<PicInfo> pics = new ArrayList<PicInfo>();
	/**
	 * 0 means finish after a successful bind; 1 means also open the QR scanner for the next code.
	 */
	private int submitType = 0;
	private String qrcode;
	/**
	 * Set from the start of a submit until submitHandler or a failed upload broadcast clears it;
	 * goBack ignores back presses while it is true.
	 */
	private boolean isUploading = false;// 正在上传

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = BLApp.getInstance();
		lp = app.getProportion();
		initTitle();
		initView();
		initEvent();
		// 加载完打开水印
		Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
		// Read before query, because query does nothing when the code is empty.
		qrcode = getIntent().getStringExtra("qrcode");
		// 注册广播接收器
		IntentFilter mFilter = new IntentFilter("pic_update_progress_filter");
		// Registered before any upload can start and unregistered in onDestroy.
		registerReceiver(PicUploadReceiver, mFilter);
		query();
		// 动态申请权限
		Helper.getPermission(app, permissions, new PermissionManager.PermissionsListener() {
			@Override
			public void onPermissionGranted() { }

			@Override
			public void onPermissionDenied(List<PermissionManager.NoPermission> permissions) {
				super.onPermissionDenied(permissions);
				Helper.showGoSettingDlg(DeviceBindActivity.this,permissions);
			}
		});
	}

	private void query() {
		// Without a QR code nothing is loaded and the form stays empty.
		if (StringUtil.isNotEmpty(qrcode)) {
			// The baffle layer blocks input until queryHandler hides it.
			baffleLayer.setVisibility(View.VISIBLE);
			new DeviceBindInfoTask(this, queryHandler, null).query(qrcode);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(PicUploadReceiver);
	}

	private DeviceBindInfo info;

	/**
	 * Receives the DeviceBindInfoTask result: what 0 carries a DeviceBindInfo, 101 an error text.
	 */
	private Handler queryHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				info = (DeviceBindInfo) msg.obj;
				setData(info);
				break;
			case 101:
				T.show(DeviceBindActivity.this, (String) msg.obj);
				break;
			}
			// Hidden for every message, so the screen is released whatever the outcome.
			baffleLayer.setVisibility(View.GONE);
		};
	};

	private Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Cleared before the result is checked, so after a failure the user can leave or
			// submit again.
			isUploading = false;
			baffleLayer.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				// Saved only on success, so the prefill always comes from the last binding that
				// went through.
				save();
				T.show(DeviceBindActivity.this, "绑定成功");
				// With submitType 1 the scanner is started before this screen finishes, so the
				// user goes straight on to the next code.
				if (submitType==1) {
					Intent intent = new Intent();
					intent.setClass(DeviceBindActivity.this, ScanQrCodeActivity.class);
					startActivity(intent);
				}
				finish();
				break;
			case 101:
				T.show(DeviceBindActivity.this, (String) msg.obj);
				break;
			}
		};
	};

	/**
	 * Result of DeviceUnBindTask; on success the screen closes, on 101 the message is shown and
	 * the form stays open.
	 */
	private Handler cancelHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				T.show(DeviceBindActivity.this, "解绑成功");
				finish();
				break;
			case 101:
				T.show(DeviceBindActivity.this, (String) msg.obj);
				break;
			}
			baffleLayer.setVisibility(View.GONE);
		};
	};

	private void check() {
		if (StringUtil.isEmpty(deviceId)) {
			T.show(this, "请选择设备");
			return;
		}
		baffleLayer.setVisibility(View.VISIBLE);
		isUploading = true;
		// When new pictures are not all uploaded yet, the upload service is started and submit is
		// left to PicUploadReceiver. Otherwise the current picture list is submitted right away.
		if (picVideoView.getNewPicInfoList().size() > 0
				&& !picVideoView.isAllSuccess()) {
			Intent intent = new Intent();
			intent.setClass(DeviceBindActivity.this,
					UploadPicService.class);
			intent.putExtra("files", picVideoView.getNewPicInfoList());
			startService(intent);
		} else {
			pics = picVideoView.getAllPicVideos();
			submit();
		}
	}
	/**
	 * 提交数据
	 * */
	private void submit() {
		// Builds the request from the current form values; submitHandler receives the result.
		DeviceBindTask task = new DeviceBindTask(this, submitHandler, null);
		task.id = id;
		task.deviceid = deviceId;
		task.location = locationTv.getText();
		task.locnumber = locnumberTv.getText();
		task.qrcode = qrcode;
		task.workshopid = workShopId;
		task.maintendate = maintenDateTv.getTime();
		task.pictures = pics;
		task.query();
	}

	private void save() {
		// Any exception is swallowed; a failed write only loses the prefill for the next binding.
		try {
			PropertiesConfig pp = new PropertiesConfig();
			JSONObject json = new JSONObject();
			json.put("workshopid", workShopId);
			json.put("workshop", workshopTv.getText());
			json.put("location", locationTv.getText());
			// Stored under "maintaindate", the same name initLocData reads back.
			json.put("maintaindate", maintenDateTv.getTime());
			pp.saveProperty(this, key, json.toString());
		} catch (Exception e) {
		}
	}

	private class ChooseDeviceListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(DeviceBindActivity.this, DeviceListAcitivty.class);
			intent.putExtra("qrcode", qrcode);
			intent.putExtra("select", true);
			intent.putExtra("isdevicebind", true);
			startActivityForResult(intent, SELECT_DEVICE);
		}
	}

	private void setData(DeviceBindInfo info) {
		projectTv.setContent(info.project);
		companyTv.setContent(info.company);
		prodLineTv.setContent(info.prodLine);

		qrcodeTv.setContent(qrcode);
		qrcodeTv.adaptiveText();
		deviceNameTv.setContent(info.device);
		locnumberTv.setContent(info.locNumber);
		workshopTv.setContent(info.workshop);
		locationTv.setContent(info.location);
		picVideoView.setGridView(info.pictures,true);
		maintenDateTv.setSelectedTime(info.maintenDate);
		id = info.id;
		deviceId = info.deviceId;
		workShopId = info.workShopId;
		// The unbind button is not added in initView; it appears only when the binding already has
		// a device.
		if (StringUtil.isNotEmpty(deviceId)) {
			body.addView(cancelBtnView);
			deviceNameTv.showSecondBtn(true);
		}
		// Runs after the server values are set, so saved values fill only the fields the server
		// left empty.
		initLocData(info);
	}

	private void initLocData(DeviceBindInfo info) {
		try {
			PropertiesConfig pp = new PropertiesConfig();
			Properties prop = pp.loadConfig(DeviceBindActivity.this);
			String str = prop.getProperty(key);
			if (StringUtil.isNotEmpty(str)) {
				JSONObject json = new JSONObject(str);
				// Workshop id and name are filled together, so the shown name always matches the
				// id that will be submitted.
				if (StringUtil.isEmpty(info.workShopId)) {
					workShopId = json.optString("workshopid");
					workshopTv.setContent(json.optString("workshop"));
				}
				if (StringUtil.isEmpty(info.location)) {
					locationTv.setContent(json.optString("location"));
				}
				// A date of 0 or less counts as unset. optLong gives 0 when the saved JSON lacks
				// the entry, and the check on the next line skips that case.
				if (info.maintenDate<=0) {
					long maintendate = json.optLong("maintaindate");
					if (maintendate>0) {
						maintenDateTv.setSelectedTime(maintendate);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private void initEvent() {
		deviceNameTv.setFirstBtnClick(new ChooseDeviceListener());
		deviceNameTv.setClick(new ChooseDeviceListener());
		// The detail screen is opened with SELECT_DEVICE, so if it returns a "device" extra,
		// onActivityResult replaces the selected device.
		deviceNameTv.setSecondClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DeviceBindActivity.this,
						DeviceDetailActivity.class);
				intent.putExtra("deviceid", deviceId);
				startActivityForResult(intent, SELECT_DEVICE);
			}
		});
		workshopTv.setFirstBtnClick(new ChooseWokshopListener());
		workshopTv.setClick(new ChooseWokshopListener());
		subimtAndOutBtn.setClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitType = 0;
				check();
			}
		});
		subimtAndScanBtn.setClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitType = 1;
				check();
			}
		});
		// Unbinds by the binding id loaded in setData; the baffle stays up until cancelHandler
		// answers.
		cancelBtnView.setClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baffleLayer.setVisibility(View.VISIBLE);
				new DeviceUnBindTask(DeviceBindActivity.this, cancelHandler,
						null).query(id);
			}
		});
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only ACTION_DOWN runs goBack, so one press triggers it once; the key-up event goes
			// to the default handling.
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				return super.dispatchKeyEvent(event);
			}
			goBack();
			// The event is consumed even when goBack returns early, so the back key does nothing
			// during an upload.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void goBack() {
		if (isUploading) {
			return;
		}
		finish();
	}

	private class ChooseWokshopListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("id", workShopId);
			intent.putExtra("type", "workshop");
			intent.setClass(DeviceBindActivity.this, ChooseBaseDataActivity.class);
			startActivityForResult(intent, SELECT_WORKSHOP);
		}
	}

	private void initTitle() {
		title.setText("设备关联");
	}

	private void initView() {
		// Every label column is 27% of the layout width; for example, a layoutW of 1000 gives 270.
		int wd = (int) (lp.layoutW * 0.27);
		int ol = wd, sl = wd, nr = wd, tw = wd;
		int mw = wd;
		projectTv = new FormTextView(this, "项目", ol, true, true);
		companyTv = new FormTextView(this, "客户", ol, true, true);
		prodLineTv = new FormTextView(this, "生产线", ol, true, true);
		qrcodeTv = new FormTextView(this, "二维码编码", sl, true, true);

		deviceNameTv = new FormEnterView(this, "设备名称", nr);
		locnumberTv = new FormTextView(this, "设备位号", "请输入位号", tw);
		workshopTv = new FormEnterView(this, "设备工段", mw);
		locationTv = new FormTextView(this, "设备位置", "请输入位置", tw);

		picVideoView = new FormPicVideoView(this,"projectdevice", "设备图片",wd);

		maintenDateTv = new FormDateTimeView(this, "预计保养日期", mw);

		subimtAndScanBtn = new FormBtnView(this, "提交并扫描", true);
		subimtAndOutBtn = new FormBtnView(this, "提交并退出");
		// Created here but added to body only by setData when a device is already bound.
		cancelBtnView = new FormBtnView(this, "解绑");

		

		body.addView(projectTv);
		body.addView(companyTv);
		body.addView(prodLineTv);
		body.addView(qrcodeTv);

		body.addView(deviceNameTv);

		body.addView(workshopTv);
		body.addView(locnumberTv);
		body.addView(locationTv);
		body.addView(picVideoView);

		body.addView(maintenDateTv);

		body.addView(subimtAndScanBtn);
		body.addView(subimtAndOutBtn);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are dropped before any handling, including the call to
		// super.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case SELECT_DEVICE:
			// Filled by DeviceListAcitivty or the detail screen; a null extra leaves the current
			// selection unchanged.
			DeviceListBean bean = (DeviceListBean) data
					.getSerializableExtra("device");
			if (bean != null) {
				deviceId = bean.id;
				deviceNameTv.setContent(bean.name);
				deviceNameTv.showSecondBtn(true);
			}
			break;
		case SELECT_WORKSHOP:
			SimpleData simpleData = (SimpleData) data
					.getSerializableExtra("simple_data");
			if (simpleData != null) {
				workShopId = simpleData.id;
				workshopTv.setContent(simpleData.name);
			}
			break;
		case 3023:     //拍照或录像返回
    		// Type 0 is handed to picVideoView's handler as message 3023; any other type carries a
    		// PicInfo added through takeVideoBack.
    		if(data.getIntExtra("type", 0)==0) {
    			picVideoView.getNotifyChangePhoto().sendEmptyMessage(3023);
    		}else {
    			PicInfo picInfo = (PicInfo) data.getSerializableExtra("picinfo");
    			if(null != picInfo) {
    				picVideoView.takeVideoBack(picInfo);
    			}
    		}
    		break;
    	case 3024:
    		// The returned list is forwarded unchanged to picVideoView's handler under the same
    		// code.
    		ArrayList<PicInfo> videoList = (ArrayList<PicInfo>) data.getSerializableExtra("list");
    		Message message = new Message();
    		message.what = 3024;
    		message.obj = videoList;
    		picVideoView.getNotifyChangePhoto().sendMessage(message);
    		break;
		case 3025:     //选择照片返回数据
            if(data != null) {
            	// The baffle is shown before the chosen paths are handed to picVideoView's
            	// handler.
            	baffleLayer.setVisibility(View.VISIBLE);
            	ArrayList<String> pathList = (ArrayList<String>)data.getSerializableExtra(PhotoActivity.PATHS);
            	Message msg = new Message();
            	msg.what = 3025;
            	msg.obj = pathList;
            	picVideoView.getNotifyChangePhoto().sendMessage(msg);
            }else {
            	Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
            }
            break;
		default:
			break;
		}
		// Called for every request code after the local handling, so other result handling still
		// runs.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private BroadcastReceiver PicUploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing progress value defaults to 101, the value treated below as a failed
			// upload.
			int rate = intent.getIntExtra("progress", 101);
			String id = intent.getStringExtra("id");
			String newid = intent.getStringExtra("newid");
			boolean isvideothumb = intent.getBooleanExtra("isvideothumb", false);
			// Every broadcast updates that file's status in the grid, and isAllSuccess below
			// depends on it.
			if(null != picVideoView)
				picVideoView.updateStatus(isvideothumb, id, rate, newid);
			
			if (rate == 101) {
				// Clearing the flag and the baffle lets the user leave or submit again, which
				// restarts the upload for pictures that still need it.
				isUploading = false;
				if (null != baffleLayer) {
					baffleLayer.setVisibility(View.GONE);
				}
				T.showLong(BLApp.getInstance(), "上传失败，请重新提交");
			} else {
				// The bind request is sent only once every picture reports success, so it waits
				// for the last file's broadcast. isUploading stays set until submitHandler gets the result.
				if (null != picVideoView && picVideoView.isAllSuccess()) {
					isUploading = true;
					pics = picVideoView.getAllPicVideos();

					submit();
				}
			}

		}
	};
}
