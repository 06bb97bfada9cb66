/*
 * Drives the device detail screen through the app's own navigation. Each test first edits a device
 * row in the backend's shared table, then logs in as u1, opens the device list from home and taps
 * a row by its device name. The tests read the detail screen's shown texts, its picture pagers and
 * its two file lists, and follow its buttons into the repair and purchase forms. Due dates are set
 * relative to the current clock, so the day counts the screen shows stay the same whenever the
 * tests run.
 */
package com.cyvonia.blld.android.customer.module.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.module.purchase.activity.EditPurchaseActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.EditRepairActivity;
import com.cyvonia.blld.android.customer.widget.shuffling.ShufflingViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import standin.host.Host;

public class DeviceDetailTest extends AppTest {

	/**
	 * Grants camera, location and storage permissions before each test, so that no system
	 * permission prompt stops the screens opened below.
	 */
	@Before
	public void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * A device of the list in full: the maintenance tip (due in 12 days), its rows, pictures, work
	 * and maintenance, documents (one downloaded) and purchase papers; its buttons open a new
	 * repair and a new purchase for it.
	 */
	@Test
	public void detailByIdAndItsButtons() {
		// The row is changed while holding backend.db's monitor, the same lock the other tests
		// take when they change its tables.
		synchronized (backend.db) {
			// Sets the due date to twelve days ahead less one hour: 12 × 86400000 = 1036800000 ms,
			// minus 3600000 gives 1033200000 ms, about 11.96 days. The screen is expected to show
			// 12, so the hour keeps the value clear of a whole-day boundary while the clock moves
			// on.
			backend.db.find("devices", "id", "d1").put("maintaindate", System.currentTimeMillis() + 12 * 86400000L - 3600000);
		}
		Host host = launchAs("u1");
		host.click(view(host, R.id.home_device_lay));
		// Rows are found by the device name, and the tap goes to the clickable view that carries
		// that text.
		host.click(clickable(row(Rows.list(host), "1号空压机"), "1号空压机"));
		DeviceDetailActivity detail = host.top(DeviceDetailActivity.class);
		List<String> texts = texts(detail);
		assertEquals("1号空压机", texts.get(0));
		// containsAll ignores order and extra texts. The whole list is the failure message, so a
		// missing text can be spotted.
		assertTrue(texts.toString(), texts.containsAll(List.of("距下次保养 12 天", "XM-2021-001", "空压机线", "BLLD-D1",
				"动力站一层东侧", "KY-01", "动力车间", "累计运行", "保养日期临近，请提前安排保养", "LG-55A", "海岳", "120μm")));
		// Only pagers that are visible and have at least one page are counted, so hidden or empty
		// pagers do not satisfy the count of two.
		assertEquals(2, all(detail.getWindow().getDecorView(), ShufflingViewPager.class).stream()
				.filter(pager -> pager.isShown() && pager.getAdapter().getCount() > 0).count());
		// The two ListViews are taken in layout order: documents first, purchase papers second.
		// Each row reads as its shown texts joined by "|".
		List<ListView> files = all(detail.getWindow().getDecorView(), ListView.class);
		assertEquals(List.of("使用说明书|LG-55A空压机使用说明书.pdf|615.0B"), Rows.of(files.get(0)));
		assertEquals(List.of("SG-2023-015配件报价单.pdf|SG-2023-015|619.0B"), Rows.of(files.get(1)));

		// Tapping the document name downloads it. The adapter's FileBean then holds the local
		// path, and the file's 615 bytes match the 615.0B shown in the row.
		host.click(clickable(row(files.get(0), "LG-55A空压机使用说明书.pdf"), "LG-55A空压机使用说明书.pdf"));
		File manual = new File(((FileBean) files.get(0).getAdapter().getItem(0)).getPath());
		assertEquals(615, manual.length());

		// The new repair form must come prefilled with the project and the device of this detail
		// screen.
		host.click(clickable(host, "报修"));
		assertTrue(texts(host.top(EditRepairActivity.class)).containsAll(List.of("东方纺织一期", "1号空压机")));
		// Back returns to the detail screen so that its purchase button can be tapped next.
		host.back();
		host.click(clickable(host, "申购意向"));
		assertTrue(texts(host.top(EditPurchaseActivity.class)).containsAll(List.of("东方纺织一期", "1号空压机")));
	}

	/**
	 * The maintenance parts follow the due date: overdue shows the days past in the tip and the
	 * panel; a device without a start or due date shows neither.
	 */
	@Test
	public void maintenanceFollowsTheDueDate() {
		// Sets the due date to five days and one hour in the past: now − 432000000 − 3600000 ms.
		// The days past then read 5 and do not sit on a boundary.
		synchronized (backend.db) {
			backend.db.find("devices", "id", "d4").put("maintaindate", System.currentTimeMillis() - 5 * 86400000L - 3600000);
		}
		Host host = launchAs("u1");
		host.click(view(host, R.id.home_device_lay));
		host.click(clickable(row(Rows.list(host), "1号制冷机组"), "1号制冷机组"));
		List<String> texts = texts(host.top(DeviceDetailActivity.class));
		assertTrue(texts.toString(), texts.containsAll(List.of("保养已超期 5 天", "保养已超期", "已过预计保养日期，请尽快安排保养")));
		host.back();
		// This seeded device has neither a start date nor a due date. Its detail shows the
		// not-yet-running text, and no text containing the maintenance word appears anywhere.
		host.click(clickable(row(Rows.list(host), "冷却塔A"), "冷却塔A"));
		texts = texts(host.top(DeviceDetailActivity.class));
		assertTrue(texts.toString(), texts.contains("尚未投入运行"));
		assertFalse(texts.stream().anyMatch(text -> text.contains("保养")));
	}
}
