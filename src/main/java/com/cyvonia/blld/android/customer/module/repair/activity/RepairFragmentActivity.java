/*
 * Shows a five-tab pager of repair list pages, each a RepairPageFragment built with its own "type"
 * argument, with a search box and a filter popup for project and date range. On create it builds
 * the views, wires the listeners, registers a broadcast receiver and requests the project list. A
 * blocking overlay stays up until getProjHandler receives a result and marks the request finished.
 * The filter popup is built lazily on the first filter tap, and only after that request finishes,
 * because its spinner is filled from the loaded projects. Search, popup submit and reset, and the
 * refresh broadcast all end in setFragmentFilter, which pushes the shared filter fields to every
 * page.
 */
package com.cyvonia.blld.android.customer.module.repair.activity;

import android.Manifest;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherFragmentActivity;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;
import com.cyvonia.blld.android.customer.module.message.task.GetProjectListTask;
import com.cyvonia.blld.android.customer.module.message.utils.ConvertStringArrayUtil;
import com.cyvonia.blld.android.customer.module.repair.adapter.TagAdapter;
import com.cyvonia.blld.android.customer.module.repair.bean.DateRange;
import com.cyvonia.blld.android.customer.module.repair.bean.DateRangeEnum;
import com.cyvonia.blld.android.customer.module.repair.fragment.RepairPageFragment;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.BaffleView;
import com.cyvonia.blld.android.customer.widget.CustomSpinner;
import com.cyvonia.blld.android.customer.widget.FormSearchView;
import com.cyvonia.blld.android.customer.widget.datepicker.CustomDatePicker;
import com.cyvonia.blld.android.customer.widget.flowtag.FlowTagLayout;
import com.cyvonia.blld.android.customer.widget.flowtag.OnTagSelectListener;
import com.cyvonia.blld.android.customer.widget.page.TabPageIndicatorLeft;
import com.ysbing.ypermission.PermissionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 维修列表
 */
