package com.cyvonia.blld.android.customer.module.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.host.Host;

public class DeviceDetailTest extends AppTest {

	@Before
	public void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void explore() {
		synchronized (backend.db) {
			backend.db.find("devices", "id", "d1").put("maintaindate", System.currentTimeMillis() + 12 * 86400000L - 3600000);
		}
		Host host = launchAs("u1");
		host.click(view(host, R.id.home_device_lay));
		host.click(Rows.tap(Rows.row(DeviceListTest.list(host), "1号空压机"), "1号空压机"));
		DeviceDetailActivity detail = host.top(DeviceDetailActivity.class);
		System.out.println("DETAIL " + Rows.texts(detail));
		ListView docs = (ListView) DeviceListTest.find(detail.getWindow().getDecorView().findViewById(R.id.file_list).getRootView());
		java.util.List<android.view.View> lists = new java.util.ArrayList<>();
		collect(detail.getWindow().getDecorView(), lists);
		for (android.view.View l : lists) System.out.println("FL " + Rows.of((ListView) l));
		host.click(Rows.tap(Rows.row((ListView) lists.get(0), "LG-55A空压机使用说明书.pdf"), "LG-55A空压机使用说明书.pdf"));
		host.settle();
		System.out.println("AFTER " + Rows.of((ListView) lists.get(0)) + " " + host.outside);
	}

	static void collect(android.view.View v, java.util.List<android.view.View> out) {
		if (v.getId() == R.id.file_list) out.add(v);
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
	}
}
