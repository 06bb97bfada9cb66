/*
 * Opens ProgressFeedbackActivity directly, with the id and funccode extras, after starting the app
 * as u1. It then checks the feedback rules: empty or blank text is refused with 请输入反馈内容, and
 * trimmed text is stored as the newest flow step of r2. A repair outside the user's projects is
 * refused by the server with 报修单不存在.
 */
package com.cyvonia.blld.android.customer.module.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.module.repair.activity.ProgressFeedbackActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;

/** Nothing in the app starts the progress feedback screen: it is opened with the extras it reads. */
public class ProgressFeedbackTest extends BillTest {

	@Test
	public void feedbackIsAddedAsTheNewestStepOfTheRepair() {
		// launchAs starts the app as u1 first, so the screen opened next runs as that user.
		launchAs("u1");
		Host host = Host.open(new Intent(RuntimeEnvironment.getApplication(), ProgressFeedbackActivity.class)
				.putExtra("id", "r2").putExtra("funccode", "repair"));
		tap(host, "提交");
		assertEquals("请输入反馈内容", lastToast());
		fill(host, "请输入反馈内容", "   ");
		tap(host, "提交");
		assertEquals("请输入反馈内容", lastToast());
		// The leading and trailing spaces are dropped before storage, as the stored content below
		// shows.
		fill(host, "请输入反馈内容", "  工程师已到场，等待备件  ");
		tap(host, "提交");
		assertEquals("进度反馈成功", lastToast());
		// On success the screen closes: either nothing is left on top, or the top activity is
		// finishing.
		assertTrue(host.top() == null || host.top().isFinishing());
		JSONObject step = row("repairs", "r2").getJSONArray("flows").getJSONObject(0);
		assertEquals("进度反馈", step.getString("title"));
		assertEquals("工程师已到场，等待备件", step.getString("content"));
	}

	@Test
	public void feedbackOnARepairOfAnotherProjectIsRefused() {
		synchronized (backend.db) {
			backend.db.find("users", "userid", "u1").put("projects", java.util.Collections.singletonList("p2"));
		}
		launchAs("u1");
		Host host = Host.open(new Intent(RuntimeEnvironment.getApplication(), ProgressFeedbackActivity.class)
				.putExtra("id", "r2").putExtra("funccode", "repair"));
		fill(host, "请输入反馈内容", "工程师已到场");
		tap(host, "提交");
		// With u1 limited to p2, r2 is reported as missing, and the screen stays open so the text
		// can be sent again.
		assertEquals("报修单不存在", lastToast());
		host.top(ProgressFeedbackActivity.class);
	}
}
