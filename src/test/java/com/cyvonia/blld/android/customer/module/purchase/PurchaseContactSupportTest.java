/*
 * Checks that contact-support opens the chat with the project's service user and the purchase
 * attached as an extra. It does so from a purchase row, from the purchase detail, and from
 * submit-and-contact on a new purchase.
 */
package com.cyvonia.blld.android.customer.module.purchase;

import static org.junit.Assert.assertEquals;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseFragmentActivity;
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.customer.module.repair.BillTest;

import org.junit.Test;

import standin.host.Host;

/** 联系售后 on purchases: the project's customer service in a chat that carries the purchase. */
public class PurchaseContactSupportTest extends BillTest {

	@Test
	public void aRowAndTheDetailOpenTheChatWithTheServiceOfTheProject() {
		Host host = openFunction("u1", "申购记录");
		// The first contact button in the list belongs to purchase s1, and the chat's conversation
		// extra names user cs1.
		host.click(find(page(host), "联系售后"));
		ChatActivity chat = host.top(ChatActivity.class);
		assertEquals("cs1", ((Conversation) chat.getIntent().getSerializableExtra("data")).userId);
		assertEquals("s1", ((PurchaseBean) chat.getIntent().getSerializableExtra("purchasebean")).id);
		host.back();
		// From the in-progress tab, the detail's button attaches the whole purchase, which shows
		// in its remark.
		tap(host, "处理中");
		host.click(clickable(find(page(host), "SG20250214001")));
		tap(host, "联系售后");
		chat = host.top(ChatActivity.class);
		assertEquals("二期产线配套", ((PurchaseBean) chat.getIntent().getSerializableExtra("purchasebean")).remark);
	}

	@Test
	public void submitAndContactSupportOpensTheChatAndTheListHasTheNewPurchase() {
		Host host = openFunction("u1", "申购记录");
		host.click(view(host, R.id.add_iv));
		chooseDevice(host, "1号空压机");
		fill(host, "请输入数量", "4");
		fill(host, "请输入备注", "备件");
		// Submit-and-contact saves first. The chat's purchase carries the code of the newest
		// stored row, and back leads to the list with that purchase on top.
		tap(host, "提交并联系售后");
		ChatActivity chat = host.top(ChatActivity.class);
		String code = newest("purchases").getString("code");
		assertEquals(code, ((PurchaseBean) chat.getIntent().getSerializableExtra("purchasebean")).code);
		host.back();
		host.top(PurchaseFragmentActivity.class);
		assertEquals(code, column(host, "SG").get(0));
	}
}
