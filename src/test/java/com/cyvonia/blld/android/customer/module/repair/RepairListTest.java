/*
 * Checks the repair list screen (RepairFragmentActivity) as u1: the state tabs, the user's project
 * scope, search, and the filter popup's project spinner. It also covers the date-range tags and a
 * hand-picked start date, paging by load-more and pull-to-refresh, and the actions on a row.
 * descriptions strips 故障描述： from column's texts, so the expected lists are plain descriptions in
 * screen order. createdDaysAgo moves a row's createtime back before the screen opens. pull sends a
 * real drag gesture to the list.
 */
package com.cyvonia.blld.android.customer.module.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.repair.activity.EditRepairActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairFragmentActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.utils.xlistview.XListView;
import com.cyvonia.blld.android.customer.video.activity.MediaGalleryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.host.Host;

public class RepairListTest extends BillTest {
	/**
	 * One day in milliseconds. The L makes the product long, so days * DAY is computed in long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void stateTabsListTheRepairsOfTheUsersProjectsNewestFirst() {
		Host host = openFunction("u1", "报修记录");
		host.top(RepairFragmentActivity.class);
		// The first tab lists the two 待处理 repairs, newest first, each showing its state text.
		assertEquals(Arrays.asList("压缩机启动困难", "排气温度过高，运行半小时后自动停机"), descriptions(host));
		assertEquals(Arrays.asList("待处理", "待处理"), column(host, "待处理"));
		tap(host, "处理中");
		assertEquals(Arrays.asList("风机运行时异响，振动明显"), descriptions(host));
		tap(host, "待评价");
		assertEquals(Arrays.asList("冷库温度降不下来，制冷效果差"), descriptions(host));
		assertEquals(Arrays.asList("服务评价"), column(host, "服务评价"));
		tap(host, "已处理");
		assertEquals(Arrays.asList("冷库温度降不下来，制冷效果差", "两台空压机出口压力不稳"), descriptions(host));
		// In 已处理, each row's first text is its rating state: the repair from 待评价 reads 未评价, the
		// other 已评价.
		assertEquals(Arrays.asList("未评价", "已评价"), column(host, ""));
		tap(host, "全部");
		assertEquals(5, descriptions(host).size());
		// The fifth row under 全部 is the repair with two devices, their names joined by 、.
		assertEquals("1号空压机、2号空压机", column(host, "1号空压机、").get(4));
	}

	@Test
	public void aUserSeesOnlyTheRepairsOfHisProjects() {
		synchronized (backend.db) {
			// With u1's projects set to p2 only, 全部 lists just the two repairs of that project.
			backend.db.find("users", "userid", "u1").put("projects", Collections.singletonList("p2"));
		}
		Host host = openFunction("u1", "报修记录");
		tap(host, "全部");
		assertEquals(Arrays.asList("压缩机启动困难", "冷库温度降不下来，制冷效果差"), descriptions(host));
	}

	@Test
	public void searchAndProjectFilterHoldOnEveryTab() {
		Host host = openFunction("u1", "报修记录");
		tap(host, "全部");
		// Search matches a device name here, and part of a bill code on the next search. The empty
		// search then restores the full list before the filter is used.
		search(host, "空压机");
		assertEquals(Arrays.asList("排气温度过高，运行半小时后自动停机", "两台空压机出口压力不稳"), descriptions(host));
		search(host, "BX20250303");
		assertEquals(Arrays.asList("风机运行时异响，振动明显"), descriptions(host));
		search(host, "");
		tap(host, "待处理");
		PopupWindow popup = openFilter(host);
		Spinner projects = popup.getContentView().findViewById(R.id.spinner_project);
		// Spinner position 2 picks a project, and settle lets its listener run before tv_submit
		// applies it. The filter yields the same two rows the p2-only user sees, and it still
		// holds after switching to 全部.
		projects.setSelection(2);
		host.settle();
		host.click(popup.getContentView().findViewById(R.id.tv_submit));
		assertEquals(Arrays.asList("压缩机启动困难"), descriptions(host));
		tap(host, "全部");
		assertEquals(Arrays.asList("压缩机启动困难", "冷库温度降不下来，制冷效果差"), descriptions(host));
	}

	@Test
	public void dateRangeTagsBoundTheListAndResetClearsThem() {
		// Creation times are set 10, 40 and 100 days back. The one-month and one-to-three-month
		// tags each catch exactly one of these, and the other starting rows fall outside both
		// ranges.
		createdDaysAgo("r1", 10);
		createdDaysAgo("r5", 40);
		createdDaysAgo("r2", 100);
		Host host = openFunction("u1", "报修记录");
		tap(host, "全部");
		PopupWindow popup = openFilter(host);
		host.click(clickable(find(popup.getContentView(), "一个月内")));
		// Choosing a tag fills tv_start_date, so it no longer shows the 开始日期 placeholder.
		assertFalse("开始日期".equals(((TextView) popup.getContentView().findViewById(R.id.tv_start_date)).getText()));
		host.click(popup.getContentView().findViewById(R.id.tv_submit));
		assertEquals(Arrays.asList("排气温度过高，运行半小时后自动停机"), descriptions(host));
		popup = openFilter(host);
		host.click(clickable(find(popup.getContentView(), "一个月至三个月")));
		host.click(popup.getContentView().findViewById(R.id.tv_submit));
		// 40 days back lies within 一个月至三个月, so only r5 is listed. r1 at 10 days and r2 at 100 days
		// are outside.
		assertEquals(Arrays.asList("压缩机启动困难"), descriptions(host));
		popup = openFilter(host);
		// Reset selects 全部 again and restores the placeholder. The list reloads all five rows
		// without tv_submit.
		host.click(popup.getContentView().findViewById(R.id.tv_reset));
		assertEquals(Arrays.asList("全部"), selectedTags(popup));
		assertEquals("开始日期", ((TextView) popup.getContentView().findViewById(R.id.tv_start_date)).getText().toString());
		assertEquals(5, descriptions(host).size());
	}

	@Test
	public void aStartDatePickedByHandBoundsTheListAndClearsTheTags() {
		createdDaysAgo("r1", 10);
		createdDaysAgo("r5", 40);
		createdDaysAgo("r2", 100);
		Host host = openFunction("u1", "报修记录");
		tap(host, "全部");
		PopupWindow popup = openFilter(host);
		host.click(clickable(find(popup.getContentView(), "一个月内")));
		host.click(popup.getContentView().findViewById(R.id.tv_start_date));
		// setValue on a NumberPicker does not call its listener, so the year change is passed to
		// onValueChange by hand, with the old and new year, before tv_select confirms.
		NumberPicker year = ShadowDialog.getLatestDialog().findViewById(R.id.year_pv);
		int thisYear = year.getValue();
		year.setValue(thisYear - 1);
		shadowOf(year).getOnValueChangeListener().onValueChange(year, thisYear, thisYear - 1);
		host.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_select));
		assertTrue(((TextView) popup.getContentView().findViewById(R.id.tv_start_date)).getText().toString().startsWith(thisYear - 1 + "-"));
		// A hand-picked date clears every tag selection.
		assertEquals(Collections.emptyList(), selectedTags(popup));
		host.click(popup.getContentView().findViewById(R.id.tv_submit));
		// A start a year back admits the three rows moved to 10, 40 and 100 days, newest first.
		// The other starting rows are older than that start.
		assertEquals(Arrays.asList("排气温度过高，运行半小时后自动停机", "压缩机启动困难", "风机运行时异响，振动明显"),
				descriptions(host));
	}

	@Test
	public void pullToRefreshAndLoadMorePageTheList() {
		// Adds 22 clones of r1, numbered 1 to 22. Clone i is i days older than r1, so all clones
		// list after r1 in number order. The first tab then holds 24 待处理 rows: r5, r1 and the
		// clones.
		JSONObject model = row("repairs", "r1");
		synchronized (backend.db) {
			for (int i = 1; i <= 22; i++) {
				JSONObject copy = model.clone();
				copy.put("id", "rx" + i);
				copy.put("code", "BX20240101" + String.format("%03d", i));
				copy.put("desc", "旧报修" + i);
				copy.put("createtime", model.getLongValue("createtime") - i * DAY);
				backend.db.table("repairs").add(copy);
			}
		}
		Host host = openFunction("u1", "报修记录");
		// The first load shows one page of 20 rows.
		assertEquals(20, descriptions(host).size());
		list(host).setSelection(list(host).getCount() - 2);
		host.settle();
		// Scrolling near the end shows the footer. Clicking its normal hint loads the last 4 rows,
		// then the footer hides because nothing more is left.
		host.click(clickable(find(page(host), RuntimeEnvironment.getApplication().getString(R.string.xlistview_footer_hint_normal))));
		List<String> all = descriptions(host);
		assertEquals(24, all.size());
		assertEquals("旧报修22", all.get(23));
		assertFalse(page(host).findViewById(R.id.xlistview_footer_content).isShown());

		synchronized (backend.db) {
			// Making rx1 the newest row and then pulling shows that refresh reloads from the first
			// page: rx1 leads, and the list is back to 20 rows.
			row("repairs", "rx1").put("createtime", System.currentTimeMillis());
		}
		pull(host, list(host));
		assertEquals("旧报修1", descriptions(host).get(0));
		assertEquals(20, descriptions(host).size());
	}

	@Test
	public void rowsOpenTheDetailTheEditorAndThePhotos() {
		Host host = openFunction("u1", "报修记录");
		host.click(clickable(find(page(host), "故障描述：排气温度过高，运行半小时后自动停机")));
		assertEquals("r1", host.top(RepairDetailActivity.class).getIntent().getStringExtra("id"));
		host.back();
		// 编辑 on the first row of the first tab opens the editor for r5 with its description
		// already filled in.
		host.click(find(page(host), "编辑"));
		assertEquals("r5", host.top(EditRepairActivity.class).getIntent().getStringExtra("id"));
		assertTrue(textsWithRows(host.top().getWindow().getDecorView()).contains("压缩机启动困难"));
		host.back();
		tap(host, "处理中");
		GridView grid = page(host).findViewById(R.id.list_item_grid);
		// A tap on the 处理中 row's photo grid opens the gallery with that repair's photo list, whose
		// first file is frepair1.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		host.settle();
		@SuppressWarnings("unchecked")
		ArrayList<PicInfo> photos = (ArrayList<PicInfo>) host.top(MediaGalleryActivity.class).getIntent().getSerializableExtra("list");
		assertEquals("frepair1", photos.get(0).getFileId());
	}

	private static List<String> descriptions(Host host) {
		List<String> list = new ArrayList<>();
		for (String text : column(host, "故障描述：")) {
			// Every listed row must show a 故障描述： text. column gives "" for a row without one, and
			// substring past the end of "" throws.
			list.add(text.substring("故障描述：".length()));
		}
		return list;
	}

	private static void search(Host host, String text) {
		// The text goes into search_box, and search_tv runs the query; an empty text clears the
		// search.
		type(host, R.id.search_box, text);
		host.click(view(host, R.id.search_tv));
	}

	private void createdDaysAgo(String id, int days) {
		synchronized (backend.db) {
			// Called before the screen opens, so the first load already sees the moved time.
			row("repairs", id).put("createtime", System.currentTimeMillis() - days * DAY);
		}
	}

	/** The user scrolls the list to its top, pulls it down and lets go. */
	static void pull(Host host, XListView list) {
		// Scrolls up by half the list's height at a time until the first row shows. The cap of 100
		// steps stops the loop if the top is never reached.
		for (int i = 0; i < 100 && list.getFirstVisiblePosition() > 0; i++) {
			list.scrollListBy(-list.getHeight() / 2);
		}
		long now = SystemClock.uptimeMillis();
		// A drag at x 100 from y 50 down to 700, in moves of 100 px. Event times rise from now to
		// now + 80, so the events stay in order.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 100; y <= 700; y += 100) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + y / 10, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 100, 700, 0));
		// settle lets the refresh the gesture started finish before the rows are read.
		host.settle();
	}
}
