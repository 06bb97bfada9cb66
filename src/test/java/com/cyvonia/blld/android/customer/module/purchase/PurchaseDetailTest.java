/*
 * Opens purchases from the state tabs and checks the detail: its texts, each device followed by
 * its count, the current reminder and the processing steps. It then rates a purchase that waits
 * for appraisal and checks the stored row.
 */
package com.cyvonia.blld.android.customer.module.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.customer.module.repair.BillTest;
import com.cyvonia.blld.android.customer.module.repair.activity.AppraiseActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import standin.host.Host;

public class PurchaseDetailTest extends BillTest {

	@Test
	public void theDetailShowsDevicesCountsContactAndSteps() {
		Host host = openFunction("u1", "申购记录");
		tap(host, "处理中");
		host.click(clickable(find(page(host), "SG20250214001")));
		PurchaseDetailActivity detail = host.top(PurchaseDetailActivity.class);
		List<String> texts = textsWithRows(detail.getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("SG20250214001", "李娜", "东方纺织一期", "二期产线配套", "13800000002", "联系售后")));
		int first = texts.indexOf("2号空压机");
		// Counting from the first device name, the next seven texts are that name, the count label
		// and the count, followed by the device label, name, count label and count of the next
		// device.
		assertEquals(Arrays.asList("2号空压机", "数量", "1", "设备", "冷却塔A", "数量", "3"), texts.subList(first, first + 7));
		assertEquals("受理申购意向", ((TextView) detail.findViewById(R.id.remind_title)).getText().toString());
		// The last occurrence of the steps heading is used, and the two steps after it must appear
		// in this order.
		int steps = texts.lastIndexOf("处理过程");
		assertEquals(Arrays.asList("受理申购意向", "销售正在准备报价"), texts.subList(steps + 1, steps + 3));
	}

	@Test
	public void aPurchaseIsRatedAsAPurchase() {
		Host host = openFunction("u1", "申购记录");
		tap(host, "待评价");
		host.click(clickable(find(page(host), "SG20250210001")));
		PurchaseDetailActivity detail = host.top(PurchaseDetailActivity.class);
		// A purchase waiting for appraisal offers no contact-support button.
		assertFalse(textsWithRows(detail.getWindow().getDecorView()).contains("联系售后"));
		host.click(detail.findViewById(R.id.appraise_tv));
		// For a purchase, the appraisal screen receives type 1.
		assertEquals(1, host.top(AppraiseActivity.class).getIntent().getIntExtra("type", 0));
		((RatingBar) host.top().findViewById(R.id.appraise_rating)).setProgress(3);
		tap(host, "提交");
		host.top(PurchaseDetailActivity.class);
		assertEquals("评价详情", ((TextView) detail.findViewById(R.id.appraise_tv)).getText().toString());
		JSONObject purchase = row("purchases", "s2");
		assertTrue(purchase.getBooleanValue("appraise"));
		assertEquals(3, purchase.getIntValue("satisfaction"));
	}
}
