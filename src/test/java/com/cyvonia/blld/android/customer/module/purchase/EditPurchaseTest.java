/*
 * Exercises the new-purchase form opened from the purchase list: choosing devices, setting counts,
 * filling in remark and contact, and submitting. It then checks the list, the detail and the
 * stored purchase row. The second test walks the validation order for counts and remark, finding
 * the count fields by their hint through the private helper, in form order.
 */
package com.cyvonia.blld.android.customer.module.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.purchase.activity.EditPurchaseActivity;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseFragmentActivity;
import com.cyvonia.blld.android.customer.module.repair.BillTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import standin.host.Host;

public class EditPurchaseTest extends BillTest {

	@Test
	public void aNewPurchaseIsListedAndShownAsEntered() {
		Host host = openFunction("u1", "申购记录");
		host.click(view(host, R.id.add_iv));
		host.top(EditPurchaseActivity.class);
		chooseDevice(host, "1号空压机");
		chooseDevice(host, "2号空压机");
		// Counts follow the order in which the devices were chosen, so 2 goes to the first device
		// and 1 to the second.
		counts(host).get(0).setText("2");
		counts(host).get(1).setText("1");
		fill(host, "请输入备注", "扩产备用");
		fill(host, "请输入联系人", "张伟");
		fill(host, "请输入联系电话", "13800000001");
		tap(host, "提交");
		assertEquals("提交申购意向成功", lastToast());

		host.top(PurchaseFragmentActivity.class);
		// The newest purchase row holds the code that the list must show first, along with the
		// devices as saved.
		JSONObject purchase = newest("purchases");
		assertEquals(purchase.getString("code"), column(host, "SG").get(0));
		assertEquals("2号空压机 * 1", column(host, "2号空压机 *").get(0));
		host.click(clickable(find(page(host), purchase.getString("code"))));
		List<String> texts = textsWithRows(host.top(PurchaseDetailActivity.class).getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("东方纺织一期", "1号空压机", "2", "2号空压机", "1", "扩产备用", "张伟",
				"13800000001", "提交申购意向")));
		JSONArray devices = purchase.getJSONArray("devices");
		// The count is read as a long, and the second saved device has id d2.
		assertEquals(2, devices.getJSONObject(0).getLongValue("count"));
		assertEquals("d2", devices.getJSONObject(1).getString("id"));
	}

	@Test
	public void countsMustBeAboveZeroAndARemarkIsRequired() {
		Host host = openFunction("u1", "申购记录");
		host.click(view(host, R.id.add_iv));
		chooseDevice(host, "1号空压机");
		// An empty count and a count of 0 both fail the above-zero check.
		tap(host, "提交");
		assertEquals("请输入大于0的数量", lastToast());
		counts(host).get(0).setText("0");
		tap(host, "提交");
		assertEquals("请输入大于0的数量", lastToast());
		// 30000000000 is beyond int range, yet it passes the count check, so the next rule, the
		// required remark, is reported. The table still holds 3 rows, so nothing was saved.
		counts(host).get(0).setText("30000000000");
		tap(host, "提交");
		assertEquals("请填写备注", lastToast());
		assertEquals(3, backend.db.table("purchases").size());
		fill(host, "请输入备注", "大批量");
		tap(host, "提交");
		// Once a remark is given, the purchase is saved with its count kept as the full long
		// 30000000000.
		assertEquals(30000000000L, newest("purchases").getJSONArray("devices").getJSONObject(0).getLongValue("count"));
	}

	/** The count fields of the chosen devices, in the form's order. */
	private static List<TextView> counts(Host host) {
		// All text views of the window are collected, and every one whose hint is not the count
		// hint is removed, null hints included.
		List<TextView> fields = all(host.top().getWindow().getDecorView(), TextView.class);
		fields.removeIf(field -> field.getHint() == null || !"请输入数量".equals(field.getHint().toString()));
		return fields;
	}
}
