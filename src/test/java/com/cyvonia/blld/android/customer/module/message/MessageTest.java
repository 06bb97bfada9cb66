/*
 * Walks the message screen opened from the home card. It covers the waiting and all tabs, paging
 * by a footer row, the project and product-line filter popup, opening a device from a row, and
 * handling messages for one device or all at once. With user u1 the data holds 24 messages, 22 of
 * them waiting. The private helpers read the badge, find the list of the visible tab and drive the
 * filter spinners.
 */
package com.cyvonia.blld.android.customer.module.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.device.Rows;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.module.message.activity.MessageFragmentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.host.Host;

public class MessageTest extends AppTest {

	/** From the home card: 22 of the 24 messages wait; pages of 20; both tabs; the project and line filters; a row opens its device. */
	@Test
	public void browseTabsPagesAndFilters() {
		// Location permissions are granted before launch in this test only; the second test runs
		// without them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		Host host = launchAs("u1");
		assertTrue(texts(host.top()).contains("22"));
		host.click(clickable(host, "消息提醒"));
		host.top(MessageFragmentActivity.class);
		assertEquals("22", badge(host));
		// The first page holds 20 rows, and tapping the footer loads the remaining 2.
		assertEquals(20, Rows.of(page(host)).size());
		host.click(Rows.footer(page(host)));
		assertEquals(22, Rows.of(page(host)).size());

		// On the all tab, two pages give all 24 messages. The 22 rows that start with the handle
		// label are the ones still waiting, and the badge keeps counting only those.
		host.click(clickable(host, "全部"));
		List<String> all = Rows.of(page(host));
		assertEquals(20, all.size());
		host.click(Rows.footer(page(host)));
		all = Rows.of(page(host));
		assertEquals(24, all.size());
		assertEquals(22, all.stream().filter(row -> row.startsWith("处理|")).count());
		assertEquals("22", badge(host));

		// Spinner place 0 means all, so 2 picks the second project and leaves the line at all.
		// Five rows remain, all of that project.
		View filter = filter(host, 2, 0);
		host.click(clickable(filter, "确定"));
		all = Rows.of(page(host));
		assertEquals(5, all.size());
		assertTrue(all.stream().allMatch(row -> row.contains("南山冷库")));

		// Project place 1 together with line place 2 narrows the list to five rows of a single
		// device.
		filter = filter(host, 1, 2);
		host.click(clickable(filter, "确定"));
		all = Rows.of(page(host));
		assertEquals(5, all.size());
		assertTrue(all.stream().allMatch(row -> row.contains("冷却塔A")));
		host.click(clickable(rows(page(host)).get(0), "冷却塔A　东方纺织一期　循环水站屋顶　风机电流偏高"));
		assertEquals("冷却塔A", texts(host.top(DeviceDetailActivity.class)).get(0));
	}

	/** Handling one device's messages, then all: the waiting list and its badges shrink to nothing. */
	@Test
	public void handleOneDeviceThenAll() {
		Host host = launchAs("u1");
		host.click(clickable(host, "消息提醒"));
		// Handling one row removes every waiting message of that device: 22 drop to 17, so five
		// belonged to it.
		host.click(clickable(row(page(host), "2号空压机　东方纺织一期　动力站一层西侧　卸载阀动作异常"), "处理"));
		List<String> todo = Rows.of(page(host));
		assertEquals(17, todo.size());
		assertFalse(todo.stream().anyMatch(row -> row.contains("2号空压机")));
		assertEquals("17", badge(host));

		host.click(view(host, R.id.all_handle));
		// Handling all asks for confirmation in a dialog. After it the list is empty and the badge
		// is hidden.
		host.click(clickable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认"));
		assertEquals(0, Rows.of(page(host)).size());
		assertFalse(view(host, R.id.tab_badge).isShown());

		// Back on the home screen, the card shows the no-pending-messages text and no longer the
		// 17.
		host.back();
		assertTrue(texts(host.top()).contains("暂无待处理消息"));
		assertFalse(texts(host.top()).contains("17"));
	}

	private static String badge(Host host) {
		TextView badge = view(host, R.id.tab_badge);
		// A hidden badge reads as the empty string, so asserting a number also proves that the
		// badge shows.
		return badge.isShown() ? badge.getText().toString() : "";
	}

	/** The list of the tab shown. */
	private static ListView page(Host host) {
		// The tab shown is the fragment whose user-visible hint is set, and its list view is
		// returned; if no fragment has it, the test fails.
		for (Fragment fragment : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
			if (fragment.getUserVisibleHint()) {
				return fragment.getView().findViewById(R.id.listview);
			}
		}
		throw new AssertionError("no tab shown");
	}

	/** Opens the filter and picks a project and a product line by their place in the spinners (0 = all). */
	private static View filter(Host host, int project, int prodline) {
		host.click(view(host, R.id.msg_filter));
		// The popup is the last window opened. Each spinner selection is followed by settle, so
		// its effects run before the next step.
		View popup = Rows.lastWindow();
		((Spinner) popup.findViewById(R.id.spinner_project)).setSelection(project);
		host.settle();
		((Spinner) popup.findViewById(R.id.spinner_prodline)).setSelection(prodline);
		host.settle();
		return popup;
	}
}
