/*
 * Checks the three ways a repair reaches the customer-service chat: 联系售后 on a list row, 联系售后 on
 * the detail, and 提交并联系售后 on a new repair's form. Each test starts at 报修记录 as u1. It then reads
 * the Conversation and RepairBean extras that ChatActivity was started with and compares them with
 * the backend's rows.
 */
package com.cyvonia.blld.android.customer.module.repair;

import static org.junit.Assert.assertEquals;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairFragmentActivity;
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;

import org.junit.Test;

import standin.host.Host;

/** 联系售后: the project's customer service (ChatCustomerServices) in a chat that carries the repair. */
public class ContactSupportTest extends BillTest {

	@Test
	public void aRowOpensTheChatWithTheServiceOfItsProject() {
		// The 联系售后 found on the visible tab page belongs to repair r5, so the chat must name cs2
		// and 南山冷库.
		Host host = openFunction("u1", "报修记录");
		host.click(find(page(host), "联系售后"));
		ChatActivity chat = host.top(ChatActivity.class);
		Conversation conversation = (Conversation) chat.getIntent().getSerializableExtra("data");
		assertEquals("cs2", conversation.userId);
		assertEquals("南山冷库", conversation.projectName);
		assertEquals("r5", ((RepairBean) chat.getIntent().getSerializableExtra("repairbean")).id);
	}

	@Test
	public void theDetailOpensTheChatWithTheWholeRepair() {
		Host host = openFunction("u1", "报修记录");
		// The detail is reached by its description text. This repair's service user is cs1, and
		// the repairbean extra carries the whole bean, including its code and device list.
		host.click(clickable(find(page(host), "故障描述：排气温度过高，运行半小时后自动停机")));
		tap(host, "联系售后");
		ChatActivity chat = host.top(ChatActivity.class);
		assertEquals("cs1", ((Conversation) chat.getIntent().getSerializableExtra("data")).userId);
		RepairBean repair = (RepairBean) chat.getIntent().getSerializableExtra("repairbean");
		assertEquals("BX20250310001", repair.code);
		assertEquals("1号空压机", repair.devices.get(0).name);
	}

	@Test
	public void submitAndContactSupportOpensTheChatAndTheListHasTheNewRepair() {
		Host host = openFunction("u1", "报修记录");
		host.click(view(host, R.id.add_iv));
		chooseDevice(host, "1号空压机");
		fill(host, "请输入故障描述", "异响");
		tap(host, "提交并联系售后");
		ChatActivity chat = host.top(ChatActivity.class);
		RepairBean repair = (RepairBean) chat.getIntent().getSerializableExtra("repairbean");
		// The chat's repair must be the row the submit just added, which newest() reads as the
		// last row of repairs.
		assertEquals(newest("repairs").getString("code"), repair.code);
		assertEquals("张伟", repair.name);
		// Going back from the chat lands on the list, where the new repair is now the first row.
		host.back();
		host.top(RepairFragmentActivity.class);
		assertEquals("故障描述：异响", column(host, "故障描述：").get(0));
	}
}
