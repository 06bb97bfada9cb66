package com.cyvonia.blld.android.customer.module.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceListAcitivty;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;

public class DeviceListTest extends AppTest {

	@Before
	public void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void explore() {
		Host host = launchAs("u1");
		host.click(view(host, R.id.home_device_lay));
		host.top(DeviceListAcitivty.class);
		System.out.println("LIST " + Rows.texts(host.top()));
		ListView list = list(host);
		System.out.println("ROWS " + Rows.of(list));
		host.click(Rows.tap(Rows.row(list, "1号空压机"), "1号空压机"));
		System.out.println("DETAIL " + host.describe());
		host.back();
		host.back();
		host.click(Rows.tap(host, "功能"));
		host.click(Rows.tap(host, "报修记录"));
		host.click(view(host, R.id.add_iv));
		System.out.println("EDIT " + host.describe());
	}

	static ListView list(Host host) {
		return (ListView) find(host.top().getWindow().getDecorView());
	}

	static android.view.View find(android.view.View v) {
		if (v instanceof ListView) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View f = find(((android.view.ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		}
		return null;
	}
}
