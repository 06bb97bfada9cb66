/*
 * Settings screen that switches auto download on and off, shows the user's avatar, lets the user
 * view or change it, and opens the password screen. onCreate runs initView, initEvent and initData
 * in that order. initData fetches the current user and the avatar image worker, and builds the
 * HeadUtils helper that owns the avatar dialog, the broadcast receiver and the change-photo
 * handler. onResume reloads the avatar from that state each time the screen returns to the front.
 * Picture results arrive in onActivityResult and are forwarded to HeadUtils as messages, and the
 * receiver registered in initData is unregistered in onDestroy.
 */
package com.cyvonia.blld.android.customer.module.set.activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.set.task.SetAutoDownloadTask;
import com.cyvonia.blld.android.customer.module.set.utils.HeadUtils;
import com.cyvonia.blld.android.customer.picture.activity.PhotoFilterActivity;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.picture.utils.ImageWorker;
import com.cyvonia.blld.android.customer.picture.view.CircleTextImageView;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.widget.BaffleView;
import com.cyvonia.blld.android.customer.widget.SlipButton;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置（设置自动下载，换头像，改密码）
 */
public class SetActivity extends BaseWatcherActivity implements ConstantField {
	// 标题布局
	public RelativeLayout titleLayout;
	// 返回按钮布局
	public RelativeLayout backLayout;
	// 适配框
	private LayoutProportion lp;
	// 应用
	private BLApp app;
	// 自动下载开关
	private SlipButton switchAutoDownLoad;
	/**
	 * Rows that open the avatar dialog and the password screen.
	 */
	private RelativeLayout modifyAvatarLay, modifyPwdLay;
	private FrameLayout mContainer;
	// 遮挡布局
	private RelativeLayout baffleLay;
	/**
	 * Tapping the avatar opens the full image, or the change dialog if the user has no avatar.
	 */
	private CircleTextImageView circleTextImageView;
	// 自身用户
	private UserBean self;
	// 头像图片加载类
	private ImageWorker mImageWorker;
	// 操作头像
	private HeadUtils headUtil;

	/**
	 * Storage permissions requested when the screen opens and again before each avatar action.
	 */
	private String[] permissions = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		app = (BLApp) getApplication();
		// 设置屏幕适配
		lp = app.getProportion();
		// 初始化view
		initView();
		// 初始化事件
		initEvent();
		// 初始化数据
		initData();

