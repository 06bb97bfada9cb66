package com.cyvonia.blld.android.customer.module.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.base.AbstractActivityGroup;
import com.cyvonia.blld.android.customer.module.login.activity.LoginActivity;
import com.cyvonia.blld.android.customer.module.login.task.MobileTask;
import com.cyvonia.blld.android.customer.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.customer.module.main.task.FunctionRedDotTask;
import com.cyvonia.blld.android.customer.module.main.utils.RedDotUtil;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.util.HashMap;

/**
 * 主界面：底部标签（首页、功能、我的）切换子界面
 * 
 * Without a token it goes to the login screen instead, which is how logout and an expired
 * session end. A push click arrives as the "notification" extra (RedirctConst); it is handed to
 * the function tab as its pushType, and that tab opens the screen.
 */
public class CBLActivity extends AbstractActivityGroup {

	/**
	 * Two back presses within this many milliseconds close the app.
	 */
	private static final long EXIT_INTERVAL = 2000;

	private BLApp app;
	private ViewGroup container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		// The tabs are built from the function flags inside super.onCreate; after a process
		// restart the flags come back from the saved config first.
		FunctionConfigUtil.restoreConfig(this);
		super.onCreate(savedInstanceState);
		app = BLApp.getInstance();

		if (goLoginIfNoToken(getIntent())) {
			return;
		}
		// Verified screens (splash, login, privacy ...) pass from_splash; a push click starts
		// this screen directly, so the user and the function config are fetched again.
		if (!getIntent().getBooleanExtra("from_splash", false)) {
			new MobileTask(this, null, getTaskMap()).query();
		}
		// A recreated screen has handled its push already.
		int notification = savedInstanceState == null ? getIntent().getIntExtra(INTNET_NOTIFICATION, NOTIFICATION_NO) : NOTIFICATION_NO;
		if (notification != NOTIFICATION_NO) {
			redirect(notification);
		} else {
			switchTabs(0);
		}
		changeShowRedDot();
		// The counts behind the function tab's red dot, whichever tab opens first.
		new FunctionRedDotTask(this, null, getTaskMap()).exe(FunctionConfigUtil.getRedDotFuncs());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (goLoginIfNoToken(intent)) {
			return;
		}
		int notification = intent.getIntExtra(INTNET_NOTIFICATION, NOTIFICATION_NO);
		if (notification != NOTIFICATION_NO) {
			redirect(notification);
		}
	}

	/**
	 * 没有token时去登录页
	 * 
	 * @return true when the login screen was opened and this screen finished
	 */
	private boolean goLoginIfNoToken(Intent intent) {
		if (StringUtil.isNotEmpty(HttpJson.getToken())) {
			return false;
		}
		// The next user may be another one: drop the cached users, their databases and red-dot counts.
		app.clearUserMap();
		app.clearDBMap();
		app.getRedDotMap().putAll(RedDotUtil.initRedDotMap());
		Intent toIntent = new Intent(this, LoginActivity.class);
		toIntent.putExtra(INTNET_NOTIFICATION,
				intent.getIntExtra(INTNET_NOTIFICATION, NOTIFICATION_NO));
		startActivity(toIntent);
		finish();
		return true;
	}

	/**
	 * 推送跳转：切到功能页，由它打开推送对应的界面
	 */
	private void redirect(int notification) {
		setPushType(notification);
		switchTabs(FunctionConfigUtil.getProdLineTabIndex());
	}

	@Override
	protected void initBottom() {
		setContentView(R.layout.activity_cbl);
		container = (ViewGroup) findViewById(R.id.cbl_container);
		initBottomBtn(R.id.cbl_bottom_lay);
	}

	@Override
	protected void initBlank() {
		initBlankLay(R.id.cbl_bottom_baffler);
	}

	@Override
	protected ViewGroup getContainer() {
		return container;
	}

	/**
	 * 功能页标签上的红点：维修、申购、消息、聊天任一有未查看时显示
	 */
	public static void changeShowRedDot() {
		// No main screen has been built yet (e.g. a chat message arrives in the background).
		if (tabRed == null) {
			return;
		}
		HashMap<Integer, Integer> redDotMap = BLApp.getInstance().getRedDotMap();
		int count = 0;
		for (int key = REDDOT_REPAIR; key <= REDDOT_CHAT; key++) {
			count += redDotMap.get(key);
		}
		tabRed[FunctionConfigUtil.getProdLineTabIndex()]
				.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Taken here before the tab's own screen sees it, which would otherwise close the group.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			long now = System.currentTimeMillis();
			if (now - app.getmExitTime() > EXIT_INTERVAL) {
				T.showShort(this, "再按一次退出程序");
				app.setmExitTime(now);
			} else {
				finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
