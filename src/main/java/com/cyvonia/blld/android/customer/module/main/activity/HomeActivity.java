/*
 * Builds the home tab once in onCreate, with its watermark and a messages card. onResume restores
 * the function config each time and shows or hides the scan, device-list and message sections from
 * the BLApp flags, so changes take effect without rebuilding the screen. When messages are on, the
 * card is refilled from the server on every resume. The scan entry asks for camera and location
 * permissions before opening the scanner. The two static helpers take the activity or context as a
 * parameter, so another screen can build and fill a card the same way.
 */
package com.cyvonia.blld.android.customer.module.main.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.customer.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.main.view.MessagesCard;
import com.cyvonia.blld.android.customer.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.customer.module.message.bean.RemindMsg;
import com.cyvonia.blld.android.customer.module.message.task.RemindMsgTask;
import com.cyvonia.blld.android.customer.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：最新消息、扫一扫（设备二维码）、查一查（设备列表），按功能配置显示
 */
public class HomeActivity extends BaseWatcherActivity implements ConstantField {

	/**
	 * All three are asked for together; only when every one is granted does the scanner open.
	 */
	private String[] perms = {
			Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	private FrameLayout mContainer;
	private LinearLayout msgLay;
	private RelativeLayout scanLay, deviceLay;
	private MessagesCard messagesCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		initView();
		initEvent();
		// Drawn once over mContainer, so the watermark text is fixed until the screen is
		// recreated.
		Watermark.getInstance().show(this, mContainer, Helper.getWaterMarkText());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The function config may have changed since the last visit (e.g. after a new login).
		FunctionConfigUtil.restoreConfig(this);
		scanLay.setVisibility(BLApp.isScanQR ? View.VISIBLE : View.GONE);
		deviceLay.setVisibility(BLApp.isDeviceList ? View.VISIBLE : View.GONE);
		if (BLApp.isMessage) {
			msgLay.setVisibility(View.VISIBLE);
			// Runs on every resume, so returning from a message or device screen refreshes the
			// pending count.
			reqMessages(this, messagesCard);
		} else {
			msgLay.setVisibility(View.GONE);
		}
	}

	private void initView() {
		mContainer = (FrameLayout) findViewById(R.id.home_container);
		msgLay = (LinearLayout) findViewById(R.id.home_msg_lay);
		scanLay = (RelativeLayout) findViewById(R.id.home_scan_lay);
		deviceLay = (RelativeLayout) findViewById(R.id.home_device_lay);

		// The card is created once and refilled in place by reqMessages.
		messagesCard = newMessagesCard(this);
		msgLay.addView(messagesCard);
	}

	private void initEvent() {
		scanLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a "function" extra the scanner opens the scanned device's details.
				Helper.getPermission(BLApp.getInstance(), perms, new PermissionManager.PermissionsListener() {
					@Override
					public void onPermissionGranted() {
						startActivity(new Intent(HomeActivity.this, ScanQrCodeActivity.class));
					}

					@Override
					public void onPermissionDenied(List<PermissionManager.NoPermission> permissions) {
						super.onPermissionDenied(permissions);
						Helper.showGoSettingDlg(HomeActivity.this, permissions);
					}
				});
			}
		});
		deviceLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, DeviceListAcitivty.class));
			}
		});
	}

	/**
	 * 最新消息卡片：点标题进消息列表，点内容进消息所指的设备（首页和功能页共用）
	 */
	static MessagesCard newMessagesCard(final Activity activity) {
		return new MessagesCard(activity, new MessagesCard.GoMsgListListenr() {
			@Override
			public void goMsgList() {
				activity.startActivity(new Intent(activity, MessageFragmentActivity.class));
			}
		}, new MessagesCard.GoDeviceDetailListener() {
			@Override
			public void goDeviceDetail(String deviceid) {
				// The card shows no device before the first message arrives.
				if (StringUtil.isNotEmpty(deviceid)) {
					Intent intent = new Intent(activity, DeviceDetailActivity.class);
					// The device id travels under the "deviceid" extra.
					intent.putExtra("deviceid", deviceid);
					activity.startActivity(intent);
				}
			}
		});
	}

	/**
	 * 最新一条待处理消息及待处理数量，填入卡片
	 */
	static void reqMessages(Context context, final MessagesCard card) {
		// The cover goes up before the request and comes down on any reply, but only a what of 0
		// changes the card, so after a failure the old content stays.
		card.showBaffle(true);
		new RemindMsgTask(context, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				card.showBaffle(false);
				if (msg.what == 0) {
					Bundle b = msg.getData();
					// count is the pending total; the first list item is shown as the newest.
					int count = b.getInt("count");
					ArrayList<RemindMsg> list = (ArrayList<RemindMsg>) b.getSerializable("list");
					if (list != null && list.size() > 0) {
						RemindMsg newest = list.get(0);
						card.setData(count, newest.content, newest.createtime, newest.deviceid);
					} else {
						// With no messages the card gets placeholder text, a time of 0 and a null
						// device id, which goDeviceDetail ignores.
						card.setData(count, "暂无待处理消息", 0, null);
					}
				}
			}
		}, null).exe4Home();
	}
}
