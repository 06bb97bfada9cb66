/*
 * Function screen with a grid of entry points built from the BLApp feature flags, an optional card
 * of newest messages above it, and red-dot badges. onResume rebuilds the entries, shows or hides
 * the message card according to the configuration and starts a FunctionRedDotTask without a
 * handler. That task's "update_reddot" broadcast reaches RedDotReceiver, which redraws the grid.
 * The launching intent, and any later one passed to onNewIntent, is checked for a push type that
 * picks the screen to open.
 */
package com.cyvonia.blld.android.customer.module.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.commom.RedirctConst;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.customer.module.main.adapter.FucAdapter;
import com.cyvonia.blld.android.customer.module.main.bean.FucBean;
import com.cyvonia.blld.android.customer.module.main.task.FunctionRedDotTask;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.main.view.MessagesCard;
import com.cyvonia.blld.android.customer.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;

import java.util.ArrayList;

/**
 * 功能页：按功能配置列出消息、项目、报修、申购、聊天的入口
 * 
 * Without a home tab the newest-message card sits on top of the grid. A push redirect arrives as
 * the "pushType" extra (RedirctConst) and opens the screen it names.
 */
public class ProdLineActivity extends BaseWatcherActivity implements ConstantField {

	private FrameLayout mContainer;
	private LinearLayout msgLay;
	private GridView gridView;
	private MessagesCard messagesCard;
	private FucAdapter fucAdapter;
	/**
	 * Passed to FucAdapter once and rebuilt in place, so the adapter always reads the current
	 * entries.
	 */
	private ArrayList<FucBean> fucList = new ArrayList<FucBean>();
	private RedDotReceiver redDotReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prodline);

		initView();
		redDotReceiver = new RedDotReceiver();
		// Registered here and unregistered in onDestroy, so badges are redrawn even while the
		// screen is stopped.
		registerReceiver(redDotReceiver, new IntentFilter("update_reddot"));
		Watermark.getInstance().show(this, mContainer, Helper.getWaterMarkText());
		// A saved state means the activity is being recreated and its push was already handled, so
		// the push is not opened again.
		if (savedInstanceState == null) {
			openPushTarget(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest push.
		setIntent(intent);
		openPushTarget(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The function config may have changed since the last visit (e.g. after a new login).
		FunctionConfigUtil.restoreConfig(this);
		// Entries are rebuilt on every resume, then the adapter is notified so the grid shows the
		// new set.
		buildFucList();
		fucAdapter.notifyDataSetChanged();
		if (FunctionConfigUtil.isProdShowMsgs()) {
			msgLay.setVisibility(View.VISIBLE);
			HomeActivity.reqMessages(this, messagesCard);
		} else {
			msgLay.setVisibility(View.GONE);
		}
		// No handler is passed; the result arrives only through the broadcast that RedDotReceiver
		// listens for.
		new FunctionRedDotTask(this, null, null).exe(FunctionConfigUtil.getRedDotFuncs());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (redDotReceiver != null) {
			// Any error from unregistering is ignored so that onDestroy always completes.
			try {
				unregisterReceiver(redDotReceiver);
			} catch (Throwable e) {
			}
		}
	}

	private void initView() {
		mContainer = (FrameLayout) findViewById(R.id.prodline_container);
		msgLay = (LinearLayout) findViewById(R.id.prodline_msg_lay);
		gridView = (GridView) findViewById(R.id.prodline_grid);

		messagesCard = HomeActivity.newMessagesCard(this);
		msgLay.addView(messagesCard);

		fucAdapter = new FucAdapter(this, fucList);
		gridView.setAdapter(fucAdapter);
	}

	/**
	 * 按功能配置生成入口，顺序与功能位一致
	 */
	private void buildFucList() {
		// Cleared first so that repeated resumes do not add duplicate entries; the order of the
		// checks below is the order of the grid.
		fucList.clear();
		if (BLApp.isMessage) {
			fucList.add(new FucBean("消息提醒", R.drawable.fuc_message, MESSAGE));
		}
		if (BLApp.isMyProject) {
			fucList.add(new FucBean("我的项目", R.drawable.fuc_project, MYPROJECT));
		}
		if (BLApp.isScanRepair) {
			fucList.add(new FucBean("扫码报修", R.drawable.fuc_scan_repair, SCANREPAIR));
		}
		if (BLApp.isCRepair) {
			fucList.add(new FucBean("报修记录", R.drawable.fuc_repair, CREPAIR));
		}
		if (BLApp.isScanPurchase) {
			fucList.add(new FucBean("扫码申购", R.drawable.fuc_scan_purchase, SCANPURCHASE));
		}
		if (BLApp.isCPurchase) {
			fucList.add(new FucBean("申购记录", R.drawable.fuc_purchase, CPURCHASE));
		}
		if (BLApp.isCChat) {
			fucList.add(new FucBean("在线沟通", R.drawable.fuc_chat, CCHAT));
		}
	}

	/**
	 * 打开推送对应的界面
	 * 
	 * The ids came with the push and are kept in BLApp (pushId, chatUserId).
	 */
	private void openPushTarget(Intent intent) {
		// An intent without the extra gets NOTIFICATION_NO, and any type not listed below returns
		// at default without starting anything.
		int pushType = intent.getIntExtra(JsonConst.PUSH_TYPE, NOTIFICATION_NO);
		BLApp app = BLApp.getInstance();
		Intent target = new Intent();
		switch (pushType) {
			case RedirctConst.REMIND_MESSAGE:
			case RedirctConst.SYSTEM_MESSAGE:
				target.setClass(this, MessageFragmentActivity.class);
				break;
			case RedirctConst.CUSTOMER_ADD_REPAIR:
			case RedirctConst.COMPANY_REPAIR_FEEDBACK:
				target.setClass(this, RepairDetailActivity.class);
				// The id is read from BLApp, not from the intent.
				target.putExtra(RedirctConst.ID, app.pushId);
				break;
			case RedirctConst.CUSTOMER_ADD_PURCHASE:
			case RedirctConst.COMPANY_PURCHASE_FEEDBACK:
				target.setClass(this, PurchaseDetailActivity.class);
				target.putExtra(RedirctConst.ID, app.pushId);
				break;
			case RedirctConst.CHAT_MESSAGE:
				// A chat push carries the project as its id and the sender as its userid.
				Conversation conversation = new Conversation();
				conversation.projectId = app.pushId;
				conversation.userId = app.chatUserId;
				target.setClass(this, ChatActivity.class);
				target.putExtra("data", conversation);
				target.putExtra("ispush", true);
				break;
			default:
				// Returning here keeps an intent with no target class from being started.
				return;
		}
		startActivity(target);
	}

	/**
	 * 红点数量变化后刷新角标
	 */
	private class RedDotReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing is read from the broadcast; the adapter only redraws its entries.
			fucAdapter.notifyDataSetChanged();
		}
	}
}
