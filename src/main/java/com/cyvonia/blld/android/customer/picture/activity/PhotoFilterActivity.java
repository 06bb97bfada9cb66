/*
 * Shows the PicInfo list passed in the launching Intent as swipeable full-screen pages, with a
 * title bar reading "current of total" and an optional delete button. onCreate reads the extras
 * and gives the same list to ImagePagerAdapter, then restores pagerPosition. The page-change
 * listener keeps pagerPosition and the indicator in step. Delete removes the current item from
 * that shared list, rebuilds the pages and broadcasts the removed index. Back, from the title
 * button or the key, returns the possibly shortened list under PICLIST with RESULT_OK.
 */
package com.cyvonia.blld.android.customer.picture.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.FunctionConstant;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherFragmentActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.view.ImageDetailFragment;
import com.cyvonia.blld.android.customer.picture.view.SlideViewGroup;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 照片浏览
 **/

public class PhotoFilterActivity extends BaseWatcherFragmentActivity implements
		JsonConst, FunctionConstant {
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	public static final String EXTRA_IMAGE_MAX = "image_max";
	public static final String EXTRA_IMAGE_MAXNUM = "image_max_num";
	public static final String EXTRA_IS_SELF_CAN_DEL = "is_self_can_del";
	public static final String EXTRA_FUNCTION = "function";

	/**
	 * Result extra key for the list as it stands when the screen closes, including after the last
	 * photo is deleted.
	 */
	public static final String PICLIST = "piclist";

	private LayoutProportion lp;
	private BLApp app;

	private TextView indicator;

	private boolean isMax;
	private boolean isSelfCanDel;
	/**
	 * Zero-based index of the page shown: it comes from the Intent, is replaced by saved state, is
	 * updated on every page selection, and is the index removed on delete.
	 */
	private int pagerPosition;
	private ArrayList<PicInfo> picInfoList;
	private SlideViewGroup mPager;
	private ImagePagerAdapter mAdapter;
	private static final String STATE_POSITION = "STATE_POSITION";
	private RelativeLayout title;
	/**
	 * Keys are picture names and values are their indices in the list as received. Deleting a
	 * photo does not update it.
	 */
	private HashMap<String, Integer> oldNameMap = null;

	public void move() {
	}

	public void onCreate(Bundle savedInstanceState) {

		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		app = (BLApp) getApplication();
		lp = app.getProportion();

		setContentView(R.layout.activity_photo_filter);
		LayoutProportion lp = ((BLApp) getApplication()).getProportion();

		isMax = getIntent().getBooleanExtra(EXTRA_IMAGE_MAX, false);
		isSelfCanDel = getIntent().getBooleanExtra(EXTRA_IS_SELF_CAN_DEL, false);
		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);

		int maxCount = getIntent().getIntExtra(
				PhotoFilterActivity.EXTRA_IMAGE_MAXNUM, 0);

		mPager = (SlideViewGroup) findViewById(R.id.pager);
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
				isSelfCanDel);

		Button btn_delete = (Button) findViewById(R.id.photo_filter_delete);

		// If the extra is absent this is null; genMap skips null, and getCount reports 0 pages.
		picInfoList = (ArrayList<PicInfo>) getIntent().getSerializableExtra(
				EXTRA_IMAGE_URLS);
		genMap(picInfoList);
		mAdapter.setPicList(picInfoList);
		if (isSelfCanDel) {
			btn_delete.setVisibility(View.VISIBLE);;
			btn_delete.setOnClickListener(new DeleteListsener());
		} else {
			btn_delete.setVisibility(View.GONE);
		}

		android.view.ViewGroup.LayoutParams layoutParamsdelete = btn_delete
				.getLayoutParams();
		// The button is sized from the title height, for example titleH 100 gives 70 px high by 65
		// px wide.
		layoutParamsdelete.height = (int) (lp.titleH * 0.7);
		layoutParamsdelete.width = (int) (lp.titleH * 0.65);
		mPager.setAdapter(mAdapter);
		title = (RelativeLayout) findViewById(R.id.upcam_photo_filter_title);
		title.getLayoutParams().height = lp.titleH;
		indicator = (TextView) findViewById(R.id.photo_filter_title_text);
		RelativeLayout goBack = (RelativeLayout) findViewById(R.id.photo_filter_goback);
		ImageView img = (ImageView) findViewById(R.id.goback_photo_img);
		Helper.setHeightAndWidth(img, lp.title_backH, lp.title_backW);
		goBack.setOnClickListener(new BackListener());
		// Always shows page 1 here; a later page selection rewrites it with the real position.
		CharSequence text = getString(R.string.viewpager_indicator, 1, mPager
				.getAdapter().getCount());
		indicator.setText(text);
		// 更新下标
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// arg0 is zero-based, so selecting index 2 of 5 shows 3 of 5.
			public void onPageSelected(int arg0) {
				CharSequence text = getString(R.string.viewpager_indicator,
						arg0 + 1, mPager.getAdapter().getCount());
				pagerPosition = arg0;
				indicator.setText(text);
			}

		});
		// A saved position overrides the Intent index, so after recreation the same page is shown.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		mPager.setCurrentItem(pagerPosition);
	}
	
	
	
	/**
	 * 建立照片的老名称与 0-n 的索引
	 * 
	 * @param picinfos
	 */

	private void genMap(ArrayList<PicInfo> picinfos) {
		// Rebuilt on each call. Empty names are skipped, and a duplicate name keeps the last index
		// it appears at.
		oldNameMap = new HashMap<String, Integer>();

		if (picinfos != null && picinfos.size() > 0) {
			for (int i = 0; i < picinfos.size(); i++) {
				String name = picinfos.get(i).getPicName();
				if (!StringUtil.isEmpty(name)) {
					oldNameMap.put(name, i);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate return to this page after the activity is recreated.
		outState.putInt(STATE_POSITION, pagerPosition);
	}

	/**
	 * Returns the list reference itself, so any deletions made here are included; the result code
	 * is always RESULT_OK.
	 */
	public void doBackAction() {
		Intent intent = new Intent();
		intent.putExtra(PICLIST, picInfoList);
		setResult(RESULT_OK, intent);
		finish();
	}

	private class BackListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			doBackAction();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first key-down of Back is consumed here; repeats and other keys go to the
		// default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			doBackAction();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}


	protected void onDestroy() {
		super.onDestroy();
	}

	private class DeleteListsener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(PhotoFilterActivity.this)
					.setTitle("是否删除这张照片")
					.setPositiveButton("确认",
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// picInfoList is the same object the adapter holds, so this
									// removal already changes the adapter's count.
									picInfoList.remove(pagerPosition);
									// When the last photo is removed, the screen closes at once
									// and returns the empty list.
									if (picInfoList.size() <= 0) {
										Intent intent = new Intent();
										intent.putExtra(PICLIST, picInfoList);
										setResult(RESULT_OK, intent);
										finish();
									} else {
										// Keeps the removed index for the broadcast below.
										int tag = pagerPosition;
										mAdapter.setPicList(picInfoList);
										// Because getItemPosition returns POSITION_NONE, every
										// page is rebuilt against the shortened list. For example,
										// deleting index 1 of 3 then shows "2 of 2".
										mAdapter.notifyDataSetChanged();
										CharSequence text = getString(
												R.string.viewpager_indicator,
												pagerPosition + 1, mPager
														.getAdapter()
														.getCount());
										indicator.setText(text);
										
										// Tells any registered receiver which index was deleted,
										// with uploadImgFlag set to "deleteImg" and picIndex set
										// to the removed position.
										Intent intentBroadcast = new Intent();
										intentBroadcast.setAction("com.cyvonia.action.broadcast");
										intentBroadcast.putExtra("uploadImgFlag",
												"deleteImg");
										intentBroadcast.putExtra("picIndex",tag);
										sendBroadcast(intentBroadcast);
									}

								}
							}).setNegativeButton("取消", null).show();
		}
	}

	/**
	 * Creates a new ImageDetailFragment for each requested position and tracks the fragments that
	 * are currently live.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<PicInfo> picInfos;
		private boolean isSelfCanDel;

		private ArrayList<ImageDetailFragment> imageDetailList = new ArrayList<ImageDetailFragment>();

		public ImagePagerAdapter(FragmentManager fm, boolean isSelfCanDel) {
			super(fm);
			this.isSelfCanDel = isSelfCanDel;
		}

		public void setPicList(ArrayList<PicInfo> picInfos) {
			this.picInfos = picInfos;
		}

		public ArrayList<PicInfo> getPicList() {
			return picInfos;
		}

		public ArrayList<ImageDetailFragment> getImageDetailFragmentList() {
			return imageDetailList;
		}

		public int getCount() {
			return picInfos == null ? 0 : picInfos.size();
		}

		@Override
		public Fragment getItem(int position) {
			ImageDetailFragment imageDetailFragment = ImageDetailFragment
					.newInstance(picInfos.get(position), isSelfCanDel);
			// Every fragment produced is appended here. Entries are removed when the page is destroyed.
			imageDetailList.add(imageDetailFragment);
			return imageDetailFragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			imageDetailList.remove(object);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Marks every page as changed, so notifyDataSetChanged destroys all fragments and
			// recreates them at the shifted positions.
			return POSITION_NONE;
		}

	}

}