public class RepairFragmentActivity extends BaseWatcherFragmentActivity{
	private RelativeLayout title_layout;
	private RelativeLayout backLayout;
	private TabPageIndicatorLeft tab;	//TabItem栏
	private ViewPager viewPager;		//ViewPager
	/**
	 * Index-aligned with the fragments list; getPageTitle applies a modulo, so an out-of-range
	 * position still maps to a title.
	 */
	private static final String [] TITLE = new String[] {"待处理","处理中","待评价","已处理","全部"};
	/**
	 * Pages in tab order; setFragmentFilter walks this list, and its indices match currentIndex
	 * and the badge position used by setTabBadge.
	 */
	private List<RepairPageFragment> fragments = new ArrayList<RepairPageFragment>();
	private RepairPageFragment todoRepairFragment,handlingRepairFragment,
			notAppraiseRepairFragment,handledRepairFragment,allRepairFragment;
	public RelativeLayout baffle_layout;	//挡板
	/**
	 * Written only by ListPagerListener.onPageSelected; starts at 0, which is the first page,
	 * before any swipe.
	 */
	private int currentIndex;	//当前Fragment Item，切换时使用
	private FormSearchView searchView;
	/**
	 * Action of the broadcast that makes this activity re-apply the current filter; the receiver
	 * is registered in initEvent and unregistered in onDestroy.
	 */
	public static final String REFRESH_FRAGMENT_INTENT_FILTER = "refresh_fragment_intent_filter";
	private BLApp app;
	private LayoutProportion lp;
	private ImageView ivAdd;//新增
	private TextView popAnchor;
	private ImageView ivFilter;//筛选
	private String[] permissions = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
		};
	//筛选Pop
	private PopupWindow popupWindow;
	private View popupView; //popW View
	private RelativeLayout popupWindowBlank;
	private TagAdapter tagAdapter; //标签适配器
	private FlowTagLayout tagLayout;//标签布局
	private CustomSpinner projectSpinner; //项目选下拉
	private ArrayAdapter<String> projectAdapter;
	/**
	 * While true, the next spinner onItemSelected callback is consumed without touching projIndex
	 * or projid; starts true and is set again by reset.
	 */
	private boolean isProjInitial = true;//项目下拉初始化时(或重置时),消除默认选中问题
	private ArrayList<SimpleData> projects;//项目集合
	/**
	 * Spinner position restored each time the popup opens; 0 means no project filter.
	 */
	private int projIndex;//项目下拉框索引
	/**
	 * null means no project filter; otherwise the id of projects[projIndex - 1].
	 */
	private String projid;//项目id
	/**
	 * -1 means no bound; set by the date picker, a date-range tag or reset, and any value <= 0 is
	 * shown as the placeholder text.
	 */
	private long starttime = -1;
	private long endtime = -1;
	/**
	 * Field initializers run in textual order, so this list exists before the next line reads its
	 * entry 0.
	 */
	private ArrayList<DateRange> allDateRanges = buildDateRanges();
	private DateRange selctDateRange = allDateRanges.get(0);//当前选中的时间区间,默认是全部
	private RepairFragmentActivity.HandleAppraiseReceiver handleAppraiseReceiver;

	/**
	 * Gates the filter button; false from doQueryProjs until getProjHandler handles any reply.
	 */
	private boolean isProjReqFinish;//项目数据是否请求完毕


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repairfragment);
		app = BLApp.getInstance();
		lp = app.getProportion();
		// initView must run before initEvent and doQueryProjs, which use backLayout, searchView,
		// ivFilter and baffle_layout that it assigns.
		initView();
		initEvent();
		//请求项目数据
		doQueryProjs();
		// Asks for the storage permissions; granting does nothing further, and denial shows a
		// dialog that sends the user to settings.
		Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
			@Override
			public void onPermissionGranted() {
			}

			@Override
			public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
				super.onPermissionDenied(noPermissions);
				Helper.showGoSettingDlg(RepairFragmentActivity.this, noPermissions);
			}
		});
	}


	/**
	 * 获取项目数据
	 */
	private void doQueryProjs() {
		// Clear the flag and show the overlay; the handler hides the overlay and sets the flag
		// back whatever the reply is.
		isProjReqFinish = false;
		baffle_layout.setVisibility(View.VISIBLE);
		GetProjectListTask projectTask = new GetProjectListTask(this, getProjHandler, null);
		projectTask.exe(0, 0, true);
	}


	/**
	 * 实例化布局组件
	 */
	private void initView() {
		title_layout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
		backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);
		ImageView backImg = (ImageView) findViewById(R.id.navigation_back_icon);
		Helper.setHeightAndWidth(backImg, lp.title_backH, lp.title_backW);
		title_layout.getLayoutParams().height = lp.titleH;
		popAnchor = (TextView) findViewById(R.id.pop_anchor);
		ivAdd = (ImageView)findViewById(R.id.add_iv);
		ivFilter = (ImageView)findViewById(R.id.msg_filter);
		// The add button is shown only when BLApp.isScanRepair is true.
		if(!BLApp.isScanRepair) {
			ivAdd.setVisibility(View.GONE);
		}
		RelativeLayout searchContainer = (RelativeLayout) findViewById(R.id.search_container);
		searchView = new FormSearchView(this,"请输入设备名称或报修单号搜索");
		searchContainer.addView(searchView);
		
		tab = (TabPageIndicatorLeft) findViewById(R.id.list_tabpageindicator);
		viewPager = (ViewPager) findViewById(R.id.list_viewpager);
		baffle_layout = (RelativeLayout) findViewById(R.id.baffle_layout);
		//挡板
		BaffleView baffleView = new BaffleView(this);
		baffle_layout.addView(baffleView, Helper.fillparent);
		
		// Tab order gives the types 1, 2, 4, 3, 0, so the third page uses type 4 and the fourth
		// uses type 3.
		todoRepairFragment = new RepairPageFragment();
		Bundle bd1 = new Bundle();
		bd1.putInt("type", 1);
		todoRepairFragment.setArguments(bd1);
		handlingRepairFragment = new RepairPageFragment();
		Bundle bd2 = new Bundle();
		bd2.putInt("type", 2);
		handlingRepairFragment.setArguments(bd2);
		notAppraiseRepairFragment = new RepairPageFragment();
		Bundle bd3 = new Bundle();
		bd3.putInt("type", 4);
		notAppraiseRepairFragment.setArguments(bd3);
		handledRepairFragment = new RepairPageFragment();
		Bundle bd4 = new Bundle();
		bd4.putInt("type", 3);
		handledRepairFragment.setArguments(bd4);
		allRepairFragment = new RepairPageFragment();
		Bundle bd5 = new Bundle();
		bd5.putInt("type", 0);
		allRepairFragment.setArguments(bd5);
		
		fragments.add(todoRepairFragment);
		fragments.add(handlingRepairFragment);
		fragments.add(notAppraiseRepairFragment);
		fragments.add(handledRepairFragment);
		fragments.add(allRepairFragment);
		// The adapter hands out the pre-built instances in fragments rather than creating pages on
		// demand.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
			
			@Override
			public int getCount() {
				return fragments.size();
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				super.destroyItem(container, position, object);
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
				return TITLE[position % TITLE.length];
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				super.setPrimaryItem(container, position, object);
			}

		});

		tab.setHasSubTitle(false);//关闭副标题
		tab.setViewPager(viewPager);
		// Page changes reach ListPagerListener through the indicator, which keeps currentIndex in
		// step with the visible tab.
		tab.setOnPageChangeListener(new ListPagerListener());
	}
	
	/**
	 * 初始化监听事件
	 */
	private void initEvent() {
		handleAppraiseReceiver = new RepairFragmentActivity.HandleAppraiseReceiver();
		registerReceiver(handleAppraiseReceiver, new IntentFilter(REFRESH_FRAGMENT_INTENT_FILTER));
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RepairFragmentActivity.this.finish();
			}
		});
		ivFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//检测数据是否请求完毕
				if (isProjReqFinish) {
					//防止popw未初始化就赋值或监听
					if (popupWindow == null) {
						initPopWindow();
					}
					updatePop();
				}else {
					T.show(RepairFragmentActivity.this, "正在获取项目数据，请稍候再试");
				}
			}
		});
		ivAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RepairFragmentActivity.this,EditRepairActivity.class);
				startActivity(intent);
			}
		});
		
		searchView.setClick(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is consumed; returning false leaves other editor actions
				// to their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					//隐藏软键盘
					searchView.hideInputMethod();
					setFragmentFilter();
					return true;
				}
				return false;
			}
		});
		
		searchView.setSearchClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//隐藏软键盘
				searchView.hideInputMethod();
				setFragmentFilter();
			}
		});
		
		searchView.setDelClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The box is emptied before re-filtering so every page drops the search text.
				searchView.setText("");
				//隐藏软键盘
				searchView.hideInputMethod();
				setFragmentFilter();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			// unregisterReceiver throws if the receiver is not registered; the exception is
			// swallowed so destruction completes.
			unregisterReceiver(handleAppraiseReceiver);
		}catch(Throwable t){

		}
	}

	/**
	 * 设置弹窗或搜索组件之后的数据过滤
	 */
	private void setFragmentFilter() {
		// Each page receives the trimmed search text, null, projid, starttime and endtime; only
		// the visible page refreshes now. Example: on tab 1, page 1 refreshes and the other pages
		// are only flagged.
		for (int j = 0; j < fragments.size(); j++) {
			fragments.get(j).setFilter(searchView.getText().trim(), null, projid,starttime,endtime);
			if(currentIndex == j){
				fragments.get(j).refresh();
			}else{//isNeedRefreshList:true -> 需要刷新,false -> 不需刷新
				// Fragment.getId() is 0 until the fragment is added to a container, so pages the
				// pager has not created yet get the filter values but are not flagged.
				if (fragments.get(j).getId() != 0) {
					fragments.get(j).isNeedRefreshList = true;
				}
			}
		}
	}

	/**
	 * 筛选Pop
	 */
	private void initPopWindow(){
		// The views looked up below are captured by the listeners, so the popup and its state live
		// as long as the activity.
		popupView = LayoutInflater.from(this).inflate(R.layout.repair_list_popupwindow, null);
		popupWindow =new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindowBlank = (RelativeLayout) popupView.findViewById(R.id.popupwindow_blank);
		popupWindowBlank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		
		final TextView start_tv = (TextView) popupView.findViewById(R.id.tv_start_date);
		final TextView end_tv = (TextView) popupView.findViewById(R.id.tv_end_date);

		// Both date fields share DateTimeOnClick; isStart picks whether starttime or endtime is
		// written.
		start_tv.setOnClickListener(new DateTimeOnClick(start_tv, true));
		end_tv.setOnClickListener(new DateTimeOnClick(end_tv, false));

		//标签布局
		tagLayout = (FlowTagLayout) popupView.findViewById(R.id.tag_lay);
		tagAdapter = new TagAdapter(this,allDateRanges);
		// Single-check mode, so the listener reads only the first selected index.
		tagLayout.setTagCheckedMode(1);//单选
		tagLayout.setAdapter(tagAdapter);
		tagAdapter.setList(allDateRanges);
		tagLayout.setOnTagSelectListener(new OnTagSelectListener() {
			
			@Override
			public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
				// Example: tapping the third tag gives selectedList [2]; selctDateRange becomes
				// allDateRanges[2], only that entry stays flagged, and both times come from its
				// type.
				selctDateRange = allDateRanges.get(selectedList.get(0));//0,单选模式
				for (DateRange dateRange : allDateRanges) {
					dateRange.isSelected = false;
				}
				allDateRanges.get(selectedList.get(0)).isSelected = true;
				setStartEndTvContent(start_tv, end_tv, selctDateRange.type);
			}
		});

		//项目下拉
		projectSpinner = (CustomSpinner) popupView.findViewById(R.id.spinner_project);
		// The listener treats position 0 as no project and position n as projects[n - 1].
		projectAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, ConvertStringArrayUtil.convertStringArray(projects));
	    //设置下拉列表的风格 
		projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	    //将adapter 添加到spinner中
		projectSpinner.setAdapter(projectAdapter);  
	    //添加事件Spinner事件监听 
		projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
            @Override  
            public void onItemSelected(AdapterView<?> parent, View view,  
                    int position, long id) {  
            	// Skips the callback that follows adapter setup or reset, so a default selection
            	// does not overwrite projIndex or projid.
            	if (isProjInitial) {// 初始化或重置，
					isProjInitial = false;
				}else {
	            	projIndex = position;//用于Pop复原时使用
	            	if (position > 0) {
	            		// Example: position 3 gives projid = projects.get(2).id.
	            		projid = projects.get(position-1).id;
					}else {
						projid = null;//第一项,全部不传
					}
				}
            }  
            @Override  
            public void onNothingSelected(AdapterView<?> parent) {  
            }  
          }); 
		
		TextView rt = (TextView) popupView.findViewById(R.id.tv_reset);
		//重置
		rt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores defaults (first tag, no dates, no project) and applies the filter at
				// once while the popup stays open.
				clearSelectDateRange();
				allDateRanges.get(0).isSelected = true;
				tagAdapter.notifyDataSetChanged();
				starttime = -1;
				endtime = -1;
				start_tv.setText("开始日期");
				end_tv.setText("结束日期");
				projid = null;
				isProjInitial = true;
				projIndex = 0;
				// isProjInitial is set before this call, so a selection callback it triggers
				// leaves the just-reset projIndex and projid alone.
				projectSpinner.setSelection(projIndex, true);
				setFragmentFilter();
			}
		});

		TextView st = (TextView) popupView.findViewById(R.id.tv_submit);
		//提交
		st.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submit closes the popup, then applies whatever project and time values the popup
				// currently holds.
				popupWindow.dismiss();
				setFragmentFilter();
			}
		});
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		// Measures the popup content against the screen's pixel size before it is first shown.
		popupView.measure(widthPixels, heightPixels);
		
		// A background drawable with focusable and outside-touchable set lets taps outside the
		// popup dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		//允许点击外部消失
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}
	
	/**时间点击事件**/
	private class DateTimeOnClick implements View.OnClickListener{
		/**
		 * Bounds passed to CustomDatePicker as the earliest and latest selectable times.
		 */
		private String startTime = "2000-01-01 00:00";// 设置这个开始时间,让用户可以回滚到这个时间
    	private String endTime = "2100-01-01 00:00";// 设置结束时间
    	private String title = "到";
    	/**
    	 * Parses the picker's result and formats its start date; a ParseException only logs and
    	 * leaves the times unchanged.
    	 */
    	SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		private TextView tv;
		private boolean isStart;
		
    	/** isStart:true,开始时间,false,结束时间 */
		public DateTimeOnClick(TextView tv, boolean isStart) {
			this.tv = tv;
			this.isStart = isStart;
		}
		
        @Override  
        public void onClick(View v) {
        	CustomDatePicker customDatePicker = new CustomDatePicker(RepairFragmentActivity.this, new CustomDatePicker.ResultHandler() {
                @Override 
                public void handle(String time) { // 回调接口
        			try {
						if (isStart) {
							starttime = fullDateFormat.parse(time).getTime();
						}else {
							endtime = fullDateFormat.parse(time).getTime();
						}
						tv.setText(StringUtil.SIMPLE_DATE
								.format(new Date(isStart?starttime:endtime)));
						//手动改日期,默认日期区间不选中
						clearSelectDateRange();
					} catch (ParseException e) {
						e.printStackTrace();
					}
                }
            }, startTime, endTime, title);
			customDatePicker.showSpecificTime(true,false);
			customDatePicker.setIsLoop(true); // 允许循环滚动
			// The picker opens on the stored time, or on the current time when it is unset.
			// Example: starttime -1 opens at now.
			String dateStr = fullDateFormat.format(new Date(isStart?
					(starttime<=0?System.currentTimeMillis():starttime)
					:(endtime<=0?System.currentTimeMillis():endtime)));
            customDatePicker.show(dateStr);
        }  
    }
	
	/**
	 * 更新Pop界面，以便弹窗复原
	 */
	private void updatePop() {
		// Acts as a toggle: a second tap on the filter icon closes an open popup.
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				// Puts the spinner back on the last chosen position before showing the popup below
				// popAnchor.
				projectSpinner.setSelection(projIndex, true);
				popupWindow.showAsDropDown(popAnchor);
				popupWindow.update();
			}
		}
	}


	/**
	 * ListPager触发监听事件
	 */
	private class ListPagerListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			//do nothing
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			//do nothing
		}
		
		@Override
		public void onPageSelected(int position) {
			// Only writer of currentIndex, which setFragmentFilter uses to decide which page
			// refreshes immediately.
			currentIndex = position;
		}
	}
	
	/**
	 * 项目初始化数据
	 */
	private Handler getProjHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The overlay is hidden and the flag set for any message, so a failed request also
			// unblocks the filter button.
			baffle_layout.setVisibility(View.GONE);
			Bundle data;
			switch (msg.what) {
			case 0:
				data = msg.getData();
				// what 0 carries the project list under "list"; what 101 carries text in obj that
				// is shown to the user.
				projects = (ArrayList<SimpleData>)data.getSerializable("list");
				break;
			case 101:
				T.show(RepairFragmentActivity.this, (String)msg.obj);
				break;
			default:
				break;
			}
			isProjReqFinish = true;//接口调用完毕
		}
	};
	
	/**
	 * 设置消息未读数
	 * @param count
	 */
	public void setTabBadge(int count){
		if(tab != null){
			// The count is drawn on the tab at position 2, the third page.
			tab.setItemTodoCount(2, count);
		}
	}

	/**
	 * 添加所有日期区间,默认选中全部
	 * @return
	 */
	private ArrayList<DateRange> buildDateRanges() {
		// Entry 0 is the only one created selected, matching the default selctDateRange and the
		// state that reset restores.
		ArrayList<DateRange> allDateRanges = new ArrayList<>();

		allDateRanges.add(new DateRange(DateRangeEnum.All.name,DateRangeEnum.All.type,true));
		allDateRanges.add(new DateRange(DateRangeEnum.OneMonth.name,DateRangeEnum.OneMonth.type,false));
		allDateRanges.add(new DateRange(DateRangeEnum.OneToThreeMonth.name,DateRangeEnum.OneToThreeMonth.type,false));
		allDateRanges.add(new DateRange(DateRangeEnum.ThreeToSixMonth.name,DateRangeEnum.ThreeToSixMonth.type,false));
		allDateRanges.add(new DateRange(DateRangeEnum.SixToTwelveMonth.name,DateRangeEnum.SixToTwelveMonth.type,false));
		allDateRanges.add(new DateRange(DateRangeEnum.OneYearAbove.name,DateRangeEnum.OneYearAbove.type,false));

		return allDateRanges;
	}

	/**
	 * 将日期区段的所有选中的都设置为false
	 */
	private void clearSelectDateRange() {
		for (DateRange dateRange : allDateRanges){
			dateRange.isSelected = false;
		}
		// Needs tagAdapter, which exists only after initPopWindow; both callers are reached from
		// views inside the popup.
		tagAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 根据日期区间类型设置时间框
	 * @param dateRangeType
	 */
	private void setStartEndTvContent(TextView stv, TextView etv, int dateRangeType) {
		// Helper returns [start, end]; a value <= 0 is kept as an open bound and shown as the
		// placeholder text.
		long[] times = Helper.getTimeRangeByType(dateRangeType);
		starttime = times[0];
		endtime = times[1];
		
		if(starttime <= 0){
			stv.setText("开始日期");
		}else{
			stv.setText(StringUtil.SIMPLE_DATE.format(new Date(starttime)));
		}
		if(endtime <= 0){
			etv.setText("结束日期");
		}else{
			etv.setText(StringUtil.SIMPLE_DATE.format(new Date(endtime)));
		}
	}

	private class HandleAppraiseReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with REFRESH_FRAGMENT_INTENT_FILTER re-applies the current filter and
			// refreshes the visible page.
			setFragmentFilter();
		}
	}
}
