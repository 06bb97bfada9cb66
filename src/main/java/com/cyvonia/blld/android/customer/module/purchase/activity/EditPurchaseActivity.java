/*
 * Builds and submits a purchase request for the devices of one project. onCreate fills the form
 * from at most one source: a scanned code, a passed PurchaseBean, a passed DeviceBindInfo, or an
 * id to look up. Devices are then added by scanning or by picking from a list, and each device
 * gets a device row and a count row. The first device sets the project id, every later device must
 * match it, and removing the last device clears it. Submitting validates the form and sends it
 * through SubmitPurchaseTask; depending on the button pressed, it then either closes the collected
 * activities or looks up a support contact and opens a chat.
 */
package com.cyvonia.blld.android.customer.module.purchase.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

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
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.customer.module.purchase.task.PurchaseDetailTask;
import com.cyvonia.blld.android.customer.module.purchase.task.SubmitPurchaseTask;
import com.cyvonia.blld.android.customer.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.FormDoubleBtnView;
import com.cyvonia.blld.android.customer.widget.FormEnterView;
import com.cyvonia.blld.android.customer.widget.FormTextView;
import com.ysbing.ypermission.PermissionManager.NoPermission;
import com.ysbing.ypermission.PermissionManager.PermissionsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Async tasks report back through Handlers, where what 0 carries the result and 101 an error text
 * to toast; baffleLayer is shown before each request and hidden in its handler.
 */
public class EditPurchaseActivity extends NavigationBaseActivity implements JsonConst, ConstantField {

	/**
	 * Intent extra keys for a prefilled PurchaseBean and DeviceBindInfo, read in onCreate.
	 */
	public static final String PURCHASE_BEAN="purchase_bean";
	public static final String DEVICE_BIND_INFO ="device_bind_info";

	private BLApp app;
	private LayoutProportion lp;
	private FormTextView projectTv,remarkEt,contactEt,phoneEt;
	private FormEnterView addDeviceView;
	private FormDoubleBtnView doubleBtnView;
	/**
	 * Set by the two submit buttons just before check(); submitHandler reads it to choose between
	 * closing and opening a chat.
	 */
	private boolean isSendChat;
	private PurchaseBean purchaseBean;
	private String purchaseBeanId;
	/**
	 * Project that every listed device belongs to; while it is null or empty, the next accepted
	 * device sets it.
	 */
	private String projectid;

	/**
	 * Scanning asks for camera and location, while opening device details asks only for location.
	 */
	private String [] perms={Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION};

	private String[] locperms = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private final int SCAN_ADD_DEVICE=9700;
	private final int CHOOSE_ADD_DEVICE=9701;

	/**
	 * Devices in the order added, each with a device row and a count row in body.
	 */
	private ArrayList<DeviceListBean> devices=new ArrayList<DeviceListBean>();
	/**
	 * Count input row for each device, keyed by device id, so check and buildDevices can read a
	 * device's count through its id.
	 */
	private HashMap<String,FormTextView> devCountViewMap=new HashMap<String,FormTextView>();
	private String qrcode;
	private DeviceBindInfo deviceBindInfo;
	/**
	 * Overwritten in onCreate from the "isfromscan" extra, which defaults to false there.
	 */
	private boolean isFromScan=true;

	/**
	 * Label width shared by every form row, set in initView before any device row is built.
	 */
	private int titleWidth;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
		app=BLApp.getInstance();
		lp=app.getProportion();
		isFromScan=getIntent().getBooleanExtra("isfromscan", false);
		qrcode=getIntent().getStringExtra("qrcode");
		purchaseBean=(PurchaseBean)getIntent().getSerializableExtra(PURCHASE_BEAN);
		deviceBindInfo=(DeviceBindInfo)getIntent().getSerializableExtra(DEVICE_BIND_INFO);
		purchaseBeanId=getIntent().getStringExtra("id");
		// initView must run before the branches below, since they add device rows that need
		// titleWidth and the base rows in body.
		initTitle();
		initView();
		initEvent();

		Watermark.getInstance().show(this, this.container, Helper.getWaterMarkText());

