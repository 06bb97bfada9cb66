/*
 * Shows purchase-intent records in five ViewPager pages under a tab strip, with a search box and a
 * filter popup for a project and a date range. onCreate builds the views, registers a broadcast
 * receiver and starts a project-list request. The request's handler hides the baffle overlay and
 * stores the projects, and the filter icon opens the popup only after that request has finished.
 * Search actions, the popup's submit and reset buttons and the broadcast all end in
 * setFragmentFilter. It pushes the shared keyword, projid, starttime and endtime fields into every
 * page, refreshes the visible page and marks the others for a later reload.
 */
package com.cyvonia.blld.android.customer.module.purchase.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherFragmentActivity;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;
import com.cyvonia.blld.android.customer.module.message.task.GetProjectListTask;
import com.cyvonia.blld.android.customer.module.message.utils.ConvertStringArrayUtil;
import com.cyvonia.blld.android.customer.module.purchase.fragment.PurchasePageFragment;
import com.cyvonia.blld.android.customer.module.repair.adapter.TagAdapter;
import com.cyvonia.blld.android.customer.module.repair.bean.DateRange;
import com.cyvonia.blld.android.customer.module.repair.bean.DateRangeEnum;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.BaffleView;
import com.cyvonia.blld.android.customer.widget.CustomSpinner;
import com.cyvonia.blld.android.customer.widget.FormSearchView;
import com.cyvonia.blld.android.customer.widget.datepicker.CustomDatePicker;
import com.cyvonia.blld.android.customer.widget.datepicker.CustomDatePicker.ResultHandler;
import com.cyvonia.blld.android.customer.widget.flowtag.FlowTagLayout;
import com.cyvonia.blld.android.customer.widget.flowtag.OnTagSelectListener;
import com.cyvonia.blld.android.customer.widget.page.TabPageIndicatorLeft;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PurchaseFragmentActivity extends BaseWatcherFragmentActivity {
	/**
	 * Action string for the receiver registered in initEvent; any broadcast with this action
	 * re-applies the current filter to all pages.
	 */
	public static final String REFRESH_FRAGMENT_INTENT_FILTER = "refresh_fragment_intent_filter";

	private FormSearchView searchView;

	private RelativeLayout title_layout;
	private RelativeLayout backLayout;
	private ImageView ivAdd;

	private BLApp app;
	private LayoutProportion lp;

	private TextView popAnchor;
	private ImageView ivFilter;
	/**
	 * currentIndex follows the selected page through ListPagerListener; projIndex is the spinner
	 * position restored each time the popup opens.
	 */
	private int currentIndex, projIndex;
	/**
	 * Set false before the project request and true in the handler whatever the result, so the
	 * filter popup stays locked while the spinner's data may still be missing.
	 */
	private boolean isProjReqFinish;

	private PopupWindow popupWindow;
	private View popupView;
	private RelativeLayout popupWindowBlank;

	private FlowTagLayout tagLayout;
	private TagAdapter tagAdapter;
	private CustomSpinner projectSpinner;
	private ArrayAdapter<String> projectAdapter;

	private TabPageIndicatorLeft tab;
	private ViewPager viewPager;
	private PurchasePageFragment todoPurchaseFragment,
			handlingPurchaseFragment, allPurchaseFragment, notAppraisePurchaseFragment, handledPurchaseFragment;
	private List<PurchasePageFragment> fragments = new ArrayList<PurchasePageFragment>();
	private HandleAppraiseReceiver handleAppraiseReceiver;
	public RelativeLayout baffle_layout;

	/**
	 * Titles follow the order the pages are added in initView, whose "type" arguments are 1, 2, 4,
	 * 3 and 0.
	 */
	private static final String[] TITLE = {"待处理", "处理中", "待评价", "已处理", "全部"};

	private ArrayList<SimpleData> projects;
	/**
	 * Built in a field initializer, so the list exists before onCreate; selctDateRange below
	 * depends on this initializer running first.
	 */
	private ArrayList<DateRange> allDateRanges = buildDateRanges();

	private DateRange selctDateRange = allDateRanges.get(0);
	/**
	 * -1 means no bound; the popup and the date picker treat any value <= 0 as unset.
	 */
	private long starttime = -1, endtime = -1;
	private String projid;
	/**
	 * Swallows the first onItemSelected the spinner fires after its adapter is set, so that
	 * callback does not overwrite projid; reset sets it again, so the next selection callback is
	 * ignored as well.
	 */
	private boolean isProjInitial = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repairfragment);
		app = BLApp.getInstance();
		lp = app.getProportion();
		initView();
		initEvent();
		// Must follow initView, because doQueryProjs shows baffle_layout, which initView looks up.
		doQueryProjs();
	}

	private Handler getProjHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The overlay is hidden for every message code. Code 0 carries the list under the
			// bundle key "list", and 101 carries an error text in obj. With any other code,
			// projects keeps its previous value.
			baffle_layout.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				Bundle ret = msg.getData();
				projects = (ArrayList<SimpleData>) ret.getSerializable("list");
				break;
			case 101:
				T.show(PurchaseFragmentActivity.this, (String) msg.obj);
				break;
			}
			isProjReqFinish = true;
		}
	};

	private void doQueryProjs() {
		isProjReqFinish = false;
		baffle_layout.setVisibility(View.VISIBLE);
		new GetProjectListTask(PurchaseFragmentActivity.this, getProjHandler, null).exe(0, 0, true);
	}

	private void initView() {
		title_layout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
		backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);
		ImageView backIcon = (ImageView) findViewById(R.id.navigation_back_icon);
		Helper.setHeightAndWidth(backIcon, lp.title_backH, lp.title_backW);
		LayoutParams title_param = title_layout.getLayoutParams();
		title_param.height = lp.titleH;
		TextView titleView = (TextView) findViewById(R.id.navigation_title);
		titleView.setText("申购意向记录");
		popAnchor = (TextView) findViewById(R.id.pop_anchor);
		ivAdd = (ImageView) findViewById(R.id.add_iv);
		ivFilter = (ImageView) findViewById(R.id.msg_filter);
		// The add button is shown only when BLApp.isScanPurchase is set.
		if (!BLApp.isScanPurchase) ivAdd.setVisibility(View.GONE);

		RelativeLayout search_layout = (RelativeLayout) findViewById(R.id.search_container);
		searchView = new FormSearchView(PurchaseFragmentActivity.this, "请输入设备名称或申购意向单号搜索");
		search_layout.addView(searchView);

		tab = (TabPageIndicatorLeft) findViewById(R.id.list_tabpageindicator);
		viewPager = (ViewPager) findViewById(R.id.list_viewpager);
		
		baffle_layout = (RelativeLayout) findViewById(R.id.baffle_layout);
		BaffleView baffView = new BaffleView(this);
		baffle_layout.addView(baffView, Helper.fillparent);

		// Each page gets its list kind as the int argument "type"; the add order further down
		// fixes its tab position.
		todoPurchaseFragment = new PurchasePageFragment();
		Bundle args = new Bundle();
		args.putInt("type", 1);
		todoPurchaseFragment.setArguments(args);

		handlingPurchaseFragment = new PurchasePageFragment();
		args = new Bundle();
		args.putInt("type", 2);
		handlingPurchaseFragment.setArguments(args);
		
		notAppraisePurchaseFragment = new PurchasePageFragment();
		args = new Bundle();
		args.putInt("type", 4);
		notAppraisePurchaseFragment.setArguments(args);

		handledPurchaseFragment = new PurchasePageFragment();
		args = new Bundle();
		args.putInt("type", 3);
		handledPurchaseFragment.setArguments(args);

		allPurchaseFragment = new PurchasePageFragment();
		args = new Bundle();
		args.putInt("type", 0);
		allPurchaseFragment.setArguments(args);

		fragments.add(todoPurchaseFragment);
		fragments.add(handlingPurchaseFragment);
		fragments.add(notAppraisePurchaseFragment);
		fragments.add(handledPurchaseFragment);
		fragments.add(allPurchaseFragment);

		// The adapter hands out the pre-built instances in fragments; getPageTitle wraps the
		// position with a modulo over TITLE.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public CharSequence getPageTitle(int position) {
				return TITLE[position % TITLE.length];
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				super.setPrimaryItem(container, position, object);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				super.destroyItem(container, position, object);
			}
		});
		tab.setHasSubTitle(false);
		tab.setViewPager(viewPager);
		// The page listener is given to the tab, which is bound to the pager on the line above, so
		// currentIndex follows tab and swipe changes.
		tab.setOnPageChangeListener(new ListPagerListener());
	}

	private void initEvent() {
		handleAppraiseReceiver = new HandleAppraiseReceiver();
		// Registered here and unregistered in onDestroy.
		registerReceiver(handleAppraiseReceiver, new IntentFilter(REFRESH_FRAGMENT_INTENT_FILTER));

		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PurchaseFragmentActivity.this.finish();
			}
		});
		ivFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is built lazily on the first tap after projects arrive, because
				// initPopWindow fills the spinner from projects.
				if (isProjReqFinish) {
					if (popupWindow == null) initPopWindow();
					updatePop();
				} else {
					T.show(PurchaseFragmentActivity.this, "正在获取项目数据，请稍候再试");
				}
			}
		});
		ivAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PurchaseFragmentActivity.this, EditPurchaseActivity.class);
				startActivity(i);
			}
		});
		searchView.setClick(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search key is consumed; other editor actions return false and keep
				// their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchView.hideInputMethod();
					setFragmentFilter();
					return true;
				}
				return false;
			}
		});
		searchView.setSearchClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.hideInputMethod();
				setFragmentFilter();
			}
		});
		searchView.setDelClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text first makes the following filter run with an empty keyword.
				searchView.setText("");
				searchView.hideInputMethod();
				setFragmentFilter();
			}
		});
	}

	private class HandleAppraiseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			setFragmentFilter();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering is caught and ignored, so onDestroy completes.
		try {
			unregisterReceiver(handleAppraiseReceiver);
		} catch (Throwable e) {
		}

	}

	private class ListPagerListener implements OnPageChangeListener {
		public void onPageScrollStateChanged(int arg0) {
			;
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
			;
		}

		@Override
		public void onPageSelected(int position) {
			// setFragmentFilter reads this index to decide which page refreshes at once.
			currentIndex = position;
		}
	}

	/**
	 * Example: on page 2 (待评价) with the keyword "pump", all five pages get the filter, page 2
	 * refreshes now, and each other page whose Fragment id is nonzero (one already attached to a
	 * container) gets isNeedRefreshList set. The second filter argument is always null here.
	 */
	private void setFragmentFilter() {
		for (int i = 0; i < fragments.size(); i++) {
			fragments.get(i).setFilter(searchView.getText().trim(), null, projid, starttime, endtime);
			if (currentIndex == i) {
				fragments.get(i).refresh();
			} else {
				if (fragments.get(i).getId() != 0) fragments.get(i).isNeedRefreshList = true;
			}
		}
	}

	private void initPopWindow() {
		popupView = LayoutInflater.from(this).inflate(R.layout.repair_list_popupwindow, null);
		popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindowBlank = (RelativeLayout) popupView.findViewById(R.id.popupwindow_blank);
		//设置点击popWindow以外的空白区域也可使popWindow消失
		popupWindowBlank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});

		// Both date TextViews are final so the tag, picker and reset listeners can update their
		// text.
		final TextView startTv = popupView.findViewById(R.id.tv_start_date), endTv = popupView.findViewById(R.id.tv_end_date);
		startTv.setOnClickListener(new DateTimeOnClick(startTv, true));
		endTv.setOnClickListener(new DateTimeOnClick(endTv, false));
		// 拿到FlowTagLayout
		tagLayout = (FlowTagLayout) popupView.findViewById(R.id.tag_lay);
		tagAdapter = new TagAdapter(PurchaseFragmentActivity.this, allDateRanges);
		tagLayout.setTagCheckedMode(1);
		tagLayout.setAdapter(tagAdapter);
		tagAdapter.setList(allDateRanges);

		tagLayout.setOnTagSelectListener(new OnTagSelectListener() {

			@Override
			public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
				// Only the first selected index is used. The chosen range is marked as the sole
				// selected one, and its type replaces starttime and endtime, overriding any dates
				// picked by hand.
				selctDateRange = allDateRanges.get(selectedList.get(0));
				for (DateRange dr : allDateRanges) dr.isSelected = false;
				allDateRanges.get(selectedList.get(0)).isSelected = true;
				setStartEndTvContent(startTv, endTv, selctDateRange.type);
			}
		});

		projectSpinner = popupView.findViewById(R.id.spinner_project);
		projectAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				ConvertStringArrayUtil.convertStringArray(projects));
		projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		projectSpinner.setAdapter(projectAdapter);
		projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
				if (isProjInitial) isProjInitial = false;
				else {
					projIndex = position;
					// Position 0 is treated as no project (projid null), and the rest are shifted
					// by one: position 3 maps to projects.get(2).id.
					if (position > 0) projid = projects.get(position - 1).id;
					else projid = null;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		TextView resetView = (TextView) popupView.findViewById(R.id.tv_reset);
		TextView submitView = (TextView) popupView.findViewById(R.id.tv_submit);

		resetView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset re-selects the first range, clears both times, the project and the
				// spinner, and applies the filter at once without closing the popup. Submit, by
				// contrast, closes it first.
				clearSelectDateRange();
				allDateRanges.get(0).isSelected = true;
				tagAdapter.notifyDataSetChanged();
				starttime = -1;
				endtime = -1;
				startTv.setText("开始日期");
				endTv.setText("结束日期");
				
				projid = null;
				isProjInitial = true;
				projIndex = 0;
				projectSpinner.setSelection(projIndex, true);
				setFragmentFilter();
			}
		});
		submitView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submit only applies the values already stored by the tag, picker and spinner
				// listeners.
				popupWindow.dismiss();
				setFragmentFilter();
			}
		});
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		popupView.measure(width, height);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// A background drawable together with focusable and outside-touchable lets touches outside
		// the popup and the back key close it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}

	private void updatePop() {
		// Guards calls made before initPopWindow has run.
		if (popupWindow == null) return;
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			// Restores the spinner to the stored projIndex before showing, so it shows the last
			// chosen project or 0 after a reset.
			projectSpinner.setSelection(projIndex, true);
			popupWindow.showAsDropDown(popAnchor);
			popupWindow.update();
		}
	}

	private class DateTimeOnClick implements OnClickListener {
		/**
		 * Bounds of the picker's selectable range, in the same "yyyy-MM-dd HH:mm" pattern that
		 * fullDateFormat parses.
		 */
		private String startTime = "2000-01-01 00:00";
		private String endTime = "2100-01-01 00:00";
		private String title = "到";
		SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		private TextView tv;
		private boolean isStart = true;

		public DateTimeOnClick(TextView tv, boolean isStart) {
			this.tv = tv;
			this.isStart = isStart;
		}

		@Override
		public void onClick(View v) {
			CustomDatePicker picker = new CustomDatePicker(PurchaseFragmentActivity.this, new ResultHandler() {
				@Override
				public void handle(String time) { // 回调接口，获得选中的时间
					try {
						if (isStart) {
							// The picker returns text in fullDateFormat's pattern, which is parsed
							// to epoch milliseconds. On a ParseException the field keeps its old
							// value and the trace is printed.
							starttime = fullDateFormat.parse(time).getTime();
						} else {
							endtime = fullDateFormat.parse(time).getTime();
						}
						tv.setText(StringUtil.SIMPLE_DATE.format(new Date(isStart ? starttime : endtime)));
						// A hand-picked date deselects every quick-range tag, so no tag looks
						// active for a custom range.
						clearSelectDateRange();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}, startTime, endTime, title);
			picker.showSpecificTime(true, false);
			picker.setIsLoop(true);
			// The picker opens on the current bound, or on the present time when that bound is
			// unset (<= 0).
			picker.show(fullDateFormat.format(new Date(isStart ? (starttime <= 0 ? System.currentTimeMillis() : starttime)
					: (endtime <= 0 ? System.currentTimeMillis() : endtime))));
		}
	}

	public void setTabBadge(int count) {
		if (null == tab) return;
		// Index 2 is the 待评价 page in the tab order above; calls before initView are ignored by the
		// null check.
		tab.setItemTodoCount(2, count);
	}
	
	private ArrayList<DateRange> buildDateRanges() {
		ArrayList<DateRange> ranges = new ArrayList<>();
		// The first entry (All) starts selected, matching selctDateRange's initial value of index
		// 0.
		ranges.add(new DateRange(DateRangeEnum.All.name, DateRangeEnum.All.type, true));
		ranges.add(new DateRange(DateRangeEnum.OneMonth.name, DateRangeEnum.OneMonth.type, false));
		ranges.add(new DateRange(DateRangeEnum.OneToThreeMonth.name, DateRangeEnum.OneToThreeMonth.type, false));
		ranges.add(new DateRange(DateRangeEnum.ThreeToSixMonth.name, DateRangeEnum.ThreeToSixMonth.type, false));
		ranges.add(new DateRange(DateRangeEnum.SixToTwelveMonth.name, DateRangeEnum.SixToTwelveMonth.type, false));
		ranges.add(new DateRange(DateRangeEnum.OneYearAbove.name, DateRangeEnum.OneYearAbove.type, false));
		return ranges;
	}

	private void clearSelectDateRange() {
		for (DateRange T : allDateRanges) T.isSelected = false;
		// Redraws the tags so the cleared selection is visible at once.
		tagAdapter.notifyDataSetChanged();
	}

	private void setStartEndTvContent(TextView startTv, TextView endTv, int type) {
		// The helper returns [start, end] for the range type, and both are stored as the active
		// filter bounds. A value <= 0 is shown as the placeholder text instead of a date.
		long[] dateRange = Helper.getTimeRangeByType(type);
		starttime = dateRange[0];
		endtime = dateRange[1];

		if (starttime <= 0) startTv.setText("开始日期");
		else startTv.setText(StringUtil.SIMPLE_DATE.format(new Date(starttime)));
		if (endtime <= 0) endTv.setText("结束日期");
		else endTv.setText(StringUtil.SIMPLE_DATE.format(new Date(endtime)));
	}
}
