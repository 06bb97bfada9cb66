/*
 * Checks the purchase list: the title, the one purchase each state tab lists with its device-count
 * text, the order on the all tab, and opening a detail by id. It also checks that search and
 * filter hold across tabs and are cleared by reset, and that the add button works under a config
 * without bit 4.
 */
package com.cyvonia.blld.android.customer.module.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.PopupWindow;
import android.widget.Spinner;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.purchase.activity.EditPurchaseActivity;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseFragmentActivity;
import com.cyvonia.blld.android.customer.module.repair.BillTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import standin.host.Host;

public class PurchaseListTest extends BillTest {

	@Test
	public void stateTabsListThePurchasesWithTheirDevicesAndCounts() {
		Host host = openFunction("u1", "申购记录");
		host.top(PurchaseFragmentActivity.class);
		assertEquals("申购意向记录", ((android.widget.TextView) view(host, R.id.navigation_title)).getText().toString());
		// The default tab lists only SG20250212001, and its device text shows the device with its
		// count.
		assertEquals(Arrays.asList("SG20250212001"), column(host, "SG"));
		assertEquals(Arrays.asList("1号空压机 * 2"), column(host, "1号空压机 *"));
		tap(host, "处理中");
		assertEquals(Arrays.asList("SG20250214001"), column(host, "SG"));
		assertEquals(Arrays.asList("冷却塔A * 3"), column(host, "冷却塔A *"));
		tap(host, "待评价");
		assertEquals(Arrays.asList("SG20250210001"), column(host, "SG"));
		assertEquals(Arrays.asList("服务评价"), column(host, "服务评价"));
		tap(host, "全部");
		// The all tab lists all three purchases in descending code order, and a row opens the
		// detail with id s3.
		assertEquals(Arrays.asList("SG20250214001", "SG20250212001", "SG20250210001"), column(host, "SG"));
		host.click(clickable(find(page(host), "SG20250214001")));
		assertEquals("s3", host.top(PurchaseDetailActivity.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void searchProjectFilterAndResetHoldOnEveryTab() {
		Host host = openFunction("u1", "申购记录");
		tap(host, "全部");
		// Searching for cooling tower keeps the one purchase with that device, and the empty
		// search is applied before the tab changes.
		type(host, R.id.search_box, "冷却塔");
		host.click(view(host, R.id.search_tv));
		assertEquals(Arrays.asList("SG20250214001"), column(host, "SG"));
		type(host, R.id.search_box, "");
		host.click(view(host, R.id.search_tv));
		tap(host, "待处理");
		// Within one month plus project place 2 leaves nothing on the waiting tab, and the all tab
		// is still empty, so the filter holds across tabs.
		PopupWindow popup = openFilter(host);
		host.click(clickable(find(popup.getContentView(), "一个月内")));
		Spinner projects = popup.getContentView().findViewById(R.id.spinner_project);
		projects.setSelection(2);
		host.settle();
		host.click(popup.getContentView().findViewById(R.id.tv_submit));
		assertEquals(new ArrayList<String>(), column(host, "SG"));
		tap(host, "全部");
		assertEquals(new ArrayList<String>(), column(host, "SG"));
		popup = openFilter(host);
		// Reset returns the time tags to all alone and lists all three purchases again.
		host.click(popup.getContentView().findViewById(R.id.tv_reset));
		assertEquals(Arrays.asList("全部"), selectedTags(popup));
		assertEquals(Arrays.asList("SG20250214001", "SG20250212001", "SG20250210001"), column(host, "SG"));
		// Project place 2 alone keeps SG20250210001, so the one-month tag is what excluded that
		// purchase earlier.
		popup = openFilter(host);
		projects.setSelection(2);
		host.settle();
		host.click(popup.getContentView().findViewById(R.id.tv_submit));
		assertEquals(Arrays.asList("SG20250210001"), column(host, "SG"));
	}

	@Test
	public void theAddButtonFollowsTheScanPurchaseFunction() {
		synchronized (backend.db) {
			// 4095 & ~(1 << 4) is 4079, which is every bit but bit 4; even so, the add button
			// still shows and opens the form.
			backend.db.find("users", "userid", "u1").put("config", 4095 & ~(1 << 4));
		}
		Host host = openFunction("u1", "申购记录");
		assertTrue(view(host, R.id.add_iv).isShown());
		host.click(view(host, R.id.add_iv));
		host.top(EditPurchaseActivity.class);
	}
}
