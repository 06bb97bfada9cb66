/*
 * Covers the repair detail (RepairDetailActivity) and rating (AppraiseActivity), reached from the
 * 报修记录 tabs as u1. The 处理中 repair's detail must show its track, devices, media and steps, and open
 * a device's own detail. A rating given from the detail is stored on r3, then shown read-only. A
 * rating without stars is refused. A rating given from the 待评价 tab empties that tab, hides its
 * badge and leaves both 已处理 rows reading 已评价.
 */
package com.cyvonia.blld.android.customer.module.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.AppraiseActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairFragmentActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import standin.host.Host;

public class RepairDetailTest extends BillTest {

	@Test
	public void theDetailShowsTrackDevicesMediaAndSteps() {
		Host host = openFunction("u1", "报修记录");
		tap(host, "处理中");
		host.click(clickable(find(page(host), "故障描述：风机运行时异响，振动明显")));
		RepairDetailActivity detail = host.top(RepairDetailActivity.class);
		List<String> texts = textsWithRows(detail.getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("BX20250303001", "李娜", "东方纺织一期", "冷却塔A", "风机运行时异响，振动明显",
				"编辑报修单", "联系售后")));
		// remind_title and remind_content show the newest flow step. The rating button stays
		// hidden while the repair is being handled.
		assertEquals("受理报修", ((TextView) detail.findViewById(R.id.remind_title)).getText().toString());
		assertEquals("售后已受理，工程师将于3月6日上门检修", ((TextView) detail.findViewById(R.id.remind_content)).getText().toString());
		assertFalse(detail.findViewById(R.id.appraise_tv).isShown());
		// The four texts after the last 处理过程 heading are the newest step's title, content and
		// time, then the older 提交报修 step.
		int steps = texts.lastIndexOf("处理过程");
		assertEquals(Arrays.asList("受理报修", "售后已受理，工程师将于3月6日上门检修", "2025-03-05 10:20", "提交报修"),
				texts.subList(steps + 1, steps + 5));
		assertEquals(1, ((GridView) detail.findViewById(R.id.gv_media)).getAdapter().getCount());

		tap(host, "冷却塔A");
		// Tapping a device name opens DeviceDetailActivity with that device's id, here d3.
		assertEquals("d3", host.top(DeviceDetailActivity.class).getIntent().getStringExtra("deviceid"));
	}

	@Test
	public void aRatingGivenInTheDetailIsStoredAndShown() {
		Host host = openFunction("u1", "报修记录");
		tap(host, "待评价");
		host.click(clickable(find(page(host), "故障描述：冷库温度降不下来，制冷效果差")));
		RepairDetailActivity detail = host.top(RepairDetailActivity.class);
		// A repair that waits for its rating has no 编辑报修单.
		assertFalse(textsWithRows(detail.getWindow().getDecorView()).contains("编辑报修单"));
		host.click(detail.findViewById(R.id.appraise_tv));
		host.top(AppraiseActivity.class);
		((RatingBar) host.top().findViewById(R.id.appraise_rating)).setProgress(4);
		fill(host, "请输入您的意见和建议", "响应很快");
		tap(host, "提交");
		assertEquals("提交评价成功", lastToast());
		host.top(RepairDetailActivity.class);
		// The same detail instance is back on top, and its button now reads 评价详情, so the detail
		// updates after the rating.
		assertEquals("评价详情", ((TextView) detail.findViewById(R.id.appraise_tv)).getText().toString());
		JSONObject repair = row("repairs", "r3");
		assertTrue(repair.getBooleanValue("appraise"));
		// The progress of 4 set on appraise_rating is stored as satisfaction 4, along with the
		// opinion text.
		assertEquals(4, repair.getIntValue("satisfaction"));
		assertEquals("响应很快", repair.getString("opinion"));

		host.click(detail.findViewById(R.id.appraise_tv));
		AppraiseActivity shown = host.top(AppraiseActivity.class);
		assertEquals(4, ((RatingBar) shown.findViewById(R.id.appraise_rating)).getProgress());
		// Opened again, the rating screen only shows the stored values: the bar is an indicator,
		// and there is no 提交.
		assertTrue(((RatingBar) shown.findViewById(R.id.appraise_rating)).isIndicator());
		List<String> texts = textsWithRows(shown.getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("评价详情", "响应很快")));
		assertFalse(texts.contains("提交"));
	}

	@Test
	public void aRatingWithoutStarsIsRefusedWithTheServersMessage() {
		Host host = openFunction("u1", "报修记录");
		tap(host, "待评价");
		tap(host, "服务评价");
		tap(host, "提交");
		// With no stars, the submit is refused with 请选择满意度. The form stays on top and r3 stays
		// unrated.
		assertEquals("请选择满意度", lastToast());
		host.top(AppraiseActivity.class);
		assertFalse(row("repairs", "r3").getBooleanValue("appraise"));
	}

	@Test
	public void aRatingFromTheListEmptiesTheTabAndItsBadge() {
		Host host = openFunction("u1", "报修记录");
		// The badge is taken from the clickable view of the 待评价 tab before rating. It reads 1 for
		// the one repair that waits.
		View badge = clickable(find(host.top().getWindow().getDecorView(), "待评价")).findViewById(R.id.tab_badge);
		assertEquals("1", ((TextView) badge).getText().toString());
		tap(host, "待评价");
		tap(host, "服务评价");
		((RatingBar) host.top().findViewById(R.id.appraise_rating)).setProgress(5);
		tap(host, "提交");
		host.top(RepairFragmentActivity.class);
		// With an empty prefix, column takes each row's first visible text. Zero rows means the
		// tab emptied, and the same badge view is no longer shown.
		assertEquals(0, column(host, "").size());
		assertFalse(badge.isShown());
		tap(host, "已处理");
		// Both 已处理 rows now start with 已评价, including the one just rated.
		assertEquals(Arrays.asList("已评价", "已评价"), column(host, ""));
	}
}
