/*
 * Lets the user pick device photos up to a limit and returns the picks to the launching activity.
 * onCreate copies the limits from the launching Intent into Bimp's static fields and clears Bimp's
 * earlier selection. Once storage permissions are granted, a background thread groups images into
 * buckets, puts a combined bucket first, and hands off to a main-thread Handler. That Handler
 * builds the grid adapter, the bucket popup and the click listeners. Grid taps add items to or
 * remove them from Bimp.tempSelectBitmap, which drives the counter text and the button state, and
 * finishing returns that list under PATHS.
 */
package com.cyvonia.blld.android.customer.picture.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.chat.bean.LibraryType;
import com.cyvonia.blld.android.customer.module.chat.view.LibraryDeviceListView;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.picture.adapter.AlbumGridViewAdapter;
import com.cyvonia.blld.android.customer.picture.adapter.ListImageDirPopupWindow;
import com.cyvonia.blld.android.customer.picture.bean.ImageBucket;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.selectphoto.AlbumHelper;
import com.cyvonia.blld.android.customer.picture.utils.selectphoto.Bimp;
import com.cyvonia.blld.android.customer.picture.utils.selectphoto.PicComparator;
import com.cyvonia.blld.android.customer.picture.utils.selectphoto.Res;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.customer.widget.BaffleView;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoActivity extends BaseWatcherActivity implements
		ListImageDirPopupWindow.OnImageDirSelected {

	public static final String FUNCTION = "function";
	public static final String PROJECTID = "projectid";
	public static final String RANGE = "range";
	/**
	 * Total number of pictures allowed; onCreate uses 9 when the extra is absent, and 0 removes
	 * the limit (see getSize).
	 */
	public static final String MAX_NUM = "max_num";
	/**
	 * Number of pictures already held elsewhere; it is subtracted from MAX_NUM to give how many
	 * may still be picked here.
	 */
	public static final String PIC_NUM = "pic_num";
	public static final String FINISHSTR = "finishstr";
	/**
	 * Request code that onActivityResult turns into finishBack when the result is RESULT_OK.
	 */
	public static final int SELECT_LIBRARY_BACK = 0;
	public static String PATHS = "paths";
	public static String SHOW_LIBRARY = "show_library";

	private AlbumHelper helper;
	/**
	 * Static and written by the loader thread in initPic; index 0 holds the combined bucket of all
	 * images.
	 */
	public static List<ImageBucket> contentList;
	private AlbumGridViewAdapter gridImageAdapter;
	private ListImageDirPopupWindow mListImageDirPopupWindow;
	private TextView finish, chose, preview, tv, tabLeftTv, tabRightTv;
	private Context mContext;
	private GridView gridView;
	/**
	 * The list handed to the grid adapter; selected() refills it in place, so the reference the
	 * adapter was built with stays the same.
	 */
	private ArrayList<PicInfo> dataList;
	private Intent intent;

	private RelativeLayout titleLay, backLay, choseLay, bottomLay, libraryLay,
			tabLeftlay, tabRightLay, baffleLay;
	private View tabLeftLine, tabRightLine;

	private String finishStr, projectId;
	private LayoutProportion lp;
	private ImageView backImg, zhankaiImg;
	private BLApp app;
	public static String function;

	// 是否显示图片库和设备相册tab
	private boolean showLibrary;
	private LibraryDeviceListView libraryDeviceListView;

	/**
	 * Both storage permissions must be granted before initPic runs.
	 */
	private String[] permissions = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_photo);
		// The Intent extras are copied into Bimp before the selection is cleared, so setBtnTv and
		// getSize read this session's limits.
		Bimp.maxNum = getIntent().getIntExtra(MAX_NUM, 9);
		Bimp.num = getIntent().getIntExtra(PIC_NUM, 0);
		Bimp.range = getIntent().getIntExtra(RANGE, 0);
		Bimp.function = getIntent().getStringExtra(FUNCTION);
		function = getIntent().getStringExtra(FUNCTION);
		finishStr = getIntent().getStringExtra(FINISHSTR);
		projectId = getIntent().getStringExtra(PROJECTID);
		Bimp.setFinishStr(finishStr);
		showLibrary = getIntent().getBooleanExtra(SHOW_LIBRARY, false);

		// tempSelectBitmap and tempIdMap are static, so without this clear, picks from an earlier
		// session would carry over.
		Bimp.tempSelectBitmap.clear();
		Bimp.tempIdMap.clear();

		mContext = this;
		app = BLApp.getInstance();
		lp = app.getProportion();

		IntentFilter intentFilter = new IntentFilter(
				"data.broadcast.action");
		// The receiver stays registered until onDestroy unregisters it.
		registerReceiver(broadcastReceiver, intentFilter);

		Res.init(this);
		// initView must run first, because initPropo and showLibrary use the views it looks up.
		initView();
		initPropo();
		showLibrary();
		// Loading starts only once permission is granted; if it is denied, the grid stays empty
		// and a dialog pointing to the settings is shown.
		Helper.getPermission(BLApp.getInstance(), permissions,
				new PermissionManager.PermissionsListener() {
					@Override
					public void onPermissionGranted() {
						initPic();
					}

					@Override
					public void onPermissionDenied(List<PermissionManager.NoPermission> grantResults) {
						super.onPermissionDenied(grantResults);
						Helper.showGoSettingDlg(PhotoActivity.this,
								grantResults);
					}
				});
	}

	/**
	 * With SHOW_LIBRARY set, the left tab is shown first and its list view is added to libraryLay
	 * and queried at once.
	 */
	private void showLibrary() {
		if (showLibrary) {
			showTabLeft();

			libraryDeviceListView = new LibraryDeviceListView(PhotoActivity.this,
					LibraryType.PICTURE.type, projectId);
			libraryLay.addView(libraryDeviceListView, Helper.fillparent);
			libraryDeviceListView.query();
		}
	}

	/**
	 * Loads on a worker thread while the baffle view covers the grid. The combined bucket is
	 * created here so the thread can fill it and insert it at index 0.
	 */
	private void initPic() {
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		final ImageBucket all = new ImageBucket();
		all.bucketName = "全部";
		all.imageList = new ArrayList<PicInfo>();

		baffleLay.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					contentList = helper.getImagesBucketList(false);
				} catch (SecurityException e) {
					e.printStackTrace();
					contentList = new ArrayList<ImageBucket>();
				}

				dataList = new ArrayList<PicInfo>();
				// Each bucket is sorted with PicComparator, then the merged list is sorted again,
				// because concatenating sorted buckets does not give one sorted list.
				for (int i = 0; i < contentList.size(); i++) {
					Collections.sort(contentList.get(i).imageList,
							new PicComparator());
					dataList.addAll(contentList.get(i).imageList);
				}
				Collections.sort(dataList, new PicComparator());
				// addAll copies the elements into the bucket's own list, so later clears of
				// dataList in selected() leave this bucket intact.
				all.imageList.addAll(dataList);
				all.count = dataList.size();
				contentList.add(0, all);
				readLocalPicHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Runs on the main looper because it touches views. The adapter, the listeners and the popup
	 * are created only here, so they are null until loading finishes.
	 */
	private Handler readLocalPicHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			baffleLay.setVisibility(View.GONE);
			gridImageAdapter = new AlbumGridViewAdapter(PhotoActivity.this, dataList);
			gridView.setAdapter(gridImageAdapter);

			tv = (TextView) findViewById(R.id.no_photo_tv);
			// The empty-state text is shown explicitly when nothing was found, and it is also
			// registered as the grid's empty view.
			if (null == dataList || dataList.size() <= 0) {
				tv.setVisibility(View.VISIBLE);
			}
			gridView.setEmptyView(tv);
			
			initListener();
			initListPopupWindw();
			isShowOkBt();
		}
	};

	private void initPropo() {
		titleLay.getLayoutParams().height = lp.titleH;
		Helper.setHeightAndWidth(backImg, lp.title_backH, lp.title_backW);
	}

	/**
	 * The popup takes 70% of the layout height; for example, lp.layoutH = 1000 gives a height of
	 * 700.
	 */
	private void initListPopupWindw() {
		double listViewH = lp.layoutH * 0.7;

		View contentView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.list_dir, null);
		mListImageDirPopupWindow = new ListImageDirPopupWindow(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) listViewH, contentList,
				contentView);

		mListImageDirPopupWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						// Restores full opacity after ChoseListener dimmed the window to 0.3 while
						// the popup was open.
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.alpha = 1f;
						getWindow().setAttributes(lp);
					}
				});

		mListImageDirPopupWindow.setOnImageDirSelected(this);
	}

	/**
	 * Returns the current selection under PATHS with RESULT_OK, clearing the album helper first.
	 */
	private void finishBack() {
		if (helper != null) {
			helper.clear();
		}
		Intent intent = new Intent();
		intent.putExtra(PATHS, Bimp.tempSelectBitmap);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
	}

	private class FinishListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finishBack();
		}
	}

	/**
	 * Leaves without setting a result, unlike finishBack.
	 */
	private class BackListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (helper != null) {
				helper.clear();
			}
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	private class ChoseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
			// The bucket list drops down from the bottom bar.
			mListImageDirPopupWindow.showAsDropDown(bottomLay, 0, 0);

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.alpha = .3f;
			getWindow().setAttributes(lp);
		}
	}

	@Override
	public void selected(ImageBucket bucket) {
		dataList.clear();
		dataList.addAll(bucket.imageList);
		gridImageAdapter.notifyDataSetChanged();
		mListImageDirPopupWindow.dismiss();
		chose.setText(bucket.bucketName);
	}

	/**
	 * 选择图片库点击图片tab
	 */
	private void showTabLeft() {
		tabLeftlay.setVisibility(View.VISIBLE);
		tabLeftLine.setVisibility(View.VISIBLE);
		tabRightLine.setVisibility(View.GONE);
		// The active tab gets the first colour and the inactive tab the second; showTabRight swaps
		// them.
		tabLeftTv.setTextColor(Color.parseColor("#FFA600"));
		tabRightTv.setTextColor(Color.parseColor("#4E4E4E"));
		gridView.setVisibility(View.GONE);
		bottomLay.setVisibility(View.GONE);
		libraryLay.setVisibility(View.VISIBLE);
	}

	/**
	 * 图片库选择点击设备相册tab，显示设备相册图片
	 */
	private void showTabRight() {
		tabLeftLine.setVisibility(View.GONE);
		tabRightLine.setVisibility(View.VISIBLE);
		tabLeftTv.setTextColor(Color.parseColor("#4E4E4E"));
		tabRightTv.setTextColor(Color.parseColor("#FFA600"));
		gridView.setVisibility(View.VISIBLE);
		bottomLay.setVisibility(View.VISIBLE);
		libraryLay.setVisibility(View.GONE);
	}

	private void initView() {
		titleLay = (RelativeLayout) findViewById(R.id.multiple_photo_top);
		backLay = (RelativeLayout) findViewById(R.id.multiple_photo_goback);
		choseLay = (RelativeLayout) findViewById(R.id.chose_lay);
		bottomLay = (RelativeLayout) findViewById(R.id.bottom_layout);
		libraryLay = (RelativeLayout) findViewById(R.id.library_lay);
		tabLeftlay = (RelativeLayout) findViewById(R.id.tab_left_lay);
		tabRightLay = (RelativeLayout) findViewById(R.id.tab_right_lay);
		backImg = (ImageView) findViewById(R.id.multiple_photo_goback_icon);
		zhankaiImg = (ImageView) findViewById(R.id.zhankai_img);
		finish = (TextView) findViewById(R.id.multiple_photo_finish);
		chose = (TextView) findViewById(R.id.chose);
		tabLeftTv = (TextView) findViewById(R.id.tab_left_tv);
		tabRightTv = (TextView) findViewById(R.id.tab_right_tv);
		tabLeftLine = findViewById(R.id.tab_left_line);
		tabRightLine = findViewById(R.id.tab_right_line);
		gridView = (GridView) findViewById(R.id.multiple_photo_grid);
		preview = (TextView) findViewById(R.id.preview);
		// Sets the counter text as soon as preview is found, before any pictures load.
		setBtnTv();
		baffleLay = (RelativeLayout) findViewById(R.id.multiple_photo_baffle);
		BaffleView baffle = new BaffleView(PhotoActivity.this);
		baffleLay.addView(baffle);
		// These three listeners are set again in initListener after loading.
		backLay.setOnClickListener(new BackListener());
		tabLeftlay.setOnClickListener(new TabLeftListener());
		tabRightLay.setOnClickListener(new TabRightListener());

		if (showLibrary) {
			showTabLeft();
		}
	}

	/**
	 * Collects the path of each selected item, in selection order; it returns an empty list when
	 * nothing is selected.
	 */
	public ArrayList<String> getpath() {
		ArrayList<String> arr = new ArrayList<String>();

		if(Bimp.tempSelectBitmap.size()>0) {
			for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
				arr.add(Bimp.tempSelectBitmap.get(i).getPath());
			}
		}

		return arr;
	}

	private void initListener() {
		gridImageAdapter
				.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {

					@Override
					public void onItemClick(final ToggleButton toggleButton,
							int position, boolean isChecked, RelativeLayout choseLay) {
						// At the limit, the toggle is forced off. If the tapped item was already
						// selected, it is removed, which frees one slot; otherwise the limit toast
						// is shown and nothing is added. For example, with maxNum 9, num 3 and 6
						// picked, tapping a new picture only shows the toast.
						if (Bimp.tempSelectBitmap.size() >= getSize()) {
							toggleButton.setChecked(false);
							if (!removeOneData(dataList.get(position))) {
								Toast.makeText(PhotoActivity.this,
										"最多只能选" + Bimp.maxNum + "张",
										Toast.LENGTH_SHORT).show();
							} else {
								choseLay.setBackgroundColor(Color.parseColor("#00000000"));
								setBtnBg();
								isShowOkBt();
							}
							return;
						}

						choseLay.setBackgroundResource(R.drawable.plugin_camera_choose_back);
						// Below the limit, isChecked decides whether the tapped item is added to
						// the shared selection or removed from it.
						if (isChecked) {
							choseLay.setBackgroundResource(R.drawable.plugin_camera_choose_back);
							Bimp.tempSelectBitmap.add(dataList.get(position));

							setBtnTv();
							setBtnBg();
						} else {
							choseLay.setBackgroundColor(Color.parseColor("#00000000"));
							Bimp.tempSelectBitmap.remove(dataList.get(position));

							setBtnTv();
							setBtnBg();
						}
						isShowOkBt();
					}
				});

		preview.setOnClickListener(new FinishListener());
		finish.setOnClickListener(new FinishListener());
		backLay.setOnClickListener(new BackListener());
		choseLay.setOnClickListener(new ChoseListener());
		tabLeftlay.setOnClickListener(new TabLeftListener());
		tabRightLay.setOnClickListener(new TabRightListener());
	}

	/**
	 * Remaining capacity: with maxNum 9 and num 3 this gives 6. A maxNum of 0 means no limit and
	 * returns 10000.
	 */
	public int getSize() {
		return Bimp.maxNum == 0 ? 10000 : Bimp.maxNum - Bimp.num;
	}

	/**
	 * Returns false when the item was not selected, which the caller treats as a refused attempt
	 * to add at the limit.
	 */
	private boolean removeOneData(PicInfo imageItem) {
		if (Bimp.tempSelectBitmap.contains(imageItem)) {
			Bimp.tempSelectBitmap.remove(imageItem);
			setBtnTv();
			return true;
		}
		return false;
	}

	/**
	 * Finish and preview are clickable only while at least one picture is selected; the counter
	 * text is refreshed either way.
	 */
	public void isShowOkBt() {
		if (Bimp.tempSelectBitmap.size() > 0) {
			setBtnTv();
			finish.setPressed(true);
			finish.setClickable(true);
			preview.setPressed(true);
			preview.setClickable(true);
		} else {
			setBtnTv();
			preview.setPressed(false);
			preview.setClickable(false);
			finish.setPressed(false);
			finish.setClickable(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled like BackListener: the helper is cleared and the activity
		// finishes without a result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (helper != null) {
				helper.clear();
			}
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
		return false;
	}

	private class TabLeftListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showTabLeft();
		}
	}

	private class TabRightListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The device-album tab can only be chosen when the library tab exists.
			if (showLibrary) {
				showTabRight();
			}
		}
	}

	private class PreviewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(PhotoActivity.this, MediaGalleryActivity.class);
			intent.putExtra("list", Bimp.tempSelectBitmap);
			startActivity(intent);
		}
	}

	private void setBtnBg() {
		if (Bimp.tempSelectBitmap.size() > 0) {
			preview.setBackgroundResource(R.drawable.btn_send_bg_p);
		} else {
			preview.setBackgroundResource(R.drawable.btn_send_bg_n);
		}
	}

	/**
	 * With a limit the text reads, for example, finishStr(2/6); without one it reads finishStr(2).
	 */
	private void setBtnTv() {
		if (Bimp.maxNum > 0) {
			preview.setText(Bimp.finishStr + "(" + Bimp.tempSelectBitmap.size()
					+ "/" + getSize() + ")");
		} else {
			preview.setText(Bimp.finishStr + "(" + Bimp.tempSelectBitmap.size()
					+ ")");

		}
	}

	@Override
	protected void onRestart() {
		// The selection lives in Bimp's static fields, so the buttons are recomputed from it when
		// the activity comes back to the front.
		isShowOkBt();
		setBtnBg();
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored. A RESULT_OK for request code 0 finishes this
		// picker with the current selection.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case SELECT_LIBRARY_BACK:
				finishBack();
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Redraws the grid on each broadcast carrying the action registered in onCreate.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			gridImageAdapter.notifyDataSetChanged();
		}
	};
}