		// Placed after initView because mContainer is assigned there.
		Watermark.getInstance().show(this, mContainer,
				Helper.getWaterMarkText());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume always follows onCreate, so self and mImageWorker are already set here. The
		// reload also picks up a new avatar after returning from another screen.
		initAvatar();
	}

	private void initData() {
		// The default picture is shown first; initAvatar replaces it only when the user has a
		// header file id.
		circleTextImageView.setImageResource(R.drawable.default_avatar);
		// The switch starts from the flag stored on the application.
		switchAutoDownLoad.setStatus(BLApp.getInstance().getAutoDownload());

		self = BLApp.getInstance().getSelfUser();
		mImageWorker = BLApp.getInstance().getAvatarImageWorkerObj();

		// The worker comes from the application and is set to thumbnail mode with the default
		// avatar as its loading image before HeadUtils and initAvatar use it.
		mImageWorker.restore();
		mImageWorker.setIsThumb(true);
		mImageWorker.setLoadingImage(R.drawable.default_avatar);
		headUtil = new HeadUtils(this, circleTextImageView, self, mImageWorker);
		// This registration must be paired with the unregister in onDestroy.
		IntentFilter intentFilter = new IntentFilter(
				"pic_update_progress_filter");
		registerReceiver(headUtil.getFileReceiver(), intentFilter);
		// When the screen opens, a grant does nothing extra, and a denial shows a dialog that
		// points the user to system settings.
		Helper.getPermission(BLApp.getInstance(), permissions,
				new PermissionManager.PermissionsListener() {
					@Override
					public void onPermissionGranted() {

					}

					@Override
					public void onPermissionDenied(
							List<PermissionManager.NoPermission> noPermissions) {
						super.onPermissionDenied(noPermissions);
						Helper.showGoSettingDlg(SetActivity.this, noPermissions);
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// headUtil is set only in initData. Any error from unregistering, such as a receiver that
		// was never registered, is swallowed so that shutdown continues.
		if (headUtil != null && headUtil.getFileReceiver() != null) {
			try {
				unregisterReceiver(headUtil.getFileReceiver());
			} catch (Throwable e) {
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, as are results arriving before headUtil exists.
		if (resultCode != RESULT_OK)
			return;
		if (headUtil == null) {
			return;
		}
		// Request codes 2014 and 2015 are passed unchanged as the message code to HeadUtils's
		// handler; any other code is ignored.
		switch (requestCode) {
		case 2014:
			headUtil.getNotifyChangePhoto().sendEmptyMessage(2014);
			break;
		case 2015:
			headUtil.getNotifyChangePhoto().sendEmptyMessage(2015);
			break;
		default:
			break;
		}
	}

	private void initAvatar() {
		// Without a user or header file id, the default avatar set in initData stays.
		if (self != null && StringUtil.isNotEmpty(self.headerfileid)) {
			mImageWorker.loadImage(0,
					ImageUtils.buildPicInfo(self.headerfileid),
					circleTextImageView, null, "small", null);
		}
	}

	private void initView() {
		titleLayout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
		backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);
		baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
		BaffleView baffleView = new BaffleView(this);
		baffleLay.addView(baffleView, Helper.fillparent);

		ImageView nav_back_icon = (ImageView) findViewById(R.id.navigation_back_icon);
		titleLayout.getLayoutParams().height = lp.titleH;
		nav_back_icon.getLayoutParams().height = lp.title_backH;
		nav_back_icon.getLayoutParams().width = lp.title_backW;

		mContainer = (FrameLayout) findViewById(R.id.container);

		modifyAvatarLay = (RelativeLayout) findViewById(R.id.modify_avatar_lay);
		modifyPwdLay = (RelativeLayout) findViewById(R.id.modify_pwd_lay);
		circleTextImageView = (CircleTextImageView) findViewById(R.id.user_face);

		switchAutoDownLoad = (SlipButton) findViewById(R.id.switch_autodownload);
	}

	private void initEvent() {
		backLayout.setOnClickListener(new AbortClickListener());
		switchAutoDownLoad
				.setOnChangedListener(new EnableAutoDownloadListener());
		circleTextImageView.setOnClickListener(new BigAvatarListener());
		modifyAvatarLay.setOnClickListener(new ChangeAvatarListener());
		modifyPwdLay.setOnClickListener(new GoModifyPwdListener());
	}

	private class GoModifyPwdListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SetActivity.this,
					ModifyPwdActivity.class);
			startActivity(intent);
		}
	}

	private class ChangeAvatarListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Storage permission is checked on every tap before the dialog opens; a denial leads
			// to the settings dialog.
			Helper.getPermission(BLApp.getInstance(), permissions,
					new PermissionManager.PermissionsListener() {
						@Override
						public void onPermissionGranted() {
							headUtil.showAvatarDialog();
						}

						@Override
						public void onPermissionDenied(
								List<PermissionManager.NoPermission> noPermissions) {
							super.onPermissionDenied(noPermissions);
							Helper.showGoSettingDlg(SetActivity.this,
									noPermissions);
						}
					});
		}
	}

	private class BigAvatarListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Helper.getPermission(BLApp.getInstance(), permissions,
					new PermissionManager.PermissionsListener() {
						@Override
						public void onPermissionGranted() {
							// With an avatar id, a one-item list opens in PhotoFilterActivity at
							// index 0 with deletion disabled; otherwise the change dialog opens.
							if (self != null
									&& StringUtil.isNotEmpty(self.headerfileid)) {

								ArrayList urls = new ArrayList();
								urls.add(ImageUtils
										.buildPicInfo(self.headerfileid));
								Intent i = new Intent(SetActivity.this,
										PhotoFilterActivity.class);
								i.putExtra("image_urls", urls);
								i.putExtra("image_index", 0);
								i.putExtra("is_self_can_del", false);
								startActivity(i);
							} else {
								headUtil.showAvatarDialog();
							}
						}

						@Override
						public void onPermissionDenied(
								List<PermissionManager.NoPermission> noPermissions) {
							super.onPermissionDenied(noPermissions);
							Helper.showGoSettingDlg(SetActivity.this,
									noPermissions);
						}
					});
		}
	}

	private class AbortClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	// 使能自动下载
	private class EnableAutoDownloadListener implements
			SlipButton.OnChangedListener {
		@Override
		public void OnChanged(boolean CheckState) {
			// The local flag is set first, then SetAutoDownloadTask runs with the same value. No
			// handler is passed, so its outcome is not reported here and the local flag is not
			// rolled back.
			BLApp.getInstance().setAudoDownload(CheckState);
			new SetAutoDownloadTask(SetActivity.this, null, null).exe(CheckState);
		}
	}

}
