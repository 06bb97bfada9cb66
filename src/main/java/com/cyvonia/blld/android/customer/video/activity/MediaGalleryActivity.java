/*
 * Shows a swipeable gallery of the PicInfo list passed in the launching Intent under LIST, opening
 * at the "offset" index, with an "n/total" title and a row of dots marking the current page.
 * onCreate reads the intent data before it finds views and wires listeners, because getData builds
 * the adapter that setUpEvent attaches. When "needdelete" is set, the operate button removes the
 * shown item from that same list. goBack returns the shortened list as RESULT_OK only if something
 * was removed. A page-change listener keeps mPositon, the title and the dots in step, and
 * viewHandler closes the screen on MSG_PREVIEW_PHOTO_CLICK.
 */
package com.cyvonia.blld.android.customer.video.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.CustfImageLoader;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.video.adapter.ImageScaleAdapter;
import com.cyvonia.blld.android.customer.video.view.HackyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 照片,视频浏览
 */
public class MediaGalleryActivity extends BaseWatcherActivity implements JsonConst{
	/**
	 * Intent extra key used both for the incoming list and for the list sent back in the result.
	 */
	public static final String LIST = "list";
	/**
	 * Message code that viewHandler answers by leaving the gallery; the handler is given to the
	 * adapter.
	 */
	public static final int MSG_PREVIEW_PHOTO_CLICK = 100;
	public static final int MSG_DOWNLOAD_SUCC = 1;
	public static final int MSG_DOWNLOAD_FAIL = 2;

	private HackyViewPager viewPager;
	private ImageScaleAdapter imageScaleAdapter;
	private ArrayList<PicInfo> picDataList;
	/**
	 * Index of the page on screen; updated on every swipe and clamped after a delete.
	 */
	private int mPositon;
	private RelativeLayout rl_title, rl_back, rl_operate;
	private TextView tv_title;
	private ImageView img_delete;
	private LinearLayout ll_dots, ll_bottom_all, ll_root;
	/**
	 * Holds the dot views of the current row; initDot clears and refills it.
	 */
	private List<View> dotList = new ArrayList<View>();
	/**
	 * Set on the first delete; goBack sends a result only when this is true.
	 */
	private boolean isModified = false;
	private CustfImageLoader custfImageLoader;
	private boolean isShareToTimeline;
	private FileBean shareFile;
	private LayoutProportion lp;

