/*
 * Follows a user's projects from the function tab to the project list. From there it opens a
 * project's detail with its info, documents, repair and purchase tabs and settings mini program.
 * It also checks what a user bound to a single project can see, and the project picker opened
 * directly by intent, which hands the chosen project back as its result. The second test adds a
 * user row to the shared db under its lock before launch.
 */
package com.cyvonia.blld.android.customer.module.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.device.Rows;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;
import com.cyvonia.blld.android.customer.module.project.activity.ChooseProjectActivity;
import com.cyvonia.blld.android.customer.module.project.activity.ProjectDetailFragmentActivity;
import com.cyvonia.blld.android.customer.module.scan.ScannerCamera;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.sdk.DCUniMPSDK;
import standin.host.Host;

public class ProjectTest extends AppTest {

	/** My projects → a project's information, its repairs and purchases, its settings mini program. */
	@Test
	public void myProjectsToDetail() {
		// The last started app is cleared before anything runs, so the app read at the end belongs
		// to the settings click.
		DCUniMPSDK.getInstance().lastStartedApp = null;
		Host host = launchAs("u1");
		host.click(clickable(host, "功能"));
		host.click(clickable(host, "我的项目"));
		ListView projects = Rows.list(host);
		assertEquals(List.of("东方纺织一期", "南山冷库"), Rows.of(projects));
		host.click(clickable(row(projects, "东方纺织一期"), "东方纺织一期"));

		host.top(ProjectDetailFragmentActivity.class);
		List<String> info = texts(host.top());
		assertTrue(info.containsAll(List.of("XM-2021-001", "2021-03-01-2021-07-31", "2023-09-01",
				"赵刚 | 设备部经理", "13900000011", "空压机线", "3台×55kW", "冷却塔线")));
		List<String> documents = Rows.of(view(host, R.id.file_list));
		// Each document row pairs a file with either its category or its device, and the row text
		// serves as the failure message.
		assertTrue(documents.get(0), documents.get(0).contains("竣工资料") && documents.get(0).contains("东方纺织一期竣工验收报告.pdf"));
		assertTrue(documents.get(1), documents.get(1).contains("LG-55A空压机使用说明书.pdf") && documents.get(1).contains("1号空压机"));

		host.click(clickable(host, "报修记录"));
		List<String> repairs = Rows.of(page(host));
		// Each tab must be non-empty, and every row must name this project.
		assertTrue(repairs.size() > 0 && repairs.stream().allMatch(row -> row.contains("项目：东方纺织一期")));
		host.click(clickable(host, "申购意向记录"));
		List<String> purchases = Rows.of(page(host));
		assertTrue(purchases.size() > 0 && purchases.stream().allMatch(row -> row.contains("项目：东方纺织一期")));

		host.click(view(host, R.id.iv_setting));
		DCUniMPSDK.StartedApp started = DCUniMPSDK.getInstance().lastStartedApp;
		assertEquals("projectconfig", started.arguments.optString("function"));
		assertEquals(HttpJson.getToken(), started.arguments.optString("token"));
	}

	/**
	 * A user of 南山冷库 alone: its messages, devices and project only (the project has no
	 * acceptance date: that row is left out); another project's device code is refused.
	 */
	@Test
	public void aUserSeesHisProjectsOnly() {
		// Camera and location permissions are granted before launch, and the scan step at the end
		// opens the camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		synchronized (backend.db) {
			// User u9 has every bit in config 4095 but is bound to project p2 alone.
			backend.db.table("users").add(JSON.parseObject("{userid:'u9', username:'周洁', nickname:'周洁', phone:'13800000019',"
					+ " password:'abc123', usertype:'1', post:'冷库主管', tenant:'南山食品厂', headfileid:'', config:4095,"
					+ " agreed:true, forcepwd:false, projects:['p2']}"));
		}
		Host host = launchAs("u9");
		// The home card counts 4 messages, and the device list holds a single device.
		assertEquals("4", ((TextView) view(host, R.id.msgs_card_total)).getText().toString());
		host.click(view(host, R.id.home_device_lay));
		assertEquals(List.of("1号制冷机组"), names(Rows.list(host)));
		host.back();
		host.click(clickable(host, "功能"));
		host.click(clickable(host, "我的项目"));
		assertEquals(List.of("南山冷库"), Rows.of(Rows.list(host)));
		host.click(clickable(row(Rows.list(host), "南山冷库"), "南山冷库"));
		List<String> info = texts(host.top(ProjectDetailFragmentActivity.class));
		assertTrue(info.containsAll(List.of("XM-2022-007", "钱明 | 冷库主管", "制冷机组线")));
		// The acceptance-time label is absent for this project.
		assertFalse(info.contains("项目验收时间"));
		host.back();
		host.back();
		host.click(clickable(host, "首页"));
		// Scanning a device code from the other project shows the no-access toast, and the device
		// detail screen does not show that code.
		host.click(view(host, R.id.home_scan_lay));
		ScannerCamera.show(host, "BLLD-D1");
		assertEquals("设备不存在或无权查看", lastToast());
		assertFalse(texts(host.top(DeviceDetailActivity.class)).contains("BLLD-D1"));
	}

	/** The project picker (nothing starts it): a search, then the tapped project goes back. */
	@Test
	public void chooseProject() {
		launchAs("u1");
		// The picker is opened directly with an intent carrying id p2, after u1 has been launched.
		Host host = Host.open(new Intent(RuntimeEnvironment.getApplication(), ChooseProjectActivity.class).putExtra("id", "p2"));
		ListView list = Rows.list(host);
		assertEquals(List.of("东方纺织一期", "南山冷库"), Rows.of(list));
		// Searching for the text keeps only the project whose name contains it.
		type(host, R.id.search_box, "冷库");
		host.click(view(host, R.id.search_tv));
		assertEquals(List.of("南山冷库"), Rows.of(list));
		// The chooser is kept before the tap, so its result code and result intent can be read
		// from it afterwards.
		Activity chooser = host.top();
		host.click(clickable(row(list, "南山冷库"), "南山冷库"));
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The simple_data extra of the result carries the chosen project's id.
		assertEquals("p2", ((SimpleData) shadowOf(chooser).getResultIntent().getSerializableExtra("simple_data")).id);
	}

	/**
	 * Reads the device-name view of each row, in list order.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (View row : rows(list)) {
			names.add(((TextView) row.findViewById(R.id.device_name)).getText().toString());
		}
		return names;
	}

	/**
	 * Returns the list of the fragment whose user-visible hint is set, as in the message test; if
	 * no fragment has it, the test fails.
	 */
	private static ListView page(Host host) {
		for (Fragment fragment : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
			if (fragment.getUserVisibleHint()) {
				return fragment.getView().findViewById(R.id.listview);
			}
		}
		throw new AssertionError("no tab shown");
	}
}
