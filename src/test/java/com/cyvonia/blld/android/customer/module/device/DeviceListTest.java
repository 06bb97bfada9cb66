/*
 * Exercises the device list in two roles. Opened from home, it pages, searches and filters the
 * devices of the user's projects. Opened as the device picker of a new repair, a tap hands the
 * device back to the form. Extra devices are added to the backend before login so that paging has
 * a second page to load. names reads the device-name text of each row of the first list.
 */
package com.cyvonia.blld.android.customer.module.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.Spinner;

import com.alibaba.fastjson.JSON;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.customer.module.repair.activity.EditRepairActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.host.Host;

public class DeviceListTest extends AppTest {

	/**
	 * Grants camera, location and storage permissions so that no permission prompt interrupts the
	 * screens opened from home.
	 */
	@Before
	public void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** 查一查 from home: the bound devices of the user's projects by pages of 20; a search; the project and line filter. */
	@Test
	public void browseSearchFilterAndPage() {
		synchronized (backend.db) {
			// Adds 20 devices in project p2 and line l3. With the 4 the user already sees, that
			// makes 20 + 4 = 24, so the first page of 20 is full and the footer loads the other 4.
			for (int i = 1; i <= 20; i++) {
				backend.db.table("devices").add(JSON.parseObject("{id:'dx" + i + "', qrcode:'BLLD-X" + i + "', bindid:'bx" + i
						+ "', name:'冷风机" + i + "', typename:'冷风机', projectid:'p2', prodlineid:'l3'}"));
			}
		}
		Host host = launchAs("u1");
		host.click(view(host, R.id.home_device_lay));
		host.top(DeviceListAcitivty.class);
		assertEquals(20, names(host).size());
		// Tapping the footer row asks for the next page, after which the list holds all 24
		// devices.
		host.click(Rows.footer(Rows.list(host)));
		List<String> all = names(host);
		assertEquals(24, all.size());
		assertTrue(all.containsAll(List.of("1号空压机", "2号空压机", "冷却塔A", "1号制冷机组", "冷风机20")));

		// Typing alone does not filter. The search button sends the query, and only the two names
		// containing it remain.
		type(host, R.id.search_box, "空压机");
		host.click(view(host, R.id.search_tv));
		assertEquals(List.of("1号空压机", "2号空压机"), names(host));

		// The search is cleared first so that the filter starts from the unfiltered list.
		host.click(view(host, R.id.search_delete));
		host.click(view(host, R.id.title_right_icon));
		// The filter opens in a popup window of its own, so its spinners are looked up in the last
		// window added, not in the activity.
		View popup = Rows.lastWindow();
		((Spinner) popup.findViewById(R.id.spinner_project)).setSelection(1);
		// settle lets the app handle each spinner selection before the next one is made, keeping
		// the project choice ahead of the line choice.
		host.settle();
		((Spinner) popup.findViewById(R.id.spinner_prodline)).setSelection(2);
		host.settle();
		host.click(clickable(popup, "确定"));
		long t0 = System.currentTimeMillis();
		assertEquals(List.of("冷却塔A"), names(host));
	}

	/** As the picker of a new repair: the tapped device goes back to the repair form. */
	@Test
	public void pickerReturnsTheDevice() {
		Host host = launchAs("u1");
		host.click(clickable(host, "功能"));
		host.click(clickable(host, "报修记录"));
		host.click(view(host, R.id.add_iv));
		host.click(clickable(host, "增加设备"));
		host.top(DeviceListAcitivty.class);
		// Opened from the repair form, the list shows the picker title in place of its usual one.
		assertEquals("选择设备", host.top(DeviceListAcitivty.class).title.getText().toString());
		// Tapping a device in picker mode closes the list and returns to the repair form instead
		// of opening a detail screen.
		host.click(clickable(row(Rows.list(host), "冷却塔A"), "冷却塔A"));
		List<String> form = texts(host.top(EditRepairActivity.class));
		assertTrue(form.toString(), form.containsAll(List.of("东方纺织一期", "冷却塔A")));
	}

	/** The device names of the list, in order. */
	static List<String> names(Host host) {
		// Collects the first text of each row's device_name view, in the adapter's order, so the
		// tests can compare whole lists of names.
		List<String> names = new ArrayList<>();
		for (View row : rows(Rows.list(host))) {
			names.add(texts(row.findViewById(R.id.device_name)).get(0));
		}
		return names;
	}
}
