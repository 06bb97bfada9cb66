/*
 * Hosts a three-tab pager for one project: details, repair records and purchase-intent records.
 * Each tab's fragment gets the "id" intent extra as its arguments. One broadcast receiver forwards
 * file-download progress to the details fragment. Another calls updateList, which refreshes the
 * visible tab and flags the other loaded list tabs. Both receivers are registered during onCreate
 * and unregistered in onDestroy. The activity also requests storage permissions, and the settings
 * icon launches a uni mini-program, passing the login token.
 */
package com.cyvonia.blld.android.customer.module.project.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherFragmentActivity;
import com.cyvonia.blld.android.customer.module.project.fragment.ProjectDetailFragment;
import com.cyvonia.blld.android.customer.module.purchase.fragment.PurchasePageFragment;
import com.cyvonia.blld.android.customer.module.repair.fragment.RepairPageFragment;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.widget.BaffleView;
import com.cyvonia.blld.android.customer.widget.page.TabPageIndicator;
import com.ysbing.ypermission.PermissionManager;

import io.dcloud.feature.sdk.DCUniMPSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 项目详情页
 */
public class ProjectDetailFragmentActivity extends BaseWatcherFragmentActivity {
	private RelativeLayout title_layout, backLayout, baffle_layout;// 头部布局，返回按钮布局，挡板布局
	private LayoutProportion lp;// 比例工具类
	/**
	 * This is updated only by ListPagerListener. It starts at 0, the details tab, which updateList
	 * never refreshes.
	 */
	private int currentIndex;
	private String projectid;
	private BLApp app;
	private TabPageIndicator tab;
	private ViewPager viewPager;
	// title
	private static final String TITLE[] = new String[]{"基本信息",
			"报修记录", "申购意向记录"};
	private ProjectDetailFragment projectDetailFragment;
	private PurchasePageFragment allPurchaseFragment;
	private RepairPageFragment allRepairFragment;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private UpdataFileReceiver fileReceiver;
	/**
	 * Any broadcast with this action string makes this activity call updateList.
	 */
	public static final String REFRESH_FRAGMENT_INTENT_FILTER = "refresh_fragment_intent_filter";// 回到详情Fragment页面刷新
	private HandleAppraiseReceiver handleAppraiseReceiver;
	private ImageView ivSetting ;
	private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE
			,Manifest.permission.READ_EXTERNAL_STORAGE};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_projectdetailfragment);
		app = BLApp.getInstance();
		lp = app.getProportion();
		projectid = getIntent().getStringExtra("id");
		// This receiver is paired with the unregister call in onDestroy.
		IntentFilter intentFilter = new IntentFilter("file_download_progress_intent_filter");
		fileReceiver = new UpdataFileReceiver();
		registerReceiver(fileReceiver, intentFilter);
		initView();
		initEvent();
		initUniEnv();
		//申请存储权限
		Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
			@Override
			public void onPermissionDenied(List<PermissionManager.NoPermission> pers ) {
				super.onPermissionDenied(pers);
				//弹窗提示
				Helper.showGoSettingDlg(ProjectDetailFragmentActivity.this,pers );

			}
			@Override
			public void onPermissionGranted() {
				//已经申请权限
			}
		});
	}

	private void initUniEnv(){
		DCUniMPSDK.getInstance().setUniMPOnCloseCallBack(new DCUniMPSDK.IUniMPOnCloseCallBack() {
			@Override
			public void onClose(String s) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initView() {
		title_layout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
		backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);
		ImageView back = (ImageView) findViewById(R.id.navigation_back_icon);
		Helper.setHeightAndWidth(back, lp.title_backH, lp.title_backW);
		title_layout.getLayoutParams().height = lp.titleH;
		ivSetting = (ImageView) findViewById(R.id.iv_setting);
		// The icon is made visible only when isProjSet is true, but its click listener is attached
		// in every case.
		if(BLApp.isProjSet){
			ivSetting.setVisibility(View.VISIBLE);
		}

		tab = (TabPageIndicator) findViewById(R.id.list_tabpageindicator);
		viewPager = (ViewPager) findViewById(R.id.list_viewpager);
		baffle_layout = (RelativeLayout) findViewById(R.id.baffle_layout);
		BaffleView baffle = new BaffleView(this);
		baffle_layout.addView(baffle, Helper.fillparent);

		projectDetailFragment = new ProjectDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", projectid);
		projectDetailFragment.setArguments(args);
		// 报修记录
		allRepairFragment = new RepairPageFragment();
		Bundle bundle = new Bundle();
		// Both list fragments get the same type 0 and project id; the details fragment gets only
		// the id.
		bundle.putInt("type", 0);
		bundle.putString("id", projectid);
		allRepairFragment.setArguments(bundle);
		// 申购意向记录
		allPurchaseFragment = new PurchasePageFragment();
		Bundle bundle1 = new Bundle();
		bundle1.putInt("type", 0);
		bundle1.putString("id", projectid);
		allPurchaseFragment.setArguments(bundle1);

		fragments.add(projectDetailFragment);
		fragments.add(allRepairFragment);
		fragments.add(allPurchaseFragment);

		// getItem returns the prebuilt instances from fragments instead of creating new ones, so
		// references kept in fields stay the ones the pager shows.
		viewPager.setAdapter(new FragmentPagerAdapter(
				getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				super.destroyItem(container, position, object);

			}

			@Override
			public CharSequence getPageTitle(int position) {
				// The modulo keeps the index in range; with three fragments and three titles, each
				// position maps directly to its title.
				return TITLE[position % TITLE.length];
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position,
					Object object) {
				super.setPrimaryItem(container, position, object);
			}
		});
		tab.setHasSubTitle(false);
		tab.setViewPager(viewPager);
		tab.setOnPageChangeListener(new ListPagerListener());
	}

	private void initEvent() {
		handleAppraiseReceiver = new HandleAppraiseReceiver();
		// This receiver is paired with the unregister call in onDestroy.
		registerReceiver(handleAppraiseReceiver, new IntentFilter(REFRESH_FRAGMENT_INTENT_FILTER));
		// 返回
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ivSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
					// The payload carries the token, client type, watermark text and target
					// function; any exception from building it or starting the app is printed and
					// the click has no effect.
					JSONObject data = new JSONObject();
					data.put("url", "https://portal.example");
					data.put("token", HttpJson.getToken());
					data.put("clienttype", 1);
					data.put("watermarktext", Helper.getWaterMarkText());
					data.put("function", "projectconfig");
					DCUniMPSDK.getInstance().startApp(ProjectDetailFragmentActivity.this, "__UNI__APP_ID_PLACEHOLDER", data);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	private class ListPagerListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			currentIndex = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any Throwable from unregistering, such as a receiver that was never registered, is
		// caught so that destruction cannot crash.
		try {
			unregisterReceiver(handleAppraiseReceiver);
			if (fileReceiver != null)
            {
	            unregisterReceiver(fileReceiver);
            }
		} catch (Throwable e) {
		}
	}

	/**
	 * 更新列表：当前页立即刷新，其余已加载的页标记为需要刷新
	 */
	public void updateList() {
		// Example: if currentIndex is 1, the repair fragment refreshes at once; the purchase
		// fragment at index 2 is only flagged with isNeedRefreshList; the details fragment at
		// index 0 matches neither type and is skipped.
		for (int i = 0; i < fragments.size(); i++) {
			Fragment f = fragments.get(i);
			if (currentIndex == i) {
				if(f instanceof RepairPageFragment) {
					RepairPageFragment mf = (RepairPageFragment) f;
					mf.refresh();
				}else if(f instanceof PurchasePageFragment) {
					PurchasePageFragment pp = (PurchasePageFragment)f;
					pp.refresh();
				}
			} else {
				// getId() returns 0 until the fragment has been added with a container, so tabs
				// that were never created are not flagged.
				if (f.getId() != 0) {
					if(f instanceof RepairPageFragment) {
						RepairPageFragment mp = (RepairPageFragment)f;
						mp.isNeedRefreshList = true;
					}else if(f instanceof PurchasePageFragment) {
						PurchasePageFragment pp = (PurchasePageFragment) f;
						pp.isNeedRefreshList = true;
					}
				}
			}
		}
	}

	/**
	 * 设置第一个标签的Badge
	 *
	 * @param count
	 *            标签数量
	 */
	public void setTabBadge(int count) {
		if (tab != null) {
			// Index 0 is the details tab, the first tab in TITLE.
			tab.setItemTodoCount(0, count);
		}
	}

	private class HandleAppraiseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs updateList for every broadcast with REFRESH_FRAGMENT_INTENT_FILTER.
			updateList();
		}
	}
	
	private class UpdataFileReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The bean is passed through unchecked, so it may be null if the extra is missing.
            FileBean bean = (FileBean) intent.getSerializableExtra("extra_file_bean");
            if (projectDetailFragment != null)
            {
                projectDetailFragment.updateFileProgress(bean);
            }
        }
    }
}
