/*
 * A tab host built on ActivityGroup. It reads the menu configuration, builds one bottom tab per
 * menu item and embeds the selected item's activity into a container view. onCreate loads the menu
 * and sizes from the application, then calls the subclass hooks, which are expected to call
 * initBottomBtn and initBlankLay with their view ids. A tab tap runs switchTabs, which restyles
 * the tabs, records the index in the application and starts or reuses the embedded activity
 * through the LocalActivityManager. Background tasks registered in the shared map are cancelled
 * when the group is destroyed.
 */
package com.cyvonia.blld.android.customer.module.base;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.customer.module.main.bean.MenuBarItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

@SuppressWarnings({"deprecation", "unchecked"})
public abstract class AbstractActivityGroup extends ActivityGroup implements
		ConstantField,JsonConst {

	private ArrayList<MenuBarItem> menuBarItems;
	private RelativeLayout[] tabs;
	private ImageView[] tabIvs;
	private TextView[] tabTvs;
	// These static fields are shared by every instance and are replaced each time a group runs
	// initData and initBottomBtn, so other classes reach the most recently built tabs through
	// them.
	public static TextView[] tabRed;
	public static LinearLayout bottomLay;
	public static Button bottomBaffler;
	// This is static, yet initData overwrites it with the menu size, so it holds the size from the
	// last group created.
	protected static int tabSize = 3;
	private LocalActivityManager localActivityManager;
	private ViewGroup container;

	// Alpha 0 makes the colour fully transparent; it clears the background of the tab being left.
	private static int lucency = Color.argb(0, 0, 0, 0);

	private final String CURRENT_TAB_COLOR = "#ED9F01";
	private final String OTHER_TAB_COLOR = "#A1B0CA";

	protected int currentView = 0;
	// Tasks keyed by UUID, which callers add through getTaskMap; onDestroy cancels all of them.
	protected HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map = new HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>>();
	
	// A one-shot value: initIntent passes it to the next started tab, then resets it to 0.
	private int pushType;
	private LayoutInflater inflater = null;
	private BLApp app = null;
	private LayoutProportion proportion = null;
	// The index of the highlighted tab. It starts at 0 because initBottomBtn draws tab 0 as
	// selected.
	private int lastDisplay = 0;

	// app must be set before initData reads its proportion, and initData must run before the
	// subclass hooks because initBottomBtn needs the arrays, inflater and proportion it prepares.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (BLApp) getApplication();
		initData();
		initBottom();
		initBlank();
	}

	protected abstract void initBottom();

	protected abstract void initBlank();

	protected abstract ViewGroup getContainer();

	// Precondition: initData has allocated the tab arrays, which it does only when the menu has at
	// least one item.
	protected void initBottomBtn(int bottomId) {

		bottomLay = (LinearLayout) findViewById(bottomId);
		bottomLay.getLayoutParams().height = proportion.bottomH;

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Equal weight splits the bar width evenly among the tabs.
		param.weight = 1.0f;
		param.gravity = Gravity.CENTER;

		for (int i = 0; i < tabSize; i++) {

			tabs[i] = (RelativeLayout) inflater.inflate(R.layout.blld_tab, null);
			tabIvs[i] = (ImageView) tabs[i].findViewById(R.id.tab_image);
			tabTvs[i] = (TextView) tabs[i].findViewById(R.id.tab_name);
			tabRed[i] = (TextView) tabs[i].findViewById(R.id.red_dot_host);

			// A square red dot sized at 3.3% of layout height; for a height of 1920 that is
			// (int)63.36 = 63 px.
			tabRed[i].getLayoutParams().height = (int) (proportion.layoutH * 0.033);
			tabRed[i].getLayoutParams().width = (int) (proportion.layoutH * 0.033);

			// A square icon at 40% of the bottom bar height; with bottomH = 153 that is (int)61.2
			// = 61 px.
			tabIvs[i].getLayoutParams().height = (int) (proportion.bottomH * 0.4);
			tabIvs[i].getLayoutParams().width = (int) (proportion.bottomH * 0.4);

			tabs[i].setLayoutParams(param);
			tabs[i].setOnClickListener(new ButtonOnclick(i));
			tabTvs[i].setText(menuBarItems.get(i).title);

			// Only tab 0 gets the pressed image and current colour. This matches lastDisplay and
			// currentView starting at 0, but no content is loaded until switchTabs runs.
			if (i != 0) {
				((ImageView) tabs[i].findViewById(R.id.tab_image))
						.setImageResource(menuBarItems.get(i).normalImgId);
				tabTvs[i].setTextColor(Color.parseColor(OTHER_TAB_COLOR));
			} else {
				((ImageView) tabs[i].findViewById(R.id.tab_image))
						.setImageResource(menuBarItems.get(i).pressImgId);
				tabTvs[i].setTextColor(Color.parseColor(CURRENT_TAB_COLOR));
			}

			bottomLay.addView(tabs[i]);
		}
	}

	protected void initBlankLay(int bottomBlankId) {

		bottomBaffler = (Button) findViewById(bottomBlankId);
		bottomBaffler.getLayoutParams().height = proportion.bottomH;
		// 63 out of 255 is roughly a quarter opacity.
		bottomBaffler.getBackground().setAlpha(63);
	}

	private void initData() {

		this.menuBarItems = FunctionConfigUtil.buildMenubar();
		this.tabSize = this.menuBarItems.size();

		// With an empty menu, the arrays, inflater and proportion stay null.
		if (tabSize <= 0)
			return;

		tabs = new RelativeLayout[tabSize];
		tabIvs = new ImageView[tabSize];
		tabTvs = new TextView[tabSize];
		tabRed = new TextView[tabSize];

		inflater = LayoutInflater.from(this);
		proportion = app.getProportion();
	}

	private Intent initIntent(Class<?> clazz) {
		Intent intent = new Intent(this, clazz);
		// SINGLE_TOP lets the LocalActivityManager hand a matching intent to an already running
		// embedded activity rather than restarting it.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("pushType", pushType);
		pushType = 0;
		return intent;
	}

	/**
	 * 切换内容
	 * 
	 * @param index
	 */
	public void switchContainerView(int index) {

		// The menu item's activityName is both the class lookup key and the embedded activity's id
		// in the LocalActivityManager.
		String intentKey = this.menuBarItems.get(index).activityName;
		Class<?> intentValue = FunctionConfigUtil.getClassByName(intentKey);
		setContainerView(intentKey, intentValue);
	}

	/**
	 * 切换Tab
	 * 
	 * @param index
	 */
	public void switchTabs(int index) {

		// The previous tab is restored first, then the new one is highlighted.
		tabs[lastDisplay].setBackgroundColor(lucency);
		tabIvs[lastDisplay]
				.setImageResource(menuBarItems.get(lastDisplay).normalImgId);
		tabTvs[lastDisplay].setTextColor(Color.parseColor(OTHER_TAB_COLOR));

		tabIvs[index].setImageResource(menuBarItems.get(index).pressImgId);
		tabTvs[index].setTextColor(Color.parseColor(CURRENT_TAB_COLOR));

		// Re-enabling the old tab before disabling the new one means that when index equals
		// lastDisplay, the tab ends up disabled and unclickable, so tapping the current tab again
		// does nothing.
		tabIvs[lastDisplay].setEnabled(true);
		tabs[lastDisplay].setClickable(true);
		tabIvs[index].setEnabled(false);
		tabs[index].setClickable(false);

		currentView = index;
		app.setCurrentViewIndex(index);

		switchContainerView(index);

		// This is updated only after the content has switched, so the next call resets the tab
		// that is now shown.
		lastDisplay = index;
	}

	/**
	 * 切换内容
	 * 
	 * @param intentKey
	 * @param intentValue
	 */
	protected void setContainerView(String intentKey, Class<?> intentValue) {
		// Both are fetched lazily because getContainer is a subclass hook whose view may not exist
		// until after onCreate.
		if (localActivityManager == null) {
			localActivityManager = getLocalActivityManager();
		}
		if (this.container == null) {
			container = getContainer();
		}
		Intent currentIntent = initIntent(intentValue);
		localActivityManager.startActivity(intentKey, currentIntent);
		// The container shows only one embedded window at a time; the old decor view is detached
		// before the new one is added.
		container.removeAllViews();
		View view = localActivityManager.getActivity(intentKey).getWindow()
				.getDecorView();
		container.addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	// Matches by reference among direct children only; a null parent gives false.
	private boolean isExist(ViewGroup parent, View view) {
		if(parent == null) return false;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View childView = parent.getChildAt(i);
			if (childView == view) {
				return true;
			}
		}
		return false;
	}

	/**
	 * OnClick
	 */
	class ButtonOnclick implements View.OnClickListener {

		/**
		 * The tab index this listener switches to.
		 */
		int type;

		public ButtonOnclick(int type) {
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			switchTabs(type);
		}
	}

	@Override
	protected void onDestroy() {
		// cancel(true) also interrupts running tasks. The map is cleared so no task outlives the
		// group.
		Iterator<AsyncTask<HttpJson, Integer, JSONObject>> iterator = map
				.values().iterator();
		while (iterator.hasNext()) {
			AsyncTask<HttpJson, Integer, JSONObject> task = iterator.next();
			task.cancel(true);
		}
		map.clear();
		super.onDestroy();

	}

	// Returns the live map, so tasks added by callers are the ones onDestroy cancels.
	public HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> getTaskMap() {
		return map;
	}

	public int getPushType() {
		return pushType;
	}

	public void setPushType(int pushType) {
		this.pushType = pushType;
	}

	// Returns the whole tab layout rather than its icon, so a badge can be attached to the full
	// tab.
	public View getShowBadgeView(int index) {
		return tabs[index];
	}
}
