package com.cyvonia.blld.android.customer.module.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.module.purchase.activity.EditPurchaseActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.EditRepairActivity;
import com.cyvonia.blld.android.customer.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.customer.module.scan.view.WebViewActivity;
import com.cyvonia.blld.android.customer.widget.FormEnterView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.host.Host;

public class ScanTest extends AppTest {

	@Before
	public void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** 扫一扫 on home: a device's code opens its detail, found by the code. */
	@Test
	public void deviceCodeOpensTheDevice() {
		Host host = launchAs("u1");
		host.click(view(host, R.id.home_scan_lay));
		ScannerCamera.show(host, "BLLD-D1");
		List<String> detail = texts(host.top(DeviceDetailActivity.class));
		assertEquals("1号空压机", detail.get(0));
		assertTrue(detail.containsAll(List.of("BLLD-D1", "动力站一层东侧", "报修")));
	}

	/** 扫码报修 and 扫码申购 of the function grid open the new repair and the new purchase with the scanned device. */
	@Test
	public void repairAndPurchaseScans() {
		Host host = launchAs("u1");
		host.click(clickable(host, "功能"));
		host.click(clickable(host, "扫码报修"));
		ScannerCamera.show(host, "BLLD-D2");
		assertTrue(texts(host.top(EditRepairActivity.class)).containsAll(List.of("东方纺织一期", "2号空压机")));
		host.back();
		host.click(clickable(host, "扫码申购"));
		ScannerCamera.show(host, "BLLD-D4");
		assertTrue(texts(host.top(EditPurchaseActivity.class)).containsAll(List.of("南山冷库", "1号制冷机组")));
	}

	/** The scan button of a repair form's devices: the scanner hands the code back and the form adds the device. */
	@Test
	public void addScanReturnsTheCode() {
		Host host = launchAs("u1");
		host.click(clickable(host, "功能"));
		host.click(clickable(host, "报修记录"));
		host.click(view(host, R.id.add_iv));
		View addDevice = find(host.top().getWindow().getDecorView(), "增加设备");
		while (!(addDevice instanceof FormEnterView)) {
			addDevice = (View) addDevice.getParent();
		}
		host.click(addDevice.findViewById(R.id.enter_btn_0));
		host.top(ScanQrCodeActivity.class);
		ScannerCamera.show(host, "BLLD-D3");
		assertTrue(texts(host.top(EditRepairActivity.class)).containsAll(List.of("东方纺织一期", "冷却塔A")));
	}

	/** Text that is no device's code is shown as it is. */
	@Test
	public void otherTextOpensTheWebPage() {
		Host host = launchAs("u1");
		host.click(view(host, R.id.home_scan_lay));
		ScannerCamera.show(host, "备件库 A-12 货架3");
		assertTrue(texts(host.top(WebViewActivity.class)).contains("备件库 A-12 货架3"));
	}

	/** A device code that no device carries: the detail shows the server's word and no buttons. */
	@Test
	public void unboundCodeShowsTheServersMessage() {
		Host host = launchAs("u1");
		host.click(view(host, R.id.home_scan_lay));
		ScannerCamera.show(host, "BLLD-NEW9");
		List<String> detail = texts(host.top(DeviceDetailActivity.class));
		assertTrue(detail.toString(), detail.contains("该二维码尚未关联设备"));
		assertFalse(detail.contains("报修"));
	}
}
