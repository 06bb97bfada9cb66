/*
 * Walks the device binding screens that a scanned code opens: binding a new code, unbinding,
 * moving a code to another device, a refused base-data request, and the workshop list. Each test
 * launches as u1 and then opens the screen directly with an intent, passing the code in the qrcode
 * extra where one is needed. Assertions read toasts, the texts of rows gathered through Rows, and
 * the backend's devices and files tables. input finds a text field on the top screen by its hint.
 */
package com.cyvonia.blld.android.customer.module.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.device.activity.ChooseBaseDataActivity;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceBindActivity;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.customer.module.device.activity.WorkShopListActivity;
import com.cyvonia.blld.android.customer.module.device.bean.WorkShop;
import com.cyvonia.blld.android.customer.picture.Album;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.host.Host;

public class DeviceBindTest extends AppTest {

	@Before
	public void grant() {
		// Runs before each test, so every screen opens with the camera, location and storage
		// permissions already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * A new code: the device picked among the unbound ones (then all), the workshop among the base
	 * data, a photo from the album, the place typed.
	 */
	@Test
	public void bindANewCode() throws Exception {
		Album.install();
		Album.photo("DCIM/Camera", "IMG_0101.jpg", 800, 600, 1700000300);
		launchAs("u1");
		Host host = Host.open(new Intent(RuntimeEnvironment.getApplication(), DeviceBindActivity.class).putExtra("qrcode", "BLLD-NEW1"));
		// The scanned code appears among the screen's texts.
		assertTrue(texts(host.top()).contains("BLLD-NEW1"));
		host.click(clickable(host, "提交并退出"));
		// Submitting before a device is picked is refused with a toast, and the test carries on on
		// the same screen.
		assertEquals("请选择设备", lastToast());

		host.click(clickable(host, "设备名称"));
		host.top(DeviceListAcitivty.class);
		// At first the list shows only the three unbound devices, which span two projects.
		assertEquals(List.of("未关联|3号空压机|客户：东方纺织有限公司|项目：东方纺织一期|生产线：空压机线", "未关联|冷却塔B|客户：东方纺织有限公司|项目：东方纺织一期|生产线：冷却塔线",
				"未关联|2号制冷机组|客户：南山食品厂|项目：南山冷库|生产线：制冷机组线"), Rows.of(Rows.list(host)));
		// The title icon opens a state filter window. Choosing bind_btn there and confirming
		// switches the list to all seven devices, including bound ones that show their location,
		// tag number and workshop.
		host.click(view(host, R.id.title_right_icon));
		View states = Rows.lastWindow();
		host.click(states.findViewById(R.id.bind_btn));
		host.click(clickable(states, "确定"));
		List<String> rows = Rows.of(Rows.list(host));
		assertEquals(7, rows.size());
		assertTrue(rows.contains("已关联|冷却塔A|客户：东方纺织有限公司|项目：东方纺织一期|生产线：冷却塔线|位置：循环水站屋顶|位号：LQ-01|工段：循环水车间"));
		// Tapping the name inside the row picks 3号空压机 and returns to the bind screen.
		host.click(clickable(row(Rows.list(host), "3号空压机"), "3号空压机"));

		host.click(clickable(host, "设备工段"));
		host.top(ChooseBaseDataActivity.class);
		assertEquals(List.of("动力车间", "循环水车间", "冷库机房"), Rows.of(Rows.list(host)));
		// Searching 动力 narrows the base data before 动力车间 is picked.
		type(host, R.id.search_box, "动力");
		host.click(view(host, R.id.search_tv));
		host.click(clickable(row(Rows.list(host), "动力车间"), "动力车间"));

		GridView pictures = all(host.top().getWindow().getDecorView(), GridView.class).get(0);
		// Clicking cell 0 of the first GridView on the bind screen opens a dialog whose
		// choose_album leads to the album picker.
		pictures.performItemClick(rows(pictures).get(0), 0, 0);
		host.settle();
		host.click(ShadowDialog.getLatestDialog().findViewById(R.id.choose_album));
		GridView album = view(host, R.id.multiple_photo_grid);
		host.click(album.getAdapter().getView(0, null, album).findViewById(R.id.toggle_button));
		host.click(view(host, R.id.preview));
		host.top(DeviceBindActivity.class);

		// These fields have no id in use here, so they are found by their hint text.
		input(host, "请输入位号").setText("KY-03");
		input(host, "请输入位置").setText("动力站二层");
		assertTrue(texts(host.top()).containsAll(List.of("3号空压机", "动力车间")));
		host.click(clickable(host, "提交并退出"));
		assertEquals("绑定成功", lastToast());
		// Saving created device d5 with the code, workshop w1, the typed tag number and location.
		// Its first media id must be a file that the backend marks as stored.
		JSONObject d5 = backend.db.find("devices", "id", "d5");
		assertEquals("BLLD-NEW1", d5.getString("qrcode"));
		assertEquals("w1", d5.getString("workshopid"));
		assertEquals("KY-03", d5.getString("locnumber"));
		assertEquals("动力站二层", d5.getString("location"));
		String picture = d5.getJSONArray("media").getJSONObject(0).getString("id");
		assertTrue(backend.db.find("files", "fileid", picture).getBooleanValue("stored"));
	}

	/** A bound code shows its device; unbinding frees the code. */
	@Test
	public void unbindABoundCode() {
		launchAs("u1");
		Host host = Host.open(new Intent(RuntimeEnvironment.getApplication(), DeviceBindActivity.class).putExtra("qrcode", "BLLD-D3"));
		Activity bind = host.top();
		// A bound code opens with its device's project, line, name, workshop, tag number and
		// location already filled in.
		assertTrue(texts(bind).containsAll(List.of("东方纺织一期", "冷却塔线", "冷却塔A", "循环水车间", "LQ-01", "循环水站屋顶")));
		host.click(clickable(host, "解绑"));
		assertEquals("解绑成功", lastToast());
		// Unbinding finishes the screen, and no device keeps the code afterwards.
		assertTrue(bind.isFinishing());
		assertNull(backend.db.find("devices", "qrcode", "BLLD-D3"));
	}

	/** Binding a code to another device carries its binding over; the device it named loses it. */
	@Test
	public void rebindMovesTheCode() {
		launchAs("u1");
		Host host = Host.open(new Intent(RuntimeEnvironment.getApplication(), DeviceBindActivity.class).putExtra("qrcode", "BLLD-D3"));
		host.click(clickable(host, "设备名称"));
		// Picking 冷却塔B for a code that is already bound to d3 makes the submit move the code.
		host.click(clickable(row(Rows.list(host), "冷却塔B"), "冷却塔B"));
		host.click(clickable(host, "提交并退出"));
		assertEquals("绑定成功", lastToast());
		JSONObject d6 = backend.db.find("devices", "qrcode", "BLLD-D3");
		assertEquals("d6", d6.getString("id"));
		// d6 now holds the code under binding id b3, while d3 keeps its row without a qrcode.
		assertEquals("b3", d6.getString("bindid"));
		assertNull(backend.db.find("devices", "id", "d3").getString("qrcode"));
	}

	/** A refused base-data list shows the server's word, and no made-up rows to pick. */
	@Test
	public void refusedBaseDataListShowsTheServersWord() {
		launchAs("u1");
		// Opened without a type extra, the screen shows the server's refusal as a toast, and its
		// list stays empty.
		Host host = Host.open(new Intent(RuntimeEnvironment.getApplication(), ChooseBaseDataActivity.class));
		assertEquals("缺少参数 type", lastToast());
		assertEquals(List.of(), Rows.of(Rows.list(host)));
	}

	/** The workshop list (nothing starts it): the chosen one is marked, the tapped one goes back. */
	@Test
	public void workshopList() {
		launchAs("u1");
		// The id extra w2 makes 循环水车间 the row marked as chosen.
		Host host = Host.open(new Intent(RuntimeEnvironment.getApplication(), WorkShopListActivity.class).putExtra("id", "w2"));
		assertEquals(List.of("动力车间", "循环水车间", "冷库机房"), Rows.of(Rows.list(host)));
		assertTrue(row(Rows.list(host), "循环水车间").findViewById(R.id.select_icon).getVisibility() == View.VISIBLE);
		assertFalse(row(Rows.list(host), "冷库机房").findViewById(R.id.select_icon).getVisibility() == View.VISIBLE);
		Activity list = host.top();
		host.click(clickable(row(Rows.list(host), "冷库机房"), "冷库机房"));
		// Tapping a row finishes the list with RESULT_OK and a WorkShop extra whose id is w3.
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("w3", ((WorkShop) shadowOf(list).getResultIntent().getSerializableExtra("workshop")).id);
	}

	private static EditText input(Host host, String hint) {
		// Fields without a hint are skipped. If none matches, an AssertionError names the missing
		// hint, so the test fails there and not later on a null.
		for (EditText edit : all(host.top().getWindow().getDecorView(), EditText.class)) {
			if (edit.getHint() != null && hint.equals(edit.getHint().toString())) {
				return edit;
			}
		}
		throw new AssertionError("no input " + hint);
	}
}