	private boolean needDelete = false;
	private BLApp app;
	private ProgressDialog pd;
	private HashMap<String,FileBean> fidMap = new HashMap<String,FileBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_gallery);
		
		CheckHitUtil.initSystemBar(this);
		app = BLApp.getInstance();
		lp = app.getProportion();
		custfImageLoader = app.getImageLoader();

		// Defaults to false, which leaves the delete icon hidden and makes the operate button do
		// nothing.
		needDelete = this.getIntent().getBooleanExtra("needdelete", false);

		// Order matters: getData builds the adapter, intiView finds the views, and only then can
		// setUpEvent and initDot use both.
		getData();
		intiView();
		setUpEvent();

		initDot(mPositon);
	}

	private void setUpEvent() {
		rl_operate.setOnClickListener(new BtnOperateOnClick());
		viewPager.setAdapter(imageScaleAdapter);
		// Called after setAdapter so the pager knows the page count and can open at the offset.
		viewPager.setCurrentItem(mPositon);
		setTitleNum(mPositon);
		rl_back.setOnClickListener(new BtnBackOnClick());
		setPagerChangeListener(viewPager);

		if (needDelete) {
			img_delete.setVisibility(View.VISIBLE);
		}
	}

	private void getData() {
		Intent intent = getIntent();
		picDataList = (ArrayList<PicInfo>) intent.getSerializableExtra(LIST);
		mPositon = intent.getIntExtra("offset", 0);
		imageScaleAdapter = new ImageScaleAdapter(this, picDataList,
				custfImageLoader, viewHandler);
	}

	private void intiView() {

		ll_dots = (LinearLayout) findViewById(R.id.ll_dots);

		ll_bottom_all = (LinearLayout) findViewById(R.id.ll_bottom_all);
		rl_title = (RelativeLayout) findViewById(R.id.rl_title);
		ll_root = (LinearLayout) findViewById(R.id.ll_root);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		rl_operate = (RelativeLayout) findViewById(R.id.rl_operate);
		img_delete = (ImageView) findViewById(R.id.img_delete);

		viewPager = (HackyViewPager) findViewById(R.id.viewpager);

		// Title bar height comes from the app-wide layout proportion, not from the layout file.
		rl_title.getLayoutParams().height = lp.titleH;
	}

	/**
	 * Adds value degrees to the rotation of the view the adapter reports as primary; does nothing
	 * if the adapter has no primary view yet.
	 */
	private void rotation(float value) {
		View v = imageScaleAdapter.getPrimaryItem();
		if (v != null) {
			v.getRotation();
			v.setRotation(v.getRotation() + value);
			v.requestLayout();
		}
	}

	/**
	 * Deletes the shown item. Example: with 3 items at index 2, removal leaves 2, index 2 is out
	 * of range, so mPositon becomes 1; deleting index 0 of 3 keeps index 0, which now shows the
	 * former second item.
	 */
	private class BtnOperateOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(needDelete){
				picDataList.remove(mPositon);
				isModified = true;
				// An emptied list closes the gallery, and the empty list is still returned because
				// isModified is already true.
				if(picDataList.size() == 0){
					goBack();
				}
				else if(picDataList.size() > 0 && mPositon >= picDataList.size()){
					mPositon = picDataList.size() - 1;
					// The adapter is refreshed before setCurrentItem so the pager works with the
					// new item count.
					imageScaleAdapter.notifyDataSetChanged();
					viewPager.setCurrentItem(mPositon);
					setTitleNum(mPositon);
					initDot(mPositon);
				}
				else{
					imageScaleAdapter.notifyDataSetChanged();
					viewPager.setCurrentItem(mPositon);
					setTitleNum(mPositon);
					initDot(mPositon);
				}
			}

		}

	}

	private void setPagerChangeListener(HackyViewPager viewpager) {
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeping mPositon in sync makes a later delete remove the item that is actually
				// visible.
				mPositon = position;
				setTitleNum(position);
				initDot(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}


	// 旋转当前显示的图片
	private class BtnRotateOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.bt_left) {
				rotation(90);
			} else {
				rotation(-90);
			}

		}

	}

	private void setTitleNum(int number) {
		// Turns the zero-based index into a one-based count, so index 0 of 5 items shows "1/5".
		tv_title.setText(number + 1 + "/" + picDataList.size());
	}

	/**
	 * Rebuilds the whole dot row on each call: one 5dp dot with 2dp side margins per item,
	 * selected at position, or on the only dot when the list has one item.
	 */
	private void initDot(int position) {
		dotList.clear();
		ll_dots.removeAllViews();
		for (int i = 0; i < picDataList.size(); i++) {
			ImageView view = new ImageView(this);

			if (i == position || picDataList.size() == 1) {
				view.setImageResource(R.drawable.icon_dot_white_selected);
			} else {
				view.setImageResource(R.drawable.icon_dot_white_normal);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					DensityUtil.dip2px(this, 5), DensityUtil.dip2px(this, 5));
			layoutParams.setMargins(DensityUtil.dip2px(this, 2), 0,
					DensityUtil.dip2px(this, 2), 0);
			ll_dots.addView(view, layoutParams);
			dotList.add(view);
		}

	}

	private class BtnBackOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			goBack();
		}

	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * Without a delete no result is set, so the caller gets the default cancelled result.
	 */
	private void goBack() {
		if(isModified){
			Intent it = new Intent();
			it.putExtra(LIST,picDataList);
			setResult(Activity.RESULT_OK, it);
		}
		finish();
	}

	private Handler viewHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case MSG_PREVIEW_PHOTO_CLICK:
				goBack();
				break;

			default:
				break;
			}
			return false;
		}

	});
	

}