		// Only the first matching source is used: a scan with a code, then a PurchaseBean, then a
		// DeviceBindInfo, then an id to query; with none of them the form starts empty.
		if(isFromScan &&StringUtil.isNotEmpty(qrcode)){
			getScanDevice();
		}else if(purchaseBean!=null){
			setData();
		}else if(deviceBindInfo!=null){
			checkAddDevice(deviceBindInfo);
		}else if(StringUtil.isNotEmpty(purchaseBeanId)){
			queryPurchaseById();
		}
	}

	/**
	 * Loads an existing purchase by id; purchaseDetailHandler hides the overlay and fills the
	 * form.
	 */
	private void queryPurchaseById(){
		baffleLayer.setVisibility(View.VISIBLE);
		PurchaseDetailTask purchaseDetailTask= new PurchaseDetailTask(this,purchaseDetailHandler,null);
		purchaseDetailTask.exe(purchaseBeanId);
	}

	/**
	 * Copies purchaseBean into the form; its devices go straight to addDeviceAndCountView,
	 * skipping the empty-id, duplicate and same-project checks of addDevice.
	 */
	private void setData(){
		projectid=purchaseBean.projectid;
		projectTv.setContent(purchaseBean.project);
		if(purchaseBean.devices!=null&&purchaseBean.devices.size()>0){
			int c=purchaseBean.devices.size();
			for(int i=0;i<c;i++){
				addDeviceAndCountView(purchaseBean.devices.get(i));
			}
		}
		remarkEt.setContent(purchaseBean.remark);

		contactEt.setContent(purchaseBean.contact);
		phoneEt.setContent(purchaseBean.phone);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Hides the overlay first, whatever the message.
	 */
	private Handler purchaseDetailHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			baffleLayer.setVisibility(View.GONE);
			switch (msg.what) {
				case 0:
					 purchaseBean=(PurchaseBean)msg.obj;
					setData();
					break;
				case 101: //错误信息提示
					T.show(EditPurchaseActivity.this, (String)msg.obj);
					break;
			}
		};
	};

	/**
	 * Resolves the scanned code to a device and its project through DeviceBindInfoTask, and
	 * queryHandler receives the result.
	 */
	private void getScanDevice(){
		if(StringUtil.isNotEmpty(qrcode )){
			baffleLayer.setVisibility(View.VISIBLE);
			DeviceBindInfoTask task=new DeviceBindInfoTask(this,queryHandler,null);
			task.query(qrcode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and scans return here, so data is read below only for RESULT_OK.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case SCAN_ADD_DEVICE:
				qrcode=data.getStringExtra("qrcode");


				if(StringUtil.isNotEmpty(qrcode )){
					getScanDevice();
				}

				break;
			case CHOOSE_ADD_DEVICE:
				// Applies the same project rule as checkAddDevice to a device picked from the
				// list; the first pick also shows its project name.
				DeviceListBean deviceListBean=(DeviceListBean)data.getSerializableExtra("device");
				if(deviceListBean!=null){
					if(StringUtil.isEmpty(projectid)){
						projectid=deviceListBean.projectid;
						projectTv.setContent(deviceListBean.project);
						addDevice(deviceListBean);
					}else{
						if(projectid.equals(deviceListBean.projectid)){
							addDevice(deviceListBean);
						}else{
							T.show(this, "设备不属于同一个项目，请重新选择");
						}
					}
				}
				break;

		}

	}

	/**
	 * What 0 passes the found device to checkAddDevice, and 10000 and 101 show the error text; the
	 * overlay is hidden after any message.
	 */
	private Handler queryHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			DeviceBindInfo deviceBindInfo;
			switch (msg.what) {
				case 0:// 正常返回
					deviceBindInfo=(DeviceBindInfo)msg.obj;
					checkAddDevice(deviceBindInfo);
					break;
				case 10000:// 下面都是各种错误的提示
					T.show(EditPurchaseActivity.this, (String)msg.obj);
					break;
				case 101:
					T.show(EditPurchaseActivity.this, (String)msg.obj);
					break;
				default:break;
			}
			baffleLayer.setVisibility(View.GONE);
		};
	};

	/**
	 * Adds the device if no project is set yet, taking its project, or if it matches the current
	 * project; otherwise it toasts and leaves the list unchanged. Example: with projectid "A", a
	 * scan of a device in project "B" is rejected.
	 */
	private void checkAddDevice(DeviceBindInfo deviceBindInfo){
		if(StringUtil.isEmpty(projectid)){
			projectid=deviceBindInfo.projectid;
			projectTv.setContent(deviceBindInfo.project);
			addDevice(deviceBindInfo);
		}else{
			if(projectid.equals(deviceBindInfo.projectid)){
				addDevice(deviceBindInfo);
			}else{
				T.show(this, "设备不属于同一个项目，请重新选择");
			}
		}
	}

	/**
	 * Turns a scan result into a DeviceListBean with only id and name set, so it can share the
	 * list and duplicate check with picked devices.
	 */
	private void addDevice(DeviceBindInfo deviceBindInfo){
		if(StringUtil.isEmpty(deviceBindInfo.deviceId)){
			T.show(this, "设备id为空");
			return ;
		}

		DeviceListBean d=new DeviceListBean();
		d.id=deviceBindInfo.deviceId;
		d.name=deviceBindInfo.device;
		// ArrayList.contains decides duplicates, so the result depends on how DeviceListBean
		// defines equals.
		if(devices.contains(d)){
			T.show(this, "扫描了重复的设备，请重新扫描");
		}else{
			addDeviceAndCountView(d);
		}
	}

	private void addDevice(DeviceListBean deviceListBean){
		if(StringUtil.isEmpty(deviceListBean.id)){
			T.show(this, "设备id为空");
			return ;
		}
		if(devices.contains(deviceListBean)){
			T.show(this, "选择了重复的设备，请重新选择");
		}else{
			addDeviceAndCountView(deviceListBean);
		}
	}

	/**
	 * Each path that lists a device ends here: the bean goes into devices and the map, and two
	 * rows go into body.
	 */
	private void addDeviceAndCountView(DeviceListBean deviceListBean){
		devices.add(deviceListBean);
		FormEnterView deviceTv = new FormEnterView(this, "设备",titleWidth,R.drawable.remove);

		deviceTv.showSecondBtn(true);
		deviceTv.setContent(deviceListBean.name);
		// A tap on the row or on its first button opens device details; the second button removes
		// the device.
		deviceTv.setFirstBtnClick(new DeviceDetailListner(deviceListBean.id));
		deviceTv.setClick(new DeviceDetailListner(deviceListBean.id));
		deviceTv.setSecondClick(new RemoveDeviceListener(deviceListBean,deviceTv));


		FormTextView countTv = new FormTextView(this, "数量","请输入数量",titleWidth,0);
		// A count of 0 or less leaves the field empty, so its hint shows.
		if(deviceListBean.count>0){
			countTv.setContent(String.valueOf(deviceListBean.count));
		}
		devCountViewMap.put(deviceListBean.id,countTv);
		// Positions come from the new list size: the first device's rows go to 1 and 2, the
		// second's to 3 and 4, so pairs stay in add order right after body's first child.
		this.body.addView(deviceTv,devices.size()*2-1);
		this.body.addView(countTv,devices.size()*2);
	}

	/**
	 * buildDevices copies the typed counts into the beans just before sending; contact, phone and
	 * remark are trimmed.
	 */
	private void doSubmit(){
		SubmitPurchaseTask task=new SubmitPurchaseTask(this,submitHandler,null);
		task.exe(projectid, buildDevices(),contactEt.getText().trim(),phoneEt.getText().trim(),remarkEt.getText().trim());
	}

	/**
	 * Checks run in order: a project, at least one device, a count above 0 for each device, then a
	 * remark. The overlay is shown only when all pass, and submitHandler hides it.
	 */
	private void check(){
		if(StringUtil.isEmpty(projectid)){
			T.showLong(this, "请选择设备");
			return;
		}
		if(devices!=null&&devices.size()>0){
			int c=devices.size();
			for(int i=0;i<c;i++){
				DeviceListBean dev=devices.get(i);
				// A device with no count view in the map is skipped; otherwise a count such as "0"
				// or "-3", after trimming, stops the submit here.
				FormTextView countView=devCountViewMap.get(dev.id);
				if(countView!=null){
					if(StringUtil.isEmpty(countView.getText())||Long.parseLong(countView.getText().trim())<=0){
						T.showLong(this, "请输入大于0的数量");
						return;
					}
				}
			}
			// Remark is required, while contact and phone are sent without checks.
			if(StringUtil.isEmpty(remarkEt.getText().trim())){
				T.showLong(this, "请填写备注");
				return;
			}
			baffleLayer.setVisibility(View.VISIBLE);
			doSubmit();
		}else{
			T.showLong(this, "请选择设备");
			return;
		}
	}

	/**
	 * Hides the overlay first; on success it broadcasts a refresh in both modes.
	 */
	private Handler submitHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			baffleLayer.setVisibility(View.GONE);
			switch (msg.what) {
				case 0:// 正常返回
					T.show(EditPurchaseActivity.this, "提交申购意向成功");
					// The right button sets isSendChat, so a successful submit refreshes the list and
					// opens a support chat instead of closing.
					if(isSendChat){
						sendBroadcast(new Intent("refresh_fragment_intent_filter"));
						// The response Bundle supplies id, code and time for getBill; if it is
						// null, no chat opens and the activity stays open.
						Bundle bundle=(Bundle)msg.obj;
						if(bundle!=null){
							PurchaseBean b=getBill(bundle);
							Conversation cv=new Conversation();
							cv.projectId=projectid;
							if(purchaseBean!=null){
								cv.projectName=purchaseBean.project;
							}
							// When both sources are present, the name from deviceBindInfo replaces
							// the one from purchaseBean.
							if(deviceBindInfo!=null){
								cv.projectName=deviceBindInfo.project;
							}

							// In test mode the lookup is skipped and "test" is posted to
							// ServiceHandler as the support user id.
							if(BLApp.isTest) {
								ServiceHandler serviceHandler=new ServiceHandler(cv,b);
								Message msgServeice=new Message();
								msgServeice.obj="test";
								msgServeice.what=0;
								serviceHandler.sendMessage(msgServeice);
							}else{
								GetCustomerServiceTask serviceTask=new GetCustomerServiceTask(EditPurchaseActivity.this,new ServiceHandler(cv,b),null);
								serviceTask.query(projectid);
							}
						}
					}else{
						Intent intent = new Intent("refresh_fragment_intent_filter");
						sendBroadcast(intent);
						// Calls ActivityCollector.finishall rather than finish(); this activity
						// registered itself there in onCreate.
						ActivityCollector.finishall();
					}
					break;
				case 101: //错误信息提示
					T.show(EditPurchaseActivity.this, (String)msg.obj);
					break;
			}
		};
	};
	/**
	 * Receives the support user id for the project; on what 0 it opens ChatActivity with the
	 * conversation and the bill summary, then calls finishall. The overlay is hidden for any
	 * message.
	 */
	private class ServiceHandler extends Handler {
		Conversation cv;
		PurchaseBean purchase;
		public ServiceHandler(Conversation cv, PurchaseBean purchase){
			this.cv=cv;
			this.purchase=purchase;
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0://接口完美调用完成，返回我们想要数据
					cv.userId = (String) msg.obj;
					Intent i2 = new Intent();
					i2.setClass(EditPurchaseActivity.this, ChatActivity.class);
					i2.putExtra("data", cv);
					i2.putExtra("purchasebean", purchase);
					startActivity(i2);
					ActivityCollector.finishall();
					break;
				case 101://错误信息提示
					T.show(EditPurchaseActivity.this, (String)msg.obj);
					break;
			}
			baffleLayer.setVisibility(View.GONE);
			super.handleMessage(msg);
		}
	}
	/**
	 * Builds a short bill from the submit response plus the current user's name; Bundle.getLong
	 * gives 0 if "time" is absent.
	 */
	private PurchaseBean getBill(Bundle bundle) {
		String id = bundle.getString("id");
		String code = bundle.getString("code");
		long time = bundle.getLong("time");
		PurchaseBean b=new PurchaseBean();
		b.id=id;
		b.code=code;
		b.time=time;
		b.name=app.getSelfUser().name;
		return b;
	}
	private void initEvent() {
		this.backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		// The left button only submits, and the right one submits and then opens a support chat.
		this.doubleBtnView.setLeftClick(new OnClickListener() {
			@Override
			public void onClick(View view) {
				isSendChat=false;
				check();
			}
		});
		this.doubleBtnView.setRgihtClick(new OnClickListener() {
			@Override
			public void onClick(View view) {
				isSendChat=true;
				check();
			}
		});
		// The row tap and the first button open the device picker; the second button scans.
		addDeviceView.setFirstBtnClick(new ChooseDeviceListener());
		addDeviceView.setClick(new ChooseDeviceListener());
		addDeviceView.setSecondClick(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The scanner opens only after camera and location are granted; on denial, a
				// dialog pointing to settings is shown.
				Helper.getPermission(BLApp.getInstance(), perms, new PermissionsListener() {
					@Override
					public void onPermissionGranted() {
						Intent intent = new Intent(EditPurchaseActivity.this, ScanQrCodeActivity.class);
						intent.putExtra("function", "repair");
						intent.putExtra("isscanadd", true);
						startActivityForResult(intent, SCAN_ADD_DEVICE);
					}
					@Override
					public void onPermissionDenied(List<NoPermission> permissions) {
						super.onPermissionDenied(permissions);
						Helper.showGoSettingDlg(EditPurchaseActivity.this, permissions);
					}
				});
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handles only the back key's press-down and returns true, so the default back handling
		// does not run as well.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * One listener per device row, holding the id whose detail page it opens.
	 */
	private class DeviceDetailListner implements OnClickListener {
		private String deviceid;
		public DeviceDetailListner(String deviceid) {
			this.deviceid=deviceid;
		}
		@Override
		public void onClick(View v) {
			// Details need location permission; on denial, the same settings dialog as for
			// scanning is shown.
			Helper.getPermission(BLApp.getInstance(), locperms, new PermissionsListener() {
				@Override
				public void onPermissionGranted() {
					Intent intent = new Intent();
					intent.setClass(EditPurchaseActivity.this, DeviceDetailActivity.class);
					intent.putExtra("deviceid", deviceid);
					intent.putExtra("hide_bottom_btn", true);
					startActivity(intent);
				}
				@Override
				public void onPermissionDenied(List<NoPermission> permissions) {
					super.onPermissionDenied(permissions);
					Helper.showGoSettingDlg(EditPurchaseActivity.this, permissions);
				}
			});
		}
	}

	private void goBack() {
		finish();
	}
	private void initTitle() {
		if(this.isFromScan){
			this.title.setText("扫码申购");
		}else{
			this.title.setText("申购");
		}

	}
	private void initView() {
		// One fifth of layoutW, so for example a layoutW of 1080 gives 216.
		titleWidth=(int)(lp.layoutW*0.2);
		projectTv = new FormTextView(this, "项目",titleWidth,false,true);

		addDeviceView = new FormEnterView(this, "增加设备",titleWidth,R.drawable.scan_btn);
		addDeviceView.showSecondBtn(true);
		remarkEt = new FormTextView(this, "备注","请输入备注",titleWidth,true);
		contactEt = new FormTextView(this, "联系人","请输入联系人",titleWidth);
		phoneEt = new FormTextView(this, "联系电话","请输入联系电话",titleWidth, 1);
		doubleBtnView=new FormDoubleBtnView(this,"提交","提交并联系售后");

		// This order sets the base layout, and device row pairs are later inserted by index after
		// the first row.
		this.body.addView(projectTv);
		this.body.addView(addDeviceView);
		this.body.addView(remarkEt);
		this.body.addView(contactEt);
		this.body.addView(phoneEt);
		this.body.addView(doubleBtnView);

	}

	/**
	 * Writes each typed count into its bean and returns the same list object; a device whose count
	 * field is empty keeps its earlier count.
	 */
	private ArrayList<DeviceListBean> buildDevices(){
		if(devices!=null&&devices.size()>0){
			int c=devices.size();
			for(int i=0;i<c;i++){
				DeviceListBean dev=devices.get(i);
				FormTextView countView=devCountViewMap.get(dev.id);
				if(countView!=null&&StringUtil.isNotEmpty(countView.getText())){

					String text=countView.getText().trim();
					// check() has already ensured this text parses to a value above 0 before
					// doSubmit calls this.
					devices.get(i).count=Long.valueOf(text);
				}
			}
		}
		return devices;

	}

	/**
	 * Opens DeviceListAcitivty in select mode, and the chosen device comes back under
	 * CHOOSE_ADD_DEVICE.
	 */
	private class ChooseDeviceListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			intent.setClass(EditPurchaseActivity.this, DeviceListAcitivty.class);
			intent.putExtra("select",true);
			startActivityForResult(intent,CHOOSE_ADD_DEVICE );
		}

	}

	/**
	 * Undoes addDeviceAndCountView for one device: its bean, both rows and its map entry.
	 */
	private class RemoveDeviceListener implements OnClickListener{
		private DeviceListBean deviceListBean;
		private FormEnterView deviceView;
		public RemoveDeviceListener(DeviceListBean deviceListBean,FormEnterView deviceView){
			this.deviceListBean=deviceListBean;
			this.deviceView=deviceView;
		}

		@Override
		public void onClick(View v) {
			devices.remove(deviceListBean);
			body.removeView(deviceView);
			body.removeView(devCountViewMap.get(deviceListBean.id));
			devCountViewMap.remove(deviceListBean.id);
			// Clearing the project once the list is empty lets the next device come from any
			// project.
			if(devices.size()<=0){
				projectid=null;
				projectTv.setContent("");
			}
		}

	}
}
