/*
 * Checks the home tab of the main screen for the test's own user: the message card, and the
 * scanner and device list buttons. Three reminders are added, two unhandled and one handled, so
 * the card totals 2 and shows the newest unhandled one. Each tap opens a screen that is checked
 * and then left with Back. The run ends on the same main activity instance it started with.
 */
package com.cyvonia.blld.android.customer.module.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.customer.module.scan.activity.ScanQrCodeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;

public class HomeTest extends MainScreenBase {

	@Test
	public void homeOpensScannerDeviceListAndNewestMessage() {
		addUser(4095);
		addRow("remindmsgs", "{id:'mt1', deviceid:'dt', content:'出口压力过低', createtime:1740787200000, isdeal:false}");
		addRow("remindmsgs", "{id:'mt2', deviceid:'dt', content:'电机温度过高', createtime:1740900000000, isdeal:false}");
		// This reminder is the newest but already handled, so it counts neither in the total nor
		// as the message shown.
		addRow("remindmsgs", "{id:'mt3', deviceid:'dt', content:'已处理的提醒', createtime:1740990000000, isdeal:true}");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Host host = launchAs(USER);
		CBLActivity main = host.top(CBLActivity.class);

		assertEquals("2", ((TextView) view(host, R.id.msgs_card_total)).getText().toString());
		// Of the unhandled reminders, the one with the later createtime is shown.
		assertEquals("电机温度过高", ((TextView) view(host, R.id.msg_content)).getText().toString());
		host.click(view(host, R.id.msg_content_lay));
		// Tapping the message opens the detail screen of the reminder's device, passed as the
		// deviceid extra.
		assertEquals("dt", host.top(DeviceDetailActivity.class).getIntent().getStringExtra("deviceid"));
		host.back();
		host.click(view(host, R.id.title_lay));
		host.top(MessageFragmentActivity.class);
		host.back();

		host.click(view(host, R.id.home_scan_lay));
		// The home scanner carries no function extra, unlike the two scan tiles of the function
		// tab.
		assertEquals(null, host.top(ScanQrCodeActivity.class).getIntent().getStringExtra("function"));
		host.back();
		host.click(view(host, R.id.home_device_lay));
		host.top(DeviceListAcitivty.class);
		host.back();
		// Back returns to the very activity instance opened at the start, not to a new one.
		assertEquals(main, host.top(CBLActivity.class));
	}
}
