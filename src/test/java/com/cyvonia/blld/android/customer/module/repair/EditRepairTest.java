/*
 * Drives the repair form, EditRepairActivity, as u1. It covers a new repair with a camera photo,
 * an edit from the detail, a scan, empty required fields, a submit the server refuses, and the
 * rule that a repair's devices share one project. Each test reaches the form as a user does, then
 * checks the toast, the screen on top, and the backend's repairs and files tables, which start
 * with five repairs. deviceRow finds the form row holding a device, or the add entry, so that its
 * enter_btn_0 can be clicked.
 */
package com.cyvonia.blld.android.customer.module.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.repair.activity.EditRepairActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairFragmentActivity;
import com.cyvonia.blld.android.customer.module.scan.ScannerCamera;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import standin.host.Host;

public class EditRepairTest extends BillTest {

	@Test
	public void aNewRepairWithItsPhotoIsListedAndShownAsEntered() {
		Host host = openFunction("u1", "报修记录");
		host.click(view(host, R.id.add_iv));
		host.top(EditRepairActivity.class);
		chooseDevice(host, "2号空压机");
		GridView media = host.top().findViewById(R.id.gv_media);
		// The first cell of the media grid opens the chooser dialog; settle lets it show before
		// choose_cam is read from the latest dialog.
		media.performItemClick(media.getChildAt(0), 0, 0);
		host.settle();
		host.click(ShadowDialog.getLatestDialog().findViewById(R.id.choose_cam));
		// img_camera takes the shot and submit_text accepts it, which returns to the form with one
		// photo.
		host.click(host.top().findViewById(R.id.img_camera));
		host.click(host.top().findViewById(R.id.submit_text));
		fill(host, "请输入故障描述", "出口压力波动大");
		tap(host, "提交");
		assertEquals("提交报修成功", lastToast());
		// Five starting rows plus the new one. The other tests assert five to show that nothing
		// was added.
		assertEquals(6, backend.db.table("repairs").size());

		host.top(RepairFragmentActivity.class);
		assertEquals("2号空压机", column(host, "2号空压机").get(0));
		assertEquals("故障描述：出口压力波动大", column(host, "故障描述：").get(0));
		host.click(clickable(find(page(host), "故障描述：出口压力波动大")));
		host.top(RepairDetailActivity.class);
		List<String> texts = textsWithRows(host.top().getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("东方纺织一期", "2号空压机", "出口压力波动大", "张伟", "提交报修")));
		// The detail's media grid holds one item. The file row named by the new repair's first
		// media id must be marked stored.
		assertEquals(1, ((GridView) host.top().findViewById(R.id.gv_media)).getAdapter().getCount());
		String photo = newest("repairs").getJSONArray("media").getJSONObject(0).getString("id");
		assertTrue(backend.db.find("files", "fileid", photo).getBooleanValue("stored"));
	}

	@Test
	public void anEditFromTheDetailIsStored() {
		Host host = openFunction("u1", "报修记录");
		host.click(clickable(find(page(host), "故障描述：排气温度过高，运行半小时后自动停机")));
		tap(host, "编辑报修单");
		host.top(EditRepairActivity.class);
		fill(host, "请输入故障描述", "排气温度过高，已更换温控器仍停机");
		tap(host, "提交");
		host.top(RepairFragmentActivity.class);
		// Back on the list, the edited r1 is the second row of the first tab, after the newer r5.
		assertEquals("故障描述：排气温度过高，已更换温控器仍停机", column(host, "故障描述：").get(1));
		JSONObject repair = row("repairs", "r1");
		// The edit keeps r1's device list and puts a 修改报修 step at index 0 of flows, where the
		// newest step sits.
		assertEquals(Arrays.asList("d1"), repair.getJSONArray("devices"));
		assertEquals("修改报修", repair.getJSONArray("flows").getJSONObject(0).getString("title"));
	}

	@Test
	public void aScanOpensTheRepairWithTheScannedDevice() {
		Host host = openFunction("u1", "扫码报修");
		// ScannerCamera.show hands the code to the open scanner. BLLD-D3 is d3 (冷却塔A), so the form
		// opens already holding it and its project.
		ScannerCamera.show(host, "BLLD-D3");
		host.top(EditRepairActivity.class);
		List<String> texts = textsWithRows(host.top().getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("扫码报修", "东方纺织一期", "冷却塔A")));
		fill(host, "请输入故障描述", "填料结垢");
		tap(host, "提交");
		JSONObject repair = newest("repairs");
		assertEquals(Arrays.asList("d3"), repair.getJSONArray("devices"));
		assertEquals("填料结垢", repair.getString("desc"));
	}

	@Test
	public void anEmptyRequiredFieldShowsTheMessageAndSendsNothing() {
		Host host = openFunction("u1", "报修记录");
		host.click(view(host, R.id.add_iv));
		tap(host, "提交");
		assertEquals("请选择设备", lastToast());
		chooseDevice(host, "1号空压机");
		// A description of only spaces gets the same refusal as an empty one.
		fill(host, "请输入故障描述", "   ");
		tap(host, "提交");
		assertEquals("请填写故障描述", lastToast());
		host.top(EditRepairActivity.class);
		// The form stays on top, and the table still has its five starting rows.
		assertEquals(5, backend.db.table("repairs").size());
	}

	@Test
	public void aSubmitTheServerRefusesShowsItsMessageAndTheFormCanBeLeft() {
		Host host = openFunction("u1", "报修记录");
		host.click(view(host, R.id.add_iv));
		chooseDevice(host, "1号空压机");
		fill(host, "请输入故障描述", "异响");
		// Setting u1's projects to just p2 after the form is filled makes the server refuse the
		// submit. The lock on backend.db keeps this write apart from the backend's own use of the
		// data.
		synchronized (backend.db) {
			backend.db.find("users", "userid", "u1").put("projects", Arrays.asList("p2"));
		}
		tap(host, "提交");
		assertEquals("无权操作该项目", lastToast());
		assertEquals(5, backend.db.table("repairs").size());
		// After a refusal, the back button must still leave the form and return to the list.
		host.click(view(host, R.id.navigation_back_layout));
		host.top(RepairFragmentActivity.class);
	}

	@Test
	public void theDevicesOfOneRepairShareOneProject() {
		Host host = openFunction("u1", "报修记录");
		host.click(view(host, R.id.add_iv));
		chooseDevice(host, "1号空压机");
		// enter_btn_0 of the 增加设备 row opens the scanner. BLLD-D4 is 1号制冷机组 of 南山冷库, so it is
		// refused while 1号空压机 is on the form.
		host.click(deviceRow(host, "增加设备").findViewById(R.id.enter_btn_0));
		ScannerCamera.show(host, "BLLD-D4");
		assertEquals("设备不属于同一个项目，请重新选择", lastToast());
		// Picking 1号空压机 a second time is refused as a duplicate.
		chooseDevice(host, "1号空压机");
		assertEquals("选择了重复的设备，请重新选择", lastToast());
		// enter_btn_0 on a device's own row takes that device off the form. With the form empty,
		// the other project's device is then accepted and 1号空压机 is gone.
		host.click(deviceRow(host, "1号空压机").findViewById(R.id.enter_btn_0));
		host.click(deviceRow(host, "增加设备").findViewById(R.id.enter_btn_0));
		ScannerCamera.show(host, "BLLD-D4");
		List<String> texts = textsWithRows(host.top().getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("南山冷库", "1号制冷机组")));
		assertTrue(!texts.contains("1号空压机"));
	}

	/** The form row (FormEnterView) that shows the text. */
	private static View deviceRow(Host host, String text) {
		// find gives the text view itself. The loop climbs its parents and stops at the first
		// ancestor that contains an enter_btn_0, which is that text's form row.
		View view = find(host.top().getWindow().getDecorView(), text);
		while (view.findViewById(R.id.enter_btn_0) == null) {
			view = (View) view.getParent();
		}
		return view;
	}
}
